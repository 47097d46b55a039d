/*
 * Runs the updater against a local OriginServer that serves AppHarness.UPDATE. request builds a
 * download that passes every check made before downloading: version code 2 above the installed 1,
 * the served file's size and SHA-256, the release certificate digest, and an updates.example URL.
 * Tests change one field to reach each refusal, then inspect the cache's updates directory to
 * confirm no file is left behind.
 */
package com.melbelio.app;

import static com.melbelio.app.AppHarness.json;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.OriginServer;

@RunWith(RobolectricTestRunner.class)
public class UpdaterPluginTest {
  private static final Path UPDATE = AppHarness.UPDATE;
  private OriginServer server;
  private AppHarness app;
  private File updates;

  @Before
  public void serve() throws Exception {
    server = OriginServer.start(UPDATE.getParent());
    app = new AppHarness();
    updates = new File(app.activity.getCacheDir(), "updates");
    // The .part name carries version 2, the versionCode that request() sends.
    AppHarness.describeServedUpdate(new File(updates, "Melbelio-2.apk.part"));
  }

  @After
  public void stop() {
    server.stop();
  }

  private JSONObject request(String url, long versionCode, String sha256) throws Exception {
    return json("{versionName:'1.1',packageName:'com.melbelio.app'}").put("url", url)
        .put("versionCode", versionCode).put("sizeBytes", Files.size(UPDATE)).put("sha256", sha256)
        .put("certificateSha256", UpdaterSecurityPolicy.RELEASE_CERT_SHA256);
  }

  private JSONObject request() throws Exception {
    // The hex SHA-256 is taken from the served file's own bytes, so it matches the download.
    return request("https://updates.example/app/App-1.1.apk", 2, UpdaterSecurityPolicy.hex(
        MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(UPDATE))));
  }

  private JSONObject download(JSONObject request) throws Exception {
    return app.call("Updater", "downloadAndInstall", request);
  }

  @Test
  public void currentVersionReportsTheInstalledApp() throws Exception {
    JSONObject version = app.call("Updater", "getCurrentVersion", json("{}"));
    assertEquals(1, version.getLong("versionCode"));
    assertEquals("1.0", version.getString("versionName"));
    assertEquals(2, version.getInt("securityVersion"));
    // The test build reports an untrusted release signer and no installation.
    assertFalse(version.getBoolean("trustedReleaseSigner"));
    assertEquals("none", version.getJSONObject("installation").getString("status"));
    assertEquals("idle", version.getString("operation"));
  }

  @Test
  public void servedUpdateDownloadsAndIsRefusedAtTheSignatureStep() throws Exception {
    List<JSONObject> progress = app.listen("Updater", "downloadProgress");
    // Progress reaches 100 percent before the refusal, and the downloaded file is then gone.
    assertEquals("installed_signature_untrusted", download(request()).getString("error"));
    assertEquals(100, progress.get(progress.size() - 1).getInt("percent"));
    assertArrayEquals(new String[0], updates.list());
  }

  @Test
  public void anotherOriginOrAnOlderVersionIsRefusedBeforeDownload() throws Exception {
    // A URL on origin.example is refused as update_origin_invalid, and versionCode 1, equal to the
    // installed one, as update_version_invalid. Neither creates the updates directory.
    JSONObject elsewhere = request().put("url", "https://origin.example/app/App-1.1.apk");
    assertEquals("update_origin_invalid", download(elsewhere).getString("error"));
    assertEquals("update_version_invalid", download(request().put("versionCode", 1)).getString("error"));
    assertFalse(updates.exists());
  }

  @Test
  public void digestMismatchLeavesNoFile() throws Exception {
    // A digest that does not match the served file is refused and leaves the directory empty.
    JSONObject wrong = request().put("sha256", "0".repeat(64));
    assertEquals("update_digest_mismatch", download(wrong).getString("error"));
    assertArrayEquals(new String[0], updates.list());
  }

  @Test
  public void secondRequestWhileOneRunsIsRefused() throws Exception {
    // start does not wait, so the second call overlaps the first. Awaiting the first lets it
    // finish before teardown stops the server.
    List<JSONObject> first = app.start("Updater", "downloadAndInstall", request());
    assertEquals("update_in_progress", download(request()).getString("error"));
    AppHarness.await(first);
  }

  @Test
  public void leftoverDownloadsAreClearedByTheNextDownload() throws Exception {
    assertTrue(updates.mkdirs());
    // Leftover .part and .apk files from other versions are removed by a new download.
    assertTrue(new File(updates, "Melbelio-7.apk.part").createNewFile());
    assertTrue(new File(updates, "App-5.apk").createNewFile());
    download(request());
    assertArrayEquals(new String[0], updates.list());
  }
}
