/*
 * Event marking a completed login; SignInActivity subscribes to it to close itself.
 */
package com.valvovio.droidguide.world.authentication;

public class LoginEvent extends AuthenticatorEvent {
  public LoginEvent(Authenticator authenticator) {
    super(authenticator);
  }
}
