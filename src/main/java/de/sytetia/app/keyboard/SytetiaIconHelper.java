/*
 * Static helpers for the emoji keyboard list category assets and decode their icons, build titles
 * and MIME types from file names, copy assets into cache files for sharing, and keep a
 * most-recently-used list. The recent list lives in a static bounded deque that getLastUsed loads
 * once from SharedPreferences; updateLastUsed relies on that queue and the preferences handle, so
 * getLastUsed must run first. Sharing copies an asset into a cache file, opens a share chooser
 * with its URI and then records the asset as most recently used.
 */
package de.sytetia.app.keyboard;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

import pl.droidsonroids.gif.GifDrawable;

import timber.log.Timber;

public class SytetiaIconHelper {
    private static Typeface titleTypeFace;
    private static SharedPreferences sharedPreferences;
    public static final String PREFS_NAME = "SytetiaPrefs";
    private static final String LAST_USED = "last_used";
    public static final String LAST_USED_DELIMITER = ";";
    /**
     * Holds at most 20 asset paths, most recent first; created lazily by getLastUsed and shared by
     * every caller in the process.
     */
    private static BlockingDeque<String> lastUsedQueue;

    public static final String AUTHORITY_SYTETIA = "de.sytetia.app.ime.inputsaarmoji";
    /**
     * Passed to FileProvider.getUriForFile, which requires it to match a declared FileProvider
     * authority.
     */
    public static final String AUTHORITY_SYTETIA_FILE = "de.sytetia.app.ime.inputsaarmoji.file";

    /**
     * Returns the names in the "Kategorien" asset folder, or null if listing fails.
     */
    public static String[] getCategories(final Context context) {
        String[] list = null;
        try {
            list = context.getAssets().list("Kategorien");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return list;
    }

    public static HashMap<String, Bitmap> getCategoryIcons(final Context context, final String[] kategorien) {
        final HashMap<String, Bitmap> kategorieIconHashMap = new HashMap<>();
        try {
            if (kategorien != null && kategorien.length > 0) {
                for (int i = 0; i < kategorien.length; i++) {
                    String category = kategorien[i];
                    // The listing uses the category name as a top-level asset path, while the icon
                    // is read from under "Kategorien/"; an entry whose listing is empty gets an
                    // icon, others are left out of the map.
                    String[] files = context.getAssets().list(category);
                    // a category without sub-entries gets its own file as icon
                    if (files == null || files.length == 0) {
                        kategorieIconHashMap.put(category, getBitmapFromAsset(context, "Kategorien/" + category));
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return kategorieIconHashMap;
    }

    /**
     * Returns null when the asset cannot be opened or BitmapFactory cannot decode it.
     */
    public static Bitmap getBitmapFromAsset(final Context context, String path) {
        Bitmap bmp = null;
        final AssetManager assets = context.getAssets();
        try (InputStream in = assets.open(path)) {
            bmp = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
        }
        return bmp;
    }

    public static GifDrawable getGifFromAsset(final Context context, String path)
    {
        // Null is returned when the asset can't be read as a GIF.
        GifDrawable drawable = null;
        try {
            drawable = new GifDrawable(context.getAssets(), path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return drawable;
    }

    public static Typeface getMojiTypeface(final Context context) {
        // Loaded once and cached in a static field, so later calls ignore the context.
        if (titleTypeFace == null)
            titleTypeFace = Typeface.createFromAsset(context.getAssets(), "JAF-DT-Bold.otf");
        return titleTypeFace;
    }

    public static String titleFromCategory(String category) {
        Timber.d("Title from category %s", category);
        String title = "";
        //Remove File extension
        final String categoryFormatted = category.split("\\.")[0];
        // Everything up to the first dot is kept, then the part before the first underscore is
        // dropped and the rest joined with spaces: "03_Saar_Land.png" gives "Saar Land". A name
        // ending in "_" gets "?" appended, e.g. "04_Wer_" gives "Wer?" because split drops the
        // trailing empty token. Without an underscore the result is empty.
        final String[] split = categoryFormatted.split("_");
        if (split.length > 1) {
            for (int i = 1; i < split.length; i++) {
                title += split[i] + " ";
            }
            title = title.trim();
            if (categoryFormatted.endsWith("_")) {
                title += "?";
            }
        }
        return title;
    }

    public static String mimeFromFile(String string) {
        // Takes the last three characters as subtype, e.g. "moji/x.gif" gives "image/gif"; strings
        // of four characters or fewer give an empty string.
        if (string != null && string.length() > 4) {
            return "image/" + string.substring(string.length() - 3);
        }
        return "";
    }

    public static void copyFileFromAssets(final AssetManager assets, String srcPath, File destFile) {
        try {
            // createNewFile leaves an existing file in place, and the copy still writes from the
            // start because FileOutputStream truncates it.
            destFile.createNewFile();
            InputStream assetStream = assets.openFd(srcPath).createInputStream();
            OutputStream myOutput = new FileOutputStream(destFile);
            // Copies in 1024-byte chunks until read reports no more data.
            byte[] buffer = new byte[1024];
            int length;
            while ((length = assetStream.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }
            // Close the streams
            assetStream.close();
            myOutput.flush();
            myOutput.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static Uri getCachedUri(final Context context, final File cachedir, final String srcPath) {
        // Every share overwrites the same file per extension, e.g. "emojis/sytetia.gif"; a path
        // without a dot throws here.
        final String extension = srcPath.substring(srcPath.lastIndexOf('.'));
        Timber.d(extension);
        final File cacheFile = new File(cachedir, "emojis/sytetia" + extension);
        cacheFile.getParentFile().mkdirs();
        copyFileFromAssets(context.getAssets(), srcPath, cacheFile);
        // The content URI comes from FileProvider, letting the receiving app read a file in
        // private cache.
        return FileProvider.getUriForFile(context, AUTHORITY_SYTETIA_FILE, cacheFile);
    }

    public static Uri storeExternally(final Context context, final  File cachedir, final String srcPath) {
        final String extension = srcPath.substring(srcPath.lastIndexOf('.'));
        Timber.d(extension);
        final File cacheFile = new File(cachedir, "emojis/sytetia" + extension);
        cacheFile.getParentFile().mkdirs();
        copyFileFromAssets(context.getAssets(), srcPath, cacheFile);
        return Uri.fromFile(cacheFile);
    }

    public static Uri getEmojiAssetUri(AssetManager assets, final String filename) {
        return Uri.parse("content://" + AUTHORITY_SYTETIA + "/" + filename);
    }

    public static String[] getLastUsed(final Context context) {


        // Loading happens once per process: later calls skip it and read the in-memory queue even
        // if preferences changed.
        if (lastUsedQueue == null && context != null) {
            sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String savedLastUsed = sharedPreferences.getString(LAST_USED, null);
            final List<String> items = new ArrayList<>();
            if (savedLastUsed != null) {
                final String[] split = savedLastUsed.split(LAST_USED_DELIMITER);
                final AssetManager assets = context.getAssets();
                for (int i = 0; i < split.length; i++) {
                    String item = split[i];
                    // keep only entries whose asset still exists
                    try {
                        final InputStream inputStream = assets.open(item);
                        inputStream.close();
                        items.add(item);
                    } catch (IOException e) {
                    }
                }
            }
            // While the WEIHNACHTSUPDATE2019 flag is unset, the restored list is cut to its first
            // 20 entries to fit the queue's capacity; the flag is set at the end of every call.
            final boolean weihnachtsupdate = sharedPreferences.getBoolean("WEIHNACHTSUPDATE2019", false);
            if (!weihnachtsupdate && items.size() > 20) {
                while (items.size() > 20) {
                    items.remove(items.size() - 1);
                }
            }
            lastUsedQueue = new LinkedBlockingDeque<>(20);
            lastUsedQueue.addAll(items);

        }


        String[] lastUsedArray = new String[0];
        if (lastUsedQueue != null) {
            lastUsedArray = new String[lastUsedQueue.size()];
            lastUsedQueue.toArray(lastUsedArray);
        }

        sharedPreferences.edit().putBoolean("WEIHNACHTSUPDATE2019", true).apply();
        return lastUsedArray;
    }

    public static void updateLastUsed(final Context context, final String lastused) {
        // An existing entry is removed first so a path appears once; the bounded deque then takes
        // it at the front, and when it already holds 20 the oldest entry at the back is dropped to
        // make room.
        lastUsedQueue.remove(lastused);
        if (!lastUsedQueue.offerFirst(lastused)) {
            lastUsedQueue.pollLast();
            try {
                lastUsedQueue.addFirst(lastused);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        //get last Used
        final String[] array = new String[lastUsedQueue.size()];
        lastUsedQueue.toArray(array);
        // Persisted as a single ";"-joined string, most recent first, which getLastUsed splits
        // back into entries.
        final String lastUsedString = TextUtils.join(LAST_USED_DELIMITER, array);
        sharedPreferences.edit().putString(LAST_USED, lastUsedString).apply();
    }

    /* Checks if external storage is available for read and write */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts as writable; read-only or absent storage returns false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    public static void firebaseLogMojiShared(String mojiPath, final FirebaseAnalytics firebaseAnalytics) {
        // Logs a SELECT_CONTENT event with the file's last path segment as item name and its MIME
        // type as content type.
        String mojiName = mojiNameFromPath(mojiPath);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, mojiName);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, SytetiaIconHelper.mimeFromFile(mojiPath));

        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    public static void shareMoji(Context context, final String path, final Intent intent) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            shareMojiAsExternalFile(context, path, intent);
        } else {
            shareMojiAsFile(context, path, intent);
        }
        updateLastUsed(context, path);
    }

    private static void shareMojiAsFile(final Context context, final String path, final Intent intent) {
        final File cacheDir = context.getCacheDir();
        final Uri uri = getCachedUri(context, cacheDir, path);
        startShareIntent(context, path, intent, uri);
    }


    private static void shareMojiAsExternalFile(final Context context, final String path, final Intent intent) {
        // When external storage is not mounted nothing is shared.
        if (isExternalStorageWritable()) {
            final File cacheDir = context.getExternalCacheDir();
            final Uri uri = storeExternally(context, cacheDir, path);
            startShareIntent(context, path, intent, uri);
        }
    }

    private static void startShareIntent(final Context context, final String path, final Intent intent, final Uri uri) {
        intent.setType(mimeFromFile(path));
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        final Intent chooser = Intent.createChooser(intent, "Teilen mit");

        // The chooser takes over the flags the caller set on the share intent.
        chooser.setFlags(intent.getFlags());
        // The chooser is started only if some activity can handle the share intent; otherwise the
        // call does nothing.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(chooser);
        }
    }

    private static String mojiNameFromPath(String mojiPath) {
        // Returns the last slash-separated part, or "sytetia" if the string has no tokens.
        StringTokenizer tokenizer = new StringTokenizer(mojiPath, "/");
        String mojiName = "sytetia";
        while (tokenizer.hasMoreTokens()) {
            //save last string
            mojiName = tokenizer.nextToken();
        }
        return mojiName;
    }
}
