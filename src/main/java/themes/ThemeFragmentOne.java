/*
 * Shows a preview of one login theme. On Apply it stores the theme's number under pref_theme and
 * closes the hosting activity. Subclasses change only themeNumber and showPreview; the layout, the
 * button and the saving are shared.
 */
package themes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import app.vault.VaultUtils;

import com.tools.devimagevault.R;

/** Login theme 1: the keypad over the wallpaper. Its button saves the theme that Activity_Login reads. */
public class ThemeFragmentOne extends Fragment {
    /**
     * Set by subclass constructors before any view exists; the click handler reads it when the
     * click happens.
     */
    protected int themeNumber = 1;

    protected void showPreview(ImageView preview) {
        preview.setImageResource(R.drawable.theme_wallpaper);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_theme, container, false);
        showPreview((ImageView) view.findViewById(R.id.imageViewPreview));
        view.findViewById(R.id.buttonApply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VaultUtils.writeIntPref(requireActivity(), "pref_theme", themeNumber);
                // Finishing after the write leaves the theme settings screen with the choice
                // stored.
                requireActivity().finish();
            }
        });
        return view;
    }
}
