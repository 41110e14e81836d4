/*
 * Drives the compress run end to end through the AppTest helpers. Each test writes its media under
 * the test folder, launches the activity and selects by clicking. It then checks the outcome in
 * three places: the files on disk, the library's records and flags, and the result page. The tests
 * cover a full run, stopping mid-run, waiting in the background, the size estimate, the grouped
 * skip reasons, and the field-by-field checks of Engine.verify.
 */
package com.welnenex.mediacompressor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;

import androidx.exifinterface.media.ExifInterface;

import org.junit.Test;

import java.io.File;

/** The compress run, its estimate, the result page, and the rules the run rests on. */
public class RunTest extends AppTest {
  /**
   * Reads the app's diagnostic log back as UTF-8 text, so a test can search it for the run's start
   * line.
   */
  String log() throws Exception { return new String(Library.readAll(Diag.file(activity)), "UTF-8"); }

  @Test public void runSavesCheckedCopiesBesideTheOriginalsAndShowsTheResult() throws Exception {
    camera("DCIM/Camera/IMG_1.jpg", MAY);
    picture("Pictures/Screenshots/shot.png", 300, 600, 255, Bitmap.CompressFormat.PNG, MAY + 1000);
    picture("Pictures/clear.png", 300, 300, 128, Bitmap.CompressFormat.PNG, MAY + 2000);
    // The 64×64 JPEG is expected to gain nothing, so no copy is written for it: the button counts
    // 4, but the title reports 3 and the result page shows "이미 작음 1개".
    picture("DCIM/Camera/small.jpg", 64, 64, 255, Bitmap.CompressFormat.JPEG, MAY + 3000);
    launch();
    // The favourite is set after launch, so the library is reloaded and awaited before selecting;
    // the copy must then carry the favourite too.
    favorite(item("IMG_1.jpg").uri);
    lib().reload(); waitFor(() -> !lib().loading);
    click("전체 선택");
    assertEquals("4개 압축", text("compress"));
    compress();
    File photo = new File(media, "DCIM/Camera/IMG_1_compressed.jpg");
    // The two PNG inputs are checked as WebP copies, while the camera JPEG keeps its own
    // extension.
    assertTrue(new File(media, "Pictures/Screenshots/shot_compressed.webp").exists());
    assertTrue(new File(media, "Pictures/clear_compressed.webp").exists());
    assertFalse(new File(media, "DCIM/Camera/small_compressed.jpg").exists());
    // The copy must keep the original's EXIF capture time and GPS position.
    ExifInterface exif = new ExifInterface(photo);
    assertEquals("2024:05:01 10:20:30", exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL));
    assertEquals(37.5665, exif.getLatLong()[0], 1e-4); assertEquals(126.978, exif.getLatLong()[1], 1e-4);
    // One record per saved copy, and each one passed verification.
    assertEquals(3, lib().records.size());
    for (Library.Record r : lib().records) assertTrue(r.verified);
    Library.Item copy = item("IMG_1_compressed.jpg");
    assertTrue(copy.favorite); assertEquals(item("IMG_1.jpg").date, copy.date); assertEquals("DCIM/Camera/", copy.path);
    assertEquals("3개 압축 완료", text("runResultTitle"));
    assertEquals(View.VISIBLE, view("이미 작음 1개").getVisibility());
    assertTrue(view("runResultDelete").isEnabled());
    assertTrue(item("IMG_1.jpg").compressed);
    assertTrue(log().contains("압축 시작 · 4개 · Android"));
    // The view menu can then hide what is compressed: the originals and their copies.
    click("runResultLater");
    // Menu entry 3 hides compressed items, both originals and copies, leaving only the skipped
    // small.jpg.
    viewMenu(3);  // 압축된 것 숨기기
    assertEquals(1, lib().visible.size());
    assertEquals("small.jpg", lib().visible.get(0).name);
  }

  @Test public void stopEndsTheRunAndKeepsWhatWasDone() throws Exception {
    // The dates order the run as a, b, c, and the stop point below depends on that order.
    picture("DCIM/Camera/a.jpg", 400, 300, 255, Bitmap.CompressFormat.JPEG, MAY + 2);
    picture("DCIM/Camera/b.jpg", 2000, 1500, 255, Bitmap.CompressFormat.JPEG, MAY + 1);
    picture("DCIM/Camera/c.jpg", 400, 300, 255, Bitmap.CompressFormat.JPEG, MAY);
    launch();
    click("전체 선택");
    click("compress");
    // Stops while the second photo, a large one, is being encoded (its file read, progress 0.4).
    while (true) { synchronized (lib().records) { if (lib().records.size() == 1 && lib().engine.progress() == 0.4) break; } Thread.sleep(1); }
    click("stopRun");
    waitFor(() -> !lib().busy && activity.resultPage.isShowing());
    assertEquals(1, lib().records.size());
    assertEquals("1개 압축 완료", text("runResultTitle"));
    assertTrue(new File(media, "DCIM/Camera/a_compressed.jpg").exists());
    assertFalse(new File(media, "DCIM/Camera/b_compressed.jpg").exists());
    assertFalse(new File(media, "DCIM/Camera/c_compressed.jpg").exists());
    // b and c were not finished, so both remain selected.
    assertEquals(2, lib().selected.size());  // what was not done stays selected
    waitFor(() -> !lib().estimating);  // the estimate encodes into the cache too
    // The estimate is awaited first because it also writes into the cache; after that, no JPEG may
    // be left there.
    assertEquals(0, activity.getCacheDir().list((dir, name) -> name.endsWith(".jpg")).length);
  }

  @Test public void runWaitsWhileTheAppIsInTheBackground() throws Exception {
    camera("DCIM/Camera/IMG_1.jpg", MAY); camera("DCIM/Camera/IMG_2.jpg", MAY + 1);
    launch();
    click("전체 선택");
    // Photos this small take a moment each, so the app goes to the background first: the run then
    // waits before its first item.
    controller.pause().stop();
    click("compress");
    waitFor(() -> lib().backgroundPaused);
    assertTrue(lib().busy);
    assertEquals("일시 대기", activity.progressText.getText().toString());
    assertEquals(0, lib().completed);
    // Once back in the foreground, the run goes on and saves both photos.
    controller.start().resume();
    waitFor(() -> !lib().busy);
    assertEquals(2, lib().records.size());
  }

  @Test public void estimateFollowsTheSelectionAndTheSettings() throws Exception {
    camera("DCIM/Camera/IMG_1.jpg", MAY);
    launch();
    click("전체 선택");
    waitFor(() -> !lib().estimating);
    // estimate[0] is the selection's total size and estimate[1] the predicted size; keepText shows
    // both, formatted by MainActivity.bytes.
    long before = lib().estimate[0], normal = lib().estimate[1];
    assertEquals(item("IMG_1.jpg").size, before);
    assertEquals(MainActivity.bytes(before) + " → 약 " + MainActivity.bytes(normal), activity.keepText.getText().toString());
    click("settings");
    click("최대 압축");
    waitFor(() -> !lib().estimating);
    // Choosing maximum compression must lower the predicted size.
    assertTrue(lib().estimate[1] < normal);
  }

  /** Each kind of skip lands in the result page's grouped reasons, and nothing is saved. */
  @Test public void skipReasons() throws Exception {
    // One file per skip reason: two transparent PNGs, an unreadable JPEG, an mp4, and a JPEG whose
    // EXIF Software tag is Engine.MARKER.
    picture("Pictures/clear.png", 300, 300, 128, Bitmap.CompressFormat.PNG, MAY);
    picture("Pictures/clear2.png", 300, 300, 128, Bitmap.CompressFormat.PNG, MAY + 1);
    bytes("DCIM/Camera/broken.jpg", 200_000, MAY + 2);
    bytes("Movies/clip.mp4", 200_000, MAY + 3);
    File marked = camera("DCIM/Camera/old.jpg", MAY + 4);
    ExifInterface exif = new ExifInterface(marked);
    exif.setAttribute(ExifInterface.TAG_SOFTWARE, Engine.MARKER); exif.saveAttributes();
    launch();
    click("settings");
    click("JPEG");  // JPEG only: a transparent photo is skipped, not saved as WebP
    click("전체 선택");
    compress();
    assertEquals("압축된 파일 없음", text("runResultTitle"));
    assertEquals(View.VISIBLE, view("투명 배경 사진 2개").getVisibility());
    assertEquals(View.VISIBLE, view("사진을 읽을 수 없어요 1개").getVisibility());
    assertEquals(View.VISIBLE, view("복합 영상 1개").getVisibility());
    assertEquals(View.VISIBLE, view(Engine.ALREADY + " 1개").getVisibility());
    assertTrue(lib().records.isEmpty());
    // All five items remain in the library and no record is added.
    assertEquals(5, lib().items.size());
  }

  /** Engine.verify compares the saved copy with its original on date, favourite, folder and place. */
  @Test public void metadataCheck() throws Exception {
    camera("DCIM/Camera/IMG_1.jpg", MAY);
    picture("DCIM/Camera/plain.jpg", 64, 64, 255, Bitmap.CompressFormat.JPEG, MAY);
    launch();
    Engine engine = new Engine(activity);
    Library.Item photo = item("IMG_1.jpg"), plain = item("plain.jpg");
    // verify returns null when every field matches, and a reason string otherwise; an item
    // compared with itself passes.
    assertNull(engine.verify(photo, photo.id));
    // Each field is changed alone and then restored, so each assertion sees exactly one mismatch.
    photo.date += 2000;
    assertEquals("촬영 날짜 다름", engine.verify(photo, photo.id));
    photo.date -= 2000; photo.favorite = true;
    assertEquals("즐겨찾기 다름", engine.verify(photo, photo.id));
    photo.favorite = false; photo.path = "Pictures/";
    assertEquals("폴더 다름", engine.verify(photo, photo.id));
    plain.date = photo.date;
    // plain gets the same date but has no GPS, so only the place differs.
    assertEquals("위치 다름", engine.verify(plain, photo.id));
    // An id with no row reports that the copy cannot be found.
    assertEquals("압축본을 찾을 수 없음", engine.verify(photo, 999));
  }
}
