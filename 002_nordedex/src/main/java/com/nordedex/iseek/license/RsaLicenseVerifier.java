/*
 * Verifies and decrypts license data made of three Base64 parts joined by
 * CryptoConstants.SEPARATOR: a symmetric-encrypted payload, an RSA-wrapped symmetric key, and a
 * signature. Every verifier uses a fixed RSA modulus with public exponent 65537. decrypt unwraps
 * the key with the public key, decrypts the payload, and returns the plaintext only if its
 * SHA1withRSA signature verifies. decryptToString then reads that plaintext as UTF-8.
 */
package com.nordedex.iseek.license;

import com.nordedex.crypto.CryptoConstants;
import com.nordedex.crypto.CryptoException;
import com.nordedex.crypto.RsaCrypto;
import com.nordedex.crypto.SymmetricCrypto;
import com.nordedex.geneious.publicapi.utilities.Base64Coder;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.regex.Pattern;

import javax.crypto.SecretKey;

public class RsaLicenseVerifier {
    private final RSAPublicKeySpec publicKeySpec;

    /**
     * Uses one built-in modulus, while forKeyType chooses between two other built-in moduli by its
     * flag.
     */
    public static RsaLicenseVerifier getDefault() {
        BigInteger modulus = new BigInteger("7499818207104552349531534776670830436122370738177854128635676456992042692982526480414285227752452831735793623358661453144920846951388487033857522925322433");
        return new RsaLicenseVerifier(modulus);
    }

    public static RsaLicenseVerifier forKeyType(boolean isA) {
        if (isA) {
            return new RsaLicenseVerifier(new BigInteger("17756499144151244694830945900262421741492679688220304732886783850336305857971001577175791444551559122666711758848474597654143355742533371905983306466022869365202618219434838438813198868374314747733864459255938835196142127988330055184847491060247159248929362466789596620746077128275208192540010790793855907674740657921929169174258414741198081040520591158923597173504069784875361466614574819888774446321094649517073353571467028233106056468946875854537462460620951828105918171780714799320457526221923341538067896486940054984990494885990543492839948655141172352076062371953736333512581463098431327390908002647036137837929"));
        } else {
            return new RsaLicenseVerifier(new BigInteger("20667327321909369373665557481568112868011437087116584255557477307120081024531041052226706239003335588427815124440110126364079611547675243318059213300610703676025171265825339261718872828647756241591988031390110050105729569420166808318149882386900217773799528326162147943439506624244250493880960187575898393623955750054468024318514225591158918053391093041338602115201849413810932568117656403624588843095920836594173323607633637140855857044731650495368902144217755801292001268689561512888579896137528621573446911307740805650109914773770056664361833557597550655719893543572845440710452747481070281283038188807642358699379"));
        }
    }

    public RsaLicenseVerifier(BigInteger modulus) {
        BigInteger exponent = new BigInteger("65537");

        publicKeySpec = new RSAPublicKeySpec(modulus, exponent);
    }


    public String decryptToString(String data) throws CryptoException {
        byte[] bytes = decrypt(data);
        try {
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Should never happen with UTF-8
            throw new CryptoException(e);
        }
    }

    public byte[] decrypt(String data) throws CryptoException {
        // Pattern.quote makes the separator match literally. split drops trailing empty strings,
        // so input ending in a separator with an empty last part has fewer than three parts and is
        // rejected.
        String[] parts = data.split(Pattern.quote(CryptoConstants.SEPARATOR));
        if (parts.length != 3) {
            throw new CryptoException("Malformed data: " + data);
        }

        final byte[] payload;
        final byte[] wrappedKey;
        final byte[] signature;
        try {
            payload = Base64Coder.decode(parts[0].toCharArray());
            wrappedKey = Base64Coder.decode(parts[1].toCharArray());
            signature = Base64Coder.decode(parts[2].toCharArray());
        } catch (IllegalArgumentException e) {
            throw new CryptoException("Error base64 decoding binary data", e);
        }

        PublicKey publicKey = RsaCrypto.toPublicKey(publicKeySpec);
        // The symmetric key is unwrapped with the public key, so it must have been wrapped with
        // the matching private key.
        byte[] key = RsaCrypto.decrypt(wrappedKey, publicKey);

        SecretKey secretKey = SymmetricCrypto.toKey(key);
        byte[] plain = SymmetricCrypto.decrypt(payload, secretKey);

        try {
            // Verification runs after decryption and covers the decrypted bytes, not the
            // ciphertext. A failure during unwrapping or decryption therefore throws before any
            // signature check.
            Signature signatureVerifier = Signature.getInstance("SHA1withRSA");
            signatureVerifier.initVerify(RsaCrypto.toPublicKey(publicKeySpec));
            signatureVerifier.update(plain);

            if (signatureVerifier.verify(signature)) {
                return plain;
            } else {
                throw new CryptoException("Could not verify signature: " + data);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new CryptoException(e);
        }
    }
}
