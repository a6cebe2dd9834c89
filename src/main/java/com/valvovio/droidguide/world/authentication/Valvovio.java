/*
 * Mutable holder for a user's email, name, password, server uid and access token; signup leaves
 * the password null, and sign-in stores the email as the name.
 */
package com.valvovio.droidguide.world.authentication;

public class Valvovio {
  public String email;
  public String name;
  public String password;
  public String uid;
  public String token;

  public Valvovio(String email, String name, String password, String uid, String token) {
    super();
    this.email = email;
    this.name = name;
    this.password = password;
    this.uid = uid;
    this.token = token;
  }
}
