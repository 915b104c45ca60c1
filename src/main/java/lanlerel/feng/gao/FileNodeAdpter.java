/*
 * Adapts the remote file tree for a polidea tree view, using Integer node ids that the activity's
 * SFTP UI handler resolves into names, full paths and directory flags. updateView shows each
 * node's name. getCustomDrawable picks an icon from the node's level, its directory flag and
 * whether it is the activity's current cut item. handleItemClick turns a click on a directory into
 * a cd, an ls or a ready notification sent through the activity. Touch handling registers the
 * remote list for the context menu on press and unregisters it on release.
 */
package lanlerel.feng.gao;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import pl.polidea.treeview.AbstractTreeViewAdapter;
import pl.polidea.treeview.TreeNodeInfo;
import pl.polidea.treeview.TreeStateManager;

public class FileNodeAdpter extends AbstractTreeViewAdapter<Integer> {

    private static final int DEFAULT_HARDDRIVE_RESOURCE = R.drawable.network_drive;
    private static final int DEFAULT_DIRUP_RESOURCE = R.drawable.dir_up;
    private static final int DEFAULT_EXPANDED_RESOURCE = R.drawable.open;
    private static final int DEFAULT_COLLAPSED_RESOURCE = R.drawable.close;
    private static final int DEFAULT_FILE_RESOURCE = R.drawable.file;
    private static final int DEFAULT_CUTO_RESOURCE = R.drawable.open_cut;
    private static final int DEFAULT_CUTC_RESOURCE = R.drawable.close_cut;
    private static final int DEFAULT_CUT2_RESOURCE = R.drawable.cutfile;
    private final Drawable hardDriveDrawable;
    private final Drawable dirUPDrawable;
    private final Drawable expandedDrawable;
    private final Drawable collapsedDrawable;
    private final Drawable fileDrawable;
    private final Drawable openCutExpandDrawable;
    private final Drawable closeCutExpandDrawable;
    private final Drawable fileCutDrawable;
    private final TreeStateManager<Integer> treeManager;
    /**
     * The constructor casts the Activity it receives, so it throws ClassCastException unless that
     * activity is a MainActivity.
     */
    private final MainActivity mainActivity;

    public FileNodeAdpter(Activity mainActivity, TreeStateManager<Integer> treeStateManager, int numberOfLevels) {
        super(mainActivity, treeStateManager, numberOfLevels);
        this.mainActivity = (MainActivity) mainActivity;
        treeManager = treeStateManager;
        // All icons are loaded once here and reused for every row.
        hardDriveDrawable = mainActivity.getResources().getDrawable(DEFAULT_HARDDRIVE_RESOURCE);
        dirUPDrawable = mainActivity.getResources().getDrawable(DEFAULT_DIRUP_RESOURCE);
        expandedDrawable = mainActivity.getResources().getDrawable(DEFAULT_EXPANDED_RESOURCE);
        collapsedDrawable = mainActivity.getResources().getDrawable(DEFAULT_COLLAPSED_RESOURCE);
        fileDrawable = mainActivity.getResources().getDrawable(DEFAULT_FILE_RESOURCE);
        openCutExpandDrawable = mainActivity.getResources().getDrawable(DEFAULT_CUTO_RESOURCE);
        closeCutExpandDrawable = mainActivity.getResources().getDrawable(DEFAULT_CUTC_RESOURCE);
        fileCutDrawable = mainActivity.getResources().getDrawable(DEFAULT_CUT2_RESOURCE);

    }

    @Override
    public long getItemId(int position) {
        return getTreeId(position);
    }

    /**
     * Names come from the UI handler by node id, not from the tree manager.
     */
    private String getDescription(TreeNodeInfo<Integer> item) {
        int id = item.getId();
        return mainActivity.getSFTPMessage().getUIHandler().getRemoteFileName(id);
    }

    private String getPath(TreeNodeInfo<Integer> item) {
        // Every path lookup also makes this node the handler's current home id, so calling getPath
        // changes that state even when only the path is wanted.
        mainActivity.getSFTPMessage().getUIHandler().setCurHomeID(item.getId());
        return mainActivity.getSFTPMessage().getUIHandler().getRemoteFullPath(item.getId());
    }

    @Override
    public View getNewChildView(TreeNodeInfo<Integer> treeNode) {
        // Inflating with a null parent gives a fresh row, which updateView then fills with the
        // node's name.
        final LinearLayout viewLayout = (LinearLayout) getActivity().getLayoutInflater()
                .inflate(R.layout.demo_list_item, null);
        return updateView(viewLayout, treeNode);
    }

    @Override
    public LinearLayout updateView(View view, TreeNodeInfo<Integer> treeNode) {
        final LinearLayout viewLayout = (LinearLayout) view;
        final TextView descriptionView = viewLayout.findViewById(R.id.demo_list_item_level);
        descriptionView.setText(getDescription(treeNode));
        return viewLayout;
    }

    @Override
    protected Drawable getCustomDrawable(TreeNodeInfo<Integer> treeNode) {
        // Level 0 is the root: it gets the drive icon only when its name contains the
        // remoteFileSystem string, and otherwise no custom icon (null).
        if (treeNode.getLevel() == 0) {
            if (!getDescription(treeNode).contains(mainActivity.getString(R.string.remoteFileSystem))) {
                return null;
            }
            return hardDriveDrawable;
        } else if (treeNode.getLevel() == 1) {
            // Level 1 nodes are drawn as folders without checking the directory flag. The cut
            // variant is used when the node's id equals the activity's remote cut id.
            int cutID = mainActivity.getRemoteCutID();
            if (cutID == treeNode.getId())
                return treeNode.isExpanded() ? openCutExpandDrawable : closeCutExpandDrawable;
            return treeNode.isExpanded() ? expandedDrawable : collapsedDrawable;

        } else {
            boolean is_dir = mainActivity.getSFTPMessage().getUIHandler().isDir(treeNode.getId());
            if (is_dir) {
                String dir = getDescription(treeNode);
                // A two-character name containing ".." can only be exactly "..". It gets the
                // up-directory icon and never a cut icon.
                if (dir.length() == 2 && dir.contains("..")) {
                    return dirUPDrawable;
                } else {
                    int cutID = mainActivity.getRemoteCutID();
                    if (cutID == treeNode.getId())
                        return treeNode.isExpanded() ? openCutExpandDrawable : closeCutExpandDrawable;
                    return treeNode.isExpanded() ? expandedDrawable : collapsedDrawable;

                }
            } else {
                // Plain files get the cut-file icon only when they are the current cut item.
                int cutID = mainActivity.getRemoteCutID();
                if (cutID == treeNode .getId())
                    return fileCutDrawable;
                else
                    return fileDrawable;
            }
        }
    }

    @Override
    protected boolean handleOnTouch(View view, MotionEvent event) {
        // Registering on press and unregistering on release ties the context menu to the remote
        // list only while a finger is down.
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mainActivity.registerForContextMenu(mainActivity.getRemoteTreeViewList());
                break;
            case MotionEvent.ACTION_UP:
                mainActivity.unregisterForContextMenu(mainActivity.getRemoteTreeViewList());
                break;
            default: {
                break;
            }
        }
        // Returning false leaves the event unconsumed, so the tree's own click and long-press
        // handling still runs.
        return false;
    }

    @Override
    public int setListItemWidth(View paramView, TreeNodeInfo<Integer> treenode) {
        // Reports a width of 0 for every row.
        return 0;
    }

    @Override
    public void handleItemClick(View view, Object id) {
        super.handleItemClick(view, id);
        // The base call runs first so that the view it selects can then be recoloured with the
        // remote colour.
        super.getSelectedView().setTextColor(mainActivity.getResources().getColor(R.color.remotecolor));
        // The id object is parsed through its decimal string form into an int node id.
        int val = Integer.parseInt(id.toString(),10);
        boolean is_dir = mainActivity.getSFTPMessage().getUIHandler().isDir(val);
        if (is_dir) {
            final TreeNodeInfo<Integer> infoClicked = treeManager.getNodeInfo(val);
            // Stores the clicked directory's path and id on the activity before any command is
            // sent; getPath here also sets the handler's current home id.
            mainActivity.setRemoteSelectedDir(getPath(infoClicked),val);
            String item = getDescription(infoClicked);
            // A ".." entry sends cd with its path only at level 2. At any other level the click
            // just updates the selection and sends nothing.
            if (item.length() == 2 && item.contains("..")) {
                if (infoClicked.getLevel() == 2)
                    mainActivity.executeCommand("Sending 'cd' command, please wait...", ECommand.cd, getPath(infoClicked));
            } else if (infoClicked.isWithChildren()) {
                // A directory that already has children posts a cmd_update notification with the
                // ready message rather than listing it again.
                mainActivity.getSFTPMessage().notificationHandler(ECommand.cmd_update.getValue(),mainActivity.getString(R.string.msg_ready));
            } else {
                // A directory with no children yet sends ls for its path to fetch its contents.
                mainActivity.executeCommand("Sending 'ls' command, please wait...", ECommand.ls, getPath(infoClicked));
            }
        }
    }
}
