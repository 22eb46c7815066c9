/*
 * Holds one pack as parsed from the pack JSON, with its stickers nested inside. Every field is
 * final and set once in the constructor. StickerContentProvider turns the fields into cursor rows
 * and file lookups, and StickerPackValidator checks them.
 */
package lib.pioneo.piostickers.sticker;

import java.util.List;

/**
 * One sticker pack as PioStickerImporter writes it into its JSON file.
 */
public class StickerPack {

    /**
     * A sticker: its WebP file name within the pack and its emojis.
     */
    public static class Sticker {
        /**
         * Compared for exact equality with the last segment of a file request, extension included.
         */
        public final String imageFileName;
        public final List<String> emojis;

        public Sticker(String imageFileName, List<String> emojis) {
            this.imageFileName = imageFileName;
            this.emojis = emojis;
        }
    }

    /**
     * Must equal a category icon's name minus its first three characters and extension, or the
     * provider finds no files for the pack.
     */
    public final String identifier;
    public final String name;
    public final String publisher;
    /**
     * A bare file name, not a path; the provider renders it from the category icon when it is
     * requested under stickers_asset.
     */
    public final String trayImageFile;
    public final String publisherEmail;
    public final String publisherWebsite;
    public final String privacyPolicyWebsite;
    public final String licenseAgreementWebsite;
    /**
     * The loader fills both store links from the file's top level, so every pack from one file
     * shares them.
     */
    public final String androidPlayStoreLink;
    public final String iosAppStoreLink;
    public final List<Sticker> stickers;

    public StickerPack(String identifier, String name, String publisher, String trayImageFile,
                       String publisherEmail, String publisherWebsite, String privacyPolicyWebsite,
                       String licenseAgreementWebsite, String androidPlayStoreLink,
                       String iosAppStoreLink, List<Sticker> stickers) {
        this.identifier = identifier;
        this.name = name;
        this.publisher = publisher;
        this.trayImageFile = trayImageFile;
        this.publisherEmail = publisherEmail;
        this.publisherWebsite = publisherWebsite;
        this.privacyPolicyWebsite = privacyPolicyWebsite;
        this.licenseAgreementWebsite = licenseAgreementWebsite;
        this.androidPlayStoreLink = androidPlayStoreLink;
        this.iosAppStoreLink = iosAppStoreLink;
        // The list is stored as given, without a copy, so later changes by the caller show
        // through.
        this.stickers = stickers;
    }
}
