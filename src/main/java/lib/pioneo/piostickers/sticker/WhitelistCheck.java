package lib.pioneo.piostickers.sticker;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Asks WhatsApp and WhatsApp Business whether they have added a pack of this app already.
 */
public class WhitelistCheck {

    private static final String[] WHITELIST_CHECK_AUTHORITIES = {
            "com.whatsapp.provider.sticker_whitelist_check",
            "com.whatsapp.w4b.provider.sticker_whitelist_check"};

    /**
     * True when either answers result 1 for this app's sticker authority and the identifier; a
     * missing app gives no cursor and counts as not added.
     */
    public static boolean isWhitelisted(Context context, String identifier) {
        for (String whitelistAuthority : WHITELIST_CHECK_AUTHORITIES) {
            Uri uri = new Uri.Builder().scheme("content").authority(whitelistAuthority)
                    .appendPath("is_whitelisted")
                    .appendQueryParameter("authority", StickerContentProvider.authority(context))
                    .appendQueryParameter("identifier", identifier)
                    .build();
            try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndexOrThrow("result")) == 1) {
                    return true;
                }
            }
        }
        return false;
    }
}
