/*
 * A drag-to-reorder strip of word scraps for an ordering task, in which the first locked words
 * stay put. The words come from taskState "order". arrange flows them into wrapping rows in
 * preview order, and touch moves the from/to pair during a drag so that each relayout animates the
 * other pieces toward their new slots. On release the new order is written back to taskState and
 * saved, and then the task screen is rebuilt.
 */
package world.reh.challenge;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

final class TitlePieces extends ViewGroup {
final MainActivity activity;
final ChallengeUI ui;
final List<String> words;
final int locked;
final List<View> pieces = new ArrayList<>();
final Map<Integer, Rect> positions = new HashMap<>();
final int gap;
/**
 * from is the index of the dragged word and to is the slot it would drop into. Both stay -1 until
 * the first touch.
 */
int from = -1, to = -1;
float downX, downY;
boolean ended;

TitlePieces(ChallengeUI parent) {
super(parent.activity);
ui = parent;
activity = parent.activity;
words = ui.strings(ui.taskState.optJSONArray("order"));
locked = ui.taskState.optInt("locked");
gap = activity.dp(10);
setClipChildren(false);
setClipToPadding(false);
setPadding(activity.dp(5), activity.dp(8), activity.dp(5), activity.dp(12));
setTag("trial-order");
for (int i = 0; i < words.size(); i++) {
int word = i;
TextView piece = activity.text(words.get(i), 23, false, false);
piece.setTypeface(activity.gelasioBold);
piece.setGravity(Gravity.CENTER);
piece.setPadding(activity.dp(16), activity.dp(13), activity.dp(16), activity.dp(15));
piece.setBackground(new Scrap(i < locked, i));
// Tilts consecutive scraps by -1.1, 0 and 1.1 degrees in turn.
piece.setRotation((i % 3 - 1) * 1.1f);
piece.setMinHeight(activity.dp(59));
piece.setContentDescription((i < locked ? "Fixed word " : "Move word ") + words.get(i));
piece.setElevation(activity.dp(3));
addView(piece);
pieces.add(piece);
// Fixed words get no listener, so they can never start a drag.
if (i >= locked) piece.setOnTouchListener((v, e) -> touch(word, v, e));
}
}

/**
 * Draws a paper background clipped to a torn outline, using a greener paper for fixed words. The
 * top edge steps every 9 dp through offsets of 0, 2 and 4 pixels, and the bottom edge every 8 dp.
 * seed shifts that cycle so neighbouring scraps differ.
 */
final class Scrap extends Drawable {
final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
final boolean fixed;
final int seed;
Scrap(boolean fixed, int seed) { this.fixed = fixed; this.seed = seed; }
@Override public void draw(Canvas c) {
Rect r = getBounds();
// Torn paper outline with jagged top and bottom edges.
Path p = new Path();
float w = r.width(), h = r.height();
p.moveTo(1, 3);
for (int x = 0; x <= w; x += activity.dp(9)) p.lineTo(Math.min(w, x), (x / activity.dp(9) + seed) % 3 * 2);
p.lineTo(w - 2, h - 3);
for (int x = (int) w; x >= 0; x -= activity.dp(8)) p.lineTo(x, h - (x / activity.dp(8) + seed) % 3 * 2);
p.close();
c.save(); c.clipPath(p);
Drawable paper = activity.new Paper(fixed ? 0xFFA9C29A : MainActivity.PAPER);
paper.setBounds(r); paper.draw(c);
c.restore();
paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1); paint.setColor(0x6048372A);
c.drawPath(p, paint);
}
@Override public void setAlpha(int alpha) {}
@Override public void setColorFilter(ColorFilter filter) {}
@Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}

@Override protected void onMeasure(int widthSpec, int heightSpec) {
int width = MeasureSpec.getSize(widthSpec);
// Each piece may be at most the content width, with free height. arrange then runs without
// applying anything, only to find the total height.
for (View child : pieces) child.measure(MeasureSpec.makeMeasureSpec(Math.max(1, width
- getPaddingLeft() - getPaddingRight()), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0,
MeasureSpec.UNSPECIFIED));
int height = arrange(width, false);
setMeasuredDimension(width, resolveSize(height, heightSpec));
}

@Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
arrange(right - left, true);
}

int arrange(int width, boolean apply) {
int x = getPaddingLeft(), y = getPaddingTop(), row = 0, right = width - getPaddingRight();
positions.clear();
for (int index : preview()) {
View child = pieces.get(index);
int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
// A piece wraps only when it is not first in its row, so a piece wider than the row sits alone on
// its own row instead of leaving an empty row above it.
if (x > getPaddingLeft() && x + w > right) { x = getPaddingLeft(); y += row + gap; row = 0; }
Rect bounds = new Rect(x, y, x + w, y + h);
positions.put(index, bounds);
// The dragged piece is skipped so its translation keeps following the finger instead of snapping
// into its preview slot.
if (apply && index != from) {
float previousX = child.getX(), previousY = child.getY();
boolean wasVisible = child.getWidth() > 0 && (child.getLeft() != x || child.getTop() != y);
child.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);
if (wasVisible && activity.motion()) {
child.animate().cancel();
// Starting at the old offset and animating to zero makes a moved piece glide from its previous
// spot over 130 ms. This happens only when motion is enabled.
child.setTranslationX(previousX - x); child.setTranslationY(previousY - y);
child.animate().translationX(0).translationY(0).setDuration(130).start();
}
}
x += w + gap; row = Math.max(row, h);
}
return y + row + getPaddingBottom();
}

List<Integer> preview() {
List<Integer> order = new ArrayList<>();
for (int i = 0; i < pieces.size(); i++) order.add(i);
// Moves the dragged index into slot to. With four pieces, from 1 and to 3 gives 0, 2, 3, 1.
if (from >= 0 && to >= 0) { order.remove(Integer.valueOf(from)); order.add(to, from); }
return order;
}

boolean touch(int index, View view, MotionEvent e) {
if (!ui.active()) return false;
switch (e.getActionMasked()) {
case MotionEvent.ACTION_DOWN:
from = to = index; ended = false; downX = e.getRawX(); downY = e.getRawY();
view.animate().cancel(); view.setTranslationZ(activity.dp(18));
view.setScaleX(1.06f); view.setScaleY(1.06f);
// Stops a scrolling parent from taking over the gesture in the middle of a drag.
getParent().requestDisallowInterceptTouchEvent(true);
return true;
case MotionEvent.ACTION_MOVE:
if (ended || from != index) return false;
view.setTranslationX(e.getRawX() - downX); view.setTranslationY(e.getRawY() - downY);
int[] location = new int[2]; getLocationOnScreen(location);
float x = e.getRawX() - location[0], y = e.getRawY() - location[1];
List<Integer> order = preview();
float nearest = Float.MAX_VALUE; int next = to;
// Picks the slot whose current preview centre is nearest the finger. The search starts at locked,
// so a word can never land among the fixed ones, and only a changed slot triggers a relayout.
for (int i = locked; i < order.size(); i++) {
Rect bounds = positions.get(order.get(i));
if (bounds == null) continue;
float d = (x - bounds.centerX()) * (x - bounds.centerX()) + (y - bounds.centerY()) * (y - bounds.centerY());
if (d < nearest) { nearest = d; next = i; }
}
if (next != to) { to = next; requestLayout(); }
return true;
case MotionEvent.ACTION_UP:
case MotionEvent.ACTION_CANCEL:
if (ended || from != index) return false;
ended = true;
// A cancel drops the word back where it started, so only a real release reorders the words.
int destination = e.getActionMasked() == MotionEvent.ACTION_UP ? to : from;
if (destination != from) {
String word = words.remove(from); words.add(destination, word);
ui.safe(() -> { ui.taskState.put("order", new JSONArray(words)); ui.save(); });
}
if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
// Posting delays the rebuild until after this touch event. It runs only if the task screen is
// still shown with this same strip, so a drop made after leaving the screen redraws nothing.
activity.root.post(() -> { if (activity.screen.equals("challengetask") && activity.root
.findViewWithTag("trial-order") == this) activity.go("challengetask"); });
return true;
}
return false;
}
}
