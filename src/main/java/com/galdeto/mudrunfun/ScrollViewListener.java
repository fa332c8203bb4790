/*
 * Callback for scroll position changes of a ScrollViewExt.
 */
package com.galdeto.mudrunfun;

public interface ScrollViewListener {

    void onScrollChanged(ScrollViewExt scrollView,
                         int x, int y, int oldx, int oldy);

}
