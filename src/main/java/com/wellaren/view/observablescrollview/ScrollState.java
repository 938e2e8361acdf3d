package com.wellaren.view.observablescrollview;

/**
 * Direction of a finished touch scroll: UP when the content moved up (the finger went up), DOWN
 * when it moved down, STOP when it did not move.
 */
public enum ScrollState {
    STOP,
    UP,
    DOWN
}
