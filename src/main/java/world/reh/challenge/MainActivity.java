/*
 * Runs every screen of the quiz app inside one activity. go() stores the screen name, cancels
 * pending handler callbacks and redraws the window through base() and the builder for that screen.
 * The daily and streak quizzes share the Quiz state, and the timeline game keeps its own Timeline
 * state. Both kinds of game end in finish(), which keeps a best score for the non-daily modes,
 * records the UTC play day and opens result(). Challenge screens and update checks are handed to
 * ChallengeUI and Updates, which receive the lifecycle calls. The inner Drawable and View classes
 * paint the backgrounds, paper panels and icons.
 */
package world.reh.challenge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Colours are ARGB ints with a full alpha byte; INK on PAPER or GOLD is the usual
     * text-on-panel pairing, and SKY fills everything behind.
     */
    static final int PAPER = 0xFFEFE4CB, INK = 0xFF2A1E17, GOLD = 0xFFE2A72E, SKY = 0xFF50626F;
    SharedPreferences prefs;
    LinearLayout root, body;
    ScrollView scroll;
    /**
     * screen holds a name go() handles ("menu" after any unknown one); mode is "daily", "streak"
     * or "timeline", set by startQuiz or startTimeline and read by title(), answerQuiz() and
     * finish().
     */
    String screen = "menu", mode = "";
    boolean resumed;
    /**
     * Unseeded, so streak and timeline games differ on each play, unlike the daily game, which
     * uses Engine.Seeded.
     */
    final Random random = new Random();
    Typeface anton, typewriter, gelasio, gelasioBold, youngSerif;
    AlertDialog nicknameDialog;
    final Quiz quiz = new Quiz();
    final Timeline timeline = new Timeline();
    /**
     * Runs schedule()'s actions; go() drops the pending ones, so nothing from a screen that has
     * been left fires on the next one.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by every base() call; onBackPressed runs it, and when it is null the system's default
     * back handling applies.
     */
    Runnable back;
    ChallengeUI challenge;
    Updates updates;

    /** A quiz mode's game: its questions and the answer it is on. */
    static final class Quiz { int score, total, index; String day = ""; long elapsed, started; List<JSONObject> questions = new ArrayList<>(); }
    /** The timeline game: the shuffled events, those placed so far in year order, and the placing clock. */
    static final class Timeline { int score; String reason = ""; long deadline; List<JSONObject> deck = new ArrayList<>(), placed = new ArrayList<>(); }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Holds the keys "nickname", "updates", "playDays" and "<mode>.best" used below.
        prefs = getSharedPreferences("reh-native", 0);
        anton = font("anton"); typewriter = font("typewriter"); gelasio = font("gelasio"); gelasioBold = font("gelasio-bold"); youngSerif = font("young-serif");
        // root is refilled by each base() call with the title bar, the scrolling body and any
        // bottom() buttons, while the Sky background stays.
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackground(new Sky()); setContentView(root);
        // Both must exist before the onNewIntent call below, which can reach updates.check.
        challenge = new ChallengeUI(this); updates = new Updates(this);
        // Only on a fresh start; when a saved state is present the launching intent is not
        // replayed, so an update check it asked for does not run a second time.
        if (state == null) onNewIntent(getIntent());
    }
    // The update notification opens the app with "openUpdates", which asks for an explicit check.
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); if (intent.getBooleanExtra("openUpdates", false)) updates.check(true); }
    /**
     * Reads the asset in 8 KB chunks until read returns -1, then decodes the whole of it as UTF-8;
     * the stream closes even when reading fails, and IOException goes to the caller.
     */
    String readAsset(String name) throws IOException { try (InputStream in = getAssets().open(name)) { ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] b = new byte[8192]; for (int n; (n = in.read(b)) != -1; ) out.write(b, 0, n); return out.toString("UTF-8"); } }
    Typeface font(String name) { return Typeface.createFromAsset(getAssets(), "fonts/" + name + ".ttf"); }
    // The screen is drawn again on every resume, so a rebuilt activity opens where the last one was.
    @Override protected void onResume() { super.onResume(); resumed = true; go(screen); updates.resume(); }
    /**
     * The challenge and the update checker are paused before the superclass call.
     */
    @Override protected void onPause() { resumed = false; challenge.pause(); updates.pause(); super.onPause(); }
    @Override protected void onDestroy() { updates.close(); super.onDestroy(); }
    @Override public void onBackPressed() { if (back != null) back.run(); else super.onBackPressed(); }

    /**
     * held is taken before screen is overwritten, because it is about the screen being left.
     * Clearing the handler stops pending countdown ticks and typeOut steps. An unknown name falls
     * to default and is replaced with "menu".
     */
    void go(String next) {
        // Updates holds its prompt back while a quiz or the timeline is on screen and offers it on leaving.
        boolean held = screen.equals("quiz") || screen.equals("timeline");
        screen = next; handler.removeCallbacksAndMessages(null);
        switch (next) {
            case "challengehub": challenge.hub(); break;
            case "challengebook": challenge.book(); break;
            case "challengeintro": challenge.intro(); break;
            case "challengetask": challenge.taskScreen(); break;
            case "challengestage": challenge.stageResult(); break;
            case "challengedone": challenge.done(); break;
            case "challengereview": challenge.reviewPage(); break;
            case "quiz": quizScreen(); break;
            case "timeline": timelineScreen(); break;
            case "result": result(); break;
            default: screen = "menu"; menu();
        }
        // Moving from one question to the next (quiz to quiz) or between timeline placements keeps
        // the prompt held; it is offered only when the game screen is actually left.
        if (held && !screen.equals("quiz") && !screen.equals("timeline")) updates.maybePrompt();
    }

    void menu() {
        base("REH CHALLENGE", null); heading("How well do you know Robert E. Howard?");
        challenge.card("Challenge Yourself", "The Cross Plains Trial and the Trivia Book", "challenge", () -> go("challengehub"));
        challenge.card("Daily Challenge", "Ten questions, the same for everyone on this UTC day", "daily", () -> startQuiz("daily"));
        challenge.card("Streak", "How many in a row? The first wrong answer ends it.", "streak", () -> startQuiz("streak"));
        challenge.card("Timeline", "Place each event in the row, earliest first", "timeline", this::startTimeline);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the label shows the stored nickname, and
        // saving one redraws the menu through go("menu").
        String name = prefs.getString("nickname", ""); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.topMargin = dp(10); body.addView(button(name.isEmpty() ? "Set a nickname" : "Nickname: " + name, false, this::nickname), p);
        // The opt-in is shared with UpdateMessaging; from API 33 notices also need the permission.
        Switch notices = new Switch(this); notices.setText("Update notices"); notices.setTypeface(gelasio); notices.setTextColor(PAPER); notices.setChecked(prefs.getBoolean("updates", false)); notices.setPadding(0, dp(14), 0, dp(6)); body.addView(notices);
        // The listener is attached after setChecked, so showing the stored state does not
        // subscribe or unsubscribe again.
        notices.setOnCheckedChangeListener((view, on) -> { prefs.edit().putBoolean("updates", on).apply();
            if (on) FirebaseMessaging.getInstance().subscribeToTopic("reh-challenge-updates"); else FirebaseMessaging.getInstance().unsubscribeFromTopic("reh-challenge-updates");
            // The permission is requested only when switching on, with request code 1.
            if (on && Build.VERSION.SDK_INT >= 33) requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 1); });
        body.addView(button("Check for updates", false, () -> updates.check(true)));
    }

    // The nickname signs shared results; an empty one leaves them unsigned.
    void nickname() {
        EditText field = new EditText(this); field.setText(prefs.getString("nickname", "")); field.setSingleLine(); field.setContentDescription("Nickname");
        // The saved name is trimmed, so one made only of spaces is stored empty. The dismiss
        // listener fires after Save or Cancel, so an update prompt held by the open dialog can
        // appear then.
        nicknameDialog = new AlertDialog.Builder(this).setTitle("Your nickname").setMessage("Shown on the results you share. Leave it empty to share unsigned.").setView(field)
            .setPositiveButton("Save", (dialog, which) -> { prefs.edit().putString("nickname", field.getText().toString().trim()).apply(); go("menu"); }).setNegativeButton("Cancel", null)
            .setOnDismissListener(dialog -> updates.maybePrompt()).show();
    }

    // The day's ten questions are the same for everyone: the shuffle is seeded by the UTC date.
    List<JSONObject> daily(String day) { return Engine.shuffle(challenge.objects(challenge.data.optJSONArray("questions")), new Engine.Seeded(day)).subList(0, 10); }
    /**
     * quiz.day is set in both modes because quizScreen seeds the option order with it.
     */
    void startQuiz(String name) {
        mode = name; quiz.day = today(); quiz.score = quiz.index = 0; quiz.started = now();
        // The daily game takes the first ten of the date-seeded shuffle, so the pool must hold at
        // least ten questions. The streak game uses the whole pool in a fresh order, and total is
        // its size.
        quiz.questions = name.equals("daily") ? daily(quiz.day) : Engine.shuffle(challenge.objects(challenge.data.optJSONArray("questions")), random); quiz.total = quiz.questions.size(); go("quiz");
    }
    void quizScreen() {
        // Going back to the menu drops the game without finish(), so no best score or play day is
        // recorded.
        JSONObject item = quiz.questions.get(quiz.index); base(title().toUpperCase(Locale.ROOT), () -> go("menu"));
        // The daily game shows its position, for example "question 3 / 10" when index is 2; the
        // streak game shows its running score instead.
        para(body, mode.equals("daily") ? quiz.day + " · question " + (quiz.index + 1) + " / " + quiz.total : quiz.score + " in a row");
        para(panel(body, PAPER), item.optString("text"));
        // Options are ordered by a seed of "day:id", so one question shows the same order to
        // everyone that UTC day and again on every redraw, in either mode.
        for (String option : Engine.shuffle(challenge.strings(item.optJSONArray("options")), new Engine.Seeded(quiz.day + ":" + item.optString("id")))) { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.topMargin = dp(9); body.addView(button(option, false, () -> answerQuiz(item, option)), p); }
    }
    // The daily game takes one answer for each of its ten questions; the streak ends on the first wrong one.
    void answerQuiz(JSONObject item, String option) {
        // An answer is right only when its text equals the item's "correct" string exactly.
        boolean right = option.equals(item.optString("correct")); fx(right ? "correct" : "wrong"); if (right) quiz.score++; quiz.index++;
        // Play continues while questions remain and the answer was right or the game is daily. A
        // streak wrong at index 3 ends with the score it had; a daily wrong answer moves on;
        // either game ends once index reaches total.
        if (quiz.index < quiz.total && (right || mode.equals("daily"))) { go("quiz"); return; }
        quiz.elapsed = now() - quiz.started; finish(quiz.score);
    }
    /**
     * Only streak and timeline keep a best ("streak.best", "timeline.best"), and it only ever
     * rises because of Math.max; the daily game records nothing but the play day.
     */
    void finish(int score) { if (!mode.equals("daily")) prefs.edit().putInt(mode + ".best", Math.max(score, prefs.getInt(mode + ".best", 0))).apply(); recordPlayDay(); go("result"); }

    static final long PLACING = 20_000;
    // The first event is laid down for free; each one after it has PLACING ms to find its place.
    void startTimeline() {
        // The whole pool is shuffled, and the next event to place is always
        // deck.get(placed.size()), so placed holds the first placed.size() deck events sorted by
        // year.
        mode = "timeline"; timeline.score = 0; timeline.reason = ""; timeline.deck = Engine.shuffle(challenge.objects(challenge.data.optJSONArray("timelinePool")), random);
        // The one-element subList is copied into a new ArrayList so later placed.add calls do not
        // write through to the deck; an empty pool would fail here.
        timeline.placed = new ArrayList<>(timeline.deck.subList(0, 1)); timeline.deadline = now() + PLACING; go("timeline");
    }
    void timelineScreen() {
        base("TIMELINE", () -> go("menu")); para(body, timeline.score + " in a row · tap where the event belongs, earliest first");
        TextView clock = display("", 34, GOLD); clock.setGravity(Gravity.END); body.addView(clock);
        // The event to place is the deck entry right after the ones already placed.
        para(panel(body, GOLD), timeline.deck.get(timeline.placed.size()).optString("label"));
        // With n events placed there are n + 1 slots: slot k sits before placed[k], and slot n
        // after the last. at is a per-iteration copy for the lambda.
        for (int slot = 0; slot <= timeline.placed.size(); slot++) {
            int at = slot; body.addView(button("Place here", false, () -> place(at)));
            if (slot < timeline.placed.size()) { JSONObject event = timeline.placed.get(slot); para(panel(body, PAPER), event.optInt("year") + " · " + event.optString("label")); }
        }
        countdown(clock);
    }
    /**
     * Shows the remaining time rounded up to whole seconds: 20000 ms becomes 20999, shown as
     * "0:20", and 1 ms shows "0:01". The next tick comes after at most one second, or after
     * exactly the time left, so the timeout is checked as the deadline passes. go() cancels a
     * pending tick.
     */
    void countdown(TextView clock) { long left = timeline.deadline - now(); if (left <= 0) { endTimeline("timeout"); return; } clock.setText(time(left + 999)); schedule(Math.min(1000, left), () -> countdown(clock)); }
    void place(int slot) {
        // Works on the live placed list, so a correct placement is inserted in place.
        List<JSONObject> placed = timeline.placed; JSONObject event = timeline.deck.get(placed.size()); int year = event.optInt("year");
        // Wrong if the left neighbour is later or the right one earlier; equal years fit on either
        // side. With 1925 and 1932 placed, 1928 fits only in slot 1: slot 2 fails because 1932 >
        // 1928.
        if ((slot > 0 && placed.get(slot - 1).optInt("year") > year) || (slot < placed.size() && year > placed.get(slot).optInt("year"))) { fx("wrong"); endTimeline("wrong"); return; }
        // Each correct placement gives a full PLACING window again for the next event.
        fx("drop"); placed.add(slot, event); timeline.score++; timeline.deadline = now() + PLACING;
        // Redrawing starts a new countdown for the next event; once the deck is used up the game
        // ends as complete.
        if (placed.size() == timeline.deck.size()) endTimeline("complete"); else go("timeline");
    }
    /**
     * The score counts placements made by the player; the first event, laid down for free, is not
     * included.
     */
    void endTimeline(String reason) { timeline.reason = reason; finish(timeline.score); }

    // The result shows what a share carries.
    void result() {
        // The share button below calls ResultShare.game again, so the shared data is built at tap
        // time.
        ResultShare.Data result = ResultShare.game(this); base(title().toUpperCase(Locale.ROOT), () -> go("menu"));
        TextView value = display(result.value, 62, GOLD); value.setGravity(Gravity.CENTER); body.addView(value);
        // Empty caption, detail or award lines are left out rather than shown as blank paragraphs.
        for (String line : new String[]{result.caption, result.detail, result.award}) if (!line.isEmpty()) para(body, line);
        bottom("Share result", false, () -> startActivity(Intent.createChooser(ResultShare.intent(this, ResultShare.game(this)), "Share REH Challenge result")));
        bottom("Back to the menu", true, () -> go("menu"));
    }

    /**
     * Clears the window to a title bar, a scrolling body and room for bottom() buttons below it. A
     * null back leaves the bar without a back button and lets the system back key close the app.
     */
    void base(String title, Runnable back) {
        // Clearing root removes the previous screen's bottom buttons too, so each builder adds its
        // own again.
        this.back = back; root.removeAllViews();
        LinearLayout bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setPadding(dp(8), dp(6), dp(8), dp(6)); bar.setBackgroundColor(INK); root.addView(bar);
        if (back != null) bar.addView(button("‹ Back", false, back));
        TextView name = display(title, 22, GOLD); name.setPadding(dp(10), 0, 0, 0); bar.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
        // Height 0 with weight 1 lets the scroll view take whatever space the bar and bottom
        // buttons leave.
        scroll = new ScrollView(this); body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(dp(16), dp(12), dp(16), dp(16)); scroll.addView(body); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    }
    void heading(String text) { body.addView(display(text, 34, PAPER)); }
    // Text on the body is light; inside a panel it is ink.
    void para(LinearLayout parent, String text) { TextView view = text(text, 17, false, false); if (parent == body) view.setTextColor(PAPER); view.setPadding(0, dp(4), 0, dp(4)); parent.addView(view); }
    TextView display(String text, float size, int color) { TextView view = new TextView(this); view.setText(text); view.setTypeface(anton); view.setTextSize(size); view.setTextColor(color); return view; }
    TextView text(String text, float size, boolean bold, boolean center) { TextView view = new TextView(this); view.setText(text); view.setTypeface(bold ? gelasioBold : gelasio); view.setTextSize(size); view.setTextColor(INK); if (center) view.setGravity(Gravity.CENTER); return view; }
    LinearLayout panel(LinearLayout parent, int color) {
        // The panel is added to parent here, with a 10 dp top margin, and returned so text can go
        // inside it.
        LinearLayout panel = new LinearLayout(this); panel.setOrientation(LinearLayout.VERTICAL); panel.setBackground(new Paper(color)); panel.setPadding(dp(14), dp(12), dp(14), dp(12));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.topMargin = dp(10); parent.addView(panel, p); return panel;
    }
    /**
     * All caps is turned off so the label stays exactly as given, which the tests' exact-text taps
     * rely on.
     */
    Button button(String label, boolean gold, Runnable action) { Button button = new Button(this); button.setText(label); button.setAllCaps(false); button.setTypeface(anton); button.setTextSize(19); button.setTextColor(INK); button.setBackground(new Paper(gold ? GOLD : PAPER)); button.setOnClickListener(view -> action.run()); return button; }
    /**
     * Added to root after the scroll view, so these buttons sit below the body and do not scroll
     * with it.
     */
    void bottom(String label, boolean gold, Runnable action) { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.setMargins(dp(16), dp(4), dp(16), dp(6)); root.addView(button(label, gold, action), p); }
    /**
     * Upper-cased text with a 2 dp frame, tilted 7 degrees anticlockwise and centred; its layout
     * params are set here, so the caller adds it without its own.
     */
    TextView stampLabel(String text, int color, float size) { TextView stamp = display(text.toUpperCase(Locale.ROOT), size, color); GradientDrawable frame = new GradientDrawable(); frame.setStroke(dp(2), color); frame.setCornerRadius(dp(2)); stamp.setBackground(frame); stamp.setPadding(dp(10), dp(2), dp(10), dp(2)); stamp.setRotation(-7); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, -2); p.gravity = Gravity.CENTER_HORIZONTAL; p.topMargin = dp(8); stamp.setLayoutParams(p); return stamp; }

    /**
     * Converts density-independent pixels to whole pixels, rounding to the nearest.
     */
    int dp(float value) { return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics())); }
    /**
     * elapsedRealtime counts from boot, including sleep, and does not move when the wall clock is
     * changed, so deadlines and quiz times are not thrown off by clock changes.
     */
    long now() { return SystemClock.elapsedRealtime(); }
    // Follows the system's animator scale, so "remove animations" also stops the typing and stamps.
    boolean motion() { return Settings.Global.getFloat(getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1) > 0; }
    void schedule(long ms, Runnable action) { handler.postDelayed(action, ms); }
    // Types the text out over 400 ms.
    void typeOut(TextView view, String text) { for (int i = 0; i <= text.length(); i++) { int n = i; schedule(i * 400L / Math.max(1, text.length()), () -> view.setText(text.substring(0, n))); } }
    // Effects are felt, not heard: a wrong answer gives the long buzz, everything else a tap.
    void fx(String name) { root.performHapticFeedback(name.equals("wrong") ? HapticFeedbackConstants.LONG_PRESS : HapticFeedbackConstants.VIRTUAL_KEY); }
    /**
     * ISO form, year-month-day, at UTC; it seeds the daily game and names the play day.
     */
    static String today() { return LocalDate.now(ZoneOffset.UTC).toString(); }
    // Every UTC day with a finished game is kept in "playDays".
    void recordPlayDay() { Set<String> days = new HashSet<>(prefs.getStringSet("playDays", new HashSet<>())); days.add(today()); prefs.edit().putStringSet("playDays", days).apply(); }
    /**
     * Any mode other than daily or timeline is titled Streak.
     */
    String title() { return mode.equals("daily") ? "Daily Challenge" : mode.equals("timeline") ? "Timeline" : "Streak"; }
    /**
     * Minutes, then seconds padded to two digits: 83000 ms gives "1:23".
     */
    String time(long ms) { return String.format(Locale.ROOT, "%d:%02d", ms / 60_000, ms / 1000 % 60); }

    /**
     * Placeholder paper: one solid sheet of the colour, its lower edge torn into teeth with torn(),
     * and a gold burst of rays over it with rays(argb).
     */
    class Paper extends Drawable {
        /**
         * rays stays 0 until rays(argb) is called, and 0 means no burst is drawn.
         */
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); final int color; boolean torn; int rays;
        Paper(int color) { this.color = color; }
        Paper torn() { torn = true; return this; }
        Paper rays(int argb) { rays = argb; return this; }
        @Override public void draw(Canvas canvas) {
            Rect r = getBounds(); Path sheet = new Path(); sheet.moveTo(r.left, r.top); sheet.lineTo(r.right, r.top);
            // The right side stops one tooth up, then the edge steps left by one tooth at a time;
            // each point is half a tooth further left, dropping to the bottom or rising a tooth by
            // the parity of x / tooth, and is clamped at the left edge.
            if (torn) { float tooth = dp(8); sheet.lineTo(r.right, r.bottom - tooth); for (float x = r.right; x > r.left; x -= tooth) sheet.lineTo(Math.max(r.left, x - tooth / 2), (x / tooth) % 2 < 1 ? r.bottom : r.bottom - tooth); }
            else sheet.lineTo(r.right, r.bottom);
            sheet.lineTo(r.left, r.bottom); sheet.close(); paint.setColor(color); canvas.drawPath(sheet, paint);
            // Sixteen wedges, each pi/16 wide, start every pi/8, so they cover half the turn in
            // alternating rays; reaching the longer side's length from the centre takes them past
            // every edge, and the clip to the sheet keeps them inside the torn outline.
            if (rays != 0) { Path burst = new Path(); float cx = r.exactCenterX(), cy = r.exactCenterY(), far = Math.max(r.width(), r.height()); for (int i = 0; i < 16; i++) { double a = i * Math.PI / 8, b = a + Math.PI / 16; burst.moveTo(cx, cy); burst.lineTo(cx + far * (float) Math.cos(a), cy + far * (float) Math.sin(a)); burst.lineTo(cx + far * (float) Math.cos(b), cy + far * (float) Math.sin(b)); burst.close(); } canvas.save(); canvas.clipPath(sheet); paint.setColor(rays); canvas.drawPath(burst, paint); canvas.restore(); }
        }
        /**
         * Alpha and colour filters are ignored; translucent because the torn edge leaves
         * transparent gaps.
         */
        @Override public void setAlpha(int alpha) {} @Override public void setColorFilter(ColorFilter filter) {} @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
    // Placeholder sky: one solid slate fill, mid-toned so that ink, paper and gold text all read on it.
    class Sky extends Drawable {
        @Override public void draw(Canvas canvas) { canvas.drawColor(SKY); }
        /**
         * Opaque, since drawColor fills every pixel.
         */
        @Override public void setAlpha(int alpha) {} @Override public void setColorFilter(ColorFilter filter) {} @Override public int getOpacity() { return PixelFormat.OPAQUE; }
    }
    // Placeholder Texas horizon: one solid range of low hills in ink.
    class Horizon extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Horizon() { super(MainActivity.this); }
        /**
         * The ridge starts at 55% of the height on the left, runs through two quadratic curves to
         * 35% on the right, then closes along the bottom.
         */
        @Override protected void onDraw(Canvas canvas) { float w = getWidth(), h = getHeight(); Path hills = new Path(); hills.moveTo(0, h * .55f); hills.quadTo(w * .2f, h * .2f, w * .45f, h * .5f); hills.quadTo(w * .7f, h * .75f, w, h * .35f); hills.lineTo(w, h); hills.lineTo(0, h); hills.close(); paint.setColor(INK); canvas.drawPath(hills, paint); }
    }
    /**
     * Placeholder mode logos, one solid shape each: a circle for the challenge, a square for the
     * daily questions, a triangle for the timeline and a diamond for the rest.
     */
    class ModeIcon extends View {
        final String logo; final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Kept out of accessibility because the shape is decoration next to the card text.
         */
        ModeIcon(String logo, int color) { super(MainActivity.this); this.logo = logo; paint.setColor(color); setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); }
        @Override protected void onDraw(Canvas canvas) {
            // s is 80% of the shorter side, centred; h is half of s, so each shape fits inside an
            // s-by-s square.
            float s = Math.min(getWidth(), getHeight()) * .8f, x = getWidth() / 2f, y = getHeight() / 2f, h = s / 2; Path shape = new Path();
            switch (logo) {
                case "challenge": shape.addCircle(x, y, h, Path.Direction.CW); break;
                case "daily": shape.addRect(x - h, y - h, x + h, y + h, Path.Direction.CW); break;
                case "timeline": shape.moveTo(x, y - h); shape.lineTo(x + h, y + h); shape.lineTo(x - h, y + h); shape.close(); break;
                default: shape.moveTo(x, y - h); shape.lineTo(x + h, y); shape.lineTo(x, y + h); shape.lineTo(x - h, y); shape.close();
            }
            canvas.drawPath(shape, paint);
        }
    }
    // Placeholder grip: two columns of three paper dots.
    class GripDots extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        GripDots() { super(MainActivity.this); paint.setColor(PAPER); }
        /**
         * i % 2 picks the column at ±2r from the centre, and i / 2 picks the row at −3r, 0 or +3r.
         */
        @Override protected void onDraw(Canvas canvas) { float r = dp(2.5f); for (int i = 0; i < 6; i++) canvas.drawCircle(getWidth() / 2f + (i % 2 * 2 - 1) * r * 2, getHeight() / 2f + (i / 2 - 1) * r * 3, r, paint); }
    }
}
