package com.zalvovo.strmobiltv.widget.carousel;

import android.view.View;

/**
 * Scales each child down with its distance from the centre, so the centre item is the largest.
 */
public class CarouselZoomPostLayoutListener implements CarouselLayoutManager.PostLayoutListener {

    @Override
    public void onLayoutChild(View child, float offsetFromCenter) {
        float scale = 1f / (1f + 0.4f * Math.abs(offsetFromCenter));
        child.setScaleX(scale);
        child.setScaleY(scale);
    }
}
