package com.appspot.sgbuseslegacy;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A ListView whose rows can be dragged onto another row. A plain tap still reaches the row's own
 * views; once the finger moves past the touch slop the list takes the gesture, and letting go over
 * another row tells the DropListener both list positions.
 */
public class TouchInterceptor extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	private DropListener mDropListener;
	private final int mTouchSlop;
	private int mDragPos = INVALID_POSITION;
	private float mDownY;
	private boolean mDragging;

	public TouchInterceptor(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setDropListener(DropListener l) {
		mDropListener = l;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDragPos = rowAt(ev);
			mDownY = ev.getY();
			mDragging = false;
		} else if (startsDrag(ev)) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!startsDrag(ev)) {
			return super.onTouchEvent(ev);
		}
		int action = ev.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mDragging = false;
			int to = rowAt(ev);
			if (action == MotionEvent.ACTION_UP && to != INVALID_POSITION && to != mDragPos
					&& mDropListener != null) {
				mDropListener.drop(mDragPos, to);
			}
		}
		return true;
	}

	// A drag starts when a row was pressed and the finger has moved past the touch slop.
	private boolean startsDrag(MotionEvent ev) {
		if (!mDragging && ev.getAction() == MotionEvent.ACTION_MOVE && mDragPos != INVALID_POSITION
				&& Math.abs(ev.getY() - mDownY) > mTouchSlop) {
			mDragging = true;
		}
		return mDragging;
	}

	// The row under the event, or INVALID_POSITION over the footer or outside the rows.
	private int rowAt(MotionEvent ev) {
		int position = pointToPosition((int) ev.getX(), (int) ev.getY());
		return position < getCount() - getFooterViewsCount() ? position : INVALID_POSITION;
	}
}
