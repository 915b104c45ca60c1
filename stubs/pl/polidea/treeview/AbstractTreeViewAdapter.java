/*
 * Replacement for the tree view library's AbstractTreeViewAdapter, written for this app's callers.
 */
package pl.polidea.treeview;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * A list adapter over the shown nodes of a tree. Each row is the subclass's view, indented by its
 * level, with the subclass's icon before its first TextView.
 */
public abstract class AbstractTreeViewAdapter<T> extends BaseAdapter {
    private static final int INDENT_DP = 20;

    private final Activity activity;
    private final TreeStateManager<T> treeStateManager;
    private List<T> visible;
    boolean collapsible = true;
    private T selectedId = null;
    private TextView selectedView = null;
    private ColorStateList defaultColors = null;

    public AbstractTreeViewAdapter(Activity activity, TreeStateManager<T> treeStateManager, int numberOfLevels) {
        this.activity = activity;
        this.treeStateManager = treeStateManager;
        visible = treeStateManager.getVisibleList();
        treeStateManager.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                visible = AbstractTreeViewAdapter.this.treeStateManager.getVisibleList();
                notifyDataSetChanged();
            }
        });
    }

    public Activity getActivity() {
        return activity;
    }

    public T getTreeId(int position) {
        return visible.get(position);
    }

    /** The icon sits before the row's text, so the gravity has nothing more to place. */
    public void setIndicatorGravity(int gravity) {
    }

    @Override
    public int getCount() {
        return visible.size();
    }

    @Override
    public Object getItem(int position) {
        return getTreeId(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TreeNodeInfo<T> info = treeStateManager.getNodeInfo(getTreeId(position));
        View row = convertView == null ? getNewChildView(info) : updateView(convertView, info);
        TextView text = (TextView) ((LinearLayout) row).getChildAt(0);
        if (defaultColors == null)
            defaultColors = text.getTextColors();
        if (info.getId().equals(selectedId)) {
            text.setTextColor(selectedView == null ? defaultColors : selectedView.getTextColors());
            selectedView = text;
        } else
            text.setTextColor(defaultColors);
        // Rows get no expand or collapse indicator image, which the library adds; only the
        // indentation and the subclass's drawable mark the tree.
        text.setCompoundDrawablesWithIntrinsicBounds(getCustomDrawable(info), null, null, null);
        float density = activity.getResources().getDisplayMetrics().density;
        row.setPadding((int) (info.getLevel() * INDENT_DP * density), 0, 0, 0);
        row.setMinimumWidth(setListItemWidth(row, info));
        row.setOnTouchListener((view, event) -> handleOnTouch(view, event));
        return row;
    }

    public abstract View getNewChildView(TreeNodeInfo<T> treeNodeInfo);

    public abstract LinearLayout updateView(View view, TreeNodeInfo<T> treeNodeInfo);

    protected Drawable getCustomDrawable(TreeNodeInfo<T> treeNodeInfo) {
        return null;
    }

    protected boolean handleOnTouch(View view, MotionEvent event) {
        return false;
    }

    public int setListItemWidth(View view, TreeNodeInfo<T> treeNodeInfo) {
        return 0;
    }

    /** Expands or collapses a node with children, and makes its row the selected one. */
    @SuppressWarnings("unchecked")
    public void handleItemClick(View view, Object id) {
        T treeId = (T) id;
        TreeNodeInfo<T> info = treeStateManager.getNodeInfo(treeId);
        if (info.isWithChildren()) {
            if (!info.isExpanded())
                treeStateManager.expandDirectChildren(treeId);
            else if (collapsible)
                treeStateManager.collapseChildren(treeId);
        }
        selectedId = treeId;
        selectedView = (TextView) ((LinearLayout) view).getChildAt(0);
    }

    public TextView getSelectedView() {
        return selectedView;
    }
}
