/*
 * Downloads and validates the descriptor of the newest published build. fetch makes one uncached,
 * non-redirecting request for a small JSON document and passes its text to parse. parse checks the
 * version fields and the optional package size and digest, then builds an immutable RobotRelease
 * that keeps the raw JSON. Callers compare releases with samePackage, test hasUpdatePackage, and
 * derive the installer address from the version name with apkUrl.
 */
package com.evravex.mobile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** ROBOT X's published version and optional same-origin package metadata. */
final class RobotRelease {
    static final String LISTING = "https://robot-x-seed-planter.example/";
    private static final int MAX_RESPONSE_BYTES = 4096;
    /**
     * Upper bound for a declared package size: 64 MiB, that is 67,108,864 bytes.
     */
    private static final long MAX_UPDATE_BYTES = 64L * 1024L * 1024L;
    final int code;
    final String name;
    final long apkBytes;
    final String apkSha256;
    final String json;

    private RobotRelease(int code, String name, String json, long apkBytes, String apkSha256) {
        this.code = code;
        this.name = name;
        this.json = json;
        this.apkBytes = apkBytes;
        this.apkSha256 = apkSha256;
    }

    /** Parses release metadata, including an optional APK package size and SHA-256. */
    static RobotRelease parse(String json) throws JSONException {
        JSONObject release = new JSONObject(json);
        Object value = release.get("versionCode");
        String versionName = release.getString("versionName");
        if (!(value instanceof Integer) || ((Integer) value).intValue() <= 0 ||
                !versionName.matches("[0-9]{1,4}(?:\\.[0-9]{1,4}){1,3}"))
            throw new JSONException("Invalid ROBOT X release version");
        long bytes = release.optLong("apkBytes", 0L);
        String sha256 = release.optString("apkSha256", "");
        // Either key turns on the check for both: the size must be from 1 byte up to the cap, and
        // the digest exactly 64 lowercase hex digits. With neither key, the release carries size 0
        // and an empty digest.
        if ((release.has("apkBytes") || release.has("apkSha256")) &&
                (bytes <= 0L || bytes > MAX_UPDATE_BYTES || !sha256.matches("[0-9a-f]{64}")))
            throw new JSONException("Invalid ROBOT X update package metadata");
        return new RobotRelease(((Integer) value).intValue(), versionName, json, bytes, sha256);
    }

    boolean hasUpdatePackage() {
        // A size of zero marks a release parsed without package metadata.
        return apkBytes > 0;
    }

    boolean samePackage(RobotRelease other) {
        return other != null && code == other.code && name.equals(other.name) &&
                apkBytes == other.apkBytes && apkSha256.equals(other.apkSha256);
    }

    /** Builds the installer URL from the version name. */
    URL apkUrl() throws IOException {
        return new URL(LISTING + "ROBOT-X-v" + name + ".apk");
    }

    /**
     * Fetches the origin's current release descriptor; the minute-based query
     * parameter keeps caches from serving stale copies.
     */
    static RobotRelease fetch() throws IOException, JSONException {
        // The query value is the current minute count, so every check within the same minute
        // requests the same address.
        URL url = new URL(LISTING + "release.json?check=" + (System.currentTimeMillis() / 60_000L));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Redirects are not followed, so any 3xx reply fails the HTTP_OK check below.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(4_000);
        connection.setReadTimeout(4_000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("Release information is unavailable");
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The size is checked before writing, so a body of exactly 4096 bytes is
                    // accepted and one more byte throws.
                    if (output.size() + read > MAX_RESPONSE_BYTES)
                        throw new IOException("Release response too large");
                    output.write(buffer, 0, read);
                }
                return parse(new String(output.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            // Runs on success and on every failure, including a bad status, an oversized body or a
            // parse error.
            connection.disconnect();
        }
    }
}
