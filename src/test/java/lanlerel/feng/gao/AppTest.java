/*
 * Covers start-up and the app's menus through UserActions. The tests check the first local tree
 * and status, saving and restoring SSH settings in the private file sftp_settings, and the host
 * list in hostnames. They also cover host removal, About, Premium, settings across recreation, the
 * storage permission request and dragging the pane handle.
 */
package lanlerel.feng.gao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Start, SSH settings, About, rotation, Premium and the storage permissions. */
public class AppTest extends UserActions {

    /**
     * Reads a whole file from the activity's private files folder as UTF-8, so tests can compare
     * exactly what saving wrote.
     */
    private String privateFile(String name) throws Exception {
        return new String(Files.readAllBytes(new File(activity.getFilesDir(), name).toPath()), "UTF-8");
    }

    @Test
    public void startShowsLocalTreeAndReadyStatus() {
        start();
        waitFor("the ready status", () -> status().equals("Ready"));
        assertEquals("Local File System", rows(activity.getLocalTreeViewList()).get(0));
        // Row 1 is the external storage folder's name, and the system root folder also appears
        // somewhere among the rows.
        assertEquals(Environment.getExternalStorageDirectory().getName(), rows(activity.getLocalTreeViewList()).get(1));
        assertTrue(rows(activity.getLocalTreeViewList()).contains(Environment.getRootDirectory().getName()));
        assertTrue(rows(activity.getRemoteTreeViewList()).isEmpty());
    }

    @Test
    public void startRestoresSavedSettings() throws Exception {
        FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("sftp_settings", 0);
        // The saved layout is user, host and port, each followed by @!@, the same layout the save
        // test expects.
        out.write("alice@!@example.org@!@2222@!@".getBytes("UTF-8"));
        out.close();
        start();
        assertSettingsShow("alice", "example.org", "2222");
    }

    /**
     * Reads the form children at positions 1, 3 and 5, the same positions settings() writes to.
     */
    private void assertSettingsShow(String user, String host, String port) {
        menu(R.id.ssh_menu_item);
        LinearLayout form = (LinearLayout) shadowOf(dialog()).getView();
        assertEquals(user, ((TextView) form.getChildAt(1)).getText().toString());
        assertEquals(host, ((CComboBox) form.getChildAt(3)).getText());
        assertEquals(port, ((TextView) form.getChildAt(5)).getText().toString());
    }

    @Test
    public void sshSettingsSaveUserHostPortAndHostList() throws Exception {
        start();
        settings("bob", "host.example", "2022");
        assertEquals("bob@!@host.example@!@2022@!@", privateFile("sftp_settings"));
        settings("bob", "other.example", "not a port");
        // A port that is not a number is saved as 22. The host list keeps the newest host first,
        // one per line, each with a trailing newline.
        assertEquals("bob@!@other.example@!@22@!@", privateFile("sftp_settings"));
        assertEquals("other.example\nhost.example\n", privateFile("hostnames"));
    }

    @Test
    public void removingHostNotInListSaysSoAndBlankDoesNothing() {
        start();
        menu(R.id.ssh_menu_item);
        AlertDialog settings = dialog();
        CComboBox hosts = (CComboBox) ((LinearLayout) shadowOf(settings).getView()).getChildAt(3);
        hosts.setText("nowhere.example");
        press(settings, AlertDialog.BUTTON_NEUTRAL);
        // The neutral button first asks for confirmation; a host missing from the list then gives
        // msg_no_remove.
        confirm();
        assertEquals(activity.getString(R.string.msg_no_remove), toast());
        // Clearing the toast record lets the blank-host step prove that no toast appears at all.
        ShadowToast.reset();
        hosts.setText("  ");
        press(settings, AlertDialog.BUTTON_NEUTRAL);
        confirm();
        assertNull(toast());
    }

    @Test
    public void aboutShowsTheAboutText() {
        start();
        menu(R.id.about_menu_item);
        TextView about = (TextView) ((LinearLayout) shadowOf(dialog()).getView()).getChildAt(0);
        assertTrue(about.getText().toString().contains("Premium version"));
    }

    @Test
    public void rotationKeepsUserHostAndPort() {
        start();
        settings("carol", "keep.example", "2200");
        // With the settings file deleted, the values shown after recreation can only come from
        // state kept across the recreate.
        new File(activity.getFilesDir(), "sftp_settings").delete();
        controller.recreate();
        // recreate builds a new activity instance, so the field must point at it before the dialog
        // is read.
        activity = controller.get();
        assertSettingsShow("carol", "keep.example", "2200");
    }

    @Test
    public void premiumOpensTheStorePage() {
        start();
        menu(R.id.premium_menu_item);
        assertEquals("market://details?id=com.example.mobilesftppremium",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void refusedStoragePermissionIsReported() {
        start();
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The permission result is delivered directly as denied, and the toast must name the
        // refused permission.
        activity.onRequestPermissionsResult(2, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(toast().contains("WRITE_EXTERNAL_STORAGE"));
    }

    @Test
    public void draggingTheHandleDownMakesTheUpperPaneTaller() {
        start();
        View primary = activity.findViewById(R.id.primary);
        int before = primary.getHeight();
        View handle = activity.findViewById(R.id.handle);
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 100, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 5, 160, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 5, 160, 0));
        idle();
        // The finger moves from y 100 to y 160, so the upper pane grows by 60 pixels.
        assertEquals(before + 60, primary.getHeight());
    }
}
