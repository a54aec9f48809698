package io.ralvirel.ghosttalk.billing;

import android.text.TextUtils;
import android.util.Base64;

import io.ralvirel.ghosttalk.common.util.DebugLog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that purchase data was signed by the store: an RSA signature (SHA1withRSA) over the
 * purchase JSON, verified with the app's base64-encoded X.509 public key.
 */
public class Security {
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * True only when signature is a valid signature of signedData by the private half of
     * base64PublicKey. Throws IOException when the key itself can't be read.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) throws IOException {
        // Missing input returns false before the key is parsed, so only a non-empty key that can't
        // be read throws.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            DebugLog.d("Purchase verification failed: missing data.");
            return false;
        }

        // A key that can't be read throws IOException instead of returning false. This lets
        // callers tell a bad key from a bad purchase.
        PublicKey key = generatePublicKey(base64PublicKey);

        byte[] signatureBytes;
        try {
            signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            DebugLog.d("Purchase verification failed: the signature is not base64.");
            return false;
        }

        try {
            Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(key);
            // The signature covers the exact UTF-8 bytes of signedData. Reformatting or
            // re-serializing the JSON makes verification fail.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(signatureBytes);
        } catch (GeneralSecurityException e) {
            DebugLog.d("Purchase verification failed: " + e);
            return false;
        }
    }

    private static PublicKey generatePublicKey(String base64PublicKey) throws IOException {
        try {
            byte[] decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT);
            return KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            // Bad base64 and a bad key encoding both surface as IOException.
            throw new IOException("Invalid public key: " + e.getMessage(), e);
        }
    }
}
