/*
 * Declares an Application subclass that adds no state or behavior.
 */
package lib.pioneo.piostickers;

import android.app.Application;

public class StickerApplication extends Application {
}
