/*
 * Compresses two camera photos through the app, then answers the system's trash request with
 * approval or refusal. It checks the records' deleted flags, the media list, and the result,
 * history and viewer pages. answer() acts as the system: it takes the request started with code
 * 42, marks each URI in its clip as trashed in the store when approving, and returns the result to
 * the activity. It then waits for Library to finish deleting and reloading.
 */
package com.welnenex.mediacompressor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** Moving originals to the trash from the result and history pages, and the viewer. */
public class DeleteTest extends AppTest {
  /** Two photos compressed through the app, with the result page open. */
  void compressed() throws Exception {
    // camera() writes 800×600 noisy JPEGs with EXIF data, so both photos are large enough to be
    // compressed.
    camera("DCIM/Camera/IMG_1.jpg", MAY); camera("DCIM/Camera/IMG_2.jpg", MAY + 1);
    launch();
    click("전체 선택"); compress();
  }

  /** The user's answer to the system's trash request; approved, the originals go to the trash. */
  List<Uri> answer(boolean approve) {
    // The request starts only after prepareDelete() has checked the originals on a background
    // thread, so the test waits for it to appear.
    waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
    ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(42, request.requestCode);
    ClipData clip = request.intent.getClipData();
    List<Uri> uris = new ArrayList<>();
    for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
    // Approval sets is_trashed on each requested URI, after which the reload no longer lists those
    // originals.
    if (approve) for (Uri u : uris) {
      ContentValues v = new ContentValues(); v.put("is_trashed", 1);
      activity.getContentResolver().update(u, v, null, null);
    }
    shadowOf(activity).callOnActivityResult(42, approve ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
    // Waits until Library.deleted() has cleared deleting and the reload it may start has finished.
    waitFor(() -> !lib().deleting && !lib().loading);
    return uris;
  }

  void confirm() { ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle(); }

  int deletedRecords() { int n = 0; for (Library.Record r : lib().records) if (r.deleted) n++; return n; }

  boolean listed(String name) { for (Library.Item it : lib().items) if (it.name.equals(name)) return true; return false; }

  @Test public void resultPageMovesTheOriginalsToTheTrash() throws Exception {
    compressed();
    HashSet<Uri> originals = new HashSet<>(List.of(item("IMG_1.jpg").uri, item("IMG_2.jpg").uri));
    // The result page asks to delete both originals of this run, and the URIs in the request must
    // be exactly those two.
    click("runResultDelete");
    assertEquals(originals, new HashSet<>(answer(true)));
    assertEquals("원본 2개 지움", text("runResultTitle"));
    assertEquals(View.VISIBLE, view("runResultDone").getVisibility());
    assertEquals(2, deletedRecords());
    // The originals leave the list while the compressed copy stays.
    assertFalse(listed("IMG_1.jpg")); assertFalse(listed("IMG_2.jpg")); assertTrue(listed("IMG_1_compressed.jpg"));
    // The records are still there after the activity and Library are made again.
    MainActivity.lib = null;
    open();
    assertEquals(2, lib().records.size());
    assertEquals(2, deletedRecords());
  }

  @Test public void historySelectsAndDeletesAndARefusalDeletesNothing() throws Exception {
    compressed();
    click("runResultLater");
    click("압축 기록");
    click("historySelectAll");
    assertEquals("원본 2개 삭제", text("historyDelete"));
    click("historyDelete");
    confirm();
    // After a refusal no record is marked deleted and the original is still listed.
    answer(false);
    assertEquals(0, deletedRecords());
    assertTrue(listed("IMG_1.jpg"));
    // A tap on a row selects it alone.
    View body = ((ViewGroup) all("historyRow").get(0)).getChildAt(1);
    long now = SystemClock.uptimeMillis();
    // A down and up near the right edge of the row body makes a tap rather than a swipe.
    body.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, body.getWidth() - 5, 5, 0));
    body.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, body.getWidth() - 5, 5, 0));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("원본 1개 삭제", text("historyDelete"));
    click("historyDelete");
    confirm();
    answer(true);
    assertEquals(1, deletedRecords());
    assertEquals(View.VISIBLE, view("원본 지움").getVisibility());
    // The other row's own delete action, shown by swiping it open, does the same for that record.
    for (View action : all("원본 삭제")) if (action.getVisibility() == View.VISIBLE) action.performClick();
    confirm();
    answer(true);
    assertEquals(2, deletedRecords());
    // Both rows now show that their original is gone.
    assertEquals(2, all("원본 지움").size());
  }

  @Test public void viewerShowsTheCopyAndTheOriginalWhileItExists() throws Exception {
    compressed();
    click("runResultDelete");
    answer(false);
    click("runResultLater");
    click("압축 기록");
    // While the originals exist the viewer shows viewerPicker. Once they are trashed it shows only
    // viewerClose.
    click("크게 보기");
    assertEquals(View.VISIBLE, view("viewerPicker").getVisibility());
    click("viewerClose");
    assertTrue(all("viewerClose").isEmpty());
    click("historySelectAll");
    click("historyDelete");
    confirm();
    answer(true);
    click("크게 보기");
    assertTrue(all("viewerPicker").isEmpty());
    assertEquals(View.VISIBLE, view("viewerClose").getVisibility());
  }
}
