/*
 * Decodes Base64 text with Android's default flags and returns the decoded bytes read as a UTF-8
 * string.
 */
package ro.velsatra.dailybibleapp.utils;

import android.util.Base64;

import java.nio.charset.Charset;

public class Base64Helper {

  public static String base64Decode(String data) {
    byte[] output = Base64.decode(data.getBytes(), Base64.DEFAULT);
    return new String(output, Charset.forName("UTF-8"));
  }
}
