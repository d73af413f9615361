/*
 * Shows the vault's encrypted images full screen, one per page, and lets the user unhide, delete,
 * rename or share the page currently shown. The pager and every action read five static lists in
 * Fragment_Vault_Images (displayPaths, fullPaths, encryptionKeys, sourceUriTrees, rotations),
 * which are parallel by index, so each removal drops the same index from all of them. onCreate
 * must run first, since it builds imageDatabase, the adapter and the storage directories the
 * actions use. Pages are decrypted and decoded off the UI thread by ImageLoaderTask, and unhiding
 * runs in DecryptImageTask. Interstitial ads are requested only when the network is up and the pro
 * purchase preference is empty.
 */
package com.tools.devimagevault.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import com.tools.devimagevault.R;

import base.BaseActivity;

import app.vault.ImageVaultDatabase;
import app.vault.VaultUtils;

import com.google.common.io.Files;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

import org.ece.owngallery.ui.helpercomponent.GestureImageView;

public class Fragment_Vault_Images_Single extends BaseActivity{

	private ViewPager viewPager;
	private ImagePagerAdapter pagerAdapter;
	private InterstitialAd interstitialAd;
	/**
	 * Page index to open first, read from the "POSITION" extra; stays 0 when the intent has no
	 * extras.
	 */
	private int startPosition = 0;
	
	private RelativeLayout menuLayout;
	private RelativeLayout topMenuLayout;
	private TextView nameText;
	
	/**
	 * Set by showDeleteDialog to the name without directory or last extension, which is also the
	 * name of the encrypted document in the storage-access folder.
	 */
	String fileBaseName;
	
	/**
	 * Shared by the delete and rename dialogs; each dialog resets it to false on opening so a
	 * result from an earlier action is never taken for this one.
	 */
	private boolean lastOpSucceeded = false;
	/**
	 * Set in onCreate; DecryptImageTask reads encrypted bytes from here for display paths under
	 * the external storage root.
	 */
	private String encryptedDir = "";
	/**
	 * Set in onCreate; DecryptImageTask reads encrypted bytes from here for all other display
	 * paths.
	 */
	private String vaultDir = "";
	/**
	 * Holds the display path with its extension in showDeleteDialog, but without it in
	 * showRenameDialog; the dialog click handlers read it later.
	 */
	private String currentFilePath = "";
	private ImageVaultDatabase imageDatabase;

	/**
	 * Counts onPageSelected calls since onCreate; only the value 4 triggers an ad request.
	 */
	private int pageChangeCount = 0;
	/**
	 * Together with adRequestedForDelete, limits hide and delete to one ad request each per
	 * onCreate, since both are reset there.
	 */
	private boolean adRequestedForHide = false;
	private boolean adRequestedForDelete = false;

	/**
	 * Maps the stored theme number 0 to 23 onto its style; any other value leaves the theme
	 * unchanged. It must run before setContentView so the inflated views pick the theme up.
	 */
	private void applyThemeFromPreferences(){
		int selectedTheme = VaultUtils.readIntPref(this, "pref_selected_app_color_number", 0);
		if(selectedTheme==0) this.setTheme(R.style.AppTheme);
		if(selectedTheme==1) this.setTheme(R.style.AppTheme1);
		if(selectedTheme==2) this.setTheme(R.style.AppTheme2);
		if(selectedTheme==3) this.setTheme(R.style.AppTheme3);
		if(selectedTheme==4) this.setTheme(R.style.AppTheme4);
		if(selectedTheme==5) this.setTheme(R.style.AppTheme5);
		if(selectedTheme==6) this.setTheme(R.style.AppTheme6);
		if(selectedTheme==7) this.setTheme(R.style.AppTheme7);
		if(selectedTheme==8) this.setTheme(R.style.AppTheme8);
		if(selectedTheme==9) this.setTheme(R.style.AppTheme9);
		if(selectedTheme==10) this.setTheme(R.style.AppTheme10);
		if(selectedTheme==11) this.setTheme(R.style.AppTheme11);
		if(selectedTheme==12) this.setTheme(R.style.AppTheme12);
		if(selectedTheme==13) this.setTheme(R.style.AppTheme13);
		if(selectedTheme==14) this.setTheme(R.style.AppTheme14);
		if(selectedTheme==15) this.setTheme(R.style.AppTheme15);
		if(selectedTheme==16) this.setTheme(R.style.AppTheme16);
		if(selectedTheme==17) this.setTheme(R.style.AppTheme17);
		if(selectedTheme==18) this.setTheme(R.style.AppTheme18);
		if(selectedTheme==19) this.setTheme(R.style.AppTheme19);
		if(selectedTheme==20) this.setTheme(R.style.AppTheme20);
		if(selectedTheme==21) this.setTheme(R.style.AppTheme21);
		if(selectedTheme==22) this.setTheme(R.style.AppTheme22);
		if(selectedTheme==23) this.setTheme(R.style.AppTheme23);
	}

	/**
	 * Each call sends a new request, and a loaded ad is shown at once rather than kept for later;
	 * a failed load only logs and clears the field.
	 */
	private void loadInterstitialAd(){
		AdRequest adRequest = new AdRequest.Builder().build();
		InterstitialAd.load(this, getString(R.string.adsInterstitialID), adRequest,
				new InterstitialAdLoadCallback() {
					@Override
					public void onAdLoaded(InterstitialAd ad) {
						interstitialAd = ad;
						showInterstitialAd();
					}
					@Override
					public void onAdFailedToLoad(LoadAdError loadAdError) {
						Log.i("ADS_INTERSTITIAL", loadAdError.getMessage());
						interstitialAd = null;
					}
				});
	}

	/**
	 * Once the ad has been shown the callback clears interstitialAd, so a later call does nothing
	 * until another load succeeds.
	 */
	private void showInterstitialAd(){
		if(interstitialAd != null){
			interstitialAd.show(this);
			interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
				@Override
				public void onAdDismissedFullScreenContent() {}
				@Override
				public void onAdFailedToShowFullScreenContent(AdError adError) {}
				@Override
				public void onAdShowedFullScreenContent() {
					interstitialAd = null;
				}
			});
		}
	}

	/**
	 * DecryptImageTask calls this from doInBackground, where a toast cannot be shown directly, so
	 * the toast is posted to the UI thread.
	 */
	private void showMessageOnUiThread(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				VaultUtils.showToast(Fragment_Vault_Images_Single.this, message);
			}
		});
	}

	/**
	 * Acts on the page currently shown; the dialog does the work.
	 */
	public void Delete_Image(View v){
		showDeleteDialog(viewPager.getCurrentItem());
	}
	
	/**
	 * The ad request and the decryption are independent: decryption starts whether or not an ad is
	 * requested or loads.
	 */
	public void Hide_Image(View v){
		if(VaultUtils.isNetworkConnected(this) && VaultUtils.readStringPref(this, "pref_pro_app_purchased", "").equals("")){
			if(!adRequestedForHide){
				adRequestedForHide = true;
				loadInterstitialAd();
			}
		}
		new DecryptImageTask(viewPager.getCurrentItem()).execute();
	}
	
	public void Rename_Image(View v){
		showRenameDialog(viewPager.getCurrentItem());
	}
	
	/**
	 * Runs the whole deletion on the UI thread inside the confirm handler. The position is
	 * captured when the dialog opens and used again on confirm.
	 */
	public void showDeleteDialog(final int position){
		lastOpSucceeded = false;
		currentFilePath = Fragment_Vault_Images.displayPaths.get(position);
		
		// Example: "/storage/emulated/0/Vault/abc.jpg" gives "abc.jpg" and then "abc". Each
		// display path needs a dot after its last slash; without one lastIndexOf returns -1 and
		// substring throws.
		fileBaseName = currentFilePath.substring(currentFilePath.lastIndexOf("/")+1);
		fileBaseName = fileBaseName.substring(0, fileBaseName.lastIndexOf("."));
		
		new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.delete_image))
		.setMessage(getResources().getString(R.string.are_you_sure_you_want_to_delete)+" "+fileBaseName+" ?")
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Same ad rule as Hide_Image, guarded by its own flag so a delete can still
				// request an ad after a hide did.
				if(VaultUtils.isNetworkConnected(Fragment_Vault_Images_Single.this) && VaultUtils.readStringPref(Fragment_Vault_Images_Single.this, "pref_pro_app_purchased", "").equals("")){
					if(!adRequestedForDelete){
						adRequestedForDelete = true;
						loadInterstitialAd();
					}
				}
				final ProgressDialog progressDialog = new ProgressDialog(Fragment_Vault_Images_Single.this);
				progressDialog.setTitle(getResources().getString(R.string.deleting_image));
				progressDialog.show();
				
				// The encrypted file is the display path minus its extension, and its thumbnail
				// adds "_thumb". Paths under the external storage root, and all paths when no
				// vault tree URI is stored, are deleted as plain files; otherwise the documents
				// are looked up in the externalFolderName folder of the tree.
				if (currentFilePath.contains(""+Environment.getExternalStorageDirectory())) {
					lastOpSucceeded = (new File(currentFilePath.substring(0, currentFilePath.lastIndexOf("."))).delete());
					// lastOpSucceeded is the image file's result; the thumbnail's is not kept.
					new File(currentFilePath.substring(0, currentFilePath.lastIndexOf("."))+"_thumb").delete();
				} else {
					Uri vault = VaultUtils.getVaultUri(Fragment_Vault_Images_Single.this);
					if (vault.toString().equals("")) {
						lastOpSucceeded = (new File(currentFilePath.substring(0, currentFilePath.lastIndexOf("."))).delete());
						new File(currentFilePath.substring(0, currentFilePath.lastIndexOf("."))+"_thumb").delete();
					} else {							
						DocumentFile dir = DocumentFile.fromTreeUri(Fragment_Vault_Images_Single.this, vault);
						if (dir != null) {
							dir = dir.findFile(VaultUtils.externalFolderName);
							if (dir != null) {
								DocumentFile file = dir.findFile(fileBaseName);
								DocumentFile thumb = dir.findFile(fileBaseName + "_thumb");
								// The flag is the image document's result. If it is not found,
								// the flag stays false.
								if (file != null) {									
									lastOpSucceeded = file.delete();
								}
								if (thumb != null) {									
									thumb.delete();
								}	
							}
						}
					}
				}
				
				// On success the database row goes first, keyed by the display path, then the same
				// index is removed from all five lists so they stay aligned. notifyDataSetChanged
				// rebuilds every page because getItemPosition returns POSITION_NONE.
				if (lastOpSucceeded) {
					imageDatabase.deleteVaultImage(Fragment_Vault_Images.displayPaths.get(position));
					Fragment_Vault_Images.displayPaths.remove(position);
					Fragment_Vault_Images.fullPaths.remove(position);
					Fragment_Vault_Images.encryptionKeys.remove(position);
					Fragment_Vault_Images.sourceUriTrees.remove(position);
					Fragment_Vault_Images.rotations.remove(position);
					pagerAdapter.notifyDataSetChanged();
					VaultUtils.showToast(Fragment_Vault_Images_Single.this, getResources().getString(R.string.image_deleted));
					VaultUtils.scanFileAndDelete(getContentResolver(), Fragment_Vault_Images_Single.this, currentFilePath, false);
					// With no images left there is nothing to page through, so the screen is
					// closed.
					if(Fragment_Vault_Images.displayPaths.size()==0){
						onBackPressed();
					}
				} else {
					VaultUtils.showToast(Fragment_Vault_Images_Single.this, getResources().getString(R.string.unable_to_delete_image));
				}
				// The work above is synchronous, so the progress dialog is dismissed here whether
				// the delete succeeded or not.
				progressDialog.dismiss();
			}
		})
		.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();
	}
	
	/**
	 * Example: display path "/x/dir/abc.jpg" gives currentFilePath "/x/dir/abc", name "abc", ext
	 * ".jpg" and dir "/x/dir/". The user edits only the name; ext is appended again when the lists
	 * are updated.
	 */
	public void showRenameDialog(final int position){
		lastOpSucceeded = false;
		currentFilePath = Fragment_Vault_Images.displayPaths.get(position);
		currentFilePath = currentFilePath.substring(0, currentFilePath.lastIndexOf("."));
		String name = currentFilePath.substring(currentFilePath.lastIndexOf("/")+1);
		String ext = Fragment_Vault_Images.displayPaths.get(position).substring(Fragment_Vault_Images.displayPaths.get(position).lastIndexOf("."));
		String dir = currentFilePath.substring(0, currentFilePath.lastIndexOf("/") + 1);
		
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_rename_image);
		dialog.setTitle(getResources().getString(R.string.rename_image));
		Window window = dialog.getWindow();
		if(window!=null){
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// The stored app colour, defaulting to colorPrimary, tints the title background and both
		// buttons.
		int selectedColor = VaultUtils.readIntPref(this, "pref_selected_app_color", ContextCompat.getColor(Fragment_Vault_Images_Single.this, R.color.colorPrimary));
		
		TextView titleView = (TextView) dialog.findViewById(R.id.textView1);
		titleView.setBackgroundColor(selectedColor);
		
		final EditText nameEditText = (EditText) dialog.findViewById(R.id.editText1);
		TextView cancelButton = (TextView) dialog.findViewById(R.id.button1);
		TextView saveButton = (TextView) dialog.findViewById(R.id.button2);
		
		cancelButton.setTextColor(selectedColor);
		saveButton.setTextColor(selectedColor);
		
		nameEditText.setText(name);
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				dialog.dismiss();
			}
		});
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				final String newName = nameEditText.getText().toString();
				// A blank name only shows a toast; the dialog is still dismissed below.
				if(nameEditText.getText().toString().equals("")){
					VaultUtils.showToast(Fragment_Vault_Images_Single.this, getResources().getString(R.string.name_can_not_be_blank));
				}else{
					if (currentFilePath.contains(""+Environment.getExternalStorageDirectory())) {
						// The existence check compares against the encrypted name without
						// extension, and is made only in the external-storage branch.
						if((new File(dir+nameEditText.getText().toString()).exists())){
							runOnUiThread(new Runnable(){
								@Override
								public void run() {
									VaultUtils.showToast(Fragment_Vault_Images_Single.this, getResources().getString(R.string.file_name_already_exists));
								}
							});
						}else{
							// The encrypted file is renamed first, then its thumbnail; the flag
							// keeps the thumbnail rename's result.
							lastOpSucceeded = new File(currentFilePath).renameTo(new File(dir+nameEditText.getText().toString()));
							lastOpSucceeded = new File(currentFilePath + "_thumb").renameTo(new File(dir+nameEditText.getText().toString()+"_thumb"));
						}
					} else {
						Uri vault = VaultUtils.getVaultUri(Fragment_Vault_Images_Single.this);
						if (vault.toString().equals("")) {
							lastOpSucceeded = new File(currentFilePath).renameTo(new File(dir+nameEditText.getText().toString()));
							lastOpSucceeded = new File(currentFilePath + "_thumb").renameTo(new File(dir+nameEditText.getText().toString()+"_thumb"));
						} else {
							
						DocumentFile svault = DocumentFile.fromTreeUri(Fragment_Vault_Images_Single.this, vault);
							if (svault != null) {
								svault = svault.findFile(VaultUtils.externalFolderName);
								if (svault != null) {
									// Documents are looked up by the old name. When both are found
									// the flag ends as the thumbnail rename's result; when neither
									// is, it stays false.
									DocumentFile file = svault.findFile(name);
									DocumentFile thumb = svault.findFile(name + "_thumb");
									if (file != null) {									
										lastOpSucceeded = file.renameTo(nameEditText.getText().toString());
									}
									if (thumb != null) {									
										lastOpSucceeded = thumb.renameTo(nameEditText.getText().toString()+"_thumb");
									}
								}
							}
							
						}
					}
					
					// fullPaths keeps its directory and takes the new name: "/Pictures/abc.jpg"
					// renamed to "xyz" becomes "/Pictures/xyz.jpg", and the display path becomes
					// "/x/dir/xyz.jpg". Keys, URI trees and rotations do not depend on the name,
					// so only the two path lists are replaced, at the same index.
					if (lastOpSucceeded) {
						String path = Fragment_Vault_Images.fullPaths.get(position);
						path = path.substring(0, path.lastIndexOf("/")+1);
						
						// A new local instance shadows the imageDatabase field for this update.
						ImageVaultDatabase imageDatabase = new ImageVaultDatabase(Fragment_Vault_Images_Single.this);
						// Arguments are the new full path, the new display path, then the old
						// display path that identifies the row, read before the list entry is
						// replaced.
						imageDatabase.updateVaultPath(path+newName+ext, dir+newName+ext, Fragment_Vault_Images.displayPaths.get(position));
						Fragment_Vault_Images.displayPaths.remove(position);
						Fragment_Vault_Images.fullPaths.remove(position);
						Fragment_Vault_Images.displayPaths.add(position, dir+newName+ext);
						Fragment_Vault_Images.fullPaths.add(position, path+newName+ext);
						pagerAdapter.notifyDataSetChanged();
						
						VaultUtils.showToast(Fragment_Vault_Images_Single.this, getResources().getString(R.string.success));
					} else {
						VaultUtils.showToast(Fragment_Vault_Images_Single.this, getResources().getString(R.string.unable_to_rename_image));
					}
				}
				// Reached on success, on failure and on a blank name alike.
				dialog.dismiss();
			}});
		dialog.show();
	}
	
	
	@Override
	public void onBackPressed(){
		viewPager.setAdapter(null);
		super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		applyThemeFromPreferences();
		setContentView(R.layout.fragment_home_images_single);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		imageDatabase = new ImageVaultDatabase(this);
		Bundle bundle = this.getIntent().getExtras();
		if(bundle!=null){
			startPosition = bundle.getInt("POSITION");
		}
		encryptedDir = VaultUtils.getInternalVaultPath();
		vaultDir = VaultUtils.getSdCardRoot(this);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		// Keeps one page on each side alive, so at most three ImageLoaderTasks are needed around
		// the current page.
		viewPager.setOffscreenPageLimit(1);
		pagerAdapter = new ImagePagerAdapter(this);
		viewPager.setAdapter(pagerAdapter);
		// Set after the adapter is attached; before that the pager has no pages to select.
		viewPager.setCurrentItem(startPosition);
		
		ImageView backArrow = (ImageView) findViewById(R.id.imageView1);
			backArrow.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
					Fragment_Vault_Images_Single.this.onBackPressed();
	            }
	        });
		ImageView shareImage = (ImageView) findViewById(R.id.ImageView03);
			shareImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Share decrypts the current image into a new file. On any failure it returns
					// without sharing; the MIME type is always image/jpeg whatever the extension.
					String path = Fragment_Vault_Images.displayPaths.get(viewPager.getCurrentItem());
					// The picture is decrypted under its own name into the external cache, which
					// the file provider serves.
					File plain = new File(getExternalCacheDir(), path.substring(path.lastIndexOf("/") + 1));
					try {
						byte[] key = Base64.decode(Fragment_Vault_Images.encryptionKeys.get(viewPager.getCurrentItem()), Base64.DEFAULT);
						VaultUtils.writeFile(plain, VaultUtils.decrypt(key, Files.toByteArray(new File(path.substring(0, path.lastIndexOf("."))))));
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}
					Intent share = new Intent();
					share.setAction(Intent.ACTION_SEND);
					// The authority string must match the FileProvider declared for the app, or
					// getUriForFile throws.
					share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(Fragment_Vault_Images_Single.this, "com.tools.devimagevault.provider", plain));
					share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					share.setType("image/jpeg");
					Fragment_Vault_Images_Single.this.startActivity(Intent.createChooser(share, ""));
				}
			});
		
		menuLayout = (RelativeLayout) findViewById(R.id.menu_layout);
		topMenuLayout = (RelativeLayout) findViewById(R.id.menu_layoutTop);
		nameText = (TextView) findViewById(R.id.textView2);
		
		ImageView lock = (ImageView) findViewById(R.id.imageView2);
		// On this screen the lock button unhides, so its icon and label show the unlock action.
		lock.setImageResource(R.drawable.ic_white_unlock);
			lock.setColorFilter(ContextCompat.getColor(this, R.color.colorWhite));
		TextView lockText = (TextView) findViewById(R.id.textView1);
		lockText.setText(getResources().getString(R.string.unhide));


		// Reset on every onCreate, so a recreated screen may request each ad again.
		adRequestedForHide = false;
		adRequestedForDelete = false;
		pageChangeCount = 0;
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int position) {
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				try{
					// arg0 is the leftmost visible page, so the name updates while dragging.
					// Errors are swallowed, for example an index past the end right after a
					// removal.
					nameText.setText(Fragment_Vault_Images.displayPaths.get(arg0).substring(Fragment_Vault_Images.displayPaths.get(arg0).lastIndexOf("/")+1));
				}catch(Exception e){}
			}
			@Override
			public void onPageSelected(int position) {
				// The counter keeps growing past 4, so the equality test fires a single time per
				// onCreate.
				pageChangeCount++;
				// An ad is requested once, on the fourth page change
				if(pageChangeCount == 4 && VaultUtils.isNetworkConnected(Fragment_Vault_Images_Single.this) && VaultUtils.readStringPref(Fragment_Vault_Images_Single.this, "pref_pro_app_purchased", "").equals("")){
					loadInterstitialAd();
				}
			}
		});
	}
	
	/**
	 * Unhides one image: it decrypts the encrypted copy to the original location in fullPaths,
	 * deletes the encrypted copy and thumbnail, then drops the entry from the database and lists.
	 * The position is fixed when the task is created.
	 */
	private class DecryptImageTask extends AsyncTask<Void, Void, Void>{
		private ProgressDialog progressDialog = null;
		int position;

		DecryptImageTask(int pos) {
			position = pos;
		}

		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(Fragment_Vault_Images_Single.this, null, getResources().getString(R.string.decrypting_image));
			super.onPreExecute();
		}

		protected Void doInBackground(Void... voids) {
			// fileName is the display file name with its extension, e.g. "abc.jpg"; the encrypted
			// file on disk is "abc".
			String fileName = Fragment_Vault_Images.displayPaths.get(position);
			fileName = fileName.substring(fileName.lastIndexOf("/")+1);
			File encrypted = null;
			encrypted = new File(Fragment_Vault_Images.displayPaths.get(position));
			File decrypted = new File(Fragment_Vault_Images.fullPaths.get(position));
			File parent = decrypted.getParentFile();

			boolean sourceDeleted = false;
			boolean destinationCreated = false;
			
			// The original folder may no longer exist, so it is created before writing; the mkdirs
			// result is only logged.
			if(parent!=null && !parent.exists()){
				Log.d("PARENT", String.valueOf(parent.mkdirs()));
			}
			// Paths under the external storage root read the encrypted bytes from encryptedDir.
			// Other paths read from vaultDir, and the SAF document is used when storageRoot
			// is set.
			if (Fragment_Vault_Images.displayPaths.get(position).contains(""+Environment.getExternalStorageDirectory())) {
				// An existing destination is never overwritten; both flags stay false, so the
				// failure message at the end also appears.
				if(!decrypted.exists()){
					byte[] key = Base64.decode(Fragment_Vault_Images.encryptionKeys.get(position), Base64.DEFAULT);
					try {
						// Write comes first, deletes second. The delete results are only logged,
						// and both flags become true once the write returned without throwing.
						VaultUtils.writeFile(decrypted, VaultUtils.decrypt(key, Files.toByteArray(new File(encryptedDir+"/"+fileName.substring(0, fileName.lastIndexOf("."))))));
						Log.d("ENC FILE DELETE: ", String.valueOf(new File(encryptedDir+"/"+fileName.substring(0, fileName.lastIndexOf("."))).delete()));
						Log.d("ENC THUMB DELETE: ", String.valueOf(new File(encryptedDir+"/"+fileName.substring(0, fileName.lastIndexOf("."))+"_thumb").delete()));
						sourceDeleted = true;
						destinationCreated = true;
					} catch (Exception e) {
						e.printStackTrace();
					}
					Log.d("FINAL DELETE RESULT: ", ""+sourceDeleted);
				}else{
					showMessageOnUiThread(Fragment_Vault_Images_Single.this.getString(R.string.file_name_already_exists));
				}
			} else {
				if (!decrypted.exists()){
					byte[] decryptedImage = new byte[(int) encrypted.length()];
					byte[] key = Base64.decode(Fragment_Vault_Images.encryptionKeys.get(position), Base64.DEFAULT);
					
					try{
						decryptedImage = Files.toByteArray(new File(vaultDir+"/"+fileName.substring(0, fileName.lastIndexOf("."))));
						decryptedImage = VaultUtils.decrypt(key, decryptedImage);
					}catch(Exception e){
						e.printStackTrace();
						// Not decrypted: nothing is written and the image stays in the vault.
						showMessageOnUiThread(getString(R.string.something_happened_while_decrypt));
						return null;
					}
					
					// With a storage-access root set, the plain image is written through it and
					// the encrypted document and thumbnail are deleted from storageFolder.
					// sourceDeleted ends as the thumbnail's result when a thumbnail is found.
					if(Fragment_Vault_Images.storageRoot!=null){
						destinationCreated = VaultUtils.writeImageFile(getContentResolver(), Fragment_Vault_Images.storageRoot, decryptedImage, fileName);
						if(destinationCreated){
							DocumentFile file = Fragment_Vault_Images.storageFolder.findFile(fileName.substring(0, fileName.lastIndexOf(".")));
							sourceDeleted = ((file!=null) ? file.delete() : false);
							Log.d("ENC FILE DELETE: ", ""+sourceDeleted);
							
							DocumentFile thumb = Fragment_Vault_Images.storageFolder.findFile(fileName.substring(0, fileName.lastIndexOf("."))+"_thumb");
							if (thumb != null) {
								sourceDeleted = thumb.delete();
							}
							Log.d("ENC THUMB DELETE: ", ""+sourceDeleted);
						}
					}else{
						// Without a storage-access root the plain image is written to the
						// fullPaths file and the encrypted copies in vaultDir are deleted as
						// files.
						try {
							VaultUtils.writeFile(decrypted, decryptedImage);
							Log.d("ENC FILE DELETE: ", String.valueOf(new File(vaultDir+"/"+fileName.substring(0, fileName.lastIndexOf("."))).delete()));
							Log.d("ENC THUMB DELETE: ", String.valueOf(new File(vaultDir+"/"+fileName.substring(0, fileName.lastIndexOf("."))+"_thumb").delete()));
							sourceDeleted = true;
							destinationCreated = true;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}						
				}else{
					showMessageOnUiThread(Fragment_Vault_Images_Single.this.getString(R.string.file_name_already_exists));
				}
			}

			Log.d("SOURCE DELETED", ""+sourceDeleted);
			Log.d("DESTINATION CREATED", ""+destinationCreated);
			
			// The database row and list entries are removed only when the plain copy was written
			// and the source counted as deleted; otherwise the image stays in the vault and lists.
			if(destinationCreated && sourceDeleted){
				VaultUtils.scanFileAndDelete(getContentResolver(), Fragment_Vault_Images_Single.this, decrypted.toString(), false);
				
				imageDatabase.deleteVaultImage(encrypted.toString());

				// The lists the pager reads change on the UI thread, together with its notification.
				runOnUiThread(() -> {
					Fragment_Vault_Images.displayPaths.remove(position);
					Fragment_Vault_Images.fullPaths.remove(position);
					Fragment_Vault_Images.encryptionKeys.remove(position);
					Fragment_Vault_Images.sourceUriTrees.remove(position);
					Fragment_Vault_Images.rotations.remove(position);
					pagerAdapter.notifyDataSetChanged();
				});
			}else{
				showMessageOnUiThread(getString(R.string.something_happened_while_decrypt));
			}
			return null;
		}

		protected void onProgressUpdate(Void... voids) {
			super.onProgressUpdate(voids);
		}

		/**
		 * The removal posted from doInBackground was queued on the UI thread before this callback,
		 * so the size check sees the updated lists and the last unhide closes the screen.
		 */
		protected void onPostExecute(Void result) {
			pagerAdapter.notifyDataSetChanged();
			if(Fragment_Vault_Images.displayPaths.size()==0){
				onBackPressed();
			}
			progressDialog.dismiss();
			super.onPostExecute(result);
		}

		protected void onCancelled() {
			super.onCancelled();
		}
	}
	/**
	 * Pages are built from the shared lists on demand. Because getItemPosition returns
	 * POSITION_NONE, every notifyDataSetChanged destroys and re-creates the pages, which keeps
	 * them correct after a removal at any index.
	 */
	class ImagePagerAdapter extends PagerAdapter {
		private Context context;
		/**
		 * Cleared by onPostExecute and recycled by destroyItem when set. Loader tasks decode into
		 * their own bitmap, not this one, so no page's bitmap is cleared or recycled by another.
		 */
		private Bitmap imageBmap = null;
		
		ImagePagerAdapter(Context context) {
			this.context = context;
		}
		/**
		 * Its inputs come from view tags set in instantiateItem: the image view carries the
		 * encrypted file path, the progress bar the Base64 key, and the text view the rotation in
		 * degrees.
		 */
		private class ImageLoaderTask extends AsyncTask<Object, Void, Bitmap> {
			private ImageView imageView;
			private ProgressBar progressBar;
			private String url;
			private String key;
			int rotation;
			
			ImageLoaderTask(ImageView imageView, ProgressBar progressBar, TextView textView) {
				this.imageView = imageView;
				this.progressBar = progressBar;
				progressBar.setVisibility(View.VISIBLE);
				this.url = imageView.getTag().toString();
				this.key = progressBar.getTag().toString();
				// The rotation tag must print as a whole number, or parseInt throws here on the UI
				// thread.
				this.rotation = Integer.parseInt(textView.getTag().toString());
			}
			
			@Override
			protected Bitmap doInBackground(Object... params) {
				File file = new File(url);
				Bitmap imageBmap = null;
				if(file.exists()){
					byte[] plainData = null;
					Bitmap original;
					byte[] decodedKey;
					try{
						decodedKey = Base64.decode(key, Base64.DEFAULT);
						plainData = Files.toByteArray(new File(url));
						plainData = VaultUtils.decrypt(decodedKey, plainData);
					}catch(Exception e){
						e.printStackTrace();
					}
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPurgeable = true;
					boolean decoded = false;
					// Sample sizes go 2, 4, 6 and so on: the first try decodes at about half width
					// and height, and each OutOfMemoryError, in the decode or the rotation,
					// retries smaller.
					int scale = 2;
					// Retry with a larger sample size until the bitmap fits in memory
					while (decoded == false) {
						options.inSampleSize = scale;
						scale += 2;
						try {
							if (plainData != null) {
								original = BitmapFactory.decodeByteArray(plainData, 0, plainData.length, options);
								imageBmap = original;
							}
							// Nothing decrypted, or bytes that are no image: no retry helps.
							if (imageBmap == null)
								break;
							
							if(rotation != 0){
								Matrix matrix = new Matrix();
								matrix.postRotate(rotation);
								// Rotation builds a new bitmap; e.g. 90 turns a 400x300 decode
								// into 300x400.
								imageBmap = Bitmap.createBitmap(imageBmap, 0, 0, imageBmap.getWidth(), imageBmap.getHeight(), matrix, true);
							}
							
							if (imageBmap != null) {
								decoded = true;
							}
						} catch (OutOfMemoryError e) {
							decoded = false;
						}
					}
				}
				return imageBmap;
			}
			@Override
			protected void onPostExecute(Bitmap bitmap) {
				final ImageView im = imageView;
				// The page may have been rebuilt for another image while decoding ran; a stale
				// result is dropped and its progress bar left as it was.
				if(!imageView.getTag().toString().equals(url)){
					return;
				}else{
					if(bitmap!=null && im!=null){
						im.setVisibility(View.VISIBLE);
						im.setImageBitmap(bitmap);
					}else{
						if(im!=null){
							im.setVisibility(View.VISIBLE);
						}
					}
				}
				progressBar.setVisibility(View.GONE);
				imageBmap = null;
			}
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object obj) {
			// obj is the page layout that instantiateItem returned.
			container.removeView(((RelativeLayout) obj));
			if(imageBmap!=null){
				imageBmap.recycle();
			}
		}
		@Override
		public int getCount() {
			return Fragment_Vault_Images.displayPaths.size();
		}
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
		@Override
		public CharSequence getPageTitle(int position) {
			return "";
		}
		@Override
		public float getPageWidth(int position) {
			return 1f;
		}
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			View view = inflater.inflate(R.layout.fragment_home_images_single_pager_adapter, container, false);
			GestureImageView imageView = (GestureImageView) view.findViewById(R.id.imageView1);
			// Tapping the image toggles the top and bottom menus
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(menuLayout.getVisibility()==View.VISIBLE){
						collapseView(menuLayout);
						collapseView(topMenuLayout);
					}else{
						expandView(menuLayout);
						expandView(topMenuLayout);
					}
				}
			});
			
			ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
			TextView rotationText = (TextView) view.findViewById(R.id.textViewOrientation);
			rotationText.setTag(Fragment_Vault_Images.rotations.get(position));
			// The image file is the display path minus its extension; when it is absent no loader
			// starts and the page gets no bitmap.
			String url = Fragment_Vault_Images.displayPaths.get(position).substring(0, Fragment_Vault_Images.displayPaths.get(position).lastIndexOf("."));
			
			File file = new File(url);
			if(file.exists()){
				// The path tag is also what onPostExecute compares to detect a stale result.
				imageView.setTag(url);
				progressBar.setTag(Fragment_Vault_Images.encryptionKeys.get(position));
				Log.d("TAG", "Loading image for position: " + position);
				new ImageLoaderTask(imageView, progressBar, rotationText).execute();
			}
			(container).addView(view);
			return view;
		}
		@Override
		public boolean isViewFromObject(View v, Object obj) {
			// instantiateItem returns the page view itself as the key, so identity comparison
			// matches each page to its key.
			return v == obj;
		}
				
		/**
		 * Measures the menu's natural height, then grows it from 0 linearly and ends on
		 * WRAP_CONTENT so later content changes still fit. Duration is one millisecond per dp: 96
		 * px at density 2 gives 48 ms.
		 */
		private void expandView(final View v) {
			v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			final int height = v.getMeasuredHeight();
			
			v.getLayoutParams().height = 0;
			v.setVisibility(View.VISIBLE);
			
			Animation a = new Animation(){
				@Override
				protected void applyTransformation(float interpolatedTime, Transformation t) {
					v.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int)(height*interpolatedTime);
					v.requestLayout();
				}
				@Override
				public boolean willChangeBounds() {
					return true;
				}
			};
			float density = v.getContext().getResources().getDisplayMetrics().density;
			a.setDuration((int) (height/density));
			v.startAnimation(a);
		}
		/**
		 * Shrinks from the last measured height to 0, then becomes INVISIBLE, which the tap
		 * handler reads as hidden so the next tap expands. The duration uses the same
		 * one-millisecond-per-dp rule as expandView.
		 */
		private void collapseView(final View v) {
			final int height = v.getMeasuredHeight();
			
			Animation a = new Animation(){
				@Override
				protected void applyTransformation(float interpolatedTime, Transformation t) {
					if(interpolatedTime==1){
						v.setVisibility(View.INVISIBLE);
					}else{
						v.getLayoutParams().height = height - (int)(height*interpolatedTime);
						v.requestLayout();
					}
				}
				@Override
				public boolean willChangeBounds() {
					return true;
				}
			};
			float density = v.getContext().getResources().getDisplayMetrics().density;
			a.setDuration((int) (height/density));
			v.startAnimation(a);
			
		}
	}
}
