/*
 * Drives the keyboard service under Robolectric: each test creates the service, binds a fake
 * editor through startInput, then works the input view's tabs, grid and buttons and checks what
 * reached the editor. The editor's connection records every content URI it is handed in committed
 * and keeps typed text in its editable, so tests can read both. startInput must run before
 * selectTab or tap, since both read inputView, which the first startInput creates.
 */
package de.sytetia.app.keyboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputContentInfo;
import android.view.inputmethod.InputMethod;
import android.widget.GridView;
import android.widget.TextView;

import androidx.core.view.inputmethod.EditorInfoCompat;

import com.google.android.material.tabs.TabLayout;

import de.sytetia.app.AppState;
import de.sytetia.app.R;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SytetiaKeyboardTest extends AppState {

  /**
   * Set as the editor's package and, in the share test, registered as a share handler so the share
   * intent can resolve to it.
   */
  private static final String EDITOR_APP = "com.example.editor";
  /**
   * URIs passed to commitContent, in order; empty means nothing was committed as content.
   */
  private final List<Uri> committed = new ArrayList<>();
  private SytetiaKeyboard keyboard;
  /**
   * Replaced on each startInput; with the full-editor flag its editable holds the text the
   * keyboard commits, which the button test reads back.
   */
  private BaseInputConnection connection;
  private View inputView;

  @Before
  public void createKeyboard() {
    keyboard = Robolectric.buildService(SytetiaKeyboard.class).create().get();
  }

  /** Binds an editor as Android does when a field takes focus; the input view is made once. */
  private void startInput(String... contentMimeTypes) {
    EditorInfo editor = new EditorInfo();
    editor.packageName = EDITOR_APP;
    EditorInfoCompat.setContentMimeTypes(editor, contentMimeTypes);
    // Accepting every commit by returning true lets the keyboard treat the image as delivered.
    connection = new BaseInputConnection(new View(app), true) {
      @Override
      public boolean commitContent(InputContentInfo content, int flags, Bundle opts) {
        committed.add(content.getContentUri());
        return true;
      }
    };
    ((InputMethod) keyboard.onCreateInputMethodInterface()).startInput(connection, editor);
    // A second startInput reuses the existing view instead of making a new one, so selectTab keeps
    // reading the view the keyboard is wired to.
    if (inputView == null) {
      inputView = keyboard.onCreateInputView();
    }
    // Called after startInput so the keyboard already has this editor's MIME types when the view
    // starts.
    keyboard.onStartInputView(editor, false);
  }

  private GridView selectTab(int position) {
    ((TabLayout) inputView.findViewById(R.id.category_tabs)).getTabAt(position).select();
    return inputView.findViewById(R.id.category_items);
  }

  /**
   * The grid is never laid out, so it has no child views; the item view is built from the adapter
   * and clicked directly.
   */
  private void tap(GridView grid, int position) {
    grid.getAdapter().getView(position, null, grid).performClick();
  }

  @Test
  public void inputViewShowsTabsTitleAndGrid() {
    startInput();
    assertEquals(3, ((TabLayout) inputView.findViewById(R.id.category_tabs)).getTabCount());
    TextView title = inputView.findViewById(R.id.category_title);
    assertEquals("Zuletzt Benutzt", title.getText().toString());
    // Tab 0 is the last-used list, empty on a fresh install.
    assertEquals(0, ((GridView) inputView.findViewById(R.id.category_items)).getAdapter().getCount());
    GridView grid = selectTab(2);
    assertEquals("Alle Farben", title.getText().toString());
    assertEquals(32, grid.getAdapter().getCount());
  }

  @Test
  public void tapCommitsTheImageAsContentWhenTheEditorTakesPng() {
    startInput("image/*");
    tap(selectTab(1), 3);
    assertEquals(Uri.parse("content://de.sytetia.app.ime.inputsaarmoji/02_Saar_Land/rot.png"), committed.get(0));
    assertEquals(1, analyticsEvents());
    GridView lastUsed = selectTab(0);
    // The last-used list stores the asset path, and tapping it commits the same image again, so
    // committed grows to 2.
    assertEquals("02_Saar_Land/rot.png", lastUsed.getAdapter().getItem(0));
    tap(lastUsed, 0);
    assertEquals(2, committed.size());
  }

  @Test
  public void aSecondEditorWithoutPngGetsTheImageSharedToItsApp() throws Exception {
    installHandler(EDITOR_APP, Intent.ACTION_SEND, "image/png");
    startInput("image/png");
    // The second editor takes only text, so content cannot be committed; the image is sent with
    // ACTION_SEND to the editor's package and still recorded as last used.
    startInput("text/plain");
    tap(selectTab(1), 0);
    assertTrue(committed.isEmpty());
    Intent share = nextStarted();
    assertEquals(EDITOR_APP, share.getPackage());
    assertEquals("image/png", share.getType());
    assertEquals("02_Saar_Land/blau.png", SytetiaIconHelper.getLastUsed(app)[0]);
  }

  @Test
  public void providerServesTheAssetThatTheUriNames() throws Exception {
    // Passes when the bytes the resolver serves for the built URI equal the asset's own bytes.
    Uri uri = SytetiaIconHelper.getEmojiAssetUri(app.getAssets(), "02_Saar_Land/gelb.png");
    try (InputStream served = app.getContentResolver().openInputStream(uri);
         InputStream asset = app.getAssets().open("02_Saar_Land/gelb.png")) {
      assertArrayEquals(asset.readAllBytes(), served.readAllBytes());
    }
  }

  @Test
  public void buttonsShareTheLinkAndDeleteWhileHeldUntilLiftedOrCancelled() {
    startInput();
    inputView.findViewById(R.id.button_switch_lan).performClick();
    inputView.findViewById(R.id.button_share).performClick();
    String text = "Gummo lo hei:\n" + SytetiaKeyboard.APP_LINK;
    assertEquals(text, connection.getEditable().toString());

    View backspace = inputView.findViewById(R.id.button_backspace);
    // A plain click deletes exactly one character.
    backspace.performClick();
    assertEquals(text.length() - 1, connection.getEditable().length());
    // Both lifting and cancelling the touch must end the repeat.
    for (int action : new int[] {MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL}) {
      int before = connection.getEditable().length();
      backspace.performLongClick();
      // After 220 ms of holding, more than two characters are gone, proving the repeat is running.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(220));
      int held = connection.getEditable().length();
      assertTrue(held < before - 2);
      backspace.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 0, 0, 0));
      // Another 500 ms changes nothing once the key is released.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
      assertEquals(held, connection.getEditable().length());
    }
  }

  @Test
  public void aHeldBackspaceStopsWhenTheInputSessionFinishes() {
    startInput();
    inputView.findViewById(R.id.button_backspace).performLongClick();
    keyboard.onDestroy(); // finishes the input session while the key is still held
    assertNull(keyboard.getCurrentInputConnection());
    // Passes only if the pending repeat runs without failing once there is no connection.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
  }
}
