package de.sytetia.app.keyboard;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;

import timber.log.Timber;

public class SytetiaContentProvider extends ContentProvider {


    @Override
    public boolean onCreate() {
        return false;
    }


    @Override
    public String getType(Uri uri) {
        return null;
    }


    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        AssetManager am = getContext().getAssets();
        Timber.d("Open asset");
        // Drops the leading slash from the URI path to get the asset-relative name.
        String assetPath = uri.getPath().substring(1);
        if (assetPath == null) {
            throw new FileNotFoundException();
        }

        AssetFileDescriptor afd = null;
        // If the asset cannot be opened, the error is logged and null is returned to the caller
        // instead of an exception.
        try {
            afd = am.openFd(assetPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return afd;
    }


    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        return null;
    }


    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        return 0;
    }
}
