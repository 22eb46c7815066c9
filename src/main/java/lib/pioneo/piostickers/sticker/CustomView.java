package lib.pioneo.piostickers.sticker;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Square grid item showing an asset image, with a mark over it while the item is picked.
 */
public class CustomView extends FrameLayout {

    private final ImageView imageView;
    private final View selectionMark;

    public CustomView(Context context) {
        super(context);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        selectionMark = new View(context);
        selectionMark.setBackgroundColor(Color.argb(128, 255, 179, 0));
        selectionMark.setVisibility(GONE);
        addView(selectionMark, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // As high as the column is wide.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    void showAsset(String assetPath) {
        Glide.with(getContext()).load(Uri.parse("file:///android_asset/" + assetPath)).into(imageView);
    }

    /**
     * Shows or hides the mark that tells the item is picked.
     */
    public void display(boolean selected) {
        selectionMark.setVisibility(selected ? VISIBLE : GONE);
    }
}
