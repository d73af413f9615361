/*
 * Shows the saved false-attempt photos in a swipeable pager, one alert per page, with a title
 * giving that alert's time, and lets the user delete or share the photo on screen. loadAlerts
 * reads the alert rows from ImageVaultDatabase into alerts, keeping only those whose image file
 * exists, and hands the list to a new AlertPagerAdapter. The field position starts from the
 * "POSITION" extra and is kept in step by the page listener and by deletion; it decides which
 * alert the title, delete and share act on. onCreate applies the theme before setContentView and
 * finds pager and title before loadAlerts uses them.
 */
package com.tools.devimagevault.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import app.vault.ImageVaultDatabase;
import app.vault.VaultUtils;

import com.tools.devimagevault.R;

import base.BaseActivity;

import adapters.AlertPagerAdapter;

import app.model.AlertItem;

import java.io.File;
import java.util.ArrayList;

public class Fragment_False_Attempt_Selfie_Single extends BaseActivity {

    /**
     * Built over alerts in loadAlerts; deleteAlert calls notifyDataSetChanged on it after removing
     * an item from that list.
     */
    private AlertPagerAdapter adapter;
    /**
     * Alerts in pager order, so index i in this list is pager page i.
     */
    private ArrayList<AlertItem> alerts = new ArrayList<>();
    private ImageVaultDatabase database;
    private ViewPager pager;
    /**
     * Index into alerts of the page on screen; starts as the "POSITION" extra, or 0 when the
     * intent has none.
     */
    private int position = 0;
    private TextView title;

    /**
     * Asks for confirmation first; on YES it removes the alert row by its id and drops item i from
     * alerts, keeping the database and the pager list in step. i is the position captured when the
     * delete button was pressed.
     */
    private void deleteAlert(final int i) {
        new AlertDialog.Builder(this).setMessage(getResources().getString(R.string.are_you_sure_you_want_to_delete_the_alert)).setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                database.deleteAlert(alerts.get(i).getId());
                alerts.remove(i);
                // Removing the last alert closes the screen rather than leaving an empty pager. The
                // page now shown may not fire onPageSelected, so position and title follow it here.
                if (alerts.size() > 0) {
                    adapter.notifyDataSetChanged();
                    position = pager.getCurrentItem();
                    title.setText(getString(R.string.this_person_snopped_on_your) + " " + getResources().getString(R.string.app_name) + " " + alerts.get(position).getDateTime().replace("_", ":"));
                } else
                    finish();
            }
        }).setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        }).show();
    }

    /**
     * Rebuilds alerts from scratch and replaces the adapter, then moves the pager to position and
     * sets the title by hand, because the page listener is only added after this call in onCreate.
     * The title step reads alerts.get(position), so position must lie within the loaded list.
     */
    private void loadAlerts() {
        String path;
        this.alerts = new ArrayList<>();
        Cursor cursor = this.database.getAlerts();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String id = cursor.getString(cursor.getColumnIndexOrThrow("Alerts_ID"));
                String pin = cursor.getString(cursor.getColumnIndexOrThrow("Alerts_PIN"));
                // Together with the "_" to ":" replace in the title, a time stored as dd-MM-yyyy
                // HH_mm_ss is shown as dd/MM/yyyy HH:mm:ss.
                String time = cursor.getString(cursor.getColumnIndexOrThrow("Alerts_Time")).replace("-", "/");
                path = cursor.getString(cursor.getColumnIndexOrThrow("Alerts_Image"));
                // Only alerts whose photo is still on disk are shown
                if (new File(path).exists())
                    this.alerts.add(new AlertItem(id, path, time, pin));
            } while (cursor.moveToNext());
        }
        // Closed on both paths, including when moveToFirst finds no rows.
        if (cursor != null)
            cursor.close();
        this.adapter = new AlertPagerAdapter(this, this.alerts);
        this.pager.setAdapter(this.adapter);
        this.pager.setCurrentItem(this.position);
        this.title.setText(getString(R.string.this_person_snopped_on_your) + " " + getResources().getString(R.string.app_name) + " " + this.alerts.get(this.position).getDateTime().replace("_", ":"));
    }

    /**
     * Maps the saved colour number 0 to 23 onto the matching AppThemeForAll style; a missing
     * preference reads as 0, and a number outside that range leaves the theme as declared. It runs
     * before setContentView so the layout is inflated with the chosen theme.
     */
    private void applyTheme() {
        int colorNumber = VaultUtils.readIntPref(this, "pref_selected_app_color_number", 0);
        if (colorNumber == 0) {
            setTheme(R.style.AppThemeForAll);
        }
        if (colorNumber == 1) {
            setTheme(R.style.AppThemeForAll1);
        }
        if (colorNumber == 2) {
            setTheme(R.style.AppThemeForAll2);
        }
        if (colorNumber == 3) {
            setTheme(R.style.AppThemeForAll3);
        }
        if (colorNumber == 4) {
            setTheme(R.style.AppThemeForAll4);
        }
        if (colorNumber == 5) {
            setTheme(R.style.AppThemeForAll5);
        }
        if (colorNumber == 6) {
            setTheme(R.style.AppThemeForAll6);
        }
        if (colorNumber == 7) {
            setTheme(R.style.AppThemeForAll7);
        }
        if (colorNumber == 8) {
            setTheme(R.style.AppThemeForAll8);
        }
        if (colorNumber == 9) {
            setTheme(R.style.AppThemeForAll9);
        }
        if (colorNumber == 10) {
            setTheme(R.style.AppThemeForAll10);
        }
        if (colorNumber == 11) {
            setTheme(R.style.AppThemeForAll11);
        }
        if (colorNumber == 12) {
            setTheme(R.style.AppThemeForAll12);
        }
        if (colorNumber == 13) {
            setTheme(R.style.AppThemeForAll13);
        }
        if (colorNumber == 14) {
            setTheme(R.style.AppThemeForAll14);
        }
        if (colorNumber == 15) {
            setTheme(R.style.AppThemeForAll15);
        }
        if (colorNumber == 16) {
            setTheme(R.style.AppThemeForAll16);
        }
        if (colorNumber == 17) {
            setTheme(R.style.AppThemeForAll17);
        }
        if (colorNumber == 18) {
            setTheme(R.style.AppThemeForAll18);
        }
        if (colorNumber == 19) {
            setTheme(R.style.AppThemeForAll19);
        }
        if (colorNumber == 20) {
            setTheme(R.style.AppThemeForAll20);
        }
        if (colorNumber == 21) {
            setTheme(R.style.AppThemeForAll21);
        }
        if (colorNumber == 22) {
            setTheme(R.style.AppThemeForAll22);
        }
        if (colorNumber == 23) {
            setTheme(R.style.AppThemeForAll23);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A separate colour preference, used only for the top bar background; with none saved the
        // bar uses colorPrimary.
        final int color = VaultUtils.readIntPref(this, "pref_selected_app_color", ContextCompat.getColor(this, R.color.colorPrimary));
        applyTheme();
        setContentView(R.layout.fragment_false_attempt_selfie_single);
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
        this.database = new ImageVaultDatabase(this);
        this.pager = (ViewPager) findViewById(R.id.viewpager);
        this.title = (TextView) findViewById(R.id.textViewText);
        ((LinearLayout) findViewById(R.id.layTopBar)).setBackgroundColor(color);
        ((LinearLayout) findViewById(R.id.layDeleteImage)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the page index at click time, which deleteAlert captures for its dialog.
                deleteAlert(position);
            }
        });
        ((LinearLayout) findViewById(R.id.layBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.layShareImage);
        ((ImageView) findViewById(R.id.imageViewShare)).setColorFilter(Color.parseColor("#FFFFFF"));
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Share decodes the current alert's file at full ARGB_8888 colour, inserts the
                // bitmap into the system image store with MediaStore.Images.Media.insertImage, and
                // sends the returned content URI through an ACTION_SEND chooser so the receiving
                // app can read it.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Uri imageUri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), BitmapFactory.decodeFile(alerts.get(position).getPath(), options), "title", null));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(Intent.EXTRA_STREAM, imageUri);
                intent.setType("image/*");
                startActivity(Intent.createChooser(intent, "Share using?"));
            }
        });
        // Read before loadAlerts, which moves the pager to this index.
        Bundle extras = getIntent().getExtras();
        if (extras != null)
            this.position = extras.getInt("POSITION");
        loadAlerts();
        // Swipes update position so delete and share act on the visible alert; the listener's
        // position parameter shadows the field, hence the qualified assignment.
        this.pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                Fragment_False_Attempt_Selfie_Single.this.position = position;
                title.setText(getString(R.string.this_person_snopped_on_your) + " " + getResources().getString(R.string.app_name) + " " + alerts.get(position).getDateTime().replace("_", ":"));
            }
        });
    }
}
