/*
 * Lets a finger drag at the top of a WebView pull the page down, and on release past a threshold
 * asks the bridge to reload from the network. It also shows a spinner while a refresh runs.
 * onTouch serves as the view's touch listener. On down it asks the page through SCROLL_CHECK
 * whether the touched spot is at its top; on move it takes the gesture over once the drag is
 * clearly downward and moves the view; on up it decides on the reload. showRefresh and
 * finishRefresh bracket a refresh, and a generation counter lets pending page answers from a
 * cancelled gesture be ignored.
 */
package cz.brivadex.mmailer.host;

import android.content.res.ColorStateList;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

final class PullToRefresh implements View.OnTouchListener {
    private static final long MIN_REFRESH_INDICATOR_MS = 320;
    private static final int MOTION_DURATION_MS = 180;
    // Returns true when the touched element is not editable or a frame and
    // neither it, its ancestors nor the document are scrolled down.
    static final String SCROLL_CHECK = "(function(x,y){var viewport=window.visualViewport;var scale=window.devicePixelRatio*(viewport?viewport.scale:1);var node=document.elementFromPoint(x/scale,y/scale);if(!node||(document.scrollingElement&&document.scrollingElement.scrollTop>1))return false;for(;node;node=node.parentElement){if(node.isContentEditable||/^(INPUT|TEXTAREA|SELECT|IFRAME|FRAME)$/.test(node.tagName))return false;if(Math.abs(node.scrollTop)>1)return false;}return true;})";

    private final WebView view;
    private final MailBridge bridge;
    /**
     * touchSlop is the platform slop in pixels, while threshold and maxOffset are 64 dp and 104 dp
     * converted with the screen density.
     */
    private final float touchSlop;
    private final float threshold;
    private final float maxOffset;
    private final float density;
    private final Runnable hideRefresh = this::hideRefresh;
    /**
     * Bumped by cancel and dispose so that a SCROLL_CHECK answer from an earlier gesture no longer
     * sets atTop.
     */
    private int generation;
    /**
     * Uptime before which finishRefresh only schedules the hide instead of doing it.
     */
    private long indicatorUntil;
    private boolean tracking;
    /**
     * True once move has taken the gesture from the WebView; from then on onTouch reports the
     * events as consumed.
     */
    private boolean ownsTouch;
    /**
     * Set only by the SCROLL_CHECK answer of the current generation, so it is false until the page
     * replies.
     */
    private boolean atTop;
    private boolean refreshing;
    private ProgressBar spinner;
    private float startX;
    private float startY;

    PullToRefresh(WebView view, MailBridge bridge) {
        this.view = view;
        this.bridge = bridge;
        touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        density = view.getResources().getDisplayMetrics().density;
        threshold = 64f * density;
        maxOffset = 104f * density;
    }

    /**
     * Ends tracking for the current gesture and drops any pending page answer; the view slides
     * back unless a refresh is holding it open.
     */
    void cancel() {
        generation++;
        tracking = false;
        atTop = false;
        if (!refreshing && view.getTranslationY() != 0) {
            settle(0);
        }
    }

    /**
     * Detaches from the view entirely: the pending hide, the animation, the offset and the
     * spinner; the generation bump keeps a late script answer from acting.
     */
    void dispose() {
        view.removeCallbacks(hideRefresh);
        view.animate().cancel();
        view.setTranslationY(0);
        generation++;
        if (spinner != null && spinner.getParent() instanceof ViewGroup) {
            ((ViewGroup) spinner.getParent()).removeView(spinner);
        }
    }

    private void settle(float offset) {
        // Cancelling first keeps two animations from competing over translationY.
        view.animate().cancel();
        view.animate()
                .translationY(offset)
                .setDuration(MOTION_DURATION_MS)
                .setInterpolator(new DecelerateInterpolator())
                .start();
    }

    /** Show the refresh indicator.
     *
     * When {@code animated}, the page slides down to reveal it; otherwise
     * the page stays in place. */
    void showRefresh(boolean animated) {
        // A pending hide from an earlier finishRefresh would otherwise remove the spinner of this
        // new refresh.
        view.removeCallbacks(hideRefresh);
        refreshing = true;
        indicatorUntil = SystemClock.uptimeMillis() + MIN_REFRESH_INDICATOR_MS;
        // The spinner is created lazily and only when the parent is a RelativeLayout, centred 12
        // dp below the top; with any other parent there is no spinner and the page is never slid
        // down.
        if (spinner == null && view.getParent() instanceof RelativeLayout) {
            RelativeLayout parent = (RelativeLayout) view.getParent();
            spinner = new ProgressBar(view.getContext(), null, android.R.attr.progressBarStyle);
            spinner.setIndeterminate(true);
            spinner.setIndeterminateTintList(ColorStateList.valueOf(0xFF1D4ED8));
            spinner.setContentDescription("Obnovování stránky");
            int size = Math.round(28f * density);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.topMargin = Math.round(12f * density);
            parent.addView(spinner, params);
        }
        if (spinner != null) spinner.setVisibility(View.VISIBLE);
        if (animated && spinner != null) {
            // A 52 dp offset uncovers the 28 dp spinner placed 12 dp from the top, which ends at
            // 40 dp.
            settle(52f * density);
        } else {
            view.animate().cancel();
            view.setTranslationY(0);
        }
    }

    /** Hide the indicator once it has been shown for the minimum time. */
    void finishRefresh() {
        if (!refreshing) {
            return;
        }
        view.removeCallbacks(hideRefresh);
        // Finishing 100 ms after showRefresh leaves 220 ms, so the hide is posted for then; at 400
        // ms remaining is negative and it hides at once.
        long remaining = indicatorUntil - SystemClock.uptimeMillis();
        if (remaining > 0) {
            view.postDelayed(hideRefresh, remaining);
        } else {
            hideRefresh();
        }
    }

    private void hideRefresh() {
        refreshing = false;
        if (spinner != null) spinner.setVisibility(View.GONE);
        if (view.getTranslationY() != 0) {
            settle(0);
        }
    }

    /**
     * A resistance curve: the offset approaches maxOffset but never reaches it. With slop 8 and
     * maxOffset 104, a 112 px drag gives pulled 104 and offset 52, and distances below slop give
     * 0.
     */
    static float dragOffset(float distance, float slop, float maxOffset) {
        float pulled = Math.max(0, distance - slop);
        return maxOffset * pulled / (maxOffset + pulled);
    }

    /**
     * A move counts as a pull only if it covers at least slop downward and at least 1.5 times its
     * sideways distance; y 90 with x 50 passes (75), while x 70 fails (105).
     */
    static boolean isDownwardPull(float x, float y, float slop) {
        return y >= slop && y >= Math.abs(x) * 1.5f;
    }

    @Override
    public boolean onTouch(View ignored, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Every gesture starts unowned and, through cancel, with a new generation.
                ownsTouch = false;
                cancel();
                // Only finger touches qualify, and only while the WebView itself cannot scroll
                // further up.
                if (!refreshing && event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER
                        && bridge.canPullToRefresh()
                        && !view.canScrollVertically(-1)) {
                    // Ask the page whether the touched element is at its top;
                    // a result from an older gesture is ignored.
                    tracking = true;
                    startX = event.getRawX();
                    startY = event.getRawY();
                    final int generation = this.generation;
                    // event.getX and getY are view pixels; the script divides them by
                    // devicePixelRatio and the visual viewport scale to reach CSS coordinates.
                    view.evaluateJavascript(SCROLL_CHECK
                                    + "(" + event.getX() + "," + event.getY() + ")",
                            result -> {
                                if (generation == this.generation) {
                                    atTop = "true".equals(result);
                                }
                            });
                }
                // Down is never consumed, so the WebView sees the gesture normally until move
                // takes it over.
                return false;
            case MotionEvent.ACTION_MOVE:
                return move(event);
            case MotionEvent.ACTION_CANCEL:
                boolean wasOwned = ownsTouch;
                ownsTouch = false;
                cancel();
                // A cancel is reported as consumed only when this listener had owned the gesture.
                return wasOwned;
            case MotionEvent.ACTION_UP:
                boolean consumed = ownsTouch;
                // At release the drag must still be owned and at the top, and must clear the
                // larger threshold rather than touchSlop; an owned drag that ends short of 64 dp
                // only springs back.
                boolean reload = consumed
                        && tracking
                        && atTop
                        && bridge.canPullToRefresh()
                        && !view.canScrollVertically(-1)
                        && isDownwardPull(event.getRawX() - startX, event.getRawY() - startY,
                                threshold);
                ownsTouch = false;
                if (reload) {
                    bridge.reloadFromNetwork(true);
                }
                cancel();
                return consumed;
            // A second finger ends tracking, but ownership lasts until up or cancel.
            case MotionEvent.ACTION_POINTER_DOWN:
                cancel();
                return ownsTouch;
            default:
                return ownsTouch;
        }
    }

    private boolean move(MotionEvent event) {
        if (!tracking) {
            return ownsTouch;
        }
        float downward = event.getRawY() - startY;
        float horizontal = event.getRawX() - startX;
        if (!ownsTouch) {
            // An upward or mainly horizontal movement ends tracking for the
            // rest of the gesture.
            if (downward < -touchSlop || Math.abs(horizontal) > touchSlop
                    && Math.abs(horizontal) > downward) {
                cancel();
                return false;
            }
            // Not yet a pull, so the event is left to the WebView and the test repeats on the next
            // move; atTop stays false until the page has answered.
            if (!atTop || !isDownwardPull(horizontal, downward, touchSlop)
                    || !bridge.canPullToRefresh()
                    || view.canScrollVertically(-1)) {
                return false;
            }
            // Take over the gesture: the WebView gets a cancel for it.
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            try {
                view.onTouchEvent(cancel);
            } finally {
                cancel.recycle();
            }
            // A running settle animation would otherwise override the drag offset set below.
            view.animate().cancel();
            ownsTouch = true;
        }
        view.setTranslationY(dragOffset(downward, touchSlop, maxOffset));
        return true;
    }
}
