/*
 * Drives MainActivity and its intro and impressum screens under Robolectric, on the fresh static
 * state that AppState sets before each test. Tests build the activity with start(), switch
 * category tabs, click grid items and drawer buttons, and then read what was launched with
 * nextStarted(). Each read consumes one started intent, so tests that ignore the intro shown on
 * first start read and drop it first. Otherwise a later read would return the intro instead of the
 * intent under test.
 */
package de.sytetia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.GridView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.tabs.TabLayout;

import de.sytetia.app.keyboard.SytetiaKeyboard;

import java.io.InputStream;
import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppState {

  private MainActivity activity;

  /**
   * setup() runs create, start and resume, so views and the first-start intro exist on return;
   * calling it again builds a new activity over the same app state.
   */
  private MainActivity start() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    return activity;
  }

  private void selectTab(int position) {
    ((TabLayout) activity.findViewById(R.id.category_tabs)).getTabAt(position).select();
    // Idling runs any work the tab selection posted before the grid is read.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private GridView grid() {
    return activity.findViewById(R.id.category_items);
  }

  private String text(int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  @Test
  public void startsWithTabsTitleAndLastUsedGrid() {
    start();
    assertEquals(3, ((TabLayout) activity.findViewById(R.id.category_tabs)).getTabCount());
    assertEquals("Sytetia", text(R.id.toolbar_title));
    assertEquals("Zuletzt Benutzt", text(R.id.text_category_title));
    // Nothing has been shared yet in a fresh app state, so the last-used grid is empty, and that
    // tab hides the add button.
    assertEquals(0, grid().getAdapter().getCount());
    assertEquals(View.GONE, activity.findViewById(R.id.add_to_whatsapp_button_main_view).getVisibility());
  }

  @Test
  public void categoryTabShowsItsTitleAndImages() {
    start();
    selectTab(1);
    assertEquals("Saar Land", text(R.id.text_category_title));
    // The counts follow the bundled assets: four images in the second tab's folder and 32 in the
    // third.
    assertEquals(4, grid().getAdapter().getCount());
    assertEquals("02_Saar_Land/blau.png", grid().getAdapter().getItem(0));
    assertEquals(View.VISIBLE, activity.findViewById(R.id.add_to_whatsapp_button_main_view).getVisibility());
    selectTab(2);
    assertEquals("Alle Farben", text(R.id.text_category_title));
    assertEquals(32, grid().getAdapter().getCount());
  }

  @Test
  public void tappingAnImageSharesItLogsItAndPutsItFirstInLastUsed() throws Exception {
    installHandler("com.example.chat", Intent.ACTION_SEND, "image/png");
    start();
    // Drops the intro intent so the next read is the share.
    nextStarted(); // the setup intro of the first start
    selectTab(1);
    // Position 3 is 02_Saar_Land/rot.png, as the last-used check below confirms.
    shadowOf(grid()).performItemClick(3);

    Intent share = nextStarted();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("image/png", share.getType());
    Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
    // The shared image always goes out under this fixed name, so the later share from the
    // last-used grid must yield the same URI.
    assertEquals("content://de.sytetia.app.ime.inputsaarmoji.file/emojis/sytetia.png", uri.toString());
    try (InputStream shared = app.getContentResolver().openInputStream(uri);
         InputStream asset = app.getAssets().open("02_Saar_Land/rot.png")) {
      // Byte-for-byte equality shows the PNG is shared unaltered.
      assertArrayEquals(asset.readAllBytes(), shared.readAllBytes());
    }
    // Sharing one image with collection on produces one FirebaseAnalytics log line.
    assertEquals(1, analyticsEvents());

    selectTab(0);
    assertEquals("02_Saar_Land/rot.png", grid().getAdapter().getItem(0));
    // Clicks the item view directly, so the share must come from a listener on the view itself.
    grid().getAdapter().getView(0, null, grid()).performClick();
    assertEquals(uri, nextStarted().getParcelableExtra(Intent.EXTRA_STREAM));
  }

  @Test
  public void withoutAnAppNothingStartsAndNothingBreaks() {
    start();
    nextStarted();
    selectTab(1);
    // No handler is installed, so the share, invite and support clicks have no target; the test
    // passes only if each starts nothing and throws nothing.
    shadowOf(grid()).performItemClick(0);
    activity.findViewById(R.id.button_invite).performClick();
    activity.findViewById(R.id.button_support).performClick();
    assertNull(nextStarted());
  }

  @Test
  public void setupOpensOnFirstStartAndFromInstallButtonAndLeadsToSettings() {
    start();
    assertEquals(IntroActivity.class.getName(), nextStarted().getComponent().getClassName());
    activity.findViewById(R.id.button_install).performClick();
    assertEquals(IntroActivity.class.getName(), nextStarted().getComponent().getClassName());
    // A second start over the same state starts no intro.
    start();
    assertNull(nextStarted());

    IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
    assertEquals(2, intro.getSlides().size());
    intro.findViewById(R.id.done).performClick();
    // Finishing the intro opens the system input method settings and closes the intro.
    assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, nextStarted().getAction());
    assertTrue(intro.isFinishing());
  }

  @Test
  public void installButtonHidesOnceTheKeyboardIsEnabled() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    View install = controller.get().findViewById(R.id.button_install);
    assertEquals(View.VISIBLE, install.getVisibility());
    InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
    // Enabling this app's keyboard and then pausing and resuming shows that the install button's
    // visibility is rechecked on resume.
    shadowOf(imm).setEnabledInputMethodInfoList(Collections.singletonList(
            new InputMethodInfo(app.getPackageName(), SytetiaKeyboard.class.getName(), "Sytetia", null)));
    controller.pause().resume();
    assertEquals(View.GONE, install.getVisibility());
  }

  @Test
  public void drawerInvitesMailsAndOpensImpressumAndPrivacy() throws Exception {
    installHandler("com.example.chat", Intent.ACTION_SEND, "text/plain");
    // One handler takes text shares and one takes mailto links, so invite and the mail buttons
    // each find a target.
    installHandler("com.example.mail", Intent.ACTION_SENDTO, "mailto");
    start();
    nextStarted();

    activity.findViewById(R.id.button_invite).performClick();
    assertEquals(SytetiaKeyboard.APP_LINK, nextStarted().getStringExtra(Intent.EXTRA_TEXT));
    activity.findViewById(R.id.button_support).performClick();
    Intent mail = nextStarted();
    // getSchemeSpecificPart strips the mailto: scheme, leaving the bare address.
    assertEquals("support@moji-app.example", mail.getData().getSchemeSpecificPart());
    assertEquals("Supportanfrage", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    activity.findViewById(R.id.button_feedback).performClick();
    assertEquals("Feedback", nextStarted().getStringExtra(Intent.EXTRA_SUBJECT));

    activity.findViewById(R.id.button_data).performClick();
    // Privacy and impressum open the same screen, told apart by its title extra.
    assertEquals("Datenschutz", nextStarted().getStringExtra(ImpressumActivity.IMPRESSUM_TITLE));
    activity.findViewById(R.id.button_impressum).performClick();
    Intent impressum = nextStarted();
    assertEquals(ImpressumActivity.class.getName(), impressum.getComponent().getClassName());
    // Building the screen from the captured intent passes that intent's extras, so the title and
    // text shown come from them.
    ImpressumActivity screen = Robolectric.buildActivity(ImpressumActivity.class, impressum).setup().get();
    assertEquals("Impressum", ((TextView) screen.findViewById(R.id.toolbar_title)).getText().toString());
    assertEquals("Hier stehen die Angaben zum Anbieter dieser App.",
            ((TextView) screen.findViewById(R.id.text_impressum)).getText().toString().trim());
  }

  @Test
  public void impressumWithoutExtrasRaisesTheTitlesLastCharacter() {
    ImpressumActivity screen = Robolectric.buildActivity(ImpressumActivity.class).setup().get();
    Spanned title = (Spanned) ((TextView) screen.findViewById(R.id.toolbar_title)).getText();
    RelativeSizeSpan[] spans = title.getSpans(0, title.length(), RelativeSizeSpan.class);
    assertEquals(1, spans.length);
    // The single span starts at the last character, so it covers that character alone.
    assertEquals(title.length() - 1, title.getSpanStart(spans[0]));
  }

  @Test
  public void analyticsSwitchIsSavedAndHandedToAnalytics() {
    start();
    ((Switch) activity.findViewById(R.id.button_analytics)).setChecked(false);
    // The default of true means a missing key would fail this check, so the switch must have
    // written false.
    assertFalse(app.getSharedPreferences("SytetiaPrefs", Context.MODE_PRIVATE)
            .getBoolean(MainActivity.ANALYTICS_ENABLED, true));
    selectTab(1);
    shadowOf(grid()).performItemClick(0);
    // With collection off, sharing adds no analytics log line.
    assertEquals(0, analyticsEvents());
    // A new activity reads the saved value back into the switch.
    start();
    assertFalse(((Switch) activity.findViewById(R.id.button_analytics)).isChecked());
  }

  @Test
  public void backClosesAnOpenDrawerBeforeLeaving() {
    start();
    DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
    drawer.openDrawer(GravityCompat.START, false);
    activity.onBackPressed();
    for (int frame = 0; frame < 60; frame++) { // the frames of the closing slide, as drawing runs them
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
      // computeScroll advances the slide one step; 60 frames of 16 ms cover 960 ms of the closing.
      drawer.computeScroll();
    }
    assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    // The first back press only closed the drawer; the second one finishes the activity.
    assertFalse(activity.isFinishing());
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }
}
