/*
 * Shows the vault images of one folder as a grid, and lets the user search them, restore a
 * selection to its original place, or add a new camera photo to the vault. onResume starts
 * LoadImagesTask, which reads rows from ImageVaultDatabase and keeps those matching the login pass
 * and this folder whose encrypted files exist. It hands the unfiltered lists to the activity, and
 * filterImages copies the matches into the public static lists that the adapter, the selection
 * listener and UnhideImagesTask read. StorageInitTask, started in onCreate when a tree URI is
 * saved, fills the static document-tree handles that the restore and capture tasks check. A
 * capture goes through a permission request, the camera app and SaveCapturedImageTask, which
 * encrypts the photo and adds a database row.
 */
package com.tools.devimagevault.fragments;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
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
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.tools.devimagevault.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.ece.owngallery.ui.helpercomponent.ApplicationOwnGallery;

import base.BaseActivity;
import app.vault.ImageVaultDatabase;
import app.vault.VaultUtils;
import com.google.common.io.Files;
import androidx.documentfile.provider.DocumentFile;

public class Fragment_Vault_Images extends BaseActivity {
	private GridView gv;
	/**
	 * The five public static lists hold the images currently shown, after search filtering, and
	 * stay aligned so one index means one image in each. filterImages replaces them,
	 * UnhideImagesTask removes from them and onDestroy resets them. Being static, they outlive
	 * this instance, and a grid click hands on only a position into them.
	 */
	public static ArrayList<String> fullPaths = new ArrayList<>();
	public static ArrayList<String> displayPaths = new ArrayList<>();
	public static ArrayList<String> encryptionKeys = new ArrayList<>();
	public static ArrayList<String> sourceUriTrees = new ArrayList<>();
	public static ArrayList<String> rotations = new ArrayList<>();
	/**
	 * Unfiltered result of the last LoadImagesTask, aligned by index like the static lists. Only
	 * its onPostExecute replaces them, and filterImages rebuilds the shown lists from them.
	 */
	private ArrayList<String> fullPathList = new ArrayList<>();
	private ArrayList<String> displayPathList = new ArrayList<>();
	private ArrayList<String> encryptionKeyList = new ArrayList<>();
	private ArrayList<String> sourceUriTreeList = new ArrayList<>();
	private ArrayList<String> rotationList = new ArrayList<>();
	private ImageVaultDatabase db;
	/**
	 * Internal vault directory. StorageInitTask compares folders against it, and UnhideImagesTask
	 * reads encrypted files from it when restoring into primary external storage.
	 */
	private String encryptedDirectory = "";
	/**
	 * External vault root. Captures are stored here when a document tree applies, and restores to
	 * other locations read their encrypted files from here.
	 */
	private String sdCardRoot = "";
	/**
	 * Selection made in the action mode, one entry per checked cell in check order, in five lists
	 * aligned like the shown ones. Ending the action mode clears all five.
	 */
	private ArrayList<String> selectedFullPaths = new ArrayList<>();
	private ArrayList<String> selectedDisplayPaths = new ArrayList<>();
	private ArrayList<String> selectedEncryptionKeys = new ArrayList<>();
	private ArrayList<String> selectedSourceUriTrees = new ArrayList<>();
	private ArrayList<String> selectedRotations = new ArrayList<>();
	private ActionMode mActionMode;
	/**
	 * Filled by StorageInitTask. storageRoot is the tree folder that restores are written into, or
	 * null when none applies. storageFolder is the vault folder found in the tree, where restored
	 * encrypted files are deleted. A non-null storageRoot switches restore and capture to the
	 * document-tree path.
	 */
	static DocumentFile storageRoot = null;
	static DocumentFile storageFolder = null;
	/**
	 * Folder given by the PATH extra. LoadImagesTask lists only rows whose full path has this
	 * folder as its parent, and captures are recorded under it.
	 */
	private String folderPath = "";
	private ProgressBar progressBar;
	/**
	 * File the camera app writes a capture into. It is saved in onSaveInstanceState so that a
	 * result arriving after process death can still find it.
	 */
	private File tempImage;
	/**
	 * Last submitted search. It starts empty, and an empty query matches every name because every
	 * string contains "".
	 */
	private String searchQuery = "";
	private MenuItem reduceColumnMenuItem, increaseColumnMenuItem;
	/**
	 * Login pass read from prefs. Rows whose pass column differs from it are never listed.
	 */
	private String passKey = "";
	/**
	 * Side of each square cell in pixels, recomputed by setGridViewColumnCount and applied to
	 * every view in getView.
	 */
	private int maxSize = 100;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_column_count_vault, menu);

		reduceColumnMenuItem = menu.findItem(R.id.actionReduceColumnCountV);
		increaseColumnMenuItem = menu.findItem(R.id.actionIncreaseColumnCountV);
		// The column count defaults to 3 and is kept between 1 and 20 by hiding the button that
		// would cross a bound; onOptionsItemSelected keeps the same bounds.
		int column_count = VaultUtils.readIntPref(this, "pref_files_column_count", 3);
		if(column_count == 1)
			reduceColumnMenuItem.setVisible(false);
		if(column_count == 20)
			increaseColumnMenuItem.setVisible(false);

		// perform set on query text listener event
		SearchView searchView = (SearchView) menu.findItem(R.id.actionSearch).getActionView();

		// Filtering happens only on submit. onQueryTextChange returns false, so typing or clearing
		// the box does not refilter the grid.
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				searchQuery = query;
				filterImages(searchQuery);
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}
		});

		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A capture still open in the camera app when the process was killed comes back here.
		if (savedInstanceState != null && savedInstanceState.getString("tempImage") != null)
			tempImage = new File(savedInstanceState.getString("tempImage"));
		// The theme must be set before setContentView so that the inflated layout uses it.
		setApplicationTheme();
		setContentView(R.layout.fragment_home_images);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		db = new ImageVaultDatabase(this);
		encryptedDirectory = VaultUtils.getInternalVaultPath();
		sdCardRoot = VaultUtils.getSdCardRoot(this);
		gv = (GridView) findViewById(R.id.gridView1);
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);

		// This needs gv, so it runs after findViewById. It sets maxSize before the adapter first
		// lays out cells.
		setGridViewColumnCount();

		// In multiple-modal mode a long press starts the contextual action bar run by
		// MultiChoiceListener.
		gv.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
		gv.setMultiChoiceModeListener(new MultiChoiceListener());

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			folderPath = extras.getString("PATH");
			// The title is the last path segment, so "/storage/emulated/0/Pictures" shows
			// "Pictures". Without extras folderPath stays "" and the title keeps its default.
			setTitle(folderPath != null ? folderPath.subSequence(folderPath.lastIndexOf("/") + 1, folderPath.length()) : getString(R.string.vault));
		}

		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Only the position is passed, an index into the static shown lists as they stand
				// after filtering.
				Intent intent = new Intent(Fragment_Vault_Images.this, Fragment_Vault_Images_Single.class);
				intent.putExtra("POSITION", position);
				startActivity(intent);
			}
		});

		// The pass is read here, before onResume starts the first LoadImagesTask that compares
		// against it.
		passKey = VaultUtils.readStringPrefOrDefault(this, "pref_login_pass", "");
		// The document-tree handles are resolved only when a tree URI was saved under pref_uri;
		// otherwise both stay null and restore and capture use plain files.
		if(!VaultUtils.readStringPrefOrDefault(this, "pref_uri", "").equals("")) {
			new StorageInitTask().execute();
		}

		adView = (AdView) findViewById(R.id.adView);
		// The banner loads only when a network is up and the pro-purchase pref is empty.
		if (VaultUtils.isNetworkConnected(this) && VaultUtils.readStringPref(this, "pref_pro_app_purchased", "").equals("")) {
			loadBannerAd();
		}
	}

	private DocumentFile getStorageRootFile() {
		// Wraps the tree URI saved under pref_uri. Its only caller runs only when that pref is
		// non-empty.
		return DocumentFile.fromTreeUri(this, Uri.parse(VaultUtils.readStringPrefOrDefault(this, "pref_uri", "")));
	}

	/**
	 * Resolves the document-tree handles on a background thread while a please-wait dialog is
	 * shown.
	 */
	private class StorageInitTask extends AsyncTask<String, String, String> {
		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(Fragment_Vault_Images.this, "", getString(R.string.please_wait));
			// The handles are static, so they are reset first to drop any left from another
			// instance.
			storageRoot = null;
			storageFolder = null;
		}

		@Override
		protected String doInBackground(String... strings) {
			DocumentFile rootFile = getStorageRootFile();
			Log.d("FOLDER PATH", folderPath);
			// If sdCardRoot is some root R followed by the separator and externalFolderName, a
			// folder equal to R uses the tree root itself. A folder outside the internal vault's
			// parent directory is looked up in the tree. Folders inside it leave storageRoot null.
			if(sdCardRoot.replace(VaultUtils.pathSeparator + VaultUtils.externalFolderName, "").equals(folderPath)) {
				storageRoot = rootFile;
			} else if(!folderPath.contains(encryptedDirectory.replace(VaultUtils.pathSeparator + VaultUtils.internalFolderName, ""))) {
				storageRoot = VaultUtils.findDocumentFile((Context)(Fragment_Vault_Images.this), folderPath, rootFile);
			}
			// The vault folder is looked up in the tree root whatever the branch above chose; it
			// is null when the tree has no such folder.
			storageFolder = rootFile.findFile(VaultUtils.externalFolderName);
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			progressDialog.dismiss();
		}
	}

	private class LoadImagesTask extends AsyncTask<String, String, String> {
		/**
		 * Read in onPreExecute on the UI thread, before the background query starts.
		 */
		int sortMode = 0;
		// The background fills the task's own lists. onPostExecute hands them to the screen on
		// the UI thread, where the adapter and the search read them.
		ArrayList<String> fullPathList = new ArrayList<>(), displayPathList = new ArrayList<>(), encryptionKeyList = new ArrayList<>(), sourceUriTreeList = new ArrayList<>(), rotationList = new ArrayList<>();
		@Override
		protected void onPreExecute() {
			sortMode = VaultUtils.readIntPref(Fragment_Vault_Images.this, "pref_folder_sort_by_vault", 0);
			progressBar.setVisibility(View.VISIBLE);
		}
		@Override
		protected String doInBackground(String... params) {
			// sortMode 1 uses getVaultImages, 2 uses path ascending (A to Z) and 3 uses path
			// descending. A value of 0, or any other value, keeps getVaultImagesByIdDesc.
			Cursor c = db.getVaultImagesByIdDesc();
			// The by-id cursor is opened in every case, and it is closed here only when another
			// query replaces it.
			if(sortMode >= 1 && sortMode <= 3)
				c.close();
			if(sortMode == 1)
				c = db.getVaultImages();

			if(sortMode == 2)
				c = db.getVaultImagesByPathAsc();

			if(sortMode == 3)
				c = db.getVaultImagesByPathDesc();

			if(c != null) {
				if(c.moveToFirst()) {
					do {
						// Column 3 holds the pass, 1 the full path, 2 the display path, 4 the
						// Base64 key, 5 the source tree and 6 the rotation.
						if (c.getString(3).equals(passKey)) {
							String fullPath = c.getString(1);
							String displayPath = c.getString(2);
							// The parent is everything before the last slash, so "/a/b/IMG_1.jpg"
							// gives "/a/b", compared exactly with folderPath.
							String parentPath = fullPath.substring(0, fullPath.lastIndexOf("/"));
							if(folderPath.equals(parentPath)) {
								// A display path "/v/IMG_1.jpg" needs both "/v/IMG_1" and
								// "/v/IMG_1_thumb" to exist. Rows missing either file are skipped
								// here but stay in the database.
								String originalFilename = displayPath.substring(0, displayPath.lastIndexOf("."));
								String originalThumbFilename = originalFilename + "_thumb";
								File originalFile = new File(originalFilename);
								File originalThumbFile = new File(originalThumbFilename);
								if(originalFile.exists() && originalThumbFile.exists()) {
									// The five lists grow together so that one index points to the
									// same image in each. They keep the unfiltered load that
									// filterImages builds the shown lists from.
									fullPathList.add(fullPath);
									displayPathList.add(displayPath);
									encryptionKeyList.add(c.getString(4));
									sourceUriTreeList.add(c.getString(5));
									rotationList.add(c.getString(6));
								}
							}
						}
					} while (c.moveToNext());
				}
				c.close();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String file_url) {
			// The task's lists are handed over as they are, not copied, on the UI thread after the
			// background loop has finished.
			Fragment_Vault_Images.this.fullPathList = fullPathList;
			Fragment_Vault_Images.this.displayPathList = displayPathList;
			Fragment_Vault_Images.this.encryptionKeyList = encryptionKeyList;
			Fragment_Vault_Images.this.sourceUriTreeList = sourceUriTreeList;
			Fragment_Vault_Images.this.rotationList = rotationList;
			// The adapter is attached on the first load only; later loads refresh the grid through
			// notifyDataSetChanged in filterImages.
			if(gv.getAdapter() == null) {
				gv.setAdapter(imageAdapter);
			}
			// The shown lists are built from the reload here; an empty query keeps every image,
			// and an active search is applied again.
			filterImages(searchQuery);
			progressBar.setVisibility(View.GONE);
			// A folder with no images at all, not one whose search matches none, shows a toast
			// and closes the screen.
			if(displayPathList.size() == 0) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						VaultUtils.showToast(Fragment_Vault_Images.this, getString(R.string.no_images_found_in) + " " + folderPath.subSequence(folderPath.lastIndexOf("/") + 1, folderPath.length()));
						onBackPressed();
					}
				});
			}
		}
	}

	/**
	 * Reads only the static shown lists. getItem returns null and getItemId returns 0, so anything
	 * needing an image goes by position.
	 */
	private BaseAdapter imageAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return displayPaths.size();
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			ViewHolder holder;
			// New cells are inflated once and keep their child views in a ViewHolder tag; recycled
			// cells reuse it.
			if (view == null) {
				holder = new ViewHolder();
				view = LayoutInflater.from(Fragment_Vault_Images.this).inflate(R.layout.fragment_home_images_list_items_images, viewGroup, false);
				holder.thumbnail = (ImageView) view.findViewById(R.id.imageView2);
				holder.checkBox = (ImageView) view.findViewById(R.id.checkBox1);
				holder.imageView = (ImageView) view.findViewById(R.id.imageView1);
				holder.pathText = (TextView) view.findViewById(R.id.textViewPaths);
				holder.nameText = (TextView) view.findViewById(R.id.textView1);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			// Every cell is forced to a maxSize square, whatever size the layout file gives it.
			ViewGroup.LayoutParams params = view.getLayoutParams();
			params.width = maxSize;
			params.height = maxSize;
			view.setLayoutParams(params);
			try {
				// A cell shows the selection overlay when its display path is among the selected
				// ones, so the overlay follows the path rather than the position.
				if (selectedDisplayPaths.contains(displayPaths.get(i))) {
					holder.thumbnail.setVisibility(View.VISIBLE);
					holder.checkBox.setVisibility(View.VISIBLE);
				} else {
					holder.thumbnail.setVisibility(View.GONE);
					holder.checkBox.setVisibility(View.GONE);
				}

				String fName = displayPaths.get(i);
				// The name is the part after the last slash, while the path text shows the whole
				// display path.
				String fNames = fName.substring(fName.lastIndexOf("/") + 1);
				holder.nameText.setText(fNames);

				holder.pathText.setText(displayPaths.get(i));

				String fileName = displayPaths.get(i);
				// The thumbnail path is built as in LoadImagesTask: "/v/IMG_1.jpg" becomes
				// "/v/IMG_1_thumb". It is read and decrypted on the UI thread each time a cell is
				// bound, with no cache.
				fileName = fileName.substring(0, fileName.lastIndexOf("."))+"_thumb";

				// Each image has its own key, stored as Base64 in the database row.
				byte[] key = Base64.decode(encryptionKeys.get(i), Base64.DEFAULT);
				try {
					File originalFile = new File(fileName);
					byte[] decryptedData = VaultUtils.decrypt(key, Files.toByteArray(originalFile));

					Bitmap b = BitmapFactory.decodeByteArray(decryptedData, 0, decryptedData.length);
					// The rotation string is parsed as degrees, and "0" skips the rotation. Any
					// failure in this block is caught below, and a recycled cell then keeps
					// whatever bitmap it showed before.
					if(Integer.parseInt(rotations.get(i)) != 0) {
						Matrix matrix = new Matrix();
						matrix.postRotate(Integer.parseInt(rotations.get(i)));
						// Rotating by 90 or 270 through the matrix gives a new bitmap with width
						// and height swapped.
						b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
					}
					holder.imageView.setImageBitmap(b);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return view;
		}

		class ViewHolder {
			ImageView thumbnail, checkBox;
			ImageView imageView;
			TextView pathText;
			TextView nameText;
		}
	};

	private class MultiChoiceListener implements AbsListView.MultiChoiceModeListener {

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
				case R.id.unhide:
					// The mode is kept so UnhideImagesTask can finish it in onPostExecute, which
					// ends the selection and refreshes the grid.
					mActionMode = mode;

					new UnhideImagesTask().execute();
					return true;
				default:
					return false;
			}
		}


		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Inflate the menu for the CAB
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.unhide, menu);
			mode.setTitle(getString(R.string.select_items));
			return true;
		}


		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clear the selection when the CAB is removed
			selectedDisplayPaths.clear();
			selectedFullPaths.clear();
			selectedEncryptionKeys.clear();
			selectedSourceUriTrees.clear();
			selectedRotations.clear();
			imageAdapter.notifyDataSetChanged();
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the framework the menu was not changed.
			return false;
		}

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
			// Track the selection and show the selected count in the CAB
			if(checked){
				selectedDisplayPaths.add(displayPaths.get(position));
				selectedFullPaths.add(fullPaths.get(position));
				selectedEncryptionKeys.add(encryptionKeys.get(position));
				selectedSourceUriTrees.add(sourceUriTrees.get(position));
				selectedRotations.add(rotations.get(position));
			} else {
				// Unchecking removes by value, the first equal entry in each list, not by index.
				selectedDisplayPaths.remove(displayPaths.get(position));
				selectedFullPaths.remove(fullPaths.get(position));
				selectedEncryptionKeys.remove(encryptionKeys.get(position));
				selectedSourceUriTrees.remove(sourceUriTrees.get(position));
				selectedRotations.remove(rotations.get(position));
			}
			imageAdapter.notifyDataSetChanged();

			// The count comes from the grid's own checked state; at 0 the subtitle is set to null
			// and cleared.
			int selectCount = gv.getCheckedItemCount();
			String text = null;
			switch (selectCount) {
				case 0:
					break;
				case 1:
					text = "1 " + getString(R.string.item_selected);
					break;
				default:
					text = selectCount + " " + getString(R.string.items_selected);
			}
			mode.setSubtitle(text);
		}
	}

	private class UnhideImagesTask extends AsyncTask<Void, Integer, Void> {
		private ProgressDialog progDialog = null;
		@Override
		protected Void doInBackground(Void... params) {
			// Images are handled one at a time in selection order, with progress numbered from 1.
			for (int i = 0; i < selectedFullPaths.size(); i++) {
				publishProgress(i + 1);
				String fileName = selectedFullPaths.get(i);
				// The file name is the last segment of the original path, so
				// "/storage/emulated/0/Pictures/IMG_1.jpg" gives "IMG_1.jpg" and the encrypted
				// name "IMG_1".
				fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
				File displayPathFile = new File(selectedDisplayPaths.get(i));
				File destFile = new File(selectedFullPaths.get(i));

				// The original folder is recreated when it no longer exists, so the restored file
				// has somewhere to go.
				File parentFolder = destFile.getParentFile();
				if (parentFolder != null && !parentFolder.exists()) {
					boolean result = parentFolder.mkdirs();
					Log.d("PARENT", String.valueOf(result));
				}

				boolean destCreated = false, sourceCleared = false;
				// Originals under primary external storage are decrypted from the internal vault
				// and written as plain files. Other originals are decrypted from sdCardRoot and
				// written through the document tree when storageRoot is set, or as plain files
				// otherwise.
				if(selectedFullPaths.get(i).contains(Environment.getExternalStorageDirectory() + "")) {
					// An existing file at the original path is never overwritten. The flags stay
					// false, so this image also gets the generic failure toast below and stays in
					// the vault.
					if (!destFile.exists()) {
						byte[] key = Base64.decode(selectedEncryptionKeys.get(i), Base64.DEFAULT);

						try {
							String originalFile = encryptedDirectory + "/" + fileName.substring(0, fileName.lastIndexOf("."));
							byte[] decryptedData = VaultUtils.decrypt(key, Files.toByteArray(new File(originalFile)));

							VaultUtils.writeFile(destFile, decryptedData);

							File encFile = new File(encryptedDirectory + "/" + fileName.substring(0, fileName.lastIndexOf(".")));
							boolean deleteStatus = encFile.delete();
							Log.d("ENC FILE DELETE: ", String.valueOf(deleteStatus));

							encFile = new File(encryptedDirectory + "/" + fileName.substring(0, fileName.lastIndexOf(".")) + "_thumb");
							deleteStatus = encFile.delete();
							Log.d("ENC THUMB DELETE: ", String.valueOf(deleteStatus));
							// Both flags are set once the write and both delete calls have
							// returned; the deletions' results are only logged.
							destCreated = true;
							sourceCleared = true;
						} catch (Exception e) {
							e.printStackTrace();
						}
						Log.d("FINAL DELETE RESULT: ", String.valueOf(sourceCleared));
					} else {
						destCreated = false;
						sourceCleared = false;
						showToast(getString(R.string.file_name_already_exists));
					}
				} else {
					if(!destFile.exists()) {
						byte[] key = Base64.decode(selectedEncryptionKeys.get(i), Base64.DEFAULT);
						byte[] data = new byte[(int) displayPathFile.length()];
						try {
							File originalFile = new File(sdCardRoot + "/" + fileName.substring(0, fileName.lastIndexOf(".")));
							data = Files.toByteArray(originalFile);

							data = VaultUtils.decrypt(key, data);
						} catch (Exception ex) {
							ex.printStackTrace();
							// Not decrypted: nothing is written and the image stays in the vault.
							showToast(getString(R.string.something_happened));
							continue;
						}

						if (storageRoot != null) {
							ContentResolver contentResolver = getContentResolver();
							// The decrypted bytes are written into the tree folder under the
							// original file name, and the encrypted copies are deleted only when
							// that succeeded.
							destCreated = VaultUtils.writeImageFile(contentResolver, storageRoot, data, fileName);
							if (destCreated) {
								fileName = fileName.substring(0, fileName.lastIndexOf("."));
								boolean deleteStatus = false;
								DocumentFile encFile = storageFolder.findFile(fileName);
								if (encFile != null)
									deleteStatus = encFile.delete();
								Log.d("ENC FILE DELETE: ", String.valueOf(deleteStatus));

								encFile = storageFolder.findFile(fileName + "_thumb");
								if (encFile != null)
									deleteStatus = encFile.delete();
								Log.d("ENC THUMB DELETE: ", String.valueOf(deleteStatus));
								// sourceCleared ends up as the thumbnail's deletion result when a
								// thumbnail was found, and otherwise as the encrypted file's.
								sourceCleared = deleteStatus;
							}
						} else  {
							try {
								VaultUtils.writeFile(destFile, data);

								File encFile = new File(sdCardRoot + "/" + fileName.substring(0, fileName.lastIndexOf(".")));
								boolean deleteStatus = encFile.delete();
								Log.d("ENC FILE DELETE: ", String.valueOf(deleteStatus));

								encFile = new File(sdCardRoot + "/" + fileName.substring(0, fileName.lastIndexOf(".")) + "_thumb");
								deleteStatus = encFile.delete();
								Log.d("ENC THUMB DELETE: ", String.valueOf(deleteStatus));
								destCreated = true;
								sourceCleared = true;
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					} else {
						destCreated = false;
						sourceCleared = false;
						showToast(getString(R.string.file_name_already_exists));
					}
				}
				Log.d("SOURCE DELETED", sourceCleared + "");
				Log.d("DESTINATION CREATED", destCreated + "");
				// Only a full success removes the database row and the shown entry; otherwise the
				// image stays listed and in the vault.
				if (destCreated && sourceCleared) {
					VaultUtils.scanFileAndDelete(getContentResolver(), Fragment_Vault_Images.this, destFile.toString(), false);

					// The database row is keyed by the display path.
					db.deleteVaultImage(displayPathFile.toString());
					// The image's index in the static lists is found by its display path, and that
					// index is dropped from each list.
					int index = displayPaths.indexOf(selectedDisplayPaths.get(i));
					displayPaths.remove(index);
					fullPaths.remove(index);
					encryptionKeys.remove(index);
					sourceUriTrees.remove(index);
					rotations.remove(index);
				} else {
					showToast(getString(R.string.something_happened));
				}
			}
			// The grid is refreshed only when onPostExecute finishes the action mode, whose
			// onDestroyActionMode calls notifyDataSetChanged and also clears the rotations
			// selection left here.
			selectedDisplayPaths.clear();
			selectedFullPaths.clear();
			selectedEncryptionKeys.clear();
			selectedSourceUriTrees.clear();
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			progDialog.dismiss();
			mActionMode.finish();
			// When the restore emptied the shown list, the screen closes and names the folder in a
			// toast.
			if(displayPaths.size() == 0) {
				onBackPressed();
				String message = getString(R.string.no_images_found_in_hidden_folder);
				message += " "+folderPath.substring(folderPath.lastIndexOf("/")+1);
				VaultUtils.showToast(Fragment_Vault_Images.this, message);
			}
			super.onPostExecute(aVoid);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			String message = getString(R.string.decrypting);
			// For the third of five images this reads the decrypting text, then " 3 ", the of text
			// and " 5 images".
			message += " " + progress[0] + " " +getString(R.string.of)+" "+ selectedFullPaths.size() +" images";
			progDialog.setMessage(message);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			progDialog = new ProgressDialog(Fragment_Vault_Images.this);
			// The dialog cannot be cancelled, so the user waits until every selected image has
			// been handled.
			String message = getString(R.string.decrypting)+" 0 "+getString(R.string.of)+" "+ selectedFullPaths.size() +" images";
			progDialog.setMessage(message);
			progDialog.setCancelable(false);
			progDialog.show();
			super.onPreExecute();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with the restore in onCreate; only the path is saved.
		if (tempImage != null)
			outState.putString("tempImage", tempImage.getPath());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result for the camera request is handled; a cancelled capture leaves
		// the temp file alone.
		if (resultCode == RESULT_OK) {
			if (requestCode == cameraRequestCode) {
				try {
					ContentResolver resolver =  getContentResolver();
					// notify system the file has been updated
					Uri photoUri = FileProvider.getUriForFile(this, "com.tools.devimagevault.provider", tempImage);
					// The same FileProvider authority as in launchCameraCapture yields the URI the
					// camera wrote to.
					resolver.notifyChange(photoUri, null);

					// Saving starts only if the camera actually produced the file.
					if (tempImage.exists()) {
						new SaveCapturedImageTask().execute();
					}
				} catch (Exception e) {
					VaultUtils.showToast(this, getString(R.string.strFailedToLoadImage));
				}
			}
		}
	}

	private class SaveCapturedImageTask extends AsyncTask<Void, String, String> {
		ProgressDialog progressDialog;

		@Override
		protected String doInBackground(Void... voids) {
			// The vault base is the internal path unless a document tree applies, in which case it
			// is sdCardRoot.
			String basePath = VaultUtils.getInternalVaultPath();
			if(storageRoot != null)
				basePath = VaultUtils.getSdCardRoot((Context)(Fragment_Vault_Images.this));

			String fileName = tempImage.getName();
			// For "IMG_x.jpg", the row's display path is base/IMG_x.jpg while the encrypted files
			// are base/IMG_x and base/IMG_x_thumb. This is the naming LoadImagesTask checks.
			File destFile = new File(basePath + "/" + fileName);

			byte[] data;
			byte[] encryptedData;
			byte[] encryptedThumbnail;

			// Every capture gets a fresh key, kept only as Base64 in the database row.
			byte[] key = VaultUtils.getEncryptionKey();
			String key_string = Base64.encodeToString(key, Base64.DEFAULT);
			// The compressed copy is what gets encrypted as the thumbnail; the full file is
			// encrypted from the original bytes.
			data = VaultUtils.compressImage(tempImage.getPath());
			String rotation = "";
			boolean saveFlag = false;
			try {
				rotation = VaultUtils.getExifOrientation(tempImage.getPath());
				encryptedData = VaultUtils.encrypt(key, Files.toByteArray(tempImage));
				encryptedThumbnail = VaultUtils.encrypt(key, data);

				String originalFileName = fileName.substring(0, fileName.lastIndexOf("."));
				if(storageRoot != null) {
					// The thumbnail is saved first, and the full image only when the thumbnail
					// succeeded.
					saveFlag = VaultUtils.saveImage((Context)(Fragment_Vault_Images.this), getContentResolver(), encryptedThumbnail,  originalFileName + "_thumb");
					if(saveFlag)
						saveFlag = VaultUtils.saveImage((Context)(Fragment_Vault_Images.this), getContentResolver(), encryptedData, originalFileName);
				} else {
					// A failed write throws into the catch below and leaves saveFlag false.
					VaultUtils.writeFile(new File(basePath + "/" + originalFileName + "_thumb"), encryptedThumbnail);
					VaultUtils.writeFile(new File(basePath + "/" + originalFileName), encryptedData);
					saveFlag = true;
				}

				// The photo is kept when the document tree refused either file.
				if (saveFlag) {
					boolean status = tempImage.delete();
					Log.d("TEMP IMAGE DELETED: ", String.valueOf(status));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (saveFlag) {
				// The full path is folderPath plus the photo's name, so a later restore puts it in
				// this folder. The source tree column is stored empty.
				db.addVaultImage(folderPath.concat("/").concat(tempImage.getName()), destFile.toString(), passKey, key_string, "", rotation);

				VaultUtils.scanFileAndDelete(getContentResolver(), (Context) (Fragment_Vault_Images.this), tempImage.toString(), false);

				// showToast posts to the UI thread, which is why it can be called from this
				// background method.
				showToast(getString(R.string.strImageSaved));
			}

			else {
				showToast(getString(R.string.something_happened));
			}
			return null;
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute("");
			if(progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog((Context)(Fragment_Vault_Images.this));
			progressDialog.setMessage(getString(R.string.please_wait));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	/**
	 * Matched in onActivityResult. The permission request uses the separate code 112.
	 */
	private int cameraRequestCode = 114;

	private void startCaptureWithPermission() {
		// The code 112 is the one matched in onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 112);
		} else {
			launchCameraCapture();
		}
	}

	private void launchCameraCapture() {
		final String timeStamp = new SimpleDateFormat("yyyyMMddhhmmssSSS", Locale.ENGLISH).format(new Date());
		final String imageFileName = "IMG_" + timeStamp;
		// The capture goes to IMG_ plus a millisecond timestamp, with a .jpg extension, in a
		// folder named after the app in external storage. It is shared with the camera through the
		// FileProvider.
		File file = new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name) + "/" + imageFileName + ".jpg");
		tempImage = file;
		Uri fileProviderUri = FileProvider.getUriForFile(this, "com.tools.devimagevault.provider", tempImage);
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileProviderUri);
		startActivityForResult(cameraIntent, cameraRequestCode);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 112) {
			// The capture starts once the permission is granted; a denial or an empty result only
			// shows a toast.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				launchCameraCapture();
			} else {
				VaultUtils.showToast(this, getResources().getString(R.string.need_camera_permission));
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			case android.R.id.home:
				onBackPressed();
				break;

			case R.id.actionCamera:
				startCaptureWithPermission();
				break;

			// The bounds 1 and 20 are kept by hiding buttons. Going from 19 to 20 hides increase,
			// and going from 1 to 2 shows reduce again.
			case R.id.actionIncreaseColumnCountV:
				int column_count = VaultUtils.readIntPref(this, "pref_files_column_count", 3);
				column_count++;

				VaultUtils.writeIntPref(this, "pref_files_column_count", column_count);

				setGridViewColumnCount();

				if(column_count == 20)
					increaseColumnMenuItem.setVisible(false);
				if(column_count == 2)
					reduceColumnMenuItem.setVisible(true);
				break;

			// Going from 2 to 1 hides reduce, and going from 20 to 19 shows increase again.
			case R.id.actionReduceColumnCountV:
				column_count = VaultUtils.readIntPref(this, "pref_files_column_count", 3);
				column_count--;
				VaultUtils.writeIntPref(this, "pref_files_column_count", column_count);

				setGridViewColumnCount();

				if(column_count == 1)
					reduceColumnMenuItem.setVisible(false);
				if(column_count == 19)
					increaseColumnMenuItem.setVisible(true);
				break;

			// Values 0 to 3 are the sortMode read by LoadImagesTask, as on the vault folder screen.
			case R.id.sortActionDateNF:
				VaultUtils.writeIntPref(this, "pref_folder_sort_by_vault", 0);
				new LoadImagesTask().execute();
				break;

			case R.id.sortActionDateOF:
				VaultUtils.writeIntPref(this, "pref_folder_sort_by_vault", 1);
				new LoadImagesTask().execute();
				break;

			case R.id.sortActionNameNF:
				VaultUtils.writeIntPref(this, "pref_folder_sort_by_vault", 2);
				new LoadImagesTask().execute();
				break;

			case R.id.sortActionNameOF:
				VaultUtils.writeIntPref(this, "pref_folder_sort_by_vault", 3);
				new LoadImagesTask().execute();
				break;
		}

		// Every item, handled or not, reports true.
		return true;
	}

	private void setGridViewColumnCount() {
		int column_count = VaultUtils.readIntPref(this, "pref_files_column_count",3);
		// Each column gets an equal share of the width after one dp per gap, the outer edges
		// included. For a 1080-pixel width, 3 columns and 3 pixels per dp: (1080 - 4*3) / 3 = 356,
		// with integer division.
		maxSize = (ApplicationOwnGallery.displaySize.x - ((column_count + 1) * ApplicationOwnGallery.dpToPx(1.0f))) / column_count;
		gv.setColumnWidth(maxSize);
	}

	@Override
	public void onDestroy() {
		// The static lists and handles are replaced with fresh ones so the next instance starts
		// empty.
		fullPaths = new ArrayList<>();
		displayPaths = new ArrayList<>();
		encryptionKeys = new ArrayList<>();
		sourceUriTrees = new ArrayList<>();
		rotations = new ArrayList<>();
		storageRoot = null;
		storageFolder = null;

		if(adView != null) {
			adView.destroy();
		}

		super.onDestroy();
	}

	@Override
	public void onResume() {
		// Runs at each return to the screen, after the single-image view or the camera included,
		// so the grid follows database changes.
		new LoadImagesTask().execute();

		super.onResume();
		if( adView != null) {
			adView.resume();
		}
	}

	@Override
	public void onPause() {
		if( adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	/**
	 * Posts the toast to the UI thread so that background tasks can call it.
	 */
	private void showToast(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				VaultUtils.showToast(Fragment_Vault_Images.this, message);
			}
		});
	}

	private void setApplicationTheme() {
		// Values 0 to 23 pick a style. Any other value leaves the theme unchanged.
		int current_theme_color = VaultUtils.readIntPref(this, "pref_selected_app_color_number", 0);
		if(current_theme_color == 0)
			setTheme(R.style.AppThemeForAll);
		if(current_theme_color == 1)
			setTheme(R.style.AppThemeForAll1);
		if(current_theme_color == 2)
			setTheme(R.style.AppThemeForAll2);
		if(current_theme_color == 3)
			setTheme(R.style.AppThemeForAll3);
		if(current_theme_color == 4)
			setTheme(R.style.AppThemeForAll4);
		if(current_theme_color == 5)
			setTheme(R.style.AppThemeForAll5);
		if(current_theme_color == 6)
			setTheme(R.style.AppThemeForAll6);
		if(current_theme_color == 7)
			setTheme(R.style.AppThemeForAll7);
		if(current_theme_color == 8)
			setTheme(R.style.AppThemeForAll8);
		if(current_theme_color == 9)
			setTheme(R.style.AppThemeForAll9);
		if(current_theme_color == 10)
			setTheme(R.style.AppThemeForAll10);
		if(current_theme_color == 11)
			setTheme(R.style.AppThemeForAll11);
		if(current_theme_color == 12)
			setTheme(R.style.AppThemeForAll12);
		if(current_theme_color == 13)
			setTheme(R.style.AppThemeForAll13);
		if(current_theme_color == 14)
			setTheme(R.style.AppThemeForAll14);
		if(current_theme_color == 15)
			setTheme(R.style.AppThemeForAll15);
		if(current_theme_color == 16)
			setTheme(R.style.AppThemeForAll16);
		if(current_theme_color == 17)
			setTheme(R.style.AppThemeForAll17);
		if(current_theme_color == 18)
			setTheme(R.style.AppThemeForAll18);
		if(current_theme_color == 19)
			setTheme(R.style.AppThemeForAll19);
		if(current_theme_color == 20)
			setTheme(R.style.AppThemeForAll20);
		if(current_theme_color == 21)
			setTheme(R.style.AppThemeForAll21);
		if(current_theme_color == 22)
			setTheme(R.style.AppThemeForAll22);
		if(current_theme_color == 23)
			setTheme(R.style.AppThemeForAll23);
	}

	/**
	 * Matching is a case-insensitive substring test on the file name of the full path, so "img"
	 * matches "IMG_1.jpg". New lists replace the static ones, and any reference held to the old
	 * ones keeps the old contents.
	 */
	private void filterImages(String query) {
		fullPaths = new ArrayList<>();
		displayPaths = new ArrayList<>();
		encryptionKeys = new ArrayList<>();
		sourceUriTrees = new ArrayList<>();
		rotations = new ArrayList<>();

		for (int i = 0; i < fullPathList.size(); i++) {
			String fileName = fullPathList.get(i).substring(fullPathList.get(i).lastIndexOf("/") + 1);
			if (fileName.toLowerCase().contains(query.toLowerCase())) {
				fullPaths.add(fullPathList.get(i));
				displayPaths.add(displayPathList.get(i));
				encryptionKeys.add(encryptionKeyList.get(i));
				sourceUriTrees.add(sourceUriTreeList.get(i));
				rotations.add(rotationList.get(i));
			}
		}
		imageAdapter.notifyDataSetChanged();
	}

	private AdView adView;

	/**
	 * The banner stays hidden until an ad loads, when the listener makes it visible.
	 */
	private void loadBannerAd() {
		AdRequest adRequest = new AdRequest.Builder()
				.build();

		adView.setAdListener(new AdListener(){
			@Override
			public void onAdLoaded() {
				adView.setVisibility(View.VISIBLE);
			}
		});

		adView.loadAd(adRequest);
	}
}
