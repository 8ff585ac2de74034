package org.valrivik.platform.android.errors;

/**
 * The session is missing, invalid or expired, and silent re-authentication did not renew it.
 */
public class AuthenticationError extends RuntimeException {
}
