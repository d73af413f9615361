/*
 * Stores failed-login alerts and vault image records in one SQLite file at schema version 1.
 * onCreate builds both tables and onUpgrade drops and rebuilds them. The other methods each take
 * the helper's database to insert, update, delete or query rows, and the query methods return raw
 * cursors that differ only in sort order.
 */
package app.vault;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ImageVaultDatabase extends SQLiteOpenHelper {
    public ImageVaultDatabase(Context context) {
        // Raising this version number runs onUpgrade, which discards every stored row.
        super(context, "ImageVault.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Alerts_ID uses AUTOINCREMENT, so ids of deleted alerts are never handed out again;
        // Vault_ID is a plain INTEGER PRIMARY KEY, so a new row gets one more than the current
        // largest id.
        db.execSQL("CREATE TABLE IF NOT EXISTS Alerts_Failed_Login(Alerts_ID INTEGER PRIMARY KEY AUTOINCREMENT, Alerts_Time VARCHAR, Alerts_Image VARCHAR2, Alerts_PIN VARCHAR)");
        db.execSQL("CREATE TABLE IF NOT EXISTS Image_Vault(Vault_ID INTEGER PRIMARY KEY, Vault_Old_Path VARCHAR, Vault_New_Path VARCHAR, Vault_Login_PIN VARCHAR, Vault_EncryptionKey VARCHAR, Vault_Old_UriTree VARCHAR, Vault_Image_Orientation VARCHAR)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading keeps no data: both tables are dropped before onCreate recreates them empty.
        db.execSQL("DROP TABLE IF EXISTS Alerts_Failed_Login");
        db.execSQL("DROP TABLE IF EXISTS Image_Vault");
        onCreate(db);
    }

    /**
     * The result of insert is not read, so this returns true whatever happens to the row.
     */
    public boolean addAlertLog(String time, String image, String pin) {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("Alerts_Time", time);
        contentValues.put("Alerts_Image", image);
        contentValues.put("Alerts_PIN", pin);
        writableDatabase.insert("Alerts_Failed_Login", null, contentValues);
        return true;
    }

    public boolean addVaultImage(String oldPath, String newPath, String loginPin, String encryptionKey, String oldUriTree, String orientation) {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("Vault_Old_Path", oldPath);
        contentValues.put("Vault_New_Path", newPath);
        contentValues.put("Vault_Login_PIN", loginPin);
        contentValues.put("Vault_EncryptionKey", encryptionKey);
        contentValues.put("Vault_Old_UriTree", oldUriTree);
        contentValues.put("Vault_Image_Orientation", orientation);
        writableDatabase.insert("Image_Vault", null, contentValues);
        return true;
    }

    /**
     * Moves every vault row stored under oldPin to newPin in one update; rows under other PINs are
     * left alone.
     */
    public boolean updateVaultPin(String oldPin, String newPin) {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("Vault_Login_PIN", newPin);
        writableDatabase.update("Image_Vault", contentValues, "Vault_Login_PIN = ? ", new String[]{oldPin});
        return true;
    }

    /**
     * Rows are matched by their current Vault_New_Path, which serves as the record's key here;
     * both stored paths are replaced together.
     */
    public boolean updateVaultPath(String oldPath, String newPath, String currentNewPath) {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("Vault_Old_Path", oldPath);
        contentValues.put("Vault_New_Path", newPath);
        writableDatabase.update("Image_Vault", contentValues, "Vault_New_Path = ? ", new String[]{currentNewPath});
        return true;
    }

    /**
     * Returns the number of rows removed, 0 when no alert has that id.
     */
    public Integer deleteAlert(String alertId) {
        return getWritableDatabase().delete("Alerts_Failed_Login", "Alerts_ID = ? ", new String[]{alertId});
    }

    public Integer clearAlerts() {
        return getWritableDatabase().delete("Alerts_Failed_Login", null, null);
    }

    public Integer deleteVaultImage(String newPath) {
        return getWritableDatabase().delete("Image_Vault", "Vault_New_Path = ? ", new String[]{newPath});
    }

    /**
     * Returned cursors stay open until the caller closes them.
     */
    public Cursor getAlerts() {
        return getReadableDatabase().rawQuery("select * from Alerts_Failed_Login", null);
    }

    public Cursor getVaultImages() {
        return getReadableDatabase().rawQuery("select * from Image_Vault ORDER BY Vault_ID ASC", null);
    }

    public Cursor getVaultImagesByIdDesc() {
        return getReadableDatabase().rawQuery("select * from Image_Vault ORDER BY Vault_ID DESC", null);
    }

    /**
     * Path orders compare the stored strings, so the sort is by text rather than by insertion id.
     */
    public Cursor getVaultImagesByPathAsc() {
        return getReadableDatabase().rawQuery("select * from Image_Vault ORDER BY Vault_New_Path ASC", null);
    }

    public Cursor getVaultImagesByPathDesc() {
        return getReadableDatabase().rawQuery("select * from Image_Vault ORDER BY Vault_New_Path DESC", null);
    }
}
