/*
 * Lets the user hide the app from the launcher with a switch, and offers a link to the app's
 * system details page. Turning the switch on disables all eight launcher activity aliases; turning
 * it off enables only the real one. Both directions store "pref_hide_app" and reset
 * "pref_fake_icon" to the app name, so the icon picker shows the real icon as selected afterwards.
 * The heading colour and the link's background tint come from the saved app colour.
 */
package app.disguise;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.vault.VaultUtils;

import com.tools.devimagevault.R;

public class HideAppFragment extends Fragment implements View.OnClickListener {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null)
            return null;
        View view = inflater.inflate(R.layout.fragment_hide_app_icon, container, false);
        setHasOptionsMenu(true);
        // Find views
        TextView textViewTryDialer = (TextView) view.findViewById(R.id.textViewTryDialer);
        TextView textViewTryManageSpace = (TextView) view.findViewById(R.id.textViewTryManageSpace);
        // SRC_ATOP tints only the drawn pixels of the background, keeping its shape; colorPrimary
        // is used when no colour has been saved.
        textViewTryManageSpace.getBackground().setColorFilter(VaultUtils.readIntPref(requireActivity(), "pref_selected_app_color", ContextCompat.getColor(requireActivity(), R.color.colorPrimary)), PorterDuff.Mode.SRC_ATOP);
        // Set listeners
        textViewTryDialer.setOnClickListener(this);
        textViewTryManageSpace.setOnClickListener(this);
        SwitchCompat setSwitch = view.findViewById(R.id.SwitchHideApp);
        // The saved state is applied before the listener is attached, so setting it here does not
        // disable or enable any activity.
        if (VaultUtils.readStringPrefOrDefault(requireActivity(), "pref_hide_app", "false").equals("true"))
            setSwitch.setChecked(true);
        else setSwitch.setChecked(false);
        setSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Every alias is disabled, the real icon included, so no launcher entry
                    // remains for the app.
                    disableSuffixedActivity(".activities.Navigation_Activity");
                    disableSuffixedActivity(".activities.Navigation_Activity_Clock");
                    disableSuffixedActivity(".activities.Navigation_Activity_Calculator");
                    disableSuffixedActivity(".activities.Navigation_Activity_Notes");
                    disableSuffixedActivity(".activities.Navigation_Activity_Weather");
                    disableSuffixedActivity(".activities.Navigation_Activity_Calendar");
                    disableSuffixedActivity(".activities.Navigation_Activity_Browser");
                    disableSuffixedActivity(".activities.Navigation_Activity_Radio");
                    VaultUtils.writeStringPref(requireActivity(), "pref_hide_app", "true");
                } else {
                    // Unlike disableSuffixedActivity this helper takes the full class name;
                    // whichever disguise was active before hiding, switching off brings back the
                    // real icon.
                    enableFullActivity(requireActivity().getPackageName() + ".activities.Navigation_Activity");
                    VaultUtils.writeStringPref(requireActivity(), "pref_hide_app", "false");
                }
                // Runs in both branches, since after either change no disguise icon is enabled.
                VaultUtils.writeStringPref(requireActivity(), "pref_fake_icon", getResources().getString(R.string.app_name));
            }
        });
        // Change text color of heading (with color selected by user)
        TextView headTextHU = view.findViewById(R.id.textViewHideApp);
        headTextHU.setTextColor(VaultUtils.readIntPref(requireActivity(), "pref_selected_app_color", ContextCompat.getColor(requireActivity(), R.color.colorPrimary)));
        return view;
    }

    @Override
    public void onClick(View view) {
        // Only the manage-space view acts here.
        if (view.getId() == R.id.textViewTryManageSpace) {
            Intent intent = new Intent();
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            // A "package:" URI naming this app opens its own details page, and the current
            // activity is finished.
            intent.setData(Uri.fromParts("package", requireActivity().getPackageName(), null));
            startActivity(intent);
            requireActivity().finish();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // This screen shows no menu items.
        menu.clear();
    }

    /**
     * Builds the full component name from the package name plus the suffix.
     */
    private void disableSuffixedActivity(String suffix) {
        PackageManager packageManager = requireActivity().getPackageManager();
        ComponentName componentName = new ComponentName(requireActivity().getPackageName(), requireActivity().getPackageName() + suffix);
        packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    private void enableFullActivity(String component) {
        PackageManager packageManager = requireActivity().getPackageManager();
        ComponentName componentName = new ComponentName(requireActivity(), component);
        packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }
}
