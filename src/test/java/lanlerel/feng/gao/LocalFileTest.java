/*
 * Exercises the local tree against real folders. setUp makes docs with inner.txt, an empty folder
 * and a.txt inside the external storage directory, then starts the app and expands the home row.
 * Each test taps rows or picks context-menu items and checks both the files on disk and the rows
 * the tree shows. It waits wherever the listing updates later.
 */
package lanlerel.feng.gao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import pl.polidea.treeview.TreeViewList;

/** Browsing the local tree and the local file operations, from its context menu. */
public class LocalFileTest extends UserActions {
    private File home;
    private TreeViewList local;

    @Before
    public void setUp() throws Exception {
        home = Environment.getExternalStorageDirectory();
        new File(home, "docs").mkdirs();
        new File(home, "empty").mkdirs();
        new File(home, "docs/inner.txt").createNewFile();
        new File(home, "a.txt").createNewFile();
        start();
        local = activity.getLocalTreeViewList();
        tap(local, home.getName());
        // The listing arrives after the tap, so the wait keeps idling until a.txt shows.
        waitFor("the home listing", () -> rows(local).contains("a.txt"));
    }

    @Test
    public void tappingFoldersListsThemUnderThemselvesAndCollapses() {
        List<String> rows = rows(local);
        assertEquals(List.of("Local File System", home.getName(), "..", "docs", "empty", "a.txt"), rows.subList(0, 6));
        tap(local, "docs");
        // Once docs is expanded, the test expects exactly one row between docs and inner.txt.
        waitFor("the docs listing", () -> rows(local).indexOf("inner.txt") == rows(local).indexOf("docs") + 2);
        // A second tap on an expanded folder collapses it at once, with no wait needed.
        tap(local, "docs");
        assertFalse(rows(local).contains("inner.txt"));
        tap(local, "empty");
        // An empty folder is reported by the msg_empty_folder toast.
        waitFor("the empty folder message", () -> activity.getString(R.string.msg_empty_folder).equals(toast()));
    }

    @Test
    public void parentEntryReRootsTheTreeAtTheParent() {
        tap(local, "..");
        // The new root is home/.. as an unresolved absolute path. It is shown unexpanded, with
        // only the title row above it.
        assertEquals(List.of("Local File System", new File(home, "..").getAbsolutePath()), rows(local));
        tap(local, new File(home, "..").getAbsolutePath());
        waitFor("the parent listing", () -> rows(local).contains(home.getName()));
    }

    @Test
    public void contextMenuOffersTheLocalItems() {
        assertEquals(List.of("rm", "cut", "rename", "file info"), longPress(local, "a.txt"));
        // Folders add mkdir after rm; without a connection neither menu has push or pull.
        assertEquals(List.of("rm", "mkdir", "cut", "rename", "file info"), longPress(local, "docs"));
    }

    @Test
    public void mkdirMakesTheFolderAndRefusesAnEmptyName() {
        choose(local, home.getName(), "mkdir");
        answer(" ");
        // A blank name gives msg_empty_input, so the test chooses mkdir again for the valid
        // attempt.
        assertEquals(activity.getString(R.string.msg_empty_input), toast());
        choose(local, home.getName(), "mkdir");
        answer("made");
        // After the name, a second dialog must be confirmed before the folder is made.
        confirm();
        waitFor("the new folder", () -> new File(home, "made").isDirectory() && rows(local).contains("made"));
    }

    @Test
    public void renameRenamesAFileAndAFolder() {
        choose(local, "a.txt", "rename");
        answer("b.txt");
        confirm();
        waitFor("the renamed file", () -> new File(home, "b.txt").isFile() && rows(local).contains("b.txt"));
        assertFalse(new File(home, "a.txt").exists());
        choose(local, "docs", "rename");
        answer("papers");
        confirm();
        waitFor("the renamed folder", () -> new File(home, "papers/inner.txt").isFile() && rows(local).contains("papers"));
        assertFalse(rows(local).contains("docs"));
    }

    @Test
    public void deleteRemovesAFolderWithItsContents() {
        choose(local, "docs", "rm");
        confirm();
        waitFor("the deleted folder", () -> !new File(home, "docs").exists() && !rows(local).contains("docs"));
        assertTrue(rows(local).contains("a.txt"));
    }

    @Test
    public void cutAndPasteMovesAFileIntoAnotherFolder() {
        choose(local, "a.txt", "cut");
        choose(local, "docs", "paste");
        confirm();
        waitFor("the moved file", () -> new File(home, "docs/a.txt").isFile() && rows(local).contains("inner.txt"));
        assertFalse(new File(home, "a.txt").exists());
        // The moved file must show only once, under docs, and no longer under home.
        assertEquals(1, rows(local).stream().filter("a.txt"::equals).count());
    }

    @Test
    public void fileInfoShowsTheFileDetails() {
        choose(local, "a.txt", "file info");
        String details = shadowOf(dialog()).getMessage().toString();
        // The message starts with the name line and states that the file is not a directory.
        assertTrue(details, details.startsWith("Name: a.txt\n") && details.contains("Directory: No"));
    }
}
