/*
 * Lists language names as rows marked Installed or Not Installed, depending on whether tessdata
 * holds a .traineddata file for that language. The name list and the iso6393 string array are
 * matched by index, so the list must follow the array's order.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner.pro.ocr;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prilaria.cam.scanner.book.pdf.docscanner.pro.MainActivity;
import com.prilaria.cam.scanner.book.pdf.docscanner.pro.R;

import java.io.File;
import java.util.ArrayList;

public class LanguageAdapter extends BaseAdapter{
	/**
	 * Built once per adapter from the storage directory value at construction time.
	 */
	String tessdataPath = MainActivity.storageDirectory + "/tessdata";
	String emptyText = "null";
	LayoutInflater inflater = null;
	Context context = null;
	int initialCount = 0, installedCount = 0;
	public ArrayList<String> languages = null;
	String[] isoCodes = null;
	
	/**
	 * Constructor of LanguageAdapter class
	 */
	public LanguageAdapter (Context context, ArrayList<String> languages) {
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		this.isoCodes = this.context.getResources().getStringArray(R.array.iso6393);				
		this.languages = languages;
	}

	@Override
	public int getCount() {
			// isoCodes must have at least this many entries, or getView fails with
			// ArrayIndexOutOfBoundsException.
			return this.languages.size();
	}

	@Override
	public Object getItem(int position) {
			return null;
	}

	@Override
	public long getItemId(int position) {		
			return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call, and the file check repeats for each row shown.
		convertView = this.inflater.inflate(R.layout.lang_install_row, null);	
		((TextView)convertView.findViewById(R.id.option)).setText(this.languages.get(position));
		TextView status = (TextView)convertView.findViewById(R.id.status);
		
		// For example, position 2 checks tessdata for a file named isoCodes[2] followed by
		// .traineddata.
		File traindata = new File (this.tessdataPath, this.isoCodes[position] + ".traineddata");
		if (traindata.exists()) {
			status.setTextColor(Color.parseColor("#43CD80"));
			status.setText("Installed");
		} else {
			status.setTextColor(Color.parseColor("#B0171F"));
			status.setText("Not Installed");
		}
		
		return convertView;
	}
}
