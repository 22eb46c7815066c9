/*
 * Exercises the WhatsApp sticker flow of MainActivity and the sticker content provider.
 * openCategory registers a handler for the enable action, starts the activity, drains the
 * first-start intro intent and selects a tab; pressing the button then either sends the enable
 * intent at once or, for a large category, enters a pick mode whose label counts picks out of 30.
 * Tests then query the provider's metadata and sticker lists and open its files, checking format,
 * size and pixel dimensions. A last test feeds hand-built packs to the validator and checks that
 * each error message names the broken rule.
 */
package lib.pioneo.piostickers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import de.sytetia.app.AppState;
import de.sytetia.app.MainActivity;
import de.sytetia.app.R;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;

import lib.pioneo.piostickers.sticker.StickerPack;
import lib.pioneo.piostickers.sticker.StickerPackValidator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1000dp-h2000dp") // room for every item of the largest category
public class StickerPackTest extends AppState {

  /**
   * Action of the intent the button sends; a handler under com.whatsapp is registered so it
   * resolves.
   */
  private static final String ENABLE = "com.whatsapp.intent.action.ENABLE_STICKER_PACK";
  /**
   * Provider authority; the enable intent must carry it and the whitelist stub matches it.
   */
  private static final String AUTHORITY = "de.sytetia.app.sticker.StickerContentProvider";
  private MainActivity activity;

  /** WhatsApp's side of the whitelist check: answers 1 for the Saar_Land pack of this app. */
  public static class WhatsAppWhitelist extends ContentProvider {
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      MatrixCursor cursor = new MatrixCursor(new String[] {"result"});
      boolean added = AUTHORITY.equals(uri.getQueryParameter("authority"))
              && "Saar_Land".equals(uri.getQueryParameter("identifier"));
      cursor.addRow(new Object[] {added ? 1 : 0});
      return cursor;
    }

    @Override
    public boolean onCreate() {
      return true;
    }

    @Override
    public String getType(Uri uri) {
      return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
      return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
      return 0;
    }
  }

  /**
   * The handler must exist before the activity starts. Draining the intro here makes the next
   * nextStarted return the button's intent, and idle lets work posted by the tab selection run.
   */
  private void openCategory(int tab) throws Exception {
    installHandler("com.whatsapp", ENABLE, null);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    nextStarted(); // the setup intro of the first start
    ((TabLayout) activity.findViewById(R.id.category_tabs)).getTabAt(tab).select();
    idle();
  }

  private void pressWhatsAppButton() {
    button().performClick();
    idle();
  }

  private View button() {
    return activity.findViewById(R.id.add_to_whatsapp_button_main_view);
  }

  private String label() {
    return ((TextView) activity.findViewById(R.id.add_to_whatsapp_button_main_text)).getText().toString();
  }

  private GridView grid() {
    return activity.findViewById(R.id.category_items);
  }

  /**
   * Each position is a separate click; a repeated position toggles the pick off again, so picking
   * 4, 7, 9, 12, 12 leaves three picks.
   */
  private void pick(int... positions) {
    for (int position : positions) {
      shadowOf(grid()).performItemClick(position);
    }
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private Cursor query(String path) {
    return app.getContentResolver().query(Uri.parse("content://" + AUTHORITY + "/" + path), null, null, null, null);
  }

  /**
   * ISO-8859-1 maps each byte to one character, so the format tag in the first 16 header bytes
   * keeps its place; files must also stay under 100 KiB.
   */
  private Bitmap open(String path, String format) throws Exception {
    try (InputStream in = app.getContentResolver().openInputStream(Uri.parse("content://" + AUTHORITY + "/" + path))) {
      byte[] bytes = in.readAllBytes();
      assertTrue(new String(bytes, 0, 16, "ISO-8859-1").contains(format));
      assertTrue(bytes.length < 100 * 1024);
      return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
  }

  @Test
  public void aCategoryOf3To30ImagesBecomesAPackThatWhatsAppCanRead() throws Exception {
    // Tab 1 holds four images, inside the 3 to 30 range, so the button makes the pack straight
    // away.
    openCategory(1);
    assertEquals("Whatsapp sticker erstellen", label());
    pressWhatsAppButton();

    Intent enable = nextStarted();
    assertEquals(ENABLE, enable.getAction());
    assertEquals("Saar_Land", enable.getStringExtra("sticker_pack_id"));
    assertEquals("Saar_Land", enable.getStringExtra("sticker_pack_name"));
    assertEquals(AUTHORITY, enable.getStringExtra("sticker_pack_authority"));

    try (Cursor metadata = query("metadata/Saar_Land")) {
      assertTrue(metadata.moveToFirst());
      assertEquals("Sytetia", metadata.getString(metadata.getColumnIndexOrThrow("sticker_pack_publisher")));
      assertEquals("tray.png", metadata.getString(metadata.getColumnIndexOrThrow("sticker_pack_icon")));
    }
    try (Cursor stickers = query("stickers/Saar_Land")) {
      // Four stickers, each a 512 by 512 WebP; the tray icon is a PNG 96 pixels wide.
      assertEquals(4, stickers.getCount());
      while (stickers.moveToNext()) {
        Bitmap sticker = open("stickers_asset/Saar_Land/" + stickers.getString(0), "WEBP");
        assertEquals(512, sticker.getWidth());
        assertEquals(512, sticker.getHeight());
      }
    }
    assertEquals(96, open("stickers_asset/Saar_Land/tray.png", "PNG").getWidth());
  }

  @Test
  public void providerAnswersNothingForAnUnknownPackOrFile() throws Exception {
    openCategory(1);
    pressWhatsAppButton();
    // Only the Saar_Land pack exists so far, so listing all metadata gives one row and Alle_Farben
    // gives none.
    try (Cursor all = query("metadata"); Cursor other = query("metadata/Alle_Farben")) {
      assertEquals(1, all.getCount());
      assertEquals(0, other.getCount());
    }
    // A file outside the pack, and any file of a pack not yet made, must raise
    // FileNotFoundException.
    for (String file : new String[] {"Saar_Land/lila.webp", "Alle_Farben/farbe_01.webp"}) {
      try {
        open("stickers_asset/" + file, "WEBP");
        fail(file);
      } catch (FileNotFoundException expected) {
        // not in the pack
      }
    }
  }

  @Test
  public void aPackThatWhatsAppHasAddedAlreadyIsNotSentAgain() throws Exception {
    // The stub reports Saar_Land as already added, so pressing shows a dialog and starts no
    // intent.
    Robolectric.setupContentProvider(WhatsAppWhitelist.class, "com.whatsapp.provider.sticker_whitelist_check");
    openCategory(1);
    pressWhatsAppButton();
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    assertNull(nextStarted());
  }

  @Test
  public void aLargeCategoryLetsTheUserPickThreeToThirtyStickers() throws Exception {
    // Lets a plain tap share the image once pick mode has ended.
    installHandler("com.example.chat", Intent.ACTION_SEND, "image/png");
    openCategory(2);
    assertEquals("Emojis für WhatsApp auswählen", label());
    pressWhatsAppButton();
    assertEquals("0/30 WhatsApp Sticker erstellen", label());
    pick(4, 7);
    assertEquals("2/30 WhatsApp Sticker erstellen", label());
    // Two picks are below the minimum of three, so the button stays disabled; the large test
    // screen lays out every item, so child 4 exists and shows its pick marker.
    assertFalse(button().isEnabled());
    assertEquals(View.VISIBLE, ((ViewGroup) grid().getChildAt(4)).getChildAt(1).getVisibility());
    // 4, 7, 9 stay picked after 12 toggles on and off: three picks enable the button, and the
    // first sticker is farbe_05, the image at position 4.
    pick(9, 12, 12);
    assertTrue(button().isEnabled());
    pressWhatsAppButton();

    Intent enable = nextStarted();
    assertEquals("Alle_Farben", enable.getStringExtra("sticker_pack_id"));
    try (Cursor stickers = query("stickers/Alle_Farben")) {
      assertEquals(3, stickers.getCount());
      stickers.moveToFirst();
      assertEquals("farbe_05.webp", stickers.getString(0));
    }
    // After sending, the label returns and taps share again instead of picking.
    assertEquals("Emojis für WhatsApp auswählen", label());
    shadowOf(grid()).performItemClick(0);
    assertEquals(Intent.ACTION_SEND, nextStarted().getAction());
  }

  @Test
  public void moreThanThirtyPicksAreRefused() throws Exception {
    openCategory(2);
    pressWhatsAppButton();
    // Positions 0 to 30 make 31 picks; the last is refused, leaving 30/30, and the pack is still
    // sent.
    for (int position = 0; position < 31; position++) {
      pick(position);
    }
    assertEquals("30/30 WhatsApp Sticker erstellen", label());
    pressWhatsAppButton();
    assertEquals(ENABLE, nextStarted().getAction());
  }

  @Test
  public void validatorNamesTheRuleAPackBreaks() {
    // Each row lists sticker names, pack id and name, publisher, and the text the error must
    // contain: two stickers are too few, a slash breaks the name rule, the publisher is empty or
    // 128 characters long, and the last pack is otherwise valid but its sticker file cannot be
    // read.
    String[][] cases = {
        {"a b", "Saar_Land", "Sytetia", "3 to 30"},
        {"a b c", "Saar/Land", "Sytetia", "only a-z"},
        {"a b c", "Saar_Land", "", "publisher is empty"},
        {"a b c", "Saar_Land", "S".repeat(128), "128 characters"},
        {"a b c", "Saar_Land", "Sytetia", "cannot read sticker a.webp"}};
    for (String[] c : cases) {
      StickerPack.Sticker[] stickers = Arrays.stream(c[0].split(" "))
              .map(name -> new StickerPack.Sticker(name + ".webp", Collections.<String>emptyList()))
              .toArray(StickerPack.Sticker[]::new);
      StickerPack pack = new StickerPack(c[1], c[1], c[2], "tray.png", "", "", "", "", "", "", Arrays.asList(stickers));
      try {
        StickerPackValidator.verifyStickerPackValidity(app, pack);
        fail(c[3]);
      } catch (IllegalStateException e) {
        // The actual message is the assertion message, so a mismatch shows what the validator
        // said.
        assertTrue(e.getMessage(), e.getMessage().contains(c[3]));
      }
    }
  }
}
