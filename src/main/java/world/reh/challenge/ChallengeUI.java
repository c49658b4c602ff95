/*
 * Runs a timed quiz session. Question data is loaded from a bundled JSON asset, and each run's
 * stages are filled from shuffled decks that persist between runs. The hub, intro, task,
 * stage-result, final and review screens are each drawn onto the host activity when it is asked by
 * screen name through activity.go. Every screen method reads the same run, stages and taskState
 * fields and mutates them. After a change the method saves and redraws the whole task screen
 * instead of patching views. save() writes the session to preferences so that restore() can
 * rebuild it the next time this class is constructed.
 */
package world.reh.challenge;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds at most one session at a time; start() replaces it and restore() reloads it.
 */
final class ChallengeUI {
    final MainActivity activity;
    final JSONObject data;
    /**
     * setId keys the stored best times, so two runs of the same set compare against one record;
     * optionSeed fixes the answer order for the whole run.
     */
    String setId = "", setName = "", optionSeed = "";
    /**
     * Each stage object carries an "items" array whose length becomes that stage's task count;
     * review gains one summary per completed or skipped task.
     */
    JSONArray stages, review = new JSONArray();
    /**
     * Scratch state for the current task only (revealed tiles, disabled options, current order,
     * locked count, clue count, presented flag); resetTask replaces it.
     */
    JSONObject taskState = new JSONObject();
    /**
     * Stays null until start() or a successful restore(), and screens that need it fall back to
     * the hub when it is null.
     */
    Trial.Run run;
    /**
     * The view that tick() rewrites; it is recreated on each draw of the task screen.
     */
    TextView timer;
    /**
     * True for a single-category book run, which has one stage and never raises the stored highest
     * title.
     */
    boolean bank;

    ChallengeUI(MainActivity activity) {
        this.activity = activity;
        try {
            // Only a missing or malformed asset can fail here, because restore() handles its own
            // errors by dropping the saved session.
            data = new JSONObject(activity.readAsset("challenge.json"));
            restore();
        } catch (Exception error) {
            throw new IllegalStateException("Challenge data", error);
        }
    }

    interface Action { void go() throws Exception; }
    /**
     * Wraps checked exceptions as unchecked so that throwing game logic can run inside click and
     * dialog lambdas.
     */
    void safe(Action action) { try { action.go(); } catch (Exception error) { throw new IllegalStateException("Challenge", error); } }
    /**
     * Both lookups index by the run's current stage and task position, so they are only meaningful
     * while run is non-null and the index is within the stage's item count.
     */
    JSONObject stage() { return stages.optJSONObject(run.stage); }
    JSONObject task() { return stage().optJSONArray("items").optJSONObject(run.index); }
    /**
     * Routes bottom-bar clicks through safe so their actions may throw checked exceptions.
     */
    void button(String label, boolean gold, Action action) { activity.bottom(label, gold, () -> safe(action)); }

    /**
     * Builds a tappable horizontal row that is appended to activity.body: an icon on the left and
     * a title and subtitle taking the remaining width.
     */
    void card(String title, String subtitle, String logo, Action action) {
        LinearLayout card = activity.panel(activity.body, MainActivity.PAPER);
        card.setOrientation(LinearLayout.HORIZONTAL);
        MainActivity.ModeIcon icon = activity.new ModeIcon(logo, 0xFFB0222A);
        card.addView(icon, new LinearLayout.LayoutParams(activity.dp(60), activity.dp(50)));
        LinearLayout text = new LinearLayout(activity);
        text.setOrientation(LinearLayout.VERTICAL);
        text.addView(activity.display(title, 24, MainActivity.INK));
        activity.para(text, subtitle);
        card.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        card.setClickable(true);
        card.setFocusable(true);
        // The title doubles as the accessibility label so the whole card is read as one control.
        card.setContentDescription(title);
        card.setOnClickListener(view -> safe(action));
    }

    void hub() {
        // Stops the clock and any scheduled task-screen callbacks before the hub replaces the
        // screen.
        pause();
        activity.base("REH CHALLENGE", () -> activity.go("menu"));
        activity.heading("Challenge Yourself");
        activity.para(activity.body, "A fresh sheet. Six rounds. One time to beat.");
        card("The Cross Plains Trial", "21 tasks · six stages", "challenge", () -> confirmStart(false, null));
        // The resume button appears only for a run that exists and has not reached the "done"
        // phase.
        if (run != null && !run.phase.equals("done")) {
            boolean results = run.phase.equals("stage");
            boolean last = run.stage == run.counts.length - 1;
            // For example, with six stages, phase "stage" at stage index 2 gives "Continue to
            // round 4", the same phase at the last index gives "View final result", phase "intro"
            // gives "Start round 3" and any other phase gives "Resume round 3".
            String label = results ? (last ? "View final result" : "Continue to round " + (run.stage + 2)) : (run.phase.equals("intro") ? "Start round " : "Resume round ") + (run.stage + 1);
            // A finished stage is advanced and saved before routing, so openPhase sees the next
            // stage's phase.
            button(label, true, () -> { if (run.phase.equals("stage")) { run.nextStage(); save(); } openPhase(); });
        }
        card("Bobby Derie’s Trivia Book", "Six categories · ten questions each", "daily", () -> activity.go("challengebook"));
        activity.para(activity.body, "The clock pauses between rounds. Personal records stay on this device.");
        // The stored value is an index into Trial.TITLES and is written only by non-book runs in
        // done().
        if (activity.prefs.contains("challenge.highestTitle")) activity.para(activity.body, "Highest title: " + Trial.TITLES[activity.prefs.getInt("challenge.highestTitle", 0)]);
    }

    void book() {
        pause(); activity.base("TRIVIA BOOK", () -> activity.go("challengehub"));
        // The body is lifted out of the scroll view and given the full remaining height, so the
        // tile rows below can split that height instead of scrolling.
        activity.scroll.removeView(activity.body); activity.root.removeView(activity.scroll);
        activity.root.addView(activity.body, new LinearLayout.LayoutParams(-1, 0, 1));
        activity.body.setPadding(activity.dp(3), activity.dp(4), activity.dp(7), activity.dp(8));
        TextView head = activity.display("Pick your subject", 34, MainActivity.PAPER); head.setGravity(Gravity.CENTER); activity.body.addView(head);
        TextView credit = activity.text("Bobby Derie’s Trivia Book · used with permission", 13, false, false); credit.setGravity(Gravity.CENTER); credit.setPadding(0, activity.dp(4), 0, activity.dp(10)); activity.body.addView(credit);
        String[] names = {"Literature", "Biography", "Arts", "Sports", "History", "Geography"};
        // Three rows of two category tiles each.
        for (int row = 0; row < 3; row++) {
            // Each row gets zero height and weight 1, so the three rows share the body height
            // equally.
            LinearLayout line = new LinearLayout(activity); activity.body.addView(line, new LinearLayout.LayoutParams(-1, 0, 1));
            for (int cell = 0; cell < 2; cell++) {
                // row * 2 + cell walks the six names in order: row 0 holds indices 0 and 1, row 2
                // holds 4 and 5.
                String category = names[row * 2 + cell];
                LinearLayout card = new LinearLayout(activity); card.setOrientation(LinearLayout.VERTICAL); card.setGravity(Gravity.CENTER); card.setPadding(activity.dp(5), activity.dp(6), activity.dp(5), activity.dp(6));
                // The left and right columns use different paper shades and opposite small tilts;
                // tapping goes through confirmStart in book mode for that category.
                card.setBackground(activity.new Paper(cell == 0 ? MainActivity.PAPER : 0xFFE3D9BF)); card.setRotation(cell == 0 ? -0.6f : 0.6f); card.setTag("category-" + category); card.setContentDescription(category + ", ten questions"); card.setClickable(true); card.setFocusable(true); card.setOnClickListener(view -> safe(() -> confirmStart(true, category)));
                card.addView(new CategoryIcon(category), new LinearLayout.LayoutParams(activity.dp(82), 0, 1));
                TextView label = activity.display(category, 26, MainActivity.INK); label.setIncludeFontPadding(false); label.setGravity(Gravity.CENTER); card.addView(label);
                TextView count = activity.text("10 questions", 12, false, false); count.setTypeface(activity.typewriter); count.setGravity(Gravity.CENTER); card.addView(count);
                // Only the inner side of each tile gets a horizontal margin, so the two tiles are
                // separated without padding the outer edges.
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -1, 1); p.setMargins(cell == 0 ? 0 : activity.dp(6), activity.dp(6), cell == 0 ? activity.dp(6) : 0, activity.dp(6)); line.addView(card, p);
            }
        }
    }

    /**
     * Lists the array's entries in order; an entry that is not an object becomes null.
     */
    List<JSONObject> objects(JSONArray values) { List<JSONObject> out = new ArrayList<>(); for (int i = 0; i < values.length(); i++) out.add(values.optJSONObject(i)); return out; }
    // Draws from a persisted shuffled deck so items don't repeat until the pool runs out.
    JSONArray pick(List<JSONObject> pool, int count, String key) throws Exception {
        // Items are keyed by id; if two share an id, the later one replaces the earlier one in the
        // map.
        Map<String, JSONObject> map = new LinkedHashMap<>(); for (JSONObject item : pool) map.put(item.getString("id"), item);
        // The saved deck is filtered to ids still present in the pool, so ids removed from the
        // data stop being drawn.
        List<String> deck = strings(new JSONArray(activity.prefs.getString("challenge.deck." + key, "[]"))); deck.removeIf(id -> !map.containsKey(id));
        List<String> chosen = new ArrayList<>();
        // When the deck runs dry it is refilled with every pool id except those already chosen
        // this call, then shuffled. For example, a pool of 5 and count 3 leaves 2 in the deck; the
        // next call takes those 2, refills with the other 3, takes 1, and leaves 2 saved.
        while (chosen.size() < count) { if (deck.isEmpty()) { deck.addAll(map.keySet()); deck.removeAll(chosen); Collections.shuffle(deck); } String id = deck.remove(0); if (!chosen.contains(id)) chosen.add(id); }
        // The leftover deck is saved under the key so the next call carries on where this one
        // stopped.
        activity.prefs.edit().putString("challenge.deck." + key, new JSONArray(deck).toString()).apply();
        // Each chosen item is copied through its JSON text, so later edits to stage items (such as
        // adding "start") do not touch the loaded data.
        JSONArray out = new JSONArray(); for (String id : chosen) out.put(new JSONObject(map.get(id).toString())); return out;
    }
    // Shuffles, making sure the result never matches the original order.
    JSONArray scramble(JSONArray start) {
        // order starts as a shuffled copy, and same tracks whether every position still matches
        // the original, ignoring case.
        List<String> original = strings(start); List<String> order = new ArrayList<>(original); Collections.shuffle(order); boolean same = true;
        for (int i = 0; i < order.size(); i++) same &= order.get(i).equalsIgnoreCase(original.get(i));
        // If the shuffle came out unchanged, the first entry is swapped with the first later entry
        // that differs from it. For example, a, b, c becomes b, a, c. If all entries are equal
        // ignoring case, nothing changes.
        if (same) for (int i = 1; i < order.size(); i++) { if (!order.get(0).equalsIgnoreCase(order.get(i))) { Collections.swap(order, 0, i); break; } }
        return new JSONArray(order);
    }
    // Like pick, but every chosen event must have a different year.
    JSONArray pickYears(List<JSONObject> pool, int count, String key) throws Exception {
        // Uses the same saved-deck filtering as pick, under its own key.
        Map<String, JSONObject> map = new LinkedHashMap<>(); for (JSONObject item : pool) map.put(item.getString("id"), item); List<String> deck = strings(new JSONArray(activity.prefs.getString("challenge.deck." + key, "[]"))); deck.removeIf(id -> !map.containsKey(id));
        Set<Integer> years = new HashSet<>(); Set<String> chosen = new HashSet<>(); JSONArray out = new JSONArray();
        while (out.length() < count) {
            // Takes the first deck entry whose year is not yet among the chosen ones.
            int found = -1; for (int i = 0; i < deck.size(); i++) if (!years.contains(map.get(deck.get(i)).getInt("year"))) { found = i; break; }
            // If no deck entry fits, ids that are outside the deck, not yet chosen and with an
            // unused year are shuffled onto the deck and the search repeats; with none left it
            // throws.
            if (found < 0) { List<String> refill = new ArrayList<>(); for (String id : map.keySet()) if (!deck.contains(id) && !chosen.contains(id) && !years.contains(map.get(id).getInt("year"))) refill.add(id); if (refill.isEmpty()) throw new IllegalStateException("Not enough distinct years"); Collections.shuffle(refill); deck.addAll(refill); continue; }
            // Recording the year here is what keeps every returned event in a distinct year.
            String id = deck.remove(found); JSONObject item = map.get(id); years.add(item.getInt("year")); chosen.add(id); out.put(new JSONObject(item.toString()));
        }
        // Only the deck remaining after the draw is saved; refilled entries that were not taken
        // stay in it for later runs.
        activity.prefs.edit().putString("challenge.deck." + key, new JSONArray(deck).toString()).apply(); return out;
    }
    /**
     * Returns a fresh stage array for a run. Book mode gives one stage of ten questions from a
     * single category, drawn from that category's own deck. The full trial copies the stage
     * template from the data and fills six slots by index, so the template must have at least six
     * stages.
     */
    JSONArray buildStages(boolean book, String category) throws Exception {
        List<JSONObject> all = objects(data.getJSONArray("questions"));
        if (book) {
            all.removeIf(item -> !item.optString("category").equals(category));
            // The target is read by grade() and compared against the stage's adjusted time.
            return new JSONArray().put(new JSONObject().put("name", category).put("description", "Ten questions drawn from Bobby Derie’s trivia book.").put("target", 120000).put("items", pick(all, 10, "book-" + category)));
        }
        // The trial also draws from "extraQuestions", and the template stages are copied through
        // their JSON text so the loaded data stays untouched.
        all.addAll(objects(data.getJSONArray("extraQuestions"))); JSONArray built = new JSONArray(data.getJSONArray("stages").toString());
        JSONArray quick = pick(all, 5, "quick"); built.getJSONObject(0).put("items", quick); built.getJSONObject(1).put("items", pick(objects(data.getJSONArray("imagePool")), 3, "images")); built.getJSONObject(2).put("items", pick(objects(data.getJSONArray("characterPool")), 3, "characters")); built.getJSONObject(3).put("items", pick(objects(data.getJSONArray("titlePool")), 3, "titles"));
        List<JSONObject> subjects = new ArrayList<>(); for (String name : new String[]{"Literature", "Biography", "Arts", "Sports", "History", "Geography"}) subjects.add(new JSONObject().put("id", name));
        // The subject comes from its own "school" deck, so the six subjects rotate across runs
        // before one repeats.
        String subject = pick(subjects, 1, "school").getJSONObject(0).getString("id");
        Set<String> used = new HashSet<>(); for (JSONObject item : objects(quick)) used.add(item.getString("id"));
        // The subject pool drops the questions already used in the quick round, so the same
        // question cannot show up in stages 0 and 4 of one run.
        List<JSONObject> pool = new ArrayList<>(all); pool.removeIf(item -> !item.optString("category").equals(subject) || used.contains(item.optString("id")));
        built.getJSONObject(4).put("description", "Today’s subject: " + subject + ". Five questions, four alternatives.").put("items", pick(pool, 5, "school-" + subject));
        // Timeline entries whose id starts with "book-date-" or equals "birth" form the life pool;
        // every other entry goes to the editions pool.
        List<JSONObject> lifePool = new ArrayList<>(), editionPool = new ArrayList<>(); for (JSONObject item : objects(data.getJSONArray("timelinePool"))) if (item.optString("id").startsWith("book-date-") || item.optString("id").equals("birth")) lifePool.add(item); else editionPool.add(item);
        // events holds the four life events at indices 0 to 3 followed by the four edition events
        // at 4 to 7; each group of four has distinct years.
        List<JSONObject> events = objects(pickYears(lifePool, 4, "timeline-life")), editionEvents = objects(pickYears(editionPool, 4, "timeline-editions")); events.addAll(editionEvents); JSONArray rounds = new JSONArray();
        for (int round = 0; round < 2; round++) {
            // Sorting each group by year gives the correct answer order, and that order is unique
            // because the years in a group are distinct.
            List<JSONObject> four = new ArrayList<>(events.subList(round * 4, round * 4 + 4)); four.sort(Comparator.comparingInt(item -> item.optInt("year")));
            JSONArray labels = new JSONArray(), years = new JSONArray(); String id = "ORDER";
            // The task id joins "ORDER" with the four event ids, in year order.
            for (JSONObject item : four) { labels.put(item.optString("label")); years.put(item.optInt("year")); id += "-" + item.optString("id"); }
            // Order tasks have no "correct" string and no options; the review shows the order
            // array instead, and the source link comes from the earliest event.
            rounds.put(new JSONObject().put("id", id).put("kind", "order").put("text", round == 0 ? "Howard and his circle: arrange the four events, earliest first." : "On the printed page: arrange the four events, earliest first.").put("correct", "").put("order", labels).put("years", years).put("options", new JSONArray()).put("source", four.get(0).optString("source", "https://challenge.example/"))); }
        // Every item of kind "order" in any stage gets a scrambled "start", which resetTask copies
        // into taskState as the player's starting arrangement.
        built.getJSONObject(5).put("items", rounds); for (JSONObject stage : objects(built)) for (JSONObject item : objects(stage.getJSONArray("items"))) if (item.optString("kind").equals("order")) item.put("start", scramble(item.getJSONArray("order"))); return built;
    }
    void confirmStart(boolean book, String category) throws Exception {
        // An unfinished run is replaced only after the player confirms in the dialog; otherwise
        // the new run starts at once.
        if (run != null && !run.phase.equals("done")) new AlertDialog.Builder(activity).setTitle("Start a new trial?").setMessage("This replaces your unfinished trial. Your records are kept.").setNegativeButton("Keep current trial", null).setPositiveButton("Start new", (dialog, which) -> safe(() -> start(book, category))).show();
        else start(book, category);
    }
    void start(boolean book, String category) throws Exception {
        // Book runs get a set id built from the category name, so each category keeps its own best
        // times apart from the trial's.
        bank = book; optionSeed = UUID.randomUUID().toString(); review = new JSONArray(); taskState = new JSONObject(); stages = buildStages(book, category); setId = book ? "book-" + category + "-v1" : data.getString("id"); setName = book ? category + " · Trivia Book" : data.getString("name");
        // Stage task counts come from the built item lists, so the run's bounds always match the
        // stages.
        int[] counts = new int[stages.length()]; for (int i = 0; i < counts.length; i++) counts[i] = stages.getJSONObject(i).getJSONArray("items").length();
        // The screen switch happens before save(), so save sees the intro screen and leaves the
        // clock paused.
        run = new Trial.Run(counts); activity.go("challengeintro"); save();
    }
    /**
     * Routes on run.phase: "intro", "stage" and "done" have their own screens, and any other phase
     * shows the task screen.
     */
    void openPhase() { activity.go(run.phase.equals("intro") ? "challengeintro" : run.phase.equals("stage") ? "challengestage" : run.phase.equals("done") ? "challengedone" : "challengetask"); }

    void intro() {
        if (run == null) { activity.go("challengehub"); return; }
        pause(); activity.base("CHALLENGE YOURSELF", () -> activity.go("challengehub")); activity.body.setGravity(Gravity.CENTER_VERTICAL); activity.heading(stage().optString("name"));
        LinearLayout card = activity.panel(activity.body, MainActivity.PAPER); activity.para(card, "ROUND " + (run.stage + 1) + " / " + stages.length() + " · " + setName); activity.para(card, stage().optString("description")); activity.para(card, run.counts[run.stage] + " tasks · no countdown"); activity.para(card, "Wrong answer +5s · hint +10s · skip +30s");
        if (!bank && run.stage == 0) activity.para(card, "Finish all six rounds to earn a Howard title. The beta time bands can change after playtesting.");
        // A stored value of 0 means no record yet, so nothing is shown.
        long record = activity.prefs.getLong("challenge.best." + setId + ".stage." + run.stage, 0); if (record > 0) activity.para(card, "Your record: " + Trial.format(record));
        // The round clock begins only when this button is pressed, and the first task's state is
        // reset before the task screen is drawn.
        button("Start round", true, () -> { run.begin(activity.now()); resetTask(); activity.go("challengetask"); });
    }
    void resetTask() throws Exception {
        // Order tasks work on a copy of "start" so dragging never edits the stage item. The
        // revealed mask is set for every task kind. For example, firstCell 5 gives 1 << 5 = 32,
        // the tile at row 1, column 1 of a 4-wide grid.
        taskState = new JSONObject(); JSONObject item = task(); if (item.optString("kind").equals("order")) taskState.put("order", new JSONArray(item.getJSONArray("start").toString()));
        // "revealed" is a bitmask of uncovered image tiles; one starting tile is shown.
        JSONArray first = item.optJSONArray("firstCells"); taskState.put("revealed", 1 << (first == null ? item.optInt("firstCell", 5) : first.getInt(activity.random.nextInt(first.length()))));
    }
    /**
     * A null array gives an empty list, so callers can read optional arrays without checks.
     */
    List<String> strings(JSONArray array) { List<String> out = new ArrayList<>(); if (array != null) for (int i = 0; i < array.length(); i++) out.add(array.optString(i)); return out; }
    /**
     * Answers, hints, skips, reveals and drags are accepted only in the "task" phase.
     */
    boolean active() { return run != null && run.phase.equals("task"); }

    /**
     * Redraws the whole task screen from run and taskState; every answer, hint, drag and reveal
     * ends by calling activity.go("challengetask") again.
     */
    void taskScreen() {
        if (run == null) { activity.go("challengehub"); return; }
        // The clock is held while a task is first being presented, so the typed-out prompt does
        // not use up playing time.
        if (active() && !taskState.optBoolean("presented")) run.pause(activity.now());
        // The position is capped at the stage count so the counter never reads past the total, for
        // example "5 / 5" once the index has moved on.
        activity.base("ROUND " + (run.stage + 1), this::leave); activity.para(activity.body, stage().optString("name") + " · " + Math.min(run.index + 1, run.counts[run.stage]) + " / " + run.counts[run.stage]);
        timer = activity.display(Trial.format(run.live(activity.now())), 34, MainActivity.GOLD); timer.setGravity(Gravity.END); activity.body.addView(timer);
        // A run found in the "next" phase when the screen is drawn moves straight to the next task
        // and redraws.
        if (run.phase.equals("next")) { run.nextTask(activity.now()); safe(this::resetTask); activity.go("challengetask"); return; }
        // Once the index passes the last task, the stage-result screen is shown instead.
        if (run.index >= run.counts[run.stage]) { activity.go("challengestage"); return; }
        // The prompt is typed out only on its first presentation and only when motion is enabled.
        JSONObject item = task(); String kind = item.optString("kind"); TextView prompt = activity.text(item.optString("text"), 23, false, false); prompt.setTypeface(activity.youngSerif); prompt.setTextColor(MainActivity.INK); prompt.setPadding(activity.dp(16), activity.dp(14), activity.dp(16), activity.dp(20)); prompt.setBackground(activity.new Paper(MainActivity.PAPER).torn()); activity.body.addView(prompt); if (activity.motion() && !taskState.optBoolean("presented")) activity.typeOut(prompt, item.optString("text"));
        if (kind.equals("image")) {
            RevealImage imageTask = new RevealImage(item);
            // Portrait pictures get a fixed 140dp width, and other pictures span the full width;
            // both are 200dp tall.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(item.optBoolean("portrait") ? activity.dp(140) : -1, activity.dp(200)); params.gravity = Gravity.CENTER_HORIZONTAL; activity.body.addView(imageTask, params); activity.para(activity.body, "Tap a covered tile to uncover it · +1s each");
        }
        // Clue texts 0 to the hint count are shown inclusive, so one clue is visible at first and
        // one more appears per hint, up to three.
        if (kind.equals("clue")) { JSONArray clues = item.optJSONArray("clues"); for (int i = 0; i <= taskState.optInt("clue"); i++) activity.para(activity.panel(activity.body, MainActivity.PAPER), clues.optString(i)); }
        // Image and clue tasks also answer through the option buttons; only order tasks use the
        // order view.
        if (kind.equals("order")) orderView(); else answers();
        if (active()) {
            // Hint and skip share one row equally; hint is disabled once canHint() says the task's
            // hints are used up.
            LinearLayout aids = new LinearLayout(activity); activity.body.addView(aids); Button hint = activity.button("Hint +10s", false, () -> safe(this::hint)); hint.setEnabled(canHint()); hint.setTextSize(17); Button skip = activity.button("Skip +30s", false, () -> safe(() -> complete(true))); skip.setTextSize(17); aids.addView(hint, new LinearLayout.LayoutParams(0, -2, 1)); aids.addView(skip, new LinearLayout.LayoutParams(0, -2, 1));
            // On a presented task the clock resumes and the timer loop starts. Otherwise the clock
            // stays held, the buttons are disabled, and after 445 ms (or 0 ms without motion) the
            // task is marked presented and redrawn.
            if (taskState.optBoolean("presented")) { run.resume(activity.now()); tick(); }
            // The clock stays paused and inputs stay off until the task has been presented.
            else { run.pause(activity.now()); disableInputs(activity.body); activity.schedule(activity.motion() ? 445 : 0, () -> safe(() -> { taskState.put("presented", true); activity.go("challengetask"); })); }
        } else if (run.phase.equals("retry")) { activity.para(activity.body, "Wrong · +5s. Try again."); activity.schedule(2_000, () -> { run.retry(activity.now()); activity.go("challengetask"); }); }
        else if (run.phase.equals("next")) { activity.para(activity.body, taskState.optBoolean("skipped") ? "Skipped · +30s" : "Correct"); button("Next task", true, () -> { run.nextTask(activity.now()); resetTask(); activity.go("challengetask"); }); }
    }
    /**
     * Only Button views are disabled; the walk descends through every nested group.
     */
    void disableInputs(View view) { if (view instanceof Button) view.setEnabled(false); if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) disableInputs(((ViewGroup) view).getChildAt(i)); }

    void answers() {
        // Seeding the shuffle with the run seed and the task id keeps the option order the same
        // across redraws and restores, while a new run gets a new order.
        JSONObject item = task(); List<String> choices = Engine.shuffle(strings(item.optJSONArray("options")), new Engine.Seeded(optionSeed + ":" + item.optString("id"))); Set<String> disabled = new HashSet<>(strings(taskState.optJSONArray("disabled")));
        // The last wrong pick keeps a highlight at full opacity, while other disabled options are
        // dimmed. The tag lets complete() find the correct option's button.
        for (String value : choices) { Button button = activity.button(value, false, () -> safe(() -> answer(value))); button.setTypeface(activity.gelasioBold); button.setTextSize(17); button.setBackground(activity.new Paper(value.equals(taskState.optString("wrong")) ? 0xFFE8A08C : MainActivity.PAPER)); button.setEnabled(active() && !disabled.contains(value)); if (disabled.contains(value) && !value.equals(taskState.optString("wrong"))) button.setAlpha(.4f); button.setTag("trial-answer:" + value); button.setContentDescription(value); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.topMargin = activity.dp(9); activity.body.addView(button, p); }
    }
    void answer(String value) throws Exception {
        // Taps outside the "task" phase are ignored.
        if (!active()) return; JSONObject item = task();
        if (value.equals(item.optString("correct"))) { complete(false); return; }
        // Repeating an already disabled option does nothing. A new wrong pick is disabled, marked
        // as "wrong" for highlighting, charged through run.wrong, saved and redrawn.
        JSONArray disabled = taskState.optJSONArray("disabled"); if (disabled == null) disabled = new JSONArray(); if (strings(disabled).contains(value)) return; disabled.put(value); taskState.put("disabled", disabled).put("wrong", value); run.wrong(activity.now()); activity.fx("wrong"); save(); activity.go("challengetask");
    }
    /**
     * Clue tasks allow two hints, since the clue index goes 0 to 2. Order tasks allow one hint per
     * unlocked position, and every other kind allows one hint.
     */
    boolean canHint() { if (!active()) return false; String kind = task().optString("kind"); return kind.equals("clue") ? taskState.optInt("clue") < 2 : kind.equals("order") ? taskState.optInt("locked") < task().optJSONArray("order").length() : !taskState.optBoolean("hint"); }
    void hint() throws Exception {
        // Order hint example: with the current order C, A, B, correct order A, B, C and 0 locked,
        // A is found at index 1, removed and inserted at 0, giving A, C, B with 1 locked. The
        // search starts at the locked count and ignores case.
        if (!canHint()) return; run.hint(); JSONObject item = task(); String kind = item.optString("kind");
        // Choice hint: walks the options in data order and disables wrong ones until the disabled
        // set holds two. An earlier wrong pick counts toward the two, so after one mistake the
        // hint removes only one more option.
        if (kind.equals("clue")) taskState.put("clue", taskState.optInt("clue") + 1);
        // Order hint: moves the next correct entry into place and locks it.
        else if (kind.equals("order")) { List<String> list = strings(taskState.getJSONArray("order")); int locked = taskState.optInt("locked"); String correct = item.getJSONArray("order").getString(locked); int at = -1; for (int i = locked; i < list.size(); i++) if (list.get(i).equalsIgnoreCase(correct)) { at = i; break; } list.remove(at); list.add(locked, correct); taskState.put("order", new JSONArray(list)).put("locked", locked + 1); }
        // Choice hint: disables wrong options until two are out.
        else { JSONArray disabled = taskState.optJSONArray("disabled"); if (disabled == null) disabled = new JSONArray(); Set<String> dead = new HashSet<>(strings(disabled)); for (String option : strings(item.getJSONArray("options"))) if (!option.equals(item.getString("correct")) && !dead.contains(option) && dead.size() < 2) { disabled.put(option); dead.add(option); } taskState.put("disabled", disabled).put("hint", true); }
        // Every hint kind is saved before the redraw, so a restore keeps the hint's effect.
        save(); activity.go("challengetask");
    }

    void orderView() {
        // Order tasks without years are title puzzles drawn by TitlePieces; the rest below is the
        // draggable list of events.
        if (!task().has("years")) {
            activity.body.addView(new TitlePieces(this), new LinearLayout.LayoutParams(-1, -2)); Button check = activity.button("Check title", true, () -> safe(this::checkOrder)); check.setEnabled(active()); activity.body.addView(check); return;
        }
        // The tag marks the current row container so complete() and the drag listener can find it
        // after a redraw.
        List<String> list = strings(taskState.optJSONArray("order")); int locked = taskState.optInt("locked"); LinearLayout rows = new LinearLayout(activity); rows.setOrientation(LinearLayout.VERTICAL); rows.setTag("trial-order"); activity.body.addView(rows);
        for (int index = 0; index < list.size(); index++) {
            // Rows below the locked count show as already placed, and only the rows from the
            // locked count onward get a grip and a drag listener.
            int item = index; LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(activity.dp(12), activity.dp(8), activity.dp(12), activity.dp(8)); row.setBackground(activity.new Paper(item < locked ? 0xFFA9C29A : MainActivity.PAPER)); TextView text = activity.text(list.get(item), 20, false, false); text.setTypeface(activity.gelasioBold); row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
            if (item >= locked) { MainActivity.GripDots grip = activity.new GripDots(); grip.setBackgroundColor(0xFFB0222A); row.addView(grip, new LinearLayout.LayoutParams(activity.dp(24), activity.dp(35))); row.setOnTouchListener(new View.OnTouchListener() {
                // Per-row gesture state: ended turns the listener off after one finished gesture,
                // until a redraw makes new listeners.
                boolean dragging, ended; float start;
                @Override public boolean onTouch(View view, android.view.MotionEvent event) {
                    if (!active() || ended) return false;
                    // A press records the starting raw Y and claims the gesture so the move and up
                    // events arrive here.
                    if (event.getActionMasked() == android.view.MotionEvent.ACTION_DOWN) { start = event.getRawY(); dragging = false; ended = false; return true; }
                    // While dragging, neighbouring rows shift to preview the drop slot.
                    if (event.getActionMasked() == android.view.MotionEvent.ACTION_MOVE) { if (Math.abs(event.getRawY() - start) > activity.dp(7)) { dragging = true; rows.getParent().requestDisallowInterceptTouchEvent(true); view.setTranslationY(event.getRawY() - start); view.setAlpha(.85f); int target = Math.max(locked, Math.min(list.size() - 1, item + Math.round((event.getRawY() - start) / Math.max(1, view.getHeight() + activity.dp(8))))); for (int i = locked; i < rows.getChildCount(); i++) { if (i == item) continue; rows.getChildAt(i).setTranslationY(i >= target && i < item ? view.getHeight() + activity.dp(8) : i <= target && i > item ? -view.getHeight() - activity.dp(8) : 0); } } return true; }
                    // Events other than move, up and cancel are left unhandled.
                    if (event.getActionMasked() != android.view.MotionEvent.ACTION_UP && event.getActionMasked() != android.view.MotionEvent.ACTION_CANCEL) return false;
                    // The drop slot is the row index plus the drag distance divided by the row
                    // pitch (row height plus 8dp), rounded and kept between the locked count and
                    // the last index. Example: a 40dp row gives a 48dp pitch, so dragging row 1
                    // down 100dp on a four-row list gives 1 + 2 = 3. A cancel or a tap without
                    // dragging keeps the row where it is.
                    ended = true; int target = dragging && event.getActionMasked() == android.view.MotionEvent.ACTION_UP ? Math.max(locked, Math.min(list.size() - 1, item + Math.round((event.getRawY() - start) / Math.max(1, view.getHeight() + activity.dp(8))))) : item;
                    // The list is reordered in place and saved right away, so the new order
                    // survives leaving the screen.
                    if (target != item) { String moved = list.remove(item); list.add(target, moved); safe(() -> { taskState.put("order", new JSONArray(list)); save(); }); }
                    // Returns touch interception to the scrolling parent once the drag is over.
                    if (rows.getParent() != null) rows.getParent().requestDisallowInterceptTouchEvent(false);
                    // The redraw is posted and happens only if the task screen is still showing
                    // this same row container, so a late listener cannot redraw some other screen.
                    activity.root.post(() -> { if (activity.screen.equals("challengetask") && activity.root.findViewWithTag("trial-order") == rows) activity.go("challengetask"); });
                    return true; } });
                row.setContentDescription("Move " + list.get(item)); }
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.topMargin = activity.dp(8); rows.addView(row, p);
        }
        // Check is disabled outside the "task" phase.
        Button check = activity.button("Check", true, () -> safe(this::checkOrder)); check.setEnabled(active()); activity.body.addView(check);
    }
    /**
     * The order matches only when it has the same length and the same entry at every position,
     * ignoring case; a mismatch is charged as a wrong answer and redrawn.
     */
    void checkOrder() throws Exception { if (!active()) return; List<String> mine = strings(taskState.getJSONArray("order")), correct = strings(task().getJSONArray("order")); boolean ok = mine.size() == correct.size(); for (int i = 0; i < mine.size(); i++) ok &= mine.get(i).equalsIgnoreCase(correct.get(i)); if (ok) complete(false); else { run.wrong(activity.now()); activity.fx("wrong"); save(); activity.go("challengetask"); } }

    void complete(boolean skip) throws Exception {
        // For order tasks the review stores the correct order as the array's JSON text.
        if (!active()) return; JSONObject item = task(); review.put(new JSONObject().put("text", item.optString("text")).put("correct", item.optString("kind").equals("order") ? item.optJSONArray("order").toString() : item.optString("correct")).put("source", item.optString("source")).put("skipped", skip));
        boolean orderTask = item.optString("kind").equals("order");
        // The correct option's view is looked up before the run is updated. The timer then shows
        // the adjusted time instead of the live one, and all buttons are disabled while the result
        // is shown.
        View correctAnswer = activity.root.findViewWithTag(orderTask ? "trial-order" : "trial-answer:" + item.optString("correct")); run.finishTask(skip, activity.now()); taskState.put("skipped", skip); disableInputs(activity.body); if (timer != null) timer.setText(Trial.format(run.current().adjusted()));
        // A solved order task has each row turned green, its grip (the second child) removed and
        // its year appended, giving, for example, the earliest event with its year in the top row.
        if (!skip && correctAnswer != null) { correctAnswer.setBackground(activity.new Paper(0xFFA9C29A)); if (orderTask && correctAnswer instanceof LinearLayout) { LinearLayout rows = (LinearLayout) correctAnswer; for (int i = 0; i < rows.getChildCount(); i++) { LinearLayout row = (LinearLayout) rows.getChildAt(i); row.setBackground(activity.new Paper(0xFFA9C29A)); if (row.getChildCount() > 1) row.removeViewAt(1); if (item.has("years")) { TextView year = activity.display("" + item.optJSONArray("years").optInt(i), 18, MainActivity.INK); year.setPadding(activity.dp(8), 0, 0, 0); row.addView(year); } } } correctAnswer.setForeground(new CorrectStamp(orderTask)); }
        // After 650 ms the screen moves to the stage result when the run is in the "stage" phase;
        // otherwise it advances to the next task.
        activity.fx(skip ? "drop" : "correct"); save(); activity.schedule(650, () -> safe(() -> { if (run.phase.equals("stage")) activity.go("challengestage"); else { run.nextTask(activity.now()); resetTask(); activity.go("challengetask"); } }));
    }

    /**
     * Example with the default target of 60,000: an adjusted time of 55,000 with no skips earns
     * the top grade, 90,000 is within twice the target for the middle one, and 130,000 gets
     * "Completed".
     */
    String grade() { long target = stage().optLong("target", 60_000); return run.current().skips == 0 && run.current().adjusted() <= target ? "Editor’s Choice" : run.current().adjusted() <= 2 * target ? "Sharp Work" : "Completed"; }
    void scoreCard(Trial.Score score, String heading) {
        // Shows the stage's adjusted time large, with its breakdown in the lines below.
        LinearLayout card = activity.panel(activity.body, MainActivity.PAPER); card.setBackground(activity.new Paper(MainActivity.PAPER).rays(0x30E2A72E)); card.addView(activity.display(heading, 27, 0xFFB0222A)); TextView total = activity.display(Trial.format(score.adjusted()), 60, 0xFFB0222A); total.setGravity(Gravity.CENTER); card.addView(total);
        // The additions are the penalty part of the adjusted time, and the solved count is set
        // against the current stage's task count.
        activity.para(card, "Active time " + Trial.format(score.active) + " · additions +" + Trial.format(score.penalty())); activity.para(card, score.solved + " / " + run.counts[run.stage] + " solved");
        activity.para(card, score.errors + " mistakes · " + score.hints + " hints · " + score.reveals + " extra tiles · " + score.skips + " skips");
    }
    void stageResult() {
        // A stage record is stored when none exists (0) or when the new adjusted time is lower;
        // the line shown is the better of the two.
        pause(); activity.base("ROUND FILED", () -> activity.go("challengehub")); activity.heading(stage().optString("name")); scoreCard(run.current(), grade()); long adjusted = run.current().adjusted(); String key = "challenge.best." + setId + ".stage." + run.stage; long previous = activity.prefs.getLong(key, 0); if (previous == 0 || adjusted < previous) activity.prefs.edit().putLong(key, adjusted).apply(); activity.para(activity.body, "Your record: " + Trial.format(previous == 0 ? adjusted : Math.min(previous, adjusted))); activity.para(activity.body, "Clock paused. Start the next round when you’re ready.");
        // After nextStage, a "done" phase means the run is finished and goes to the final screen;
        // otherwise the next stage's intro is shown.
        button(run.stage == stages.length() - 1 ? "See final result" : "Start next round", true, () -> { run.nextStage(); save(); activity.go(run.phase.equals("done") ? "challengedone" : "challengeintro"); });
    }
    void done() {
        // Book runs keep a per-set best time but never raise the highest title. The first drawing
        // records the play day and keeps the record it found in the task state, so a redraw
        // compares with the same record.
        pause(); boolean first = !taskState.has("previous"); if (first) activity.recordPlayDay(); activity.base("TRIAL COMPLETE", () -> activity.go("challengehub")); activity.heading(bank ? setName : run.title()); long total = run.total(); String key = "challenge.best." + setId; long previous = first ? activity.prefs.getLong(key, 0) : taskState.optLong("previous"); safe(() -> taskState.put("previous", previous)); boolean personal = previous == 0 || total < previous; if (personal) activity.prefs.edit().putLong(key, total).apply(); if (!bank) activity.prefs.edit().putInt("challenge.highestTitle", Math.max(activity.prefs.getInt("challenge.highestTitle", 0), run.level())).apply();
        // The headline is the run's total time from run.total().
        LinearLayout hero = activity.panel(activity.body, MainActivity.PAPER); hero.setBackground(activity.new Paper(MainActivity.PAPER).rays(0x40E2A72E)); TextView time = activity.display(Trial.format(total), 62, 0xFFB0222A); time.setGravity(Gravity.CENTER); hero.addView(time); activity.para(hero, "TOTAL ADJUSTED TIME");
        // Sums solved tasks and task counts over all stages for the overall "solved" line.
        int solved = 0, counted = 0; for (int i = 0; i < run.scores.length; i++) { solved += run.scores[i].solved; counted += run.counts[i]; }
        // With a previous record, the difference is shown as an improvement when the run was
        // faster, or as the gap from the record otherwise.
        activity.para(hero, solved + " / " + counted + " solved"); activity.para(hero, "Personal best: " + Trial.format(previous == 0 ? total : Math.min(previous, total))); if (personal) hero.addView(activity.stampLabel("Personal best", 0xFFB0222A, 21)); if (previous > 0) activity.para(hero, (total < previous ? "Improved by " : "From your record: ") + Trial.format(Math.abs(total - previous)));
        // The clean-run labels are given only when nothing was skipped; the stamp needs no errors
        // and no hints as well.
        if (run.skips() == 0) { if (run.errors() == 0) activity.para(hero, "Clean Manuscript"); if (run.hints() == 0) activity.para(hero, "No Editor Needed"); if (run.errors() == 0 && run.hints() == 0) hero.addView(activity.stampLabel("Perfect Run", 0xFFB0222A, 21)); }
        // One row per stage shows active time plus penalty equals adjusted time.
        for (int i = 0; i < run.scores.length; i++) { Trial.Score score = run.scores[i]; LinearLayout row = activity.panel(activity.body, MainActivity.PAPER); row.addView(activity.display(stages.optJSONObject(i).optString("name"), 22, MainActivity.INK)); activity.para(row, Trial.format(score.active) + " + " + Trial.format(score.penalty()) + " = " + Trial.format(score.adjusted())); }
        // The closing save() stores the "previous" value kept in taskState, so a redraw after a
        // restore still compares with the same record.
        button("Review answers", false, () -> activity.go("challengereview")); button("Share result", false, () -> activity.startActivity(Intent.createChooser(ResultShare.intent(activity, ResultShare.trial(this)), "Share REH Challenge result"))); button("Back to challenges", true, () -> activity.go("challengehub")); save();
    }
    /**
     * Each review entry gets a button that opens its source address through an ACTION_VIEW intent.
     */
    void reviewPage() { activity.base("YOUR ANSWERS", () -> activity.go("challengedone")); for (int index = 0; index < review.length(); index++) { JSONObject item = review.optJSONObject(index); LinearLayout card = activity.panel(activity.body, MainActivity.PAPER); activity.para(card, item.optString("text")); activity.para(card, (item.optBoolean("skipped") ? "Skipped · " : "") + item.optString("correct")); card.addView(activity.button("Source", false, () -> activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.optString("source")))))); } button("Back to result", true, () -> activity.go("challengedone")); }
    /**
     * Backing out of the dialog or choosing to keep playing resumes the clock and redraws the
     * task. Leaving needs no extra save, because pause() has already saved.
     */
    void leave() { pause(); new AlertDialog.Builder(activity).setTitle("Leave this trial?").setMessage("Your progress is saved on this device.").setNegativeButton("Keep playing", (dialog, which) -> { run.resume(activity.now()); activity.go("challengetask"); }).setPositiveButton("Save and leave", (dialog, which) -> activity.go("challengehub")).setOnCancelListener(dialog -> { run.resume(activity.now()); activity.go("challengetask"); }).show(); }
    /**
     * Updates the timer every 50 ms only while the activity is resumed, the run is in the "task"
     * phase and the task screen is showing; pause() stops the loop by clearing the handler.
     */
    void tick() { if (activity.resumed && active() && activity.screen.equals("challengetask")) { timer.setText(Trial.format(run.live(activity.now()))); activity.schedule(50, this::tick); } }
    /**
     * save() can resume the clock when the task screen is showing a presented task, so the run is
     * paused again afterwards; leaving the screen must end with the clock stopped. Pending
     * scheduled actions are dropped too, so none starts the clock again behind the leave dialog or
     * while the app is away; the next drawing of the screen schedules them anew.
     */
    void pause() { activity.handler.removeCallbacksAndMessages(null); if (run != null) run.pause(activity.now()); save(); if (run != null) run.pause(activity.now()); }
    /**
     * Does nothing without a run.
     */
    void save() {
        if (run == null) return; safe(() -> {
            // The run is paused first so the written active times are settled; each stage's
            // counters go into stats in stage order.
            run.pause(activity.now()); JSONArray stats = new JSONArray(); for (Trial.Score score : run.scores) stats.put(new JSONObject().put("active", score.active).put("errors", score.errors).put("hints", score.hints).put("reveals", score.reveals).put("skips", score.skips).put("solved", score.solved));
            // The built stages are stored whole, so a restored run shows the same items without
            // drawing from the decks again.
            JSONObject session = new JSONObject().put("id", setId).put("optionSeed", optionSeed).put("name", setName).put("bank", bank).put("stages", stages).put("stage", run.stage).put("index", run.index).put("phase", run.phase).put("stats", stats).put("task", taskState).put("review", review);
            // The clock is resumed only on a presented task screen while the activity is resumed,
            // which is the case that pause() pauses again.
            activity.prefs.edit().putString("challenge.session", session.toString()).apply(); if (activity.resumed && activity.screen.equals("challengetask") && taskState.optBoolean("presented")) run.resume(activity.now());
        });
    }
    void restore() {
        // No saved session leaves run null, and the hub then offers no resume button.
        String saved = activity.prefs.getString("challenge.session", null); if (saved == null) return;
        // Task counts are rebuilt from the stored stages, and stats are copied onto the new run's
        // scores by index. A session without "optionSeed" falls back to the set id.
        try { JSONObject session = new JSONObject(saved); setId = session.getString("id"); setName = session.getString("name"); optionSeed = session.optString("optionSeed", setId); bank = session.getBoolean("bank"); stages = session.getJSONArray("stages"); int[] counts = new int[stages.length()]; for (int i = 0; i < counts.length; i++) counts[i] = stages.getJSONObject(i).getJSONArray("items").length(); run = new Trial.Run(counts); run.stage = session.getInt("stage"); run.index = session.getInt("index"); run.phase = session.getString("phase"); taskState = session.getJSONObject("task"); review = session.getJSONArray("review"); JSONArray stats = session.getJSONArray("stats"); for (int i = 0; i < stats.length(); i++) { JSONObject source = stats.getJSONObject(i); Trial.Score score = run.scores[i]; score.active = source.getLong("active"); score.errors = source.getInt("errors"); score.hints = source.getInt("hints"); score.reveals = source.getInt("reveals"); score.skips = source.getInt("skips"); score.solved = source.getInt("solved"); } }
        catch (Exception ignored) { run = null; }
    }

    /**
     * Draws a green stamp reading "CORRECT" over the correct answer's view. When motion is enabled
     * it shrinks from 1.2 to 1.0 scale over 220 ms and keeps invalidating itself until the
     * animation ends.
     */
    class CorrectStamp extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); final boolean below; final long started = SystemClock.uptimeMillis();
        CorrectStamp(boolean below) { this.below = below; }
        /**
         * The stamp sits 12dp in from the right edge, tilted 7 degrees. For order tasks it rests
         * near the bottom; otherwise it is vertically centred. Its width is 124dp or the bounds
         * minus 22dp, whichever is smaller.
         */
        @Override public void draw(Canvas canvas) { android.graphics.Rect bounds = getBounds(); float width = Math.min(activity.dp(124), bounds.width() - activity.dp(22)), height = activity.dp(30), x = bounds.right - width / 2 - activity.dp(12), y = below ? bounds.bottom - activity.dp(26) : bounds.exactCenterY(); float p = Math.min(1, (SystemClock.uptimeMillis() - started) / 220f); canvas.save(); canvas.rotate(-7, x, y); if (activity.motion()) { float scale = 1.20f - .20f * p; canvas.scale(scale, scale, x, y); } RectF frame = new RectF(x - width / 2, y - height / 2, x + width / 2, y + height / 2); paint.setStyle(Paint.Style.FILL); paint.setColor(0xEEDCE8C9); canvas.drawRoundRect(frame, activity.dp(2), activity.dp(2), paint); paint.setColor(0xFF285B38); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(activity.dp(2)); canvas.drawRoundRect(frame, activity.dp(2), activity.dp(2), paint); paint.setStrokeWidth(activity.dp(.7f)); frame.inset(activity.dp(3), activity.dp(3)); canvas.drawRoundRect(frame, activity.dp(1), activity.dp(1), paint); paint.setStyle(Paint.Style.FILL); paint.setTypeface(activity.anton); paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(activity.dp(21)); Paint.FontMetrics metrics = paint.getFontMetrics(); canvas.drawText("CORRECT", x, y - (metrics.ascent + metrics.descent) / 2, paint); canvas.restore(); if (activity.motion() && p < 1) invalidateSelf(); }
        /**
         * Alpha and colour filters are ignored, and the stamp always reports itself as
         * translucent.
         */
        @Override public void setAlpha(int alpha) {} @Override public void setColorFilter(android.graphics.ColorFilter filter) {} @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /**
     * Draws a category's artwork from the "categoryArt" data as filled and stroked vector shapes.
     */
    class CategoryIcon extends View {
        final JSONArray shapes; final List<Path> paths = new ArrayList<>(); final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * Each shape's "d" text is parsed once here, for example "M 0 0 L 10 0 Z"; parse() reads
         * space-separated tokens and throws on any token it does not recognise.
         */
        CategoryIcon(String category) { super(activity); shapes = data.optJSONObject("categoryArt").optJSONArray(category); for (int i = 0; i < shapes.length(); i++) paths.add(parse(shapes.optJSONObject(i).optString("d"))); setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); }
        // Parses a space-separated subset of SVG path commands (M, L, Q, C, Z).
        Path parse(String text) { Path path = new Path(); String[] parts = text.split(" +"); for (int i = 0; i < parts.length; ) { String command = parts[i++]; switch (command) { case "M": path.moveTo(Float.parseFloat(parts[i++]), Float.parseFloat(parts[i++])); break; case "L": path.lineTo(Float.parseFloat(parts[i++]), Float.parseFloat(parts[i++])); break; case "Q": path.quadTo(Float.parseFloat(parts[i++]), Float.parseFloat(parts[i++]), Float.parseFloat(parts[i++]), Float.parseFloat(parts[i++])); break; case "C": path.cubicTo(Float.parseFloat(parts[i++]), Float.parseFloat(parts[i++]), Float.parseFloat(parts[i++]), Float.parseFloat(parts[i++]), Float.parseFloat(parts[i++]), Float.parseFloat(parts[i++])); break; case "Z": path.close(); break; default: throw new IllegalArgumentException(command); } } return path; }
        /**
         * The artwork is laid out in a 96 by 82 box, scaled evenly to fit and centred. A 192 by 82
         * view gives scale 1 and a 48-unit left offset. A fill of "none" is skipped, and the
         * stroke width defaults to 2.
         */
        @Override protected void onDraw(Canvas canvas) { float scale = Math.min(getWidth() / 96f, getHeight() / 82f); canvas.save(); canvas.translate((getWidth() - 96 * scale) / 2, (getHeight() - 82 * scale) / 2); canvas.scale(scale, scale); paint.setStrokeJoin(Paint.Join.ROUND); paint.setStrokeCap(Paint.Cap.ROUND); for (int i = 0; i < shapes.length(); i++) { JSONObject source = shapes.optJSONObject(i); String fill = source.optString("fill"); if (!fill.equals("none")) { paint.setColor(Color.parseColor(fill)); paint.setStyle(Paint.Style.FILL); canvas.drawPath(paths.get(i), paint); } if (source.has("stroke")) { paint.setColor(Color.parseColor(source.optString("stroke"))); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth((float) source.optDouble("width", 2)); canvas.drawPath(paths.get(i), paint); } } canvas.restore(); }
    }

    /**
     * Shows a picture puzzle image under a grid of covered tiles; the tiles shown come from the
     * "revealed" bitmask in taskState.
     */
    class RevealImage extends View {
        final Bitmap image; JSONObject item; Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * The image is decoded from the asset path in the item, and any failure is rethrown as
         * unchecked.
         */
        RevealImage(JSONObject item) { super(activity); this.item = item; try (InputStream input = activity.getAssets().open(item.getString("image"))) { image = BitmapFactory.decodeStream(input); } catch (Exception error) { throw new IllegalStateException(error); } setContentDescription("Picture puzzle. Tap covered tiles to reveal."); }
        /**
         * The image is scaled to cover the view and centred, so its overflow is cropped. Bit n
         * stands for the tile in column n % grid and row n / grid, and each covered tile is filled
         * dark with a gold outline.
         */
        @Override protected void onDraw(Canvas canvas) { super.onDraw(canvas); float width = getWidth(), height = getHeight(), scale = Math.max(width / image.getWidth(), height / image.getHeight()); canvas.drawBitmap(image, null, new RectF((width - image.getWidth() * scale) / 2, (height - image.getHeight() * scale) / 2, (width + image.getWidth() * scale) / 2, (height + image.getHeight() * scale) / 2), paint); int revealed = taskState.optInt("revealed"), grid = item.optInt("grid", 4); for (int cell = 0; cell < grid * grid; cell++) if ((revealed & (1 << cell)) == 0) { paint.setColor(0xFF231A14); canvas.drawRect(cell % grid * width / grid, cell / grid * height / grid, (cell % grid + 1) * width / grid, (cell / grid + 1) * height / grid, paint); paint.setColor(MainActivity.GOLD); paint.setStyle(Paint.Style.STROKE); canvas.drawRect(cell % grid * width / grid, cell / grid * height / grid, (cell % grid + 1) * width / grid, (cell / grid + 1) * height / grid, paint); paint.setStyle(Paint.Style.FILL); } }
        /**
         * A tap is handled on release while the task is active and mapped to a clamped tile. For
         * example, x 250 in a 400-wide view with grid 4 gives column 2. Only a covered tile costs
         * a reveal; it is added to the mask, saved and redrawn.
         */
        @Override public boolean onTouchEvent(android.view.MotionEvent event) { if (event.getAction() == android.view.MotionEvent.ACTION_UP && active()) { int grid = item.optInt("grid", 4); int c = Math.max(0, Math.min(grid - 1, (int) (event.getX() * grid / getWidth()))); int r = Math.max(0, Math.min(grid - 1, (int) (event.getY() * grid / getHeight()))); int bit = 1 << (r * grid + c), revealed = taskState.optInt("revealed"); if ((revealed & bit) == 0) safe(() -> { run.reveal(); taskState.put("revealed", revealed | bit); activity.fx("paper"); save(); invalidate(); }); performClick(); } return true; }
        /**
         * Overridden so the click raised from a touch also reaches accessibility services.
         */
        @Override public boolean performClick() { super.performClick(); return true; }
    }
}
