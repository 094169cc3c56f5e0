/*
 * Feeds a RecyclerView with the backup screen: a header, hint rows, a create-backup button, one
 * row per backup file found in the save folder (or an empty-state row), and an ad row when ads are
 * enabled. update() rebuilds that row list and patches the adapter's own list in place, sending
 * range and change notifications. onCreateViewHolder maps each element's type to a holder, and
 * onBindViewHolder hands the element to that holder's update. Holders forward button taps to the
 * shared IViewClickListener, and onViewRecycled calls reset so recycled rows drop their file or
 * the ad view.
 */
package de.evlator.neunmonate.model;

import android.graphics.Rect;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import de.evlator.ads.AdPrison;
import de.evlator.neunmonate.AbstractFragment;
import de.evlator.neunmonate.R;
import de.evlator.ui.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class BackupRecyclerAdapter extends RecyclerView.Adapter<BackupRecyclerAdapter.ViewHolderBase> {

    private static final String TAG = "BackupRecyclerAdapter";

    /**
     * Each element's aType is one of these codes, and getItemViewType returns it, so
     * onCreateViewHolder needs a case for every value that update adds.
     */
    private static final int VIEW_TYPE_HEADER = 1;
    private static final int VIEW_TYPE_TEXT = 2;
    private static final int VIEW_TYPE_IMAGE_TEXT = 3;
    private static final int VIEW_TYPE_BTN_CREATE_BACKUP = 4;
    private static final int VIEW_TYPE_BACKUP_ELEMENT = 5;
    private static final int VIEW_TYPE_EMPTY = 6;
    private static final int VIEW_TYPE_AD = 7;
    /**
     * Shown instead of the text and image-text rows when the remote config asks for that hint; it
     * reuses ViewHolderText with its own layout.
     */
    private static final int VIEW_TYPE_OVY = 8;

    /**
     * Rows currently shown, in display order; only update changes it, and each change is reported
     * to the RecyclerView right after it is made.
     */
    private ArrayList<ElementBase> aItems = new ArrayList<>();
    /**
     * Folder scanned for backup files; when the path is empty, the whole file section, including
     * the empty-state row, is left out.
     */
    private String aSaveFolderPath;
    /**
     * Handed to the header, button and backup-row holders when they are created.
     */
    private IViewClickListener aClickListener;
    /**
     * Supplies the shared ad view placed in the ad row.
     */
    private AbstractFragment aFragment;

    public BackupRecyclerAdapter(@NonNull AbstractFragment aFragment, @NonNull String saveFolderPath, @NonNull IViewClickListener listener) {
        aClickListener = listener;
        aSaveFolderPath = saveFolderPath;
        this.aFragment = aFragment;
    }

    /**
     * Holders keep the listener they were built with, so a new listener only reaches holders
     * created after this call.
     */
    public void setViewClickListener(@NonNull IViewClickListener listener) {
        aClickListener = listener;
    }

    @Override
    public ViewHolderBase onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolderBase vh = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case VIEW_TYPE_HEADER:
                vh = new ViewHolderHeader(inflater.inflate(R.layout.item_backup_element_header, parent, false), aClickListener);
                break;
            case VIEW_TYPE_TEXT:
                vh = new ViewHolderText(inflater.inflate(R.layout.item_backup_element_text, parent, false));
                break;
            case VIEW_TYPE_IMAGE_TEXT:
                vh = new ViewHolderImageText(inflater.inflate(R.layout.item_backup_element_image_text, parent, false));
                break;
            case VIEW_TYPE_BTN_CREATE_BACKUP:
                vh = new ViewHolderBtnCreateBackup(inflater.inflate(R.layout.item_backup_element_btn_create_backup, parent, false), aClickListener);
                break;
            case VIEW_TYPE_BACKUP_ELEMENT:
                vh = new ViewHolderBackupElement(inflater.inflate(R.layout.item_backup_element_data, parent, false), aClickListener);
                break;
            case VIEW_TYPE_EMPTY:
                vh = new ViewHolderEmpty(inflater.inflate(R.layout.item_backup_element_empty, parent, false));
                break;

            case VIEW_TYPE_AD:
                vh = new ViewHolderAd(inflater.inflate(R.layout.ad_container_rv, parent, false), aFragment);
                break;
            case VIEW_TYPE_OVY:
                vh = new ViewHolderText(inflater.inflate(R.layout.item_backup_element_text_2, parent, false));
                break;
            // An unknown type ends here with an exception, including the -1 that getItemViewType
            // gives for an out-of-range position.
            default:
                throw new IllegalStateException("Missing View type");
        }
        return vh;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions past the end yield -1, which no holder handles.
        return aItems.size() > position ? aItems.get(position).aType : -1;
    }

    @Override
    public void onBindViewHolder(ViewHolderBase holder, int position) {
        // getItem yields null past the end, so each holder's update must cope with null;
        // ViewHolderAd does this by resetting.
        ElementBase item = getItem(position);
        holder.update(item);
    }

    @Override
    public void onViewRecycled(@NonNull ViewHolderBase holder) {
        // Clears per-row state: backup rows forget their file and text, and ad rows detach the ad
        // view so it can be placed in another row.
        holder.reset();
    }

    @Override
    public int getItemCount() {
        return aItems.size();
    }

    /**
     * Same bounds rule as getItemViewType, but returns null instead of -1.
     */
    private ElementBase getItem(int position) {
        return aItems.size() > position ? aItems.get(position) : null;
    }

    /**
     * Rebuilds the wanted row list from scratch and then patches aItems toward it, so update can
     * be called again to refresh the list after backups change.
     */
    public void update() {
        int sizeOld = aItems.size();

        ArrayList<ElementBase> items = new ArrayList<>();

        // Fixed top of the list: the header, then either the hint row or the text and image-text
        // rows, then the create-backup button.
        items.add(new ElementBase(VIEW_TYPE_HEADER));
        if (RemoteAppConfig.getInstance().showOvyHint()) {
            items.add(new ElementBase(VIEW_TYPE_OVY));
        } else {
            items.add(new ElementBase(VIEW_TYPE_TEXT));
            items.add(new ElementBase(VIEW_TYPE_IMAGE_TEXT));
        }
        items.add(new ElementBase(VIEW_TYPE_BTN_CREATE_BACKUP));

        if (!TextUtils.isEmpty(aSaveFolderPath)) {
            ArrayList<ElementBackup> itemsFiles = new ArrayList<>();
            try {
                File folder = new File(aSaveFolderPath);
                if (folder.isDirectory()) {
                    // DataFilenameFilter decides which files count as backups. listFiles gives
                    // null if the folder cannot be listed, and that leaves the file list empty.
                    File[] aFilesFolder = folder.listFiles(new DataFilenameFilter());
                    if (aFilesFolder != null) {
                        // File compares by pathname, so rows follow file-name order.
                        Arrays.sort(aFilesFolder);

                        for (File f : aFilesFolder) {
                            itemsFiles.add(new ElementBackup(VIEW_TYPE_BACKUP_ELEMENT, f));
                        }
                    }
                }
            } catch (SecurityException e) {
                // A denied folder access is only logged, and the file section then shows the
                // empty-state row.
                e.printStackTrace();
            }

            if (itemsFiles.size() == 0) {
                items.add(new ElementBase(VIEW_TYPE_EMPTY));
            } else {
                items.addAll(itemsFiles);
            }
        }

        // When the ad row is present, it is always the last row.
        if (AdPrison.isEnabled()) {
            items.add(new ElementBase(VIEW_TYPE_AD));
        }

        int sizeNew = items.size();

        // adjust the list length first, then replace differing entries in the overlapping range
        if (sizeOld != sizeNew) {
            // Example: with 7 old rows and 5 new ones, indices 6 and 5 are dropped and
            // notifyItemRangeRemoved(5, 2) is sent; indices 0 to 4 are then compared below.
            if (sizeOld > sizeNew) {
                while (aItems.size() > sizeNew) {
                    aItems.remove(aItems.size() - 1);
                }
                notifyItemRangeRemoved(sizeNew, sizeOld - sizeNew);
            } else if (sizeNew > sizeOld) {
                // Example: with 4 old rows and 6 new ones, new elements 4 and 5 are appended and
                // notifyItemRangeInserted(4, 2) is sent.
                int to = sizeNew - 1;
                for (int i = sizeOld; i <= to; i++) {
                    aItems.add(i, items.get(i));
                }
                notifyItemRangeInserted(sizeOld, sizeNew - sizeOld);
            }
        }

        // Only the first min(old, new) rows existed before; rows appended above already hold the
        // new elements.
        int checkSize = Math.min(sizeOld, sizeNew);
        for (int i = 0; i < checkSize; i++) {
            ElementBase itemOld = aItems.get(i);
            ElementBase itemNew = items.get(i);
            // ElementBase does not override equals, so this compares identity. Because update
            // builds fresh elements each time, every row in this range is replaced and reported as
            // changed, which rebinds it.
            if (itemOld.equals(itemNew)) {
                continue;
            }
            aItems.remove(i);
            aItems.add(i, items.get(i));
            notifyItemChanged(i);
        }
    }

    /**
     * Plain row marker carrying only its view type.
     */
    private class ElementBase {
        int aType;

        ElementBase(int type) {
            aType = type;
        }
    }

    /**
     * Row for one backup file; the holder reads aFile to show its name and to pass it to the click
     * callbacks.
     */
    private class ElementBackup extends ElementBase {
        private File aFile;

        ElementBackup(int type, @NonNull File file) {
            super(type);
            aFile = file;
        }
    }

    /**
     * Base holder whose update and reset do nothing, so static rows need no binding.
     */
    abstract static class ViewHolderBase extends RecyclerView.ViewHolder {
        ViewHolderBase(View v) {
            super(v);
        }

        void update(ElementBase item) {

        }

        void reset() {

        }
    }

    /**
     * Wires the header's close control to onCloseClicked; the layout may leave that control out.
     */
    static class ViewHolderHeader extends ViewHolderBase {

        private IViewClickListener aListener;

        ViewHolderHeader(@NonNull View v, @NonNull IViewClickListener listener) {
            super(v);

            aListener = listener;

            View close = v.findViewById(R.id.add_data_close);
            if (close != null) {
                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (aListener != null) {
                            aListener.onCloseClicked();
                        }
                    }
                });
            }
        }
    }

    /**
     * Also serves the hint row, which uses a different layout with this same holder.
     */
    static class ViewHolderText extends ViewHolderBase {
        ViewHolderText(@NonNull View v) {
            super(v);
        }
    }

    static class ViewHolderImageText extends ViewHolderBase {
        ViewHolderImageText(@NonNull View v) {
            super(v);
        }
    }

    /**
     * Sends taps on the create button to onCreateBackupClicked.
     */
    static class ViewHolderBtnCreateBackup extends ViewHolderBase {

        private IViewClickListener aListener;

        ViewHolderBtnCreateBackup(@NonNull View v, @NonNull IViewClickListener listener) {
            super(v);
            aListener = listener;

            View close = v.findViewById(R.id.btn_create_backup);
            if (close != null) {
                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (aListener != null) {
                            aListener.onCreateBackupClicked();
                        }
                    }
                });
            }
        }
    }

    /**
     * Shows one backup's readable name and sends its file to the import, export or delete
     * callback.
     */
    static class ViewHolderBackupElement extends ViewHolderBase {
        private IViewClickListener aListener;
        private TextView aViewName;
        /**
         * File bound by the last update; the click handlers read it when tapped, so they act on
         * whatever row the holder currently shows.
         */
        private File aFile;

        ViewHolderBackupElement(@NonNull View v, @NonNull IViewClickListener listener) {
            super(v);

            aListener = listener;

            aViewName = v.findViewById(R.id.text);

            View btn = v.findViewById(R.id.btn_import);
            if (btn != null) {
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (aListener != null) {
                            aListener.onImportBackupClicked(aFile);
                        }
                    }
                });
            }
            btn = v.findViewById(R.id.btn_export);
            if (btn != null) {
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (aListener != null) {
                            aListener.onExportBackupClicked(aFile);
                        }
                    }
                });
            }
            btn = v.findViewById(R.id.btn_delete);
            if (btn != null) {
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (aListener != null) {
                            aListener.onDeleteBackupClicked(aFile);
                        }
                    }
                });
            }
        }

        @Override
        @SuppressWarnings("all")
        void update(ElementBase item) {
            // Anything other than a backup element that has a file clears the row.
            if (item instanceof ElementBackup
                && ((ElementBackup) item).aFile != null) {
                aFile = ((ElementBackup) item).aFile;

                if (aViewName != null) {
                    // The stored file name is turned into the shown label, and the text is set
                    // only when it differs from what is already shown.
                    String json_filename = Profile.ProfileData.getHumanReadableFileName(aFile.getName());
                    if (!TextUtils.equals(json_filename, aViewName.getText())) {
                        aViewName.setText(json_filename);
                    }
                }
            } else {
                reset();
            }

        }

        @Override
        void reset() {
            aFile = null;
            if (aViewName != null) {
                aViewName.setText(null);
            }
        }
    }

    static class ViewHolderEmpty extends ViewHolderBase {
        ViewHolderEmpty(@NonNull View v) {
            super(v);
        }
    }

    /**
     * Hosts the single ad view owned by the fragment, moving it into whichever ad row is bound.
     */
    static class ViewHolderAd extends ViewHolderBase {
        private AbstractFragment aFragment;

        ViewHolderAd(@NonNull View v, @NonNull AbstractFragment fragment) {
            super(v);
            aFragment = fragment;
        }

        @Override
        void update(ElementBase item) {
            // Any element that is not of the ad type clears the container instead.
            if (item == null || item.aType != VIEW_TYPE_AD) {
                reset();
                return;
            }

            if (aFragment != null) {
                View ad = aFragment.getAdView();
                if (ad != null) {
                    // A view may have only one parent, so the ad is detached from any other
                    // container before it is added here; if it already sits in this row, nothing
                    // changes.
                    if (ad.getParent() != itemView
                        && ad.getParent() != null) {
                        ((ViewGroup) ad.getParent()).removeView(ad);
                    }
                    if (ad.getParent() != itemView) {
                        ((ViewGroup) itemView).addView(ad);
                    }
                }
            }
        }

        @Override
        void reset() {
            // Removes the ad without requesting a new layout pass, which frees it for another row.
            if (((ViewGroup) itemView).getChildCount() > 0) {
                ((ViewGroup) itemView).removeAllViewsInLayout();
            }
        }
    }

    /**
     * Callbacks for the rows' controls; the file callbacks receive the file bound to the tapped
     * backup row.
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    public interface IViewClickListener {
        void onCloseClicked();

        void onCreateBackupClicked();

        void onImportBackupClicked(@NonNull File fileInput);

        void onExportBackupClicked(@NonNull File fileInput);

        void onDeleteBackupClicked(@NonNull File fileInput);
    }

    /**
     * Adds bottom spacing under certain rows, given in dp and scaled by the screen density.
     */
    @SuppressWarnings({"unused"})
    public static class ItemDecoration extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            RecyclerView.ViewHolder vholder = parent.getChildViewHolder(view);
            int px = 0;
            // Example: at density 2.0, text rows (including hint rows, which share ViewHolderText)
            // get 10 px, image-text rows 20 px and the create button 10 px; all other rows get 0.
            float scale = parent.getResources().getDisplayMetrics().density;
            if (vholder instanceof ViewHolderText) {
                px = (int) (5 * scale);
            } else if (vholder instanceof ViewHolderImageText) {
                px = (int) (10 * scale);
            } else if (vholder instanceof ViewHolderBtnCreateBackup) {
                px = (int) (5 * scale);
            }
            outRect.set(0, 0, 0, px);
        }
    }

}
