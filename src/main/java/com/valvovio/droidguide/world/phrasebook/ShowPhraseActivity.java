/*
 * Displays one phrase, received as the "phrase" extra, with the same location and action bar
 * navigation as the phrase list. Phrases longer than 80 characters switch to a smaller text size.
 */
package com.valvovio.droidguide.world.phrasebook;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.TextView;

import android.view.Menu;
import com.valvovio.droidguide.util.GuideTrackedFragmentActivity;
import com.valvovio.droidguide.world.MenuUtil;
import com.valvovio.droidguide.world.R;

public class ShowPhraseActivity extends GuideTrackedFragmentActivity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_phrase);

		Intent intent = getIntent();
		String phrase = intent.getStringExtra("phrase");
		String phraseCategoryName = intent.getStringExtra("phraseCategoryName");
		String locationId = intent.getStringExtra("location");
		String phrasebookName = intent.getStringExtra("phrasebookName");
		// Falls back to the root location when no "location" extra is given.
		setLocation(locationId == null ? locationStore.getRootLocation()
				: locationStore.getSlimLocation(locationId));

		getSupportActionBar().setIcon(R.drawable.icon_white);
		MenuUtil.prepareListNavigationMode(this, getSupportActionBar(),
				phrasebookName, phraseCategoryName);

		TextView phraseView = (TextView) findViewById(R.id.phrase_show);
		phraseView.setText(phrase);
		if (phrase.length() > 80) {
			// getDimension already converts the resource to pixels, so the unit is
			// COMPLEX_UNIT_PX; any other unit would scale the value a second time.
			phraseView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
					.getDimension(R.dimen.show_long_phrase));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuUtil.addDefaultMenuItems(this, menu);
		return true;
	}
}
