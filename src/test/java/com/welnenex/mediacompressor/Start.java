package com.welnenex.mediacompressor;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric, its host here: mvn -q test -Dtest=Start -Dmedia=FOLDER shows
 * the photos and videos of FOLDER in MainActivity, writes the screen to target/start.png and
 * prints the count.
 */
public class Start extends AppTest {
  @Test public void start() throws Exception {
    media = new File(System.getProperty("media", "media")).getAbsoluteFile();
    launch();
    View root = activity.getWindow().getDecorView();
    Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    // The first drawing asks for the thumbnails; they load on the grid's own threads.
    root.draw(new Canvas(screen));
    int photos = 0;
    for (Library.Item it : lib().visible) if (!it.video) photos++;
    for (long end = System.currentTimeMillis() + 20000; PhotoGrid.Thumbs.one.cache.size() < Math.min(photos, 12)
        && System.currentTimeMillis() < end; Thread.sleep(50)) shadowOf(Looper.getMainLooper()).idle();
    root.draw(new Canvas(screen));
    try (FileOutputStream out = new FileOutputStream("target/start.png")) { screen.compress(Bitmap.CompressFormat.PNG, 100, out); }
    System.out.println(activity.countText.getText());
  }
}
