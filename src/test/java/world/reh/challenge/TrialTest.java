/*
 * Tests Trial.Run's phase machine, the penalty arithmetic and level bands of Trial.Score and
 * Trial.Run, and Trial.format, with no Android runtime. Every call takes the current time as a
 * plain millisecond value, so the test sets the clock itself.
 */
package world.reh.challenge;

import static org.junit.Assert.*;

import org.junit.Test;

public class TrialTest {
    @Test public void phasesIgnoreCallsMadeOutOfTurnAndTheClockCountsOnlyTaskTime() {
        Trial.Run run = new Trial.Run(new int[]{2, 1});
        // Before begin the run is in intro, so wrong, finishTask and nextStage change nothing.
        run.wrong(0); run.finishTask(false, 0); run.nextStage();
        assertEquals("intro 0 0", run.phase + " " + run.current().errors + " " + run.index);
        run.begin(1_000); run.retry(1_500); run.nextTask(1_500);
        // wrong at 4_000 counts the 3_000 ms since begin and moves to retry, where hint, reveal
        // and finishTask are expected to be ignored.
        run.wrong(4_000); run.hint(); run.reveal(); run.finishTask(false, 9_000);
        assertEquals("retry", run.phase); assertEquals(3_000, run.current().active); assertEquals(0, run.current().hints);
        // The pause at 9_000 is earlier than the retry at 10_000, and the next assertion expects
        // it to add nothing.
        run.retry(10_000); run.pause(9_000);
        assertEquals(3_000, run.current().active);
        // live adds the 500 ms since resume and the WRONG penalty to the stored 3_000.
        run.resume(20_000); assertEquals(3_000 + Trial.WRONG + 500, run.live(20_500));
        run.finishTask(false, 21_000); assertEquals("next", run.phase);
        run.nextTask(30_000); run.finishTask(true, 31_000); assertEquals("stage", run.phase);
        // 1_000 ms from resume to finish plus 1_000 ms on the skipped task make 5_000 of active
        // time.
        assertEquals(5_000 + Trial.WRONG + Trial.SKIP, run.scores[0].adjusted());
        run.nextStage(); assertEquals("intro 1 0", run.phase + " " + run.stage + " " + run.index);
        run.begin(0); run.finishTask(false, 0); run.nextStage();
        assertEquals("done", run.phase);
        // A stage with zero tasks is refused.
        assertThrows(IllegalArgumentException.class, () -> new Trial.Run(new int[]{3, 0}));
    }

    @Test public void penaltiesAddUpAndTheLevelFollowsTheTimeBands() {
        Trial.Score score = new Trial.Score(); score.active = 60_000; score.errors = 2; score.hints = 1; score.reveals = 3; score.skips = 1;
        // Per unit these sums give errors 5_000, hints 10_000, reveals 1_000 and skips 30_000.
        assertEquals(60_000 + 10_000 + 10_000 + 3_000 + 30_000, score.adjusted());
        // Each pair is active time and expected level, with both sides of each boundary: 240_000
        // still gives 4, 240_001 gives 3.
        long[][] bands = {{240_000, 4}, {240_001, 3}, {330_000, 3}, {330_001, 2}, {450_000, 2}, {600_000, 1}, {600_001, 0}};
        for (long[] band : bands) { Trial.Run run = new Trial.Run(new int[]{1}); run.scores[0].active = band[0]; assertEquals(band[1], run.level()); }
        Trial.Run run = new Trial.Run(new int[]{1, 1});
        run.scores[0].hints = 1; assertEquals(4, run.level());
        // A hint in both stages is expected to earn this title, and a skip then drops the level to
        // 3.
        run.scores[1].hints = 1; assertEquals("Two-Gun Scholar", run.title());
        run.scores[1].hints = 0; run.scores[1].skips = 1; assertEquals(3, run.level());
    }

    @Test public void formatShowsMinutesSecondsAndTenths() {
        assertEquals("1:23.4", Trial.format(83_456));
        // A negative time shows as zero, and minutes don't roll over into hours.
        assertEquals("0:00.0", Trial.format(-500));
        assertEquals("75:00.0", Trial.format(4_500_000));
    }
}
