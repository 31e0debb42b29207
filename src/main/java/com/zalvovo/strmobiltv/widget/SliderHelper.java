/*
 * Slides a LinearLayout panel in and out beside a RelativeLayout handle by changing the panel's
 * left or right margin in its RelativeLayout.LayoutParams, chosen by isLeft. The first global
 * layout pass measures both views to set the open and closed margins, then snaps the panel closed.
 * Dragging the handle moves the margin with the finger within those bounds, and lifting the finger
 * animates it to the nearer bound. An optional listener hears when a drag starts on a closed panel
 * and whenever close runs.
 */
package com.zalvovo.strmobiltv.widget;

import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class SliderHelper {

    LinearLayout llContent;
    RelativeLayout rlHandle;
    boolean isLeft;

    float downX;
    float startX;

    /**
     * Margin bounds, both -1 until the first layout pass; open or close called earlier animates
     * toward -1.
     */
    int openX = -1;
    int closedX = -1;
    int handleSize = -1;
    boolean inited = false;

    /**
     * Starts true, but the first layout pass calls close, which sets it false.
     */
    public boolean isOpened = true;

    public OnSliderOpenClose onSliderOpenClose;

    public SliderHelper(LinearLayout llContent, RelativeLayout rlHandle, final boolean isLeft) {
        this.llContent = llContent;
        this.rlHandle = rlHandle;
        this.isLeft = isLeft;

        // Hidden until the first layout pass has moved it to its closed margin, so the open
        // position never flashes on screen.
        this.llContent.setVisibility(LinearLayout.INVISIBLE);
        llContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (!inited) {
                    openX = 0;
                    // Negative, so only a strip as wide as the handle stays in view: handle 40 px
                    // and panel 300 px give -260.
                    closedX = rlHandle.getWidth() - SliderHelper.this.llContent.getWidth();
                    handleSize = isLeft ? -SliderHelper.this.rlHandle.getWidth() : SliderHelper.this.rlHandle.getWidth();
                    close();
                    // A panel made GONE before this pass stays GONE.
                    if (SliderHelper.this.llContent.getVisibility() != LinearLayout.GONE) {
                        SliderHelper.this.llContent.setVisibility(LinearLayout.VISIBLE);
                    }
                }
                // The listener is never removed; this flag keeps later layout passes from
                // re-closing the panel.
                inited = true;
            }
        });

        rlHandle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

                    if (onSliderOpenClose != null) {
                        if (!isOpened) {
                            onSliderOpenClose.Opening();
                        }
                    }

                    // The raw screen X and the margin at touch-down are the base each MOVE adds
                    // its offset to.
                    downX = motionEvent.getRawX();
                    if (isLeft) {
                        startX = ((RelativeLayout.LayoutParams) llContent.getLayoutParams()).leftMargin;
                    } else {
                        startX = ((RelativeLayout.LayoutParams) llContent.getLayoutParams()).rightMargin;
                    }
                } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    // For a right-side panel, moving left must grow rightMargin, so the sign
                    // flips.
                    float changeX = isLeft ? motionEvent.getRawX() - downX : downX - motionEvent.getRawX(); // direction
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) llContent.getLayoutParams();
                    if (isLeft) {
                        lp.leftMargin = (int) (startX + changeX);
                        // Clamps the margin to the range from closedX to openX, so the panel can't
                        // be dragged past either edge.
                        if (lp.leftMargin > openX) {
                            lp.leftMargin = openX;
                        } else if (lp.leftMargin < closedX) {
                            lp.leftMargin = closedX;
                        }
                    } else {
                        lp.rightMargin = (int) (startX + changeX);
                        if (lp.rightMargin > openX) {
                            lp.rightMargin = openX;
                        } else if (lp.rightMargin < closedX) {
                            lp.rightMargin = closedX;
                        }
                    }

                    llContent.setLayoutParams(lp);
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    int target;
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) llContent.getLayoutParams();
                    if (isLeft) {
                        target = lp.leftMargin;
                    } else {
                        target = lp.rightMargin;
                    }

                    // Snaps to the nearer bound: with openX 0 and closedX -260, margin -120 is 120
                    // from open and 140 from closed, so it opens; a tie closes.
                    if (Math.abs(target - openX) < Math.abs(target - closedX)) {
                        open();
                    } else {
                        close();
                    }
                }
                // Consuming every event keeps MOVE and UP coming to this handle after DOWN.
                return true;
            }
        });
    }

    public void open() {
        isOpened = true;
        animate(openX);
    }

    public void close() {
        isOpened = false;
        if (onSliderOpenClose != null) {
            // Fires as the close animation begins, not when it ends.
            onSliderOpenClose.Closed();
        }
        animate(closedX);
    }

    public void openHandle() {
        // Only alpha changes; the handle keeps its place in the layout.
        rlHandle.animate().alpha(1);
    }

    public void closeHandle() {
        rlHandle.animate().alpha(0);
    }

    void animate(int target) {
        // The same LayoutParams object is changed on every frame, and requestLayout applies it.
        final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) llContent.getLayoutParams();
        int start = isLeft ? lp.leftMargin : lp.rightMargin;
        ValueAnimator animator = ValueAnimator.ofInt(start, target);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                if (isLeft) {
                    lp.leftMargin = (int) animator.getAnimatedValue();
                } else {
                    lp.rightMargin = (int) animator.getAnimatedValue();
                }
                llContent.requestLayout();
            }
        });
        animator.setDuration(300);
        animator.start();
    }

    /**
     * Moves the panel with translationX, apart from the margins that open, close and dragging use.
     */
    void animateTranslate(int start, int target) {
        ValueAnimator animator = ValueAnimator.ofInt(start, target);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                llContent.setTranslationX((Integer) animator.getAnimatedValue());
            }
        });
        animator.setDuration(300);
        animator.start();
    }

    public interface OnSliderOpenClose {
        public void Closed();

        public void Opening();
    }
}
