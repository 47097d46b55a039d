package com.melbelio.app;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends each pending host-close grant to the server once a network is available, and settles it
 * by the answer. A grant that must be sent again makes the job ask to be rescheduled, no sooner
 * than the policy's retry floor.
 */
public final class HostCloseJobService extends JobService {
    static final int JOB_ID = 1263026994;

    static void schedule(Context context) throws JSONException {
        JobInfo job = new JobInfo.Builder(JOB_ID,
                new ComponentName(context, HostCloseJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setBackoffCriteria(Math.max(JobInfo.getMinBackoffMillis(),
                        new HostCloseStore(context).retryFloorMs()), JobInfo.BACKOFF_POLICY_LINEAR)
                .build();
        if (context.getSystemService(JobScheduler.class).schedule(job)
                != JobScheduler.RESULT_SUCCESS) {
            throw new JSONException("host_close_job_unavailable");
        }
    }

    static void cancel(Context context) {
        context.getSystemService(JobScheduler.class).cancel(JOB_ID);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // The requests run off the main thread; the job reports when they are done.
        new Thread(() -> jobFinished(params, dispatch())).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }

    /**
     * Returns true when any grant is left to send again.
     */
    private boolean dispatch() {
        HostCloseStore store = new HostCloseStore(this);
        boolean retry = false;
        try {
            for (HostCloseLedger.Dispatch dispatch : store.pending(System.currentTimeMillis())) {
                // A grant re-armed, settled or expired since the list was read is not sent.
                if (!store.isPending(dispatch.capability, dispatch.documentId,
                        System.currentTimeMillis())) continue;
                HostCloseLedger.Settlement settlement = send(dispatch);
                if (settlement == HostCloseLedger.Settlement.RETRY) retry = true;
                else store.settle(dispatch.capability, dispatch.documentId, settlement);
            }
        } catch (JSONException ignored) {
            retry = true;
        }
        return retry;
    }

    /**
     * 2xx is ACCEPTED; a 4xx other than 408 and 429 is TERMINAL; any other answer, or none, is
     * RETRY.
     */
    private static HostCloseLedger.Settlement send(HostCloseLedger.Dispatch dispatch) {
        HttpURLConnection connection = null;
        try {
            byte[] body = new JSONObject()
                    .put("schemaVersion", HostCloseLedger.SCHEMA_VERSION)
                    .put("documentId", dispatch.documentId)
                    .put("capability", dispatch.capability)
                    .toString().getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) new URL(
                    HostCloseLedger.ADMITTED_ORIGIN + dispatch.closePath).openConnection();
            int timeout = (int) Math.min(Integer.MAX_VALUE, dispatch.requestTimeoutMs);
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            int status = connection.getResponseCode();
            if (status >= 200 && status < 300) return HostCloseLedger.Settlement.ACCEPTED;
            if (status >= 400 && status < 500 && status != 408 && status != 429) {
                return HostCloseLedger.Settlement.TERMINAL;
            }
            return HostCloseLedger.Settlement.RETRY;
        } catch (Exception ignored) {
            return HostCloseLedger.Settlement.RETRY;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
