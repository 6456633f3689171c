/*
 * Downloads a release APK into the app cache, or reuses an already verified copy whose size and
 * SHA-256 match. prepare builds the final file name from the release name and hash and checks any
 * cached file first. Otherwise it streams into a temporary file through download, which enforces
 * the expected byte count and hash and reports percent progress. The archive must then parse as a
 * package with this app's package name and the release version code before it is renamed into
 * place, and the temporary file is deleted on every exit path.
 */
package com.evravex.mobile;

import android.content.Context;
import android.content.pm.PackageInfo;

import androidx.core.content.pm.PackageInfoCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.function.IntConsumer;

final class RobotUpdateDownload {
    private static final String CACHE_DIRECTORY = "app-updates";
    private static final int BUFFER_SIZE = 32768;

    private RobotUpdateDownload() {
    }

    static File prepare(Context context, RobotRelease release, IntConsumer progress) throws IOException {
        File directory = new File(context.getCacheDir(), CACHE_DIRECTORY);
        // mkdirs can return false when the directory was created concurrently, so isDirectory is
        // checked again before failing.
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("Cannot create the update cache");
        }
        // The expected hash is part of the name, so a cached file made for a different hash of the
        // same release name is never reused.
        File update = new File(directory,
                "ROBOT-X-v" + release.name + "-" + release.apkSha256 + ".apk");
        if (update.isFile()
                && update.length() == release.apkBytes
                && hasExpectedHash(update, release)) {
            progress.accept(100);
            return update;
        }

        // A temporary name keeps a partial or rejected download from ever sitting under the final
        // name.
        File download = File.createTempFile("robot-x-update-", ".apk", context.getCacheDir());
        try {
            download(release, download, progress);
            PackageInfo candidate = context.getPackageManager()
                    .getPackageArchiveInfo(download.getPath(), 0);
            if (candidate == null
                    || !context.getPackageName().equals(candidate.packageName)
                    || PackageInfoCompat.getLongVersionCode(candidate) != release.code) {
                throw new IOException("Update package does not match the release");
            }
            // After a successful rename the temporary path no longer exists, so the finally block
            // deletes nothing.
            if (!download.renameTo(update)) {
                throw new IOException("Cannot save the verified update");
            }
            return update;
        } finally {
            if (download.exists()) {
                download.delete();
            }
        }
    }

    private static void download(RobotRelease release, File target, IntConsumer progress)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) release.apkUrl().openConnection();
        // A redirect response is not followed, so it fails the HTTP_OK check below.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(15_000);
        // Requesting no transfer encoding keeps the counted bytes equal to the raw APK bytes
        // compared with apkBytes.
        connection.setRequestProperty("Accept-Encoding", "identity");
        MessageDigest digest = sha256();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Download unavailable");
            }
            long total = 0;
            int reportedProgress = 0;
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(target)) {
                byte[] buffer = new byte[BUFFER_SIZE];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    // Stops before writing excess data. If apkBytes is 0, the first read throws
                    // here, so the division below never divides by zero.
                    if (total > release.apkBytes) {
                        throw new IOException("Update file is larger than expected");
                    }
                    output.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                    // Long arithmetic avoids overflow. For example, 32768 bytes of 2000000 gives
                    // 3276800 / 2000000 = 1, and the callback fires only when this whole percent
                    // changes.
                    int nextProgress = (int) (total * 100 / release.apkBytes);
                    if (nextProgress != reportedProgress) {
                        progress.accept(nextProgress);
                        reportedProgress = nextProgress;
                    }
                }
            }
            // This catches a stream that ended short. hashMatches consumes the digest, so it runs
            // once, after all bytes are read.
            if (total != release.apkBytes || !hashMatches(digest, release)) {
                throw new IOException("Update checksum mismatch");
            }
        } finally {
            connection.disconnect();
        }
    }

    private static boolean hasExpectedHash(File file, RobotRelease release) throws IOException {
        MessageDigest digest = sha256();
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        return hashMatches(digest, release);
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            // The checked exception becomes an unchecked error, so callers of sha256 need no
            // handler.
            throw new AssertionError("Android must support SHA-256", error);
        }
    }

    private static boolean hashMatches(MessageDigest digest, RobotRelease release) {
        byte[] bytes = digest.digest();
        StringBuilder hash = new StringBuilder(64);
        for (byte current : bytes) {
            // Writes the high nibble first in lowercase hex, so byte 0xAB becomes "ab". The
            // comparison below is case-sensitive.
            hash.append(Character.forDigit((current & 0xF0) >> 4, 16));
            hash.append(Character.forDigit(current & 0x0F, 16));
        }
        return release.apkSha256.contentEquals(hash);
    }
}
