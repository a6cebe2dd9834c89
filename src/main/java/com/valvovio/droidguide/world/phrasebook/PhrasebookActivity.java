package com.valvovio.droidguide.world.phrasebook;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.valvovio.droidguide.util.GuideTrackedFragmentActivity;
import com.valvovio.droidguide.world.MenuUtil;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.speak.SpeakService;

/**
 * Activity showing a phrasebook.
 * <p>
 * On large screens we can show all phrasebook categories and the phrases in one category on one screen.
 * <p>
 * On small screens we need to separate the screen into two parts.
 */
public class PhrasebookActivity extends GuideTrackedFragmentActivity
    implements PhrasebookFragment.OnPhraseCategorySelectedListener {

  public static final String LANGUAGE_ID_ARG = "languageId";
  private boolean onePane = false;

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Passes results on so the text-to-speech setup started by requestInit can finish.
    SpeakService.onActivityResult(requestCode, resultCode, this, data);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.phrasebook);
    // Retrieve extras.
    String phrasebookName = getIntent().getStringExtra("phrasebookName");
    String slimLocationId = getIntent().getStringExtra("location");
    // Without a "location" extra, the root location is used.
    setLocation(slimLocationId == null ? locationStore.getRootLocation() :
        locationStore.getSlimLocation(slimLocationId));
    MenuUtil.prepareListNavigationMode(this, getLocation(), phrasebookName);
    // Decide on which screen configuration we need.
    onePane = findViewById(R.id.list_or_detail_container) != null;
    if (onePane) {
      if (savedInstanceState != null) {
        // If the screen changed from two panes to one (in a multi-screen setting) the detail activity may have been
        // shown already. 
        return;
      }
      // Don't make the detail fragment visible, it doesn't make sense to show details for nothing on a small screen. 
      PhrasebookFragment phrasebookFragment = new PhrasebookFragment();
      // Give the fragment the parameters we got.
      phrasebookFragment.setArguments(getIntent().getExtras());
      getSupportFragmentManager().beginTransaction().add(R.id.list_or_detail_container, phrasebookFragment).commit();
    } else {
      PhrasebookFragment list_fragment = (PhrasebookFragment) getSupportFragmentManager()
          .findFragmentById(R.id.list_fragment);
      // In two-pane mode the list fragment comes from the layout itself and only needs the
      // language loaded.
      list_fragment.load(getIntent().getStringExtra(LANGUAGE_ID_ARG));
    }
    // Initialize the Text-to-Speech service.
    SpeakService.requestInit(this, null);
  }

  @Override
  public void onPhraseCategorySelected(PhraseCategory phraseCategory) {
    // Check if the phrase list fragment is already available.
    PhraseListFragment detailFragment = (PhraseListFragment) getSupportFragmentManager()
        .findFragmentById(R.id.detail_fragment);
    // In two-pane mode the detail fragment sits in the layout and is updated in place. In
    // single-pane mode it takes the list's place on the back stack.
    if (detailFragment != null) {
      // We already have a detail fragment. Update it.
      detailFragment.updatePhraseList(phraseCategory);
    } else {
      // We need to create a detail fragment.
      PhraseListFragment newFragment = new PhraseListFragment();
      Bundle args = new Bundle();
      args.putString(PhraseListFragment.ARG_LANGUAGE_ID, phraseCategory.getLanguageId());
      args.putString(PhraseListFragment.ARG_PHRASE_CATEGORY_ID, phraseCategory.getId());
      newFragment.setArguments(args);
      // Replace the phrase category fragment with the detail fragment. 
      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      transaction.replace(R.id.list_or_detail_container, newFragment);
      // Allow the user to go back.
      transaction.addToBackStack(null);
      transaction.commit();
    }
  }
}
