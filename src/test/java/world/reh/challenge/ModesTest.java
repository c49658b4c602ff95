/*
 * Plays each menu game through an App-built MainActivity, driving it by tapping shown texts and
 * checking the text the Share result chooser carries. Three helpers share that path: answer taps
 * the right or a wrong choice for the current question, place taps a Place here slot in or out of
 * year order, and share opens the chooser and pulls out its text. The streak and timeline tests
 * play two rounds in one test so the saved personal best can be seen carrying from the first round
 * to the second.
 */
package world.reh.challenge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The daily, streak and timeline games, played from the menu and shared. */
@RunWith(RobolectricTestRunner.class)
public class ModesTest {
    /**
     * JUnit builds a new test object for each test method, so each test gets its own App and
     * activity.
     */
    final App app = new App();
    final MainActivity activity = app.activity;

    /**
     * Taps the current question's correct text, or the text App.wrong picks for it; the loops
     * below rely on each answer moving quiz.index on to the next question.
     */
    void answer(boolean right) { JSONObject item = activity.quiz.questions.get(activity.quiz.index); app.tap(right ? item.optString("correct") : App.wrong(item)); }
    void place(boolean right) {
        // The card being placed is deck[placed.size()], and slot counts the placed cards with an
        // earlier year, which is the right gap: for placed 1906 and 1932 and a 1925 card, slot
        // ends at 1.
        int year = activity.timeline.deck.get(activity.timeline.placed.size()).optInt("year"), slot = 0; while (slot < activity.timeline.placed.size() && activity.timeline.placed.get(slot).optInt("year") < year) slot++;
        ArrayList<View> slots = new ArrayList<>(); app.window().findViewsWithText(slots, "Place here", View.FIND_VIEWS_WITH_TEXT);
        // A wrong placement taps the last slot when the right one is 0, and slot 0 otherwise, so
        // it misses whenever there are two or more slots.
        slots.get(right ? slot : slot == 0 ? slots.size() - 1 : 0).performClick(); App.idle(0);
    }
    /**
     * getNextStartedActivity removes the chooser it returns, so each share call reads the chooser
     * from its own tap; the text sits on the Intent wrapped as EXTRA_INTENT.
     */
    String share() { app.tap("Share result"); Intent chooser = shadowOf(activity).getNextStartedActivity(); return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT); }

    @Test public void dailyAsksTheDaysTenQuestionsOnceEachAndSharesScoreDayAndTime() {
        app.tap("Daily Challenge"); String day = MainActivity.today();
        assertEquals(activity.daily(day), activity.quiz.questions);
        // One wrong answer, then 61 s idle, then nine right ones, which the share line below
        // expects as 9 / 10 and a time of 1:01.
        answer(false); App.idle(61_000); for (int i = 1; i < 10; i++) answer(true);
        String text = share();
        assertTrue(text, text.startsWith("REH Challenge · Daily Challenge\n9 / 10 CORRECT ANSWERS\n" + day + " · UTC · 1:01\n"));
        // Daily results carry no personal best line, unlike streak and timeline.
        assertFalse(text.contains("Personal best"));
        assertTrue(activity.prefs.getStringSet("playDays", null).contains(day));
    }

    @Test public void dailySetIsTheSameAllDayAndChangesTheNextDay() {
        List<String> today = new ArrayList<>(), again = new ArrayList<>(), tomorrow = new ArrayList<>();
        // Fixed dates keep the test independent of the run day, and the same date is drawn twice
        // to show the set doesn't change within a day.
        for (int i = 0; i < 10; i++) { today.add(activity.daily("2026-12-16").get(i).optString("id")); again.add(activity.daily("2026-12-16").get(i).optString("id")); tomorrow.add(activity.daily("2026-12-17").get(i).optString("id")); }
        assertEquals(today, again); assertNotEquals(today, tomorrow);
    }

    @Test public void streakEndsOnTheFirstWrongAnswerAndKeepsItsBest() {
        app.tap("Streak"); answer(true); answer(true); answer(true);
        assertEquals("quiz", activity.screen);
        answer(false);
        // Three right answers and then a wrong one, so both the streak and the best are 3.
        assertTrue(share().contains("\n3 CORRECT IN A ROW\nPersonal best: 3\n"));
        // The shorter second run leaves the best at 3, so the best outlives the run that set it.
        app.tap("Back to the menu").tap("Streak"); answer(true); answer(false);
        assertTrue(share().contains("\n1 CORRECT IN A ROW\nPersonal best: 3\n"));
    }

    @Test public void timelineEndsOnAWrongPlaceOrWhenItsClockRunsOut() {
        app.tap("Timeline"); place(true); place(true);
        // Three after two placements, so the timeline starts with one card already placed.
        assertEquals(3, activity.timeline.placed.size());
        place(false);
        assertTrue(share().contains("\n2 EVENTS IN A ROW\nPut history in order\nPersonal best: 2\n"));
        // Idles one second short of PLACING so the screen is still timeline; the last second ends
        // the run with Time’s up.
        app.tap("Back to the menu").tap("Timeline"); place(true); App.idle(MainActivity.PLACING - 1_000);
        assertEquals("timeline", activity.screen);
        App.idle(1_000);
        assertTrue(share().contains("\n1 EVENTS IN A ROW\nTime’s up\nPersonal best: 2\n"));
    }

    @Test public void nicknameSignsSharedResultsAndAnEmptyOneLeavesThemUnsigned() {
        app.tap("Set a nickname"); ((EditText) App.find(app.window(), "Nickname")).setText("Tevis"); app.tap("Save");
        app.tap("Streak"); answer(false);
        // A saved nickname sits on its own line between the score and the personal best.
        assertTrue(share().startsWith("REH Challenge · Streak\n0 CORRECT IN A ROW\nTevis\nPersonal best: 0\n"));
        // The menu button now shows the nickname; saving a blank one drops the signature line from
        // later shares.
        app.tap("Back to the menu").tap("Nickname: Tevis"); ((EditText) App.find(app.window(), "Nickname")).setText(" "); app.tap("Save");
        app.tap("Streak"); answer(false);
        assertTrue(share().startsWith("REH Challenge · Streak\n0 CORRECT IN A ROW\nPersonal best: 0\n"));
    }
}
