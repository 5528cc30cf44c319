/*
 * A list view that turns a downward drag, started while the list is at its top, into a refresh
 * callback. Each touch event is tracked and then always passed on to the normal list handling, so
 * scrolling is unchanged. A refresh fires at most once until the owner calls onRefreshComplete.
 */
package com.telvolio.yysfc.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * 下拉刷新的ListView: 在顶部向下拉超过一定距离后松手, 回调onRefresh
 */
public class MyListView extends ListView {

    // 下拉距离阈值(px)
    private static final int PULL_DISTANCE = 60;

    private OnRefreshListener refreshListener;
    private boolean tracking = false;   // 是否从顶部开始拉
    private boolean refreshing = false; // 刷新中, 等待onRefreshComplete
    /**
     * Y position where the current pull began: the down point, or the first move point after the
     * list reached the top.
     */
    private float startY;

    public interface OnRefreshListener {
        void onRefresh();
    }

    public MyListView(Context context) {
        super(context);
    }

    public MyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.refreshListener = listener;
    }

    public void onRefreshComplete() {
        refreshing = false;
        tracking = false;
    }

    private boolean isAtTop() {
        // The list is at its top when the first item shows and its top edge is not above the list;
        // an empty list also counts.
        return getFirstVisiblePosition() == 0
                && (getChildCount() == 0 || getChildAt(0).getTop() >= 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                tracking = isAtTop();
                startY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // 向上滑动后回到顶部, 从这里开始算
                if (!tracking && isAtTop()) {
                    tracking = true;
                    startY = ev.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
                // Example: a pull that starts at y=100 and is released at y=170 moves 70, which is
                // more than 60, so onRefresh runs; a release at 150 moves only 50 and does
                // nothing. The distance is in raw pixels.
                if (tracking && !refreshing && refreshListener != null
                        && ev.getY() - startY > PULL_DISTANCE) {
                    refreshing = true;
                    refreshListener.onRefresh();
                }
                tracking = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                break;
        }
        return super.onTouchEvent(ev);
    }
}
