/*
 * Plays the trial and the book from the menu through the App driver, which taps views by exact
 * text, description or tag and steps the main looper so timed phases pass. Each test starts a new
 * activity with a fresh FileProvider cache. The tests check screen names, ChallengeUI run and task
 * state, stored preferences and the intents the activity starts. The last test destroys the
 * activity and builds a second one, to check that a trial saved mid-round comes back with its task
 * and active time.
 */
package world.reh.challenge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Cross Plains Trial and the Trivia Book, each played from the menu. */
@RunWith(RobolectricTestRunner.class)
public class ChallengeTest {
    /**
     * "Start round 1" shows only once a trial has been opened: opening the trial and going back
     * leaves one unfinished, and the button then leads to the intro screen.
     */
    @Test public void hubOffersTheTrialTheBookAndResumesAnUnfinishedTrial() {
        App app = new App().tap("Challenge Yourself");
        // One newline-joined string checks the titles, the trial's summary line and their order at
        // once.
        assertTrue(app.shown().contains("The Cross Plains Trial\n21 tasks · six stages\nBobby Derie’s Trivia Book"));
        assertNull(App.find(app.window(), "Start round 1"));
        app.tap("The Cross Plains Trial").tap("‹ Back").tap("Start round 1");
        assertEquals("challengeintro", app.activity.screen);
    }

    /**
     * Splitting on "10 questions" gives one piece more than the number of matches, so six means
     * six categories offering ten questions each.
     */
    @Test public void bookRunsTenQuestionsOfOneCategoryWithAWrongAnswerAHintAndASkip() {
        App app = new App().tap("Challenge Yourself").tap("The Cross Plains Trial").tap("‹ Back").tap("Bobby Derie’s Trivia Book");
        assertEquals(6, app.shown().split("10 questions").length - 1);
        app.tap("category-Sports");
        // Opening the trial earlier left one unfinished, so picking a category first asks to
        // replace it.
        assertTrue(app.shown().contains("Start a new trial?"));
        app.tap("Start new").tap("Start round").present();
        ChallengeUI ui = app.activity.challenge;
        // The book's ten items make up stage 0, all of the chosen category.
        for (int i = 0; i < 10; i++) assertEquals("Sports", ui.stages.optJSONObject(0).optJSONArray("items").optJSONObject(i).optString("category"));
        JSONObject item = ui.task(); String wrong = App.wrong(item);
        app.tap("trial-answer:" + wrong);
        assertTrue(app.shown().contains("Wrong · +5s. Try again."));
        // The two seconds let the retry phase end; then a hint and a solve clear the first
        // question, the skip clears the second, and the loop solves the other eight.
        App.idle(2_000); app.tap("Hint +10s").solve().tap("Skip +30s"); App.idle(700); app.present();
        while (app.activity.screen.equals("challengetask")) app.solve();
        Trial.Score score = ui.run.scores[0];
        // One joined string, so a failed check shows all four counts together.
        assertEquals("1 errors 1 hints 1 skips 9 solved", score.errors + " errors " + score.hints + " hints " + score.skips + " skips " + score.solved + " solved");
        app.tap("See final result");
        assertTrue(app.shown().contains("Sports · Trivia Book"));
    }

    @Test public void fullTrialPlaysSixRoundsOfTwentyOneTasksDrawnFromTheData() {
        App app = new App().trial(); ChallengeUI ui = app.activity.challenge;
        // The six round sizes add up to 21 tasks.
        assertArrayEquals(new int[]{5, 3, 3, 3, 5, 2}, ui.run.counts);
        // Empty entries leave rounds 1 and 5 unchecked for kind.
        String[] kinds = {"", "image", "clue", "order", "", "order"};
        for (int s = 1; s < 6; s++) for (int i = 0; i < ui.run.counts[s]; i++) if (!kinds[s].isEmpty()) assertEquals(kinds[s], ui.stages.optJSONObject(s).optJSONArray("items").optJSONObject(i).optString("kind"));
        Set<String> quick = new HashSet<>(), subjects = new HashSet<>();
        // Each fifth-round item is checked against the first-round ids gathered so far in this
        // loop, and their categories are collected so the next assert can require a single one.
        for (int i = 0; i < 5; i++) { quick.add(ui.stages.optJSONObject(0).optJSONArray("items").optJSONObject(i).optString("id")); JSONObject item = ui.stages.optJSONObject(4).optJSONArray("items").optJSONObject(i); subjects.add(item.optString("category")); assertFalse(quick.contains(item.optString("id"))); }
        assertEquals(1, subjects.size());
        // Five full rounds, after which the sixth round's first task is on screen.
        for (int s = 0; s < 5; s++) app.round();
        assertTrue(app.shown().contains("Howard and his circle: arrange the four events, earliest first."));
        while (app.activity.screen.equals("challengetask")) app.solve();
        app.tap("See final result");
        assertTrue(app.shown().contains("21 / 21 solved"));
    }

    @Test public void taskActionsChargeWrongHintSkipAndTileAndOrderIsDraggedIntoPlace() throws Exception {
        App app = new App().trial(); ChallengeUI ui = app.activity.challenge; JSONObject item = ui.task();
        String wrong = App.wrong(item);
        // A wrong answer puts the task into retry, and the two seconds of idling bring it back to
        // task.
        app.tap("trial-answer:" + wrong); assertEquals("retry", ui.run.phase);
        App.idle(2_000); assertEquals("task", ui.run.phase);
        // The hint takes two options out of play.
        app.tap("Hint +10s"); assertEquals(2, ui.taskState.getJSONArray("disabled").length());
        app.tap("Skip +30s");
        // One wrong answer, one hint and one skip charge exactly the sum of the three constants.
        assertEquals(Trial.WRONG + Trial.HINT + Trial.SKIP, ui.run.current().penalty());
        App.idle(700); app.present().round();
        // revealed is a bit mask of tiles in row order; the loop finds the first covered one, with
        // a grid of 4 when the item gives none.
        View picture = App.find(app.window(), "Picture puzzle. Tap covered tiles to reveal."); int grid = ui.task().optInt("grid", 4), revealed = ui.taskState.getInt("revealed"), cell = 0;
        while ((revealed & 1 << cell) != 0) cell++;
        // The tile's centre: with a grid of 4, cell 5 is column 1, row 1, so x is 1.5 quarter
        // widths.
        float x = (cell % grid + .5f) * picture.getWidth() / grid, y = (cell / grid + .5f) * picture.getHeight() / grid;
        // A lone ACTION_UP inside the picture counts as a tap on that tile.
        picture.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(revealed | 1 << cell, ui.taskState.getInt("revealed")); assertEquals(1, ui.run.current().reveals);
        // Four more rounds lead from the second round to the sixth, whose first task is an order
        // task.
        app.round().round().round().round();
        // Each drag takes the first misplaced event's right entry up into its slot, until the order is right.
        java.util.List<String> correct = ui.strings(ui.task().getJSONArray("order")), order;
        while (!(order = ui.strings(ui.taskState.getJSONArray("order"))).equals(correct)) {
            int k = 0; while (order.get(k).equals(correct.get(k))) k++; int from = order.indexOf(correct.get(k));
            // A row moves by its height plus the 8 dp gap for each slot; with k before from, dy is
            // negative and the row is dragged up.
            View row = ((LinearLayout) App.find(app.window(), "trial-order")).getChildAt(from); float dy = (k - from) * (row.getHeight() + app.activity.dp(8));
            // DOWN at y 100, then MOVE and UP shifted by dy.
            for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) row.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 100 + (action == MotionEvent.ACTION_DOWN ? 0 : dy), 0));
            App.idle(0);
            assertEquals(correct.get(k), ui.strings(ui.taskState.getJSONArray("order")).get(k));
        }
        app.tap("Check");
        assertEquals(1, ui.run.current().solved);
    }

    /**
     * Waiting three seconds before solving makes the round's adjusted time at least 3000 ms.
     */
    @Test public void roundResultGradesTheRoundAndKeepsItsRecord() {
        App app = new App().trial(); ChallengeUI ui = app.activity.challenge;
        App.idle(3_000);
        while (app.activity.screen.equals("challengetask")) app.solve();
        assertTrue(app.shown().contains("ROUND FILED\nQuick Draw\nEditor’s Choice\n"));
        long record = ui.run.scores[0].adjusted();
        assertTrue(record >= 3_000);
        // The record is stored under a key built from the trial id and the stage index.
        assertEquals(record, app.activity.prefs.getLong("challenge.best.cross-plains-trial-v1.stage.0", 0));
        app.tap("‹ Back").tap("The Cross Plains Trial").tap("Start new");
        assertTrue(app.shown().contains("Your record: " + Trial.format(record)));
    }

    @Test public void finalResultSavesTheTitleAndReviewsAnswersWithSources() {
        App app = new App().trial();
        for (int s = 0; s < 5; s++) app.round();
        while (app.activity.screen.equals("challengetask")) app.solve();
        app.tap("See final result"); ChallengeUI ui = app.activity.challenge;
        String shown = app.shown();
        assertTrue(shown.contains("TRIAL COMPLETE\n" + ui.run.title() + "\n" + Trial.format(ui.run.total()) + "\nTOTAL ADJUSTED TIME"));
        // The final screen shows the Clean Manuscript personal best, and the No Editor Needed
        // title must not appear.
        assertTrue(shown.contains("PERSONAL BEST\nClean Manuscript\n"));
        assertFalse(shown.contains("No Editor Needed"));
        assertEquals(ui.run.level(), app.activity.prefs.getInt("challenge.highestTitle", -1));
        app.tap("Review answers");
        // All 21 tasks are listed in the review, each followed by a Source link.
        assertEquals(21, app.shown().split("\nSource\n").length - 1);
        App.find(app.window(), "Source").performClick();
        Intent source = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, source.getAction());
        // Tapping the first Source opens the first review entry's source address as a view intent.
        assertEquals(ui.review.optJSONObject(0).optString("source"), source.getDataString());
        app.tap("Back to result").tap("Back to challenges");
        assertTrue(app.shown().contains("Highest title: " + ui.run.title()));
    }

    @Test public void shareHandsTheResultImageAndTextToAChooser() {
        App app = new App().tap("Challenge Yourself").tap("Bobby Derie’s Trivia Book").tap("category-History").tap("Start round").present();
        while (app.activity.screen.equals("challengetask")) app.solve();
        app.tap("See final result").tap("Share result");
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text starts with the category and the book, then lists zero mistakes, hints
        // and skips for a run solved only with correct answers.
        assertTrue(text, text.startsWith("REH Challenge · History · Trivia Book\n"));
        assertTrue(text, text.contains("0 mistakes · 0 hints · 0 skips\nBobby Derie’s Trivia Book\nHistory: "));
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image is shared through the app's FileProvider authority and must be a non-empty
        // file under shared-results in the cache folder.
        assertEquals("world.reh.challenge.results", uri.getAuthority());
        assertTrue(new File(app.activity.getCacheDir(), "shared-results/" + uri.getLastPathSegment()).length() > 0);
    }

    @Test public void aTrialLeftMidRoundSurvivesTheActivityBeingRebuilt() {
        App app = new App().trial().solve(); ChallengeUI ui = app.activity.challenge;
        App.idle(4_000); app.tap("‹ Back");
        assertTrue(app.shown().contains("Leave this trial?"));
        // Saving and leaving returns to the hub with the run stored.
        app.tap("Save and leave");
        assertEquals("challengehub", app.activity.screen);
        String task = ui.task().optString("id"); long active = ui.run.current().active;
        // Full teardown, so the second App has only what was saved to read from.
        app.controller.pause().stop().destroy();
        App again = new App(); ChallengeUI restored = again.activity.challenge;
        assertEquals(task, restored.task().optString("id"));
        // The active time comes back exactly as it was before the activity was destroyed.
        assertEquals(active, restored.run.current().active);
        again.tap("Challenge Yourself").tap("Resume round 1").present();
        assertNotNull(App.find(again.window(), "Quick Draw · 2 / 5"));
        assertTrue(active >= 4_000);
        // Two solved means the task solved before leaving survived the rebuild, plus the one
        // solved now.
        again.solve(); assertEquals(2, restored.run.current().solved);
    }
}
