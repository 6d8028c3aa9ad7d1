package dalbenex.irongrudge3;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Same swipe detection as ConsumingSwipeListener, but it leaves touches unconsumed so the view's
 * own click and touch handling still runs. Only the finger-up of a sideways swipe that fired its
 * callback reaches the view as a cancel, so a list does not also click the row under it.
 */
public class PassiveSwipeListener implements View.OnTouchListener {
	private final GestureDetector gestureDetector = new GestureDetector(new PassiveSwipeGestureHandler());
	
	/** Set by onFling when a sideways swipe fired; onTouch then cancels that event for the view. */
	private boolean swiped = false;
	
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
		boolean handled = gestureDetector.onTouchEvent(event);
		if (swiped) {
			swiped = false;
			event.setAction(MotionEvent.ACTION_CANCEL);
		}
		return handled;
	}
	
	private final class PassiveSwipeGestureHandler extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent event) {
			// Returning false lets the view handle the down event. Later events, and so flings,
			// arrive only when the view's own handling takes the gesture, for example a clickable
			// view.
			return false;
		}

		@Override
		public boolean onFling( MotionEvent e1, MotionEvent e2, float velocityX, float velocityY ) {
			try {
				float diffY = e2.getY() - e1.getY();
				float diffX = e2.getX() - e1.getX();
				// The larger axis decides; a diagonal fling fires at most one callback. Example:
				// dx -40, dy 200 counts as a down swipe.
				if ( Math.abs( diffX ) > Math.abs( diffY ) ) {
					// Requires both more than 100 px of travel and more than 100 px/s of speed.
					if ( Math.abs( diffX ) > 100 && Math.abs( velocityX ) > 100 ) {
						// A list scrolls, and so drops the click, only on vertical moves: a
						// sideways swipe must cancel it here. A vertical one keeps its finger-up,
						// which the list needs for its own fling.
						swiped = true;
						if ( diffX > 0 ) {
							onSwipeRight();
						} else {
							onSwipeLeft();
						}
					}
				} else {
					if ( Math.abs( diffY ) > 100 && Math.abs( velocityY ) > 100 ) {
						if ( diffY > 0 ) {
							onSwipeDown();
						} else {
							onSwipeUp();
						}
					}
				}
			} catch (Exception exception) {
				// Exceptions thrown from the swipe callbacks are printed, not propagated.
				exception.printStackTrace();
			}
			
			// Do not consume
			return false;
		}
	}
}
