package com.kb.billing;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks a purchase's signature against the store's RSA public key (Base64, X.509).
 */
public class Security {
    private static final String TAG = "MARKET";
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    /**
     * Must be the algorithm the signature was made with; any other makes every check return false.
     */
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * False when the key, the data or the signature is missing or the signature doesn't match;
     * a key that is not a valid RSA key throws.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) throws IOException {
        // Null or empty inputs fail before the key is decoded.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            Log.w(TAG, "Purchase verification failed: missing data.");
            return false;
        }

        PublicKey key;
        try {
            byte[] decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT);
            key = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (IllegalArgumentException | InvalidKeySpecException e) {
            throw new IOException("Invalid key specification: " + e);
        } catch (GeneralSecurityException e) {
            // Reached when no RSA KeyFactory exists; rethrown unchecked.
            throw new RuntimeException(e);
        }

        try {
            Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(key);
            // The signed data must give the very bytes that were signed.
            verifier.update(signedData.getBytes());
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            Log.w(TAG, "Signature verification failed: " + e);
            return false;
        }
    }
}
