/*
 * Shows a grid of eight launcher icons, the app's own plus seven disguises, and switches which one
 * the launcher shows. Each grid position indexes two parallel lists, iconResIds for the image and
 * iconLabels for the text. A tap first disables all eight launcher activity aliases, then
 * selectIcon enables the one for that position, saves its label to "pref_fake_icon" and resets
 * "pref_hide_app". The check mark is drawn by comparing each cell's label with selectedName, so a
 * notifyDataSetChanged after each change moves it.
 */
package app.disguise;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.vault.VaultUtils;

import com.tools.devimagevault.R;

import java.util.ArrayList;

public class FakeIconFragment extends Fragment {
    /**
     * Label of the icon in use; starts as the saved "pref_fake_icon" value and is replaced by
     * selectIcon, and the adapter compares it by text, not by position.
     */
    private String selectedName;
    /**
     * Index i here and in iconLabels describes the same cell; getCount uses this list's size, so
     * iconLabels must be at least as long.
     */
    private ArrayList<Integer> iconResIds = new ArrayList<>();
    private ArrayList<String> iconLabels = new ArrayList<>();
    /**
     * Reads the list fields at call time, so the new lists built by loadIconOptions are seen
     * without creating a new adapter; getItem and getItemId return fixed values because the click
     * handler works from the position alone.
     */
    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return iconResIds.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @SuppressLint({"InflateParams", "ViewHolder"})
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call and convertView is ignored, which is fine for
            // eight cells.
            View view = LayoutInflater.from(requireActivity()).inflate(R.layout.fragment_fake_cover_list_items, null);
            ImageView imageView = (ImageView) view.findViewById(R.id.imageViewIcon);
            ImageView imageViewSelected = (ImageView) view.findViewById(R.id.imageViewIconSelected);
            TextView textViewName = (TextView) view.findViewById(R.id.TextViewIconName);
            imageView.setImageResource(iconResIds.get(position));
            textViewName.setText(iconLabels.get(position));
            // Example: if the saved label equals the string for label_fake_weather, only position
            // 3 shows the check mark; a saved label matching no entry leaves every cell unmarked.
            if (iconLabels.get(position).equals(selectedName))
                imageViewSelected.setVisibility(View.VISIBLE);
            else imageViewSelected.setVisibility(View.GONE);
            return view;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no parent container there is nothing to attach to, so no view is built.
        if (container == null)
            return null;
        View view = inflater.inflate(R.layout.fragment_fake_cover, container, false);
        setHasOptionsMenu(true);
        // Defaulting to app_name makes the real icon (position 0) appear selected when nothing has
        // been saved yet.
        selectedName = VaultUtils.readStringPrefOrDefault(requireActivity(), "pref_fake_icon", getString(R.string.app_name));
        GridView gridView = (GridView) view.findViewById(R.id.gridView1);
        // Fills the lists before the adapter is attached so the first layout already has all eight
        // cells.
        loadIconOptions();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
                // All eight aliases, including the real one, are turned off before selectIcon
                // turns one back on; reversing the order would disable the icon just chosen.
                disableActivity(".activities.Navigation_Activity");
                disableActivity(".activities.Navigation_Activity_Clock");
                disableActivity(".activities.Navigation_Activity_Calculator");
                disableActivity(".activities.Navigation_Activity_Notes");
                disableActivity(".activities.Navigation_Activity_Weather");
                disableActivity(".activities.Navigation_Activity_Calendar");
                disableActivity(".activities.Navigation_Activity_Browser");
                disableActivity(".activities.Navigation_Activity_Radio");
                selectIcon(position);
            }
        });
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // This screen shows no menu items, so any inherited entries are removed.
        menu.clear();
    }

    /**
     * An enabled launcher icon means the app is not hidden, so the hide flag is stored as "false"
     * whenever an icon is picked.
     */
    private void saveFakeIconPrefs(String name) {
        VaultUtils.writeStringPref(requireActivity(), "pref_fake_icon", name);
        VaultUtils.writeStringPref(requireActivity(), "pref_hide_app", "false");
    }

    /**
     * Position numbers must match the order in loadIconOptions: 0 real, 1 clock, 2 calculator, 3
     * weather, 4 calendar, 5 notes, 6 browser, 7 radio; a position outside 0 to 7 enables nothing
     * and saves nothing.
     */
    private void selectIcon(int position) {
        if (position == 0) {
            // Real Icon
            enableActivity(".activities.Navigation_Activity");
            saveFakeIconPrefs(getResources().getString(R.string.app_name));
            selectedName = getResources().getString(R.string.app_name);
        } else if (position == 1) {
            // Clock
            enableActivity(".activities.Navigation_Activity_Clock");
            saveFakeIconPrefs(getResources().getString(R.string.label_fake_clock));
            selectedName = getResources().getString(R.string.label_fake_clock);
        } else if (position == 2) {
            // Calculator
            enableActivity(".activities.Navigation_Activity_Calculator");
            saveFakeIconPrefs(getResources().getString(R.string.label_fake_calculator));
            selectedName = getResources().getString(R.string.label_fake_calculator);
        } else if (position == 3) {
            // Weather
            enableActivity(".activities.Navigation_Activity_Weather");
            saveFakeIconPrefs(getResources().getString(R.string.label_fake_weather));
            selectedName = getResources().getString(R.string.label_fake_weather);
        } else if (position == 4) {
            // Calendar
            enableActivity(".activities.Navigation_Activity_Calendar");
            saveFakeIconPrefs(getResources().getString(R.string.label_fake_calendar));
            selectedName = getResources().getString(R.string.label_fake_calendar);
        } else if (position == 5) {
            // Notes
            enableActivity(".activities.Navigation_Activity_Notes");
            saveFakeIconPrefs(getResources().getString(R.string.label_fake_notes));
            selectedName = getResources().getString(R.string.label_fake_notes);
        } else if (position == 6) {
            // Browser
            enableActivity(".activities.Navigation_Activity_Browser");
            saveFakeIconPrefs(getResources().getString(R.string.label_fake_browser));
            selectedName = getResources().getString(R.string.label_fake_browser);
        } else if (position == 7) {
            // Radio
            enableActivity(".activities.Navigation_Activity_Radio");
            saveFakeIconPrefs(getResources().getString(R.string.label_fake_radio));
            selectedName = getResources().getString(R.string.label_fake_radio);
        }
        // Redraws every cell so the check mark follows the new selectedName.
        adapter.notifyDataSetChanged();
    }

    /**
     * The component name is the package name plus the suffix, e.g. package p and suffix
     * ".activities.Navigation_Activity_Clock" give p.activities.Navigation_Activity_Clock;
     * DONT_KILL_APP keeps the running process alive while the launcher entry changes.
     */
    private void enableActivity(String suffix) {
        PackageManager packageManager = requireActivity().getPackageManager();
        ComponentName componentName = new ComponentName(requireActivity(), requireActivity().getPackageName() + suffix);
        packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Builds the same full name as enableActivity, but passes the package as a string instead of
     * the Context.
     */
    private void disableActivity(String suffix) {
        PackageManager packageManager = requireActivity().getPackageManager();
        ComponentName componentName = new ComponentName(requireActivity().getPackageName(), requireActivity().getPackageName() + suffix);
        packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * New lists are created on each call, so calling it again does not append duplicate cells; the
     * order added here fixes what each position means in selectIcon.
     */
    private void loadIconOptions() {
        iconResIds = new ArrayList<>();
        iconLabels = new ArrayList<>();
        // Real App Icon
        iconResIds.add(R.mipmap.ic_launcher);
        // Fake Icons
        iconResIds.add(R.mipmap.ic_fake_clock);
        iconResIds.add(R.mipmap.ic_fake_calculator);
        iconResIds.add(R.mipmap.ic_fake_weather);
        iconResIds.add(R.mipmap.ic_fake_calendar);
        iconResIds.add(R.mipmap.ic_fake_notes);
        iconResIds.add(R.mipmap.ic_fake_browser);
        iconResIds.add(R.mipmap.ic_fake_radio);
        // Real Icon name
        iconLabels.add(getResources().getString(R.string.app_name));
        // Fake icon names
        iconLabels.add(getResources().getString(R.string.label_fake_clock));
        iconLabels.add(getResources().getString(R.string.label_fake_calculator));
        iconLabels.add(getResources().getString(R.string.label_fake_weather));
        iconLabels.add(getResources().getString(R.string.label_fake_calendar));
        iconLabels.add(getResources().getString(R.string.label_fake_notes));
        iconLabels.add(getResources().getString(R.string.label_fake_browser));
        iconLabels.add(getResources().getString(R.string.label_fake_radio));
    }
}
