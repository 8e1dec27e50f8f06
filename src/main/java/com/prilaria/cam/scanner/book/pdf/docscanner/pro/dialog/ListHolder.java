package com.prilaria.cam.scanner.book.pdf.docscanner.pro.dialog;

import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.prilaria.cam.scanner.book.pdf.docscanner.pro.R;

/**
 * Dialog holder whose content is a ListView; each header or footer goes either into a fixed
 * container or into the list itself.
 */
public class ListHolder implements AdapterView.OnItemClickListener, ListContract{

    private int backgroundResId;
    private View headerView, footerView;
    private ListView listView;
    private ViewGroup headerContainer, footerContainer;
    private OnListItemClickListener itemClickListener;
    private View.OnKeyListener keyListener;

    @Override
    public View getContentView() {
        return listView;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup parent) {
        // setBackgroundResId must be called before this, because the background is read only here.
        View dialogView = inflater.inflate(R.layout.dialog_list, parent, false);
        View outmostContainer = dialogView.findViewById(R.id.dialogplus_outmost_container);
        outmostContainer.setBackgroundResource(backgroundResId);

        listView = dialogView.findViewById(R.id.dialogplus_list);
        listView.setOnItemClickListener(this);
        // Every key event is forwarded, so setOnKeyListener must be called before any key arrives,
        // or a NullPointerException is thrown.
        listView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyListener == null) {
                    throw new NullPointerException("keyListener should not be null");
                }
                return keyListener.onKey(v, keyCode, event);
            }
        });

        headerContainer = dialogView.findViewById(R.id.dialogplus_header_container);
        footerContainer = dialogView.findViewById(R.id.dialogplus_footer_container);

        return dialogView;
    }

    @Override
    public void setBackgroundResId(int backgroundResId) {
        this.backgroundResId = backgroundResId;
    }

    @Override
    public void setOnKeyListener(View.OnKeyListener keyListener) {
        this.keyListener = keyListener;
    }

    @Override
    public void addHeader(View view, boolean isInflated) {
        // If it is an inflated view, then put it into the header container,
        // or else, add it to ListView
        if (isInflated) {
            // createView must have run first, since the containers and listView are null until
            // then. Only the last header is remembered.
            headerContainer.addView(view);
        } else {
            listView.addHeaderView(view);
        }

        headerView = view;
    }

    @Override
    public void setAdapter(BaseAdapter adapter) {
        // Needs createView to have run first, because listView is created there.
        listView.setAdapter(adapter);
    }

    @Override
    public void setOnItemClickListener(OnListItemClickListener listItemClickListener) {
        this.itemClickListener = listItemClickListener;
    }

    @Override
    public View getHeaderView() {
        return headerView;
    }

    @Override
    public void addFooter(View view, boolean isInflated) {
        // If it is an inflated view, then put it into the footer container,
        // or else, add it to ListView
        if (isInflated) {
            // As with headers, only the last footer is kept in footerView.
            footerContainer.addView(view);
        } else {
            listView.addFooterView(view);
        }

        footerView = view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position is lowered by the headers added to the list itself, e.g. with one such header
        // list position 3 is reported as 2; headers in the container take no list position.
        if (itemClickListener != null) {
            // If ListView's header has been set, eliminate its size from the reported position
            itemClickListener.onListItemClick(parent.getItemAtPosition(position), view,
                    position - listView.getHeaderViewsCount());
        }
    }
}
