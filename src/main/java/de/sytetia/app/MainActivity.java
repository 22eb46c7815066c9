/*
 * Main screen: a drawer of links and settings plus tabs of emoji categories, each tab filling a
 * grid of shareable images. Setup is launched on a first start when the keyboard is not yet
 * enabled. Tab zero shows recently used emojis; other tabs list asset files from a folder named by
 * the tab's tag and show a WhatsApp sticker button. The analytics switch writes its state both to
 * Firebase and to the same preferences file SytetiaIconHelper uses. onResume hides the install
 * button once the keyboard is enabled.
 */
package de.sytetia.app;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import de.sytetia.app.keyboard.EmojiAsyncGridAdapter;
import de.sytetia.app.keyboard.SytetiaIconHelper;
import de.sytetia.app.keyboard.SytetiaKeyboard;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import lib.pioneo.piostickers.PioStickerImporter;
import lib.pioneo.piostickers.sticker.CustomAdapter;

import timber.log.Timber;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

  /**
   * Preference key for the analytics switch; a missing value reads as true, so collection counts
   * as on until the user turns it off.
   */
  public static final String ANALYTICS_ENABLED = "analytics-enabled";
  private TypedValue borderlessStyle;
  private GridView gridView;
  CustomAdapter adapter;
  private final String WHATSAPP_PUBLISHER = "Sytetia";
  private final String WHATSAPP_EMAIL = "sytetia email";
  private final String WHATSAPP_WEBSITE = "sytetia website";
  private FirebaseAnalytics mFirebaseAnalytics;
  private Button installButton;
  private SharedPreferences mSharedPreferences;
  /**
   * Cleared on every tab selection and handed to PioStickerImporter together with the current
   * category.
   */
  private ArrayList<String> whatsAppIcons = new ArrayList<String>();

  private TextView whatsAppButton;
  private FrameLayout whatsAppButtonFrameLayout;
  /**
   * Cancelled on tab selection if it is still running, so a check begun for one category does not
   * continue into the next.
   */
  PioStickerImporter.WhiteListCheckAsyncTask whiteListCheckAsyncTask;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // onCreate runs again whenever the activity is recreated; planting only when no tree exists
    // keeps log lines from being duplicated.
    if (Timber.treeCount() == 0) {
      Timber.plant(new Timber.DebugTree());
    }
    setContentView(R.layout.activity_main);

    Toolbar toolbar = findViewById(R.id.toolbar);
    TextView title = toolbar.findViewById(R.id.toolbar_title);

    TextView categoryTitle = findViewById(R.id.text_category_title);
    TextView supportedText = findViewById(R.id.text_supported);
    TextView tutorialText = findViewById(R.id.text_tutorial);
    TabLayout categoryUI = findViewById(R.id.category_tabs);
    gridView = findViewById(R.id.category_items);
    NavigationView navView = findViewById(R.id.nav_view);
    TextView titleNav = navView.findViewById(R.id.text_header_nav);
    DrawerLayout drawer = findViewById(R.id.drawer_layout);
    whatsAppButton = findViewById(R.id.add_to_whatsapp_button_main_text);
    whatsAppButtonFrameLayout = findViewById(R.id.add_to_whatsapp_button_main_view);


    // isFirstStart clears its flag when read, so the first launch consumes it even if the keyboard
    // is already enabled; because of the short-circuit, the keyboard check only runs on that first
    // launch.
    if (SytetiaUtils.isFirstStart(this) && !SytetiaUtils.isKeyboardEnabled(this)) {
      startSetup();
    }

    mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    mSharedPreferences = getSharedPreferences(SytetiaIconHelper.PREFS_NAME, MODE_PRIVATE);


    Timber.d("lastUsed %s", Arrays.toString(SytetiaIconHelper.getLastUsed(this)));

    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayShowTitleEnabled(false);

    borderlessStyle = new TypedValue();
    getTheme().resolveAttribute(android.R.attr.selectableItemBackground, borderlessStyle, true);

    Typeface jafFont = Typeface.createFromAsset(getAssets(), "JAF-DT-Bold.otf");
    Typeface domusFont = Typeface.createFromAsset(getAssets(), "Domus-Semibold.otf");
    title.setTypeface(jafFont);
    categoryTitle.setTypeface(jafFont);
    tutorialText.setTypeface(domusFont);
    supportedText.setTypeface(jafFont);
    titleNav.setTypeface(jafFont);

    CharSequence text = getText(R.string.title_activity_main);
    title.setText(text);
    titleNav.setText(text);

    // The toggle links the toolbar's menu icon to the drawer; syncState sets the icon to match the
    // drawer's current open or closed state.
    ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
            this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
    drawer.addDrawerListener(toggle);
    toggle.syncState();

    final String[] categories = SytetiaIconHelper.getCategories(this);
    HashMap<String, Bitmap> categoryMap = SytetiaIconHelper.getCategoryIcons(this, categories);

    categoryUI.setTabMode(TabLayout.MODE_SCROLLABLE);

    // Tabs are built only when categories and their icons both exist; otherwise the tab layout
    // stays empty.
    if (categories != null && categories.length > 0 && categoryMap != null) {
      for (String category : categories) {

        TabLayout.Tab categoryTab = categoryUI.newTab();
        ImageView icon = new ImageView(this);
        icon.setImageBitmap(categoryMap.get(category));

        int tabHeight = (int) getResources().getDimension(R.dimen.tab_height);

        // Each tab icon is a square whose side is the tab height dimension.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(tabHeight, tabHeight);
        icon.setLayoutParams(layoutParams);

        categoryTab.setCustomView(icon);
        // The tag keeps the text before the first dot, so an entry "food.png" gives "food", which
        // later names both the title and the asset folder listed by showSaarmojis.
        categoryTab.setTag(category.split("\\.")[0]);
        categoryUI.addTab(categoryTab);
      }
    }

    TabLayout.OnTabSelectedListener singleTabListener = new TabLayout.OnTabSelectedListener() {
      @Override
      public void onTabSelected(TabLayout.Tab tab) {
        // Each selection resets the WhatsApp sticker state before the new category fills the grid.
        whatsAppIcons.clear();
        whatsAppButtonFrameLayout.setEnabled(true);
        whatsAppButtonFrameLayout.setFocusable(true);

        if (whiteListCheckAsyncTask != null && !whiteListCheckAsyncTask.isCancelled()) {
          whiteListCheckAsyncTask.cancel(true);
        }

        final String category = (String) tab.getTag();

        String categoryText = SytetiaIconHelper.titleFromCategory(category);
        categoryTitle.setText(categoryText);
        // The first tab always shows last-used emojis whatever its tag, and the WhatsApp button is
        // hidden there.
        if (tab.getPosition() == 0) {
          showLastUsed(gridView);
          whatsAppButtonFrameLayout.setVisibility(View.GONE);
        } else {
          showSaarmojis(category);
          whatsAppButtonFrameLayout.setVisibility(View.VISIBLE);

          PioStickerImporter.getInstance().setWhatsAppInformations(WHATSAPP_PUBLISHER, WHATSAPP_EMAIL, WHATSAPP_WEBSITE);
          PioStickerImporter.getInstance().showWhatsAppStickerButton(MainActivity.this, whatsAppButtonFrameLayout, whatsAppButton, gridView, category, whatsAppIcons);
        }

        // The selected icon is tinted; onTabUnselected clears the filter, so only one tab is
        // tinted at a time.
        int tabIndicatorColor = getResources().getColor(R.color.category_indicator_color);
        ((ImageView) tab.getCustomView()).setColorFilter(tabIndicatorColor);
      }

      @Override
      public void onTabUnselected(TabLayout.Tab tab) {
        ((ImageView) tab.getCustomView()).clearColorFilter();
      }

      @Override
      public void onTabReselected(TabLayout.Tab tab) {

      }
    };

    categoryUI.addOnTabSelectedListener(singleTabListener);

    // TabLayout selects the first added tab itself, before this listener was registered, so the
    // callback is invoked directly to fill the grid on start.
    singleTabListener.onTabSelected(categoryUI.getTabAt(0));

    final Button impressumButton = drawer.findViewById(R.id.button_impressum);
    final Button dataButton = drawer.findViewById(R.id.button_data);
    Button inviteButton = drawer.findViewById(R.id.button_invite);
    Button supportButton = drawer.findViewById(R.id.button_support);
    Button feedbackButton = drawer.findViewById(R.id.button_feedback);
    Switch analyticsSwitch = drawer.findViewById(R.id.button_analytics);

    // Its visibility is decided in onResume, not here, so it also updates after returning from the
    // system settings.
    installButton = findViewById(R.id.button_install);
    installButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        startSetup();
      }
    });

    tintDrawerButton(inviteButton);
    inviteButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, SytetiaKeyboard.APP_LINK);
        // Starting only when some app resolves the intent avoids an ActivityNotFoundException on
        // devices with no share target.
        if (sendIntent.resolveActivity(getPackageManager()) != null) {
          startActivity(sendIntent);
        }
      }
    });

    tintDrawerButton(supportButton);
    supportButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        sendMail("support@moji-app.example", "Supportanfrage");
      }
    });

    tintDrawerButton(feedbackButton);
    feedbackButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        sendMail("feedback@moji-app.example", "Feedback");
      }
    });

    tintDrawerButton(impressumButton);
    impressumButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent(MainActivity.this, ImpressumActivity.class);
        // The imprint and privacy buttons both open ImpressumActivity and differ only in the
        // content and title strings they pass.
        intent.putExtra(ImpressumActivity.IMPRESSUM_CONTENT, getString(R.string.impressum_content));
        intent.putExtra(ImpressumActivity.IMPRESSUM_TITLE, getString(R.string.impressum));
        startActivity(intent);
      }
    });

    tintDrawerButton(dataButton);
    dataButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent(MainActivity.this, ImpressumActivity.class);
        intent.putExtra(ImpressumActivity.IMPRESSUM_CONTENT, getString(R.string.privacy_content));
        intent.putExtra(ImpressumActivity.IMPRESSUM_TITLE, getString(R.string.privacy));
        startActivity(intent);
      }
    });

    // The stored state is applied before the listener is attached, so this initial setChecked
    // neither writes the preference nor calls Firebase.
    analyticsSwitch.setChecked(mSharedPreferences.getBoolean(ANALYTICS_ENABLED, true));
    analyticsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        mFirebaseAnalytics.setAnalyticsCollectionEnabled(isChecked);
        // commit writes synchronously, so the choice is on disk before the callback returns.
        mSharedPreferences
                .edit()
                .putBoolean(ANALYTICS_ENABLED, isChecked)
                .commit();
      }
    });
  }

  /**
   * Opens a mail app addressed through a mailto URI with the given subject; nothing happens if no
   * app handles the intent.
   */
  private void sendMail(String address, String subject) {
    Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null));
    mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
    if (mailIntent.resolveActivity(getPackageManager()) != null) {
      startActivity(mailIntent);
    }
  }

  private void startSetup() {
    startActivity(new Intent(MainActivity.this, IntroActivity.class));
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Re-checked on every resume, so enabling the keyboard in the system settings hides the
    // install button once the user comes back.
    if (SytetiaUtils.isKeyboardEnabled(this)) {
      installButton.setVisibility(View.GONE);
    } else {
      installButton.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Tints the button's right-hand compound drawable, index 2 of the left, top, right, bottom
   * array, and puts it back as the only compound drawable.
   */
  private void tintDrawerButton(Button button) {
    Drawable drawable = DrawableCompat.wrap(button.getCompoundDrawables()[2]);
    // mutate gives this drawable its own state, so the tint does not spread to other views sharing
    // the same drawable resource.
    drawable.mutate();
    DrawableCompat.setTint(drawable, getResources().getColor(R.color.text_color_drawer_item));
    button.setCompoundDrawables(null, null, drawable, null);
  }

  /**
   * The click listener captures this array, so position p always shares icons[p] from the list
   * that built the adapter.
   */
  private void setAdapter(final String[] icons) {
    adapter = new CustomAdapter(icons, this);

    gridView.setAdapter(adapter);
    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        shareMoji(icons[position]);
      }
    });

    gridView.setAdapter(adapter);

    adapter.notifyDataSetChanged();
  }

  /**
   * Asset paths are made relative to the assets root: for category "food" with file "a.png" the
   * grid receives "food/a.png". On an IOException the grid keeps its previous content.
   */
  private void showSaarmojis(String category) {
    try {
      String[] assetList = getAssets().list(category);


      for (int i = 0; i < assetList.length; i++) {
        assetList[i] = category + "/" + assetList[i];
      }

      setAdapter(assetList);

    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Builds the grid from SytetiaIconHelper.getLastUsed with square tiles sized by the icon
   * dimension.
   */
  private void showLastUsed(final GridView gridView) {
    String[] lastUsed = SytetiaIconHelper.getLastUsed(this);

    int tileWidth = (int) getResources().getDimension(R.dimen.icon_size_app);

    EmojiAsyncGridAdapter gridAdapter = new EmojiAsyncGridAdapter(this, android.R.layout.activity_list_item, lastUsed, tileWidth, new OnEmojiClickListener() {
      @Override
      public void onEmojiClicked(String emoji) {
        shareMoji(emoji);
        // The grid is rebuilt after each share, so it is re-read from getLastUsed and shows the
        // current list.
        showLastUsed(gridView);
      }
    });

    gridView.setAdapter(gridAdapter);
    gridAdapter.notifyDataSetChanged();
  }

  /**
   * Each share, from either grid, goes through the helper and is then logged to analytics under
   * the same asset path.
   */
  private void shareMoji(String assetPath) {
    Intent i = new Intent(Intent.ACTION_SEND);
    SytetiaIconHelper.shareMoji(this, assetPath, i);
    SytetiaIconHelper.firebaseLogMojiShared(assetPath, mFirebaseAnalytics);
  }

  /**
   * True only when this app's keyboard is the current default input method, a stricter test than
   * SytetiaUtils.isKeyboardEnabled, which accepts any enabled one.
   */
  private boolean isImeActivated() {
    String defaultImeId = Settings.Secure.getString(getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
    ComponentName cn = ComponentName.unflattenFromString(defaultImeId);
    return new ComponentName(this, SytetiaKeyboard.class).equals(cn);
  }

  @Override
  public void onBackPressed() {
    DrawerLayout drawer = findViewById(R.id.drawer_layout);
    // Back closes an open drawer first and leaves the activity only when the drawer is already
    // closed.
    if (drawer.isDrawerOpen(GravityCompat.START)) {
      drawer.closeDrawer(GravityCompat.START);
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public boolean onNavigationItemSelected(MenuItem item) {
    DrawerLayout drawer = findViewById(R.id.drawer_layout);
    drawer.closeDrawer(GravityCompat.START);
    return true;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Returning false means no options menu is shown.
    return false;
  }

}
