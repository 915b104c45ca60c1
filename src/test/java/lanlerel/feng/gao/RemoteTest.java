/*
 * Runs each remote job against an in-process SSHD server. setUp fills a temporary home with
 * docs/inner.txt and a.txt and starts the server on a free loopback port with password login for
 * tester. It then starts the app and saves that host and port in the app's settings. Tests connect
 * through the menu, act through the trees' context menus, and wait for both the server's files and
 * the tree rows to change. tearDown quits any open session and waits for it to end before stopping
 * the server.
 */
package lanlerel.feng.gao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;

import java.io.File;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.util.List;

import cytatec.feng.gao.MobileSFTPAPIs;

import org.apache.sshd.common.file.nativefs.NativeFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystem;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import pl.polidea.treeview.TreeViewList;

/** The remote jobs against a real SFTP server on a loopback port. */
public class RemoteTest extends UserActions {
    private SshServer server;
    private File serverRoot;
    private File home;
    private TreeViewList remote;
    private TreeViewList local;

    @Before
    public void setUp() throws Exception {
        // The canonical path resolves links in the temporary folder, so home.getPath() matches the
        // paths the server reports and the tree shows.
        serverRoot = Files.createTempDirectory("sftp").toFile().getCanonicalFile();
        home = new File(serverRoot, "home/tester");
        new File(home, "docs").mkdirs();
        Files.write(new File(home, "docs/inner.txt").toPath(), "inner".getBytes());
        Files.write(new File(home, "a.txt").toPath(), "hello".getBytes());
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        // Port 0 lets the system pick a free port, and server.getPort() gives the real one once
        // start has run.
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Only tester with secret is accepted, which the wrong-password test relies on.
        server.setPasswordAuthenticator((user, password, session) -> "tester".equals(user) && "secret".equals(password));
        server.setFileSystemFactory(NativeFileSystemFactory.INSTANCE);
        server.setSubsystemFactories(List.of(new SftpSubsystemFactory() {
            @Override
            public Command createSubsystem(ChannelSession channel) {
                // The session starts in the user's home folder, under the temporary folder.
                return new SftpSubsystem(channel, this) {
                    @Override
                    public void setFileSystem(FileSystem fileSystem) {
                        super.setFileSystem(fileSystem);
                        // This is set after the superclass call, so it is the directory the
                        // session keeps, whatever the superclass set.
                        defaultDir = home.toPath();
                    }
                };
            }
        }));
        server.start();
        // The app starts only after the server, so the settings below can use the port it bound.
        start();
        remote = activity.getRemoteTreeViewList();
        local = activity.getLocalTreeViewList();
        settings("tester", "127.0.0.1", "" + server.getPort());
    }

    @After
    public void tearDown() throws Exception {
        // The wait keeps the server running until the app reports that the session has ended.
        if (activity.getConnectionState()) {
            // Queued behind any listing still under way, so the tree is never cleared under it.
            MobileSFTPAPIs.SFTPSend(ECommand.quit.getValue(), "");
            waitFor("the session to end", () -> !activity.getConnectionState());
        }
        // stop(true) stops the server at once rather than waiting for open sessions to close.
        server.stop(true);
    }

    /**
     * The prompt shows up asynchronously, so the dialog title is polled before answering.
     */
    private void connect(String password) {
        menu(R.id.connect_menu_item);
        waitFor("the password prompt", () -> dialog() != null && "Password".equals(title(dialog())));
        answer(password);
    }

    /**
     * Logs in with the accepted password and returns once the home listing holds both a.txt and
     * docs.
     */
    private void connect() {
        connect("secret");
        waitFor("the home listing", () -> rows(remote).contains("a.txt") && rows(remote).contains("docs"));
    }

    @Test
    public void connectListsTheHomeFolderAndOffersDisconnect() {
        connect();
        // The tree starts with the title row, the home path and a parent entry.
        assertEquals(List.of("Remote File System", home.getPath(), ".."), rows(remote).subList(0, 3));
        assertTrue(optionsMenu().findItem(R.id.disconnect_menu_item).isVisible());
        assertFalse(optionsMenu().findItem(R.id.connect_menu_item).isVisible());
        // A remote file's menu starts with pull.
        assertEquals(List.of("pull", "rm", "cut", "rename", "file info"), longPress(remote, "a.txt"));
    }

    @Test
    public void wrongPasswordIsReportedAndStaysDisconnected() {
        connect("wrong");
        waitFor("the error", () -> status().startsWith("Authentication failed"));
        assertFalse(activity.getConnectionState());
        // After a failed login the remote tree stays empty.
        assertTrue(rows(remote).isEmpty());
    }

    @Test
    public void cancelAtThePasswordPromptEndsTheAttempt() {
        menu(R.id.connect_menu_item);
        waitFor("the password prompt", () -> dialog() != null && "Password".equals(title(dialog())));
        // Cancel at the prompt closes the session, which the msg_sftp_close status reports, and
        // Connect is offered again.
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        waitFor("the end of the session", () -> status().equals(activity.getString(R.string.msg_sftp_close)));
        assertTrue(optionsMenu().findItem(R.id.connect_menu_item).isVisible());
    }

    @Test
    public void tappingAFolderListsItAndParentEntryChangesToTheParent() {
        connect();
        tap(remote, "docs");
        // Unlike the local tree, the remote tree is expected to show inner.txt directly below
        // docs.
        waitFor("the docs listing", () -> rows(remote).indexOf("inner.txt") == rows(remote).indexOf("docs") + 1);
        tap(remote, "..");
        // The parent entry re-roots the remote tree at home's parent, whose listing then shows the
        // tester folder.
        waitFor("the parent folder", () -> rows(remote).size() > 1 && rows(remote).get(1).equals(home.getParent()));
        waitFor("the parent listing", () -> rows(remote).contains("tester"));
    }

    @Test
    public void cdReRootsTheTreeAtAFolder() {
        connect();
        choose(remote, "docs", "cd");
        confirm();
        // The new root row is home's path joined to docs with a forward slash.
        waitFor("the docs root", () -> rows(remote).size() > 1 && rows(remote).get(1).equals(home.getPath() + "/docs"));
        waitFor("the docs listing", () -> rows(remote).contains("inner.txt"));
    }

    @Test
    public void mkdirMakesARemoteFolder() {
        // Also after an earlier session with a home such as C:\Users\tester.
        UIHandler.remotePathSeparator = "\\";
        connect();
        choose(remote, "docs", "mkdir");
        answer("made");
        confirm();
        // Success is judged on the server's disk as well as by the new row.
        waitFor("the new folder", () -> new File(home, "docs/made").isDirectory() && rows(remote).contains("made"));
    }

    @Test
    public void aFolderRelistedAfterItsListingShowsNoDotEntries() {
        connect();
        // A mkdir chosen before the listing came in completes after it, with no menu step between.
        MobileSFTPAPIs.SFTPSend(ECommand.mkdir.getValue(), home.getPath() + "/made");
        waitFor("the relisted home", () -> rows(remote).containsAll(List.of("made", "docs", "a.txt")));
        // The relisted folder must not show a dot entry, and the parent entry must appear only
        // once.
        assertFalse(rows(remote).contains("."));
        assertEquals(1, rows(remote).stream().filter(".."::equals).count());
    }

    @Test
    public void renameRenamesARemoteFile() {
        connect();
        choose(remote, "a.txt", "rename");
        answer("b.txt");
        confirm();
        waitFor("the renamed file", () -> new File(home, "b.txt").isFile() && rows(remote).contains("b.txt"));
        assertFalse(new File(home, "a.txt").exists());
    }

    @Test
    public void deleteRemovesAFileAndAFolderWithItsContents() {
        connect();
        choose(remote, "a.txt", "rm");
        confirm();
        // docs still being listed shows the tree was relisted rather than cleared.
        waitFor("the deleted file", () -> !new File(home, "a.txt").exists() && !rows(remote).contains("a.txt") && rows(remote).contains("docs"));
        choose(remote, "docs", "rm");
        confirm();
        // rm on a folder also removes inner.txt, since the whole folder must be gone.
        waitFor("the deleted folder", () -> !new File(home, "docs").exists() && !rows(remote).contains("docs"));
    }

    @Test
    public void cutAndPasteMovesARemoteFile() {
        connect();
        choose(remote, "a.txt", "cut");
        choose(remote, "docs", "paste");
        confirm();
        waitFor("the moved file", () -> new File(home, "docs/a.txt").isFile() && rows(remote).contains("inner.txt"));
        // a.txt must appear only once, under docs.
        assertEquals(1, rows(remote).stream().filter("a.txt"::equals).count());
    }

    @Test
    public void fileInfoShowsTheLongListingLine() {
        connect();
        choose(remote, "a.txt", "file info");
        String info = shadowOf(dialog()).getMessage().toString();
        // The dialog shows one long-listing line: a leading dash for a plain file, ending with its
        // name.
        assertTrue(info, info.startsWith("-") && info.endsWith("a.txt"));
    }

    @Test
    public void failingCommandIsReported() {
        connect();
        choose(remote, "docs", "mkdir");
        // The name ../docs points back at docs itself, which exists, so the server refuses the
        // mkdir and the status shows msg_cmd_failed.
        answer("../docs");
        confirm();
        waitFor("the failure", () -> status().equals(activity.getString(R.string.msg_cmd_failed)));
    }

    @Test
    public void pullDownloadsAFileAndAFolderIntoTheSelectedLocalFolder() throws Exception {
        File localHome = Environment.getExternalStorageDirectory();
        connect();
        // Tapping the local home row makes it the target folder for the pull.
        tap(local, localHome.getName());
        choose(remote, "a.txt", "pull");
        confirm();
        waitFor("the downloaded file", () -> new File(localHome, "a.txt").isFile() && rows(local).contains("a.txt"));
        // The downloaded bytes must match what setUp wrote on the server.
        assertEquals("hello", new String(Files.readAllBytes(new File(localHome, "a.txt").toPath())));
        choose(remote, "docs", "pull");
        confirm();
        waitFor("the downloaded folder", () -> new File(localHome, "docs/inner.txt").isFile() && rows(local).contains("docs"));
    }

    @Test
    public void pushUploadsAFileAndAFolderIntoTheSelectedRemoteFolder() throws Exception {
        File localHome = Environment.getExternalStorageDirectory();
        new File(localHome, "updir").mkdirs();
        Files.write(new File(localHome, "updir/deep.txt").toPath(), "deep".getBytes());
        Files.write(new File(localHome, "up.txt").toPath(), "up".getBytes());
        connect();
        tap(local, localHome.getName());
        waitFor("the local listing", () -> rows(local).contains("up.txt"));
        // Tapping docs makes it the upload target, so the pushed items must land under home/docs.
        tap(remote, "docs");
        waitFor("the docs listing", () -> rows(remote).contains("inner.txt"));
        choose(local, "up.txt", "push");
        confirm();
        waitFor("the uploaded file", () -> new File(home, "docs/up.txt").isFile() && rows(remote).contains("up.txt"));
        assertEquals("up", new String(Files.readAllBytes(new File(home, "docs/up.txt").toPath())));
        choose(local, "updir", "push");
        confirm();
        // A folder push must recreate the folder's contents too, shown by updir/deep.txt on the
        // server.
        waitFor("the uploaded folder", () -> new File(home, "docs/updir/deep.txt").isFile() && rows(remote).contains("updir"));
    }

    @Test
    public void disconnectClearsTheRemoteTree() {
        connect();
        menu(R.id.disconnect_menu_item);
        confirm();
        waitFor("the end of the session", () -> !activity.getConnectionState());
        // Disconnecting empties the remote tree and offers Connect again.
        assertTrue(rows(remote).isEmpty());
        assertTrue(optionsMenu().findItem(R.id.connect_menu_item).isVisible());
    }
}
