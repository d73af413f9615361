/*
 * Lists the device's image folders in a grid by reading image paths from the media store and
 * grouping them by parent directory, with search, sort and column-count controls. onResume runs
 * the storage permission check; once access is granted, createFolders prepares the vault
 * directories and LoadFoldersTask reads the paths off the UI thread. In onPostExecute the task
 * rebuilds five parallel lists (name, path, first image, modified time, count) that share one
 * index per folder, and it keeps a copy so filterFolders can rebuild the shown lists on each
 * search query. The adapter reads the shown lists directly. Tapping a folder starts
 * Fragment_Home_Images with that folder's path, and a detected SD card can lead to a Storage
 * Access Framework flow whose tree URI is saved in preferences.
 */
package app.disguise;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;
import com.tools.devimagevault.R;
import com.tools.devimagevault.fragments.Fragment_Home_Images;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.vault.VaultUtils;
import org.ece.owngallery.ui.helpercomponent.ApplicationOwnGallery;
import androidx.documentfile.provider.DocumentFile;

/**
 * Grid of the image folders found in the media store.
 */
public class FolderListFragment extends Fragment {


    /**
     * Internal vault path, set in onCreateView. createFolders and the load task both read it, and
     * they run later, from onResume.
     */
    private String storageDir = "";

    /**
     * SD card root as given by VaultUtils. An empty string means no SD card, and createFolders,
     * the task, the adapter and showExtSdAlert all test for it.
     */
    private String extSdDir = "";

    private GridView gridView;
    /**
     * Side length in pixels of each square cell. It is 100 until updateColumnWidth computes it
     * from the column count.
     */
    private int thumbSize = 100;

    private ProgressBar progressBar;
    private LinearLayout noImagesLayout;
    private ImageView noImagesIcon;
    private TextView noImagesText;

    /**
     * Every path the last load accepted. Only its size is read, to choose between the grid and the
     * empty-state message.
     */
    private ArrayList<String> allImagePaths = new ArrayList<String>();
    /**
     * These five lists are parallel: index i in each one describes the same folder. Any add,
     * remove or reorder must touch all five together, or the adapter will pair the wrong name,
     * count and thumbnail, or go out of range.
     */
    private List<String> folderNames = new ArrayList<>();
    private List<String> folderPaths = new ArrayList<>();
    private List<String> firstImagePaths = new ArrayList<>();
    private List<Long> modifiedTimes = new ArrayList<>();
    private List<Integer> imageCounts = new ArrayList<>();

    /**
     * Full, unfiltered result of the last load, in sorted order. Search only reads these lists and
     * never changes them, so clearing the query can restore every folder.
     */
    private List<String> savedFolderNames = new ArrayList<>();
    private List<String> savedFolderPaths = new ArrayList<>();
    private List<String> savedFirstImagePaths = new ArrayList<>();
    private List<Long> savedModifiedTimes = new ArrayList<>();
    private List<Integer> savedImageCounts = new ArrayList<>();


    private SearchView searchView;
    // Banner ad
    private AdView adView;

    /**
     * Kept so onOptionsItemSelected can show or hide them at the column limits. They are null
     * until the menu has been created.
     */
    private MenuItem increaseColumnItem;
    private MenuItem reduceColumnItem;


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing removes any items already in the menu, so the inflated column, sort and search
        // items are not added twice.
        menu.clear();
        inflater.inflate(R.menu.menu_column_count, menu);
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem mitem = menu.findItem(R.id.actionSearch);




        reduceColumnItem = menu.findItem(R.id.actionReduceColumnCount);
        increaseColumnItem = menu.findItem(R.id.actionIncreaseColumnCount);


        // The column count stays within 1 to 20 (default 3) because the item that would pass a
        // limit is hidden. A stored count of 1 hides reduce, and 20 hides increase.
        int colCount = VaultUtils.readIntPref(requireActivity(), "pref_folder_column_count", 3);
        if(colCount == 1){
            reduceColumnItem.setVisible(false);
        }
        else if(colCount == 20){
            increaseColumnItem.setVisible(false);
        }

        searchView = (SearchView) mitem.getActionView();

        // Submit returns false so the SearchView keeps its default handling; filtering happens on
        // every text change instead.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Each change refilters from the saved lists, not from the current view. An empty
                // query matches every folder, because contains("") is true.
                filterFolders(s);
                return true;
            }
        });

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container the fragment is not displayed, so no view is built and the view fields
        // stay unset.
        if (container == null) {
            return null;
        }
        View rootView = (View) inflater.inflate(
                R.layout.fragment_home, container, false);

        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are never invoked for
        // this fragment.
        setHasOptionsMenu(true);

        gridView = (GridView) rootView.findViewById(R.id.gridView1);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar1);
        noImagesLayout = (LinearLayout) rootView.findViewById(R.id.layNoImagesFound);
        noImagesIcon = (ImageView) rootView.findViewById(R.id.imageViewNoImagesFound);
        noImagesText = (TextView) rootView.findViewById(R.id.textViewNoImagesFound);

        // Both roots must be resolved before onResume runs, because the permission check there
        // leads straight into createFolders and the load task.
        storageDir = VaultUtils.getInternalVaultPath();
        extSdDir = VaultUtils.getSdCardRoot(requireActivity());

        // This call needs gridView, so it must come after the findViewById calls.
        updateColumnWidth();

        gridView.setOnItemClickListener((parent, view, position, id) -> onFolderClick(parent, view, position, id));


        adView = (AdView) rootView.findViewById(R.id.adView);
        // The banner is requested only with a network connection and while the pro purchase
        // preference is still at its default.
        if (VaultUtils.isNetworkConnected(requireActivity())
                && VaultUtils.readStringPref(requireActivity(), "pref_pro_app_purchased", "").equals("")) {
            loadAd();
        }




        return rootView;
    }


    /**
     * Acts only on API 30 and above. When access is missing, nothing is loaded here; after the
     * user returns from the settings screen, the check in onResume runs again and starts the load
     * once access is granted.
     */
    private void checkAllFilesAccess(){
        // For Android 11+ (API 30+), check All Files Access
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                new AlertDialog.Builder(requireActivity())
                        .setTitle(getString(R.string.strAllFileAccessPermission))
                        .setMessage(getString(R.string.strAllFileAccessPermissionDescription))
                        .setPositiveButton(getString(R.string.strProceed), (di, i) -> openAllFilesSettings(di, i))
                        .setNegativeButton(getString(R.string.strNotNow), (di, i) -> onAllFilesLater(di, i))
                        .show();
            } else {
                // All Files Access granted, proceed with normal flow
                createFolders();
                // execute() runs tasks one after another on the shared serial executor, so
                // overlapping starts from repeated resumes do not read at the same time.
                new LoadFoldersTask().execute();
            }
        }
    }

    /**
     * Does nothing if the search view is not yet created or is already closed. Exceptions are only
     * printed, so a failed collapse never stops the caller.
     */
    private void collapseSearchView() {
        try {
            if (searchView == null || searchView.isIconified())
                return;
            searchView.setIconified(true);
            searchView.onActionViewCollapsed();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateColumnWidth() {
        // Each column gets an equal share of the screen width, after one 1dp gap per column plus
        // one more. For example, 1080px wide with 3 columns and 1dp = 3px gives (1080 - 4*3) / 3 =
        // 356, and integer division drops any remainder.
        final int numColumns = VaultUtils.readIntPref(
                requireActivity(),
                "pref_folder_column_count",
                3
        );

        // Calculate thumbnail size
        thumbSize = (ApplicationOwnGallery.displaySize.x
                - ((numColumns + 1) * ApplicationOwnGallery.dpToPx(1.0F))) / numColumns;

        // Apply width to GridView
        gridView.setColumnWidth(thumbSize);

        // Force layout update
        gridView.deferNotifyDataSetChanged();
    }

    /**
     * Each run is a new instance, because an AsyncTask executes only once; checkStoragePermission,
     * the all-files check and the permission result each create one.
     */
    private class LoadFoldersTask extends AsyncTask<String, String, String> {

        /**
         * Sort code from preferences: 0 is newest modified first, 1 is oldest first, 2 is title A
         * to Z and 3 is title Z to A. Codes 2 and 3 are then re-sorted by folder name in
         * onPostExecute.
         */
        int sortBy = 0;
        // The background only reads the image paths. onPostExecute groups them into the lists
        // that the adapter and the search read, on the UI thread, while the fragment is attached.
        ArrayList<String> localPaths = new ArrayList<>();
        ContentResolver cr;

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            // The resolver and the sort preference are read here, on the UI thread while the
            // fragment is attached, because doInBackground must not call requireActivity.
            cr = requireActivity().getContentResolver();

            allImagePaths = new ArrayList<String>();

            sortBy = VaultUtils.readIntPref(requireActivity(), "pref_folder_sort_by", 0);

        }

        @Override
        protected String doInBackground(String... args) {

            // Only the DATA column is read below; the other columns are requested but not used.
            String[] IMAGE_PROJECTION = {
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.TITLE,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.MIME_TYPE,
                    MediaStore.Images.Media.SIZE,
                    MediaStore.Images.Media.DATE_MODIFIED
            };


            // This newest-first query is kept for sort 0 and for any stored code outside 1 to 3.
            Cursor cursorImg = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    IMAGE_PROJECTION,
                    null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");

            // Sorts 1 to 3 close the first cursor and query again in their order.
            if (cursorImg != null && sortBy >= 1 && sortBy <= 3) {
                cursorImg.close();
            }
            if (sortBy == 1) {
                cursorImg = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        IMAGE_PROJECTION,
                        null, null, MediaStore.Images.Media.DATE_MODIFIED + " ASC");
            }
            if (sortBy == 2) {
                cursorImg = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        IMAGE_PROJECTION,
                        null, null, MediaStore.Images.Media.TITLE + " COLLATE NOCASE ASC");
            }
            if (sortBy == 3) {
                cursorImg = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        IMAGE_PROJECTION,
                        null, null, MediaStore.Images.Media.TITLE + " COLLATE NOCASE DESC");
            }


            if(cursorImg != null) {
                if (cursorImg.moveToFirst()) {


                    do{
                        // The DATA column holds the image's file path. getColumnIndexOrThrow
                        // throws IllegalArgumentException if that column is absent from the
                        // cursor.
                        String localPath = cursorImg.getString(cursorImg.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));

                        // Strips the vault folder segment, leaving its parent directory. Only
                        // images whose path contains one of these two roots are listed; without an
                        // SD card the external root is empty and lists nothing.
                        String internalPath = storageDir.replace(VaultUtils.pathSeparator + VaultUtils.internalFolderName, "");
                        String externalPath = extSdDir.replace(VaultUtils.pathSeparator + VaultUtils.externalFolderName, "");

                        // contains is a plain substring test, so a path matches wherever the root
                        // text appears in it, not only as a prefix.
                        if(localPath.contains(internalPath)) {

                            localPaths.add(localPath);

                        }
                        else if(!externalPath.isEmpty() && localPath.contains(externalPath)) {

                            localPaths.add(localPath);

                        }
                    }while(cursorImg.moveToNext());
                }

                // The cursor is closed whether or not it returned any rows.
                cursorImg.close();
            }

            // The result is unused; onPostExecute reads localPaths from this same instance.
            return null;
        }


        @Override
        protected void onPostExecute(String args) {
            // If the fragment has been detached, getString and the views are unusable, so the
            // previous lists and grid are left as they were.
            if (!isAdded()) {
                return;
            }

            // Rebuilding from empty lists keeps a reload from adding to old counts. Folders are
            // created in cursor order, so for sorts 0 and 1 the folder order follows the position
            // of each folder's first image.
            allImagePaths = new ArrayList<String>();
            folderNames = new ArrayList<>();
            folderPaths = new ArrayList<>();
            firstImagePaths = new ArrayList<>();
            modifiedTimes = new ArrayList<>();
            imageCounts = new ArrayList<>();
            for (String localPath : localPaths) {
                addImagePath(localPath);
            }

            // The title order of the rows does not put folders in name order, so sorts 2 and 3
            // reorder the folders themselves by name.
            if(sortBy == 2 || sortBy == 3){
                sortFolders(sortBy);
            }


            // The copies are taken after sorting, so search results keep the chosen order. Using
            // copies means later filtering cannot change them.
            savedFolderNames = new ArrayList<>(folderNames);
            savedFolderPaths = new ArrayList<>(folderPaths);
            savedFirstImagePaths = new ArrayList<>(firstImagePaths);
            savedModifiedTimes = new ArrayList<>(modifiedTimes);
            savedImageCounts = new ArrayList<>(imageCounts);

            if(allImagePaths.size() == 0 ){

                // Removing the adapter empties the grid, so the message is shown in its place.
                gridView.setAdapter(null);
                noImagesText.setText(getString(R.string.no_images_found_in_gallery));
                noImagesIcon.setImageResource(R.drawable.icn_gallery);
                noImagesLayout.setVisibility(View.VISIBLE);
            }
            else{
                noImagesLayout.setVisibility(View.GONE);

                // The adapter is attached once. Later loads only notify it, because it reads the
                // fragment's current lists on every call.
                if (gridView.getAdapter() == null) {
                    gridView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }



            }

            // The shown lists now hold every folder, so the search box is closed to keep an old
            // query from appearing to apply.
            collapseSearchView();


            progressBar.setVisibility(View.GONE);
        }

    }

    /**
     * Matches folder names case-insensitively by substring: "cam" keeps both "Camera" and
     * "OldCam". Assigning new lists rather than clearing the old ones keeps the saved lists
     * untouched, even right after a load when the shown lists hold the same contents.
     */
    private void filterFolders(String query) {


        folderNames = new ArrayList<>();
        folderPaths = new ArrayList<>();
        firstImagePaths = new ArrayList<>();
        modifiedTimes = new ArrayList<>();
        imageCounts = new ArrayList<>();

        for (int i = 0; i < savedFolderNames.size(); i++) {
            if (savedFolderNames.get(i).toLowerCase().contains(query.toLowerCase())) {

                folderNames.add(savedFolderNames.get(i));
                folderPaths.add(savedFolderPaths.get(i));
                firstImagePaths.add(savedFirstImagePaths.get(i));
                modifiedTimes.add(savedModifiedTimes.get(i));
                imageCounts.add(savedImageCounts.get(i));

            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Sorts by natural String order, which is case-sensitive, so "Zoo" comes before "apple"; sort
     * 3 reverses that. Each sorted name is then looked up in the old lists to carry its other four
     * fields along.
     */
    private void sortFolders(int sortBy) {

        List<String> newFolderNames = new ArrayList<>(folderNames);

        List<String> newFolderPaths = new ArrayList<>();
        List<String> newFirstImagePaths = new ArrayList<>();
        List<Long> newModifiedTimes = new ArrayList<>();
        List<Integer> newImageCounts = new ArrayList<>();

        Collections.sort(newFolderNames);

        if(sortBy == 3){
            Collections.reverse(newFolderNames);
        }

        for (int i = 0; i < newFolderNames.size(); i++) {

            String name =  newFolderNames.get(i);

            // indexOf returns the first match. Because each matched entry is removed below, two
            // folders with the same name but different paths are each picked once, in their
            // original order.
            int idx = folderNames.indexOf(name);
            String folderPath = folderPaths.get(idx);
            String firstImagePath = firstImagePaths.get(idx);
            long modified = modifiedTimes.get(idx);
            int imageCount  = imageCounts.get(idx);

            newFolderPaths.add(folderPath);
            newFirstImagePaths.add(firstImagePath);
            newModifiedTimes.add(modified);
            newImageCounts.add(imageCount);

            folderNames.remove(idx);
            folderPaths.remove(idx);
            firstImagePaths.remove(idx);
            modifiedTimes.remove(idx);
            imageCounts.remove(idx);
        }


        // The old lists are empty at this point, so they are replaced by the rebuilt ones.
        folderNames = new ArrayList<>(newFolderNames);
        folderPaths = new ArrayList<>(newFolderPaths);
        firstImagePaths = new ArrayList<>(newFirstImagePaths);
        modifiedTimes = new ArrayList<>(newModifiedTimes);
        imageCounts = new ArrayList<>(newImageCounts);
    }

    /**
     * Splits a path at its last "/": "/a/DCIM/Camera/x.jpg" gives the folder path "/a/DCIM/Camera"
     * and the name "Camera".
     */
    private void addImagePath(String localPath) {


        allImagePaths.add(localPath);

        String folderPath = localPath.substring(0, localPath.lastIndexOf("/"));
        String folderName = folderPath.substring(folderPath.lastIndexOf("/") + 1);


        // Folders are keyed by full path, so two folders with the same name in different places
        // stay separate entries.
        if (folderPaths.contains(folderPath)) {
            int idx = folderPaths.indexOf(folderPath);

            int count = imageCounts.get(idx);
            count += 1;

            imageCounts.set(idx, count);

        } else {


            // The first image seen for a folder becomes its thumbnail and supplies its time. With
            // the default sort, that is the folder's newest image.
            folderNames.add(folderName);
            folderPaths.add(folderPath);
            firstImagePaths.add(localPath);
            // lastModified gives milliseconds since the epoch, or 0 when the file cannot be read.
            modifiedTimes.add(new File(localPath).lastModified());
            imageCounts.add(1);


        }

    }

    /**
     * The number of cells comes from folderPaths. getItem and getItemId return placeholders,
     * because clicks only use the position.
     */
    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return folderPaths.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // A new cell is inflated and its child views are cached in a holder stored in the tag,
            // so recycled cells skip findViewById.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(requireActivity()).inflate(
                        R.layout.fragment_home_list_items_folders, parent,
                        false);

                holder.checkBox = (ImageView) convertView
                        .findViewById(R.id.checkBox1);
                holder.thumbnail = (ImageView) convertView
                        .findViewById(R.id.imageView1);
                holder.pathText = (TextView) convertView
                        .findViewById(R.id.textViewPaths);
                holder.nameText = (TextView) convertView
                        .findViewById(R.id.textView1);
                holder.countText= (TextView) convertView
                        .findViewById(R.id.textViewcount);
                holder.selectedMark = (ImageView) convertView
                        .findViewById(R.id.ImageView01);


                // Gives the SD card mark a white tint.
                holder.selectedMark.setColorFilter(ContextCompat.getColor(requireActivity(), R.color.colorWhite));
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Each cell is sized as a thumbSize square on every bind, so a change in column count
            // also resizes recycled cells.
            ViewGroup.LayoutParams params = convertView.getLayoutParams();
            params.width = thumbSize;
            params.height = thumbSize;
            convertView.setLayoutParams(params);

            try{

                // This grid has no selection, so the checkbox is hidden on every bind.
                holder.checkBox.setVisibility(View.GONE);


                holder.pathText.setText(folderPaths.get(position));
                holder.nameText.setText(folderNames.get(position));
                holder.countText.setText(String.valueOf(imageCounts.get(position)));

                try {

                    // Picasso loads the image asynchronously, shows the grey placeholder
                    // meanwhile, and scales and crops to a targetWidth square. Loading into a
                    // recycled view replaces that view's earlier request.
                    Picasso.get().load(new File(firstImagePaths.get(position))).placeholder(R.drawable.grey2).resize(VaultUtils.targetWidth, VaultUtils.targetWidth).centerCrop().into(holder.thumbnail);

                } catch (Exception e) {
                    e.printStackTrace();
                }


                // With no SD card, the mark's visibility is not changed here.
                if (!extSdDir.equals("")) {
                    String path = folderPaths.get(position);

                    // Mark folders that live on the external SD card
                    if (path.contains(extSdDir.substring(0, extSdDir.lastIndexOf("/")))) {
                        holder.selectedMark.setVisibility(View.VISIBLE);

                    } else {
                        holder.selectedMark.setVisibility(View.GONE);
                    }

                }

            }
            catch(Exception ex){
                // Any failure while binding is printed, and the partly filled cell is still
                // returned.
                ex.printStackTrace();
            }

            return convertView;
        }

        // Holds the cached child views of one cell, stored in that cell's tag.
        class ViewHolder {
            ImageView checkBox;
            ImageView thumbnail;
            TextView pathText;
            TextView nameText;
            TextView countText;
            ImageView selectedMark;
        }
    };



    /**
     * The column items move the count by one. Leaving a limit brings the opposite item back: going
     * from 1 to 2 shows reduce, and going from 20 to 19 shows increase. The sort items store codes
     * 0 to 3 and then reload; any other id returns without a reload.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.actionIncreaseColumnCount) {
            int colCount = VaultUtils.readIntPref(requireActivity(), "pref_folder_column_count", 3);
            colCount++;
            VaultUtils.writeIntPref(requireActivity(), "pref_folder_column_count", colCount);

            // updateColumnWidth reads the preference again, so the new count must be written
            // first.
            updateColumnWidth();

            if(colCount == 20){
                increaseColumnItem.setVisible(false);
            }
            if(colCount == 2){
                reduceColumnItem.setVisible(true);
            }

            return true;

        } else if (id == R.id.actionReduceColumnCount) {
            int colCount = VaultUtils.readIntPref(requireActivity(), "pref_folder_column_count", 3);
            colCount--;
            VaultUtils.writeIntPref(requireActivity(), "pref_folder_column_count", colCount);

            updateColumnWidth();

            if(colCount == 1){
                reduceColumnItem.setVisible(false);
            }
            if(colCount == 19){
                increaseColumnItem.setVisible(true);
            }

            return true;

        } else if (id == R.id.sortActionDateNF) {

            VaultUtils.writeIntPref(requireActivity(), "pref_folder_sort_by", 0);
        }  else if (id == R.id.sortActionDateOF) {

            VaultUtils.writeIntPref(requireActivity(), "pref_folder_sort_by",  1);
        }  else if (id == R.id.sortActionNameNF) {

            VaultUtils.writeIntPref(requireActivity(), "pref_folder_sort_by",  2);
        } else if (id == R.id.sortActionNameOF) {

            VaultUtils.writeIntPref(requireActivity(), "pref_folder_sort_by",  3);
        } else {
            return true;
        }


        // Running onResume again goes through the permission check, which starts a new
        // LoadFoldersTask that reads the newly stored sort code.
        onResume();
        return true;
    }


    @Override
    public void onResume() {


        // Every resume checks storage access again and reloads, so the grid picks up changes made
        // while the user was on another screen or in settings.
        super.onResume();
        checkStoragePermission();
        if (adView != null) {
            adView.resume();
        }


    }

    @Override
    public void onPause() {
        // The banner is paused before super.onPause and destroyed before super.onDestroy.
        if (adView != null) {
            adView.pause();
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * The position indexes the currently shown lists, so after filtering it still resolves to the
     * folder that was tapped.
     */
    private void onFolderClick(AdapterView<?> parent, View convertView, int position, long id) {
        Intent intent = new Intent(requireActivity(),
                Fragment_Home_Images.class);
        intent.putExtra("PATH",
                folderPaths.get(position));
        startActivity(intent);


        // The search is closed so the grid is not left filtered after the user returns from the
        // image screen.
        collapseSearchView();


    }

    /**
     * The banner becomes visible only from onAdLoaded, after an ad has arrived.
     */
    private void loadAd(){

        AdRequest adRequest = new AdRequest.Builder().build();

        // Show the banner once an ad has loaded
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }
        });
        adView.loadAd(adRequest);


    }



    /**
     * Picks a path by API level. API 30 and above use all-files access. API 23 to 29 ask for
     * WRITE_EXTERNAL_STORAGE at runtime under code 101, which onRequestPermissionsResult handles.
     * Below 23 the permission is granted at install, so the load starts at once.
     */
    private void checkStoragePermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            checkAllFilesAccess();
            return;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);

            } else {

                createFolders();
                new LoadFoldersTask().execute();
            }
        } else {
            createFolders();
            new LoadFoldersTask().execute();
        }


    }

    /**
     * Creates the app-named folder at the storage root, then the internal vault folder, then tries
     * the SD folder. mkdir makes only the last path segment, so each parent must already exist.
     */
    private void createFolders() {



        final File dir = new File(storageDir);
        final File dirExt = new File(extSdDir);
        File userDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + VaultUtils.pathSeparator + getString(R.string.app_name));
        if (!userDir.exists()) {
            final boolean result1 = userDir.mkdir();
            Log.d("FOLDER CREATED", String.valueOf(result1));
        }

        if (!dir.exists()) {
            final boolean result = dir.mkdir();
            Log.d("FOLDER CREATED", String.valueOf(result) );

        }


        if (!extSdDir.equals("")) {

            if (!dirExt.exists()) {
                final boolean result = dirExt.mkdir();
                Log.d("EXT", result  + "");
                // A plain mkdir that works on the card shows that direct file writes succeed
                // there. That fact is stored so later runs return early, without the Storage
                // Access Framework.
                if(result){
                    VaultUtils.writeBooleanPref(requireActivity(), "pref_is_normal_copy_working_in_ext_sd_card", true);
                    return;
                }

                // On KitKat and below, no alert is shown, since the tree picker in
                // openDocumentTree needs Lollipop.
                if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT){
                    return;
                }


            } else {
                // An existing SD folder needs no setup if direct writes were already recorded or a
                // tree URI has already been saved.
                if(VaultUtils.readBooleanPref(requireActivity(), "pref_is_normal_copy_working_in_ext_sd_card", false)){
                    return;
                }




                if(!VaultUtils.readStringPrefOrDefault(requireActivity(), "pref_uri", "").equals("")){
                    return;
                }

                // SD card folder exists without recorded write access: try to recreate it
                if(dirExt.delete()){

                    // The recursive call cannot loop: the folder is now missing, so the call takes
                    // the mkdir branch, which never recurses.
                    createFolders();
                    return;
                }

                if(!VaultUtils.readStringPrefOrDefault(requireActivity(), "pref_uri", "").equals("")){
                    return;
                }

            }



            // Reached when the SD folder could not be made or confirmed writable by direct file
            // access, and no tree URI is saved.
            showExtSdAlert();
        }
    }


    /**
     * Setup opens the write-access tutorial. Later only closes the dialog, so the alert can appear
     * again on the next createFolders run.
     */
    private void showExtSdAlert(){

        if(!extSdDir.equals("")) {

                new AlertDialog.Builder(requireActivity())
                        .setTitle(getString(R.string.strAlert))
                        .setMessage(getString(R.string.strExternalSDCardDetected))
                        .setPositiveButton(getString(R.string.strSetup), (di, i) -> onSetupClicked(di, i))
                        .setNegativeButton(getString(R.string.strLater), (di, i) -> onExtSdLater(di, i))
                        .show();
        }
    }





    /**
     * Opens the system page for this app's all-files access. onActivityResult acts only on code
     * 42, so after this page closes, the grant is seen by the check that onResume runs.
     */
    private void openAllFilesSettings(DialogInterface dialogInterface, int i) {
        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
        Uri uri = Uri.fromParts("package", requireActivity().getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, 102);
    }

    /**
     * Declining only closes the dialog, so nothing loads until the next resume finds access
     * granted.
     */
    private static void onAllFilesLater(DialogInterface dialogInterface, int i) {

        return;
    }

    private void onSetupClicked(DialogInterface dialogInterface, int i) {


        showWriteAccessTutorial();
    }

    private static void onExtSdLater(DialogInterface dialogInterface, int i) {

        return;
    }


    /**
     * The tutorial dialog is stretched to fill the screen, and its button opens the folder picker.
     */
    private void showWriteAccessTutorial() {
        final Dialog dialog = new Dialog(requireActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_tutorial_for_write_access);

        WindowManager.LayoutParams lpDialog = new WindowManager.LayoutParams();
        if (dialog.getWindow() != null) {
            lpDialog.copyFrom(dialog.getWindow().getAttributes());
            lpDialog.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lpDialog.height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setAttributes((WindowManager.LayoutParams) lpDialog);
        }

        LinearLayout laySetup = (LinearLayout) dialog.findViewById(R.id.button1);
        laySetup.setOnClickListener(v -> openDocumentTree(dialog, v));


        dialog.show();
    }

    private void openDocumentTree(Dialog dialog, View v) {
        // ACTION_OPEN_DOCUMENT_TREE exists from Lollipop on. Below that, the tutorial just closes.
        // The picker's result returns under code 42.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent(android.content.Intent.ACTION_OPEN_DOCUMENT_TREE);
            intent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(intent, 42);
        }
        dialog.dismiss();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults can be empty when the request is interrupted, so both its length and its
        // first entry are checked before loading. A denial shows a toast and loads nothing.
        if (requestCode == 101) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                createFolders();
                new LoadFoldersTask().execute();
            } else {
                Toast.makeText(requireActivity(), "WRITE_EXTERNAL_STORAGE " + getString(R.string.strPermissionIsNecessaryForVault), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {

        // A cancelled picker returns another result code, so the saved URIs stay as they were.
        if (resultCode == Activity.RESULT_OK) {
            Uri treeUri = null;
            if (requestCode == 42) {
                // Get Uri from Storage Access Framework.
                treeUri = resultData.getData();

                if (treeUri != null) {

                    // Persist the granted read/write permission on the tree URI.
                    final int takeFlags = (resultData.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            | (resultData.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION);


                        requireActivity().getContentResolver().takePersistableUriPermission(treeUri, takeFlags);


                    DocumentFile pickedDir = null;

                        // Wraps the chosen tree's root as a DocumentFile, so folders can be
                        // created inside it through the document provider.
                        pickedDir = DocumentFile.fromTreeUri(requireActivity(), treeUri);


                    if (pickedDir != null) {


                        final File dirExt = new File(extSdDir);
                        File userDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + VaultUtils.pathSeparator + getString(R.string.app_name));


                        // The vault folder is created inside the picked tree only when direct file
                        // access cannot see it at extSdDir.
                        if (!dirExt.exists()) {
                            pickedDir.createDirectory(VaultUtils.externalFolderName);
                        }


                        if (!dirExt.exists()) {
                            pickedDir.createDirectory(VaultUtils.externalFolderName);
                        }


                        // findFile confirms the vault folder is present in the chosen tree. If the
                        // user picked a tree where it neither exists nor could be created, the
                        // choice is rejected with a toast.
                        DocumentFile file = pickedDir.findFile(VaultUtils.externalFolderName);


                        if (file != null) {

                            // A non-empty pref_uri makes createFolders return early on later runs,
                            // so the SD alert stops appearing. The folder's own document URI is
                            // stored next to it.
                            VaultUtils.writeStringPref(requireActivity(), "pref_uri", treeUri.toString());
                            VaultUtils.writeStringPref(requireActivity(), "pref_uri_hidden_ext", file.getUri().toString());


                        } else {
                            VaultUtils.showToast(requireActivity(), getString(R.string.invalid_directory_choosen));
                        }

                    } else {
                        VaultUtils.showToast(requireActivity(), getString(R.string.invalid_directory_choosen));
                    }
                } else {
                    VaultUtils.showToast(requireActivity(), getString(R.string.invalid_directory_choosen));
                }
            }
        }

    }
}
