/*
 * Exercises the update flow against a release served from target/update-server: checking for a
 * newer versionCode, downloading and verifying the APK, opening the installer, and prompting or
 * notifying about a new version. App.updateServer runs once before all tests; each test builds its
 * own App and calls packages to give Robolectric the package data an APK would carry. release
 * reads the served release.json so tests can compare against it or corrupt its fields. Push tests
 * call UpdateMessaging's callbacks directly and read the topics of the static FirebaseMessaging
 * instance, clearing them first since that instance is shared.
 */
package world.reh.challenge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Update checks, downloads, installs and push notices against the update stand-in in stubs/update-server. */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    @BeforeClass public static void server() throws Exception { App.updateServer(); }

    /** The host's part: Robolectric reads no APK, so the installed and the downloaded package's code and signer are set here. */
    static void packages(MainActivity activity, int installed) {
        // Both packages get the same signer and the download has versionCode 2, so installed 1
        // makes it newer and installed 2 makes it current.
        PackageManager pm = activity.getPackageManager(); Signature signer = new Signature("0a1b2c");
        PackageInfo ours = shadowOf(pm).getInternalMutablePackageInfo(activity.getPackageName()); ours.versionCode = installed; ours.signatures = new Signature[]{signer};
        PackageInfo update = new PackageInfo(); update.packageName = activity.getPackageName(); update.versionCode = 2; update.signatures = new Signature[]{signer};
        // Archive info is answered only for this path, cache/updates/pending.apk, where the
        // download is expected to land.
        shadowOf(pm).setPackageArchiveInfo(new File(activity.getCacheDir(), "updates/pending.apk").getPath(), update);
    }
    /**
     * Parses the file anew on each call, so a put on one result doesn't change another.
     */
    static JSONObject release() throws Exception { return new JSONObject(new String(Files.readAllBytes(Paths.get("target/update-server/release.json")))); }

    @Test public void checkFindsTheUpdateThenDownloadVerifiesAndOpensTheInstaller() throws Exception {
        App app = new App(); packages(app.activity, 1);
        app.tap("Check for updates").until(() -> app.shown().contains("Version 2.0 is ready."));
        // Install permission is granted, so the download ends by starting the installer rather
        // than asking for that permission.
        shadowOf(app.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        app.tap("Download update").until(() -> shadowOf(app.activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(app.activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer gets a content URI under the updates authority, not a file path.
        assertEquals("content://world.reh.challenge.updates/updates/pending.apk", install.getDataString());
        // The saved file must be exactly the byte count release.json declares.
        assertEquals(release().getLong("bytes"), new File(app.activity.getCacheDir(), "updates/pending.apk").length());
        // With permission revoked, installReady on the downloaded file shows the Allow app updates
        // prompt instead.
        shadowOf(app.activity.getPackageManager()).setCanRequestPackageInstalls(false);
        app.activity.updates.installReady();
        assertTrue(app.shown().contains("Allow app updates"));
    }

    @Test public void checkWithTheNewestInstalledSaysSo() {
        App app = new App(); packages(app.activity, 2);
        app.tap("Check for updates").until(() -> "You have the latest version.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test public void validateRefusesMalformedReleases() throws Exception {
        Updates.validate(release());
        // Each row overrides one field: zero versionCode or size, a size just over 200_000_000, an
        // uppercase or too-short hash, a name with a path, or another name; each must raise
        // IOException.
        Object[][] broken = {{"versionCode", 0}, {"bytes", 0}, {"bytes", 200_000_001L}, {"sha256", release().getString("sha256").toUpperCase()}, {"sha256", "abc"}, {"apk", "../REH-Challenge-2.0.apk"}, {"apk", "other.apk"}};
        // fail throws AssertionError, an Error, so the IOException catch doesn't swallow it.
        for (Object[] field : broken) try { Updates.validate(release().put((String) field[0], field[1])); fail(field[0] + " " + field[1]); } catch (java.io.IOException refused) { }
    }

    @Test public void downloadRefusesAWrongSizeOrHash() throws Exception {
        App app = new App(); packages(app.activity, 1);
        // A size one byte over, one under, and a hash that doesn't match; each must end in the
        // failure toast with no pending file and no readyUpdate pref left.
        for (JSONObject wrong : new JSONObject[]{release().put("bytes", release().getLong("bytes") + 1), release().put("bytes", release().getLong("bytes") - 1), release().put("sha256", "0".repeat(64))}) {
            // reset clears the latest toast so the wait below can't match the previous round's
            // toast.
            ShadowToast.reset(); app.activity.updates.download(wrong);
            app.until(() -> "The update could not be downloaded or verified. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(new File(app.activity.getCacheDir(), "updates/pending.apk").exists());
            assertNull(app.activity.prefs.getString("readyUpdate", null));
        }
    }

    @Test public void resumeChecksByItselfOnlyWithTheOptIn() {
        App app = new App(); packages(app.activity, 1);
        // Without the updates pref a resume makes no check, so lastCheck stays 0.
        app.controller.pause().resume(); App.idle(0);
        assertEquals(0, app.activity.updates.lastCheck);
        // Tapping Update notices opts in: it sets the pref, subscribes to the updates topic and
        // asks for POST_NOTIFICATIONS.
        FirebaseMessaging.getInstance().topics.clear(); app.tap("Update notices");
        assertTrue(app.activity.prefs.getBoolean("updates", false)); assertEquals(java.util.Set.of("reh-challenge-updates"), FirebaseMessaging.getInstance().topics);
        assertArrayEquals(new String[]{"android.permission.POST_NOTIFICATIONS"}, shadowOf(app.activity).getLastRequestedPermission().requestedPermissions);
        // Once opted in, a resume checks by itself and reaches the prompt.
        app.controller.pause().resume();
        app.until(() -> app.shown().contains("Version 2.0 is ready."));
        // Tapping it again opts out and leaves no topic subscribed.
        app.tap("Later"); app.tap("Update notices"); assertTrue(FirebaseMessaging.getInstance().topics.isEmpty());
    }

    @Test public void automaticPromptShowsOncePerVersionAndWaitsOutAQuizAndTheNicknameDialog() {
        App app = new App(); packages(app.activity, 1); app.activity.prefs.edit().putBoolean("updates", true).apply(); Updates updates = app.activity.updates;
        // The check finishes while a Streak quiz is on screen, and the prompt is expected to wait
        // until the menu returns.
        app.tap("Streak"); app.controller.pause().resume(); app.until(() -> updates.available != null && !updates.busy);
        assertFalse(app.shown().contains("Version 2.0 is ready."));
        app.tap("‹ Back"); assertTrue(app.shown().contains("Version 2.0 is ready."));
        // After Later, returning to the menu doesn't prompt again for the same version.
        app.tap("Later").tap("Streak").tap("‹ Back"); assertFalse(app.shown().contains("Version 2.0 is ready."));
        // The nickname dialog holds the prompt back too, until Cancel closes it.
        app.tap("Set a nickname"); app.controller.pause().resume(); app.until(() -> updates.available != null && !updates.busy);
        assertFalse(app.shown().contains("Version 2.0 is ready."));
        app.tap("Cancel"); assertTrue(app.shown().contains("Version 2.0 is ready."));
    }

    @Test public void pushForANewerVersionPostsANoticeThatOpensACheck() {
        Application context = RuntimeEnvironment.getApplication(); shadowOf(context).grantPermissions("android.permission.POST_NOTIFICATIONS");
        context.getSharedPreferences("reh-native", 0).edit().putBoolean("updates", true).apply();
        UpdateMessaging service = Robolectric.setupService(UpdateMessaging.class); NotificationManager notices = context.getSystemService(NotificationManager.class);
        // A push for versionCode 1 posts nothing under notice id 81, while the one for 2 below
        // does.
        service.onMessageReceived(new RemoteMessage(Map.of("versionCode", "1"), null));
        assertNull(shadowOf(notices).getNotification(81));
        service.onMessageReceived(new RemoteMessage(Map.of("versionCode", "2"), new RemoteMessage.Notification("REH Challenge 2.0", "New questions")));
        Notification notice = shadowOf(notices).getNotification(81);
        assertEquals("REH Challenge 2.0", shadowOf(notice).getContentTitle());
        // The notice's PendingIntent carries openUpdates, and starting MainActivity with it leads
        // to the prompt without any tap.
        Intent open = shadowOf(notice.contentIntent).getSavedIntent();
        assertTrue(open.getBooleanExtra("openUpdates", false));
        App app = new App(Robolectric.buildActivity(MainActivity.class, open)); packages(app.activity, 1);
        app.until(() -> app.shown().contains("Version 2.0 is ready."));
    }

    @Test public void newTokenSubscribesOnlyWhenOptedIn() {
        FirebaseMessaging.getInstance().topics.clear(); UpdateMessaging service = Robolectric.setupService(UpdateMessaging.class);
        // Without the opt-in pref a new token subscribes to nothing; with it, the token subscribes
        // to the updates topic.
        service.onNewToken("t1"); assertTrue(FirebaseMessaging.getInstance().topics.isEmpty());
        service.getSharedPreferences("reh-native", 0).edit().putBoolean("updates", true).apply();
        service.onNewToken("t2"); assertEquals(java.util.Set.of("reh-challenge-updates"), FirebaseMessaging.getInstance().topics);
    }
}
