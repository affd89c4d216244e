/*
 * Every touch that onTouch receives goes to a GestureDetector built in the constructor, and its
 * onFling decides whether the finished gesture is a horizontal swipe. It then calls onSwipeLeft or
 * onSwipeRight, which do nothing unless overridden. onDown has to claim the first touch, or the
 * later moves and the fling never reach the detector.
 */
package pelrono.dubstepr;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns a horizontal fling on a view into onSwipeLeft or onSwipeRight. A fling that is mostly
 * vertical, too short or too slow is not a swipe.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    /**
     * Both limits are in pixels: at least 100 px of horizontal travel and a horizontal speed of at
     * least 100 px per second.
     */
    private static final int SWIPE_DISTANCE = 100;
    private static final int SWIPE_VELOCITY = 100;

    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Taking the down event is what lets the rest of the gesture reach this listener.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // e1 can be null when the detector never saw the down event of this gesture, and
                // without a start point no distance can be measured.
                if (e1 == null) {
                    return false;
                }
                float diffX = e2.getX() - e1.getX();
                float diffY = e2.getY() - e1.getY();
                // A move from x 300 to 260 with no vertical change gives diffX -40, under 100, so
                // it is ignored; 300 to 20 gives -280 and counts as a left swipe.
                if (Math.abs(diffX) <= Math.abs(diffY) || Math.abs(diffX) < SWIPE_DISTANCE
                        || Math.abs(velocityX) < SWIPE_VELOCITY) {
                    return false;
                }
                if (diffX > 0) {
                    onSwipeRight();
                } else {
                    onSwipeLeft();
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The detector's answer is returned, so the view treats the touch as handled whenever the
        // detector used it.
        return gestureDetector.onTouchEvent(event);
    }

    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }
}
