package de.sytetia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.FileProvider;

import com.google.firebase.analytics.FirebaseAnalytics;

import de.sytetia.app.keyboard.SytetiaIconHelper;

import java.lang.reflect.Field;
import java.util.Map;

import lib.pioneo.piostickers.PioStickerImporter;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Test base: the app's static state (last-used list, sticker importer, analytics) outlives one
 * test in Robolectric's class loader, so each test starts it afresh; AsyncTasks run at once.
 */
public abstract class AppState {

  protected Application app;

  @Before
  public void freshAppState() throws Exception {
    app = RuntimeEnvironment.getApplication();
    setStatic(SytetiaIconHelper.class, "lastUsedQueue", null);
    setStatic(PioStickerImporter.class, "pioStickerImporter", null);
    PioStickerImporter.UUID_FOR_FILE_NAME = "uuid";
    ((Map<?, ?>) field(FileProvider.class, "sCache").get(null)).clear(); // paths of an earlier test's app
    FirebaseAnalytics.getInstance(app).setAnalyticsCollectionEnabled(true);
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    ShadowLog.clear();
  }

  private static Field field(Class<?> type, String name) throws Exception {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    return field;
  }

  private static void setStatic(Class<?> type, String name, Object value) throws Exception {
    field(type, name).set(null, value);
  }

  /** Registers an app of another package for the action and type, scheme or no data, as on a phone. */
  protected void installHandler(String packageName, String action, String typeOrScheme) throws Exception {
    ComponentName component = new ComponentName(packageName, packageName + ".Handler");
    IntentFilter filter = new IntentFilter(action);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    if (typeOrScheme != null && typeOrScheme.contains("/")) {
      filter.addDataType(typeOrScheme);
    } else if (typeOrScheme != null) {
      filter.addDataScheme(typeOrScheme);
    }
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
  }

  /** The next activity the app started, unwrapped from a chooser. */
  protected Intent nextStarted() {
    Intent intent = shadowOf(app).getNextStartedActivity();
    if (intent != null && Intent.ACTION_CHOOSER.equals(intent.getAction())) {
      return intent.getParcelableExtra(Intent.EXTRA_INTENT);
    }
    return intent;
  }

  protected int analyticsEvents() {
    return ShadowLog.getLogsForTag("FirebaseAnalytics").size();
  }
}
