/*
 * Replacement for the tree view library's InMemoryTreeStateManager, written for this app's callers.
 */
package pl.polidea.treeview;

import android.database.DataSetObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Keeps the tree in memory. A new node starts expanded, so nodes added under it show at once. */
public class InMemoryTreeStateManager<T> implements TreeStateManager<T> {

    private static final class Node<T> {
        final T id;
        final Node<T> parent;
        final List<Node<T>> children = new ArrayList<Node<T>>();
        boolean expanded = true;

        Node(T id, Node<T> parent) {
            this.id = id;
            this.parent = parent;
        }

        int level() {
            return parent == null ? 0 : parent.level() + 1;
        }
    }

    private final Map<T, Node<T>> nodes = new HashMap<T, Node<T>>();
    private final List<Node<T>> topNodes = new ArrayList<Node<T>>();
    private final List<DataSetObserver> observers = new ArrayList<DataSetObserver>();

    @Override
    public boolean isInTree(T id) {
        return nodes.containsKey(id);
    }

    private Node<T> node(T id) {
        Node<T> node = nodes.get(id);
        if (node == null)
            throw new IllegalArgumentException("Node " + id + " is not in the tree");
        return node;
    }

    @Override
    public void addNode(T parent, T child) {
        Node<T> parentNode = parent == null ? null : node(parent);
        Node<T> node = new Node<T>(child, parentNode);
        // A duplicate id is not refused: it replaces the map entry while the old node stays in its
        // parent's list, unlike the library, which throws NodeAlreadyInTreeException.
        nodes.put(child, node);
        (parentNode == null ? topNodes : parentNode.children).add(node);
        refresh();
    }

    @Override
    public void removeNodeRecursively(T id) {
        Node<T> node = node(id);
        forget(node);
        (node.parent == null ? topNodes : node.parent.children).remove(node);
        refresh();
    }

    private void forget(Node<T> node) {
        nodes.remove(node.id);
        for (Node<T> child : node.children)
            forget(child);
    }

    @Override
    public void clear() {
        nodes.clear();
        topNodes.clear();
        refresh();
    }

    @Override
    public void expandDirectChildren(T id) {
        node(id).expanded = true;
        refresh();
    }

    @Override
    public void collapseChildren(T id) {
        node(id).expanded = false;
        refresh();
    }

    @Override
    public TreeNodeInfo<T> getNodeInfo(T id) {
        Node<T> node = node(id);
        return new TreeNodeInfo<T>(id, node.level(), !node.children.isEmpty(), node.expanded);
    }

    @Override
    public T getParent(T id) {
        Node<T> parent = node(id).parent;
        return parent == null ? null : parent.id;
    }

    @Override
    public List<T> getChildren(T id) {
        List<T> ids = new ArrayList<T>();
        for (Node<T> child : node(id).children)
            ids.add(child.id);
        return ids;
    }

    @Override
    public int getLevel(T id) {
        return node(id).level();
    }

    @Override
    public List<T> getVisibleList() {
        List<T> visible = new ArrayList<T>();
        addVisible(topNodes, visible);
        return visible;
    }

    private void addVisible(List<Node<T>> level, List<T> visible) {
        for (Node<T> node : level) {
            visible.add(node.id);
            if (node.expanded)
                addVisible(node.children, visible);
        }
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        observers.add(observer);
    }

    @Override
    public void refresh() {
        for (DataSetObserver observer : observers)
            observer.onChanged();
    }
}
