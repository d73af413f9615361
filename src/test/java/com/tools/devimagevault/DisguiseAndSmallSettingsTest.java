/*
 * Robolectric tests of the disguise screens and several small settings screens. Each test drives
 * the real views and then checks what was stored: component enable states in the package manager,
 * preferences read through VaultUtils, alert files and rows, and vault rows. Fragments are placed
 * with the ScreenTestSupport helpers.
 */
package com.tools.devimagevault;

import static com.tools.devimagevault.ScreenTestSupport.confirm;
import static com.tools.devimagevault.ScreenTestSupport.host;
import static com.tools.devimagevault.ScreenTestSupport.settle;
import static com.tools.devimagevault.ScreenTestSupport.writeJpeg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.disguise.FakeIconFragment;
import app.disguise.FalseAttemptFragment;
import app.disguise.HideAppFragment;
import app.vault.ImageVaultDatabase;
import app.vault.VaultUtils;
import com.tools.devimagevault.activities.settings.Activity_Settings_Change_Login_Theme;
import com.tools.devimagevault.activities.settings.Activity_Settings_Email_Address_Change;
import com.tools.devimagevault.activities.settings.Activity_Settings_FakePin_Change;
import com.tools.devimagevault.activities.settings.Activity_Settings_FakePin_Setup;
import com.tools.devimagevault.activities.settings.Activity_Settings_Security_Question_Change;
import com.tools.devimagevault.fragments.Fragment_False_Attempt_Selfie_Single;
import themes.ThemeFragmentTwo;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DisguiseAndSmallSettingsTest {
    /**
     * The empty suffix names the real Navigation_Activity and the others name its disguise
     * aliases; state() appends each suffix to build the component name.
     */
    private static final String[] LAUNCHERS = {"", "_Clock", "_Calculator", "_Weather", "_Calendar", "_Notes", "_Browser", "_Radio"};
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Returns the state the package manager holds for one launcher component. A component never
     * touched reads as the default state, so the tests compare against explicit ENABLED or
     * DISABLED values.
     */
    private int state(String suffix) {
        return context.getPackageManager().getComponentEnabledSetting(
                new ComponentName(context, "com.tools.devimagevault.activities.Navigation_Activity" + suffix));
    }

    @Test
    public void hideAppIconDisablesEveryLauncherAndShowingItBringsTheRealOneBack() {
        HideAppFragment fragment = host(new HideAppFragment());
        SwitchCompat hide = fragment.requireView().findViewById(R.id.SwitchHideApp);
        // Hiding must disable all eight components, not only the current one; otherwise the app
        // would still show under a fake icon.
        hide.setChecked(true);
        for (String suffix : LAUNCHERS)
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(suffix));
        assertEquals("true", VaultUtils.readStringPref(context, "pref_hide_app", ""));
        hide.setChecked(false);
        // Showing the app again enables the real launcher; the aliases are not checked after that.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(""));
        assertEquals("false", VaultUtils.readStringPref(context, "pref_hide_app", ""));
    }

    @Test
    public void pickingAFakeIconEnablesOnlyThatAlias() {
        FakeIconFragment fragment = host(new FakeIconFragment());
        GridView grid = fragment.requireView().findViewById(R.id.gridView1);
        // Eight cells, the same count as LAUNCHERS. Clicking position 2 must leave only the
        // _Calculator alias enabled and store its name without the underscore.
        assertEquals(8, grid.getAdapter().getCount());
        grid.performItemClick(null, 2, 0);
        for (String suffix : LAUNCHERS)
            assertEquals(suffix.equals("_Calculator") ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(suffix));
        assertEquals("Calculator", VaultUtils.readStringPref(context, "pref_fake_icon", ""));
    }

    @Test
    public void intruderSelfiesAreListedOpenedDeletedAndCleared() throws Exception {
        // Alert photos live in a hidden folder under external storage. Each file is named with a
        // leading dot and the time text, and each has a row pointing at its path.
        File alerts = new File(Environment.getExternalStorageDirectory(), "Image Vault/.Alerts");
        File first = writeJpeg(new File(alerts, ".01-02-2026 10_00_00"), 30, 40);
        File second = writeJpeg(new File(alerts, ".02-02-2026 11_30_00"), 30, 40);
        ImageVaultDatabase db = new ImageVaultDatabase(context);
        // Rows keep the time with underscores, as in the file names.
        db.addAlertLog("01-02-2026 10_00_00", first.getPath(), "1111");
        db.addAlertLog("02-02-2026 11_30_00", second.getPath(), "2222");

        FalseAttemptFragment fragment = host(new FalseAttemptFragment());
        ListView list = fragment.requireView().findViewById(R.id.listView1);
        assertEquals(2, list.getAdapter().getCount());
        // Row 1 is the second alert. Its time appears with the underscores turned into colons.
        TextView when = list.getAdapter().getView(1, null, list).findViewById(R.id.textViewDnT);
        assertEquals("02-02-2026 11:30:00", when.getText().toString());

        // Tapping a row starts the single-photo activity, and the test builds it from that very
        // intent so its extras are the ones the list sent.
        list.performItemClick(null, 1, 0);
        Intent open = shadowOf(fragment.requireActivity()).getNextStartedActivity();
        assertEquals(Fragment_False_Attempt_Selfie_Single.class.getName(), open.getComponent().getClassName());
        Fragment_False_Attempt_Selfie_Single single = Robolectric.buildActivity(Fragment_False_Attempt_Selfie_Single.class, open).setup().get();
        // The single view also shows the date with its dashes turned into slashes.
        assertEquals("This person snooped on your Image Vault 02/02/2026 11:30:00",
                ((TextView) single.findViewById(R.id.textViewText)).getText().toString());
        // The pager holds every alert, not only the one tapped.
        assertEquals(2, ((ViewPager) single.findViewById(R.id.viewpager)).getAdapter().getCount());
        single.findViewById(R.id.layDeleteImage).performClick();
        confirm();
        // After the confirmed delete, one alert row remains.
        Cursor left = db.getAlerts();
        assertEquals(1, left.getCount());
        left.close();

        // Back on the list: the reload's result reaches the list only with its notification,
        // even when the list lays out before the result is delivered.
        fragment.onResume();
        ScreenTestSupport.finishInBackground();
        // Layout is forced while the reload may still be pending. An adapter whose count changed
        // without a notification would show up here.
        list.requestLayout();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        settle();
        assertEquals(1, list.getAdapter().getCount());

        // Delete-all runs through the options handler and then the confirmation. Both the photo
        // files and the rows must be gone.
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.deleteAll));
        confirm();
        assertEquals(0, alerts.listFiles().length);
        Cursor none = db.getAlerts();
        assertEquals(0, none.getCount());
        none.close();
    }

    /**
     * Sets the text directly; attached TextWatchers run as they would when typing, which is what
     * enables or disables submit.
     */
    private void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void fakePinSetupChecksItsRulesAndAChangeMovesTheDecoyRows() {
        // The real PIN that the fake PIN is compared against.
        VaultUtils.writeStringPref(context, "pref_password", "1234");
        Activity setup = Robolectric.buildActivity(Activity_Settings_FakePin_Setup.class).setup().get();
        // Two digits keep submit disabled, so the length rule applies before any click.
        type(setup, R.id.editText1, "12");
        assertFalse(setup.findViewById(R.id.buttonSubmit).isEnabled());
        type(setup, R.id.editText1, "5555");
        type(setup, R.id.editText2, "5556");
        setup.findViewById(R.id.buttonSubmit).performClick();
        // A mismatch is reported in the form's text view, not as a toast.
        assertEquals("PINs do not match", ((TextView) setup.findViewById(R.id.TextView01)).getText().toString());
        // Choosing the real PIN is refused with a toast, and the screen stays open.
        type(setup, R.id.editText1, "1234");
        type(setup, R.id.editText2, "1234");
        setup.findViewById(R.id.buttonSubmit).performClick();
        assertEquals("Please choose a different PIN", ShadowToast.getTextOfLatestToast());
        assertFalse(setup.isFinishing());
        type(setup, R.id.editText1, "5555");
        type(setup, R.id.editText2, "5555");
        // A PIN that is long enough, matching and different from the real one is stored, and the
        // screen closes.
        setup.findViewById(R.id.buttonSubmit).performClick();
        assertEquals("5555", VaultUtils.readStringPref(context, "pref_fake_pin", ""));
        assertTrue(setup.isFinishing());

        ImageVaultDatabase db = new ImageVaultDatabase(context);
        // One row under the fake PIN and one under the real PIN; changing the fake PIN must move
        // only the first.
        db.addVaultImage("/p/a.jpg", "/v/a.jpg", "5555", "k", "", "0");
        db.addVaultImage("/p/b.jpg", "/v/b.jpg", "1234", "k", "", "0");
        Activity change = Robolectric.buildActivity(Activity_Settings_FakePin_Change.class).setup().get();
        type(change, R.id.editText1, "7777");
        // The change screen's confirm field has a different id from the one on the setup screen.
        type(change, R.id.EditText01, "7777");
        change.findViewById(R.id.buttonSubmit).performClick();
        assertEquals("7777", VaultUtils.readStringPref(context, "pref_fake_pin", ""));
        Cursor rows = db.getVaultImages();
        rows.moveToFirst();
        assertEquals("7777", rows.getString(3));
        rows.moveToNext();
        assertEquals("1234", rows.getString(3));
        rows.close();
    }

    @Test
    public void securityQuestionChangeRefusesBlanksAndSavesTheRest() {
        Activity activity = Robolectric.buildActivity(Activity_Settings_Security_Question_Change.class).setup().get();
        Spinner spinner = activity.findViewById(R.id.spChooseQuestion);
        // Position 6 is the entry whose question comes from the custom field, as the value saved
        // below shows.
        spinner.setSelection(6);
        type(activity, R.id.editTextCustomQuestion, "");
        type(activity, R.id.editTextAnswer, "Rex");
        activity.findViewById(R.id.btnSubmit).performClick();
        // A blank custom question is refused even with an answer filled in.
        assertEquals("Question must not be blank", ShadowToast.getTextOfLatestToast());
        type(activity, R.id.editTextCustomQuestion, "First pet?");
        type(activity, R.id.editTextAnswer, "");
        activity.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Answer must not be blank", ShadowToast.getTextOfLatestToast());
        // Neither refusal stored anything.
        assertEquals("", VaultUtils.readStringPref(context, "question", ""));
        type(activity, R.id.editTextAnswer, "Rex");
        activity.findViewById(R.id.btnSubmit).performClick();
        assertEquals("First pet?", VaultUtils.readStringPref(context, "question", ""));
        assertEquals("Rex", VaultUtils.readStringPref(context, "answer", ""));
        // With both fields filled, the question and the answer are saved and the screen closes.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emailChangeRefusesABadAddressAndSavesAGoodOne() {
        Activity activity = Robolectric.buildActivity(Activity_Settings_Email_Address_Change.class).setup().get();
        type(activity, R.id.editText1, "not-an-address");
        // textView2 is the submit control on this screen.
        activity.findViewById(R.id.textView2).performClick();
        // A malformed address keeps the screen open and stores nothing.
        assertFalse(activity.isFinishing());
        assertEquals("", VaultUtils.readStringPref(context, "pref_email_address", ""));
        type(activity, R.id.editText1, "me@example.org");
        activity.findViewById(R.id.textView2).performClick();
        assertEquals("me@example.org", VaultUtils.readStringPref(context, "pref_email_address", ""));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void choosingLoginThemeTwoSavesIt() {
        // visible() attaches the window, so the pager can build its fragment pages.
        Activity_Settings_Change_Login_Theme activity = Robolectric.buildActivity(Activity_Settings_Change_Login_Theme.class).setup().visible().get();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        assertEquals("Theme 2", pager.getAdapter().getPageTitle(1).toString());
        // The theme-two page is found among the activity's fragments rather than through the
        // adapter.
        settle();
        Fragment two = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof ThemeFragmentTwo)
                two = f;
        assertNotNull(two);
        two.requireView().findViewById(R.id.buttonApply).performClick();
        // The read's default is 1, so a missing write would fail the check.
        assertEquals(2, VaultUtils.readIntPref(context, "pref_theme", 1));
    }
}
