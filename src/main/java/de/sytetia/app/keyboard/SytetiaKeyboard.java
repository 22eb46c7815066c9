/*
 * An input method service that shows image icons grouped by category in a tab strip and grid, and
 * sends a tapped icon to the focused editor. onCreate loads the category names and their tab icons
 * once. onCreateInputView builds the tabs, the grid and the switch, share and backspace buttons.
 * onStartInputView recomputes whether the editor accepts PNG content. commitMoji reads that flag:
 * it either commits a content URI straight into the editor or hands the image to a send intent
 * aimed at the editor's package. Either way it records the pick in the recently used list, which
 * the first tab shows.
 */
package de.sytetia.app.keyboard;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.inputmethodservice.InputMethodService;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputBinding;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.view.inputmethod.EditorInfoCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import de.sytetia.app.OnEmojiClickListener;
import de.sytetia.app.R;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

import timber.log.Timber;

public class SytetiaKeyboard extends InputMethodService {

    public static final String APP_LINK = "http://play.google.com/store/apps/details?id=de.sytetia.app";

    /**
     * Category names loaded in onCreate; tabs are added in this order, and the tab at position 0
     * always shows the recently used list instead of its own folder.
     */
    private String[] categories;
    private TypedValue borderlessStyle;
    /**
     * Tab icon per category, keyed by the full category name before the dot split done for tab
     * tags.
     */
    private HashMap<String, Bitmap> categoryIconCache;
    private InputMethodManager mInputMethodManager;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Set by onCreateInputView and onStartInputView, read by commitMoji to pick between committing
     * content and sharing.
     */
    private boolean commitContentSupported;

    private boolean isCommitContentSupported(
            @Nullable final EditorInfo editorInfo, final String mimeType) {
        if (editorInfo == null) {
            return false;
        }

        final InputConnection ic = getCurrentInputConnection();
        if (ic == null) {
            return false;
        }

        if (!validatePackageName(editorInfo)) {
            return false;
        }

        final String[] supportedMimeTypes = EditorInfoCompat.getContentMimeTypes(editorInfo);
        for (String supportedMimeType : supportedMimeTypes) {
            if (ClipDescription.compareMimeTypes(mimeType, supportedMimeType)) {
                return true;
            }
        }
        return false;
    }

    private void doCommitContent(String description, String mimeType, String path) {
        final EditorInfo editorInfo = getCurrentInputEditorInfo();

        Timber.d("Supported %s" ,Arrays.toString(EditorInfoCompat.getContentMimeTypes(editorInfo)));

        // Validate packageName again just in case.
        if (!validatePackageName(editorInfo)) {
            return;
        }

        final Uri contentUri = Uri.parse("content://" + SytetiaIconHelper.AUTHORITY_SYTETIA + "/" + path);
        int flags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            // From API 25 this flag lets the receiving editor read the URI for the duration of the
            // commit.
            flags |= InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION;
        } else {
            // Before API 25 the read permission has to be granted to the target package explicitly.
            try {
                grantUriPermission(editorInfo.packageName, contentUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception e) {
                // A failed grant is only logged; the commit below is still attempted.
                Timber.e("grantUriPermission failed packageName=" + editorInfo.packageName
                        + " contentUri=" + contentUri);
            }
        }

        // No link URI is passed, only the content URI and its description.
        final InputContentInfoCompat inputContentInfoCompat = new InputContentInfoCompat(
                contentUri,
                new ClipDescription(description,
                        new String[]{mimeType}),
                null);
        InputConnectionCompat.commitContent(
                getCurrentInputConnection(),
                getCurrentInputEditorInfo(),
                inputContentInfoCompat, flags, null);
    }

    /**
     * Checks that the package name reported by the editor belongs to the bound client's uid. From
     * M onward a non-null name is accepted as is; below that the uid from the input binding is
     * compared against the name.
     */
    private boolean validatePackageName(@Nullable EditorInfo editorInfo) {
        if (editorInfo == null) {
            return false;
        }
        final String packageName = editorInfo.packageName;
        if (packageName == null) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return true;
        }

        final InputBinding inputBinding = getCurrentInputBinding();
        if (inputBinding == null) {
            Timber.e("inputBinding should not be null here. "
                    + "You are likely to be hitting b.android.com/225029");
            return false;
        }
        final int packageUid = inputBinding.getUid();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            final AppOpsManager appOpsManager =
                    (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
            try {
                // checkPackage throws when the uid does not own the package; any exception counts
                // as a mismatch.
                appOpsManager.checkPackage(packageUid, packageName);
            } catch (Exception e) {
                return false;
            }
            return true;
        }

        // Before KitKat, fall back to listing every package sharing the uid and looking for an
        // exact name match.
        final PackageManager packageManager = getPackageManager();
        final String[] possiblePackageNames = packageManager.getPackagesForUid(packageUid);
        for (final String possiblePackageName : possiblePackageNames) {
            if (packageName.equals(possiblePackageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs once per service instance; onCreateInputView depends on categories and
     * categoryIconCache being filled here first.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mInputMethodManager =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Planted only while no tree is planted, so a recreated service adds none.
        if (Timber.treeCount() == 0) {
            Timber.plant(new Timber.DebugTree());
        }
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);


        categories = SytetiaIconHelper.getCategories(this);
        borderlessStyle = new TypedValue();


        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, borderlessStyle, true);

        categoryIconCache = SytetiaIconHelper.getCategoryIcons(this, categories);
        Timber.d(Arrays.toString(categories));
    }

    /**
     * Window token of the keyboard's dialog, needed by the InputMethodManager switching calls;
     * null when the dialog or its window does not exist yet.
     */
    private IBinder getToken() {
        final Dialog dialog = getWindow();
        if (dialog == null) {
            return null;
        }
        final Window window = dialog.getWindow();
        if (window == null) {
            return null;
        }
        return window.getAttributes().token;
    }

    /**
     * Always false, so the keyboard never takes over the screen in landscape.
     */
    @Override
    public boolean onEvaluateFullscreenMode() {

        // true:  Go fullscreen in landscape mode.
        // false: Never go fullscreen in landscape mode.
        return false;
    }

    @Override
    public View onCreateInputView() {

        // The layout is inflated through a themed inflater so its widgets, such as the TabLayout,
        // resolve AppTheme attributes rather than the service's default theme.
        final ContextThemeWrapper themedContext = new ContextThemeWrapper(this, R.style.AppTheme);

        final View inputView = getLayoutInflater().cloneInContext(themedContext).inflate(R.layout.sytetia_input_view, null);

        final TextView categoryTitle = inputView.findViewById(R.id.category_title);
        final ImageButton switchButton = inputView.findViewById(R.id.button_switch_lan);
        final ImageButton shareButton = inputView.findViewById(R.id.button_share);
        final ImageButton backspaceButton = inputView.findViewById(R.id.button_backspace);
        final TextView footerTitle = inputView.findViewById(R.id.text_keyboard_footer_title);
        final GridView gridView = inputView.findViewById(R.id.category_items);

        // Bound to the looper of the thread building the view; the long-press and touch listeners
        // share it, so clearing it stops the repeating delete.
        final Handler handler = new Handler();

        final Typeface jafFont = Typeface.createFromAsset(getAssets(), "JAF-DT-Bold.otf");

        // Evaluated against the current editor; onStartInputView works it out again for each
        // editor that starts.
        commitContentSupported = isCommitContentSupported(getCurrentInputEditorInfo(), "image/png");

        categoryTitle.setTypeface(jafFont);
        footerTitle.setTypeface(jafFont);
        // Six columns whose widths stretch to fill the row.
        gridView.setNumColumns(6);
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gridView.setGravity(Gravity.CENTER);

        // Dimension converted to pixels and truncated to int, used both as cell gap and as grid
        // padding.
        final int spacing = (int) getResources().getDimension(R.dimen.iconSpace);

        gridView.setVerticalSpacing(spacing);
        gridView.setHorizontalSpacing(spacing);
        gridView.setPadding(spacing, spacing, spacing, spacing);


        final TabLayout tabLayout = inputView.findViewById(R.id.category_tabs);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        if (categories != null && categories.length > 0 && categoryIconCache != null) {

            for (String category : categories) {
                TabLayout.Tab tab = tabLayout.newTab();
                ImageView icon = new ImageView(this);
                icon.setImageBitmap(categoryIconCache.get(category));
                final int size = (int) getResources().getDimension(R.dimen.tab_height);
                icon.setLayoutParams(new ViewGroup.LayoutParams(size, size));
                tab.setCustomView(icon);
                // The tag is the name up to the first dot, e.g. "food.png" becomes "food"; it
                // names the asset folder listed by showSaarmojis and feeds the title.
                tab.setTag(category.split("\\.")[0]);

                tabLayout.addTab(tab);
            }
        }

        final TabLayout.OnTabSelectedListener listener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                String category = (String) tab.getTag();

                categoryTitle.setText(SytetiaIconHelper.titleFromCategory(category));
                // Position 0 ignores its tag and shows the recently used icons.
                if (tab.getPosition() == 0) {
                    // last used
                    showLastUsed(gridView);
                } else {
                    showSaarmojis(category, gridView);
                }

                // Tinting marks the selected tab; onTabUnselected clears the tint again.
                int indicatorColor = getResources().getColor(R.color.category_indicator_color);
                ImageView icon = (ImageView) tab.getCustomView();
                icon.setColorFilter(indicatorColor);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                ImageView icon = (ImageView) tab.getCustomView();
                icon.clearColorFilter();
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        };

        tabLayout.addOnTabSelectedListener(listener);
        // Invoked by hand so the first tab's title and grid are filled when the view is created.
        listener.onTabSelected(tabLayout.getTabAt(0));


        // Decided once when the view is built; before KitKat switching is assumed to be offered.
        final boolean switchInputOnDetected;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            switchInputOnDetected = mInputMethodManager.shouldOfferSwitchingToNextInputMethod(getToken());
        } else {
            switchInputOnDetected = true;
        }

        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switch to the next input method if offered, otherwise show the system picker.
                final boolean shouldSwitchToNextSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
                if (shouldSwitchToNextSupported && switchInputOnDetected) {
                    mInputMethodManager.switchToNextInputMethod(getToken(), false);
                } else {
                    final InputMethodManager imm = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showInputMethodPicker();
                    }
                }
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The message text followed by a newline and APP_LINK, committed at the cursor
                // with the cursor placed after it.
                final String shareMessage = "Gummo lo hei:\n" + APP_LINK;

                InputConnection ic = getCurrentInputConnection();

                ic.commitText(shareMessage, 1);
            }
        });


        backspaceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final InputConnection ic = getCurrentInputConnection();
                // Deletes one character before the cursor and none after it.
                ic.deleteSurroundingText(1, 0);
            }
        });

        backspaceButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // Deletes one character every 50 ms until the touch listener clears the handler on
                // finger up or cancel.
                Runnable repeatDelete = new Runnable() {
                    @Override
                    public void run() {
                        final InputConnection ic = getCurrentInputConnection();
                        // The loop ends once the input session has finished.
                        if (ic == null) {
                            return;
                        }
                        ic.deleteSurroundingText(1, 0);
                        handler.postDelayed(this, 50);
                    }
                };

                // The first deletion runs at once, later ones every 50 ms.
                handler.post(repeatDelete);

                return false;
            }
        });

        // The long-press loop relies on this listener to stop it when the gesture ends.
        backspaceButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                // Forwards the event to the button's own handling so click and long-click still
                // fire, and returning false leaves the event unconsumed.
                view.onTouchEvent(event);

                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // Remove all callbacks when finger is raised (UP) or the gesture is cancelled
                    handler.removeCallbacksAndMessages(null);
                }
                return false;
            }
        });

        return inputView;
    }

    /**
     * Rebuilds the grid from the helper's recently used list; each click rebuilds it again so the
     * entry commitMoji just stored shows up.
     */
    private void showLastUsed(final GridView gridView) {
        final String[] icons = SytetiaIconHelper.getLastUsed(this);
        final EmojiAsyncGridAdapter adapter = new EmojiAsyncGridAdapter(this,
                android.R.layout.activity_list_item, icons,
                (int) getResources().getDimension(R.dimen.iconSize), new OnEmojiClickListener() {
            @Override
            public void onEmojiClicked(String path) {
                commitMoji(path);
                showLastUsed(gridView);
            }
        });

        gridView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private void showSaarmojis(final String category, final GridView gridView) {

        Timber.d("Show");
        try {
            // Lists the files in the category's asset folder and prefixes each with the folder,
            // e.g. "food" and "x.png" give "food/x.png", the asset-relative path that commitMoji
            // and the content URI use.
            String[] icons = getAssets().list(category);
            for (int i = 0; i < icons.length; i++) {
                icons[i] = category + "/" + icons[i];
            }

            Timber.d("icons %s, category %s" ,Arrays.toString(icons), category);
            final EmojiAsyncGridAdapter adapter = new EmojiAsyncGridAdapter(this,
                    android.R.layout.activity_list_item, icons,
                    (int) getResources().getDimension(R.dimen.iconSize),
                    new OnEmojiClickListener() {
                        @Override
                        public void onEmojiClicked(String path) {

                            commitMoji(path);
                        }
                    });

            gridView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        } catch (IOException e) {
            // On an IOException the grid keeps its previous adapter.
            e.printStackTrace();
        }
    }

    /**
     * Commits the icon as content when the editor accepts PNG, otherwise shares it; both routes
     * then log the pick to analytics and update the recently used list.
     */
    private void commitMoji(String path) {

        if (!commitContentSupported) {
            shareMoji(path);
        } else {
            doCommitContent("Sytetia", SytetiaIconHelper.mimeFromFile(path), path);
        }

        SytetiaIconHelper.firebaseLogMojiShared(path, mFirebaseAnalytics);
        SytetiaIconHelper.updateLastUsed(this, path);
    }

    /**
     * Recomputed for each editor that starts, because every editor advertises its own accepted
     * MIME types.
     */
    @Override
    public void onStartInputView(EditorInfo attribute, boolean restarting) {
        commitContentSupported = isCommitContentSupported(attribute, "image/png");
    }

    /**
     * Builds a send intent restricted to the current editor's package, with NEW_TASK because it is
     * started from a service, and hands it with the path to the helper.
     */
    private void shareMoji(String path) {

        String packageName = getCurrentInputEditorInfo().packageName;

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setPackage(packageName);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        SytetiaIconHelper.shareMoji(this, path, shareIntent);

    }
}
