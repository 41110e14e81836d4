/*
 * Draws the library's items as a grid of square cells whose column count steps through a ladder of
 * levels, and turns touch into scrolling, tap toggling, horizontal drag selection and pinch zoom.
 * onDraw finds the visible rows from scrollY and the column pitch, fetches each thumbnail from the
 * shared Thumbs cache, and reports the drawn ids so queued loads for cells no longer drawn are
 * skipped. A ScaleGestureDetector drives beginPinch, pinch and endPinch; during a pinch the canvas
 * is scaled around the focus while reflow swaps the column count and keeps the item under the
 * focus in place. scrollY, cols and scale are shared by drawing, hit-testing and gestures, and
 * nothing is drawn or handled while cols is unset. Selection changes go to Library, and scrolling
 * shows a fading date badge.
 */
package com.welnenex.mediacompressor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.CancellationSignal;
import android.os.SystemClock;
import android.util.LruCache;
import android.util.Size;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Zoomable photo grid with a thumbnail cache, a date badge, pinch-to-zoom between column levels
 * and drag selection.
 */
final class PhotoGrid extends View {
    /**
     * ACCENT fills the selected badge and outline; GREEN fills the compressed badge.
     */
    static final int ACCENT = 0xff1f6feb;
    static final int GREEN = 0xff2ea043;

    /**
     * Called on a tap toggle, when drag selection changes the selected count, and when a pinch or
     * its end changes the column count.
     */
    interface Haptic { void tick(); }

    final Library lib;
    final Haptic haptic;
    /**
     * Shared by drawCell, check, camera and drawBadge, so every stroke draw sets the style back to
     * FILL once done.
     */
    final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Bounds of the cell being drawn: onDraw sets them and drawCell reads them.
     */
    final RectF cellRect = new RectF();
    final Rect src = new Rect();
    final Path path = new Path();

    final float density;
    final float gap;
    final float minCell;
    final OverScroller scroller;
    final int slop;
    final SharedPreferences prefs;
    final ScaleGestureDetector sgd;

    /**
     * cols stays -1 until onSizeChanged or reflow sets it; scale is the canvas zoom used during
     * pinches and stays at least 1; scrollY is the content offset in pixels, kept in range by
     * clamp().
     */
    List<Library.Item> items = Collections.emptyList();
    int cols = -1;
    float scale = 1f;
    float scrollY;
    /**
     * downX and downY come from ACTION_DOWN for the slop test, while lastY is updated on each move
     * so scrolling applies only the latest delta.
     */
    float downX, downY, lastY;
    boolean moved, scrolling;
    VelocityTracker velocity;

    /**
     * Drag selection: dragBase is the selection at drag start, the base each markRange rebuilds
     * from and what cancelDrag restores; dragAdd is decided by the first cell; dragLast of -1
     * forces the first mark.
     */
    boolean dragSelecting;
    float dragX, dragY, dragOriginY;
    int dragStart;
    boolean dragAdd;
    HashSet<Long> dragBase = new HashSet<>();
    int dragLast = -1;
    /**
     * Reposted every animation frame while a drag selection runs, and scrolls when the finger is
     * within 48dp of the top or bottom edge. It waits until the finger has moved more than 24dp
     * vertically from where the drag began, so a drag started near an edge does not scroll at
     * once. The step grows with depth into the edge zone: at density 2 the zone is 96px, and a
     * finger at y=40 gives -(96-40)*0.35 = -19.6px per frame.
     */
    final Runnable autoScroll = new Runnable() {
        @Override public void run() {
            if (!dragSelecting) return;
            float edge = 48 * density;
            float y = dragY, bottom = getHeight() - bottomInset;
            if (Math.abs(y - dragOriginY) > 24 * density) {
                float step = y < edge ? -(edge - y) * 0.35f
                        : (y > bottom - edge ? (y - (bottom - edge)) * 0.35f : 0);
                if (step != 0) {
                    float previous = scrollY;
                    scrollY += step;
                    clamp();
                    if (scrollY != previous) {
                        // The hit y is kept above the bottom inset, and after the content moves
                        // the range is extended to whatever cell now lies under the finger.
                        Integer index = index(dragX, Math.min(dragY, bottom - 1), false);
                        if (index != null) markRange(index);
                        flash();
                    }
                }
            }
            // Keeps running until endDrag or cancelDrag removes it; the dragSelecting check at the
            // top also ends it.
            postOnAnimation(this);
        }
    };

    /**
     * startCell is the on-screen cell width when the pinch began, scale included; visual is the
     * cell width the fingers currently ask for; magnification is the product of detector scale
     * factors.
     */
    boolean pinching;
    float startCell, visual, magnification, focusX, focusY;
    /**
     * thumbLock caps the thumbnail tier at the tier for the start-of-pinch cell, so zooming in
     * mid-gesture does not queue larger loads.
     */
    int startCols, thumbLock;
    /**
     * Uptime of the last pinch or drag end; taps within 350ms of it are ignored.
     */
    long pinchEnded;
    boolean pinchMoved;
    ValueAnimator anim;
    /**
     * Uptime of the last second finger down; drag selection cannot begin within 300ms of it.
     */
    long twoFingers;

    float badgeAlpha;
    String badge = "";
    /**
     * Uptime at which the badge is fully hidden, or 0 when no fade is running.
     */
    long badgeHide;
    /**
     * Index where follow last found its item, used as the starting point of the next search.
     */
    int followIndex;

    /**
     * Process-wide thumbnail cache keyed "id@tier", fed by a three-thread loader pool and shared
     * by every grid through get().
     */
    static final class Thumbs {
        final Context ctx;
        /**
         * The byte budget is a fifth of the maximum heap or 160 MiB, whichever is smaller, and
         * entries are measured by their allocation size.
         */
        final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
                (int) Math.min(Runtime.getRuntime().maxMemory() / 5, 160 * 1_048_576L)) {
            @Override protected int sizeOf(String key, Bitmap b) { return b.getAllocationByteCount(); }
        };
        /**
         * lastKey remembers each item's most recent exact hit as its preferred fallback; pending
         * holds keys whose load is queued or running; wanted holds the ids drawn in the last
         * frame.
         */
        final HashMap<Long, String> lastKey = new HashMap<>();
        final Set<String> pending = ConcurrentHashMap.newKeySet();
        volatile Set<Long> wanted = Collections.emptySet();
        // Newest requests are queued at the front so the cells on screen load first.
        final ThreadPoolExecutor pool =
                new ThreadPoolExecutor(3, 3, 1, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>() {
                    // With core and maximum both 3, tasks that wait go through offer, and turning
                    // it into offerFirst makes the wait queue last-in-first-out.
                    @Override public boolean offer(Runnable runnable) { return offerFirst(runnable); }
                });
        static Thumbs one;
        /**
         * Built once from the application context, so the cache outlives any single view holding
         * it.
         */
        static synchronized Thumbs get(Context context) {
            if (one == null) one = new Thumbs(context.getApplicationContext());
            return one;
        }
        Thumbs(Context context) { ctx = context; }
        /**
         * Rounds a pixel size up to the next of the five tiers, capped at 1024: 250 gives 384,
         * 2000 gives 1024.
         */
        static int tier(int need) {
            for (int size : new int[]{96, 192, 384, 768, 1024}) if (size >= need) return size;
            return 1024;
        }
        void want(Set<Long> ids) { wanted = ids; }
        /**
         * Returns the exact tier when cached; otherwise returns the best cached bitmap of another
         * tier, or null, and schedules the exact tier so a later frame can swap it in.
         */
        Bitmap bitmap(Library.Item item, int tier, View host) {
            String key = item.id + "@" + tier;
            Bitmap exact = cache.get(key);
            if (exact != null) { lastKey.put(item.id, key); return exact; }
            Bitmap fallback = lastKey.get(item.id) == null ? null : cache.get(lastKey.get(item.id));
            // Without a remembered key, other tiers are tried middle sizes first, then the
            // largest, then the smallest.
            if (fallback == null) for (int size : new int[]{384, 768, 192, 1024, 96}) {
                fallback = cache.get(item.id + "@" + size);
                if (fallback != null) break;
            }
            // bitmap runs for every visible cell on every frame, so only the first request for a
            // key may queue a load.
            if (pending.add(key)) pool.execute(() -> {
                try {
                    // Checked when the task runs rather than when it was queued, so items drawn in
                    // no recent frame are skipped; an empty set, as before the first report, lets
                    // every load through.
                    if (!wanted.isEmpty() && !wanted.contains(item.id)) return;
                    // The result need not be square; drawCell crops it to the centre.
                    Bitmap loaded = ctx.getContentResolver().loadThumbnail(item.uri,
                            new Size(tier, tier), new CancellationSignal());
                    cache.put(key, loaded);
                    // The redraw picks up the newly cached exact tier.
                    host.postInvalidateOnAnimation();
                } catch (Exception ignored) {} finally { pending.remove(key); }
            });
            return fallback;
        }
    }

    /**
     * gap and minCell fix how many columns can fit; prefs keeps the chosen cell size between
     * layouts.
     */
    PhotoGrid(Context context, Library library, Haptic feedback) {
        super(context);
        lib = library;
        haptic = feedback;
        density = getResources().getDisplayMetrics().density;
        gap = 1.5f * density;
        minCell = 11 * density;
        scroller = new OverScroller(context);
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        prefs = context.getSharedPreferences("app", Context.MODE_PRIVATE);
        sgd = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScaleBegin(ScaleGestureDetector detector) {
                beginPinch(detector.getFocusX(), detector.getFocusY()); return true;
            }
            @Override public boolean onScale(ScaleGestureDetector detector) {
                pinch(detector.getScaleFactor()); return true;
            }
            @Override public void onScaleEnd(ScaleGestureDetector detector) { endPinch(); }
        });
        // Quick scale is off, so a double-tap-and-drag cannot start a pinch.
        sgd.setQuickScaleEnabled(false);
        text.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        setFocusable(true);
    }

    /**
     * Only a different list resets followIndex, clamps and updates the description; the view
     * redraws either way.
     */
    void setItems(List<Library.Item> next) { if (next != items) { items = next; followIndex = 0; clamp(); updateA11y(); } invalidate(); }
    /**
     * Stops any fling or follow so it cannot overwrite the reset offset.
     */
    void resetScroll() { scrollY = 0; scroller.forceFinished(true); }

    /**
     * Width shared among columns after the gaps: 1080px, gap 3, 3 columns gives (1080-6)/3 =
     * 358px.
     */
    float cellW(int columns) { return (getWidth() - gap * (columns - 1)) / columns; }
    /**
     * Columns of at least minCell that fit: at density 3, (1080+4.5)/(33+4.5) = 28.9, so 28.
     */
    int maxCols() { return Math.max(1, (int) ((getWidth() + gap) / (minCell + gap))); }
    /**
     * Returns column counts in ascending order: with a maximum of 28 the fixed levels are
     * 1,2,3,5,9,15, and 28 is appended because it is at least 15*1.5 = 22.5; with a maximum of 20
     * it is not.
     */
    int[] levels() {
        int maximum = maxCols();
        ArrayList<Integer> result = new ArrayList<>();
        for (int level : new int[]{1, 2, 3, 5, 9, 15, 31}) if (level <= maximum) result.add(level);
        if (result.isEmpty()) result.add(1);
        // Add the densest fitting column count only when it is clearly denser than the last fixed level.
        if (maximum >= result.get(result.size() - 1) * 1.5f) result.add(maximum);
        int[] out = new int[result.size()];
        for (int i = 0; i < out.length; i++) out[i] = result.get(i);
        return out;
    }
    /**
     * Picks the level whose cell width is closest on a log scale, so twice too big and half too
     * small count as equally far; the first level always replaces the initial best.
     */
    int nearest(float width) {
        int best = 3; double distance = 1e9;
        for (int level : levels()) {
            double candidate = Math.abs(Math.log(cellW(level) / width));
            if (candidate < distance) { distance = candidate; best = level; }
        }
        return best;
    }
    /**
     * Levels ascend, so this is the fewest columns whose cell is no wider than width; if none
     * fits, the densest level.
     */
    int fitting(float width) {
        for (int level : levels()) if (cellW(level) <= width + 0.01f) return level;
        int[] levels = levels(); return levels[levels.length - 1];
    }
    /**
     * Returns -1 when the value is not a current level, for example after a width change.
     */
    int idx(int[] levels, int value) { for (int i = 0; i < levels.length; i++) if (levels[i] == value) return i; return -1; }
    float pitch() { return cellW(cols) + gap; }
    /**
     * Rounds up: 10 items in 3 columns take 4 rows.
     */
    int rows(int columns) { return (items.size() + columns - 1) / columns; }
    /**
     * The last row has no gap after it; no rows gives 0.
     */
    float contentHeight(int columns) { int rows = rows(columns); return rows == 0 ? 0 : rows * (cellW(columns) + gap) - gap; }
    /**
     * Bottom pixels kept clear: added to the scroll range so the last row can scroll above them,
     * and treated as the lower edge by autoScroll and follow.
     */
    float bottomInset;
    float maxScroll(int columns) { return Math.max(0, contentHeight(columns) + bottomInset - getHeight()); }
    /**
     * Does nothing while cols is unset.
     */
    void clamp() { if (cols > 0) scrollY = Math.max(0, Math.min(scrollY, maxScroll(cols))); }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // Restore the saved cell size for the new width and keep the top row in view.
        if (width != oldWidth) {
            // The saved size is in dp, with 133 as the default.
            float desired = prefs.getFloat("grid-cell", 133) * density;
            // Item index of the first cell in the current top row; after the switch it is divided
            // by the new column count to find its new row.
            int topRow = cols > 0 ? (int) (scrollY / pitch()) * cols : 0;
            cols = nearest(desired); scrollY = topRow / cols * pitch();
        }
        clamp(); updateA11y();
    }
    /**
     * Text read by accessibility services, giving the column and item counts.
     */
    void updateA11y() { setContentDescription("사진 격자 · " + cols + "열 · " + items.size() + "개"); }

    @Override protected void onDraw(Canvas canvas) {
        if (cols <= 0 || items.isEmpty()) return;
        float width = cellW(cols), pitch = width + gap;
        float visualWidth = width * scale;
        // Thumbnails are requested at their on-screen size, capped by thumbLock while pinching;
        // cells under 44dp on screen become tinted dots, and cells of 90dp or more get larger
        // badges and labels.
        int currentTier = pinching ? Math.min(thumbLock, (int) (width * scale)) : (int) (width * scale);
        boolean dot = visualWidth / density < 44; boolean info = visualWidth / density >= 90;
        int tier = Thumbs.tier(currentTier);
        canvas.save();
        if (scale != 1) canvas.scale(scale, scale, focusX, focusY);
        // With scale s around focusY, screen top maps to focusY - focusY/s in unscaled
        // coordinates, so only the rows under the zoomed view are drawn.
        float top = scrollY + (scale > 1 ? focusY - focusY / scale : 0);
        float bottom = scrollY + (scale > 1 ? focusY + (getHeight() - focusY) / scale : getHeight());
        // to is capped at the last row so positions never run past the grid.
        int from = Math.max(0, (int) (top / pitch)), to = Math.min(rows(cols) - 1, (int) (bottom / pitch));
        HashSet<Long> visible = new HashSet<>();
        for (int row = from; row <= to; row++) for (int column = 0; column < cols; column++) {
            // Ends the column loop on a partial last row.
            int position = row * cols + column; if (position >= items.size()) break;
            Library.Item item = items.get(position); float x = column * pitch, y = row * pitch - scrollY;
            cellRect.set(x, y, x + width, y + width); visible.add(item.id); drawCell(canvas, item, tier, dot, info, width);
        }
        // The badge is drawn after restore, so it is never scaled.
        Thumbs.get(getContext()).want(visible); canvas.restore(); drawBadge(canvas);
    }

    /**
     * Paints a placeholder, then the centre-cropped thumbnail, then overlays chosen by state; a
     * 300x400 bitmap gives side 300 and source (0,50,300,350).
     */
    void drawCell(Canvas canvas, Library.Item item, int tier, boolean dot, boolean info, float width) {
        paint.setStyle(Paint.Style.FILL); paint.setColor(0xffe8e8ec); canvas.drawRect(cellRect, paint);
        Bitmap bitmap = Thumbs.get(getContext()).bitmap(item, tier, this);
        if (bitmap != null) {
            int side = Math.min(bitmap.getWidth(), bitmap.getHeight()); src.set((bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, (bitmap.getWidth() + side) / 2, (bitmap.getHeight() + side) / 2);
            canvas.drawBitmap(bitmap, src, cellRect, paint);
        }
        // An item counts as compressed by its own flag or by being in runDone; it is blocked only
        // when not compressed and unsupported() returns a reason.
        boolean selected = lib.selected.contains(item.id), compressed = item.compressed || lib.runDone.contains(item.id), blocked = !compressed && item.unsupported() != null;
        if (compressed && !dot) { paint.setColor(0x4d000000); canvas.drawRect(cellRect, paint); }
        // Spinner over the item being processed: the arc start turns a full 360 degrees each
        // second from uptime, and redraws keep being posted while it is drawn.
        if (lib.busy && lib.currentID == item.id) {
            paint.setColor(0x59000000); canvas.drawRect(cellRect, paint);
            float r = Math.min(width / 5, 14 * density); float cx = cellRect.centerX(), cy = cellRect.centerY();
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(Math.max(1.5f, r / 4)); paint.setColor(0xffffffff); paint.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawArc(cx - r, cy - r, cx + r, cy + r, (SystemClock.uptimeMillis() % 1000) * 0.36f, 270, false, paint);
            paint.setStyle(Paint.Style.FILL); postInvalidateOnAnimation();
        }
        // In dot mode one tint replaces the badges, with its own colour for selection.
        if (dot && (selected || compressed || blocked)) { paint.setColor(selected ? 0x731f6feb : 0x66000000); canvas.drawRect(cellRect, paint); }
        if (!dot) {
            // Corner badge priority is compressed, then blocked, then selected, then an empty
            // ring.
            float badgeRadius = (info ? 12 : 8) * density, m = (info ? 7 : 4) * density;
            float cx = cellRect.right - m - badgeRadius, cy = cellRect.top + m + badgeRadius;
            if (compressed) { paint.setColor(GREEN); canvas.drawCircle(cx, cy, badgeRadius, paint); check(canvas, cx, cy, badgeRadius, 0xffffffff); }
            else if (blocked) { paint.setColor(0x99000000); canvas.drawCircle(cx, cy, badgeRadius, paint); }
            else if (selected) { paint.setColor(ACCENT); canvas.drawCircle(cx, cy, badgeRadius, paint); paint.setColor(0xffffffff); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.5f * density); canvas.drawCircle(cx, cy, badgeRadius, paint); paint.setStyle(Paint.Style.FILL); check(canvas, cx, cy, badgeRadius, 0xffffffff); }
            else { paint.setColor(0x40000000); canvas.drawCircle(cx, cy, badgeRadius, paint); paint.setColor(0xffffffff); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.5f * density); canvas.drawCircle(cx, cy, badgeRadius - 0.75f * density, paint); paint.setStyle(Paint.Style.FILL); }
            // Labels appear only on large cells: the compressed text, else a video's duration;
            // other videos get just the camera icon.
            String label = info && compressed ? "압축됨" : (info && item.video ? duration(item.duration) : null);
            if (label != null) {
                // Font scale is capped at 1.3 so labels keep fitting the cells.
                text.setTextSize(Math.min(1.3f, getResources().getConfiguration().fontScale) * 11 * density);
                text.setColor(0xffffffff);
                // Reserves 14dp for the camera icon drawn before a duration.
                float w = text.measureText(label) + ((item.video && !compressed) ? 14 * density : 0);
                float h = text.getTextSize(); RectF pill = new RectF(cellRect.left + 4 * density, cellRect.bottom - 4 * density - h - 8 * density, cellRect.left + 4 * density + w + 10 * density, cellRect.bottom - 4 * density);
                paint.setColor(0x8c000000); canvas.drawRoundRect(pill, 5 * density, 5 * density, paint); float x = pill.left + 5 * density;
                if (item.video && !compressed) { camera(canvas, x, pill.centerY(), 9 * density); x += 14 * density; }
                // A baseline h/3 below the pill's centre roughly centres the text vertically.
                canvas.drawText(label, x, pill.centerY() + h / 3, text);
            } else if (item.video) camera(canvas, cellRect.left + 4 * density, cellRect.bottom - 8 * density, 9 * density);
        }
        // Outline selected cells; thinner when cells are drawn as dots.
        if (selected) { paint.setStyle(Paint.Style.STROKE); paint.setColor(ACCENT); float stroke = (dot ? 1 : 3) * density; paint.setStrokeWidth(stroke); canvas.drawRect(cellRect.left + stroke / 2, cellRect.top + stroke / 2, cellRect.right - stroke / 2, cellRect.bottom - stroke / 2, paint); paint.setStyle(Paint.Style.FILL); }
    }
    /**
     * Check mark points are fractions of the badge radius, so it scales with both badge sizes.
     */
    void check(Canvas canvas, float cx, float cy, float r, int color) { path.reset(); path.moveTo(cx - 0.45f * r, cy + 0.02f * r); path.lineTo(cx - 0.1f * r, cy + 0.36f * r); path.lineTo(cx + 0.48f * r, cy - 0.32f * r); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(r * 0.22f); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND); paint.setColor(color); canvas.drawPath(path, paint); paint.setStyle(Paint.Style.FILL); }
    /**
     * The shadow is cleared at the end so it does not carry into later draws with the shared
     * paint.
     */
    void camera(Canvas canvas, float x, float y, float s) { paint.setColor(0xffffffff); paint.setShadowLayer(density, 0, 0, 0x80000000); canvas.drawRoundRect(x, y - s * .32f, x + s * .68f, y + s * .32f, s * .12f, s * .12f, paint); path.reset(); path.moveTo(x + s * .72f, y); path.lineTo(x + s, y - s * .3f); path.lineTo(x + s, y + s * .3f); path.close(); canvas.drawPath(path, paint); paint.clearShadowLayer(); }
    /**
     * Minutes are not wrapped into hours: 3725000ms gives 62:05.
     */
    static String duration(long milliseconds) { return String.format(Locale.US, "%d:%02d", milliseconds / 1000 / 60, (milliseconds / 1000) % 60); }

    /**
     * Alpha is the remaining time over 300ms, clamped to 0..1: full until the last 300ms, and
     * 150ms before the end it is 0.5. Redraws continue until it reaches 0, then badgeHide resets.
     */
    void drawBadge(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        if (badgeHide > 0) {
            badgeAlpha = Math.max(0, Math.min(1, (badgeHide - now) / 300f));
            if (badgeAlpha > 0) postInvalidateOnAnimation();
            else badgeHide = 0;
        }
        if (badgeAlpha <= 0 || items.isEmpty()) return;
        // First item of the row at the top; the 4px offset skips a row that has just scrolled off,
        // and the pattern coarsens to year-month at 6 columns and to year only at 13.
        int first = Math.max(0, (int) ((scrollY + 4) / pitch()) * cols);
        Date date = new Date(items.get(Math.min(items.size() - 1, first)).date);
        String pattern = cols >= 13 ? "yyyy년" : (cols >= 6 ? "yyyy년 M월" : "yyyy년 M월 d일");
        badge = new SimpleDateFormat(pattern, Locale.KOREA).format(date);
        text.setTextSize(Math.min(1.3f, getResources().getConfiguration().fontScale) * 15 * density);
        text.setColor(Color.argb((int) (badgeAlpha * 255), 255, 255, 255));
        float w = text.measureText(badge), h = text.getTextSize();
        // Pill sits 10dp from the top-left corner with padding around the text.
        RectF pill = new RectF(10 * density, 10 * density, 10 * density + w + 24 * density, 10 * density + h + 14 * density);
        paint.setColor(Color.argb((int) (badgeAlpha * 140), 0, 0, 0));
        canvas.drawRoundRect(pill, pill.height() / 2, pill.height() / 2, paint);
        canvas.drawText(badge, pill.left + 12 * density, pill.centerY() + h / 3, text);
    }
    /**
     * Each call pushes the hide time 1.5s ahead, so continuous scrolling keeps the badge up.
     */
    void flash() { badgeAlpha = 1; badgeHide = SystemClock.uptimeMillis() + 1500; invalidate(); }

    /**
     * Every event also reaches the scale detector; returns false until cols is set.
     */
    @Override public boolean onTouchEvent(MotionEvent event) {
        if (cols <= 0) return false;
        sgd.onTouchEvent(event); if (velocity == null) velocity = VelocityTracker.obtain();
        velocity.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops any fling and asks the parent not to intercept, since this view decides
                // between scroll and drag itself.
                scroller.forceFinished(true); downX = event.getX(); downY = lastY = event.getY(); moved = false; scrolling = false; getParent().requestDisallowInterceptTouchEvent(true); return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger cancels a drag, restoring the old selection, and marks the
                // gesture as moved so lifting cannot count as a tap.
                twoFingers = SystemClock.uptimeMillis(); cancelDrag(); scrolling = false; moved = true; return true;
            case MotionEvent.ACTION_MOVE: {
                if (pinching || event.getPointerCount() > 1) return true;
                float dx = event.getX() - downX, dy = event.getY() - downY;
                // The first move beyond slop decides the gesture: mostly horizontal (|dx| above
                // 1.2|dy|), while not busy and 300ms after any second finger, starts drag
                // selection; anything else scrolls. dx 30, dy 20 starts a drag since 30 > 24.
                if (!moved && Math.hypot(dx, dy) > slop) { moved = true; if (Math.abs(dx) > Math.abs(dy) * 1.2f && !lib.busy && SystemClock.uptimeMillis() - twoFingers > 300) beginDrag(downX, downY); else scrolling = true; }
                if (dragSelecting) { dragX = event.getX(); dragY = event.getY(); Integer found = index(dragX, dragY, false); if (found != null) markRange(found); }
                else if (scrolling) { scrollY -= event.getY() - lastY; clamp(); flash(); }
                lastY = event.getY(); return true; }
            case MotionEvent.ACTION_UP:
                // A release ends a drag, starts a fling over 0..maxScroll with the negated
                // velocity, or counts as a tap when it never moved, no pinch is active and 350ms
                // have passed since the last pinch or drag end.
                if (dragSelecting) endDrag();
                else if (scrolling) { velocity.computeCurrentVelocity(1000); scroller.fling(0, (int) scrollY, 0, (int) -velocity.getYVelocity(), 0, 0, 0, (int) maxScroll(cols)); postInvalidateOnAnimation(); }
                else if (!moved && !pinching && SystemClock.uptimeMillis() - pinchEnded > 350) {
                    // Exact hit-testing means a tap past the last item does nothing; unsupported
                    // items and a busy library ignore taps.
                    Integer found = index(event.getX(), event.getY(), true); if (found != null) { Library.Item item = items.get(found); if (item.unsupported() == null && !lib.busy) { lib.toggle(item); haptic.tick(); } }
                }
                // The tracker is released on each gesture end and obtained again on the next
                // event.
                velocity.recycle(); velocity = null; return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragSelecting) cancelDrag(); if (velocity != null) { velocity.recycle(); velocity = null; } return true;
        }
        return true;
    }
    /**
     * Copies the scroller's position each frame while a fling or follow runs.
     */
    @Override public void computeScroll() { if (scroller.computeScrollOffset()) { scrollY = scroller.getCurrY(); clamp(); flash(); postInvalidateOnAnimation(); } }
    /**
     * Maps a view point to an item index. Exact mode returns null above the content or past the
     * last item, the other mode clamps to the first or last. Pitch 361, 3 columns, scrollY 500,
     * point (400,300): content y 800 is row 2, column 1, index 7.
     */
    Integer index(float x, float y, boolean exact) {
        if (items.isEmpty()) return null; float pitch = pitch(), contentY = scrollY + y; if (contentY < 0) return exact ? null : 0;
        int column = Math.min(cols - 1, Math.max(0, (int) (x / pitch))); int value = (int) (contentY / pitch) * cols + column;
        return exact ? (value < items.size() ? value : null) : Math.min(items.size() - 1, value);
    }
    /**
     * Saves the selection, takes add or remove from the first cell's state, marks that cell and
     * starts autoScroll.
     */
    void beginDrag(float x, float y) { Integer found = index(x, y, false); if (found == null) return; dragSelecting = true; dragBase = new HashSet<>(lib.selected); dragStart = found; dragLast = -1; dragAdd = !lib.selected.contains(items.get(found).id); dragX = x; dragY = y; dragOriginY = y; markRange(found); postOnAnimation(autoScroll); }
    /**
     * Rebuilds from dragBase each time so a shrinking range undoes earlier marks; start 10 and
     * last 4 cover items 4 through 10, unsupported ones skipped, with a tick only when the count
     * changes.
     */
    void markRange(int last) { if (last == dragLast) return; dragLast = last; HashSet<Long> next = new HashSet<>(dragBase); for (int i = Math.min(dragStart, last); i <= Math.max(dragStart, last); i++) { Library.Item item = items.get(i); if (item.unsupported() != null) continue; if (dragAdd) next.add(item.id); else next.remove(item.id); } int before = lib.selected.size(); lib.setSelected(next); if (lib.selected.size() != before) haptic.tick(); }
    /**
     * Keeps the selection and sets pinchEnded so the lifting finger is not taken as a tap.
     */
    void endDrag() { dragSelecting = false; removeCallbacks(autoScroll); pinchEnded = SystemClock.uptimeMillis(); }
    /**
     * Puts back the selection from before the drag.
     */
    void cancelDrag() { if (!dragSelecting) return; dragSelecting = false; removeCallbacks(autoScroll); lib.setSelected(dragBase); }

    /**
     * Cancelling the scale animation keeps its end action from running; startCell includes the
     * current scale so the pinch continues from what is on screen.
     */
    void beginPinch(float x, float y) {
        cancelDrag(); if (anim != null) anim.cancel(); scroller.forceFinished(true);
        pinching = true; startCols = cols; focusX = x; focusY = y; startCell = cellW(startCols) * scale; magnification = 1; visual = startCell; pinchMoved = false; thumbLock = Thumbs.tier((int) cellW(cols));
    }
    void pinch(float factor) {
        // Changes under e^0.04, about 4 percent, are ignored until the pinch first moves past
        // them.
        if (!pinching) return; magnification *= factor; if (!pinchMoved) { if (Math.abs(Math.log(magnification)) <= 0.04) return; pinchMoved = true; }
        // visual stays between the densest cell and 1.12 times a single column; the grid takes the
        // fitting level and scale fills the rest, so with cells of 356px at 3 columns and 212px at
        // 5, visual 300 gives 5 columns and scale 1.415.
        visual = Math.max(cellW(maxCols()), Math.min(cellW(1) * 1.12f, startCell * magnification)); int wanted = fitting(visual);
        if (wanted != cols) { int before = cols; reflow(before, wanted); if (cols != before) haptic.tick(); }
        scale = Math.max(1, visual / cellW(cols)); flash(); invalidate();
    }
    void endPinch() {
        // Fixes the column count at pinch end; a pinch that never passed the threshold keeps the
        // current count.
        if (!pinching) return; pinching = false; pinchEnded = SystemClock.uptimeMillis(); int[] levels = levels(); int before = cols, target;
        // The fitting level can be swapped for the next level with fewer columns when that one is
        // closer on a log scale, and if the result is the start level but the cell changed over 10
        // percent, it steps one level. At scale 1 with start 3, visual 330 gives 5 then 3, since
        // ln(356/330) is below ln(330/212); ratio 0.93 keeps 3.
        if (pinchMoved) { target = fitting(visual); int below = idx(levels, target); if (below > 0 && Math.log(cellW(levels[below - 1]) / visual) < Math.log(visual / cellW(target))) target = levels[below - 1]; int start = idx(levels, startCols); if (target == startCols && start >= 0) { float ratio = visual / Math.max(1, startCell); if (ratio < 0.9f && start + 1 < levels.length) target = levels[start + 1]; else if (ratio > 1.1f && start > 0) target = levels[start - 1]; } }
        else target = before;
        // Saves the chosen cell width in dp for onSizeChanged.
        pinchMoved = false; prefs.edit().putFloat("grid-cell", cellW(target) / density).apply();
        // Same count settles back to scale 1; fewer columns first grows scale to the final ratio,
        // then reflows and resets it; more columns reflow now with scale set to keep the visible
        // size, then shrink to 1.
        if (target == before) animateScale(1, null);
        else if (target < before) { int endpoint = target; animateScale(cellW(target) / cellW(before), () -> { reflow(before, endpoint); scale = 1; haptic.tick(); updateA11y(); invalidate(); }); }
        else { reflow(before, target); scale = Math.max(1, visual / cellW(target)); haptic.tick(); animateScale(1, null); }
        updateA11y();
    }
    /**
     * The end action runs only if the animation finished without cancellation, so a new pinch
     * cannot trigger a stale reflow.
     */
    void animateScale(float to, Runnable after) {
        if (anim != null) anim.cancel(); anim = ValueAnimator.ofFloat(scale, to); anim.setDuration(190);
        anim.addUpdateListener(a -> { scale = (float) a.getAnimatedValue(); invalidate(); });
        anim.addListener(new AnimatorListenerAdapter() { boolean cancelled; @Override public void onAnimationCancel(Animator animation) { cancelled = true; } @Override public void onAnimationEnd(Animator animation) { if (!cancelled && after != null) after.run(); } });
        anim.start();
    }
    /**
     * Keeps the item under the focus at the same height: finds its row, column and fraction within
     * the cell, then places its new row so that fraction sits at focusY. Pitch 359, focus
     * (500,540), scrollY 0 gives item 4 and fraction 0.508; at 5 columns of 212px that yields
     * -432, clamped to 0.
     */
    void reflow(int before, int after) {
        int count = items.size(); float beforeCell = cellW(before), afterCell = cellW(after); float anchor = scrollY + focusY;
        int row = Math.min(Math.max(0, rows(before) - 1), Math.max(0, (int) (anchor / (beforeCell + gap)))); int column = Math.min(before - 1, Math.max(0, (int) (focusX / (beforeCell + gap)))); int item = Math.min(Math.max(0, count - 1), row * before + column); float sub = Math.min(1, Math.max(0, (anchor - row * (beforeCell + gap)) / beforeCell));
        cols = after; scrollY = item / after * (afterCell + gap) + sub * afterCell - focusY; clamp();
    }
    /**
     * Scrolls so an item becomes visible, doing nothing during a pinch or drag. The search starts
     * at the last found index and wraps; a fully visible row is left alone, otherwise the row is
     * placed a third down the usable height, clamped, over 300ms.
     */
    void follow(long id) {
        if (id < 0 || pinching || dragSelecting || cols <= 0) return; int known = Math.min(followIndex, items.size()), row = -1;
        for (int i = known; i < items.size(); i++) if (items.get(i).id == id) { row = i; break; } if (row < 0) for (int i = 0; i < known; i++) if (items.get(i).id == id) { row = i; break; }
        if (row < 0) return; followIndex = row; row /= cols; float cell = cellW(cols), y = row * pitch(), bottom = getHeight() - bottomInset;
        if (y >= scrollY && y + cell <= scrollY + bottom) return; float target = Math.max(0, Math.min(maxScroll(cols), y - bottom / 3)); scroller.startScroll(0, (int) scrollY, 0, (int) (target - scrollY), 300); postInvalidateOnAnimation();
    }
}
