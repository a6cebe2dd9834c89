/*
 * Checked exception the sync task raises on an HTTP 403 reply.
 */
package com.valvovio.droidguide.world.sync;

public class AuthenticationException extends Exception {
}
