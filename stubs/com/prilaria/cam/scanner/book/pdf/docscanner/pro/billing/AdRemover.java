package com.prilaria.cam.scanner.book.pdf.docscanner.pro.billing;

import android.util.Log;

/**
 * Stands in for the in-app billing purchase "Remove Ad" (Google Play billing, not rebuilt here).
 * Callers reach it as MainActivity.adRemover.removeAd(). No store is reachable, so the purchase
 * never completes: it answers unpaid and the free edition's screens stay as they are.
 */
public class AdRemover {

	/** Starts the "Remove Ad" purchase; returns whether it was paid, which is never. */
	public boolean removeAd() {
		Log.e("", "Remove Ad: billing not available, purchase not made");
		return false;
	}
}
