package com.melrenix.swrvemanager.utils;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

public class EncryptUtils {
    private static PublicKey pubKey;
    private static final String KEYGEN_SPEC = "PBKDF2WithHmacSHA1";
    private static final int KEY_LENGTH = 256;
    private static final int ITERATIONS = 32 * 1024;
    private static Key secretKey = null;
    private static final String PUBLIC_PEM_FILE_NAME = "pub.pem";

    /**
     * Mã hóa bằng AES
     */
    public static String aesEncrypt(String salt, String plain) throws Exception {
        if (secretKey == null) {
            try {
                secretKey = keyGen(salt);
            } catch (Exception e) {
                Log.e("ContentValues", "aesEncrypt: " + e.getMessage());
                throw new Exception(("Unable to get secretKey: " + e.getMessage()));
            }
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
        byte[] iv = new byte[cipher.getBlockSize()];
        random.nextBytes(iv);
        IvParameterSpec ivParams = new IvParameterSpec(iv);
        byte[] plainBytes = plain.getBytes();

        cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParams);
        byte[] cipherBytes = cipher.doFinal(plainBytes);

        byte[] combined = new byte[iv.length + cipherBytes.length];
        System.arraycopy(iv, 0, combined, 0, iv.length);
        System.arraycopy(cipherBytes, 0, combined, iv.length, cipherBytes.length);

        return Base64.encodeToString(combined, Base64.NO_WRAP);
    }

    /**
     * Mã hóa bằng công thức RSA
     */
    public static String rsaEncrypt(Context context) throws Exception {
        if (pubKey == null) {
            pubKey = getPublicKey(context);
        }
        String secretKeyStr = Base64.encodeToString(secretKey.getEncoded(), Base64.NO_WRAP);
        Cipher ecipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        OAEPParameterSpec oaepParams = new OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);
        ecipher.init(Cipher.ENCRYPT_MODE, pubKey, oaepParams);

        byte[] encryptedText = blockCipher(secretKeyStr.getBytes(), ecipher, Cipher.ENCRYPT_MODE);
        return Base64.encodeToString(encryptedText, Base64.NO_WRAP);
    }

    /**
     * Tạo SecretKey dùng để mã hóa
     */
    private static Key keyGen(String salt) throws UnsupportedEncodingException {
        SecretKeyFactory keyFactory;
        try {
            keyFactory = SecretKeyFactory.getInstance(KEYGEN_SPEC);
        } catch (NoSuchAlgorithmException e) {
            Log.e("ContentValues", "The impossible happened: " + e.getMessage());
            return null;
        }
        String master = UUID.randomUUID().toString();
        byte[] saltBytes = salt.getBytes("UTF-8");
        PBEKeySpec spec = new PBEKeySpec(master.toCharArray(), saltBytes, ITERATIONS, KEY_LENGTH);
        SecretKey secretKey;
        try {
            secretKey = keyFactory.generateSecret(spec);
        } catch (InvalidKeySpecException e) {
            Log.e("ContentValues", "The impossible happened again! - " + e.getMessage());
            return null;
        }

        return new SecretKeySpec(secretKey.getEncoded(), "AES");
    }

    /**
     * Đọc chứng chỉ public để mã hóa bằng công thức RSA
     */
    private static PublicKey getPublicKey(Context context) throws Exception {
        InputStream is = context.getAssets().open(PUBLIC_PEM_FILE_NAME);
        byte[] buffer = new byte[is.available()];
        is.read(buffer);
        is.close();

        byte[] derBuffer = Base64.decode(buffer, Base64.NO_WRAP);
        String pemFileContent = new String(derBuffer, "UTF-8");

        pemFileContent = pemFileContent.replaceAll("(-+BEGIN PUBLIC KEY-+\\r?\\n?|-+END PUBLIC KEY-+\\r?\\n?)", "");
        byte[] encodedKey = Base64.decode(pemFileContent, Base64.NO_WRAP);

        X509EncodedKeySpec spec = new X509EncodedKeySpec(encodedKey);
        return KeyFactory.getInstance("RSA").generatePublic(spec);
    }

    /**
     * Mã hóa hoặc giải mã
     */
    private static byte[] blockCipher(byte[] bytes, Cipher cipher, int mode) throws IllegalBlockSizeException, BadPaddingException {
        // initialize 2 buffers.
        // scrambled will hold intermediate results
        byte[] scrambled = new byte[0];

        // toReturn will hold the total result
        byte[] toReturn = new byte[0];
        // if we encrypt we use 62 byte long blocks. Decryption requires 128 byte long blocks (because of RSA)
        int length = (mode == Cipher.ENCRYPT_MODE) ? 62 : 128;
        if (mode == Cipher.ENCRYPT_MODE && bytes.length <= 62) {
            return cipher.doFinal(bytes);
        }
        // another buffer. this one will hold the bytes that have to be modified in this step
        byte[] buffer = new byte[length];

        for (int i = 0; i < bytes.length; i++) {

            // if we filled our buffer array we have our block ready for de- or encryption
            if ((i > 0) && (i % length == 0)) {
                //execute the operation
                scrambled = cipher.doFinal(buffer);
                // add the result to our total result.
                toReturn = appendBytes(toReturn, scrambled);
                // here we calculate the length of the next buffer required
                int newlength = length;

                // if newlength would be longer than remaining bytes in the bytes array we shorten it.
                if (i + length > bytes.length) {
                    newlength = bytes.length - i;
                }
                // clean the buffer array
                buffer = new byte[newlength];
            }
            // copy byte into our buffer.
            buffer[i % length] = bytes[i];
        }

        // this step is needed if we had a trailing buffer. should only happen when encrypting.
        // example: we encrypt 70 bytes. 62 bytes per run means we "forgot" the last 8 bytes. they are in the buffer array
        scrambled = cipher.doFinal(buffer);

        // final step before we can return the modified data.
        toReturn = appendBytes(toReturn, scrambled);

        return toReturn;
    }

    /**
     * Ghép mảng
     */
    private static byte[] appendBytes(byte[] bytes1, byte[] bytes2) {
        byte[] retval = new byte[bytes1.length + bytes2.length];
        for (int i = 0; i < bytes1.length; i++) {
            retval[i] = bytes1[i];
        }
        for (int i = 0; i < bytes2.length; i++) {
            retval[bytes1.length + i] = bytes2[i];
        }
        return retval;
    }
}
