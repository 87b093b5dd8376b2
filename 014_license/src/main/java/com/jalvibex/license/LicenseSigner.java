/*
 * Wraps license lines in a signed envelope and checks such an envelope. sign produces a boundary
 * line, the content, a second boundary line, then the Base64 signature cut into 64-character
 * lines; verify splits that input back apart and checks the signature over the content. Both sides
 * use the same bytes: content lines joined with "\n", with no trailing newline, encoded as UTF-8.
 * The passed Signature is reinitialized on each call, and the key pair and algorithm must match on
 * both sides.
 */
package com.jalvibex.license;

import com.jalvibex.license.exception.LicenseInvalidException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

final class LicenseSigner {

    private LicenseSigner() {
    }

    static List<String> sign(List<String> licenseContent, KeyPair keyPair, Signature signature) {
        List<String> signedLicenseContent = new ArrayList<>(licenseContent.size() + 5);
        signedLicenseContent.add(LicenseConstants.BOUNDARY_LINE);
        signedLicenseContent.addAll(licenseContent);
        signedLicenseContent.add(LicenseConstants.BOUNDARY_LINE);

        // Only the content lines are signed; the boundary lines are excluded, and verify removes
        // them before checking.
        signedLicenseContent.addAll(createDigitalSignature(licenseContent, keyPair, signature));
        return signedLicenseContent;
    }

    private static List<String> createDigitalSignature(List<String> licenseContent, KeyPair keyPair, Signature signature) {
        try {
            // initSign resets any earlier state of the passed Signature before the content bytes
            // are fed in.
            signature.initSign(keyPair.getPrivate());
            signature.update(convertToBytes(licenseContent));
            byte[] signatureBytes = signature.sign();

            // For example, a 344-character Base64 string becomes five 64-character lines and one
            // of 24.
            return toChunks(new String(Base64.getEncoder().encode(signatureBytes), StandardCharsets.UTF_8), 64);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    static List<String> verify(List<String> signedLicenseContent, KeyPair keyPair, Signature signature) throws LicenseInvalidException {

        // Separate license and sign content
        List<String> licenseContent = new ArrayList<>(signedLicenseContent.size());
        List<String> signContent = new ArrayList<>();
        boolean isLicenseInfo = false;

        for (String line : signedLicenseContent) {
            // Each exact boundary line flips the flag: lines between the first and second boundary
            // are content, lines before the first or after the second count as signature lines,
            // and a third boundary would start content again.
            if (line.equals(LicenseConstants.BOUNDARY_LINE)) {
                isLicenseInfo = !isLicenseInfo;
                continue;
            }

            if (isLicenseInfo) {
                licenseContent.add(line);
                continue;
            }

            signContent.add(line);
        }

        // A false result, where the bytes decode but do not match, raises the same exception as a
        // malformed signature.
        if (!verifyDigitalSignature(licenseContent, signContent, keyPair, signature)) {
            throw new LicenseInvalidException("Authenticity of license broken");
        }

        return licenseContent;
    }

    private static boolean verifyDigitalSignature(List<String> licenseContent, List<String> signContent, KeyPair keyPair, Signature signature) throws LicenseInvalidException {
        try {
            signature.initVerify(keyPair.getPublic());
            signature.update(convertToBytes(licenseContent));
            // Signature lines are joined without separators, restoring the single Base64 string
            // that toChunks split; a non-Base64 character makes decode throw
            // IllegalArgumentException, which is mapped below to LicenseInvalidException.
            byte[] signatureBytes = Base64.getDecoder().decode(convertToBytes(signContent, ""));
            return signature.verify(signatureBytes);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new LicenseInvalidException("Authenticity of license broken", e);
        }
    }

    private static String convertToString(List<String> content, String delimiter) {
        return String.join(delimiter, content);
    }

    private static byte[] convertToBytes(List<String> content) {
        return convertToBytes(content, "\n");
    }

    private static byte[] convertToBytes(List<String> content, String delimiter) {
        return convertToString(content, delimiter).getBytes(StandardCharsets.UTF_8);
    }

    private static List<String> toChunks(String string, int chunkSize) {
        List<String> chunks = new ArrayList<>();
        // An empty string gives an empty list, and the last chunk is shorter when the length is
        // not a multiple of chunkSize.
        for (int index = 0; index < string.length(); index += chunkSize) {
            chunks.add(string.substring(index, Math.min(index + chunkSize, string.length())));
        }

        return chunks;
    }
}
