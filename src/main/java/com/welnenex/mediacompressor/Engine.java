/*
 * Compresses one gallery photo or video into a cache file, then publishes it to MediaStore next to
 * the original. encode first rejects kinds it cannot handle. Photos then go through encodePhoto,
 * transcode and copyExif: they are downscaled, recompressed as JPEG or WebP, given their metadata
 * back, and re-read to check it. Videos go through encodeVideo: the file is copied to cache, its
 * tracks are probed, a media3 Transformer exports it on the main looper, and duration, audio, date
 * and location are checked. save inserts the result as a pending MediaStore row, and verify
 * re-queries that row against the original. The volatile stopped and progress fields let cancel
 * and progress be used from another thread while an item runs.
 */
package com.welnenex.mediacompressor;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;
import androidx.media3.container.Mp4LocationData;
import androidx.media3.container.Mp4TimestampData;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.InAppMp4Muxer;
import androidx.media3.transformer.Transformer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Engine {
    /**
     * Failure message used when a photo already carries MARKER in its Software tag.
     */
    static final String ALREADY = "이 앱으로 압축한 파일";
    /**
     * Written into the EXIF Software tag of every compressed photo, and checked on input so output
     * is never compressed twice.
     */
    static final String MARKER = "MediaCompressor";
    /**
     * transcode throws a Fail with exactly this message when a JPEG would lose transparency;
     * encodePhoto compares the message to decide on a WebP retry.
     */
    static final String NEEDS_ALPHA = "투명 배경 사진 · 건너뜀";
    final Context ctx;
    /**
     * Set by cancel on any thread and polled by check and the export wait loop, so it must be
     * volatile.
     */
    private volatile boolean stopped;
    /**
     * Runs from 0 to 1 for the current item. Photos jump 0 → 0.4 → 1; videos use 0–0.3 for the
     * copy and 0.3–1 for the export.
     */
    private volatile double progress;
    /**
     * Written on the main looper, where the Transformer is built, and read by cancel from other
     * threads.
     */
    private volatile Transformer transformer;
    /**
     * Lazily filled cache for allTags, shared across all Engine instances.
     */
    static List<String> tags;

    /**
     * Keeps the application context so the Engine does not hold an Activity.
     */
    Engine(Context c) { this.ctx = c.getApplicationContext(); }

    /**
     * The Transformer is created on the main looper, so its cancel is posted there instead of
     * being called directly. stopped is set first so the worker also stops at its next check.
     */
    void cancel() { stopped = true; Transformer x = transformer; if (x != null) new Handler(Looper.getMainLooper()).post(x::cancel); }
    /**
     * Called between steps so a cancel takes effect at the next checkpoint, not in the middle of a
     * write.
     */
    void check() throws Stopped { if (stopped) throw new Stopped(); }
    double progress() { return progress; }

    /**
     * Signals cancellation, as distinct from a per-item failure.
     */
    static final class Stopped extends Exception {}
    /**
     * Its message is user-facing text; several messages end in the same skip suffix.
     */
    static final class Fail extends Exception { Fail(String m) { super(m); } }

    /**
     * Result of an encode: a cache file the caller owns and must delete, the original and new byte
     * sizes, and the output MIME type.
     */
    static final class Encoded {
        final File file; final long before, after; final String mime;
        Encoded(File f, long b, long a, String m) { file = f; before = b; after = a; mime = m; }
    }

    /**
     * Returns a reason label for item kinds that are skipped, or null when encoding may go ahead.
     * MIME checks come first, so RAW and GIF are rejected before any file is read.
     */
    String unsupported(Library.Item it, Settings s) {
        String mime = it.mime == null ? "" : it.mime;
        if (mime.contains("dng") || mime.contains("raw")) return "RAW 사진";
        if (mime.equals("image/gif")) return "움직이는 사진";
        // Only photos get the XMP check below; videos are screened later by encodeVideo.
        if (it.video) return null;
        String xmp = null;
        // A read or parse failure leaves xmp null, so the photo is treated as ordinary.
        try (InputStream in = open(it.uri)) {
            xmp = new ExifInterface(in).getAttribute("Xmp");
        } catch (Exception ignored) {}
        if (xmp != null) {
            if (xmp.contains("MotionPhoto") || xmp.contains("MicroVideo")) return "모션 포토";
            // Depth-map photos are skipped unless the portrait setting allows them.
            if (!s.portrait && (xmp.contains("GDepth") || xmp.contains("DepthMap"))) return "인물 사진";
        }
        return null;
    }

    /**
     * Prefers the original-bytes URI so that location EXIF is not redacted. setRequireOriginal can
     * throw for URIs it does not accept, and the first open may be refused. In either case the
     * plain URI is tried; other exceptions from the first attempt propagate.
     */
    InputStream open(Uri u) throws IOException {
        Uri req = u;
        try { req = MediaStore.setRequireOriginal(u); } catch (Exception ignored) {}
        try { InputStream in = ctx.getContentResolver().openInputStream(req); if (in != null) return in; } catch (SecurityException
                ignored) {} catch (UnsupportedOperationException ignored) {}
        InputStream in = ctx.getContentResolver().openInputStream(u);
        if (in == null) throw new IOException("원본을 읽을 수 없어요");
        return in;
    }

    /**
     * Reads the whole media item into memory, because photo decoding and EXIF parsing both work on
     * the same byte array.
     */
    byte[] read(Uri u) throws IOException {
        try (InputStream in = open(u); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] b = new byte[65536];
            // The loop ends at -1 (end of stream); out grows to the full file size.
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
            return out.toByteArray();
        }
    }

    /**
     * progress is reset before screening, so a skipped item never reports the previous item's
     * value.
     */
    Encoded encode(Library.Item it, Settings s) throws Exception {
        check();
        progress = 0;
        String bad = unsupported(it, s);
        if (bad != null) throw new Fail(bad + " · 건너뜀");
        return it.video ? encodeVideo(it, s) : encodePhoto(it, s);
    }

    static final long SMALL = 100_000;

    /**
     * Produces a JPEG, or a WebP for screenshots when the JPEG-only setting is off. On any failure
     * the cache output is removed before the exception propagates.
     */
    Encoded encodePhoto(Library.Item it, Settings s) throws Exception {
        byte[] raw = read(it.uri);
        progress = 0.4;
        check();
        ExifInterface src = new ExifInterface(new ByteArrayInputStream(raw));
        // Checked before decoding, so an already-compressed photo costs only the file read.
        if (MARKER.equals(src.getAttribute(ExifInterface.TAG_SOFTWARE))) throw new Fail(ALREADY);
        // Screenshots use their own derived settings, in both the first attempt and the WebP
        // retry.
        Settings cs = it.shot ? s.forScreenshot() : s;
        boolean webp = !s.jpeg && it.shot;
        File out = new File(ctx.getCacheDir(), UUID.randomUUID() + (webp ? ".webp" : ".jpg"));
        try {
            try {
                transcode(raw, src, it, cs, out, webp);
            } catch (Fail f) {
                // JPEG can't keep transparency, so such photos are retried as WebP
                if (NEEDS_ALPHA.equals(f.getMessage()) && !webp && !s.jpeg) {
                    // The JPEG attempt's file is dropped, and a new name with the .webp extension
                    // is made for the retry.
                    out.delete();
                    out = new File(ctx.getCacheDir(), UUID.randomUUID() + ".webp");
                    webp = true;
                    transcode(raw, src, it, cs, out, true);
                } else throw f;
            }
            check();
            progress = 1;
            // before is the original byte count and after is the size of the written file.
            return new Encoded(out, raw.length, out.length(), webp ? "image/webp" : "image/jpeg");
        } catch (Exception e) {
            // After a retry, out points to the WebP file; the JPEG was already deleted above.
            out.delete();
            throw e;
        }
    }

    /**
     * Decodes raw at roughly the target size, applies gain-map and orientation handling,
     * compresses into out, and then hands off to copyExif. Recycles every bitmap it creates except
     * on thrown paths.
     */
    void transcode(byte[] raw, ExifInterface src, Library.Item it, Settings s, File out, boolean webp) throws Exception {
        BitmapFactory.Options ob = new BitmapFactory.Options();
        ob.inJustDecodeBounds = true;
        // Bounds-only decode: fills outWidth and outHeight without allocating pixels.
        BitmapFactory.decodeByteArray(raw, 0, raw.length, ob);
        int W = ob.outWidth, H = ob.outHeight;
        if (W <= 0 || H <= 0) throw new Fail("사진을 읽을 수 없어요 · 건너뜀");
        // target is the long side capped at s.edge, so images are never upscaled.
        int longSide = Math.max(W, H), target = Math.min(longSide, s.edge);
        BitmapFactory.Options ds = new BitmapFactory.Options();
        ds.inSampleSize = 1;
        while (longSide / (ds.inSampleSize * 2) >= target) ds.inSampleSize *= 2;
        ds.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bmp = BitmapFactory.decodeByteArray(raw, 0, raw.length, ds);
        if (bmp == null) throw new Fail("사진 변환 실패");
        // Exact scale after sampling. Continuing the example, 1080/2000 = 0.54. Values at or above
        // 0.999 keep the decoded bitmap as is, which avoids a needless resample when target equals
        // the long side.
        double scale = (double) target / Math.max(bmp.getWidth(), bmp.getHeight());
        Bitmap scaled = scale < 0.999
                ? Bitmap.createScaledBitmap(bmp, Math.max(1, (int) Math.round(bmp.getWidth() * scale)),
                        Math.max(1, (int) Math.round(bmp.getHeight() * scale)), true) : bmp;
        boolean hadGain = false;
        if (Build.VERSION.SDK_INT >= 34) {
            android.graphics.Gainmap gm = bmp.getGainmap();
            hadGain = gm != null;
            // With HDR off, the gain map is stripped from whatever bitmap will be written, even
            // when scaled is bmp itself.
            if (!s.hdr) scaled.setGainmap(null);
            else if (gm != null && scaled != bmp && scaled.getGainmap() == null) {
                // the gain map has to follow the downscaled image
                Bitmap cont = gm.getGainmapContents();
                // Uses the width ratio of the main image. Example: 2000 → 1080 gives f = 0.54, so
                // a 500-wide gain map becomes 270 wide.
                double f = (double) scaled.getWidth() / bmp.getWidth();
                gm.setGainmapContents(Bitmap.createScaledBitmap(cont,
                        Math.max(1, (int) Math.round(cont.getWidth() * f)),
                        Math.max(1, (int) Math.round(cont.getHeight() * f)), true));
                scaled.setGainmap(gm);
            }
        }
        // bmp is freed only when a separate scaled copy exists, because otherwise it is the bitmap
        // still to be written.
        if (scaled != bmp) bmp.recycle();


        // Missing orientation reads as NORMAL.
        int ori = src.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        // For WebP, the orientation is baked into the pixels and the tag is reset to NORMAL. JPEG
        // keeps its stored pixels and carries the original orientation value into copyExif.
        if (webp && ori != ExifInterface.ORIENTATION_NORMAL && ori != ExifInterface.ORIENTATION_UNDEFINED) {
            android.graphics.Matrix m = rotation(ori);
            Bitmap n = Bitmap.createBitmap(scaled, 0, 0, scaled.getWidth(), scaled.getHeight(), m, true);
            scaled.recycle();
            scaled = n;
            ori = ExifInterface.ORIENTATION_NORMAL;
        }
        // Only JPEG output is checked for transparency. hasAlpha is the cheap test; the pixel scan
        // confirms that some pixel is really translucent.
        if (!webp && scaled.hasAlpha() && transparent(scaled)) {
            scaled.recycle();
            throw new Fail(NEEDS_ALPHA);
        }
        // s.quality is a 0–1 fraction, for example 0.8 → 80 for compress.
        int q = (int) Math.round(s.quality * 100);
        try (FileOutputStream os = new FileOutputStream(out)) {
            if (!scaled.compress(webp ? Bitmap.CompressFormat.WEBP_LOSSY : Bitmap.CompressFormat.JPEG, q, os)) {
                throw new Fail("사진 저장 실패");
            }
        }
        // Taken after any rotation, so the EXIF pixel dimensions match the stored image.
        int w = scaled.getWidth(), h = scaled.getHeight();
        scaled.recycle();

        // Confirms that the JPEG encoder really embedded the gain map by decoding the written file
        // at 1/8 scale. An HDR photo that lost its gain map is rejected rather than saved as SDR.
        if (Build.VERSION.SDK_INT >= 34 && hadGain && s.hdr && !webp) {
            BitmapFactory.Options vo = new BitmapFactory.Options();
            vo.inSampleSize = 8;
            Bitmap v = BitmapFactory.decodeFile(out.getPath(), vo);
            boolean kept = v != null && v.hasGainmap();
            if (v != null) v.recycle();
            if (!kept) throw new Fail("HDR 정보 저장 실패 · 건너뜀");
        }
        copyExif(src, out, it, ori, w, h);
    }

    /**
     * Builds the pixel transform for an EXIF orientation. Unknown values and NORMAL give the
     * identity matrix.
     */
    static android.graphics.Matrix rotation(int ori) {
        android.graphics.Matrix m = new android.graphics.Matrix();
        switch (ori) {
            case ExifInterface.ORIENTATION_ROTATE_180:
                m.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                m.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                m.postRotate(270);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                m.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                m.postScale(1, -1);
                break;
            // Transpose is a 90° turn followed by a horizontal mirror; transverse uses 270° the
            // same way.
            case ExifInterface.ORIENTATION_TRANSPOSE:
                m.postRotate(90);
                m.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                m.postRotate(270);
                m.postScale(-1, 1);
                break;
            default:
                break;
        }
        return m;
    }

    /**
     * Scans one row at a time to keep the buffer small. Returns true at the first pixel whose
     * alpha byte is below 255, so fully opaque images cost a full scan.
     */
    static boolean transparent(Bitmap bmp) {
        int w = bmp.getWidth();
        int[] row = new int[w];
        for (int y = 0; y < bmp.getHeight(); y++) {
            bmp.getPixels(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) if ((row[x] >>> 24) < 255) return true;
        }
        return false;
    }

    // tags describing the encoded image itself; these are not copied from the source
    static final Set<String> LAYOUT = new HashSet<>(Arrays.asList(
            "ImageWidth", "ImageLength",
            "PixelXDimension", "PixelYDimension",
            "Orientation", "Compression",
            "BitsPerSample", "PhotometricInterpretation",
            "SamplesPerPixel", "StripOffsets",
            "StripByteCounts", "RowsPerStrip",
            "PlanarConfiguration", "JPEGInterchangeFormat",
            "JPEGInterchangeFormatLength", "ThumbnailImageLength",
            "ThumbnailImageWidth", "ThumbnailOrientation",
            "YCbCrSubSampling", "YCbCrPositioning",
            "ColorSpace", "ExifVersion",
            "FlashpixVersion", "ComponentsConfiguration",
            "Xmp", "Software", "DNGVersion",
            "NewSubfileType", "SubfileType",
            "DefaultCropSize", "PreviewImageStart", "PreviewImageLength",
            "ThumbnailImage", "JpgFromRaw", "ISO",
            "SensorBottomBorder", "SensorLeftBorder", "SensorRightBorder", "SensorTopBorder",
            "InteroperabilityIndex"));

    /**
     * Collects every public String TAG_ constant of ExifInterface through reflection, skipping
     * deprecated ones and the LAYOUT set. Synchronized so the list is built once and then shared.
     */
    static synchronized List<String> allTags() {
        if (tags != null) return tags;
        ArrayList<String> out = new ArrayList<>();
        for (java.lang.reflect.Field f : ExifInterface.class.getFields()) {
            if (!f.getName().startsWith("TAG_") || f.getType() != String.class) continue;
            if (f.isAnnotationPresent(Deprecated.class)) continue;
            try {
                String k = (String) f.get(null);
                // Several constants can share one tag name, so duplicates are skipped to keep the
                // copy loop from writing a tag twice.
                if (LAYOUT.contains(k) || out.contains(k)) continue;
                out.add(k);
            } catch (Exception ignored) {}
        }
        tags = out;
        return out;
    }

    /**
     * EXIF date-time layout; Locale.US keeps the digits ASCII whatever the device locale.
     */
    static SimpleDateFormat exifDate(TimeZone tz) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
        f.setTimeZone(tz);
        return f;
    }

    /**
     * Accepts only an EXIF offset shaped like +HH:MM or -HH:MM, for example "+09:00" → GMT+09:00;
     * anything else falls back to the device zone.
     */
    static TimeZone zone(String raw) {
        if (raw != null && raw.matches("[+-]\\d\\d:\\d\\d")) return TimeZone.getTimeZone("GMT" + raw);
        return TimeZone.getDefault();
    }

    /**
     * Writes the source EXIF into the new file, sets the capture dates from it.date, records every
     * value it writes in want, then re-reads the file and throws Fail if anything differs. Finally
     * the file's modified time is set to it.date.
     */
    void copyExif(ExifInterface src, File out, Library.Item it, int ori, int w, int h) throws Exception {
        ExifInterface dst = new ExifInterface(out);
        HashMap<String, String> want = new HashMap<>();
        for (String k : allTags()) {
            // Tags absent from the source are not written, so the output never gains empty tags.
            String v = src.getAttribute(k);
            if (v == null) continue;
            dst.setAttribute(k, v);
            want.put(k, v);
        }
        String offset = src.getAttribute(ExifInterface.TAG_OFFSET_TIME_ORIGINAL);
        TimeZone tz = zone(offset);
        // DateTimeOriginal always comes from it.date, formatted in the source's own offset when
        // one exists. This overrides any value copied in the loop above.
        String orig = exifDate(tz).format(new Date(it.date));
        dst.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, orig);
        want.put(ExifInterface.TAG_DATETIME_ORIGINAL, orig);
        // Digitized and plain DateTime keep the source values when present and fall back to the
        // capture time otherwise.
        if (src.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED) == null) {
            dst.setAttribute(ExifInterface.TAG_DATETIME_DIGITIZED, orig);
            want.put(ExifInterface.TAG_DATETIME_DIGITIZED, orig);
        }
        if (src.getAttribute(ExifInterface.TAG_DATETIME) == null) {
            dst.setAttribute(ExifInterface.TAG_DATETIME, orig);
            want.put(ExifInterface.TAG_DATETIME, orig);
        }
        if (offset == null) {
            // tz.getOffset returns milliseconds, so mins holds seconds. Example: 32400 →
            // 32400/3600 = 9 and (32400 % 3600)/60 = 0 → "+09:00"; -16200 → "-04:30".
            int mins = tz.getOffset(it.date) / 1000;
            String o = String.format(Locale.US, "%s%02d:%02d", mins < 0 ? "-" : "+",
                    Math.abs(mins) / 3600, (Math.abs(mins) % 3600) / 60);
            dst.setAttribute(ExifInterface.TAG_OFFSET_TIME_ORIGINAL, o);
            want.put(ExifInterface.TAG_OFFSET_TIME_ORIGINAL, o);
        }
        // Orientation, the pixel dimensions and Software are in LAYOUT, so they are set here from
        // the encoded image rather than copied.
        dst.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ori));
        dst.setAttribute(ExifInterface.TAG_PIXEL_X_DIMENSION, String.valueOf(w));
        dst.setAttribute(ExifInterface.TAG_PIXEL_Y_DIMENSION, String.valueOf(h));
        dst.setAttribute(ExifInterface.TAG_SOFTWARE, MARKER);
        dst.saveAttributes();
        // re-read the written file to confirm the metadata survived
        ExifInterface back = new ExifInterface(out);
        if (!orig.equals(back.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)))
            throw new Fail("파일 촬영 날짜 검증 실패");
        if (!MARKER.equals(back.getAttribute(ExifInterface.TAG_SOFTWARE)))
            throw new Fail("압축본 표시 저장 실패");
        // Every copied or derived tag must read back equal, with same() tolerating numeric
        // formatting differences.
        for (var e : want.entrySet()) {
            String v = back.getAttribute(e.getKey());
            if (v == null || !same(v, e.getValue())) throw new Fail("메타정보 보존 확인 실패: " + e.getKey());
        }
        out.setLastModified(it.date);
    }

    /**
     * Exact match first, then numeric values within 1e-5 (for example "2.8" and "2.80000").
     * Strings that do not parse as numbers, such as rationals like "28/10", are compared after
     * trimming.
     */
    static boolean same(String a, String b) {
        if (a.equals(b)) return true;
        try {
            return Math.abs(Double.parseDouble(a) - Double.parseDouble(b)) < 0.00001;
        } catch (Exception e) {
            return a.trim().equals(b.trim());
        }
    }

    /**
     * Exports a single-video-track MP4 at a size and bitrate from the settings, keeping the
     * original's date and location, then checks the output. The cache copy of the input is always
     * deleted; the output is deleted only on failure.
     */
    Encoded encodeVideo(Library.Item it, Settings s) throws Exception {
        File in = new File(ctx.getCacheDir(), "in-" + UUID.randomUUID() + ".mp4");
        File out = new File(ctx.getCacheDir(), UUID.randomUUID() + ".mp4");
        try {
            // The source is copied to a local file first, because MediaExtractor,
            // MediaMetadataRetriever and the Transformer are all pointed at a file path.
            try (InputStream ins = open(it.uri); FileOutputStream os = new FileOutputStream(in)) {
                byte[] b = new byte[65536];
                long done = 0;
                for (int n; (n = ins.read(b)) > 0; ) {
                    check();
                    os.write(b, 0, n);
                    done += n;
                    // The copy fills 0–0.3 of progress. With an unknown size (0), progress stays
                    // at 0 during the copy.
                    if (it.size > 0) progress = 0.3 * Math.min(1, done / (double) it.size);
                }
            }
            check();
            int width = 0, height = 0, shortSide = 0;
            // Used for the bitrate when the track gives no positive frame rate.
            float fps = 30f;
            long duration = 0;
            boolean audio = false;
            int tracks = 0;
            MediaExtractor mx = new MediaExtractor();
            try {
                mx.setDataSource(in.getPath());
                for (int i = 0; i < mx.getTrackCount(); i++) {
                    MediaFormat f = mx.getTrackFormat(i);
                    String mime = f.getString(MediaFormat.KEY_MIME, "");
                    if (mime.startsWith("audio/")) audio = true;
                    if (mime.startsWith("video/")) {
                        tracks++;
                        // KEY_DURATION is in microseconds. When several video tracks exist these
                        // fields end up from the last one, but that case is rejected below anyway.
                        if (f.containsKey(MediaFormat.KEY_DURATION)) duration = f.getLong(MediaFormat.KEY_DURATION);
                        width = f.getInteger(MediaFormat.KEY_WIDTH, 0);
                        height = f.getInteger(MediaFormat.KEY_HEIGHT, 0);
                        shortSide = Math.min(width, height);
                        if (f.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                            float r = f.getNumber(MediaFormat.KEY_FRAME_RATE, 30).floatValue();
                            if (r > 0) fps = r;
                            // fps has already been updated before this throw. Rates up to 61 pass,
                            // so about 60 fps content is kept.
                            if (r > 61) throw new Fail("고속 영상 · 건너뜀");
                        }
                        if (f.containsKey(MediaFormat.KEY_COLOR_TRANSFER)) {
                            int ct = f.getInteger(MediaFormat.KEY_COLOR_TRANSFER);
                            // PQ and HLG transfers mark HDR video, which is skipped rather than
                            // converted.
                            if (ct == MediaFormat.COLOR_TRANSFER_ST2084 || ct == MediaFormat.COLOR_TRANSFER_HLG) throw new Fail("HDR 영상 · 건너뜀");
                        }
                    }
                }
            } finally {
                mx.release();
            }
            // Zero video tracks also fail here, with the same message.
            if (tracks != 1) throw new Fail("복합 영상 · 건너뜀");
            double[] geo;
            MediaMetadataRetriever mm = new MediaMetadataRetriever();
            try {
                mm.setDataSource(in.getPath());
                // Reads the container location before export so that it can be written back and
                // checked afterwards.
                geo = iso6709(mm.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION));
            } finally {
                mm.release();
            }
            // The MP4 timestamp has whole-second precision, which is why the date check later
            // allows 1100 ms.
            long sec = Mp4TimestampData.unixTimeToMp4TimeSeconds(it.date);
            double[] gps = geo;
            // replaces the container's date and location with the original's
            InAppMp4Muxer.MetadataProvider provider = set -> {
                // Any timestamp or location the muxer would otherwise write is dropped first, so
                // only one of each ends up in the file.
                set.removeIf(x -> x instanceof Mp4TimestampData || x instanceof Mp4LocationData);
                set.add(new Mp4TimestampData(sec, sec));
                if (gps != null) set.add(new Mp4LocationData((float) gps[0], (float) gps[1]));
            };
            InAppMp4Muxer.Factory factory = new InAppMp4Muxer.Factory(provider);
            ArrayList<androidx.media3.common.Effect> fx = new ArrayList<>();
            if (shortSide > s.video) fx.add(androidx.media3.effect.Presentation.createForShortSide(s.video));
            // Matches the Presentation effect's size. Example: 1920×1080 with s.video 720 → ratio
            // 0.6667 → 1280×720.
            double ratio = shortSide > s.video ? s.video / (double) shortSide : 1;
            int encW = (int) Math.round(width * ratio), encH = (int) Math.round(height * ratio);
            String mime = videoMime(encW, encH);
            double bpp = "video/hevc".equals(mime) ? 0.08 : 0.12;
            // Bits per pixel per frame, with fps capped at 60. Example: 1280×720 × 30 × 0.08
            // (HEVC) = 2,211,840 bps. The long cast keeps the product from overflowing int before
            // it is truncated.
            int bitrate = (int) ((long) encW * encH * Math.min(fps, 60) * bpp);
            androidx.media3.common.MediaItem media = androidx.media3.common.MediaItem.fromUri(Uri.fromFile(in));
            EditedMediaItem edited = new EditedMediaItem.Builder(media)
                    .setEffects(new androidx.media3.transformer.Effects(java.util.Collections.emptyList(), fx)).build();
            CountDownLatch done = new CountDownLatch(1);
            Exception[] err = new Exception[1];
            Handler main = new Handler(Looper.getMainLooper());
            // The Transformer is built and started on the main looper, and every later call to it,
            // including getProgress and cancel, is posted to that same looper.
            main.post(() -> {
                transformer = new Transformer.Builder(ctx)
                        .setVideoMimeType(mime)
                        .setEncoderFactory(new androidx.media3.transformer.DefaultEncoderFactory
                                .Builder(ctx).setRequestedVideoEncoderSettings(
                                        new androidx.media3.transformer.VideoEncoderSettings
                                                .Builder().setBitrate(bitrate).build()).build())
                        .setMuxerFactory(factory)
                        .addListener(new Transformer.Listener() {
                            @Override
                            public void onCompleted(Composition c, ExportResult r) {
                                done.countDown();
                            }

                            @Override
                            public void onError(Composition c, ExportResult r, ExportException x) {
                                // Export errors are stored for the worker thread to read after the
                                // latch opens.
                                err[0] = x;
                                done.countDown();
                            }
                        }).build();
                try {
                    transformer.start(edited, out.getPath());
                } catch (Exception e) {
                    // A synchronous failure in start releases the latch too, so the wait loop
                    // cannot hang.
                    err[0] = e;
                    done.countDown();
                }
            });
            androidx.media3.transformer.ProgressHolder h = new androidx.media3.transformer.ProgressHolder();
            // Wakes every 300 ms to honour cancellation and refresh progress until the export
            // completes or fails.
            while (!done.await(300, TimeUnit.MILLISECONDS)) {
                if (stopped) {
                    cancel();
                    throw new Stopped();
                }
                CountDownLatch l = new CountDownLatch(1);
                // getProgress has to run on the main looper. The worker waits up to 1 s for the
                // answer, so a busy main thread only delays the next poll. Example: 50% → 0.3 +
                // 0.35 = 0.65.
                main.post(() -> {
                    Transformer x = transformer;
                    if (x != null && x.getProgress(h) == Transformer.PROGRESS_STATE_AVAILABLE)
                        progress = 0.3 + 0.7 * (h.progress / 100.0);
                    l.countDown();
                });
                l.await(1, TimeUnit.SECONDS);
            }
            transformer = null;
            check();
            // The specific export error is not shown; any failure maps to one message.
            if (err[0] != null) throw new Fail("이 영상의 압축을 지원하지 않아요");
            long outDuration;
            boolean outAudio;
            String outDate;
            String outLocation;
            MediaMetadataRetriever vr = new MediaMetadataRetriever();
            try {
                vr.setDataSource(out.getPath());
                outDuration = Long.parseLong(Objects.requireNonNullElse(
                        vr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION), "0"));
                outAudio = "yes".equals(vr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO));
                outDate = vr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
                outLocation = gps != null ? vr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION) : null;
            } finally {
                vr.release();
            }
            // Output duration is in ms and the source in µs, so the source is divided by 1000 and
            // allowed 300 ms of difference. A zero source duration skips the check.
            if (duration > 0 && Math.abs(outDuration - duration / 1000) > 300)
                throw new Fail("영상 길이가 달라졌어요");
            if (audio != outAudio) throw new Fail("영상 소리 보존 확인 실패");
            Date got = mp4Date(outDate);
            // A missing or unparsable date fails; otherwise the date must be within 1100 ms of
            // it.date.
            if (got == null || Math.abs(got.getTime() - it.date) > 1100)
                throw new Fail("영상 파일 날짜 보존 확인 실패");
            if (gps != null) {
                double[] og = iso6709(outLocation);
                // 0.0001 degrees in either coordinate is the allowed drift after the location is
                // written as floats.
                if (og == null || Math.abs(og[0] - gps[0]) > 0.0001 || Math.abs(og[1] - gps[1]) > 0.0001)
                    throw new Fail("영상 위치 보존 확인 실패");
            }
            out.setLastModified(it.date);
            progress = 1;
            return new Encoded(out, in.length(), out.length(), "video/mp4");
        } catch (Exception e) {
            out.delete();
            throw e;
        } finally {
            in.delete();
            transformer = null;
        }
    }

    /**
     * Chooses HEVC when any HEVC encoder accepts the size in either orientation, so portrait and
     * landscape frames are treated alike; otherwise uses AVC.
     */
    static String videoMime(int w, int h) {
        for (android.media.MediaCodecInfo info : new android.media.MediaCodecList(android.media.MediaCodecList.REGULAR_CODECS)
                .getCodecInfos()) {
            if (!info.isEncoder()) continue;
            for (String type : info.getSupportedTypes()) {
                if (!type.equalsIgnoreCase("video/hevc")) continue;
                android.media.MediaCodecInfo.VideoCapabilities vc = info.getCapabilitiesForType(type)
                        .getVideoCapabilities();
                if (vc != null && (vc.isSizeSupported(w, h) || vc.isSizeSupported(h, w))) return "video/hevc";
            }
        }
        return "video/avc";
    }

    /**
     * Tries the date layouts MediaMetadataRetriever may return (with milliseconds, with Z, with
     * neither), all read as UTC. Returns null if none parses.
     */
    static Date mp4Date(String raw) {
        if (raw == null) return null;
        for (String fmt : new String[]{"yyyyMMdd'T'HHmmss.SSS'Z'", "yyyyMMdd'T'HHmmss'Z'", "yyyyMMdd'T'HHmmss"}) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(fmt, Locale.US);
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                return f.parse(raw);
            } catch (Exception ignored) {}
        }
        return null;
    }

    /**
     * Takes the first two signed numbers as latitude and longitude and ignores any altitude.
     * Example: "+12.5000-045.2500/" → [12.5, -45.25]. Returns null on null or unmatched input.
     */
    static double[] iso6709(String raw) {
        if (raw == null) return null;
        Matcher m = Pattern.compile("([+-]\\d+(?:\\.\\d+)?)([+-]\\d+(?:\\.\\d+)?)").matcher(raw);
        if (!m.find()) return null;
        try {
            return new double[]{Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2))};
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Publishes an Encoded file as a new MediaStore row and returns its id. The row stays pending
     * until the bytes are written, and is deleted again if the write or the update fails.
     */
    long save(Encoded e, Library.Item orig) throws Exception {
        check();
        boolean vid = orig.video;
        Uri col = vid ? MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                : MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        // Only the last extension is stripped, for example "clip.final.mp4" → "clip.final"; a
        // missing name becomes "IMG".
        String base = orig.name == null ? "IMG" : orig.name.replaceAll("\\.[^.]*$", "");
        // Any MIME other than WebP or JPEG gets ".mp4", which covers the only video type
        // encodeVideo produces.
        String ext = e.mime.equals("image/webp") ? ".webp" : e.mime.equals("image/jpeg") ? ".jpg" : ".mp4";
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.MediaColumns.DISPLAY_NAME, base + "_compressed" + ext);
        cv.put(MediaStore.MediaColumns.MIME_TYPE, e.mime);
        // Keeps the copy in the original's folder, falling back to the standard Movies or Pictures
        // folder.
        cv.put(MediaStore.MediaColumns.RELATIVE_PATH, orig.path != null && !orig.path.isEmpty()
                ? orig.path : (vid ? "Movies/" : "Pictures/"));
        cv.put(MediaStore.MediaColumns.DATE_TAKEN, orig.date);
        // A pending row is hidden from other apps while its bytes are being written.
        cv.put(MediaStore.MediaColumns.IS_PENDING, 1);
        ContentResolver cr = ctx.getContentResolver();
        Uri created = cr.insert(col, cv);
        if (created == null) throw new Fail("저장된 압축본을 찾을 수 없어요");
        try {
            try (OutputStream os = cr.openOutputStream(created);
                    InputStream is = new FileInputStream(e.file)) {
                byte[] b = new byte[65536];
                for (int n; (n = is.read(b)) > 0; ) os.write(b, 0, n);
            }
            ContentValues done = new ContentValues();
            done.put(MediaStore.MediaColumns.IS_PENDING, 0);
            // DATE_TAKEN is set again in the final update alongside clearing pending, and favorite
            // status is carried over only when the original has it.
            done.put(MediaStore.MediaColumns.DATE_TAKEN, orig.date);
            if (orig.favorite) done.put(MediaStore.MediaColumns.IS_FAVORITE, 1);
            cr.update(created, done, null, null);
        } catch (Exception ex) {
            // The half-written row is removed on a best-effort basis; the original exception is
            // what propagates.
            try { cr.delete(created, null, null); } catch (Exception ignored) {}
            throw ex;
        }
        return ContentUris.parseId(created);
    }

    /**
     * Re-queries the saved row by id and compares it with the original. Returns null when date
     * (within 1 s), favorite, folder, video duration (within 300 ms) and location presence and
     * value (within 0.0001 degrees) all match; otherwise returns a short reason.
     */
    String verify(Library.Item orig, long id) {
        Library.Item got = Library.query(ctx, id, orig.video);
        if (got == null) return "압축본을 찾을 수 없음";
        if (Math.abs(got.date - orig.date) > 1000) return "촬영 날짜 다름";
        if (got.favorite != orig.favorite) return "즐겨찾기 다름";
        if (!Objects.equals(got.path, orig.path)) return "폴더 다름";
        if (orig.video && Math.abs(got.duration - orig.duration) > 300) return "길이 다름";
        double[] a = location(orig), b = location(got);
        if ((a == null) != (b == null)) return "위치 다름";
        if (a != null && (Math.abs(a[0] - b[0]) > 0.0001 || Math.abs(a[1] - b[1]) > 0.0001)) return "위치 다름";
        return null;
    }

    /**
     * Videos are read through MediaMetadataRetriever using the original-bytes URI when allowed,
     * and photos through EXIF lat/long. Any exception gives null, which verify treats as having no
     * location.
     */
    double[] location(Library.Item it) {
        try {
            if (it.video) {
                MediaMetadataRetriever mm = new MediaMetadataRetriever();
                try {
                    Uri u = it.uri;
                    try {
                        u = MediaStore.setRequireOriginal(u);
                    } catch (Exception ignored) {}
                    mm.setDataSource(ctx, u);
                    return iso6709(mm.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION));
                } finally {
                    mm.release();
                }
            }
            try (InputStream in = open(it.uri)) {
                return new ExifInterface(in).getLatLong();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
