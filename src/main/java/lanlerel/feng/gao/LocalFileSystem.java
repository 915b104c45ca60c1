/*
 * Keeps the local file tree in step with the disk. Integer node ids from getNextID map to File
 * objects and display names, and the shared TreeBuilder holds their parent links. changeDir resets
 * everything and builds a root with one home directory, listDir fills a directory on a worker
 * thread, and performThreadRequest runs delete, mkdir, rename and move on a worker thread before
 * refreshLocal rebuilds the affected listing. Status text and new entries go through SFTPMessage
 * as cmd_update and cmd_lls messages instead of being applied directly. m_curHomeDirID is shared
 * by all these paths and names the directory that new entries attach to.
 */
package lanlerel.feng.gao;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.daidalos.afiledialog.SFTPLocalChooser;
import ar.com.daidalos.afiledialog.view.FileItem;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import pl.polidea.treeview.TreeBuilder;
import pl.polidea.treeview.TreeStateManager;

public class LocalFileSystem {

	private SFTPLocalChooser m_core;
	private TreeBuilder<Integer> m_localTreeBuilder;
	/**
	 * Directory being listed or last chosen; listDir, deleteFile, createDir and
	 * updateLocalListViewCallback all read or write it, on worker threads as well as the caller's.
	 */
	private int m_curHomeDirID;
	private TreeStateManager<Integer> m_localManager;
	/**
	 * Node id to File; after prepareLocalFileSystemInfo, id 0 holds File("0").
	 */
	private final Map<Integer, File> m_localFiles;
	/**
	 * Node id to display name; prepareLocalFileSystemInfo does not clear it, so ids keep rising
	 * across directory changes instead of restarting.
	 */
	private final Map<Integer, String> m_localFileNames;
	private final TextView m_statusView;
	private final Context m_context;
	private final SFTPMessage m_ftpmessage;
	
	public LocalFileSystem(final Context activity, final TextView statusView, 
			final TreeBuilder<Integer> treeBuilder, final TreeStateManager<Integer> manager) {		
		m_curHomeDirID = 0;
		m_context = activity;
		m_statusView = statusView;
		m_core = new SFTPLocalChooser(activity);	
		m_localTreeBuilder = treeBuilder;
		m_localManager = manager;		
		m_localFiles = new HashMap<Integer, File>();
		m_localFileNames = new HashMap<Integer, String>();
		// The context must be a MainActivity whose SFTPMessage already exists, since it is fetched
		// once here.
		m_ftpmessage = ((MainActivity)activity).getSFTPMessage();
	}	
	
	public String getLocalFileName(final int nodeID) {
    	return m_localFileNames.get(nodeID);
    }
	
	/**
	 * Returns null for ids with no File, such as the root node changeDir creates without one.
	 */
	public File getLocalFile(final int nodeID) {
		if(m_localFiles.containsKey(nodeID)) {
			return m_localFiles.get(nodeID);
		}
		else {
			return null;
		}
	}
	
	/**
	 * Drops the whole tree under node 0 and resets the maps to their starting state.
	 */
	public void cleanup() {
		if(m_localManager.isInTree(0)) {
			m_localManager.removeNodeRecursively(0);
		}	
		prepareLocalFileSystemInfo();
	}	
	
	public void refreshLocal(final int nodeID, final int localCutID) {				
		postUpdateMessage(ECommand.cmd_update, m_context.getString(R.string.msg_refresh_local_dir));
		// Node 1 with a cut id removes just the cut node instead of relisting; deleteFile takes
		// this path when the deleted entry's parent is node 1.
		if(nodeID == 1 && localCutID != 0) {
			removeNodeRecusively(localCutID);
		}
		else {
			if(!m_localManager.isInTree(nodeID)) {
				return;
			}
			//delete all child if exists
			final List<Integer> childIDs = m_localManager.getChildren(nodeID);		
			for(int i=0; i<childIDs.size(); i++) {
				removeNodeRecusively(childIDs.get(i));
				if(m_localFiles.containsKey(childIDs.get(i))) {
				    m_localFiles.remove(childIDs.get(i));
				}
				if(m_localFiles.containsKey(childIDs.get(i))) {
				    m_localFileNames.remove(childIDs.get(i));
				}
			}				
			// Nothing is relisted for a node without a File, such as the root.
			final File file = getLocalFile(nodeID);
			if(file != null) {
				listDir(nodeID, getLocalFile(nodeID).getAbsolutePath(), true);
			}			
		}
	}	
	
	/**
	 * A directory with no parent, like a filesystem root, reports false.
	 */
	public boolean parentIsWritableDir(final int nodeID) {
		final File file = getLocalFile(nodeID);
		if(file.isDirectory()) {
			if(file.getParentFile() == null) return false;
			return file.getParentFile().canWrite();
		}
		else {
			return file.getParentFile().canWrite();
		}
	}
	
	/**
	 * Directories always report false; only plain files are checked with canWrite.
	 */
	public boolean isWritableFile(final int nodeID) {
		final File file = getLocalFile(nodeID);		
		if(!file.isDirectory()) {
			return file.canWrite();
		}
		else {
			return false;
		}
	}	
	
	/**
	 * Status text is set on the caller's thread before the worker starts. For rm, del and rmdir,
	 * arg is a decimal node id; for mkdir, a path; for ren and mv, the old and new paths joined by
	 * !@#, shown with " to " between them. Any exception in the worker becomes a failure status
	 * and toast.
	 */
	public void performThreadRequest(final ECommand cmd, final String arg) {			
		if(cmd == ECommand.rm || cmd == ECommand.del || cmd == ECommand.rmdir) {			
			final File file = getLocalFile(Integer.parseInt(arg));
			// An id with no File returns before any thread starts.
			if(file == null) return;
			m_statusView.setText("Removing "+ file.getName()+" please wait...");
		} 
		else if(cmd == ECommand.mkdir) {
			m_statusView.setText("Creating "+arg+" please wait...");
		}
		else if(cmd == ECommand.ren) {
			m_statusView.setText("Renaming "+arg.replace("!@#", " to ")+" please wait...");	
		}
		else if(cmd == ECommand.mv) {
			m_statusView.setText("Moving "+arg.replace("!@#", " to ")+" please wait...");	
		}
		
		Runnable mutiThread = new Runnable()
		{
			@Override
			public void run() {					
				try {	
					if (cmd == ECommand.rm || cmd == ECommand.del || cmd == ECommand.rmdir) {
						deleteFile(Integer.parseInt(arg));
					} 
					else if (cmd == ECommand.mkdir) {
						createDir(arg);
					} 
					else if (cmd == ECommand.ren || cmd == ECommand.mv) {
						rename(arg, cmd == ECommand.mv);
					}												
				} catch (Exception e) {					
					postUpdateMessage(ECommand.cmd_update, m_context.getString(R.string.msg_cmd_failed));
					showMessage(m_context.getString(R.string.msg_cmd_failed));
				}			
			}
		};
		new Thread(mutiThread, "").start();
	}	
	
	/**
	 * Resets the tree and maps, then adds a root node named by the localFileSystem string at level
	 * 0 with the given directory as its only child; that child becomes the home and selected
	 * directory. No listing starts here.
	 */
	public void changeDir(final String path, final File home) {
		postUpdateMessage(ECommand.cmd_update, m_context.getString(R.string.msg_refresh_local_dir)+" "+path);
		prepareLocalFileSystemInfo();
		final int rootID = getNextID(m_context.getString(R.string.localFileSystem), null);		
		m_localTreeBuilder.sequentiallyAddNextNode(rootID, 0);		
		m_curHomeDirID = getNextID(path, home);
		((MainActivity)m_context).setLocalSelectedDir(path, m_curHomeDirID);
		m_localTreeBuilder.addRelation(rootID, m_curHomeDirID);
	}	
	
	/**
	 * Adds file as a new child of parentID and makes it current; with auto false its contents are
	 * listed under it straight away.
	 */
	public void listDir(final int parentID, final File file, final boolean auto) {	
		m_curHomeDirID = getNextID(file.getName(), file);		
		m_localTreeBuilder.addRelation(parentID, m_curHomeDirID);
		if(!auto) {
			listDir(m_curHomeDirID, file.getAbsolutePath(), auto);
		}
	}	
	
	/**
	 * loadFiles runs on a new thread, and m_curHomeDirID is set to parentID, the parent
	 * updateLocalListViewCallback uses. Each entry is posted as a cmd_lls message carrying its
	 * File instead of being added here. Exceptions are swallowed.
	 */
	public void listDir(final int parentID, final String path, final boolean auto) {	
		postUpdateMessage(ECommand.cmd_update, m_context.getString(R.string.msg_refresh_local_dir));
		Runnable mutiThread = new Runnable() {
			@Override
			public void run() {
                try {
                	final List<File> files = loadFiles(path);		
                	m_curHomeDirID = parentID;
                	// Empty folders post a status and a toast only for auto false, as after a
                	// click in the adapter; refreshes stay silent.
                	if(files.size() == 0) {
                		if(!auto) {
	                		postUpdateMessage(ECommand.cmd_update, m_context.getString(R.string.msg_empty_folder));
	                		showMessage(m_context.getString(R.string.msg_empty_folder));    
	                	}
            		}
                	else {
						for (int i = 0; i < files.size(); i++) {							
							add2LocalDirView(files.get(i));							
						}
						postUpdateMessage(ECommand.cmd_update, m_context.getString(R.string.msg_ready));
                	}                	
				} catch (Exception e) {} 
			}
		};
		new Thread(mutiThread, "").start();
	}	
	
	/**
	 * The new node's parent is whatever m_curHomeDirID holds when this runs.
	 */
	public void updateLocalListViewCallback(final File file) {			
		m_statusView.setText("Updating View: "+ file.getName());
		m_localTreeBuilder.addRelation(m_curHomeDirID, getNextID(file.getName(), file));
	}
	
	public void removeLocalListViewCallback(final int id) {
		if(m_localManager.isInTree(id)) {
			m_localManager.removeNodeRecursively(id);
		}
	}
	
	public void setCurHomeID(final int id) {
		m_curHomeDirID = id;
		// The selected directory follows only when the id has a known File.
		if(getLocalFile(m_curHomeDirID) != null) {
		    ((MainActivity) m_context).setLocalSelectedDir(getLocalFile(m_curHomeDirID).getAbsolutePath(), m_curHomeDirID);
		}		
	}
	
	/**
	 * Keeps the chooser's order and takes only the File of each FileItem.
	 */
	private List<File> loadFiles(final String path) {
		final List<File> files = new LinkedList<File>();
		final List<FileItem> fileItems = m_core.loadFolder(path);		
		for(int i=0; i<fileItems.size(); i++) {
			files.add(fileItems.get(i).getFile());
		}
		return files;
	}
	
	private void prepareLocalFileSystemInfo()
	{		
	    // Maps id 0 to File("0") so getLocalFile(0) is non-null; m_localFileNames is left intact,
	    // which keeps getNextID's counter.
	    final File root = new File("0");			
	    m_localTreeBuilder.clear();	
	    m_localFiles.clear();
	    m_localFiles.put(0, root);
	    m_curHomeDirID = 0;
	}
	
	//id generator for m_localTreeBuilder and m_localFiles; key 0 of m_localFileNames holds the last id
	private int getNextID(final String name, final File file) 
    {
    	// With no counter stored, the first call yields 1 and stores "1" under key 0, and the next
    	// yields 2. The name is stored even when file is null, as for the root node.
    	final String lastID = m_localFileNames.containsKey(0)? m_localFileNames.remove(0): "0";
    	final int nextID = Integer.parseInt(lastID, 10) + 1;
    	
    	m_localFileNames.put(0, ""+nextID);
    	m_localFileNames.put(nextID, name);
    	if(file != null) {
        	m_localFiles.put(nextID, file);
    	}
    	return nextID;
    }
	
	private void add2LocalDirView(final File file) {
		m_ftpmessage.delegateHandler(ECommand.cmd_lls.getValue(), file);
	}
	
	private void showMessage(final String msg) {
    	((MainActivity) m_context).runOnUiThread(new Runnable() {
		      @Override
		      public void run() {
		    	  Toast.makeText(m_context, msg, Toast.LENGTH_SHORT).show();
		      }});
	}
	
	private void removeNodeRecusively(final int id) {
        // Removal is posted as a cmd_lls message carrying the id as text, so it happens wherever
        // that message is handled, not here.
        m_ftpmessage.notificationHandler(ECommand.cmd_lls.getValue(), ""+id);
	}
	
	/**
	 * On success the parent becomes current and refreshLocal reruns with the deleted id as cut id.
	 * Under node 1 only that node is dropped; elsewhere the parent is relisted.
	 */
	private void deleteFile(final int id) {
		final File file = getLocalFile(id);
		if(file != null && file.exists()) {
			if (deleteDir(file)) {
    			postUpdateMessage(ECommand.cmd_update, m_context.getString(R.string.msg_cmd_complete));
    			m_curHomeDirID = m_localManager.getParent(id);
    		    refreshLocal(m_curHomeDirID, id);        			    		
          	} 
          	else {
        		postUpdateMessage(ECommand.cmd_update, m_context.getString(R.string.msg_fail_rm_local));
        		showMessage(m_context.getString(R.string.msg_fail_rm_local));
        	}
        }		
	}
	
	/**
	 * Depth-first: children are deleted before their directory, each posting a status line. The
	 * first failure stops the walk and keeps earlier deletions. A directory whose list() returns
	 * null fails at once.
	 */
	private boolean deleteDir(final File file) {		
        if (file.isDirectory()) {
        	final String [] children = file.list();
        	if (children == null) return false;
        	for (int i = 0; i < children.length; i++) {
    			postUpdateMessage(ECommand.cmd_update, "Deleting "+children[i]);
    			final boolean success = deleteDir(new File(file, children[i]));
        	    if (!success) {
        	       return false;
        	    }
        	 }
        }
        return file.delete();
    }
	
	private void createDir(final String path) {
		// A null or empty path does nothing and posts no status.
		if (path != null && path.length() != 0) {		
			if(createDirIfNotExists(path)) {
			    postUpdateMessage(ECommand.cmd_update, m_context.getString(R.string.msg_cmd_complete));
			    // Cut id 0 makes refreshLocal relist m_curHomeDirID, which picks up the new
			    // folder.
			    refreshLocal(m_curHomeDirID, 0);
			}
			else {
				postUpdateMessage(ECommand.cmd_update, m_context.getString(R.string.msg_fail_mkdir_local));
				showMessage(m_context.getString(R.string.msg_fail_mkdir_local));
			}
		}
	}
	
	private boolean createDirIfNotExists(final String path) {
		// Example: /sdcard/docs/new gives parent /sdcard/docs and name new. mkdirs also creates
		// missing parents, and an existing path counts as success. A path with no separator throws
		// here, which performThreadRequest turns into a failure message.
		final String parent = path.substring(0, path.lastIndexOf(File.separator));
		final String name = path.substring(path.lastIndexOf(File.separator) + 1);
	    final File file = new File(parent, name);
		return file.exists() ? true: file.mkdirs();
	}
	
	private void rename(final String str, final boolean move) {
		if (str != null) { //oldfile!@#newfile			
			// Splits at the last !@#: /a/x.txt!@#/b/x.txt gives old /a/x.txt and new /b/x.txt.
			final String oldpath = str.substring(0, str.lastIndexOf("!@#"));
			final String newpath = str.substring(str.lastIndexOf("!@#")+3);			
			if (renameFile(oldpath, newpath)) {
        		postUpdateMessage(ECommand.cmd_update, m_context.getString(R.string.msg_cmd_complete));
        		refreshLocal(m_curHomeDirID, 0);
        		// For a move, the cut node is removed from the tree and the cut id is reset to 0.
        		if(move) {
        			removeNodeRecusively(((MainActivity) m_context).getLocalCutID());
        			((MainActivity) m_context).setLocalCutID(0);
        		}
           	} 
           	else {
           		final String msg = move? m_context.getString(R.string.msg_fail_move_local):
           			                     m_context.getString(R.string.msg_fail_rename_local);
           	    postUpdateMessage(ECommand.cmd_update, msg);
           		showMessage(msg);
           	}	
        }
	}
	
	private void postUpdateMessage(final ECommand cmd, final String msg) {
		m_ftpmessage.notificationHandler(cmd.getValue(), msg);
	}

	private boolean renameFile(final String oldFile, final String newFile) {
		// Each path is rebuilt from its parent and last segment before renameTo; a missing source
		// returns false without trying.
		final String oldParent = oldFile.substring(0, oldFile.lastIndexOf(File.separator));
		final String oldName = oldFile.substring(oldFile.lastIndexOf(File.separator) + 1);	
		final String newParent = newFile.substring(0, newFile.lastIndexOf(File.separator));
		final String newName = newFile.substring(newFile.lastIndexOf(File.separator) + 1);
		final File oldFull = new File(oldParent, oldName);
		final File newFull = new File(newParent, newName);
		if (oldFull.exists()) {
			return oldFull.renameTo(newFull);
		}
		return false;		
	}
	
}
