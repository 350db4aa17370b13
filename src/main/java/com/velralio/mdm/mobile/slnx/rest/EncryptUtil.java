/*
 * Provides the symmetric cipher helpers used by the REST requests: a hex-encoded CBC cipher for
 * general strings, an AES/ECB pair for raw bytes with a caller-supplied key, and password-based
 * decryption of key blobs. encrypt and decrypt choose AES or Blowfish from the SLNX singleton's
 * AES flag and take key and IV bytes from that same singleton, so the singleton must hold them
 * before either is called. Only AES output from encrypt gets a 1-PERPETUATION: prefix.
 * LoginRequest pairs encryptMsg with generateKey, and decryptKey derives its key from a char-array
 * password.
 */
package com.velralio.mdm.mobile.slnx.rest;

import com.velralio.mdm.mobile.slnx.SLNX;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

/**
 * Used for encryption/decryption for aes
 * 
 */
public class EncryptUtil {
  /**
   * Key algorithm name for SecretKeySpec, also compared against algorithm_name to pick which
   * singleton key and IV to load.
   */
  private final static String AES_ALGORITHM = "AES";

  /**
   * CBC mode needs an IV, which the AES branch takes from the singleton.
   */
  private final static String AES = "AES/CBC/PKCS5Padding";

  /**
   * Raw source of generateKey's key bytes, used with no derivation; AES accepts only 16, 24 or 32
   * key bytes, so the byte length of this string must be one of those.
   */
  private static final String SEED_VALUE = "YOUR_AES_KEY_16B";

  /**
   * Charset for decoding decrypted text and for encoding messages in encryptMsg.
   */
  private static final String ENCODING = "UTF-8";

  private static final String BLOWFISH_ALGORITHM = "Blowfish";

  /**
   * Blowfish has an 8-byte block, so this CBC transformation needs an 8-byte IV from the
   * singleton.
   */
  private static final String BLOWFISH = "Blowfish/CBC/PKCS5Padding";

  public static final char[] productVersionTag = { 'C', 'H', 'A', 'N', 'G', 'E', '_', 'M',
          'E', '1' };

  public static final char[] platformTag = { 'C', 'H', 'A', 'N', 'G', 'E', '_', 'M', 'E', '2' };

  /**
   * Password-based scheme that derives a DES key from the password via MD5, used by both
   * decryptKey and getPBEKey.
   */
  private static final String PBE = "PBEWithMD5AndDES";

  /**
   * Each call returns a new spec over the same bytes, so encryptMsg gives identical output for
   * identical messages across calls.
   */
  public static SecretKey generateKey() {

      return new SecretKeySpec(SEED_VALUE.getBytes(), AES_ALGORITHM);
  }

  /**
   * Only the AES branch is prefixed: AES ciphertext bytes 0xAB 0x01 yield 1-PERPETUATION:ab01,
   * while Blowfish yields only the hex.
   */
  public static String encrypt(String text) throws Exception {
      if (SLNX.getInstance().getAes()) {

          return "1-PERPETUATION:"
                  + encrypt(text, AES, AES_ALGORITHM);
      } // end if
      else {
          return encrypt(text, BLOWFISH, BLOWFISH_ALGORITHM);
      }// end else

  }

  /**
   * Encrypts the text's default-charset bytes and hex-encodes them, doubling the length; for
   * example, a 5-character ASCII text pads to one 16-byte AES block and becomes 32 hex characters,
   * or 16 under Blowfish.
   */
  private static String encrypt(String text, String algorithm, String algorithm_name)
          throws Exception {
      try {
          Cipher cipher = Cipher.getInstance(algorithm);
          SecretKeySpec skeySpec = null;

          IvParameterSpec ivParameterSpec = null;

          // Any name other than AES, compared case-insensitively, falls through to the Blowfish
          // key and IV.
          if (algorithm_name.equalsIgnoreCase(AES_ALGORITHM)) {
              skeySpec = new SecretKeySpec(SLNX.getInstance().getCmAes(),
                      algorithm_name);
              ivParameterSpec = new IvParameterSpec(SLNX.getInstance().getIvAes());
          } else {
              skeySpec = new SecretKeySpec(SLNX.getInstance().getCmBlowfish(),
                      algorithm_name);
              ivParameterSpec = new IvParameterSpec(SLNX.getInstance().getIvBlowfish());
          }

          cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParameterSpec);
          byte[] bytes = cipher.doFinal(text.getBytes());
          return new String(Hex.encodeHex(bytes));

      } catch (Exception e) {
          // Rethrows the original exception unchanged, so callers see the actual cipher or key
          // error.
          throw e;

      }

  }

  /**
   * Forces Blowfish regardless of the singleton's AES flag.
   */
  public static String decryptBlowfish(String text) throws Exception {
      return decrypt(text, BLOWFISH, BLOWFISH_ALGORITHM);
  }

  /**
   * Expects bare hex input. A 1-PERPETUATION: prefix left in place would make decodeHex throw,
   * because its letters and colon are not hex digits.
   */
  public static String decrypt(String text) throws Exception {
      if (SLNX.getInstance().getAes()) {

          return decrypt(text, AES, AES_ALGORITHM);
      } else {
          return decrypt(text, BLOWFISH, BLOWFISH_ALGORITHM);
      }

  }

  /**
   * Reverses the private encrypt: it hex-decodes the text, decrypts with the same singleton key
   * and IV, and decodes the result as UTF-8. Odd-length or non-hex input makes decodeHex throw,
   * and a mismatched key typically surfaces as BadPaddingException.
   */
  private static String decrypt(String text, String algorithm, String algorithm_name)
          throws Exception {
      try {
          Cipher cipher = Cipher.getInstance(algorithm);
          SecretKeySpec skeySpec = null;

          IvParameterSpec ivParameterSpec = null;

          if (algorithm_name.equalsIgnoreCase(AES_ALGORITHM)) {
              skeySpec = new SecretKeySpec(SLNX.getInstance().getCmAes(),
                      algorithm_name);
              ivParameterSpec = new IvParameterSpec(SLNX.getInstance().getIvAes());
          } else {
              skeySpec = new SecretKeySpec(SLNX.getInstance().getCmBlowfish(),
                      algorithm_name);
              ivParameterSpec = new IvParameterSpec(SLNX.getInstance().getIvBlowfish());
          }

          cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivParameterSpec);

          byte[] bytes = Hex.decodeHex(text.toCharArray());
          byte[] decrypt = cipher.doFinal(bytes);
          return new String(decrypt, ENCODING);
      } catch (Exception e) {
          throw e;

      }

  }

  /**
   * Encrypt the given plain message
   * 
   * @param message
   *            Plain text
   * @return Encrypted bytes
   * @throws NoSuchAlgorithmException
   * @throws NoSuchPaddingException
   * @throws InvalidKeyException
   * @throws InvalidParameterSpecException
   * @throws IllegalBlockSizeException
   * @throws BadPaddingException
   * @throws UnsupportedEncodingException
   */
  public static byte[] encryptMsg(String message, SecretKey skeySpec)
          throws NoSuchAlgorithmException, NoSuchPaddingException,
          InvalidKeyException, InvalidParameterSpecException,
          IllegalBlockSizeException, BadPaddingException,
          UnsupportedEncodingException {

      // ECB takes no IV, so decryptMsg only needs the same transformation and key to reverse it.
      Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
      cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

      // The message is encoded as UTF-8 and padded to a multiple of 16 bytes; for example, an
      // 11-byte user name yields 16 bytes.
      return cipher.doFinal(message.getBytes(ENCODING));
  }

  /**
   * Decrypts the encoded bytes using the given key
   * 
   * @param encoded
   *            Encrypted bytes
   * @param skeySpec
   *            Secret key used for encryption
   * @return Decrypted Plain text
   * @throws NoSuchPaddingException
   * @throws NoSuchAlgorithmException
   * @throws InvalidParameterSpecException
   * @throws InvalidAlgorithmParameterException
   * @throws InvalidKeyException
   * @throws BadPaddingException
   * @throws IllegalBlockSizeException
   * @throws UnsupportedEncodingException
   */
  public static String decryptMsg(byte[] encoded, SecretKey skeySpec)
          throws NoSuchPaddingException, NoSuchAlgorithmException,
          InvalidParameterSpecException, InvalidAlgorithmParameterException,
          InvalidKeyException, BadPaddingException, IllegalBlockSizeException,
          UnsupportedEncodingException {

      // Must match encryptMsg's transformation, and the UTF-8 decode undoes its encoding.
      Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
      cipher.init(Cipher.DECRYPT_MODE, skeySpec);

      return new String(cipher.doFinal(encoded), ENCODING);
  }

    
    /**
     * Decrypt the encrypted key
     *
     * @param keyblob
     *            Encrypted key
     * @param key
     *            Password used to derive the decryption key
     * @return Decrypted key bytes
     * @throws IOException
     */
    public static byte[] decryptKey(byte[] keyblob, char[] key) throws IOException {
        try {
            // The fixed salt and an iteration count of 10 define the derivation, so a blob
            // decrypts only with this same salt, count and password.
            byte[] salt = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                    0x00, 0x00};
            PBEParameterSpec algSpec = new PBEParameterSpec(salt, 10);

            Cipher cipher = Cipher.getInstance(PBE);
            cipher.init(Cipher.DECRYPT_MODE, getPBEKey(key), algSpec);

            return cipher.doFinal(keyblob);
        } catch (Exception e) {
            // Any failure, from a wrong password to bad padding, becomes a bare IOException with
            // no message or cause.
            throw new IOException();

        }
    }

    
    
    /**
     * Prepare key
     *
     * @param key
     *            Encryption key
     * @return SecretKey
     * @throws IOException
     */
    private static SecretKey getPBEKey(char[] key) throws IOException {
        try {
            PBEKeySpec pbeKeySpec = new PBEKeySpec(key);
            // Blanks the caller's array after the spec is built, so a password array passed to
            // decryptKey is spent after one call.
            Arrays.fill(key, ' ');
            return SecretKeyFactory.getInstance(PBE).generateSecret(pbeKeySpec);
        } catch (Exception e) {
            throw new IOException();

        }// end catch
    }// end method

}
