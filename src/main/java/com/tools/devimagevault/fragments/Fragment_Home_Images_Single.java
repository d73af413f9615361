/*
 * Full-screen activity that pages through the image paths in
 * Fragment_Home_Images.filteredImagePaths and lets the user share, delete, rename or hide the
 * image on screen. The pager adapter reads that static list directly, so each change to it is
 * followed by notifyDataSetChanged, and returning POSITION_NONE makes the pager rebuild its pages.
 * Delete and rename run on the UI thread and use either java.io.File or the picked folder's
 * DocumentFile, depending on whether the path contains the primary external storage path. Hiding
 * runs in EncryptImageTask, which encrypts the file and a scaled thumbnail, writes both into a
 * vault directory, records them in ImageVaultDatabase and removes the source from the list.
 * Interstitial ads may load on the first hide, the first confirmed delete and the fourth page
 * selection, but only when the device is online and the pro preference is empty.
 */
package com.tools.devimagevault.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.ImageView;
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

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

import views.ImagePageView;

/**
 * Started with an optional int extra POSITION that chooses the first page. Everything it shows
 * comes from static fields of Fragment_Home_Images, not from the intent.
 */
public class Fragment_Home_Images_Single extends BaseActivity {
    private ViewPager viewPager;
    private ImagePagerAdapter adapter;
    private RelativeLayout menuLayout, menuLayoutTop;
    private TextView fileNameView;
    /**
     * Index into filteredImagePaths that the pager opens on; it stays 0 when the intent has no
     * extras.
     */
    private int startPosition = 0;
    /**
     * Written by confirmDelete and showRenameDialog before their dialogs open, and read later by
     * the dialog click handlers, so it holds the path from the most recent of those calls.
     */
    private String currentPath = "";
    /**
     * Vault destinations filled in onCreate; EncryptImageTask writes the encrypted image and its
     * thumbnail into one of them.
     */
    private String privateDirectory = "", publicDirectory = "";
    private ImageVaultDatabase database;
    /**
     * Login password read at the end of onCreate and stored in the database row of each image
     * hidden from this screen.
     */
    private String password = "";
    /**
     * Shared image loader singleton, initialised in onCreate before the pager creates any page.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Each flag limits ad loading to the first hide and the first confirmed delete; onCreate
     * resets both, so each new activity instance gets one ad per action.
     */
    private boolean adShownOnHide = false, adShownOnDelete = false;
    /**
     * Set by the load callback and cleared once the ad has shown or when loading fails, so
     * showInterstitialAd does nothing without a fresh ad.
     */
    private InterstitialAd interstitialAd;
    /**
     * Counts page selections since onCreate; only the value 4 triggers an ad load, and the counter
     * keeps rising after that.
     */
    private int adCounter = 0;

    /**
     * Result flag shared by delete, rename and the background hide task; each one sets it to false
     * before it starts so an earlier result cannot leak into its own check.
     */
    private boolean operationSucceeded = false;

    /**
     * Decodes the file at path, scales it to VaultUtils.targetHeight while keeping the aspect
     * ratio, and returns it as JPEG bytes; any exception, including a null bitmap from
     * decodeStream reaching getWidth, is caught and makes it return null. Example: a 4000×3000
     * picture has a ratio of 1.333, so a target height of 240 gives a width of 320.
     */
    private byte[] decodeScaledJpeg(String path) {
        byte[] jpegBytes = null;
        try (FileInputStream fis = new FileInputStream(path)) {
            Bitmap image = BitmapFactory.decodeStream(fis);

            // Calculate the aspect ratio of the original image
            float aspectRatio = (float) image.getWidth() / image.getHeight();

            // Determine target width based on the aspect ratio and desired height
            int targetHeight = VaultUtils.targetHeight;
            // The cast truncates toward zero, so a very tall, narrow image can give a width of 0;
            // createScaledBitmap rejects that with an exception, which the catch below turns into
            // a null result.
            int targetWidth = (int) (targetHeight * aspectRatio);

            // Scale the image to the target width and height
            Bitmap resizedImage = Bitmap.createScaledBitmap(image, targetWidth, targetHeight, false);

            // Compress the scaled image to JPEG format
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Quality 100 keeps the most detail the JPEG encoder allows; the bitmap was scaled
            // with filtering off.
            resizedImage.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            jpegBytes = baos.toByteArray();
        } catch (Exception e) {
            // Failures are only logged; callers receive null and must cope with it.
            e.printStackTrace();
        }
        return jpegBytes;
    }


    /**
     * Maps the stored color number 0 to 23 onto AppTheme through AppTheme23; a number outside that
     * range leaves the theme untouched. onCreate calls it before setContentView because a theme
     * set after inflation does not restyle views that already exist.
     */
    private void applySelectedTheme() {
        // When the preference has never been saved, the default 0 selects AppTheme.
        int colorNumber = VaultUtils.readIntPref(this, "pref_selected_app_color_number", 0);
        if (colorNumber == 0) {
            this.setTheme(R.style.AppTheme);
        }
        if (colorNumber == 1) {
            this.setTheme(R.style.AppTheme1);
        }
        if (colorNumber == 2) {
            this.setTheme(R.style.AppTheme2);
        }
        if (colorNumber == 3) {
            this.setTheme(R.style.AppTheme3);
        }
        if (colorNumber == 4) {
            this.setTheme(R.style.AppTheme4);
        }
        if (colorNumber == 5) {
            this.setTheme(R.style.AppTheme5);
        }
        if (colorNumber == 6) {
            this.setTheme(R.style.AppTheme6);
        }
        if (colorNumber == 7) {
            this.setTheme(R.style.AppTheme7);
        }
        if (colorNumber == 8) {
            this.setTheme(R.style.AppTheme8);
        }
        if (colorNumber == 9) {
            this.setTheme(R.style.AppTheme9);
        }
        if (colorNumber == 10) {
            this.setTheme(R.style.AppTheme10);
        }
        if (colorNumber == 11) {
            this.setTheme(R.style.AppTheme11);
        }
        if (colorNumber == 12) {
            this.setTheme(R.style.AppTheme12);
        }
        if (colorNumber == 13) {
            this.setTheme(R.style.AppTheme13);
        }
        if (colorNumber == 14) {
            this.setTheme(R.style.AppTheme14);
        }
        if (colorNumber == 15) {
            this.setTheme(R.style.AppTheme15);
        }
        if (colorNumber == 16) {
            this.setTheme(R.style.AppTheme16);
        }
        if (colorNumber == 17) {
            this.setTheme(R.style.AppTheme17);
        }
        if (colorNumber == 18) {
            this.setTheme(R.style.AppTheme18);
        }
        if (colorNumber == 19) {
            this.setTheme(R.style.AppTheme19);
        }
        if (colorNumber == 20) {
            this.setTheme(R.style.AppTheme20);
        }
        if (colorNumber == 21) {
            this.setTheme(R.style.AppTheme21);
        }
        if (colorNumber == 22) {
            this.setTheme(R.style.AppTheme22);
        }
        if (colorNumber == 23) {
            this.setTheme(R.style.AppTheme23);
        }
    }

    /**
     * Requests one interstitial with the ad unit ID from resources. The load callback shows the ad
     * as soon as it arrives, so each successful load leads straight to one display.
     */
    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, getString(R.string.adsInterstitialID), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        // Stored before the show call because showInterstitialAd reads the field
                        // rather than a parameter.
                        interstitialAd = ad;
                        showInterstitialAd();
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        // The failure is only logged, and the field is cleared so a later show
                        // call does nothing.
                        Log.i("ADS_INTERSTITIAL", adError.getMessage());
                        interstitialAd = null;
                    }
                });
    }

    /**
     * Does nothing when no ad is loaded; otherwise it shows the ad and attaches the callback that
     * clears the reference.
     */
    private void showInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.show(this);
            // Only the shown event changes state; the failure and dismissal callbacks leave the
            // field as it is.
            interstitialAd.setFullScreenContentCallback(
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                        }

                        @Override
                        public void onAdDismissedFullScreenContent() {
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            // Dropping the reference once shown keeps the same ad object from
                            // being shown twice.
                            interstitialAd = null;
                        }
                    });
        }
    }

    /**
     * EncryptImageTask reports errors from its background thread, and toasts must be posted to the
     * main thread, so the message goes through runOnUiThread.
     */
    private void showToastOnUiThread(String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                VaultUtils.showToast(Fragment_Home_Images_Single.this, message);
            }
        });
    }


    /**
     * Click handler that takes the tapped View and acts on the page currently shown by the pager.
     */
    public void Delete_Image(View view) {
        confirmDelete(viewPager.getCurrentItem());
    }

    /**
     * Starts an ad load, when allowed, and the encryption task side by side; the hide goes ahead
     * whatever happens to the ad.
     */
    public void Hide_Image(View view) {
        // Ads load only with a network connection and an empty pro purchase preference, the same
        // test used for delete and page changes.
        if (VaultUtils.isNetworkConnected(this) && VaultUtils.readStringPref(Fragment_Home_Images_Single.this, "pref_pro_app_purchased", "").equals("")) {
            if (!adShownOnHide) {
                adShownOnHide = true;
                loadInterstitialAd();
            }
        }
        // The task captures the current index now, so later swipes do not change which image it
        // encrypts.
        new EncryptImageTask(viewPager.getCurrentItem()).execute();
    }

    public void Rename_Image(View view) {
        showRenameDialog(viewPager.getCurrentItem());
    }

    /**
     * position must be a valid index into filteredImagePaths, otherwise get throws before any
     * dialog appears. The actual delete happens only in the positive button handler.
     */
    public void confirmDelete(final int position) {
        operationSucceeded = false;
        this.currentPath = Fragment_Home_Images.filteredImagePaths.get(position);
        // Takes the text after the last slash, so "/x/y/a.jpg" gives "a.jpg"; a path with no slash
        // yields lastIndexOf -1, and +1 gives 0, so the whole string is used.
        final String fileNametoDelete = currentPath.substring(currentPath.lastIndexOf("/") + 1);
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.delete_image))
                .setMessage(getString(R.string.are_you_sure_you_want_to_delete) + " " + fileNametoDelete + " ?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (VaultUtils.isNetworkConnected(Fragment_Home_Images_Single.this) && VaultUtils.readStringPref(Fragment_Home_Images_Single.this, "pref_pro_app_purchased", "").equals("")) {
                            if (!adShownOnDelete) {
                                adShownOnDelete = true;
                                loadInterstitialAd();
                            }
                        }

                        // The delete runs synchronously inside this click handler, so the progress
                        // dialog is shown and dismissed within the same call on the UI thread.
                        final Dialog progressDialog = new ProgressDialog(Fragment_Home_Images_Single.this);
                        progressDialog.setTitle(getString(R.string.deleting_image));
                        progressDialog.setCancelable(false);
                        progressDialog.show();

                        // String concatenation turns the File into its path text, and contains is
                        // a substring test, not a prefix test.
                        String sdCard = "" + Environment.getExternalStorageDirectory();
                        if (currentPath.contains(sdCard)) {
                            File file2delete = new File(currentPath);
                            operationSucceeded = file2delete.delete();
                        } else {
                            // Paths outside primary storage are looked up by display name in the
                            // picked folder when one is set; without a picked folder the plain
                            // File delete is tried.
                            if (Fragment_Home_Images.folderDocument != null) {
                                DocumentFile imageToDelete = Fragment_Home_Images.folderDocument.findFile(fileNametoDelete);
                                // When no document in the folder has that name, the flag stays
                                // false and the failure toast is shown.
                                if (imageToDelete != null) {
                                    operationSucceeded = imageToDelete.delete();
                                }
                            } else {
                                File file2delete = new File(currentPath);
                                operationSucceeded = file2delete.delete();
                            }
                        }

                        if (operationSucceeded) {
                            // The index is removed before notifyDataSetChanged because the adapter
                            // counts and loads pages straight from this list.
                            Fragment_Home_Images.filteredImagePaths.remove(position);
                            adapter.notifyDataSetChanged();
                            VaultUtils.showToast(Fragment_Home_Images_Single.this, getString(R.string.image_deleted));
                            // Hands the removed path and the success flag to
                            // VaultUtils.scanFileAndDelete after the list and pager are updated.
                            VaultUtils.scanFileAndDelete(getContentResolver(), Fragment_Home_Images_Single.this, currentPath, operationSucceeded);
                            // Once the last image is gone there is nothing to page through, so the
                            // screen closes through onBackPressed, which also detaches the
                            // adapter.
                            if (Fragment_Home_Images.filteredImagePaths.size() == 0) {
                                onBackPressed();
                            }
                        } else {
                            VaultUtils.showToast(Fragment_Home_Images_Single.this, getString(R.string.unable_to_delete_image));
                        }
                        progressDialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                }).show();
    }

    /**
     * Opens a custom dialog prefilled with the current file name. The rename happens in the second
     * button's handler, which picks the storage route the same way confirmDelete does.
     */
    public void showRenameDialog(final int position) {
        operationSucceeded = false;
        this.currentPath = Fragment_Home_Images.filteredImagePaths.get(position);
        final String fileNametoRename = currentPath.substring(currentPath.lastIndexOf("/") + 1);
        // Keeps the trailing slash, so "/x/y/a.jpg" gives "/x/y/" and a new name can simply be
        // appended.
        final String folderPath = currentPath.substring(0, currentPath.lastIndexOf("/") + 1);

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_rename_image);
        dialog.setTitle(getString(R.string.rename_image));

        // Falls back to colorPrimary when no app color has been saved; the same color tints the
        // header and both buttons.
        int selectedColor = VaultUtils.readIntPref(this, "pref_selected_app_color", ContextCompat.getColor(this, R.color.colorPrimary));

        final TextView textView1 = (TextView) dialog.findViewById(R.id.textView1);
        textView1.setBackgroundColor(selectedColor);

        // getWindow can return null, so the full-width layout is applied only when a window
        // exists.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        final EditText editText = (EditText) dialog.findViewById(R.id.editText1);
        TextView button1 = (TextView) dialog.findViewById(R.id.button1);
        TextView button2 = (TextView) dialog.findViewById(R.id.button2);

        button1.setTextColor(selectedColor);
        button2.setTextColor(selectedColor);

        // The field starts with the full name, extension included, so the extension is lost unless
        // the user keeps it.
        editText.setText(fileNametoRename);

        // The first button just closes the dialog without renaming.
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The second button validates the entered name and renames the file.
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String fileNametoBeSaved = editText.getText().toString();
                File finalFile = new File(folderPath + fileNametoBeSaved);
                // The duplicate check comes first and uses a plain File even for document-backed
                // paths; entering the unchanged name finds the existing file and shows the exists
                // toast. A blank name fails the first condition and reaches the blank-name toast
                // instead.
                if (!fileNametoBeSaved.equals("") && finalFile.exists()) {
                    VaultUtils.showToast(Fragment_Home_Images_Single.this, getString(R.string.name_already_exists_in_the_folder_please_rename_file));
                } else {
                    if (editText.getText().toString().equals("")) {
                        VaultUtils.showToast(Fragment_Home_Images_Single.this, getString(R.string.name_can_not_be_blank));
                    } else {
                        String sdCard = "" + Environment.getExternalStorageDirectory();
                        // Same storage choice as in delete: a direct File rename under primary
                        // storage, a DocumentFile rename inside the picked folder, or a File
                        // rename as the fallback.
                        if (currentPath.contains(sdCard)) {
                            File oldFile = new File(currentPath);
                            File newFile = new File(folderPath + editText.getText().toString());
                            operationSucceeded = oldFile.renameTo(newFile);
                        } else {
                            if (Fragment_Home_Images.folderDocument != null) {
                                DocumentFile imageToRename = Fragment_Home_Images.folderDocument.findFile(fileNametoRename);
                                if (imageToRename != null) {
                                    operationSucceeded = imageToRename.renameTo(editText.getText().toString());
                                }
                            } else {
                                File oldFile = new File(currentPath);
                                File newFile = new File(folderPath + editText.getText().toString());
                                operationSucceeded = oldFile.renameTo(newFile);
                            }
                        }
                        if (operationSucceeded) {
                            // The old entry is removed and the new path is inserted at the same
                            // index, so the pager stays on the same page; the old path is passed
                            // to scanFileAndDelete with true and the new one with false.
                            Fragment_Home_Images.filteredImagePaths.remove(position);
                            VaultUtils.scanFileAndDelete(getContentResolver(), Fragment_Home_Images_Single.this, currentPath, true);

                            Fragment_Home_Images.filteredImagePaths.add(position, folderPath + fileNametoBeSaved);
                            VaultUtils.scanFileAndDelete(getContentResolver(), Fragment_Home_Images_Single.this, folderPath + fileNametoBeSaved, false);
                            adapter.notifyDataSetChanged();
                            // The toast asks for a reload, since only this screen's list is
                            // updated here.
                            VaultUtils.showToast(Fragment_Home_Images_Single.this, getString(R.string.success_please_reload_page));
                        } else {
                            VaultUtils.showToast(Fragment_Home_Images_Single.this, getString(R.string.unable_to_rename_image));
                        }
                    }
                }
                // The dialog closes after every outcome, including the error toasts, so a retry
                // means opening it again.
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // Detaching the adapter before finishing makes the pager take down its pages through
        // destroyItem while the list is still in place.
        viewPager.setAdapter(null);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme has to be applied before setContentView so the layout inflates with the chosen
        // colors.
        applySelectedTheme();
        setContentView(R.layout.fragment_home_images_single);
        // Hides the status bar while images are viewed.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        this.database = new ImageVaultDatabase(this);

        DisplayImageOptions.Builder defaultOptionsBuilder = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.nophotos)
                .showImageForEmptyUri(R.drawable.nophotos)
                .showImageOnFail(R.drawable.nophotos)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true);
        defaultOptionsBuilder.build();


        // Initialises the shared loader with its default configuration before any page view is
        // created.
        this.imageLoader.init(ImageLoaderConfiguration.createDefault(this));

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getInt returns 0 when the key is absent, so a missing extra opens the first image.
            this.startPosition = extras.getInt("POSITION");
        }

        this.privateDirectory = VaultUtils.getInternalVaultPath();
        this.publicDirectory = VaultUtils.getSdCardRoot(this);

        this.viewPager = (ViewPager) findViewById(R.id.viewpager);
        this.adapter = new ImagePagerAdapter(this);
        // The adapter has to be attached before setCurrentItem; ViewPager clamps the requested
        // index to the range 0 to count minus 1.
        this.viewPager.setAdapter(adapter);
        this.viewPager.setCurrentItem(this.startPosition);

        ((ImageView) findViewById(R.id.imageView1)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ((ImageView) findViewById(R.id.ImageView03)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares the image on screen through the FileProvider authority; getUriForFile
                // throws IllegalArgumentException when the file lies outside the provider's
                // configured paths.
                String filePath = Fragment_Home_Images.filteredImagePaths.get(viewPager.getCurrentItem());
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(Fragment_Home_Images_Single.this, "com.tools.devimagevault.provider", new File(filePath)));
                // The read grant lets the receiving app open the content URI without storage
                // permission of its own.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.setType("image/jpeg");
                // An empty chooser title leaves the system chooser without a heading.
                startActivity(Intent.createChooser(shareIntent, ""));
            }
        });

        this.menuLayout = (RelativeLayout) findViewById(R.id.menu_layout);
        this.menuLayoutTop = (RelativeLayout) findViewById(R.id.menu_layoutTop);

        this.fileNameView = (TextView) findViewById(R.id.textView2);

        ((ImageView) findViewById(R.id.imageView2)).setColorFilter(ContextCompat.getColor(this, R.color.colorWhite));

        // Resetting here makes the ad limits apply per activity instance rather than carrying over
        // between instances.
        adShownOnHide = false;
        adShownOnDelete = false;
        adCounter = 0;

        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int positionOffsetPixels) {
                try {
                    // Called repeatedly while scrolling with i as the leftmost visible page, so
                    // the title follows the swipe; "/x/y/a.jpg" shows "a.jpg". An index left out
                    // of range after a removal throws, and the catch ignores it.
                    fileNameView.setText(Fragment_Home_Images.filteredImagePaths.get(i).substring(Fragment_Home_Images.filteredImagePaths.get(i).lastIndexOf("/") + 1));
                } catch (Exception e) {
                    //donothing
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Counts every page selection, including those caused by setCurrentItem calls
                // after a hide.
                adCounter++;
                // Only the fourth selection matches, so at most one ad load comes from paging per
                // onCreate.
                if (adCounter == 4) {
                    if (VaultUtils.isNetworkConnected(Fragment_Home_Images_Single.this) && VaultUtils.readStringPref(Fragment_Home_Images_Single.this, "pref_pro_app_purchased", "").equals("")) {
                        loadInterstitialAd();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        // Read last; it is only needed when EncryptImageTask writes database rows, which happens
        // after onCreate has returned.
        this.password = VaultUtils.readStringPrefOrDefault(this, "pref_login_pass", "");
    }

    /**
     * Builds one ImagePageView per page from filteredImagePaths and toggles the two menu bars when
     * a page is tapped; it keeps no copy of the list.
     */
    class ImagePagerAdapter extends PagerAdapter {
        private Context context;

        ImagePagerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // Reading the size on every call keeps the count in step with removals made by delete
            // and hide.
            return Fragment_Home_Images.filteredImagePaths.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every existing page count as changed, so notifyDataSetChanged
            // rebuilds them and a removed or renamed entry does not keep its old image.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The view is added to the container before its path is set, and the view itself is
            // returned as the page key that isViewFromObject compares.
            ImagePageView view = new ImagePageView(context);
            container.addView(view);
            view.setImagePath(Fragment_Home_Images.filteredImagePaths.get(position));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The bottom bar's visibility decides the toggle, and both bars follow it
                    // together.
                    if (menuLayout.getVisibility() == View.VISIBLE) {
                        hideView(menuLayout);
                        hideView(menuLayoutTop);
                    } else {
                        showView(menuLayout);
                        showView(menuLayoutTop);
                    }
                }
            });
            return view;
        }

        /**
         * Shrinks the view's layout height from its measured height to 0 and marks it INVISIBLE on
         * the final frame, so it no longer shows but keeps its place in the layout.
         */
        private void hideView(View v) {
            final View view = v;
            final int height = view.getMeasuredHeight();
            Animation a = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    if (interpolatedTime == 1) {
                        view.setVisibility(View.INVISIBLE);
                    } else {
                        // Example: a 150 px bar at interpolated time 0.4 gets 150 minus 60, which
                        // is 90 px.
                        view.getLayoutParams().height = height - (int) (height * interpolatedTime);
                        view.requestLayout();
                    }
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };

            // Dividing pixels by density gives the height in dp, which is then used as
            // milliseconds: 144 px at density 3.0 animates for 48 ms.
            a.setDuration((int) (height / view.getContext().getResources().getDisplayMetrics().density));
            view.startAnimation(a);
        }

        private void showView(View v) {
            final View view = v;
            view.measure(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The measured height is the target that the expand animation grows toward.
            final int height = view.getMeasuredHeight();

            // Setting the height to 0 before making the view visible lets it grow from nothing
            // instead of flashing at full size.
            view.getLayoutParams().height = 0;
            view.setVisibility(View.VISIBLE);
            Animation a = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    // On the final frame the height goes back to WRAP_CONTENT, so the bar sizes
                    // itself to its contents instead of keeping a fixed pixel value.
                    int newHeight = (interpolatedTime == 1) ? RelativeLayout.LayoutParams.WRAP_CONTENT : (int) (height * interpolatedTime);
                    view.getLayoutParams().height = newHeight;
                    view.requestLayout();
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };

            // Same pixels-to-dp duration rule as hideView, so both directions last equally long
            // for a given height.
            a.setDuration((int) (height / view.getContext().getResources().getDisplayMetrics().density));
            view.startAnimation(a);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page object and the page view are the same instance, so identity is the match.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view created in instantiateItem; the cast requires the object to be an
            // ImagePageView.
            container.removeView((ImagePageView) object);
        }

        @Override
        public float getPageWidth(int position) {
            // Each page fills the pager's whole width.
            return 1f;
        }
    }

    /**
     * Hides the image at a fixed index. onPreExecute shows progress on the UI thread,
     * doInBackground encrypts and stores the image and its thumbnail, and onPostExecute closes the
     * screen or moves the pager and may prompt for a manual delete. The list removal is posted to
     * the UI thread from the background.
     */
    private class EncryptImageTask extends AsyncTask<Void, Void, Void> {
        int position;
        private ProgressDialog progressDialog = null;
        /**
         * Set when the encrypted copy is saved but the source file could not be deleted;
         * onPostExecute then shows the manual delete prompt.
         */
        boolean needsManualDelete = false;

        /**
         * The index is fixed at construction and used for every list access in the background.
         */
        EncryptImageTask(int position) {
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(Fragment_Home_Images_Single.this, null,
                    getString(R.string.encrypting_image));
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Reset here because onPostExecute and the branches below read the shared flag as this
            // run's result.
            operationSucceeded = false;
            final String fileNametoEncrypt = Fragment_Home_Images.filteredImagePaths.get(position).substring(Fragment_Home_Images.filteredImagePaths.get(position).lastIndexOf("/") + 1);

            boolean deleted = false;
            // Paths containing the primary external storage path are handled with plain File I/O
            // into the private vault; all others go to the public vault directory.
            if (Fragment_Home_Images.filteredImagePaths.get(position).contains("" + Environment.getExternalStorageDirectory())) { // primary external storage

                File sourceFile = new File(Fragment_Home_Images.filteredImagePaths.get(position));
                // Keeps the extension and is used only as the destination text in the database
                // row; the files written below drop the extension.
                File destinationFile = new File(privateDirectory + "/" + fileNametoEncrypt);
                // The regex strips the last extension, so "a.jpg" checks for "a"; when that name
                // already exists in the vault the task stops before writing, and onPostExecute
                // still dismisses the progress dialog.
                if (new File(privateDirectory + "/" + fileNametoEncrypt.replaceFirst("\\.[^.]*$", "")).exists()) {
                    showToastOnUiThread(getString(R.string.file_name_already_exists));
                    return null;
                }

                // The same key encrypts the file and the thumbnail, and its Base64 form is stored
                // with the database row.
                byte[] secretKeyBytes = VaultUtils.getEncryptionKey();
                // Base64.DEFAULT output ends with a line break and wraps long input, and that text
                // is stored as it is.
                String keyBase64 = Base64.encodeToString(secretKeyBytes, Base64.DEFAULT);

                byte[] thumbBytesEncrypted = decodeScaledJpeg(Fragment_Home_Images.filteredImagePaths.get(position));
                String exifOrientation = "";
                try {
                    exifOrientation = VaultUtils.getExifOrientation(Fragment_Home_Images.filteredImagePaths.get(position));

                    byte[] fileBytes = Files.toByteArray(sourceFile);

                    fileBytes = VaultUtils.encrypt(secretKeyBytes, fileBytes);
                    thumbBytesEncrypted = VaultUtils.encrypt(secretKeyBytes, thumbBytesEncrypted);

                    // Cuts at the last dot, so "a.b.jpg" gives "a.b"; a name with no dot makes
                    // substring(0, -1) throw, which the catch turns into a failed hide.
                    String nameWithoutExtension = fileNametoEncrypt.substring(0, fileNametoEncrypt.lastIndexOf("."));
                    // The thumbnail is written before the full image, under the stem plus
                    // "_thumb".
                    File outThumb = new File(privateDirectory + "/" + nameWithoutExtension + "_thumb");
                    VaultUtils.writeFile(outThumb, thumbBytesEncrypted);

                    File out = new File(privateDirectory + "/" + nameWithoutExtension);
                    VaultUtils.writeFile(out, fileBytes);

                    // The source is deleted only after both encrypted files are written, so an
                    // exception in either write leaves the original in place.
                    deleted = sourceFile.delete();
                    Log.d("SOURCE FILE DELETE: ", String.valueOf(deleted));
                    operationSucceeded = true;
                } catch (Exception e) {
                    operationSucceeded = false;
                    e.printStackTrace();
                }

                // The database row and the list removal depend on the encryption and writes having
                // worked, not on whether the source was deleted.
                if (operationSucceeded) {
                    database.addVaultImage(sourceFile.toString(), destinationFile.toString(), password, keyBase64, "", exifOrientation);
                    VaultUtils.scanFileAndDelete(getContentResolver(), Fragment_Home_Images_Single.this, sourceFile.toString(), true);
                    // The list the pager reads changes on the UI thread, together with its notification.
                    runOnUiThread(() -> { Fragment_Home_Images.filteredImagePaths.remove(position); adapter.notifyDataSetChanged(); });
                } else {
                    showToastOnUiThread(getString(R.string.something_happened));
                }

                // Returning here skips the manual-delete prompt, which is only wanted while the
                // source file still exists beside its encrypted copy.
                if (deleted || !operationSucceeded) {
                    return null;
                }

                // Reached only when the encrypted copy exists but the delete returned false.
                needsManualDelete = true;
            } else { // other storage

                // Used only as the destination text in the database row; the vault files are
                // written without an extension.
                File destinationFile = new File(publicDirectory + "/" + fileNametoEncrypt);
                if (new File(publicDirectory + "/" + fileNametoEncrypt.replaceFirst("\\.[^.]*$", "")).exists()) {
                    showToastOnUiThread(getString(R.string.file_name_already_exists));
                    return null;
                }

                byte[] secretKeyBytes = VaultUtils.getEncryptionKey();
                String keyBase64 = Base64.encodeToString(secretKeyBytes, Base64.DEFAULT);

                // Encryption is done in memory up front, so nothing is written to any directory if
                // reading or encrypting throws.
                File sourceFile = new File(Fragment_Home_Images.filteredImagePaths.get(position));
                byte[] fileBytes = new byte[(int) sourceFile.length()];
                byte[] thumbBytesEncrypted = decodeScaledJpeg(Fragment_Home_Images.filteredImagePaths.get(position));
                String exifOrientation = "";
                try {
                    exifOrientation = VaultUtils.getExifOrientation(Fragment_Home_Images.filteredImagePaths.get(position));
                    fileBytes = Files.toByteArray(sourceFile);
                    fileBytes = VaultUtils.encrypt(secretKeyBytes, fileBytes);
                    thumbBytesEncrypted = VaultUtils.encrypt(secretKeyBytes, thumbBytesEncrypted);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Not encrypted: nothing is written and the picture stays where it is.
                    showToastOnUiThread(getString(R.string.something_happened));
                    return null;
                }

                // With a picked folder, both encrypted blobs are saved through
                // VaultUtils.saveImage and the source is looked up as a document by its name.
                if (Fragment_Home_Images.folderDocument != null) {
                    File fileForIntent = new File(Fragment_Home_Images.filteredImagePaths.get(position));
                    File destinationFileForIntent = new File(publicDirectory + "/" + fileNametoEncrypt);
                    // May be null when no document in the folder has this name; the hide can still
                    // succeed and then leaves the source in place.
                    DocumentFile sourceDocumentFile = Fragment_Home_Images.folderDocument.findFile(fileNametoEncrypt);

                    // A name with no dot fails the hide, as it does on primary storage.
                    if (fileNametoEncrypt.lastIndexOf(".") < 0) {
                        showToastOnUiThread(getString(R.string.something_happened));
                        return null;
                    }
                    String nameWithoutExtension = fileNametoEncrypt.substring(0, fileNametoEncrypt.lastIndexOf("."));
                    // The full image is saved only if the thumbnail save succeeded; otherwise the
                    // flag stays false and the failure toast follows.
                    if (VaultUtils.saveImage(Fragment_Home_Images_Single.this, getContentResolver(), thumbBytesEncrypted, nameWithoutExtension + "_thumb")) {
                        operationSucceeded = VaultUtils.saveImage(Fragment_Home_Images_Single.this, getContentResolver(), fileBytes, nameWithoutExtension);
                    }

                    if (operationSucceeded && sourceDocumentFile != null) { //only if destination file is successfully created, delete source file
                        deleted = sourceDocumentFile.delete();
                    }

                    Log.d("DESTINATION FILE COPY: ", String.valueOf(operationSucceeded));
                    Log.d("SOURCE FILE DELETE: ", String.valueOf(deleted));

                    if (operationSucceeded) {
                        // The database record is kept for the saved copy; the source document's URI
                        // is stored with it when the document was found in the picked folder.
                        database.addVaultImage(fileForIntent.toString(), destinationFileForIntent.toString(), password, keyBase64, sourceDocumentFile != null ? sourceDocumentFile.getUri().toString() : "", exifOrientation);
                        VaultUtils.scanFileAndDelete(getContentResolver(), Fragment_Home_Images_Single.this, fileForIntent.toString(), true);
                        // The list the pager reads changes on the UI thread, together with its notification.
                        runOnUiThread(() -> { Fragment_Home_Images.filteredImagePaths.remove(position); adapter.notifyDataSetChanged(); });
                    } else {
                        showToastOnUiThread(getString(R.string.something_happened));
                    }

                    if (deleted || !operationSucceeded) {
                        return null;
                    }

                    needsManualDelete = true;
                } else {
                    try {
                        sourceFile = new File(Fragment_Home_Images.filteredImagePaths.get(position));
                        destinationFile = new File(publicDirectory + "/" + fileNametoEncrypt);
                        // A name with no dot makes this substring throw, which sends the task to
                        // the private-directory fallback below.
                        String nameWithoutExtension = fileNametoEncrypt.substring(0, fileNametoEncrypt.lastIndexOf("."));
                        File outThumb = new File(publicDirectory + "/" + nameWithoutExtension + "_thumb");
                        VaultUtils.writeFile(outThumb, thumbBytesEncrypted);
                        File out = new File(publicDirectory + "/" + nameWithoutExtension);
                        VaultUtils.writeFile(out, fileBytes);
                        // Deleted only after both writes complete; a false result leads to the
                        // manual delete prompt.
                        deleted = sourceFile.delete();
                        Log.d("SOURCE FILE DELETE: ", String.valueOf(deleted));
                        operationSucceeded = true;
                    } catch (Exception e) {
                        operationSucceeded = false;
                        e.printStackTrace();
                    }

                    if (operationSucceeded && !deleted) {
                        needsManualDelete = true;
                    }

                    // On success the row and list removal mirror the primary storage branch, and
                    // the fallback below is skipped.
                    if (operationSucceeded) {
                        database.addVaultImage(sourceFile.toString(), destinationFile.toString(), password, keyBase64, "", exifOrientation);
                        VaultUtils.scanFileAndDelete(getContentResolver(), Fragment_Home_Images_Single.this, sourceFile.toString(), true);
                        // The list the pager reads changes on the UI thread, together with its notification.
                        runOnUiThread(() -> { Fragment_Home_Images.filteredImagePaths.remove(position); adapter.notifyDataSetChanged(); });
                    } else {
                        // fall back to the private directory
                        try {
                            // The fallback repeats the write into the private vault with the bytes
                            // already encrypted, so the key stored in the row matches.
                            sourceFile = new File(Fragment_Home_Images.filteredImagePaths.get(position));
                            destinationFile = new File(privateDirectory + "/" + fileNametoEncrypt);
                            String nameWithoutExtension = fileNametoEncrypt.substring(0, fileNametoEncrypt.lastIndexOf("."));
                            File outThumb = new File(privateDirectory + "/" + nameWithoutExtension + "_thumb");
                            VaultUtils.writeFile(outThumb, thumbBytesEncrypted);
                            File out = new File(privateDirectory + "/" + nameWithoutExtension);
                            VaultUtils.writeFile(out, fileBytes);
                            deleted = sourceFile.delete();
                            operationSucceeded = true;
                        } catch (Exception e) {
                            operationSucceeded = false;
                            e.printStackTrace();
                        }
                        Log.d("DESTINATION FILE COPY: ", String.valueOf(operationSucceeded));
                        Log.d("SOURCE FILE DELETE: ", String.valueOf(deleted));
                        if (operationSucceeded) {
                            // The row's source path is built from primary external storage, the
                            // fixed folder name and the file name, rather than taken from
                            // sourceFile.
                            database.addVaultImage(Environment.getExternalStorageDirectory() + "/Image Vault/" + fileNametoEncrypt, destinationFile.toString(), password, keyBase64, "", exifOrientation);
                            VaultUtils.scanFileAndDelete(getContentResolver(), Fragment_Home_Images_Single.this, sourceFile.toString(), true);
                            // The list the pager reads changes on the UI thread, together with its notification.
                            runOnUiThread(() -> { Fragment_Home_Images.filteredImagePaths.remove(position); adapter.notifyDataSetChanged(); });
                        } else {
                            showToastOnUiThread(getString(R.string.something_happened));
                        }

                        // As in the other branches, the manual delete prompt is skipped when the
                        // source is gone or nothing was saved.
                        if (deleted || !operationSucceeded) {
                            return null;
                        }

                        needsManualDelete = true;
                    }
                }
            }
            return null;
        }

        /**
         * Runs on the UI thread after doInBackground; the removal posted earlier with
         * runOnUiThread is ahead of it in the main thread's queue, so the size check sees the
         * shrunken list.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            // When the hidden image was the last one, the screen closes and a toast says no images
            // remain.
            if (Fragment_Home_Images.filteredImagePaths.size() == 0) {
                onBackPressed();
                VaultUtils.showToast(Fragment_Home_Images_Single.this, getString(R.string.no_images_found));
            } else {
                adapter.notifyDataSetChanged();
                // After a removal the same index shows the next image; if the last index was
                // hidden, ViewPager clamps it, so hiding index 5 of 6 lands on index 4.
                viewPager.setCurrentItem(position);
                // Releases any orientation lock so the screen can rotate freely again.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
            // The prompt tells the user to delete the original, which is still on disk beside its
            // encrypted copy.
            if (needsManualDelete) {
                // Any exception from building or showing the dialog, for example after the
                // activity has started finishing, is only logged.
                try {
                    new AlertDialog.Builder(Fragment_Home_Images_Single.this)
                            .setTitle(getString(R.string.delete_files_manually))
                            .setMessage(getString(R.string.delete_files_manually_description))
                            .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // do nothing
                                }
                            }).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Dismissed last, so the progress dialog closes on every path, including the early
            // returns in doInBackground.
            progressDialog.dismiss();
            super.onPostExecute(aVoid);
        }

        /**
         * No progress is published by this task, so this override and onCancelled only pass
         * through to the superclass.
         */
        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

}
