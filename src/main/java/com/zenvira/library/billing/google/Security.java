package com.zenvira.library.billing.google;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import com.zenvira.library.Log;

import vendor.support.util.logging.LibraryLog;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Security-related methods. For a secure implementation, all of this code
 * should be implemented on a server that communicates with the
 * application on the device. If you must verify the purchases on the phone,
 * you should obfuscate this code to make it harder for an attacker to replace
 * the code with stubs that treat all purchases as verified.
 */
public class Security {
    private static final String TAG = "IABUtil/Security";

    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * Per-instance cache for getDeviceID; empty means not yet computed.
     */
    private String myID = "";

    /**
     * Generates a PublicKey instance from a string containing the
     * Base64-encoded public key.
     *
     * @param encodedPublicKey Base64-encoded public key
     * @throws IOException if the key specification is invalid
     */
    public static PublicKey generatePublicKey(String encodedPublicKey) throws IOException {
        try {
            // Expects Base64 of a DER X.509 SubjectPublicKeyInfo. Invalid Base64 throws
            // IllegalArgumentException from decode, which does not become IOException.
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // "RSA" is guaranteed to be available.
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            String msg = "Invalid key specification: " + e;
            LibraryLog.logError(TAG, msg);
            throw new IOException(msg);
        }
    }

    /**
     * Returns lowercase hex, 32 characters for the 16-byte digest, or "" if hashing fails.
     */
    private static final String getMd5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance(MD5);
            // Uses the platform default charset, which is UTF-8 on Android.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF maps a negative byte to 0..255, so (byte)0xF3 gives "f3"
                // instead of "fffffff3".
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                // Keeps two characters per byte: 0x0A gives "a", which is written as "0a".
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (Exception e) {
            Log.e(TAG, "MD5 is not available for hashing");
        }

        return "";
    }

    /**
     * Verifies that the data was signed with the given signature.
     * @param key the public key to use for verification.
     * @param signedData the signed string (signed, not encrypted)
     * @param signature the Base64-encoded signature for the data, signed with the private key
     */
    public static boolean verify(PublicKey key, String signedData, String signature) {
        byte[] signatureBytes;
        try {
            signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            LibraryLog.logError(TAG, "Base64 decoding failed.");
            return false;
        }
        Signature sig;
        try {
            sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(key);
            // The check runs over the default-charset bytes of signedData, so it must be exactly
            // the string that was signed.
            sig.update(signedData.getBytes());
            if (!sig.verify(signatureBytes)) {
                LibraryLog.logError(TAG, "Signature verification failed.");
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            // "SHA1withRSA" is guaranteed to be available.
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            LibraryLog.logError(TAG, "Invalid key specification.");
        } catch (SignatureException e) {
            LibraryLog.logError(TAG, "Signature exception.");
        }
        // Invalid-key and signature errors count as not verified rather than throwing.
        return false;
    }

    /**
     * Verifies that the signature from the purchase can be verified with the
     * public key and the provided original JSON data. The signature must have
     * been created with the corresponding private key using RSA and SHA1 as the digest algorithm.
     *
     * @param base64PublicKey the Base64 encoded public key.
     * @param signedData the original JSON data of the purchase.
     * @param signature the signature for the purchase info.
     * @throws IOException if the key specification is invalid.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData,
                                         String signature) throws IOException {
        // Null or empty inputs fail before the key is parsed. A bad key throws IOException to the
        // caller.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey)
                || TextUtils.isEmpty(signature)) {
            LibraryLog.logError(TAG, "Purchase verification failed: missing data.");
            return false;
        }

        PublicKey key = generatePublicKey(base64PublicKey);
        return verify(key, signedData, signature);
    }

    public String getDeviceID(Context context) {
        // Cached after the first non-empty result. If hashing fails, "" is stored and the ID is
        // computed again on the next call.
        if(myID.length() > 0) return myID;

        // String concatenation turns a null ANDROID_ID into "null".
        String m_szAndroidID = "" + Settings.Secure.getString(context.getContentResolver(),  Settings.Secure.ANDROID_ID);
        // Build.CPU_ABI and Build.DEVICE are joined without a separator.
        String m_szDevIDLong = Build.BOARD + "-" + Build.BRAND + "-" + Build.CPU_ABI+Build.DEVICE + "-" + Build.DISPLAY + "-" +
                Build.HOST + "-" + Build.ID + "-" + Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.PRODUCT + "-" +
                Build.TAGS + "-" + Build.TYPE + "-" + Build.USER;
        String deviceId = m_szAndroidID + m_szDevIDLong;

        //hash the ID
        String m_szUniqueIDMD5 = getMd5(deviceId);

        Log.d(TAG, "Java::getDeviceID hashed=" + m_szUniqueIDMD5);
        myID = m_szUniqueIDMD5; // save this

        return m_szUniqueIDMD5;
    }
}
