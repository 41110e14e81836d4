/*
 * Shows the media items that Library exposes as visible in a PhotoGrid, lets the user select items
 * and start a compression run, and opens results, history, settings and a viewer as full-screen
 * dialogs. Every widget is built in code. A static Library holds the data and run state, and
 * update() copies that state into every view, then runs the refresh callbacks that open pages
 * register in pageRefresh. build() creates the layout on creation and again on each configuration
 * change, and it reuses one PhotoGrid each time. Deleting originals is a chain of calls:
 * startDelete gets URIs from Library and splits them into chunks of 500, nextDeleteChunk sends one
 * system trash request per chunk, onActivityResult moves to the next chunk, and finishDelete
 * reports the approved records back to Library.
 */
package com.welnenex.mediacompressor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Size;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.IntConsumer;

/**
 * The widget fields below point at the current layout only: build() reassigns all of them, so a
 * reference taken before a rebuild points at a detached view. The grid is the one widget carried
 * over.
 */
public class MainActivity extends Activity {
    /**
     * Opaque ARGB colors in 0xAARRGGBB form, used by the view builders below.
     */
    static final int ORANGE=0xFFD97706, RED=0xFFD93A3A, GREEN=0xFF2EA043, INK=0xFF1C1C1E,
            GRAY=0xFF6E6E73, ACCENT=0xFF1F6FEB, SOFT=0xFFE9E9EE, GROUP=0xFFF2F2F7;
    /**
     * Static, so it outlives activity recreation and keeps its loaded state for the next instance.
     */
    static Library lib;

    FrameLayout root; LinearLayout column, topBar, controls, bottom, busyPanel;
    FrameLayout gridHost; PhotoGrid grid; ProgressBar loadingView, progressBar;
    TextView emptyText, limitedButton, countText, selectAll, stopButton, compress,
            progressText, etaText, lastSizes;
    Dialog resultPage;
    LinearLayout segment; ImageView viewMenu; LinearLayout idleRow;
    ImageView keepIcon; ProgressBar keepSpin; TextView keepText;
    View authView;
    /**
     * Refresh callbacks of the open history and result pages. update() runs each one, and each
     * page removes its own entry when it is dismissed.
     */
    final ArrayList<Runnable> pageRefresh = new ArrayList<>();
    /**
     * Pending URI chunks of the current trash-request chain, taken from the front by
     * nextDeleteChunk.
     */
    ArrayDeque<List<Uri>> deleteChunks = new ArrayDeque<>();
    /**
     * Record ids the current delete chain was started for. finishDelete matches approved URIs
     * against these ids and then resets the field to null.
     */
    Set<String> pendingDelete;
    /**
     * Set by build() from the current orientation; it picks a row or a column layout for the
     * controls and for the idle bottom bar.
     */
    boolean landscape;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Only the first activity in the process creates Library; later instances reuse it.
        if (lib == null) lib = new Library(this);
        // The window draws edge to edge behind transparent bars, and the insets listener set in
        // build() pads the content back out from under them.
        getWindow().setDecorFitsSystemWindows(false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        build();
        // Hands this instance's update() to Library as its change callback, replacing any callback
        // left by an earlier instance.
        lib.changed = this::update;
        // Loading starts only with media access; without it, update() shows the permission screen
        // instead.
        if (granted()) lib.reload();
        update();
    }

    @Override protected void onStart() {
        super.onStart(); lib.foreground = true;
        // During a run, coming to the front only logs progress and leaves the list alone.
        // Otherwise the list reloads, unless a load is already in progress.
        if (lib.busy) Diag.log(this, "화면 상태 앞 · " + lib.completed + "/" + lib.total);
        else if (granted() && !lib.loading) lib.reload();
        update();
    }
    @Override protected void onStop() {
        super.onStop(); lib.foreground = false;
        if (lib.busy) Diag.log(this, "화면 상태 백그라운드 · " + lib.completed + "/" + lib.total);
    }
    /**
     * Rebuilds every view for the new configuration. build() keeps the grid and resets lastFilter,
     * so update() recreates the filter segment in the fresh container.
     */
    @Override public void onConfigurationChanged(Configuration c) { super.onConfigurationChanged(c); build(); update(); }

    @Override public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only logs; any level at or above TRIM_MEMORY_RUNNING_LOW is treated as memory pressure.
        if (level >= TRIM_MEMORY_RUNNING_LOW) Diag.log(this, "메모리 부족 경고 " + level);
    }

    /* ---------- 기본 부품 ---------- */

    int dp(float v) {
        // Converts density-independent pixels to whole pixels. At density 2.625, dp(8) is exactly
        // 21, and dp(4) rounds 10.5 up to 11.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
    /**
     * Needs no Context, so it is static; the radius is in pixels, so callers pass dp(...).
     */
    static GradientDrawable round(int color, float radius) {
        GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(radius); return d;
    }
    TextView label(String text, float sp, int color, boolean bold) {
        TextView t = new TextView(this); t.setText(text); t.setTextSize(sp); t.setTextColor(color);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        // Font padding is turned off so the text height follows the font size, which keeps labels
        // aligned inside rows and segments.
        t.setIncludeFontPadding(false); return t;
    }

    void oneLine(TextView t, int min, int max) {
        t.setMaxLines(1); t.setEllipsize(TextUtils.TruncateAt.END);
        // Shrinks the text in 1 sp steps from max down to min before the END ellipsis is used;
        // oneLine(t, 10, 15) tries 15, 14 and so on down to 10 sp.
        t.setAutoSizeTextTypeUniformWithConfiguration(min, max, 1, TypedValue.COMPLEX_UNIT_SP);
    }

    TextView button(String text, int fill, int textColor, Runnable action) {
        TextView b = label(text, 17, textColor, true);
        b.setGravity(Gravity.CENTER); b.setMinHeight(dp(50)); b.setPadding(dp(18), 0, dp(18), 0);
        // Pill shape: a ripple drawn over a rounded fill whose 25dp radius is half the 50dp
        // minimum height. The click gives tap feedback and runs the action only while the view is
        // enabled.
        b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33000000), round(fill, dp(25)), null));
        b.setClickable(true); b.setOnClickListener(x -> { if (x.isEnabled()) { tap(x); action.run(); } });
        return b;
    }

    TextView textButton(String text, Runnable action) {
        TextView b = label(text, 16, ACCENT, false); b.setGravity(Gravity.CENTER);
        b.setMinHeight(dp(48)); b.setPadding(dp(10), 0, dp(10), 0);
        b.setBackground(ripple()); b.setOnClickListener(x -> { tap(x); action.run(); });
        return b;
    }

    /**
     * Resolves the theme's borderless selectable background, so flat buttons and rows get the
     * platform touch ripple.
     */
    Drawable ripple() {
        TypedValue t = new TypedValue(); getTheme().resolveAttribute(
                android.R.attr.selectableItemBackgroundBorderless, t, true);
        return getDrawable(t.resourceId);
    }

    /**
     * The 48dp minimum keeps the touch target at the platform's recommended size even though the
     * icon is only 24dp.
     */
    ImageView iconButton(int icon, String desc, Runnable action) {
        ImageView b = new ImageView(this); b.setImageDrawable(new Icon(icon, dp(24), INK));
        b.setScaleType(ImageView.ScaleType.CENTER); b.setContentDescription(desc);
        b.setBackground(ripple()); b.setMinimumWidth(dp(48)); b.setMinimumHeight(dp(48));
        b.setOnClickListener(x -> { if (x.isEnabled()) { tap(x); action.run(); } });
        return b;
    }

    ImageView icon(int icon, int size, int color) {
        ImageView v = new ImageView(this); v.setImageDrawable(new Icon(icon, dp(size), color)); return v;
    }

    /**
     * Horizontal row whose children are centered vertically; col() below is its vertical
     * counterpart and sets no gravity.
     */
    LinearLayout row() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.HORIZONTAL); l.setGravity(Gravity.CENTER_VERTICAL); return l; }
    LinearLayout col() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
    /**
     * Zero width with weight 1, so it takes all free width in a row and pushes the following
     * children to the end.
     */
    View space() { View v = new View(this); v.setLayoutParams(new LinearLayout.LayoutParams(0, 1, 1)); return v; }

    /* ---------- 햅틱 피드백 ---------- */

    void tick(View v) {       // 가벼운 확인: 체크 표시, 선택 달라짐
        v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
    }

    void tap(View v) {        // 눌림: 버튼 뗌
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    void success(View v) {    // 완료
        v.performHapticFeedback(HapticFeedbackConstants.CONFIRM);
    }

    void reject(View v) {     // 중단, 거부
        v.performHapticFeedback(HapticFeedbackConstants.REJECT);
    }

    /* ---------- 그룹 버튼 ---------- */

    LinearLayout segmented(String[] names, int current, IntConsumer select) {
        // Segmented control: one equal-weight label per name inside a soft rounded track, with the
        // current index drawn bold on a raised white pill. Passing current = -1 highlights no
        // item.
        LinearLayout seg = row(); seg.setBackground(round(SOFT, dp(10)));
        seg.setPadding(dp(3), dp(3), dp(3), dp(3));
        for (int i = 0; i < names.length; i++) {
            TextView b = label(names[i], 15, INK, i == current);
            b.setGravity(Gravity.CENTER); oneLine(b, 10, 15);
            b.setMinHeight(dp(40)); b.setPadding(dp(4), 0, dp(4), 0);
            if (i == current) { b.setBackground(round(Color.WHITE, dp(8))); b.setElevation(dp(1)); }
            // n copies the loop index for the lambda. Tapping the item that is already current
            // does nothing, so select fires only on a real change.
            int n = i; b.setOnClickListener(x -> { if (n != current) { tick(x); select.accept(n); } });
            // Screen readers hear the selected state appended to the item's name.
            b.setContentDescription(names[i] + (i == current ? " 선택됨" : ""));
            seg.addView(b, new LinearLayout.LayoutParams(0, -2, 1));
        }
        return seg;
    }

    /* ---------- 구성 ---------- */

    void build() {
        // Orientation is read again on every rebuild and decides the row or column layouts below.
        landscape = getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        root = new FrameLayout(this); root.setBackgroundColor(Color.WHITE);
        column = col();

        topBar = row(); topBar.setPadding(dp(4), 0, dp(4), 0);
        topBar.addView(iconButton(Icon.HISTORY, "압축 기록", this::openHistory), new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView title = label("사진 영상 압축", 17, INK, true); title.setGravity(Gravity.CENTER);
        oneLine(title, 12, 17); topBar.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        ImageView cog = iconButton(Icon.SLIDERS, "압축 설정", this::openSettings);
        // Tags give views stable names for findViewWithTag; update() finds the "empty" and
        // "openSettings" views this way.
        cog.setTag("settings");
        topBar.addView(cog, new LinearLayout.LayoutParams(dp(48), dp(48)));
        column.addView(topBar);

        // In landscape the filter segment and the count summary sit side by side with weights 1.3
        // and 1; in portrait they stack at full width.
        controls = landscape ? row() : col();
        controls.setPadding(dp(16), dp(2), dp(16), dp(4));
        segment = row(); controls.addView(segment, landscape
                ? new LinearLayout.LayoutParams(0, -2, 1.3f)
                : new LinearLayout.LayoutParams(-1, -2));
        LinearLayout summary = row();
        viewMenu = iconButton(Icon.FILTER, "보기", this::openViewMenu);
        summary.addView(viewMenu, new LinearLayout.LayoutParams(dp(44), dp(44)));
        countText = label("", 15, GRAY, false); oneLine(countText, 10, 15);
        summary.addView(countText, new LinearLayout.LayoutParams(0, -2, 1));
        selectAll = textButton("전체 선택", () -> lib.toggleAll());
        oneLine(selectAll, 11, 16); summary.addView(selectAll);
        LinearLayout.LayoutParams sp = landscape
                ? new LinearLayout.LayoutParams(0, -2, 1)
                : new LinearLayout.LayoutParams(-1, -2);
        sp.leftMargin = landscape ? dp(12) : -dp(8);
        controls.addView(summary, sp);
        column.addView(controls);

        gridHost = new FrameLayout(this);
        // The grid is created once per activity and kept across rebuilds, so its state carries
        // over and only its host frame is new.
        if (grid == null) grid = new PhotoGrid(this, lib, () -> tick(root));
        // A view can have only one parent, so the grid is detached from the previous gridHost
        // before addView, which would otherwise throw IllegalStateException.
        if (grid.getParent() != null) ((ViewGroup) grid.getParent()).removeView(grid);
        gridHost.addView(grid);
        // The loading spinner and the empty-state block share the frame with the grid. update()
        // shows at most one of them, and only when the visible list is empty.
        loadingView = new ProgressBar(this); gridHost.addView(loadingView, new FrameLayout.LayoutParams(dp(44), dp(44), Gravity.CENTER));
        LinearLayout empty = col(); empty.setGravity(Gravity.CENTER_HORIZONTAL);
        empty.addView(icon(Icon.PHOTOS, 44, GRAY));
        emptyText = label("", 18, INK, true); emptyText.setPadding(0, dp(12), 0, dp(8));
        empty.addView(emptyText);
        empty.addView(limitedButton = textButton("사진 접근 범위 변경", this::askPermission));
        empty.setTag("empty"); gridHost.addView(empty, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        column.addView(gridHost, new LinearLayout.LayoutParams(-1, 0, 1));
        root.addView(column);

        bottom = col(); bottom.setPadding(dp(18), dp(10), dp(18), dp(10));
        // The busy panel (progress, stop button, last sizes, ETA) and idleRow (date note and
        // compress button) are both added; update() shows exactly one of them, depending on
        // lib.busy.
        busyPanel = col(); busyPanel.setBackground(round(0xF2F6F6F8, dp(22)));
        busyPanel.setPadding(dp(16), dp(10), dp(12), dp(8)); busyPanel.setElevation(dp(3));
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // A maximum of 1000 gives per-mille resolution; update() maps finished items plus the
        // current item's fraction onto this range.
        progressBar.setMax(1000);
        progressBar.setProgressTintList(ColorStateList.valueOf(ACCENT));
        busyPanel.addView(progressBar, new LinearLayout.LayoutParams(-1, dp(8)));
        LinearLayout progress = row();
        // Tabular figures keep every digit the same width, so the counter doesn't jitter as it
        // changes.
        progressText = label("", 16, INK, false); progressText.setFontFeatureSettings("tnum");
        progress.addView(progressText); progress.addView(space());
        // Asks Library to cancel. update() then shows the stopping label and disables this button.
        stopButton = textButton("여기까지", () -> lib.cancel());
        stopButton.setTag("stopRun");
        progress.addView(stopButton); busyPanel.addView(progress);
        LinearLayout sizes = row();
        lastSizes = label("", 14, GRAY, false); lastSizes.setFontFeatureSettings("tnum");
        sizes.addView(lastSizes); sizes.addView(space()); etaText = label("", 14, GRAY, false);
        sizes.addView(etaText); busyPanel.addView(sizes);
        bottom.addView(busyPanel);

        idleRow = landscape ? row() : col();
        LinearLayout keepRow = row();
        keepRow.setBackground(round(0xEEF6F6F8, dp(24))); keepRow.setPadding(dp(14), 0, dp(2), 0);
        keepRow.setElevation(dp(2)); keepRow.setMinimumHeight(dp(48));
        keepRow.addView(keepIcon = icon(Icon.CALENDAR, 20, ACCENT));
        keepRow.addView(keepSpin = new ProgressBar(this), new LinearLayout.LayoutParams(dp(18), dp(18)));
        keepText = label("", 15, INK, false); keepText.setFontFeatureSettings("tnum"); keepText.setPadding(dp(8), 0, dp(4), 0);
        oneLine(keepText, 10, 15); keepRow.addView(keepText, new LinearLayout.LayoutParams(0, -2, 1));
        ImageView keepInfo = iconButton(Icon.INFO, "날짜·메타정보 보존 범위", this::openPreservation);
        keepRow.addView(keepInfo, new LinearLayout.LayoutParams(dp(48), dp(48)));
        // update() overwrites this button's label, fill, text color and enabled state from the
        // selection count.
        compress = button("선택 필요", ACCENT, Color.WHITE, () -> lib.run());
        compress.setTag("compress");
        // 긴 글자는 줄여서 한 줄에 맞춘다.
        oneLine(compress, 11, 17);
        if (landscape) {
            idleRow.addView(keepRow, new LinearLayout.LayoutParams(0, -2, 1));
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(dp(260), -2);
            cp.leftMargin = dp(12); idleRow.addView(compress, cp);
        } else {
            idleRow.addView(keepRow, new LinearLayout.LayoutParams(-1, -2));
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2);
            cp.topMargin = dp(8); idleRow.addView(compress, cp);
        }
        bottom.addView(idleRow);
        root.addView(bottom, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        // 바닥 영역의 실제 높이만큼 그리드 아래에 여백을 둔다.
        bottom.addOnLayoutChangeListener((w, l, t, r, b, ol, ot, or, ob) -> {
            // Height of the bottom overlay in pixels, which the grid reserves so its last row can
            // scroll clear of the panel.
            float h = b - t;
            // The height is compared first, so relayouts that keep the same height don't clamp and
            // redraw the grid again.
            if (grid.bottomInset != h) { grid.bottomInset = h; grid.clamp(); grid.invalidate(); }
        });

        // The permission screen is added last, so it covers everything else in root.
        authView = buildAuth(); root.addView(authView);
        // 시스템 바와 디스플레이 컷아웃만큼 안쪽 여백을 둔다.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout());
            // Each base padding is repeated with the bar size added, because setPadding replaces
            // all four values; these numbers must match the paddings set above.
            topBar.setPadding(dp(4) + bars.left, bars.top, dp(4) + bars.right, 0);
            controls.setPadding(dp(16) + bars.left, dp(2), dp(16) + bars.right, dp(4));
            gridHost.setPadding(bars.left, 0, bars.right, 0);
            bottom.setPadding(dp(18) + bars.left, dp(10), dp(18) + bars.right,
                    dp(10) + bars.bottom);
            authView.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        setContentView(root);
        // Makes the next update() rebuild the filter segment into the new, empty container. The
        // value -1 also tells update() not to reset the grid scroll after a rebuild.
        lastFilter = -1;
    }

    /* ---------- 권한 ---------- */

    View buildAuth() {
        // Permission prompt. The main button requests media access, and the text link opens this
        // app's system details page; update() shows that link only after it has stored the "asked"
        // flag.
        LinearLayout box = col(); box.setGravity(Gravity.CENTER); box.setBackgroundColor(Color.WHITE);
        // Clickable, so taps on its blank area are consumed here and never reach the grid
        // underneath.
        box.setClickable(true);
        box.addView(icon(Icon.PHOTOS, 56, ACCENT));
        TextView t = label("사진 영상 압축", 24, INK, true); t.setPadding(0, dp(16), 0, dp(24));
        box.addView(t);
        TextView go = button("사진 선택하기", ACCENT, Color.WHITE, this::askPermission);
        go.setTag("authorize");
        box.addView(go, new LinearLayout.LayoutParams(dp(240), -2));
        TextView settings = textButton("설정 열기", () -> startActivity(new Intent(
                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()))));
        settings.setTag("openSettings");
        box.addView(settings);
        return box;
    }

    /**
     * Chooses the permission set by API level: 34 and up adds the user-selected partial grant, 33
     * uses the split image and video permissions, and older levels use the single storage
     * permission. ACCESS_MEDIA_LOCATION is in every set because the platform redacts photo
     * location without it.
     */
    String[] mediaPermissions() {
        if (Build.VERSION.SDK_INT >= 34) return new String[]{Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED,
                Manifest.permission.ACCESS_MEDIA_LOCATION};
        if (Build.VERSION.SDK_INT >= 33) return new String[]{Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.ACCESS_MEDIA_LOCATION};
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_MEDIA_LOCATION};
    }

    /**
     * Access counts as granted with full image permission, or on 34 and up with only a
     * user-selected subset; the video permission is not checked.
     */
    boolean granted() {
        String main = Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES
                : Manifest.permission.READ_EXTERNAL_STORAGE;
        return checkSelfPermission(main) == PackageManager.PERMISSION_GRANTED || limited();
    }

    /**
     * True only in the partial state: API 34 or higher, no full image permission, but the
     * user-selected grant is held. update() then offers the button for changing the selection.
     */
    boolean limited() {
        return Build.VERSION.SDK_INT >= 34
                && checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * onRequestPermissionsResult does not check request code 7; it simply evaluates granted()
     * again.
     */
    void askPermission() { requestPermissions(mediaPermissions(), 7); }

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        // Runs on every result, including a repeated partial selection, and starts the reload from
        // an empty item list.
        if (granted()) { lib.items = new ArrayList<>(); lib.reload(); }
        update();
    }

    /* ---------- 화면 동기화 ---------- */

    int lastFilter = -1; long lastCurrent = -2;

    /**
     * Can run many times in a row. Each step sets views from the current Library state, and
     * one-time events are cleared as they are consumed.
     */
    void update() {
        // Returns early when build() has not created the views yet.
        if (root == null) return;
        boolean granted = granted();
        authView.setVisibility(granted ? View.GONE : View.VISIBLE);
        // The settings link shows only without access and only once an earlier call has stored the
        // "asked" flag. The flag is written just below, so the first call without access hides the
        // link and later calls show it.
        authView.findViewWithTag("openSettings").setVisibility(granted || !getPreferences(MODE_PRIVATE)
                .getBoolean("asked", false) ? View.GONE : View.VISIBLE);
        if (!granted) {
            getPreferences(MODE_PRIVATE).edit().putBoolean("asked", true).apply();
            bottom.setVisibility(View.GONE); return;
        }
        bottom.setVisibility(View.VISIBLE);

        // The segment and the filter icon are rebuilt only when the filter, the order or the hide
        // option changed, so frequent progress updates leave those views alone.
        if (lastFilter != lib.filter || lastOldest != lib.oldestFirst
                || lastHide != lib.hideCompressed) {
            // A real change of view resets the grid scroll. After build() lastFilter is -1, so a
            // rotation keeps the scroll position.
            if (lastFilter != -1) grid.resetScroll();
            lastFilter = lib.filter; lastOldest = lib.oldestFirst; lastHide = lib.hideCompressed;
            LinearLayout seg = segmented(Library.FILTERS, lib.filter, lib::setFilter);
            segment.removeAllViews(); segment.addView(seg, new LinearLayout.LayoutParams(-1, -2, 1));
            // The filter icon switches to the "on" glyph in the accent color when either
            // non-default option, oldest first or hide compressed, is active.
            viewMenu.setImageDrawable(new Icon(lib.oldestFirst || lib.hideCompressed ? Icon.FILTER_ON : Icon.FILTER,
                    dp(24), lib.oldestFirst || lib.hideCompressed ? ACCENT : INK));
        }
        // Segment items are disabled while a run is busy; the view menu below is disabled and
        // dimmed the same way.
        for (int i = 0; i < segment.getChildCount(); i++) segment.getChildAt(i).setEnabled(!lib.busy);

        grid.setItems(lib.visible);
        countText.setText(String.format(Locale.KOREA, "%,d개", lib.visible.size()));
        selectAll.setText(lib.allVisibleSelected() ? "전체 해제" : "전체 선택");
        // Select-all needs Library to be neither busy nor loading and to have at least one
        // selectable item; otherwise the button is disabled and dimmed to 40%.
        boolean enabled = !lib.busy && !lib.loading && lib.selectableCount > 0;
        selectAll.setEnabled(enabled); selectAll.setAlpha(enabled ? 1 : 0.4f);
        viewMenu.setEnabled(!lib.busy); viewMenu.setAlpha(lib.busy ? 0.4f : 1);

        boolean none = lib.visible.isEmpty();
        // With an empty visible list, the spinner shows while loading and the empty message shows
        // afterwards; when there are items, neither shows.
        loadingView.setVisibility(lib.loading && none ? View.VISIBLE : View.GONE);
        gridHost.findViewWithTag("empty").setVisibility(!lib.loading && none ? View.VISIBLE : View.GONE);
        // Filter index 1 gets its own empty message; every other filter gets the general one.
        emptyText.setText(lib.filter == 1 ? "스크린샷이 없어요" : "압축할 파일이 없어요");
        limitedButton.setVisibility(limited() ? View.VISIBLE : View.GONE);

        busyPanel.setVisibility(lib.busy ? View.VISIBLE : View.GONE);
        idleRow.setVisibility(lib.busy ? View.GONE : View.VISIBLE);

        if (lib.busy) {
            // Per-mille progress counts finished items plus the current item's fraction, capped at
            // 0.99 so the bar never reaches the next item's mark before completed goes up. With
            // completed 3, itemProgress 0.5 and total 10, the result is 3.5 × 1000 / 10 = 350;
            // max(1, total) avoids dividing by zero.
            progressBar.setProgress((int) ((lib.completed + Math.min(lib.itemProgress, 0.99)) * 1000
                    / Math.max(1, lib.total)));
            progressText.setText(
                    lib.backgroundPaused ? "일시 대기"
                    : String.format(Locale.KOREA, "%,d / %,d", lib.completed, lib.total));
            // Once cancel has been requested, the button shows the stopping label and is disabled,
            // so the request can't be sent twice.
            stopButton.setText(lib.cancelRequested ? "멈추는 중" : "여기까지");
            stopButton.setEnabled(!lib.cancelRequested);
            // lastSizes is read as a before/after byte pair; the text and the icon are cleared
            // together when it is null.
            lastSizes.setText(lib.lastSizes == null ? "" :
                    bytes(lib.lastSizes[0]) + " → " + bytes(lib.lastSizes[1]));
            lastSizes.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    lib.lastSizes == null ? null : new Icon(Icon.DOWN, dp(16), GRAY), null, null, null);
            lastSizes.setCompoundDrawablePadding(dp(4));
            etaText.setText(lib.remaining != null ? eta(lib.remaining) : "");
            etaText.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    lib.remaining == null ? null : new Icon(Icon.CLOCK, dp(16), GRAY), null, null, null);
            etaText.setCompoundDrawablePadding(dp(4));
            // The screen stays on only while a run is busy; every idle update clears the flag.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        int sel = lib.selectedVisibleCount();
        compress.setText(sel == 0 ? "선택 필요" : String.format(Locale.KOREA, "%,d개 압축", sel));
        compress.setEnabled(sel > 0);
        // The background is created again on each call because its fill switches between the
        // accent color and gray with the selection count.
        compress.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33000000),
                round(sel > 0 ? ACCENT : 0xFFDCDCE2, dp(25)), null));
        compress.setTextColor(sel > 0 ? Color.WHITE : 0xFF8E8E93);

        // idle tests lib.selected as a whole, while sel above comes from selectedVisibleCount.
        boolean idle = lib.selected.isEmpty();
        // The spinner shows while an estimate is being computed for a selection.
        keepSpin.setVisibility(!idle && lib.estimating ? View.VISIBLE : View.GONE);
        // The icon hides only while an estimate is running with no earlier estimate to show, so in
        // that case the spinner takes its place.
        keepIcon.setVisibility(idle || !lib.estimating || lib.estimate != null ? View.VISIBLE : View.GONE);
        keepIcon.setImageDrawable(new Icon(idle ? Icon.CALENDAR : Icon.DOWN, dp(20), ACCENT));
        // Three states: with no selection, the date-keeping note; with a known estimate, "before →
        // about after", grayed while a new estimate runs; otherwise a computing label.
        if (idle) {
            keepText.setText("촬영 날짜 유지"); keepText.setTextColor(INK);
        } else if (lib.estimate != null) {
            keepText.setText(bytes(lib.estimate[0]) + " → 약 " + bytes(lib.estimate[1]));
            keepText.setTextColor(lib.estimating ? GRAY : INK);
        } else {
            keepText.setText("계산 중"); keepText.setTextColor(GRAY);
        }

        // The grid follows the item being processed only when the current id changes; lastCurrent
        // starts at -2, so the first id always counts as a change.
        if (lib.busy && lib.currentID != lastCurrent) {
            lastCurrent = lib.currentID; grid.follow(lib.currentID);
        }
        // showResults and message are one-time events. They are cleared before acting, so later
        // updates don't reopen the result page or show the dialog again.
        if (lib.showResults) { lib.showResults = false; openResult(); }
        if (lib.message != null) {
            String m = lib.message; lib.message = null;
            new AlertDialog.Builder(this).setMessage(m).setPositiveButton("확인", null).show();
        }
        grid.invalidate();
        // Iterates over a copy, because a refresh may add entries or a dismiss may remove one,
        // which would break iteration over the live list.
        for (Runnable r : new ArrayList<>(pageRefresh)) r.run();
    }

    /**
     * Last seen order and hide flags, compared in update() together with lastFilter.
     */
    boolean lastOldest, lastHide;

    /**
     * Popup menu for sort order and for hiding compressed items; each choice goes to Library, and
     * the change reaches update() through the filter comparison there.
     */
    void openViewMenu() {
        PopupMenu menu = new PopupMenu(this, viewMenu);
        menu.getMenu().add(1, 1, 0, "최신순").setCheckable(true).setChecked(!lib.oldestFirst);
        menu.getMenu().add(1, 2, 1, "오래된순").setCheckable(true).setChecked(lib.oldestFirst);
        // Group 1 is exclusive, so its two sort items behave as radio buttons; item 3 in group 2
        // is a separate checkbox.
        menu.getMenu().setGroupCheckable(1, true, true);
        menu.getMenu().add(2, 3, 2, "압축된 것 숨기기").setCheckable(true).setChecked(lib.hideCompressed);
        menu.setOnMenuItemClickListener(item -> {
            tick(root);
            // Item 3 flips hiding; items 1 and 2 set oldest-first to whether item 2 was picked.
            if (item.getItemId() == 3) lib.setHide(!lib.hideCompressed);
            else lib.setOldest(item.getItemId() == 2);
            return true;
        });
        menu.show();
    }

    /* ---------- 포맷 ---------- */

    static String bytes(long value) {
        // Uses decimal units, dividing by 1000 rather than 1024; values below 1000 show as raw
        // bytes.
        if (value < 1000) return value + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double v = value; int i = -1;
        // Divides by 1000 until the value is below 1000 or the unit is TB, so larger values stay
        // in TB. For example, 2,345,678 becomes 2,345.678 and then 2.345678 with i = 1, which
        // prints as "2.3 MB".
        do { v /= 1000; i++; } while (v >= 1000 && i < units.length - 1);
        // KB values and three-digit values get no decimal, the rest get one: 150,000,000 gives
        // "150 MB" and 1,234 gives "1 KB". Locale.US fixes the decimal point.
        String s = v >= 100 || i == 0 ? String.format(Locale.US, "%.0f", v)
                                      : String.format(Locale.US, "%.1f", v);
        return s + " " + units[i];
    }

    /**
     * Turns the remaining seconds into a coarse Korean phrase, growing less precise as the time
     * grows.
     */
    static String eta(double seconds) {
        // Anything under a minute gets the "almost done" phrase.
        if (seconds < 60) return "곧 끝남";
        // From three hours up, only whole hours are shown: 11,000 s is 3.06 hours, which rounds to
        // 3.
        if (seconds >= 3 * 3600) return "약 " + Math.round(seconds / 3600) + "시간 남음";
        // Otherwise the minutes are rounded to the nearest 5, with a floor of 5. For example, 100
        // s is 0.33 fives, which rounds to 0 and is raised to 5 minutes; 4,000 s is 13.3 fives,
        // which rounds to 13, giving 65 minutes.
        int minutes = Math.max(5, (int) Math.round(seconds / 60 / 5) * 5);
        if (minutes < 60) return "약 " + minutes + "분 남음";
        // 65 minutes splits into 1 hour and 5 minutes; 3,570 s rounds to 60 minutes and shows as 1
        // hour with no minutes part.
        int rest = minutes % 60;
        return rest == 0 ? "약 " + minutes / 60 + "시간 남음"
                         : "약 " + minutes / 60 + "시간 " + rest + "분 남음";
    }

    /* ---------- 페이지: 뒤 화면처럼 보이게 하되 실제로는 독립 창이다 ---------- */

    Dialog page(String title, View body, View action, View bottomBar, int backdrop) {
        // Full-screen dialog built to look like a pushed page: a back row with the title, an
        // optional action at the right, the body filling the middle and an optional bottom bar.
        // The NoActionBar theme gives a window with no title bar.
        Dialog dialog = new Dialog(this, android.R.style.Theme_Material_Light_NoActionBar);
        LinearLayout box = col(); box.setBackgroundColor(backdrop);
        LinearLayout header = row();
        header.setPadding(dp(4), 0, dp(8), 0);
        LinearLayout back = row(); back.setMinimumHeight(dp(48));
        back.setPadding(dp(8), 0, dp(12), 0); back.setBackground(ripple());
        back.setContentDescription(title + " 닫기");
        back.addView(icon(Icon.BACK, 20, INK)); TextView t = label(title, 17, INK, true);
        t.setPadding(dp(4), 0, 0, 0); back.addView(t);
        // The back row only dismisses the dialog; callers do their cleanup in dismiss listeners.
        back.setOnClickListener(x -> { tap(x); dialog.dismiss(); });
        back.setTag("back-" + title); header.addView(back);
        header.addView(space());
        if (action != null) header.addView(action);
        box.addView(header);
        box.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        if (bottomBar != null) box.addView(bottomBar);
        // The dialog also draws edge to edge, so the box pads itself by the system bar and cutout
        // insets.
        box.setOnApplyWindowInsetsListener((v, insets) -> {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        dialog.setContentView(box);
        Window window = dialog.getWindow();
        // A match-parent size makes the dialog cover the screen instead of wrapping its content.
        window.setLayout(-1, -1);
        window.setDecorFitsSystemWindows(false);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        // An opaque black backdrop keeps light system bar icons; any other backdrop asks for dark
        // icons.
        window.getDecorView().setSystemUiVisibility(
                backdrop != 0xFF000000
                        ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                        : 0);
        return dialog;
    }

    /* ---------- 설정 그룹 창 ---------- */

    LinearLayout card() {
        // White rounded card; addCard places it with 16dp side margins.
        LinearLayout c = col(); c.setBackground(round(Color.WHITE, dp(14)));
        c.setPadding(dp(16), dp(6), dp(8), dp(6)); return c;
    }

    /**
     * Small gray section caption, indented by the same 16dp as the cards below it.
     */
    TextView header(String text) {
        TextView h = label(text, 13, GRAY, false); h.setPadding(dp(16), dp(18), 0, dp(6));
        return h;
    }

    void addCard(LinearLayout column, View card) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(dp(16), dp(4), dp(16), dp(4)); column.addView(card, lp);
    }

    /* 특성 한 줄: 이름, 설명 버튼, 그리고 그 밑에 그룹 버튼 한 줄 */
    LinearLayout infoRow(String name, String[][] info, String[] names, int current,
                 IntConsumer select) {
        // Settings block: the name, with an optional info button, above a segmented control.
        // Without info, the head keeps the same 44dp height so rows still line up.
        LinearLayout box = col(); box.setPadding(0, dp(6), 0, dp(8));
        LinearLayout head = row();
        head.addView(label(name, 16, INK, false));
        if (info != null) {
            ImageView i = iconButton(Icon.INFO, name + " 설명", () -> showInfo(name, info));
            i.setImageDrawable(new Icon(Icon.INFO, dp(20), ACCENT)); i.setTag("info-" + name);
            head.addView(i, new LinearLayout.LayoutParams(dp(44), dp(44)));
        } else head.setMinimumHeight(dp(44));
        box.addView(head);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.rightMargin = dp(8);
        box.addView(segmented(names, current, select), lp);
        return box;
    }

    /**
     * Each pair in info is a heading and its text, shown as a bold title and a paragraph inside an
     * alert.
     */
    void showInfo(String title, String[][] info) {
        LinearLayout body = col(); body.setPadding(dp(22), dp(18), dp(22), dp(6));
        for (String[] part : info) {
            body.addView(label(part[0], 15, INK, true));
            TextView t = label(part[1], 15, INK, false); t.setLineSpacing(0, 1.25f);
            t.setPadding(0, dp(4), 0, dp(14)); body.addView(t);
        }
        new AlertDialog.Builder(this).setTitle(title).setView(body)
                .setPositiveButton("닫기", null).show();
    }

    void openSettings() {
        // Settings can't be opened while a run is busy.
        if (lib.busy) return;
        ScrollView scroll = new ScrollView(this);
        LinearLayout column = col(); column.setPadding(0, 0, 0, dp(24));
        scroll.addView(column);
        Dialog dialog = page("압축 설정", scroll, null, null, GROUP);
        // The expanded state is kept in an array so the lambdas can change it. The section starts
        // expanded when preset() is negative, the same value that leaves no preset highlighted.
        boolean[] detailed = { lib.settings.preset() < 0 };
        // A one-element array lets the refresh lambda refer to itself after each change.
        Runnable[] refresh = new Runnable[1];
        // Rebuilds the whole column from the current settings after any change, so every highlight
        // matches; each handler saves the settings before it calls this.
        refresh[0] = () -> {
            column.removeAllViews(); Settings s = lib.settings;
            LinearLayout qualityHead = row();
            qualityHead.addView(label("압축 정도", 13, GRAY, false));
            ImageView info = iconButton(Icon.INFO, "압축 정도 설명", () -> showInfo("압축 정도",
                    new String[][]{
                        {"최대 압축", "1,280px · 화질 70% · HDR 버리기 · 영상 720p. 가장 작아요."},
                        {"보통", "2,560px · 화질 82% · HDR 살리기 · 영상 1080p. 폰으로 볼 땐 원본과 구분하기 어려워요."},
                        {"화질 우선", "원래 해상도 · 화질 90% · HDR 살리기 · 영상 1080p. 덜 줄어요."}}));
            info.setImageDrawable(new Icon(Icon.INFO, dp(18), ACCENT));
            qualityHead.addView(info, new LinearLayout.LayoutParams(dp(40), dp(40)));
            qualityHead.setPadding(dp(16), dp(8), 0, 0); column.addView(qualityHead);
            LinearLayout presetBox = card(); presetBox.setPadding(dp(12), dp(12), dp(12), dp(4));
            // Picking a preset applies its values to s through apply, then saves and redraws.
            presetBox.addView(segmented(Settings.PRESETS, s.preset(), which -> {
                s.apply(which); lib.saveSettings(); refresh[0].run();
            }));
            LinearLayout more = row(); more.setMinimumHeight(dp(48));
            more.setPadding(dp(4), 0, dp(4), 0); more.setTag("settingsDetail");
            more.setBackground(ripple());
            more.addView(label("자세히", 16, INK, false)); more.addView(space());
            ImageView chev = icon(Icon.CHEVRON_DOWN, 18, GRAY);
            chev.setRotation(detailed[0] ? 180 : 0); more.addView(chev);
            more.setOnClickListener(x -> { tick(x); detailed[0] = !detailed[0]; refresh[0].run(); });
            presetBox.addView(more);
            if (detailed[0]) {
                // The value 100000 stands for the "original" option. indexOf returns -1 for any
                // other edge, which leaves no option highlighted.
                int[] edges = {100000, 2560, 1920, 1280};
                presetBox.addView(infoRow("사진 긴 변", null, new String[]{"원래", "2,560", "1,920", "1,280"},
                        indexOf(edges, s.edge), which -> { s.edge = edges[which]; lib.saveSettings(); refresh[0].run(); }));
                presetBox.addView(infoRow("HDR", new String[][]{
                            {"살리기", "하늘·불빛처럼 밝은 곳이 HDR 화면에서 원본처럼 빛나요. 용량은 조금 더 커요."},
                            {"버리기", "일반 사진으로 저장해요. 가장 작아지지만 밝은 곳이 덜 빛나요."}},
                        new String[]{"살리기", "버리기"}, s.hdr ? 0 : 1, which -> { s.hdr = which == 0; lib.saveSettings(); refresh[0].run(); }));
                double[] qualities = {0.9, 0.82, 0.7};
                // The stored quality maps to an option by thresholds between 0.9, 0.82 and 0.7:
                // above 0.86 is index 0, above 0.76 is index 1, anything else is 2. So 0.85 shows
                // as the middle option.
                presetBox.addView(infoRow("화질", new String[][]{
                            {"높게 · 90%", "원본과 거의 같아요. 덜 줄어요."},
                            {"균형 · 82%", "폰 화면에서는 원본과 구분하기 어려워요."},
                            {"작게 · 70%", "가장 작아요. 크게 확대하면 머리카락·하늘에 티가 날 수 있어요."}},
                        new String[]{"높게 90%", "균형 82%", "작게 70%"},
                        s.quality > 0.86 ? 0 : s.quality > 0.76 ? 1 : 2, which -> {
                            s.quality = qualities[which]; lib.saveSettings(); refresh[0].run(); }));
                // Any video value other than 720 shows as 1080p.
                presetBox.addView(infoRow("영상 해상도", null, new String[]{"1080p", "720p"},
                        s.video == 720 ? 1 : 0, which -> { s.video = which == 0 ? 1080 : 720; lib.saveSettings(); refresh[0].run(); }));
            }
            addCard(column, presetBox);

            LinearLayout shots = card(); shots.setPadding(dp(12), dp(4), dp(12), dp(4));
            // The String indexOf falls back to 0, so an unknown value highlights the first option.
            String[] shotValues = {"small", "smallest", "same"};
            shots.addView(infoRow("스크린샷",
                    new String[][]{{"작게", "글자가 원본처럼 또렷해요."}, {"아주 작게", "가장 작아요. 확대하면 작은 글자가 조금 흐려요."},
                        {"사진 설정대로", "스크린샷도 일반 사진과 똑같이 위 압축 정도로 줄여요. 덜 줄어요."}},
                        new String[]{"작게", "아주 작게", "사진대로"}, indexOf(shotValues, s.shots), which -> { s.shots = shotValues[which]; lib.saveSettings(); refresh[0].run(); }));
            shots.addView(infoRow("인물 사진",
                    new String[][]{{"건너뛰기", "원본 그대로 둬요. 배경 흐림을 나중에도 바꿀 수 있어요."}, {"압축", "지금 보이는 배경 흐림을 사진에 굳혀서 줄여요. 흐림은 더 못 바꿔요."}},
                    new String[]{"건너뛰기", "압축"}, s.portrait ? 1 : 0, which -> { s.portrait = which == 1; lib.saveSettings(); refresh[0].run(); }));
            shots.addView(infoRow("저장 형식",
                    new String[][]{{"자동", "사진은 JPEG, 스크린샷·투명 배경 사진은 WebP 로 저장해요. WebP 는 같은 화질에서 더 작아요."},
                        {"JPEG", "어디서나 열려요. 스크린샷은 조금 더 커요. 투명 배경 사진은 압축하지 않아요."}},
                        new String[]{"자동", "JPEG"}, s.jpeg ? 1 : 0, which -> { s.jpeg = which == 1; lib.saveSettings(); refresh[0].run(); }));
            addCard(column, shots);

            LinearLayout extra = card(); extra.setPadding(dp(16), 0, dp(8), 0);
            extra.addView(linkRow("날짜·메타정보", this::openPreservation));
            View divider = new View(this);
            divider.setBackgroundColor(SOFT); extra.addView(divider,
                    new LinearLayout.LayoutParams(-1, 1));
            View diag = linkRow("진단 기록", this::openDiag);
            diag.setTag("diagnostics");
            extra.addView(diag);
            LinearLayout.LayoutParams extraParams = new LinearLayout.LayoutParams(-1, -2);
            extraParams.setMargins(dp(16), dp(20), dp(16), dp(4));
            column.addView(extra, extraParams);
        };
        refresh[0].run(); dialog.show();
    }

    /**
     * Returns -1 when the target is absent, which segmented treats as no selection.
     */
    static int indexOf(int[] values, int target) {
        for (int i = 0; i < values.length; i++) if (values[i] == target) return i;
        return -1;
    }
    /**
     * Returns 0 when the target is absent, unlike the int version. equals is called on each
     * element, so the elements must not be null.
     */
    static int indexOf(String[] values, String target) {
        for (int i = 0; i < values.length; i++) if (values[i].equals(target)) return i;
        return 0;
    }

    /**
     * Navigation row: a label, a spacer and a chevron; a tap gives feedback and then runs the
     * action.
     */
    View linkRow(String text, Runnable action) {
        LinearLayout row = row(); row.setMinimumHeight(dp(52));
        row.addView(label(text, 16, INK, false)); row.addView(space());
        row.addView(icon(Icon.RIGHT, 16, GRAY)); row.setBackground(ripple());
        row.setOnClickListener(v -> { tap(v); action.run(); });
        return row;
    }

    void openPreservation() {
        ScrollView scroll = new ScrollView(this);
        LinearLayout column = col(); column.setPadding(0, 0, 0, dp(24));
        scroll.addView(column);
        // Each inner array is one section: element 0 becomes the header and the remaining elements
        // become lines inside one card.
        String[][] sections = {
            {"보존", "원래 촬영 날짜", "원래 위치", "카메라·렌즈·노출 정보", "즐겨찾기·같은 폴더(앨범)"},
            {"갤러리 정렬", "촬영 날짜순에서는 원래 날짜에 표시돼요.",
                "추가한 순서로 보면 압축본이 최근 항목에 보일 수 있어요."},
            {"압축 범위", "사진 크기와 화질은 달라져요. 파일 이름에 _compressed 가 붙어요.",
                "모션 포토·RAW·HDR 영상·고속 영상 등 특수 파일은 건너뛰어요. 인물 사진은 설정에서 골라요."}
        };
        for (String[] section : sections) {
            column.addView(header(section[0]));
            LinearLayout card = card(); card.setPadding(dp(16), dp(10), dp(16), dp(10));
            for (int i = 1; i < section.length; i++) {
                TextView row = label(section[i], 16, INK, false);
                row.setLineSpacing(0, 1.25f);
                row.setPadding(0, dp(6), 0, dp(6)); card.addView(row);
            }
            addCard(column, card);
        }
        page("날짜·메타정보", scroll, null, null, GROUP).show();
    }

    void openDiag() {
        ScrollView scroll = new ScrollView(this);
        TextView body = label("", 12, INK, false);
        body.setTypeface(Typeface.MONOSPACE); body.setTextIsSelectable(true);
        body.setPadding(dp(16), dp(8), dp(16), dp(16)); scroll.addView(body);
        String text;
        // The diagnostic file is read as UTF-8; any failure shows an empty log instead of an
        // error.
        try { text = new String(Library.readAll(Diag.file(this)), "UTF-8"); }
        catch (Exception ignored) { text = ""; }
        body.setText(text);
        String copy = text;
        // The share action sends the text captured when the page opened; the log is not read
        // again.
        page("진단 기록", scroll, iconButton(Icon.SHARE, "보내기", () -> startActivity(Intent.createChooser(
                new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_SUBJECT, "사진 영상 압축 진단 기록")
                        .putExtra(Intent.EXTRA_TEXT, copy), "진단 기록 보내기"))), null, Color.WHITE).show();
        // Posted so the scroll runs after layout, once the content height is known, leaving the
        // newest lines in view at the bottom.
        scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
    }

    /* ---------- 기록 ---------- */

    ImageView thumb(long id, boolean video, int size) {
        // Returns at once with a rounded placeholder and loads the thumbnail on the shared pool.
        ImageView img = new ImageView(this); img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The id tag records which item this view shows; clipping to the outline rounds the bitmap
        // to the background's shape.
        img.setBackground(round(SOFT, dp(8))); img.setClipToOutline(true); img.setTag(id);
        Uri uri = ContentUris.withAppendedId(video
                ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        int px = dp(size);
        PhotoGrid.Thumbs.get(this).pool.execute(() -> {
            try {
                Bitmap bm = getContentResolver().loadThumbnail(uri, new Size(px, px), null);
                // The bitmap is set on the UI thread and only when the tag still holds this id; a
                // failed load leaves the placeholder.
                img.post(() -> { if (Long.valueOf(id).equals(img.getTag())) img.setImageBitmap(bm); });
            } catch (Exception ignored) {}
        });
        return img;
    }

    void openHistory() {
        // Full-screen list of every compression record, grouped by run time, with a size summary,
        // multi-select of deletable originals and a bottom bar for deleting them.
        ListView list = new ListView(this);
        list.setDivider(null); list.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // Ids of the selected records, kept across refreshes and trimmed to the current candidates
        // on each refresh.
        HashSet<String> selected = new HashSet<>();
        // The empty action is a placeholder; each refresh sets a listener bound to the current
        // selection.
        TextView top = textButton("전체 선택", () -> {}); top.setTag("historySelectAll");
        FrameLayout dock = new FrameLayout(this); dock.setPadding(dp(18), dp(10), dp(18), dp(10));
        dock.setBackgroundColor(0xF7F9F9FB);
        // As with the top button, each refresh replaces the empty action and sets the label and
        // enabled state.
        TextView delete = button("", RED, Color.WHITE, () -> {}); dock.addView(delete);
        Dialog dialog = page("압축 기록", list, top, dock, GROUP);
        // Mixed rows: plain String headers, summary strings that start with "=", and
        // Library.Record entries.
        ArrayList<Object> rows = new ArrayList<>();
        BaseAdapter adapter = new BaseAdapter() {
            public int getCount() { return rows.size(); }
            public Object getItem(int i) { return rows.get(i); }
            public long getItemId(int i) { return i; }
            public int getViewTypeCount() { return 2; }
            public int getItemViewType(int i) { return rows.get(i) instanceof Library.Record ? 1 : 0; }
            // Every row reports itself disabled, so the ListView does no item clicks or selection
            // highlight; record rows handle their own touches.
            public boolean isEnabled(int i) { return false; }
            public View getView(int i, View reusable, ViewGroup parent) {
                Object row = rows.get(i);
                if (row instanceof String) {
                    String text = (String) row;
                    if (text.startsWith("=")) {
                        // 누를 수 없는 요약 줄: 이름과 값
                        String[] part = text.substring(1).split("\\|");
                        // Summary row format is "=name|value": the text after "=" splits on "|"
                        // into a label and a bold value.
                        LinearLayout line = row(); line.setPadding(dp(32), dp(10), dp(32), dp(2));
                        line.addView(label(part[0], 15, INK, false)); line.addView(space());
                        TextView n = label(part[1], 15, INK, true);
                        n.setFontFeatureSettings("tnum"); line.addView(n);
                        return line;
                    }
                    return header(text);
                }
                // A toggle redraws the list and runs every page refresh, so the counts, the
                // select-all button and the delete bar follow the selection.
                return historyRow((Library.Record) row, selected,
                        () -> { notifyAdapter(list); pageRefresh.forEach(Runnable::run); }, dialog);
            }
        };
        list.setAdapter(adapter);
        Runnable refresh = () -> {
            rows.clear();
            ArrayList<Library.Record> records;
            // The records are copied under their lock, so building the rows works from one stable
            // snapshot.
            synchronized (lib.records) { records = new ArrayList<>(lib.records); }
            ArrayList<Library.Record> selectable = lib.candidatesForDeletion();
            // Drops ids that are no longer deletion candidates, so the count and the delete action
            // cover only current candidates.
            selected.retainAll(idsOfRecords(selectable));
            if (records.isEmpty()) {
                rows.add("압축 기록이 없어요");
            } else {
                // originals adds up the sizes of the deletable originals; after adds up, for
                // deleted records only, the space already saved as before − after, floored at 0.
                long originals = 0, after = 0; boolean anyDeleted = false;
                for (Library.Record r : selectable) originals += r.before;
                for (Library.Record r : records) if (r.deleted) {
                    anyDeleted = true; after += Math.max(0, r.before - r.after);
                }
                rows.add("=원본 지우면 비는 용량|" + bytes(originals));
                if (anyDeleted) rows.add("=이미 줄인 용량|" + bytes(after));
                // Records are grouped by their at value, keeping their order within each group.
                // Groups are listed newest first, and at == 0 gets the "earlier compression"
                // header.
                LinkedHashMap<Long, ArrayList<Library.Record>> groups = new LinkedHashMap<>();
                for (Library.Record record : records)
                    groups.computeIfAbsent(record.at, k -> new ArrayList<>()).add(record);
                ArrayList<Long> dates = new ArrayList<>(groups.keySet());
                dates.sort(Collections.reverseOrder());
                SimpleDateFormat format = new SimpleDateFormat("M월 d일 a h:mm", Locale.KOREA);
                for (Long day : dates) {
                    rows.add(day == 0 ? "이전 압축" : format.format(new Date(day)) + " 압축");
                    rows.addAll(groups.get(day));
                }
            }
            // all is fixed at refresh time; the listener below is set again on every refresh, so
            // it always uses the current value.
            boolean all = !selectable.isEmpty() && selected.containsAll(idsOfRecords(selectable));
            top.setText(all ? "전체 해제" : "전체 선택");
            top.setVisibility(selectable.isEmpty() ? View.GONE : View.VISIBLE);
            top.setOnClickListener(x -> { tap(x); if (all) selected.clear(); else selected.addAll(idsOfRecords(selectable)); pageRefresh.forEach(Runnable::run); });
            // The dock shows only when something is selected; while a delete runs, the button
            // shows the in-progress label and is disabled.
            dock.setVisibility(selected.isEmpty() ? View.GONE : View.VISIBLE);
            delete.setText(lib.deleting ? "지우는 중"
                    : String.format(Locale.KOREA, "원본 %,d개 삭제", selected.size()));
            delete.setEnabled(!lib.deleting); delete.setTag("historyDelete");
            // A copy of the selection is passed, so clearing selected after confirmation doesn't
            // empty the set being deleted.
            delete.setOnClickListener(x -> { tap(x); confirmDelete(new HashSet<>(selected), () -> selected.clear()); });
            adapter.notifyDataSetChanged();
        };
        // Registered so update() refreshes this page; the dismiss listener removes it again.
        pageRefresh.add(refresh);
        dialog.setOnDismissListener(d -> pageRefresh.remove(refresh));
        refresh.run();
        dialog.show();
    }

    static void notifyAdapter(ListView list) {
        if (list.getAdapter() instanceof BaseAdapter) ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Collects the id of each record into a new set.
     */
    static Set<String> idsOfRecords(List<Library.Record> records) {
        HashSet<String> result = new HashSet<>();
        for (Library.Record r : records) result.add(r.id);
        return result;
    }

    /**
     * Deleting starts only from the positive button. done runs right after startDelete is called,
     * not when the deletion finishes.
     */
    void confirmDelete(Set<String> ids, Runnable done) {
        new AlertDialog.Builder(this)
                .setTitle(String.format(Locale.KOREA, "원본 %,d개를 삭제할까요?", ids.size()))
                .setMessage("압축본은 남아요.")
                .setNegativeButton("취소", null)
                .setPositiveButton("삭제", (d, w) -> { startDelete(ids); done.run(); })
                .show();
    }

    View historyRow(Library.Record record, Set<String> selected, Runnable toggle, Dialog page) {
        // Only verified records that haven't been deleted can be selected or swiped.
        boolean candidate = record.verified && !record.deleted;
        boolean checked = selected.contains(record.id);
        FrameLayout frame = new FrameLayout(this);
        TextView delete = label("원본 삭제", 15, Color.WHITE, true); delete.setGravity(Gravity.CENTER);
        delete.setBackgroundColor(RED); delete.setPadding(dp(18), 0, dp(18), 0);
        frame.addView(delete, new FrameLayout.LayoutParams(-2, -1, Gravity.END));
        LinearLayout body = row(); body.setBackgroundColor(GROUP);
        body.setPadding(dp(16), dp(6), dp(16), dp(6)); body.setMinimumHeight(dp(68));
        LinearLayout content = row(); content.setBackground(round(Color.WHITE, dp(12)));
        content.setPadding(dp(10), dp(8), dp(12), dp(8));
        // After deletion the preview is taken from the output id, because the original has been
        // removed.
        ImageView preview = thumb(record.deleted ? record.output : record.original, record.video, 56);
        preview.setOnClickListener(x -> { tap(x); openViewer(record); });
        preview.setContentDescription("크게 보기");
        content.addView(preview, new LinearLayout.LayoutParams(dp(56), dp(56)));
        LinearLayout text = col(); text.setPadding(dp(12), 0, dp(8), 0);
        TextView sizes = label(bytes(record.before) + " → " + bytes(record.after), 16, INK, true);
        sizes.setFontFeatureSettings("tnum"); oneLine(sizes, 11, 16); text.addView(sizes);
        TextView when = label(new SimpleDateFormat("yyyy년 M월 d일 a h:mm", Locale.KOREA)
                .format(new Date(record.date)), 13, GRAY, false);
        when.setPadding(0, dp(4), 0, 0); oneLine(when, 9, 13); text.addView(when);
        // Unverified records show their note, or a default warning text when the note is null.
        if (!record.verified) { TextView warn = label(record.note == null ? "확인 필요 · 원본 유지"
                : record.note, 13, ORANGE, false); warn.setPadding(0, dp(3), 0, 0); text.addView(warn); }
        content.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        // Trailing slot: a "deleted" badge, a selection circle for candidates, or a warning icon
        // for anything else.
        if (record.deleted) {
            TextView done = label("원본 지움", 12, GRAY, false); done.setBackground(round(SOFT, dp(10)));
            done.setPadding(dp(8), dp(4), dp(8), dp(4)); content.addView(done);
        } else if (candidate) {
            // The circle is drawn in onDraw: red with a check when selected, a gray outline when
            // not. checked is fixed when the row is built, so a toggle only shows after the list
            // rebuilds its rows.
            content.addView(new View(this) {
                @Override protected void onDraw(Canvas c) {
                    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                    float x = getWidth() / 2f, y = getHeight() / 2f, r = dp(11);
                    if (checked) { p.setColor(RED); c.drawCircle(x, y, r, p);
                        Icon i = new Icon(Icon.CHECK, dp(16), Color.WHITE);
                        i.setBounds((int) x - dp(8), (int) y - dp(8), (int) x + dp(8), (int) y + dp(8));
                        i.draw(c);
                    } else { p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(1.6f)); p.setColor(0xFFB0B0B8); c.drawCircle(x, y, r, p); }
                }
            }, new LinearLayout.LayoutParams(dp(32), dp(32)));
        } else {
            content.addView(icon(Icon.WARN, 20, ORANGE));
        }
        body.addView(content, new LinearLayout.LayoutParams(-1, -2)); frame.addView(body,
                new FrameLayout.LayoutParams(-1, -2));
        frame.setContentDescription(bytes(record.before) + "에서 " + bytes(record.after)
                + (candidate ? (checked ? " · 삭제 선택됨" : " · 선택 안 됨") : ""));
        // Non-candidates get no swipe or tap handling, and their hidden delete action is removed
        // from view.
        if (!candidate) { delete.setVisibility(View.GONE); return frame; }
        frame.setTag("historyRow");

        // Gesture start: raw X, raw Y and the body's translation at that moment.
        float[] start = new float[3];
        // One listener handles both swiping the row left to reveal the delete action and tapping
        // to toggle selection; it consumes every event it receives.
        body.setOnTouchListener((v, e) -> {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    start[0] = e.getRawX(); start[1] = e.getRawY(); start[2] = body.getTranslationX();
                    return true;
                case MotionEvent.ACTION_MOVE: {
                    // A horizontal drag longer than 8dp and larger than the vertical movement
                    // takes over: the parent list stops intercepting, and the body follows the
                    // finger, clamped between 0 and minus the delete width.
                    float dx = e.getRawX() - start[0], dy = e.getRawY() - start[1];
                    if (Math.abs(dx) > dp(8) && Math.abs(dx) > Math.abs(dy)) {
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        body.setTranslationX(Math.min(0, Math.max(-delete.getWidth(), start[2] + dx)));
                    }
                    return true;
                }
                case MotionEvent.ACTION_UP: {
                    float dx = e.getRawX() - start[0], dy = e.getRawY() - start[1];
                    // Movement under 8dp in both directions counts as a tap. It first closes an
                    // open row; otherwise it opens the viewer if the tap is on the thumbnail, or
                    // toggles the selection unless a delete is running.
                    if (Math.abs(dx) < dp(8) && Math.abs(dy) < dp(8)) {
                        if (body.getTranslationX() != 0) { body.animate().translationX(0).setDuration(150); return true; }
                        Rect thumb = new Rect(); preview.getGlobalVisibleRect(thumb);
                        // Needed because this listener consumes all touches, so the preview's own
                        // click listener would otherwise never fire.
                        if (thumb.contains((int) e.getRawX(), (int) e.getRawY())) { preview.performClick(); return true; }
                        if (lib.deleting) return true;
                        tick(v); if (!selected.remove(record.id)) selected.add(record.id); toggle.run();
                        return true;
                    }
                    // A released drag snaps open when pulled past half the delete width and closes
                    // otherwise. With a 200 px delete action, releasing at -120 opens to -200,
                    // while releasing at -80 closes.
                    boolean open = body.getTranslationX() < -delete.getWidth() / 2f;
                    if (open) tick(v); body.animate().translationX(open ? -delete.getWidth() : 0).setDuration(150);
                    return true;
                }
                // A cancelled gesture, such as the list taking over for a vertical scroll, closes
                // the row.
                case MotionEvent.ACTION_CANCEL:
                    body.animate().translationX(0).setDuration(150);
                    return true;
            }
            return false;
        });
        // The revealed action closes the row and asks to confirm deleting this one record.
        delete.setOnClickListener(x -> {
            tap(x); body.animate().translationX(0).setDuration(150);
            confirmDelete(Collections.singleton(record.id), () -> {});
        });
        return frame;
    }

    /* 원본을 500개씩 나눠 차례로 휴지통 이동을 요청한다. */
    void startDelete(Set<String> ids) {
        // lib.prepareDelete supplies the URI list and the id set that becomes pendingDelete; the
        // chunk chain then starts.
        lib.prepareDelete(ids, (uris, completedIDs) -> {
            pendingDelete = completedIDs;
            deleteChunks.clear();
            // URIs are split into chunks of 500. For example, 1,203 URIs become chunks of 500, 500
            // and 203, each sent as its own request in order.
            for (int i = 0; i < uris.size(); i += 500)
                deleteChunks.add(new ArrayList<>(uris.subList(i, Math.min(uris.size(), i + 500))));
            nextDeleteChunk();
        });
    }

    /**
     * The chunk whose system request is currently open; onActivityResult adds it to the approved
     * set on success.
     */
    List<Uri> currentChunk;

    void nextDeleteChunk() {
        // An empty queue ends the chain.
        currentChunk = deleteChunks.poll();
        if (currentChunk == null) { finishDelete(); return; }
        // createTrashRequest with true asks to move these items to the trash. The user confirms in
        // a system dialog, and its result comes back under request code 42.
        try {
            IntentSender sender = MediaStore.createTrashRequest(getContentResolver(),
                    currentChunk, true).getIntentSender();
            startIntentSenderForResult(sender, 42, null, 0, 0, 0);
        } catch (Exception error) {
            // A failed request drops the remaining chunks and finishes with whatever was approved
            // so far.
            Diag.log(this, "삭제 요청 실패 · " + error);
            deleteChunks.clear(); currentChunk = null; finishDelete();
        }
    }

    /**
     * URIs the user approved across the chunks of the current chain; finishDelete clears the set.
     */
    HashSet<Uri> approvedUris = new HashSet<>();

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Only trash-request results are handled here.
        if (request != 42) return;
        // An approval adds the chunk and sends the next one. A denial, or any other result, stops
        // the chain but keeps the earlier approvals.
        if (result == RESULT_OK && currentChunk != null) {
            approvedUris.addAll(currentChunk); nextDeleteChunk();
        }
        else { deleteChunks.clear(); finishDelete(); }
    }

    /**
     * Reports to Library only the requested records whose original URI, rebuilt from record.video
     * and record.original, was in an approved chunk.
     */
    void finishDelete() {
        Set<String> requested = pendingDelete != null ? pendingDelete : Collections.emptySet();
        HashSet<String> recordIDs = new HashSet<>();
        synchronized (lib.records) {
            for (Library.Record record : lib.records) {
                if (!requested.contains(record.id)) continue;
                Uri uri = ContentUris.withAppendedId(record.video
                        ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, record.original);
                if (approvedUris.contains(uri)) recordIDs.add(record.id);
            }
        }
        lib.deleted(recordIDs, !recordIDs.isEmpty());
        if (!recordIDs.isEmpty()) success(root);
        // Resets the chain state, so the next delete starts with no leftover ids or URIs.
        pendingDelete = null; approvedUris.clear(); currentChunk = null;
    }

    /* ---------- 결과 ---------- */

    void openResult() {
        // Only one result page is kept: a new result replaces a page that is still showing.
        if (resultPage != null && resultPage.isShowing()) resultPage.dismiss();
        ScrollView scroll = new ScrollView(this);
        LinearLayout column = col(); column.setGravity(Gravity.CENTER_HORIZONTAL);
        column.setPadding(dp(18), dp(12), dp(18), dp(24)); scroll.addView(column);
        LinearLayout dock = col(); dock.setPadding(dp(18), dp(10), dp(18), dp(10));
        Dialog dialog = page("압축 결과", scroll, null, dock, GROUP); resultPage = dialog;
        // Captured once, so the haptic reflects whether the run had failures even if render runs
        // again later.
        boolean completed = lib.failures.isEmpty();
        // Success or reject feedback fires 150 ms after the page is set up.
        root.postDelayed(() -> {
            if (completed) success(root);
            else reject(root);
        }, 150);
        // Runs again on every update() through pageRefresh, so deleting from this page updates the
        // title, the sizes and the dock.
        Runnable render = () -> {
            column.removeAllViews(); dock.removeAllViews();
            ArrayList<Library.Record> records = lib.lastRunRows();
            ArrayList<Library.Record> deletable = new ArrayList<>(), deletedRows = new ArrayList<>();
            long before = 0, after = 0, savedByDeletion = 0;
            // Adds up before and after sizes across the run. Deleted records add their savings,
            // and verified records not yet deleted are offered for deletion.
            for (Library.Record record : records) {
                before += record.before; after += record.after;
                if (record.deleted) {
                    deletedRows.add(record);
                    savedByDeletion += Math.max(0, record.before - record.after);
                } else if (record.verified) {
                    deletable.add(record);
                }
            }
            // Green with a check when the run has records; orange with a warning when it has none.
            FrameLayout check = new FrameLayout(this);
            check.setBackground(round(records.isEmpty() ? ORANGE : GREEN, dp(30)));
            check.addView(icon(records.isEmpty() ? Icon.WARN : Icon.CHECK, 34, Color.WHITE), new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
            column.addView(check, new LinearLayout.LayoutParams(dp(60), dp(60)));
            // The title says nothing was compressed, or how many were compressed, or, once any
            // original is deleted, how many originals were removed.
            TextView title = label(records.isEmpty() ? "압축된 파일 없음"
                    : deletedRows.isEmpty() ? String.format(Locale.KOREA, "%,d개 압축 완료", records.size())
                    : String.format(Locale.KOREA, "원본 %,d개 지움", deletedRows.size()),
                    22, INK, true);
            title.setPadding(0, dp(14), 0, dp(6)); title.setTag("runResultTitle");
            column.addView(title);
            if (!records.isEmpty()) {
                TextView sizes = label(deletedRows.isEmpty()
                        ? bytes(before) + " → " + bytes(after)
                        : bytes(savedByDeletion) + " 줄임", 18, GRAY, false);
                sizes.setFontFeatureSettings("tnum"); sizes.setPadding(0, 0, 0, dp(14));
                column.addView(sizes);
                GridLayout grid = new GridLayout(this);
                // At least 4 columns, otherwise as many 76dp cells as fit in the width minus 36dp
                // of padding. At 1080 px and density 3, (1080 − 108) / 228 gives 4 columns, and
                // each cell is (972 − 12 × 4) / 4 = 231 px.
                int columns = Math.max(4, (getResources().getDisplayMetrics().widthPixels - dp(36)) / dp(76));
                grid.setColumnCount(columns);
                int size = (getResources().getDisplayMetrics().widthPixels - dp(36) - dp(4) * columns) / columns;
                // At most 200 thumbnails are added, however many records the run has.
                for (int i = 0; i < Math.min(records.size(), 200); i++) {
                    Library.Record record = records.get(i);
                    FrameLayout cell = new FrameLayout(this);
                    cell.addView(thumb(record.deleted ? record.output : record.original, record.video, 72),
                            new FrameLayout.LayoutParams(size, size));
                    if (!record.verified) cell.addView(icon(Icon.WARN, 18, ORANGE),
                            new FrameLayout.LayoutParams(-2, -2, Gravity.END | Gravity.TOP));
                    GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                    params.width = size; params.height = size; params.setMargins(dp(2), dp(2), dp(2), dp(2));
                    grid.addView(cell, params);
                }
                column.addView(grid);
            }
            if (!lib.failures.isEmpty()) {
                // Failure strings are grouped by reason and counted, keeping the order in which
                // each reason first appears.
                LinkedHashMap<String, Integer> reasons = new LinkedHashMap<>();
                for (String item : lib.failures) {
                    // The text after the first " · " is the reason, so "x · y" counts under "y".
                    // Two suffix rewrites follow, so entries that differ only in those endings
                    // share one count.
                    int index = item.indexOf(" · ");
                    String normalized = (index >= 0 ? item.substring(index + 3) : item)
                            .replace(" · 건너뜀", "")
                            .replace("아 건너뜀", "음");
                    reasons.merge(normalized, 1, Integer::sum);
                }
                LinearLayout failures = col(); failures.setBackground(round(Color.WHITE, dp(12)));
                failures.setPadding(dp(14), dp(10), dp(14), dp(10));
                for (Map.Entry<String, Integer> entry : reasons.entrySet()) {
                    TextView reason = label(entry.getKey() + " " + entry.getValue() + "개", 15, ORANGE, false);
                    reason.setCompoundDrawablesRelativeWithIntrinsicBounds(new Icon(Icon.WARN, dp(18), ORANGE), null, null, null);
                    reason.setCompoundDrawablePadding(dp(8)); reason.setPadding(0, dp(5), 0, dp(5));
                    failures.addView(reason);
                }
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                params.topMargin = dp(18); column.addView(failures, params);
            }
            // With deletable originals, the dock offers delete and later; otherwise it offers only
            // done.
            if (!deletable.isEmpty()) {
                TextView delete = button(lib.deleting ? "지우는 중"
                                : String.format(Locale.KOREA, "원본 %,d개 지우기", deletable.size()),
                        RED, Color.WHITE, () -> startDelete(idsOfRecords(deletable)));
                delete.setEnabled(!lib.deleting); delete.setTag("runResultDelete");
                dock.addView(delete);
                TextView later = textButton("나중에", dialog::dismiss);
                later.setTextColor(INK); later.setTag("runResultLater");
                dock.addView(later, new LinearLayout.LayoutParams(-1, -2));
            } else {
                TextView done = button("완료", ACCENT, Color.WHITE, dialog::dismiss);
                done.setTag("runResultDone"); dock.addView(done);
            }
        };
        pageRefresh.add(render);
        dialog.setOnDismissListener(d -> pageRefresh.remove(render));
        render.run(); dialog.show();
    }

    /* ---------- 돋보기 ---------- */

    void openViewer(Library.Record record) {
        // Black full-screen viewer for one record. It shows the compressed file and, while the
        // original still exists, a segment that switches to the original.
        FrameLayout frame = new FrameLayout(this); frame.setBackgroundColor(Color.BLACK);
        ImageView image = new ImageView(this); image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        frame.addView(image);
        ProgressBar spinner = new ProgressBar(this);
        frame.addView(spinner, new FrameLayout.LayoutParams(dp(40), dp(40), Gravity.CENTER));
        // Viewing the original is offered only for records not yet deleted for which Library.query
        // returns a result.
        boolean canShowOriginal = !record.deleted && Library.query(this, record.original, record.video) != null;
        Dialog dialog = new Dialog(this, android.R.style.Theme_Material_NoActionBar);
        LinearLayout top = row(); top.setPadding(dp(4), 0, dp(12), 0);
        top.setBackgroundColor(0x8C000000);
        ImageView close = iconButton(Icon.CLOSE, "닫기", () -> dialog.dismiss());
        close.setImageDrawable(new Icon(Icon.CLOSE, dp(22), Color.WHITE)); close.setTag("viewerClose");
        top.addView(close, new LinearLayout.LayoutParams(dp(48), dp(48)));
        FrameLayout picker = new FrameLayout(this); top.addView(picker, new LinearLayout.LayoutParams(0, -2, 1));
        frame.addView(top, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));

        // Load counter: each load increments it, and a finished decode is shown only if its id is
        // still the latest, so quick switching can't show an outdated image.
        int[] loadID = {0};
        IntConsumer[] load = new IntConsumer[1];
        // which 0 means the compressed output and 1 the original. The picker is rebuilt with the
        // new selection, and its segment calls back into this same loader.
        load[0] = which -> {
            picker.removeAllViews();
            if (canShowOriginal) {
                LinearLayout seg = segmented(new String[]{"압축본 " + bytes(record.after),
                        "원본 " + bytes(record.before)}, which, load[0]);
                seg.setTag("viewerPicker"); picker.addView(seg);
            } else {
                TextView single = label("압축본 " + bytes(record.after), 17, Color.WHITE, true);
                single.setGravity(Gravity.CENTER); picker.addView(single,
                        new FrameLayout.LayoutParams(-1, dp(48)));
            }
            image.setImageDrawable(null); spinner.setVisibility(View.VISIBLE);
            int id = ++loadID[0];
            long resourceID = which == 1 ? record.original : record.output;
            Uri uri = ContentUris.withAppendedId(record.video
                    ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, resourceID);
            // The longer screen side limits the decode size.
            int screen = Math.max(getResources().getDisplayMetrics().widthPixels,
                    getResources().getDisplayMetrics().heightPixels);
            PhotoGrid.Thumbs.get(this).pool.execute(() -> {
                Bitmap loaded = null;
                try {
                    // Videos show a frame thumbnail at screen size, while images are decoded in
                    // full but scaled down to fit.
                    if (record.video) loaded = getContentResolver().loadThumbnail(uri, new Size(screen, screen), null);
                    else loaded = ImageDecoder.decodeBitmap(ImageDecoder.createSource(getContentResolver(), uri),
                            (decoder, info, source) -> {
                                int w = info.getSize().getWidth(), h = info.getSize().getHeight();
                                // Scales down only, never up: a 4000 × 3000 image on a 2400 px
                                // screen gets scale 0.6 and decodes at 2400 × 1800. max(1, …)
                                // below keeps a very narrow image from getting a zero dimension.
                                double scale = Math.min(1.0, (double) screen / Math.max(w, h));
                                decoder.setTargetSize(Math.max(1, (int) (w * scale)), Math.max(1, (int) (h * scale)));
                            });
                } catch (Exception ignored) {}
                Bitmap result = loaded;
                // After a failure the spinner hides and the image stays empty.
                image.post(() -> { if (id == loadID[0]) {
                    spinner.setVisibility(View.GONE);
                    if (result != null) image.setImageBitmap(result);
                }});
            });
        };
        // Opens on the compressed version.
        load[0].accept(0);
        dialog.setContentView(frame);
        Window window = dialog.getWindow(); window.setLayout(-1, -1);
        window.setDecorFitsSystemWindows(false);
        window.setStatusBarColor(Color.TRANSPARENT); window.setNavigationBarColor(Color.TRANSPARENT);
        // 이 창은 HDR 색 모드로 보여 준다 (Android 14+)
        if (Build.VERSION.SDK_INT >= 34) window.setColorMode(ActivityInfo.COLOR_MODE_HDR);
        // Only the top bar is padded by the insets, so the image itself still fills the screen
        // behind the bars.
        frame.setOnApplyWindowInsetsListener((v, insets) -> {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout());
            top.setPadding(dp(4) + bars.left, bars.top, dp(12) + bars.right, 0);
            return insets;
        });
        dialog.show();
    }
}
