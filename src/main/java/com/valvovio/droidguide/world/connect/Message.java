/*
 * Holds one conversation message. A message is built locally through valueOf(contents,
 * conversation, participant), or from server JSON, in which case the owning Conversation attaches
 * its participant afterwards. The type string decides how contents are read. Text is HTML markup.
 * Poi, tour and layer contents are parsed on demand into a cached LocationChild. Custom-offer
 * contents are a JSON object, parsed once and cached for the offer getters. Timestamps are seconds
 * since the epoch, and ordering compares them only.
 */
package com.valvovio.droidguide.world.connect;

import android.text.Html;
import android.util.Log;

import com.google.common.base.Strings;
import com.valvovio.droidguide.util.Network;
import com.valvovio.droidguide.world.UserDatabase;
import com.valvovio.droidguide.world.currency.CurrencyService;
import com.valvovio.droidguide.world.layer.Layer;
import com.valvovio.droidguide.world.location.LocationChild;
import com.valvovio.droidguide.world.location.Poi;
import com.valvovio.droidguide.world.tour.Tour;
import com.valvovio.mapper.Column;

import java.util.Calendar;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/** A message posted in a Valvovio Connect conversation. */
public class Message implements Comparable<Message> {
  @Column(value = "contents")
  private String          contents;                         // Text markup format, for custom offers it is a JSON object.
  @Column("conversation_id")
  private String          conversationId;
  @Column(value = "_id")
  private String          id;
  private JSONObject      jsonObject   = null;
  private Participant     participant  = null;
  @Column(value = "participant_id")
  private String          participantId;
  /** Only set for messages where {@link #hasSearchable()} is true. */
  private LocationChild   searchable;
  @Column(value = "timestamp")
  private long            timestamp;                        // In s.
  @Column(value = "type")
  private String          type;                             // "text", "service", "poi", "tour", "hotel", "participant-added", "participant-removed", "layer". Maybe others.

  /**
   * Parses contents on first use and caches the result. When parsing fails, it logs the error and
   * returns null, and because jsonObject stays null the parse is tried again on every call.
   */
  private JSONObject contentsAsJsonObject() {
    if (jsonObject == null) {
      try {
        jsonObject = new JSONObject(contents);
      } catch (JSONException e) {
        Log.e("Valvovio", "Failed to decode contents as JSON: " + contents, e);
      }
    }
    return jsonObject;
  }

  /**
   * Returns null when contents do not parse as JSON. Otherwise it returns whatever
   * Network.optString yields for the field.
   */
  private String getCustomOfferField(String fieldName) {
    final JSONObject json = contentsAsJsonObject();
    return json == null ? null : Network.optString(json, fieldName);
  }

  /**
   * Builds a local message with a fresh uuid, type "text" and timestamp 0. The adapter treats
   * timestamp 0 as having no date to show.
   */
  public static Message valueOf(String contents, Conversation conversation, Participant participant) {
    final Message m = new Message();
    m.id = UserDatabase.uuidAsString();
    m.conversationId = conversation.getId();
    m.type = "text";
    m.timestamp = 0;
    m.contents = contents;
    m.participant = participant;
    m.participantId = participant.getId();
    return m;
  }

  @Nonnull
  public static Message valueOf(JSONObject json) throws JSONException {
    final Message message = new Message();
    message.id = json.getString("id");
    message.type = json.getString("type");
    message.contents = json.getString("contents");
    message.timestamp = json.getLong("timestamp");
    message.participantId = json.getString("participant_user_id");
    return message;
  }

  @Override
  public int compareTo(Message another) {
    if (this.timestamp < another.timestamp) return -1;
    else if (this.timestamp == another.timestamp) return 0;
    else return 1;
  }

  public String getContents() {
    return contents;
  }

  public String getConversationId() {
    return conversationId;
  }

  public String getCustomOfferDescription() {
    return getCustomOfferField("description");
  }

  public String getCustomOfferImageUrl() {
    return getCustomOfferField("image_url");
  }

  /**
   * Returns a formatted price only when the price is a number other than zero and the currency is
   * non-empty. For example, {"price":0,"currency":"EUR"} yields null. A missing price gives NaN
   * from optDouble, which also yields null.
   */
  public String getCustomOfferPrice() {
    final JSONObject json = contentsAsJsonObject();
    if (json != null) {
      final String currency = Network.optString(json, "currency");
      final double price = json.optDouble("price");
      if (!Double.isNaN(price) && price != 0 && !Strings.isNullOrEmpty(currency)) {
        return CurrencyService.get().formatToUsersCurrency(price, currency, false);
      }
    }
    return null;
  }

  public String getCustomOfferTitle() {
    final String title = getCustomOfferField("title");
    // An offer whose title is missing or empty falls back to a fixed English label.
    return Strings.isNullOrEmpty(title) ? "Special offer" : title;
  }

  public String getId() {
    return id;
  }

  public Participant getParticipant() {
    return participant;
  }

  @Nullable
  public String getParticipantId() {
    return participantId;
  }

  @Nullable
  public LocationChild getSearchable() {
    // Parsed from contents once and then cached. Types other than poi, tour and layer leave the
    // field null.
    if (searchable == null) {
      if (isPoi()) {
        searchable = Poi.valueOf(contents);
      } else if (isTour()) {
        searchable = Tour.valueOf(contents);
      } else if (isLayer()) {
        searchable = Layer.valueOf(contents);
      }
    }
    return searchable;
  }

  /**
   * Returns null for empty contents and the name of the parsed searchable when there is one.
   * Contents wrapped in braces, such as a custom-offer JSON object, give an empty string. Anything
   * else is HTML reduced to plain text.
   */
  public String getTextContents() {
    if (Strings.isNullOrEmpty(contents)) {
      return null;
    }
    if (hasSearchable()) {
      final LocationChild searchable = getSearchable();
      if (searchable != null) {
        return searchable.getName();
      }
    }
    if (contents.startsWith("{") && contents.endsWith("}")) {
      // Looks like a json object which we probably can't handle. 
      return "";
    }
    return Html.fromHtml(contents).toString();
  }

  public long getTimestamp() {
    return timestamp;
  }

  public String getType() {
    return type;
  }

  public boolean hasSearchable() {
    return isPoi() || isTour() || isLayer();
  }

  public boolean is12Go() {
    return "12go".equals(type);
  }

  /** Returns true if this message informs about administrative changes in the conversation. */
  public boolean isAdministrative() {
    return isParticipantAdded() || isParticipantRemoved();
  }

  public boolean isBySameUserAs(Message previousMessage) {
    // Compares participant ids. A null previous message, as for the first row, counts as a
    // different author.
    return previousMessage != null && participantId.equals(previousMessage.participantId);
  }

  public boolean isCustomOffer() {
    return "custom-offer".equals(type);
  }

  public boolean isHotel() {
    return "hotel".equals(type);
  }

  public boolean isLayer() {
    return "layer".equals(type);
  }

  public boolean isMarkup() {
    return "text".equals(type);
  }

  public boolean isParticipantAdded() {
    return "participant-added".equals(type);
  }

  public boolean isParticipantRemoved() {
    return "participant-removed".equals(type);
  }

  public boolean isPoi() {
    return "poi".equals(type);
  }

  /**
   * Converts both timestamps from seconds to milliseconds, then compares year and day of year in
   * the default time zone. So 23:59 on one day and 00:01 on the next day count as different days.
   */
  public boolean isSameDayAs(Message message) {
    final Calendar date1 = Calendar.getInstance();
    final Calendar date2 = Calendar.getInstance();

    date1.setTimeInMillis(message.getTimestamp() * 1000);
    date2.setTimeInMillis(getTimestamp() * 1000);
    return date1.get(Calendar.YEAR) == date2.get(Calendar.YEAR) && date1.get(Calendar.DAY_OF_YEAR) == date2.get(Calendar.DAY_OF_YEAR);
  }

  public boolean isService() {
    return "service".equals(type);
  }

  public boolean isTour() {
    return "tour".equals(type);
  }

  public void setConversationId(String conversationId) {
    this.conversationId = conversationId;
  }

  public void setParticipant(Participant participant) {
    this.participant = participant;
  }
}
