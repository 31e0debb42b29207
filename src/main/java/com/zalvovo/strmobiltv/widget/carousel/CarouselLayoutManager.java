package com.zalvovo.strmobiltv.widget.carousel;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Lays the items out in a row of equal slots centred on scrollPosition (counted in items, so 2.5
 * is halfway between the items 2 and 3). With circleLayout the row wraps around: past the last
 * item comes the first again. Only the horizontal layout is made; both callers ask for it.
 */
public class CarouselLayoutManager extends RecyclerView.LayoutManager {

    /**
     * Called for each laid out child with its distance from the centre in items (0 = centre).
     */
    public interface PostLayoutListener {
        void onLayoutChild(View child, float offsetFromCenter);
    }

    boolean circleLayout;
    PostLayoutListener postLayoutListener;
    float scrollPosition = 0;
    int itemWidth, itemHeight;

    public CarouselLayoutManager(int orientation, boolean circleLayout) {
        this.circleLayout = circleLayout;
    }

    public void setPostLayoutListener(PostLayoutListener postLayoutListener) {
        this.postLayoutListener = postLayoutListener;
    }

    /**
     * The adapter position of the item nearest to the centre.
     */
    public int getCenterItemPosition() {
        int count = getItemCount();
        return count == 0 ? 0 : Math.floorMod(Math.round(scrollPosition), count);
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }

    @Override
    public boolean canScrollHorizontally() {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int count = state.getItemCount();
        if (count == 0) {
            removeAndRecycleAllViews(recycler);
            return;
        }
        scrollPosition = limit(scrollPosition, count);
        // All items are taken to be the size of the first one.
        detachAndScrapAttachedViews(recycler);
        View first = recycler.getViewForPosition(0);
        addView(first);
        measureChildWithMargins(first, 0, 0);
        itemWidth = getDecoratedMeasuredWidth(first);
        itemHeight = getDecoratedMeasuredHeight(first);
        detachAndScrapView(first, recycler);
        fill(recycler, count);
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int count = state.getItemCount();
        if (count == 0 || itemWidth == 0) {
            return 0;
        }
        float wanted = scrollPosition + (float) dx / itemWidth;
        float allowed = circleLayout ? wanted : limit(wanted, count);
        int consumed = allowed == wanted ? dx : Math.round((allowed - scrollPosition) * itemWidth);
        scrollPosition = limit(allowed, count);
        fill(recycler, count);
        return consumed;
    }

    @Override
    public void scrollToPosition(int position) {
        scrollPosition = position;
        requestLayout();
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        int count = state.getItemCount();
        float diff = position - scrollPosition;
        if (circleLayout && count > 0) {
            // The shorter way round
            diff -= count * Math.round(diff / count);
        }
        recyclerView.smoothScrollBy(Math.round(diff * itemWidth), 0);
    }

    /**
     * Keeps the position within the items: wrapped for the circle, clamped otherwise.
     */
    float limit(float position, int count) {
        if (circleLayout) {
            return ((position % count) + count) % count;
        }
        return Math.max(0, Math.min(count - 1, position));
    }

    void fill(RecyclerView.Recycler recycler, int count) {
        detachAndScrapAttachedViews(recycler);
        int half = (getWidth() - getPaddingLeft() - getPaddingRight()) / 2;
        int centerX = getPaddingLeft() + half;
        int top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - itemHeight) / 2;
        int center = Math.round(scrollPosition);
        // In the circle, count consecutive slots around the centre hold each item once.
        int from = circleLayout ? center - (count - 1) / 2 : 0;
        int to = circleLayout ? center + count / 2 : count - 1;
        for (int i = from; i <= to; i++) {
            float offset = i - scrollPosition;
            if (Math.abs(offset) * itemWidth >= half + itemWidth / 2f) {
                continue;
            }
            View child = recycler.getViewForPosition(Math.floorMod(i, count));
            addView(child);
            measureChildWithMargins(child, 0, 0);
            int left = centerX + Math.round(offset * itemWidth) - itemWidth / 2;
            layoutDecoratedWithMargins(child, left, top, left + itemWidth, top + itemHeight);
            if (postLayoutListener != null) {
                postLayoutListener.onLayoutChild(child, offset);
            }
        }
        for (RecyclerView.ViewHolder holder : new ArrayList<>(recycler.getScrapList())) {
            recycler.recycleView(holder.itemView);
        }
    }
}
