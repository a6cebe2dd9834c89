/*
 * Lists the phrases of one language and category, and shows a tapped phrase enlarged in a dialog
 * with an optional speak button. The language and category ids come from fragment arguments, saved
 * state, or updatePhraseList, which PhrasebookActivity calls when a category is picked. Each of
 * these paths stores the ids and reloads the list from the host activity's location store. The
 * open dialog is kept in a field so onPause can dismiss it.
 */
package com.valvovio.droidguide.world.phrasebook;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.valvovio.droidguide.util.GuideTrackedFragmentActivity;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.Units;
import com.valvovio.droidguide.world.image.ImageUtils;
import com.valvovio.droidguide.world.speak.SpeakService;

import java.util.List;
import java.util.Locale;

/**
 * Single panel phrase view.
 */
public class PhraseListFragment extends ListFragment {

  /**
   * Bundle keys used both for fragment arguments and for saved instance state.
   */
  public static final String ARG_LANGUAGE_ID = "language";
  public static final String ARG_PHRASE_CATEGORY_ID = "phrase_category";
  private AlertDialog phraseDialog = null;
  private String languageId = null;
  private String phraseCategoryId = null;

  /**
   * Shrinks the size by one sp for each full line's worth of characters, but never below half the
   * original. For example, on a phone a 50-character text gives 50/22 = 2 (integer division), so
   * the size drops by Units.sp(2) px, and a 30 px size never goes below 15 px.
   */
  private void lowerTextSize(TextView textView, String text) {
    boolean isTablet = ImageUtils.isDisplayLarge();
    int absMaxCharactersPerLine = isTablet ? 31 : 22;
    float textSize = textView.getTextSize();
    // Place an upper bound on how much we reduce the text size.
    float maxTextReductionFactor = 2;
    textSize = Math
        .max(textSize / maxTextReductionFactor, textSize - Units.sp(text.length() / absMaxCharactersPerLine));
    // getTextSize returns pixels, so the result is set back in pixels rather than in sp.
    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
  }

  private void showPhraseBig(final Phrase selectedPhrase) {
    final String text = selectedPhrase.getWrittenTranslation();
    // A phrase without a written translation opens no dialog.
    if (Strings.isNullOrEmpty(text)) {
      return;
    }
    View view = getActivity().getLayoutInflater().inflate(R.layout.phrase, null);
    final TextView textView = (TextView) view.findViewById(R.id.translation);
    textView.setText(text);
    lowerTextSize(textView, text);
    final Locale locale = selectedPhrase.getLocale();
    final SpeakService service = SpeakService.getInstance();
    View speakView = view.findViewById(R.id.speak);
    // Speaking needs a mapped locale, a SpeakService instance and support for that locale; if any
    // of these is missing, the button is hidden.
    if (locale == null || service == null || !service.isLanguageAvailable(locale)) {
      // Conditions under which we need to hide a speak button.
      speakView.setVisibility(View.GONE);
    } else {
      speakView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          service.speak(null, text, locale);
        }
      });
    }
    phraseDialog = new AlertDialog.Builder(getActivity()).setView(view).create();
    phraseDialog.show();
    // Tapping the enlarged text closes the dialog.
    textView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        phraseDialog.dismiss();
      }
    });
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Restores the ids before the view exists; onStart may overwrite them from the arguments.
    if (savedInstanceState != null) {
      languageId = savedInstanceState.getString(ARG_LANGUAGE_ID);
      phraseCategoryId = savedInstanceState.getString(ARG_PHRASE_CATEGORY_ID);
    }
    View view = super.onCreateView(inflater, container, savedInstanceState);
    view.setBackgroundColor(getResources().getColor(R.color.bg_content));
    return view;
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    Phrase phrase = (Phrase) l.getItemAtPosition(position);
    showPhraseBig(phrase);
  }

  @Override
  public void onPause() {
    // Dismissing here keeps the dialog from staying up after the screen is paused.
    if (phraseDialog != null && phraseDialog.isShowing()) {
      phraseDialog.dismiss();
    }
    super.onPause();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString(ARG_LANGUAGE_ID, languageId);
    outState.putString(ARG_PHRASE_CATEGORY_ID, phraseCategoryId);
  }

  @Override
  public void onStart() {
    super.onStart();
    setListShown(true);
    Bundle args = getArguments();
    // When arguments are present, they take precedence over the ids restored in onCreateView.
    if (args != null) {
      languageId = args.getString(ARG_LANGUAGE_ID);
      phraseCategoryId = args.getString(ARG_PHRASE_CATEGORY_ID);
    }
    // Without a category there is nothing to query, so the list is left unloaded.
    if (phraseCategoryId != null) {
      updatePhraseList(languageId, phraseCategoryId);
    }
  }

  public void updatePhraseList() {
    // Requires the host activity to be a GuideTrackedFragmentActivity, whose location store
    // supplies the phrases.
    GuideTrackedFragmentActivity tracked = (GuideTrackedFragmentActivity) getActivity();
    List<Phrase> phrases = tracked.getLocationStore().getPhraseForLanguageByCategory(languageId, phraseCategoryId);
    setListAdapter(new ArrayAdapter<Phrase>(getActivity(), R.layout.phrase_list_item, phrases) {
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is offered and inflates a new row only otherwise.
        if (convertView == null) {
          convertView = getActivity().getLayoutInflater().inflate(R.layout.phrase_list_item, null);
        }
        Phrase p = getItem(position);
        ((TextView) convertView.findViewById(R.id.phrase)).setText(p.getEnglishPhrase());
        TextView trans = (TextView) convertView.findViewById(R.id.translation);
        // Builds "(annotation) written (spoken)" and skips empty parts: for example, "formal",
        // "Bonjour" and "bon-zhoor" give "(formal) Bonjour (bon-zhoor)".
        StringBuilder sb = new StringBuilder();
        String annotation = p.getAnnotation();
        if (!Strings.isNullOrEmpty(annotation)) {
          sb.append("(").append(annotation).append(") ");
        }
        String writtenTrans = p.getWrittenTranslation();
        if (!Strings.isNullOrEmpty(writtenTrans)) {
          sb.append(writtenTrans);
        }
        String spokenTrans = p.getSpokenTranslation();
        if (!Strings.isNullOrEmpty(spokenTrans)) {
          sb.append(" (").append(spokenTrans).append(")");
        }
        trans.setText(sb);
        return convertView;
      }
    });
  }

  public void updatePhraseList(PhraseCategory phraseCategory) {
    updatePhraseList(phraseCategory.getLanguageId(), phraseCategory.getId());
  }

  /**
   * Stores the ids before loading, so onSaveInstanceState saves the ids of the list currently
   * shown.
   */
  public void updatePhraseList(String languageId, String phraseCategoryId) {
    this.languageId = languageId;
    this.phraseCategoryId = phraseCategoryId;
    updatePhraseList();
  }
}
