/*
 * Checks that a header added to a ListHolder does not shift the position given to its item-click
 * listener: a click at list position 0 is reported as 0.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner.pro.dialog;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ListHolderTest {

    @Test
    public void aHeaderInTheContainerLeavesTheClickedPositionAsItIs() {
        Context context = RuntimeEnvironment.getApplication();
        ListHolder holder = new ListHolder();
        holder.createView(LayoutInflater.from(context), new FrameLayout(context));
        holder.addHeader(new TextView(context), true);
        holder.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new String[] {"first", "second"}));
        // Starts at -2, a value no click gives, so a listener that never fires fails the check.
        final int[] reported = {-2};
        holder.setOnItemClickListener(new OnListItemClickListener() {
            @Override
            public void onListItemClick(Object item, View view, int position) {
                reported[0] = position;
            }
        });
        ((ListView) holder.getContentView()).performItemClick(null, 0, 0);
        assertEquals(0, reported[0]);
    }
}
