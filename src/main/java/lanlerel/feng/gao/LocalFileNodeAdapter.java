/*
 * Supplies the rows and icons for the local file tree, looking up each node's integer id in
 * MainActivity's LocalFileSystem for its name and File. Level 0 is the storage root, level 1 the
 * home directory, and deeper levels its entries. The node whose id equals MainActivity's local cut
 * ID gets cut-marked icons. Clicking a directory records it as selected, then moves up a level,
 * leaves an already filled node alone, or starts a background listing. Touch down and up toggle
 * the tree list's context menu registration.
 */
package lanlerel.feng.gao;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import pl.polidea.treeview.AbstractTreeViewAdapter;
import pl.polidea.treeview.TreeNodeInfo;
import pl.polidea.treeview.TreeStateManager;

public class LocalFileNodeAdapter extends AbstractTreeViewAdapter<Integer> {

    private static final int DEFAULT_COLLAPSED_RESOURCE = R.drawable.close;
    private static final int DEFAULT_EXPANDED_RESOURCE = R.drawable.open;
    private static final int DEFAULT_FILE_RESOURCE = R.drawable.file;
    private static final int DEFAULT_HARDDRIVE_RESOURCE = R.drawable.hd;
    private static final int DEFAULT_DIRUP_RESOURCE = R.drawable.dir_up;
    
    /**
     * Cast from the constructor's activity, which must therefore be a MainActivity; every name,
     * File and cut-ID lookup in this adapter goes through it.
     */
    private final MainActivity mainActivity;
    private final TreeStateManager<Integer> treeManager;
    
    /**
     * Icons are loaded once in the constructor and reused for every row; the three cut variants
     * below replace the folder and file icons for the node currently marked as cut.
     */
    private final Drawable expandedDrawable;
    private final Drawable collapsedDrawable;
    private final Drawable fileDrawable;
    private final Drawable hardDriveDrawable;
    private final Drawable dirUPDrawable;
    
    private static final int DEFAULT_CUTC_RESOURCE = R.drawable.close_cut;
    private static final int DEFAULT_CUTO_RESOURCE = R.drawable.open_cut;
    private static final int DEFAULT_CUT2_RESOURCE = R.drawable.cutfile;
    private final Drawable openCutExpandDrawable;
    private final Drawable closeCutExpandDrawable;
    private final Drawable fileCutDrawable;
    
    public LocalFileNodeAdapter(final Activity activity, 
                                   final TreeStateManager<Integer> treeStateManager, final int numberofRoots) {
        super(activity, treeStateManager, numberofRoots);
        mainActivity =  (MainActivity)activity;  
        treeManager = treeStateManager;       
        hardDriveDrawable = activity.getResources().getDrawable(DEFAULT_HARDDRIVE_RESOURCE);
        dirUPDrawable = activity.getResources().getDrawable(DEFAULT_DIRUP_RESOURCE);
        expandedDrawable = activity.getResources().getDrawable(DEFAULT_EXPANDED_RESOURCE);
        collapsedDrawable = activity.getResources().getDrawable(DEFAULT_COLLAPSED_RESOURCE);
        fileDrawable = activity.getResources().getDrawable(DEFAULT_FILE_RESOURCE);
        
        openCutExpandDrawable = activity.getResources().getDrawable(DEFAULT_CUTO_RESOURCE);
        closeCutExpandDrawable = activity.getResources().getDrawable(DEFAULT_CUTC_RESOURCE);
        fileCutDrawable = activity.getResources().getDrawable(DEFAULT_CUT2_RESOURCE);
    }
    
    /**
     * Reads the node's display name from the LocalFileSystem name map by id, showing a stored name
     * of exactly "0" as Internal storage.
     */
    private String getDescription(final TreeNodeInfo<Integer> info) {
    	final int id = info.getId();
    	String name = mainActivity.getLocalFileSystem().getLocalFileName(id);
        if(name.contentEquals("0")) {
        	name = "Internal storage";
        }
        return name;
    }
    
    @Override
    public View getNewChildView(final TreeNodeInfo<Integer> treeNodeInfo) {
        final LinearLayout viewLayout = (LinearLayout)getActivity().getLayoutInflater()
                                           .inflate(R.layout.demo_list_item, null);
        return updateView(viewLayout, treeNodeInfo);
    }

    @Override
    public LinearLayout updateView(final View view, final TreeNodeInfo<Integer> treeNodeInfo) {
        final LinearLayout viewLayout = (LinearLayout) view;
        final TextView descriptionView = viewLayout.findViewById(R.id.demo_list_item_level);
        descriptionView.setText(getDescription(treeNodeInfo));
        return viewLayout;
    }

    @Override
    protected Drawable getCustomDrawable(final TreeNodeInfo<Integer> treeNodeInfo) {
    	// Levels follow the tree LocalFileSystem.changeDir builds: 0 is the root and 1 the home
    	// directory, which is drawn as a folder without checking isDir.
    	if(treeNodeInfo.getLevel() == 0) {
    		return hardDriveDrawable;
    	}
    	else if(treeNodeInfo.getLevel() == 1) {
    		if(mainActivity.getLocalCutID() == treeNodeInfo.getId()) {
    			return treeNodeInfo.isExpanded() ? openCutExpandDrawable : closeCutExpandDrawable; 
    		}
    		else {
    			return treeNodeInfo.isExpanded() ? expandedDrawable : collapsedDrawable;
    		}
    	}
    	else {
    		final int nodeId = treeNodeInfo.getId();
    		if(isDir(nodeId)) {
    			final String name = getDescription(treeNodeInfo);
    			// Length 2 plus containing two dots means the name is exactly .., the
    			// parent-directory entry, which never gets a cut icon.
    			if(name.length() == 2 && name.contains("..")) {
    				return dirUPDrawable;
    			}
    			else {
    				if(mainActivity.getLocalCutID() == nodeId) {
    					return treeNodeInfo.isExpanded() ? openCutExpandDrawable : closeCutExpandDrawable;
    				}
    				return treeNodeInfo.isExpanded() ? expandedDrawable : collapsedDrawable;
    			}
    		}
    		else {
    			// Non-directories, including ids with no File recorded, use the file icon, or the
    			// cut file icon when this node is the cut one.
    			if(mainActivity.getLocalCutID() == nodeId) {
    				return fileCutDrawable;
    			}
    			return fileDrawable;
    		}
    	}
    }    

	/**
	 * Ids without a File in the map count as non-directories, so such rows are drawn as files and
	 * ignored on click.
	 */
	private boolean isDir(final int nodeID) {
		final File file = mainActivity.getLocalFileSystem().getLocalFile(nodeID);
		if(file == null) return false;
		return file.isDirectory();
	}
	
	/**
	 * Called only after isDir has confirmed that the id maps to a File.
	 */
	private String getPath(final TreeNodeInfo<Integer> info) {
		return mainActivity.getLocalFileSystem().getLocalFile(info.getId()).getAbsolutePath();
	}

	private File getFile(final TreeNodeInfo<Integer> info) {
		return mainActivity.getLocalFileSystem().getLocalFile(info.getId());
	}
	
	@Override
	public void handleItemClick(final View view, final Object id) {	 		 		
		super.handleItemClick(view, id);	
		// After the base handler runs, the selected row's text gets the local colour.
		super.getSelectedView().setTextColor(mainActivity.getResources().getColor(R.color.localcolor));
		// The clicked id is read back through its string form as a decimal node id.
		final int nodeID = Integer.parseInt(id.toString(), 10);
		if(isDir(nodeID)) {		 						
			final TreeNodeInfo<Integer> info = treeManager.getNodeInfo(nodeID);			
			mainActivity.setLocalSelectedDir(getPath(info), nodeID);								
			final String name = getDescription(info);
	    	if(name.length() == 2 && name.contains("..")) {			
				// Only a .. entry at level 2, directly under the home directory, rebuilds the tree
				// through changeDir with that entry's path as the new home; a .. elsewhere only
				// updates the selection.
				if(info.getLevel() == 2) {	
					mainActivity.getLocalFileSystem().changeDir(getPath(info), getFile(info));
				}	
	    	}
	    	else if(info.isWithChildren()) { //has child
	    		mainActivity.getSFTPMessage().notificationHandler(ECommand.cmd_update.getValue(),
	    				mainActivity.getString(R.string.msg_ready));
	    	}
	    	else {					
    			// Lists the directory on a worker thread; auto false means an empty folder
    			// produces a toast.
    			mainActivity.getLocalFileSystem().listDir(nodeID, getPath(info), false);				
	    	}	
    	}
	}

	@Override
	public long getItemId(final int position) {
		// A row's id is the tree node id at that position.
		return getTreeId(position);
	}

	@Override
	protected boolean handleOnTouch(final View view, final MotionEvent event) {
		int act = event.getAction();
        switch (act) {
        case MotionEvent.ACTION_DOWN:
        	// The tree list is registered for a context menu only while a finger is down, so a
        	// long press can open it while taps and scrolls end with it unregistered.
        	mainActivity.registerForContextMenu(mainActivity.getLocalTreeViewList());
            break;
        case MotionEvent.ACTION_UP:
        	mainActivity.unregisterForContextMenu(mainActivity.getLocalTreeViewList());
            break;
        case MotionEvent.ACTION_MOVE:
            break;
		default:
			break;
		}
		// Returning false reports the touch as not consumed.
		return false;
	}	

	@Override
	public int setListItemWidth(final View view, final TreeNodeInfo<Integer> treeNodeInfo) {
		return 0;
	}	
}
