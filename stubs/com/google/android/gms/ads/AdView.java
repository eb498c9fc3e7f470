package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for Google Mobile Ads' banner view, which no registry here serves: a plain View that
 * keeps its unit id and size and loads no ads. Only the members the game calls.
 */
public class AdView extends View {

	private String adUnitId = null;
	private AdSize adSize = null;

	public AdView(Context context) {
		super(context);
	}

	/**
	 * Either setter can be called again here, while the real AdView allows only one call.
	 */
	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}
}
