/*
 * Makes random session tokens: each call fills 16 bytes from one shared SecureRandom and returns
 * them Base64-encoded as a string.
 */
package credentials.service;

import android.util.Base64;

import java.security.SecureRandom;

public abstract class TokenGenerator {
  private static final SecureRandom random = new SecureRandom();

  public static String generateToken() {
    byte[] buffer = new byte[16]; // 128 bits of random data
    random.nextBytes(buffer);
    return Base64.encodeToString(buffer, 11);
  }
}
