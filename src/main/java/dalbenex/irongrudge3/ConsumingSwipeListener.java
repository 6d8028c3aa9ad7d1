/*
 * Detects swipes in four directions on a view and hands them to overridable callbacks, claiming
 * each down event. A fling counts along whichever axis moved further, and only when both that
 * distance and that velocity exceed 100. For example, dx -150, dy 40 and vx -800 call onSwipeLeft.
 */
package dalbenex.irongrudge3;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class ConsumingSwipeListener implements View.OnTouchListener {
	private final GestureDetector gestureDetector = new GestureDetector(new SwipeGestureHandler());
	
	public void onSwipeDown() {}
	
	public void onSwipeLeft() {
		throw new NullPointerException();
	}

	public void onSwipeRight() {
		throw new NullPointerException();
	}

	public void onSwipeUp() {}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}
	
	private final class SwipeGestureHandler extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent event) {
			// Returning true claims the down event, so the detector keeps receiving the gesture
			// and can report the fling.
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				float diffY = e2.getY() - e1.getY();
				float diffX = e2.getX() - e1.getX();
				if (Math.abs(diffX) > Math.abs(diffY)) {
					if (Math.abs(diffX) > 100 && Math.abs(velocityX) > 100) {
						if (diffX > 0) {
							onSwipeRight();
						} else {
							onSwipeLeft();
						}
					}
				} else {
					if (Math.abs(diffY) > 100 && Math.abs(velocityY) > 100) {
						if (diffY > 0) {
							onSwipeDown();
						} else {
							onSwipeUp();
						}
					}
				}
			} catch (Exception exception) {
				exception.printStackTrace();
			}

			// Do not consume
			return false;
		}
	}
}
