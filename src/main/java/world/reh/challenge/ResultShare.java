/*
 * Turns a finished game or trial into a shareable result. game or trial fills a Data from the
 * current state, image paints it onto a PNG card using the activity's drawables and typefaces, and
 * intent saves that card to a cache file and sends it together with the text form. Empty Data
 * fields are dropped from the text and leave their slot blank on the card.
 */
package world.reh.challenge;

import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextPaint;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

final class ResultShare {
static final String URL = "https://www.reh-publisher.example/projects/reh-challenge/";

static final class Data {
String mode = "", value = "", caption = "", player = "", detail = "", award = "";
final List<String[]> rows = new ArrayList<>();
/**
 * Player, detail and award lines appear only when non-empty, each row becomes a "name: time" line,
 * and the project URL always ends the text.
 */
String text() {
StringBuilder b = new StringBuilder("REH Challenge · ").append(mode).append('\n')
.append(value).append(' ').append(caption);
for (String s : new String[]{player, detail, award}) if (!s.isEmpty()) b.append('\n').append(s);
for (String[] r : rows) b.append('\n').append(r[0]).append(": ").append(r[1]);
return b.append('\n').append(URL).toString();
}
}

/**
 * Daily mode reports the score out of the total, with the day and the elapsed time. Every other
 * mode reports a streak and adds the best stored under "<mode>.best", which is 0 when nothing is
 * stored.
 */
static Data game(MainActivity a) {
Data d = new Data();
d.mode = a.title();
d.player = a.prefs.getString("nickname", "");
if (a.mode.equals("daily")) {
d.value = a.quiz.score + " / " + a.quiz.total;
d.caption = "CORRECT ANSWERS";
d.detail = a.quiz.day + " · UTC · " + a.time(a.quiz.elapsed);
} else if (a.mode.equals("timeline")) {
d.value = a.timeline.score + "";
d.caption = "EVENTS IN A ROW";
d.detail = a.timeline.reason.equals("timeout") ? "Time’s up" : "Put history in order";
} else {
d.value = a.quiz.score + "";
d.caption = "CORRECT IN A ROW";
}
if (!a.mode.equals("daily")) d.award = "Personal best: " + a.prefs.getInt(a.mode + ".best", 0);
return d;
}

/**
 * Rows follow the order of run.scores, and each takes its name from the entry at the same index in
 * u.stages.
 */
static Data trial(ChallengeUI u) {
Data d = new Data();
d.mode = u.setName;
d.player = u.activity.prefs.getString("nickname", "");
d.value = Trial.format(u.run.total());
d.caption = "TOTAL ADJUSTED TIME";
d.detail = u.run.errors() + " mistakes · " + u.run.hints() + " hints · " + u.run.skips() + " skips";
d.award = u.bank ? "Bobby Derie’s Trivia Book" : u.run.title();
for (int i = 0; i < u.run.scores.length; i++) d.rows.add(new String[]{
u.stages.optJSONObject(i).optString("name"), Trial.format(u.run.scores[i].adjusted())});
return d;
}

/**
 * Text is centred at x 540, the middle of the 1080-wide card. The size drops one point at a time
 * until the line fits max or reaches 18, and only then is the line ellipsized. Each call resets
 * typeface, colour, alignment and size on the shared Paint.
 */
static void text(Canvas c, Paint p, String s, float y, float sz, Typeface face, int color, float max) {
p.setTypeface(face); p.setColor(color); p.setTextAlign(Paint.Align.CENTER); p.setTextSize(sz);
while (p.measureText(s) > max && p.getTextSize() > 18) p.setTextSize(p.getTextSize() - 1);
if (p.measureText(s) > max) s = TextUtils.ellipsize(s, new TextPaint(p), max, TextUtils.TruncateAt.END).toString();
c.drawText(s, 540, y, p);
}

static Bitmap image(MainActivity a, Data d) throws IOException {
// Only a table of several stages gets the 1500-pixel card. A single row still fits inside the 1200
// layout.
boolean trial = d.rows.size() > 1; int h = trial ? 1500 : 1200;
Bitmap b = Bitmap.createBitmap(1080, h, Bitmap.Config.ARGB_8888);
Canvas c = new Canvas(b); Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
Drawable sky = a.new Sky(); sky.setBounds(0, 0, 1080, h); sky.draw(c);
MainActivity.Horizon horizon = a.new Horizon(); horizon.layout(0, 0, 1080, 250); c.save(); c.translate(0, h - 250); horizon.draw(c); c.restore();
try (InputStream in = a.getAssets().open("reh-challenge-mark-v6.png")) {
Bitmap icon = BitmapFactory.decodeStream(in);
// Fits the mark inside a 540 by 250 box without distortion. For example, a 1080 by 500 source
// scales by 0.5 to exactly 540 by 250.
float scale = Math.min(540f / icon.getWidth(), 250f / icon.getHeight());
c.drawBitmap(icon, null, new RectF(540 - icon.getWidth() * scale / 2, 36, 540 + icon.getWidth() * scale / 2,
36 + icon.getHeight() * scale), p);
icon.recycle();
}
Drawable paper = a.new Paper(MainActivity.PAPER).rays(0x30E2A72E); paper.setBounds(64, 310, 1016, h - 160); paper.draw(c);
text(c, p, d.mode, 395, 66, a.anton, MainActivity.INK, 870);
text(c, p, d.player.isEmpty() ? "RESULT FILED" : d.player, 455, 34, a.typewriter, 0xFFB0222A, 850);
text(c, p, d.value, 650, 160, a.anton, 0xFFB0222A, 850);
text(c, p, d.caption, 708, 32, a.typewriter, MainActivity.INK, 850);
text(c, p, d.detail, 776, 32, a.gelasio, MainActivity.INK, 850);
text(c, p, d.award, 839, 38, a.anton, 0xFFB0222A, 850);
// Rows step 61 pixels from baseline 900, so five rows end at 1144, well above the paper's bottom
// edge at 1340.
if (!d.rows.isEmpty()) { int top = 900, row = 61; for (int i = 0; i < d.rows.size(); i++) { float y = top + i * row;
p.setColor(0x50382A20); p.setStrokeWidth(1); c.drawLine(112, y + 15, 968, y + 15, p);
p.setTextAlign(Paint.Align.LEFT); p.setTypeface(a.gelasio); p.setTextSize(30); p.setColor(MainActivity.INK);
// Names shrink to fit 650 pixels but, unlike text, are never ellipsized.
String name = d.rows.get(i)[0]; while (p.measureText(name) > 650 && p.getTextSize() > 18) p.setTextSize(p.getTextSize()-1);
c.drawText(name, 112, y, p); p.setTextAlign(Paint.Align.RIGHT); p.setTypeface(a.typewriter); p.setTextSize(32);
c.drawText(d.rows.get(i)[1], 968, y, p); } }
text(c, p, "How well do you know Robert E. Howard?", h - 91, 30, a.gelasio, MainActivity.PAPER, 950);
text(c, p, "reh-publisher.example/projects/reh-challenge/", h - 42, 32, a.typewriter, MainActivity.PAPER, 970);
// Tall images are scaled down onto a 1080x1350 canvas.
if (h > 1350) { Bitmap crop = Bitmap.createBitmap(1080, 1350, Bitmap.Config.ARGB_8888); Canvas cc = new Canvas(crop);
Drawable back = a.new Sky(); back.setBounds(0, 0, 1080, 1350); back.draw(cc);
// The 1500-pixel height becomes 1350, a uniform 0.9 scale that also makes the width 972. The
// 54-pixel margins on each side therefore show the fresh sky.
cc.drawBitmap(b, null, new RectF(54, 0, 1026, 1350), p); b.recycle(); return crop; }
return b;
}

/**
 * Any IOException is rethrown as IllegalStateException, so callers get either a ready intent or an
 * unchecked failure.
 */
static Intent intent(MainActivity a, Data d) {
try {
File dir = new File(a.getCacheDir(), "shared-results");
if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Result directory unavailable");
// Remove shared result images older than a week.
File[] old = dir.listFiles();
if (old != null) for (File f : old) if (f.getName().startsWith("reh-result-") && f.getName().endsWith(".png")
&& f.lastModified() < System.currentTimeMillis() - 604_800_000L) f.delete();
// A random name for each share keeps an earlier file, which another app may still be reading, from
// being overwritten.
File file = new File(dir, "reh-result-" + UUID.randomUUID() + ".png");
Bitmap image = image(a, d);
try (FileOutputStream out = new FileOutputStream(file)) {
if (!image.compress(Bitmap.CompressFormat.PNG, 100, out)) throw new IOException("Image could not be saved");
} finally { image.recycle(); }
// getUriForFile needs a FileProvider declared with this authority whose paths include the
// shared-results cache directory.
Uri uri = FileProvider.getUriForFile(a, "world.reh.challenge.results", file);
Intent send = new Intent(Intent.ACTION_SEND).setType("image/png")
.putExtra(Intent.EXTRA_STREAM, uri).putExtra(Intent.EXTRA_TEXT, d.text())
.putExtra(Intent.EXTRA_TITLE, "REH Challenge · " + d.mode)
.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
// Putting the URI in ClipData as well lets the read-grant flag reach it when the intent passes
// through a chooser.
send.setClipData(new ClipData("REH Challenge result", new String[]{"image/png"},
new ClipData.Item(uri)));
return send;
} catch (IOException e) {
throw new IllegalStateException("Could not create result image", e);
}
}
}
