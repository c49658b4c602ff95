/*
 * Checks ChallengeUI's helpers by calling them directly on the activity's instance instead of
 * through taps. pool turns "id" or "id:year" strings into JSON items, and ids reduces a drawn
 * JSONArray to its id set so draws compare without regard to order. The tests also write the prefs
 * keys challenge.deck.<name> and challenge.session by hand to set up saved decks and a broken
 * session.
 */
package world.reh.challenge;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the trial rests on: drawing items, scrambling, grading, saving and restoring. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    final MainActivity activity = new App().activity;
    final ChallengeUI ui = activity.challenge;

    /**
     * Each entry splits on ':' and a missing year becomes 0, so "a:1906" gives {id:a, year:1906}
     * and "a" gives {id:a, year:0}.
     */
    static List<JSONObject> pool(String... entries) throws Exception { List<JSONObject> out = new ArrayList<>(); for (String entry : entries) { String[] part = entry.split(":"); out.add(new JSONObject().put("id", part[0]).put("year", part.length > 1 ? Integer.parseInt(part[1]) : 0)); } return out; }
    static Set<String> ids(JSONArray items) { Set<String> out = new HashSet<>(); for (int i = 0; i < items.length(); i++) out.add(items.optJSONObject(i).optString("id")); return out; }

    @Test public void pickDrawsTheWholeDeckBeforeRepeatingAndDropsRemovedIds() throws Exception {
        Set<String> first = ids(ui.pick(pool("a", "b", "c", "d"), 2, "test")), second = ids(ui.pick(pool("a", "b", "c", "d"), 2, "test"));
        assertEquals(2, first.size()); assertEquals(2, second.size());
        // A union of 4 means the second draw of 2 shared no id with the first, so the four-item
        // deck was used up before anything repeated.
        second.addAll(first); assertEquals(4, second.size());
        // The saved deck names an id no longer in the pool; the pick expects only b, so the
        // unknown id is dropped and a, absent from the saved deck, isn't drawn.
        activity.prefs.edit().putString("challenge.deck.test", "[\"gone\",\"b\"]").apply();
        assertEquals(Set.of("b"), ids(ui.pick(pool("a", "b"), 1, "test")));
        // A deck name with nothing saved draws from the whole pool.
        assertEquals(Set.of("a", "b"), ids(ui.pick(pool("a", "b"), 2, "fresh")));
    }

    @Test public void pickYearsTakesDistinctYearsOrRefuses() throws Exception {
        // Picking is random, so five rounds make a lucky pass less likely.
        for (int round = 0; round < 5; round++) {
            JSONArray chosen = ui.pickYears(pool("a:1906", "b:1906", "c:1925", "d:1925", "e:1932"), 3, "years");
            Set<Integer> years = new HashSet<>(); for (int i = 0; i < 3; i++) years.add(chosen.getJSONObject(i).getInt("year"));
            assertEquals(3, years.size());
        }
        // Only two distinct years exist for three picks, so pickYears must throw.
        assertThrows(IllegalStateException.class, () -> ui.pickYears(pool("a:1906", "b:1906", "c:1925"), 3, "few"));
    }

    @Test public void scrambleNeverReturnsTheOriginalOrderUnlessNoOtherExists() {
        // With two items the only other order is the swap, so it is expected on every one of 20
        // tries.
        for (int i = 0; i < 20; i++) assertEquals("[\"Red\",\"Nails\"]", ui.scramble(new JSONArray(List.of("Nails", "Red"))).toString());
        assertEquals("[\"Kull\"]", ui.scramble(new JSONArray(List.of("Kull"))).toString());
        // equalsIgnoreCase accepts either order here, so items differing only in case aren't
        // required to move.
        assertTrue(ui.scramble(new JSONArray(List.of("The", "the"))).toString().equalsIgnoreCase("[\"the\",\"the\"]"));
    }

    @Test public void gradeRewardsTimeWithinTheTargetWithoutSkips() throws Exception {
        // target is the stage's time goal, read back from the stage JSON and set against active
        // time below.
        ui.start(true, "Arts"); long target = ui.stage().getLong("target");
        // Active time exactly at target with no skips earns the top grade, and one skip drops it
        // to Sharp Work.
        ui.run.current().active = target; assertEquals("Editor’s Choice", ui.grade());
        ui.run.current().skips = 1; assertEquals("Sharp Work", ui.grade());
        // Twice the target gives only Completed.
        ui.run.current().active = 2 * target; assertEquals("Completed", ui.grade());
    }

    @Test public void saveAndRestoreKeepTheRunAndABrokenSessionIsDropped() throws Exception {
        // One task goes through begin, wrong, retry, hint and finish, leaving one error, one hint
        // and one solve with phase next at stage 0, index 1.
        ui.start(false, null); ui.run.begin(0); ui.run.wrong(2_000); ui.run.retry(3_000); ui.run.hint(); ui.run.finishTask(false, 4_000);
        ui.taskState.put("presented", true); ui.review.put(new JSONObject().put("text", "q")); ui.save();
        // A new ChallengeUI on the same activity restores from what save wrote to the prefs.
        ChallengeUI restored = new ChallengeUI(activity);
        assertEquals(ui.stages.toString(), restored.stages.toString());
        assertEquals("next 0 1", restored.run.phase + " " + restored.run.stage + " " + restored.run.index);
        assertEquals(ui.run.current().adjusted(), restored.run.current().adjusted());
        assertEquals("1 1 1", restored.run.current().errors + " " + restored.run.current().hints + " " + restored.run.current().solved);
        assertEquals(ui.optionSeed, restored.optionSeed); assertEquals(1, restored.review.length()); assertTrue(restored.taskState.optBoolean("presented"));
        // A session holding only an id counts as broken: a ChallengeUI built from it has run null
        // rather than a half-restored run.
        activity.prefs.edit().putString("challenge.session", "{\"id\":\"x\"}").apply();
        assertNull(new ChallengeUI(activity).run);
    }
}
