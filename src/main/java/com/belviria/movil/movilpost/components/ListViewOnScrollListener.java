package com.belviria.movil.movilpost.components;

import android.widget.AbsListView;

/**
 * Scroll listener that reports only when scrolling comes to rest, wherever the list stands.
 */
public abstract class ListViewOnScrollListener implements AbsListView.OnScrollListener {

    public abstract void onScrollStateIdle();

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE) {
            onScrollStateIdle();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
