package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' banner size: only the standard banner the game asks for.
 */
public final class AdSize {

	public static final AdSize BANNER = new AdSize(320, 50);

	private final int width, height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
