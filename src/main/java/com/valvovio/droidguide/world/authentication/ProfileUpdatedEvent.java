package com.valvovio.droidguide.world.authentication;

/**
 * Event signalling that the user's profile data changed.
 */
public class ProfileUpdatedEvent extends AuthenticatorEvent {
  public ProfileUpdatedEvent(Authenticator authenticator) {
    super(authenticator);
  }
}
