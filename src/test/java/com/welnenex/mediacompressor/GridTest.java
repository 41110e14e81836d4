/*
 * Drives MainActivity over generated files to check the grid: the media permission flow, ordering
 * by date taken, the filter segments and view menu, tap and drag selection with select-all,
 * settings kept across a restart, the preservation and diagnostics pages, and rotation. smallSet()
 * builds five items one day apart, two of which, raw.dng and anim.gif, the app treats as
 * unsupported. cell() and tap() turn a cell index into a touch at the centre of that cell, using
 * the grid's pitch.
 */
package com.welnenex.mediacompressor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Start, media access, the grid, its filter and view, selection, the settings and info pages, rotation. */
public class GridTest extends AppTest {
  /**
   * One day in milliseconds, used to space the files' modification times.
   */
  static final long DAY = 86_400_000L;

  /** Small photos (under Engine.SMALL, so no estimate encodes them) and two the app never handles. */
  void smallSet() throws Exception {
    // With the dates from +5 down to +1 days, newest first gives p1.jpg, raw.dng, p2.jpg,
    // anim.gif, s1.png, so cell 1 is the RAW file.
    picture("DCIM/Camera/p1.jpg", 64, 64, 255, Bitmap.CompressFormat.JPEG, MAY + 5 * DAY);
    // Random bytes are enough here: Item.unsupported() rejects these by their dng and image/gif
    // types before any decoding.
    bytes("DCIM/Camera/raw.dng", 5000, MAY + 4 * DAY);
    picture("DCIM/Camera/p2.jpg", 64, 64, 255, Bitmap.CompressFormat.JPEG, MAY + 3 * DAY);
    bytes("Pictures/anim.gif", 5000, MAY + 2 * DAY);
    picture("Pictures/Screenshots/s1.png", 64, 64, 255, Bitmap.CompressFormat.PNG, MAY + DAY);
  }

  List<String> names() { List<String> out = new ArrayList<>(); for (Library.Item it : lib().visible) out.add(it.name); return out; }

  void touch(int action, float x, float y) {
    long now = SystemClock.uptimeMillis();
    activity.grid.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
  }
  /** The centre of cell i: the grid has two columns on the default screen. */
  float[] cell(int i) { float p = activity.grid.pitch(); return new float[]{(i % 2) * p + p / 2, (i / 2) * p + p / 2}; }
  void tap(int i) {
    float[] c = cell(i); touch(MotionEvent.ACTION_DOWN, c[0], c[1]); touch(MotionEvent.ACTION_UP, c[0], c[1]);
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test public void authorizationAsksForMediaAndOffersSettingsAfterRefusal() throws Exception {
    camera("DCIM/Camera/a.jpg", MAY);
    // Without grant(), the activity opens on authView.
    store(); open();
    assertEquals(View.VISIBLE, activity.authView.getVisibility());
    click("authorize");
    String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
    assertEquals(Arrays.asList(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
        Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED, Manifest.permission.ACCESS_MEDIA_LOCATION), Arrays.asList(asked));
    // Every permission is refused, which shows the way to the app's settings.
    activity.onRequestPermissionsResult(7, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED,
        PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
    assertEquals(View.VISIBLE, view("openSettings").getVisibility());
    click("openSettings");
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    assertEquals("package:com.welnenex.mediacompressor", settings.getDataString());
    // Access given in the app's settings: coming back to the activity loads the grid.
    grant(); controller.pause().stop().restart().resume();
    waitFor(() -> !lib().loading);
    assertEquals("1개", activity.countText.getText().toString());
    // A later grant result of all zeros, which is PERMISSION_GRANTED, hides authView and keeps the
    // same count.
    activity.onRequestPermissionsResult(7, asked, new int[4]);
    waitFor(() -> !lib().loading);
    assertEquals(View.GONE, activity.authView.getVisibility());
    assertEquals("1개", activity.countText.getText().toString());
  }

  @Test public void gridListsPhotosAndVideosNewestFirstByDateTaken() throws Exception {
    // Its EXIF date puts it between the screenshot and the video, although its file time is the
    // oldest of the three.
    camera("DCIM/Camera/a.jpg", MAY - 300 * DAY);  // taken 2024-05-01 by its EXIF, whatever the file's time
    picture("Pictures/Screenshots/s.png", 64, 64, 255, Bitmap.CompressFormat.PNG, MAY + 30 * DAY);
    bytes("Movies/v.mp4", 5000, MAY - 30 * DAY);
    launch();
    assertEquals(Arrays.asList("s.png", "a.jpg", "v.mp4"), names());
    // The grid draws the very list that Library built, not a copy of it.
    assertSame(lib().visible, activity.grid.items);
    assertEquals("3개", activity.countText.getText().toString());
    assertEquals(View.GONE, activity.loadingView.getVisibility());
    assertEquals(View.GONE, view("empty").getVisibility());
    // The video has the oldest date, so it comes last in newest-first order.
    assertTrue(lib().visible.get(2).video);
  }

  @Test public void filterSegmentsAndViewMenu() throws Exception {
    smallSet(); bytes("Movies/v.mp4", 5000, MAY);
    launch();
    click("스크린샷");
    assertEquals(Arrays.asList("s1.png"), names());
    click("영상");
    assertEquals(Arrays.asList("v.mp4"), names());
    click("전체");
    viewMenu(2);  // 오래된순
    // Oldest first reverses the order, and v.mp4, dated a day before s1.png, leads.
    assertEquals(Arrays.asList("v.mp4", "s1.png", "anim.gif", "p2.jpg", "raw.dng", "p1.jpg"), names());
    assertTrue(lib().oldestFirst);
    // With no screenshot the empty state says so.
    activity.getContentResolver().delete(item("s1.png").uri, null, null);
    lib().reload(); waitFor(() -> !lib().loading);
    click("스크린샷");
    assertEquals(View.VISIBLE, view("empty").getVisibility());
    assertEquals("스크린샷이 없어요", activity.emptyText.getText().toString());
  }

  @Test public void selectionByTapDragAndSelectAllSkipsUnsupported() throws Exception {
    smallSet();
    launch();
    assertEquals(Arrays.asList("p1.jpg", "raw.dng", "p2.jpg", "anim.gif", "s1.png"), names());
    // Cell 1 is raw.dng, which a tap cannot select.
    tap(1);
    assertTrue(lib().selected.isEmpty());
    tap(0);
    assertEquals("1개 압축", text("compress"));
    tap(0);
    assertEquals("선택 필요", text("compress"));
    // A sideways drag from the first cell selects the range it crosses, the RAW file aside.
    float[] from = cell(0), to = cell(2);
    touch(MotionEvent.ACTION_DOWN, from[0], from[1]);
    touch(MotionEvent.ACTION_MOVE, from[0] + 60, from[1]);
    touch(MotionEvent.ACTION_MOVE, to[0], to[1]);
    touch(MotionEvent.ACTION_UP, to[0], to[1]);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(2, lib().selected.size());
    assertFalse(lib().selected.contains(item("raw.dng").id));
    click("전체 선택");
    // Select-all takes the three supported items and leaves out raw.dng and anim.gif.
    assertEquals("3개 압축", text("compress"));
    assertEquals("전체 해제", activity.selectAll.getText().toString());
    click("전체 해제");
    assertEquals("선택 필요", text("compress"));
  }

  @Test public void settingsAreSavedAndStillThereAfterARestart() throws Exception {
    smallSet();
    launch();
    click("settings");
    click("최대 압축");
    // Choosing this preset reports preset index 0.
    assertEquals(0, lib().settings.preset());
    click("settingsDetail");
    click("1,920");
    click("아주 작게");
    click("info-저장 형식");
    assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    ShadowAlertDialog.getLatestAlertDialog().dismiss();
    click("JPEG");
    MainActivity.lib = null;
    open();
    Settings s = lib().settings;
    // All four chosen values come back from prefs in the newly built Library.
    assertEquals(1920, s.edge); assertEquals(0.7, s.quality, 1e-9); assertEquals("smallest", s.shots); assertTrue(s.jpeg);
    click("settings");
    assertEquals(View.VISIBLE, view("사진 긴 변").getVisibility());  // a custom setting opens the details
  }

  @Test public void preservationPageOpensFromTheBottomBar() throws Exception {
    smallSet();
    launch();
    click("날짜·메타정보 보존 범위");
    assertEquals(View.VISIBLE, view("back-날짜·메타정보").getVisibility());
    assertEquals(View.VISIBLE, view("원래 촬영 날짜").getVisibility());
  }

  @Test public void diagnosticsPageShowsTheLogAndSharesIt() throws Exception {
    smallSet();
    launch();
    Diag.log(activity, "진단 시험 줄");
    // The log line is written off the main thread, so the test polls the log file until the line
    // appears.
    waitFor(() -> { try { return new String(Library.readAll(Diag.file(activity)), "UTF-8").contains("진단 시험 줄"); } catch (Exception e) { return false; } });
    click("settings");
    click("diagnostics");
    assertTrue(all("back-진단 기록").size() == 1);
    click("보내기");
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    // Sharing wraps a text/plain send intent in a chooser, and that send must carry the log text.
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals("text/plain", send.getType());
    assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("진단 시험 줄"));
  }

  @Test public void rotationKeepsTheGridItemsAndSelection() throws Exception {
    smallSet();
    launch();
    tap(0);
    PhotoGrid grid = activity.grid;
    List<Library.Item> items = lib().visible;
    // Switching to landscape triggers a configuration change.
    RuntimeEnvironment.setQualifiers("+land");
    controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(activity.landscape);
    // The same grid and list instances survive the change, and so does the one selected item.
    assertSame(grid, activity.grid);
    assertSame(items, grid.items);
    assertEquals("1개 압축", text("compress"));
  }
}
