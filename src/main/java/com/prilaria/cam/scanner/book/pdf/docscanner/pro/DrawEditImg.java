/*
 * Shows an image from the file path passed in the "image-path" intent extra and sets up the edit
 * toolbar around it. onCreate loads the bitmap with loadBitmap and then installs the click
 * handlers. Three mode buttons share a tag-based toggle in which at most one button is tagged
 * "clk" and tinted blue. A size button lists fixed point sizes, and a color button opens a_2,
 * stores the int it reports under the "color_3" preference and paints the draw_color view with it.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner.pro;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import afzkl.development.colorpickerview.a.a_2;

/**
 * The a_3 methods this class implements are empty; the color button registers its own anonymous
 * a_3 to receive results.
 */
public class DrawEditImg extends BaseActivity implements afzkl.development.colorpickerview.a.a_2.a_3{
	ImageButton fontSizeButton;
	ImageButton highlightButton;
	ImageButton drawButton;
	ImageButton addTextButton;
	ImageView editImageView;
	Bitmap editedBitmap;
	private String option;
	/**
	 * Turns the path into a file Uri and decodes it through the content resolver. If opening the
	 * file or reading or closing a stream fails, it logs the path and returns null, and the caller
	 * shows no image.
	 */
	private Bitmap loadBitmap(String imgPath)
	{
		Uri imgUri = Uri.fromFile(new File(imgPath));
        ContentResolver cr = this.getContentResolver();
        Bitmap b;
		try {
			InputStream in = cr.openInputStream(imgUri);
			BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inJustDecodeBounds = true;
	        BitmapFactory.decodeStream(in, null, options);
	        if (in != null) {
	        	in.close();
	        }
	        in = cr.openInputStream(imgUri);
	        b = BitmapFactory.decodeStream(in);
	        in.close();
	        return b;
		} catch (FileNotFoundException e) {
			Log.e("", "file " + imgPath + " not found");
			return null;
		} catch (IOException e) {
			Log.e("", "file " + imgPath + " not found");
			return null;
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.draweditimg);
		Bundle extras = getIntent().getExtras();
		// With no extras, editedBitmap stays null and setImageBitmap below clears the view; the
		// same happens when loadBitmap fails.
		if(extras != null)
        {
			option = extras.getString("option");
			String imgLocation = extras.getString("image-path");
			editedBitmap = loadBitmap(imgLocation);
        }
		highlightButton = (ImageButton) findViewById(R.id.highlight);
		drawButton = (ImageButton) findViewById(R.id.draw);
		addTextButton = (ImageButton) findViewById(R.id.add_text);
		editImageView = (ImageView) findViewById(R.id.edit_img);
		
		// The toggle handlers call equals on the tag, so each button must have a tag before its
		// first click. Starting all three at "noclk" means no mode is active.
		highlightButton.setTag("noclk");
		drawButton.setTag("noclk");
		addTextButton.setTag("noclk");
		
		editImageView.setVisibility(View.VISIBLE);
		editImageView.setImageBitmap(editedBitmap);
		
		fontSizeButton = (ImageButton) findViewById(R.id.fsize_pck);
		fontSizeButton.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View view) 
			{
				// The dialog lists these strings in order, so the tapped index i maps to a size,
				// for example i = 3 gives "18".
				final String fsizes[] = {"12","14","16","18","20","22","24","26","28","30"};
				AlertDialog.Builder builder = new AlertDialog.Builder(DrawEditImg.this);
				builder.setAdapter(new ArrayAdapter<String>(DrawEditImg.this,android.R.layout.simple_list_item_1,fsizes), new DialogInterface.OnClickListener() 
				{
					
					@Override
					public void onClick(DialogInterface dialog, int i) 
					{
						dialog.dismiss();
						float dpi = getResources().getDisplayMetrics().density;
					}
				});
				AlertDialog sizeDialog = builder.create();
				sizeDialog.show();
			}
		});
		
		highlightButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Each toggle handler rewrites all three tags and backgrounds, which keeps at most
				// one button in "clk". Clicking an inactive button makes it the only blue one.
				// Clicking the active button resets all three to abclr and "noclk". For example,
				// with draw active, a click on highlight leaves highlight "clk" and draw "noclk".
				if(v.getTag().equals("noclk"))
				{
					highlightButton.setBackgroundColor(getResources().getColor(R.color.blue));
					drawButton.setBackgroundColor(getResources().getColor(R.color.abclr));
					addTextButton.setBackgroundColor(getResources().getColor(R.color.abclr));
					
					highlightButton.setTag("clk");
					drawButton.setTag("noclk");
					addTextButton.setTag("noclk");
				}
				else
				{
					highlightButton.setBackgroundColor(getResources().getColor(R.color.abclr));
					drawButton.setBackgroundColor(getResources().getColor(R.color.abclr));
					addTextButton.setBackgroundColor(getResources().getColor(R.color.abclr));
					
					highlightButton.setTag("noclk");
					drawButton.setTag("noclk");
					addTextButton.setTag("noclk");
				}
			}
		});
		
		drawButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Follows the same pattern as the highlight handler, with the draw button as the
				// one that turns blue.
				if(v.getTag().equals("noclk"))
				{
					highlightButton.setBackgroundColor(getResources().getColor(R.color.abclr));
					drawButton.setBackgroundColor(getResources().getColor(R.color.blue));
					addTextButton.setBackgroundColor(getResources().getColor(R.color.abclr));
					
					highlightButton.setTag("noclk");
					drawButton.setTag("clk");
					addTextButton.setTag("noclk");
				}
				else
				{
					highlightButton.setBackgroundColor(getResources().getColor(R.color.abclr));
					drawButton.setBackgroundColor(getResources().getColor(R.color.abclr));
					addTextButton.setBackgroundColor(getResources().getColor(R.color.abclr));
					
					highlightButton.setTag("noclk");
					drawButton.setTag("noclk");
					addTextButton.setTag("noclk");
				}
			}
		});
		
		addTextButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Follows the same pattern again, with the add-text button as the one that turns
				// blue.
				if(v.getTag().equals("noclk"))
				{
					highlightButton.setBackgroundColor(getResources().getColor(R.color.abclr));
					drawButton.setBackgroundColor(getResources().getColor(R.color.abclr));
					addTextButton.setBackgroundColor(getResources().getColor(R.color.blue));
					
					highlightButton.setTag("noclk");
					drawButton.setTag("noclk");
					addTextButton.setTag("clk");
				}
				else
				{
					highlightButton.setBackgroundColor(getResources().getColor(R.color.abclr));
					drawButton.setBackgroundColor(getResources().getColor(R.color.abclr));
					addTextButton.setBackgroundColor(getResources().getColor(R.color.abclr));
					
					highlightButton.setTag("noclk");
					drawButton.setTag("noclk");
					addTextButton.setTag("noclk");
				}
			}
		});
		
		findViewById(R.id.color_pk).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
                // Passes the last stored "color_3" value, or 0xff449def if none was saved, as the
                // fourth argument.
                a_2 colorDialog = a_2.a(
                        6, null, null,
                        PreferenceManager.getDefaultSharedPreferences(DrawEditImg.this).getInt("color_3", 0xff449def), true);


                colorDialog.a(getSupportFragmentManager(), "Select Color");
                colorDialog.a(new a_2.a_3() {
                        
                        @Override
                        public void a(int dialogId, int color) {
                                // Saves the int from the second argument so the next dialog opens
                                // with it. commit writes synchronously before the swatch is
                                // repainted.
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(DrawEditImg.this).edit();
                                editor.putInt("color_3", color);
                                editor.commit();
                                findViewById(R.id.draw_color).setBackgroundColor(color);
                        }
                                        
                        @Override
                        public void a(int pos) {}
                });
			}
		});
		
	}

	@Override
	public void a(int dialogId, int color) {
		
	}

	@Override
	public void a(int dialogId) {
		
	}
}
