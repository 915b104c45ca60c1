/*
 * Replacement for the tree view library's TreeViewList, written for this app's callers.
 */
package pl.polidea.treeview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/** A ListView of tree rows: a tap hands the row's tree id to the adapter's handleItemClick. */
public class TreeViewList extends ListView {

    public TreeViewList(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemClickListener((parent, view, position, id) -> adapter().handleItemClick(view, adapter().getTreeId(position)));
    }

    private AbstractTreeViewAdapter<?> adapter() {
        return (AbstractTreeViewAdapter<?>) getAdapter();
    }

    /** Whether a tap on an expanded row collapses it; the adapter must be set first. */
    public void setCollapsible(boolean collapsible) {
        adapter().collapsible = collapsible;
    }
}
