/*
 * Replacement for the tree view library's TreeStateManager, written for this app's callers.
 */
package pl.polidea.treeview;

import android.database.DataSetObserver;

import java.util.List;

/** The state of a tree of nodes of type T: their levels, parents, children and expansion. */
public interface TreeStateManager<T> {

    boolean isInTree(T id);

    void removeNodeRecursively(T id);

    void expandDirectChildren(T id);

    TreeNodeInfo<T> getNodeInfo(T id);

    /** Null for a top-level node. */
    T getParent(T id);

    List<T> getChildren(T id);

    /** Top-level nodes are at level 0. */
    int getLevel(T id);

    /** Redraws every list that shows the tree. */
    void refresh();

    /** Adds child as the last child of parent, or as the last top-level node when parent is null. */
    void addNode(T parent, T child);

    void clear();

    void collapseChildren(T id);

    /** The ids of the shown nodes, in order: each node's children follow it while it is expanded. */
    List<T> getVisibleList();

    void registerDataSetObserver(DataSetObserver observer);
}
