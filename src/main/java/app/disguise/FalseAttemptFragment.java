/*
 * Lists alert records, each a stored image with its time and PIN, read from the vault database and
 * shown with thumbnails. Every onResume reloads them on a background task, and the list field the
 * adapter reads is swapped on the UI thread. The delete-all menu action asks for confirmation,
 * then ClearAllTask removes the image files and the database rows and reloads. Tapping a row opens
 * a single-item screen with only its position. A banner ad is requested only when a network is
 * present and no pro purchase is recorded, and the ad view follows the fragment's pause, resume
 * and destroy.
 */
package app.disguise;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.model.AlertItem;
import app.vault.ImageVaultDatabase;
import app.vault.VaultUtils;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;
import com.tools.devimagevault.R;
import com.tools.devimagevault.fragments.Fragment_False_Attempt_Selfie_Single;

import java.io.File;
import java.util.ArrayList;

public class FalseAttemptFragment extends Fragment {
    private ListView listView;
    private ProgressBar progressBar;
    private LinearLayout emptyLayout;
    /**
     * Replaced as a whole, never changed in place, by the two tasks' onPostExecute methods.
     */
    private ArrayList<AlertItem> falseAttempts = new ArrayList<>();
    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return falseAttempts.size();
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
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_false_attempt_selfie_list_items, null);
            ImageView imageView = (ImageView) view.findViewById(R.id.imageViewImage);
            TextView textViewDnT = (TextView) view.findViewById(R.id.textViewDnT);
            TextView textViewPin = (TextView) view.findViewById(R.id.textViewPin);
            // Underscores in the stored time are shown as colons, e.g. "10_15_30" becomes
            // "10:15:30".
            textViewDnT.setText(falseAttempts.get(position).getDateTime().replace("_", ":"));
            textViewPin.setText(falseAttempts.get(position).getPin());
            // Picasso decodes the file off the UI thread, scales it to 200 by 500 with a centre
            // crop, and shows the progress animation until the image is ready.
            Picasso.get().load(new File(falseAttempts.get(position).getPath())).resize(200, 500).centerCrop().placeholder(R.drawable.progress_animation).into(imageView);
            return view;
        }
    };
    private ImageVaultDatabase vaultDb;
    private AdView adView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null)
            return null;
        View view = inflater.inflate(R.layout.fragment_false_attempt_selfie, container, false);
        setHasOptionsMenu(true);
        // Init Variables
        vaultDb = new ImageVaultDatabase(requireActivity());
        // Find Views
        emptyLayout = (LinearLayout) view.findViewById(R.id.layNoImagesFound);
        listView = (ListView) view.findViewById(R.id.listView1);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
        listView.setOnItemClickListener((parent, view1, position, id) -> openItem(parent, view1, position, id));
        adView = (AdView) view.findViewById(R.id.adView);
        // A missing purchase preference reads as the empty string, so it counts as not purchased
        // and the ad is loaded.
        if (VaultUtils.isNetworkConnected(requireActivity()) && VaultUtils.readStringPref(requireActivity(), "pref_pro_app_purchased", "").equals(""))
            loadAd();
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears first so only the menu_alert items, such as deleteAll, are shown.
        menu.clear();
        inflater.inflate(R.menu.menu_alert, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.deleteAll) {
            // Whether to confirm is decided by files on disk, not database rows; a missing or
            // empty folder only shows a toast.
            File alertsDir = new File(Environment.getExternalStorageDirectory() + "/Image Vault/.Alerts");
            if (alertsDir.exists() && alertsDir.listFiles().length > 0)
                confirmClearAll();
            else
                VaultUtils.showToast(requireActivity(), getString(R.string.no_false_attempts_found));
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    /**
     * Reads columns 0 to 3 as id, time, path and PIN, and keeps a row only if its path lies under
     * "Image Vault/.Alerts" and the file still exists, so rows whose image is gone are skipped. An
     * empty table gives an empty list because moveToFirst returns false.
     */
    private ArrayList<AlertItem> loadFalseAttempts() {
        ArrayList<AlertItem> falseAttempts = new ArrayList<>();
        Cursor cursor = vaultDb.getAlerts();
        if (cursor.moveToFirst())
            do {
                String id = cursor.getString(0);
                String time = cursor.getString(1);
                String path = cursor.getString(2);
                String pin = cursor.getString(3);
                // AlertItem takes id, path, time, PIN, which differs from the column order read
                // above.
                if (path.contains("Image Vault/.Alerts") && new File(path).exists())
                    falseAttempts.add(new AlertItem(id, path, time, pin));
            } while (cursor.moveToNext());
        cursor.close();
        return falseAttempts;
    }

    private void confirmClearAll() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(requireActivity());
        alertDialogBuilder.setTitle(getResources().getString(R.string.are_you_sure));
        alertDialogBuilder.setMessage(getResources().getString(R.string.clear_data_description));
        alertDialogBuilder.setPositiveButton("yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // Only "yes" starts the deletion; "No" just lets the dialog close.
                new ClearAllTask().execute();
            }
        });
        alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    public void onDestroy() {
        // The ad view is released before the fragment is torn down.
        if (adView != null)
            adView.destroy();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adView != null)
            adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume means a change made on the single-item screen shows up when
        // the user returns here.
        new LoadFalseAttemptsTask().execute();
        if (adView != null)
            adView.resume();
    }

    private void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // The ad view becomes visible only after an ad has arrived, so a failed request
                // leaves its visibility as it was.
                adView.setVisibility(View.VISIBLE);
            }
        });
        adView.loadAd(adRequest);
    }

    private void openItem(AdapterView<?> arg0, View arg1, int position, long arg3) {
        Intent intent = new Intent(requireActivity(), Fragment_False_Attempt_Selfie_Single.class);
        // Only the index is passed; the receiving screen must find the item from it.
        intent.putExtra("POSITION", position);
        startActivity(intent);
    }

    private class LoadFalseAttemptsTask extends AsyncTask<String, Void, ArrayList<AlertItem>> {
        @Override
        protected ArrayList<AlertItem> doInBackground(String... params) {
            return loadFalseAttempts();
        }

        // The list the adapter reads is replaced here, on the UI thread, as the adapter is set.
        @Override
        protected void onPostExecute(ArrayList<AlertItem> result) {
            falseAttempts = result;
            listView.setAdapter(adapter);
            progressBar.setVisibility(View.GONE);
            // The empty-state layout is shown exactly when no record passed the filter.
            if (falseAttempts.size() == 0)
                emptyLayout.setVisibility(View.VISIBLE);
            else
                emptyLayout.setVisibility(View.GONE);
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Deletes every file in the alerts folder, then empties the database table, then reloads the
     * list on the UI thread and shows the empty state; the progress dialog covers the whole run.
     */
    private class ClearAllTask extends AsyncTask<String, Void, String> {
        ProgressDialog progressDialog;

        @Override
        protected String doInBackground(String... arg0) {
            File alertsDirectory = new File(Environment.getExternalStorageDirectory() + "/Image Vault/.Alerts");
            File[] alertFiles = alertsDirectory.listFiles();
            for (File alertFile : alertFiles)
                alertFile.delete();
            vaultDb.clearAlerts();
            return "Done";
        }

        @Override
        protected void onPostExecute(String result) {
            // Reloads from the database rather than assigning an empty list, so the screen shows
            // what the table actually holds.
            falseAttempts = loadFalseAttempts();
            listView.setAdapter(adapter);
            emptyLayout.setVisibility(View.VISIBLE);
            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            // Created on the UI thread before the background work starts and dismissed in
            // onPostExecute.
            progressDialog = new ProgressDialog(requireActivity());
            progressDialog.setMessage(getResources().getString(R.string.please_wait));
            progressDialog.show();
        }
    }
}
