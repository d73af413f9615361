/*
 * Drives the Settings screen opened from MainActivity's drawer. Each test checks that a row writes
 * the preference the lock and login screens read, starts the expected activity or intent, or runs
 * its vault job. setUp grants all-files access, resets the host and seeds PIN 1234, a security
 * question and answer, and a login pass. Each test then opens settings() through the drawer.
 * Results are read back from preferences, the shadow activity's started-intent queue, the latest
 * dialog or toast, the vault folder and the database. The last test starts MainActivity four times
 * to check the rate prompt.
 */
package com.tools.devimagevault;

import static com.tools.devimagevault.ScreenTestSupport.confirm;
import static com.tools.devimagevault.ScreenTestSupport.grantAllFilesAccess;
import static com.tools.devimagevault.ScreenTestSupport.hidden;
import static com.tools.devimagevault.ScreenTestSupport.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.text.method.HideReturnsTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.common.io.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.vault.ImageVaultDatabase;
import app.vault.VaultUtils;
import com.tools.devimagevault.activities.Activity_Login;
import com.tools.devimagevault.activities.settings.Activity_Settings_FakePin_Change;
import com.tools.devimagevault.activities.settings.Activity_Settings_FakePin_Setup;
import com.tools.devimagevault.activities.settings.Activity_Settings_Passcode_Change;
import com.tools.devimagevault.patternlockactivities.Set_Pattern_Activity;

/**
 * Native graphics lets Bitmap encode real JPEG bytes, which the restore checks compare byte for
 * byte; the listed shadows replace their framework classes in every test here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {FrontCameraShadow.class, HostWallpaperShadow.class})
public class SettingsAndDrawerJobsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    // Root of shared storage; pictures are hidden under folders here, and restores land here.
    private final File storage = Environment.getExternalStorageDirectory();
    // Set by settings(); started() reads from it, so settings() must run before started() is used.
    private MainActivity main;

    @Before
    public void setUp() {
        grantAllFilesAccess();
        ScreenTestSupport.startHost();
        // pref_password is the PIN and pref_login_pass the PIN this session was entered with. Both
        // are 1234 here, which makes this a real session; the decoy test sets the login pass to
        // the fake PIN instead.
        VaultUtils.writeStringPref(context, "pref_password", "1234");
        VaultUtils.writeStringPref(context, "question", "Who is your best friend?");
        VaultUtils.writeStringPref(context, "answer", "Rex");
        VaultUtils.writeStringPref(context, "pref_login_pass", "1234");
    }

    // Each call builds a new visible MainActivity and replaces main, so intents queued on the old
    // activity are no longer read.
    private View settings() {
        main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        settle();
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        main.findViewById(R.id.laySettings).performClick();
        settle();
        // requireView throws if the main frame holds no fragment view.
        return main.getSupportFragmentManager().findFragmentById(R.id.mainframe).requireView();
    }

    private void tap(View screen, int row) {
        screen.findViewById(row).performClick();
        settle();
    }

    // Pops the next started intent from main; each call consumes one and gives null when none is
    // left.
    private Intent started() {
        return shadowOf(main).getNextStartedActivity();
    }

    private String pref(String key) {
        return VaultUtils.readStringPref(context, key, "");
    }

    @Test
    public void patternLockIsChosenOnlyWithASavedPattern() {
        View screen = settings();
        tap(screen, R.id.layUnlockWithPattern);
        // Without a saved pattern, choosing pattern first opens Set_Pattern_Activity for a result.
        Intent draw = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Set_Pattern_Activity.class.getName(), draw.getComponent().getClassName());
        // Cancelling leaves the unlock type at pin and shows a toast.
        shadowOf(main).receiveResult(draw, Activity.RESULT_CANCELED, null);
        assertEquals("pin", pref("pref_unlock_type"));
        assertEquals("Pattern not saved", ShadowToast.getTextOfLatestToast());

        // Once pref_pattern holds a pattern, the row switches to pattern directly, and no drawing
        // screen is requested.
        VaultUtils.writeStringPref(context, "pref_pattern", "0123");
        tap(screen, R.id.layUnlockWithPattern);
        assertEquals("pattern", pref("pref_unlock_type"));
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        tap(screen, R.id.layUnlockWithPIN);
        assertEquals("pin", pref("pref_unlock_type"));

        tap(screen, R.id.layChangePattern);
        assertEquals(Set_Pattern_Activity.class.getName(), started().getComponent().getClassName());
        // Each tap flips the visibility preference: from visible to invisible, and back again.
        tap(screen, R.id.layPatternVisibility);
        assertEquals("invisible", pref("pref_pattern_visibility"));
        tap(screen, R.id.layPatternVisibility);
        assertEquals("visible", pref("pref_pattern_visibility"));
    }

    @Test
    public void theSecuritySwitchesSaveWhatTheLockScreensRead() {
        // With fingerprint marked unsupported its row is hidden. performClick still runs the
        // handler of a hidden view, and the stored value stays false.
        VaultUtils.writeStringPref(context, "pref_fingerprint_supported", "false");
        View screen = settings();
        assertEquals(View.GONE, screen.findViewById(R.id.layFingerprint).getVisibility());
        tap(screen, R.id.layFingerprint);
        assertEquals("false", pref("pref_fingerprint_unlock"));
        tap(screen, R.id.layDisableFalseAttemptSelfie);
        assertEquals("disable", pref("pref_false_attempt_selfie"));

        tap(screen, R.id.layMakePINVisible);
        assertEquals("true", pref("pref_password_visible"));
        // A newly built change-PIN screen reads the visible-PIN preference;
        // HideReturnsTransformationMethod means its digits are shown.
        Activity change = Robolectric.buildActivity(Activity_Settings_Passcode_Change.class).setup().get();
        assertTrue(((EditText) change.findViewById(R.id.editText1)).getTransformationMethod() instanceof HideReturnsTransformationMethod);

        tap(screen, R.id.layRandomKeyboard);
        assertEquals("true", pref("pref_random_keyboard"));
        // With the random keyboard on, the login screen shuffles which digit each key shows. The
        // test reads the labels, checks that they are 0 to 9 once each, and presses the holder at
        // each PIN digit's position.
        Activity login = Robolectric.buildActivity(Activity_Login.class).setup().visible().get();
        int[] keys = {R.id.Button01, R.id.Button02, R.id.Button03, R.id.Button04, R.id.Button05, R.id.Button06,
                R.id.Button07, R.id.Button08, R.id.Button09, R.id.Button10};
        int[] holders = {R.id.layOne, R.id.layTwo, R.id.layThree, R.id.layFour, R.id.layFive, R.id.laySix,
                R.id.laySeven, R.id.layEight, R.id.layNine, R.id.layZero};
        List<String> shown = new ArrayList<>();
        for (int key : keys)
            shown.add(((TextView) login.findViewById(key)).getText().toString());
        assertEquals(List.of("0", "1", "2", "3", "4", "5", "6", "7", "8", "9"), shown.stream().sorted().toList());
        for (char digit : "1234".toCharArray())
            login.findViewById(holders[shown.indexOf(String.valueOf(digit))]).performClick();
        // The correct PIN 1234 leads on to MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theFakePinRowSetsUpChangesAndRemovesTheDecoy() throws Exception {
        View screen = settings();
        // With no fake PIN the row offers setup, and the remove row is hidden.
        assertEquals("Set Up Fake PIN", ((TextView) screen.findViewById(R.id.TextViewFakePIN)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.layFakePINRemove).getVisibility());
        tap(screen, R.id.layFakePINSetup);
        assertEquals(Activity_Settings_FakePin_Setup.class.getName(), started().getComponent().getClassName());

        // With a fake PIN set and one picture hidden under it, a rebuilt screen offers change and
        // remove.
        VaultUtils.writeStringPref(context, "pref_fake_pin", "5555");
        File decoy = hidden(new File(storage, "Decoy"), "d.jpg", "5555");
        screen = settings();
        assertEquals("Change Fake PIN", ((TextView) screen.findViewById(R.id.TextViewFakePIN)).getText().toString());
        tap(screen, R.id.layFakePINSetup);
        assertEquals(Activity_Settings_FakePin_Change.class.getName(), started().getComponent().getClassName());
        // After confirmation, removing the fake PIN unhides its picture with the same bytes
        // hidden() kept in the cache, clears the PIN and empties the vault table.
        tap(screen, R.id.layFakePINRemove);
        confirm();
        assertArrayEquals(Files.toByteArray(new File(context.getCacheDir(), "d.jpg")), Files.toByteArray(decoy));
        assertEquals("", pref("pref_fake_pin"));
        Cursor rows = new ImageVaultDatabase(context).getVaultImages();
        assertEquals(0, rows.getCount());
        rows.close();
    }

    @Test
    public void aDecoySessionHidesTheSecurityRows() {
        VaultUtils.writeStringPref(context, "pref_fake_pin", "5555");
        // A login pass equal to the fake PIN makes this a decoy session; all seven rows below must
        // be hidden.
        VaultUtils.writeStringPref(context, "pref_login_pass", "5555");
        View screen = settings();
        for (int row : new int[]{R.id.layChangePIN, R.id.layChangePattern, R.id.layUnlockWithPIN, R.id.layFakePINSetup,
                R.id.layChangeSecurityQuestion, R.id.layUninstallApp, R.id.layRestoreData})
            assertEquals(View.GONE, screen.findViewById(row).getVisibility());
    }

    @Test
    public void unhideAllPutsEveryImageBackAndUninstallWaitsForIt() throws Exception {
        File a = hidden(new File(storage, "Trip"), "a.jpg", "1234");
        File b = hidden(new File(storage, "Work"), "b.jpg", "1234");
        View screen = settings();
        // While any picture is hidden, uninstall only explains itself in a dialog, and no intent
        // is started.
        tap(screen, R.id.layUninstallApp);
        assertEquals("Please unhide or restore all hidden images before uninstalling Image Vault.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertNull(started());

        // After confirmation, unhide all writes each picture back to its original folder, deletes
        // the vault file (stored without extension, so "a") and empties the table.
        tap(screen, R.id.layUnhideAll);
        confirm();
        assertTrue(a.exists() && b.exists());
        assertArrayEquals(Files.toByteArray(new File(context.getCacheDir(), "a.jpg")), Files.toByteArray(a));
        assertFalse(new File(VaultUtils.getInternalVaultPath(), "a").exists());
        Cursor rows = new ImageVaultDatabase(context).getVaultImages();
        assertEquals(0, rows.getCount());
        rows.close();

        // Uninstall prevention toggles pref_device_admin; while it is true, uninstall shows a
        // different refusal.
        tap(screen, R.id.layUninstallPrevention);
        assertEquals("true", pref("pref_device_admin"));
        tap(screen, R.id.layUninstallApp);
        assertEquals("To uninstall Image Vault you need to first disable uninstall prevention.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertNull(started());
        tap(screen, R.id.layUninstallPrevention);
        assertEquals("false", pref("pref_device_admin"));
        // With nothing hidden and prevention off, uninstall sends ACTION_DELETE for the app's
        // package URI.
        tap(screen, R.id.layUninstallApp);
        Intent uninstall = started();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.tools.devimagevault", uninstall.getDataString());
    }

    @Test
    public void lostImagesInTheVaultFolderAreRestoredIntoImageVault() throws Exception {
        byte[] picture = Files.toByteArray(ScreenTestSupport.writeJpeg(new File(context.getCacheDir(), "lost.jpg"), 20, 20));
        File vault = new File(VaultUtils.getInternalVaultPath());
        vault.mkdirs();
        // A vault file with no database row, encrypted with the app key, which restore must also
        // use.
        VaultUtils.writeFile(new File(vault, "lost"), VaultUtils.encrypt(VaultUtils.getEncryptionKey(), picture));
        // The thumbnail holds a single byte and is not an encrypted picture, yet the full picture
        // is still expected to be restored.
        VaultUtils.writeFile(new File(vault, "lost_thumb"), new byte[]{1});
        View screen = settings();
        tap(screen, R.id.layRestoreData);
        confirm();
        // Restore writes the decrypted bytes into the "Image Vault" folder as name plus .jpg and
        // deletes the vault copy.
        assertArrayEquals(picture, Files.toByteArray(new File(storage, "Image Vault/lost.jpg")));
        assertFalse(new File(vault, "lost").exists());
    }

    @Test
    public void theSupportRowsSendTheirIntents() {
        View screen = settings();
        // Each tap pushes one intent, and started() pops them in order.
        tap(screen, R.id.layFeedback);
        Intent mail = started();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertArrayEquals(new String[]{"support@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        tap(screen, R.id.layPrivacyPolicy);
        assertEquals("https://policy.example/privacy", started().getDataString());
        tap(screen, R.id.layRateApp);
        assertEquals("market://details?id=com.tools.devimagevault", started().getDataString());
        tap(screen, R.id.layShareApp);
        // The share row starts a chooser whose EXTRA_INTENT holds the actual send intent.
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.tools.devimagevault"));
        tap(screen, R.id.layMoreApps);
        assertEquals("market://search?q=pub:Example Developer", started().getDataString());
        tap(screen, R.id.layAbout);
        // The about dialog shows the version text.
        assertEquals("1.2.0", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.TextView01)).getText().toString());
    }

    @Test
    public void theRatePromptComesOnEveryFourthStart() {
        // Each pass builds a new MainActivity. A dialog counts as the rate prompt only while it is
        // showing and contains TextView03, and only the fourth start may show it.
        for (int start = 1; start <= 4; start++) {
            MainActivity shown = Robolectric.buildActivity(MainActivity.class).setup().get();
            boolean prompted = ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && ShadowDialog.getLatestDialog().findViewById(R.id.TextView03) != null;
            assertEquals(start == 4, prompted);
            if (prompted)
                ShadowDialog.getLatestDialog().findViewById(R.id.textView2).performClick();
            shown.finish();
        }
        assertEquals(0, VaultUtils.readIntPref(context, "pref_rate_app_count", -1));
    }
}
