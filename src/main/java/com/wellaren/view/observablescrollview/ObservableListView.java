/*
 * Forwards touch events to the callbacks before the ListView handles them. A down records the
 * start Y and re-arms firstScroll; each move reports the current vertical scroll offset, with
 * firstScroll true only on the gesture's first move; up or cancel reports a ScrollState. With no
 * callbacks set nothing is reported, and every event still reaches super.onTouchEvent.
 */
package com.wellaren.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A ListView that reports its touch scrolls to ObservableScrollViewCallbacks. It leaves the
 * ListView's own OnScrollListener alone, so endless scroll keeps working.
 */
public class ObservableListView extends ListView {
    public ObservableScrollViewCallbacks callbacks;
    public float downY;
    public boolean firstScroll;

    public ObservableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (callbacks != null) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downY = ev.getY();
                    // This is reset on each down, so the first move of every gesture is flagged.
                    firstScroll = true;
                    callbacks.onDownMotionEvent();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // dragging is passed as true because this path runs only for finger moves.
                    callbacks.onScrollChanged(computeVerticalScrollOffset(), firstScroll, true);
                    firstScroll = false;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // A finger that went up scrolls the content up
                    ScrollState state = ev.getY() < downY ? ScrollState.UP : ev.getY() > downY ? ScrollState.DOWN : ScrollState.STOP;
                    callbacks.onUpOrCancelMotionEvent(state);
                    break;
            }
        }
        return super.onTouchEvent(ev);
    }
}
