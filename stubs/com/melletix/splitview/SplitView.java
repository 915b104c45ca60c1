/*
 * Replacement for the split view library's SplitView, written for this app's layout.
 */
package com.melletix.splitview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A vertical LinearLayout whose attributes name its handle, primary and secondary children.
 * Dragging the handle moves the split by changing the primary child's height.
 */
public class SplitView extends LinearLayout {
    private final int handleId;
    private final int primaryId;
    private float lastY;

    public SplitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SplitView);
        handleId = a.getResourceId(R.styleable.SplitView_handle, 0);
        primaryId = a.getResourceId(R.styleable.SplitView_primaryContent, 0);
        a.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findViewById(handleId).setOnTouchListener(this::drag);
    }

    private boolean drag(View handle, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            View primary = findViewById(primaryId);
            LayoutParams params = (LayoutParams) primary.getLayoutParams();
            params.height = Math.max(0, primary.getHeight() + (int) (event.getRawY() - lastY));
            primary.setLayoutParams(params);
        }
        lastY = event.getRawY();
        return true;
    }
}
