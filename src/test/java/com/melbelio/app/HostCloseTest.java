/*
 * Drives host-close end to end through the plugin, a local OriginServer, and Robolectric's service
 * and job shadows. Each test gets a fresh document id, operation id and two random capabilities,
 * and launch binds the app and opens the HostCloseStore that the assertions read. Grants are armed
 * by sending hostContext before applyHostCloseGrants. Removing the task on the lifecycle service
 * schedules the job, and runJob executes it and reports whether it wants a retry. The server's
 * received list and the store's pending list are then compared.
 */
package com.melbelio.app;

import static com.melbelio.app.AppHarness.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Intent;

import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowJobService;

import standin.OriginServer;

@RunWith(RobolectricTestRunner.class)
public class HostCloseTest {
  private final String document = UUID.randomUUID().toString();
  private final String operation = UUID.randomUUID().toString();
  private final String capability = secret();
  private final String taskCapability = secret();
  private OriginServer server;
  private AppHarness app;
  private HostCloseStore store;

  private static String secret() {
    // 32 random bytes in unpadded URL-safe Base64 give a 43-character capability.
    byte[] bytes = new byte[32];
    new SecureRandom().nextBytes(bytes);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  @Before
  public void launch() throws Exception {
    server = OriginServer.start(Paths.get("target/standin/updates"));
    app = new AppHarness();
    app.bind("full");
    store = new HostCloseStore(app.activity);
  }

  @After
  public void stop() {
    server.stop();
  }

  private JSONObject hostContext(String documentId) throws Exception {
    return app.notifications("hostContext",
        json("{schemaVersion:2}").put("documentId", documentId));
  }

  /**
   * The endpoint id must match the bound installation: "7" arms, while "8" is refused as
   * binding_changed. An expiry ten minutes ahead keeps the grant live for the whole test.
   */
  private JSONObject taskGrant(String endpointId) throws Exception {
    return json("{schemaVersion:2,closeUrl:'/api/notifications/android/task-close'}")
        .put("recipient", AppHarness.recipient()).put("installation", AppHarness.installation())
        .put("endpointId", endpointId).put("documentId", document)
        .put("capability", taskCapability)
        .put("expiresAt", AppHarness.utc(System.currentTimeMillis() + 600_000));
  }

  private JSONObject grants(String documentId, long revision, JSONObject task) throws Exception {
    JSONObject grant = json("{schemaVersion:2,closeUrl:'/api/notifications/ongoing/host-close'}")
        .put("operation", AppHarness.operation(operation)).put("documentId", document)
        .put("capability", capability)
        .put("expiresAt", AppHarness.utc(System.currentTimeMillis() + 600_000));
    // A null task leaves androidTaskClose out of the payload, because org.json's put with a null
    // value removes the key.
    return json("{schemaVersion:2,origin:'https://origin.example',"
        + "policy:{nativeRequestTimeoutMs:5000,retryFloorMs:30000}}")
        .put("documentId", documentId).put("revision", revision)
        .put("grants", new JSONArray().put(grant)).put("androidTaskClose", task);
  }

  private JSONObject apply(JSONObject grants) throws Exception {
    return app.notifications("applyHostCloseGrants", grants);
  }

  private void arm() throws Exception {
    hostContext(document);
    // Two grants are armed: the operation's host-close grant and the task-close grant.
    assertEquals(2, apply(grants(document, 1, taskGrant("7"))).getInt("armed"));
  }

  /** The user removes the task: the witness marks every grant pending and schedules the job. */
  private void removeTask() {
    Robolectric.buildService(HostCloseLifecycleService.class).create().get().onTaskRemoved(null);
  }

  /** Runs the scheduled job as JobScheduler would; true when it asks to run again. */
  private boolean runJob() throws Exception {
    // Only the first pending job is checked, and it must carry the host-close job id.
    assertEquals(HostCloseJobService.JOB_ID, RuntimeEnvironment.getApplication()
        .getSystemService(JobScheduler.class).getAllPendingJobs().get(0).getId());
    HostCloseJobService job = Robolectric.buildService(HostCloseJobService.class).create().get();
    ShadowJobService shadow = shadowOf(job);
    // onStartJob returning true means the work continues off the calling thread, so the loop polls
    // every 5 ms, for up to 20 seconds, until jobFinished is recorded.
    assertTrue(job.onStartJob(null));
    for (long end = System.currentTimeMillis() + 20_000;
        !shadow.getIsJobFinished() && System.currentTimeMillis() < end; ) {
      Thread.sleep(5);
    }
    assertTrue(shadow.getIsJobFinished());
    // The reschedule flag passed to jobFinished is what signals a retry.
    return shadow.getIsRescheduleNeeded();
  }

  /** Whether the app stopped the witness service since the last call. */
  private static boolean witnessStopped() {
    // Drains the whole stopped-service queue. Calling it once discards older stops, so the next
    // call sees only new ones.
    boolean stopped = false;
    for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication())
        .getNextStoppedService()) != null; ) {
      stopped |= HostCloseLifecycleService.class.getName().equals(service.getComponent().getClassName());
    }
    return stopped;
  }

  @Test
  public void grantsAreArmedAndStaleOnesRefused() throws Exception {
    assertEquals(43, hostContext(document).getString("hostKey").length());
    JSONObject applied = apply(grants(document, 1, taskGrant("7")));
    assertEquals("grants_applied", applied.getString("code"));
    assertEquals(2, applied.getInt("armed"));
    // Sending revision 1 again is stale. A new document id at revision 2 is refused as
    // stale_document, so a higher revision alone does not switch documents.
    assertEquals("stale_revision", apply(grants(document, 1, null)).getString("code"));
    String foreign = UUID.randomUUID().toString();
    assertEquals("stale_document", apply(grants(foreign, 2, null)).getString("code"));
  }

  @Test
  public void clearingGrantsEndsTheDocument() throws Exception {
    arm();
    JSONObject clear = json("{schemaVersion:2}").put("documentId", document);
    assertEquals("grants_cleared",
        app.notifications("clearHostCloseGrants", clear).getString("code"));
    // After clearing, nothing stays armed, and the document cannot be re-armed even at a higher
    // revision.
    assertFalse(store.hasArmedGrants(System.currentTimeMillis()));
    assertEquals("stale_document", apply(grants(document, 2, null)).getString("code"));
  }

  @Test
  public void taskGrantForAnotherBindingIsRefused() throws Exception {
    hostContext(document);
    assertEquals("binding_changed", apply(grants(document, 1, taskGrant("8"))).getString("code"));
    assertFalse(store.hasArmedGrants(System.currentTimeMillis()));
  }

  @Test
  public void taskRemovalSendsEachGrantOnceAndSettlesIt() throws Exception {
    // An active ongoing card for the same operation is shown before arming. Arming then starts the
    // lifecycle service, which is started here with that intent to check that it goes to the
    // foreground.
    app.applyOngoing(AppHarness.snapshot(operation, "active"));
    arm();
    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    assertEquals(HostCloseLifecycleService.class.getName(), started.getComponent().getClassName());
    HostCloseLifecycleService witness =
        Robolectric.buildService(HostCloseLifecycleService.class, started).create()
            .startCommand(0, 1).get();
    assertEquals(HostCloseLifecycleService.FOREGROUND_ID,
        shadowOf(witness).getLastForegroundNotificationId());

    // Discards earlier stops so the next check sees only the stop caused by onTaskRemoved.
    witnessStopped();
    witness.onTaskRemoved(null);
    assertTrue(witnessStopped());
    assertFalse(runJob());
    // Each capability reaches the server exactly once, host-close before task-close, and the job
    // asks for no retry.
    assertEquals(List.of(HostCloseLedger.CLOSE_PATH + " " + capability,
        HostCloseLedger.TASK_CLOSE_PATH + " " + taskCapability), server.received());
    assertTrue(store.pending(System.currentTimeMillis()).isEmpty());
  }

  @Test
  public void serverErrorLeavesTheGrantsPendingForARetry() throws Exception {
    arm();
    removeTask();
    // While the server fails, the job asks to run again and both grants stay pending. Once the
    // server is back, the rerun settles them.
    server.setAvailable(false);
    assertTrue(runJob());
    assertEquals(2, store.pending(System.currentTimeMillis()).size());
    server.setAvailable(true);
    assertFalse(runJob());
    assertTrue(store.pending(System.currentTimeMillis()).isEmpty());
  }

  @Test
  public void grantTheServerAlreadyClosedIsSettledWithoutRetry() throws Exception {
    arm();
    removeTask();
    assertFalse(runJob());
    hostContext(document);
    // Re-arms at revision 2 with the same capabilities the server has already received. The second
    // job still ends without a reschedule, leaving four requests in total and nothing pending.
    apply(grants(document, 2, taskGrant("7")));
    removeTask();
    assertFalse(runJob());
    assertEquals(4, server.received().size());
    assertTrue(store.pending(System.currentTimeMillis()).isEmpty());
  }

  @Test
  public void ongoingTerminalRetiresItsOperationGrant() throws Exception {
    hostContext(document);
    apply(grants(document, 1, null));
    // Only the operation grant is armed here, so the terminal push for that operation leaves
    // nothing armed.
    AppHarness.deliver(AppHarness.terminalPush(operation));
    assertFalse(store.hasArmedGrants(System.currentTimeMillis()));
  }

  @Test
  public void invalidateSessionWipesTheStoreAndStopsTheWitness() throws Exception {
    String hostKey = hostContext(document).getString("hostKey");
    apply(grants(document, 1, null));
    witnessStopped();
    app.notifications("invalidateSession", json("{}"));
    assertFalse(store.hasArmedGrants(System.currentTimeMillis()));
    assertTrue(witnessStopped());
    // The wipe also drops the host key, so the next hostContext issues a different one.
    assertNotEquals(hostKey, hostContext(document).getString("hostKey"));
  }
}
