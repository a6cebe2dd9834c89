package com.valvovio.droidguide.world.connect;

/**
 * A class describing the new state of a conversation.
 */
public class ConversationUpdatedEvent {
  public final Conversation conversation;

  public ConversationUpdatedEvent(Conversation conversation) {
    this.conversation = conversation;
  }

  /** Return true if this event is for the given conversation. */
  public boolean isFor(Conversation conversation) {
    // This delegates to Conversation.equals on the argument, so a null id on either side yields
    // true.
    return conversation.equals(this.conversation);
  }
}
