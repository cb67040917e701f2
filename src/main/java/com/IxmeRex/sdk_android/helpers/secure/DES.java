/*
 * Encrypts strings with Triple DES (DESede, ECB, PKCS5 padding). Both methods derive the same
 * 24-byte key from keyString, so only the same keyString reverses Encrypt. Encrypt returns the
 * ciphertext as uppercase hex, and Decrypt parses that hex back before decrypting, with hextobin
 * and bintohex as the codec between them.
 */
package com.IxmeRex.sdk_android.helpers.secure;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class DES {
   public static String Encrypt(String keyString, String toEncrypt) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

      // create a binary key from the argument key (seed)
      Cipher c = Cipher.getInstance("DESede/ECB/PKCS5Padding");
      MessageDigest md = MessageDigest.getInstance("MD5");

      md.update(keyString.getBytes(), 0, keyString.length());
      // The MD5 digest is written as lowercase hex, and its first 24 characters, taken as bytes,
      // form the 24-byte DESede key.
      String s = new BigInteger(1, md.digest()).toString(16).substring(0, 24);

      SecretKeySpec key = new SecretKeySpec(s.getBytes(), "DESede");

      c.init(Cipher.ENCRYPT_MODE, key);
      // Ciphertext length is the input byte count rounded up to the next multiple of 8, so 5 bytes
      // give 8 and 8 bytes give 16.
      byte[] tmp = c.doFinal(toEncrypt.getBytes());

      return bintohex(tmp);
   }

   public static String Decrypt(String keyString, String toDecrypt) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

      // create a binary key from the argument key (seed)
      Cipher c = Cipher.getInstance("DESede/ECB/PKCS5Padding");
      MessageDigest md = MessageDigest.getInstance("MD5");

      md.update(keyString.getBytes(), 0, keyString.length());
      String s = new BigInteger(1, md.digest()).toString(16).substring(0, 24);

      SecretKeySpec key = new SecretKeySpec(s.getBytes(), "DESede");

      c.init(Cipher.DECRYPT_MODE, key);
      byte[] tmp = c.doFinal(hextobin(toDecrypt));
      return new String(tmp);
   }

   /**
    * An odd length or a non-hex character throws IllegalArgumentException. Both letter cases are
    * accepted, so "af" and "AF" both give 0xAF.
    */
   private static byte[] hextobin(String str) {
      if ((str.length() & 0x01) == 1)
         throw new IllegalArgumentException();

      byte[] array = new byte[str.length() / 2];
      for (int i = 0; i < array.length; i++) {
         int n = Character.digit(str.charAt(i * 2), 16);
         int m = Character.digit(str.charAt(i * 2 + 1), 16);
         if (n < 0 || m < 0) {
            throw new IllegalArgumentException();
         }
         array[i] = (byte) (((n << 4 & 0xF0) | m & 0xF));
      }
      return array;
   }

   /**
    * Each byte becomes two uppercase characters: values 0 to 9 add 0x30, and 10 to 15 add 0x37 to
    * land on A to F. For example, 0xAF gives "AF".
    */
   private static String bintohex(byte[] array) {
      char temp[] = new char[array.length * 2];
      for (int i = 0; i < array.length; i++) {
         int n = (array[i] & 0xF0) >>> 4;
         int m = (array[i] & 0x0F);
         temp[i * 2] = (char) (n < 10 ? n + 0x30 : n + 0x37);
         temp[i * 2 + 1] = (char) (m < 10 ? m + 0x30 : m + 0x37);
      }
      return new String(temp);
   }
}
