/*
 * Runs an SFTP client screen with a remote file tree above a local one in a split view. Each tree
 * pairs an in-memory tree state manager with a tree builder: the remote tree is filled by
 * SFTPMessage, which is registered as the data handler for MobileSFTPAPIs, and the local tree by
 * LocalFileSystem. A context-menu action builds an ECommand and an argument string whose parts are
 * joined by CMDDELIMITER, with GLUE marking where user input goes, then shows a confirmation
 * dialog. executeCommand then sends the command to MobileSFTPAPIs on a new thread, or passes it to
 * LocalFileSystem when there is no status message. Connection settings are kept in the saved
 * instance state and in private files, and a banner ad is loaded once consent allows it.
 */
package lanlerel.feng.gao;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melletix.splitview.SplitView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import cytatec.feng.gao.MobileSFTPAPIs;

import pl.polidea.treeview.InMemoryTreeStateManager;
import pl.polidea.treeview.TreeBuilder;
import pl.polidea.treeview.TreeStateManager;
import pl.polidea.treeview.TreeViewList;

public class MainActivity extends Activity {

	private static final String TAG = "MyActivity";

	/**
	 * Maximum tree depth passed to both tree adapters.
	 */
	private final int MAXLEVEL = 100;
	/**
	 * Private file holding user, host and port, each followed by GLUE.
	 */
	private final String USERSETTINGS = "sftp_settings";
	/**
	 * Private file listing known hosts, one per line, with the current host first.
	 */
	private final String USERSETTINGS2 = "hostnames";
	private final String EmptyStr = "";
	/**
	 * Separates the parts of an argument string; prepare2ExecuteCommand splits mget and mput
	 * arguments at its last occurrence.
	 */
	public final static String CMDDELIMITER = "!@#";
	/**
	 * Placeholder that getUserInput replaces with the typed name in messages and arguments; it is
	 * also the field separator in the settings file.
	 */
	public final static String GLUE = "@!@";
	private final String PUMP = "pumper";

	/**
	 * Appended to the cd argument that prepare2ExecuteCommand sends ahead of an mput.
	 */
	private final String SILENT = "silent";
	private final String PLAINTEXT = "text/plain";
	private final int SSH_DEFAULT_PORT = 22;

	/**
	 * Shares m_manager and m_treeBuilder with the remote tree; its UIHandler maps remote node ids
	 * to paths, names and directory flags.
	 */
	private SFTPMessage m_receivedMessage;
	private String m_ssh_ip = EmptyStr, m_ssh_user = EmptyStr;
	private int m_ssh_port = SSH_DEFAULT_PORT;

	/**
	 * Tag values set on the two tree views so that the context-menu handlers can tell which tree
	 * was clicked.
	 */
	private static final Integer CONTEXT_MENU_REMOTE = 1;
	private static final Integer CONTEXT_MENU_LOCAL = 2;

	private TreeViewList m_remoteTreeView;
	private TreeStateManager<Integer> m_manager = null;
	private TreeStateManager<Integer> m_localManager = null;

	private TreeBuilder<Integer> m_treeBuilder = null;
	private TreeBuilder<Integer> m_localTreeBuilder = null;

	private TreeViewList m_localTreeView;

	private FileNodeAdpter m_simpleAdapter = null;
	private LocalFileNodeAdapter m_localSimpleAdapter = null;
	private LocalFileSystem m_localFileSystem = null;

	/**
	 * Destination folders for pull and push; an ID of 0 or an empty path means none is selected,
	 * and the transfer is refused.
	 */
	private String m_localSelectedDir = null;
	private String m_remoteSelectedDir = null;

	/**
	 * Overwritten on every context item selection with whether the clicked node is a directory.
	 */
	private boolean m_isDir = false;
	private boolean m_connected = false;
	private int m_localSelectedDirID = 0, m_remoteSelectedDirID = 0;
	/**
	 * Node ids marked by Cut and waiting for Paste; 0 means nothing is cut.
	 */
	private int m_localCutID = 0, m_remoteCutID = 0;
	private AdView adview = null;
	private FrameLayout adContainerView = null;
	private final String PREMIUMVER = "market://details?id=com.example.mobilesftppremium";

	private GoogleMobileAdsConsentManager googleMobileAdsConsentManager;
	/**
	 * Makes sure MobileAds.initialize runs at most once, even though initializeMobileAdsSdk is
	 * reached both from the consent callback and directly from admob_ump.
	 */
	private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);
	/**
	 * Set on the first global layout of the ad container. Together with the flag above, it lets
	 * whichever comes second, layout or SDK start, send the single ad request.
	 */
	private AtomicBoolean initialLayoutComplete = new AtomicBoolean(false);

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
		// Loaded before initGUI, which already calls MobileSFTPAPIs.SFTPSetDataHandler.
		System.loadLibrary("mobileSFTPjni");
		initGUI(savedInstanceState);
		// These calls only start the requests; the answers arrive later in
		// onRequestPermissionsResult. initGUI has already listed the local file system by then.
		isReadStoragePermissionGranted();
		isWriteStoragePermissionGranted();
		adContainerView = findViewById(R.id.ad_view_container);
		// The banner size is not set here; send_admob_request sets it once the adaptive width can
		// be computed.
		adview = new AdView(this);
		adview.setAdUnitId("YOUR_AD_UNIT_ID");
		adContainerView.addView(adview);
		admob_ump();
    }

	/**
	 * Reached once, from the layout listener or from initializeMobileAdsSdk; the adaptive size
	 * must be set before loadAd.
	 */
	public void send_admob_request() {
		AdRequest adRequest = new AdRequest.Builder().build();
		final AdSize adSize = getAdSize();
		// Set the ad size for the AdView object.
		adview.setAdSize(adSize);
		adview.loadAd(adRequest);
	}

	/**
	 * Ads start along three paths: consent from an earlier session (checked right away), the
	 * result of the consent form (callback), and the first layout of the container. The atomic
	 * flags stop any of them from initializing or requesting twice.
	 */
	public void admob_ump() {
		googleMobileAdsConsentManager =
				GoogleMobileAdsConsentManager.getInstance(getApplicationContext());
		googleMobileAdsConsentManager.gatherConsent(
				this,
				consentError -> {
					if (consentError != null) {
						// Consent not obtained in current session.
						Log.w(TAG, String.format("%s: %s", consentError.getErrorCode(), consentError.getMessage()));
					}

					if (googleMobileAdsConsentManager.canRequestAds()) {
						initializeMobileAdsSdk();
					}

					if (googleMobileAdsConsentManager.isPrivacyOptionsRequired()) {
						// Regenerate the options menu to include a privacy setting.
						invalidateOptionsMenu();
					}
				});

		// Attempt to load ads using consent obtained in the previous session.
		if (googleMobileAdsConsentManager.canRequestAds()) {
			initializeMobileAdsSdk();
		}

		// A global layout listener fires on every layout pass, so getAndSet limits the request to
		// the first pass on which ads are allowed.
		adContainerView
				.getViewTreeObserver()
				.addOnGlobalLayoutListener(
						() -> {
							// Ensure we only load the ad once.
							if (!initialLayoutComplete.getAndSet(true)
									&& googleMobileAdsConsentManager.canRequestAds()) {
								send_admob_request();
							}
						});
	}

	/**
	 * Sets ok2showAd on every call, including the repeated calls that return early below.
	 */
	private void initializeMobileAdsSdk() {
		((MyApplication) getApplication()).ok2showAd = true;

		if (isMobileAdsInitializeCalled.getAndSet(true)) {
			return;
		}

		// Initialize the Google Mobile Ads SDK.
		MobileAds.initialize(
				this,
				new OnInitializationCompleteListener() {
					@Override
					public void onInitializationComplete(InitializationStatus initializationStatus) {}
				});

		// If layout has already run, its listener has used up its one chance, so the request is
		// sent here.
		if (initialLayoutComplete.get()) {
			send_admob_request();
		}
	}

	/** Computes an anchored adaptive banner size for the current screen width. */
	private AdSize getAdSize() {
		// Determine the screen width (less decorations) to use for the ad width.
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		float widthPixels = outMetrics.widthPixels;
		float density = outMetrics.density;

		// Converts pixels to density-independent units for the adaptive banner, e.g. 1080 px at
		// density 2.75 gives 392.7, which is truncated to 392.
		int adWidth = (int) (widthPixels / density);

		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
	}

	@Override
	protected void onDestroy() {
		showAd(false);
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// A null user or host is stored as an empty string and a port of 0 is stored as the
		// default 22, so initGUI restores usable values.
		savedInstanceState.putString(getString(R.string.target_user), (m_ssh_user == null) ? "" : m_ssh_user);
		savedInstanceState.putString(getString(R.string.target_ip), (m_ssh_ip == null) ? "" : m_ssh_ip);
		savedInstanceState.putInt(getString(R.string.target_port), (m_ssh_port == 0) ? SSH_DEFAULT_PORT : m_ssh_port);
		// Also writes the same values to the settings file, so a later cold start can read them
		// back in initGUI.
		if (m_ssh_user != null && m_ssh_ip != null && m_ssh_port != 0) {
			String[] userSettings = new String[3];
			userSettings[0] = m_ssh_user;
			userSettings[1] = m_ssh_ip;
			userSettings[2] = "" + m_ssh_port;
			userSettings(false, userSettings);
		}
		super.onSaveInstanceState(savedInstanceState);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	getMenuInflater().inflate(R.menu.main, menu);
		// The privacy item is shown only when the consent manager reports that privacy options are
		// required; admob_ump calls invalidateOptionsMenu to refresh this.
		menu.findItem(R.id.privacy_settings)
				.setVisible(googleMobileAdsConsentManager.isPrivacyOptionsRequired());
        return true;
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Show only the connect or disconnect item, matching the connection state.
		if (menu != null) {
			menu.findItem(R.id.disconnect_menu_item).setVisible(m_connected);
			menu.findItem(R.id.connect_menu_item).setVisible(!m_connected);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    if (item.getItemId() == R.id.ssh_menu_item)
	    {
	    	// Type 0 builds the user, host and port form; type 1 at the about item shows only the
	    	// about text.
	    	ShowSSHSettingDialog(getString(R.string.ssh_setting), 0);
	    }
		else
		if (item.getItemId() == R.id.connect_menu_item)
		{
			startSFTP();
		}
		else
		if  (item.getItemId() == R.id.disconnect_menu_item)
		{
			// Disconnect goes through the confirmation dialog with a non-null status message, so
			// executeCommand clears the remote tree and sends close on a network thread.
			ShowConfirmDialog(getString(R.string.confirm_disconnect), getString(R.string.msg_quit_toast), ECommand.close, EmptyStr);
		}
		else
		if (item.getItemId() == R.id.about_menu_item)
		{
			ShowSSHSettingDialog(getString(R.string.about), 1);
		}
		else
		if (item.getItemId() == R.id.premium_menu_item)
		{
			gotoPremium();
		}
		else
		if (item.getItemId() == R.id.privacy_settings) {
			// Handle changes to user consent.
			googleMobileAdsConsentManager.showPrivacyOptionsForm(
					this,
					formError -> {
						if (formError != null) {
							Toast.makeText(this, formError.getMessage(), Toast.LENGTH_SHORT).show();
						}
					});
		}
	    return true;
	}

	 @Override
	 public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
		// One menu resource serves both trees; each branch below starts from the full item set and
		// hides what does not apply.
		getMenuInflater().inflate(R.menu.remote_context_menu, menu);
		AdapterView.AdapterContextMenuInfo Info = (AdapterView.AdapterContextMenuInfo) info;
		long id = Info.id;
		// The tag set in initGUI tells the remote tree from the local one.
		Integer contextMenuInfo = (Integer)v.getTag(R.id.context_menu_file_info);

		// Every action item is hidden for node ids 0 and 1.
		if (id <= 1)
		{
			menu.findItem(R.id.context_menu_push).setVisible(false);
			menu.findItem(R.id.context_menu_pull).setVisible(false);
			menu.findItem(R.id.context_menu_rm).setVisible(false);
			menu.findItem(R.id.context_menu_mkdir).setVisible(false);
			menu.findItem(R.id.context_menu_cd).setVisible(false);
			menu.findItem(R.id.context_menu_cut).setVisible(false);
			menu.findItem(R.id.context_menu_uncut).setVisible(false);
			menu.findItem(R.id.context_menu_past).setVisible(false);
			menu.findItem(R.id.context_menu_rename).setVisible(false);
			menu.findItem(R.id.context_menu_file_info).setVisible(false);
		}
		else
		if (CONTEXT_MENU_REMOTE.equals(contextMenuInfo))
		{
			if (!m_connected)
				return;

			menu.findItem(R.id.context_menu_push).setVisible(false);

			// A remote file cannot host a new directory or be a cd target.
			if (!m_receivedMessage.getUIHandler().isDir((int) id))
			{
				menu.findItem(R.id.context_menu_mkdir).setVisible(false);
				menu.findItem(R.id.context_menu_cd).setVisible(false);
			}

			// Cut ids can outlive their nodes once the tree is rebuilt, so a stale id is dropped
			// and the tree is refreshed.
			if (m_remoteCutID != 0 && !m_manager.isInTree(m_remoteCutID))
			{
				m_remoteCutID = 0;
				m_manager.refresh();
			}

			// The cut node itself offers Uncut in place of Cut, Rename, Remove and Cd; every other
			// node hides Uncut.
			if (m_remoteCutID == id)
			{
				menu.findItem(R.id.context_menu_cut).setVisible(false);
				menu.findItem(R.id.context_menu_rename).setVisible(false);
				menu.findItem(R.id.context_menu_rm).setVisible(false);
				menu.findItem(R.id.context_menu_cd).setVisible(false);
			}
			else
			{
				menu.findItem(R.id.context_menu_uncut).setVisible(false);
			}

			// Paste appears only on a directory while something is cut, and not on the cut node's
			// current parent (where the move would do nothing) or on the cut node itself.
			if (m_remoteCutID != 0 && m_receivedMessage.getUIHandler().isDir((int)id))
			{
				if (m_remoteCutID != 0 && m_manager.getParent(m_remoteCutID) == id)
				{
					menu.findItem(R.id.context_menu_past).setVisible(false);
				}
				else
				if (m_remoteCutID == id)
				{
					menu.findItem(R.id.context_menu_past).setVisible(false);
				}
			}
			else
			{
				menu.findItem(R.id.context_menu_past).setVisible(false);
			}

			// Nodes at level 1 cannot be renamed, removed, entered or cut.
			if (m_manager.getLevel((int) id) == 1)
			{
				menu.findItem(R.id.context_menu_rename).setVisible(false);
				menu.findItem(R.id.context_menu_rm).setVisible(false);
				menu.findItem(R.id.context_menu_cd).setVisible(false);
				menu.findItem(R.id.context_menu_cut).setVisible(false);
				menu.findItem(R.id.context_menu_uncut).setVisible(false);
			}
		}
		else
		{
			menu.findItem(R.id.context_menu_pull).setVisible(false);
			menu.findItem(R.id.context_menu_cd).setVisible(false);

			// A local file cannot receive mkdir.
			if (m_localFileSystem.getLocalFile((int) id).isFile())
			{
				menu.findItem(R.id.context_menu_mkdir).setVisible(false);
			}

			// Items that change the node are hidden when its parent is not a writable directory.
			if (!m_localFileSystem.parentIsWritableDir((int)id))
			{
				menu.findItem(R.id.context_menu_mkdir).setVisible(false);
				menu.findItem(R.id.context_menu_rename).setVisible(false);
				menu.findItem(R.id.context_menu_rm).setVisible(false);
				menu.findItem(R.id.context_menu_cut).setVisible(false);
			}

			if (m_localCutID != 0 && !m_localManager.isInTree(m_localCutID))
			{
				m_localCutID = 0;
				m_localManager.refresh();
			}

			if (m_localCutID == id)
			{
				menu.findItem(R.id.context_menu_cut).setVisible(false);
				menu.findItem(R.id.context_menu_rename).setVisible(false);
				menu.findItem(R.id.context_menu_rm).setVisible(false);
			}
			else
			{
				menu.findItem(R.id.context_menu_uncut).setVisible(false);
			}

			// Local paste has the same rules as remote paste, plus allow2PasteInLocalSystem, which
			// limits moves to a single top-level mount.
			if (m_localCutID != 0 && !m_localFileSystem.getLocalFile((int) id).isFile())
			{
				if (m_localCutID != 0 &&  m_localManager.getParent(m_localCutID) == id)
				{
					menu.findItem(R.id.context_menu_past).setVisible(false);
				}
				else
				if (m_localCutID == id)
				{
					menu.findItem(R.id.context_menu_past).setVisible(false);
				}
				else
				if (!allow2PasteInLocalSystem(m_localCutID, (int) id)) {
					menu.findItem(R.id.context_menu_past).setVisible(false);
				}
			}
			else
			{
				menu.findItem(R.id.context_menu_past).setVisible(false);
			}

			if (m_localManager.getLevel((int) id) == 1)
			{
				menu.findItem(R.id.context_menu_rename).setVisible(false);
				menu.findItem(R.id.context_menu_rm).setVisible(false);
				menu.findItem(R.id.context_menu_cut).setVisible(false);
				menu.findItem(R.id.context_menu_uncut).setVisible(false);
			}

			// Push needs a live connection.
			if (!m_connected)
				menu.findItem(R.id.context_menu_push).setVisible(false);
		}

		super.onCreateContextMenu(menu, v, info);
	 }

	 @Override
	 public boolean onContextItemSelected( MenuItem item )
	 {
		 ECommand command = ECommand.unknown;
		 String arguments = null;
		 String message = null;
		 String sentMessage = null;
		 String fullPath = null;
		 String fileName = null;
		 AdapterView.AdapterContextMenuInfo aInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		 // The target view is the row, so the tree's tag is read from its parent.
		 View pv = (View)aInfo.targetView.getParent();
		 long id = aInfo.id;

		 if (id == 0)
			return true;

		 Integer contextMenuInfo = (Integer)pv.getTag(R.id.context_menu_file_info);
		 if (CONTEXT_MENU_REMOTE.equals(contextMenuInfo))
		 {
			 // The node may have been removed between opening the menu and choosing an item.
			 if (!m_manager.isInTree((int)id))
			 	return true;
			 fullPath = m_receivedMessage.getUIHandler().getRemoteFullPath((int) id);
			 fileName = m_receivedMessage.getUIHandler().getRemoteFileName((int) id);
			 m_isDir = m_receivedMessage.getUIHandler().isDir((int) id);
		 }
		 else {
			 if (!m_localManager.isInTree((int)id))
				 return true;
			 fullPath = m_localFileSystem.getLocalFile((int) id).getAbsolutePath();
			 fileName = m_localFileSystem.getLocalFile((int) id).getName();
			 m_isDir =  m_localFileSystem.getLocalFile((int) id).isDirectory();
		 }

		  switch (item.getItemId()) {
			    case R.id.context_menu_push:
			    	command = ECommand.put;
			    	if (m_isDir)
			    		command = ECommand.mput;
			    	// A file push, e.g. with fullPath /sd/a.txt, builds arguments /sd/a.txt +
			    	// CMDDELIMITER + remoteDir + separator + a.txt. A directory push builds -r +
			    	// CMDDELIMITER + /sd/dir + CMDDELIMITER + remoteDir, and
			    	// prepare2ExecuteCommand later splits off the last part.
			    	if (m_remoteSelectedDirID != 0 && m_remoteSelectedDir != null && m_remoteSelectedDir.length() != 0)
			    	{
			    		m_receivedMessage.getUIHandler().setCurHomeID(m_remoteSelectedDirID);
			    		message = "Upload " + fullPath + " to ";
				    	arguments = fullPath + CMDDELIMITER;
				    	message += m_remoteSelectedDir + "?";
				    	if (m_isDir) {
				    		arguments += m_remoteSelectedDir;
				    		arguments = "-r" + CMDDELIMITER + arguments;
				    	}
				    	else
				    		arguments += m_remoteSelectedDir + UIHandler.remotePathSeparator + fileName;
				    	sentMessage = "Sending 'put' command to upload " + fileName;
			    	}
			    	else
			    	{
		    			showMessage(getString(R.string.msg_select_remote_folder), Toast.LENGTH_SHORT);
			    		return true;
			    	}
		    		break;
			    case R.id.context_menu_pull:
			    	command = ECommand.get;
			    	if (m_isDir)
			    		command = ECommand.mget;
			    	// Pull mirrors push with the local destination folder and File.separator, and
			    	// is refused when no local folder is selected.
			    	if (m_localSelectedDirID != 0 && m_localSelectedDir != null && m_localSelectedDir.length() != 0)
			    	{
			    		message = "Download " + fullPath + " to ";
				    	arguments = fullPath + CMDDELIMITER;
				    	message += m_localSelectedDir + "?";
				    	if (m_isDir) {
				    		arguments += m_localSelectedDir;
				    		arguments = "-r" + CMDDELIMITER + arguments;
				    	}
				    	else
				    		arguments += m_localSelectedDir + File.separator + fileName;
				    	sentMessage = "Sending 'get' command to download " + fileName;
			    	}
			    	else	
			    	{
		    			showMessage(getString(R.string.msg_select_local_folder), Toast.LENGTH_SHORT);
			    		return true;
			    	}
		    		break;
			    case R.id.context_menu_rm:
			    	message = "Are you sure want to delete " + fullPath;
			    	command = ECommand.rm;
			    	// Local remove passes the node id rather than the path, and leaves sentMessage
			    	// null so executeCommand hands it to LocalFileSystem.
			    	if (m_isDir) {
			    		command = ECommand.rmdir;
					}
			    	if (CONTEXT_MENU_REMOTE.equals(contextMenuInfo)) {
			    		m_receivedMessage.getUIHandler().setCurHomeID(m_manager.getParent((int) id));
			    		message += " from remote file system?";
				    	sentMessage = "Sending 'rm' command to remove " + fullPath;
				    	arguments = fullPath;
			    	}
			    	else {
			    		m_localFileSystem.setCurHomeID(m_localManager.getParent((int) id));
			    		message += " from local file system?";
				    	arguments = "" + id;
			    	}
			    	break;
			    case R.id.context_menu_rename:
			    	// GLUE stays in the message and arguments until getUserInput replaces it. E.g.
			    	// /sd/a.txt renamed to b.txt becomes /sd/a.txt + CMDDELIMITER + /sd/b.txt.
			    	message = "Rename " + fullPath + " to @!@?";
			    	command = ECommand.ren;
			    	arguments = fullPath + CMDDELIMITER + GLUE;
				    if (CONTEXT_MENU_REMOTE.equals(contextMenuInfo))
				    {
				    	sentMessage = "Sending 'mv' command to rename " + arguments + " to @!@";
			    		m_receivedMessage.getUIHandler().setCurHomeID(m_remoteSelectedDirID);
				    	// After a directory rename the selected remote folder is moved to its
				    	// parent, so it does not keep the old name.
				    	if (m_isDir) {
				    		int parent = m_manager.getParent((int) id);
				    		m_receivedMessage.getUIHandler().setCurHomeID(parent);
				    		setRemoteSelectedDir(m_receivedMessage.getUIHandler().getRemoteFullPath(parent), parent);
				    	}
				    }
				    else {
				    	if (m_isDir) {
				    		int parent = m_localManager.getParent((int) id);
				    		File parentFile = m_localFileSystem.getLocalFile(parent);
				    		// Falls back to the File's own parent when the parent node has no file
				    		// behind it.
				    		if (parentFile == null) {
								parentFile = m_localFileSystem.getLocalFile((int) id).getParentFile();
							}
				    		m_localFileSystem.setCurHomeID(parent);
				           	setLocalSelectedDir(parentFile.getPath(), parent);
				    	}
				    }
				    getUserInput(command, arguments, message, sentMessage, getString(R.string.rename_title), getString(R.string.msg_rename));
			    	return true;
			    case R.id.context_menu_cd:
			    	command = ECommand.cd;
	    			// The node becomes the current home before the cd is confirmed.
	    			m_receivedMessage.getUIHandler().setCurHomeID((int)id);
	    			message = "Change remote directory to " + fullPath + "?";
	    	    	sentMessage = "Sending 'cd' command to change directory to " + fullPath;
	    	    	arguments = fullPath;
			    	break;
			    case R.id.context_menu_file_info:
			    	if (CONTEXT_MENU_REMOTE.equals(contextMenuInfo))
			    		showFileDetails(m_receivedMessage.getUIHandler().getRemoteFileInfo((int) id), null);
			    	else
			    		showFileDetails(null, m_localFileSystem.getLocalFile((int) id));
			    	return true;
			    case R.id.context_menu_cut:
			    	// Cut only records the id and refreshes the tree; nothing moves until Paste.
			    	if (CONTEXT_MENU_REMOTE.equals(contextMenuInfo)) {
			    		m_remoteCutID = (int) id;
				    	m_manager.refresh();
			    	}
			    	else {
			    		m_localCutID = (int) id;
				    	m_localManager.refresh();
			    	}
		    		return true;
			    case R.id.context_menu_uncut:
			    	if (CONTEXT_MENU_REMOTE.equals(contextMenuInfo)) {
			    		m_remoteCutID = 0;
				    	m_manager.refresh();
			    	}
			    	else {
			    		m_localCutID = 0;
				    	m_localManager.refresh();
			    	}
		    		return true;
			    case R.id.context_menu_mkdir:
			    	message = "Create a new directory " + GLUE + " under " + fullPath + " folder?";
			    	command = ECommand.mkdir;
			    	arguments = fullPath;
			    	// For a local mkdir a null sentMessage is what makes executeCommand hand the
			    	// command to LocalFileSystem, and getUserInput pick File.separator.
			    	if (CONTEXT_MENU_REMOTE.equals(contextMenuInfo)) {
			    		arguments += UIHandler.remotePathSeparator + GLUE;
			    		m_receivedMessage.getUIHandler().setCurHomeID((int) id);
					 	sentMessage = "Sending 'mkdir' command to create a new directory: " + GLUE + " in remote file system?";
			    	}
			    	else
			    	{
			    		arguments += File.separator + GLUE;
			    		m_localFileSystem.setCurHomeID((int) id);
					 	sentMessage = null;
			    	}
				    getUserInput(command, arguments, message, sentMessage, getString(R.string.mkdir_title), getString(R.string.msg_mkdir));
			    	return true;
			    case R.id.context_menu_past:
			    	command = ECommand.mv;
			    	if (CONTEXT_MENU_REMOTE.equals(contextMenuInfo)) {
			    		// The cut node is checked again, because it may have been removed since
			    		// the menu was built.
			    		if (!m_manager.isInTree(m_remoteCutID)) {
							m_remoteCutID = 0;
			    			m_manager.refresh();
				    		return true;
			    		}
			    		fullPath = m_receivedMessage.getUIHandler().getRemoteFullPath(m_remoteCutID);
			    		fileName = m_receivedMessage.getUIHandler().getRemoteFileName(m_remoteCutID);
			    		arguments = m_receivedMessage.getUIHandler().getRemoteFullPath((int) id) + UIHandler.remotePathSeparator + fileName;
			    	}
			    	else
			    	{
			    		if (!m_localManager.isInTree(m_localCutID)) {
							m_localCutID = 0;
			    			m_localManager.refresh();
				    		return true;
			    		}
			    		fullPath = m_localFileSystem.getLocalFile(m_localCutID).getAbsolutePath();
			    		fileName = m_localFileSystem.getLocalFile(m_localCutID).getName();
			    		arguments = m_localFileSystem.getLocalFile((int) id).getAbsolutePath() + File.separator + fileName;
			    	}
			    	// The final arguments are the source path, CMDDELIMITER, then the destination
			    	// folder joined to the source name; e.g. cut /sd/x/a pasted on /sd/y gives
			    	// /sd/x/a + CMDDELIMITER + /sd/y/a.
			    	message = "move " + fullPath + " to " + arguments + "?";
		    		arguments = fullPath + CMDDELIMITER + arguments;
			    	if (CONTEXT_MENU_REMOTE.equals(contextMenuInfo)) {
				    	sentMessage = "Sending 'mv' command to move " + message;
			    		m_receivedMessage.getUIHandler().setCurHomeID((int)id);
			    	}
			    	else
			    		m_localFileSystem.setCurHomeID((int)id);
			    	break;
			    default:
			        return super.onContextItemSelected(item);
		 }
		 // Actions that reach here act only after the user confirms; Cut, Uncut, file info, rename
		 // and mkdir returned earlier.
		 ShowConfirmDialog(message, sentMessage, command, arguments);
		 return true;
	 }

	public SFTPMessage getSFTPMessage() {
		return m_receivedMessage;
	}

	public LocalFileSystem getLocalFileSystem() {
		return m_localFileSystem;
	}

	public TreeViewList getRemoteTreeViewList() {
		return m_remoteTreeView;
	}
	public TreeViewList getLocalTreeViewList() {
		return m_localTreeView;
	}
	public void setRemoteSelectedDir(String dir, int id)
	{
		m_remoteSelectedDir = dir;
		m_remoteSelectedDirID = id;
	}
	public void setLocalSelectedDir(String dir, int id)
	{
		m_localSelectedDir = dir;
		m_localSelectedDirID = id;
	}
	public void setConnectionState(boolean state)
	{
		m_connected = state;
	}
	public boolean getConnectionState()
	{
		return m_connected;
	}
	public int getLocalHomeDir()
	{
		return m_localSelectedDirID;
	}
	public int getRemoteCutID()
	{
		return m_remoteCutID;
	}
	public int getLocalCutID()
	{
		return m_localCutID;
	}
	public void setRemoteCutID(int cutID)
	{
		m_remoteCutID = cutID;
	}
	public void setLocalCutID(int cutID)
	{
		m_localCutID = cutID;
	}
	
	/**
	 * Starts a new thread for each command, so the SFTPSend call runs off the caller's thread.
	 */
	public void sendThreadRequest(final ECommand cmd, final String arguments) {
 		Runnable r = new Runnable() {
	        public void run() {
	        	try {
	        		sendSFTPCommand(cmd, arguments);
	        	}
	        	catch (Exception ex) {
	        	}
	        }
	    };
	    final Thread networkThread = new Thread(r, "");
	    networkThread.start();
	}

	private void initGUI(Bundle savedInstanceState)
	{
		// Restores from the bundle on recreation; otherwise reads the settings file.
		if (savedInstanceState != null) {
			m_ssh_user = savedInstanceState.getString(getString(R.string.target_user));
			m_ssh_ip = savedInstanceState.getString(getString(R.string.target_ip));
			m_ssh_port = savedInstanceState.getInt(getString(R.string.target_port));
		}
		else{
			String[] userSettings = new String[3];
			userSettings[0] = EmptyStr;
			userSettings[1] = EmptyStr;
			userSettings[2] = EmptyStr;
			// The array starts as empty strings, so a missing or unreadable file leaves
			// parseInt("") to throw and the port falls back to 22.
			userSettings(true, userSettings);
			try {
				m_ssh_user = userSettings[0];
				m_ssh_ip = userSettings[1];
				m_ssh_port = Integer.parseInt(userSettings[2]);
			}
			catch (Exception ex) {
				m_ssh_port = SSH_DEFAULT_PORT;
			}
		}

		// The remote pane gets half of the screen height minus 40 px, e.g. 1920 gives (1920 − 40)
		// / 2 = 940 px.
		int deviceH = this.getResources().getDisplayMetrics().heightPixels;
		deviceH -= 40;

		SplitView mSplitView = findViewById(R.id.split_view);

        LinearLayout llRemote = mSplitView.findViewById(R.id.primary);
        HorizontalScrollView scrollViewR = llRemote.findViewById(R.id.remotescrollview);
		m_remoteTreeView = scrollViewR.findViewById(R.id.remoteTreeView);
		LinearLayout.LayoutParams layoutParam = (LinearLayout.LayoutParams)llRemote.getLayoutParams();
		layoutParam.height = (deviceH/2);
		llRemote.setLayoutParams(layoutParam);

		LinearLayout llLocal = mSplitView.findViewById(R.id.secondary);
		HorizontalScrollView scrollViewL = llLocal.findViewById(R.id.localscrollview);
        m_localTreeView = scrollViewL.findViewById(R.id.localTreeView);

        m_manager = new InMemoryTreeStateManager<Integer>();
        m_simpleAdapter = new FileNodeAdpter(this, m_manager, MAXLEVEL);
        m_remoteTreeView.setAdapter(m_simpleAdapter);
        m_remoteTreeView.setCollapsible(true);
        m_simpleAdapter.setIndicatorGravity(Gravity.CENTER_VERTICAL	| Gravity.RIGHT);

        m_treeBuilder = new TreeBuilder<Integer>(m_manager);
        // SFTPMessage must exist before loadLocalFileSystem, because showMessage writes to the
        // status line through it.
        m_receivedMessage = new SFTPMessage(llRemote.findViewById(R.id.status), m_manager, m_treeBuilder, this);

        m_localManager = new InMemoryTreeStateManager<Integer>();
        m_localSimpleAdapter = new LocalFileNodeAdapter(this, m_localManager, MAXLEVEL);
        m_localTreeView.setAdapter(m_localSimpleAdapter);
        m_localTreeView.setCollapsible(true);
        m_localSimpleAdapter.setIndicatorGravity(Gravity.CENTER_VERTICAL	| Gravity.RIGHT);

        m_localTreeBuilder = new TreeBuilder<Integer>(m_localManager);
        // Local status messages go to the same status view in the remote pane.
        m_localFileSystem = new LocalFileSystem(this, llRemote.findViewById(R.id.status), m_localTreeBuilder, m_localManager);
        
        // Registered before any SFTPInit, so the handler is in place before startSFTP begins
        // pumping messages.
        MobileSFTPAPIs.SFTPSetDataHandler(m_receivedMessage);
        m_remoteTreeView.setTag(R.id.context_menu_file_info, CONTEXT_MENU_REMOTE);
        m_localTreeView.setTag(R.id.context_menu_file_info, CONTEXT_MENU_LOCAL);

		loadLocalFileSystem();
    }

	/**
	 * Requires a non-blank host and user. Every successful call clears the remote tree and starts
	 * a new pump thread.
	 */
	private void startSFTP() {
		// Both checks compare trimmed values, so a host or user made only of spaces is rejected.
		if (m_ssh_ip == null || m_ssh_ip.trim().length() == 0) {
			Toast.makeText(this, getString(R.string.need_ip), Toast.LENGTH_LONG).show();
		}
		else
		if (m_ssh_user == null || m_ssh_user.trim().length() == 0) {
			Toast.makeText(this, getString(R.string.need_user), Toast.LENGTH_LONG).show();
		}
		else {
			MobileSFTPAPIs.SFTPInit(m_ssh_ip, m_ssh_user, m_ssh_port);
	    	// The remote tree is cleared before the pump thread starts, so the new session does
	    	// not mix with the old listing.
	    	m_receivedMessage.getUIHandler().cleanup();
			startPumpingSFTPMessages();
		}
	}
	private void sendSFTPCommand(ECommand cmd, String arguments)
	{
		MobileSFTPAPIs.SFTPSend(cmd.getValue(), arguments);
	}
	private void startPumpingSFTPMessages()
	{
		Runnable r = new Runnable() {
	        public void run() {
	        	try {
	        		MobileSFTPAPIs.SFTPPumpMessage();
	        	}
	        	catch (Exception ex) {
	        	}
	        }
	     };
	     // Runs SFTPPumpMessage on its own named thread; any exception it throws is caught and
	     // dropped.
	     final Thread pumpThread = new Thread(r, PUMP);
	     pumpThread.start();
	}
	private void ShowSSHSettingDialog(String title, int type) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setBackgroundColor(Color.BLACK);
		builder.setTitle(title);
		final TextView about = new TextView(this);
		final TextView labelUSER = new TextView(this);
		final EditText input = new EditText(this);
		final TextView labelIP = new TextView(this);
		final CComboBox hosts = new CComboBox(this);
	
		final TextView labelPort = new TextView(this);
		final EditText inputPort = new EditText(this);

	    // Type 1 fills the dialog with the about HTML only; any other type builds the editable
	    // connection form.
	    if (type == 1) {
	    	linearLayout.addView(about);
	    	about.setTextColor(Color.WHITE);
	    	about.setText(Html.fromHtml(getString(R.string.about_details)));
	    }
	    else {
			input.setBackgroundColor(Color.WHITE);
			hosts.setBackgroundColor(Color.WHITE);
			inputPort.setBackgroundColor(Color.WHITE);

			input.setTextColor(Color.BLACK);
			hosts.setTextColor(Color.BLACK);
			inputPort.setTextColor(Color.BLACK);

			labelUSER.setTextColor(Color.WHITE);
			labelUSER.setPadding(5,5,5,5);
			labelIP.setTextColor(Color.WHITE);
			labelIP.setPadding(5,5,5,5);

			labelPort.setTextColor(Color.WHITE);
			labelPort.setPadding(5,5,5,5);

		    inputPort.setInputType(InputType.TYPE_CLASS_NUMBER);
		    labelUSER.setText(getString(R.string.user_name));
		    labelIP.setText(getString(R.string.target_ip));
		    labelPort.setText(getString(R.string.target_port));

			linearLayout.addView(labelUSER);
			linearLayout.addView(input);
			linearLayout.addView(labelIP);
			linearLayout.addView(hosts);

			linearLayout.addView(labelPort);
			linearLayout.addView(inputPort);

			if (m_ssh_user != null)
				input.setText(m_ssh_user);
			else
				input.setText(EmptyStr);
			if (m_ssh_ip != null)
				hosts.setText(m_ssh_ip);
			else
				hosts.setText(EmptyStr);
			// The suggestions come from the hosts file, with the current host first.
			hosts.setSuggestionSource(hostNames(true, null));
			if (m_ssh_port == 0)
				m_ssh_port = SSH_DEFAULT_PORT;
			inputPort.setText(m_ssh_port+"");
	    }
		builder.setView(linearLayout);

		builder.setPositiveButton(getString(R.string.ok),
			new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			    	// Only the settings form saves; OK on the about dialog just closes it.
			    	if (type == 0) {
			    		m_ssh_user = input.getText().toString().trim();
			    		m_ssh_ip = hosts.getText().toString().trim();
			        	try {
			        		// Non-numeric or empty input falls back to port 22.
			        		m_ssh_port = Integer.parseInt(inputPort.getText().toString());
			        	}
			        	catch(Exception ex) {
			        		m_ssh_port = SSH_DEFAULT_PORT;
			        	}
			    		String[] userSettings = new String[3];
			    		userSettings[0] = m_ssh_user;
			    		userSettings[1] = m_ssh_ip;
			    		userSettings[2] = ""+m_ssh_port;
			    		userSettings(false, userSettings);
			    		// The combo's items are written back, so hosts removed with the neutral
			    		// button are dropped from the file only when OK is pressed.
			    		hostNames(false, hosts.getItems());
			    	}
			    }
			});	

		if (type == 0) {
			builder.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int whichButton) {}
				});	
			// The empty listener is replaced after show(), because a listener set on the Button
			// itself does not close the dialog, so the form stays open during removal.
			builder.setNeutralButton(getString(R.string.remove_ip),
				new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {}
				});	
		}

		final AlertDialog dialog = builder.create();		
		dialog.show();
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
              ShowRemoveConfirmDialog(hosts, getString(R.string.confirm_remove));
          }
		});
		// Makes the links in the about HTML clickable.
		about.setMovementMethod(LinkMovementMethod.getInstance());
	}
	private void ShowConfirmDialog(String message, final String sentMessage, final ECommand command, final String arguments) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.confirm_title));
		builder.setMessage(message);
		builder.setNegativeButton(getString(R.string.cancel),
			new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {}
			});	
		builder.setPositiveButton(getString(R.string.ok),
			new DialogInterface.OnClickListener() {
			    // Only a positive answer runs the command; cancel does nothing.
			    public void onClick(DialogInterface dialog, int whichButton) {
				     executeCommand(sentMessage, command, arguments);
			    }
			});	

		builder.show();
	}

	/**
	 * A non-null sentMessage marks a remote command, sent on a network thread; a null one marks a
	 * local command for LocalFileSystem.
	 */
	public void executeCommand(String sentMessage, final ECommand command, String arguments) {
			if (command == ECommand.quit || command == ECommand.exit || command == ECommand.close)
	    		m_receivedMessage.getUIHandler().cleanup();
			if (sentMessage != null)
			{
				showMessage(sentMessage, Toast.LENGTH_SHORT);
				// prepare2ExecuteCommand is evaluated first, so for mget or mput its cd or lcd is
				// sent on the calling thread before the transfer thread starts.
				sendThreadRequest(command, prepare2ExecuteCommand(command, arguments));
			}
			else
			{
				arguments = prepare2ExecuteCommand(command, arguments);
    			m_localFileSystem.performThreadRequest(command, arguments);
			}
	}
	private String prepare2ExecuteCommand(final ECommand command, String arguments) {
			if (command == ECommand.mget || command == ECommand.mput)
			{
				// Needs at least one CMDDELIMITER, as onContextItemSelected always adds. E.g. -r +
				// D + /sd/dir + D + /remote gives cdPath -r + D + /sd/dir and templine /remote,
				// where D is CMDDELIMITER.
				String cdPath = arguments.substring(0, arguments.lastIndexOf(CMDDELIMITER));
				String templine = arguments.substring(arguments.lastIndexOf(CMDDELIMITER));
				templine = templine.replace(CMDDELIMITER, "");
				arguments = cdPath;
				ECommand CD = ECommand.cd;
				if (command == ECommand.mget)
				{
					CD = ECommand.lcd;
				}
				else
					templine += (CMDDELIMITER + SILENT);
				// mget changes the local directory and mput the remote one; the remote cd carries
				// SILENT as an extra argument.
				sendSFTPCommand(CD, templine);
			}
			else
			if (command == ECommand.quit || command == ECommand.close)
			{
				// Starts the exit fallback timer for quit and close; exit itself does not start
				// it.
				finalCheckOnExit();
				showAd(true);
			}
			return arguments;
	}

	private void getUserInput(final ECommand command, final String arguments, final String template, final String sentMessage, final String title, final String hint)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(title);
		alert.setMessage(hint);

		// Set an EditText view to get user input 
		final EditText input = new EditText(this);
		alert.setView(input);

		alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		  Editable value = input.getText();
		  // Empty or blank input shows a message and closes without asking for confirmation.
		  if (value == null || value.toString().trim().length() == 0)
			{
 			showMessage(getString(R.string.msg_empty_input), Toast.LENGTH_SHORT);
			}
		  else
		  {
			  String tempInput = value.toString().trim();
			  if (command == ECommand.ren) {
				  // The separator follows the same rule as executeCommand: a null sentMessage
				  // means local. Cutting fullPath at its last separator keeps the folder, so a
				  // rename never moves the item.
				  String seperator = (sentMessage == null) ? File.separator : UIHandler.remotePathSeparator;
			  	  String PathwithoutFile = arguments.substring(0, arguments.lastIndexOf(seperator));
				  tempInput = PathwithoutFile + seperator + tempInput;
			  }
	  		  // The same typed value replaces GLUE in the message, the status text and the
	  		  // arguments.
	  		  ShowConfirmDialog(template.replace(GLUE, tempInput),
				sentMessage == null ? null : sentMessage.replace(GLUE, tempInput), 
				command, arguments.replace(GLUE, tempInput));	
		  }
		}
		});

		alert.setNegativeButton(getString(R.string.cancel),
			new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {}
			});	

		alert.show();  
	 }

	/**
	 * With read true, fills settings in place and leaves the entries unchanged when the file is
	 * missing or malformed; otherwise writes all three values.
	 */
	private void userSettings(boolean read, String[] settings)
	{
		try {
			if (!read)
			{
				if (settings != null && settings.length == 3)
				{
					getBaseContext().deleteFile(USERSETTINGS);
					FileOutputStream Out = getBaseContext().openFileOutput(USERSETTINGS, Context.MODE_PRIVATE);
					// Each field, the port included, is followed by GLUE, e.g. user, GLUE, host,
					// GLUE, 22, GLUE.
					Out.write(settings[0].trim().concat(GLUE).concat(settings[1].trim())
												.concat(GLUE).concat(settings[2].trim())
												.concat(GLUE).getBytes("UTF-8"));
					Out.close();
				}
			}
			else {
				  // One read of at most 512 bytes; the zero bytes left in the buffer fall after
				  // the final GLUE, so split puts them in a fourth element that is ignored.
				  byte[] buffer = new byte[512];
				  FileInputStream input = getBaseContext().openFileInput(USERSETTINGS);
				  if (input == null)
					  return;
				  input.read(buffer);
				  input.close();
				  String line = new String(buffer, "UTF-8");
				  if (!line.contains(GLUE)) {
					  return;
				  }
				  // GLUE has no regex metacharacters, so split treats it literally.
				  String[] argsDefaults = line.split(GLUE);
				  if (argsDefaults.length >= 3) {
					  settings[0] = argsDefaults[0];
					  settings[1] = argsDefaults[1];
					  settings[2] = argsDefaults[2];
				  }
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Shows the message both in the status line and as a toast.
	 */
	private void showMessage(String msg, int duration)
	{
 			getSFTPMessage().notificationHandler(ECommand.cmd_update.getValue(), msg);
 			Toast.makeText(MainActivity.this, msg, duration).show();
	}
	public void loadLocalFileSystem()
	{
		// Clears the local tree before listing the mounts again.
		m_localFileSystem.cleanup();
		List<File> mounts = new ArrayList<File>();
		showMessage(getString(R.string.msg_loading_local_file_system), Toast.LENGTH_SHORT);
		if (!checkExternalMediaWritable())
			showMessage(getString(R.string.msg_external_not_writable), Toast.LENGTH_LONG);
		// Each mount is tried on its own, so a failure to find one does not stop the others.
		try {
			mounts.add(Environment.getExternalStorageDirectory());
		}
		catch(Exception ex) {
		}

		try {
			File sdCard = ExternalStorage.getAllStorageLocations().get("externalSdCard");
			if (sdCard != null)
				mounts.add(sdCard);
		}
		catch(Exception ex) {
		}
		try {
			mounts.add(Environment.getRootDirectory());
		}
		catch(Exception ex) {
		}

		// Open the first mount, then list the remaining ones
		m_localFileSystem.changeDir(mounts.get(0).getName(), mounts.get(0));
		for(int i = 1; i < mounts.size(); i++)
			m_localFileSystem.listDir(1, mounts.get(i), true);
        // Shows the ready status once the local tree is listed.
        getSFTPMessage().notificationHandler(ECommand.cmd_update.getValue(), getString(R.string.msg_ready));
	}
	private boolean checkExternalMediaWritable() {
		String state = Environment.getExternalStorageState();
		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;
	
		// Only MEDIA_MOUNTED returns true; read-only and every other state return false.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
		    // We can read and write the media
		    mExternalStorageAvailable = mExternalStorageWriteable = true;
		}
		else
		if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		    // We can only read the media
		    mExternalStorageAvailable = true;
		    mExternalStorageWriteable = false;
		}
	
		return (mExternalStorageAvailable && mExternalStorageWriteable);
	}
	private void showFileDetails(String fileDetails, File file) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.file_details));
		if (fileDetails != null)
			builder.setMessage(fileDetails);
		else
		if (file != null) {
			fileDetails = "";
			fileDetails += "Name: " + file.getName() + "\n";
			fileDetails += "Writable: " + (file.canWrite() ? "Yes" : "No") + "\n";
			fileDetails += "Readable: " + (file.canRead() ? "Yes" : "No") + "\n";
			fileDetails += "Executable: " + (file.canExecute() ? "Yes" : "No") + "\n";
			fileDetails += "Directory: " + (file.isDirectory() ? "Yes" : "No") + "\n";
			// Size divides by 1000, not 1024, e.g. 2048 bytes shows as 2.048 KB.
			fileDetails += "Size: " + (float)file.length()/1000.0 + " KB" + "\n";
			fileDetails += "Las Mod: " + DateFormat.format("MM/dd/yyyy hh:mm::ss", new Date(file.lastModified())).toString() + "\n";
			fileDetails += "Full Path: " + file.getPath();
			builder.setMessage(fileDetails);
		}
		builder.setNegativeButton(getString(R.string.ok),
			new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {}
			});
		builder.show();  
	}
	private String getMimeType(String path)
	{
		// A path without a dot is treated as text/plain.
		if (path.lastIndexOf('.') < 0)
			return PLAINTEXT;
		// Only the part from the last dot is passed on, e.g. /a.b/c gives .b/c, which has no
		// extension, so the result is text/plain.
		String ext = MimeTypeMap.getFileExtensionFromUrl(path.substring(path.lastIndexOf('.')));
		String mim = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		if (mim == null || mim.length() == 0)
			mim = PLAINTEXT;
		return mim;
	}
	/**
	 * Climbs from the parent of each node until the level is 1 or lower, then compares the two
	 * ancestors, so Paste is offered only inside one mount.
	 */
	private boolean allow2PasteInLocalSystem(int cutID, int pastSlotID)
	{
		if (cutID == 0)
			return false;
			
		int parentCutRoot = m_localManager.getParent(cutID);
		while (m_localManager.getLevel(parentCutRoot) > 1)
			parentCutRoot = m_localManager.getParent(parentCutRoot);

		int pastParent = m_localManager.getParent(pastSlotID);
		while (m_localManager.getLevel(pastParent) > 1)
			pastParent = m_localManager.getParent(pastParent);

		return (parentCutRoot == pastParent);
	}

	private void finalCheckOnExit() {
		if (!m_connected)
			return;
		// Checks every 500 ms for 5 s; it stops once the connection drops, and sends exit if the
		// connection is still up at the end.
		new CountDownTimer(5 * 1000L, 500L)	{
			public void onTick(long millisUntilFinished) {
				if (!m_connected) {
					this.cancel();
				}
			}
			public void onFinish() {
				if (m_connected) {
					sendThreadRequest(ECommand.exit, EmptyStr);
				}
			}
		}.start();
	}

	/**
	 * With read true, returns the current host followed by the saved hosts other than it.
	 * Otherwise, given a non-empty array, rewrites the file with the current host first and then
	 * the other non-blank entries.
	 */
	private ArrayList<String> hostNames(boolean read, String[] ips) {
		ArrayList<String> hostnames = new ArrayList<String>();
		try {
			String filesDir = getFilesDir().getAbsolutePath();
			if (!filesDir.endsWith("/"))
				filesDir += "/";
			if (!read) {
				if (ips != null && ips.length != 0) {
					getBaseContext().deleteFile(USERSETTINGS2);
					FileWriter out = new FileWriter(filesDir+USERSETTINGS2);
					if (m_ssh_ip != null && m_ssh_ip.length() > 0)
						out.write(m_ssh_ip+"\n");
					for (int i = 0; i < ips.length; i++) {
						if (ips[i] == null || ips[i].trim().length() == 0)
							continue;
						// Entries equal to the current host are skipped, because that host was
						// already written first.
						if (m_ssh_ip != null && !ips[i].contentEquals(m_ssh_ip))
							out.write(ips[i]+"\n");
					}
					out.close();
				}
			}
			else {
				try {
					String line;
					if (m_ssh_ip != null && m_ssh_ip.length() > 0)
						hostnames.add(m_ssh_ip);
					// A missing hosts file leaves the list holding only the current host.
					BufferedReader in = new BufferedReader(new FileReader(filesDir+USERSETTINGS2));
					while ((line = in.readLine()) != null) {
						if (!line.contentEquals(m_ssh_ip))
							hostnames.add(line);
					}
					in.close();
				} catch (FileNotFoundException e) {
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return hostnames;
	}
	private void ShowRemoveConfirmDialog(final CComboBox cBox, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.confirm_title));
		builder.setMessage(message);
		builder.setNegativeButton(getString(R.string.cancel),
			new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {}
			});	
		builder.setPositiveButton(getString(R.string.ok),
			new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
					// Removes the entry from the combo only; the hosts file changes when the
					// settings dialog's OK saves the items.
					cBox.removeSelectedItem();
			    }
			});	
		builder.show();
	}

	private void gotoPremium() {
        // Opens the PREMIUMVER target through ACTION_VIEW.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(PREMIUMVER));
        startActivity(intent);
	}

	public boolean isReadStoragePermissionGranted() {
		// Runtime permission checks apply from API 23; below that, the method reports the
		// permission as granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (PermissionHelper.checkPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
					return true;
				} else {
					// Request code 3 is matched in onRequestPermissionsResult.
					PermissionHelper.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 3);
					return false;
				}
		}
		return true;
	}
	public boolean isWriteStoragePermissionGranted() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (PermissionHelper.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
					return true;
				} else {
					// Request code 2 is matched in onRequestPermissionsResult.
					PermissionHelper.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
					return false;
				}
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case 2: {
				// An empty result array, which the platform returns when the request is cancelled,
				// counts as denied.
				if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					showPermMessage("May not work properly due to no permission with WRITE_EXTERNAL_STORAGE", Toast.LENGTH_LONG);
				}
				break;
			}
			case 3: {
				if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					showPermMessage("May not work properly due to no permission with READ_EXTERNAL_STORAGE", Toast.LENGTH_LONG);
				}
				break;
			}
		}
	}

	private void showPermMessage(String msg, int duration)
	{
		Toast.makeText(MainActivity.this, msg, duration).show();
	}

	private void showAd(boolean close)
	{
	}
}
