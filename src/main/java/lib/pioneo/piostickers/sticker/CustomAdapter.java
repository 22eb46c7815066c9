/*
 * Feeds a grid one item per asset path and reuses a recycled view when the grid hands one back.
 * Every bind re-marks the item from selectedPositions, so callers change that list and then have
 * the grid redraw.
 */
package lib.pioneo.piostickers.sticker;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Grid adapter over asset paths; its item views are CustomViews, marked when their position is
 * in selectedPositions.
 */
public class CustomAdapter extends BaseAdapter {

    /**
     * Holds positions, not paths. contains() boxes the int position, so an Integer equal to it
     * marks the item, and a duplicate entry changes nothing.
     */
    public final ArrayList<Integer> selectedPositions = new ArrayList<>();
    private final String[] assetPaths;
    private final Activity activity;

    public CustomAdapter(String[] assetPaths, Activity activity) {
        this.assetPaths = assetPaths;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return assetPaths.length;
    }

    @Override
    public String getItem(int position) {
        return assetPaths[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The unchecked cast holds because this adapter only ever gives CustomViews to the grid.
        CustomView view = convertView == null ? new CustomView(activity) : (CustomView) convertView;
        view.showAsset(assetPaths[position]);
        // This is set on every bind, so a recycled view that was marked for another position loses
        // its mark.
        view.display(selectedPositions.contains(position));
        return view;
    }
}
