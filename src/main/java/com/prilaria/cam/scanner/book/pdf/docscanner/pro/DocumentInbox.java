/*
 * Lists each document folder under the store's base directory as a row with its name, modified
 * time, page count and thumbnail, newest first, and lets the user search, open or add documents.
 * createView binds the adapter to the same list object that loadDocList refills, so every reload
 * is followed by notifyDataSetChanged. loadDocList also records each folder name in the shared
 * DocumentStore, which the add button reads to pick an unused Doc_NN name before starting the
 * camera. A row tap stores the chosen name in that store and swaps in the Preview fragment.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner.pro;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;

public class DocumentInbox extends Fragment {

	ViewGroup rootView = null;
	Context mContext = null;
	/**
	 * Rows currently shown; the adapter holds this same list object, so it is cleared and refilled
	 * in place rather than replaced.
	 */
	ArrayList<DocumentBox> doclist = null;
	DocumentAdaptor docAdaptor = null;
	ListView doclistview = null;
	final int CAMERA_REQUEST = 1;
	ArrayList<DocumentBox> searchresultfiles = null;
	ArrayList<DocumentBox> allfiles = null;
	String searchstr = null;
	/**
	 * Formats row times with a 12-hour clock and an AM/PM marker, using the device's default
	 * locale for the month name.
	 */
	SimpleDateFormat dfDate = new SimpleDateFormat("dd MMM yyyy hh:mm a");

	public DocumentInbox() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = (ViewGroup) inflater.inflate(R.layout.doc_box, null);
		mContext = rootView.getContext();
		createView();
		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		getActivity().getMenuInflater().inflate(R.menu.menu_main, menu);
		SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView = (SearchView) menu.findItem(R.id.action_search_sub).getActionView();
		if (null != searchView) {
			searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
			searchView.setIconifiedByDefault(true);
		}
		SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {

			public boolean onQueryTextChange(String newText) {
				return false;
			}

			public boolean onQueryTextSubmit(String query) {
				Log.e("", "SEARCH:" + query);
				// A submitted query filters folders by name; the add button stays hidden while
				// results are shown and comes back when the search view closes.
				searchstr = query;
				loadDocList();
				docAdaptor.notifyDataSetChanged();
				rootView.findViewById(R.id.fabBtn).setVisibility(View.GONE);
				return true;
			}
		};
		SearchView.OnCloseListener searchclose = new SearchView.OnCloseListener() {

			@Override
			public boolean onClose() {
				// Clearing the query before reloading restores the full list and lets loadDocList
				// switch the empty-state view again.
				searchstr = null;
				loadDocList();
				docAdaptor.notifyDataSetChanged();
				rootView.findViewById(R.id.fabBtn).setVisibility(View.VISIBLE);
				return false;
			}
		};
		searchView.setOnQueryTextListener(queryTextListener);
		searchView.setOnCloseListener(searchclose);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu items are matched by their title text, so changing a title in the menu resource
		// stops the matching branch from running.
		if (item.getTitle().toString().equals("评分")) {
			String appPackageName = "com.prilaria.cam.scanner.book.pdf.docscanner.pro"; // getPackageName() from Context or Activity object
			Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
			marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			startActivity(marketIntent);
		}

		if (item.getTitle().toString().equals("设置")) {
			Intent st = new Intent(mContext, SettingsActivity.class);
			startActivity(st);

		}
		return super.onOptionsItemSelected(item);
	}

	public void createView() {
		// Each call builds a new adapter and list and rebinds the list view to them before the
		// first load.
		searchstr = null;
		doclistview = (ListView) rootView.findViewById(R.id.listView1);
		docAdaptor = new DocumentAdaptor(mContext);
		doclist = new ArrayList<DocumentBox>();
		docAdaptor.setDocList(doclist);
		doclistview.setAdapter(docAdaptor);
		loadDocList();
		docAdaptor.notifyDataSetChanged();
		doclistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				DocumentStore store = DocumentStore.getInstance(mContext);
				// The adapter's list is the same object as doclist, so position indexes the
				// filtered, newest-first list.
				store.docName = docAdaptor.doclist.get(position).docname;
				FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
				// commitAllowingStateLoss lets the swap go through even after the activity has
				// saved its state; the back-stack entry makes Back return to this list.
				fragmentManager.beginTransaction().replace(R.id.content_frame, new Preview()).addToBackStack("pr")
						.commitAllowingStateLoss();

			}
		});
		rootView.findViewById(R.id.fabBtn).setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				// Take a picture and pass results along to onActivityResult

				int i = 0;
				String doccname = "Doc_00";
				while (DocumentStore.instance.pagePaths.contains(doccname)) {
					doccname = "Doc_" + String.format("%02d", i);
					i++;
				}
				DocumentStore.instance.docName = doccname;
				DocumentStore.instance.keepTimestamp = false;
				Intent addnew = new Intent(getActivity(), AndroidCamera.class);
				startActivityForResult(addnew, CAMERA_REQUEST);

			}
		});
	}

	public void loadDocList() {
		// pagePaths is rebuilt from scratch and gets every folder name, including ones a search
		// hides, so the add button's name picking sees all documents.
		DocumentStore.instance.pagePaths = new ArrayList<String>();
		doclist.clear();
		File docdir = new File(DocumentStore.baseDir + "/");
		// listFiles returns null when the directory is missing or unreadable; the list then stays
		// empty and, outside a search, the empty-state view is shown.
		File doclistfiles[] = docdir.listFiles();
		DocumentStore.getInstance(mContext);
		if (doclistfiles != null) {
			for (int i = 0; i < doclistfiles.length; ++i) {
				if (doclistfiles[i].isDirectory()) {
					DocumentBox db = new DocumentBox(doclistfiles[i]);

					String filename = doclistfiles[i].getName();
					db.docname = filename;

					DocumentStore.instance.pagePaths.add(db.docname);
					if (searchstr == null) {
						doclist.add(db);
					} else {
						// Case-insensitive substring match against the trimmed query; a query of
						// only spaces trims to empty and matches every folder.
						if (filename.toLowerCase().contains(searchstr.trim().toLowerCase())) {
							doclist.add(db);
						}
					}

				}
			}
			// DocumentBox orders by last-modified time ascending, so the reversed order puts the
			// most recently modified folder first.
			Collections.sort(doclist, Collections.reverseOrder());
		}
		// Visibility is switched only when not searching, so a search with no matches leaves the
		// list view visible with no rows.
		if (searchstr == null) {
			if (doclist.size() == 0) {
				doclistview.setVisibility(View.GONE);
				rootView.findViewById(R.id.no_items).setVisibility(View.VISIBLE);
			} else {
				doclistview.setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.no_items).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Serves rows from the list passed to setDocList; getItem and getItemId return placeholders,
	 * so callers read rows by position through the doclist field, as the click listener does.
	 */
	class DocumentAdaptor extends BaseAdapter {
		LayoutInflater minflater = null;
		Context context = null;
		ArrayList<DocumentBox> doclist = null;

		DocumentAdaptor(Context mcontext) {
			minflater = LayoutInflater.from(mcontext);
			context = mcontext;
		}

		public void setDocList(ArrayList<DocumentBox> doclistIn) {
			doclist = doclistIn;
		}

		public int getCount() {
			return doclist.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = minflater.inflate(R.layout.inboxrow, null);
				holder = new ViewHolder();
				holder.docname = (TextView) convertView.findViewById(R.id.docname);
				holder.modifieddate = (TextView) convertView.findViewById(R.id.date);
				holder.noofPages = (TextView) convertView.findViewById(R.id.no_of_pages);
				holder.docimg = (ImageView) convertView.findViewById(R.id.docimg);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.docname.setText(doclist.get(position).docname);
			holder.modifieddate.setText(dfDate.format(new Date(doclist.get(position).lastModified)));
			// listFiles yields null when Thumbnail is absent. The length call then throws and is
			// caught, and the row shows no count.
			File[] page_imgs = new File(doclist.get(position).dir.getAbsolutePath() + "/Thumbnail/").listFiles();
			// A recycled row must not keep the previous document's count and thumbnail.
			holder.noofPages.setText("");
			holder.docimg.setImageBitmap(null);
			try {
				holder.noofPages.setText(String.format("%d", page_imgs.length));
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				// Show the thumbnail of the first or last page, whichever has the older timestamp in its name
				File f = page_imgs[0];
				String nameOfFile = f.getName();
				int lastdot = nameOfFile.lastIndexOf('.');
				Long t = Long.parseLong(nameOfFile.substring(nameOfFile.lastIndexOf('_') + 1, lastdot));

				File f1 = page_imgs[page_imgs.length - 1];
				nameOfFile = f1.getName();
				lastdot = nameOfFile.lastIndexOf('.');
				Long t1 = Long.parseLong(nameOfFile.substring(nameOfFile.lastIndexOf('_') + 1, lastdot));

				// On equal timestamps the last entry is used.
				f = t < t1 ? f : f1;
				// decodeFile returns null for a file it cannot decode, which leaves the image
				// cleared.
				holder.docimg.setImageBitmap(BitmapFactory.decodeFile(f.getAbsolutePath()));

			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}

	class ViewHolder {
		TextView docname;
		TextView noofPages;
		TextView modifieddate;
		ImageView docimg;
	}

	/**
	 * Wraps one document folder; lastModified is read once at construction, so sorting uses the
	 * time seen when the list was loaded.
	 */
	class DocumentBox implements Comparable {
		public long lastModified;
		public File dir;
		String docname;
		Bitmap docimg;

		public DocumentBox(File file) {
			dir = file;
			lastModified = file.lastModified();
		}

		public int compareTo(Object o) {
			long other = ((DocumentBox) o).lastModified;
			return lastModified < other ? -1 : lastModified == other ? 0 : 1;
		}
	}

	/**
	 * Returns a same-size ARGB bitmap with the input drawn at the origin through a paint carrying
	 * a black shadow layer of radius 5.5, offset 4 px right and down; null input gives null.
	 */
	private static Bitmap getDropShadow1(Bitmap bitmap) {
		if (bitmap == null)
			return null;

		int think = 12;
		final int w = bitmap.getWidth(), h = bitmap.getHeight();

		int newW = w - (think), newH = h - (think);

		Paint mShadow = new Paint();
		mShadow.setAntiAlias(true);
		mShadow.setShadowLayer(5.5f, 4f, 4f, Color.BLACK);

		final Bitmap.Config conf = Bitmap.Config.ARGB_8888;
		final Bitmap bmp = Bitmap.createBitmap(w, h, conf); // this creates a MUTABLE bitmap
		final Canvas c = new Canvas(bmp);
		c.drawBitmap(bitmap, 0, 0, mShadow);

		return bmp;
	}

	/**
	 * Shrinks the image by 12 px in each dimension into the top-left corner and fills the freed
	 * right and bottom bands with gradients. For 100x80 the image becomes 88x68, the right band
	 * covers x 88-100 and y 12-68, the bottom band x 12-88 and y 68-80, and the corner square x
	 * 88-100, y 68-80 is flat light gray. A side of 12 px or less makes createScaledBitmap throw.
	 */
	private Bitmap getDropShadow3(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int think = 12;
		final int w = bitmap.getWidth(), h = bitmap.getHeight();

		final int newW = w - think, newH = h - think;

		final Bitmap.Config conf = Bitmap.Config.ARGB_8888;
		final Bitmap bmp = Bitmap.createBitmap(w, h, conf); // this creates a MUTABLE bitmap
		final Bitmap sbmp = Bitmap.createScaledBitmap(bitmap, newW, newH, false);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		final Canvas c = new Canvas(bmp);

		// Each band's gradient runs from gray at the outer edge to light gray next to the image.
		Shader rshader = new LinearGradient(w, 00,
				newW, 0,
				Color.GRAY, Color.LTGRAY,
				Shader.TileMode.CLAMP);
		paint.setShader(rshader);
		c.drawRect(newW, think, w, newH, paint);
		Shader bshader = new LinearGradient(0, h,
				0, newH,
				Color.GRAY, Color.LTGRAY,
				Shader.TileMode.CLAMP);
		paint.setShader(bshader);
		c.drawRect(think, newH, newW, h, paint);
		Shader cchader = new LinearGradient(0, newH,
				0, h,
				Color.LTGRAY, Color.LTGRAY,
				Shader.TileMode.CLAMP);
		paint.setShader(cchader);
		c.drawRect(newW, newH, w, h, paint);
		// The scaled image is drawn last, on top of the bands.
		c.drawBitmap(sbmp, 0L, 0L, null);

		return bmp;
	}

	/**
	 * Scales the image to leave leftRightThk on each side and bottomThk plus padTop below, draws
	 * it at x = leftRightThk, y = 0, and paints gradient strips beneath it. For 200x300 with 10,
	 * 12 and 4, the image is 180x284 at x 10-190; strips cover x 0-8 and x 180-200 over y 4-284,
	 * and y 284-300 over x 5-191. The image covers the right strip up to x 190, leaving 10 px of
	 * it visible.
	 */
	public Bitmap drawShadow(Bitmap bitmap, int leftRightThk, int bottomThk, int padTop) {

		final int w = bitmap.getWidth(), h = bitmap.getHeight();

		int newW = w - (leftRightThk * 2), newH = h - (bottomThk + padTop);

		final Bitmap.Config conf = Bitmap.Config.ARGB_8888;
		final Bitmap bmp = Bitmap.createBitmap(w, h, conf); // this creates a MUTABLE bitmap
		final Bitmap sbmp = Bitmap.createScaledBitmap(bitmap, newW, newH, false);
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		final Canvas c = new Canvas(bmp);

		// Half of leftRightThk plus 7, rounded down by integer division; 10 gives 8.
		int width = (leftRightThk + 7) / 2;
		Shader lshader = new LinearGradient(0, 0,
				width, 0,
				Color.GRAY, Color.LTGRAY,
				Shader.TileMode.CLAMP);
		paint.setShader(lshader);
		c.drawRect(0, padTop, width, newH, paint);

		Shader rshader = new LinearGradient(w - width, 00,
				w, 0,
				Color.GRAY, Color.LTGRAY,
				Shader.TileMode.CLAMP);
		paint.setShader(rshader);

		c.drawRect(newW, padTop, w, newH, paint);
		Shader bshader = new LinearGradient(0, newH,
				0, bitmap.getHeight(),
				Color.GRAY, Color.LTGRAY,
				Shader.TileMode.CLAMP);
		paint.setShader(bshader);
		c.drawRect(width - 3, newH, newW + width + 3, bitmap.getHeight(), paint);

		c.drawBitmap(sbmp, leftRightThk, 0L, null);
		return bmp;
	}

	/**
	 * Masks the input to a rounded rectangle and strokes a border of the given color along the
	 * same outline. Radius and border width are in dp and converted through display metrics, so at
	 * density 2 a 4 dp border becomes 8 px. The stroke is centered on the bitmap's edge, so only
	 * the inner half of its width lands inside the output.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap input, int color, int rounded, int borderSizeDp, Context ctx) {

		Bitmap output = Bitmap.createBitmap(input.getWidth(), input.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		int borderSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, borderSizeDp, ctx
				.getResources().getDisplayMetrics());
		int cornerSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, rounded, ctx.getResources()
				.getDisplayMetrics());

		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, input.getWidth(), input.getHeight());
		final RectF rectF = new RectF(rect);

		paint.setAntiAlias(true);
		paint.setColor(0xffffffff);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(rectF, cornerSizePx, cornerSizePx, paint);

		// SRC_IN keeps the input's pixels only where the white rounded shape was drawn, so the
		// corners outside it stay transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(input, rect, rect, paint);

		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(borderSizePx);
		canvas.drawRoundRect(rectF, cornerSizePx, cornerSizePx, paint);

		return output;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("", "on activity result of fragment docinbox called");
		// Reloads for any result code from the camera request, and ignores other request codes.
		if (requestCode == CAMERA_REQUEST) {
			loadDocList();
			docAdaptor.notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Resets the support action bar to a plain fixed title with no custom view, logo or up arrow.
	 */
	public void setActionBar() {
		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setCustomView(null);
		actionBar.setTitle("文档");
	}

	@Override
	public void onResume() {

		setActionBar();
		ActionBar actionbar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		// Brings the action bar back if it is hidden when this screen resumes.
		if (!actionbar.isShowing()) {
			actionbar.show();
		}
		super.onResume();
	}
}
