package com.welnenex.mediacompressor;

import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for Android's MediaStore, the one part of the host that Robolectric lacks: a
 * ContentProvider for the authority "media" over the photos and videos in the folder {@link #root}.
 * Set root, then register it with {@code Robolectric.setupContentProvider(MediaStoreStub.class,
 * "media")}. Rows live in Android's SQLite; the volumes "external" and "external_primary" are one
 * store. The trash request answers with a PendingIntent: the confirmation is the user's part.
 */
public class MediaStoreStub extends ContentProvider {
  static File root;
  static final Map<String, String> TYPES = Map.of("jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png",
      "webp", "image/webp", "gif", "image/gif", "heic", "image/heic", "dng", "image/x-adobe-dng",
      "mp4", "video/mp4", "mov", "video/quicktime", "3gp", "video/3gpp");
  SQLiteDatabase db;
  int requests;

  @Override public boolean onCreate() {
    db = SQLiteDatabase.create(null);
    db.execSQL("CREATE TABLE files(_id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT, _data TEXT, _display_name TEXT,"
        + " mime_type TEXT, relative_path TEXT, _size INTEGER DEFAULT 0, datetaken INTEGER, date_modified INTEGER,"
        + " is_favorite INTEGER DEFAULT 0, is_pending INTEGER DEFAULT 0, is_trashed INTEGER DEFAULT 0, duration INTEGER DEFAULT 0)");
    scan(root);
    return true;
  }

  void scan(File dir) {
    File[] files = dir.listFiles();
    if (files == null) return;
    Arrays.sort(files);
    for (File f : files) {
      if (f.isDirectory()) { scan(f); continue; }
      String name = f.getName(), mime = TYPES.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
      if (mime == null) continue;
      String rel = root.toPath().relativize(f.getParentFile().toPath()).toString();
      Long taken = null;
      if (mime.startsWith("image/")) try { taken = new ExifInterface(f).getDateTimeOriginal(); } catch (IOException ignored) {}
      ContentValues v = new ContentValues();
      v.put("kind", mime.startsWith("video/") ? "video" : "images");
      v.put("_data", f.getPath()); v.put("_display_name", name); v.put("mime_type", mime);
      v.put("relative_path", rel.isEmpty() ? "" : rel + "/"); v.put("_size", f.length());
      v.put("datetaken", taken != null ? taken : f.lastModified()); v.put("date_modified", f.lastModified() / 1000);
      if (mime.startsWith("video/")) v.put("duration", duration(f));
      db.insert("files", null, v);
    }
  }

  /** A video's length in ms from its moov/mvhd box (MP4, MOV, 3GP): duration over timescale; 0 when none is read. */
  static long duration(File f) {
    try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
      for (long pos = 0, end = r.length(); pos + 8 <= end; ) {
        r.seek(pos);
        long size = r.readInt() & 0xFFFFFFFFL; int type = r.readInt(), head = 8;
        if (size == 1) { size = r.readLong(); head = 16; } else if (size == 0) size = end - pos;
        if (size < head) return 0;
        if (type == 0x6D6F6F76) { end = pos + size; pos += head; continue; }  // "moov": read its boxes
        if (type == 0x6D766864) {  // "mvhd": version 1 has 64-bit times and duration
          boolean v1 = r.readInt() >>> 24 == 1; r.skipBytes(v1 ? 16 : 8);
          long scale = r.readInt() & 0xFFFFFFFFL, d = v1 ? r.readLong() : r.readInt() & 0xFFFFFFFFL;
          return scale > 0 ? d * 1000 / scale : 0;
        }
        pos += size;
      }
    } catch (IOException ignored) {}
    return 0;
  }

  /** Path segments are volume, "images" or "video", "media", and the id of a single item. */
  static String id(Uri uri) { List<String> s = uri.getPathSegments(); return s.size() > 3 ? s.get(3) : null; }

  /** One column of the item's row, whether pending or trashed; null when there is no such row. */
  String column(Uri uri, String name) {
    try (Cursor c = db.query("files", new String[]{name}, "_id=?", new String[]{String.valueOf(id(uri))}, null, null, null)) {
      return c.moveToFirst() ? c.getString(0) : null;
    }
  }

  File file(Uri uri) throws FileNotFoundException {
    String path = column(uri, "_data");
    if (path == null) throw new FileNotFoundException(uri.toString());
    return new File(path);
  }

  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
    List<String> values = new ArrayList<>(List.of(uri.getPathSegments().get(1)));
    String where = "kind=? AND is_pending=0 AND is_trashed=0";
    if (id(uri) != null) { where += " AND _id=?"; values.add(id(uri)); }
    if (selection != null) { where += " AND (" + selection + ")"; if (args != null) values.addAll(Arrays.asList(args)); }
    return db.query("files", projection, where, values.toArray(new String[0]), null, null, sortOrder);
  }

  @Override public Uri insert(Uri uri, ContentValues values) {
    ContentValues v = new ContentValues(values);
    File f = new File(new File(root, v.getAsString("relative_path")), v.getAsString("_display_name"));
    try { f.getParentFile().mkdirs(); f.createNewFile(); } catch (IOException e) { return null; }
    v.put("kind", uri.getPathSegments().get(1)); v.put("_data", f.getPath());
    v.put("date_modified", System.currentTimeMillis() / 1000);
    return ContentUris.withAppendedId(uri, db.insert("files", null, v));
  }

  /** The size is read again from the file, as MediaStore does once a row is published. */
  @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
    ContentValues v = new ContentValues(values);
    try { v.put("_size", file(uri).length()); } catch (FileNotFoundException e) { return 0; }
    return db.update("files", v, "_id=?", new String[]{id(uri)});
  }

  @Override public int delete(Uri uri, String selection, String[] args) {
    try { file(uri).delete(); } catch (FileNotFoundException e) { return 0; }
    return db.delete("files", "_id=?", new String[]{id(uri)});
  }

  @Override public String getType(Uri uri) { return column(uri, "mime_type"); }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
  }

  /** Thumbnails (a size is asked for) are the image file itself; a video has no frame here. */
  @Override public AssetFileDescriptor openTypedAssetFile(Uri uri, String filter, Bundle opts, CancellationSignal signal)
      throws FileNotFoundException {
    if (opts == null || !opts.containsKey(ContentResolver.EXTRA_SIZE)) return super.openTypedAssetFile(uri, filter, opts, signal);
    if (uri.getPathSegments().get(1).equals("video")) throw new FileNotFoundException("no video frames here");
    return new AssetFileDescriptor(ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY), 0,
        AssetFileDescriptor.UNKNOWN_LENGTH);
  }

  @Override public Bundle call(String method, String arg, Bundle extras) {
    if (!"create_trash_request".equals(method)) return null;
    ClipData clip = extras.getParcelable("clip_data", ClipData.class);
    Intent confirm = new Intent("com.welnenex.mediacompressor.CONFIRM_TRASH");
    confirm.setClipData(clip);
    Bundle out = new Bundle();
    out.putParcelable("result", PendingIntent.getActivity(getContext(), ++requests, confirm, PendingIntent.FLAG_IMMUTABLE));
    return out;
  }
}
