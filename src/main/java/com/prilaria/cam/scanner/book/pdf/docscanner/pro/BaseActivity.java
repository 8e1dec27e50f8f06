/*
 * Loads OpenCV when the class is first initialized and gives activities a crash handler that turns
 * an uncaught throwable into a text report and posts it to a remote endpoint. The inner handler
 * writes the report into the outer report field, logs it, then starts a worker thread that calls
 * saveCrash, which writes the form string, logs the reply and ends the process.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner.pro;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;

public class BaseActivity extends AppCompatActivity {
	String report = "";
	boolean isshown = true;

	// the editors and OCR build OpenCV Mats before anything else touches OpenCV
	static {
		org.opencv.android.OpenCVLoader.initDebug();
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Called only from the worker thread started in uncaughtException, so the network calls here
	 * run off the crashing thread.
	 */
	private void saveCrash(final String poststr) {
		try {
			// Send data
			URL url = new URL("https://crash-reports.example/sendmsg");
			URLConnection conn = url.openConnection();
			conn.setDoOutput(true);
			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
			wr.write(poststr);
			wr.flush();

			// Get the response
			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line;
			StringBuilder sb = new StringBuilder();
			while ((line = rd.readLine()) != null) {
				sb.append(line + "\n");
			}
			Log.e("", "resultdxfxcf:" + sb.toString());

		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached after both a completed post and an IOException, so the process ends once the
		// upload attempt finishes either way.
		System.exit(0);
	}

	public class TopExceptionHandler implements Thread.UncaughtExceptionHandler {

		public TopExceptionHandler(Activity app) {
			Thread.getDefaultUncaughtExceptionHandler();

		}

		public void uncaughtException(Thread t, Throwable e) {

			final StackTraceElement[] arr = e.getStackTrace();
			// Overwrites the shared report field, then appends the throwable, its indented stack
			// frames and the frames of its direct cause; deeper causes are not included.
			report = e.toString() + "\n\n";
			report += "--------- Stack trace ---------\n\n";
			for (int i = 0; i < arr.length; i++) {
				report += "    " + arr[i].toString() + "\n";
			}
			report += "-------------------------------\n\n";

			// If the exception was thrown in a background thread inside
			// AsyncTask, then the actual exception can be found with getCause
			report += "--------- Cause ---------\n\n";
			Throwable cause = e.getCause();
			if (cause != null) {
				report += cause.toString() + "\n\n";
				final StackTraceElement[] arr2 = cause.getStackTrace();
				for (int i = 0; i < arr2.length; i++) {
					report += "    " + arr2[i].toString() + "\n";
				}
			}
			report += "-------------------------------\n\n";

			Log.e("Report ::", "Report" + report);
			try {
				String version = BaseActivity.this.getPackageManager().getPackageInfo(
						BaseActivity.this.getPackageName(), 0).versionName;
				// The report is appended after the CrashLog key as is; if the package lookup
				// throws, no thread starts and the report exists only in the log.
				final String poststr = "AppName=SMSCF&Version=" + version + "&CrashLog=" + report;
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						saveCrash(poststr);
					}
				});

				thread.start();
			} catch (PackageManager.NameNotFoundException e2) {
				e2.printStackTrace();
			}
		}

	}

}
