package lanlerel.feng.gao;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric, as Android does: MyApplication, then MainActivity.
 * It prints the status line and the rows of both trees and asserts nothing, so it is not a test;
 * the plain test run skips it (README: the start command).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("Status: " + ((TextView) activity.findViewById(R.id.status)).getText());
        print("Remote tree", activity.getRemoteTreeViewList());
        print("Local tree", activity.getLocalTreeViewList());
    }

    private static void print(String title, ListView list) {
        System.out.println(title + ":");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            LinearLayout row = (LinearLayout) list.getAdapter().getView(i, null, list);
            int level = (int) (row.getPaddingLeft() / (20 * row.getResources().getDisplayMetrics().density));
            System.out.println("  " + "  ".repeat(level) + ((TextView) row.getChildAt(0)).getText());
        }
    }
}
