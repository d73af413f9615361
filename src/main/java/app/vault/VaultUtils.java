/*
 * Static helpers for the vault: finding its folders on the primary and secondary storage volumes
 * and in a document tree whose Uri is kept in preferences, writing image bytes through
 * DocumentFile, making fixed-height JPEG thumbnails, AES encryption with a hashed key, EXIF
 * orientation as degrees, and access to one shared preferences file. saveImage ties several
 * together: getVaultUri supplies the tree, the external folder is found in it, and writeImageFile
 * writes the bytes. scanFileAndDelete shares the static wasDeleted flag with its scan callback.
 */
package app.vault;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;


public class VaultUtils {
    /**
     * Set to true by the scan callback in scanFileAndDelete after a successful delete, and
     * returned by that method.
     */
    private static boolean wasDeleted = false;
    public static String internalFolderName = ".ImageVaultDoNotDeleteInt";
    public static String externalFolderName = ".ImageVaultDoNotDeleteExt";
    public static String pathSeparator = "/";
    public static int targetWidth = 256;
    /**
     * Thumbnail height used by compressImage; the width there is derived from the aspect ratio.
     */
    public static int targetHeight = 256;

    public static void showAlert(Context context, String message) {
        // The empty listener leaves the button with its default behaviour of dismissing the
        // dialog.
        new AlertDialog.Builder(context).setMessage(message).setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
            }
        }).show();
    }

    public static boolean writeImageFile(ContentResolver contentResolver, DocumentFile folder, byte[] data, String fileName) {
        OutputStream outputStream;
        DocumentFile file = folder.createFile("image/jpg", fileName);
        try {
            outputStream = contentResolver.openOutputStream(file.getUri());
            boolean written = true;
            // A write failure is recorded instead of returned at once so the stream still gets
            // closed; the result is true only if both write and close succeed, and false if the
            // document can't be opened.
            try {
                outputStream.write(data);
            } catch (IOException e) {
                e.printStackTrace();
                written = false;
            }
            try {
                outputStream.close();
                return written;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean saveImage(Context context, ContentResolver contentResolver, byte[] data, String fileName) {
        // Needs the tree Uri saved under pref_uri_hidden_ext and a child folder named
        // externalFolderName inside that tree.
        return writeImageFile(contentResolver, DocumentFile.fromTreeUri(context, getVaultUri(context)).findFile(externalFolderName), data, fileName);
    }

    // Climbs up from the secondary external files dir to the first folder outside "Android".
    public static String getSdCardRoot(Context context) {
        String root;
        File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
        // Index 1 of the external files dirs is the first secondary volume; with only the primary
        // volume there is no card root.
        if (dirs.length > 1) {
            File file = dirs[1];
            int i = 0;
            // Climbs at most 10 parents: for /storage/card/Android/data/pkg/files it passes pkg,
            // data and Android and stops at /storage/card, giving
            // /storage/card/.ImageVaultDoNotDeleteExt.
            while (true) {
                if (i >= 10) {
                    root = "";
                    break;
                }
                file = file.getParentFile();
                if (file != null) {
                    if (!file.getPath().contains("Android")) {
                        root = file.getPath();
                        break;
                    }
                    i++;
                } else {
                    root = "";
                    break;
                }
            }
        } else {
            root = "";
        }
        if (!root.equals("")) {
            return root + pathSeparator + externalFolderName;
        }
        return "";
    }

    public static String getInternalVaultPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + pathSeparator + internalFolderName;
    }

    // Resolves a path below the SD card root, creating missing folders along the way.
    public static DocumentFile findDocumentFile(Context context, String path, DocumentFile folder) {
        DocumentFile result = null;
        try {
            // A direct child whose name equals the whole path is returned as found.
            DocumentFile found = folder.findFile(path);
            if (found == null) {
                // Strips the card root so only the part below it remains, then counts slashes for
                // the depth: root /storage/card and path /storage/card/A/B/c.jpg leave /A/B/c.jpg
                // with depth 3.
                String relativePath = path.replace(getSdCardRoot(context).replace(pathSeparator + externalFolderName, ""), "");
                int depth = relativePath.length() - relativePath.replaceAll("/", "").length();
                ArrayList<String> segments = new ArrayList<>();
                // Segments are peeled from the end, so they are reversed afterwards to run top
                // down: [A, B, c.jpg].
                for (int i = 0; i < depth; i++) {
                    segments.add(relativePath.substring(relativePath.lastIndexOf("/") + 1));
                    relativePath = relativePath.substring(0, relativePath.lastIndexOf("/"));
                    Log.d("PARENT " + i, relativePath);
                }
                Collections.reverse(segments);
                int index = 0;
                DocumentFile current = null;
                // Each segment, the last included, is looked up in the current folder and created
                // as a directory when absent before the walk descends; the result is the final
                // folder, or null with no segments or on an exception.
                while (index < segments.size()) {
                    current = folder.findFile(segments.get(index));
                    if (current == null) {
                        current = folder.createDirectory(segments.get(index));
                    }
                    index++;
                    folder = current;
                }
                result = current;
            } else {
                result = found;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static void writeFile(File file, byte[] data) throws IOException {
        // The stream is flushed and closed even on failure, and any IOException reaches the
        // caller.
        try (BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file))) {
            bufferedOutputStream.write(data);
            bufferedOutputStream.flush();
        }
    }

    public static byte[] compressImage(String path) {
        try (FileInputStream in = new FileInputStream(path)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // Keeps the aspect ratio at a fixed height: 4000x3000 gives (4000/3000)*256 = 341.33,
            // truncated to 341 wide by 256 high. A file that can't be opened or decoded ends in
            // the catch and yields null.
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) ((float) bitmap.getWidth() / bitmap.getHeight() * targetHeight), targetHeight, false);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
            return byteArrayOutputStream.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reverses encrypt only with the same key bytes; AES needs a 16, 24 or 32 byte key or init
     * throws InvalidKeyException, and getEncryptionKey supplies 16.
     */
    public static byte[] decrypt(byte[] key, byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES/GCM/NoPadding");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
        return cipher.doFinal(data);
    }

    /**
     * Uses the same transformation and key handling as decrypt, so its output is read back by
     * decrypt with the same key.
     */
    @SuppressLint({"TrulyRandom"})
    public static byte[] encrypt(byte[] key, byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES/GCM/NoPadding");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
        return cipher.doFinal(data);
    }

    private static int exifToDegrees(int orientation) {
        // Only the pure rotations map to angles; flipped, transposed and transverse codes fall
        // through to 0, as do undefined and normal.
        if (orientation == ExifInterface.ORIENTATION_UNDEFINED || orientation == ExifInterface.ORIENTATION_NORMAL) {
            return 0;
        }
        if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        }
        if (orientation != ExifInterface.ORIENTATION_ROTATE_90) {
            return orientation != ExifInterface.ORIENTATION_ROTATE_270 ? 0 : 270;
        }
        return 90;
    }

    public static Uri getVaultUri(Context context) {
        // Parses the document tree Uri stored under pref_uri_hidden_ext, from which saveImage
        // resolves the external folder.
        return Uri.parse(readStringPrefOrDefault(context, "pref_uri_hidden_ext", ""));
    }

    /**
     * Hashes the UTF-8 bytes of a fixed string with SHA-1 (20 bytes) and keeps the first 16 as an
     * AES-128 key; every call yields the same bytes, so data encrypted in one run decrypts in the
     * next. Null comes back only if SHA-1 or UTF-8 is unavailable.
     */
    public static byte[] getEncryptionKey() {
        byte[] bytes = null;
        try {
            bytes = "ENCRYPTION_KEY_PLACEHOLDER".getBytes("UTF-8");
            bytes = MessageDigest.getInstance("SHA-1").digest(bytes);
            bytes = Arrays.copyOf(bytes, 16);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return bytes;
    }

    public static String getExifOrientation(String path) throws IOException {
        // Reads the tag, defaulting to normal, and returns the angle as text, such as "90" for a
        // rotate-90 tag or "0" for a mirrored one; a file that can't be read throws IOException.
        return exifToDegrees(new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) + "";
    }

    public static boolean isNetworkConnected(Context context) {
        // Reports false when the service is missing or no network is active, otherwise the active
        // network's connected state.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static String readStringPref(Context context, String key, String defaultValue) {
        // Every preference helper here uses the same private file, so a key written by one writer
        // is read by the matching reader.
        return context.getSharedPreferences("sharedpreferences", Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    public static boolean readBooleanPref(Context context, String key, boolean defaultValue) {
        return context.getSharedPreferences("sharedpreferences", Context.MODE_PRIVATE).getBoolean(key, defaultValue);
    }

    public static String readStringPrefOrDefault(Context context, String key, String defaultValue) {
        return context.getSharedPreferences("sharedpreferences", Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    public static int readIntPref(Context context, String key, int defaultValue) {
        return context.getSharedPreferences("sharedpreferences", Context.MODE_PRIVATE).getInt(key, defaultValue);
    }

    public static void writeStringPref(Context context, String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read straight afterwards already sees the new value.
        SharedPreferences.Editor edit = context.getSharedPreferences("sharedpreferences", Context.MODE_PRIVATE).edit();
        edit.putString(key, value);
        edit.apply();
    }

    public static void writeBooleanPref(Context context, String key, boolean value) {
        SharedPreferences.Editor edit = context.getSharedPreferences("sharedpreferences", Context.MODE_PRIVATE).edit();
        edit.putBoolean(key, value);
        edit.apply();
    }

    public static void writeIntPref(Context context, String key, int value) {
        SharedPreferences.Editor edit = context.getSharedPreferences("sharedpreferences", Context.MODE_PRIVATE).edit();
        edit.putInt(key, value);
        edit.apply();
    }

    public static boolean scanFileAndDelete(final ContentResolver contentResolver, Context context, String path, final boolean delete) {
        try {
            // scanFile starts the scan and returns; the listener runs later, once the path has a
            // media-store entry. With delete false the scan still runs and nothing is removed.
            MediaScannerConnection.scanFile(context, new String[]{path}, null, new MediaScannerConnection.OnScanCompletedListener() {
                public void onScanCompleted(String scannedPath, Uri uri) {
                    // The scan's content Uri is the one the media store deletes by.
                    if (delete && uri != null) {
                        try {
                            contentResolver.delete(uri, null, null);
                            wasDeleted = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return wasDeleted;
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
