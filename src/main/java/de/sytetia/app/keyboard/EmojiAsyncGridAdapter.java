/*
 * Supplies square grid cells that show emoji images from the app's assets, loading each one
 * asynchronously through Glide and passing taps to an OnEmojiClickListener with the tapped item's
 * asset path. Each bind stores the item's path in the cell's tag, and the click handler reads that
 * tag instead of capturing the position.
 */
package de.sytetia.app.keyboard;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import com.bumptech.glide.Glide;

import de.sytetia.app.OnEmojiClickListener;
import de.sytetia.app.R;

import pl.droidsonroids.gif.GifImageView;

public class EmojiAsyncGridAdapter extends ArrayAdapter<String> {

    public EmojiAsyncGridAdapter(Context context, int resource, String[] objects, int size, OnEmojiClickListener listener) {
        super(context, resource, objects);
        this.iconSize = size;
        this.listener = listener;
    }

    private final int iconSize;
    private final OnEmojiClickListener listener;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GifImageView myView;
        // Recycled cells already carry their square layout params, so only freshly inflated ones
        // receive them.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            myView = (GifImageView) inflater.inflate(R.layout.list_item_moji, null);
            //ImageView is a square
            myView.setLayoutParams(new AbsListView.LayoutParams(iconSize, iconSize));
        } else {
            myView = (GifImageView) convertView;
        }

        myView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is read at click time, so a recycled cell reports the item it shows now;
                // with a null listener taps do nothing.
                if (listener != null) {
                    listener.onEmojiClicked((String) v.getTag());
                }
            }
        });

        final String assetPath = getItem(position);
        myView.setTag(assetPath);

        // Only .png and .jpg use Glide's default loading; any other extension is requested as a
        // GIF.
        if (assetPath.endsWith(".png") || assetPath.endsWith(".jpg")) {
            Glide.with(getContext()).load(Uri.parse("file:///android_asset/" + assetPath)).into(myView);
        }
        else {
            Glide.with(getContext()).asGif().load(Uri.parse("file:///android_asset/" + assetPath)).into(myView);
        }

        return myView;
    }
}
