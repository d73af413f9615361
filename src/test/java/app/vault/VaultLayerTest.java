/*
 * Robolectric tests of the storage layer under the screens: encryption, thumbnails, EXIF
 * orientation and rotation, folder creation in a document tree, and the vault and alert tables.
 * Native graphics mode makes Bitmap and JPEG encoding real, so the sizes and bytes checked here
 * are those a device would produce. Every file is written into the app's cache dir.
 */
package app.vault;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import androidx.documentfile.provider.DocumentFile;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VaultLayerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Writes a blank JPEG of the given size at quality 90. Only its size and format matter, not
     * its pixels.
     */
    private File writeJpeg(String name, int width, int height) throws Exception {
        File file = new File(context.getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    @Test
    public void encryptThenDecryptGivesTheBytesBackOnlyWithTheSameKey() throws Exception {
        byte[] data = "a hidden picture".getBytes("UTF-8");
        byte[] sealed = VaultUtils.encrypt(VaultUtils.getEncryptionKey(), data);
        // The sealed bytes must differ from the input, so encrypt is not a pass-through.
        assertFalse(java.util.Arrays.equals(data, sealed));
        assertArrayEquals(data, VaultUtils.decrypt(VaultUtils.getEncryptionKey(), sealed));
        // With a different 16-byte key, decrypt may throw or return other bytes, and both pass.
        // Only getting the plaintext back fails the test.
        try {
            byte[] other = VaultUtils.decrypt("0123456789abcdef".getBytes("UTF-8"), sealed);
            assertFalse(java.util.Arrays.equals(data, other));
        } catch (Exception expected) {
        }
    }

    @Test
    public void compressImageMakesAJpeg256HighKeepingTheAspectRatio() throws Exception {
        // For a 1024x512 input the height is scaled to 256, a factor of 1/4, so the width becomes
        // 1024/4 = 512 and the 2:1 shape is kept.
        byte[] thumb = VaultUtils.compressImage(writeJpeg("wide.jpg", 1024, 512).getPath());
        Bitmap bitmap = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
        assertEquals(256, bitmap.getHeight());
        assertEquals(512, bitmap.getWidth());
        // The first two bytes are the JPEG start-of-image marker, so the thumbnail is re-encoded
        // as JPEG.
        assertEquals((byte) 0xFF, thumb[0]);
        assertEquals((byte) 0xD8, thumb[1]);
        // A path with no file behind it gives null rather than an exception.
        assertNull(VaultUtils.compressImage(new File(context.getCacheDir(), "missing.jpg").getPath()));
    }

    @Test
    public void exifOrientationAndRotation() throws Exception {
        File plain = writeJpeg("plain.jpg", 40, 20);
        // With no orientation tag, the result is the string "0".
        assertEquals("0", VaultUtils.getExifOrientation(plain.getPath()));
        File turned = writeJpeg("turned.jpg", 40, 20);
        ExifInterface exif = new ExifInterface(turned.getPath());
        // EXIF orientation 6 is the standard value for a 90-degree clockwise turn, and it is read
        // back as "90".
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        assertEquals("90", VaultUtils.getExifOrientation(turned.getPath()));

        // A 90-degree turn swaps the sides: 40x20 goes in and 20x40 comes out.
        Bitmap rotated = ImageRotation.applyExifRotation(turned.getPath(), Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888));
        assertEquals(20, rotated.getWidth());
        assertEquals(40, rotated.getHeight());
        Bitmap same = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        // With no rotation, the very same Bitmap instance comes back, not a copy.
        assertTrue(same == ImageRotation.applyExifRotation(plain.getPath(), same));
    }

    @Test
    public void findDocumentFileCreatesTheMissingFoldersAndReturnsTheDeepest() {
        File tree = new File(context.getCacheDir(), "tree");
        tree.mkdirs();
        // Each segment of the path is found or created under the tree, giving Pictures, then Trip,
        // then Day1, and the deepest one is returned.
        DocumentFile deepest = VaultUtils.findDocumentFile(context, "/Pictures/Trip/Day1", DocumentFile.fromFile(tree));
        assertEquals("Day1", deepest.getName());
        assertTrue(new File(tree, "Pictures").isDirectory());
        assertTrue(deepest.isDirectory());
    }

    /**
     * Reads one column from every remaining row and then closes the cursor, so no test leaves a
     * cursor open.
     */
    private List<String> column(Cursor cursor, int index) {
        List<String> values = new ArrayList<>();
        while (cursor.moveToNext()) {
            values.add(cursor.getString(index));
        }
        cursor.close();
        return values;
    }

    @Test
    public void vaultRowsAreStoredOrderedUpdatedAndDeleted() {
        ImageVaultDatabase db = new ImageVaultDatabase(context);
        // As read below, column 1 holds the original path, column 2 the vault path and column 3
        // the PIN.
        db.addVaultImage("/pics/b.jpg", "/vault/b.jpg", "1234", "k1", "tree", "0");
        db.addVaultImage("/pics/a.jpg", "/vault/a.jpg", "1234", "k2", "tree", "90");
        db.addVaultImage("/pics/c.jpg", "/vault/c.jpg", "9999", "k3", "tree", "0");
        // The plain listing keeps insertion order and the id-descending listing reverses it. The
        // path listings sort by the vault path text.
        assertEquals(List.of("/vault/b.jpg", "/vault/a.jpg", "/vault/c.jpg"), column(db.getVaultImages(), 2));
        assertEquals(List.of("/vault/c.jpg", "/vault/a.jpg", "/vault/b.jpg"), column(db.getVaultImagesByIdDesc(), 2));
        assertEquals(List.of("/vault/a.jpg", "/vault/b.jpg", "/vault/c.jpg"), column(db.getVaultImagesByPathAsc(), 2));
        assertEquals(List.of("/vault/c.jpg", "/vault/b.jpg", "/vault/a.jpg"), column(db.getVaultImagesByPathDesc(), 2));

        // Every row with the old PIN moves to the new one; the 9999 row keeps its PIN.
        db.updateVaultPin("1234", "4321");
        assertEquals(List.of("4321", "4321", "9999"), column(db.getVaultImages(), 3));
        // The arguments are the new original path, the new vault path, and then the current vault
        // path that picks the row. The row keeps its place in id order.
        db.updateVaultPath("/pics/renamed.jpg", "/vault/renamed.jpg", "/vault/a.jpg");
        assertEquals(List.of("/pics/b.jpg", "/pics/renamed.jpg", "/pics/c.jpg"), column(db.getVaultImages(), 1));
        // The returned value is the number of rows deleted.
        assertEquals(1, (int) db.deleteVaultImage("/vault/b.jpg"));
        assertEquals(List.of("/vault/renamed.jpg", "/vault/c.jpg"), column(db.getVaultImages(), 2));
    }

    @Test
    public void alertRowsAreStoredListedDeletedAndCleared() {
        ImageVaultDatabase db = new ImageVaultDatabase(context);
        // Columns as read below: 0 is the id, 1 the time text, 2 the photo path and 3 the PIN that
        // was tried.
        db.addAlertLog("01/01/2026 10:00", "/alerts/1.jpg", "1111");
        db.addAlertLog("02/01/2026 11:00", "/alerts/2.jpg", "2222");
        Cursor cursor = db.getAlerts();
        assertTrue(cursor.moveToFirst());
        assertEquals("01/01/2026 10:00", cursor.getString(1));
        assertEquals("/alerts/1.jpg", cursor.getString(2));
        assertEquals("1111", cursor.getString(3));
        String firstId = cursor.getString(0);
        cursor.close();
        // The id read back as a string deletes only that row.
        db.deleteAlert(firstId);
        assertEquals(List.of("/alerts/2.jpg"), column(db.getAlerts(), 2));
        db.clearAlerts();
        assertEquals(List.of(), column(db.getAlerts(), 2));
    }
}
