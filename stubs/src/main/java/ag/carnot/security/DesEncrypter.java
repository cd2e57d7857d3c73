// Stand-in for the process engine's class of this name (the engine is not part of this repository).
package ag.carnot.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Encrypts strings with a password-based DES key; the results are Base64 text.
 */
public class DesEncrypter
{
   private static final byte[] SALT = {(byte) 0xA9, (byte) 0x9B, (byte) 0xC8, (byte) 0x32,
         (byte) 0x56, (byte) 0x35, (byte) 0xE3, (byte) 0x03};

   private static final int ITERATIONS = 19;

   private final char[] passPhrase;

   public DesEncrypter(String passPhrase)
   {
      this.passPhrase = passPhrase.toCharArray();
   }

   private Cipher cipher(int mode) throws Exception
   {
      Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
      cipher.init(mode, SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(
            new PBEKeySpec(passPhrase)), new PBEParameterSpec(SALT, ITERATIONS));
      return cipher;
   }

   public String encrypt(String text)
   {
      try
      {
         return Base64.getEncoder().encodeToString(
               cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)));
      }
      catch (Exception e)
      {
         throw new IllegalStateException(e);
      }
   }

   /**
    * Answers null when the text does not decrypt.
    */
   public String decrypt(String text)
   {
      try
      {
         return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(text)),
               StandardCharsets.UTF_8);
      }
      catch (Exception e)
      {
         return null;
      }
   }
}
