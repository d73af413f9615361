/*
 * Helpers for the Robolectric screen tests: they set up an app-like environment, host a fragment,
 * press dialog buttons, drive menus and the grid's selection bar, and seed pictures into the
 * vault. Almost every step that acts on the UI ends with settle(). It switches between draining
 * the main looper and watching AsyncTask's shared pool, so results that background tasks post back
 * arrive before the test asserts. startHost() must run before a screen is built so that each test
 * begins with clean file-provider roots and camera state. hidden() writes files and a database row
 * in the layout the vault screens read back.
 */
package com.tools.devimagevault;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Base64;
import android.os.Looper;
import android.view.ActionMode;
import android.view.Menu;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.common.io.Files;
import com.squareup.picasso.PicassoProvider;

import app.vault.ImageVaultDatabase;
import app.vault.VaultUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;

/** Helpers shared by the screen tests: hosting a fragment, letting background tasks finish, writing pictures. */
public final class ScreenTestSupport {
    /**
     * Only static helpers; the class is never instantiated.
     */
    private ScreenTestSupport() {
    }

    /** Lets AsyncTasks finish on their background threads and delivers what they post to the main thread. */
    public static void settle() {
        // AsyncTask's shared executor is a ThreadPoolExecutor, so its active count and its queue
        // show whether background work is still running or waiting.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Gives up after 20 seconds so a task that never ends cannot hang the run; past the
        // deadline the loop stops even if work is still pending.
        long deadline = System.currentTimeMillis() + 20000;
        // Counts passes in a row in which the pool was idle; three are required because a callback
        // drained by idle() may itself start a new task.
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            // Any running or queued task resets the count to zero; for example the passes idle,
            // idle, busy, idle leave quiet at 1, so three more idle passes are still needed.
            quiet = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() ? 0 : quiet + 1;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set instead of dropping it; the loop goes on until
                // quiet or the deadline.
                Thread.currentThread().interrupt();
            }
        }
        // One last drain delivers whatever the final background task posted after the last pass of
        // the loop.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets AsyncTasks finish on their background threads, holding back what they post to the main thread. */
    public static void finishInBackground() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Unlike settle(), this never idles the main looper, so onPostExecute and other posted
        // callbacks stay queued until the test releases them. There is no deadline, so a task that
        // never ends blocks here.
        while (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty())
            Thread.sleep(5);
    }

    /**
     * What the device gives the app when it starts: the manifest's content providers, which
     * Robolectric starts on demand, a mounted shared storage volume, and a fresh process, in which
     * the file provider has not yet resolved its roots (each test has its own storage folder) and
     * no camera is held.
     */
    public static void startHost() {
        // Robolectric creates content providers only on request, so Picasso's provider is created
        // here under the authority the app declares for it.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.tools.devimagevault.com.squareup.picasso");
        // Registers the shared storage path as a mounted volume so code that checks storage state
        // finds it available.
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getPath());
        // Clears camera state that an earlier test may have left in the shadow.
        FrontCameraShadow.reset();
        try {
            // FileProvider keeps the roots it has resolved in a static cache. Each test gets a new
            // storage folder, so a root cached by an earlier test would point at the old folder;
            // the cache is emptied by reflection.
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test at once rather than leaving stale roots in place.
            throw new AssertionError(e);
        }
    }

    /**
     * Hosts the fragment in a plain AppCompatActivity. commitNow creates its view before
     * returning, and settle lets the fragment's first background loads finish.
     */
    public static <T extends Fragment> T host(T fragment) {
        startHost();
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        // The container needs an id because the transaction attaches the fragment by view id.
        container.setId(android.view.View.generateViewId());
        activity.setContentView(container);
        activity.getSupportFragmentManager().beginTransaction().add(container.getId(), fragment).commitNow();
        settle();
        return fragment;
    }

    /** Answers the latest dialog with its positive button, whichever AlertDialog the screen used. */
    public static void confirm() {
        // A dialog must already have been shown; if none was, getLatestDialog gives null and the
        // cast below cannot reach a button.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The support and framework AlertDialog share no type that offers getButton, so each is
        // cast separately; any other dialog fails the framework cast.
        if (dialog instanceof androidx.appcompat.app.AlertDialog)
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        else
            ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Settles so that work started by the button has finished before the test checks it.
        settle();
    }

    /** Lets the user grant "all files access", as the system settings screen would. */
    public static void grantAllFilesAccess() {
        Context context = RuntimeEnvironment.getApplication();
        // Sets the MANAGE_EXTERNAL_STORAGE app-op to allowed for this app's uid and package, which
        // is the mode an AppOpsManager check reads.
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                context.getApplicationInfo().uid, context.getPackageName(), AppOpsManager.MODE_ALLOWED);
    }

    /** Taps an item of the contextual bar that a long-press on a picture grid opened. */
    public static void tapSelectionAction(AbsListView grid, int itemId) throws Exception {
        // The grid keeps its multi-choice callback and its current action mode in private
        // AbsListView fields, read here by reflection. A long-press must already have started the
        // mode, or the mode passed on is null.
        Field callback = AbsListView.class.getDeclaredField("mMultiChoiceModeCallback");
        Field mode = AbsListView.class.getDeclaredField("mChoiceActionMode");
        callback.setAccessible(true);
        mode.setAccessible(true);
        ((ActionMode.Callback) callback.get(grid)).onActionItemClicked((ActionMode) mode.get(grid), new RoboMenuItem(itemId));
        settle();
    }

    /** Builds the screen's options menu as the action bar would and returns it. */
    public static Menu optionsMenu(Activity activity) {
        // MenuBuilder gives a real Menu without an action bar. onPrepareOptionsMenu is not called,
        // so items changed there keep the state they were inflated with.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    /** Puts a picture into the internal vault the way the hide screens store it; returns its original path. */
    public static File hidden(File folder, String name, String pin) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File vault = new File(VaultUtils.getInternalVaultPath());
        // The plain JPEG stays in the cache directory under the same name, so tests can compare
        // restored bytes against it.
        File plain = writeJpeg(new File(context.getCacheDir(), name), 40, 30);
        // On disk the vault name drops the extension, so "a.jpg" is stored as "a" with a thumbnail
        // "a_thumb". A name without a dot makes lastIndexOf return -1, and substring then throws.
        String base = name.substring(0, name.lastIndexOf("."));
        // One key encrypts both the picture and its thumbnail, and the row stores the same key as
        // Base64.
        byte[] key = VaultUtils.getEncryptionKey();
        vault.mkdirs();
        VaultUtils.writeFile(new File(vault, base), VaultUtils.encrypt(key, Files.toByteArray(plain)));
        VaultUtils.writeFile(new File(vault, base + "_thumb"), VaultUtils.encrypt(key, VaultUtils.compressImage(plain.getPath())));
        // The row keeps the original path folder/name and a vault path that still has the
        // extension ("vault/a.jpg"), while the files written above have none ("vault/a").
        new ImageVaultDatabase(context).addVaultImage(new File(folder, name).getPath(), new File(vault, name).getPath(), pin,
                Base64.encodeToString(key, Base64.DEFAULT), "", "0");
        // The returned file is not created here; it exists only once an unhide writes the picture
        // back.
        return new File(folder, name);
    }

    /**
     * Writes a solid-colour JPEG of the given size, creating parent folders first, so pictures
     * differ only in size.
     */
    public static File writeJpeg(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF336699);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 90 JPEG; an existing file is overwritten, and the stream is closed even when
            // compress fails.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
