/*
 * End-to-end Robolectric tests of the gallery and vault screens. Pictures are real JPEG files on
 * emulated external storage, listed to the app by GalleryMediaProvider under the MediaStore
 * authority. Hiding turns a picture into an encrypted vault file plus a thumbnail and a database
 * row, and the tests check the files, the row and the decrypted bytes. The login PIN stored in
 * setUp is the PIN every new row carries, and it also decides which vault folders are listed.
 * Screens share static lists such as filteredImagePaths and fullPaths, which the tests read
 * directly.
 */
package com.tools.devimagevault;

import static com.tools.devimagevault.ScreenTestSupport.confirm;
import static com.tools.devimagevault.ScreenTestSupport.grantAllFilesAccess;
import static com.tools.devimagevault.ScreenTestSupport.hidden;
import static com.tools.devimagevault.ScreenTestSupport.host;
import static com.tools.devimagevault.ScreenTestSupport.optionsMenu;
import static com.tools.devimagevault.ScreenTestSupport.settle;
import static com.tools.devimagevault.ScreenTestSupport.tapSelectionAction;
import static com.tools.devimagevault.ScreenTestSupport.writeJpeg;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.viewpager.widget.ViewPager;

import com.google.common.io.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.disguise.FolderListFragment;
import app.disguise.VaultFolderFragment;
import app.vault.ImageVaultDatabase;
import app.vault.VaultUtils;
import com.tools.devimagevault.fragments.Fragment_Home_Images;
import com.tools.devimagevault.fragments.Fragment_Home_Images_Single;
import com.tools.devimagevault.fragments.Fragment_Vault_Images;
import com.tools.devimagevault.fragments.Fragment_Vault_Images_Single;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryAndVaultScreensTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final File storage = Environment.getExternalStorageDirectory();
    /**
     * Most pictures go in this folder, and its name is what the folder grid is searched for.
     */
    private final File trip = new File(storage, "Pictures/Trip");
    /**
     * In the vault, files are named by the picture's base name, and thumbnails add "_thumb".
     */
    private final File vault = new File(VaultUtils.getInternalVaultPath());
    private ImageVaultDatabase db;

    @Before
    public void setUp() throws Exception {
        // PATHS is static and outlives a test, so it is emptied before the provider is registered
        // again.
        GalleryMediaProvider.PATHS.clear();
        Robolectric.setupContentProvider(GalleryMediaProvider.class, MediaStore.AUTHORITY);
        grantAllFilesAccess();
        // New vault rows take this PIN, as the checks on column 3 show.
        VaultUtils.writeStringPref(context, "pref_login_pass", "1234");
        VaultUtils.writeStringPref(context, "pref_tutorial_seen", "YES");
        db = new ImageVaultDatabase(context);
    }

    /**
     * Writes a 40x30 JPEG and registers its path so the gallery query finds it. A file written
     * without this call stays invisible to the gallery.
     */
    private File picture(File folder, String name) throws Exception {
        File file = writeJpeg(new File(folder, name), 40, 30);
        GalleryMediaProvider.PATHS.add(file.getPath());
        return file;
    }

    private Fragment_Home_Images openGalleryFolder() {
        FolderListFragment folders = host(new FolderListFragment());
        GridView grid = folders.requireView().findViewById(R.id.gridView1);
        // Stays -1 when no folder cell is named Trip.
        int trip = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.textView1)).getText().toString().equals("Trip"))
                trip = i;
        grid.performItemClick(null, trip, 0);
        // The folder grid starts the image list activity, and building it from that intent keeps
        // its extras.
        Intent open = shadowOf(folders.requireActivity()).getNextStartedActivity();
        Fragment_Home_Images images = Robolectric.buildActivity(Fragment_Home_Images.class, open).setup().visible().get();
        settle();
        return images;
    }

    @Test
    public void galleryFoldersAreCountedAndAFolderIsSearchedAndHidden() throws Exception {
        File a = picture(trip, "a.jpg");
        picture(trip, "beach.jpg");
        picture(new File(storage, "DCIM"), "c.jpg");
        byte[] original = Files.toByteArray(a);

        FolderListFragment folders = host(new FolderListFragment());
        GridView folderGrid = folders.requireView().findViewById(R.id.gridView1);
        // Two folders, not three: the pictures are grouped by their parent folder.
        assertEquals(2, folderGrid.getAdapter().getCount());
        List<String> cells = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            android.view.View cell = folderGrid.getAdapter().getView(i, null, folderGrid);
            cells.add(((TextView) cell.findViewById(R.id.textView1)).getText() + ":" + ((TextView) cell.findViewById(R.id.textViewcount)).getText());
        }
        // Cell order is not fixed, so cells are matched as "name:count" strings.
        assertTrue(cells.contains("Trip:2") && cells.contains("DCIM:1"));

        Fragment_Home_Images images = openGalleryFolder();
        GridView grid = images.findViewById(R.id.gridView1);
        assertEquals(2, grid.getAdapter().getCount());
        SearchView search = (SearchView) optionsMenu(images).findItem(R.id.actionSearch).getActionView();
        search.setQuery("beach", false);
        // The search filters the static list in place.
        assertEquals(List.of(new File(trip, "beach.jpg").getPath()), Fragment_Home_Images.filteredImagePaths);
        // An empty query brings both pictures back before the selection index is looked up.
        search.setQuery("", false);

        grid.setItemChecked(Fragment_Home_Images.filteredImagePaths.indexOf(a.getPath()), true);
        tapSelectionAction(grid, R.id.hide);
        assertFalse(a.exists());
        // The thumbnail sits beside the encrypted file, both named by the base name without its
        // extension.
        assertTrue(new File(vault, "a_thumb").exists());
        Cursor row = db.getVaultImages();
        assertTrue(row.moveToFirst());
        assertEquals(a.getPath(), row.getString(1));
        // The row's vault path keeps the extension, although the file on disk has none.
        assertEquals(new File(vault, "a.jpg").getPath(), row.getString(2));
        assertEquals("1234", row.getString(3));
        // Column 4 holds the key in Base64. Decrypting the extension-less file with that key must
        // give back the exact original bytes.
        byte[] key = Base64.decode(row.getString(4), Base64.DEFAULT);
        row.close();
        assertArrayEquals(original, VaultUtils.decrypt(key, Files.toByteArray(new File(vault, "a"))));
    }

    @Test
    public void leavingTheGalleryWhileItLoadsEndsTheLoadQuietly() throws Exception {
        FolderListFragment folders = host(new FolderListFragment());
        // Starts a reload, then removes the fragment before settle runs, so the load ends with no
        // fragment attached. The test passes only if nothing is thrown along the way.
        folders.onResume();
        ScreenTestSupport.finishInBackground();
        folders.getParentFragmentManager().beginTransaction().remove(folders).commitNow();
        settle();
        assertFalse(folders.isAdded());
    }

    @Test
    public void aSameNamedPictureFromASecondFolderIsRefusedAndTheFirstKept() throws Exception {
        // hidden puts a.jpg from Holiday into the vault under PIN 1234 and, as the next line
        // reads, leaves its source bytes in the cache dir.
        hidden(new File(storage, "Holiday"), "a.jpg", "1234");
        byte[] first = Files.toByteArray(new File(context.getCacheDir(), "a.jpg"));
        // A second a.jpg in Trip, rewritten at 60x20 so that its bytes differ from the first.
        File second = writeJpeg(picture(trip, "a.jpg"), 60, 20);
        Fragment_Home_Images images = openGalleryFolder();
        GridView grid = images.findViewById(R.id.gridView1);
        grid.setItemChecked(0, true);
        tapSelectionAction(grid, R.id.hide);
        // The grid action refuses the name clash, and below the single viewer refuses it with the
        // same toast.
        assertEquals("File name already exists", ShadowToast.getTextOfLatestToast());
        grid.performItemClick(null, 0, 0);
        Fragment_Home_Images_Single viewer = Robolectric.buildActivity(Fragment_Home_Images_Single.class, shadowOf(images).getNextStartedActivity()).setup().get();
        // Cleared so the next toast check sees only the viewer's message.
        ShadowToast.reset();
        viewer.Hide_Image(null);
        settle();
        assertEquals("File name already exists", ShadowToast.getTextOfLatestToast());
        assertTrue(second.exists());
        Cursor rows = db.getVaultImages();
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        byte[] key = Base64.decode(rows.getString(4), Base64.DEFAULT);
        rows.close();
        // The vault still holds the first picture: a single row, and its file decrypts to the
        // Holiday bytes.
        assertArrayEquals(first, VaultUtils.decrypt(key, Files.toByteArray(new File(vault, "a"))));
    }

    /** Taps the viewer's share button and reads the stream of the picture it hands on. */
    private byte[] shared(Activity viewer) throws Exception {
        // ImageView03 is the share button. The started intent is a chooser whose EXTRA_INTENT
        // carries the actual share intent.
        viewer.findViewById(R.id.ImageView03).performClick();
        Intent share = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The read grant and the content scheme let the receiving app open the stream without file
        // access of its own.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        android.net.Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // Opening the stream through the app's own resolver shows the URI resolves to the
        // picture's bytes.
        try (java.io.InputStream in = context.getContentResolver().openInputStream(stream)) {
            return com.google.common.io.ByteStreams.toByteArray(in);
        }
    }

    @Test
    public void galleryViewerRenamesDeletesAndHides() throws Exception {
        File a = picture(trip, "a.jpg");
        File b = picture(trip, "b.jpg");
        picture(trip, "c.jpg");
        Fragment_Home_Images images = openGalleryFolder();
        GridView grid = images.findViewById(R.id.gridView1);
        grid.performItemClick(null, Fragment_Home_Images.filteredImagePaths.indexOf(a.getPath()), 0);
        Intent open = shadowOf(images).getNextStartedActivity();
        // visible() lets the ViewPager lay out its pages.
        Fragment_Home_Images_Single viewer = Robolectric.buildActivity(Fragment_Home_Images_Single.class, open).setup().visible().get();
        ViewPager pager = viewer.findViewById(R.id.viewpager);
        // The viewer's pages cover the whole folder, not only the picture tapped.
        assertEquals(3, pager.getAdapter().getCount());
        // The gallery share hands on the file unchanged.
        assertArrayEquals(Files.toByteArray(a), shared(viewer));

        viewer.Rename_Image(null);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.editText1)).setText("");
        // button2 confirms the rename. A blank name is refused with a toast, and the same dialog
        // stays open to be used again.
        rename.findViewById(R.id.button2).performClick();
        assertEquals("Name cannot be blank", ShadowToast.getTextOfLatestToast());
        ((EditText) rename.findViewById(R.id.editText1)).setText("renamed.jpg");
        rename.findViewById(R.id.button2).performClick();
        assertFalse(a.exists());
        assertTrue(new File(trip, "renamed.jpg").exists());
        // The static list now holds the new path, so the list screen reflects the rename.
        assertTrue(Fragment_Home_Images.filteredImagePaths.contains(new File(trip, "renamed.jpg").getPath()));

        pager.setCurrentItem(Fragment_Home_Images.filteredImagePaths.indexOf(b.getPath()));
        // Delete acts on the pager's current item, which is why the page is chosen first.
        viewer.Delete_Image(null);
        confirm();
        assertFalse(b.exists());
        // Three pictures minus one deleted leaves two in the static list.
        assertEquals(2, Fragment_Home_Images.filteredImagePaths.size());

        pager.setCurrentItem(Fragment_Home_Images.filteredImagePaths.indexOf(new File(trip, "renamed.jpg").getPath()));
        viewer.Hide_Image(null);
        settle();
        assertFalse(new File(trip, "renamed.jpg").exists());
        // The renamed picture is stored in the vault under its new base name.
        assertTrue(new File(vault, "renamed").exists());
        Cursor row = db.getVaultImages();
        assertTrue(row.moveToFirst());
        assertEquals("1234", row.getString(3));
        row.close();
    }

    @Test
    public void aPictureThatFailsToHideStaysAndIsNotLeftForAManualDelete() throws Exception {
        File bad = new File(trip, "bad.jpg");
        trip.mkdirs();
        // Three bytes that are not an image.
        Files.write(new byte[]{1, 2, 3}, bad);
        GalleryMediaProvider.PATHS.add(bad.getPath());
        Fragment_Home_Images images = openGalleryFolder();
        ((GridView) images.findViewById(R.id.gridView1)).performItemClick(null, 0, 0);
        Fragment_Home_Images_Single viewer = Robolectric.buildActivity(Fragment_Home_Images_Single.class,
                shadowOf(images).getNextStartedActivity()).setup().visible().get();
        // The hide fails: the source stays, a failure toast is shown, and no "Delete files
        // manually" dialog is left open.
        viewer.Hide_Image(null);
        settle();
        assertTrue(bad.exists());
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
        // Every shown alert dialog is checked, because a failed hide must not ask the user to
        // delete the source by hand.
        for (Dialog shown : ShadowDialog.getShownDialogs())
            if (shown instanceof android.app.AlertDialog && shown.isShowing())
                assertFalse("Delete files manually".equals(String.valueOf(shadowOf((android.app.AlertDialog) shown).getTitle())));
    }

    private Fragment_Vault_Images openVaultFolder() {
        VaultFolderFragment folders = host(new VaultFolderFragment());
        GridView grid = folders.requireView().findViewById(R.id.gridView1);
        // A single folder; in the tests below, rows under another PIN are not listed.
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        Intent open = shadowOf(folders.requireActivity()).getNextStartedActivity();
        // The folder is identified by its original path, passed as the PATH extra.
        assertEquals(trip.getPath(), open.getStringExtra("PATH"));
        Fragment_Vault_Images images = Robolectric.buildActivity(Fragment_Vault_Images.class, open).setup().visible().get();
        settle();
        return images;
    }

    @Test
    public void vaultListsTheSessionsImagesAndUnhidesThemByteForByte() throws Exception {
        File a = hidden(trip, "a.jpg", "1234");
        hidden(trip, "b.jpg", "1234");
        // A row under PIN 9999 in another folder, which must not appear while the login PIN is
        // 1234.
        hidden(new File(storage, "Secret"), "s.jpg", "9999");
        byte[] original = Files.toByteArray(new File(context.getCacheDir(), "a.jpg"));

        Fragment_Vault_Images images = openVaultFolder();
        GridView grid = images.findViewById(R.id.gridView1);
        // Two images, not three: the 9999 picture is left out.
        assertEquals(2, grid.getAdapter().getCount());
        // Sorting by name fixes the order before positions are used.
        images.onOptionsItemSelected(new RoboMenuItem(R.id.sortActionNameNF));
        settle();
        assertEquals(List.of(a.getPath(), new File(trip, "b.jpg").getPath()), Fragment_Vault_Images.fullPaths);
        grid.setItemChecked(Fragment_Vault_Images.fullPaths.indexOf(a.getPath()), true);
        tapSelectionAction(grid, R.id.unhide);
        // Unhiding writes the decrypted bytes back to the original path, identical to the bytes
        // that were hidden.
        assertArrayEquals(original, Files.toByteArray(a));
        assertFalse(new File(vault, "a").exists());
        assertFalse(new File(vault, "a_thumb").exists());
        Cursor rows = db.getVaultImages();
        // Two rows remain, for b and the 9999 picture; the row of the unhidden picture is gone.
        assertEquals(2, rows.getCount());
        rows.close();
    }

    @Test
    public void vaultViewerShowsTheDecryptedImageDeletesAndRenames() throws Exception {
        hidden(trip, "a.jpg", "1234");
        hidden(trip, "b.jpg", "1234");
        Fragment_Vault_Images images = openVaultFolder();
        int a = Fragment_Vault_Images.fullPaths.indexOf(new File(trip, "a.jpg").getPath());
        ((GridView) images.findViewById(R.id.gridView1)).performItemClick(null, a, 0);
        Intent open = shadowOf(images).getNextStartedActivity();
        Fragment_Vault_Images_Single viewer = Robolectric.buildActivity(Fragment_Vault_Images_Single.class, open).setup().visible().get();
        settle();
        ViewPager pager = viewer.findViewById(R.id.viewpager);
        // Child 0 of the pager is a page already built, and its image view holds a decoded bitmap.
        ImageView page = pager.getChildAt(0).findViewById(R.id.imageView1);
        assertNotNull(((BitmapDrawable) page.getDrawable()).getBitmap());

        pager.setCurrentItem(a);
        // The vault share hands on the decrypted bytes, equal to the original picture.
        assertArrayEquals(Files.toByteArray(new File(context.getCacheDir(), "a.jpg")), shared(viewer));
        viewer.Rename_Image(null);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.editText1)).setText("trip1");
        rename.findViewById(R.id.button2).performClick();
        assertTrue(new File(vault, "trip1").exists() && new File(vault, "trip1_thumb").exists());
        Cursor row = db.getVaultImages();
        row.moveToFirst();
        // The first row is a's, so the rename changed that row rather than adding one.
        assertEquals(new File(trip, "trip1.jpg").getPath(), row.getString(1));
        assertEquals(new File(vault, "trip1.jpg").getPath(), row.getString(2));
        row.close();

        // displayPaths holds vault paths with their extension, and b's page is found in it.
        pager.setCurrentItem(Fragment_Vault_Images.displayPaths.indexOf(new File(vault, "b.jpg").getPath()));
        viewer.Delete_Image(null);
        confirm();
        assertFalse(new File(vault, "b").exists());
        // One row remains: the renamed a.
        Cursor rows = db.getVaultImages();
        assertEquals(1, rows.getCount());
        rows.close();
    }

    @Test
    public void aVaultPictureThatDoesNotDecryptEndsItsLoad() throws Exception {
        hidden(trip, "a.jpg", "1234");
        // Replaces the encrypted file with five bytes that cannot decrypt to a picture.
        Files.write(new byte[5], new File(vault, "a"));
        Fragment_Vault_Images images = openVaultFolder();
        ((GridView) images.findViewById(R.id.gridView1)).performItemClick(null, 0, 0);
        Fragment_Vault_Images_Single viewer = Robolectric.buildActivity(Fragment_Vault_Images_Single.class,
                shadowOf(images).getNextStartedActivity()).setup().visible().get();
        settle();
        ViewPager pager = viewer.findViewById(R.id.viewpager);
        // The page's progress bar is hidden even though decryption failed, so a bad file does not
        // leave the page loading forever.
        assertEquals(android.view.View.GONE, pager.getChildAt(0).findViewById(R.id.progressBar1).getVisibility());
    }

    @Test
    public void aPhotoTakenWithTheCameraGoesIntoTheVault() throws Exception {
        // Camera permission is granted first, so the capture intent goes out without a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Both folders exist beforehand: the shot is written into Image Vault and then moved into
        // the vault directory.
        new File(storage, "Image Vault").mkdirs();
        vault.mkdirs();
        VaultFolderFragment folders = host(new VaultFolderFragment());
        folders.onOptionsItemSelected(new RoboMenuItem(R.id.actionCamera));
        Intent capture = shadowOf(folders.requireActivity()).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The last segment of the output URI is the file name the fragment chose, and the test
        // writes the shot there as a camera app would.
        String name = ((android.net.Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment();
        File shot = writeJpeg(new File(storage, "Image Vault/" + name), 40, 30);

        // The result reaches the fragment with no data intent, so the fragment has to rely on the
        // name it chose before.
        folders.onActivityResult(114, Activity.RESULT_OK, null);
        settle();
        assertFalse(shot.exists());
        // The vault files are named by the shot's name without its extension.
        String base = name.substring(0, name.lastIndexOf("."));
        assertTrue(new File(vault, base).exists() && new File(vault, base + "_thumb").exists());
        Cursor row = db.getVaultImages();
        assertTrue(row.moveToFirst());
        assertEquals("1234", row.getString(3));
        row.close();
    }

    @Test
    public void aPhotoTakenWhileTheScreenWasRebuiltStillGoesIntoTheVault() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        new File(storage, "Image Vault").mkdirs();
        // The host app is started and the vault section is opened through layVault, which puts the
        // vault folder fragment into mainframe.
        ScreenTestSupport.startHost();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.layVault).performClick();
        settle();
        main.get().getSupportFragmentManager().findFragmentById(R.id.mainframe).onOptionsItemSelected(new RoboMenuItem(R.id.actionCamera));
        Intent capture = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        String name = ((android.net.Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment();

        // The activity is recreated between the request and the result, as happens when the system
        // rebuilds it while the camera app is in front. The name chosen before the rebuild has to
        // reach the restored fragment.
        main.recreate();
        File shot = writeJpeg(new File(storage, "Image Vault/" + name), 40, 30);
        // The result goes to the restored VaultFolderFragment instance, not to the one that made
        // the request.
        for (androidx.fragment.app.Fragment restored : main.get().getSupportFragmentManager().getFragments())
            if (restored instanceof VaultFolderFragment)
                restored.onActivityResult(114, Activity.RESULT_OK, null);
        settle();
        assertFalse(shot.exists());
        assertTrue(new File(vault, name.substring(0, name.lastIndexOf("."))).exists());
    }
}
