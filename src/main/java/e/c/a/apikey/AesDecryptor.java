/*
 * Decrypts AES/CBC data that carries its IV in the first 16 bytes. decodeSecret rebuilds its AES
 * key from an embedded Base64 constant. It splits the constant's decoded bytes into even and odd
 * positions, XORs the two halves, and Base64-decodes the result into the key. It then decrypts the
 * Base64-encoded input with that key.
 */
package e.c.a.apikey;

import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesDecryptor {
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    public Base64Decoder decoder;

    public AesDecryptor(Base64Decoder decoder) {
        this.decoder = decoder;
    }


    /** Decrypts data whose first 16 bytes are the IV */
    public byte[] decrypt(byte[] key, byte[] data) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Data shorter than 16 bytes makes copyOfRange throw. The key must be 16, 24 or 32 bytes,
        // or init throws InvalidKeyException.
        byte[] iv = Arrays.copyOfRange(data, 0, 16);
        byte[] ciphertext = Arrays.copyOfRange(data, 16, data.length);
        IvParameterSpec generation = new IvParameterSpec(iv);
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");

        String fromAlgorithm = "AES/CBC/PKCS7Padding";
        Cipher cipher = Cipher.getInstance(fromAlgorithm);
        // 2 is Cipher.DECRYPT_MODE.
        int opmode = 2;
        cipher.init(opmode, keySpec, generation);

        byte[] decryptStringBytes = cipher.doFinal(ciphertext);
        return decryptStringBytes;
    }

    public String decodeSecret(String mEncryptedApiKey) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String SECRET = "j70UBiwX+EEvEvvLOHGsa7ACvCXhSVLX44k+R7flsTVAjW6yN7TsShhH464mFcVRmM22jkYy8Wpp+f9muL08Op==";
        byte[] doubleBase64Encoded = decoder.decode(SECRET);
        // An odd decoded length drops the last byte. Example: for 7 bytes, slen is 3, part1 takes
        // indices 0, 2 and 4, part2 takes 1, 3 and 5, and index 6 is ignored.
        int slen = doubleBase64Encoded.length / 2;
        byte[] part1 = new byte[slen];
        byte[] part2 = new byte[slen];

        // even bytes go to the first part, odd bytes to the second
        for (int i = 0; i < slen; i++) {
            part1[i] = doubleBase64Encoded[2 * i];
            part2[i] = doubleBase64Encoded[2 * i + 1];
        }
        // The XOR result is itself Base64 text, decoded here into the key passed to decrypt. The
        // decrypted bytes become a String in the platform default charset.
        byte[] iv = decoder.decode(new String(pointlessXoR(part1, part2)));
        byte[] cipher = decoder.decode(mEncryptedApiKey);
        byte[] decryptedSecret = this.decrypt(iv, cipher);
        String secretValue = new String(decryptedSecret);
        return secretValue;
    }

    /**
     * Returns an empty array if either input is empty or part2 is longer than part1. part2 repeats
     * over part1's length, so with lengths 4 and 2, ret[2] = part1[2] ^ part2[0]. decodeSecret
     * passes equal lengths, so no repeat happens there.
     */
    private byte[] pointlessXoR(byte[] part1, byte[] part2) {
        if (part1.length == 0 || part2.length == 0) {
            return new byte[0];
        }
        if (part2.length > part1.length) {
            return new byte[0];
        }
        byte[] ret = new byte[part1.length];
        int len1 = part1.length;
        int len2 = part2.length;
        for (int i = 0; i < len1; i++) {
            int int1 = part1[i];
            int i2 = part2[i % len2];
            ret[i] = (byte) (int1 ^ i2);
        }
        return ret;
    }
}
