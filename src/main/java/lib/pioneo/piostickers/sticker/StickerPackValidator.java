/*
 * Runs the cheap field checks first: sticker count, required texts and identifier characters. It
 * then opens every sticker through this app's own content provider, so a pack passes only when
 * each sticker file can be rendered. The first broken rule ends the run.
 */
package lib.pioneo.piostickers.sticker;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.util.regex.Pattern;

/**
 * Checks a pack against what WhatsApp accepts; each broken rule throws an
 * IllegalStateException that names it.
 */
public class StickerPackValidator {

    private static final int MIN_STICKERS = 3;
    private static final int MAX_STICKERS = 30;
    private static final int MAX_TEXT_LENGTH = 128;
    /**
     * matches() tests the whole string. "my pack_2" passes; a name with an umlaut or a slash
     * fails.
     */
    private static final Pattern IDENTIFIER = Pattern.compile("[a-zA-Z0-9_\\-. ]+");

    public static void verifyStickerPackValidity(Context context, StickerPack stickerPack) {
        int count = stickerPack.stickers.size();
        if (count < MIN_STICKERS || count > MAX_STICKERS) {
            throw new IllegalStateException("a sticker pack holds " + MIN_STICKERS + " to " + MAX_STICKERS
                    + " stickers, this one " + count);
        }
        checkText("identifier", stickerPack.identifier);
        checkText("name", stickerPack.name);
        checkText("publisher", stickerPack.publisher);
        // The tray file name must be nonempty, but only the sticker files are opened below.
        checkText("tray image", stickerPack.trayImageFile);
        if (!IDENTIFIER.matcher(stickerPack.identifier).matches()) {
            throw new IllegalStateException("the identifier may hold only a-z, A-Z, 0-9, _, -, . and space: "
                    + stickerPack.identifier);
        }
        for (StickerPack.Sticker sticker : stickerPack.stickers) {
            // Going through the ContentResolver makes StickerContentProvider.openAssetFile render
            // and cache each sticker along the way; try-with-resources closes each descriptor.
            try (AssetFileDescriptor file = context.getContentResolver().openAssetFileDescriptor(
                    StickerContentProvider.assetUri(context, stickerPack.identifier, sticker.imageFileName), "r")) {
                if (file == null) {
                    throw new IOException("no file");
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot read sticker " + sticker.imageFileName + ": " + e.getMessage(), e);
            }
        }
    }

    /**
     * length() counts UTF-16 units; with the limit of 128, a 127-unit value passes and a 128-unit
     * one fails.
     */
    private static void checkText(String what, String value) {
        if (value == null || value.isEmpty()) {
            throw new IllegalStateException("the " + what + " is empty");
        }
        if (value.length() >= MAX_TEXT_LENGTH) {
            throw new IllegalStateException("the " + what + " is " + MAX_TEXT_LENGTH + " characters or longer: " + value);
        }
    }
}
