/*
 * Runs on the main looper and turns SFTP worker messages (what equal to SFTPMsg, obj a
 * MessageInfo) into UI updates: status text, toasts, a password dialog and the remote directory
 * tree. A homedir or cd reply clears the tree, rebuilds it with a root node and a home node, and
 * asks MainActivity to list that directory. Each later ls or dir line then becomes a child of
 * m_curHomeDirID until cmd_completed arrives. Node ids come from a counter kept as a string under
 * key 0 of m_remoteFiles, which maps each id to its listing line, while m_remoteFilenames maps it
 * to the bare name. getRemoteFullPath rebuilds a remote path by walking parent nodes and joining
 * their names.
 */
package lanlerel.feng.gao;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cytatec.feng.gao.MobileSFTPAPIs;

import pl.polidea.treeview.TreeBuilder;
import pl.polidea.treeview.TreeNodeInfo;
import pl.polidea.treeview.TreeStateManager;

public class UIHandler extends Handler {
	/**
	 * Message code for SFTP replies; messages with any other code go to the base Handler.
	 */
	public static final int SFTPMsg = 254;

	public static final String EMPTSTR       = "";
	public static final char DIRCHAR   = 'd';
	public static final char CURDIR    = '.';
	public static final String PARENTDIR = "..";
	public static final String SPACE     = " ";
	public static final String ZERO      = "0";
	/**
	 * Static and public, so every instance shares it; each homedir reply resets it, and path
	 * joining and splitting use it.
	 */
	public static  String remotePathSeparator = "/";
	private final  String altPathSeparator    = "\\";
	
	private final Context m_context;
	private TextView m_statusView;    
	private TreeStateManager<Integer> m_manager;
	private TreeBuilder<Integer> m_remoteTreeBuilder;
	/**
	 * Tree node that incoming ls and dir lines are attached to.
	 */
	private int m_curHomeDirID;
	/**
	 * Number of listing lines added since the last setCurHomeID; zero at completion means the
	 * folder was empty.
	 */
	private int fileCount;
	/**
	 * These two flags make sure the "." and ".." lines are each dropped at most once per listing.
	 */
	private boolean skippedCurDir;
	private boolean skippedParentDir;
	/**
	 * Maps node id to its listing line, or to the full path for the home node; a leading 'd' marks
	 * a directory for isDir.
	 */
	private final Map<Integer, String> m_remoteFiles;
	private final Map<Integer, String> m_remoteFilenames;
	
	private CountDownTimer m_timer = null;

	public UIHandler(TextView mStatusView, TreeStateManager<Integer> manager, TreeBuilder<Integer> treeBuilder, Context context) {
	    // Binding to the main looper means handleMessage runs on the UI thread, so it can touch
	    // widgets directly.
	    super(Looper.getMainLooper());
	    m_statusView = mStatusView;
	    m_manager = manager;
	    m_remoteTreeBuilder = treeBuilder;
	    m_context = context;
	    m_curHomeDirID = 0;
	    fileCount = 0;
	    skippedCurDir = false;
	    skippedParentDir = false;
	    m_remoteFiles     = new HashMap<Integer, String>();
	    m_remoteFilenames = new HashMap<Integer, String>();
	}
	
	public void handleMessage(Message msg) {
    	if(msg.what != SFTPMsg) {
    		super.handleMessage(msg);
    		return;
    	}
    	
    	// Any SFTP reply cancels a pending timer.
    	if(m_timer != null) {
    		m_timer.cancel();
    	}
    	
    	// A reply without a MessageInfo is dropped after the timer is cancelled.
    	if(msg.obj == null)
    		return;

    	MessageInfo messageInfo = (MessageInfo)msg.obj;
    	ECommand cmd = messageInfo.Command();
    	String info = messageInfo.Info();
    	File localFile = messageInfo.LocalFile();
    	switch(cmd) {
    		case homedir: {
        		m_statusView.setText(m_context.getString(R.string.msg_connected));
        		((MainActivity)m_context).setConnectionState(true);
        		// A home path not starting with "/" switches to backslash paths. The field is
        		// static, so each new home path sets it again for every instance.
        		remotePathSeparator = "/";
        		// Example: "/home/u" keeps "/", while "C:\data" switches to "\"; an empty path
        		// keeps "/".
        		if(info.length() > 0 && !info.substring(0, 1).contains(remotePathSeparator))
        			remotePathSeparator = altPathSeparator;
        		getFilesInRemoteHomeDir(info);
        		break;
        	}
    		case help: {
        		break;
        	}
    		case pwd: {
        		break;
        	}
    		case cd: {
        		getFilesInRemoteHomeDir(info);
        		break;
        	}
    		case put: {
        		break;
        	}
    		case reput: {
        		break;
        	}
    		case mput: {
        		break;
        	}
    		case get: {
        		break;
        	}
    		case reget: {
        		break;
        	}
    		case mget: {
        		break;
        	}
    		case rm: {
        		break;
        	}
    		case exit: 
    		case close:
    		case quit: {
    			((MainActivity)m_context).setConnectionState(false);
        		showMessage(m_context.getString(R.string.msg_sftp_close), false);
        		break;
        	}
    		case ls: {
    			int index = info.length();
    			// skip the "." entry
    			if(!skippedCurDir && index > 2 && info.charAt(index-1) == CURDIR)
    			{
    				// The index > 2 guard keeps charAt(index - 2) in range. A line ending in "."
    				// whose previous character is not "." is taken as the "." entry.
    				if(info.charAt(index - 2) != CURDIR) {
    					skippedCurDir = true;
    					break;					
    				}
    			}
    			
    			// the ".." entry is only kept for the home directory when its path has no trailing separator
    			if(!skippedParentDir && index > 2 && info.charAt(index-1) == CURDIR){
    				if(info.charAt(index-2) == CURDIR)
    				{
    					skippedParentDir = true;
    					String curNodeFullPath = m_remoteFiles.get(m_curHomeDirID);
    					// Id 2 is the home node, since the home directory is always rebuilt with
    					// root 1 and home 2. So for home "/home/u" the ".." line is kept, while
    					// for home "/" or any deeper node it is dropped.
    					if(curNodeFullPath.charAt(curNodeFullPath.length() - 1) == remotePathSeparator.charAt(0) 
    							|| m_curHomeDirID != 2) {
							break;
    					}
    				}
    			}
    			add2RemoteDirView(m_curHomeDirID, info);
        		break;
        	}
    		case dir: {
        		int index = info.length();
    			// Same "." and ".." filtering as for ls.
    			if(!skippedCurDir && index > 2 && info.charAt(index-1) == CURDIR)
    			{
    				if(info.charAt(index-2) != CURDIR) {
    					skippedCurDir = true;
    					break;					
    				}
    			}
    			
    			if(!skippedParentDir && index > 2 && info.charAt(index-1) == CURDIR){
    				if(info.charAt(index-2) == CURDIR)
    				{
    					skippedParentDir = true;
    					String curNodeFullPath = m_remoteFiles.get(m_curHomeDirID);
    					if(curNodeFullPath.charAt(curNodeFullPath.length() - 1) == remotePathSeparator.charAt(0) 
    							|| m_curHomeDirID != 2) 
    						break;
    				}
    			}
    			add2RemoteDirView(m_curHomeDirID, info);
        		break;
        	}
    		case mkdir: {
        		break;
        	}
    		case rmdir: {
        		break;
        	}
    		case chmod: {
        		break;
        	}
    		case ren:
    		case mv:
    		case del:
    		case open: {
        		break;
        	}
    		case cmd_completed: {
    			// Here info carries the numeric value of the command that finished.
    			ECommand eCmd = ECommand.getEnum(Integer.parseInt(info, 10));
    			m_statusView.setText(m_context.getString(R.string.msg_cmd_complete));
    			switch(eCmd) {
    				case ls: 
    			    case dir: {
    			    	if(0 == fileCount)
    			    		showMessage(m_context.getString(R.string.msg_empty_folder), true);
        				break;
        			}
    				case cd: {
    					((MainActivity)m_context).setRemoteCutID(0);
        				break;
        			}
    				case mkdir: 
    				case ren:
    				case mv:
    				case rm:
    				case rmdir:
    				case put: {
    					// Rebuilds the current node's children with a fresh ls.
    					refreshRemote(m_curHomeDirID);
    					if(eCmd == ECommand.mv) {
    						// For a move, the node cut earlier is removed from its old place in
    						// the tree.
    						int key = ((MainActivity)m_context).getRemoteCutID();
        					if(m_manager.isInTree(key))
        						m_manager.removeNodeRecursively(key);
        					((MainActivity)m_context).setRemoteCutID(0);
    					}
    					if(eCmd == ECommand.mkdir)
    						m_manager.expandDirectChildren(m_curHomeDirID);
    					break;
    				}
    				case get: {
    					((MainActivity)m_context).getLocalFileSystem().refreshLocal(((MainActivity)m_context).getLocalHomeDir(), 0);
    					break;
    				}
        		}
    			break;
    		}
    		case cmd_failed: {
    			m_statusView.setText(m_context.getString(R.string.msg_cmd_failed));
    			showMessage(m_context.getString(R.string.msg_cmd_failed), false);
    			break;
    		}
    		case cmd_update: {
				// cmd_update only changes the status line; the two cases below also show a toast.
				if(info != null && info.length() > 0)
					m_statusView.setText(info);
    			break;
    		}
    		case cmd_update_wait:
    		case cmd_fata_err: {
    			if(info != null && info.length() > 0) {
    				m_statusView.setText(info);
    			}
    			
    			showMessage(info, false);
    			break;
    		}
    		case lcd: {
    			break;
    		}
    		case lpwd: {
    			break;
    		}
    		case cmd_lls: {
    			// A local file updates the local list; otherwise info is parsed as an integer id
    			// to remove from it.
    			if(null != localFile)
    				((MainActivity)m_context).getLocalFileSystem().updateLocalListViewCallback(localFile);
    			else if(null != info)
    				((MainActivity)m_context).getLocalFileSystem().removeLocalListViewCallback(Integer.parseInt(info));
    			break;
    		}
    		case password: {
        		getPassword();
        		break;
        	}    		
    		default: {
    			// Any other command shows its info as a long toast.
    			showMessage(info, false);
    			break;
    		}
    	}
	}

	public String getRemoteFileInfo(int id)
	{
		return m_remoteFiles.get(id);
	}
	
	/**
	 * Root and home nodes (level 1 or below) return their stored info, which for the home node is
	 * its full path; deeper nodes return the bare name.
	 */
	public String getRemoteFileName(int id) {
		TreeNodeInfo<Integer> item = m_manager.getNodeInfo(id);
		if(item.getLevel() > 1)
			return m_remoteFilenames.get(id);
		
		return getRemoteFileInfo(id);
		
	}
	
	/**
	 * Walks up from the node and prepends each ancestor's name until the root (level 0). Example:
	 * home "/home/u" (level 1) with child "docs" gives "docs", then "/home/u" + "/" + "docs" =
	 * "/home/u/docs". Returns an empty string for ids not in the tree.
	 */
	public String getRemoteFullPath(int id) {
		if(!m_manager.isInTree(id))
			return EMPTSTR;
		
		String fullPath = getRemoteFileName(id);
		int curNodeID = id;
		Integer nodeID = m_manager.getParent(curNodeID);
		TreeNodeInfo<Integer> item = m_manager.getNodeInfo(nodeID);
		// Example: home "/home/u" gives "/home". Home "/a" has its only separator at index 0, so
		// it gives "/".
		if(item.getLevel() == 1 && fullPath.length() == 2 && fullPath.contains(PARENTDIR)) {
			// ".." directly under the home directory: strip the last path segment of the home directory
			fullPath = getRemoteFileName(nodeID).trim();
			if(0 == fullPath.lastIndexOf(remotePathSeparator))
				fullPath = fullPath.substring(0, 1);
			else {
				int len = fullPath.lastIndexOf(remotePathSeparator);
				fullPath = fullPath.substring(0, len);
			}				
		} else {
			while(item.getLevel() >  0) {
				String s1 = getRemoteFileName(nodeID).trim();
				if(s1.endsWith(remotePathSeparator))
					fullPath = s1 + fullPath;
				else
					fullPath = s1 + remotePathSeparator + fullPath;				
				curNodeID = nodeID;
				nodeID = m_manager.getParent(curNodeID);
				item = m_manager.getNodeInfo(nodeID);
			}
		}
		
		return fullPath;
	}

	/**
	 * Also resets the per-listing counter and skip flags, so it must run before a new listing
	 * arrives for that node.
	 */
	public void setCurHomeID(int id) {
		m_curHomeDirID = id;
		((MainActivity)m_context).setRemoteSelectedDir(getRemoteFullPath(id), id);
		fileCount = 0;
		skippedCurDir = false;
		skippedParentDir = false;
	}
	
	/**
	 * Checks only the first character of the stored line, which is 'd' for directories in an ls -l
	 * permission field.
	 */
	public boolean isDir(int id)
	{
		String s = getRemoteFileInfo(id);
		if(null == s)
			return false;
		
		if(s.charAt(0) == DIRCHAR)
			return true;
		
		return false;
	}

	/**
	 * New ls lines attach under key because setCurHomeID runs first. Ids keep counting up from the
	 * last assigned value rather than being reused.
	 */
	private void refreshRemote(int key) {
		if(!m_manager.isInTree(key))
			return;
		
		setCurHomeID(key);
		showMessage(m_context.getString(R.string.msg_refresh_remote_dir), true);
		List<Integer> children = m_manager.getChildren(key);
		int size = children.size();
		for(int i = 0; i < size; i++) {
			m_manager.removeNodeRecursively(children.get(i));
		}			    	
    	((MainActivity)m_context).sendThreadRequest(ECommand.ls, getRemoteFullPath(m_curHomeDirID));
	}
	
	/**
	 * OK sends the typed text straight to MobileSFTPAPIs.SFTPSend under the password command
	 * value. Cancel sends quit through MainActivity instead.
	 */
	private void getPassword() {
		AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
		builder.setTitle(m_context.getString(R.string.password));
		builder.setMessage(m_context.getString(R.string.enter_password));
		
		final EditText input = new EditText(m_context);
		input.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
		input.setTransformationMethod(PasswordTransformationMethod.getInstance());
		builder.setView(input);
		
		builder.setPositiveButton(m_context.getString(R.string.ok), new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
			Editable value = input.getText();
			MobileSFTPAPIs.SFTPSend(ECommand.password.getValue(), value.toString());
		  }
		});
		builder.setNegativeButton(m_context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			((MainActivity)m_context).executeCommand("Sending cancel command, please wait...", ECommand.quit, EMPTSTR);
		  }
		});

		builder.show();
	}
	
	/**
	 * Posts through runOnUiThread, so it can be called from any thread.
	 */
	public void showMessage(final String msg, final boolean _short) {
		((MainActivity)m_context).runOnUiThread(new Runnable() {
			@Override
		    public void run() {
		    	m_statusView.setText(msg);
				Toast.makeText(m_context, msg, _short ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
		    }
		});
	}
	
	/**
	 * Removes node 0's subtree if it is in the tree, then resets the builder, maps and counters.
	 */
	public void cleanup() {
		if(m_manager.isInTree(0))
			m_manager.removeNodeRecursively(0);
		prepareNewFileSystemInfo();
	}
	
	/**
	 * After this, the next getNextID returns 1. setCurHomeID(0) gets an empty path because node 0
	 * is not in the tree.
	 */
	private void prepareNewFileSystemInfo() {
		m_remoteTreeBuilder.clear();
		m_remoteFiles.clear();
		// key 0 holds the last assigned node id
		m_remoteFiles.put(0, ZERO);
		m_remoteFilenames.clear();
		setCurHomeID(0);
	}
	
	/**
	 * The counter under key 0 is a decimal string: "4" becomes 5, and "5" is stored back. Example:
	 * "X!@#a.txt" stores "X" as info and "a.txt" as name; without the marker, both maps get the
	 * whole line.
	 */
	private int getNextID(String fileInfo) {
		int nodeID = Integer.parseInt(m_remoteFiles.remove(0),10);
		nodeID++;
		m_remoteFiles.put(0, nodeID + EMPTSTR);
		// entries of the form "<info>!@#<name>" carry the file name after the marker
		if(fileInfo.contains("!@#")) {
			String fn = fileInfo.substring(fileInfo.lastIndexOf("!@#") + 3);
			m_statusView.setText("Updating View: " + fn);
			m_remoteFiles.put(nodeID, fileInfo.substring(0, fileInfo.lastIndexOf("!@#")));
			m_remoteFilenames.put(nodeID, fn);
		}
		else {
			m_remoteFiles.put(nodeID, fileInfo);
			m_remoteFilenames.put(nodeID, fileInfo);
		}
		
		return nodeID;
	}
	
	/**
	 * Order matters: cleanup resets the counter, so the root gets id 1 at level 0 and the home
	 * node gets id 2 under it. The ls request comes last, and its replies attach under id 2.
	 */
	private void getFilesInRemoteHomeDir(String homeDir) {
		m_statusView.setText(m_context.getString(R.string.msg_remote_dir) + SPACE + homeDir);
		cleanup();
		int rootkey = getNextID(m_context.getString(R.string.remoteFileSystem));
		m_remoteTreeBuilder.sequentiallyAddNextNode(rootkey, 0);
		int nodekey = getNextID(homeDir);
		m_curHomeDirID = nodekey;
		((MainActivity)m_context).setRemoteSelectedDir(homeDir, nodekey);
		m_remoteTreeBuilder.addRelation(rootkey, nodekey);
		((MainActivity)m_context).executeCommand(m_context.getString(R.string.msg_refresh_remote_dir), ECommand.ls, homeDir);
	}

	/**
	 * Counts the line for the empty-folder check, then adds it as a child of the given node.
	 */
	private void add2RemoteDirView(int curHomeNodeID, String msg) {
		fileCount++;
		int curchild  = getNextID(msg);
		m_remoteTreeBuilder.addRelation(curHomeNodeID, curchild);
	}
}
