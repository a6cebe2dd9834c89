/*
 * Shows the phrases of one phrasebook category in one language as a list, and opens a single
 * phrase when a row is tapped. The launching intent supplies the location, the language and
 * category ids, and the names shown in the action bar. A tap forwards the written translation and
 * the navigation context to ShowPhraseActivity.
 */
package com.valvovio.droidguide.world.phrasebook;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import android.view.Menu;
import com.google.common.base.Strings;
import com.valvovio.droidguide.util.GuideTrackedFragmentActivity;
import com.valvovio.droidguide.world.MenuUtil;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.locationstore.LocationStore;

import java.util.List;

public class PhraseListActivity extends GuideTrackedFragmentActivity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.phrases_by_category);

		Intent intent = getIntent();
		String locationId = intent.getStringExtra("location");
		final String phraseCategoryName = intent
				.getStringExtra("phraseCategoryName");
		String categoryId = intent.getStringExtra("phraseCategoryId");
		String languageId = intent.getStringExtra("languageId");
		final String phrasebookName = intent.getStringExtra("phrasebookName");
		// Without a "location" extra the root location is used, so the screen still has a location
		// context.
		setLocation(locationId == null ? locationStore.getRootLocation()
				: locationStore.getSlimLocation(locationId));

		getSupportActionBar().setIcon(R.drawable.icon_white);
		MenuUtil.prepareListNavigationMode(this, getSupportActionBar(),
				phrasebookName, phraseCategoryName);

		ListView listView = (ListView) findViewById(R.id.phrases_by_category_list);
		// The list is loaded only once. Both anonymous classes below capture this final list, so a
		// row position means the same phrase in the adapter and in onItemClick.
		final List<Phrase> phrases = locationStore
				.getPhraseForLanguageByCategory(languageId, categoryId);
		listView.setAdapter(new ArrayAdapter<Phrase>(this,
				R.layout.phrase_list_item, phrases) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled row is reused as it is; a new row is inflated only when the list has
				// none to hand back.
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(
							R.layout.phrase_list_item, null);
				}

				Phrase phrase = getItem(position);

				((TextView) convertView
						.findViewById(R.id.phrase))
						.setText(phrase.getEnglishPhrase());

				TextView translationView = (TextView) convertView
						.findViewById(R.id.translation);
				// A null written translation becomes "". The annotation goes in front in
				// parentheses and the spoken form is appended, so annotation "A", written "W" and
				// spoken "S" give "(A) W (S)". An empty annotation and spoken form leave just "W".
				String translation = Strings.nullToEmpty(phrase.getWrittenTranslation());
				if (!Strings.isNullOrEmpty(phrase.getAnnotation())) {
					translation = "(" + phrase.getAnnotation() + ") "
							+ translation;
				}
				if (!Strings.isNullOrEmpty(phrase.getSpokenTranslation())) {
					translation += " (" + phrase.getSpokenTranslation() + ")";
				}
				translationView.setText(translation);

				return convertView;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				Phrase phrase = phrases.get(position);
				Intent intent = new Intent(PhraseListActivity.this,
						ShowPhraseActivity.class);
				intent.putExtra("guide",
						LocationStore.getGuideFromActivity(PhraseListActivity.this));
				// Only the written translation is passed on, and the detail screen shows exactly
				// that text.
				intent.putExtra("phrase", phrase.getWrittenTranslation());
				intent.putExtra("phraseCategoryName", phraseCategoryName);
				intent.putExtra("location", getLocation().getId());
				intent.putExtra("phrasebookName", phrasebookName);
				intent.putExtra("up_is_back", true);
				startActivity(intent);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuUtil.addDefaultMenuItems(this, menu);
		return true;
	}
}
