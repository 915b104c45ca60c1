/*
 * Test base that drives MainActivity as a user would, under Robolectric's paused main looper. Each
 * action runs idle so the posted work it caused is done before the next step. waitFor adds
 * real-time polling for results that come from other threads. Dialog helpers act on the latest
 * AlertDialog, and tree helpers read rows by rendering each adapter item.
 */
package lanlerel.feng.gao;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import pl.polidea.treeview.TreeViewList;

/** What a user does with the app: menus, dialogs, taps and long presses on the trees. */
@RunWith(RobolectricTestRunner.class)
public abstract class UserActions {
    /**
     * Kept so subclasses can pause, stop, start, resume or recreate the activity.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    protected MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        activity = controller.get();
        idle();
        return activity;
    }

    protected static void idle() {
        // Advances the looper clock by 50 ms and runs every task due within that time, including
        // short delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    protected static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is 20 seconds of real time. The condition is checked before any idling, so
        // one that already holds returns at once.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("Timed out waiting for " + what);
            idle();
            try {
                // The short sleep gives background threads time to post their results between
                // idles.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    /** The options menu as it is shown: created, then prepared. */
    protected Menu optionsMenu() {
        // A fresh menu is built on each call, so item visibility reflects the activity's state at
        // that moment.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    protected static AlertDialog dialog() {
        // The latest dialog may be one already closed, or null when none was shown, so callers
        // waiting for a new one also check its title.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static String title(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    protected static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /** Types into the latest dialog's text field and presses OK. */
    protected static void answer(String text) {
        AlertDialog dialog = dialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    protected static void confirm() {
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
    }

    protected String status() {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    protected static String toast() {
        // Null when no toast was shown since the last reset.
        return ShadowToast.getTextOfLatestToast();
    }

    /** Sets user, host and port in the SSH settings dialog and presses OK. */
    protected void settings(String user, String host, String port) {
        menu(R.id.ssh_menu_item);
        AlertDialog dialog = dialog();
        LinearLayout form = (LinearLayout) shadowOf(dialog).getView();
        ((EditText) form.getChildAt(1)).setText(user);
        ((CComboBox) form.getChildAt(3)).setText(host);
        ((EditText) form.getChildAt(5)).setText(port);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    protected static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is rendered afresh with no recycled view, so the list reflects the
            // adapter's current data even for rows off screen. The name is the row's first child.
            LinearLayout row = (LinearLayout) list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.getChildAt(0)).getText().toString());
        }
        return rows;
    }

    protected static int position(ListView list, String name) {
        int position = rows(list).indexOf(name);
        // The failure message lists the current rows to show what was there instead.
        if (position < 0)
            fail(name + " is not in " + rows(list));
        return position;
    }

    /** The row as the list shows it, scrolled into view. */
    protected static View row(ListView list, String name) {
        int position = position(list, name);
        list.setSelection(position);
        idle();
        // Child views exist only for visible rows, so the child index is the position minus the
        // first visible one: position 12 with row 8 at the top gives child 4.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    protected static void tap(TreeViewList list, String name) {
        View row = row(list, name);
        int position = position(list, name);
        // performItemClick runs the list's item-click listener as a tap would.
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        idle();
    }

    /** Holds a row until its context menu opens; returns the items it shows. */
    protected static List<String> longPress(TreeViewList list, String name) {
        View row = row(list, name);
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        list.showContextMenuForChild(row);
        idle();
        // The context menu shows up as the latest AlertDialog, and the text of its list items
        // gives the titles.
        ListView items = dialog().getListView();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            titles.add(items.getAdapter().getItem(i).toString());
        return titles;
    }

    /** Long-presses a row and chooses an item of its context menu. */
    protected static void choose(TreeViewList list, String name, String item) {
        int index = longPress(list, name).indexOf(item);
        if (index < 0)
            fail(item + " is not in the context menu of " + name);
        // Clicks the item by index with no view, passing the index as the id as well.
        dialog().getListView().performItemClick(null, index, index);
        idle();
    }
}
