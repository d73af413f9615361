/*
 * Builds the vault settings screen: onCreateView inflates the layout, seeds the switches from
 * string preferences and sends most row clicks through onClick, where each case flips a
 * preference, opens another settings activity or starts a background task. onResume reloads two
 * sets of parallel list fields from the image database with AsyncTasks: every stored entry, and
 * the entries whose password column matches the stored fake PIN. It then shows or hides the
 * security rows by comparing the fake PIN with the login password. The unhide, fake-PIN removal
 * and lost-image tasks read those lists on a worker thread, decrypt each encrypted file to its
 * recorded location or a public folder, delete the encrypted copy and its thumbnail, drop the
 * database row and finally clear the lists. Storage is reached through plain File calls, or
 * through DocumentFile for a folder granted as a saved document tree URI.
 */
package app.disguise;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;

import com.google.common.io.Files;

import com.tools.devimagevault.R;
import com.tools.devimagevault.activities.settings.Activity_Settings_Change_Login_Theme;
import com.tools.devimagevault.activities.settings.Activity_Settings_Email_Address_Change;
import com.tools.devimagevault.activities.settings.Activity_Settings_FakePin_Change;
import com.tools.devimagevault.activities.settings.Activity_Settings_FakePin_Setup;
import com.tools.devimagevault.activities.settings.Activity_Settings_Passcode_Confirm;
import com.tools.devimagevault.activities.settings.Activity_Settings_Security_Question_Change;
import com.tools.devimagevault.patternlockactivities.Set_Pattern_Activity;
import app.vault.ImageVaultDatabase;
import app.vault.VaultUtils;

import java.io.File;
import java.util.ArrayList;

public class SettingsFragment extends Fragment implements View.OnClickListener {

    /**
     * Parallel lists filled by LoadVaultTask from one cursor row at a time. Index i in hiddenNames
     * (column 1, the path UnhideAllTask writes the decrypted image to), hiddenPaths (column 2, the
     * stored encrypted path) and hiddenKeys (column 4, a Base64 key) all describe the same image,
     * so the three must always be added to and cleared together.
     */
    private ArrayList<String> hiddenNames = new ArrayList<>();
    private ArrayList<String> hiddenPaths = new ArrayList<>();
    private ArrayList<String> hiddenKeys = new ArrayList<>();
    /**
     * Same three-way parallel layout as the hidden lists, filled by LoadFakeVaultTask only from
     * rows whose column 3 equals pref_fake_pin; RestoreFakeVaultTask walks them by index.
     */
    private ArrayList<String> fakeNames = new ArrayList<>();
    private ArrayList<String> fakePaths = new ArrayList<>();
    private ArrayList<String> fakeKeys = new ArrayList<>();
    /**
     * Value of pref_login_pass, read once in onCreateView and never re-read, so a change made in
     * another activity is not seen here until the view is recreated; compared with pref_fake_pin
     * to choose the reduced settings view.
     */
    private String loginPassword = "";
    /**
     * Cached copy of pref_device_admin; confirmUninstall and onResume re-read it before each use,
     * so only the string "true" counts as enabled.
     */
    private String deviceAdminValue = "";
    /**
     * Vault roots from VaultUtils, set in onCreateView before loadSdCardFolder runs; an empty
     * externalPath makes getSavedFolder return null and sends every write down the plain File
     * path.
     */
    private String internalPath = "";
    private String externalPath = "";
    private TextView changePatternText, changePatternSubText, fakePinText;
    private androidx.appcompat.widget.SwitchCompat patternVisibilitySwitch, pinSwitch, patternSwitch, passwordVisibleSwitch, randomKeyboardSwitch, uninstallPreventionSwitch, falseAttemptSelfieSwitch, fingerprintSwitch;
    private LinearLayout uninstallAppLayout, changeSecurityQuestionLayout, changePatternLayout, unlockWithPatternLayout, unlockWithPinLayout, changePinLayout, patternVisibilityLayout, fingerprintLayout, restoreDataLayout;
    private RelativeLayout falseAttemptSelfieLayout;
    private ImageVaultDatabase database;
    /**
     * Rebuilt from scratch by findLostImages on every call; RestoreLostImagesTask iterates it by
     * index and also reads its size for the progress text.
     */
    private ArrayList<String> lostImagePaths = new ArrayList<>();
    private View fakePinRemoveView;
    /**
     * Child of the saved tree named VaultUtils.externalFolderName, holding the encrypted copies on
     * the card; null when there is no saved tree or no such child, and set only once, by
     * loadSdCardFolder.
     */
    private DocumentFile sdCardFolder;
    /**
     * Folder directly under the external storage root that lost images are decrypted into;
     * restoreLostImages creates it on demand just before starting the task.
     */
    private File vaultFolder;

    private LinearLayout fakePinRemoveLayout, fakePinSetupLayout;
    private View fakePinSetupView, changePinView, changePatternView, unlockWithPinView, unlockWithPatternView, patternVisibilityView, fingerprintView, changeSecurityQuestionView, falseAttemptSelfieView, randomKeyboardView, restoreDataView;

    /**
     * Returns the document tree stored in pref_uri, but only when both that URI string and
     * externalPath are non-empty; otherwise null, which makes getFolderForPath and
     * loadSdCardFolder fall back to File access or leave sdCardFolder unset.
     */
    private DocumentFile getSavedFolder() {
        String uriString = VaultUtils.readStringPrefOrDefault(requireActivity(), "pref_uri", "");
        if (!uriString.equals("") && !externalPath.equals("")) {
            Uri uri = Uri.parse(uriString);
            if (uri != null) {
                return DocumentFile.fromTreeUri(requireActivity(), uri);
            }
        }
        return null;
    }

    /**
     * Chooses the DocumentFile a restored image is written into, where folderPath is the parent of
     * its destination. If folderPath equals externalPath with pathSeparator plus
     * externalFolderName removed, the saved tree root itself is used. If folderPath contains
     * internalPath with pathSeparator plus internalFolderName removed, the result is null and the
     * caller writes with File. Anything else is looked up under the saved tree by
     * VaultUtils.findDocumentFile.
     */
    private DocumentFile getFolderForPath(String folderPath) {
        DocumentFile savedFolder = getSavedFolder();
        DocumentFile folder;
        Log.d("FOLDER PATH", folderPath);
        if (externalPath.replace(VaultUtils.pathSeparator + VaultUtils.externalFolderName, "").equals(folderPath)) {
            folder = savedFolder;
        } else if (folderPath.contains(internalPath.replace(VaultUtils.pathSeparator + VaultUtils.internalFolderName, ""))) {
            folder = null;
        } else {
            folder = VaultUtils.findDocumentFile(requireActivity(), folderPath, savedFolder);
        }
        return folder;
    }

    /**
     * Leaves sdCardFolder untouched, so null on first call, when no saved tree is available;
     * findFile returns null when the tree has no child with that name.
     */
    private void loadSdCardFolder() {
        DocumentFile savedFolder = getSavedFolder();
        if (savedFolder != null) {
            sdCardFolder = savedFolder.findFile(VaultUtils.externalFolderName);
        }
    }

    /**
     * ACTION_SENDTO with a bare mailto: URI limits the handlers to mail apps; the recipient comes
     * from a string resource and the subject carries the app name plus the package id.
     */
    private void sendFeedbackEmail() {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.email_id_support)});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Mail to " + getString(R.string.app_name) + " (" + requireActivity().getPackageName() + ")");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "");
        startActivity(emailIntent);
    }

    /**
     * Lets the doInBackground methods of the restore tasks report per-item problems, since a toast
     * must be shown from the main thread; the runnable is posted and the worker loop carries on.
     */
    private void showToastOnUiThread(final String message){
        requireActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                VaultUtils.showToast(requireActivity(), message);
            }
        });
    }

    /**
     * Untitled custom dialog; its dismiss text is tinted with pref_selected_app_color, falling
     * back to colorPrimary, the same colour onCreateView applies to the section headers.
     */
    private void showAboutDialog() {
        final Dialog dialog = new Dialog(requireActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_about);
        ((TextView) dialog.findViewById(R.id.TextView01)).setText("1.2.0");
        TextView textViewDismiss = ((TextView) dialog.findViewById(R.id.textView2));
        textViewDismiss.setTextColor(VaultUtils.readIntPref(requireActivity(), "pref_selected_app_color", (ContextCompat.getColor(requireActivity(), R.color.colorPrimary))));
        textViewDismiss.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Non-cancelable info dialog whose only button, labelled OK, just closes it; confirmUninstall
     * uses it for both of its blocking messages.
     */
    private void showMessageDialog(String title, String message) {
        new AlertDialog.Builder(requireActivity())
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // An empty listener is enough here, because an AlertDialog button dismisses
                    // its dialog after the click anyway.
                    public void onClick(DialogInterface dialog, int whichButton) {}
                }).show();
    }

    /**
     * Unlike selectPatternUnlock, this starts the pattern screen without a request code, so
     * onActivityResult never gets a chance to revert the unlock type when no pattern ends up
     * saved.
     */
    private void openPatternSetup() {
        Intent intent = new Intent(requireActivity(), Set_Pattern_Activity.class);
        startActivity(intent);
    }

    private void openPinConfirm() {
        Intent intent = new Intent(requireActivity(), Activity_Settings_Passcode_Confirm.class);
        startActivity(intent);
    }

    private void openSecurityQuestionChange() {
        Intent intent = new Intent(requireActivity(), Activity_Settings_Security_Question_Change.class);
        // The extra key and value are literal strings, so the receiving activity must read exactly
        // the "PASSWORD" key to see the "change" value.
        intent.putExtra("PASSWORD", "change");
        startActivity(intent);
    }

    /**
     * Flips the switch from its current state and stores "enable" or "disable"; onCreateView
     * treats a missing value as "enable", so the switch starts checked on a fresh install.
     */
    private void toggleFalseAttemptSelfie() {
        if (falseAttemptSelfieSwitch.isChecked()) {
            falseAttemptSelfieSwitch.setChecked(false);
            VaultUtils.writeStringPref(requireActivity(), "pref_false_attempt_selfie", "disable");
        } else {
            falseAttemptSelfieSwitch.setChecked(true);
            VaultUtils.writeStringPref(requireActivity(), "pref_false_attempt_selfie", "enable");
        }
    }

    /**
     * Two layouts keyed on whether pref_fake_pin equals loginPassword. When they match, every
     * security, fake-PIN, uninstall and restore row and its divider is hidden. Two empty strings
     * also match, so with neither value stored the rows are hidden as well. Otherwise the rows are
     * shown, with the fingerprint row following pref_fingerprint_supported and the fake-PIN label
     * and remove row depending on whether a fake PIN exists.
     */
    private void updateFakePinVisibility() {
        if (VaultUtils.readStringPrefOrDefault(requireActivity(), "pref_fake_pin", "").equals(loginPassword)) {
            fakePinRemoveLayout.setVisibility(View.GONE);
            fakePinRemoveView.setVisibility(View.GONE);

            fakePinSetupLayout.setVisibility(View.GONE);
            fakePinSetupView.setVisibility(View.GONE);

            changePinLayout.setVisibility(View.GONE);
            changePinView.setVisibility(View.GONE);

            changePatternLayout.setVisibility(View.GONE);
            changePatternView.setVisibility(View.GONE);

            unlockWithPinLayout.setVisibility(View.GONE);
            unlockWithPinView.setVisibility(View.GONE);

            unlockWithPatternLayout.setVisibility(View.GONE);
            unlockWithPatternView.setVisibility(View.GONE);

            patternVisibilityLayout.setVisibility(View.GONE);
            patternVisibilityView.setVisibility(View.GONE);

            fingerprintLayout.setVisibility(View.GONE);
            fingerprintView.setVisibility(View.GONE);

            changeSecurityQuestionLayout.setVisibility(View.GONE);
            changeSecurityQuestionView.setVisibility(View.GONE);

            falseAttemptSelfieView.setVisibility(View.GONE);
            falseAttemptSelfieLayout.setVisibility(View.GONE);

            // uninstallAppLayout has no divider field, and only the random keyboard divider is
            // toggled here; the random keyboard row itself stays visible in both modes.
            uninstallAppLayout.setVisibility(View.GONE);
            randomKeyboardView.setVisibility(View.GONE);

            restoreDataLayout.setVisibility(View.GONE);
            restoreDataView.setVisibility(View.GONE);
        } else {
            fakePinRemoveLayout.setVisibility(View.VISIBLE);
            fakePinRemoveView.setVisibility(View.VISIBLE);

            fakePinSetupLayout.setVisibility(View.VISIBLE);
            fakePinSetupView.setVisibility(View.VISIBLE);

            changePinLayout.setVisibility(View.VISIBLE);
            changePinView.setVisibility(View.VISIBLE);

            changePatternLayout.setVisibility(View.VISIBLE);
            changePatternView.setVisibility(View.VISIBLE);

            unlockWithPinLayout.setVisibility(View.VISIBLE);
            unlockWithPinView.setVisibility(View.VISIBLE);

            unlockWithPatternLayout.setVisibility(View.VISIBLE);
            unlockWithPatternView.setVisibility(View.VISIBLE);

            patternVisibilityLayout.setVisibility(View.VISIBLE);
            patternVisibilityView.setVisibility(View.VISIBLE);

            // The fingerprint row stays hidden where onCreateView found no fingerprint support.
            int fingerprintRow = VaultUtils.readStringPrefOrDefault(requireActivity(), "pref_fingerprint_supported", "true").equals("false") ? View.GONE : View.VISIBLE;
            fingerprintLayout.setVisibility(fingerprintRow);
            fingerprintView.setVisibility(fingerprintRow);

            changeSecurityQuestionLayout.setVisibility(View.VISIBLE);
            changeSecurityQuestionView.setVisibility(View.VISIBLE);

            falseAttemptSelfieView.setVisibility(View.VISIBLE);
            falseAttemptSelfieLayout.setVisibility(View.VISIBLE);

            uninstallAppLayout.setVisibility(View.VISIBLE);
            randomKeyboardView.setVisibility(View.VISIBLE);

            restoreDataLayout.setVisibility(View.VISIBLE);
            restoreDataView.setVisibility(View.VISIBLE);

            // Runs after the remove row was made visible at the top of this branch and hides it
            // again when no fake PIN is stored; the label set here is what
            // openFakePinSetupOrChange later compares to pick an activity.
            if (!VaultUtils.readStringPrefOrDefault(requireActivity(), "pref_fake_pin", "").equals("")){
                fakePinText.setText(getString(R.string.change_fake_pin));
                fakePinRemoveLayout.setVisibility(View.VISIBLE);
                fakePinRemoveView.setVisibility(View.VISIBLE);
            } else {
                fakePinText.setText(getString(R.string.setup_fake_pin));
                fakePinRemoveLayout.setVisibility(View.GONE);
                fakePinRemoveView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Chooses the activity by comparing the current label with the setup string, so the label set
     * in onCreateView or updateFakePinVisibility must stay in step with pref_fake_pin.
     */
    private void openFakePinSetupOrChange(){
        Intent intent;
        if (fakePinText.getText().toString().equals(getString(R.string.setup_fake_pin))){
            intent = new Intent(requireActivity(), Activity_Settings_FakePin_Setup.class);
        } else {
            intent = new Intent(requireActivity(), Activity_Settings_FakePin_Change.class);
        }
        startActivity(intent);
    }

    /**
     * fakePaths comes from LoadFakeVaultTask. The message picks one of two description strings
     * depending on whether any decoy images exist, but Yes runs RestoreFakeVaultTask either way.
     * With empty lists that task decrypts nothing, and its onPostExecute only clears
     * pref_fake_pin, unless it equals loginPassword, and refreshes the rows.
     */
    private void confirmRemoveFakePin() {
        String message;
        if (fakePaths.size() == 0) {
            message = getString(R.string.there_are) + " " + fakePaths.size() + " " + getString(R.string.remove_fake_pin_description);
        } else {
            message = getString(R.string.there_are) + " " + fakePaths.size() + " " + getString(R.string.remove_fake_pin_description2);
        }
        new AlertDialog.Builder(requireActivity())
                .setTitle(getString(R.string.are_you_sure))
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        RestoreFakeVaultTask restoreFakeVaultTask = new RestoreFakeVaultTask();
                        restoreFakeVaultTask.execute();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {}
                }).show();
    }

    /**
     * Collects encrypted files on disk that can be restored: every non-"_thumb" entry in the
     * internal vault directory, plus every non-"_thumb" entry in the SD card root whose absolute
     * path is not in hiddenPaths. Internal entries are not checked against hiddenPaths. A missing
     * or unlistable directory makes list() return null and adds nothing. Example: internal entries
     * "a", "a_thumb" and "b" yield the two paths ending in "/a" and "/b".
     */
    private void findLostImages(){
        // A fresh list on each call, so repeated taps on restore or uninstall never accumulate
        // duplicate entries.
        lostImagePaths = new ArrayList<>();
        String internalVaultPath = VaultUtils.getInternalVaultPath();
        String externalVaultPath = VaultUtils.getSdCardRoot(requireActivity());
        File directory = new File(internalVaultPath).getAbsoluteFile();
        String[] files = directory.list();
        if (files != null) {
            for (String file : files) {
                File file2 = new File(internalVaultPath + "/" + file);
                if (file2.exists()){
                    if (!file2.getAbsolutePath().endsWith("_thumb")){
                        lostImagePaths.add(file2.getAbsolutePath());
                    }
                }
            }
        }
        // An empty string means VaultUtils reported no SD card root, and the second scan is
        // skipped.
        if (!externalVaultPath.equals("")){
            File directory2 = new File(externalVaultPath).getAbsoluteFile();
            String[] files2 = directory2.list();
            if (files2 != null) {
                for (String file : files2) {
                    File file2 = new File(externalVaultPath + "/" + file);
                    if (file2.exists()) {
                        // hiddenPaths must already have been filled by LoadVaultTask; while it is
                        // still empty, every external file is counted as restorable.
                        if (!hiddenPaths.contains(file2.getAbsolutePath())) {
                            if (!file2.getAbsolutePath().endsWith("_thumb")) {
                                lostImagePaths.add(file2.getAbsolutePath());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Flips pattern visibility, storing "invisible" or "visible", and in both branches also
     * switches the unlock type to pattern with the radio-style switches following. If no pattern
     * is saved yet, the setup screen is started for request code 11, so onActivityResult can fall
     * back to PIN when the user leaves without saving one.
     */
    private void togglePatternUnlock(){
        if (patternVisibilitySwitch.isChecked()){
            VaultUtils.writeStringPref(requireActivity(), "pref_pattern_visibility", "invisible");
            VaultUtils.writeStringPref(requireActivity(), "pref_unlock_type", "pattern");
            pinSwitch.setChecked(false);
            patternSwitch.setChecked(true);
            patternVisibilitySwitch.setChecked(false);
        } else {
            VaultUtils.writeStringPref(requireActivity(), "pref_pattern_visibility", "visible");
            VaultUtils.writeStringPref(requireActivity(), "pref_unlock_type", "pattern");
            pinSwitch.setChecked(false);
            patternSwitch.setChecked(true);
            patternVisibilitySwitch.setChecked(true);
        }
        // Only an empty pref_pattern leads to the setup screen; an existing pattern is reused as
        // is.
        if (patternSwitch.isChecked()){
            if (VaultUtils.readStringPrefOrDefault(requireActivity(), "pref_pattern", "").equals("")){
                Intent intent = new Intent(requireActivity(), Set_Pattern_Activity.class);
                startActivityForResult(intent, 11);
            }
        }
    }

    /**
     * Stores "true" or "false" as strings; onCreateView reads a missing value as "false".
     */
    private void togglePasswordVisible(){
        if (passwordVisibleSwitch.isChecked()){
            passwordVisibleSwitch.setChecked(false);
            VaultUtils.writeStringPref(requireActivity(), "pref_password_visible", "false");
        } else {
            passwordVisibleSwitch.setChecked(true);
            VaultUtils.writeStringPref(requireActivity(), "pref_password_visible", "true");
        }
    }

    /**
     * Same string convention as the password-visible toggle: a missing pref_random_keyboard reads
     * as "false".
     */
    private void toggleRandomKeyboard(){
        if (randomKeyboardSwitch.isChecked()) {
            randomKeyboardSwitch.setChecked(false);
            VaultUtils.writeStringPref(requireActivity(), "pref_random_keyboard", "false");
        } else {
            randomKeyboardSwitch.setChecked(true);
            VaultUtils.writeStringPref(requireActivity(), "pref_random_keyboard", "true");
        }
    }

    /**
     * Scans first, so the count in the dialog and the list the task walks come from the same
     * snapshot. With no candidates, only an OK dialog appears. Otherwise OK creates vaultFolder if
     * it is missing, logging only the mkdir result, and starts RestoreLostImagesTask.
     */
    private void restoreLostImages(){
        findLostImages();
        AlertDialog.Builder alertDialog;
        if (lostImagePaths.size() == 0) {
            alertDialog = new AlertDialog.Builder(requireActivity())
                    .setTitle("")
                    .setMessage(getString(R.string.no_lost_images_found))
                    .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
        } else {
            // Example: 3 candidates gives a message of "3 " followed by the description string.
            alertDialog = new AlertDialog.Builder(requireActivity())
                    .setTitle("")
                    .setMessage(lostImagePaths.size() + " " + getString(R.string.lost_images_found_description))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // mkdir creates only the last path segment; its parent, the external
                            // storage root, is expected to exist.
                            if (!vaultFolder.exists()) {
                                Log.d("RESULT", String.valueOf(vaultFolder.mkdir()));
                            }
                            RestoreLostImagesTask restoreLostImagesTask = new RestoreLostImagesTask();
                            restoreLostImagesTask.execute();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
        }
        alertDialog.show();
    }

    private void openEmailChange(){
        Intent intent = new Intent(requireActivity(), Activity_Settings_Email_Address_Change.class);
        startActivity(intent);
    }

    /**
     * Main-thread only; code running in doInBackground uses showToastOnUiThread instead.
     */
    private void showToast(String message){
        VaultUtils.showToast(requireActivity(), message);
    }

    /**
     * In fake-PIN mode, where pref_fake_pin equals loginPassword, it offers to unhide only the
     * decoy images through RestoreFakeVaultTask; otherwise all images through UnhideAllTask. An
     * empty list gives a toast instead of a dialog. Counts come from the lists loaded in onResume,
     * so a tap before the load tasks finish can report zero images.
     */
    private void confirmUnhideAll() {
        AlertDialog.Builder alertDialog;
        if (VaultUtils.readStringPrefOrDefault(requireActivity(), "pref_fake_pin", "").equals(loginPassword)) {
            if (fakePaths.size() == 0) {
                showToast(getString(R.string.no_images_found_in_vault));
            } else {
                // The size check uses fakePaths while the message counts fakeNames; both are
                // filled in lockstep, so the numbers agree.
                alertDialog = new AlertDialog.Builder(requireActivity())
                        .setTitle(getString(R.string.are_you_sure))
                        .setMessage(getString(R.string.there_are) + " " + fakeNames.size() + " " + getString(R.string.unhideall_description))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                RestoreFakeVaultTask restoreFakeVaultTask = new RestoreFakeVaultTask();
                                restoreFakeVaultTask.execute();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {}
                        });
                alertDialog.show();
            }
        } else {
            if (hiddenPaths.size() == 0) {
                showToast(getString(R.string.no_images_found_in_vault));
            } else {
                alertDialog = new AlertDialog.Builder(requireActivity())
                        .setTitle(getString(R.string.are_you_sure))
                        .setMessage(getString(R.string.there_are) + " " + hiddenNames.size() + " " + getString(R.string.unhideall_description))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                UnhideAllTask unHideAllTask = new UnhideAllTask();
                                unHideAllTask.execute();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {}
                        });
                alertDialog.show();
            }
        }
    }

    /**
     * Three outcomes. With pref_device_admin set to "true", it only explains that uninstall
     * prevention must be turned off first. Otherwise, if findLostImages finds any encrypted files,
     * it asks the user to restore them first. Only with none left does it start the system
     * uninstall flow.
     */
    private void confirmUninstall() {
        deviceAdminValue = VaultUtils.readStringPrefOrDefault(requireActivity(), "pref_device_admin", "false");
        findLostImages();
        if (deviceAdminValue.equals("true")) {
            String title = "Disable uninstall prevention";
            String message = "To uninstall " + getString(R.string.app_name) + " you need to first disable uninstall prevention.";
            showMessageDialog(title, message);
        } else {
            if (lostImagePaths.size() == 0) {
                // ACTION_DELETE on a package: URI for this app's own package id opens the system
                // uninstall confirmation.
                Intent i = new Intent("android.intent.action.DELETE");
                i.setData(Uri.parse("package:" + requireActivity().getPackageName()));
                startActivity(i);
            } else {
                String title = getString(R.string.retore_hidden_images);
                String message = getString(R.string.retore_hidden_images_description) + " " + getString(R.string.app_name) + ".";
                showMessageDialog(title, message);
            }
        }
    }

    /**
     * The stored value is read with a default of "true" in onCreateView, so fingerprint unlock
     * starts enabled until this toggle writes "false".
     */
    private void toggleFingerprint(){
        if (fingerprintSwitch.isChecked()) {
            VaultUtils.writeStringPref(requireActivity(), "pref_fingerprint_unlock", "false");
            fingerprintSwitch.setChecked(false);
        } else {
            VaultUtils.writeStringPref(requireActivity(), "pref_fingerprint_unlock", "true");
            fingerprintSwitch.setChecked(true);
        }
    }

    /**
     * Radio-style pair: exactly one of pinSwitch and patternSwitch ends up checked. Choosing PIN
     * needs no existence check, unlike pattern.
     */
    private void selectPinUnlock(){
        VaultUtils.writeStringPref(requireActivity(), "pref_unlock_type", "pin");
        pinSwitch.setChecked(true);
        patternSwitch.setChecked(false);
    }

    /**
     * Mirrors selectPinUnlock for pattern, but with no saved pattern it starts setup for request
     * code 11; if the user returns without saving, onActivityResult switches back to PIN.
     */
    private void selectPatternUnlock(){
        VaultUtils.writeStringPref(requireActivity(), "pref_unlock_type", "pattern");
        pinSwitch.setChecked(false);
        patternSwitch.setChecked(true);
        if (patternSwitch.isChecked()){
            if (VaultUtils.readStringPrefOrDefault(requireActivity(), "pref_pattern", "").equals("")){
                Intent intent = new Intent(requireActivity(), Set_Pattern_Activity.class);
                startActivityForResult(intent, 11);
            }
        }
    }

    /**
     * Request code 11 is the pattern setup started by togglePatternUnlock or selectPatternUnlock.
     * resultCode is not checked, and the stored pref_pattern alone decides: if it is still empty,
     * the unlock type reverts to "pin" and the switches follow. Code 123 is only logged. Any
     * exception thrown in here is shown as a toast rather than propagated.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == 123) {
                Log.d("TAG", "SUCCESS");
            } else if (requestCode == 11) {
                if (VaultUtils.readStringPrefOrDefault(requireActivity(), "pref_pattern", "").equals("")) {
                    showToast(getString(R.string.pattern_not_saved));
                    VaultUtils.writeStringPref(requireActivity(), "pref_unlock_type", "pin");
                    pinSwitch.setChecked(true);
                    patternSwitch.setChecked(false);
                }
            }
        } catch (Exception e) {
            showToast(e.toString());
        }
    }

    /**
     * Decrypts each path in lostImagePaths with VaultUtils.getEncryptionKey() into vaultFolder as
     * name plus ".jpg", then removes the encrypted file and its "_thumb" companion, runs
     * VaultUtils.scanFileAndDelete on the result and deletes the database row. Example: ".../abc"
     * becomes vaultFolder/abc.jpg and ".../abc_thumb" is deleted.
     */
    private class RestoreLostImagesTask extends AsyncTask<Void, Integer, Void> {

        ProgressDialog progressDialog = null;

        @Override
        protected Void doInBackground(Void... params) {

            // Result of the source cleanup; decides whether the restore counts as done
            boolean deleted;

            int i = 0;

            File sourceEncryptedFile;
            File destinationFile;

            // An index loop rather than for-each, so a failed item can advance i itself and skip
            // the rest of the body with continue.
            while (i < lostImagePaths.size()) {

                // One-based, so the dialog reads "1 of N" while the first file (index 0) is being
                // processed.
                publishProgress(i + 1);

                // Example: "/data/v/abc" gives "abc.jpg"; with no slash, lastIndexOf returns -1
                // and the whole string is kept before ".jpg" is appended.
                String fileName = lostImagePaths.get(i).substring(lostImagePaths.get(i).lastIndexOf("/") + 1) + ".jpg";

                sourceEncryptedFile = new File(lostImagePaths.get(i));

                // For paths under the primary external storage directory, the bytes are read from
                // internalPath joined with the name minus ".jpg" (abc.jpg → internalPath/abc),
                // while the deletions below use the scanned path itself.
                if (lostImagePaths.get(i).contains("" + Environment.getExternalStorageDirectory())) {
                    destinationFile = new File(vaultFolder + "/" + fileName);
                    // An existing destination is never overwritten; the item is reported with a
                    // toast and its encrypted files stay.
                    if (!destinationFile.exists()) {
                        byte[] decryptedFileBytes;
                        byte[] key = VaultUtils.getEncryptionKey();
                        try {
                            String enc_file = internalPath+"/"+fileName.substring(0, fileName.lastIndexOf("."));
                            byte[] encryptedDataBytes = Files.toByteArray(new File(enc_file));
                            decryptedFileBytes = VaultUtils.decrypt(key, encryptedDataBytes);
                            VaultUtils.writeFile(destinationFile, decryptedFileBytes);
                            Log.d("ENC FILE DELETE: ", String.valueOf(new File(lostImagePaths.get(i)).delete()));
                            // deleted ends up holding only the thumbnail's delete result; the main
                            // file's result is logged and otherwise ignored.
                            deleted = new File(lostImagePaths.get(i)+"_thumb").delete();
                            Log.d("ENC THUMB DELETE: ", String.valueOf(deleted));
                        } catch (Exception e) {
                            e.printStackTrace();
                            deleted = false;
                        }
                        Log.d("SUCCESS", String.valueOf(deleted));
                    } else {
                        showToastOnUiThread(getString(R.string.file_name_already_exists));
                        deleted = false;
                    }
                } else {
                    // Any other path, such as one on a removable card, is read and decrypted
                    // directly from the scanned file.
                    destinationFile = new File(vaultFolder.getAbsolutePath() + "/" + fileName);
                    if (!destinationFile.exists()) {
                        byte[] decryptedFileBytes;
                        byte[] key = VaultUtils.getEncryptionKey();
                        try {
                            byte[] encryptedDataBytes = Files.toByteArray(new File(lostImagePaths.get(i)));
                            decryptedFileBytes = VaultUtils.decrypt(key, encryptedDataBytes);

                            VaultUtils.writeFile(new File(vaultFolder.getAbsolutePath() + "/" + fileName), decryptedFileBytes);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Not restored: the encrypted source and its thumbnail stay.
                            showToastOnUiThread(getString(R.string.something_happened));
                            i += 1;
                            continue;
                        }

                        // Names on the card have no extension, so abc.jpg maps to "abc" and
                        // "abc_thumb".
                        String fileNameNoExt = fileName.substring(0, fileName.lastIndexOf("."));
                        // With a loaded sdCardFolder, deletion goes through the granted tree.
                        // deleted ends true if either the file or its thumbnail was found,
                        // whatever delete() returned, and false if neither was found.
                        if (sdCardFolder != null) {
                            DocumentFile encryptedFile = sdCardFolder.findFile(fileNameNoExt);
                            if (encryptedFile != null) {
                                encryptedFile.delete();
                                deleted = true;
                            } else {
                                deleted = false;
                            }

                            DocumentFile encryptedThumb = sdCardFolder.findFile(fileNameNoExt + "_thumb");
                            if (encryptedThumb != null) {
                                encryptedThumb.delete();
                                deleted = true;
                            }
                        } else {
                            // Without a tree, plain File deletes are used, and as in the first
                            // branch only the thumbnail's result counts.
                            Log.d("ENC FILE DELETE: ", String.valueOf(new File(lostImagePaths.get(i)).delete()));
                            deleted = new File(lostImagePaths.get(i)+"_thumb").delete();
                            Log.d("ENC THUMB DELETE: ", String.valueOf(deleted));
                        }
                    } else {
                        showToastOnUiThread(getString(R.string.file_name_already_exists));
                        deleted = false;
                    }
                }
                Log.d("DESTINATION CREATED", deleted + "");
                // On success, the restored file is passed to scanFileAndDelete and the row keyed
                // by the encrypted path is dropped; on failure the row stays, so the image is
                // still listed.
                if (deleted) {
                    VaultUtils.scanFileAndDelete(requireActivity().getContentResolver(), requireActivity(), destinationFile.toString(), false);
                    database.deleteVaultImage(sourceEncryptedFile.toString());
                } else {
                    showToastOnUiThread(getString(R.string.something_happened));
                }
                i += 1;
            }
            // Empties the shared hidden lists, so counts shown by confirmUnhideAll stay at zero
            // until the next onResume reloads them.
            hiddenPaths.clear(); hiddenNames.clear(); hiddenKeys.clear();
            return null;
        }

        @Override
        protected void onPostExecute(Void aBoolean) {
            progressDialog.dismiss();
            // doInBackground ends by clearing these lists, so unless a reload has refilled them in
            // between, the completion toast is shown.
            if (hiddenPaths.size() == 0) {
                showToast(getString(R.string.restore_complete));
            }
            super.onPostExecute(aBoolean);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Example: values[0] = 3 with 10 paths gives the decrypting string, " 3 ", the "of"
            // string, " 10 images".
            progressDialog.setMessage(getString(R.string.decrypting) + " " +values[0]+" "+getString(R.string.of)+" "+lostImagePaths.size()+" images");
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            // Built on the main thread before doInBackground starts; setCancelable(false) keeps
            // the back key from dismissing it mid-restore.
            progressDialog = new ProgressDialog(requireActivity());
            progressDialog.setMessage(getString(R.string.decrypting) + " 0 "+getString(R.string.of)+" "+lostImagePaths.size()+" images");
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }
    }

    /**
     * Same per-item flow as UnhideAllTask but over the fake lists, and an item counts as done as
     * soon as its decrypted file was written, whatever the source deletions returned. Afterwards
     * onPostExecute clears pref_fake_pin unless it equals loginPassword, and refreshes the rows.
     */
    private class RestoreFakeVaultTask extends AsyncTask<Void, Integer, Void> {

        ProgressDialog progressDialog = null;

        @Override
        protected Void doInBackground(Void... params) {

            // writeFile alone decides whether an item succeeded; deleteRootFile is only logged and
            // is reset at the end of each iteration.
            boolean writeFile = false;
            boolean deleteRootFile = false;

            int i = 0;

            File sourceEncryptedFile;
            File destinationFile;

            while (i < fakeNames.size()) {

                publishProgress(i + 1);

                String allPath = fakeNames.get(i);
                // Example: "/storage/e/DCIM/a.jpg" gives "a.jpg"; the encrypted copy is then "a"
                // under internalPath or externalPath, with the thumbnail at "a_thumb".
                String fileName = allPath.substring(allPath.lastIndexOf("/") + 1, allPath.length());

                sourceEncryptedFile = new File(fakePaths.get(i));

                String dest = fakeNames.get(i);
                destinationFile = new File(dest);

                // Check directory file will be stored in
                File parentDirectory = destinationFile.getParentFile();
                // mkdirs creates the whole missing chain even for items that later fail; its
                // result is only logged, so a failure surfaces later as a write error.
                if (parentDirectory!=null){
                    if (!parentDirectory.exists()){
                        Log.d("PARENT", String.valueOf(parentDirectory.mkdirs()));
                    }
                }

                // Destinations under primary external storage take their bytes from internalPath;
                // the key is the row's Base64 key column, decoded per item.
                if (fakeNames.get(i).contains("" + Environment.getExternalStorageDirectory())) {
                    if (!destinationFile.exists()) {
                        byte[] key = Base64.decode(fakeKeys.get(i), Base64.DEFAULT);
                        try {
                            byte[] encryptedDataBytes = Files.toByteArray(new File(internalPath+"/"+fileName.substring(0, fileName.lastIndexOf("."))));
                            byte[] decryptedFileBytes = VaultUtils.decrypt(key, encryptedDataBytes);
                            VaultUtils.writeFile(destinationFile, decryptedFileBytes);
                            Log.d("ENC FILE DELETE: ", String.valueOf(new File(internalPath+"/"+fileName.substring(0, fileName.lastIndexOf("."))).delete()));
                            Log.d("ENC THUMB DELETE: ", String.valueOf(new File(internalPath+"/"+fileName.substring(0, fileName.lastIndexOf("."))+"_thumb").delete()));
                            writeFile = true;
                            deleteRootFile = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            writeFile = false;
                            deleteRootFile = false;
                        }
                        Log.d("FINAL DELETE RESULT: ", String.valueOf(deleteRootFile));
                    } else {
                        showToastOnUiThread(getString(R.string.file_name_already_exists));
                        writeFile = false;
                    }
                } else {
                    // Any other destination takes its encrypted bytes from externalPath under the
                    // same extension-less name.
                    if (!destinationFile.exists()) {
                        byte[] key = Base64.decode(fakeKeys.get(i), Base64.DEFAULT);
                        byte[] encryptedDataBytes = new byte[(int) sourceEncryptedFile.length()];
                        try {
                            byte[] encryptedData = key;
                            encryptedDataBytes = Files.toByteArray(new File(externalPath+"/"+fileName.substring(0, fileName.lastIndexOf("."))));
                            encryptedDataBytes = VaultUtils.decrypt(encryptedData, encryptedDataBytes);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Not decrypted: nothing is written and the encrypted source and its
                            // row stay.
                            showToastOnUiThread(getString(R.string.something_happened));
                            i += 1;
                            continue;
                        }

                        // Parent of the destination, for example "/storage/X/Pictures/a.jpg" gives
                        // "/storage/X/Pictures", which getFolderForPath maps to a tree folder or
                        // null.
                        String finalPathParent = fakeNames.get(i);
                        String finalPathParent2 = finalPathParent.substring(0, finalPathParent.lastIndexOf("/"));

                        // A non-null folder means the write goes through the granted tree with
                        // writeImageFile under fileName; null means a plain File write to
                        // destinationFile.
                        DocumentFile folder = getFolderForPath(finalPathParent2);
                        if (folder != null) {
                            writeFile = VaultUtils.writeImageFile(requireActivity().getContentResolver(), folder, encryptedDataBytes, fileName);
                            if (writeFile) {
                                String fileNameNoExt = fileName.substring(0, fileName.lastIndexOf("."));
                                // The encrypted copies are looked up by name in sdCardFolder;
                                // deleteRootFile ends as the delete result of the last of the two
                                // that was found.
                                DocumentFile encryptedFile = sdCardFolder.findFile(fileNameNoExt);
                                if (encryptedFile != null) {
                                    deleteRootFile = encryptedFile.delete();
                                }
                                Log.d("ENC FILE DELETE: ", String.valueOf(deleteRootFile));
                                DocumentFile encryptedThumb = sdCardFolder.findFile(fileNameNoExt + "_thumb");
                                if (encryptedThumb != null) {
                                    deleteRootFile = encryptedThumb.delete();
                                }
                                Log.d("ENC THUMB DELETE: ", String.valueOf(deleteRootFile));
                            }
                        } else {
                            try {
                                // After a successful write, both encrypted files are deleted and
                                // then both flags are set to true, whatever those two delete calls
                                // returned.
                                VaultUtils.writeFile(destinationFile, encryptedDataBytes);
                                deleteRootFile = new File(externalPath+"/"+fileName.substring(0, fileName.lastIndexOf("."))).delete();
                                Log.d("ENC FILE DELETE: ", String.valueOf(deleteRootFile));
                                deleteRootFile = new File(externalPath+"/"+fileName.substring(0, fileName.lastIndexOf("."))+"_thumb").delete();
                                Log.d("ENC THUMB DELETE: ", String.valueOf(deleteRootFile));
                                writeFile = true;
                                deleteRootFile = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                                writeFile = false;
                                deleteRootFile = false;
                            }
                        }
                    } else {
                        showToastOnUiThread(getString(R.string.file_name_already_exists));
                        writeFile = false;
                    }
                }
                Log.d("SOURCE DELETED", deleteRootFile + "");
                Log.d("DESTINATION CREATED", writeFile + "");
                // Only writeFile is required here, whereas UnhideAllTask also requires
                // deleteRootFile before dropping the row.
                if (writeFile) {
                    VaultUtils.scanFileAndDelete(requireActivity().getContentResolver(), requireActivity(), destinationFile.toString(), false);
                    database.deleteVaultImage(sourceEncryptedFile.toString());
                } else {
                    showToastOnUiThread(getString(R.string.something_happened));
                }
                i += 1;
                // Reset so that one item's deletion result cannot carry into the next item's log
                // lines.
                deleteRootFile = false;
            }
            // The lists are emptied whether or not every item succeeded; failed items reappear
            // only after the next LoadFakeVaultTask run.
            fakePaths.clear(); fakeNames.clear(); fakeKeys.clear();
            return null;
        }

        @Override
        protected void onPostExecute(Void aBoolean) {
            progressDialog.dismiss();
            // fakePaths was cleared at the end of doInBackground, so this branch is the one
            // normally taken.
            if (fakePaths.size() == 0) {
                String pass = VaultUtils.readStringPrefOrDefault(requireActivity(), "pref_fake_pin", "");
                // In fake-PIN mode the two values match and the fake PIN is kept; otherwise it is
                // wiped, and updateFakePinVisibility then shows the setup label and hides the
                // remove row.
                if (!pass.equals(loginPassword)){
                    VaultUtils.writeStringPref(requireActivity(), "pref_fake_pin", "");
                }
                updateFakePinVisibility();
            } else {
                showToast(getString(R.string.something_happened));
            }
            super.onPostExecute(aBoolean);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            progressDialog.setMessage(getString(R.string.decrypting) + " " +values[0]+" "+getString(R.string.of)+" "+fakeNames.size()+" images");
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(requireActivity());
            progressDialog.setMessage(getString(R.string.decrypting) + " 0 "+getString(R.string.of)+" "+fakeNames.size()+" images");
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }
    }

    /**
     * Restores every image from the hidden lists to its recorded path, decrypting with each row's
     * own Base64 key. An item is finished, meaning scanned and its row dropped, only when both the
     * write and the source deletion report true.
     */
    private class UnhideAllTask extends AsyncTask<Void, Integer, Void> {

        ProgressDialog progressDialog = null;

        @Override
        protected Void doInBackground(Void... params) {

            boolean writeFile = false;
            boolean deleteRootFile = false;

            int i = 0;

            File sourceEncryptedFile;
            File destinationFile;

            // Iterates hiddenNames and indexes hiddenPaths and hiddenKeys in parallel, so the
            // three lists must hold the same number of entries.
            while (i < hiddenNames.size()) {

                publishProgress(i + 1);

                String allPath = hiddenNames.get(i);
                String fileName = allPath.substring(allPath.lastIndexOf("/") + 1);

                sourceEncryptedFile = new File(hiddenPaths.get(i));

                String dest = hiddenNames.get(i);
                destinationFile = new File(dest);

                // Check directory file will be stored in
                File parentDirectory = destinationFile.getParentFile();
                if (parentDirectory!=null){
                    if (!parentDirectory.exists()){
                        Log.d("PARENT", String.valueOf(parentDirectory.mkdirs()));
                    }
                }

                // Same split as the fake task: destinations under primary external storage read
                // the encrypted bytes from internalPath, everything else from externalPath.
                if (hiddenNames.get(i).contains("" + Environment.getExternalStorageDirectory())) {
                    if (!destinationFile.exists()) {
                        byte[] key = Base64.decode(hiddenKeys.get(i), Base64.DEFAULT);
                        try {
                            byte[] encryptedDataBytes = Files.toByteArray(new File(internalPath+"/"+fileName.substring(0, fileName.lastIndexOf("."))));
                            byte[] decryptedFileBytes = VaultUtils.decrypt(key, encryptedDataBytes);
                            VaultUtils.writeFile(destinationFile, decryptedFileBytes);
                            Log.d("ENC FILE DELETE: ", String.valueOf(new File(internalPath+"/"+fileName.substring(0, fileName.lastIndexOf("."))).delete()));
                            Log.d("ENC THUMB DELETE: ", String.valueOf(new File(internalPath+"/"+fileName.substring(0, fileName.lastIndexOf("."))+"_thumb").delete()));
                            writeFile = true;
                            deleteRootFile = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            writeFile = false;
                            deleteRootFile = false;
                        }
                        Log.d("FINAL DELETE RESULT: ", String.valueOf(deleteRootFile));
                    } else {
                        showToastOnUiThread(getString(R.string.file_name_already_exists));
                        writeFile = false;
                    }
                } else {
                    if (!destinationFile.exists()) {
                        byte[] key = Base64.decode(hiddenKeys.get(i), Base64.DEFAULT);
                        byte[] encryptedDataBytes = new byte[(int) sourceEncryptedFile.length()];
                        try {
                            byte[] encryptedData = key;
                            encryptedDataBytes = Files.toByteArray(new File(externalPath+"/"+fileName.substring(0, fileName.lastIndexOf("."))));
                            encryptedDataBytes = VaultUtils.decrypt(encryptedData, encryptedDataBytes);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Not decrypted: nothing is written and the encrypted source and its
                            // row stay.
                            showToastOnUiThread(getString(R.string.something_happened));
                            i += 1;
                            continue;
                        }

                        String finalPathParent = hiddenNames.get(i);
                        String finalPathParent2 = finalPathParent.substring(0, finalPathParent.lastIndexOf("/"));

                        // Tree-backed folders are written through DocumentFile and the card copies
                        // deleted through sdCardFolder; a null folder falls back to File calls.
                        DocumentFile folder = getFolderForPath(finalPathParent2);
                        if (folder != null) {
                            writeFile = VaultUtils.writeImageFile(requireActivity().getContentResolver(), folder, encryptedDataBytes, fileName);
                            if (writeFile) {
                                String fileNameNoExt = fileName.substring(0, fileName.lastIndexOf("."));
                                DocumentFile encryptedFile = sdCardFolder.findFile(fileNameNoExt);
                                if (encryptedFile != null) {
                                    deleteRootFile = encryptedFile.delete();
                                }
                                Log.d("ENC FILE DELETE: ", String.valueOf(deleteRootFile));
                                DocumentFile encryptedThumb = sdCardFolder.findFile(fileNameNoExt + "_thumb");
                                if (encryptedThumb != null) {
                                    deleteRootFile = encryptedThumb.delete();
                                }
                                Log.d("ENC THUMB DELETE: ", String.valueOf(deleteRootFile));
                            }
                        } else {
                            try {
                                VaultUtils.writeFile(destinationFile, encryptedDataBytes);
                                deleteRootFile = new File(externalPath+"/"+fileName.substring(0, fileName.lastIndexOf("."))).delete();
                                Log.d("ENC FILE DELETE: ", String.valueOf(deleteRootFile));
                                deleteRootFile = new File(externalPath+"/"+fileName.substring(0, fileName.lastIndexOf("."))+"_thumb").delete();
                                Log.d("ENC THUMB DELETE: ", String.valueOf(deleteRootFile));
                                writeFile = true;
                                deleteRootFile = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                                writeFile = false;
                                deleteRootFile = false;
                            }
                        }
                    } else {
                        showToastOnUiThread(getString(R.string.file_name_already_exists));
                        writeFile = false;
                    }
                }
                Log.d("SOURCE DELETED", deleteRootFile + "");
                Log.d("DESTINATION CREATED", writeFile + "");
                // Both flags must be true. In the tree branch, deleteRootFile holds the
                // thumbnail's delete result when a thumbnail was found, otherwise the encrypted
                // file's; if neither was found it stays false and the row is kept although the
                // image was written.
                if (writeFile && deleteRootFile) {
                    VaultUtils.scanFileAndDelete(requireActivity().getContentResolver(), requireActivity(), destinationFile.toString(), false);
                    database.deleteVaultImage(sourceEncryptedFile.toString());
                } else {
                    showToastOnUiThread(getString(R.string.something_happened));
                }
                i += 1;
                deleteRootFile = false;
            }
            // Clears the lists after the loop; confirmUnhideAll sees no images until onResume runs
            // LoadVaultTask again.
            hiddenPaths.clear(); hiddenNames.clear(); hiddenKeys.clear();
            return null;
        }

        @Override
        protected void onPostExecute(Void aBoolean) {
            progressDialog.dismiss();
            // doInBackground has just cleared hiddenPaths, so the toast appears unless a reload
            // has refilled the list meanwhile.
            if (hiddenPaths.size() == 0) {
                showToast(getString(R.string.unhide_complete));
            }
            super.onPostExecute(aBoolean);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            progressDialog.setMessage(getString(R.string.decrypting) + " " +values[0]+" "+getString(R.string.of)+" "+hiddenNames.size()+" images");
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(requireActivity());
            progressDialog.setMessage(getString(R.string.decrypting) + " 0 "+getString(R.string.of)+" "+hiddenNames.size()+" images");
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }
    }

    /**
     * Fills the hidden lists from every database row whose encrypted file and thumbnail both still
     * exist on disk. Started by onResume just before LoadFakeVaultTask; with the default serial
     * executor the two run one after the other.
     */
    private class LoadVaultTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... arg0) {
            Cursor cursor = database.getVaultImagesByIdDesc();
            if (cursor != null){
                if (cursor.moveToFirst()) {
                    do {
                        // Example: fp "/v/a.jpg" checks "/v/a" and "/v/a_thumb". Each stored path
                        // must contain a dot, because lastIndexOf returns -1 otherwise and
                        // substring(0, -1) throws.
                        String fp = cursor.getString(2);
                        String thumbPath = fp.substring(0,fp.lastIndexOf("."))+"_thumb";
                        if (new File(fp.substring(0,fp.lastIndexOf("."))).exists()){
                            if (new File(thumbPath).exists()){
                                // All three lists are appended in the same step, which keeps index
                                // i pointing at one row across them.
                                hiddenNames.add(cursor.getString(1));
                                hiddenPaths.add(cursor.getString(2));
                                hiddenKeys.add(cursor.getString(4));
                            }
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute("");
        }

        @Override
        protected void onPreExecute() {
            // New empty lists replace the fields on the main thread before the background fill, so
            // repeated onResume calls never duplicate entries.
            hiddenNames = new ArrayList<>();
            hiddenPaths = new ArrayList<>();
            hiddenKeys = new ArrayList<>();
        }
    }

    /**
     * Same existence filter as LoadVaultTask, plus column 3 of the row must equal pref_fake_pin.
     * That preference is read for every row, and with no fake PIN stored it is compared as an
     * empty string.
     */
    private class LoadFakeVaultTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... arg0) {
            Cursor cursor = database.getVaultImagesByIdDesc();
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        String pass = cursor.getString(3);
                        // getString(3) must not be null for any row, since equals is called on it
                        // directly.
                        if (pass.equals(VaultUtils.readStringPrefOrDefault(requireActivity(), "pref_fake_pin", ""))) {
                            String fp = cursor.getString(2);
                            String thumbPath = fp.substring(0, fp.lastIndexOf(".")) + "_thumb";
                            if (new File(fp.substring(0, fp.lastIndexOf("."))).exists()) {
                                if (new File(thumbPath).exists()) {
                                    fakeNames.add(cursor.getString(1));
                                    fakePaths.add(cursor.getString(2));
                                    fakeKeys.add(cursor.getString(4));
                                }
                            }
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute("");
        }

        @Override
        protected void onPreExecute() {
            // Resets the fake lists before the background fill, for the same reason as
            // LoadVaultTask.
            fakeNames = new ArrayList<>();
            fakePaths = new ArrayList<>();
            fakeKeys = new ArrayList<>();
        }
    }

    /**
     * Dispatches on the clicked view's id; an id not listed does nothing. The uninstall-prevention
     * row is wired to its own listener in onCreateView instead.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layChangePIN:
                openPinConfirm();
                break;
            case R.id.layChangePattern:
                openPatternSetup();
                break;
            case R.id.layMakePINVisible:
                togglePasswordVisible();
                break;
            case R.id.layRandomKeyboard:
                toggleRandomKeyboard();
                break;
            case R.id.layUnlockWithPIN:
                selectPinUnlock();
                break;
            case R.id.layUnlockWithPattern:
                selectPatternUnlock();
                break;
            case R.id.layPatternVisibility:
                togglePatternUnlock();
                break;
            case R.id.layFingerprint:
                toggleFingerprint();
                break;
            case R.id.layFakePINSetup:
                openFakePinSetupOrChange();
                break;
            case R.id.layFakePINRemove:
                confirmRemoveFakePin();
                break;
            case R.id.layDisableFalseAttemptSelfie:
                toggleFalseAttemptSelfie();
                break;
            case R.id.laySetEmail:
                openEmailChange();
                break;
            case R.id.layChangeSecurityQuestion:
                openSecurityQuestionChange();
                break;
            case R.id.layRestoreData:
                restoreLostImages();
                break;
            case R.id.layRateApp:
                Intent rate_intent = new Intent(
                        "android.intent.action.VIEW",
                        Uri.parse("market://details?id="
                                + requireActivity().getPackageName()));
                startActivity(rate_intent);
                break;
            case R.id.layShareApp:
                // Plain-text share through a chooser; the body holds the app name and a store web
                // link built from this package's id.
                String shareBody = "Securely hide your images with " + getString(R.string.app_name) + "!"
                        + "\n" + "Download URL: https://play.google.com/store/apps/details?id=" + requireActivity().getPackageName();
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, "Share Via"));
                break;
            case R.id.layMoreApps:
                // If no installed app handles market: URIs, ActivityNotFoundException is caught
                // and the same publisher page is opened as a web URL.
                try {
                    startActivity(new Intent("android.intent.action.VIEW",
                            Uri.parse("market://search?q=pub:"
                                    + getString(R.string.dev_pub_account))));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent("android.intent.action.VIEW",
                            Uri.parse("http://play.google.com/store/apps/developer?id="
                                    + getString(R.string.dev_pub_account))));
                }
                break;
            case R.id.layFeedback:
                sendFeedbackEmail();
                break;
            case R.id.layPrivacyPolicy:
                Intent privacy_intent = new Intent(
                        "android.intent.action.VIEW",
                        Uri.parse("https://policy.example/privacy"));
                startActivity(privacy_intent);
                break;
            case R.id.layAbout:
                showAboutDialog();
                break;
            case R.id.layLoginTheme:
                Intent theme_intent = new Intent(requireActivity(), Activity_Settings_Change_Login_Theme.class);
                startActivity(theme_intent);
                break;
            case R.id.layUninstallApp:
                confirmUninstall();
                break;
            case R.id.layUnhideAll:
                confirmUnhideAll();
                break;
        }
    }

    /**
     * setHasOptionsMenu(true) in onCreateView is what makes this callback run; clearing the menu
     * removes any items the host activity added, so this screen shows none.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
    }

    /**
     * Reads each preference once to seed the switches, stores the vault roots and database handle
     * the tasks rely on, loads sdCardFolder, wires the click listeners and tints the section
     * headers. Unlock type, pattern labels, pattern visibility and uninstall prevention are set in
     * onResume instead, so they refresh after returning from the activities this screen opens.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Without a container no view is inflated, and none of the fields are set up.
        if (container == null) {return null;}
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        setHasOptionsMenu(true);

        internalPath = VaultUtils.getInternalVaultPath();
        externalPath = VaultUtils.getSdCardRoot(requireActivity());

        // Lost images are restored into a fixed folder directly under the external storage root.
        String vault_folder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Image Vault";
        vaultFolder = new File(vault_folder);

        database = new ImageVaultDatabase(requireActivity());

        ((TextView) rootView.findViewById(R.id.textViewAppVersion2)).setText("1.2.0");

        //Switches
        passwordVisibleSwitch = rootView.findViewById(R.id.checkBox2);
        randomKeyboardSwitch = rootView.findViewById(R.id.checkBox3);
        falseAttemptSelfieSwitch = rootView.findViewById(R.id.checkBoxSelfie);

        pinSwitch = rootView.findViewById(R.id.SwitchPIN);
        patternSwitch = rootView.findViewById(R.id.SwitchPattern);
        fingerprintSwitch = rootView.findViewById(R.id.SwitchFingerprint);
        patternVisibilitySwitch = rootView.findViewById(R.id.SwitchPatternVisibility);

        // Defaults when unset: password visible "false", random keyboard "false", false-attempt
        // selfie "enable", fingerprint unlock "true".
        if (VaultUtils.readStringPrefOrDefault(requireActivity(), "pref_password_visible", "false").equals("true")) {
            passwordVisibleSwitch.setChecked(true);
        } else {
            passwordVisibleSwitch.setChecked(false);}

        if(VaultUtils.readStringPrefOrDefault(requireActivity(), "pref_random_keyboard", "false").equals("true")){
            randomKeyboardSwitch.setChecked(true);
        } else {
            randomKeyboardSwitch.setChecked(false);
        }

        if (VaultUtils.readStringPrefOrDefault(requireActivity(), "pref_false_attempt_selfie", "enable").equals("enable")) {
            falseAttemptSelfieSwitch.setChecked(true);
        } else {
            falseAttemptSelfieSwitch.setChecked(false);}

        if (VaultUtils.readStringPrefOrDefault(requireActivity(), "pref_fingerprint_unlock", "true").equals("true")) {
            fingerprintSwitch.setChecked(true);
        } else {
            fingerprintSwitch.setChecked(false);}

        fingerprintLayout = rootView.findViewById(R.id.layFingerprint);
        fingerprintView = rootView.findViewById(R.id.viewFingerprint);
        String fingerprintSupported = VaultUtils.readStringPrefOrDefault(requireActivity(), "pref_fingerprint_supported", "true");
        // Only the exact string "false" hides the fingerprint row; a missing value keeps it shown,
        // and updateFakePinVisibility applies the same rule.
        if (fingerprintSupported.equals("false")){
            fingerprintLayout.setVisibility(View.GONE);
            fingerprintView.setVisibility(View.GONE);
        }

        fakePinRemoveLayout = rootView.findViewById(R.id.layFakePINRemove);
        fakePinRemoveView = rootView.findViewById(R.id.viewFakePINRemove);

        fakePinSetupLayout = rootView.findViewById(R.id.layFakePINSetup);
        fakePinSetupView = rootView.findViewById(R.id.setupfakepinview);
        fakePinText = rootView.findViewById(R.id.TextViewFakePIN);
        // The initial label follows whether a fake PIN exists; updateFakePinVisibility sets it
        // again in onResume.
        if (VaultUtils.readStringPrefOrDefault(requireActivity(), "pref_fake_pin", "").equals("")){
            fakePinText.setText(getString(R.string.setup_fake_pin));
        } else {
            fakePinText.setText(getString(R.string.change_fake_pin));
        }

        // Read before onResume calls updateFakePinVisibility, which compares against it.
        loginPassword = VaultUtils.readStringPrefOrDefault(requireActivity(), "pref_login_pass", "");

        uninstallPreventionSwitch = rootView.findViewById(R.id.switchUninstallPrevention);
        RelativeLayout uninstallPreventionLayout = rootView.findViewById(R.id.layUninstallPrevention);
        // Only flips the switch and pref_device_admin; confirmUninstall reads that preference to
        // block uninstalling while it is "true".
        uninstallPreventionLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (uninstallPreventionSwitch.isChecked()) {
                    uninstallPreventionSwitch.setChecked(false);
                    VaultUtils.writeStringPref(requireActivity(), "pref_device_admin", "false");
                } else {
                    uninstallPreventionSwitch.setChecked(true);
                    VaultUtils.writeStringPref(requireActivity(), "pref_device_admin", "true");
                }
            }
        });
        TextView textViewDeviceAdminSubtitle = rootView.findViewById(R.id.TextViewDeviceAdminSub);
        String deviceAdminSub = getString(R.string.prevent) +" "+ getString(R.string.app_name)+" "+ getString(R.string.prevent_desc);
        textViewDeviceAdminSubtitle.setText(deviceAdminSub);
        TextView textViewUninstallApp = rootView.findViewById(R.id.TextViewUninstallApp);
        String uninstallApp = getString(R.string.uninstall) +" "+ getString(R.string.app_name);
        textViewUninstallApp.setText(uninstallApp);

        changePatternText = rootView.findViewById(R.id.textViewChangePattern);
        changePatternSubText = rootView.findViewById(R.id.textViewChangePatternSub);

        // Must run after internalPath and externalPath are set, because getSavedFolder returns
        // null while externalPath is still empty.
        loadSdCardFolder();

        final LinearLayout loginThemeLayout = rootView.findViewById(R.id.layLoginTheme);

        changePinLayout = rootView.findViewById(R.id.layChangePIN);
        changePinView = rootView.findViewById(R.id.viewChangePIN);

        changePatternLayout = rootView.findViewById(R.id.layChangePattern);
        changePatternView = rootView.findViewById(R.id.viewChangePattern);

        unlockWithPinLayout = rootView.findViewById(R.id.layUnlockWithPIN);
        unlockWithPinView = rootView.findViewById(R.id.viewUnlockWithPIN);

        final RelativeLayout makePinVisibleLayout = rootView.findViewById(R.id.layMakePINVisible);

        final RelativeLayout randomKeyboardLayout = rootView.findViewById(R.id.layRandomKeyboard);
        randomKeyboardView = rootView.findViewById(R.id.viewRandomKeyboard);

        unlockWithPatternLayout = rootView.findViewById(R.id.layUnlockWithPattern);
        unlockWithPatternView = rootView.findViewById(R.id.viewUnlockWithPattern);

        patternVisibilityLayout = rootView.findViewById(R.id.layPatternVisibility);
        patternVisibilityView = rootView.findViewById(R.id.viewPatternVisibility);

        falseAttemptSelfieLayout = rootView.findViewById(R.id.layDisableFalseAttemptSelfie);
        falseAttemptSelfieView = rootView.findViewById(R.id.viewDisableFalseAttemptSelfie);

        final LinearLayout emailLayout = rootView.findViewById(R.id.laySetEmail);

        changeSecurityQuestionLayout = rootView.findViewById(R.id.layChangeSecurityQuestion);
        changeSecurityQuestionView = rootView.findViewById(R.id.viewChangeSecurityQuestion);

        uninstallAppLayout = rootView.findViewById(R.id.layUninstallApp);

        final LinearLayout unhideAllLayout = rootView.findViewById(R.id.layUnhideAll);

        restoreDataLayout = rootView.findViewById(R.id.layRestoreData);
        restoreDataView = rootView.findViewById(R.id.viewRestoreData);

        final LinearLayout rateAppLayout = rootView.findViewById(R.id.layRateApp);

        final LinearLayout shareAppLayout = rootView.findViewById(R.id.layShareApp);

        final LinearLayout moreAppsLayout = rootView.findViewById(R.id.layMoreApps);

        final LinearLayout feedbackLayout = rootView.findViewById(R.id.layFeedback);

        final LinearLayout privacyPolicyLayout = rootView.findViewById(R.id.layPrivacyPolicy);

        final LinearLayout aboutLayout = rootView.findViewById(R.id.layAbout);

        // Every row here shares this fragment's onClick; the uninstall-prevention row is the one
        // exception.
        loginThemeLayout.setOnClickListener(this);
        changePinLayout.setOnClickListener(this);
        changePatternLayout.setOnClickListener(this);
        unlockWithPinLayout.setOnClickListener(this);
        makePinVisibleLayout.setOnClickListener(this);
        randomKeyboardLayout.setOnClickListener(this);
        unlockWithPatternLayout.setOnClickListener(this);
        patternVisibilityLayout.setOnClickListener(this);
        fingerprintLayout.setOnClickListener(this);
        falseAttemptSelfieLayout.setOnClickListener(this);
        emailLayout.setOnClickListener(this);
        changeSecurityQuestionLayout.setOnClickListener(this);
        fakePinSetupLayout.setOnClickListener(this);
        fakePinRemoveLayout.setOnClickListener(this);
        uninstallAppLayout.setOnClickListener(this);
        unhideAllLayout.setOnClickListener(this);
        restoreDataLayout.setOnClickListener(this);
        rateAppLayout.setOnClickListener(this);
        shareAppLayout.setOnClickListener(this);
        moreAppsLayout.setOnClickListener(this);
        feedbackLayout.setOnClickListener(this);
        privacyPolicyLayout.setOnClickListener(this);
        aboutLayout.setOnClickListener(this);

        TextView textView1 = rootView.findViewById(R.id.textViewBasic);
        TextView textView2 = rootView.findViewById(R.id.textViewSecurity);
        TextView textView3 = rootView.findViewById(R.id.textViewUnhide);
        TextView textView4 = rootView.findViewById(R.id.textViewTagOthers);
        TextView textView5 = rootView.findViewById(R.id.textViewTagSupportUs);

        // Same colour lookup and colorPrimary fallback as the about dialog, applied to the five
        // section headers.
        int usedColor = VaultUtils.readIntPref(requireActivity(), "pref_selected_app_color", (ContextCompat.getColor(requireActivity(), R.color.colorPrimary)));
        textView1.setTextColor(usedColor);
        textView2.setTextColor(usedColor);
        textView3.setTextColor(usedColor);
        textView4.setTextColor(usedColor);
        textView5.setTextColor(usedColor);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // execute() queues the task and returns at once, so the rest of onResume runs before the
        // lists are filled; the row visibility set below depends only on preferences.
        LoadVaultTask loadVaultTask = new LoadVaultTask();
        loadVaultTask.execute();

        LoadFakeVaultTask loadFakeVaultTask = new LoadFakeVaultTask();
        loadFakeVaultTask.execute();

        // Re-evaluated on every resume, so returning from the fake-PIN setup or change activity
        // updates the label and the remove row.
        updateFakePinVisibility();

        // The label switches between set and change depending on whether any pattern is stored.
        if (VaultUtils.readStringPrefOrDefault(requireActivity(), "pref_pattern", "").equals("")) {
            changePatternText.setText(getString(R.string.set_pattern));
            changePatternSubText.setText(getString(R.string.set_login_pattern));
        } else {
            changePatternText.setText(getString(R.string.change_pattern));
            changePatternSubText.setText(getString(R.string.change_login_pattern));
        }

        if (VaultUtils.readStringPrefOrDefault(requireActivity(), "pref_pattern_visibility", "visible").equals("visible")) {
            patternVisibilitySwitch.setChecked(true);
        } else {
            patternVisibilitySwitch.setChecked(false);
        }

        // Any value other than "pin", including "pattern", checks the pattern switch.
        if (VaultUtils.readStringPrefOrDefault(requireActivity(), "pref_unlock_type", "pin").equals("pin")) {
            pinSwitch.setChecked(true);
            patternSwitch.setChecked(false);
        } else {
            pinSwitch.setChecked(false);
            patternSwitch.setChecked(true);
        }

        // Refreshes the switch from pref_device_admin; only the string "true" checks it.
        deviceAdminValue = VaultUtils.readStringPrefOrDefault(requireActivity(), "pref_device_admin", "false");
        if (deviceAdminValue.equals("true")){
            uninstallPreventionSwitch.setChecked(true);
        } else {
            uninstallPreventionSwitch.setChecked(false);
        }
    }
}
