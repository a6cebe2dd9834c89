/*
 * Describes a conversation participant. It can be filled from server JSON, through the empty
 * constructor for column mapping, or through the three-argument constructor used for the built-in
 * VALVOVIO welcome sender. The role string drives behaviour elsewhere: isUserRole marks the device
 * user's own messages, and for that role getName returns the localized "you" text in place of the
 * stored name.
 */
package com.valvovio.droidguide.world.connect;

import com.valvovio.droidguide.util.Network;
import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.R;
import com.valvovio.mapper.Column;

import org.json.JSONException;
import org.json.JSONObject;

/** A participant which reads and writes messages in a Valvovio Connect conversation. */
public class Participant {
  protected static final String PARTNER_ROLE = "partner";
  protected static final String VALVOVIO_ROLE = "valvovio";
  protected static final String USER_ROLE    = "user";

  /** Participant used for messages from Valvovio (e.g. first welcome message). */
  public static final Participant VALVOVIO = new Participant("android_valvovio", VALVOVIO_ROLE, "Pim");

  @Column(value = "bio")
  private String bio;
  @Column(value = "picture_url")
  private String pictureUrl;
  @Column(value = "_id")
  private String id;
  @Column(value = "role")
  private String role; // "user", "valvovio", "partner".
  @Column(value = "name")
  private String name;

  /** Empty constructor for column mapping. */
  public Participant() {
  }

  public Participant(String id, String role, String name) {
    this.id = id;
    this.role = role;
    this.name = name;
  }

  public static Participant valueOf(JSONObject json) throws JSONException {
    final Participant participant = new Participant();
    // user_id, role and name are required and throw a JSONException when missing, while
    // picture_url and bio are optional. Conversation keys participants by this id, and messages
    // find their participant through participant_user_id.
    participant.id = json.getString("user_id");
    participant.role = json.getString("role");
    participant.name = json.getString("name");
    participant.pictureUrl = Network.optString(json, "picture_url");
    participant.bio = Network.optString(json, "bio");
    return participant;
  }

  public String getBio() {
    return bio;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    // The user role ignores the stored name, so every user-role participant is shown with the same
    // localized label.
    return isUserRole() ? App.get().getString(R.string.you) : name;
  }

  public String getPictureUrl() {
    return pictureUrl;
  }

  public String getRole() {
    return role;
  }

  public boolean isPartnerRole() {
    return PARTNER_ROLE.equals(role);
  }

  public boolean isValvovioRole() {
    return VALVOVIO_ROLE.equals(role);
  }

  public boolean isUserRole() {
    return USER_ROLE.equals(role);
  }
}
