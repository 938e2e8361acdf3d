/*
 * Callbacks ObservableListView makes during one touch gesture: down, each move, then up or cancel.
 */
package com.wellaren.view.observablescrollview;

/**
 * Touch scroll events of ObservableListView.
 */
public interface ObservableScrollViewCallbacks {
    void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging);

    void onDownMotionEvent();

    void onUpOrCancelMotionEvent(ScrollState scrollState);
}
