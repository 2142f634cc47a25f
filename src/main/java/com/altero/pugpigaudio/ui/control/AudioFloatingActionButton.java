/*
 * Draggable floating image button that opens the audio player when tapped. onTouch handles the
 * whole gesture. ACTION_DOWN records the start point, and ACTION_MOVE drags the view while keeping
 * it inside its parent. ACTION_UP either performs a click, when the finger barely moved, or snaps
 * the button to the nearest corner. Status and navigation bar heights are read once at
 * construction and keep the button clear of those bars.
 */
package com.altero.pugpigaudio.ui.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;

import com.altero.pugpigaudio.domain.PugpigAudioPlayer;
import com.altero.pugpigaudio.util.ResourceUtil;

@SuppressWarnings({"unused", "WeakerAccess"})
public class AudioFloatingActionButton extends AppCompatImageView implements View.OnClickListener, View.OnTouchListener {

	private static final float CLICK_DRAG_TOLERANCE = 10; // Movement below this distance still counts as a tap.
	private float downRawX;
	private float downRawY;
	// Offset from the finger to the view's position, fixed at ACTION_DOWN, so the view keeps the
	// same grip point while dragged.
	private float dX;
	private float dY;
	private int navigationBarHeight = 0;
	private int statusBarHeight = 0;

	public AudioFloatingActionButton(Context context) {
		super(context);
		init();
	}

	public AudioFloatingActionButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AudioFloatingActionButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setOnTouchListener(this);
		setOnClickListener(this);
		float scale = getContext().getResources().getDisplayMetrics().density;
		// Converts dp to pixels with rounding. At density 1.5, 16 dp gives 24.5, truncated to 24
		// px, and 88 dp below gives 132 px.
		int padding  = (int)((16*scale) + 0.5f);
		setPadding(padding, padding, padding, padding);
		int scaled88dp = (int)((88*scale) + 0.5f);
		setMaxHeight(scaled88dp);
		setMaxWidth(scaled88dp);
		setAdjustViewBounds(true);
		// Read only once. Both are 0 unless the device was in portrait when the button was built,
		// and they are not refreshed after rotation.
		navigationBarHeight = ResourceUtil.getNavigationBarHeight();
		statusBarHeight = ResourceUtil.getStatusBarHeight();
	}

	@Override
	public void onClick(View v) {
		PugpigAudioPlayer.getUIEventListener().onOpenAudioPlayer(getContext());
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {

		// The view's layout params must be MarginLayoutParams, or this cast throws.
		ViewGroup.MarginLayoutParams lParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			downRawX = event.getRawX();
			downRawY = event.getRawY();
			// Raw coordinates are relative to the screen, while getX is relative to the parent.
			// Storing the difference lets each move convert straight back to parent coordinates.
			dX = view.getX() - downRawX;
			dY = view.getY() - downRawY;
			return true; // Consumed
		} else if (action == MotionEvent.ACTION_MOVE) {
			int viewWidth = view.getWidth();
			int viewHeight = view.getHeight();
			View viewParent = (View)view.getParent();
			int parentWidth = viewParent.getWidth();
			int parentHeight = viewParent.getHeight();
			float newX = event.getRawX() + dX;
			newX = Math.max(lParams.leftMargin, newX); // Don't allow the FAB past the left hand side of the parent
			// Example: a parent 1080 wide, a view 200 wide and a right margin of 40 give a largest
			// x of 840.
			newX = Math.min(parentWidth - viewWidth - lParams.rightMargin, newX); // Don't allow the FAB past the right hand side of the parent
			float newY = event.getRawY() + dY;
			newY = Math.max(lParams.topMargin + statusBarHeight, newY); // Don't allow the FAB past the top of the parent
			newY = Math.min(parentHeight - viewHeight - lParams.bottomMargin - navigationBarHeight, newY); // Don't allow the FAB past the bottom of the parent
			// Zero duration places the view immediately on each move event.
			view.animate().x(newX).y(newY).setDuration(0).start();
			return true; // Consumed
		} else if (action == MotionEvent.ACTION_UP) {
			float upRawX = event.getRawX();
			float upRawY = event.getRawY();
			float upDX = upRawX - downRawX;
			float upDY = upRawY - downRawY;
			// Only the net displacement on each axis is compared, so a drag that ends near its
			// start still counts as a tap.
			if (Math.abs(upDX) < CLICK_DRAG_TOLERANCE && Math.abs(upDY) < CLICK_DRAG_TOLERANCE) {
				return performClick();
			} else {
				int x = (int)view.getX();
				int y = (int)view.getY();
				int height = view.getHeight();
				int width = view.getWidth();
				View viewParent = (View)view.getParent();
				int parentWidth = viewParent.getWidth();
				int parentHeight = viewParent.getHeight();
				int newX;
				// Snapping ignores the margins used while dragging. Example: in a parent 1080
				// wide, a view 200 wide at x 300 has its centre at 400, left of 540, so it snaps
				// to x 0.
				if(x + width/2 > parentWidth/2) {
					newX = parentWidth - width;
				} else {
					newX = 0;
				}
				int newY;
				if(y + height/2 > parentHeight/2) {
					newY = parentHeight - height - navigationBarHeight;
				} else {
					newY = statusBarHeight;
				}
				view.animate().x(newX).y(newY).setDuration(250).start();
				return true; // Consumed
			}
		} else {
			// Other actions, such as ACTION_CANCEL, fall back to the default touch handling.
			return super.onTouchEvent(event);
		}
	}

}
