/*
 * Builds square grid cells that show emoji assets, decoding each image synchronously through
 * SytetiaIconHelper when the cell is bound and recording the asset path in the view's tag.
 */
package de.sytetia.app.keyboard;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class EmojiGridAdapter extends ArrayAdapter<String> {

    public EmojiGridAdapter(Context context, int resource, String[] objects, int size,
                            TypedValue borderlessStyle) {
        super(context, resource, objects);
        this.iconSize = size;
        this.borderlessStyle = borderlessStyle;
    }

    private final int iconSize;
    private final TypedValue borderlessStyle;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        GifImageView myView;
        if (convertView == null) {
            myView = new GifImageView(getContext());
            //ImageView is a square
            myView.setLayoutParams(new AbsListView.LayoutParams(iconSize, iconSize));
            // CENTER_CROP fills the square cell, cropping images whose aspect ratio differs.
            myView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            myView = (GifImageView) convertView;
        }

        final String assetPath = getItem(position);

        // Still images become a bitmap; every other path is opened as an animated GifDrawable and
        // started before it is attached so the cell animates at once.
        if (assetPath.endsWith(".png") || assetPath.endsWith(".jpg")) {
            myView.setImageBitmap(SytetiaIconHelper.getBitmapFromAsset(getContext(), assetPath));
        } else {
            final GifDrawable gifFromAsset = SytetiaIconHelper.getGifFromAsset(getContext(), assetPath);
            gifFromAsset.start();
            myView.setImageDrawable(gifFromAsset);
        }

        // The tag lets code holding only the view find out which asset the cell currently shows.
        myView.setTag(assetPath);

        return myView;
    }

}
