/*
 * Shows the vault's images grouped by their original folder in a grid, each cell holding a
 * decrypted thumbnail of one representative image, the folder name, its path and its image count.
 * onResume starts LoadFoldersTask, which reads the database rows for the current password off the
 * UI thread, builds parallel per-folder lists and swaps them into the fragment on the UI thread.
 * folderAdapter renders the folder* lists, and filterFolders rebuilds those lists from the all*
 * copies as the search text changes. The camera item leads through the permission check, the
 * capture intent and onActivityResult to SaveImageTask, which encrypts the photo and a thumbnail
 * into the internal vault and records a row. The column count and the sort mode live in int
 * preferences.
 */
package app.disguise;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.tools.devimagevault.R;
import com.tools.devimagevault.fragments.Fragment_Vault_Images;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.ece.owngallery.ui.helpercomponent.ApplicationOwnGallery;

import app.vault.ImageVaultDatabase;
import app.vault.VaultUtils;
import com.google.common.io.Files;

public class VaultFolderFragment extends Fragment {

    /**
     * Created in onCreateView and read by both background tasks, so neither task may run before
     * the view is created.
     */
    private ImageVaultDatabase database;

    /**
     * One entry per listed image, index-aligned with vaultPaths, imageKeys and imageRotations;
     * countImagesIn scans it for every grid cell.
     */
    private ArrayList<String> originalPaths = new ArrayList<>();
    /**
     * The folder* lists are what the grid shows, kept index-aligned: entry i of each describes the
     * same folder. filterFolders and sortFolders replace them together.
     */
    private ArrayList<String> folderNames = new ArrayList<String>();
    private ArrayList<String> folderPaths = new ArrayList<String>();
    private ArrayList<String> folderSamplePaths = new ArrayList<String>();
    private ArrayList<String> folderKeys = new ArrayList<String>();
    /**
     * The all* lists hold the unfiltered folder set from the last load, in its final sorted order,
     * and are the source every search filters from.
     */
    private ArrayList<String> allFolderNames = new ArrayList<String>();
    private ArrayList<String> allFolderPaths = new ArrayList<String>();
    private ArrayList<String> allSamplePaths = new ArrayList<String>();
    private ArrayList<String> allKeys = new ArrayList<String>();
    private ArrayList<String> allRotations = new ArrayList<String>();
    private ArrayList<String> vaultPaths = new ArrayList<>();
    private ArrayList<String> imageKeys = new ArrayList<>();
    private ArrayList<String> imageRotations = new ArrayList<>();
    private ArrayList<String> folderRotations = new ArrayList<String>();

    private AdView adView;
    private MenuItem reduceColumnItem, increaseColumnItem;
    private GridView gridView;
    private ProgressBar progressBar;
    private LinearLayout noImagesLayout;
    private ImageView noImagesIcon;
    private TextView noImagesText;
    /**
     * Set to the SD card root in onCreateView; the adapter shows the overlay on folders whose path
     * contains the part of this value before its last slash, and leaves the overlay alone while it
     * is empty.
     */
    private String selectedFolder = "";
    private SearchView searchView;
    /**
     * Cell width in pixels, set by updateColumnWidth and applied by the adapter as both width and
     * height, so cells are square.
     */
    private int columnWidth;
    /**
     * Only database rows whose stored password column equals this value are listed, and new
     * captures are stored under it.
     */
    private String vaultPassword = "";

    /**
     * Lets onActivityResult pick out the camera's result from any other result delivered to this
     * fragment.
     */
    private final int cameraRequestCode = 114;
    /**
     * Target file handed to the camera app; it is saved in onSaveInstanceState and restored in
     * onCreateView, so SaveImageTask can still find it after the screen is recreated.
     */
    private File capturedFile;

    /**
     * Names the photo IMG_ plus a timestamp down to milliseconds, inside a folder named after the
     * app under external storage, then wraps that file in a content URI so the camera app can
     * write to it and starts the capture for a result.
     */
    private void startCameraCapture() {
        String timeStamp = new SimpleDateFormat("yyyyMMddhhmmssSSS", Locale.ENGLISH).format(new Date());
        String imageFileName = "IMG_" + timeStamp;
        capturedFile = new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name) + "/" + imageFileName + ".jpg");

        // The same provider authority is used again in onActivityResult, so the two calls must
        // stay in step.
        Uri capturedImageURI = FileProvider.getUriForFile(requireActivity(), "com.tools.devimagevault.provider", capturedFile);
        Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, capturedImageURI);
        startActivityForResult(intentCamera, cameraRequestCode);
    }

    /**
     * With CAMERA permission denied it asks for it under request code 112, and
     * onRequestPermissionsResult starts the capture once it is granted; otherwise it captures at
     * once.
     */
    private void checkCameraAndCapture() {
        int permissionCheck = ContextCompat.checkSelfPermission(requireActivity(), android.Manifest.permission.CAMERA);
        if (permissionCheck == PackageManager.PERMISSION_DENIED) {
            requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 112);
        } else {
            startCameraCapture();
        }
    }

    /**
     * Closes an expanded search view; called after opening a folder and after every load. Any
     * exception is printed rather than thrown.
     */
    private void collapseSearch() {
        try {
            if (searchView != null) {
                if (!searchView.isIconified()) {
                    searchView.setIconified(true);
                    searchView.onActionViewCollapsed();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts images whose parent directory equals folderPath exactly, so images in subfolders are
     * not counted: "/a/b/x.jpg" counts for "/a/b" but not for "/a". The result is returned as text
     * for a TextView and costs one pass over all images per call.
     */
    private String countImagesIn(String folderPath) {
        int count = 0;
        for (int i = 0; i < originalPaths.size(); i++) {
            String imagePath = originalPaths.get(i);
            String directoryPath = imagePath.substring(0, imagePath.lastIndexOf("/"));
            if (directoryPath.equals(folderPath)) {
                count++;
            }
        }
        return count + "";
    }

    /**
     * The banner stays hidden until an ad has loaded, when the listener makes it visible.
     */
    private void loadAdBanner() {
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }
        });
        adView.loadAd(adRequest);
    }

    /**
     * position indexes the filtered folderPaths, the same list the adapter renders, so the folder
     * opened is the one the user tapped; its original path goes under the "PATH" extra.
     */
    private void openFolder(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(requireActivity(), Fragment_Vault_Images.class);
        intent.putExtra("PATH", folderPaths.get(position));
        startActivity(intent);
        collapseSearch();
    }

    /**
     * Case-insensitive substring match on folder names; an empty text matches every name and
     * restores the full list. New lists are created instead of clearing the old ones, so the all*
     * copies are never touched. For example, "cam" keeps "Camera" and "MyCamPics".
     */
    private void filterFolders(String text) {
        folderPaths = new ArrayList<String>();
        folderNames = new ArrayList<String>();
        folderSamplePaths = new ArrayList<String>();
        folderKeys = new ArrayList<String>();
        folderRotations = new ArrayList<String>();

        for (int i = 0; i < allFolderNames.size(); i++) {
            if (allFolderNames.get(i).toLowerCase().contains(text.toLowerCase())) {
                folderNames.add(allFolderNames.get(i));
                folderPaths.add(allFolderPaths.get(i));
                folderSamplePaths.add(allSamplePaths.get(i));
                folderKeys.add(allKeys.get(i));
                folderRotations.add(allRotations.get(i));
            }
        }
        folderAdapter.notifyDataSetChanged();
    }

    private void updateColumnWidth() {
        // The column count defaults to 3 and is kept in 1 to 20 by the menu items.
        int columnCount = VaultUtils.readIntPref(requireActivity(), "pref_folder_column_count", 3);
        // Screen width minus 1dp gaps, split evenly across the columns
        columnWidth = (ApplicationOwnGallery.displaySize.x - ((columnCount + 1) * ApplicationOwnGallery.dpToPx(1))) / columnCount;
        // For example, a 1080 px wide screen with 3 columns and 1dp = 3 px gives (1080 - 4 * 3) /
        // 3 = 356 px; integer division drops any remainder.
        gridView.setColumnWidth(columnWidth);
    }

    /**
     * Loads the rows, keeps those matching the password whose files exist, groups them into
     * folders and fills the folder lists. The background fills the task's own lists, which
     * onPostExecute hands to the screen on the UI thread, where the adapter and the search read
     * them.
     */
    private class LoadFoldersTask extends AsyncTask<String, String, String> {

        /**
         * Mode 0 to 3 is written by the sort menu items; modes 2 and 3 also trigger a by-name sort
         * in onPostExecute.
         */
        int sortMode = 0;
        /**
         * These task-local lists shadow the fragment's fields, so the background thread never
         * touches the lists the adapter is reading.
         */
        ArrayList<String> originalPaths, vaultPaths, imageKeys, imageRotations, folderNames, folderPaths, folderSamplePaths, folderKeys, folderRotations;

        @Override
        protected String doInBackground(String... voids) {

            // Mode 0 keeps this cursor; modes 1 to 3 close it and replace it. The mode was read on
            // the UI thread in onPreExecute.
            Cursor cursor = database.getVaultImagesByIdDesc();
            if (sortMode >= 1 && sortMode <= 3) {
                cursor.close();
            }

            if (sortMode == 1) {
                cursor = database.getVaultImages();
            }
            if (sortMode == 2) {
                cursor = database.getVaultImagesByPathDesc();
            }
            if (sortMode == 3) {
                cursor = database.getVaultImagesByPathAsc();
            }

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {

                        // Column 3 holds the password the row was saved under, column 1 the
                        // original path, column 2 the vault path, column 4 the Base64 key and
                        // column 6 the rotation.
                        if (cursor.getString(3).equals(vaultPassword)) {

                            String originalPath = cursor.getString(1);
                            String vaultPath = cursor.getString(2);

                            // The vault path keeps the original extension, while the data files
                            // are stored without it: ".../vault/IMG_1.jpg" gives the image file
                            // ".../vault/IMG_1" and the thumbnail ".../vault/IMG_1_thumb", the
                            // same names SaveImageTask writes.
                            String encryptedImagePath = vaultPath.substring(0, vaultPath.lastIndexOf("."));
                            String encryptedThumbDataPath = encryptedImagePath + "_thumb";

                            // Only list entries whose encrypted image and thumbnail are still on disk
                            File encryptedImageFile = new File(encryptedImagePath);
                            File encryptedThumbDataFile = new File(encryptedThumbDataPath);
                            if (encryptedImageFile.exists() && encryptedThumbDataFile.exists()) {
                                originalPaths.add(originalPath);
                                vaultPaths.add(vaultPath);
                                imageKeys.add(cursor.getString(4));
                                imageRotations.add(cursor.getString(6));
                            }
                        }

                    } while (cursor.moveToNext());
                }
                cursor.close();
            }

            // Rebuilt from empty on every load, so folders from a previous run do not carry over.
            folderNames = new ArrayList<String>();
            folderPaths = new ArrayList<String>();
            folderSamplePaths = new ArrayList<String>();
            folderKeys = new ArrayList<String>();
            folderRotations = new ArrayList<String>();

            // One entry per folder, using its first image as the sample
            for (int i = 0; i < originalPaths.size(); i++) {
                String filePath = originalPaths.get(i);
                // For example, "/sdcard/DCIM/Camera/a.jpg" gives the folder path
                // "/sdcard/DCIM/Camera" and the name "Camera".
                String folderPath = filePath.substring(0, filePath.lastIndexOf("/"));
                String folderName = folderPath.substring(folderPath.lastIndexOf("/") + 1);

                // The first image met for a folder supplies its sample, encryption key and
                // rotation, so the cursor order chosen by sortMode decides which image represents
                // the folder.
                if (!folderPaths.contains(folderPath)) {

                    // The sample path joins the vault directory with the original file name, for
                    // example ".../vault/a.jpg"; the adapter later strips its extension and
                    // appends "_thumb" to reach the encrypted thumbnail.
                    String vaultDirectory = vaultPaths.get(i).substring(0, vaultPaths.get(i).lastIndexOf("/"));
                    String imageName = filePath.substring(filePath.lastIndexOf("/") + 1);

                    folderNames.add(folderName);
                    folderPaths.add(folderPath);
                    folderSamplePaths.add(vaultDirectory + "/" + imageName);
                    folderKeys.add(imageKeys.get(i));
                    folderRotations.add(imageRotations.get(i));
                }
            }

            // The result is unused; the task's lists carry the output to onPostExecute.
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work, so fresh image lists and the
            // preference read are ready for it.
            progressBar.setVisibility(View.VISIBLE);
            originalPaths = new ArrayList<>();
            vaultPaths = new ArrayList<>();
            imageKeys = new ArrayList<>();
            imageRotations = new ArrayList<>();
            sortMode = VaultUtils.readIntPref(requireActivity(), "pref_folder_sort_by_vault", 0);
        }

        @Override
        protected void onPostExecute(String result) {
            // A screen left while the load ran shows nothing.
            if (!isAdded()) {
                return;
            }
            // Swaps in the task's lists by reference on the UI thread, then the adapter is
            // refreshed below.
            VaultFolderFragment.this.originalPaths = originalPaths;
            VaultFolderFragment.this.vaultPaths = vaultPaths;
            VaultFolderFragment.this.imageKeys = imageKeys;
            VaultFolderFragment.this.imageRotations = imageRotations;
            VaultFolderFragment.this.folderNames = folderNames;
            VaultFolderFragment.this.folderPaths = folderPaths;
            VaultFolderFragment.this.folderSamplePaths = folderSamplePaths;
            VaultFolderFragment.this.folderKeys = folderKeys;
            VaultFolderFragment.this.folderRotations = folderRotations;

            if (sortMode == 2 || sortMode == 3) {
                // sortFolders works on the fragment's fields, so it has to run after the swap
                // above.
                sortFolders(sortMode);
            }

            // Copied after sorting, so search results keep the sorted order, and copied rather
            // than shared so the all* lists are never replaced when filterFolders rebuilds the
            // folder* lists.
            allFolderNames = new ArrayList<String>(VaultFolderFragment.this.folderNames);
            allFolderPaths = new ArrayList<String>(VaultFolderFragment.this.folderPaths);
            allSamplePaths = new ArrayList<String>(VaultFolderFragment.this.folderSamplePaths);
            allKeys = new ArrayList<String>(VaultFolderFragment.this.folderKeys);
            allRotations = new ArrayList<String>(VaultFolderFragment.this.folderRotations);

            // Emptiness is judged by the images that passed the password and file checks, not by
            // the folders; the adapter is detached and the empty-vault message is shown.
            if (vaultPaths.size() == 0) {
                gridView.setAdapter(null);
                noImagesText.setText(getString(R.string.no_images_found_in_vault));
                noImagesIcon.setImageResource(R.drawable.icn_vault);
                noImagesLayout.setVisibility(View.VISIBLE);
            } else {
                noImagesLayout.setVisibility(View.GONE);
                // The adapter is attached on the first non-empty load and only notified on later
                // loads.
                if (gridView.getAdapter() == null) {
                    gridView.setAdapter(folderAdapter);
                } else {
                    folderAdapter.notifyDataSetChanged();
                }
            }
            collapseSearch();
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Counts and binds from the filtered folder* lists; getItem and getItemId return placeholders
     * because clicks use the position directly.
     */
    private final BaseAdapter folderAdapter = new BaseAdapter() {

        public int getCount() {
            return folderNames.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(requireActivity()).inflate(R.layout.fragment_home_list_items_folders, parent, false);
                holder.checkBox = convertView.findViewById(R.id.checkBox1);
                holder.thumbnail = convertView.findViewById(R.id.imageView1);
                holder.pathText = convertView.findViewById(R.id.textViewPaths);
                holder.nameText = convertView.findViewById(R.id.textView1);
                holder.countText = convertView.findViewById(R.id.textViewcount);
                holder.overlay = convertView.findViewById(R.id.ImageView01);

                // Tints the overlay icon white once when the cell view is first inflated; recycled
                // views keep the tint.
                holder.overlay.setColorFilter(ContextCompat.getColor(requireActivity(), R.color.colorWhite));

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            android.view.ViewGroup.LayoutParams params = convertView.getLayoutParams();
            // Reapplied on every bind, so a recycled cell takes the current columnWidth after the
            // column count changes.
            params.width = columnWidth;
            params.height = columnWidth;
            convertView.setLayoutParams(params);

            // The checkbox in the shared cell layout is always hidden on this screen.
            holder.checkBox.setVisibility(View.GONE);

            try {
                holder.pathText.setText(folderPaths.get(position));
                holder.nameText.setText(folderNames.get(position));
                holder.countText.setText(countImagesIn(folderPaths.get(position)));

                String path = folderSamplePaths.get(position);
                // Derives the thumbnail file the same way LoadFoldersTask checked it: extension
                // removed, "_thumb" appended.
                String thumbDataPath = path.substring(0, path.lastIndexOf(".")) + "_thumb";

                // The folder's encryption key is Base64-decoded and passed to decrypt as its
                // first argument, with the _thumb file's bytes as the second.
                byte[] key = Base64.decode(folderKeys.get(position), Base64.DEFAULT);

                File thumbDataFile = new File(thumbDataPath);
                try {

                    byte[] encryptedThumbData = Files.toByteArray(thumbDataFile);
                    byte[] decencThumbData = VaultUtils.decrypt(key, encryptedThumbData);

                    Bitmap thumbnail = BitmapFactory.decodeByteArray(decencThumbData, 0, decencThumbData.length);

                    // The rotation is stored as text in degrees; "0" keeps the decoded bitmap, and
                    // any other value rotates a copy through a Matrix before it is shown.
                    if (Integer.parseInt(folderRotations.get(position)) != 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(Integer.parseInt(folderRotations.get(position)));
                        thumbnail = Bitmap.createBitmap(thumbnail, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(), matrix, true);
                    }
                    holder.thumbnail.setImageBitmap(thumbnail);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!selectedFolder.equals("")) {
                    // For example, a selectedFolder of "/storage/card/x" gives the prefix
                    // "/storage/card", and every folder path containing it shows the overlay.
                    if (folderPaths.get(position).contains(selectedFolder.subSequence(0, selectedFolder.lastIndexOf("/")))) {
                        holder.overlay.setVisibility(View.VISIBLE);
                    } else {
                        holder.overlay.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

        // Caches the cell's child views in its tag, so recycled cells skip findViewById.
        class ViewHolder {
            ImageView checkBox;
            ImageView thumbnail;
            TextView pathText;
            TextView nameText;
            TextView countText;
            ImageView overlay;
        }
    };

    /**
     * Sorts folder names in natural String order (upper case before lower case), reversed for mode
     * 3, then moves each folder's path, sample, key and rotation into the same order. Each sorted
     * name takes the first remaining index with that name, and removing it sends duplicates to
     * distinct entries: names [b, a, b] with paths [P1, P2, P3] become [a, b, b] with [P2, P1,
     * P3]. The working lists end empty and are replaced at the end.
     */
    private void sortFolders(int sortByFolder) {
        List<String> tempList = new ArrayList<>(folderNames);
        List<String> tempPaths = new ArrayList<>();
        List<String> tempSamples = new ArrayList<>();
        List<String> tempKeys = new ArrayList<>();
        List<String> tempRotations = new ArrayList<>();

        Collections.sort(tempList);

        if (sortByFolder == 3) {
            Collections.reverse(tempList);
        }

        for (int i = 0; i < tempList.size(); i++) {
            String folder = tempList.get(i);

            int index = folderNames.indexOf(folder);

            tempPaths.add(folderPaths.get(index));
            tempSamples.add(folderSamplePaths.get(index));
            tempKeys.add(folderKeys.get(index));
            tempRotations.add(folderRotations.get(index));

            // Remove the match so folders sharing a name map to distinct entries
            folderNames.remove(index);
            folderPaths.remove(index);
            folderSamplePaths.remove(index);
            folderKeys.remove(index);
            folderRotations.remove(index);
        }

        folderNames = new ArrayList<>(tempList);
        folderPaths = new ArrayList<>(tempPaths);
        folderSamplePaths = new ArrayList<>(tempSamples);
        folderKeys = new ArrayList<>(tempKeys);
        folderRotations = new ArrayList<>(tempRotations);
    }

    /**
     * Shows a modal progress dialog that cannot be cancelled while it encrypts the captured photo
     * into the vault.
     */
    private class SaveImageTask extends AsyncTask<Void, String, String> {

        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(requireActivity());
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        private void showSavedToast() {
            VaultUtils.showToast(requireActivity(), getString(R.string.strImageSaved));
        }

        private void showErrorToast() {
            VaultUtils.showToast(requireActivity(), getString(R.string.something_happened));
        }

        @Override
        protected String doInBackground(Void... voids) {

            boolean result = true;

            String vaultPath = VaultUtils.getInternalVaultPath();
            String encryptedFileName = capturedFile.getName();

            // The recorded vault path keeps the original extension, which LoadFoldersTask strips
            // to find the data files written below.
            File encryptedImageFile = new File(vaultPath + "/" + encryptedFileName);

            byte[] key = VaultUtils.getEncryptionKey();

            // The key is stored Base64-encoded with the database row, so the adapter can decode it
            // and decrypt the thumbnail.
            String keyData = Base64.encodeToString(key, Base64.DEFAULT);
            String rotationDegree = "";

            byte[] thumbData = VaultUtils.compressImage(capturedFile.getPath());
            try {
                // The EXIF orientation is stored as the row's rotation and applied to the
                // thumbnail when the grid shows it.
                rotationDegree = VaultUtils.getExifOrientation(capturedFile.getPath());

                byte[] encryptedImage = VaultUtils.encrypt(key, Files.toByteArray(capturedFile));
                byte[] encryptedThumb = VaultUtils.encrypt(key, thumbData);

                // For example, "IMG_1.jpg" is written as "IMG_1" for the image and "IMG_1_thumb"
                // for the thumbnail.
                encryptedFileName = encryptedFileName.substring(0, encryptedFileName.lastIndexOf("."));
                String encryptedThumbDataPath = encryptedFileName + "_thumb";

                VaultUtils.writeFile(new File(vaultPath + "/" + encryptedThumbDataPath), encryptedThumb);
                VaultUtils.writeFile(new File(vaultPath + "/" + encryptedFileName), encryptedImage);

                // The plain photo is deleted only after both encrypted files were written, since
                // any exception before this jumps to the catch.
                boolean deleted = capturedFile.delete();
                Log.d("DELETED", String.valueOf(deleted));

            } catch (Exception e) {
                e.printStackTrace();
                result = false;
            }

            if (result) {
                // A database row is added only when encryption and writing succeeded, with an
                // empty string in the fifth field.
                database.addVaultImage(capturedFile.toString(), encryptedImageFile.toString(), vaultPassword, keyData, "", rotationDegree);
                VaultUtils.scanFileAndDelete(requireActivity().getContentResolver(), requireActivity(), capturedFile.toString(), false);
                // doInBackground runs off the UI thread, so the toasts are posted to it.
                requireActivity().runOnUiThread(this::showSavedToast);
            } else {
                requireActivity().runOnUiThread(this::showErrorToast);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute("");
            // Dismisses the dialog once the work ends; the grid shows the new image on the next
            // load.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the capture target across recreation, since the camera app may run while this
        // fragment is destroyed.
        if (capturedFile != null) {
            outState.putString("capturedFile", capturedFile.getPath());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled captures and other request codes are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == cameraRequestCode) {
            try {
                // capturedFile is set by startCameraCapture, or from the saved state; if it is null
                // here the exception is caught and the failure toast shows.
                Uri capturedImageURI = FileProvider.getUriForFile(requireActivity(), "com.tools.devimagevault.provider", capturedFile);
                requireActivity().getContentResolver().notifyChange(capturedImageURI, null);

                // Saves only when the camera actually wrote the file.
                if (capturedFile.exists()) {
                    new SaveImageTask().execute();
                }
            } catch (Exception e) {
                VaultUtils.showToast(requireActivity(), getString(R.string.strFailedToLoadImage));
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        // Clears items already in the menu before inflating this screen's items.
        menu.clear();
        inflater.inflate(R.menu.menu_column_count_vault, menu);
        super.onCreateOptionsMenu(menu, inflater);

        reduceColumnItem = menu.findItem(R.id.actionReduceColumnCountV);
        increaseColumnItem = menu.findItem(R.id.actionIncreaseColumnCountV);

        MenuItem cameraItem = menu.findItem(R.id.actionCamera);
        cameraItem.setVisible(true);

        int columnCount = VaultUtils.readIntPref(requireActivity(), "pref_folder_column_count", 3);

        // Each column button is hidden at its end of the range 1 to 20.
        if (columnCount == 1)
            reduceColumnItem.setVisible(false);

        if (columnCount == 20)
            increaseColumnItem.setVisible(false);

        MenuItem searchItem = menu.findItem(R.id.actionSearch);
        searchView = (SearchView) searchItem.getActionView();

        if (null != searchView) {
            // Every text change refilters the grid; returning false on submit leaves submission to
            // the search view's own handling.
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(final String query) {
                    filterFolders(query);
                    return true;
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        final int id = item.getItemId();
        if (id == R.id.actionIncreaseColumnCountV) {
            // Adds one column and saves it. Reaching 20 hides the increase item, and reaching 2
            // shows the reduce item again, since it was hidden at 1.
            int columnCount = VaultUtils.readIntPref(requireActivity(), "pref_folder_column_count", 3) + 1;
            VaultUtils.writeIntPref(requireActivity(), "pref_folder_column_count", columnCount);

            updateColumnWidth();

            if (columnCount == 20) {
                increaseColumnItem.setVisible(false);
            }
            if (columnCount == 2) {
                reduceColumnItem.setVisible(true);
            }
            return true;
        }
        if (id == R.id.actionReduceColumnCountV) {
            // Removes one column and saves it. Reaching 1 hides the reduce item, and reaching 19
            // shows the increase item again, since it was hidden at 20.
            int columnCount = VaultUtils.readIntPref(requireActivity(), "pref_folder_column_count", 3) - 1;
            VaultUtils.writeIntPref(requireActivity(), "pref_folder_column_count", columnCount);

            updateColumnWidth();

            if (columnCount == 1) {
                reduceColumnItem.setVisible(false);
            }
            if (columnCount == 19) {
                increaseColumnItem.setVisible(true);
            }
            return true;
        }
        if (id == R.id.actionCamera) {
            checkCameraAndCapture();
            return true;
        }
        // Each sort item stores a mode from 0 to 3 that LoadFoldersTask reads on its next run;
        // unknown ids return without a reload.
        if (id == R.id.sortActionDateNF) {
            VaultUtils.writeIntPref(requireActivity(), "pref_folder_sort_by_vault", 0);
        } else if (id == R.id.sortActionDateOF) {
            VaultUtils.writeIntPref(requireActivity(), "pref_folder_sort_by_vault", 1);
        } else if (id == R.id.sortActionNameNF) {
            VaultUtils.writeIntPref(requireActivity(), "pref_folder_sort_by_vault", 2);
        } else if (id == R.id.sortActionNameOF) {
            VaultUtils.writeIntPref(requireActivity(), "pref_folder_sort_by_vault", 3);
        } else {
            return true;
        }
        // Reload the folder list with the new sort order
        onResume();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Without a container there is nowhere to attach the view, so no view is created.
        if (container == null) {
            return null;
        }
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        setHasOptionsMenu(true);
        // A capture still open in the camera app when the process was killed comes back here.
        if (savedInstanceState != null && savedInstanceState.getString("capturedFile") != null) {
            capturedFile = new File(savedInstanceState.getString("capturedFile"));
        }

        database = new ImageVaultDatabase(requireActivity());

        selectedFolder = VaultUtils.getSdCardRoot(requireActivity());
        vaultPassword = VaultUtils.readStringPrefOrDefault(requireActivity(), "pref_login_pass", "");

        gridView = (GridView) view.findViewById(R.id.gridView1);
        progressBar = view.findViewById(R.id.progressBar1);
        noImagesLayout = view.findViewById(R.id.layNoImagesFound);
        noImagesIcon = view.findViewById(R.id.imageViewNoImagesFound);
        noImagesText = view.findViewById(R.id.textViewNoImagesFound);

        // Needs gridView assigned just above.
        updateColumnWidth();

        gridView.setOnItemClickListener((parent, view1, position, id) -> openFolder(parent, view1, position, id));

        adView = view.findViewById(R.id.adView);

        // A non-empty purchase preference counts as pro; the banner loads only when the device is
        // online and the user is not pro.
        final boolean isProUser = !VaultUtils.readStringPref(requireActivity(), "pref_pro_app_purchased", "").equals("");
        final boolean isConnected = VaultUtils.isNetworkConnected(requireActivity());

        if (isConnected && !isProUser) {
            loadAdBanner();
        }
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Matches the request code used in checkCameraAndCapture; a denial or an empty result
        // shows the permission toast.
        if (requestCode == 112) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCameraCapture();
            } else {
                String message = getResources().getString(R.string.need_camera_permission);
                VaultUtils.showToast(requireActivity(), message);
            }
        }
    }

    @Override
    public void onResume() {
        // Reloads on every resume, so folders refresh after returning from a folder screen or the
        // camera, and after a sort change calls this method.
        new LoadFoldersTask().execute();
        super.onResume();

        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onPause() {
        // Pauses the banner before the fragment pauses, and resume above restarts it.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Releases the banner when the fragment is destroyed.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }
}
