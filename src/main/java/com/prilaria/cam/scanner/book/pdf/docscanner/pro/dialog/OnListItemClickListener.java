package com.prilaria.cam.scanner.book.pdf.docscanner.pro.dialog;

import android.view.View;

/**
 * Clicked list item callback; ListHolder passes a position with any header in the list subtracted.
 */
public interface OnListItemClickListener {
	/**
	 * A callback for ListView item click
	 * 
	 * @param item
	 *            the clicked item
	 * @param view
	 *            the clicked view
	 * @param position
	 *            the position
	 */
	void onListItemClick(Object item, View view, int position);
}
