package com.prilaria.cam.scanner.book.pdf.docscanner.pro.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AbsListView;

import com.prilaria.cam.scanner.book.pdf.docscanner.pro.R;

/**
 * Static helpers for dialog animations, status bar size, view reuse and list scroll state.
 */
final class DialogUtils {

	/**
	 * Get slide or fade In/OutAnimation resId, according to gravity and in or
	 * out mode
	 * 
	 * @param gravity the dialog gravity
	 * @return animation resId, or -1 if no gravity matches
	 */
	static int getSlideAnimation(int gravity, boolean animIn) {
		// Checked in order TOP, BOTTOM, CENTER; -1 if none match. CENTER needs both centre bits,
		// so CENTER_VERTICAL alone matches nothing.
		int animationId = -1;
		if ((gravity & Gravity.TOP) == Gravity.TOP) {
			animationId = animIn ? R.anim.slide_in_top : R.anim.slide_out_top;
		} else if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
			animationId = animIn ? R.anim.slide_in_bottom
					: R.anim.slide_out_bottom;
		} else if ((gravity & Gravity.CENTER) == Gravity.CENTER) {
			animationId = animIn ? R.anim.fade_in_center
					: R.anim.fade_out_center;
		}
		return animationId;
	}

	static int getStatusBarHeight(Context context) {
		// Stays 0 when the platform dimen is missing, because getIdentifier then returns 0.
		int statusBarHeight = 0;
		int resourceId = context.getResources().getIdentifier(
				"status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			statusBarHeight = context.getResources()
					.getDimensionPixelSize(resourceId);
		}
		return statusBarHeight;
	}

	/**
	 * Reuse a view if it's not null or inflate a new view
	 * 
	 * @return inflate or existView
	 */
	static View createOrReuseView(Context context, int resId, View existView) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflates only when no view is given and resId is not -1; otherwise existView is returned
		// as is, possibly null.
		if (existView == null && resId != -1) {
			existView = inflater.inflate(resId, null);
		}
		return existView;
	}

	static void animateHeight(final View view, int toHeight,
			Animation.AnimationListener listener) {
		// Animates from the current height to toHeight over 200 ms.
		HeightAnimation heightAnimation = new HeightAnimation(view,
				view.getHeight(), toHeight);
		heightAnimation.setAnimationListener(listener);
		heightAnimation.setDuration(200);
		view.startAnimation(heightAnimation);
	}

	/**
	 * Find whether {@link AbsListView} contains no elements or its first
	 * child is at its top.
	 * 
	 * @return true if no elements or the first child is at its top.
	 */
	static boolean isListAtTop(AbsListView absListView) {
		// An empty list counts as at top; otherwise the first element must be shown and sit
		// exactly on the top padding.
		return absListView.getChildCount() == 0
				|| absListView.getFirstVisiblePosition() == 0
				&& absListView.getChildAt(0).getTop() == absListView
						.getPaddingTop();
	}
}
