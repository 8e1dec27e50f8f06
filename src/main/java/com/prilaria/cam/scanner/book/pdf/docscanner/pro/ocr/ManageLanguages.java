/*
 * Lists the OCR languages and downloads a missing one when it is tapped. The download runs as an
 * AsyncTask that streams the file to disk while a modal progress dialog shows the percentage.
 * Names come from R.array.languagenames and file codes from R.array.iso6393, matched by position,
 * so both arrays must have the same order and length. When a download ends, with success or not,
 * the adapter is refreshed.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner.pro.ocr;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.prilaria.cam.scanner.book.pdf.docscanner.pro.BaseActivity;
import com.prilaria.cam.scanner.book.pdf.docscanner.pro.MainActivity;
import com.prilaria.cam.scanner.book.pdf.docscanner.pro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists the OCR languages through LanguageAdapter. A tap on one not installed downloads its
 * traineddata from the address in the "tessdata_url" setting into the storage folder's tessdata,
 * as OCRActivity does.
 */
public class ManageLanguages extends BaseActivity {
	LanguageAdapter adapter = null;
	/**
	 * Parallel to the adapter's names: codes[i] gives the file name for row i.
	 */
	String[] codes = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manage_languages);
		codes = getResources().getStringArray(R.array.iso6393);
		adapter = new LanguageAdapter(this, new ArrayList<String>(Arrays.asList(getResources()
				.getStringArray(R.array.languagenames))));
		ListView list = (ListView) findViewById(R.id.lang_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only a missing file starts a download; tapping an installed language does
				// nothing. The check looks in adapter.tessdataPath while the task writes under
				// storageDirectory + "tessdata/", so both must name the same folder.
				if (!new File(adapter.tessdataPath, codes[position] + ".traineddata").exists())
					new InstallTask(codes[position], adapter.languages.get(position)).execute();
			}
		});
	}

	final class InstallTask extends AsyncTask<Void, Integer, Boolean> {
		private final String languageCode;
		private final String languageName;
		/**
		 * Created together with the task, here on the UI thread from the click.
		 */
		private ProgressDialog dialog = new ProgressDialog(ManageLanguages.this);

		InstallTask(String languageCode, String languageName) {
			this.languageCode = languageCode;
			this.languageName = languageName;
		}

		@Override
		protected void onPreExecute() {
			dialog.setMessage("Downloading " + languageName + "...");
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// Cannot be cancelled, so it stays up until the download finishes or fails.
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			File file = new File(MainActivity.storageDirectory + "tessdata/" + languageCode + ".traineddata");
			HttpURLConnection connection = null;
			try {
				// Creates the tessdata folder if needed; the result is not checked, so a failure
				// only shows when the file is opened.
				file.getParentFile().mkdirs();
				// The address prefix comes from the settings, with the app's string resource as
				// the default; the code and ".traineddata" are appended to it.
				String base = getSharedPreferences("settings", MODE_PRIVATE).getString("tessdata_url", getString(R.string.tessdata_url));
				URL url = new URL(base + languageCode + ".traineddata" + (languageCode.equals("guj") ? "?raw=true" : ""));
				connection = (HttpURLConnection) url.openConnection();
				connection.connect();
				// Any status other than 200 counts as failure, and no file has been opened yet.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					return false;
				// This is -1 when the server sends no length; progress is then never published.
				int fileLength = connection.getContentLength();
				InputStream input = connection.getInputStream();
				OutputStream output = new FileOutputStream(file);
				try {
					byte[] data = new byte[4096];
					long total = 0;
					int count;
					while ((count = input.read(data)) != -1) {
						total += count;
						if (fileLength > 0)
							publishProgress((int) (total * 100 / fileLength));
						output.write(data, 0, count);
					}
				} finally {
					// Both streams are closed even when a read or write throws; the exception then
					// goes on to the catch below.
					output.close();
					input.close();
				}
				return true;
			} catch (Exception e) {
				// a failed download leaves no partial file behind
				file.delete();
				return false;
			} finally {
				// The connection is released on success, on a non-200 status and on failure alike.
				if (connection != null)
					connection.disconnect();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Runs on the UI thread with the percentage sent by publishProgress.
			dialog.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			dialog.dismiss();
			if (!result)
				Toast.makeText(ManageLanguages.this, "Could not install " + languageName + ".", Toast.LENGTH_LONG).show();
			// The rows are redrawn whatever the outcome.
			adapter.notifyDataSetChanged();
		}
	}
}
