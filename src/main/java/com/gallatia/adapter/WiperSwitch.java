package com.gallatia.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A two-state switch: a rounded track, green when on and grey when off, with a white knob at
 * the right end when on and at the left end when off. A tap flips it and tells the listener
 * the new status (1 on, 0 off); setStatus only shows a state and tells nobody.
 */
public class WiperSwitch extends View {

	public interface OnSwitchChangedListener {
		void onSwitchChanged(WiperSwitch wiperSwitch, int status);
	}

	private static final int COLOR_ON = Color.rgb(76, 217, 100);
	private static final int COLOR_OFF = Color.rgb(204, 204, 204);
	private static final int DEFAULT_WIDTH_DP = 52;
	private static final int DEFAULT_HEIGHT_DP = 30;

	private boolean status;
	private OnSwitchChangedListener onSwitchChangedListener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF track = new RectF();

	public WiperSwitch(Context context) {
		super(context);
		setClickable(true);
	}

	public WiperSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	public void setOnSwitchChangedListener(OnSwitchChangedListener listener) {
		onSwitchChangedListener = listener;
	}

	/** Shows the given state without calling the listener. */
	public void setStatus(boolean status) {
		this.status = status;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		int width = (int) (DEFAULT_WIDTH_DP * density + 0.5f) + getPaddingLeft() + getPaddingRight();
		int height = (int) (DEFAULT_HEIGHT_DP * density + 0.5f) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float left = getPaddingLeft();
		float top = getPaddingTop();
		float right = getWidth() - getPaddingRight();
		float bottom = getHeight() - getPaddingBottom();
		if (right <= left || bottom <= top) {
			return;
		}
		float height = bottom - top;
		float radius = Math.min(height, right - left) / 2;
		track.set(left, top, right, bottom);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(status ? COLOR_ON : COLOR_OFF);
		canvas.drawRoundRect(track, radius, radius, paint);

		float inset = Math.max(1f, height / 15);
		float knobRadius = radius - inset;
		float knobX = status ? right - radius : left + radius;
		paint.setColor(Color.WHITE);
		canvas.drawCircle(knobX, top + height / 2, knobRadius, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			return true;
		case MotionEvent.ACTION_UP:
			// A release outside the switch is no tap.
			if (event.getX() >= 0 && event.getX() <= getWidth() && event.getY() >= 0
					&& event.getY() <= getHeight()) {
				performClick();
			}
			return true;
		default:
			return true;
		}
	}

	/** Flips the switch, redraws it and tells the listener the new status. */
	@Override
	public boolean performClick() {
		super.performClick();
		status = !status;
		invalidate();
		if (onSwitchChangedListener != null) {
			onSwitchChangedListener.onSwitchChanged(this, status ? 1 : 0);
		}
		return true;
	}
}
