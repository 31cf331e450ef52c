/*
 * A FrameLayout that spots a horizontal drag toward larger x and reports it through onSwipeLeft
 * when the finger lifts. onInterceptTouchEvent watches the gesture only while a listener is set,
 * and takes it from the children once the drag is far enough and mostly horizontal. onTouchEvent
 * then tracks each move, drops the swipe if the finger moves back toward smaller x, and calls the
 * listener on ACTION_UP if the swipe still stands. The two methods share the flag and coordinate
 * fields.
 */
package ralvatix.yuxip.com.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class SwiperLayout extends FrameLayout {

    /**
     * Set in onInterceptTouchEvent and cleared by a backward move or by ACTION_UP.
     */
    private boolean isLeftSwipe = false;
    private float startX;
    private float startY;
    /**
     * The last x seen in onTouchEvent, reset to 0 at the end of each gesture.
     */
    private float touchX;
    private OnSwipeListener mSwipeListener;
    public SwiperLayout(Context context) {
        super(context);
    }

    public SwiperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwiperLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnSwipeListener(OnSwipeListener listener){
        mSwipeListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        if(mSwipeListener != null){
            switch (ev.getAction()){
                case MotionEvent.ACTION_DOWN:
                    startX = ev.getX();
                    startY = ev.getY();
                    break;

                case MotionEvent.ACTION_MOVE:
                    float dx = ev.getX() - startX;
                    float dy = ev.getY()-startY;
                    // Example: a down at (50,200) and a move to (180,230) give dx 130 > 100 and
                    // 130 > 3 × 30, so the gesture is taken. A move to (180,260) gives 130 < 3 ×
                    // 60, so it is not.
                    if(dx > 100 && dx > Math.abs(dy)*3){
                        if(!isLeftSwipe)
                            isLeftSwipe = true;
                        // Returning true sends later events of the gesture to this view's
                        // onTouchEvent, and the children get a cancel.
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Resets the state for the next gesture when a child kept the gesture up to
                    // the lift.
                    isLeftSwipe = false;
                    startX = 0;
                    startY = 0;
                    touchX = 0;
                    break;
            }
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()){
            case MotionEvent.ACTION_MOVE:

                // Any step back toward smaller x drops the swipe, so only a drag that keeps moving
                // toward larger x counts.
                if(touchX > event.getX())
                    isLeftSwipe = false;

                touchX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
                // isLeftSwipe is only set inside the branch that checks for a listener.
                if(isLeftSwipe){
                    mSwipeListener.onSwipeLeft();
                }
                isLeftSwipe = false;
                startX = 0;
                startY = 0;
                touchX = 0;
                break;
        }
        return super.onTouchEvent(event);
    }

    public interface OnSwipeListener{
        void onSwipeLeft();
    }
}
