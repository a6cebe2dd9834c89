/*
 * Renders the conversation's messages as list rows. Every row comes from one layout holding a
 * place section, a custom-offer section and a text card, and getView shows only the sections that
 * match the message type. Text messages get clickable links routed through UrlDispatcher, author
 * styling that depends on whether the participant is the user, and a date line whose format
 * depends on the previous row. setConversation swaps in the message list and reports how many rows
 * were added, which the fragment uses to decide whether to scroll.
 */
package com.valvovio.droidguide.world.connect;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.valvovio.droidguide.util.BaseListAdapter;
import com.valvovio.droidguide.world.PlaceAdapter;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.Units;
import com.valvovio.droidguide.world.UrlDispatcher;
import com.valvovio.droidguide.world.image.ImageDownloadService;
import com.valvovio.droidguide.world.location.Feature;
import com.valvovio.droidguide.world.location.LocationChild;
import com.valvovio.droidguide.world.search.TagManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.time.FastDateFormat;

/** Shows the actual messages. */
class MessagesAdapter extends BaseListAdapter<Message> {

  public MessagesAdapter(Context context) {
    // The adapter starts with an empty list, and rows appear only after setConversation.
    super(new ArrayList<Message>(), 0, context);
  }

  @Override
  public View getView(int position, View rowView, ViewGroup parent) {
    if (rowView == null) {
      // A recycled row keeps the state of its previous message, so each section's visibility is
      // set again below.
      rowView = getInflater().inflate(R.layout.message, null);
    }
    final Message message = getItem(position);
    final Message previousMessage = position == 0 ? null : getItem(position - 1);
    // Decode place of message.
    final View placeView = rowView.findViewById(R.id.place);
    // Hidden first, so a recycled row never shows a stale place.
    placeView.setVisibility(View.GONE);
    if (message.hasSearchable()) {
      final LocationChild searchable = message.getSearchable();
      // The byline comes from PlaceAdapter first. When that returns null, the name of the tag
      // manager's feature for the parent id is used instead.
      final TagManager tagManager = TagManager.getManagerIf(searchable.getParentId());
      String byline = PlaceAdapter.getByline(searchable);
      if (byline == null && tagManager != null) {
        final Feature feature = tagManager.getFeature(searchable.getParentId());
        if (feature != null) {
          byline = feature.getName();
        }
      }
      PlaceAdapter.fillListItem(placeView, searchable, byline, tagManager);
      placeView.setVisibility(View.VISIBLE);
    }
    // Decode custom offer. 
    final View customOffer = rowView.findViewById(R.id.custom_offer);
    if (message.isCustomOffer()) {
      customOffer.setVisibility(View.VISIBLE);
      final TextView title = (TextView) customOffer.findViewById(R.id.title);
      title.setText(message.getCustomOfferTitle());
      final TextView price = (TextView) customOffer.findViewById(R.id.price);
      price.setText(message.getCustomOfferPrice());
      final TextView description = (TextView) customOffer.findViewById(R.id.description);
      description.setText(message.getCustomOfferDescription());
      final ImageView image = (ImageView) customOffer.findViewById(R.id.image);
      final String imageUrl = message.getCustomOfferImageUrl();
      // The offer image is loaded asynchronously by ImageDownloadService and centre-cropped into
      // the view.
      ImageDownloadService.get().loadImage(imageUrl, image, ImageView.ScaleType.CENTER_CROP);
    } else {
      customOffer.setVisibility(View.GONE);
    }
    // Decode text. 
    final View cardView = rowView.findViewById(R.id.card);
    final boolean isMarkup = message.isMarkup();
    cardView.setVisibility(isMarkup ? View.VISIBLE : View.GONE);
    if (isMarkup) {
      final TextView textView = (TextView) cardView.findViewById(android.R.id.text1);
      // LinkMovementMethod is needed for the ClickableSpans made below to receive taps.
      textView.setMovementMethod(LinkMovementMethod.getInstance());
      textView.setText(makeLinksClickable(Strings.nullToEmpty(message.getContents()).trim()));
      populateAuthorView(rowView, message, previousMessage);
      final TextView dateView = (TextView) rowView.findViewById(R.id.date);
      // Timestamps are stored in seconds, so a local welcome message with timestamp 0 gets no date
      // line. When the previous message falls on the same day, only the short time is shown.
      // Otherwise the medium date is shown together with the short time.
      final long timestampInMs = message.getTimestamp() * 1000;
      if (timestampInMs > 0) {
        final String dateText;
        if (previousMessage != null && message.isSameDayAs(previousMessage)) {
          final FastDateFormat shortTimeInstance = FastDateFormat.getTimeInstance(FastDateFormat.SHORT);
          dateText = shortTimeInstance.format(timestampInMs);
        } else {
          final FastDateFormat mediumDateFormat = FastDateFormat.getDateTimeInstance(FastDateFormat.MEDIUM, FastDateFormat.SHORT);
          dateText = mediumDateFormat.format(timestampInMs);
        }
        dateView.setText(dateText);
        dateView.setVisibility(View.VISIBLE);
      } else {
        dateView.setVisibility(View.GONE);
      }
    }
    // Only markup rows are clickable, which matches the item-click handling in the fragment.
    rowView.setClickable(isMarkup);
    return rowView;
  }

  // Nothing to do here.
  @Override
  public void instantiateView(View rowView, Message o) {
  }

  /**
   * Turns all anchor tags in the HTML into clickable spans, opening the URL using {@link UrlDispatcher}.
   */
  protected SpannableStringBuilder makeLinksClickable(String markup) {
    // Replaces each URLSpan with a ClickableSpan over the same range and with the same flags, so
    // that a tap goes through UrlDispatcher instead of the default link handling. The click
    // handler assumes the view's context is an Activity.
    final CharSequence text = Html.fromHtml(markup);
    final SpannableStringBuilder ssb = new SpannableStringBuilder(text);

    final URLSpan[] spans = ssb.getSpans(0, text.length(), URLSpan.class);
    for (final URLSpan span : spans) {
      final int start = ssb.getSpanStart(span);
      final int end = ssb.getSpanEnd(span);
      final int flags = ssb.getSpanFlags(span);
      final ClickableSpan clickable = new ClickableSpan() {
        @Override
        public void onClick(View view) {
          final Activity activity = (Activity) view.getContext();
          UrlDispatcher.dispatch(activity, span.getURL());
        }
      };
      ssb.setSpan(clickable, start, end, flags);
      ssb.removeSpan(span);
    }
    return ssb;
  }

  /**
   * The user's own messages get a dimmed card and 24dp of left padding, so they appear indented.
   * Everyone else's messages get 4dp, and the right padding is 8dp for both. The author name is
   * hidden when it is empty or when the previous row has the same author, so consecutive messages
   * show the name only once. For the user, the name is the localized "you" text.
   */
  public void populateAuthorView(View view, Message message, Message previousMessage) {
    final Participant participant = message.getParticipant();
    final CardView card = (CardView) view.findViewById(R.id.card);
    final int cardBackgroundColorRes;
    final int paddingLeft;
    final Context context = view.getContext();
    final int textColor;
    if (participant.isUserRole()) {
      textColor = context.getResources().getColor(R.color.message_author_you);
      cardBackgroundColorRes = R.color.dim_message_bg;
      paddingLeft = 24;
    } else {
      textColor = context.getResources().getColor(R.color.message_author_host);
      cardBackgroundColorRes = R.color.message_bg;
      paddingLeft = 4;
    }
    // Manually set the padding.
    view.setPadding(Units.dip(paddingLeft), view.getPaddingTop(), Units.dip(8.0F), view.getPaddingBottom());
    card.setCardBackgroundColor(context.getResources().getColor(cardBackgroundColorRes));
    final TextView authorView = (TextView) card.findViewById(R.id.author);
    final String name = participant.getName();
    final boolean isSameAuthor = message.isBySameUserAs(previousMessage);
    if (!Strings.isNullOrEmpty(name) && !isSameAuthor) {
      authorView.setText(name);
      authorView.setTextColor(textColor);
      authorView.setVisibility(View.VISIBLE);
    } else {
      authorView.setVisibility(View.GONE);
    }
  }

  /**
   * Set the given conversation and return the number of new items the UI can display.
   */
  public int setConversation(Conversation conversation) {
    // Returns the difference in row count: 3 rows before and 5 after gives 2. When the new list is
    // shorter, the result is negative.
    final int before = getCount();
    final List<Message> messages = conversation.getMessages();
    updateItems(messages);
    final int after = getCount();
    return after - before;
  }
}
