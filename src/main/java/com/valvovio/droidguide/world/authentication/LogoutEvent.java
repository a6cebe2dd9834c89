package com.valvovio.droidguide.world.authentication;

/**
 * Event for a logout, carrying the authenticator.
 */
public class LogoutEvent extends AuthenticatorEvent {
  public LogoutEvent(Authenticator authenticator) {
    super(authenticator);
  }
}
