/*
 * Parses the pack file in app-private storage, named by PioStickerImporter.UUID_FOR_FILE_NAME,
 * into StickerPack objects. It reads the whole file on every call and keeps nothing between calls.
 */
package lib.pioneo.piostickers.sticker;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import lib.pioneo.piostickers.PioStickerImporter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the sticker packs from the JSON file that PioStickerImporter wrote last.
 */
public class StickerPackLoader {

    /**
     * The packs of that file whose identifier is packName; a null packName gives them all.
     */
    public static ArrayList<StickerPack> fetchStickerPacks(Context context, String packName) throws IOException, JSONException {
        JSONObject contents;
        // Opened anew on each call, so the result reflects whatever the importer last wrote; a
        // missing file throws FileNotFoundException, an IOException.
        try (InputStream in = context.openFileInput(PioStickerImporter.UUID_FOR_FILE_NAME)) {
            // The \A delimiter matches only the start of the input, so next() returns the whole
            // file as one token.
            contents = new JSONObject(new Scanner(in).useDelimiter("\\A").next());
        }
        ArrayList<StickerPack> stickerPacks = new ArrayList<>();
        JSONArray packs = contents.getJSONArray("sticker_packs");
        for (int i = 0; i < packs.length(); i++) {
            JSONObject pack = packs.getJSONObject(i);
            String identifier = pack.getString("identifier");
            // Packs that don't match are skipped before their stickers are parsed, so a malformed
            // sticker list in another pack does not fail a single-pack lookup.
            if (packName != null && !packName.equals(identifier)) {
                continue;
            }
            List<StickerPack.Sticker> stickers = new ArrayList<>();
            JSONArray jsonStickers = pack.getJSONArray("stickers");
            for (int j = 0; j < jsonStickers.length(); j++) {
                JSONObject sticker = jsonStickers.getJSONObject(j);
                // getJSONArray and getString throw JSONException when a key is missing, so a
                // sticker without emojis or image_file fails the whole call.
                JSONArray jsonEmojis = sticker.getJSONArray("emojis");
                List<String> emojis = new ArrayList<>();
                for (int k = 0; k < jsonEmojis.length(); k++) {
                    emojis.add(jsonEmojis.getString(k));
                }
                stickers.add(new StickerPack.Sticker(sticker.getString("image_file"), emojis));
            }
            stickerPacks.add(new StickerPack(identifier, pack.getString("name"), pack.getString("publisher"),
                    pack.getString("tray_image_file"), pack.getString("publisher_email"),
                    pack.getString("publisher_website"), pack.getString("privacy_policy_website"),
                    pack.getString("license_agreement_website"), contents.getString("android_play_store_link"),
                    contents.getString("ios_app_store_link"), stickers));
        }
        return stickerPacks;
    }
}
