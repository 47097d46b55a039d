/*
 * Downloads one update package over a given HTTP connection into a cache directory and returns it
 * only if its size and SHA-256 match the request. download clears leftover package files, checks
 * free space and connects without redirects. It then streams the body to a ".part" file while
 * hashing it and reporting whole-percent progress. A scheduled watchdog calls cancel at the
 * deadline, which records a reason and disconnects, and checkDeadline between steps turns that
 * shared reason or elapsed time into a policy failure. On any failure the partial file is deleted.
 */
package com.melbelio.app;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.IntConsumer;
import java.util.function.LongSupplier;

final class UpdaterTransfer {
  /**
   * 16 MiB kept free beyond the package, so a 50,000,000-byte update needs 66,777,216 usable
   * bytes.
   */
  static final long STORAGE_RESERVE_BYTES = 16L * 1024L * 1024L;
  static final int CONNECT_TIMEOUT_MS = 30_000;
  static final int READ_TIMEOUT_MS = 60_000;
  static final long DEADLINE_MS = 600_000L;
  private final HttpURLConnection connection;
  private final LongSupplier clock;
  /**
   * Written by cancel, possibly from the watchdog's scheduler thread, and read by download. Null
   * means not cancelled; otherwise it becomes the exception message.
   */
  private volatile String cancelled;
  UpdaterTransfer(HttpURLConnection connection, LongSupplier clock) {
    this.connection = connection; this.clock = clock;
  }
  private void checkDeadline(long start) throws UpdaterSecurityPolicy.PolicyException {
    // Cancellation is checked before elapsed time, so a recorded reason takes precedence over
    // download_timeout.
    if (cancelled != null) throw new UpdaterSecurityPolicy.PolicyException(cancelled);
    if (clock.getAsLong() - start >= DEADLINE_MS) throw new UpdaterSecurityPolicy.PolicyException("download_timeout");
  }
  private static void prepareCache(File dir) throws IOException {
    if ((!dir.exists() && !dir.mkdirs()) || !dir.isDirectory()) throw new IOException("cache_unavailable");
    File[] children = dir.listFiles(); if (children == null) throw new IOException("cache_unavailable");
    // Deletes leftover whole or partial packages under either prefix, e.g. App-12.apk.part. A
    // matching directory or a failed delete aborts preparation.
    for (File child : children) if (child.getName().matches("(?:Melbelio|App)-[0-9]+\\.apk(?:\\.part)?")
        && (!child.isFile() || !child.delete())) throw new IOException("cache_unavailable");
  }
  static boolean storageFailure(Throwable error) {
    for (Throwable cursor = error; cursor != null; cursor = cursor.getCause()) {
      String message = cursor.getMessage();
      if (message != null && message.contains("ENOSPC")) return true;
      // Stops if a throwable reports itself as its own cause.
      if (cursor == cursor.getCause()) break;
    }
    return false;
  }
  /**
   * After the disconnect, the next checkDeadline throws this reason, including the one in
   * download's IOException handler.
   */
  void cancel(String reason) { cancelled = reason; connection.disconnect(); }
  Download download(UpdaterSecurityPolicy.UpdateRequest update, File cacheDir,
      ScheduledExecutorService scheduler, IntConsumer progress) {
    try {
      long started = clock.getAsLong();
      File part = new File(cacheDir, "Melbelio-" + update.versionCode + ".apk.part");
      Future<?> watchdog = scheduler.schedule(() -> cancel("download_timeout"), DEADLINE_MS,
          TimeUnit.MILLISECONDS);
      boolean complete = false;
      try {
        prepareCache(cacheDir);
        if (cacheDir.getUsableSpace() < update.sizeBytes + STORAGE_RESERVE_BYTES)
          throw new UpdaterSecurityPolicy.PolicyException("storage_insufficient");
        checkDeadline(started);
        // A redirect therefore fails at the status check as http_3xx.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setRequestProperty("Accept", "application/vnd.android.package-archive");
        // Identity encoding keeps the received bytes equal to the package bytes that are counted
        // and hashed.
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.connect();
        checkDeadline(started);
        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) throw new UpdaterSecurityPolicy.PolicyException("http_" + status);
        long declared = connection.getContentLengthLong();
        // A missing length (-1) is allowed; the exact total is checked after streaming.
        if (declared >= 0 && declared != update.sizeBytes) throw new UpdaterSecurityPolicy.PolicyException("update_size_mismatch");
        long total = 0;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = connection.getInputStream();
            FileOutputStream output = new FileOutputStream(part)) {
          byte[] buffer = new byte[8192]; int last = -1;
          while (true) {
            checkDeadline(started);
            // Caps each read at the remaining deadline, at least 1 ms; after 590,000 ms elapsed
            // the timeout becomes 10,000.
            connection.setReadTimeout((int) Math.min(READ_TIMEOUT_MS, Math.max(1L, DEADLINE_MS - (clock.getAsLong() - started))));
            // The second check catches a cancel that happened while read was blocked.
            int read = input.read(buffer); checkDeadline(started); if (read == -1) break;
            total += read;
            // Fails before the excess bytes are written.
            if (total > update.sizeBytes || total > UpdaterSecurityPolicy.MAX_APK_BYTES)
              throw new UpdaterSecurityPolicy.PolicyException("update_size_mismatch");
            output.write(buffer, 0, read); digest.update(buffer, 0, read);
            int percent = (int) (100L * total / update.sizeBytes);
            // Reports only when the whole percent changes; with sizeBytes 200, totals 2 and 3 both
            // give 1.
            if (percent != last) { progress.accept(percent); last = percent; }
          }
          // Forces the data to storage before verification and return.
          output.flush(); output.getFD().sync();
        }
        checkDeadline(started);
        // Catches a short body, including when no length was declared.
        if (total != update.sizeBytes) throw new UpdaterSecurityPolicy.PolicyException("update_size_mismatch");
        String actual = UpdaterSecurityPolicy.hex(digest.digest());
        if (!UpdaterSecurityPolicy.constantTimeEquals(actual, update.sha256))
          throw new UpdaterSecurityPolicy.PolicyException("update_digest_mismatch");
        complete = true;
        return new Download(part, actual);
      } catch (IOException error) {
        // A cancel-triggered disconnect surfaces as an IOException, so its reason is rethrown
        // before the error is classified.
        checkDeadline(started);
        throw new UpdaterSecurityPolicy.PolicyException(storageFailure(error) ? "storage_insufficient" : "download_failed");
      } finally {
        watchdog.cancel(false); connection.disconnect();
        // Only a package that passed every check survives.
        if (!complete && part.exists()) part.delete();
      }
    } catch (Throwable undeclared) {
      // Everything, PolicyException included, propagates unchanged without download declaring
      // checked exceptions.
      throw rethrow(undeclared);
    }
  }
  // Rethrows any throwable, checked ones included, without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
  /**
   * Verified package file and its hex digest.
   */
  static final class Download {
    final File file; final String sha256;
    Download(File file, String sha256) { this.file = file; this.sha256 = sha256; }
  }
}
