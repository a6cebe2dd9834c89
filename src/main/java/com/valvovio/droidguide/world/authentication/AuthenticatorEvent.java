/*
 * Base event that carries the Authenticator involved; the login, logout and profile-updated events
 * extend it unchanged.
 */
package com.valvovio.droidguide.world.authentication;

public class AuthenticatorEvent {
  protected Authenticator authenticator;

  public AuthenticatorEvent(Authenticator authenticator) {
    this.authenticator = authenticator;
  }

  public Authenticator getAuthenticator() {
    return authenticator;
  }
}
