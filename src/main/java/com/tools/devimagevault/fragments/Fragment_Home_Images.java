/*
 * Shows the images that sit directly inside one folder as a grid, filterable by file name and
 * resizable by column count, and moves selected images into an encrypted vault. onCreate applies
 * the saved theme, reads the folder from the PATH extra and, when a tree URI is stored, starts
 * PrepareFolderTask to pick the DocumentFile used for writes. Every onResume runs LoadImagesTask,
 * which queries MediaStore and publishes its lists into the static filteredImagePaths that the
 * adapter reads. Checking items in the grid's modal selection mode fills selectedPaths; the hide
 * action runs HideImagesTask, which encrypts each file and its thumbnail with its own key, records
 * it in the database and removes the source.
 */
package com.tools.devimagevault.fragments;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;
import com.tools.devimagevault.R;

import base.BaseActivity;
import androidx.documentfile.provider.DocumentFile;
import com.google.common.io.Files;
import app.vault.ImageVaultDatabase;
import app.vault.VaultUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import org.ece.owngallery.ui.helpercomponent.ApplicationOwnGallery;

/**
 * An activity despite its name; the fields below are shared by the adapter, the three AsyncTasks
 * and the selection callback, and are touched by the tasks' UI-thread callbacks.
 */
public class Fragment_Home_Images extends BaseActivity {
	/**
	 * The list the grid draws from. LoadImagesTask and filterImages replace it with a new list,
	 * HideImagesTask removes hidden paths from it, and onDestroy resets it to empty.
	 */
	public static ArrayList<String> filteredImagePaths = new ArrayList<String>();
	/**
	 * Chosen by PrepareFolderTask. When it is null, HideImagesTask writes SD-card images with
	 * java.io.File; otherwise it saves through VaultUtils.saveImage and deletes the source via
	 * this document.
	 */
	public static DocumentFile folderDocument=null;
	private GridView gridView;
	private ProgressBar progressBar;
	private RelativeLayout tutorialLayout;
	/**
	 * Kept so that LoadImagesTask can apply the same filter again after each reload.
	 */
	private String searchQuery = "";
	/**
	 * Unfiltered result of the last load; filterImages always starts from this list.
	 */
	private ArrayList<String> allImagePaths = new ArrayList<String>();
	/**
	 * Paths checked in selection mode, in the order they were checked. It is cleared when the
	 * action mode ends and after hiding.
	 */
	private final ArrayList<String> selectedPaths = new ArrayList<String>();
	/**
	 * Absolute folder path from the PATH extra; it stays "" when the intent has no extras.
	 */
	private String folderPath = "";
	private String internalVaultPath = "";
	private String sdCardVaultPath = "";
	private String loginPass = "";
	private ActionMode actionMode;
	private ImageVaultDatabase database;
	/**
	 * Cell edge in pixels, applied to every grid item in getView; the 100 default holds only until
	 * updateColumnWidth runs in onCreate.
	 */
	private int cellSize = 100;
	private MenuItem reduceColumnItem;
	private MenuItem increaseColumnItem;
	private AdView adView;
	/**
	 * Binds by position into filteredImagePaths. getItem and getItemId give nothing useful, so the
	 * position is the only identity a row has.
	 */
	private final BaseAdapter adapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return filteredImagePaths.size();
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
			// Views are recycled: a new view is inflated only when none is offered, and its child
			// lookups are cached in a ViewHolder tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(Fragment_Home_Images.this)
						.inflate(R.layout.fragment_home_images_list_items_images, parent, false);
				holder.selectedOverlay = convertView.findViewById(R.id.imageView2);
				holder.checkBox = convertView.findViewById(R.id.checkBox1);
				holder.thumbnail = convertView.findViewById(R.id.imageView1);
				holder.pathText = convertView.findViewById(R.id.textViewPaths);
				holder.nameText = convertView.findViewById(R.id.textView1);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Size is set on every bind, so a recycled view picks up a new column width after the
			// column count changes.
			ViewGroup.LayoutParams lp = convertView.getLayoutParams();
			lp.width = cellSize;
			lp.height = cellSize;
			convertView.setLayoutParams(lp);
			try {

				// The overlay and check mark follow selectedPaths rather than the grid's own
				// checked state; onItemCheckedStateChanged keeps both in step.
				if (selectedPaths.contains(filteredImagePaths.get(position))) {
					holder.selectedOverlay.setVisibility(View.VISIBLE);
					holder.checkBox.setVisibility(View.VISIBLE);
				} else {
					holder.selectedOverlay.setVisibility(View.GONE);
					holder.checkBox.setVisibility(View.GONE);
				}
				// Text after the last slash, e.g. "/storage/emulated/0/DCIM/a.jpg" gives "a.jpg";
				// a path with no slash gives lastIndexOf -1 + 1 = 0, which is the whole string.
				String fileName = filteredImagePaths.get(position).substring(filteredImagePaths.get(position).lastIndexOf("/") + 1);
				holder.nameText.setText(fileName);
				holder.pathText.setText(filteredImagePaths.get(position));

				// Thumbnails are decoded from the file itself, cropped to 256x256, with a grey
				// placeholder while loading.
				Picasso.get()
						.load(new File(filteredImagePaths.get(position)))
						.placeholder(R.drawable.grey2)
						.resize(256, 256)
						.centerCrop()
						.into(holder.thumbnail);

			} catch (Exception e) {
				// Any binding failure is printed, and the view is returned with whatever it was
				// showing before.
				e.printStackTrace();
			}

			return convertView;
		}

		class ViewHolder {
			ImageView selectedOverlay, checkBox, thumbnail;
			TextView pathText;
			TextView nameText;
		}
	};
	/**
	 * Builds the vault thumbnail: it decodes the whole file, scales it to a height of
	 * VaultUtils.targetHeight while keeping the aspect ratio, and compresses it as JPEG at quality
	 * 100. Any failure returns null.
	 */
	private byte[] toJpegBytes(String path) {
		byte[] out = null;
		try (FileInputStream fis = new FileInputStream(path)) {
			Bitmap bm = BitmapFactory.decodeStream(fis);
			// For a 4000x3000 image the ratio is 1.333, so "height" becomes 1.333 x targetHeight.
			// Passed as the new width, with targetHeight as the new height, this keeps the 4:3
			// shape.
			float aspectRatio = bm.getWidth() / (float)bm.getHeight();
			int width = VaultUtils.targetHeight;
			int height = (int) (VaultUtils.targetHeight * aspectRatio);
			Bitmap bitmap = Bitmap.createScaledBitmap(bm, height, width, false);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			out = stream.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return out;
	}

	/**
	 * Turns the tree URI stored under pref_uri into a DocumentFile root; PrepareFolderTask calls
	 * it off the UI thread.
	 */
	private DocumentFile loadFolderDocument() {
		String pref = VaultUtils.readStringPrefOrDefault(this, "pref_uri", "");
		Uri pref_uri = Uri.parse(pref);
		return DocumentFile.fromTreeUri(this, pref_uri);
	}
	/**
	 * The ad view is made visible in onAdLoaded, so it is shown only after a load succeeds.
	 */
	private void loadAd() {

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
	 * LoadImagesTask shows the long-press tutorial while pref_tutorial_seen is empty, so writing
	 * any value here hides it for later loads too.
	 */
	private void onTutorialDismissed(View view) {
		VaultUtils.writeStringPref(this, "pref_tutorial_seen", "YES");
		tutorialLayout.setVisibility(View.GONE);
	}

	/**
	 * Passes only the grid position, which is an index into the current filteredImagePaths, not
	 * the path itself.
	 */
	private void openSingleImage(AdapterView<?> parent, View view, int position, long id) {
		Intent thi = new Intent(Fragment_Home_Images.this, Fragment_Home_Images_Single.class);
		thi.putExtra("POSITION", position);
		startActivity(thi);
	}

	/**
	 * Matches case-insensitively on the file name only, so directory names never match. An empty
	 * constraint matches every path because contains("") is true.
	 */
	private void filterImages(String constraint) {
		// A fresh list is assigned rather than the old one being cleared, so the list a finished
		// LoadImagesTask handed over is never changed here.
		filteredImagePaths = new ArrayList<>();

		for (int j = 0;j < allImagePaths.size();j++) {
			if (allImagePaths.get(j).substring(allImagePaths.get(j).lastIndexOf("/") + 1)
				.toLowerCase()
				.contains(constraint.toLowerCase())) {
				filteredImagePaths.add(allImagePaths.get(j));
			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Splits the screen width into columns with a 1dp gap on both sides of each column. For a
	 * width of 1080, 3 columns and a 1dp of 3px: (1080 - 4*3) / 3 = 356.
	 */
	private void updateColumnWidth() {
		int num = VaultUtils.readIntPref(this, "pref_files_column_count", 3);
		float cellwidth = (float) ((ApplicationOwnGallery.displaySize.x - ((num + 1) * ApplicationOwnGallery.dpToPx(1.0f)))) / num;
		cellSize = (int) (cellwidth);
		gridView.setColumnWidth((int) (cellwidth));
	}

	/**
	 * Decides, off the UI thread, which DocumentFile HideImagesTask will write through for this
	 * folder, while a blocking dialog is shown.
	 */
	private class PrepareFolderTask extends AsyncTask<String, String, String> {
		ProgressDialog progressDialog;
		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(Fragment_Home_Images.this, "", Fragment_Home_Images.this.getResources().getString(R.string.please_wait));
			// Cleared first, so the folder-specific path below starts from null and a folder that
			// needs no document leaves it null.
			Fragment_Home_Images.folderDocument = null;
		}
		
		@Override
		protected String doInBackground(String... strings) {
			
				// The SD-card root is sdCardVaultPath with its separator and external folder name
				// removed. A folder exactly at that root uses the tree root document itself.
				if(folderPath.equals(sdCardVaultPath.replace(VaultUtils.pathSeparator + VaultUtils.externalFolderName,""))) {
					Fragment_Home_Images.folderDocument = Fragment_Home_Images.this.loadFolderDocument();
				} else if (folderPath.contains(internalVaultPath.replace(VaultUtils.pathSeparator + VaultUtils.internalFolderName,""))) {
					// folders on the internal storage need no document
				} else {
					// Any other folder is looked up beneath the stored tree root.
					Fragment_Home_Images.folderDocument = VaultUtils.findDocumentFile(Fragment_Home_Images.this,folderPath,Fragment_Home_Images.this.loadFolderDocument());
				}
			return "";
		}
		
		@Override
		protected void onPostExecute(String result) {
			progressDialog.dismiss();
		}
	}
	
	/**
	 * Maps pref_selected_app_color_number 0 to 23 onto a style; other values keep the current
	 * theme. It must run before setContentView inflates the layout.
	 */
	private void applyColorTheme() {
		int clrnum = VaultUtils.readIntPref(this, "pref_selected_app_color_number", 0);
		if (clrnum == 0) {
			setTheme(R.style.AppThemeForAll);
		}
		if (clrnum == 1) {
			setTheme(R.style.AppThemeForAll1);
		}
		if (clrnum == 2) {
			setTheme(R.style.AppThemeForAll2);
		}
		if (clrnum == 3) {
			setTheme(R.style.AppThemeForAll3);
		}
		if (clrnum == 4) {
			setTheme(R.style.AppThemeForAll4);
		}
		if (clrnum == 5) {
			setTheme(R.style.AppThemeForAll5);
		}
		if (clrnum == 6) {
			setTheme(R.style.AppThemeForAll6);
		}
		if (clrnum == 7) {
			setTheme(R.style.AppThemeForAll7);
		}
		if (clrnum == 8) {
			setTheme(R.style.AppThemeForAll8);
		}
		if (clrnum == 9) {
			setTheme(R.style.AppThemeForAll9);
		}
		if (clrnum == 10) {
			setTheme(R.style.AppThemeForAll10);
		}
		if (clrnum == 11) {
			setTheme(R.style.AppThemeForAll11);
		}
		if (clrnum == 12) {
			setTheme(R.style.AppThemeForAll12);
		}
		if (clrnum == 13) {
			setTheme(R.style.AppThemeForAll13);
		}
		if (clrnum == 14) {
			setTheme(R.style.AppThemeForAll14);
		}
		if (clrnum == 15) {
			setTheme(R.style.AppThemeForAll15);
		}
		if (clrnum == 16) {
			setTheme(R.style.AppThemeForAll16);
		}
		if (clrnum == 17) {
			setTheme(R.style.AppThemeForAll17);
		}
		if (clrnum == 18) {
			setTheme(R.style.AppThemeForAll18);
		}
		if (clrnum == 19) {
			setTheme(R.style.AppThemeForAll19);
		}
		if (clrnum == 20) {
			setTheme(R.style.AppThemeForAll20);
		}
		if (clrnum == 21) {
			setTheme(R.style.AppThemeForAll21);
		}
		if (clrnum == 22) {
			setTheme(R.style.AppThemeForAll22);
		}
		if (clrnum == 23) {
			setTheme(R.style.AppThemeForAll23);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		applyColorTheme();

		// setContentView follows applyColorTheme because views take the theme that is active when
		// they are inflated.
		setContentView(R.layout.fragment_home_images);
				Bundle b = getIntent().getExtras();
		if (b != null) {
			folderPath = b.getString("PATH");
		}
		if (getSupportActionBar() != null) {
			// The title is the last path segment, e.g. "/storage/emulated/0/DCIM" shows "DCIM".
			setTitle(folderPath.subSequence(folderPath.lastIndexOf("/") + 1, folderPath.length()));
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		database = new ImageVaultDatabase(this);
		tutorialLayout = findViewById(R.id.LongPressTutorial);
		gridView = findViewById(R.id.gridView1);
		progressBar = findViewById(R.id.progressBar1);

		internalVaultPath = VaultUtils.getInternalVaultPath();
		sdCardVaultPath = VaultUtils.getSdCardRoot(this);
		// Run once gridView is found, because it sets that view's column width.
		updateColumnWidth();

		// The modal multiple-choice mode opens an action mode on long press; SelectionModeCallback
		// handles checks and the hide action.
		gridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		gridView.setMultiChoiceModeListener(new SelectionModeCallback());

		loginPass = VaultUtils.readStringPrefOrDefault(this, "pref_login_pass", "");
		// PrepareFolderTask runs only when a tree URI is stored. Otherwise folderDocument keeps
		// its static value, which is null at startup and after onDestroy.
		if(!VaultUtils.readStringPrefOrDefault(this,"pref_uri","").equals("")) {
		new PrepareFolderTask().execute();
		}
		final Button button = findViewById(R.id.buttonGotIt);
		int accentColor = VaultUtils.readIntPref(this,"pref_selected_app_color",ContextCompat.getColor(this, R.color.colorPrimary));
		// Tints the tutorial button with the stored accent color, falling back to colorPrimary.
		button.getBackground().setColorFilter(accentColor,PorterDuff.Mode.SRC_ATOP);
		button.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View view)
				{
					onTutorialDismissed(view);
				}


			});
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id)
						{
							openSingleImage(parent, view, position, id);
						}


					});
		adView = findViewById(R.id.adView);
		// An ad is requested only when a network is present and pref_pro_app_purchased is still
		// empty.
		if (VaultUtils.isNetworkConnected(this) && VaultUtils.readStringPref(this, "pref_pro_app_purchased", "").equals("")) {
			loadAd();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_column_count, menu);

		reduceColumnItem = menu.findItem(R.id.actionReduceColumnCount);
		increaseColumnItem = menu.findItem(R.id.actionIncreaseColumnCount);

		int num = VaultUtils.readIntPref(this, "pref_files_column_count", 3);
		if (num == 1) {
			reduceColumnItem.setVisible(false);

		}
		if (num == 20) {
			increaseColumnItem.setVisible(false);

		}
		SearchView searchView = (SearchView) menu.findItem(R.id.actionSearch).getActionView();
		if (searchView != null) {
			// Filtering runs on every keystroke; submit returns false, so the SearchView keeps its
			// default handling.
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

				@Override
				public boolean onQueryTextChange(String text) {
					searchQuery = text;
					filterImages(searchQuery);
					return true;
				}

				@Override
				public boolean onQueryTextSubmit(String query) {
					return false;
				}
			});
		}

		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		filteredImagePaths = new ArrayList<>();
		folderDocument = null;
		if (adView != null) {
			adView.destroy();

		}
		super.onDestroy();

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}
		// Moving off a limit shows the opposite button again: 1 to 2 re-shows decrease, and 19 to
		// 20 hides increase.
		if (id == R.id.actionIncreaseColumnCount) {
			int c = VaultUtils.readIntPref(this, "pref_files_column_count", 3);
			c = c + 1;
			VaultUtils.writeIntPref(this, "pref_files_column_count", c);
			updateColumnWidth();
			if (c == 20) {
				increaseColumnItem.setVisible(false);
			}

			if (c == 2) {
				reduceColumnItem.setVisible(true);
			}

			return true;
		}

		if (id == R.id.actionReduceColumnCount) {
			int c = VaultUtils.readIntPref(this, "pref_files_column_count", 3);
			c = c - 1;
			VaultUtils.writeIntPref(this, "pref_files_column_count", c);
			updateColumnWidth();
			if (c == 1) {
				reduceColumnItem.setVisible(false);
			}

			if (c == 19) {
				increaseColumnItem.setVisible(true);
			}
			return true;
		}

		// The sort items store 0 to 3 under pref_folder_sort_by, which LoadImagesTask turns into
		// an ORDER BY. onResume is then called directly to reload, which also resumes the ad.
		if (id == R.id.sortActionDateNF) {
			VaultUtils.writeIntPref(this, "pref_folder_sort_by", 0);
		} else if (id == R.id.sortActionDateOF) {
			VaultUtils.writeIntPref(this, "pref_folder_sort_by", 1);
		} else if (id == R.id.sortActionNameNF) {
			VaultUtils.writeIntPref(this, "pref_folder_sort_by", 2);
		} else if (id == R.id.sortActionNameOF) {
			VaultUtils.writeIntPref(this, "pref_folder_sort_by", 3);
		} else {
			// Unknown items are left to other handlers, and no reload happens.
			return false;
		}
		onResume();

		return true;
	}

	@Override
	public void onPause() {
		if (adView != null) {
			adView.pause();

		}
		super.onPause();

	}
	@Override
	public void onResume() {
		new LoadImagesTask().execute();
		super.onResume();
		if (adView != null) {
			adView.resume();
		}

	}

	/**
	 * HideImagesTask runs in the background and shows toasts through this method on the UI thread.
	 */
	private void showToastOnUiThread(final String s) {
		this.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					VaultUtils.showToast(Fragment_Home_Images.this, s);
				}
			});
	}

	private class SelectionModeCallback implements AbsListView.MultiChoiceModeListener {
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Ending the mode, including through actionMode.finish() after hiding, drops the
			// selection and redraws the overlays.
			selectedPaths.clear();
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onItemCheckedStateChanged(ActionMode actionMode, int i, long l, boolean checked) {
			ArrayList<String> arrayList = selectedPaths;
			String selectedPath = filteredImagePaths.get(i);

			if (checked) {
				arrayList.add(selectedPath);
			} else {
				arrayList.remove(selectedPath);
			}
			adapter.notifyDataSetChanged();
			final int checkedCount = gridView.getCheckedItemCount();
			String subtitle = null;
			switch (checkedCount) {
				case 0:
					subtitle = null;
					break;
				case 1:
					subtitle = "1 " + getResources().getString(R.string.item_selected);
					break;
				default:
					subtitle = checkedCount + " " + getResources().getString(R.string.items_selected);
					break;
			}
			actionMode.setSubtitle(subtitle);
		}


		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			getMenuInflater().inflate(R.menu.hide, menu);
			mode.setTitle(getResources().getString(R.string.select_items));
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			if (item.getItemId() == R.id.hide) {
				// Stored so that HideImagesTask.onPostExecute can close this mode once the work is
				// done.
				actionMode = mode;
				new HideImagesTask().execute();
				return true;
			}
			return false;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false means the menu is not changed when the mode is prepared again.
			return false;
		}
	}
	
	/**
	 * Queries MediaStore for images in folderPath and hands the result to the screen. onPreExecute
	 * reads the UI-thread state, doInBackground queries, and onPostExecute publishes.
	 */
	private class LoadImagesTask extends AsyncTask<String, String, String> {
		/**
		 * Captured before the reload and restored afterwards so the grid keeps its scroll
		 * position.
		 */
		int firstVisiblePosition = 0;
		int sortBy = 0;
		// The task's own lists, filled in the background and handed to the screen in
		// onPostExecute, on the UI thread where the adapter reads them.
		ArrayList<String> allImagePaths, filteredImagePaths;


		@Override
		protected String doInBackground(final String... strings) {

			ContentResolver contentResolver = getContentResolver();
			Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			String[] projection = {
				MediaStore.Images.Media._ID,
				MediaStore.Images.Media.TITLE,
				MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.MIME_TYPE,
				MediaStore.Images.Media.SIZE,
				MediaStore.Images.Media.DATE_MODIFIED
			};

			// LIKE %folderPath% also matches subfolders and any path that merely contains the
			// folder text; the check inside the loop narrows this down.
			String selection = MediaStore.Images.Media.DATA + " LIKE ?";
			String[] selectionArgs = new String[] {
				"%" + folderPath + "%"
			};
			// Sort values: 0 or any unknown value is newest first, 1 is oldest first, 2 is title A
			// to Z, 3 is title Z to A, with both title orders ignoring case.
			String sortOrder = MediaStore.Images.Media.DATE_MODIFIED + " DESC";
			if (sortBy == 1) {
				sortOrder = MediaStore.Images.Media.DATE_MODIFIED + " ASC";
			}
			if (sortBy == 2) {
				sortOrder = MediaStore.Images.Media.TITLE + " COLLATE NOCASE ASC";
			}
			if (sortBy == 3) {
				sortOrder = MediaStore.Images.Media.TITLE + " COLLATE NOCASE DESC";
			}
			// query can return null, in which case both lists stay empty.
			Cursor imageCursor = contentResolver.query(imageUri, projection, selection, selectionArgs, sortOrder);

			if (imageCursor != null) {
				if (imageCursor.moveToFirst()) {
					do {
						int dataColumnIndex = imageCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						String imagePath = imageCursor.getString(dataColumnIndex);

						// Check if the image is directly inside the folder specified by folderPath
						if (imagePath.replace(folderPath + "/", "").contains("/") == false && imagePath.contains(folderPath)) {
							filteredImagePaths.add(imagePath);
							allImagePaths.add(imagePath);
						}
					} while (imageCursor.moveToNext());

				}
				imageCursor.close();
			} 
			return null;
		}

		@Override
		protected void onPreExecute()
		{
			progressBar.setVisibility(View.VISIBLE);
			firstVisiblePosition = gridView.getFirstVisiblePosition();
			allImagePaths = new ArrayList<String>();
			filteredImagePaths = new ArrayList<String>();
			sortBy = VaultUtils.readIntPref(Fragment_Home_Images.this, "pref_folder_sort_by", 0);
		}

		@Override
		protected void onPostExecute(final String s) // on Main thread
		{
			// Swapped in on the UI thread, so the adapter never sees a list that is still being
			// filled.
			Fragment_Home_Images.this.allImagePaths = allImagePaths;
			Fragment_Home_Images.filteredImagePaths = filteredImagePaths;
			// An empty folder leaves the screen, but the rest of this method still runs.
			if (filteredImagePaths.size() == 0) {
				onBackPressed();
			}
			// The adapter is attached on the first load; later loads just notify it.
			if (gridView.getAdapter() == null) {
				gridView.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}
			// A search typed before the reload is applied to the new list.
			if (!searchQuery.equals("")) {
				filterImages(searchQuery);
			}

			gridView.setSelection(firstVisiblePosition);
			progressBar.setVisibility(View.GONE);
			if (VaultUtils.readStringPrefOrDefault(Fragment_Home_Images.this, "pref_tutorial_seen", "").equals("")) {
				tutorialLayout.setVisibility(View.VISIBLE);
			} else {
				tutorialLayout.setVisibility(View.GONE);
			}

		}
	}
	
	/**
	 * Moves each selected image into a vault. A new key encrypts the file and its JPEG thumbnail,
	 * which are written as "<name>_thumb" and "<name>" without the extension. A database row
	 * stores the paths, the login password and the Base64 key, then the source is deleted and the
	 * media store updated.
	 */
	private class HideImagesTask extends AsyncTask<Void, Integer, Void> {
		private ProgressDialog progressDialog = null;
		/**
		 * Set when any source file could not be deleted; onPostExecute then asks the user to
		 * delete files manually.
		 */
		boolean manualDeleteNeeded = false;

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(Fragment_Home_Images.this);
			// The dialog starts at "0 of N" and is not cancelable, so the user waits for the whole
			// batch.
			progressDialog.setMessage(Fragment_Home_Images.this.getString(R.string.encrypting) + " 0 " + Fragment_Home_Images.this.getString(R.string.of) + " " + selectedPaths.size() + " images");
			progressDialog.setCancelable(false);
			progressDialog.show();

			super.onPreExecute();
		}
		@Override
		protected void onProgressUpdate(Integer... prog) {
			super.onProgressUpdate(prog);
			progressDialog.setMessage(getString(R.string.encrypting) + " " + prog[0] + " " + getString(R.string.of) + " " + selectedPaths.size() + " images");
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected Void doInBackground(Void... voids) {
			// Progress i + 1 is published before each file, so the dialog shows which file is
			// being worked on, not how many are finished.
			for (int i = 0; i < selectedPaths.size(); i++) {
				publishProgress(i + 1);
				String filename = (selectedPaths.get(i)).substring((selectedPaths.get(i)).lastIndexOf("/") + 1);

				// Paths under the primary external storage go to internalVaultPath; every other
				// path, such as an SD card, goes to the sdCardVaultPath branch below.
				String resourcePath = "" + Environment.getExternalStorageDirectory();
				File resourceFile;
				File destinationFile;
				String exifOrientation = "";
				if ((selectedPaths.get(i)).contains(resourcePath)) {
					resourceFile = new File(selectedPaths.get(i));
					destinationFile = new File(internalVaultPath + "/" + filename);
					// Vault files have no extension, so the check strips the last extension:
					// "a.jpg" tests for "<vault>/a". A clash skips the image and leaves it in
					// place.
					if (new File(internalVaultPath + "/" + filename.replaceFirst("\\.[^.]*$", "")).exists()) {
						showToastOnUiThread(getString(R.string.file_name_already_exists));
						continue;
					}
					// Each image gets its own key, kept in the database as Base64 next to the
					// record.
					byte[] key = VaultUtils.getEncryptionKey();
					String enko = Base64.encodeToString(key, Base64.DEFAULT);
					// The thumbnail is built from the unencrypted source before the try block; if
					// decoding fails it is null.
					byte[] thumbbits = toJpegBytes(selectedPaths.get(i));
					boolean succ = false;
					boolean deleted = false;
					try {
						exifOrientation = VaultUtils.getExifOrientation(selectedPaths.get(i));
						byte[] filebits = Files.toByteArray(resourceFile);
						filebits = VaultUtils.encrypt(key, filebits);
						thumbbits = VaultUtils.encrypt(key, thumbbits);
						// Text before the last dot. A name without a dot makes substring throw,
						// which lands in the catch and counts as a failure.
						String nam = filename.substring(0, filename.lastIndexOf("."));
						// The thumbnail is written before the full image, and the source is
						// deleted only after both writes succeed.
						File vaultFile = new File(internalVaultPath + "/" + nam + "_thumb");
						VaultUtils.writeFile(vaultFile, thumbbits);
						vaultFile = new File(internalVaultPath + "/" + nam);
						VaultUtils.writeFile(vaultFile, filebits);
						deleted = resourceFile.delete();
						Log.d("SOURCE FILE DELETE: ", String.valueOf(deleted));
						succ = true;
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (succ) {
						database.addVaultImage(resourceFile.toString(), destinationFile.toString(), loginPass, enko,"", exifOrientation);
						VaultUtils.scanFileAndDelete(getContentResolver(), Fragment_Home_Images.this, resourceFile.toString(), true);
						// Removing the path lets onPostExecute see when the folder has become
						// empty.
						filteredImagePaths.remove(selectedPaths.get(i));
					} else {
						showToastOnUiThread(getString(R.string.something_happened));
					}
					if (!deleted) {
						manualDeleteNeeded = true;
					}

				} else {
					resourceFile = new File(selectedPaths.get(i));
					destinationFile = new File(sdCardVaultPath + "/" + filename);
					if (new File(sdCardVaultPath + "/" + filename.replaceFirst("\\.[^.]*$", "")).exists()) {
						showToastOnUiThread(getString(R.string.file_name_already_exists));
						continue;
					}
					boolean deleted = false;
					boolean succ = false;
					byte[] key = VaultUtils.getEncryptionKey();
					String enko = Base64.encodeToString(key, Base64.DEFAULT);
					// This buffer is replaced by Files.toByteArray; it only matters if an
					// exception occurs before that.
					byte[] filebits = new byte[(int)resourceFile.length()];
					byte[] thumbbits = toJpegBytes(selectedPaths.get(i));
					try {
						exifOrientation = VaultUtils.getExifOrientation(selectedPaths.get(i));
						filebits = Files.toByteArray(resourceFile);
						filebits = VaultUtils.encrypt(key, filebits);
						thumbbits = VaultUtils.encrypt(key, thumbbits);
					} catch (Exception e) {
						e.printStackTrace();
						// Not encrypted: nothing is written and the picture stays where it is.
						showToastOnUiThread(getString(R.string.something_happened));
						// If encryption fails, nothing is written and the image stays where it is.
						continue;
					}
					// With no document, the SD vault is written through java.io.File; if that
					// fails, the same encrypted bytes go to the internal vault instead.
					if (folderDocument == null) {
						try {
							resourceFile = new File(selectedPaths.get(i));
							destinationFile = new File(sdCardVaultPath + "/" + filename);
							String nam = filename.substring(0, filename.lastIndexOf("."));
							File vaultFile = new File(sdCardVaultPath + "/" + nam + "_thumb");
							VaultUtils.writeFile(vaultFile, thumbbits);
							vaultFile = new File(sdCardVaultPath + "/" + nam);
							VaultUtils.writeFile(vaultFile, filebits);
							deleted = resourceFile.delete();
							Log.d("SOURCE FILE DELETE: ", String.valueOf(deleted));
							succ = true;
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (!deleted) {
							manualDeleteNeeded = true;
						}

						if (succ) {
							database.addVaultImage(resourceFile.toString(), destinationFile.toString(), loginPass, enko,"", exifOrientation);
							VaultUtils.scanFileAndDelete(getContentResolver(), Fragment_Home_Images.this, resourceFile.toString(), true);
							filteredImagePaths.remove(selectedPaths.get(i));
						} else {
							try {
								resourceFile = new File(selectedPaths.get(i));
								destinationFile = new File(internalVaultPath + "/" + filename);
								String nam = filename.substring(0, filename.lastIndexOf("."));
								File vaultFile = new File(internalVaultPath + "/" + nam + "_thumb");
								VaultUtils.writeFile(vaultFile, thumbbits);
								vaultFile = new File(internalVaultPath + "/" + nam);
								VaultUtils.writeFile(vaultFile, filebits);
								deleted = resourceFile.delete();
								succ = true;
							} catch (Exception e) {
								e.printStackTrace();
							}
							Log.d("DESTINATION FILE COPY: ", String.valueOf(succ));
							Log.d("SOURCE FILE DELETE: ", String.valueOf(deleted));
							if (succ) {
								// In the fallback, the row's source path is recorded as the "Image
								// Vault" folder under external storage plus the file name, not as
								// the original path.
								database.addVaultImage(Environment.getExternalStorageDirectory() + "/Image Vault/" + filename, destinationFile.toString(), loginPass, enko,"", exifOrientation);
								VaultUtils.scanFileAndDelete(getContentResolver(), Fragment_Home_Images.this, resourceFile.toString(), true);
								filteredImagePaths.remove(selectedPaths.get(i));
							}
							if (!deleted) {
								manualDeleteNeeded = true;
							}
						}
					} else {
						resourceFile = new File(selectedPaths.get(i));
						destinationFile = new File(sdCardVaultPath + "/" + filename);
						// The source is found by name among folderDocument's children; null means
						// it will not be deleted and the manual-delete dialog is raised.
						DocumentFile resultDocument = folderDocument.findFile(filename);
						String nam = filename.substring(0, filename.lastIndexOf("."));
						// The full image is saved only after the thumbnail is saved, so a failed
						// thumbnail leaves no orphaned image.
						boolean thumbSaved = VaultUtils.saveImage(Fragment_Home_Images.this, getContentResolver(), thumbbits, nam + "_thumb");
						boolean imageSaved = false;
						if (thumbSaved) {
							imageSaved = VaultUtils.saveImage(Fragment_Home_Images.this, getContentResolver(), filebits, nam);
						}
						if (imageSaved && resultDocument != null) {
							deleted = resultDocument.delete();
						}
						Log.d("DESTINATION FILE COPY: ", String.valueOf(imageSaved));
						Log.d("SOURCE FILE DELETE: ", String.valueOf(deleted));
						if (imageSaved) {
							// The row is kept for the saved copy even when the source document
							// was not found, which leaves the original for a manual delete.
							database.addVaultImage(resourceFile.toString(), destinationFile.toString(), loginPass, enko, resultDocument != null ? resultDocument.getUri().toString() : "", exifOrientation);
							VaultUtils.scanFileAndDelete(getContentResolver(), Fragment_Home_Images.this, resourceFile.toString(), true);
							filteredImagePaths.remove(selectedPaths.get(i));
						} else {
							showToastOnUiThread(getString(R.string.something_happened));
						}
						if (!deleted) {
							manualDeleteNeeded = true;
						}
					}
				}
			}
			// Cleared here as well, so a later action mode starts from an empty selection.
			selectedPaths.clear();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			progressDialog.dismiss();
			// Finishing the mode runs onDestroyActionMode, which redraws the grid without the
			// hidden items.
			actionMode.finish();

			// When every image in the folder has been hidden, a toast names the folder and the
			// screen closes.
			if (filteredImagePaths.size() == 0) {
				VaultUtils.showToast(Fragment_Home_Images.this, getString(R.string.no_images_found_in) + " " + folderPath.substring(folderPath.lastIndexOf("/") + 1));
				onBackPressed();
			}
			if (manualDeleteNeeded) {
				// Failures while showing the dialog are printed and otherwise ignored.
				try {
					new AlertDialog.Builder(Fragment_Home_Images.this)
						.setTitle(getString(R.string.delete_files_manually))
						.setMessage(getString(R.string.delete_files_manually_description))
						.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) { 
								// nothing
							}
						})
						.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			super.onPostExecute(result);
		}

	}
}
