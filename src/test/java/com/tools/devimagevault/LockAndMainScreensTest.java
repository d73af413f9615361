/*
 * Runs Robolectric tests that drive the app's lock and main screens through real activities. Each
 * test seeds shared preferences, and sometimes hidden files, then starts the app with
 * StartApp.launch and clicks views. It follows each started intent with next() and checks the
 * results through VaultUtils preferences, ImageVaultDatabase cursors, toasts and dialogs. The
 * class installs the front camera and wallpaper shadows. settle() is called after clicks that post
 * work, before the outcome is asserted.
 */
package com.tools.devimagevault;

import static com.tools.devimagevault.ScreenTestSupport.grantAllFilesAccess;
import static com.tools.devimagevault.ScreenTestSupport.hidden;
import static com.tools.devimagevault.ScreenTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Environment;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.List;

import app.disguise.FakeIconFragment;
import app.disguise.FalseAttemptFragment;
import app.disguise.FolderListFragment;
import app.disguise.HideAppFragment;
import app.disguise.SettingsFragment;
import app.disguise.VaultFolderFragment;
import app.vault.ImageVaultDatabase;
import app.vault.VaultUtils;
import com.tools.devimagevault.activities.Activity_Login;
import com.tools.devimagevault.activities.settings.Activity_Settings_Passcode_Change;
import com.tools.devimagevault.activities.settings.Activity_Settings_Passcode_Confirm;
import com.tools.devimagevault.activities.settings.Activity_Settings_Security_Question_Forget;
import com.tools.devimagevault.patternlockactivities.Confirm_Pattern_Activity;
import com.tools.devimagevault.patternlockactivities.Set_Pattern_Activity;
import me.zhanghai.android.patternlock.PatternView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {FrontCameraShadow.class, HostWallpaperShadow.class})
public class LockAndMainScreensTest {
    // Four cells: the top row left to right, then the centre. Setting a pattern takes the same
    // list drawn twice, and unlocking takes it once more.
    private static final List<PatternView.Cell> PATTERN = List.of(PatternView.Cell.of(0, 0), PatternView.Cell.of(0, 1),
            PatternView.Cell.of(0, 2), PatternView.Cell.of(1, 1));
    // The application context, so preferences written here are the ones the launched activities
    // read.
    private final Context context = RuntimeEnvironment.getApplication();

    // Runs before every test, so each test starts with all-files access granted and the host set
    // up by ScreenTestSupport.
    @Before
    public void setUp() {
        grantAllFilesAccess();
        ScreenTestSupport.startHost();
    }

    // Seeds an existing owner. The recovery test expects "Max" to be rejected against this answer
    // and "rex" to be accepted.
    private void owner(String pin) {
        VaultUtils.writeStringPref(context, "pref_password", pin);
        VaultUtils.writeStringPref(context, "question", "Who is your best friend?");
        VaultUtils.writeStringPref(context, "answer", "Rex");
    }

    // Takes the next intent that the given activity started, which consumes it, so a second call
    // sees the one after. It builds the target class by name and brings that activity to visible.
    // If nothing was started the intent is null and this call throws.
    private static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().visible().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    // Sets the text directly with no key events; the id must belong to an EditText or the cast
    // fails.
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** How many folders the vault screen lists for the session's PIN. */
    private static int vaultFolders() {
        // Hosts a fresh fragment each call, so the count reflects the current login PIN and the
        // files on disk at that moment.
        VaultFolderFragment vault = ScreenTestSupport.host(new VaultFolderFragment());
        return ((GridView) vault.requireView().findViewById(R.id.gridView1)).getAdapter().getCount();
    }

    private static void enterPin(Activity login, String pin) {
        // Keys are indexed by digit value, so digit - '0' maps '5' to keys[5], which is layFive;
        // "5555" presses it four times. Any non-digit character would index outside the array.
        int[] keys = {R.id.layZero, R.id.layOne, R.id.layTwo, R.id.layThree, R.id.layFour, R.id.layFive, R.id.laySix,
                R.id.laySeven, R.id.layEight, R.id.layNine};
        for (char digit : pin.toCharArray())
            login.findViewById(keys[digit - '0']).performClick();
    }

    @Test
    public void firstRunSetsUpAPinAQuestionAndAnEmailThenOpensTheMainScreen() throws Exception {
        // No PIN is stored, so the first screen is the setup one; both fields match, so the PIN is
        // saved as soon as submit is clicked.
        Activity setup = StartApp.launch();
        type(setup, R.id.editText1, "2468");
        type(setup, R.id.EditText01, "2468");
        setup.findViewById(R.id.TextView02).performClick();
        assertEquals("2468", VaultUtils.readStringPref(context, "pref_password", ""));
        Activity question = next(setup);
        ((Spinner) question.findViewById(R.id.spChooseQuestion)).setSelection(2);
        type(question, R.id.editTextAnswer, "Beetle");
        question.findViewById(R.id.btnSubmit).performClick();
        assertEquals("What was your first car?", VaultUtils.readStringPref(context, "question", ""));
        Activity email = next(question);
        // The email screen starts a picker for a result on its own; cancelling it leaves the
        // manual name and address fields to be filled in.
        Intent picker = shadowOf(email).getNextStartedActivityForResult().intent;
        shadowOf(email).receiveResult(picker, Activity.RESULT_CANCELED, null);
        type(email, R.id.EditText01, "Alex");
        type(email, R.id.editText1, "alex@example");
        // An address without a domain ending is refused, and the screen stays open.
        email.findViewById(R.id.textView1).performClick();
        assertFalse(email.isFinishing());
        type(email, R.id.editText1, "alex@example.com");
        email.findViewById(R.id.textView1).performClick();
        assertEquals("alex@example.com", VaultUtils.readStringPref(context, "pref_email_address", ""));
        MainActivity main = (MainActivity) next(email);
        // Lets posted work finish before checking which fragment fills the main frame.
        settle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.mainframe) instanceof FolderListFragment);
        assertEquals("Alex", ((TextView) main.findViewById(R.id.textViewName)).getText().toString());
        assertEquals("alex@example.com", ((TextView) main.findViewById(R.id.textViewEmail)).getText().toString());
    }

    @Test
    public void thePinAndTheFakePinEachOpenTheirOwnVault() throws Exception {
        // Two owners' PINs, each with one folder. The third argument of hidden() is the PIN that
        // folder is tied to, as the single "Decoy" row below shows.
        owner("1234");
        VaultUtils.writeStringPref(context, "pref_fake_pin", "5555");
        hidden(new File(Environment.getExternalStorageDirectory(), "Real"), "r.jpg", "1234");
        hidden(new File(Environment.getExternalStorageDirectory(), "Decoy"), "d.jpg", "5555");

        Activity login = StartApp.launch();
        assertTrue(login instanceof Activity_Login);
        // The fake PIN is saved as the session PIN, so the vault lists only the folder tied to
        // 5555.
        enterPin(login, "5555");
        assertEquals("5555", VaultUtils.readStringPref(context, "pref_login_pass", ""));
        MainActivity main = (MainActivity) next(login);
        main.findViewById(R.id.layVault).performClick();
        settle();
        GridView folders = main.findViewById(R.id.gridView1);
        assertEquals(1, folders.getAdapter().getCount());
        assertEquals("Decoy", ((TextView) folders.getAdapter().getView(0, null, folders).findViewById(R.id.textView1)).getText().toString());

        // A second launch with the real PIN only checks that the main screen is started and that
        // the session PIN changed.
        login = StartApp.launch();
        enterPin(login, "1234");
        assertEquals("1234", VaultUtils.readStringPref(context, "pref_login_pass", ""));
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aWrongPinAsksAgainAndTakesAnIntruderSelfie() throws Exception {
        owner("1234");
        // A front-facing camera at index 0 plus the camera permission give the login screen a
        // camera for the intruder photo.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity login = StartApp.launch();
        // Checks that the keypad sits fully below the dot row in the laid-out screen.
        assertTrue(login.findViewById(R.id.linearLayout1).getTop() >= login.findViewById(R.id.layCircleDot).getBottom());
        SurfaceView surface = login.findViewById(R.id.surfaceView);
        // No real surface is made under Robolectric, so the holder callbacks are called by hand to
        // run the activity's camera setup.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(surface.getHolder());

        // The photo is taken and saved only after the entry was cleared, 500 ms on.
        CountDownLatch busy = new CountDownLatch(1);
        // Blocks the serial executor until the latch opens. Anything the activity queues there
        // waits until the main clock has moved 600 ms, past the 500 ms delay.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                // Keeps the thread's interrupt flag set, so the executor thread can still see the
                // interrupt.
                Thread.currentThread().interrupt();
            }
        });
        enterPin(login, "9999");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        busy.countDown();
        settle();
        assertEquals("Wrong PIN, try again", ((TextView) login.findViewById(R.id.textView2)).getText().toString());
        assertFalse(login.isFinishing());
        // Alert rows hold the photo path in column 2 and the wrong entry in column 3.
        Cursor alerts = new ImageVaultDatabase(context).getAlerts();
        assertTrue(alerts.moveToFirst());
        assertTrue(new File(alerts.getString(2)).exists());
        assertTrue(alerts.getString(2).contains("Image Vault/.Alerts"));
        assertEquals("9999", alerts.getString(3));
        alerts.close();
    }

    @Test
    public void aMatchingFingerprintUnlocks() throws Exception {
        owner("1234");
        // Hardware and one enrolled fingerprint make the login screen record fingerprint support.
        ShadowFingerprintManager system = Shadow.extract(context.getSystemService(FingerprintManager.class));
        system.setIsHardwareDetected(true);
        system.setDefaultFingerprints(1);
        Activity login = StartApp.launch();
        assertEquals("true", VaultUtils.readStringPref(context, "pref_fingerprint_supported", ""));
        // A failed read shows "No match" and stays on the screen. A success starts the main screen
        // and stores the real PIN as the session PIN.
        system.authenticationFails();
        assertEquals("No match", ((TextView) login.findViewById(R.id.textView2)).getText().toString());
        system.authenticationSucceeds();
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("1234", VaultUtils.readStringPref(context, "pref_login_pass", ""));
    }

    @Test
    public void aPatternIsSetAndThenUnlocks() throws Exception {
        owner("1234");
        hidden(new File(Environment.getExternalStorageDirectory(), "Real"), "r.jpg", "1234");
        // The session PIN starts at a different value, so the final single-folder count shows that
        // pattern unlock set it back to 1234.
        VaultUtils.writeStringPref(context, "pref_login_pass", "4826");
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Pattern mode with no stored pattern makes the launch open the set-pattern screen.
        VaultUtils.writeStringPref(context, "pref_unlock_type", "pattern");
        Set_Pattern_Activity set = (Set_Pattern_Activity) StartApp.launch();
        // Draw, continue, draw again, confirm: the second pass must repeat the first for the
        // pattern to be saved.
        set.onPatternDetected(PATTERN);
        set.findViewById(R.id.pl_right_button).performClick();
        set.onPatternDetected(PATTERN);
        set.findViewById(R.id.pl_right_button).performClick();
        assertFalse(VaultUtils.readStringPref(context, "pref_pattern", "").isEmpty());

        Confirm_Pattern_Activity confirm = (Confirm_Pattern_Activity) StartApp.launch();
        SurfaceView surface = confirm.findViewById(R.id.surfaceView);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(surface.getHolder());
        // A wrong pattern is logged as an alert. The expected "942" matches row×3+column+1 for
        // each cell: (2,2)→9, (1,0)→4, (0,1)→2.
        confirm.onPatternDetected(List.of(PatternView.Cell.of(2, 2), PatternView.Cell.of(1, 0), PatternView.Cell.of(0, 1)));
        settle();
        assertFalse(confirm.isFinishing());
        Cursor alerts = new ImageVaultDatabase(context).getAlerts();
        assertTrue(alerts.moveToFirst());
        assertEquals("942", alerts.getString(3));
        alerts.close();
        // The correct pattern unlocks and starts the main screen directly.
        confirm.onPatternDetected(PATTERN);
        assertEquals(MainActivity.class.getName(), shadowOf(confirm).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, vaultFolders());
    }

    @Test
    public void aForgottenPinOrPatternIsResetThroughTheSecurityQuestion() throws Exception {
        owner("1234");
        Activity login = StartApp.launch();
        login.findViewById(R.id.TextView01).performClick();
        // The forget screen is built directly rather than taken from the login's started intent.
        Activity forget = Robolectric.buildActivity(Activity_Settings_Security_Question_Forget.class).setup().get();
        type(forget, R.id.editTextAnswer, "Max");
        forget.findViewById(R.id.btnSave).performClick();
        // A wrong answer leaves a dialog showing; the lower-case answer is then accepted and moves
        // on to the PIN change screen.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        type(forget, R.id.editTextAnswer, "rex");
        forget.findViewById(R.id.btnSave).performClick();
        Activity change = next(forget);
        assertTrue(change instanceof Activity_Settings_Passcode_Change);
        type(change, R.id.editText1, "8642");
        type(change, R.id.EditText01, "8642");
        change.findViewById(R.id.buttonSubmit).performClick();
        assertEquals("8642", VaultUtils.readStringPref(context, "pref_password", ""));
        assertEquals(Activity_Login.class.getName(), shadowOf(change).getNextStartedActivity().getComponent().getClassName());

        VaultUtils.writeStringPref(context, "pref_unlock_type", "pattern");
        // A known stored pattern, so the assertion after the reset can show that it was replaced.
        VaultUtils.writeStringPref(context, "pref_pattern", "012");
        Confirm_Pattern_Activity confirm = (Confirm_Pattern_Activity) StartApp.launch();
        // On the confirm-pattern screen the right button leads to the security question.
        confirm.findViewById(R.id.pl_right_button).performClick();
        Activity forgetPattern = next(confirm);
        type(forgetPattern, R.id.editTextAnswer, "Rex");
        forgetPattern.findViewById(R.id.btnSave).performClick();
        Set_Pattern_Activity set = (Set_Pattern_Activity) next(forgetPattern);
        set.onPatternDetected(PATTERN);
        set.findViewById(R.id.pl_right_button).performClick();
        set.onPatternDetected(PATTERN);
        set.findViewById(R.id.pl_right_button).performClick();
        assertFalse(VaultUtils.readStringPref(context, "pref_pattern", "").equals("012"));
        assertEquals(MainActivity.class.getName(), shadowOf(set).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void changingThePinChecksTheOldOneAndTheVaultFollows() throws Exception {
        owner("1234");
        VaultUtils.writeStringPref(context, "pref_login_pass", "1234");
        hidden(new File(Environment.getExternalStorageDirectory(), "Real"), "r.jpg", "1234");
        // The old-PIN check comes first: a wrong entry keeps the screen open and starts nothing.
        Activity confirm = Robolectric.buildActivity(Activity_Settings_Passcode_Confirm.class).setup().get();
        type(confirm, R.id.editText1, "1111");
        confirm.findViewById(R.id.buttonSubmit).performClick();
        assertFalse(confirm.isFinishing());
        type(confirm, R.id.editText1, "1234");
        confirm.findViewById(R.id.buttonSubmit).performClick();
        Activity change = next(confirm);
        type(change, R.id.editText1, "4321");
        // The new PIN and its confirmation differ, so the stored PIN must stay 1234.
        type(change, R.id.EditText01, "4320");
        change.findViewById(R.id.buttonSubmit).performClick();
        assertEquals("1234", VaultUtils.readStringPref(context, "pref_password", ""));
        type(change, R.id.EditText01, "4321");
        change.findViewById(R.id.buttonSubmit).performClick();
        assertEquals("4321", VaultUtils.readStringPref(context, "pref_password", ""));
        // Column 3 of the vault image rows holds the owning PIN, which the change rewrites. That
        // is why the folder still lists under 4321.
        Cursor row = new ImageVaultDatabase(context).getVaultImages();
        row.moveToFirst();
        assertEquals("4321", row.getString(3));
        row.close();
        assertEquals(1, vaultFolders());
    }

    // The session PIN is preset, so the main activity is built directly without going through
    // login.
    private MainActivity mainScreen() {
        owner("1234");
        VaultUtils.writeStringPref(context, "pref_login_pass", "1234");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        settle();
        return main;
    }

    @Test
    public void theDrawerSwitchesToEachScreen() {
        MainActivity main = mainScreen();
        // Parallel arrays: rows[i] must bring up screens[i]. Home comes last, so the loop ends
        // back on the folder list.
        int[] rows = {R.id.layVault, R.id.laySelfies, R.id.layHideAppIcon, R.id.layFakeIcon, R.id.laySettings, R.id.layHome};
        Class<?>[] screens = {VaultFolderFragment.class, FalseAttemptFragment.class, HideAppFragment.class, FakeIconFragment.class,
                SettingsFragment.class, FolderListFragment.class};
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        for (int i = 0; i < rows.length; i++) {
            // Reopened without animation on every pass, since clicking a row may close the drawer.
            drawer.openDrawer(GravityCompat.START, false);
            main.findViewById(rows[i]).performClick();
            settle();
            Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.mainframe);
            assertEquals(screens[i], shown.getClass());
        }
        // The exit row finishes the main activity.
        main.findViewById(R.id.layExit).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void anAppColourIsChosenFromTheDrawer() {
        MainActivity main = mainScreen();
        main.findViewById(R.id.layAppThemeColor).performClick();
        GridView colours = ShadowDialog.getLatestDialog().findViewById(R.id.gridViewAppColor);
        // The dialog offers 24 colours. Clicking entry 5 stores both index 5 and the matching
        // colorPrimary5 value.
        assertEquals(24, colours.getAdapter().getCount());
        colours.getAdapter().getView(5, null, colours).performClick();
        assertEquals(5, VaultUtils.readIntPref(context, "pref_selected_app_color_number", 0));
        assertEquals(context.getColor(R.color.colorPrimary5), VaultUtils.readIntPref(context, "pref_selected_app_color", 0));
    }

    @Test
    public void theProfileRefusesABlankNameAndSavesANameAndAPicture() throws Exception {
        MainActivity main = mainScreen();
        main.findViewById(R.id.textViewName).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText1)).setText("");
        dialog.findViewById(R.id.Button01).performClick();
        assertEquals("Name cannot be blank", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.editText1)).setText("Alex");
        dialog.findViewById(R.id.Button01).performClick();
        assertEquals("Alex", VaultUtils.readStringPref(context, "pref_user_name", ""));
        assertEquals("Alex", ((TextView) main.findViewById(R.id.textViewName)).getText().toString());

        // A picture picked through a provider that has no file path column
        File picked = ScreenTestSupport.writeJpeg(new File(Environment.getExternalStorageDirectory(), "me.jpg"), 40, 30);
        // Request code 2 delivers the picked picture. The URI comes from the app's FileProvider
        // authority, so the code has to read the picture through the content URI.
        main.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(
                androidx.core.content.FileProvider.getUriForFile(context, "com.tools.devimagevault.provider", picked)));
        assertFalse(VaultUtils.readStringPref(context, "pref_user_pic", "").isEmpty());
    }

    @Test
    public void upgradingToProIsAnsweredUnpaid() {
        MainActivity main = mainScreen();
        // A connected Wi-Fi network is set before the click. The test then expects the purchase
        // flag to stay empty and the upgrade row to remain visible.
        shadowOf(context.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(
                org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                        android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        main.findViewById(R.id.layUpgradeToPro).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonUpgrade).performClick();
        settle();
        assertEquals("", VaultUtils.readStringPref(context, "pref_pro_app_purchased", ""));
        assertEquals(android.view.View.VISIBLE, main.findViewById(R.id.layUpgradeToPro).getVisibility());
    }
}
