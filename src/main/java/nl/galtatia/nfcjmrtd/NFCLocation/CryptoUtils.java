/*
 * Hashes, HMACs and AES-decrypts data so that a device name becomes a map key plus a one-byte
 * mask, and so that the bundled rules file can be decrypted. Each helper catches its own
 * exceptions, logs them and returns null, so every caller must null-check the result.
 * deriveLookupKey chains the other helpers: the SHA-256 of the query key becomes the HMAC key used
 * on the client identifier.
 */
package nl.galtatia.nfcjmrtd.NFCLocation;

import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

class CryptoUtils {
    /**
     * AES cipher lookups name this provider explicitly instead of depending on whichever providers
     * the platform has installed.
     */
    private static final Provider provider = new BouncyCastleProvider();
    /**
     * Both lookups start from this shared secret. Its SHA-256 is the HMAC key for device names and
     * the AES key for data.json, so changing it breaks decoding of both assets unless they are
     * rebuilt with the same value.
     */
    static final String queryKey = String.format("%s-%s-%s","wIFREqUSrEEfmOLlseGBhCgsBqEPjwdk", "1.44.2", 1);

    @Nullable
    static byte[] sha256(@NonNull String str){
        try {
            // The SHA-256 output is always 32 bytes, which is a valid AES-256 key length for
            // aesDecrypt.
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.reset();
            return messageDigest.digest(str.getBytes());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            Log.d("Location.Utils", "Error with hashing: " + e);
        }
        return null;
    }

    @Nullable
    static byte[] aesDecrypt(@NonNull byte[] cipherText, @NonNull byte[] key) {
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
            Cipher aesDecipher = Cipher.getInstance("AES/CBC/PKCS7Padding", provider);
            aesDecipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(new byte[16]));
            // doFinal strips the PKCS7 padding. A wrong key or corrupt input usually fails here
            // with a padding exception, which is caught below, so the caller gets null.
            return aesDecipher.doFinal(cipherText);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("Location.Utils", "Error with decrypting AES: " + e);
        }
        return null;
    }

    @Nullable
    static byte[] hmacSha256(@NonNull String str, @NonNull byte[] key){
        try {
            Mac hmac = Mac.getInstance("HmacSHA256");
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, "HmacSHA256");
            hmac.init(secretKeySpec);
            return hmac.doFinal(str.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("Location.Utils", "Error with encrypting HMAC-SHA256: " + e);
        }
        return null;
    }

    @Nullable
    static Pair<byte[], Byte> deriveLookupKey(@NonNull String clientIdentifier, @NonNull String queryKey) {
        byte[] hashedQueryKey = sha256(queryKey);
        if (hashedQueryKey != null){
            byte[] hashedKey = hmacSha256(clientIdentifier, hashedQueryKey);

            // HMAC-SHA256 always yields 32 bytes, so this check passes whenever hashing succeeded.
            // Only bytes 0 to 15 are used.
            if (hashedKey != null && hashedKey.length >= 16) {
                byte[] accountBytes = Arrays.copyOf(hashedKey, 15);
                // Fifteen bytes encode to exactly 20 Base64 characters with no padding, because 15
                // is five groups of 3. The keys in ddata.csv must have this form.
                String accountString = new String(Base64.encode(accountBytes)); // base64 bytes to string
                byte parity = hashedKey[15]; // 16th byte of hashedKey

                // base64 of the first 15 bytes as lookup key, the 16th byte to unmask the stored value
                return new Pair<>(accountString.getBytes(), parity);
            } else {
                Log.d("Location.Utils", "Query key hashed length either null or the length is less than 16");
            }
        }
        return null;
    }
}
