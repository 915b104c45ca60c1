/*
 * Replacement for the tree view library's TreeBuilder, written for this app's callers.
 */
package pl.polidea.treeview;

/** Adds nodes to a tree, either by level in sequence or by naming the parent. */
public class TreeBuilder<T> {
    private final TreeStateManager<T> manager;
    private T lastAdded = null;

    public TreeBuilder(TreeStateManager<T> manager) {
        this.manager = manager;
    }

    public void clear() {
        manager.clear();
        lastAdded = null;
    }

    /** Adds the node at the given level, under the last added node of the level above. */
    public void sequentiallyAddNextNode(T id, int level) {
        T parent = lastAdded;
        while (parent != null && manager.getLevel(parent) >= level)
            parent = manager.getParent(parent);
        manager.addNode(parent, id);
        lastAdded = id;
    }

    public void addRelation(T parent, T child) {
        manager.addNode(parent, child);
        lastAdded = child;
    }
}
