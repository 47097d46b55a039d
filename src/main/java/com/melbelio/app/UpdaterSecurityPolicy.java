/*
 * Holds the fixed rules an update must pass. validateRequest checks the metadata sent from
 * JavaScript before anything is downloaded, and verifyDownloadedArtifact checks the downloaded
 * archive afterwards against that request, the installed app's identity and the pinned release
 * certificate digest. Each check fails with a PolicyException whose code the plugin passes to
 * JavaScript as the rejection reason, so the order of checks decides which code is reported.
 */
package com.melbelio.app;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.regex.Pattern;

final class UpdaterSecurityPolicy {
    /**
     * Reported to JavaScript by getCurrentVersion.
     */
    static final int SECURITY_VERSION = 2;
    static final String PACKAGE_NAME = "com.melbelio.app";
    static final String UPDATE_ORIGIN = "https://updates.example";
    /**
     * 250 MiB, which is 262,144,000 bytes.
     */
    static final long MAX_APK_BYTES = 250L * 1024L * 1024L;
    /**
     * Lowercase hex without separators, the form normalizeFingerprint produces, so normalized
     * fingerprints compare against it directly.
     */
    static final String RELEASE_CERT_SHA256 =
            "b9bf0c3cdd75980c9963ad5a4e7ea89c6aa8b03a43fd1901171d2cdbe58a1521";

    /**
     * Lowercase only: request digests are not normalized, so an uppercase digest is rejected.
     */
    private static final Pattern SHA256 = Pattern.compile("^[a-f0-9]{64}$");
    private static final Pattern VERSION_NAME = Pattern.compile("^[0-9]+(?:\\.[0-9]+){1,3}$");

    private UpdaterSecurityPolicy() {}

    static final class PolicyException extends Exception {
        final String code;
        PolicyException(String code) {
            super(code);
            this.code = code;
        }
    }

    static final class UpdateRequest {
        final URI uri;
        final String sha256;
        final long sizeBytes;
        final long versionCode;
        final String versionName;

        UpdateRequest(URI uri, String sha256, long sizeBytes, long versionCode,
                String versionName) {
            this.uri = uri;
            this.sha256 = sha256;
            this.sizeBytes = sizeBytes;
            this.versionCode = versionCode;
            this.versionName = versionName;
        }
    }

    /**
     * The certificate digest is normalized on construction, so a null one becomes "" and fails
     * every comparison with the pinned digest.
     */
    static final class ArtifactIdentity {
        final String packageName;
        final long versionCode;
        final String versionName;
        final String certificateSha256;
        ArtifactIdentity(String packageName, long versionCode, String versionName,
                String certificateSha256) {
            this.packageName = packageName;
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.certificateSha256 = normalizeFingerprint(certificateSha256);
        }
    }

    /**
     * Null on either side is unequal; otherwise MessageDigest.isEqual compares the bytes without
     * stopping at the first difference, and under US_ASCII any non-ASCII character becomes '?'.
     */
    static boolean constantTimeEquals(String left, String right) {
        if (left == null || right == null) return false;
        return MessageDigest.isEqual(
                left.getBytes(StandardCharsets.US_ASCII),
                right.getBytes(StandardCharsets.US_ASCII));
    }

    static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        // Masking with 0xff prints negative bytes as two digits, so -1 becomes "ff".
        for (byte value : bytes)
            builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return builder.toString();
    }

    /**
     * "AB:CD" becomes "abcd", and null becomes "".
     */
    static String normalizeFingerprint(String value) {
        return value == null ? "" : value.replace(":", "").toLowerCase(Locale.ROOT);
    }

    static UpdateRequest validateRequest(String raw, String sha, Long size,
            Long version, String versionName, String packageName, String cert,
            long installedVersion) throws PolicyException {
        if (!PACKAGE_NAME.equals(packageName))
            throw new PolicyException("update_package_invalid");
        if (versionName == null || versionName.length() > 32
                || !VERSION_NAME.matcher(versionName).matches())
            throw new PolicyException("update_version_invalid");
        // The version must be at least 1 and above the installed one, so a reinstall or downgrade
        // is rejected.
        if (version == null || version <= installedVersion || version < 1)
            throw new PolicyException("update_version_invalid");
        if (size == null || size < 1 || size > MAX_APK_BYTES)
            throw new PolicyException("update_size_invalid");
        if (sha == null || !SHA256.matcher(sha).matches())
            throw new PolicyException("update_digest_invalid");
        // Normalized so colon-separated or uppercase fingerprints still match.
        String normalizedCert = normalizeFingerprint(cert);
        if (!constantTimeEquals(normalizedCert, RELEASE_CERT_SHA256))
            throw new PolicyException("update_certificate_invalid");
        // The URL must be exactly this string; for versionName "1.2.3" it ends in
        // "/app/App-1.2.3.apk".
        if (!(UPDATE_ORIGIN + "/app/App-" + versionName + ".apk").equals(raw))
            throw new PolicyException("update_origin_invalid");
        URI uri;
        try {
            uri = URI.create(raw);
        } catch (RuntimeException e) {
            throw new PolicyException("update_origin_invalid");
        }
        // The parsed URI is checked again for the https scheme, the expected host, no explicit
        // port and no user info, query or fragment.
        if (!"https".equals(uri.getScheme()) || !"updates.example".equals(uri.getHost())
                || uri.getPort() != -1 || uri.getRawUserInfo() != null
                || uri.getRawQuery() != null || uri.getRawFragment() != null)
            throw new PolicyException("update_origin_invalid");
        return new UpdateRequest(uri, sha, size, version, versionName);
    }

    static void verifyDownloadedArtifact(UpdateRequest request, long bytes,
            String actualSha256, ArtifactIdentity installed, ArtifactIdentity archive)
                    throws PolicyException {
        // Size and digest are checked before the package identities.
        if (bytes != request.sizeBytes)
            throw new PolicyException("update_size_mismatch");
        if (!constantTimeEquals(actualSha256, request.sha256))
            throw new PolicyException("update_digest_mismatch");
        // The installed app must itself carry the pinned signer before an update is accepted.
        if (installed == null || !PACKAGE_NAME.equals(installed.packageName)
                || !constantTimeEquals(installed.certificateSha256, RELEASE_CERT_SHA256))
            throw new PolicyException("installed_signature_untrusted");
        if (archive == null || !PACKAGE_NAME.equals(archive.packageName))
            throw new PolicyException("update_package_mismatch");
        if (archive.versionCode != request.versionCode
                || !request.versionName.equals(archive.versionName))
            throw new PolicyException("update_version_mismatch");
        // The archive must be signed by the pinned certificate and by the same certificate as the
        // installed app.
        if (!constantTimeEquals(archive.certificateSha256, RELEASE_CERT_SHA256)
                || !constantTimeEquals(
                        archive.certificateSha256, installed.certificateSha256))
            throw new PolicyException("update_signature_mismatch");
    }
}
