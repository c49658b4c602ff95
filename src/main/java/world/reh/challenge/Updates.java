/*
 * Fetches a small release manifest, offers newer versions in a dialog, downloads and verifies the
 * APK, then hands it to the system installer. check reads release.json on the io thread, validate
 * rejects malformed fields, and checkedRelease on the main thread decides whether prompt shows;
 * the dialog's button starts download, which writes cache/updates/pending.apk, runs verify and
 * stores the release under "readyUpdate". installReady verifies again before launching the
 * installer. resume, pause and close must follow the Activity lifecycle, because the foreground
 * flag they set decides prompts, retries and whether a finished download installs or notifies.
 */
package world.reh.challenge;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class Updates {
    // A setting, so that a run can point the app at another update host, such as the stand-in in stubs/.
    static final String ORIGIN = System.getProperty("reh.updates.origin", "https://downloads.example/reh-challenge/");
    final MainActivity a;
    /**
     * One worker thread, so the manifest fetch and the APK download never run at the same time.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    // Shared between the main thread and the io worker.
    volatile boolean busy = false, foreground = false;
    boolean startupChecked = false;
    AlertDialog updateDialog;
    /**
     * promptedCode is the versionCode last prompted, 0 meaning none; lastCheck is the
     * elapsedRealtime when the last check started, 0 meaning never.
     */
    long promptedCode = 0, lastCheck = 0;
    /**
     * Posts retries on the main thread; pause and close remove all of them.
     */
    final Handler retries = new Handler(Looper.getMainLooper());
    /**
     * Consecutive automatic check failures, allowing at most two retries.
     */
    int autoFailures = 0;
    /**
     * Remembers a fresh check asked for while busy, so it runs once the worker finishes.
     */
    boolean refreshWhenIdle = false;
    // Last release metadata seen by checkedRelease.
    volatile JSONObject available;

    Updates(MainActivity a) {
        this.a = a;
        UpdateMessaging.channel(a);
    }

    void ui(Runnable action) {
        // Never run UI work against a half-destroyed Activity.
        a.runOnUiThread(() -> { if (!a.isDestroyed()) action.run(); });
    }

    /**
     * Redirects are not followed and any status but 200 throws, so a 3xx also fails. The caller
     * owns the returned connection and must disconnect it.
     */
    HttpURLConnection connect(String name) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(ORIGIN + name).openConnection();
        c.setConnectTimeout(15000); c.setReadTimeout(30000); c.setInstanceFollowRedirects(false);
        c.setUseCaches(false); c.setRequestProperty("Cache-Control", "no-cache");
        if (c.getResponseCode() != 200) { c.disconnect(); throw new IOException("Server unavailable"); }
        return c;
    }

    void check(boolean explicit) { check(explicit, false); }
    void check(boolean explicit, boolean fresh) {
        // While busy, a fresh request is remembered rather than dropped; any other request is
        // dropped.
        if (busy) { if (fresh) refreshWhenIdle = true; return; }
        // Automatic non-fresh checks run at most once per 600000 ms; a call five minutes after the
        // last one returns without fetching.
        if (!explicit && !fresh && lastCheck > 0 && SystemClock.elapsedRealtime() - lastCheck < 600000) return;
        lastCheck = SystemClock.elapsedRealtime();
        refreshWhenIdle = false; busy = true;
        // busy is cleared in the finally before the replay is queued, so the replayed check is not
        // refused as busy.
        io.execute(() -> {
            try {
                // The timestamp query and no-cache headers keep an intermediate cache from serving
                // an old manifest.
                HttpURLConnection c = connect("release.json?t=" + System.currentTimeMillis());
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = c.getInputStream()) {
                    byte[] b = new byte[1024]; int n;
                    while ((n = in.read(b)) != -1) {
                        out.write(b, 0, n);
                        // Past 16000 bytes the read aborts, ending in the catch like a network
                        // failure.
                        if (out.size() > 16000) throw new IOException();
                    }
                } finally { c.disconnect(); }
                JSONObject release = new JSONObject(out.toString("UTF-8"));
                validate(release);
                ui(() -> { autoFailures = 0; checkedRelease(release,explicit); });
            } catch (Exception e) {
                ui(() -> {
                    // Automatic failures back off: the first retries after 3000 ms, the second
                    // after 12000 ms, a third gives up until resume resets autoFailures; each
                    // retry re-checks foreground and the opt-in when it fires.
                    if (explicit) toast("Could not check for updates. Try again when connected.");
                    else if (foreground && a.prefs.getBoolean("updates", false)
                        && autoFailures < 2) { autoFailures++; retries.postDelayed(
                            () -> { if (foreground && a.prefs.getBoolean("updates", false)) check(false, true); },
                            autoFailures == 1 ? 3000 : 12000); }
                });
            }
            finally { busy = false; ui(() -> { if (refreshWhenIdle && foreground && a.prefs.getBoolean("updates", false)) { refreshWhenIdle = false; check(false, true); } }); }
        });
    }

    long installedCode() throws Exception { return a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionCode; }

    /**
     * Requires positive versionCode and bytes, bytes at most 200000000, sha256 as 64 lowercase hex
     * digits, and apk a file name with no slash; an uppercase hash fails the pattern.
     */
    static void validate(JSONObject r) throws Exception {
        if (r.getLong("versionCode") < 1 || !r.getString("sha256").matches("[a-f0-9]{64}")
                || r.getLong("bytes") < 1 || r.getLong("bytes") > 200000000L) throw new IOException("Invalid release");
        if (!r.getString("apk").matches("REH-Challenge-[A-Za-z0-9._-]+\\.apk")) throw new IOException("Invalid APK path");
    }

    void checkedRelease(JSONObject r, boolean explicit) {
        // Stored even when not newer, so maybePrompt can reuse it without fetching.
        available = r;
        try {
            if (r.getLong("versionCode") > installedCode()) {
                // Explicit checks need only foreground; automatic ones also need the opt-in.
                if (foreground && (explicit || a.prefs.getBoolean("updates", false))) prompt(r, explicit);
            }
            else if (explicit) toast("You have the latest version.");
        } catch (Exception e) { if (explicit) toast("Could not check for updates."); }
    }

    /**
     * The one-argument form counts as explicit, skipping the once-per-version and screen checks.
     */
    void prompt(JSONObject r) { prompt(r, true); }

    void prompt(JSONObject r, boolean explicit) {
        // Automatic prompts show once per version and stay away from a quiz,
        // the timeline and an open nickname dialog.
        long code = r.optLong("versionCode");
        if (updateDialog != null && updateDialog.isShowing()) return;
        if (!explicit && (promptedCode == code || a.screen.equals("quiz")
                || a.screen.equals("timeline") || (a.nicknameDialog != null && a.nicknameDialog.isShowing()))) return;
        // Recorded before showing, so tapping "Later" also suppresses automatic prompts for this
        // version until resume resets promptedCode.
        promptedCode = code;
        // Kept so a second update dialog is not stacked and close() can dismiss it.
        updateDialog = new AlertDialog.Builder(a).setTitle("REH Challenge update")
            .setMessage("Version " + r.optString("versionName") + " is ready.\n\n"
                + r.optString("notes") + "\n\nYour local records are kept.")
            .setPositiveButton("Download update", (d,w) -> download(r))
            .setNegativeButton("Later", null).show();
    }

    void download(JSONObject r) {
        // Shares busy with check, so a download and a manifest check never overlap.
        if (busy) return;
        busy = true;
        ProgressDialog progress = new ProgressDialog(a); progress.setTitle("Downloading update");
        progress.setMessage("The APK will be verified before Android opens the installer.");
        // Not cancelable, so the dialog stays until the worker's result dismisses it.
        progress.setCancelable(false); progress.show();
        io.execute(() -> {
            File dir = new File(a.getCacheDir(), "updates"); dir.mkdirs();
            // A fixed name means each download overwrites the previous one and installReady finds
            // it without a stored path.
            File file = new File(dir, "pending.apk");
            try {
                // validate runs again before the apk name goes into the request URL.
                validate(r); HttpURLConnection c = connect(r.getString("apk"));
                try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] b = new byte[65536]; int n; long bytes = 0;
                    // Bytes are counted before writing; with bytes 1000, a 1001st byte throws
                    // before it reaches the file.
                    while ((n = in.read(b)) != -1) { bytes += n; if (bytes > r.getLong("bytes")) throw new IOException(); out.write(b,0,n); }
                } finally { c.disconnect(); }
                verify(file,r);
                // Saved only after verify passes; installOnReturn lets resume start the install
                // when the app next comes forward.
                a.prefs.edit().putString("readyUpdate", r.toString()).putBoolean("installOnReturn", true).apply();
                // In the background a notification is posted instead; tapping it brings the app
                // forward, where resume sees installOnReturn.
                ui(() -> { progress.dismiss(); if (foreground) installReady(); else
                UpdateMessaging.notifyUpdate(a,"Update downloaded","Tap to approve the installation."); });
            } catch (Exception e) { file.delete(); ui(() -> { progress.dismiss();
                toast("The update could not be downloaded or verified. Please try again."); }); }
            finally { busy = false; }
        });
    }

    void verify(File file, JSONObject r) throws Exception {
        // The size check runs first, so a wrong-sized file is rejected without hashing.
        if (file.length() != r.getLong("bytes")) throw new IOException("Size mismatch");
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) { byte[] b = new byte[65536]; for(int n; (n=in.read(b))!=-1;) md.update(b,0,n); }
        // Lowercase two-digit hex, matching the format validate requires.
        StringBuilder hash = new StringBuilder(); for (byte x : md.digest()) hash.append(String.format(Locale.ROOT,"%02x",x));
        if (!hash.toString().equals(r.getString("sha256"))) throw new IOException("Hash mismatch");
        PackageManager pm = a.getPackageManager();
        // Reads the archive's manifest and signers without installing; null when it cannot be
        // parsed.
        PackageInfo incoming = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
        PackageInfo ours = pm.getPackageInfo(a.getPackageName(), PackageManager.GET_SIGNATURES);
        // Accepts only the same package name, the manifest's versionCode, a code above the
        // installed one, and the same signer set, compared as sets so order is ignored.
        if (incoming == null || !a.getPackageName().equals(incoming.packageName) || incoming.versionCode != r.getLong("versionCode")
                || incoming.versionCode <= ours.versionCode || incoming.signatures == null || ours.signatures == null
                || !new HashSet<>(Arrays.asList(incoming.signatures)).equals(new HashSet<>(Arrays.asList(ours.signatures))))
            throw new IOException("Signature or version mismatch");
    }

    void installReady() {
        String raw = a.prefs.getString("readyUpdate", null); if (raw == null) return;
        try {
            // Verified again because the file has sat in the cache since download.
            JSONObject r = new JSONObject(raw); File f = new File(a.getCacheDir(), "updates/pending.apk"); verify(f,r);
            if (!a.getPackageManager().canRequestPackageInstalls()) {
                // Cleared while the dialog shows so resume does not loop back here; it is set
                // again only when the user opens settings, so returning from there retries the
                // install.
                a.prefs.edit().putBoolean("installOnReturn", false).apply();
                new AlertDialog.Builder(a).setTitle("Allow app updates")
                    .setMessage("Android needs your permission to install REH Challenge updates. Enable “Allow from this source”, then return here.")
                    .setPositiveButton("Open Android settings", (d,w)->{ a.prefs.edit().putBoolean("installOnReturn", true).apply();
                        a.startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:"+a.getPackageName()))); })
                    .setNegativeButton("Later", null).show(); return;
            }
            // Cleared before launching, so returning from the installer does not open it again.
            a.prefs.edit().putBoolean("installOnReturn", false).apply();
            // The authority is the package name plus ".updates"; the read grant lets the installer
            // open this content URI.
            Uri uri = FileProvider.getUriForFile(a, a.getPackageName()+".updates", f);
            a.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri,"application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (Exception e) { a.prefs.edit().remove("readyUpdate").putBoolean("installOnReturn", false).apply();
            toast("Check for updates to download the current version."); }
    }

    void resume() {
        // True on first launch too, since foreground starts false.
        boolean returning = !foreground;
        foreground = true;
        // A pending install takes priority and skips the check for this resume.
        if (a.prefs.getBoolean("installOnReturn", false)) { installReady(); return; }
        if (a.prefs.getBoolean("updates", false)) {
            // After a trip to the background, the same version may prompt again and retries start
            // over.
            if (returning) { promptedCode = 0; available = null; autoFailures = 0; }
            // fresh bypasses the throttle, so every resume fetches the manifest.
            startupChecked = true; check(false,true);
        }
    }
    void maybePrompt() {
        // Re-runs the automatic prompt decision for the last fetched release.
        if (!busy && foreground && available != null
                && a.prefs.getBoolean("updates", false)) checkedRelease(available, false);
    }
    void pause() { foreground = false; retries.removeCallbacksAndMessages(null); }
    /**
     * shutdown lets an already queued task finish; ui() keeps its results off a destroyed
     * Activity.
     */
    void close() { retries.removeCallbacksAndMessages(null); io.shutdown(); foreground = false;
        if (updateDialog != null) updateDialog.dismiss(); }
    void toast(String text) { Toast.makeText(a, text, Toast.LENGTH_LONG).show(); }
}
