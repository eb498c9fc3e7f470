/*
 * Ties a render view and an optional ad banner to the activity lifecycle: subclasses assign
 * renderer, adContainer and adView, showAd and hideAd toggle the banner, and onPause and onResume
 * forward to the render view. The banner is attached once and afterwards only shown or hidden, so
 * the edge it sits on is fixed by the first showAd call.
 */
package com.synolia.render;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;

/**
 * An activity that hosts a RenderView and an ad banner in a RelativeLayout. The render view is
 * paused and resumed with the activity, and releaseResources runs on every pause.
 */
public abstract class BaseAdActivity extends Activity {
	public RenderView renderer = null;
	protected RelativeLayout adContainer = null;
	protected AdView adView = null;

	/**
	 * Adds the banner to the container on first use, at the bottom for position 1 and at the top
	 * otherwise, and shows it.
	 */
	public void showAd(int position) {
		// Both fields must be set by the subclass; until then showAd does nothing.
		if (null == adView || null == adContainer)
			return;
		// The banner is attached only once, so later calls keep the first position; adding a view
		// that already has a parent would throw.
		if (null == adView.getParent()) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(1 == position ? RelativeLayout.ALIGN_PARENT_BOTTOM : RelativeLayout.ALIGN_PARENT_TOP);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			adContainer.addView(adView, params);
		}
		adView.setVisibility(View.VISIBLE);
	}

	public void hideAd() {
		if (null != adView)
			adView.setVisibility(View.GONE);
	}

	/**
	 * Called on every pause, after the render view has paused.
	 */
	protected abstract void releaseResources();

	@Override
	protected void onPause() {
		super.onPause();
		if (null != renderer)
			renderer.onPause();
		releaseResources();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (null != renderer)
			renderer.onResume();
	}
}
