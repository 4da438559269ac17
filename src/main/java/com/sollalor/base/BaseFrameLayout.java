/*
 * Custom view base that inflates a subclass's layout into itself and maps view events to
 * activity-style hooks. Attaching calls onCreate and detaching calls onDestroy. Becoming VISIBLE
 * calls onResume and any other visibility calls onPause. The first onResume also fires
 * onActivityCreated. A released back key reaches onBackPressed only after setRequestFocus(true).
 */
package com.sollalor.base;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class BaseFrameLayout extends FrameLayout implements View.OnKeyListener {
	private static final String TAG = "LifeCycle";

	private boolean  onActivityCreated = false;
	protected Context  context;
	protected Activity activity;

	public BaseFrameLayout(@NonNull Context context) {
		// -1 is passed on as defStyleAttr.
		this(context, null, -1);
	}

	public BaseFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, -1);
	}

	public BaseFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		// The cast sits outside the try, so a context that is not an Activity throws
		// ClassCastException from the constructor.
		this.activity = (Activity) context;
		try {
			// An id of zero or below throws inside the try; it is printed and swallowed, so the
			// view stays empty and init is skipped.
			if (onLayoutId() <= 0) {
				throw new Exception("Please config layout id in onLayoutId() before use !!!");
			}
			((Activity) context).getLayoutInflater().inflate(onLayoutId(), this);
			init(attrs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected abstract int onLayoutId();

	protected abstract void init(AttributeSet attributeSet);

	@CallSuper
	protected void onCreate() {
	}

	/**
	 * only when view appear in root, this method will start only one time
	 */
	@CallSuper
	protected void onActivityCreated() {
	}

	@CallSuper
	protected void onResume() {
		// The flag makes this once per instance: showing, hiding and showing again fires
		// onActivityCreated only on the first show.
		if (!onActivityCreated){
			onActivityCreated = true;
			onActivityCreated();
		}
	}

	@CallSuper
	protected void onPause() {
	}

	@CallSuper
	protected void onDestroy() {
	}

	@CallSuper
	protected void onBackPressed() {
	}

	protected void finishActivity() {
		activity.finish();
	}

	/**
	 * true lets the view take focus and registers it as its own key listener; false undoes both.
	 */
	protected void setRequestFocus(boolean requestFocus) {
		if (requestFocus) {
			setFocusableInTouchMode(true);
			setClickable(true);
			setFocusable(true);
			requestFocus();
			setOnKeyListener(this);
		} else {
			setFocusableInTouchMode(false);
			setClickable(false);
			setFocusable(false);
			setOnKeyListener(null);
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only the release of back is consumed; the key-down event returns false.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				onBackPressed();
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// Both INVISIBLE and GONE count as pause.
		if (visibility == VISIBLE) {
			onResume();
		} else {
			onPause();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		onCreate();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		onDestroy();
	}
}
