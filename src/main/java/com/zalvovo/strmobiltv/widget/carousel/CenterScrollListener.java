package com.zalvovo.strmobiltv.widget.carousel;

import android.support.v7.widget.RecyclerView;

/**
 * When a scroll of a carousel comes to rest, moves the item nearest to the centre into it.
 */
public class CenterScrollListener extends RecyclerView.OnScrollListener {

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (newState == RecyclerView.SCROLL_STATE_IDLE && layoutManager instanceof CarouselLayoutManager) {
            recyclerView.smoothScrollToPosition(((CarouselLayoutManager) layoutManager).getCenterItemPosition());
        }
    }
}
