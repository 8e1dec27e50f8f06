/*
 * Runs the OCR screen. An image named by the "Path" extra is copied to a working JPEG at _path and
 * passed through a perspective crop activity. It is then previewed, optionally binarized with a
 * Bradley local threshold, and read either by the Vision TextRecognizer or by Tesseract. The text
 * lands in an editable field that can be copied, shared or saved through DocumentStore. No crop
 * starts until tessdata/<lang>.traineddata exists under DATA_PATH; if it is missing,
 * OcrInitAsyncTask downloads it and only then builds the language spinner and launches the crop.
 * The language code is shared through the lang field and the "settings" preference "lang", which
 * the spinner, onResume and scanText all use.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner.pro.ocr;

import Catalano.Imaging.Concurrent.Filters.BradleyLocalThreshold;
import Catalano.Imaging.Concurrent.Filters.Grayscale;
import Catalano.Imaging.FastBitmap;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.prilaria.cam.scanner.book.pdf.docscanner.pro.BaseActivity;
import com.prilaria.cam.scanner.book.pdf.docscanner.pro.DocumentStore;
import com.prilaria.cam.scanner.book.pdf.docscanner.pro.MainActivity;
import com.prilaria.cam.scanner.book.pdf.docscanner.pro.R;
import com.prilaria.cam.scanner.book.pdf.docscanner.pro.ZoomableImageView;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;
import com.googlecode.tesseract.android.TessBaseAPI;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import org.xeustechnologies.jtar.TarEntry;
import org.xeustechnologies.jtar.TarInputStream;

/**
 * The screen switches between two layouts. Image mode shows the preview, the filter radios and the
 * scan button. Text mode shows the result field with its copy and share buttons. The switchImage
 * tag records which of the two the toggle last chose.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class OCRActivity extends BaseActivity {
	public static Context context;

	// Every step here reads or overwrites this one file: the copy in onCreate, the gallery result,
	// the crop launch and scanText. So only one image is in work at a time.
	public static String _path = "";


	// Captured from MainActivity.storageDirectory when the class loads and re-read in each
	// onCreate. Several paths append "tessdata/" without a separator, so the value must end in one
	// for those files to land inside the folder.
	public static String DATA_PATH = MainActivity.storageDirectory;

	// Request codes that onActivityResult uses to tell the three kinds of result apart.
	final int CAMERA_PICK = 1;
	final int GALLERY_PICK = 2;
	final int CROP_IMG = 3;

	private ZoomableImageView imageView;
	EditText resultedit = null;
	RadioButton none, bw;
	SeekBar thresholdBar;
	LinearLayout imagepart;
	ImageView switchImage;

	// Written by the scan task's background thread and read in its onPostExecute, which AsyncTask
	// runs after doInBackground returns.
	String recognizedText = null;
	// Tesseract code of the current language. It names the data file <lang>.traineddata and is
	// saved under the "lang" preference.
	String lang = "eng";

	// Copy of the cropped image, 640 pixels wide. Each threshold preview filters a fresh
	// FastBitmap built from this copy, so dragging the bar never compounds earlier passes.
	android.graphics.Bitmap previewBitmap = null;
	Spinner langSpinner = null;
	public ArrayList<String> langlist = null;
	AdapterView.OnItemSelectedListener langListener;
	String[] codes, langs;
	// Both maps stay null until setCustomActionBar runs, which happens only once the data file for
	// lang exists.
	HashMap<String, String> codeToName, nameToCode;
	SeekBar.OnSeekBarChangeListener thresholdListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ocr_activity);

		// Here the recognizer is only probed, then released. scanText builds a new one for each
		// scan.
		TextRecognizer textRecognizer = new TextRecognizer.Builder(this).build();
		textRecognizer.isOperational();
		textRecognizer.release();
		// Tablets get landscape and other devices portrait, chosen by the isTablet boolean
		// resource.
		if (getResources().getBoolean(R.bool.isTablet)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setTitle("");
		// Refreshed here because the static initializer captured the value only once, when the
		// class was first loaded.
		DATA_PATH = MainActivity.storageDirectory;
		
		// putTessdata sets langinstalled. When the data file is missing, it starts a download and
		// leaves the spinner and the crop to that task's onPostExecute.
		putTessdata();
		if (langinstalled)
			setCustomActionBar();

		resultedit = (EditText) findViewById(R.id.ocr_result_edit);
		none = (RadioButton) findViewById(R.id.none);
		bw = (RadioButton) findViewById(R.id.bw);
		thresholdBar = (SeekBar) findViewById(R.id.seek);
		// The bar range 0 to 36 maps to a Bradley brightness limit of 0.00 to 0.36. The start
		// value 9 gives 0.09, and updateImageViewAfCrop resets the bar to the same 9.
		thresholdBar.setMax(36);
		thresholdBar.setProgress(9);

		thresholdListener = new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {

			}

			@Override
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
				// Fires on every change, including programmatic setProgress calls.
				// updateImageViewAfCrop detaches this listener before its reset so no filter pass
				// starts then.
				updateImageViewforBW();

			}
		};
		thresholdBar.setOnSeekBarChangeListener(thresholdListener);

		imageView = (ZoomableImageView) findViewById(R.id.zoomableImageView);

		findViewById(R.id.clipboard).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Blank or whitespace-only text is ignored silently, with no toast.
						String shareBody = resultedit.getText().toString()
								.trim();
						if (!shareBody.equals("")) {
							copyToClipboard(shareBody);
							Toast.makeText(getApplicationContext(), "copied recognized text in clipboard", Toast.LENGTH_LONG).show();
						}
					}
				});

		findViewById(R.id.share).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String shareBody = resultedit.getText().toString()
								.trim();
						if (!shareBody.equals("")) {
							// Sends plain text through ACTION_SEND wrapped in a chooser, so the
							// user picks the receiving app. Nothing is sent when the field is
							// blank.
							Intent sharingIntent = new Intent(
									Intent.ACTION_SEND);
							sharingIntent.setType("text/plain");
							sharingIntent.putExtra(Intent.EXTRA_SUBJECT,
									"智能扫描 - OCR");
							sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
							startActivity(Intent.createChooser(sharingIntent,
									"分享方式"));
						}
					}
				});

		switchImage = (ImageView) findViewById(R.id.switchimg);
		imagepart = (LinearLayout) findViewById(R.id.image_part);
		// The tag is "txt" after updateForText and "img" after updateImageView. Both this click
		// handler and onBackPressed branch on it.
		switchImage.setTag("txt");
		switchImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v.getTag().toString().equals("img")) {
					updateForText();
				} else
					updateImageView();
			}
		});
		findViewById(R.id.ocr_on_img).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						scanText();
					}
				});

		// The two radio buttons are not grouped, so each listener unchecks the other by hand. Only
		// the checked event does work; the uncheck it causes re-enters the other listener with
		// isChecked false and is ignored.
		none.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				if (isChecked == true) {
					bw.setChecked(false);
					thresholdBar.setVisibility(View.INVISIBLE);
					updateImageViewforNONE();
				}
			}
		});
		bw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				if (isChecked == true) {
					none.setChecked(false);

					thresholdBar.setVisibility(View.VISIBLE);
					updateImageViewforBW();
				}
			}
		});
		// The working copy replaces any earlier ocr.jpg. If the image at the "Path" extra can't be
		// decoded, bm is null, and the exception this raises inside the try is only logged.
		_path = DATA_PATH + "/ocr.jpg";
		Bitmap bm = BitmapFactory.decodeFile(getIntent().getExtras().getString(
				"Path"));
		File file = new File(_path);
		if (file.exists())
			file.delete();
		try {
			OutputStream outStream;
			outStream = new FileOutputStream(file);

			// Quality 100 keeps JPEG recompression loss as low as the format allows, since this
			// file feeds both the crop and the OCR.
			bm.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
			outStream.flush();
			outStream.close();

		} catch (Exception e) {

			e.printStackTrace();

		}
		// While a download runs, the crop starts from OcrInitAsyncTask.onPostExecute instead. That
		// callback runs on the main thread after onCreate returns, so ocr.jpg is already written
		// by then.
		if (langinstalled)
			runCropImage();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The save action appears only when the field holds non-blank text. scanText calls
		// invalidateOptionsMenu after filling the field so this method runs again.
		if (resultedit.getText().toString().trim().length() > 0)
			menu.add("save").setIcon(R.drawable.ic_action_save)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items are matched by title because the save item is added without an id.
		if (item.getTitle().equals("save")) {
			DocumentStore.instance.saveOcrResult(resultedit.getText().toString()
					.trim());
		}
		return true;
	}

	// Falls back to the URI's own path when the resolver returns no cursor. Otherwise it reads the
	// DATA column of the first row and closes the cursor.
	private String getRealPathFromURI(Uri contentURI) {
		Cursor cursor = getContentResolver()
				.query(contentURI, null, null, null, null);
		if (cursor == null) {
			return contentURI.getPath();
		} else {
			cursor.moveToFirst();
			int idx = cursor
					.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
			String ss = cursor.getString(idx);
			cursor.close();
			return ss;
		}

	}

	// Makes sure DATA_PATH and its tessdata folder exist, then records in langinstalled whether
	// <lang>.traineddata is present. A failed mkdirs returns early with langinstalled still false
	// and no download started, so onCreate neither builds the spinner nor starts a crop.
	public void  putTessdata(){
		try {

			SharedPreferences prefs = getSharedPreferences("settings",
					MODE_PRIVATE);

			// Dest path for tessdata
			String destPathDataFolder = DATA_PATH;
			String destPathTessdata = destPathDataFolder + "tessdata/";

			// Create destination folders
			for (String path : new String[] { destPathDataFolder,
					destPathTessdata }) {
				File dir = new File(path);
				if (!dir.exists()) {
					if (!dir.mkdirs()) {
						Log.v("",
								"ERROR: Creation of directory " + path
										+ " on sdcard failed");
						return;
					} else {
						Log.v("", "Created directory " + path + " on sdcard");
					}
				}
			}

			// Download tessdata if needed
			if (!(new File(destPathTessdata + lang + ".traineddata")).exists()) {
				langinstalled = false;
					try {
						// The task shows the first dialog with a horizontal bar. The name passed
						// in is used only as a label in its progress messages.
						new OcrInitAsyncTask(new ProgressDialog(OCRActivity.this), new ProgressDialog(OCRActivity.this),
			            		lang, "英文").execute();

					} catch (Exception e) {

						Log.e("", "无法复制 " + lang + " traineddata " + e.toString());
					}
			} else
				langinstalled = true;

		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}
	
	// False until the data file for lang is known to exist, either found by putTessdata or just
	// installed by OcrInitAsyncTask.
	protected boolean langinstalled=false;
	
	// Puts a language spinner into the action bar. It lists the display names of installed data
	// files whose codes appear in the iso6393 array, followed by a sentinel entry that opens
	// ManageLanguages.
	public void setCustomActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);

		actionBar.setDisplayShowCustomEnabled(true);
		View cView = getLayoutInflater().inflate(
				R.layout.custom_action_bar_ocr, null);
		actionBar.setCustomView(cView);

		// codes and langs are parallel arrays: codeToName maps a code to its display name and
		// nameToCode maps it back, so both arrays must have the same length and order.
		codes = getResources().getStringArray(R.array.iso6393);
		langs = getResources().getStringArray(R.array.languagenames);

		codeToName = new HashMap<String, String>();
		nameToCode = new HashMap<String, String>();
		int i = 0;
		for (i = 0; i < codes.length; i++) {
			codeToName.put(codes[i], langs[i]);
			nameToCode.put(langs[i], codes[i]);
		}

		langlist = new ArrayList<String>();
		// Each file name containing ".traineddata" is turned back into a code by removing that
		// suffix, so "deu.traineddata" gives "deu". Codes missing from the array are left out of
		// the list.
		File f = new File(DATA_PATH + "/tessdata");
		File[] fs = f.listFiles();

		for (i = 0; i < fs.length; i++) {
			try {
				if (fs[i].getName().contains(".traineddata")) {
					String code = fs[i].getName().replace(".traineddata", "");
					if (codeToName.containsKey(code))
						langlist.add(codeToName.get(code));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The sentinel always comes last. The selection listener compares against this same
		// literal.
		langlist.add("其它");

		langSpinner = (Spinner) cView.findViewById(R.id.lang_sp);

		SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
		// Loads the saved language, defaulting to "eng", so the spinner opens on the last choice.
		lang = prefs.getString("lang", "eng");
		ArrayAdapter<String> langAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, langlist);
		langAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		langSpinner.setAdapter(langAdapter);
		langSpinner.setSelection(langlist.indexOf(codeToName.get(lang)));

		langListener = new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				String locallang = arg0.getItemAtPosition(arg2).toString();
				// Choosing a real language saves its code at once; commit writes the preference
				// synchronously.
				if (!(locallang.equals("其它"))) {
					lang = nameToCode.get(locallang);
					SharedPreferences sharedpreferences = getSharedPreferences(
							"settings", MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedpreferences.edit();
					editor.putString("lang", lang);
					editor.commit();
				} else {
					// The sentinel is not a language. The spinner snaps back to the current one
					// before ManageLanguages opens, and onResume rebuilds the list when the user
					// returns.
					langSpinner.setSelection(langlist.indexOf(codeToName.get(lang)));
					Intent langintent = new Intent(OCRActivity.this,
							ManageLanguages.class);
					startActivity(langintent);
					Toast.makeText(getApplicationContext(),
							"请安装你需要的语言.", Toast.LENGTH_LONG)
							.show();
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		};
		langSpinner.setOnItemSelectedListener(langListener);
	}

	public void updateImageViewforNONE() {
		imageView.setImageBitmap(previewBitmap);
	}

	// Passes the bar's current value so the delayed check can tell whether the bar has moved
	// since.
	public void updateImageViewforBW() {
		updateImageVBWThread(thresholdBar.getProgress());
	}

	// Debounces dragging. Each change posts a check 100 ms later, and a check starts the filter
	// only if its captured value still equals the bar's value. If the bar passes 10, 11 and 12
	// within 100 ms and stays, only the check for 12 runs. The no-argument Handler binds to the
	// calling thread's looper, which is the main thread for the listeners that call this.
	public void updateImageVBWThread(final int progress) {
		Handler h = new Handler();
		h.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (progress == thresholdBar.getProgress()) {
					new AsyncTask<Void, Bitmap, Bitmap>() {

						@Override
						protected void onPostExecute(Bitmap result) {
							// A null result means the filter failed, and the previous image stays
							// on screen.
							if (result != null) {
								imageView.setImageBitmap(result);
							}
							super.onPostExecute(result);
						}

						@Override
						protected Bitmap doInBackground(Void... arg0) {
							Bitmap enhancedbitmap = null;
							try {
								// Filters previewBitmap rather than the shown image, and reads the
								// bar again, so the limit used is the bar's value when the task
								// runs.
								FastBitmap fb = new FastBitmap(previewBitmap);
								Grayscale g = new Grayscale();
								g.applyInPlace(fb);
								BradleyLocalThreshold bradley = new BradleyLocalThreshold();

								// Example: progress 9 gives 9 * 0.01f, a float just under 0.09,
								// and round(…, 2) brings it back to 0.09.
								float setv = (thresholdBar.getProgress()) * (0.01f);
								Log.e("", "on drag setv before" + setv);
								setv = (float) round(setv, 2);
								Log.e("", "on drag setv after" + setv);

								bradley.setPixelBrightnessDifferenceLimit(setv);
								bradley.applyInPlace(fb);
								enhancedbitmap = fb.toBitmap();
							} catch (Exception e) {
								Log.e("", "catelona exception");
								e.printStackTrace();
							} catch (OutOfMemoryError e) {
								System.gc();
								Log.e("", "catelona exceptionOOM");
								e.printStackTrace();
							}
							return enhancedbitmap;
						}
					}.execute();
				}
			}
		}, 100);
	}

	// Rounds half up to the given number of decimals by scaling with 10^places. Example: 0.125
	// with places 2 becomes 12.5, then 13, then 0.13. Negative places are rejected.
	public double round(double value, int places) {
		if (places < 0)
			throw new IllegalArgumentException();

		long factor = (long) Math.pow(10, places);
		long tmp = Math.round(value * factor);
		return (double) tmp / factor;
	}

	@SuppressWarnings("deprecation")
	public boolean copyToClipboard(String text) {
		boolean copied = true;
		try {
			if (Build.VERSION.SDK_INT < 11) {
				android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				clipboard.setText(text);
			} else {
				// SDK 11 and above
				android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				android.content.ClipData clip = android.content.ClipData
						.newPlainText("hh", text);
				clipboard.setPrimaryClip(clip);
			}
		} catch (Exception e) {
			copied = false;
		}
		return copied;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK, including a cancelled crop, closes this screen.
		if (resultCode == RESULT_OK) {
			// For a camera result, the crop starts on whatever _path now holds; nothing is copied
			// first.
			if (requestCode == CAMERA_PICK) {

				runCropImage();

			} else if (requestCode == GALLERY_PICK) {

				// A gallery pick is decoded from its content URI and re-encoded over ocr.jpg
				// before cropping. A null intent does nothing, and an image that can't be decoded
				// shows a toast and keeps the old file.
				Bitmap bm = null;
				if (data != null) {
					try {

						InputStream inputStream = getContentResolver()
								.openInputStream(data.getData());
						bm = BitmapFactory.decodeStream(inputStream);

					} catch (FileNotFoundException e1) {
						e1.printStackTrace();
					}

					if (bm != null) {
						File file = new File(_path);
						if (file.exists())
							file.delete();
						try {
							OutputStream outStream;
							outStream = new FileOutputStream(file);

							bm.compress(Bitmap.CompressFormat.JPEG, 100,
									outStream);
							outStream.flush();
							outStream.close();

						} catch (Exception e) {

							e.printStackTrace();

						}
						runCropImage();
					} else {
						Toast.makeText(this, "failed to read file.",
								Toast.LENGTH_LONG).show();
					}
				}

			} else if (requestCode == CROP_IMG) {
				// Reloads _path, the path handed to the crop, once the crop reports success.
				updateImageViewAfCrop();
			}

		} else
			finish();
	}

	// Runs recognition on ocr.jpg off the main thread. The image is scaled to 1280 pixels wide,
	// binarized with the bar's limit when bw is checked, and read by one of two engines. The
	// processed bitmap then replaces the preview and the text fills the edit field. If ocr.jpg is
	// absent, an alert is shown instead.
	private void scanText() {
		File fc = new File(_path);
		if (fc.exists()) {
			Bitmap bitmap = BitmapFactory.decodeFile(_path);
			new AsyncTask<Bitmap, Bitmap, Bitmap>() {

				ProgressDialog pd = null;

				@Override
				protected void onPostExecute(Bitmap result) {
					if (pd != null)
						pd.dismiss();
					imageView.setImageBitmap(result);
					updateForText();
					resultedit.setText(recognizedText);
					invalidateOptionsMenu();
					super.onPostExecute(result);
				}

				@Override
				protected void onPreExecute() {
					// The dialog ignores touches outside it and is dismissed in onPostExecute once
					// the task ends.
					pd = new ProgressDialog(OCRActivity.this);
					pd.setMessage("正在检测文本 ..\n请稍候....");
					pd.setCanceledOnTouchOutside(false);
					pd.show();
					super.onPreExecute();
				}

				@Override
				protected Bitmap doInBackground(Bitmap... arg0) {
					Bitmap bitmap = arg0[0];
					System.gc();
					try {

						// Scaling comes before filtering, so the threshold runs on the 1280-wide
						// image rather than on the 640-wide preview.
						bitmap = resizeImage(bitmap);
						System.gc();
						try {
							// Mirrors the preview filter but reads bw and the bar from the
							// background thread. A failure or OutOfMemoryError here keeps the
							// scaled, unfiltered bitmap for OCR.
							if (bw.isChecked()) {
								FastBitmap fb = new FastBitmap(bitmap);
								Grayscale g = new Grayscale();
								g.applyInPlace(fb);
								BradleyLocalThreshold bradley = new BradleyLocalThreshold();

								float setv = (thresholdBar.getProgress()) * (0.01f);
								Log.e("", "last set value before" + setv);
								setv = (float) round(setv, 2);
								Log.e("", "on drag setv after" + setv);

								bradley.setPixelBrightnessDifferenceLimit(setv);
								bradley.applyInPlace(fb);

								bitmap = fb.toBitmap();

							}

						} catch (Exception e) {
							Log.e("", "catelona exception");
							e.printStackTrace();
						} catch (OutOfMemoryError e) {
							System.gc();
							Log.e("", "catelona exceptionOOM");
							e.printStackTrace();
						}

					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					}

					// Vision is tried only for codes listed in the latinlangcode array and only on
					// API 16 or later; every other case goes straight to Tesseract.
					ArrayList<String> latinlangcodes=new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.latinlangcode)));
					if(latinlangcodes.contains(lang)&&Build.VERSION.SDK_INT>=16){
					TextRecognizer textRecognizer = new TextRecognizer.Builder(
							OCRActivity.this).build();
					// A recognizer that isn't operational is released, and Tesseract reads the
					// image instead.
					if (textRecognizer.isOperational()) {

						Frame frame = new Frame.Builder().setBitmap(bitmap)
								.build();
						SparseArray<TextBlock> textBlocks =

						textRecognizer.detect(frame);
						ArrayList<TextBlock> sortedBlocks = new ArrayList<TextBlock>();

						// order the blocks from top to bottom
						while (textBlocks.size() > 0) {
							// Example: blocks keyed 0, 1 and 2 with tops 120, 40 and 40 come out
							// as 1, 2, 0. Key 1 wins the first round because 40 < 120, key 2 ties
							// and loses, then wins the next round. Each block's text is followed
							// by a newline.
							TextBlock tb = getTopOne(textBlocks);
							sortedBlocks.add(tb);
							// getTopOne set topBlockKey just above. Removing that key shrinks the
							// array, so the loop makes one pass per block and then ends.
							textBlocks.remove(topBlockKey);
						}
						StringBuilder sb = new StringBuilder();
						for (int i = 0; i < sortedBlocks.size(); i++) {
							sb.append(sortedBlocks.get(i).getValue());
							sb.append("\n");

						}

						textRecognizer.release();
						recognizedText = sb.toString();
						Log.e("", "API USED:GOOGLEVISIONAPI");
					} else {
						textRecognizer.release();
						// TessBaseAPI.init takes the folder that contains tessdata, so DATA_PATH
						// must hold tessdata/<lang>.traineddata. end releases the native engine
						// after the text is read.
						TessBaseAPI baseApi = new TessBaseAPI();
						baseApi.init(DATA_PATH,
								/* file_name_string e.g."aze" */lang,
								3);
						baseApi.setPageSegMode(3);
						baseApi.setImage(bitmap);
						recognizedText = baseApi.getUTF8Text();
						baseApi.end();
						Log.e("", "API USED:TESSERACT");
					}
					}else{
						// The path for languages outside the Vision list or older APIs follows the
						// same init, set-image, read and end order as the fallback above.
						TessBaseAPI baseApi = new TessBaseAPI();
						baseApi.init(DATA_PATH,
								/* file_name_string e.g."aze" */lang,
								3);
						baseApi.setPageSegMode(3);
						baseApi.setImage(bitmap);
						recognizedText = baseApi.getUTF8Text();
						recognizedText = baseApi.getUTF8Text();
						baseApi.end();
						Log.e("", "API USED:TESSERACT");
					}

					// Returns the scaled, possibly filtered bitmap, so after a scan the image view
					// shows what the engine actually read.
					return bitmap;
				}
			}.execute(bitmap);

		} else
			new AlertDialog.Builder(OCRActivity.this).setMessage("没有图片可供扫描.点击相机或图库来开始扫描.")
					.setPositiveButton("确定", null).create().show();
	}

	int topBlockKey = -1;

	@SuppressLint("NewApi")
	private TextBlock getTopOne(SparseArray<TextBlock> blocks) {
		// Returns the block with the smallest bounding-box top; on equal tops the earlier key wins
		// because the test is strict. It records that block's key in topBlockKey, so the caller
		// must remove that key before the next call or the same block comes back again. The array
		// must not be empty.
		TextBlock topBlock = blocks.get(blocks.keyAt(0));
		int top = blocks.get(blocks.keyAt(0)).getBoundingBox().top;
		int left = blocks.get(blocks.keyAt(0)).getBoundingBox().left;
		topBlockKey = blocks.keyAt(0);
		for (int i = 1; i < blocks.size(); i++) {
			Rect rc = blocks.get(blocks.keyAt(i)).getBoundingBox();
			if (rc.top < top) {
				topBlock = blocks.get(blocks.keyAt(i));
				topBlockKey = blocks.keyAt(i);
				top = rc.top;
				left = rc.left;
			}
		}
		return topBlock;
	}

	// The crop activity gets the working path under "image-path", and its result comes back as
	// CROP_IMG in onActivityResult.
	private void runCropImage() {
		Intent localIntent = new Intent(this, PerspectiveCropFOcr.class);
		localIntent.putExtra("image-path", _path);
		startActivityForResult(localIntent, CROP_IMG);
	}

	// Resets the screen to image mode after a crop. The threshold is reset with its listener
	// detached, so setting 9 does not start a filter pass over the old preview.
	private void updateImageViewAfCrop() {
		Bitmap bitmap = BitmapFactory.decodeFile(_path);

		thresholdBar.setOnSeekBarChangeListener(null);
		thresholdBar.setProgress(9);
		thresholdBar.setOnSeekBarChangeListener(thresholdListener);

		// The preview is 640 pixels wide with aspect ratio kept: a 2560×1920 crop becomes 640×480.
		int width = 640;
		int height = (int) ((double) width / bitmap.getWidth() * bitmap
				.getHeight());
		previewBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);

		imageView.setImageBitmap(previewBitmap);
		resultedit.setVisibility(View.GONE);
		imagepart.setVisibility(View.VISIBLE);
		findViewById(R.id.clipboard).setVisibility(View.GONE);
		findViewById(R.id.share).setVisibility(View.GONE);
		findViewById(R.id.ocr_on_img).setVisibility(View.VISIBLE);
		findViewById(R.id.switchimg).setVisibility(View.GONE);

		// Checking none shows the unfiltered preview. If none was already checked, no change event
		// fires, but the preview was set just above anyway.
		none.setChecked(true);

	}

	// Image mode reached through the toggle. Unlike after a crop, the toggle stays visible so the
	// user can return to the text.
	private void updateImageView() {
		switchImage.setTag("img");
		switchImage.setImageResource(R.drawable.ic_swift);
		resultedit.setVisibility(View.GONE);
		imagepart.setVisibility(View.VISIBLE);
		findViewById(R.id.clipboard).setVisibility(View.GONE);
		findViewById(R.id.share).setVisibility(View.GONE);
		findViewById(R.id.ocr_on_img).setVisibility(View.VISIBLE);
		findViewById(R.id.switchimg).setVisibility(View.VISIBLE);

	}

	// Text mode shows the result field with its copy and share buttons and hides the scan button
	// and image tools.
	private void updateForText() {
		switchImage.setTag("txt");
		switchImage.setImageResource(R.drawable.ic_action_image_view);
		resultedit.setVisibility(View.VISIBLE);
		imagepart.setVisibility(View.GONE);
		findViewById(R.id.clipboard).setVisibility(View.VISIBLE);
		findViewById(R.id.share).setVisibility(View.VISIBLE);
		findViewById(R.id.ocr_on_img).setVisibility(View.GONE);
		findViewById(R.id.switchimg).setVisibility(View.VISIBLE);

	}

	// Scales to 1280 pixels wide, keeping the aspect ratio: 2560×1920 becomes 1280×960. A narrower
	// image is scaled up to that width.
	private Bitmap resizeImage(Bitmap bitmap) {
		int width = 1280;
		int height = (int) ((double) width / bitmap.getWidth() * bitmap
				.getHeight());
		Bitmap b = Bitmap.createScaledBitmap(bitmap, width, height, true);
		return b;
	}

	// Re-checks the language on every resume, for example after returning from ManageLanguages. If
	// lang's data file is gone, lang becomes the first entry listFiles returns for tessdata, minus
	// its suffix, and is saved; listFiles gives no set order. The spinner list is then rebuilt in
	// place and its adapter notified. Any exception, such as an empty folder or a spinner not yet
	// built, is caught and the refresh is skipped.
	@Override
	protected void onResume() {
		try {
			if (!((new File(DATA_PATH + "tessdata/" + lang + ".traineddata"))
					.exists())) {
				lang = new File(DATA_PATH + "tessdata/").listFiles()[0]
						.getName().replace(".traineddata", "");
				SharedPreferences sharedpreferences = getSharedPreferences(
						"settings", MODE_PRIVATE);

				SharedPreferences.Editor editor = sharedpreferences.edit();
				editor.putString("lang", lang);
				editor.commit();
			}
			langlist.clear();
			File f = new File(DATA_PATH + "/tessdata");
			File[] fs = f.listFiles();

			for (int i = 0; i < fs.length; i++) {
				try {
					if (fs[i].getName().contains(".traineddata")) {
						String code = fs[i].getName().replace(
								".traineddata", "");
						if (codeToName.containsKey(code))
							langlist.add(codeToName.get(code));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			langlist.add("其它");
			((ArrayAdapter) langSpinner.getAdapter()).notifyDataSetChanged();

		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		// While the image is shown through the toggle, back returns to the text view instead of
		// closing the screen.
		if (switchImage.getTag().toString().equals("img"))
			switchImage.performClick();
		else
			super.onBackPressed();
	}

	// Downloads <languageCode>.traineddata into tessdata behind a progress dialog. On success it
	// marks the language installed, builds the spinner and starts the crop; on failure an alert
	// closes the screen.
	final class OcrInitAsyncTask extends AsyncTask<String, String, Boolean> {
		private final String languageCode;
		private String languageName;

		private ProgressDialog dialog;
		String TAG = OcrInitAsyncTask.class.getSimpleName();

		OcrInitAsyncTask(ProgressDialog dialog, ProgressDialog prg2,
				String languageCode, String languageName) {
			this.dialog = dialog;
			this.languageCode = languageCode;
			this.languageName = languageName;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog.setTitle("请稍候");
			dialog.setMessage("正在检查数据安装...");
			dialog.setIndeterminate(false);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Any exception from the download is logged as a network problem and reported as
			// failure, which onPostExecute turns into the error alert.
			boolean installSuccess = false;
			try {
				installSuccess = downloadTessdata();
				if (!installSuccess) {
					Log.e(TAG, "下载失败");
					return false;
				}

			} catch (Exception e) {
				Log.e(TAG,
						"IOException received in doInBackground. "
								+ "Is a network connection available?");
				return false;
			}
			return installSuccess;
		}

		/**
		 * Streams the file straight to its final name. It returns true only when the inner try
		 * finishes without returning. An exception deletes the partial file, while a non-200
		 * response or a cancel returns false through the finally block, which closes both streams
		 * and disconnects.
		 */
		private boolean downloadTessdata() {
			HttpURLConnection connection = null;
			OutputStream output = null;
			InputStream input = null;
			boolean success = false;
			try {
				try {
					// The base URL comes from the "tessdata_url" preference, falling back to the
					// string resource. The file name is appended directly, so the base must end
					// with a separator.
					String base = getSharedPreferences("settings", MODE_PRIVATE).getString("tessdata_url", getString(R.string.tessdata_url));
					URL url = new URL(base
							+ languageCode + ".traineddata");
					if (languageCode.equals("guj"))
						url = new URL(base
								+ languageCode + ".traineddata?raw=true");

					connection = (HttpURLConnection) url.openConnection();
					connection.connect();
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
						return false;
					}
					// this will be useful to display download percentage
					// might be -1: server did not report the length
					int fileLength = connection.getContentLength();

					// download the file
					input = connection.getInputStream();
					output = new FileOutputStream(DATA_PATH + "tessdata/"
							+ languageCode + ".traineddata");

					byte data[] = new byte[4096];
					long total = 0;
					int count;

					while ((count = input.read(data)) != -1) {
						// allow canceling while downloading
						if (isCancelled()) {
							input.close();
							return false;
						}
						total += count;
						// publishing the progress....
						if (fileLength > 0) {
							publishProgress("正在下载数据 " + languageName + "...",
									(int) (total * 100 / fileLength) + "");
						}
						output.write(data, 0, count);
					}
				} catch (Exception e) {
					File file = new File(DATA_PATH + "tessdata/" + languageCode
							+ ".traineddata");
					if (file.exists())
						file.delete();
					return false;
				} finally {
					try {
						if (output != null)
							output.close();
						if (input != null)
							input.close();
					} catch (IOException ignored) {
					}

					if (connection != null)
						connection.disconnect();
				}
				success = true;
			} catch (Exception e) {
			}
			return success;
		}

		/**
		 * Fetches a .tar.gz bundle for the language into tessdata through downloadGzippedFileHttp.
		 * A malformed URL is turned into an IllegalArgumentException.
		 */
		private boolean downloadFile() throws IOException {
			boolean downloadSuccess = false;
			try {
				URL url = new URL(
						"https://tesseract-ocr.googlecode.com/files/tesseract-ocr-3.02."
								+ languageCode + ".tar.gz");
				File destinationFile = new File(DATA_PATH
						+ "tessdata/tesseract-ocr-3.02." + languageCode
						+ ".tar");
				downloadSuccess = downloadGzippedFileHttp(url, destinationFile);
			} catch (MalformedURLException e) {
				throw new IllegalArgumentException("Bad URL string.");
			}
			return downloadSuccess;
		}

		/**
		 * Streams the response to <dest>.gz.download, gunzips that to <dest>, and untars the
		 * result into tessdata, publishing progress at each stage. Returns false for a non-200
		 * response or a failure while unpacking.
		 */
		private boolean downloadGzippedFileHttp(URL url,
				File destinationFileName) throws IOException {

			Log.d(TAG, "Sending GET request to " + url + "...");
			publishProgress("正在下载数据 " + languageName + "...", "0");

			HttpURLConnection urlConnection = (HttpURLConnection) url
					.openConnection();

			urlConnection.setAllowUserInteraction(false);
			urlConnection.setInstanceFollowRedirects(true);
			urlConnection.setRequestMethod("GET");
			urlConnection.connect();

			if (!(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK)) {
				Log.e(TAG, "Did not get HTTP_OK response.");
				Log.e(TAG, "Response code: " + urlConnection.getResponseCode());
				Log.e(TAG,
						"Response message: "
								+ urlConnection.getResponseMessage().toString());
				return false;
			} else {
				int fileSize = urlConnection.getContentLength();

				InputStream inputStream = urlConnection.getInputStream();

				File tempFile = new File(destinationFileName.toString()
						+ ".gz.download");

				Log.d(TAG, "Streaming download to "
						+ destinationFileName.toString() + ".gz.download...");

				FileOutputStream fileOutputStream = null;
				int percentCompleteLast = 0;
				try {
					fileOutputStream = new FileOutputStream(tempFile);
				} catch (FileNotFoundException e) {
					Log.e(TAG, "Exception received when opening FileOutputStream.", e);
				}
				int downloadedSize = 0;
				byte[] buffer = new byte[8192];
				int bufferLength = 0;
				while ((bufferLength = inputStream.read(buffer, 0,
						buffer.length)) > 0) {
					fileOutputStream.write(buffer, 0, bufferLength);
					downloadedSize += bufferLength;
					// When the server sends no length, fileSize is -1 and the percent stays
					// negative, so no download progress is published.
					Integer percentComplete = (int) ((downloadedSize /
							(float) fileSize) * 100);

					if (percentComplete > percentCompleteLast) {
						publishProgress("正在下载数据 " + languageName + "...",
								percentComplete.toString());
						percentCompleteLast = percentComplete;
					}

				}
				fileOutputStream.close();

				// Disconnect the http url connection
				if (urlConnection != null) {
					urlConnection.disconnect();
				}

				// Gunzip
				try {
					Log.d(TAG, "Unzipping...");
					File gzippedFile = tempFile;
					// Stripping the suffix gives the .tar path. gunzip writes to that path, and
					// untar reads it and then deletes it.
					File outFilePath = new File(tempFile.toString().replace(
							".gz.download", ""));
					gunzip(gzippedFile, outFilePath);
					untar(outFilePath, new File(DATA_PATH + "tessdata/"));

				} catch (FileNotFoundException e) {
					Log.e(TAG, "File not available for unzipping.");
					return false;
				} catch (IOException e) {
					Log.e(TAG, "Problem unzipping file.");
					return false;
				}

				return true;
			}
		}

		/**
		 * Decompresses zippedFile into outFilePath, then deletes zippedFile. For a name ending in
		 * ".tar.gz.download", progress covers only 0 to 50 so that untar can report 50 to 100.
		 * Example: halfway through such a file, 0.5 * 50 + 0 = 25.
		 */
		private void gunzip(File zippedFile, File outFilePath)
				throws FileNotFoundException, IOException {
			int uncompressedFileSize = getGzipSizeUncompressed(zippedFile);
			int percentCompleteLast = 0;
			int unzippedBytes = 0;
			Integer progressMin = 0;
			Integer progressMax = 100 - progressMin;

			publishProgress("正在解压缩数据 " + languageName + "...",
					progressMin.toString());

			// a tarball still has to be untarred, so gunzip only takes the first half
			if (zippedFile.toString().substring(zippedFile.toString().length() - 16)
					.equals(".tar.gz.download")) {
				progressMax = 50;
			}

			GZIPInputStream gzipInputStream = new GZIPInputStream(
					new BufferedInputStream(new FileInputStream(zippedFile)));

			OutputStream outputStream = new FileOutputStream(outFilePath);
			BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(
					outputStream);

			byte[] data = new byte[8192];
			int len = 0;
			while ((len = gzipInputStream.read(data, 0, 8192)) > 0) {
				bufferedOutputStream.write(data, 0, len);
				unzippedBytes += len;
				Integer percentComplete = ((int) ((unzippedBytes / (float) uncompressedFileSize) * progressMax))
						+ progressMin;
				if (percentComplete > percentCompleteLast) {
					publishProgress("正在解压缩数据 " + languageName + "...",
							percentComplete.toString());
					percentCompleteLast = percentComplete;
				}
			}

			gzipInputStream.close();
			bufferedOutputStream.flush();
			bufferedOutputStream.close();

			if (zippedFile.exists()) {
				zippedFile.delete();
			}
		}

		// the gzip trailer holds the uncompressed size in its last four bytes, little-endian
		private int getGzipSizeUncompressed(File zipFile) throws IOException {
			// Example: trailer bytes 00 10 00 00 are read as b4=0x00, b3=0x10, b2=0 and b1=0,
			// giving 0x1000, which is 4096. The + operators bind before |, but the shifted bytes
			// share no bits, so the result is the same as joining them all with |. The gzip field
			// holds the size modulo 2^32.
			RandomAccessFile raf = new RandomAccessFile(zipFile, "r");

			raf.seek(raf.length() - 4);

			int b4 = raf.read();
			int b3 = raf.read();
			int b2 = raf.read();
			int b1 = raf.read();
			raf.close();
			return (b1 << 24) | (b2 << 16) + (b3 << 8) + b4;
		}

		/**
		 * Writes each entry's data into destinationDir under the part of its name from the last
		 * '/' onward, so folder structure inside the archive is dropped. Example:
		 * "tesseract-ocr/tessdata/eng.traineddata" gives "/eng.traineddata", appended to the
		 * folder path. Entry names are expected to contain a '/'. Progress runs from 50 to 100,
		 * and the tar file is deleted at the end.
		 */
		private void untar(File tarFile, File destinationDir) throws IOException {
			Log.d(TAG, "Untarring...");
			int uncompressedSize = getTarSizeUncompressed(tarFile);
			int percentCompleteLast = 0;
			int unzippedBytes = 0;
			Integer progressMin = 50;
			Integer progressMax = 100 - progressMin;

			publishProgress("正在解压缩数据 " + languageName + "...",
					progressMin.toString());

			TarInputStream tarInputStream = new TarInputStream(
					new BufferedInputStream(new FileInputStream(tarFile)));
			TarEntry entry;

			while ((entry = tarInputStream.getNextEntry()) != null) {

				byte[] data = new byte[8192];

				String pathName = entry.getName();
				String fileName = pathName.substring(pathName.lastIndexOf('/'),
						pathName.length());

				OutputStream outputStream = new FileOutputStream(
						destinationDir + fileName);
				BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(
						outputStream);
				Log.d(TAG, "Writing " + fileName.substring(1, fileName.length())
						+ "...");

				int len;
				while ((len = tarInputStream.read(data, 0, 8192)) != -1) {
					bufferedOutputStream.write(data, 0, len);
					unzippedBytes += len;
					// Example: with 4,000,000 of 8,000,000 bytes written, 0.5 * 50 + 50 = 75.
					Integer percentComplete = ((int) ((unzippedBytes / (float) uncompressedSize) * progressMax))
							+ progressMin;
					if (percentComplete > percentCompleteLast) {
						publishProgress("正在解压缩数据 " + languageName + "...",
								percentComplete.toString());
						percentCompleteLast = percentComplete;
					}
				}

				bufferedOutputStream.flush();
				bufferedOutputStream.close();
			}
			tarInputStream.close();

			if (tarFile.exists()) {
				tarFile.delete();
			}
		}

		/**
		 * Sums the sizes of non-directory entries in one pass over the archive. This total is
		 * untar's progress denominator, so the tar is read twice.
		 */
		private int getTarSizeUncompressed(File tarFile) throws IOException {
			int size = 0;

			TarInputStream tis = new TarInputStream(new BufferedInputStream(
					new FileInputStream(tarFile)));
			TarEntry entry;

			while ((entry = tis.getNextEntry()) != null) {
				if (!entry.isDirectory()) {
					size += entry.getSize();
				}
			}

			tis.close();
			return size;
		}

		/**
		 * message[0] is the dialog text and message[1] a whole-number percent string; every
		 * publishProgress call in this task passes both.
		 */
		@Override
		protected void onProgressUpdate(String... message) {
			super.onProgressUpdate(message);

			int percentComplete = 0;

			percentComplete = Integer.parseInt(message[1]);
			dialog.setMessage(message[0]);
			dialog.setProgress(percentComplete);
			dialog.show();

		}

		/**
		 * Runs on the main thread. Success sets langinstalled and repeats the setup onCreate
		 * skipped: first the spinner, then the crop. Failure shows an alert whose button finishes
		 * the activity. The progress dialog is dismissed in both cases, and any error from
		 * dismissing is ignored.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				langinstalled = true;
				setCustomActionBar();
				runCropImage();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						OCRActivity.this);
				builder.setMessage("无法安装语言包..网络错误.请稍后再试,或者 SD 卡的可用空间不足...");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				builder.show();
			}
			try {
				dialog.dismiss();
			} catch (Exception e) {
			}

		}
	}

	// Reports exactly two items with no data objects behind them. Each getView builds a fresh
	// ImageView sized from the display metrics instead of reusing convertView.
	class OcrResultAdaptor extends BaseAdapter {
		LayoutInflater minflater = null;
		Context context = null;

		OcrResultAdaptor(Context mcontext) {
			minflater = LayoutInflater.from(mcontext);
			this.context = mcontext;
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int arg0, View convertView, ViewGroup arg2) {
			ImageView im = new ImageView(OCRActivity.this);
			DisplayMetrics dplm = getResources().getDisplayMetrics();

			im.getLayoutParams().width = dplm.widthPixels;
			im.getLayoutParams().height = dplm.heightPixels;

			return im;
		}

	}
}
