package com.tools.devimagevault;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.ActionMode;
import android.view.Menu;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

/** Helpers shared by the screen tests: hosting a fragment, letting background tasks finish, writing pictures. */
public final class ScreenTestSupport {
    private ScreenTestSupport() {
    }

    /** Lets AsyncTasks finish on their background threads and delivers what they post to the main thread. */
    public static void settle() {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Android starts the manifest's content providers with the app; Robolectric starts them on demand. */
    public static void startProviders() {
        Robolectric.setupContentProvider(PicassoProvider.class, "com.tools.devimagevault.com.squareup.picasso");
    }

    public static <T extends Fragment> T host(T fragment) {
        startProviders();
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        container.setId(android.view.View.generateViewId());
        activity.setContentView(container);
        activity.getSupportFragmentManager().beginTransaction().add(container.getId(), fragment).commitNow();
        settle();
        return fragment;
    }

    /** Answers the latest dialog with its positive button, whichever AlertDialog the screen used. */
    public static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof androidx.appcompat.app.AlertDialog)
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        else
            ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Lets the user grant "all files access", as the system settings screen would. */
    public static void grantAllFilesAccess() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getPath());
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                context.getApplicationInfo().uid, context.getPackageName(), AppOpsManager.MODE_ALLOWED);
    }

    /** Taps an item of the contextual bar that a long-press on a picture grid opened. */
    public static void tapSelectionAction(AbsListView grid, int itemId) throws Exception {
        Field callback = AbsListView.class.getDeclaredField("mMultiChoiceModeCallback");
        Field mode = AbsListView.class.getDeclaredField("mChoiceActionMode");
        callback.setAccessible(true);
        mode.setAccessible(true);
        ((ActionMode.Callback) callback.get(grid)).onActionItemClicked((ActionMode) mode.get(grid), new RoboMenuItem(itemId));
        settle();
    }

    /** Builds the screen's options menu as the action bar would and returns it. */
    public static Menu optionsMenu(Activity activity) {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    public static File writeJpeg(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF336699);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
