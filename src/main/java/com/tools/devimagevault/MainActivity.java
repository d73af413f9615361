/*
 * Hosts the app's main screen: a toolbar and navigation drawer whose items swap fragments into the
 * main frame, open dialogs, or start store and share intents. onCreate applies the saved theme
 * before inflating the layout, wires and tints the drawer items, shows the folder-list fragment,
 * and then decides whether to load an interstitial ad and whether to prompt for a rating. A drawer
 * item is highlighted by first resetting every item with tintNavigationIcons and then colouring
 * one with selectedColor, while isHomeShown tells onBackPressed whether Back returns home or
 * leaves. Profile name, email and picture live in preferences: loadProfile reads them on every
 * resume, and the name dialog and the camera and gallery results write them. Upgrading runs a
 * chain of callbacks from startBillingConnection through queryProductDetails and
 * onPurchasesQueried to onPurchasesUpdated and handlePurchase, which store "true" in
 * "pref_pro_app_purchased" and hide the upgrade item.
 */
package com.tools.devimagevault;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.navigation.NavigationView;
import com.google.common.collect.ImmutableList;
import com.tools.devimagevault.activities.settings.Activity_Settings_Email_Address_Change;
import com.tools.devimagevault.utils.CircularImageView;

import base.BaseActivity;

import app.disguise.FakeIconFragment;
import app.disguise.FalseAttemptFragment;
import app.disguise.FolderListFragment;
import app.disguise.HideAppFragment;
import app.disguise.SettingsFragment;
import app.disguise.VaultFolderFragment;

import app.vault.ImageRotation;
import app.vault.VaultUtils;

import i1.b_2;
import i1.g_2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements View.OnClickListener so that one onClick method serves every drawer item registered
 * in initNavigationViews and the three profile header views registered in loadProfile, telling
 * them apart by view id.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Drawer item containers, assigned in initNavigationViews. tintNavigationIcons resets all of
     * their backgrounds, so it can only run after they are set.
     */
    private LinearLayout homeLayout,vaultLayout,selfiesLayout,hideAppIconLayout,
            fakeIconLayout,appThemeColorLayout,settingsLayout, upgradeToProLayout,
            rateAppLayout, shareAppLayout,moreAppsLayout,exitLayout;
    /**
     * Assigned inside tintNavigationIcons rather than initNavigationViews, so these stay null
     * until that method first runs in onCreate.
     */
    private ImageView homeIcon,vaultIcon,selfiesIcon,hideAppIconIcon,fakeIconIcon,settingsIcon;
    private TextView homeLabel,vaultLabel,selfiesLabel,hideAppIconLabel,fakeIconLabel, settingsLabel;
    private NavigationView navigationView;
    private View upgradeToProView;
    /**
     * Set in loadProfile, which runs from onResume. onActivityResult still checks it for null
     * before showing a new picture.
     */
    private CircularImageView profileImage;
    private TextView nameTextView;
    /**
     * Request codes that onActivityResult uses to tell a camera result from a gallery result. The
     * camera permission request uses the separate literal 111.
     */
    private final int cameraRequestCode = 1;
    private final int galleryRequestCode = 2;
    /**
     * Accent colour read from "pref_selected_app_color" in onCreate, with colorPrimary as the
     * default. It tints the highlighted drawer item and the dialog controls, and marks the current
     * swatch in colorAdapter.
     */
    private int selectedColor;
    /**
     * Background colour of the highlighted drawer item. It comes from a fixed resource and does
     * not change with the chosen theme.
     */
    private int selectedBackgroundColor;
    /**
     * Kept as a field so that colorAdapter's click handler can dismiss the dialog before calling
     * recreate().
     */
    private Dialog appColorDialog;
    /**
     * True while the folder-list fragment is showing. onBackPressed reads it to decide between
     * returning home and the default back behaviour.
     */
    private boolean isHomeShown = true;
    /**
     * Parallel lists: the entry at index N in primaryColors pairs with the entry at index N in
     * primaryDarkColors, and N is also the theme number that applyAppTheme reads. initColorLists
     * rebuilds both lists each time the colour dialog opens.
     */
    private ArrayList<Integer> primaryColors = new ArrayList<>();
    private ArrayList<Integer> primaryDarkColors = new ArrayList<>();
    /**
     * Built anew on each startBillingConnection call, so it is null until the user first confirms
     * an upgrade while online.
     */
    private BillingClient billingClient;
    /**
     * Holds a loaded ad only until it is shown; showInterstitialAd's callback sets it back to
     * null.
     */
    private InterstitialAd interstitialAd;

    /**
     * Runs on every resume, so changes made by the name dialog, the photo results or the
     * email-change screen appear when the user returns here.
     */
    private void loadProfile() {
        nameTextView = findViewById(R.id.textViewName);
        TextView emailTextView = findViewById(R.id.textViewEmail);
        profileImage = findViewById(R.id.imageViewProfile);
        // With no saved name, the app name is shown in its place.
        String name = VaultUtils.readStringPrefOrDefault(this, "pref_user_name", getString(R.string.app_name));
        String email = VaultUtils.readStringPrefOrDefault(this, "pref_email_address", "");
        nameTextView.setText(name);
        emailTextView.setText(email);
        String base64Img = VaultUtils.readStringPrefOrDefault(this, "pref_user_pic", "");
        // An empty preference means no picture was ever saved, so the layout's own image stays in
        // place.
        if(!base64Img.equals("")) {
            //Convert base64 string into byte array
            byte[] decodedString = Base64.decode(base64Img, Base64.DEFAULT);
            //Get Bitmap from byte array
            Bitmap userBitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            //Show it in profile pic
            profileImage.setImageBitmap(userBitmap);
        }
        // The listeners are set again on each resume; the views are looked up fresh each time, and
        // setting the same listener again has no further effect.
        profileImage.setOnClickListener(this);
        nameTextView.setOnClickListener(this);
        emailTextView.setOnClickListener(this);
    }

    /*------------------------------ IN APP PURCHASE ------------------*/
    private final g_2 purchasesListener = (billingResult, purchases) -> onPurchasesUpdated(billingResult, purchases);
    /**
     * Passed to billingClient.a in handlePurchase. Its target, onAcknowledged, only writes a log
     * line.
     */
    b_2 acknowledgeListener = MainActivity::onAcknowledged;

    /**
     * Starts BillingClient connection.
     */
    private void startBillingConnection() {
        // Registers purchasesListener with the new client, so every later purchase update is
        // routed to onPurchasesUpdated.
        billingClient = BillingClient.c(this)
                .c(purchasesListener)
                .b()
                .a();

        // Callback for the connection: a() calls queryProductDetails only when the result code is
        // OK, and any other code, or a call to b(), shows the same failure alert.
        billingClient.e(new i1.d_2() {
            @Override
            public void a(BillingResult billingResponseCode) {
                if (billingResponseCode.b() ==
                        BillingClient.BillingResponseCode.OK) {
                    queryProductDetails();
                } else {
                    VaultUtils.showAlert(MainActivity.this, getString(R.string.strFailedToParsePurchaseData));
                }
            }
            @Override
            public void b() {
                VaultUtils.showAlert(MainActivity.this, getString(R.string.strFailedToParsePurchaseData));
            }
        });
    }

    /**
     * Runs when the name dialog is shown; the dialog argument is not used. SHOW_IMPLICIT asks for
     * the keyboard without forcing it.
     */
    private void showKeyboard(EditText etName, DialogInterface dialog) {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(etName, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Cancel handler for the name dialog; it closes the dialog without saving anything.
     */
    private static void dismissDialog(Dialog dlg, View v) {
        dlg.dismiss();
    }

    /**
     * Only an exactly empty field is rejected, so a name made only of spaces is saved as typed. On
     * success the header text is updated at once instead of waiting for the next loadProfile.
     */
    private void saveName(EditText etName, Dialog dlg, View v) {
        if (etName.getText().toString().equals("")) {
            VaultUtils.showToast(MainActivity.this, getString(R.string.name_can_not_be_blank));
        } else {
            VaultUtils.writeStringPref(MainActivity.this, "pref_user_name", etName.getText().toString());
            dlg.dismiss();
            if(nameTextView!=null) {
                nameTextView.setText(etName.getText().toString());
            }
        }
    }

    /**
     * Rate Now button click event
     * @param dlg dialog
     * @param v view
     */
    private void rateNow(Dialog dlg, View v) {
        // Writing "RATED" means checkRateAppPrompt, which only prompts while this preference is
        // "LATER", will not show the dialog again.
        VaultUtils.writeStringPref(MainActivity.this, "pref_rate_app", "RATED");
        dlg.dismiss();
        try {
            // Tries the store app's market URI first. If no activity can handle it, the
            // ActivityNotFoundException leads to the web page for the same package.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    /**
     * Rate Later button click event listener
     * @param dlg dialog
     * @param v view
     */
    private void rateLater(Dialog dlg, View v) {
        // Sets the launch counter back to 0, so checkRateAppPrompt needs three more calls before
        // it prompts again.
        VaultUtils.writeIntPref(MainActivity.this,"pref_rate_app_count", 0);
        dlg.dismiss();
    }

    /**
     * Rate Never button click event listener
     * @param dlg dialog
     * @param v view
     */
    private void rateNever(Dialog dlg, View v) {
        // "NEVER" is not "LATER", so checkRateAppPrompt stops prompting for good.
        VaultUtils.writeStringPref(MainActivity.this, "pref_rate_app", "NEVER");
        dlg.dismiss();
    }

    /**
     * Finds the choice by comparing the tapped label with the same three strings used to build the
     * items in showPhotoSourceDialog, so the three labels must stay distinct.
     */
    private void handlePhotoChoice(final CharSequence[] items, DialogInterface dialog, int item) {
        if (items[item].equals(getString(R.string.take_photo))) {
            takePhoto();
        } else if (items[item].equals(getString(R.string.choose_from_library))) {
            // The picked image comes back to onActivityResult under galleryRequestCode.
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(photoPickerIntent, galleryRequestCode);
        } else if (items[item].equals(getString(R.string.cancel))) {
            dialog.dismiss();
        }
    }

    /**
     * Query in app purchase products
     */
    private void queryProductDetails() {
        // Asks for the single product "image_vault_pro_upgrade" of type "inapp".
        // onPurchasesQueried looks for this same id, so the two strings must match.
        QueryProductDetailsParams.Product productInfo = QueryProductDetailsParams.Product.a()
                .b("image_vault_pro_upgrade")
                .c("inapp")
                .a();

        QueryProductDetailsParams productRequest = QueryProductDetailsParams.a()
                .b(ImmutableList.of(productInfo))
                .a();

        // The result goes to onPurchasesQueried whatever its code; that method does not check
        // billingResult.
        billingClient.d(productRequest, (billingResult, productDetailsList) -> onPurchasesQueried(billingResult, productDetailsList));
    }

    /**
     * Purchases queried result
     * @param billingResult billingResult
     * @param productDetailsList productDetailsList
     */
    private void onPurchasesQueried(BillingResult billingResult, List<ProductDetails> productDetailsList) {
        // Launches the billing flow only for the entry whose b() equals the upgrade id. An empty
        // list does nothing.
        for (ProductDetails productDetails : productDetailsList) {
            if (productDetails.b()
                    .equals("image_vault_pro_upgrade")) {
                ImmutableList productDetailsParamsList =
                        ImmutableList.of(
                                BillingFlowParams.ProductDetailsParams.a()
                                        // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                        .b(productDetails)
                                        .a()
                        );

                BillingFlowParams billingFlowParams = BillingFlowParams.a()
                        .b(productDetailsParamsList)
                        .a();

                // Launch the billing flow
                BillingResult billingResponseCode = billingClient.b(this, billingFlowParams);
                // Reports the launch result: OK returns silently, because the purchase outcome
                // arrives later through onPurchasesUpdated.
                handleBillingResponse(billingResponseCode.b());
            }
        }
    }

    /**
     * On purchasing updated
     * @param billingResult billingResult
     * @param purchases purchases
     */
    private void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Success needs a result code of 0 and a non-null list. Each purchase in the list then
        // goes through handlePurchase.
        if (billingResult.b() == 0 && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else {
            int msgId;
            // Code 1 is the case the comment below treats as the user cancelling, so it gets its
            // own message instead of the generic failure.
            if (billingResult.b() == 1) {
                // Handle an error caused by a user cancelling the purchase flow.
                msgId = R.string.strPurchaseCancelled;
            } else if (billingResult.b() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                // An already owned item counts as a restore: handleBillingResponse stores the
                // purchased flag and shows its own message, so the return skips the alert below.
                handleBillingResponse(billingResult.b());
                return;
            } else {
                msgId = R.string.strFailedToParsePurchaseData;
            }
            VaultUtils.showAlert(this, getString(msgId));
        }
    }

    /**
     * On acknowledged
     * @param billingResult billingResult
     */
    private static void onAcknowledged(BillingResult billingResult) {
        // Only writes a log line; nothing is stored or retried whatever the result holds.
        Log.d("IN_APP", "Purchase acknowledged!");
    }

    /**
     * On upgrade button click
     * @param dlg dialog
     * @param v view
     */
    private void onUpgradeConfirmed(Dialog dlg, View v) {
        // Offline, the dialog stays open and shows an alert, so the user can retry. Online, the
        // connection starts and the dialog closes before any billing callback comes back.
        if(VaultUtils.isNetworkConnected(this)) {
            startBillingConnection();
            dlg.dismiss();
        } else {
            VaultUtils.showAlert(this,getString(R.string.InterconnOffline));
        }
    }

    /**
     * Handle in app billing response
     * @param billingResponse billingResponse
     */
    private void handleBillingResponse(int billingResponse) {
        int msgId;
        // Maps a response code to an action: grant and restore, stay silent, or show the generic
        // failure alert.
        switch (billingResponse) {
            // Stores the same "true" flag that handlePurchase writes, so onCreate hides the
            // upgrade item on later launches as well.
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                // Grant entitlement to the user if the item is already owned
                VaultUtils.writeStringPref(this, "pref_pro_app_purchased", "true");
                hideUpgradeButton();
                msgId = R.string.strPurchaseRestored;
                break;

            // Silent because the user chose to cancel; no alert is shown.
            case BillingClient.BillingResponseCode.USER_CANCELED:
                // Don't handle this error; the user has taken the action to cancel
                return;

            // These six codes share one generic failure message.
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                msgId = R.string.strFailedToParsePurchaseData;
                break;

            // Every other code returns without a message. This includes OK, whose outcome is
            // handled in onPurchasesUpdated.
            default:
                return;
        }
        VaultUtils.showAlert(this, getString(msgId));
    }

    /**
     * To hide upgrade button
     */
    private void hideUpgradeButton() {
        // Uses fields set in initNavigationViews, so it must not run before onCreate has called
        // that method.
        upgradeToProLayout.setVisibility(View.GONE);
        upgradeToProView.setVisibility(View.GONE);
    }

    /**
     * Apply selected app theme
     */
    private void applyAppTheme() {
        // Must run before setContentView in onCreate, because the theme applies to views inflated
        // after it. The number is the colour index that onColorSelected stores, from 0 to 23.
        int selectedAppColor = VaultUtils.readIntPref(this, "pref_selected_app_color_number", 0);
        // Only one branch can match. A stored number outside 0 to 23 calls no setTheme here and
        // keeps the theme the activity already has.
        if(selectedAppColor == 0) {
            setTheme(R.style.AppTheme);
        }
        if(selectedAppColor == 1) {
            setTheme(R.style.AppTheme1);
        }
        if(selectedAppColor == 2) {
            setTheme(R.style.AppTheme2);
        }
        if(selectedAppColor == 3) {
            setTheme(R.style.AppTheme3);
        }
        if(selectedAppColor == 4) {
            setTheme(R.style.AppTheme4);
        }
        if(selectedAppColor == 5) {
            setTheme(R.style.AppTheme5);
        }
        if(selectedAppColor == 6) {
            setTheme(R.style.AppTheme6);
        }
        if(selectedAppColor == 7) {
            setTheme(R.style.AppTheme7);
        }
        if(selectedAppColor == 8) {
            setTheme(R.style.AppTheme8);
        }
        if(selectedAppColor == 9) {
            setTheme(R.style.AppTheme9);
        }
        if(selectedAppColor == 10) {
            setTheme(R.style.AppTheme10);
        }
        if(selectedAppColor == 11) {
            setTheme(R.style.AppTheme11);
        }
        if(selectedAppColor == 12) {
            setTheme(R.style.AppTheme12);
        }
        if(selectedAppColor == 13) {
            setTheme(R.style.AppTheme13);
        }
        if(selectedAppColor == 14) {
            setTheme(R.style.AppTheme14);
        }
        if(selectedAppColor == 15) {
            setTheme(R.style.AppTheme15);
        }
        if(selectedAppColor == 16) {
            setTheme(R.style.AppTheme16);
        }
        if(selectedAppColor == 17) {
            setTheme(R.style.AppTheme17);
        }
        if(selectedAppColor == 18) {
            setTheme(R.style.AppTheme18);
        }
        if(selectedAppColor == 19) {
            setTheme(R.style.AppTheme19);
        }
        if(selectedAppColor == 20) {
            setTheme(R.style.AppTheme20);
        }
        if(selectedAppColor == 21) {
            setTheme(R.style.AppTheme21);
        }
        if(selectedAppColor == 22) {
            setTheme(R.style.AppTheme22);
        }
        if(selectedAppColor == 23) {
            setTheme(R.style.AppTheme23);
        }
    }

    /**
     * Items color tint
     */
    private void tintNavigationIcons() {
        //Nav bar icons
        homeIcon = navigationView.findViewById(R.id.imageViewHome);
        // These lookups reassign the icon and label fields on every call, and the method also
        // resets the layout fields from initNavigationViews, so it must run after that method.
        // Callers call it first and then recolour the one item they want highlighted.
        vaultIcon = navigationView.findViewById(R.id.imageViewVault);
        selfiesIcon = navigationView.findViewById(R.id.imageViewSelfies);
        hideAppIconIcon = navigationView.findViewById(R.id.imageViewHideAppIcon);
        fakeIconIcon = navigationView.findViewById(R.id.imageViewFakeIcon);
        ImageView appThemeColorIcon = navigationView.findViewById(R.id.imageViewAppThemeColor);
        settingsIcon = navigationView.findViewById(R.id.imageViewSettings);
        ImageView upgradeToProIcon = navigationView.findViewById(R.id.imageViewUpgradeToPro);
        ImageView rateAppIcon = navigationView.findViewById(R.id.imageViewRateApp);
        ImageView shareAppIcon = navigationView.findViewById(R.id.imageViewShareApp);
        ImageView exitIcon = navigationView.findViewById(R.id.imageViewExit);
        //Nav bar texts
        homeLabel = navigationView.findViewById(R.id.textViewHome);
        vaultLabel = navigationView.findViewById(R.id.textViewVault);
        selfiesLabel = navigationView.findViewById(R.id.textViewSelfies);
        hideAppIconLabel = navigationView.findViewById(R.id.textViewHideAppIcon);
        fakeIconLabel = navigationView.findViewById(R.id.textViewFakeIcon);
        TextView appThemeColorLabel = navigationView.findViewById(R.id.textViewAppThemeColor);
        settingsLabel = navigationView.findViewById(R.id.textViewSettings);
        TextView upgradeToProLabel = navigationView.findViewById(R.id.textViewUpgradeToPro);
        TextView rateAppLabel = navigationView.findViewById(R.id.textViewRateApp);
        TextView shareAppLabel = navigationView.findViewById(R.id.textViewShareApp);
        TextView moreAppLabel = navigationView.findViewById(R.id.textViewMoreApps);
        TextView exitLabel = navigationView.findViewById(R.id.textViewExit);
        //Theme color
        int defaultTextColor = ContextCompat.getColor(this, R.color.textColorSemiDark);
        int defaultBackColor = ContextCompat.getColor(this, R.color.colorWhite);
        //Tint icons
        homeIcon.setColorFilter(ContextCompat.getColor(this, R.color.colorIcon11));
        // Each icon keeps its own fixed colour in the unselected state; only the highlighted item
        // takes selectedColor.
        vaultIcon.setColorFilter(ContextCompat.getColor(this, R.color.colorIcon5));
        selfiesIcon.setColorFilter(ContextCompat.getColor(this, R.color.colorIcon2));
        hideAppIconIcon.setColorFilter(ContextCompat.getColor(this, R.color.colorIcon3));
        fakeIconIcon.setColorFilter(ContextCompat.getColor(this, R.color.colorIcon4));
        appThemeColorIcon.setColorFilter(ContextCompat.getColor(this, R.color.colorIcon8));
        settingsIcon.setColorFilter(ContextCompat.getColor(this, R.color.colorIcon6));
        upgradeToProIcon.setColorFilter(ContextCompat.getColor(this, R.color.colorIcon7));
        rateAppIcon.setColorFilter(ContextCompat.getColor(this, R.color.colorIcon9));
        shareAppIcon.setColorFilter(ContextCompat.getColor(this, R.color.colorIcon12));
        exitIcon.setColorFilter(ContextCompat.getColor(this, R.color.colorIcon10));
        //Tint labels
        homeLabel.setTextColor(defaultTextColor);
        vaultLabel.setTextColor(defaultTextColor);
        selfiesLabel.setTextColor(defaultTextColor);
        hideAppIconLabel.setTextColor(defaultTextColor);
        fakeIconLabel.setTextColor(defaultTextColor);
        appThemeColorLabel.setTextColor(defaultTextColor);
        upgradeToProLabel.setTextColor(defaultTextColor);
        settingsLabel.setTextColor(defaultTextColor);
        rateAppLabel.setTextColor(defaultTextColor);
        shareAppLabel.setTextColor(defaultTextColor);
        moreAppLabel.setTextColor(defaultTextColor);
        exitLabel.setTextColor(defaultTextColor);
        //Nav bar background
        homeLayout.setBackgroundResource(R.drawable.button_nav_white);
        vaultLayout.setBackgroundResource(R.drawable.button_nav_white);
        selfiesLayout.setBackgroundResource(R.drawable.button_nav_white);
        hideAppIconLayout.setBackgroundResource(R.drawable.button_nav_white);
        fakeIconLayout.setBackgroundResource(R.drawable.button_nav_white);
        appThemeColorLayout.setBackgroundResource(R.drawable.button_nav_white);
        settingsLayout.setBackgroundResource(R.drawable.button_nav_white);
        upgradeToProLayout.setBackgroundResource(R.drawable.button_nav_white);
        rateAppLayout.setBackgroundResource(R.drawable.button_nav_white);
        shareAppLayout.setBackgroundResource(R.drawable.button_nav_white);
        moreAppsLayout.setBackgroundResource(R.drawable.button_nav_white);
        exitLayout.setBackgroundResource(R.drawable.button_nav_white);
        // Sets the drawer's main container back to the default white background as part of the
        // reset.
        LinearLayout navView = navigationView.findViewById(R.id.layMain);
        navView.setBackgroundColor(defaultBackColor);
    }

    /**
     * To load interstitial ad
     */
    private void loadInterstitialAd() {
        // Loaded from onCreate only when the ad counter there allows it.
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this,getString(R.string.adsInterstitialID), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitial) {
                        // The ad is shown as soon as it loads, not saved for a later moment.
                        interstitialAd = interstitial;
                        showInterstitialAd();
                    }
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // On failure the field is cleared, so showInterstitialAd does nothing.
                        Log.i("ADS_INTERSTITIAL", loadAdError.getMessage());
                        interstitialAd = null;
                    }
                });
    }

    /**
     * To show interstitial ad
     */
    private void showInterstitialAd() {
        // The null check covers calls made after a failed load or after the ad was already shown.
        if (interstitialAd != null) {
            interstitialAd.show(this);
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdShowedFullScreenContent() {
                    // Clearing the field once the ad is showing means the same ad object is never
                    // shown twice.
                    interstitialAd = null;
                }
                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                }
                @Override
                public void onAdDismissedFullScreenContent() {
                }
            });
        }
    }

    /**
     * To show upgrade dialog
     */
    private void showUpgradeDialog() {
        // Builds a full-width, untitled dialog whose shapes and text are tinted with
        // selectedColor, so it follows the chosen theme.
        final Dialog dlg = new Dialog(MainActivity.this);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(R.layout.dialog_upgrade_to_pro);
        if(dlg.getWindow()!=null) {
            dlg.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        LinearLayout llRoundBorder = dlg.findViewById(R.id.layRoundBorder);
        TextView bUpgrade = dlg.findViewById(R.id.buttonUpgrade);
        ImageView imgHalfCircle = dlg.findViewById(R.id.imageViewHalfCircle);
        // SRC_ATOP keeps the drawable's shape and replaces its colour with selectedColor.
        imgHalfCircle
                .getBackground()
                .setColorFilter(selectedColor,PorterDuff.Mode.SRC_ATOP);
        TextView upgradeTagTextView = dlg.findViewById(R.id.textViewUpgradeToProTag);
        upgradeTagTextView.setTextColor(selectedColor);
        llRoundBorder
                .getBackground()
                .setColorFilter(selectedColor, PorterDuff.Mode.SRC_ATOP);
        bUpgrade
                .getBackground()
                .setColorFilter(selectedColor, PorterDuff.Mode.SRC_ATOP);
        upgradeTagTextView.setTextColor(selectedColor);
        // The dialog is passed along so onUpgradeConfirmed can close it only when it actually
        // starts billing.
        bUpgrade.setOnClickListener(v -> onUpgradeConfirmed(dlg, v));
        dlg.show();
    }

    /**
     * To open email address change screen
     */
    private void openEmailAddressChange() {
        // onBackPressed closes the drawer first, when it is open, so the drawer is not left open
        // behind the new screen.
        onBackPressed();
        startActivity(new Intent(MainActivity.this, Activity_Settings_Email_Address_Change.class));
    }

    /**
     * To show name dialog
     */
    private void showNameDialog() {
        // The field is filled with the saved name, or left empty when none is saved, unlike
        // loadProfile, which falls back to the app name.
        final Dialog dlg = new Dialog(MainActivity.this);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(R.layout.dialog_name);
        Window window = dlg.getWindow();
        if(window!=null) {
            window.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        EditText etName = dlg.findViewById(R.id.editText1);
        TextView tvSave = dlg.findViewById(R.id.Button01);
        TextView tvCancel = dlg.findViewById(R.id.button1);
        tvSave.setTextColor(selectedColor);
        tvCancel.setTextColor(selectedColor);
        // Reads the preference without the app-name default, so an unnamed user starts with an
        // empty field instead of the app name.
        etName.setText(VaultUtils.readStringPrefOrDefault(this, "pref_user_name", ""));
        // The keyboard is requested in the show listener because the edit field is only attached
        // to a window once the dialog is showing.
        dlg.setOnShowListener(dialog -> showKeyboard(etName, dialog));
        tvCancel.setOnClickListener(v -> dismissDialog(dlg, v));
        tvSave.setOnClickListener(v -> saveName(etName, dlg, v));
        dlg.show();
    }

    /**
     * To check rate app popup window
     */
    private void checkRateAppPrompt(){
        // Counts calls in "pref_rate_app_count". From 0, three calls raise it to 1, 2 and 3, and
        // the fourth call, with the preference still "LATER", resets it to 0 and shows the dialog.
        // After "RATED" or "NEVER" the counter stays at 3 and the dialog never appears again.
        String rateApp = VaultUtils.readStringPrefOrDefault(this, "pref_rate_app", "LATER");
        int appCount = VaultUtils.readIntPref(this, "pref_rate_app_count", 0);
        // The counter stops rising at 3, so it cannot grow without bound once prompting has ended.
        if(appCount <3){
            appCount += 1;
            VaultUtils.writeIntPref(this,"pref_rate_app_count", appCount);
        }else{
            // Resetting before the dialog shows means dismissing it without choosing anything
            // still waits another three calls.
            if(rateApp.equals("LATER")){
                VaultUtils.writeIntPref(this,"pref_rate_app_count", 0);
                showRateAppDialog();
            }
        }
    }

    /**
     * To show rate app dialog
     */
    private void showRateAppDialog() {
        // The three options are tinted with selectedColor and each one dismisses the dialog from
        // its own handler.
        final Dialog dlg = new Dialog(MainActivity.this);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(R.layout.dialog_rate_app);
        if(dlg.getWindow()!=null) {
            dlg.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        TextView tvOption1 = dlg.findViewById(R.id.TextView02);
        TextView tvOption2 = dlg.findViewById(R.id.textView2);
        TextView tvOption3 = dlg.findViewById(R.id.TextView03);
        tvOption1.setTextColor(selectedColor);
        tvOption2.setTextColor(selectedColor);
        tvOption3.setTextColor(selectedColor);
        // Option order in the layout: rate now, later, never.
        tvOption1.setOnClickListener(v -> rateNow(dlg,v));
        tvOption2.setOnClickListener(v -> rateLater(dlg,v));
        tvOption3.setOnClickListener(v -> rateNever(dlg,v));
        dlg.show();
    }

    /**
     * To show available photo source, camera or gallery
     */
    private void showPhotoSourceDialog() {
        // The labels array is final so the click lambda can pass it to handlePhotoChoice for
        // matching.
        final CharSequence[] items = {getString(R.string.take_photo), getString(R.string.choose_from_library), getString(R.string.cancel)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.add_photo));
        builder.setItems(items, (dialog, item) -> handlePhotoChoice(items, dialog, item));
        builder.show();
    }

    /**
     * To encode image to base 64
     * @param decodedImage decoded image bitmap
     * @return base 64 string
     */
    private String encodeBitmapToBase64(Bitmap decodedImage){
        // Produces the string format that loadProfile decodes with Base64.DEFAULT, so the flags on
        // both sides must stay the same.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect here.
        decodedImage.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] imageBytes = baos. toByteArray();
        return Base64.encodeToString(imageBytes, Base64. DEFAULT);
    }

    /**
     * To take photo using camera
     */
    private void takePhoto() {
        // Without the camera permission it asks for it first. onRequestPermissionsResult then
        // opens the camera on a grant, so the user does not have to tap again.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            // 111 must match the check in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 111);
        } else {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            startActivityForResult(intent, cameraRequestCode);
        }
    }

    /**
     * To show app color list
     */
    private void showAppColorDialog() {
        // A new dialog is created on each open and stored in appColorDialog, which onColorSelected
        // dismisses.
        appColorDialog = new Dialog(MainActivity.this);
        appColorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        appColorDialog.setContentView(R.layout.dialog_app_color);
        GridView gridViewColor = appColorDialog.findViewById(R.id.gridViewAppColor);
        // The lists must be filled before the adapter is attached, because getCount reads
        // primaryColors.size(), which is 0 before this call.
        initColorLists();
        gridViewColor.setAdapter(colorAdapter);
        appColorDialog.show();
    }

    /**
     * App Color List
     */
    private void initColorLists() {
        // New lists are made rather than cleared, so each opening starts with exactly 24 pairs
        // instead of adding to the old ones.
        primaryColors = new ArrayList<>();
        primaryDarkColors = new ArrayList<>();
        // The order gives the index: colorPrimaryN is at index N, matching AppThemeN in
        // applyAppTheme, with index 0 using the unnumbered resources and AppTheme.
        primaryColors.add(ContextCompat.getColor(this, R.color.colorPrimary));
        primaryDarkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        primaryColors.add(ContextCompat.getColor(this, R.color.colorPrimary1));
        primaryDarkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark1));
        primaryColors.add(ContextCompat.getColor(this, R.color.colorPrimary2));
        primaryDarkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark2));
        primaryColors.add(ContextCompat.getColor(this, R.color.colorPrimary3));
        primaryDarkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark3));
        primaryColors.add(ContextCompat.getColor(this, R.color.colorPrimary4));
        primaryDarkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark4));
        primaryColors.add(ContextCompat.getColor(this, R.color.colorPrimary5));
        primaryDarkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark5));
        primaryColors.add(ContextCompat.getColor(this, R.color.colorPrimary6));
        primaryDarkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark6));
        primaryColors.add(ContextCompat.getColor(this, R.color.colorPrimary7));
        primaryDarkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark7));
        primaryColors.add(ContextCompat.getColor(this, R.color.colorPrimary8));
        primaryDarkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark8));
        primaryColors.add(ContextCompat.getColor(this, R.color.colorPrimary9));
        primaryDarkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark9));
        primaryColors.add(ContextCompat.getColor(this, R.color.colorPrimary10));
        primaryDarkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark10));
        primaryColors.add(ContextCompat.getColor(this, R.color.colorPrimary11));
        primaryDarkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark11));
        primaryColors.add(ContextCompat.getColor(this, R.color.colorPrimary12));
        primaryDarkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark12));
        primaryColors.add(ContextCompat.getColor(this, R.color.colorPrimary13));
        primaryDarkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark13));
        primaryColors.add(ContextCompat.getColor(this, R.color.colorPrimary14));
        primaryDarkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark14));
        primaryColors.add(ContextCompat.getColor(this, R.color.colorPrimary15));
        primaryDarkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark15));
        primaryColors.add(ContextCompat.getColor(this, R.color.colorPrimary16));
        primaryDarkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark16));
        primaryColors.add(ContextCompat.getColor(this, R.color.colorPrimary17));
        primaryDarkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark17));
        primaryColors.add(ContextCompat.getColor(this, R.color.colorPrimary18));
        primaryDarkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark18));
        primaryColors.add(ContextCompat.getColor(this, R.color.colorPrimary19));
        primaryDarkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark19));
        primaryColors.add(ContextCompat.getColor(this, R.color.colorPrimary20));
        primaryDarkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark20));
        primaryColors.add(ContextCompat.getColor(this, R.color.colorPrimary21));
        primaryDarkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark21));
        primaryColors.add(ContextCompat.getColor(this, R.color.colorPrimary22));
        primaryDarkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark22));
        primaryColors.add(ContextCompat.getColor(this, R.color.colorPrimary23));
        primaryDarkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark23));
    }

    /**
     * App color list items control
     */
    private final BaseAdapter colorAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // 24 after initColorLists has run.
            return primaryColors.size();
        }

        @Override
        public Object getItem(int position) {
            // getItem and getItemId are not used; getView reads primaryColors directly.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @SuppressLint({"ViewHolder", "InflateParams"})
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // A new row is inflated for every position and convertView is ignored, so each row's
            // tag and listener are always set fresh.
            View v = inflater.inflate(R.layout.dialog_app_color_list_items, null);
            CircularImageView viewColor = v.findViewById(R.id.viewColor1);
            ImageView imageViewColor = v.findViewById(R.id.ImageViewColor1);
            // The position is kept in the tag so that onColorSelected can find the same index in
            // both colour lists.
            v.setTag(position);
            viewColor.setImageDrawable(new ColorDrawable(primaryColors.get(position)));
            // The check mark shows on every swatch whose colour equals selectedColor, by colour
            // value rather than by the saved number.
            imageViewColor.setVisibility(primaryColors.get(position)==selectedColor ? View.VISIBLE:View.GONE);
            v.setOnClickListener(this::onColorSelected);
            return v;
        }

        private void onColorSelected(View v) {
            // Saves the primary colour, its dark pair and the index. onCreate reads the colour
            // into selectedColor, and applyAppTheme reads the index.
            VaultUtils.writeIntPref(MainActivity.this, "pref_selected_app_color", primaryColors.get((int) v.getTag()));
            VaultUtils.writeIntPref(MainActivity.this, "pref_selected_app_color_dark", primaryDarkColors.get((int) v.getTag()));
            VaultUtils.writeIntPref(MainActivity.this, "pref_selected_app_color_number", (int) v.getTag());
            if(appColorDialog.isShowing()){
                appColorDialog.dismiss();
            }
            // Recreating the activity runs onCreate again, so applyAppTheme and selectedColor pick
            // up the new choice before the layout is inflated.
            recreate();
        }
    };

    /**
     * Load bitmap from URI
     */
    private Bitmap loadBitmapFromUri(Uri imageUri) {
        // Returns null if the image cannot be read; the gallery branch of onActivityResult skips
        // it in that case.
        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * To get image real path
     * @param uri image uri
     * @return image real path
     */
    private String getRealPathFromUri(Uri uri) {
        // Looks up the image's DATA column. When the query returns no cursor, an empty cursor, or
        // no such column, it falls back to uri.getPath().
        String picturePath;
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        // A null cursor means the resolver returned nothing for this Uri, so the Uri's own path is
        // used.
        if (cursor == null) {
            picturePath = uri.getPath();
        } else {
            // An empty cursor or one without the data column falls back to the Uri's own path.
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            picturePath = cursor.moveToFirst() && idx >= 0 ? cursor.getString(idx) : uri.getPath();
            cursor.close();
        }
        return picturePath;
    }

    /**
     * To scale the bitmap
     * @param originalBitmap originalBitmap
     * @param newWidth newWidth
     */
    @NonNull
    private Bitmap scaleBitmap(Bitmap originalBitmap, int newWidth) {
        // Keeps the requested width and derives the height from the aspect ratio. For example,
        // 300×200 gives a ratio of 1.5 and a height of 150 / 1.5 = 100, so the result is 150×100;
        // 200×400 gives a ratio of 0.5 and 150×300.
        int originalWidth = originalBitmap.getWidth();
        int originalHeight = originalBitmap.getHeight();
        float ratio = (float) originalWidth / originalHeight;
        int newHeight =  newWidth;
        // For positive dimensions the ratio is always greater than 0, so this branch sets the
        // height and the width stays as passed.
        if (ratio > 0) {
            newHeight = (int) (newWidth / ratio);
        } else {
            newWidth = (int) (newWidth * ratio);
        }
        // The filter flag true smooths the scaled pixels.
        return Bitmap.createScaledBitmap(originalBitmap, newWidth, newHeight, true);
    }

    /**
     * Get activity result
     * @param requestCode requestCode
     * @param resultCode resultCode
     * @param data data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled; a cancelled camera or gallery screen leaves the profile
        // picture unchanged.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == cameraRequestCode) {
                // Without extras there is no captured image to read, so nothing is saved.
                if (data.getExtras()==null) {
                    return;
                }
                Bitmap capturedBitmap = (Bitmap) data.getExtras() .get("data");
                if (capturedBitmap==null) {
                    return;
                }
                // Shrinks the image to a width of 150 before encoding, which keeps the Base64
                // string stored in preferences small.
                capturedBitmap = scaleBitmap(capturedBitmap,150);
                // The picture is saved before the view check, so it still appears through
                // loadProfile on the next resume even if profileImage is null now.
                VaultUtils.writeStringPref(MainActivity.this, "pref_user_pic", encodeBitmapToBase64(capturedBitmap));
                if(profileImage==null){
                    return;
                }
                profileImage.setImageBitmap(capturedBitmap);
            } else if (requestCode == galleryRequestCode) {
                // A null Uri means no image was picked, and nothing changes.
                Uri selectedImage = data.getData();
                if(selectedImage!=null) {
                    Bitmap mSelected = loadBitmapFromUri(selectedImage);
                    if (mSelected != null) {
                        mSelected = scaleBitmap(mSelected,150);
                        String photoPath = getRealPathFromUri(selectedImage);
                        // The path comes from the original Uri, and the scaled bitmap is passed
                        // with it. The returned bitmap is what gets stored and shown.
                        Bitmap scaledBitmap = ImageRotation.applyExifRotation(photoPath, mSelected);
                        VaultUtils.writeStringPref(MainActivity.this, "pref_user_pic", encodeBitmapToBase64(scaledBitmap));
                        if(profileImage==null){
                            return;
                        }
                        profileImage.setImageBitmap(scaledBitmap);
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back has three steps: first close the open drawer, then return from any other section to
        // home, and only on home use the default behaviour.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }else if (!isHomeShown) {
            showHomeFragment();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Go to home fragment
     */
    private void showHomeFragment() {
        // Sets isHomeShown first so the next Back press leaves the activity instead of reloading
        // home.
        isHomeShown = true;
        if(getSupportActionBar()!=null) {
            getSupportActionBar().setTitle(getString(R.string.app_name));
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // replace removes whatever section fragment is in the frame before adding a new folder
        // list.
        ft.replace(R.id.mainframe, new FolderListFragment());
        ft.commit();
        // Resets every drawer item, then the three lines below highlight only the home item.
        tintNavigationIcons();
        homeLayout.setBackgroundColor(selectedBackgroundColor);
        homeIcon.setColorFilter(selectedColor);
        homeLabel.setTextColor(selectedColor);
    }

    /**
     * Navigation items click listener
     */
    @Override
    public void onClick(View v) {
        // Each drawer branch calls onBackPressed first; with the drawer open, that only closes it.
        // Section branches then set isHomeShown to false, change the title, replace the fragment
        // and highlight their own item.
        if(v.getId()==R.id.layHome){
            // showHomeFragment also runs when home is already showing, which replaces the folder
            // list with a new one.
            onBackPressed();
            showHomeFragment();
        }else if(v.getId()==R.id.layVault){
            onBackPressed();
            // Marks a non-home section, so the next Back press comes back to home through
            // onBackPressed.
            isHomeShown = false;
            if(getSupportActionBar()!=null) {
                getSupportActionBar().setTitle(getString(R.string.vault));
            }
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.mainframe, new VaultFolderFragment());
            ft.commit();
            tintNavigationIcons();
            vaultLayout.setBackgroundColor(selectedBackgroundColor);
            vaultIcon.setColorFilter(selectedColor);
            vaultLabel.setTextColor(selectedColor);
        }else if(v.getId()==R.id.laySelfies){
            onBackPressed();
            isHomeShown = false;
            if(getSupportActionBar()!=null) {
                getSupportActionBar().setTitle(getString(R.string.false_attempt_selfies));
            }
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.mainframe, new FalseAttemptFragment());
            ft.commit();
            tintNavigationIcons();
            selfiesLayout.setBackgroundColor(selectedBackgroundColor);
            selfiesIcon.setColorFilter(selectedColor);
            selfiesLabel.setTextColor(selectedColor);
        }else if(v.getId()==R.id.layHideAppIcon){
            onBackPressed();
            isHomeShown = false;
            if(getSupportActionBar()!=null) {
                getSupportActionBar().setTitle(getString(R.string.hide_app_icon));
            }
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.mainframe, new HideAppFragment());
            ft.commit();
            tintNavigationIcons();
            hideAppIconLayout.setBackgroundColor(selectedBackgroundColor);
            hideAppIconIcon.setColorFilter(selectedColor);
            hideAppIconLabel.setTextColor(selectedColor);
        }else if(v.getId()==R.id.layFakeIcon){
            onBackPressed();
            isHomeShown = false;
            if(getSupportActionBar()!=null) {
                getSupportActionBar().setTitle(getString(R.string.fake_icon));
            }
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.mainframe, new FakeIconFragment());
            ft.commit();
            tintNavigationIcons();
            fakeIconLayout.setBackgroundColor(selectedBackgroundColor);
            fakeIconIcon.setColorFilter(selectedColor);
            fakeIconLabel.setTextColor(selectedColor);
        }else if(v.getId()==R.id.layAppThemeColor){
            // The theme item opens a dialog instead of a fragment, so the highlight and
            // isHomeShown stay as they were.
            onBackPressed();
            showAppColorDialog();
        }else if(v.getId()==R.id.laySettings){
            onBackPressed();
            isHomeShown = false;
            if(getSupportActionBar()!=null) {
                getSupportActionBar().setTitle(getString(R.string.settings));
            }
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.mainframe, new SettingsFragment());
            ft.commit();
            tintNavigationIcons();
            settingsLayout.setBackgroundColor(selectedBackgroundColor);
            settingsIcon.setColorFilter(selectedColor);
            settingsLabel.setTextColor(selectedColor);
        }else if(v.getId()==R.id.layUpgradeToPro){
            onBackPressed();
            showUpgradeDialog();
        }else if(v.getId()==R.id.layRateApp){
            // Same market-then-web fallback as rateNow, but without writing "pref_rate_app", so
            // the rating prompt is not turned off.
            onBackPressed();
            Intent intent;
            try {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName()));
                startActivity(intent);
            }
        }else if(v.getId()==R.id.layShareApp){
            onBackPressed();
            // The link is built from getPackageName(), so it follows the installed package id.
            String message = "Securely hide your images with " + getString(R.string.app_name) + "!\n" +
                    "Download URL: https://play.google.com/store/apps/details?id=" + getPackageName();
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            intent.putExtra(Intent.EXTRA_TEXT, message);
            Intent chooser = Intent.createChooser(intent, "Share Via");
            startActivity(chooser);
        }else if(v.getId()==R.id.layMoreApps){
            onBackPressed();
            try {
                // Searches the store by the dev_pub_account string, falling back to the web
                // developer page when no app handles market links.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:" + getString(R.string.dev_pub_account))));
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/developer?id=" + (getString(R.string.dev_pub_account)))));
            }
        }else if(v.getId()==R.id.layExit){
            // Ends this activity directly, without the drawer-closing onBackPressed step the other
            // items use.
            finish();
        }else if(v.getId()==R.id.imageViewProfile){
            // The three profile header views are registered in loadProfile, not in
            // initNavigationViews.
            showPhotoSourceDialog();
        }else if(v.getId()==R.id.textViewName){
            showNameDialog();
        }else if(v.getId()==R.id.textViewEmail){
            openEmailAddressChange();
        }
    }

    /**
     * Set up the main screen
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: read selectedColor, apply the theme, inflate, set up the drawer,
        // create and tint the items, add home, then highlight home. Each step uses fields the step
        // before it sets.
        super.onCreate(savedInstanceState);
        // The stored value is a colour, not an index; the index for the theme is read separately
        // in applyAppTheme.
        selectedColor = VaultUtils.readIntPref(this, "pref_selected_app_color",ContextCompat.getColor(this, R.color.colorPrimary));
        selectedBackgroundColor = ContextCompat.getColor(this, R.color.backgroundColorSelectedLight);
        // Must come before setContentView so the inflated views use the chosen theme.
        applyAppTheme();
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout dl;
        // dl and drawer refer to the same DrawerLayout; the toggle is built with dl and registered
        // with drawer.
        final DrawerLayout drawer = dl = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, dl, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                // Hides the keyboard when the drawer closes, in case a view inside it still has
                // focus and an input method is open.
                super.onDrawerClosed(drawerView);
                try {
                    View view = getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            // Any exception here is only printed, so closing the drawer never
                            // fails because of the keyboard.
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        drawer.addDrawerListener(toggle);
        // Makes the toolbar's drawer icon match the drawer's current open or closed state.
        toggle.syncState();
        navigationView = findViewById(R.id.nav_view);
        // Must run before tintNavigationIcons, which sets backgrounds on the layout fields
        // assigned here.
        initNavigationViews();
        tintNavigationIcons();
        setTitle(getString(R.string.app_name));
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // add, not replace, is used here because the frame starts empty; later switches use
        // replace.
        ft.add(R.id.mainframe, new FolderListFragment());
        ft.commit();
        //Set home menu items selected by default
        homeLayout.setBackgroundColor(selectedBackgroundColor);
        homeIcon.setColorFilter(selectedColor);
        homeLabel.setTextColor(selectedColor);

        // Ads are considered only when online and when "pref_pro_app_purchased" is empty, so any
        // stored value, not just "true", stops them.
        if(VaultUtils.isNetworkConnected(this)) {
            String proVersionPurchased = VaultUtils.readStringPref(this, "pref_pro_app_purchased", "");
            if (proVersionPurchased.equals("")) {
                int adsMainActivityCount = VaultUtils.readIntPref(this, "pref_ads_main_activity", 0);
                // Counter in "pref_ads_main_activity": from 0, launches raise it to 1 and then 2,
                // and the third launch resets it to 1 and loads an ad. After that, every second
                // eligible launch shows one.
                if (adsMainActivityCount < 2) {
                    VaultUtils.writeIntPref(this, "pref_ads_main_activity", VaultUtils.readIntPref(this, "pref_ads_main_activity", 0) + 1);
                } else {
                    // Resetting to 1 rather than 0 is what makes the gap between ads two launches
                    // after the first one.
                    VaultUtils.writeIntPref(this, "pref_ads_main_activity", 1);
                    loadInterstitialAd();
                }
            }
        }
        // Only the exact value "true" hides the upgrade item; it is checked whether or not the
        // device is online.
        if(VaultUtils.readStringPref(this, "pref_pro_app_purchased", "").equals("true")){
            hideUpgradeButton();
        }
        //Rate app prompt
        checkRateAppPrompt();
    }

    /**
     * To initialize navigation items
     */
    private void initNavigationViews() {
        // Assigns every drawer container and sends all of their clicks to onClick. The icon and
        // label fields are left to tintNavigationIcons.
        homeLayout = navigationView.findViewById(R.id.layHome);
        vaultLayout = navigationView.findViewById(R.id.layVault);
        selfiesLayout = navigationView.findViewById(R.id.laySelfies);
        hideAppIconLayout = navigationView.findViewById(R.id.layHideAppIcon);
        fakeIconLayout = navigationView.findViewById(R.id.layFakeIcon);
        appThemeColorLayout = navigationView.findViewById(R.id.layAppThemeColor);
        settingsLayout = navigationView.findViewById(R.id.laySettings);
        // These two views are searched for across the whole activity layout, not only inside
        // navigationView.
        upgradeToProLayout = findViewById(R.id.layUpgradeToPro);
        upgradeToProView = findViewById(R.id.viewUpgradeToPro);
        rateAppLayout = navigationView.findViewById(R.id.layRateApp);
        shareAppLayout = navigationView.findViewById(R.id.layShareApp);
        moreAppsLayout = navigationView.findViewById(R.id.layMoreApps);
        exitLayout = navigationView.findViewById(R.id.layExit);
        // Each item is told apart by its view id inside onClick.
        homeLayout.setOnClickListener(this);
        vaultLayout.setOnClickListener(this);
        selfiesLayout.setOnClickListener(this);
        hideAppIconLayout.setOnClickListener(this);
        fakeIconLayout.setOnClickListener(this);
        appThemeColorLayout.setOnClickListener(this);
        settingsLayout.setOnClickListener(this);
        upgradeToProLayout.setOnClickListener(this);
        rateAppLayout.setOnClickListener(this);
        shareAppLayout.setOnClickListener(this);
        moreAppsLayout.setOnClickListener(this);
        exitLayout.setOnClickListener(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the camera request sent from takePhoto is handled here.
        if (requestCode == 111) {
            // An empty result array counts as a denial, as happens when the request is
            // interrupted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(intent, cameraRequestCode);
            } else {
                VaultUtils.showToast(this, getResources().getString(R.string.need_camera_permission));
            }
        }
    }

    /**
     * On App Resume event
     */
    @Override
    public void onResume() {
        super.onResume();
        // Reloading here, and not only in onCreate, picks up profile changes made on other
        // screens.
        loadProfile();
    }

    /**
     * To handle purchase update
     * @param purchase purchase
     */
    private void handlePurchase(Purchase purchase) {
        // Only purchases in the PURCHASED state grant the upgrade; any other state is ignored
        // without a message.
        if (purchase.b() == Purchase.PurchaseState.PURCHASED) {
            VaultUtils.writeStringPref(this, "pref_pro_app_purchased", "true");
            hideUpgradeButton();
            VaultUtils.showAlert(this, getString(R.string.strPurchaseSuccessful));
            // When purchase.e() is false, this builds params from purchase.c() and passes them to
            // billingClient.a with acknowledgeListener.
            if (!purchase.e()) {
                i1.a_2 acknowledgePurchaseParams =
                        i1.a_2.b()
                                .b(purchase.c())
                                .a();
                // The result reaches onAcknowledged, which only logs; the purchased flag is
                // already stored before this call.
                billingClient.a(acknowledgePurchaseParams, acknowledgeListener);
            }
        }
    }
}
