/*
 * Checked exception whose message is shown to the user as is when signup finds an existing account
 * for the email.
 */
package com.valvovio.droidguide.world.authentication;

public class EmailAlreadyRegisteredException extends Exception {
  public EmailAlreadyRegisteredException(String detailMessage) {
    super(detailMessage);
  }
}
