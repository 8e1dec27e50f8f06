/*
 * Lets the user stamp caption text onto an image file and save the result. onCreate decodes the
 * file named by the "image-path" extra into a mutable bitmap and wraps it in a Canvas. Each
 * touch-down on the image draws the caption in the current paint at the matching bitmap pixel. The
 * bitmap, canvas and paint fields are shared by all listeners, and text size, colour and caption
 * are kept in default SharedPreferences. Apply hands the bitmap to DocumentStore and saves it on a
 * background thread. Clear reloads the file from disk and must rebuild the canvas.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner.pro;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class AddCaption extends BaseActivity{
	
	private View.OnTouchListener touchListener;
	Bitmap bitmap;
	Canvas canvas;
	Paint paint;
	Matrix matrix;
	float touchX = 0, touchY = 0, offsetX = 0, offsetY = 0, scale = 1.0f;
	ImageView editImage = null;

	EditText captionText = null;
	private ImageButton sizeButton;
	LinearLayout progressLayout = null;

	/**
	 * Decodes the file through a file Uri and the ContentResolver, opening the stream twice
	 * because the bounds-only pass consumes it. The bitmap must be mutable for a Canvas to draw
	 * into it. Below API 11 inMutable is unavailable, so the bitmap is copied to a mutable
	 * ARGB_8888 one. Returns null if the file is missing, reading fails or decoding fails.
	 */
	private Bitmap loadBitmap(String url) {
		Uri uri = Uri.fromFile(new File(url));
		Bitmap bitmap = null;
		ContentResolver cr = this.getContentResolver();

		InputStream in = null;
		try {
			in = cr.openInputStream(uri);

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(in, null, options);
			in.close();

			BitmapFactory.Options realOptions = new BitmapFactory.Options();
			if (Build.VERSION.SDK_INT >= 11)
				realOptions.inMutable = true;

			in = cr.openInputStream(uri);
			bitmap = BitmapFactory.decodeStream(in, null, realOptions);
			in.close();
			if (Build.VERSION.SDK_INT < 11)
				bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		}

		catch (FileNotFoundException e) {
			Log.e("", "file " + url + " not found");
		}

		catch (IOException e) {
			Log.e("", "file " + url + " not found");
		}

		return bitmap;
	}

	/**
	 * Maps the touch of the action's pointer from view coordinates into bitmap pixels by inverting
	 * the ImageView's image matrix. For example, an image shown at scale 0.5 with no offset maps a
	 * touch at (100,40) to (200,80).
	 */
	final float[] mapTouchPoint(ImageView imageView, MotionEvent event) {

		int index = event.getActionIndex();
		float coords[] = { event.getX(index), event.getY(index) };

		Matrix matrix = new Matrix();
		imageView.getImageMatrix().invert(matrix);
		matrix.postTranslate(imageView.getScrollX(), imageView.getScrollY());
		matrix.mapPoints(coords);

		return coords;
	}

	/**
	 * Scales 4 px on a 480 px wide screen in proportion to the screen width, so a 1080 px wide
	 * screen gives 9.0.
	 */
	float computeStrokeWidth() {
		return 4 * getResources().getDisplayMetrics().widthPixels / 480.0f;
	}

	/**
	 * Builds the bitmap, canvas and paint before wiring listeners, because every listener uses
	 * them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_caption);

		// progress overlay, hidden until saving starts
		progressLayout = (LinearLayout) findViewById(R.id.effectsdialog);
		progressLayout.setVisibility(View.GONE);

		// get image information
		Bundle extras = getIntent().getExtras();

		if (extras != null)
			bitmap = loadBitmap(extras.getString("image-path"));
		// Finishes with RESULT_CANCELED when there are no extras or decoding failed. The return
		// stops setup from using a null bitmap.
		if (bitmap == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		// The canvas writes straight into the bitmap's pixels, so drawn captions are part of the
		// bitmap that gets saved.
		canvas = new Canvas(bitmap);

		// initialize paint
		paint = new Paint();
		paint.setColor(Color.BLUE);

		float scale = getResources().getDisplayMetrics().density;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// The stored size is a string, scaled by display density and rounded up by 0.5. For
		// example, "26" at density 2.0 gives 52.5 px.
		paint.setTextSize(Integer.parseInt(prefs.getString("lasttextsize", "26")) * scale + 0.5f);
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setStrokeWidth(computeStrokeWidth());

		// initialize matrix
		matrix = new Matrix();

		canvas.drawBitmap(bitmap, matrix, paint);

		int default_color = Color.rgb(68, 157, 239);

		// The colour saved under "color_3" overrides the default, and the swatch view shows the
		// same colour.
		int new_color = prefs.getInt("color_3", default_color);

		paint.setColor(new_color);
		this.findViewById(R.id.draw_color).setBackgroundColor(new_color);
		
		captionText = (EditText) this.findViewById(R.id.edittxt);
		captionText.setText(prefs.getString("lastcaptiontext", "Sample Text"));
		
		editImage = (ImageView) this.findViewById(R.id.edit_img);
		touchListener = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// Only ACTION_DOWN draws, and returning true consumes every event, so one tap
				// draws one caption.
				switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN:

					// initially set the values
					touchX = event.getX();
					touchY = event.getY();

					// drawText treats these coordinates as the left end of the text baseline.
					float[] coords = mapTouchPoint(editImage, event);
					
					// invalidate only schedules a redraw after this handler returns, so the text
					// drawn below still appears.
					editImage.invalidate();										
					
					// The caption is saved on each tap so onCreate can restore it next time.
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AddCaption.this);
					SharedPreferences.Editor editor = prefs.edit();								
					editor.putString("lastcaptiontext",((EditText) AddCaption.this.findViewById(R.id.edittxt)).getText().toString());
					editor.commit();
					
					// The text is read from the field on each tap, so edits affect only later
					// taps. Earlier captions stay in the pixels.
					canvas.drawText(((EditText) AddCaption.this.findViewById(R.id.edittxt)).getText().toString(), coords[0], coords[1], paint);										
					break;
				}                                
				return true;
			}
		};
		editImage.setOnTouchListener(touchListener);

		editImage.setImageBitmap(bitmap);

		sizeButton = (ImageButton) this.findViewById(R.id.fsize_pck);

		sizeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// initialize the array
				final String[] sizes = new String[] { "26", "30", "36", "42", "50", "60", "66", "72", "80", "88", "96", "106", "118" };

				// create the alert dialog
				AlertDialog.Builder builder = new AlertDialog.Builder(AddCaption.this);

				// set the adapter
				builder.setAdapter(new ArrayAdapter<String>(AddCaption.this, android.R.layout.simple_list_item_1, sizes), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();
						
						float scale = getResources().getDisplayMetrics().density;

						// Uses the same density formula as onCreate, so a restored size matches
						// the chosen one.
						paint.setTextSize(Integer.parseInt(sizes[which]) * scale + 0.5f);
						
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AddCaption.this);
						SharedPreferences.Editor editor = prefs.edit();
						// The choice is stored as the same numeric string that onCreate parses.
						editor.putString("lasttextsize", sizes[which]);
						editor.commit();
					}
				});

				// create the select dialog
				AlertDialog selectSize = builder.create();

				// show the dialog
				selectSize.show();
			}
		});

		this.findViewById(R.id.draw_color).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AddCaption.this);
				int default_color = Color.rgb(68, 157, 239);

				// The saved colour seeds the picker.
				int old_color = prefs.getInt("color_3", default_color);
				
				final afzkl.development.colorpickerview.a.a_2 colorPickerView = afzkl.development.colorpickerview.a.a_2.a(6,
						null, null, old_color, true);
				colorPickerView.a(getSupportFragmentManager(), "d");
				colorPickerView.a(new afzkl.development.colorpickerview.a.a_2.a_3() {

					@Override
					public void a(int color_id) {
						
					}

					// Saves the colour, recolours the swatch and updates the paint. This affects
					// only captions drawn afterwards.
					@Override
					public void a(int color_id, int color) {
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AddCaption.this);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putInt("color_3", color);
						editor.commit();
						AddCaption.this.findViewById(R.id.draw_color).setBackgroundColor(color);
						paint.setColor(color);
					}
				});
				
			}
		});
		
		this.findViewById(R.id.apply).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The bitmap, with every caption drawn so far, is handed to DocumentStore before
				// the save task runs.
				DocumentStore.instance.setCurrentBitmap(bitmap);
				(new ApplyCaptionTask()).execute();
			}
		});
		
		this.findViewById(R.id.cancel_draw).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				AddCaption.this.setResult(RESULT_CANCELED);
				AddCaption.this.finish();
			}
		});
		
		this.findViewById(R.id.clear_draw).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reloading from disk throws away all captions. The canvas is then rebuilt because
				// the old one still targets the replaced bitmap.
				Bundle extras = getIntent().getExtras();
				if (extras != null)
					bitmap = loadBitmap(extras.getString("image-path"));			

				editImage.setImageBitmap(bitmap);
				
				editImage.setImageBitmap(bitmap);

				canvas = new Canvas(bitmap);
			}

		});	
	}

	/**
	 * onPreExecute shows the progress overlay on the UI thread. doInBackground then calls
	 * saveToFolder("Edited") off the UI thread. onPostExecute hides the overlay and finishes with
	 * RESULT_OK.
	 */
	public class ApplyCaptionTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... params) {
			DocumentStore.instance.saveToFolder("Edited");
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			progressLayout.setVisibility(View.GONE);
			AddCaption.this.setResult(RESULT_OK);
			AddCaption.this.finish();
			
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			progressLayout.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item has no id and is matched by its title in onOptionsItemSelected, so both "Apply"
		// strings must stay identical.
		menu.add("Apply")
	      .setIcon(R.drawable.action_done)	      
	      .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	
		// Follows the same path as the apply button.
		if (item.getTitle().toString().equals("Apply")) {
			DocumentStore.instance.setCurrentBitmap(bitmap);
			(new ApplyCaptionTask ()).execute();
		}
		
		return super.onOptionsItemSelected(item);
	}
}
