package de.sytetia.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.google.android.material.tabs.TabLayout;

import de.sytetia.app.keyboard.SytetiaKeyboard;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app under Robolectric, not a test: MainActivity as the launcher starts it and the
 * keyboard's input view, each laid out at a phone's size and drawn into target/main-screen.png and
 * target/keyboard.png. Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp {

  @Test
  public void start() throws Exception {
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName("de.sytetia.app", MainActivity.class.getName());
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    View screen = activity.getWindow().getDecorView();
    selectFirstCategory(screen);
    draw(screen, screen.getWidth(), screen.getHeight(), "target/main-screen.png");

    ServiceController<SytetiaKeyboard> controller = Robolectric.buildService(SytetiaKeyboard.class).create();
    View keyboard = controller.get().onCreateInputView();
    int width = screen.getWidth();
    layOut(keyboard, width);
    selectFirstCategory(keyboard);
    layOut(keyboard, width);
    waitForImages();
    draw(keyboard, width, keyboard.getMeasuredHeight(), "target/keyboard.png");
  }

  /** Tab 0 is the last-used list, empty on a first start: shows the first category instead. */
  private static void selectFirstCategory(View root) throws InterruptedException {
    ((TabLayout) root.findViewById(R.id.category_tabs)).getTabAt(1).select();
    waitForImages();
  }

  /** The input view has no window of its own: it is measured and laid out by hand. */
  private static void layOut(View view, int width) {
    view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    view.layout(0, 0, width, view.getMeasuredHeight());
  }

  /** Glide decodes on its own threads and hands the images over on the main looper. */
  private static void waitForImages() throws InterruptedException {
    for (int i = 0; i < 20; i++) {
      ShadowLooper.idleMainLooper();
      Thread.sleep(100);
    }
  }

  private static void draw(View view, int width, int height, String path) throws IOException {
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    try (OutputStream out = new FileOutputStream(path)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("wrote " + path);
  }
}
