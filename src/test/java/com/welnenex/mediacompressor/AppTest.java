package com.welnenex.mediacompressor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

/** Runs the app as MainActivity over the MediaStore stand-in, on files each test makes. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
  static final long MAY = 1_714_500_000_000L;  // 2024-04-30, the files' time unless a test gives another
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  File media;
  ActivityController<MainActivity> controller;
  MainActivity activity;

  @Before public void clean() throws Exception {
    MainActivity.lib = null; PhotoGrid.Thumbs.one = null;
    media = tmp.newFolder("media");
  }

  /** Registers the stand-in over the files made so far. */
  void store() throws Exception {
    // Robolectric's native graphics fill their JNI class table on first use, which breaks when the
    // first uses come at once from the grid's thumbnail threads: one decode here fills it first.
    File one = tmp.newFile("one.png");
    try (FileOutputStream out = new FileOutputStream(one)) { Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out); }
    ImageDecoder.decodeBitmap(ImageDecoder.createSource(one));
    MediaStoreStub.root = media; Robolectric.setupContentProvider(MediaStoreStub.class, "media");
  }

  /** Grants media access, as the user would in the system dialog. */
  void grant() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
        Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED,
        Manifest.permission.ACCESS_MEDIA_LOCATION);
  }

  /** The store, access, and the app started with its grid loaded. */
  MainActivity launch() throws Exception {
    store(); grant(); open();
    return activity;
  }

  void open() {
    controller = Robolectric.buildActivity(MainActivity.class).setup(); activity = controller.get();
    // Taps that follow a pinch or a second finger too closely are ignored, so the clock moves on.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    waitFor(() -> !lib().loading);
  }

  static Library lib() { return MainActivity.lib; }

  /** Idles the main looper until the condition holds, as Library's background work posts back to it. */
  static void waitFor(BooleanSupplier done) {
    long end = System.currentTimeMillis() + 60000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean()) return;
      if (System.currentTimeMillis() > end) fail("timed out");
      try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
  }

  /** The views with that tag, in the activity and in every dialog shown, newest dialog first. */
  List<View> all(Object tag) {
    List<View> roots = new ArrayList<>();
    List<Dialog> dialogs = ShadowDialog.getShownDialogs();
    for (int i = dialogs.size() - 1; i >= 0; i--) if (dialogs.get(i).isShowing()) roots.add(dialogs.get(i).getWindow().getDecorView());
    roots.add(activity.getWindow().getDecorView());
    List<View> out = new ArrayList<>();
    for (View root : roots) collect(root, tag, out);
    return out;
  }

  static void collect(View v, Object tag, List<View> out) {
    if (tag.equals(v.getTag()) || tag.equals(v.getContentDescription() == null ? null : v.getContentDescription().toString())
        || v instanceof TextView && tag.equals(((TextView) v).getText().toString())) out.add(v);
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), tag, out);
  }

  /** The first view whose tag, description or text is that. */
  View view(Object tag) {
    List<View> found = all(tag);
    if (found.isEmpty()) fail("no view " + tag);
    return found.get(0);
  }

  String text(Object tag) { return ((TextView) view(tag)).getText().toString(); }

  void click(Object tag) { view(tag).performClick(); shadowOf(Looper.getMainLooper()).idle(); }

  /** Taps [compress] and waits for the run to end on its result page. */
  void compress() { click("compress"); waitFor(() -> !lib().busy && activity.resultPage != null && activity.resultPage.isShowing()); }

  /** Picks an entry of the grid's view menu: 1 newest first, 2 oldest first, 3 hide compressed. */
  void viewMenu(int entry) {
    click("보기");
    PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
    shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(entry));
    shadowOf(Looper.getMainLooper()).idle();
  }

  /* ---------- 파일 ---------- */

  File file(String path) { File f = new File(media, path); f.getParentFile().mkdirs(); return f; }

  /** A noisy picture, so that it is large and worth compressing; alpha below 255 makes it transparent. */
  File picture(String path, int w, int h, int alpha, Bitmap.CompressFormat format, long modified) throws Exception {
    Random random = new Random(path.hashCode());
    int[] px = new int[w * h];
    for (int i = 0; i < px.length; i++) px[i] = (alpha << 24) | (random.nextInt() & 0xFFFFFF);
    Bitmap b = Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
    File f = file(path);
    try (FileOutputStream out = new FileOutputStream(f)) { b.compress(format, 95, out); }
    f.setLastModified(modified);
    return f;
  }

  /** A camera photo with its date, offset and place. */
  File camera(String path, long modified) throws Exception {
    File f = picture(path, 800, 600, 255, Bitmap.CompressFormat.JPEG, modified);
    ExifInterface exif = new ExifInterface(f);
    exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2024:05:01 10:20:30");
    exif.setAttribute(ExifInterface.TAG_OFFSET_TIME_ORIGINAL, "+09:00");
    exif.setAttribute(ExifInterface.TAG_MAKE, "Camera");
    exif.setLatLong(37.5665, 126.978);
    exif.saveAttributes();
    f.setLastModified(modified);
    return f;
  }

  File bytes(String path, int size, long modified) throws Exception {
    byte[] b = new byte[size]; new Random(size).nextBytes(b);
    File f = file(path);
    try (FileOutputStream out = new FileOutputStream(f)) { out.write(b); }
    f.setLastModified(modified);
    return f;
  }

  /** Marks a stored item as a favourite, as the gallery would. */
  void favorite(Uri uri) {
    ContentValues v = new ContentValues(); v.put("is_favorite", 1);
    activity.getContentResolver().update(uri, v, null, null);
  }

  Library.Item item(String name) {
    for (Library.Item it : lib().items) if (it.name.equals(name)) return it;
    fail("no item " + name);
    return null;
  }
}
