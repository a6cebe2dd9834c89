/*
 * Shows a phrasebook language as a list of phrase categories. The list can have a header with the
 * language description and a footer linking to its pronunciation page, both looked up in the
 * LocationStore by the last segment of the language id. The host activity must be a
 * GuideTrackedFragmentActivity, which supplies the store and location, and an
 * OnPhraseCategorySelectedListener, which receives taps as PhraseCategory objects. onStart runs
 * load once, from the "languageId" argument; load can also be called directly and does nothing
 * when the id is unchanged.
 */
package com.valvovio.droidguide.world.phrasebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.valvovio.barone.EllipsizingTextView;
import com.valvovio.droidguide.util.GuideTrackedFragmentActivity;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.SectionActivity;
import com.valvovio.droidguide.world.location.HtmlPage;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.locationstore.LocationStore;

import java.util.List;

public class PhrasebookFragment extends ListFragment {
  /**
   * Set from the host activity in onAttach; every category tap is forwarded to it.
   */
  private OnPhraseCategorySelectedListener callback;
  /**
   * Set by load and read only when a header or footer is clicked, so those handlers pass the
   * location that is current at click time.
   */
  private LocationSnippet location;
  /**
   * Last tapped row, saved and restored under "curChoice"; -1 means no row has been tapped.
   */
  private int activePosition = -1;
  private String languageId = null;
  /**
   * Guards onStart so the arguments are loaded only on the first start, not each time the fragment
   * is started again.
   */
  private boolean loaded = false;
  public static final String PRONUNCIATION = "pronunciation";
  public static final String DESCRIPTION = "langdescr";

  // Container Activity must implement this interface
  public interface OnPhraseCategorySelectedListener {
    void onPhraseCategorySelected(PhraseCategory phraseCategory);
  }

  /**
   * Builds a click handler that opens htmlPageId in SectionActivity, passing the current guide and
   * the location id with it.
   */
  private View.OnClickListener showHtmlPage(final String htmlPageId) {
    return new View.OnClickListener() {
      @Override public void onClick(View v) {
        Intent intent = new Intent(getActivity(), SectionActivity.class);
        intent.putExtra("guide", LocationStore.getGuideFromActivity(getActivity()));
        intent.putExtra("location", location.getId());
        intent.putExtra("pageid", htmlPageId);
        startActivity(intent);
      }
    };
  }

  /**
   * Rebuilds the whole list for languageId. It clears the adapter, adds the optional description
   * header and pronunciation footer, then sets an adapter over the store's categories for that
   * language.
   */
  public void load(String languageId) {
    // Strings.nullToEmpty is used to turn a null current id into a comparable string, so the first
    // call with any id that differs from it rebuilds the list.
    if (!Strings.nullToEmpty(this.languageId).equals(languageId)) {
      setListAdapter(null);
      this.languageId = languageId;

      LocationStore store = ((GuideTrackedFragmentActivity) getActivity()).getLocationStore();
      this.location = ((GuideTrackedFragmentActivity) getActivity()).getLocation();
      // Example: "a/b/xy" splits into three parts, so code is "xy" and the pages looked up are
      // "langdescr/xy" and "pronunciation/xy". An id made only of slashes splits into zero parts,
      // which leaves code null and skips both pages.
      String[] parts = languageId.split("/");
      String code = (parts.length - 1 >= 0 ? parts[parts.length - 1] : null);
      if (!Strings.isNullOrEmpty(code)) {
        {
          String id = DESCRIPTION + "/" + code;
          HtmlPage descriptionPage = store.getHtmlPage(id);
          // A page that is missing or has empty contents adds no header, so an empty intro is
          // never shown.
          if (descriptionPage != null && !Strings.isNullOrEmpty(descriptionPage.getContents(store))) {
            View headerView = getActivity().getLayoutInflater().inflate(R.layout.intro, null);
            headerView.setOnClickListener(showHtmlPage(id));
            ((EllipsizingTextView) headerView.findViewById(R.id.text)).setText(
                Html.fromHtml(descriptionPage.getContents(store)));
            // The header shifts row positions by one; onListItemClick reads items through the
            // ListView, whose lookup accounts for header rows.
            getListView().addHeaderView(headerView);
          }
        }
        {
          String pronunciationId = PRONUNCIATION + "/" + code;
          HtmlPage pronunciationPage = store.getHtmlPage(pronunciationId);
          if (pronunciationPage != null && !Strings.isNullOrEmpty(pronunciationPage.getContents(store))) {
            View footerView = getActivity().getLayoutInflater().inflate(R.layout.phrasebook_item, null);
            ((TextView) footerView.findViewById(R.id.name)).setText(pronunciationPage.getName());
            footerView.setOnClickListener(showHtmlPage(pronunciationId));
            // The footer reuses the category row layout, but gets its own background and a click
            // handler that opens a page instead of reporting a category.
            footerView.setBackgroundResource(R.drawable.btn_transparent_simple);
            getListView().addFooterView(footerView);
          }
        }
      }

      // Categories are fetched with the full languageId, not only the trailing code used for the
      // pages.
      List<PhraseCategory> phraseCategories = store.getPhraseCategories(languageId);
      setListAdapter(new ArrayAdapter<PhraseCategory>(getActivity(),
          R.layout.phrasebook_item, R.id.name, phraseCategories));
    }
  }

  @Override public void onAttach(Activity activity) {
    super.onAttach(activity);

    // This makes sure that the container activity has implemented
    // the callback interface. If not, it throws an exception
    try {
      callback = (OnPhraseCategorySelectedListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException("Cannot report taps");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = super.onCreateView(inflater, container, savedInstanceState);
    if (savedInstanceState != null) {
      // Restores the last tapped row after recreation, defaulting to -1 when nothing was saved.
      activePosition = savedInstanceState.getInt("curChoice", -1);
    }
    rootView.setBackgroundColor(getResources().getColor(R.color.bg_content));
    return rootView;
  }

  @Override
  public void onListItemClick(ListView listView, View view, int position, long id) {
    activePosition = position;
    // position counts header rows, so the item is read through the ListView, which maps the
    // position past any header.
    PhraseCategory item = (PhraseCategory) listView.getItemAtPosition(position);
    callback.onPhraseCategorySelected(item);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt("curChoice", activePosition);
  }

  @Override
  public void onStart() {
    super.onStart();

    if (!loaded) {
      loaded = true;
      Bundle args = getArguments();
      if (args != null) {
        // With arguments, the category list is built for the given language. Without them, the
        // list only switches to single-choice mode and stays empty until load is called.
        load(args.getString("languageId"));
      } else {
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
      }
    }
  }
}
