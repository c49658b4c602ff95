package world.reh.challenge;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Drives MainActivity as a player would: taps on what the screen (or an open dialog) shows. */
final class App {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    App() { this(Robolectric.buildActivity(MainActivity.class)); }
    // FileProvider keeps each authority's root for the process, but every Robolectric test has a cache folder of its own.
    App(ActivityController<MainActivity> built) {
        try { Field cache = FileProvider.class.getDeclaredField("sCache"); cache.setAccessible(true); ((Map<?, ?>) cache.get(null)).clear(); } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
        controller = built.setup(); activity = controller.get();
    }

    /** Starts the update stand-in on the port the build points the app at, once per test run. */
    static void updateServer() throws Exception {
        for (int i = 0; i < 600; i++, Thread.sleep(100)) {
            try (Socket probe = new Socket("127.0.0.1", 8765)) { return; } catch (IOException down) { if (server == null) { server = new ProcessBuilder("python3", "stubs/update-server/serve.py", "8765").redirectErrorStream(true).redirectOutput(new File("target/update-server.log")).start(); Runtime.getRuntime().addShutdownHook(new Thread(server::destroy)); } }
        }
        throw new AssertionError("update stand-in did not start");
    }
    static Process server;
    /** Idles the main looper while the app's worker thread runs, until the condition holds. */
    void until(BooleanSupplier done) { for (int i = 0; i < 400 && !done.getAsBoolean(); i++) { try { Thread.sleep(25); } catch (InterruptedException e) { throw new AssertionError(e); } idle(0); } assertTrue(done.getAsBoolean()); }
    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }
    View window() { Dialog dialog = ShadowDialog.getLatestDialog(); return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView(); }
    /** Taps the view whose text, description or tag is exactly the given one. */
    App tap(String name) { View view = find(window(), name); assertNotNull(name, view); view.performClick(); idle(0); return this; }
    static View find(View view, String name) {
        if (view.isShown() && (view instanceof TextView && name.equals(((TextView) view).getText().toString()) || name.equals(view.getContentDescription() + "") || name.equals(view.getTag()))) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) { View found = find(((ViewGroup) view).getChildAt(i), name); if (found != null) return found; }
        return null;
    }
    String shown() { StringBuilder out = new StringBuilder(); collect(window(), out); return out.toString(); }
    static void collect(View view, StringBuilder out) {
        if (view instanceof TextView && view.isShown()) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }
    /** Waits out the prompt's presentation, so the task takes answers. */
    App present() { idle(500); return this; }
    /** An option of the item that is not its answer. */
    static String wrong(JSONObject item) { String first = item.optJSONArray("options").optString(0); return first.equals(item.optString("correct")) ? item.optJSONArray("options").optString(1) : first; }
    /** Solves the task on screen the honest way: the right option, or hints until the order is locked, then Check. */
    App solve() {
        JSONObject item = activity.challenge.task();
        if (item.optString("kind").equals("order")) { while (activity.challenge.canHint()) tap("Hint +10s"); tap(item.has("years") ? "Check" : "Check title"); }
        else tap("trial-answer:" + item.optString("correct"));
        idle(700); return present();
    }
    /** From the menu, starts the full trial and waits for its first task. */
    App trial() { return tap("Challenge Yourself").tap("The Cross Plains Trial").tap("Start round").present(); }
    /** Solves the rest of the round on screen, then opens the next round's first task. */
    App round() { while (activity.screen.equals("challengetask")) solve(); return tap("Start next round").tap("Start round").present(); }
}
