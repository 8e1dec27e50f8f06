/*
 * Applies edits to the document page held as DocumentStore's current bitmap and saves the result.
 * The working image sits in the bitmap field and is shown in imageView. Bottom-navigation filters
 * and the black-and-white slider always recompute from DocumentStore's current bitmap on a
 * background task. Crop goes through PerspectiveCrop and DocumentStore, and rotation reuses
 * cropImageView on the working bitmap. DONE writes the working bitmap back to DocumentStore and
 * saves it to the "Edited" folder, while back or home finishes with RESULT_CANCELED and skips that
 * write.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner.pro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import Catalano.Imaging.Concurrent.Filters.BradleyLocalThreshold;
import Catalano.Imaging.Concurrent.Filters.Grayscale;
import Catalano.Imaging.FastBitmap;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.MaterialIcons;
import com.theartofdev.edmodo.cropper.CropImageView;

import it.sephiroth.android.library.bottomnavigation.BottomNavigation;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class EffectOnImage extends BaseActivity implements BottomNavigation.OnMenuItemSelectionListener{

	ZoomableImageView imageView = null;
	CropImageView cropImageView = null;
	LinearLayout effectsDialog = null;
	TextView effectsText = null;
	Bitmap bitmap = null;
	SeekBar seekBar = null;
	SeekBar.OnSeekBarChangeListener seekListener = null;
	/**
	 * This is the starting slider value. It becomes a brightness-difference limit of 9 × 0.01 =
	 * 0.09 in applyEffectDelayed.
	 */
	final int defaultProgress = 9;
	/**
	 * Matched in onActivityResult to recognise the PerspectiveCrop result.
	 */
	final int cropRequestCode = 3;
	BottomNavigation bottomNavigation = null;

	/**
	 * Scales by 10^c, rounds to the nearest long and scales back. For example, d = 0.0900001 and c
	 * = 2 gives round(9.00001) = 9, which returns 0.09. A negative c is rejected because it would
	 * make factor 0.
	 */
	public double roundToDecimals(double d, int c)
	{
		if(c < 0)
		{
			throw new IllegalArgumentException();
		}
		long factor = (long)Math.pow(10,c);
		return ((double)Math.round(factor*d))/factor;
	}
	/**
	 * Squares the factor, so value 50 gives c = 1.5² = 2.25. Each channel is centred on 0.5,
	 * scaled by c, shifted back and clamped to 0..255. Channel 200 gives (0.784 − 0.5) × 2.25 +
	 * 0.5 = 1.14, which is 290 and clamps to 255. Channel 100 gives 0.257, which is 65.
	 */
	public Bitmap applyContrast(Bitmap src, float value)
	{
		Bitmap bmp = Bitmap.createBitmap(src.getWidth(), src.getHeight(), src.getConfig());
		int w = src.getWidth();
	    int h = src.getHeight();
	    float red, green, blue;
	    int alpha;
	    float c = (100.0f + value)/100.0f;
	    c *= c;
		try
		{
		    int[] pixels = new int[w * h];

		     src.getPixels(pixels, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());

		    for(int i = pixels.length - 1; i >= 0; --i)
		    {
		        red = pixels[i] >> 16 & 0xff;
		        green = pixels[i] >> 8 & 0xff;
		        blue = pixels[i]  & 0xff;
		        // The arithmetic shift makes opaque alpha negative, for example -1 for 0xFF.
		        // Shifting it back left by 24 below restores the original top byte.
		        alpha = pixels[i] >> 24;
		        red = 255 * ((((red / 255) - .5f) *c) + .5f);
		        red = red > 255 ? 255 : red;
		        red = red < 0 ? 0 : red;

		        green = 255 * ((((green / 255) - .5f) *c) + .5f);
		        green = green > 255 ? 255 : green;
		        green = green < 0 ? 0 : green;

		        blue = 255 * ((((blue / 255) - .5f) *c) + .5f);
		        blue = blue > 255 ? 255 : blue;
		        blue = blue < 0 ? 0 : blue;
		        pixels[i] = alpha << 24 | ((int) red) << 16 |((int) green) << 8 | (int)blue;
		    }

		    bmp.setPixels(pixels, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());
		}
		catch(Exception e)
		{
			
		}
	    return bmp;


	}

	public void applyEffectDelayed(final int progress){

		// Each slider change schedules its own runnable 100 ms later.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				//Wait for last progress - avoid multiple calls due to slider movement.
				if(progress == seekBar.getProgress())
				new AsyncTask<Void, Void, Bitmap>()
				{
					@Override
					protected Bitmap doInBackground(Void... params) {

						Bitmap b = null;
						try
						{
							// Reads from DocumentStore's current bitmap rather than the working
							// bitmap field, so moving the slider does not threshold an already
							// thresholded image.
							Bitmap source = DocumentStore.getInstance(EffectOnImage.this.getApplicationContext()).getCurrentBitmap();
							FastBitmap bitmapHolder = new FastBitmap(source);
							Grayscale filter = new Grayscale();
							filter.applyInPlace(bitmapHolder);
							BradleyLocalThreshold effect = new BradleyLocalThreshold();
							// Slider range 0..36 maps to limits 0.00..0.36. The rounding removes
							// float noise from the 0.01 multiply.
							float value = seekBar.getProgress();
							value *= .01f;  // from 10^-2
							Log.e("","on drag setv before"+value);
							value = (float)roundToDecimals(value,2);
							Log.e("","on drag setv after"+value);
							effect.setPixelBrightnessDifferenceLimit(value);
							effect.applyInPlace(bitmapHolder);
							b = bitmapHolder.toBitmap();
						}
						catch(Exception e)
						{
							Log.e("","catelona exception");
							e.printStackTrace();
						}
						catch(OutOfMemoryError e)
						{
							System.gc();
							Log.e("","catelona exceptionOOM");
							e.printStackTrace();
						}
						return b;
					}
					@Override
					protected void onPostExecute(Bitmap bitmap) {
						effectsDialog.setVisibility(View.GONE);
						if(bitmap!=null)
						{
							EffectOnImage.this.bitmap = bitmap;
							imageView.setImageBitmap(bitmap);	
						}
					    super.onPostExecute(bitmap);
					}
					@Override
			    	protected void onPreExecute() {
			    		effectsDialog.setVisibility(View.VISIBLE);
			    		effectsText.setText("Please wait..");
			    		super.onPreExecute();
			    	}
				}.execute();
			}
		}, 100);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.effects);
		this.bottomNavigation = (BottomNavigation) findViewById(R.id.BottomNavigation);
		this.bottomNavigation.setOnMenuItemClickListener(this);
		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		Drawable drawable = new IconDrawable(this, MaterialIcons.md_arrow_back).colorRes(R.color.white).actionBarSize();
		actionBar.setHomeAsUpIndicator(drawable);
		setTitle("");
		
		// Intensity slider, 0 to 36

		seekBar = (SeekBar)findViewById(R.id.seek);
		// The progress is set before the listener is attached below, so opening the screen does
		// not trigger an effect run.
		seekBar.setMax(36);
		seekBar.setProgress(defaultProgress);

		seekListener = new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				refreshEffect();
			}
		};

		seekBar.setOnSeekBarChangeListener(seekListener);
		imageView = (ZoomableImageView)findViewById(R.id.actualimage);
		cropImageView = (CropImageView)findViewById(R.id.actualimagerotate);
		// The screen starts with the page as DocumentStore currently holds it.
		bitmap = DocumentStore.instance.getCurrentBitmap();
		imageView.setImageBitmap(bitmap);
		effectsDialog = (LinearLayout)findViewById(R.id.effectsdialog);
		effectsText = (TextView)findViewById(R.id.effecttext);
		effectsDialog.setVisibility(View.GONE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// onOptionsItemSelected dispatches on these titles, so a changed title here must also
		// change there.
		MenuItem item = menu.add("Crop");
		Drawable i = new IconDrawable(EffectOnImage.this, MaterialIcons.md_crop).colorRes(R.color.white).sizeDp(20);
		item.setIcon(i);item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		item = menu.add("RotateRight");
		i = new IconDrawable(EffectOnImage.this, MaterialIcons.md_rotate_right).colorRes(R.color.white).actionBarSize();
		item.setIcon(i);item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		item = menu.add("DONE");
		i = new IconDrawable(EffectOnImage.this, MaterialIcons.md_done).colorRes(R.color.white).actionBarSize();
		item.setIcon(i);item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Leaves without writing the working bitmap to DocumentStore.
		if(item.getItemId() == android.R.id.home)
		{
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
		else
		{
			CharSequence title = item.getTitle();

			if(title.toString().equals("Crop"))
			{

				// PerspectiveCrop returns its result through DocumentStore rather than the Intent
				// data; see onActivityResult.
				Intent i = new Intent(EffectOnImage.this, PerspectiveCrop.class);
				startActivityForResult(i, cropRequestCode);
			}
			
			if(title.toString().equals("RotateRight"))
			{
				// Loading the working bitmap with a full-image crop rect and rotating makes
				// getCroppedImage return the whole picture turned 90° clockwise. The crop view is
				// then cleared and only the image view shows the result.
				cropImageView.setImageBitmap(bitmap);
				cropImageView.setCropRect(new Rect(0,0,bitmap.getWidth(),bitmap.getHeight()));
				cropImageView.rotateImage(90);
				bitmap = cropImageView.getCroppedImage();
				cropImageView.setImageBitmap(null);
				imageView.setImageBitmap(bitmap);
			}
			if(title.toString().equals("RotateLeft"))
			{
				cropImageView.setImageBitmap(bitmap);
				cropImageView.setCropRect(new Rect(0,0,bitmap.getWidth(),bitmap.getHeight()));
				cropImageView.rotateImage(270);
				bitmap = cropImageView.getCroppedImage();
				cropImageView.setImageBitmap(null);
				imageView.setImageBitmap(bitmap);
			}
			if(title.toString().equals("DONE"))
			{
				// The working bitmap must reach DocumentStore before SaveEditedTask runs, because
				// that task saves from DocumentStore.
				DocumentStore.instance.setCurrentBitmap(bitmap);
				new SaveEditedTask().execute();		
			}
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if(requestCode == cropRequestCode)
		{
			// It will set new bitmap or cancel.
			if(resultCode == RESULT_OK)
			{
				// Replaces any unsaved filter or rotation with the cropped page now held by
				// DocumentStore.
				bitmap = DocumentStore.getInstance(getApplicationContext()).getCurrentBitmap();
				imageView.setImageBitmap(bitmap);	
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {

		// Finishes the same way as the home button, without saving.
		setResult(Activity.RESULT_CANCELED);
		finish();
	}


	/**
	 * Saves DocumentStore's content to the "Edited" folder off the UI thread, then finishes with
	 * RESULT_OK.
	 */
	public class SaveEditedTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			DocumentStore.instance.saveToFolder("Edited");
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) 
		{
			effectsDialog.setVisibility(View.GONE);
			imageView.setImageBitmap(bitmap);
			setResult(Activity.RESULT_OK);
			finish();
		    super.onPostExecute(result);
		}
		@Override
    	protected void onPreExecute() 
		{
    		effectsDialog.setVisibility(View.VISIBLE);
    		effectsText.setText("Please wait..");
    		super.onPreExecute();
    	}
	}
	
	/**
	 * Takes one filter name and writes the filtered page into the bitmap field from the background
	 * thread; onPostExecute then displays it. Each filter starts from DocumentStore's current
	 * bitmap, so filters replace each other instead of stacking, and they discard an unsaved
	 * rotation. An unknown name leaves the field unchanged.
	 */
	public class FilterTask extends AsyncTask<String,Void, Void>
	{
		@Override
		protected Void doInBackground(String... filters)
		{
			Bitmap b = DocumentStore.getInstance(EffectOnImage.this.getApplicationContext()).getCurrentBitmap();
			
			String filterName = filters[0];
			
			if(filterName.equalsIgnoreCase("None"))
			{
				bitmap = b;
			}
			else if(filterName.equalsIgnoreCase("SmartColor"))
			{
				bitmap = applyContrast(b, 50f);
			}
			else if(filterName.equalsIgnoreCase("GrayScale"))
			{
				Mat mat = new Mat();
				Utils.bitmapToMat(b, mat);
				Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGR2GRAY);
				// The single-channel result is copied into a new ARGB_8888 bitmap of the same
				// width and height.
				bitmap = Bitmap.createBitmap((int)mat.size().width, (int)mat.size().height, Bitmap.Config.ARGB_8888);
				Utils.matToBitmap(mat, bitmap);
			}
			
			return null;
		}
		@Override
		protected void onPostExecute(Void param) 
		{
			effectsDialog.setVisibility(View.GONE);
			imageView.setImageBitmap(bitmap);
			super.onPostExecute(param);
		}
		@Override
    	protected void onPreExecute() 
		{
    		effectsDialog.setVisibility(View.VISIBLE);
    		effectsText.setText("Please wait..");
    		super.onPreExecute();
    	}
	}
	
	@Override
	public void onMenuItemReselect(int menuItemId, int position, boolean fromUser) {
		
	}
	@Override
	public void onMenuItemSelect(int itemId, int position, boolean fromUser) {
		// The slider is hidden for every item and shown again only for the black-and-white option,
		// the only filter that reads it.
		seekBar.setVisibility(View.GONE);
		if(itemId == R.id.none)
		{
			new FilterTask().execute("None");
		}
		else if(itemId == R.id.smart)
		{
			new FilterTask().execute("SmartColor");	
		}
		else if(itemId == R.id.gray)
		{
			new FilterTask().execute("GrayScale");	
		}
		else if(itemId == R.id.bw)
		{
			seekBar.setVisibility(View.VISIBLE);
			refreshEffect();
		}
		
	}
	
	/**
	 * Passes the current progress, so the delayed check in applyEffectDelayed passes unless the
	 * slider moves again within 100 ms.
	 */
	public void refreshEffect ()
	{
		applyEffectDelayed(seekBar.getProgress());	
	}
}
