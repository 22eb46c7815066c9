/*
 * Builds a sticker pack from an asset folder and hands it to WhatsApp through the
 * ENABLE_STICKER_PACK intent. showWhatsAppStickerButton lists the folder and wires a button.
 * Folders with more than 30 assets first let the user pick 3 to 30 stickers in a grid, while
 * folders with 3 to 30 assets use every asset. Both paths run WhiteListCheckAsyncTask; if no pack
 * of that category is whitelisted yet, a JSON description is written to a private file, and
 * LoadListAsyncTask loads and validates the packs before addStickerPackToWhatsApp fires the
 * intent. The singleton keeps the activity, views and selection list between these steps, and
 * setWhatsAppInformations must be called first or makeJSONObject throws.
 */
package lib.pioneo.piostickers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.UUID;

import de.sytetia.app.keyboard.SytetiaIconHelper;

import lib.pioneo.piostickers.sticker.CustomAdapter;
import lib.pioneo.piostickers.sticker.CustomView;
import lib.pioneo.piostickers.sticker.StickerContentProvider;
import lib.pioneo.piostickers.sticker.StickerPack;
import lib.pioneo.piostickers.sticker.StickerPackLoader;
import lib.pioneo.piostickers.sticker.StickerPackValidator;
import lib.pioneo.piostickers.sticker.WhitelistCheck;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The single shared instance keeps views and an Activity in fields, so the lint warning about a
 * static field holding a context is suppressed.
 */
@SuppressLint("StaticFieldLeak")
public class PioStickerImporter {

    /**
     * Created on the first getInstance call; every later call returns the same object, so all
     * fields below are shared by every caller.
     */
    static PioStickerImporter pioStickerImporter;

    public static PioStickerImporter getInstance()
    {
        if (pioStickerImporter == null) {
            pioStickerImporter = new PioStickerImporter();
        }

        return pioStickerImporter;
    }

    private FrameLayout mFrameLayout;
    private TextView mButton;
    private GridView mGridView;
    /**
     * The caller's list, kept by reference and changed in place by add, remove and clear. Entries
     * are "folder/file" asset paths.
     */
    private ArrayList<String> mWhatsAppIcons;
    private Activity mActivity;
    private CustomAdapter mAdapter;
    /**
     * These three stay empty until setWhatsAppInformations is called; makeJSONObject refuses to
     * build a pack while any of them is empty.
     */
    private String whatsAppPublisher = "";
    private String whatsAppEmail = "";
    private String whatsAppWebsite = "";

    /**
     * Holds the name of the most recently written pack JSON file in app-private storage. Each
     * write replaces it with a new random UUID.
     */
    public static String UUID_FOR_FILE_NAME = "uuid";

    /**
     * Must be called with three non-empty values before a pack is built.
     */
    public void setWhatsAppInformations(String publisher, String email, String website) {
        this.whatsAppPublisher = publisher;
        this.whatsAppEmail = email;
        this.whatsAppWebsite = website;
    }

    /**
     * folderName must be longer than three characters, because the pack name and identifier are
     * folderName.substring(3), e.g. "st_cats" gives "cats".
     */
    public void showWhatsAppStickerButton(final Activity activity, final FrameLayout frameLayout, final TextView button, final GridView gridView, final String folderName, final ArrayList<String> selectedEmojis) {
        try {
            mActivity = activity;
            mWhatsAppIcons = selectedEmojis;
            mGridView = gridView;
            mFrameLayout = frameLayout;
            mButton = button;

            // show WhiteList Check Button after getting list of emojis
            final String[] icons = mActivity.getAssets().list(folderName);

            for (int i = 0; i < icons.length; i++) {
                // AssetManager.list returns names relative to the folder, so each entry is made a
                // full asset path, e.g. "a.png" becomes "st_cats/a.png".
                icons[i] = folderName + "/" + icons[i];
            }
            final String packName = folderName.substring(3);
            // A pack takes at most 30 stickers, so larger folders need a user selection first.
            if (icons != null && icons.length > 30) {
                mFrameLayout.setVisibility(View.VISIBLE);
                mButton.setText("Emojis für WhatsApp auswählen");
                mFrameLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With fewer than 3 picks a click opens the selector grid. Once 3 or more
                        // are picked, the same click starts the whitelist check.
                        if (mWhatsAppIcons.size() < 3) {
                            showStumojisWithSelector(folderName, mGridView);
                        } else {
                            // The full icon list is passed along, so checkStickerPack can see that
                            // there are more than 30 icons and use only the selection.
                            new WhiteListCheckAsyncTask(mActivity, true, folderName, packName, icons).execute(folderName);
                        }
                    }
                });
            } else if (icons != null && icons.length >= 3){
                // Removes the folder prefix again, because the pack JSON lists bare file names,
                // e.g. "st_cats/a.png" becomes "a.png".
                for (int i = 0; i < icons.length; i++) {
                    icons[i] = icons[i].substring(icons[i].indexOf("/")+1);
                }
                mFrameLayout.setVisibility(View.VISIBLE);
                mButton.setText("Whatsapp sticker erstellen");
                mFrameLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // In this branch the JSON file is written on each click, before the
                        // whitelist check. checkStickerPack then only loads the pack and does not
                        // write it again.
                        JSONObject packJson = makeJSONObject("", "", icons, folderName);
                        System.out.println(packJson);
                        try {
                            UUID_FOR_FILE_NAME = UUID.randomUUID().toString();
                            FileOutputStream outputStream = mActivity.openFileOutput(UUID_FOR_FILE_NAME, Context.MODE_PRIVATE);
                            outputStream.write(packJson.toString().getBytes());
                            outputStream.close();
                        } catch (Exception e) {
                            Toast.makeText(mActivity.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                        }

                        new WhiteListCheckAsyncTask(mActivity, true, folderName, packName, icons).execute(folderName);
                    }
                });
            } else {
                // With fewer than 3 assets no pack can be built, so the button is hidden.
                frameLayout.setVisibility(View.GONE);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the grid with every asset of the folder. Each tap toggles the item in the adapter's
     * selectedPositions, which drives the check mark, and in mWhatsAppIcons, which holds the
     * chosen paths.
     */
    private void showStumojisWithSelector(final String folderName, final GridView gridView) {
        try {
            mButton.setText(mWhatsAppIcons.size() + "/30 WhatsApp Sticker erstellen");
            final String[] icons = mActivity.getApplicationContext().getAssets().list(folderName);
            for (int i = 0; i < icons.length; i++) {
                icons[i] = folderName + "/" + icons[i];
            }
            final CustomAdapter adapter = new CustomAdapter(icons, mActivity);
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(new GridView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                    // A pack holds at most 30 stickers, so a pick beyond the 30th is refused.
                    if (!mWhatsAppIcons.contains(icons[i]) && mWhatsAppIcons.size() >= 30) {
                        return;
                    }

                    int index = adapter.selectedPositions.indexOf(i);
                    if(index > -1) {
                        adapter.selectedPositions.remove(index);
                        ((CustomView) view).display(false);
                    } else {
                        adapter.selectedPositions.add(i);
                        ((CustomView) view).display(true);
                    }

                    String emoji = icons[i];
                    if (mWhatsAppIcons.contains(emoji)) {
                        mWhatsAppIcons.remove(emoji);
                    } else {
                        mWhatsAppIcons.add(emoji);
                    }

                    mButton.setText(mWhatsAppIcons.size() + "/30 WhatsApp Sticker erstellen");
                    System.out.println(mWhatsAppIcons);
                    // Re-evaluated after each toggle, so the button tracks the current count.
                    validateWhatsAppButton();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void validateWhatsAppButton() {
        // The button stays disabled below 3 picks. From 3 to 30 picks it is enabled, and a click
        // then leads to the whitelist check.
        if (mWhatsAppIcons.size() < 3) {
            mFrameLayout.setEnabled(false);
            mFrameLayout.setFocusable(false);
        } else {
            mFrameLayout.setEnabled(true);
            mFrameLayout.setFocusable(true);
        }
    }

    /**
     * isWhitelist comes from WhitelistCheck for the pack identifier. true stops with a dialog, and
     * false builds or loads the pack. icons is the full folder listing, so its length, not the
     * selection size, picks the branch.
     */
    private void checkStickerPack(boolean isWhitelist, final String folderName, String packName, final String[] icons) {
//        if you open the sticker coming from existing stickerpacks you need to check if its already weitelisted
        if (isWhitelist) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            AlertDialog alertDialog = builder.create();
            alertDialog.setTitle("Bereits hinzugefügt");
            alertDialog.setMessage("Es wurde bereits ein Stickerpack dieser Kategorie hinzugefügt. Bitte lösche das Stickerpack in WhatsApp zuerst, bevor du ein neues Stickerpack hinzufügst.");
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "VERSTANDEN",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
        } else {
//        with more than 30 icons only the selected ones are written into the pack
            if (icons.length > 30) {
                // Only the user's picks go into the pack, turned from "folder/file" paths into
                // bare file names, as the JSON expects.
                String[] pickedIcons = mWhatsAppIcons.toArray(new String[0]);
                for (int i = 0; i < pickedIcons.length; i++) {
                    pickedIcons[i] = pickedIcons[i].substring(pickedIcons[i].indexOf("/")+1);
                }
                writeContentInJSONFile(pickedIcons, folderName, packName);
                // cleared selections after sticker pack added
                mWhatsAppIcons.clear();
                mButton.setText("Emojis für WhatsApp auswählen");
                // After adding, the grid switches to share mode: a tap shares that one icon
                // instead of selecting it.
                setAdapter(icons);
            } else {
                // For folders of 30 or fewer assets the JSON file was already written in the click
                // handler, so only loading remains.
                new LoadListAsyncTask(mActivity, packName).execute();
            }
        }
    }

    /**
     * Replaces the selection adapter and listener. icons here are the full "folder/file" paths,
     * which shareMoji receives.
     */
    private void setAdapter(final String[] icons) {
        mAdapter = new CustomAdapter(icons, mActivity);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(new GridView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                shareMoji(icons[i]);
            }
        });

        mGridView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Writes the pack JSON under a fresh UUID name, then loads the pack. A write failure is only
     * shown as a toast, and loading still starts.
     */
    private void writeContentInJSONFile(String[] icons, String folderName, String packName) {
        JSONObject packJson = makeJSONObject("", "", icons, folderName);
        System.out.println(packJson);
        try {
            UUID_FOR_FILE_NAME = UUID.randomUUID().toString();
            FileOutputStream outputStream = mActivity.openFileOutput(UUID_FOR_FILE_NAME, Context.MODE_PRIVATE);
            outputStream.write(packJson.toString().getBytes());
            outputStream.close();
        } catch (Exception e) {
            Toast.makeText(mActivity, e.getMessage(), Toast.LENGTH_LONG).show();
        }
        new LoadListAsyncTask(mActivity, packName).execute();
    }

    /**
     * Both store links are always passed empty by the callers here. An IllegalStateException is
     * thrown while publisher data is missing. On a JSONException the partly filled object is
     * returned.
     */
    private JSONObject makeJSONObject(String playLink, String appStoreLink, String[] icons, String folderName) {
        if(whatsAppPublisher.isEmpty() || whatsAppEmail.isEmpty() || whatsAppWebsite.isEmpty()) {
            throw new IllegalStateException("You need to set WhatsApp informations for the Sticker Pack with " +
                    "PioStickerImporter.getInstance().setWhatsAppInformations(publisher, email, website) first before you call " +
                    "PioStickerImporter.getInstance().showWhatsAppStickerButton(params)");
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("android_play_store_link", playLink);
            jsonObject.put("ios_app_store_link", appStoreLink);
            JSONArray stickerPacks = new JSONArray();
            JSONObject stickersObjects = new JSONObject();
            // Uses the same substring(3) rule as packName, so the identifier matches the one the
            // whitelist check asks for.
            String identifier = folderName.substring(3);
            stickersObjects.put("identifier", identifier);
            stickersObjects.put("name", identifier);
            stickersObjects.put("publisher", whatsAppPublisher);
            stickersObjects.put("tray_image_file", "tray.png");
            stickersObjects.put("publisher_website", whatsAppWebsite);
            stickersObjects.put("publisher_email", whatsAppEmail);
            stickersObjects.put("privacy_policy_website", "");
            stickersObjects.put("license_agreement_website", "");
            JSONArray stickers = new JSONArray();
            for (int i = 0; i < icons.length; i++) {
                JSONObject sticker = new JSONObject();
                // Swaps the last four characters for ".webp", which assumes a four-character
                // extension, e.g. "a.png" becomes "a.webp".
                sticker.put("image_file", icons[i].substring(0,icons[i].length()-4) + ".webp");
                sticker.put("emojis", new JSONArray());
                stickers.put(sticker);
            }
            stickersObjects.put("stickers", stickers);
            stickerPacks.put(stickersObjects);
            jsonObject.put("sticker_packs", stickerPacks);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @SuppressLint("StaticFieldLeak")
    public class LoadListAsyncTask extends AsyncTask<Void, Void, Pair<String, ArrayList<StickerPack>>> {
        private final WeakReference<Activity> contextWeakReference;
        String packName = "";

        LoadListAsyncTask(Activity context, String name) {
            // A weak reference so the running task does not keep the activity alive. If the
            // activity has been collected, the task reports an error instead.
            this.contextWeakReference = new WeakReference<>(context);
            this.packName = name;
        }

        @Override
        protected Pair<String, ArrayList<StickerPack>> doInBackground(Void... voids) {
            try {
                Context context = contextWeakReference.get();
                if (context != null) {
                    ArrayList<StickerPack> stickerPackList = StickerPackLoader.fetchStickerPacks(context, packName);
                    if (stickerPackList.size() == 0) {
                        return new Pair<>("could not find any packs", null);
                    }
                    for (StickerPack stickerPack : stickerPackList) {
                        // A pack that fails validation throws. The catch below turns that into the
                        // error message, so no pack is added.
                        StickerPackValidator.verifyStickerPackValidity(context, stickerPack);
                    }
                    return new Pair<>(null, stickerPackList);
                } else {
                    return new Pair<>("could not fetch sticker packs", null);
                }
            } catch (Exception e) {
                Log.e("MainActivity", "error fetching sticker packs", e);
                return new Pair<>(e.getMessage(), null);
            }
        }

        @Override
        protected void onPostExecute(Pair<String, ArrayList<StickerPack>> result) {
            Activity activity = contextWeakReference.get();
            if (activity != null) {
                // A non-null first element means failure: the user is shown it, and nothing is
                // added then.
                if (result.first != null) {
                    Toast.makeText(activity, result.first, Toast.LENGTH_LONG).show();
                } else {
                    handleResult(result.second);
                }
            }
        }
    }

    private void handleResult(ArrayList<StickerPack> stickerPackList) {
        // The list is never empty here, because doInBackground reports an empty list as an error.
        // Only the first pack is added.
        addStickerPackToWhatsApp(stickerPackList.get(0).name, stickerPackList.get(0));
    }

    @SuppressLint("StaticFieldLeak")
    public class WhiteListCheckAsyncTask extends AsyncTask<String, Void, Boolean> {
        private final WeakReference<Activity> activityWeakReference;
        private boolean fromSelection = false;

        String folderName = "";
        String packName = "";
        String[] icons ;

        WhiteListCheckAsyncTask(Activity activity, boolean fromSelection, String folderName, String packName, String[] icons) {
            this.activityWeakReference = new WeakReference<>(activity);
            this.fromSelection = fromSelection;
            this.folderName = folderName;
            this.packName = packName;
            this.icons = icons;
        }

        @Override
        protected final Boolean doInBackground(String... folderNames) {
            // The identifier comes from the first execute argument, which both callers pass as
            // folderName.
            String identifier = folderNames[0].substring(3);
            System.out.println("IDENTIFIER::::::::::::::::::: " + identifier);

            Activity activity = activityWeakReference.get();
            if (activity == null) {
                // Returns false when the activity is gone; onPostExecute then sees the null
                // reference and does nothing.
                return false;
            }
            return WhitelistCheck.isWhitelisted(activity, identifier);
        }

        @Override
        protected void onPostExecute(Boolean isWhitelisted) {
            Activity activity = activityWeakReference.get();
            if (activity != null) {
                // Both callers pass true, so checkStickerPack always runs after the check while
                // the activity exists.
                if(fromSelection) {
                    checkStickerPack(isWhitelisted, folderName, packName, icons);
                }
            }
        }
    }

    private void addStickerPackToWhatsApp(String name, StickerPack stickerPack) {
        // The authority of this app's sticker content provider is sent with the pack id and name,
        // for the receiving app to use.
        String authority = StickerContentProvider.authority(mActivity.getApplicationContext());
        Intent intent = new Intent();
        intent.setAction("com.whatsapp.intent.action.ENABLE_STICKER_PACK");
        intent.putExtra("sticker_pack_id", stickerPack.identifier);
        intent.putExtra("sticker_pack_authority", authority);
        intent.putExtra("sticker_pack_name", name);
        try {
            // When no installed app handles the action, ActivityNotFoundException is raised and
            // the user sees a toast instead.
            mActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(mActivity, "Sticker Pack konnte nicht hinzugefügt werden.", Toast.LENGTH_LONG).show();
        }
    }

    private void shareMoji(String path){
        // Sends the asset path to SytetiaIconHelper together with a new ACTION_SEND intent.
        SytetiaIconHelper.shareMoji(mActivity, path, new Intent(Intent.ACTION_SEND));
    }

}
