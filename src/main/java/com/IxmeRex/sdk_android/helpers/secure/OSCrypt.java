/*
 * Hashes text to a lowercase hex MD5 digest.
 */
package com.IxmeRex.sdk_android.helpers.secure;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class OSCrypt {
   /**
    * Lowercase hex MD5 of the UTF-8 bytes, 32 characters; null if MD5 is unavailable.
    */
   public static String MD5(String text) {
      try {
         MessageDigest md = MessageDigest.getInstance("MD5");
         byte[] digest = md.digest(text.getBytes(StandardCharsets.UTF_8));
         // Sign 1 makes the 16 bytes a positive number, and %032x pads with leading zeros, so a
         // digest whose first byte is 0x0a still prints as 0a and is 32 characters long.
         return String.format("%032x", new BigInteger(1, digest));
      } catch (NoSuchAlgorithmException e) {
         return null;
      }
   }
}
