/*
 * Tracks a timed run through stages of tasks as a phase machine: intro, task, retry after a wrong
 * answer, next between tasks, stage after a stage's last task, and done. The clock runs only
 * during the task phase. Each pause adds the elapsed time to the current stage's Score, whose
 * adjusted time also includes fixed penalties.
 */
package world.reh.challenge;

import java.util.Locale;

public final class Trial {
public static final long WRONG = 5_000, HINT = 10_000, REVEAL = 1_000, SKIP = 30_000;
public static final String[] TITLES = {
"Pulp Reader", "Cross Plains Regular", "Weird Tales Contributor",
"Two-Gun Scholar", "Keeper of the Howard Files"
};

public static final class Score {
public long active;
public int errors, hints, reveals, skips, solved;
/**
 * For example, two errors and one hint add 20,000 ms.
 */
public long penalty() { return errors * WRONG + hints * HINT + reveals * REVEAL + skips * SKIP; }
public long adjusted() { return active + penalty(); }
}

public static final class Run {
public final int[] counts;
public final Score[] scores;
public int stage, index;
public String phase = "intro";
/**
 * -1 means the clock is stopped.
 */
private long started = -1;

public Run(int[] counts) {
this.counts = counts.clone();
scores = new Score[counts.length];
for (int i = 0; i < counts.length; i++) {
if (counts[i] <= 0) throw new IllegalArgumentException();
scores[i] = new Score();
}
}

public Score current() { return scores[stage]; }

public void begin(long now) {
if (!phase.equals("intro")) return;
phase = "task"; resume(now);
}

public void pause(long now) {
if (started >= 0) {
// Negative elapsed times are clamped to zero.
current().active += Math.max(0, now - started);
started = -1;
}
}

public void resume(long now) {
if (phase.equals("task") && started < 0) started = now;
}

/**
 * Includes the running segment without banking it, so it can drive a live display.
 */
public long live(long now) {
return current().adjusted() + (started >= 0 ? Math.max(0, now - started) : 0);
}

public void wrong(long now) {
if (!phase.equals("task")) return;
pause(now); current().errors++; phase = "retry";
}

public void hint() { if (phase.equals("task")) current().hints++; }
public void reveal() { if (phase.equals("task")) current().reveals++; }

public void retry(long now) {
if (!phase.equals("retry")) return;
phase = "task"; resume(now);
}

public void finishTask(boolean skipped, long now) {
if (!phase.equals("task")) return;
pause(now);
Score score = current();
if (skipped) score.skips++; else score.solved++;
index++;
// With counts {3}, the third finish sets index to 3 and ends the stage.
phase = index >= counts[stage] ? "stage" : "next";
}

public void nextTask(long now) {
if (!phase.equals("next")) return;
phase = "task"; resume(now);
}

public void nextStage() {
if (!phase.equals("stage")) return;
// Later stages restart at intro, so begin must run again before their clock starts.
if (stage == counts.length - 1) phase = "done";
else { stage++; index = 0; phase = "intro"; }
}

public long total() {
long value = 0; for (Score score : scores) value += score.adjusted(); return value;
}

public int errors() { int n = 0; for (Score score : scores) n += score.errors; return n; }
public int hints() { int n = 0; for (Score score : scores) n += score.hints; return n; }
public int skips() { int n = 0; for (Score score : scores) n += score.skips; return n; }

public int level() {
long value = total();
// A total of 300,000 ms (5:00.0) gives base 3. A base of 4 drops to 3 with any skip or with more
// than one hint.
int base = value <= 240_000 ? 4 : value <= 330_000 ? 3 : value <= 450_000 ? 2
: value <= 600_000 ? 1 : 0;
return base == 4 && (skips() > 0 || hints() > 1) ? 3 : base;
}

public String title() { return TITLES[level()]; }
}

public static String format(long milliseconds) {
long tenths = Math.max(0, milliseconds / 100);
// 125,678 ms is 1,256 tenths, shown as 2:05.6. Minutes have no upper limit.
return String.format(Locale.ROOT, "%d:%02d.%d", tenths / 600, tenths / 10 % 60, tenths % 10);
}
}
