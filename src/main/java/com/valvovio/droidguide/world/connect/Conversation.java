package com.valvovio.droidguide.world.connect;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.R;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Conversation {
  private static final String PIM_NAME = "Pim";

  @Nullable
  private final String  id;
  private final List<Message>           messages     = Lists.newArrayList();
  private final Map<String, Participant> participants = Maps.newHashMap();

  public Conversation(String id) {
    this.id = id;
  }

  /** Create a placeholder temporal conversation. */
  public static Conversation createVolatileConversation() {
    // A null id marks the conversation as volatile; see equals.
    final Conversation conversation = new Conversation(null);
    conversation.addFirstMessage();
    return conversation;
  }

  /** Create a conversation from its JSON representation. */
  public static Conversation valueOf(JSONObject json) throws JSONException {
    final String id = json.getString("id");
    final Conversation c = new Conversation(id);
    // Establish participants first.
    final JSONArray jsonParticipants = json.getJSONArray("participants");
    for (int i = 0; i < jsonParticipants.length(); i++) {
      final Participant participant = Participant.valueOf(jsonParticipants.getJSONObject(i));
      c.addParticipant(participant);
    }
    // Decode messages.
    final JSONArray jsonMessages = json.getJSONArray("messages");
    for (int i = 0; i < jsonMessages.length(); i++) {
      final Message message = Message.valueOf(jsonMessages.getJSONObject(i));
      // Participants must already be registered here; a message whose participant id is unknown
      // gets a null participant, which callers such as getFirstHostMessage dereference.
      c.setParticipantFor(message);
      // Decoded messages carry no conversation id of their own, so they take the parent's id.
      message.setConversationId(id);
      c.addMessage(message);
    }
    return c;
  }

  protected void addFirstMessage() {
    // The welcome message is attributed to the built-in Valvovio participant and gets timestamp 0,
    // so no date is shown for it.
    final Message firstMessage = Message.valueOf(App.get().getString(R.string.hi_i_am_pim, PIM_NAME), this, Participant.VALVOVIO);
    addMessage(firstMessage);
  }

  public void addMessage(Message m) {
    messages.add(m);
  }

  public void addParticipant(Participant participant) {
    // Keyed by participant id; a later participant with the same id replaces the earlier one.
    participants.put(participant.getId(), participant);
  }

  @Override
  public boolean equals(Object object) {
    if (object instanceof Conversation) {
      final Conversation other = (Conversation) object;
      final String otherId = other.id;
      // In case of volatile conversation consider every thing we get from the server
      // as for this conversation. 
      return this.id == null || otherId == null || this.id.equals(otherId);
    }
    return false;
  }

  public Message getFirstHostMessage() {
    // Get the first message that isn't part of the system or from the user.
    for (Message m : messages) {
      if (!m.getParticipant().isUserRole() && !m.isAdministrative()) {
        return m;
      }
    }
    // Returns null when only user or administrative messages exist, including when the list is
    // empty.
    return null;
  }

  public String getId() {
    return id;
  }

  public List<Message> getMessages() {
    // Returns the live list, not a copy; callers that modify it change the conversation.
    return messages;
  }

  public List<Participant> getParticipants() {
    // Returns a fresh copy in map order, so changes to it do not affect the conversation.
    return Lists.newArrayList(participants.values());
  }

  protected void setParticipantFor(Message message) {
    message.setParticipant(participants.get(message.getParticipantId()));
  }

  @Override
  public String toString() {
    // May return null for a volatile conversation.
    return id;
  }
}
