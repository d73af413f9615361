/*
 * Theme 2 reuses ThemeFragmentOne's screen and only changes the number it saves and the preview it
 * shows.
 */
package themes;

import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import app.vault.VaultUtils;

import com.tools.devimagevault.R;

/** Login theme 2: the keypad on the app colour. */
public class ThemeFragmentTwo extends ThemeFragmentOne {
    public ThemeFragmentTwo() {
        themeNumber = 2;
    }

    @Override
    protected void showPreview(ImageView preview) {
        // Previews the colour the user picked, or colorPrimary when no colour is stored.
        preview.setBackgroundColor(VaultUtils.readIntPref(requireActivity(), "pref_selected_app_color", ContextCompat.getColor(requireActivity(), R.color.colorPrimary)));
    }
}
