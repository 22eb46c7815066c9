/*
 * Serves sticker packs to another app over content URIs. query builds the pack and sticker tables
 * from the pack JSON that StickerPackLoader parses, and openAssetFile renders each requested file
 * on demand. A file request finds the category icon whose name, after its first three characters,
 * matches the identifier. It then either scales that icon into the tray image, or finds the asset
 * in the category folder whose name becomes the file name once its last four characters are
 * replaced by .webp, and scales that into a sticker. Rendered files are written to the cache and
 * handed out read-only; the matcher filled in onCreate must exist before any query or open.
 */
package lib.pioneo.piostickers.sticker;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import de.sytetia.app.keyboard.SytetiaIconHelper;

import org.json.JSONException;

/**
 * The provider that WhatsApp reads a pack from: metadata, metadata/&lt;identifier&gt;,
 * stickers/&lt;identifier&gt; and the files stickers_asset/&lt;identifier&gt;/&lt;file&gt;. The packs
 * come from StickerPackLoader; a sticker file is the category's asset of the same name made a
 * 512x512 WebP, the tray file the category's icon made a 96x96 PNG.
 */
public class StickerContentProvider extends ContentProvider {

    /**
     * These are the codes the matcher returns for the four URI shapes registered in onCreate;
     * UriMatcher.NO_MATCH falls to the error branches.
     */
    private static final int METADATA = 1;
    private static final int METADATA_SINGLE_PACK = 2;
    private static final int STICKERS = 3;
    private static final int STICKERS_ASSET = 4;

    /**
     * packCursor builds each row in this exact order, index by index, so a column added here needs
     * its value added there at the same place.
     */
    private static final String[] PACK_COLUMNS = {"sticker_pack_identifier", "sticker_pack_name",
            "sticker_pack_publisher", "sticker_pack_icon", "android_play_store_link", "ios_app_download_link",
            "sticker_pack_publisher_email", "sticker_pack_publisher_website",
            "sticker_pack_privacy_policy_website", "sticker_pack_license_agreement_website"};
    private static final String[] STICKER_COLUMNS = {"sticker_file_name", "sticker_emoji"};

    /**
     * Asset folder with one icon per category; each icon's name also leads to that category's
     * image folder and to its pack identifier.
     */
    private static final String CATEGORY_ICONS = "Kategorien";
    private static final int STICKER_SIZE = 512;
    /**
     * Byte caps for the compression loop in convert; a sticker stops shrinking once its file is
     * under 102400 bytes.
     */
    private static final int STICKER_MAX_BYTES = 100 * 1024;
    private static final int TRAY_SIZE = 96;
    private static final int TRAY_MAX_BYTES = 50 * 1024;

    /**
     * Filled in onCreate, because the authority depends on the package name known only from the
     * context.
     */
    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * A package named a.b gives a.b.sticker.StickerContentProvider; assetUri, onCreate and
     * WhitelistCheck all build on this one string, so they stay in step.
     */
    public static String authority(Context context) {
        return context.getPackageName() + ".sticker.StickerContentProvider";
    }

    static Uri assetUri(Context context, String identifier, String fileName) {
        return new Uri.Builder().scheme("content").authority(authority(context))
                .appendPath("stickers_asset").appendPath(identifier).appendPath(fileName).build();
    }

    @Override
    public boolean onCreate() {
        String authority = authority(getContext());
        matcher.addURI(authority, "metadata", METADATA);
        // The * wildcard matches one path segment, so metadata/x/y matches nothing and ends in the
        // default branch.
        matcher.addURI(authority, "metadata/*", METADATA_SINGLE_PACK);
        matcher.addURI(authority, "stickers/*", STICKERS);
        matcher.addURI(authority, "stickers_asset/*/*", STICKERS_ASSET);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (matcher.match(uri)) {
            case METADATA:
                // A null identifier makes the loader return every pack.
                return packCursor(packs(null));
            case METADATA_SINGLE_PACK:
                return packCursor(packs(uri.getLastPathSegment()));
            case STICKERS:
                MatrixCursor cursor = new MatrixCursor(STICKER_COLUMNS);
                // Filtering by the last segment yields only that pack's stickers; an unknown
                // identifier gives an empty cursor rather than an error.
                for (StickerPack pack : packs(uri.getLastPathSegment())) {
                    for (StickerPack.Sticker sticker : pack.stickers) {
                        // The emojis go out as one comma-joined string, so a list of two becomes
                        // "first,second".
                        cursor.addRow(new Object[]{sticker.imageFileName, TextUtils.join(",", sticker.emojis)});
                    }
                }
                return cursor;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    private Cursor packCursor(List<StickerPack> packs) {
        MatrixCursor cursor = new MatrixCursor(PACK_COLUMNS);
        for (StickerPack pack : packs) {
            // The tray column carries only the file name; a client then fetches that name under
            // stickers_asset, where openAssetFile renders it.
            cursor.addRow(new Object[]{pack.identifier, pack.name, pack.publisher, pack.trayImageFile,
                    pack.androidPlayStoreLink, pack.iosAppStoreLink, pack.publisherEmail, pack.publisherWebsite,
                    pack.privacyPolicyWebsite, pack.licenseAgreementWebsite});
        }
        return cursor;
    }

    /**
     * The packs of the last written pack file; none before a pack was written.
     */
    private List<StickerPack> packs(String identifier) {
        // The file is read and parsed afresh on every call. A missing file (IOException) and
        // malformed JSON both become an empty list, so queries answer with no rows instead of
        // failing.
        try {
            return StickerPackLoader.fetchStickerPacks(getContext(), identifier);
        } catch (IOException | JSONException e) {
            return new ArrayList<>();
        }
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        if (matcher.match(uri) != STICKERS_ASSET) {
            throw new FileNotFoundException("Unknown URI: " + uri);
        }
        String identifier = uri.getPathSegments().get(1);
        String fileName = uri.getPathSegments().get(2);
        // Resolved before the pack is read, so an identifier without a matching icon fails even
        // when the pack JSON lists it.
        String categoryIcon = categoryIcon(identifier);
        if (categoryIcon == null) {
            throw new FileNotFoundException("no category for " + identifier);
        }
        for (StickerPack pack : packs(identifier)) {
            // The tray check comes before the sticker scan, so a sticker that shares the tray's
            // name is served as the tray.
            if (fileName.equals(pack.trayImageFile)) {
                return convert(CATEGORY_ICONS + "/" + categoryIcon, identifier, fileName,
                        TRAY_SIZE, Bitmap.CompressFormat.PNG, TRAY_MAX_BYTES);
            }
            for (StickerPack.Sticker sticker : pack.stickers) {
                if (sticker.imageFileName.equals(fileName)) {
                    // The image folder is the icon name up to its first dot: icon 01_Flags.png
                    // gives folder 01_Flags.
                    String image = stickerImage(categoryIcon.split("\\.")[0], fileName);
                    // A listed sticker whose asset is missing falls through the loops and ends in
                    // the FileNotFoundException below.
                    if (image != null) {
                        return convert(image, identifier, fileName, STICKER_SIZE, Bitmap.CompressFormat.WEBP, STICKER_MAX_BYTES);
                    }
                }
            }
        }
        // Reached when neither the tray name nor any sticker of a matching pack equals the
        // requested file.
        throw new FileNotFoundException(uri.toString());
    }

    /**
     * The category icon whose name, without extension and first three characters, is the pack
     * identifier, as PioStickerImporter names packs after their folder.
     */
    private String categoryIcon(String identifier) throws FileNotFoundException {
        for (String icon : assetList(CATEGORY_ICONS)) {
            // Icon 01_Flags.png gives folder 01_Flags, whose part after three characters is Flags,
            // the identifier it matches. A name of three characters or fewer before its dot never
            // matches.
            String folder = icon.split("\\.")[0];
            if (folder.length() > 3 && folder.substring(3).equals(identifier)) {
                return icon;
            }
        }
        return null;
    }

    /**
     * The asset of the folder that PioStickerImporter turned into this sticker file name.
     */
    private String stickerImage(String folder, String stickerFileName) throws FileNotFoundException {
        for (String image : assetList(folder)) {
            // Drops the last four characters, a three-letter extension with its dot, and appends
            // .webp, so blau.png is looked for as blau.webp.
            if ((image.substring(0, image.length() - 4) + ".webp").equals(stickerFileName)) {
                return folder + "/" + image;
            }
        }
        return null;
    }

    private String[] assetList(String folder) throws FileNotFoundException {
        try {
            // An I/O failure is rethrown as FileNotFoundException, the only checked exception
            // openAssetFile may throw.
            return getContext().getAssets().list(folder);
        } catch (IOException e) {
            throw new FileNotFoundException(folder);
        }
    }

    /**
     * Fits the asset into a transparent square of size pixels and writes it to the cache, at
     * lower quality until it is under maxBytes.
     */
    private AssetFileDescriptor convert(String assetPath, String identifier, String fileName, int size,
                                        Bitmap.CompressFormat format, int maxBytes) throws FileNotFoundException {
        // A null bitmap ends the request as a missing file.
        Bitmap source = SytetiaIconHelper.getBitmapFromAsset(getContext(), assetPath);
        if (source == null) {
            throw new FileNotFoundException("no image: " + assetPath);
        }
        Bitmap square = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // The smaller ratio fits the whole image inside the square. A 1024x512 source at size 512
        // scales by 0.5 to 512x256 and is drawn from y=128 to y=384, leaving transparent bands
        // above and below.
        float scale = Math.min((float) size / source.getWidth(), (float) size / source.getHeight());
        float width = source.getWidth() * scale;
        float height = source.getHeight() * scale;
        // A null source rectangle draws the whole bitmap, and the filter flag smooths the scaling.
        new Canvas(square).drawBitmap(source, null,
                new RectF((size - width) / 2, (size - height) / 2, (size + width) / 2, (size + height) / 2),
                new Paint(Paint.FILTER_BITMAP_FLAG));

        // There is one cache file per pack and file name, overwritten on every request, so the
        // file always reflects the current asset.
        File file = new File(getContext().getCacheDir(), "stickers/" + identifier + "/" + fileName);
        file.getParentFile().mkdirs();
        int quality = 100;
        // Each pass rewrites the whole file at a lower quality (100, 90, 80 …) and stops once the
        // file is under maxBytes or after the pass at 10. Bitmap.compress ignores quality for the
        // lossless PNG, so a tray file keeps its size across passes.
        do {
            try (OutputStream out = new FileOutputStream(file)) {
                square.compress(format, quality, out);
            } catch (IOException e) {
                throw new FileNotFoundException(e.getMessage());
            }
            quality -= 10;
        } while (file.length() >= maxBytes && quality > 0);
        // The descriptor spans the whole written file, from offset 0 to its length.
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY),
                0, file.length());
    }

    @Override
    public String getType(Uri uri) {
        if (matcher.match(uri) != STICKERS_ASSET) {
            return null;
        }
        // The type is decided by extension alone: a .png name reports image/png, and any other
        // name reports image/webp.
        return uri.getLastPathSegment().endsWith(".png") ? "image/png" : "image/webp";
    }

    /**
     * Writes are not offered: insert returns no URI, and delete and update report zero rows.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
