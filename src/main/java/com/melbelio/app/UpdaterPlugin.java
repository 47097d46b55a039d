/*
 * Downloads a newer APK of this app, checks it, and hands it to the Android package installer,
 * reporting progress and outcome to JavaScript. downloadAndInstall validates the request and
 * reserves an attempt in UpdaterOperation, then queues download on a single background thread.
 * download streams the file through UpdaterTransfer, verifies it with UpdaterSecurityPolicy,
 * renames it and posts launchInstall to the main thread, which starts the installer activity. The
 * result arrives either through installationReturned or through handleOnResume, and both go to
 * completeInstallation, which persists the outcome and settles the call. Every step is tied to one
 * attempt and to the page revision that documentChanged bumps, so stale work is dropped.
 */
package com.melbelio.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.WebViewListener;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicLong;

@CapacitorPlugin(name = "Updater")
public class UpdaterPlugin extends Plugin {
    /**
     * Holds what is needed to launch and later settle one install: the attempt identity, the
     * JavaScript call to settle, the verified APK, and the page revision captured when the request
     * was accepted.
     */
    private static final class PendingInstall {
        final UpdaterOperation.Attempt attempt;
        final PluginCall call;
        final File file;
        final long document;
        PendingInstall(UpdaterOperation.Attempt attempt, PluginCall call,
                File file, long document) {
            this.attempt = attempt;
            this.call = call;
            this.file = file;
            this.document = document;
        }
    }
    /**
     * Downloads run off the main thread and one at a time; operation.begin also refuses a second
     * attempt while one is active.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Passed to each transfer as its scheduler and shut down with the plugin.
     */
    private final ScheduledExecutorService watchdog = Executors.newSingleThreadScheduledExecutor();
    private final UpdaterOperation operation = new UpdaterOperation();
    /**
     * Volatile because it is set on the download thread and read from other threads by
     * documentChanged and handleOnDestroy to cancel the running transfer.
     */
    private volatile UpdaterTransfer transfer;
    /**
     * Cleared on pause and set on resume; launchInstall refuses to open the installer while it is
     * false.
     */
    private volatile boolean foreground = true;
    /**
     * Set only after the installer activity is started, so installationReturned and handleOnResume
     * can match a result to its attempt.
     */
    private volatile PendingInstall pendingInstall;
    /**
     * Bumped on every page start; launchInstall compares it with the value captured by
     * downloadAndInstall and abandons the install if the page started again in between.
     */
    private final AtomicLong documentRevision = new AtomicLong();

    /**
     * A null PackageInfo gives a null identity, which verifyDownloadedArtifact rejects; a missing
     * or multiple signer makes signingCertificateSha256 throw instead.
     */
    private static UpdaterSecurityPolicy.ArtifactIdentity artifactIdentity(PackageInfo info)
            throws UpdaterSecurityPolicy.PolicyException, NoSuchAlgorithmException {
        return info == null ? null
                : new UpdaterSecurityPolicy.ArtifactIdentity(info.packageName,
                        versionCode(info), info.versionName, signingCertificateSha256(info));
    }

    private void completeInstallation(PendingInstall install, int resultCode,
            int installerCode, boolean deleteFile) {
        // Both installationReturned and handleOnResume can reach this for the same attempt; after
        // the first one calls operation.finish the attempt is no longer current, so the second
        // returns here and the call is settled only once.
        if (operation.current() != install.attempt) return;
        // Kept when reading the installed version or writing the record throws, since those
        // exceptions are swallowed.
        String status = "unconfirmed";
        try {
            // The status comes from the target version, the version now installed, the activity
            // result code and the installer code.
            status = UpdaterInstallState.fromResult(install.attempt.target,
                    versionCode(getInstalledPackageInfo()), resultCode, installerCode);
            rememberInstallation(install.attempt.target, status, installerCode);
        } catch (Exception ignored) {}
        pendingInstall = null;
        if (deleteFile) install.file.delete();
        operation.finish(install.attempt);
        JSObject data = new JSObject();
        data.put("status", status);
        data.put("targetVersionCode", install.attempt.target);
        data.put("installerCode", installerCode);
        // Listeners get installStatus for every outcome, while the call resolves only for
        // "installed" and maps every other status to its own rejection code.
        notifyListeners("installStatus", data);
        if ("installed".equals(status)) install.call.resolve(data);
        else if ("cancelled".equals(status)) install.call.reject("install_cancelled");
        else if ("failed".equals(status)) install.call.reject("install_rejected_by_android");
        else install.call.reject("install_unconfirmed");
    }

    /**
     * Runs on every WebView page start: the bump invalidates any revision already captured, and a
     * running download is cancelled with a code that names the reason.
     */
    private void documentChanged() {
        documentRevision.incrementAndGet();
        UpdaterTransfer current = transfer;
        if (current != null) current.cancel("update_document_changed");
    }

    /**
     * Runs on the executor thread. The file goes to the "updates" folder in the cache directory,
     * percent progress is sent as downloadProgress events, and once checked the file is renamed
     * and passed to launchInstall on the main thread.
     */
    private void download(UpdaterSecurityPolicy.UpdateRequest request,
            PackageInfo installed, UpdaterOperation.Attempt attempt, PluginCall call,
            long document) {
        File file = null;
        File sealed = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) request.uri.toURL().openConnection();
            transfer = new UpdaterTransfer(connection, SystemClock::elapsedRealtime);
            UpdaterTransfer.Download download = transfer.download(request,
                    new File(getContext().getCacheDir(), "updates"), watchdog,
                    pct -> {
                        JSObject progress = new JSObject();
                        progress.put("percent", pct);
                        notifyListeners("downloadProgress", progress);
                    });
            // Assigned before verification so a rejected download is still deleted by failDownload
            // and the finally block.
            file = download.file;
            // Checks the byte count and digest reported by the transfer against the request, and
            // compares the installed app's identity with the one parsed from the downloaded
            // archive.
            UpdaterSecurityPolicy.verifyDownloadedArtifact(request, file.length(),
                    download.sha256, artifactIdentity(installed),
                    artifactIdentity(getArchivePackageInfo(file)));
            // For versionCode 42 this is "App-42.apk" in the same folder; after a successful
            // rename the old path no longer exists, so the finally block leaves nothing to delete
            // there.
            sealed = new File(file.getParentFile(), "App-" + request.versionCode + ".apk");
            if (!file.renameTo(sealed)) throw new UpdaterSecurityPolicy.PolicyException("cache_unavailable");
            PendingInstall install = new PendingInstall(attempt, call, sealed, document);
            getBridge().executeOnMainThread(() -> launchInstall(install));
            // The installer now owns the renamed file.
            sealed = null;
        } catch (UpdaterSecurityPolicy.PolicyException e) {
            // Policy failures keep their own code as the rejection reason.
            failDownload(attempt, call, e.code, file, sealed);
        } catch (Exception e) {
            // Other exceptions are split into storage failures and generic download failures.
            String code = UpdaterTransfer.storageFailure(e) ? "storage_insufficient"
                    : "download_failed";
            failDownload(attempt, call, code, file, sealed);
        } catch (Error e) {
            // The call is settled and the attempt released before the Error is rethrown.
            failDownload(attempt, call, "download_failed", file, sealed);
            throw e;
        } finally {
            // Runs on every path; after the handoff sealed is null, so the file given to
            // launchInstall is not deleted here.
            transfer = null;
            if (file != null && file.exists()) file.delete();
            if (sealed != null && sealed.exists()) sealed.delete();
        }
    }

    /**
     * Deletes each given file that exists, skipping nulls, then releases the attempt and rejects
     * the call with the code.
     */
    private void failDownload(UpdaterOperation.Attempt attempt, PluginCall call, String code,
            File... files) {
        transfer = null;
        for (File file : files) {
            if (file != null && file.exists()) file.delete();
        }
        operation.finish(attempt);
        call.reject(code);
    }

    private PackageInfo getArchivePackageInfo(File file)
            throws UpdaterSecurityPolicy.PolicyException {
        // GET_SIGNING_CERTIFICATES fills signingInfo on API 28 and later, and GET_SIGNATURES fills
        // signatures before that, matching the two branches in signingCertificateSha256.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageInfo info = getContext().getPackageManager()
                .getPackageArchiveInfo(file.getAbsolutePath(), flags);
        // Android returns null when the file cannot be parsed as a package, which is reported as
        // an invalid APK.
        if (info == null) throw new UpdaterSecurityPolicy.PolicyException("update_apk_invalid");
        return info;
    }

    /**
     * Uses the same flag choice as getArchivePackageInfo so both identities carry comparable
     * signing data.
     */
    private PackageInfo getInstalledPackageInfo()
            throws PackageManager.NameNotFoundException {
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        return getContext().getPackageManager()
                .getPackageInfo(getContext().getPackageName(), flags);
    }

    /**
     * Stores the target version, outcome and installer code of the last install in app-private
     * preferences, so installationState can reconcile them later, including after a restart.
     */
    private SharedPreferences installationPreferences() {
        return getContext().getSharedPreferences("melbelio_updater_installation",
                Context.MODE_PRIVATE);
    }

    /**
     * Capacitor calls this by the name passed to startActivityForResult. Results whose call id
     * does not match the pending attempt are ignored, including any that arrive after the pending
     * install was cleared.
     */
    @ActivityCallback
    private void installationReturned(PluginCall call, ActivityResult result) {
        PendingInstall install = pendingInstall;
        if (install == null || call == null
                || !install.attempt.callbackId.equals(call.getCallbackId())) return;
        Intent data = result.getData();
        // Installer code 0 stands for no data or no extra in the result.
        int installerCode = data == null ? 0 : data.getIntExtra(Intent.EXTRA_INSTALL_RESULT, 0);
        completeInstallation(install, result.getResultCode(), installerCode, true);
    }

    /**
     * With nothing stored the target is 0, the outcome is "none" and the installer code is 0. The
     * stored outcome is reconciled with the installed version and with whether the installer is
     * still awaiting the user, and it is rewritten only when reconciliation changed it.
     */
    private JSObject installationState(long currentVersion) {
        SharedPreferences preferences = installationPreferences();
        long target = preferences.getLong("target", 0L);
        String recorded = preferences.getString("outcome", "none");
        boolean awaiting = "awaiting_user".equals(operation.phase());
        String status = UpdaterInstallState.reconcile(
                target, currentVersion, recorded, awaiting);
        int installerCode = preferences.getInt("installerCode", 0);
        if (!status.equals(recorded)) {
            rememberInstallation(target, status, installerCode);
        }
        JSObject state = new JSObject();
        state.put("targetVersionCode", target);
        state.put("status", status);
        state.put("installerCode", installerCode);
        return state;
    }

    /**
     * Runs on the main thread. It returns if the attempt was already finished; otherwise the
     * checks run in order and the first failure rejects with its code.
     */
    private void launchInstall(PendingInstall install) {
        if (operation.current() != install.attempt) return;
        try {
            if (install.document != documentRevision.get()) {
                throw new UpdaterSecurityPolicy.PolicyException("update_document_changed");
            }
            if (!foreground) throw new UpdaterSecurityPolicy.PolicyException("install_app_backgrounded");
            // From API 26 the app needs per-app permission to install packages; without it the
            // settings screen is opened and the call is rejected, so the user has to start the
            // update again after granting it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && !getContext().getPackageManager().canRequestPackageInstalls()) {
                Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getContext().getPackageName()));
                settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(settings);
                throw new UpdaterSecurityPolicy.PolicyException("install_permission_required");
            }
            // The file is shared through FileProvider under the authority "<package
            // name>.fileprovider", and the read grant below lets the installer open it.
            Uri uri = FileProvider.getUriForFile(getContext(),
                    getContext().getPackageName() + ".fileprovider", install.file);
            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // Asks the installer to return a result, which arrives through installationReturned.
            intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The record is committed before the installer starts, so a restart mid-install can
            // still be reconciled; a failed commit throws and ends in install_launch_failed.
            rememberInstallation(install.attempt.target, "awaiting_user", 0);
            pendingInstall = install;
            operation.installing(install.attempt);
            startActivityForResult(install.call, intent, "installationReturned");
        } catch (Exception e) {
            // Any failure clears the pending install, deletes the APK and releases the attempt
            // before rejecting.
            pendingInstall = null;
            install.file.delete();
            operation.finish(install.attempt);
            install.call.reject(e instanceof UpdaterSecurityPolicy.PolicyException
                    ? ((UpdaterSecurityPolicy.PolicyException) e).code : "install_launch_failed");
        }
    }

    /**
     * Accepts only Integer or Long values from the call data; any other type, such as a fractional
     * number or a string, gives null, which validateRequest rejects.
     */
    private static Long readIntegralLong(PluginCall call, String key) {
        Object value = call.getData().opt(key);
        if (value instanceof Integer) return ((Integer) value).longValue();
        return value instanceof Long ? (Long) value : null;
    }

    /**
     * commit writes synchronously and reports success, so a failed write surfaces as an exception
     * instead of being lost.
     */
    private void rememberInstallation(long target, String outcome, int installerCode) {
        if (!installationPreferences().edit().putLong("target", target)
                .putString("outcome", outcome).putInt("installerCode", installerCode)
                .commit()) throw new IllegalStateException("install_state_unavailable");
    }

    /**
     * Requires exactly one signer, since none or several are rejected. It returns the 64-character
     * lowercase hex SHA-256 of that signer's certificate bytes.
     */
    private static String signingCertificateSha256(PackageInfo info)
            throws UpdaterSecurityPolicy.PolicyException,
            NoSuchAlgorithmException {
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (info.signingInfo == null) {
                throw new UpdaterSecurityPolicy.PolicyException(
                        "update_signature_missing");
            }
            signatures = info.signingInfo.getApkContentsSigners();
        } else {
            signatures = info.signatures;
        }
        if (signatures == null || signatures.length != 1) {
            throw new UpdaterSecurityPolicy.PolicyException(
                    "update_signature_invalid");
        }
        return UpdaterSecurityPolicy.hex(MessageDigest.getInstance("SHA-256")
                .digest(signatures[0].toByteArray()));
    }

    /**
     * Package-private and static; it only reads the call's fields and hands them, with the
     * installed version, to validateRequest.
     */
    static UpdaterSecurityPolicy.UpdateRequest validateUpdateRequest(
            PluginCall call, long installedVersionCode)
            throws UpdaterSecurityPolicy.PolicyException {
        return UpdaterSecurityPolicy.validateRequest(
                call.getString("url"), call.getString("sha256"),
                readIntegralLong(call, "sizeBytes"),
                readIntegralLong(call, "versionCode"),
                call.getString("versionName"), call.getString("packageName"),
                call.getString("certificateSha256"), installedVersionCode);
    }

    /**
     * On API 28 and later the long version code is used, while older releases only have the int
     * field.
     */
    private static long versionCode(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * Entry point from JavaScript. The revision is captured before queuing, so a page start after
     * this call makes launchInstall abandon the install.
     */
    @PluginMethod
    public void downloadAndInstall(PluginCall call) {
        final PackageInfo installed;
        final UpdaterSecurityPolicy.UpdateRequest request;
        try {
            installed = getInstalledPackageInfo();
            request = validateUpdateRequest(call, versionCode(installed));
        } catch (UpdaterSecurityPolicy.PolicyException e) {
            call.reject(e.code);
            return;
        } catch (Exception e) {
            call.reject("version_unavailable");
            return;
        }
        UpdaterOperation.Attempt attempt =
                operation.begin(request.versionCode, call.getCallbackId());
        // begin returns null while another attempt is active.
        if (attempt == null) {
            call.reject("update_in_progress");
            return;
        }
        long document = documentRevision.get();
        try {
            executor.execute(() ->
                    download(request, installed, attempt, call, document));
        } catch (RuntimeException e) {
            operation.finish(attempt);
            call.reject("download_unavailable");
        }
    }

    @Override
    protected void handleOnPause() {
        foreground = false;
        // Tells the operation the app went to the background, for example while the installer
        // screen is in front.
        operation.leftApplication();
    }

    /**
     * If the installer was left without a result having arrived first, returning with a pending
     * install completes it as RESULT_OK with installer code 0, and UpdaterInstallState then judges
     * the outcome from the installed version.
     */
    @Override
    protected void handleOnResume() {
        foreground = true;
        UpdaterOperation.Attempt active = operation.returnedToApplication();
        PendingInstall install = pendingInstall;
        if (active != null && install != null && active == install.attempt) {
            completeInstallation(install, Activity.RESULT_OK, 0, false);
        }
    }

    /**
     * Reports the installed version, whether it is signed by the pinned release certificate, the
     * reconciled install record and the operation phase; any exception rejects with
     * version_unavailable.
     */
    @PluginMethod
    public void getCurrentVersion(PluginCall call) {
        try {
            PackageInfo info = getInstalledPackageInfo();
            long code = versionCode(info);
            JSObject out = new JSObject();
            out.put("versionCode", code);
            out.put("versionName", info.versionName);
            out.put("securityVersion", UpdaterSecurityPolicy.SECURITY_VERSION);
            out.put("trustedReleaseSigner", UpdaterSecurityPolicy.constantTimeEquals(
                    signingCertificateSha256(info),
                    UpdaterSecurityPolicy.RELEASE_CERT_SHA256));
            out.put("installation", installationState(code));
            out.put("recoveryVersion", 1);
            out.put("operation", operation.phase());
            call.resolve(out);
        } catch (Exception e) {
            call.reject("version_unavailable");
        }
    }

    /**
     * Cancels the running transfer and stops both executors, so queued downloads never start.
     */
    @Override
    protected void handleOnDestroy() {
        foreground = false;
        UpdaterTransfer current = transfer;
        if (current != null) current.cancel("download_cancelled");
        executor.shutdownNow();
        watchdog.shutdownNow();
    }

    /**
     * Registers the page-start listener through which documentChanged runs.
     */
    @Override
    public void load() {
        getBridge().addWebViewListener(new WebViewListener() {
            @Override
            public void onPageStarted(WebView webView) {
                documentChanged();
            }
        });
    }
}
