/*
 * Verifies one signed purchase string against a base64 X.509 RSA public key with SHA1withRSA.
 * Malformed input is reported in two ways: a bad key throws IOException, while a bad or
 * non-matching signature returns false.
 */
package ua.in.citybus.billing;

import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks a purchase's signature against the app's base64 RSA licence key.
 */
public class Security {

    /**
     * True only when the signature of signedData verifies with the key. Empty input verifies
     * nothing; a key that cannot be read throws IOException.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) throws IOException {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        PublicKey key;
        try {
            // Bad base64 throws IllegalArgumentException, caught below as an unreadable key.
            byte[] decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT);
            key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // A platform without RSA is rethrown unchecked rather than reported as a failed check.
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException | IllegalArgumentException e) {
            throw new IOException("Invalid key: " + e);
        }
        try {
            byte[] signatureBytes = Base64.decode(signature, Base64.DEFAULT);
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The data is signed as UTF-8 bytes; any other encoding would make a correct signature
            // fail.
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(signatureBytes);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException | SignatureException | IllegalArgumentException e) {
            // An undecodable signature, a key verify rejects or a verify error all count as no
            // match.
            return false;
        }
    }
}
