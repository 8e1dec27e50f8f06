/*
 * Lists one scanned document's pages from disk and lets the user reorder them, open a single page
 * for editing, read all pages in a web view, and export the document as a PDF. Two lists drive
 * every view: filelist_edit comes from the Thumbnail folder and filelist_preview from the Edited
 * folder, both sorted by the number in each file name, and selectpos indexes into both. The
 * DocumentStore singleton holds docName, the current page's timestamp, the keepTimestamp flag and
 * the current bitmap, and it passes them to the editor activities started here. After any change
 * on disk, notifyChange rereads both folders and rebuilds the pager. createView must run first
 * because it creates pageAdapter.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner.pro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.prilaria.cam.scanner.book.pdf.docscanner.pro.ocr.OCRActivity;
import com.itextpdf.text.Document;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.pdf.PdfWriter;
import com.mobeta.android.dslv.DragSortListView;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows one scanned document as a draggable page list, a pager for single pages and a web view for
 * read mode. All page files live under DocumentStore.baseDir/<docName>/ in the Thumbnail, Edited
 * and Original folders, which share the same file names.
 */
public class Preview extends Fragment {

	ViewGroup rootView = null;
	Context mContext = null;
	/**
	 * filelist_edit is read from Thumbnail and filelist_preview from Edited, each sorted by
	 * ascending timestamp. Code here uses a position in one list to index the other, so both
	 * folders must hold the same page names.
	 */
	ArrayList<SortedPage> filelist_edit = null,filelist_preview = null;

	/** pagelist is the DragSortListView on which the user can reorder
	 *  the pages by dragging and dropping them*/
	DragSortListView pagelist = null;

	/** wvcb is the usercallback for webview when it is clicked*/
	public static webviewcallback wvcb = null;

	/** pageAdapter over here is an instance of the PageAdaptor
	 *  which is used as an adaptor for pagelist*/
	PageAdaptor pageAdapter = null;
	/**
	 * Replaced with a fresh instance on every notifyChange so the pager drops page views built
	 * from the old lists.
	 */
	ImageAdapter pagerAdapter = null;
	
	/** mWebView is an instance of the MyWebView which is shown
	 *  when user selects the read mode*/
	MyWebView mWebView = null;

	/** selectpos is the selected position in the list*/
	int selectpos = -1;

	/** mDetailsLayout is the layout which gets visible when the
	 * user clicks on any of the pages */
	View mDetailsLayout = null;

	/** camera and editing request*/
	final int 
	CAMERA_REQUEST = 1,
	PERSPECTIVE_REQUEST = 3,
	ROTATE_REQUEST = 4, 
	EFFECT_REQUEST = 5,
	EDIT_REQUEST = 6, 
	GO_BACK = 9;

	ViewPager pager = null;
	/**
	 * MODE only decides which toggle item the list-state menu shows: the view icon in EDITMODE,
	 * the edit icon in READMODE.
	 */
	final int EDITMODE = 0, READMODE = 1;
	int MODE = EDITMODE;

	/** callback for webview*/
	interface webviewcallback{
		public void onsingletab();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call the fragment never receives onCreateOptionsMenu or
		// onOptionsItemSelected.
		this.setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		rootView = (ViewGroup)inflater.inflate(R.layout.preview, null);
		mContext = rootView.getContext();
		createView();
		// Installs a static toggle on DocumentPreviewFragment that hides the action bar when it is
		// showing and shows it when it is hidden.
		DocumentPreviewFragment.sActionBarToggle = new DocumentPreviewFragment.ActionBarToggle() {

			@Override
			public void toggleActionBar() {
				ActionBar actionbar = ((AppCompatActivity)getActivity()).getSupportActionBar();
				if(actionbar.isShowing())
					actionbar.hide();
				else
					actionbar.show();
			}
		};
		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		MenuItem subitem;
		// An invisible details layout means the page list (or read view) is on screen, so
		// document-level actions are offered; otherwise a single page is open and page-level
		// actions are offered. Item titles are the only identifiers: onOptionsItemSelected matches
		// them by exact string, so a title changed here must be changed there too.
		if(mDetailsLayout.getVisibility() == View.INVISIBLE)
		{
			if(MODE ==EDITMODE)
				menu.add("viewmode").setIcon(R.drawable.ic_action_view).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			else
				menu.add("editmode").setIcon(R.drawable.ic_action_edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			SubMenu shareoptions = menu.addSubMenu("shareoptions");
			// These four titles are handed to SharePdf unchanged, and its onPostExecute compares
			// against the same strings.
			shareoptions.add("分享 PDF");
			shareoptions.add("打开 PDF");
			shareoptions.add("另存为 PDF");
			shareoptions.add("发送给自己");
			subitem = shareoptions.getItem();
			subitem.setIcon(R.drawable.ic_action_share);
			subitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			SubMenu more = menu.addSubMenu("more");
			more.add("重命名");
			more.add("删除");
			subitem = more.getItem();
			subitem.setIcon(R.drawable.ic_menu_moreoverflow_normal_holo_light);
			subitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		}else{
			menu.add("ReEdit").setIcon(R.drawable.ic_action_edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add("OCR").setIcon(R.drawable.ic_action_ocr_icon).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add("SharePage").setIcon(R.drawable.ic_action_share).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			SubMenu replacemenu = menu.addSubMenu("more");
			replacemenu.add("替换");
			replacemenu.add("裁剪");
			replacemenu.add("旋转");
			replacemenu.add("增强");
			replacemenu.add("绘制");
			replacemenu.add("文本高亮");
			replacemenu.add("添加标题");
			replacemenu.add("删除页面");
			subitem = replacemenu.getItem();
			subitem.setIcon(R.drawable.ic_menu_moreoverflow_normal_holo_light);
			subitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Home first closes an open single page and restores the add button and list menu; only
		// when no page is open does it go back.
		if(item.getItemId() == android.R.id.home)
		{
			if(mDetailsLayout.getVisibility() == View.VISIBLE)
			{
				mDetailsLayout.setVisibility(View.INVISIBLE);
				rootView.findViewById(R.id.fabBtn).setVisibility(View.VISIBLE);
				getActivity().invalidateOptionsMenu();
				setActionBar();
			}
			else
				getActivity().onBackPressed();
			return true;
		}

		// The checks below are independent ifs, not else-ifs, so a title may match more than one
		// block. For example, SharePage hits the empty block here and then the shared page
		// preamble further down.
		String itemtitle = item.getTitle().toString();
		if(itemtitle.equals("SharePage"))
		{
		}
		if(itemtitle.equals("shareoptions"))
		{		
		}
		if(itemtitle.equals("more"))
		{		
		}
		if(itemtitle.equals("重命名"))
		{				
			// The new name is used directly as a folder name under baseDir. Once the folder is
			// renamed, docName is updated so every later path points at it.
			final EditText input = new EditText(mContext);
			input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
			input.setGravity(Gravity.TOP);
			input.setLines(1);

			LinearLayout ll = new LinearLayout(mContext);
			ll.addView(input);
			android.widget.LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT );
			params.setMargins(20, 0, 20, 0);
			input.setLayoutParams(params);

			AlertDialog alertDialog = new AlertDialog.Builder(mContext)
			.setTitle("重命名")
			.setView(ll)
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String value = input.getText().toString().trim();
					if (!value.equals(""))
					{
						String newFileName = value;
						File appDirectory = new File( DocumentStore.baseDir + "/" + DocumentStore.instance.docName + "/" );
						File newFile = new File( DocumentStore.baseDir + "/" + newFileName + "/");
						// On failure the method returns after a toast, and docName keeps the old
						// name, so later paths still resolve.
						boolean success = appDirectory.renameTo(newFile);
						Log.e("","rename"+success);
						if(!success){
							Toast.makeText(mContext,"重命名失败",Toast.LENGTH_LONG).show();
							return;
						}

						DocumentStore.instance.docName = value;
						// Rereads both lists from the renamed folder, since docName now points
						// there.
						notifyChange();
						pageAdapter.notifyDataSetChanged();
						ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
						actionBar.setTitle(newFileName.toUpperCase());
					}
					else{
						Toast.makeText(mContext,"字符不能为空白内容",Toast.LENGTH_LONG).show();
					}
				}
			})
			.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).show();
		} 
		if(itemtitle.equals("viewmode"))
		{
			// The web view is loaded before MODE changes, and invalidateOptionsMenu then rebuilds
			// the bar with the edit toggle.
			loadWebView();
			MODE= READMODE;
			getActivity().invalidateOptionsMenu();
		}else if(itemtitle.equals("editmode")){
			showPagesToEdit();
			MODE =EDITMODE;
			getActivity().invalidateOptionsMenu();
		}
		if(itemtitle.equals("打开 PDF") || itemtitle.equals("分享 PDF") || itemtitle.equals("另存为 PDF") ||itemtitle.equals("发送给自己"))
		{
			// Building the PDF reads every Edited page, so it runs as an AsyncTask with a progress
			// dialog.
			SharePdf sp = new SharePdf(itemtitle);
			sp.execute();
		}
		if(itemtitle.equals("删除"))
		{
			AlertDialog.Builder ad=new AlertDialog.Builder(mContext);
			ad.setMessage("确认要删除这个文档吗?")
			.setNegativeButton("否", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.setPositiveButton("是", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					File appDirectory = new File( DocumentStore.baseDir + "/" + DocumentStore.instance.docName + "/" );
					// Removes the whole document folder with all three subfolders, then pops this
					// fragment off the back stack.
					deleteDirectory(appDirectory);
					FragmentManager fragmentManager = getFragmentManager();
					fragmentManager.popBackStack();
				}
			}).create().show();
		} 
		if(item.getTitle().toString().equals("ReEdit"))
		{
			//			we need to reedit it
			String filename = filelist_edit.get(selectpos).file.getName();
			int lastdot = filename.lastIndexOf('.');
			int lastus = filename.lastIndexOf('_');	
			DocumentStore.instance.pageTimestamp = Long.parseLong(filename.substring(lastus+1, lastdot));

			DocumentStore.instance.keepTimestamp = true;
			String thumbnailPath = filelist_edit.get(selectpos).file.getAbsolutePath();
			// Re-editing starts from the Original image so the crop can be redone from scratch.
			// The result then continues through the crop, rotate and effect chain in
			// onActivityResult.
			Bitmap b = BitmapFactory.decodeFile(thumbnailPath.replace("Thumbnail", "Original"));
			DocumentStore store = DocumentStore.getInstance(mContext);
			store.setCurrentBitmap(b);
			Intent perspective = new Intent(mContext,PerspectiveCrop.class);
			startActivityForResult(perspective, PERSPECTIVE_REQUEST);
		}

		if(item.getTitle().toString().equals("删除页面"))
		{

			String filename = filelist_edit.get(selectpos).file.getName();
			int lastdot = filename.lastIndexOf('.');
			int lastus = filename.lastIndexOf('_');	
			DocumentStore.instance.pageTimestamp = Long.parseLong(filename.substring(lastus+1, lastdot));

			DocumentStore.instance.keepTimestamp = true;
			String thumbnailPath = filelist_edit.get(selectpos).file.getAbsolutePath();
			Bitmap b = BitmapFactory.decodeFile(thumbnailPath.replace("Thumbnail", "Edited"));
			DocumentStore store = DocumentStore.getInstance(mContext);
			store.setCurrentBitmap(b);

			File appDirectory = new File( DocumentStore.baseDir + "/" + DocumentStore.instance.docName + "/" );
			// Page files are named Page_<timestamp>.jpg in Edited, Original and Thumbnail, so one
			// timestamp locates all three copies. A copy that is missing is skipped.
			String pagename = "Edited" +"/"+"Page_"+DocumentStore.instance.pageTimestamp+".jpg";
			File file =new File(appDirectory, pagename);
			if(file.exists()){
				Log.e("","DSC:Editedfiledelete"+file.delete());
			}
			pagename = "Original" +"/"+"Page_"+DocumentStore.instance.pageTimestamp+".jpg";
			File file1 =new File(appDirectory, pagename);
			if(file1.exists()){
				Log.e("","DSC:Originalfiledelete"+file1.delete());
			}
			pagename = "Thumbnail" +"/"+"Page_"+DocumentStore.instance.pageTimestamp+".jpg";
			File file2 =new File(appDirectory, pagename);
			if(file2.exists()){
				Log.e("","DSC:Thumbnailfiledelete"+file2.delete());
			}

			DocumentStore.instance.setCurrentBitmap(null);
			// If the Edited folder is now empty or unreadable, the document itself is deleted and
			// the fragment closes.
			File[] doclistfiles = new File(DocumentStore.baseDir+"/"+DocumentStore.instance.docName+"/Edited/").listFiles();
			if(doclistfiles == null || doclistfiles.length <= 0 )
			{
				deleteDirectory(appDirectory);
				FragmentManager fragmentManager = getFragmentManager();
				fragmentManager.popBackStack();	
			}
			else{
				// The selection moves back one page unless it is already the first. For example,
				// deleting page 3 of 5 leaves selectpos at 1 and the title reads "2/4".
				if(selectpos-1 >=0)
				{
					selectpos = selectpos-1;
				}
				notifyChange();
				ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
				actionBar.setTitle((selectpos+1)+"/"+filelist_preview.size());
			}


		}
		if(item.getTitle().toString().equals("OCR"))
		{
			String filename = filelist_edit.get(selectpos).file.getName();
			int lastdot = filename.lastIndexOf('.');
			int lastus = filename.lastIndexOf('_');	
			DocumentStore.instance.pageTimestamp = Long.parseLong(filename.substring(lastus+1, lastdot));

			DocumentStore.instance.keepTimestamp = true;
			String thumbnailPath = filelist_edit.get(selectpos).file.getAbsolutePath();
			Bitmap b = BitmapFactory.decodeFile(thumbnailPath.replace("Thumbnail", "Edited"));
			DocumentStore store = DocumentStore.getInstance(mContext);
			store.setCurrentBitmap(b);
			
			Intent in =new Intent(getActivity(),OCRActivity.class);
			// The store holds the Edited bitmap, but the OCR screen receives the Original file
			// path.
			in.putExtra("Path",thumbnailPath.replace("Thumbnail", "Original"));
			startActivity(in);
		}
		// Shared preamble: records the page number and loads the Edited image into DocumentStore before
		// any editor below is started.
		if(itemtitle.equals("替换") || itemtitle.equals("裁剪") || itemtitle.equals("旋转") || itemtitle.equals("增强") || itemtitle.equals("绘制") || itemtitle.equals("文本高亮") || itemtitle.equals("添加标题") || itemtitle.equals("SharePage"))
		{
			String filename = filelist_edit.get(selectpos).file.getName();
			int lastdot = filename.lastIndexOf('.');
			int lastus = filename.lastIndexOf('_');	
			DocumentStore.instance.pageTimestamp = Long.parseLong(filename.substring(lastus+1, lastdot));

			DocumentStore.instance.keepTimestamp = true;
			String thumbnailPath = filelist_edit.get(selectpos).file.getAbsolutePath();
			Bitmap b = BitmapFactory.decodeFile(thumbnailPath.replace("Thumbnail", "Edited"));
			DocumentStore store = DocumentStore.getInstance(mContext);
			store.setCurrentBitmap(b);

			if(itemtitle.equals("替换"))
			{	
				// keepTimestamp stays true so the camera result overwrites this page; the add button
				// sets it to false so a new page is appended.
				DocumentStore.instance.keepTimestamp = true;
				// A camera result with CAMERA_REQUEST refreshes the lists in onActivityResult.
				Intent addnew = new Intent(getActivity(),AndroidCamera.class);
				startActivityForResult(addnew, CAMERA_REQUEST);
			} 
			if(itemtitle.equals("裁剪"))
			{					
				// singleEdit is set only for crop and rotate, which both report back with
				// EDIT_REQUEST rather than entering the full edit chain.
				DocumentStore.instance.singleEdit = true;
				Intent perspective = new Intent(getActivity(),PerspectiveCrop.class);
				startActivityForResult(perspective, EDIT_REQUEST);
			} 
			if(itemtitle.equals("旋转"))
			{
				DocumentStore.instance.singleEdit = true;
				Intent intent = new Intent(getActivity(),Rotate.class);
				startActivityForResult(intent, EDIT_REQUEST);
			}
			if(itemtitle.equals("增强"))
			{
				Intent intent = new Intent(getActivity(),EffectOnImage.class);
				startActivityForResult(intent, EDIT_REQUEST);
			}
			if(itemtitle.equals("绘制"))
			{
				Intent in = new Intent(getActivity(),FingerPaint.class);
				File appDirectory = new File( DocumentStore.baseDir + "/" + DocumentStore.instance.docName + "/" );
				String pagename = "Edited" +"/"+"Page_"+DocumentStore.instance.pageTimestamp+".jpg";
				File absfilename = new File(appDirectory, pagename);
				// FingerPaint gets the Edited file path directly, along with an option string that
				// selects drawing or highlighting.
				in.putExtra("image-path",absfilename.getAbsolutePath());
				in.putExtra("option","draw");
				startActivityForResult(in,EDIT_REQUEST);
			} 
			if(item.getTitle().toString().equals("文本高亮"))
			{
				Intent in = new Intent(getActivity(),FingerPaint.class);
				File appDirectory = new File( DocumentStore.baseDir + "/" + DocumentStore.instance.docName + "/" );
				String pagename = "Edited" +"/"+"Page_"+DocumentStore.instance.pageTimestamp+".jpg";
				File absfilename = new File(appDirectory, pagename);
				in.putExtra("image-path",absfilename.getAbsolutePath());
				in.putExtra("option","highlight");
				startActivityForResult(in,EDIT_REQUEST);
			} 
			if(itemtitle.equals("添加标题"))
			{					
				Intent in = new Intent(getActivity(),AddCaption.class);
				File appDirectory = new File( DocumentStore.baseDir + "/" + DocumentStore.instance.docName + "/" );
				String pagename = "Edited" +"/"+"Page_"+DocumentStore.instance.pageTimestamp+".jpg";
				File absfilename = new File(appDirectory, pagename);
				in.putExtra("image-path",absfilename.getAbsolutePath());
				// Started through the activity rather than the fragment, so the EDIT_REQUEST
				// result is delivered to the host activity's onActivityResult.
				getActivity().startActivityForResult(in, EDIT_REQUEST);
			} 
			if(itemtitle.equals("SharePage"))
			{
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("image/png");
				shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				File appDirectory = new File( DocumentStore.baseDir + "/" + DocumentStore.instance.docName + "/" );
				String pagename = "Edited" +"/"+"Page_"+DocumentStore.instance.pageTimestamp+".jpg";
				File file =new File(appDirectory, pagename);
				Uri uri = Uri.parse("file://" + file.getAbsolutePath());
				shareIntent.putExtra(Intent.EXTRA_STREAM, uri );
				startActivity(Intent.createChooser(shareIntent, "分享方式"));

			} 
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Deletes depth-first, so child folders are emptied before their own delete. The returned
	 * value is only the result of deleting path itself: it is false when path does not exist or
	 * when a child could not be removed and the folder is left non-empty.
	 */
	public boolean deleteDirectory(File path) {
		if( path.exists() ) {
			File[] files = path.listFiles();
			if (files != null)
			{
				for(int i=0; i<files.length; i++) {
					if(files[i].isDirectory()) {
						deleteDirectory(files[i]);
					}
					else {
						files[i].delete();
					}
				}
			}
		}
		return( path.delete() );
	}

	/**
	 * showPagesToEdit runs here because it creates pageAdapter, which notifyChange uses.
	 */
	public void createView(){
		mWebView = (MyWebView) rootView.findViewById(R.id.WebView);
		pagelist = (DragSortListView)rootView.findViewById(R.id.page_list_edit);
		// Runs before the pager is set up, so pageAdapter and both lists exist when the pager
		// adapter first counts pages.
		showPagesToEdit();		

		pager = (ViewPager)rootView.findViewById(R.id.pager);
		// Must run before the first ImageAdapter displays an image, because every pager page loads
		// through the shared ImageLoader.
		initImageLoader(getActivity());
		pagerAdapter = new ImageAdapter(getActivity());
		pager.setAdapter(pagerAdapter);
		pager.setCurrentItem(0);

		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Keeps selectpos in step with swipes so the page-level menu actions work on the
				// page now shown.
				selectpos = position;
				ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
				actionBar.setTitle((position+1)+"/"+filelist_preview.size());
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {Log.e("","onscrolled"+arg0);}
			@Override
			public void onPageScrollStateChanged(int arg0) {}
		});

		pagelist.setDropListener(new DragSortListView.DropListener() {

			@Override
			public void drop(final int from, final int to) {
				// A drop moves a page one step at a time by swapping the names held by
				// neighbouring entries. For from=0 and to=2, the names of entries 0 and 1 are
				// swapped, then those of 1 and 2. The list is not reread between steps, so each
				// call uses the names in their pre-drop order.
				if(from != to)
					new AsyncTask<Void, Void, Void>(){
						ProgressDialog dialog = null;
						@Override
						protected void onPreExecute() {
							if(from <to)
							{
								int tempfrom = from;
								while(tempfrom+1 <= to ){
									DocumentStore.instance.swapPageNames(filelist_edit.get(tempfrom).file.getName(),filelist_edit.get(tempfrom+1).file.getName());
									tempfrom++;
								}
							}
							else if (from > to)
							{
								int tempfrom = from;
								while(tempfrom-1 >= to ){
									DocumentStore.instance.swapPageNames(filelist_edit.get(tempfrom).file.getName(),filelist_edit.get(tempfrom-1).file.getName());
									tempfrom--;
								}
							}
							super.onPreExecute();
						}

						// Nothing runs in the background; all renaming happens in onPreExecute on
						// the UI thread, and onPostExecute only refreshes.
						@Override
						protected Void doInBackground(Void... params) {

							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							// Rereads the folders so both lists reflect the swapped names before
							// the list redraws.
							notifyChange();
							pageAdapter.notifyDataSetChanged();
							super.onPostExecute(result);
						}

					}.execute();
			}
		});

		rootView.findViewById(R.id.fabBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// keepTimestamp=false makes the camera append a new page instead of overwriting one.
				DocumentStore.instance.keepTimestamp = false;
				Intent addnew = new Intent(getActivity(),AndroidCamera.class);
				startActivityForResult(addnew, CAMERA_REQUEST);
			}
		});

		mDetailsLayout =rootView.findViewById(R.id.details_layout);
	}

	public void moveToBottom(){
		// The selection is posted so it runs after the list has laid out rows for the refreshed
		// adapter, scrolling the last page into view.
		pagelist.clearFocus();
		pagelist.post(new Runnable() {
			@Override
			public void run() {
				// Select the last row so it will scroll into view...
				pagelist.setSelection(pageAdapter.getCount() -1 );
			}
		});
	}

	/**
	 * Rereads Thumbnail (through fetchPageToEdit) and Edited, re-sorts, refreshes the list and
	 * rebuilds the pager at selectpos, then forces the list view and EDITMODE. If the Edited
	 * folder cannot be listed, only the Thumbnail reread takes effect.
	 */
	public void notifyChange(){

		// Goes first because an unreadable Thumbnail folder makes it delete the document and pop
		// the fragment.
		fetchPageToEdit();		

		File[] files = new File(DocumentStore.baseDir+"/"+DocumentStore.instance.docName+"/Edited/").listFiles();
		filelist_preview = new ArrayList<SortedPage>();
		if(files != null){
			for(int i=0;i<files.length;i++)
			{
				SortedPage sf = new SortedPage(files[i]);
				filelist_preview.add(sf);
			}
			Collections.sort(filelist_preview);	
			pageAdapter.notifyDataSetChanged();
			pagerAdapter = new ImageAdapter(getActivity());
			pager.setAdapter(pagerAdapter);
			// ViewPager clamps a selectpos of -1 to the first page.
			pager.setCurrentItem(selectpos);

			mWebView.setVisibility(View.INVISIBLE);
			pagelist.setVisibility(View.VISIBLE);
			// the page list is shown, so the bar offers read mode again
			MODE = EDITMODE;
			getActivity().invalidateOptionsMenu();
		}
	}

	/**
	 * Builds pageAdapter and the row click handler. Tapping a row opens that page in the pager
	 * without animation, hides the add button, shows the details layout and switches the bar to
	 * page actions.
	 */
	public void showPagesToEdit(){

		fetchPageToEdit();

		File[] files = new File(DocumentStore.baseDir+"/"+DocumentStore.instance.docName+"/Edited/").listFiles();
		filelist_preview = new ArrayList<SortedPage>();
		if(files != null){
			for(int i=0;i<files.length;i++)
			{
				SortedPage sf = new SortedPage(files[i]);
				filelist_preview.add(sf);
			}
			Collections.sort(filelist_preview);	
			pageAdapter = new PageAdaptor(mContext);
			pagelist.setAdapter(pageAdapter);
			pagelist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					selectpos = position;
					pager.setCurrentItem(selectpos, false);
					rootView.findViewById(R.id.fabBtn).setVisibility(View.INVISIBLE);
					mDetailsLayout.setVisibility(View.VISIBLE);
					getActivity().invalidateOptionsMenu();
					setActionBar();
				}
			});
			mWebView.setVisibility(View.INVISIBLE);
			pagelist.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A null listing means the Thumbnail folder is missing or cannot be read. In that case the
	 * whole document folder is deleted and the fragment leaves the back stack; filelist_edit is
	 * then left empty.
	 */
	public void fetchPageToEdit(){

		DocumentStore store = DocumentStore.getInstance(mContext);
		File docfile = new File(DocumentStore.baseDir+"/"+store.docName+"/Thumbnail/");
		Log.e("","docfile docfile.getAbsolutePath()"+docfile.getAbsolutePath());
		File[] files = docfile.listFiles();
		filelist_edit = new ArrayList<SortedPage>();
		if(files !=  null){
			for(int i=0;i<files.length;i++)
			{
				SortedPage sf = new SortedPage(files[i]);
				filelist_edit.add(sf);
			}
			Collections.sort(filelist_edit);		
		}else{
			File appDirectory = new File( DocumentStore.baseDir + "/" + DocumentStore.instance.docName + "/" );
			deleteDirectory(appDirectory);
			FragmentManager fragmentManager = getFragmentManager();
			fragmentManager.popBackStack();
		}
	}

	public void loadWebView(){
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setAllowFileAccess(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		webSettings.setUseWideViewPort(true);
		mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

		DocumentStore store = DocumentStore.getInstance(mContext);
		File[] files = new File(DocumentStore.baseDir+"/"+store.docName+"/Edited/").listFiles();
		filelist_preview = new ArrayList<SortedPage>();
		for(int i=0;i<files.length;i++)
		{
			SortedPage sf = new SortedPage(files[i]);
			filelist_preview.add(sf);
		}
		Collections.sort(filelist_preview);	

		Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int displayWidth = display.getWidth();

		String html= "<html><head><style type='text/css'><style>table,th,td{border:"+dpToPx(1)+"px"+" solid black;"+"border-collapse:collapse;}"+
				"th,td{hspace=\"2\"}" +
				"th{text-align:left;padding-top:"+dpToPx(10)+"px;padding-right:"+dpToPx(10)+"px;padding-left:"+dpToPx(10)+"px;padding-bottom:"+dpToPx(9)+"px;Margin-left:"+dpToPx(2)+"px;Margin-right:"+dpToPx(2)+"px;Margin-top:"+dpToPx(2)+"px;font-family:verdana;color:black;font-size:"+dpToPx(20)+"px;}" +
				"thh{text-align:left;font-family:verdana;color:black;font-size:"+dpToPx(8)+"px;margin:\""+dpToPx(10)+"px\";}"+
				"p{background-color:gray;}" +
				"p.padding{padding-top:"+dpToPx(10)+"px;padding-right:"+dpToPx(4)+"px;padding-left:"+dpToPx(4)+"px;padding-bottom:"+dpToPx(10)+"px;color:black;font-size:"+dpToPx(16)+"px;font-style:italic;Margin-left:"+dpToPx(2)+"px;Margin-right:"+dpToPx(2)+"px;Margin-top:"+dpToPx(2)+"px;"+"}" +
				"</style></head><body style=\"margin: 0; padding: 0  width:100%; height: 100%; \"><table>";

		Random rand = new Random();
		// random query string so the webview does not show cached images
		String query = "?cachekey="+(rand.nextInt(7000000) + 1000000);


		for(int i=0; i< filelist_preview.size(); i++){
			// Page 1 gets header "01" and page 12 gets "12". Spaces in the path become %20 so the
			// unquoted src attribute stays one token.
			html = html+"<tr><th bgcolor=lightgray>"+String.format("%02d", (i+1))+"</th></tr><tr><td><img  border=\"0\" margin:\"0\" padding:\"0\" src=file://"+filelist_preview.get(i).file.getPath().replaceAll(" ","%20")+query+" alt=\"File not available\" width=\""+(displayWidth-4)+"px\" ></td></tr>";
		}
		html = html+"</table></body></html>";
		mWebView.loadDataWithBaseURL("", html, "text/html", "utf-8", "");
		mWebView.setVisibility(View.VISIBLE);
		pagelist.setVisibility(View.INVISIBLE);
	}

	/**
	 * Scales by physical horizontal dpi over the 160-dpi baseline rather than by the logical
	 * density. For example, with xdpi 320, dpToPx(10) returns 20.
	 */
	public int dpToPx(int dp) 
	{
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));       
		return px;
	}

	@Override
	public void onResume() {
		Log.e("","onresume of fragment called");
		// Every return to this fragment rereads the folders, which picks up changes made by editor
		// activities.
		notifyChange();
		setActionBar();

		ActionBar actionbar = ((AppCompatActivity)getActivity()).getSupportActionBar();
		if(!actionbar.isShowing())
			actionbar.show();

		this.getView().setFocusableInTouchMode(true);
		this.getView().requestFocus();
		this.getView().setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Back is consumed only on key-up while a single page is open, and then it closes
				// that page. Otherwise the listener returns false and normal back handling goes
				// ahead.
				boolean show = false;
				if(event.getAction()==KeyEvent.ACTION_UP)
					if(keyCode== KeyEvent.KEYCODE_BACK){
						if(mDetailsLayout.getVisibility() == View.VISIBLE)
						{
							mDetailsLayout.setVisibility(View.INVISIBLE);
							rootView.findViewById(R.id.fabBtn).setVisibility(View.VISIBLE);
							getActivity().invalidateOptionsMenu();
							setActionBar();
							show = true;
						}
					}
				return show;
			}
		});
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("","on activity result of fragment preview called");
		Intent intent;
		if(requestCode == PERSPECTIVE_REQUEST ){
			if(resultCode == GO_BACK)
			{
				return;
			}
			else if(resultCode == Activity.RESULT_CANCELED)
				return;
			else{
				intent = new Intent(mContext,Rotate.class);
				// A finished crop moves on to rotation.
				startActivityForResult(intent, ROTATE_REQUEST);
			}
		}else if(requestCode == ROTATE_REQUEST){
			if(resultCode == GO_BACK || resultCode == Activity.RESULT_CANCELED)
			{
				String filename = filelist_edit.get(selectpos).file.getName();
				int lastdot = filename.lastIndexOf('.');
				int lastus = filename.lastIndexOf('_');	
				DocumentStore.instance.pageTimestamp = Long.parseLong(filename.substring(lastus+1, lastdot));

				DocumentStore.instance.keepTimestamp = true;
				// Reloads the Original image so the crop restarts from the unedited page, as in
				// ReEdit.
				Bitmap b = BitmapFactory.decodeFile(filelist_edit.get(selectpos).file.getAbsolutePath().replace("Thumbnail", "Original"));
				DocumentStore store = DocumentStore.getInstance(mContext);
				store.setCurrentBitmap(b);
				Intent perspective = new Intent(mContext,PerspectiveCrop.class);
				startActivityForResult(perspective, PERSPECTIVE_REQUEST);
			}
			else{
				intent = new Intent(mContext,EffectOnImage.class);
				startActivityForResult(intent, EFFECT_REQUEST);
				super.onActivityResult(requestCode, resultCode, data);
				return;
			}
		}else if(requestCode == EFFECT_REQUEST){
			if(resultCode == GO_BACK || resultCode == Activity.RESULT_CANCELED)
			{
				intent = new Intent(mContext,Rotate.class);
				startActivityForResult(intent, ROTATE_REQUEST);
			}
			else{
				// Returns early after the refresh, so super.onActivityResult is not called a
				// second time at the end.
				notifyChange();
				super.onActivityResult(requestCode, resultCode, data);
				return;
			}
		}else if(requestCode == CAMERA_REQUEST || requestCode == EFFECT_REQUEST || requestCode == EDIT_REQUEST){
			// Camera and single-step edits refresh the lists, and a new camera page is scrolled
			// into view at the bottom of the list.
			notifyChange();
			if(requestCode == CAMERA_REQUEST)
				moveToBottom();
		}	    
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * With the page list showing, the title is the document name in upper case. With a single page
	 * open, it is the page position and total, for example "3/7", taken from the pager's current
	 * item and filelist_preview.
	 */
	public void setActionBar(){
		ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setCustomView(null);
		if(mDetailsLayout.getVisibility() == View.INVISIBLE)
		{
			actionBar.setTitle(DocumentStore.instance.docName.toUpperCase());
		}
		else{
			actionBar.setTitle("");
			actionBar.setTitle((pager.getCurrentItem()+1)+"/"+filelist_preview.size());
		}
	}

	/** adaptor for pagelist*/
	class PageAdaptor extends BaseAdapter{

		LayoutInflater minflater = null;
		Context context = null;

		PageAdaptor(Context mcontext){
			minflater  = LayoutInflater.from(mcontext);
			context = mcontext;
		}

		@Override
		public int getCount() {
			// The row count comes from the Thumbnail list, and each row shows that list's
			// thumbnail at the same position.
			return filelist_edit.size();
		}

		@Override
		public Object getItem(int position) {
			// Rows carry no item objects or ids; the drop listener and row click handler work from
			// positions only.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/** viewholder for the pagelist row*/
		class ViewHolder {
			TextView pageno;
			LinearLayout savingUI;
			LinearLayout editcontent;
			ImageView dragHandle, delete_it, pageimg;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			if(convertView == null)
			{
				convertView = minflater.inflate(R.layout.pagerow, null);
				holder = new ViewHolder();
				holder.pageno = (TextView)convertView.findViewById(R.id.pageno);
				holder.pageimg = (ImageView)convertView.findViewById(R.id.docimg);
				holder.dragHandle = (ImageView)convertView.findViewById(R.id.drag_handle);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}
			holder.pageno.setText(""+(position+1));


			// Each bind decodes the thumbnail file on the UI thread. The file is not cached, so
			// scrolling back decodes it again.
			Bitmap thumbnail = BitmapFactory.decodeFile(filelist_edit.get(position).file.getPath());
			holder.pageimg.setImageBitmap(thumbnail);
			return convertView;
		}
	}

	/** initializes the image loader used by the viewpager*/
	public void initImageLoader(Context context) {
		// Configures the shared ImageLoader with below-normal thread priority, a single cached
		// size per image in memory, MD5-named disk cache files and a 50 MiB disk cache.
		ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
		config.threadPriority(Thread.NORM_PRIORITY - 2);
		config.denyCacheImageMultipleSizesInMemory();
		config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
		config.diskCacheSize(50 * 1024 * 1024); // 50 MiB
		// LIFO makes the most recently requested page load first, so the page swiped to is not
		// queued behind pages passed on the way.
		config.tasksProcessingOrder(QueueProcessingType.LIFO);
		config.writeDebugLogs();
		ImageLoader.getInstance().init(config.build());
	};

	/** below is the imageadapter class which is used as an adapter for the 
	 * viewpager*/
	private class ImageAdapter extends PagerAdapter {

		private LayoutInflater inflater;
		private DisplayImageOptions options;

		ImageAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			// Pages are not cached on disk, the view is cleared before each load, images are
			// scaled exactly, EXIF orientation is honoured and the result fades in over 300 ms.
			// RGB_565 uses 2 bytes per pixel instead of 4.
			options = new DisplayImageOptions.Builder()
			.resetViewBeforeLoading(true)
			.cacheOnDisk(false)
			.imageScaleType(ImageScaleType.EXACTLY)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.considerExifParams(true)
			.displayer(new FadeInBitmapDisplayer(300))
			.build();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			// The page count comes from filelist_edit while images come from filelist_preview, so
			// both lists must have the same length.
			return filelist_edit.size();
		}

		@Override
		public Object instantiateItem(ViewGroup view, final int position) {
			View imageLayout = inflater.inflate(R.layout.item_pager_image, view, false);
			assert imageLayout != null;
			final ImageView imageView = (ImageView) imageLayout.findViewById(R.id.docimg);
			final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.spin);

			// Loads the Edited image at this position as a file URI. The spinner shows until
			// loading completes or fails.
			ImageLoader.getInstance().displayImage(Uri.fromFile(filelist_preview.get(position).file).toString(), imageView, options, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					spinner.setVisibility(View.VISIBLE);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					// fall back to decoding the file directly
					Bitmap bm = BitmapFactory.decodeFile(filelist_preview.get(position).file.getAbsolutePath());
					imageView.setImageBitmap(bm);

					spinner.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

					spinner.setVisibility(View.GONE);
				}
			});

			// The inflated layout is returned as the page key, and isViewFromObject matches it by
			// equality.
			view.addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			// Returning null means the pager restores no adapter state; notifyChange sets the
			// position through selectpos instead.
			return null;
		}
	}


	/**
	 * Wraps a page file with the timestamp parsed from its name, so pages sort in timestamp order
	 * rather than file-name order.
	 */
	class SortedPage implements Comparable{
		public boolean isExpanded = false;
		public File file;
		public long timestamp;

		public SortedPage(File file)
		{
			this.file = file;
			String filename = this.file.getName();
			int lastdot = filename.lastIndexOf('.');
			int lastus = filename.lastIndexOf('_');	
			// Page_1500.jpg gives timestamp 1500. A missing '.' makes lastIndexOf return -1 and
			// substring throws.
			timestamp = Long.parseLong(filename.substring(lastus+1, lastdot));
		}

		@Override
		public int compareTo(Object another) {
			long otherTimestamp = ((SortedPage)another).timestamp;
			// Ascending by timestamp, so 1500 sorts before 2000 and equal timestamps compare as 0.
			// The comparison avoids subtraction, so large timestamps cannot overflow into the
			// wrong sign.
			return timestamp<otherTimestamp ? -1 : timestamp==otherTimestamp ? 0 : 1;
		}
	}


	/**
	 * Writes <docName>.pdf into /mnt/sdcard/SmartScan from the Edited pages, overwriting an
	 * earlier file of that name, then performs the action named by sharetype. An exception while
	 * building is printed, and onPostExecute then only closes the progress dialog.
	 */
	public class SharePdf extends AsyncTask<Void, Void, Void>{
		ProgressDialog dialog = null;
		/**
		 * pdfF and pdffilepath are set in doInBackground and read in onPostExecute and emailPdf.
		 */
		File pdfF = null;
		String pdffilepath = null;
		String sharetype = null;
		boolean failed = false;
		FileOutputStream pdfOut = null;
		SharePdf(String shareoptions){
			sharetype = shareoptions;
		}
		@Override
		protected void onPreExecute() {
			// The indeterminate dialog stays up until onPostExecute dismisses it, on both success
			// and failure.
			dialog = ProgressDialog.show(mContext, "", "正在加载...", true);
			dialog.show();
			super.onPreExecute();
		}
		@Override
		protected Void doInBackground(Void... arg0) {

			try {
				// Rereads Edited on the worker thread so the PDF reflects the current page order.
				setfilelistpreview();
				String filename = DocumentStore.instance.docName;
				File file = new File("/mnt/sdcard/SmartScan");
				file.mkdir();
				pdfF = new File(file,filename+".pdf");

				String path = pdfF.getAbsolutePath();
				pdffilepath= path;
				// A4 with zero margins, so each image can fill the page width.
				Document document = new Document(PageSize.A4, 0, 0, 0, 0);
				pdfOut = new FileOutputStream(path);
				PdfWriter.getInstance(document, pdfOut);

				document.open();
				for(int i = 0; i< filelist_preview.size(); i++)
				{
					Image image = Image.getInstance(filelist_preview.get(i).file.getAbsolutePath());
					float widthreq = PageSize.A4.getWidth();
					// Fits the image to the A4 width of 595 points and scales its height by the
					// same factor, switching to the 842-point height if the result is too tall. A
					// 1000x1000 image gives 595x595. A 1000x2000 image first gives 1190, which
					// exceeds 842, so it becomes 421x842.
					float heightreq = ((PageSize.A4.getWidth()/image.getWidth())*image.getHeight());
					if(heightreq > PageSize.A4.getHeight()){
						heightreq = PageSize.A4.getHeight();
						widthreq = ((PageSize.A4.getHeight()/image.getHeight())*image.getWidth());
					}
					image.scaleAbsoluteWidth(widthreq);
					image.scaleAbsoluteHeight(heightreq);
					image.setAlignment(Image.ALIGN_CENTER);
					image.setBorderWidth(8);
					document.add(image);
				}                  
				// Closing the document finishes the PDF file. On any exception the catch block
				// closes the stream instead.
				document.close();
			} catch (Exception e) {
				e.printStackTrace();
				failed = true;
				// the document was not closed, so its file is closed here
				if(pdfOut != null){
					try{ pdfOut.close(); }catch(Exception closeError){ }
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if(dialog != null){
				dialog.dismiss();
			}
			// a PDF that could not be written is not shared, opened or mailed
			if(failed){
				return;
			}

			// Each action uses the file path recorded in doInBackground, so the PDF must have been
			// written before any branch runs.
			if(sharetype.equals("分享 PDF"))
			{
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("application/pdf");
				shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				Uri uri = Uri.parse("file://" + pdffilepath);
				shareIntent.putExtra(Intent.EXTRA_STREAM, uri );
				startActivity(Intent.createChooser(shareIntent, "分享方式"));
			}else if (sharetype.equals("打开 PDF")){
				Intent intent = new Intent(Intent.ACTION_VIEW);
				File file = new File(pdffilepath);
				intent.setDataAndType(Uri.fromFile(file), "application/pdf");
				startActivity(intent);
			}else if (sharetype.equals("另存为 PDF")){
				Toast.makeText(mContext, "另存为 "+pdffilepath, Toast.LENGTH_LONG).show();
			}else if (sharetype.equals("发送给自己")){

				// When no address has been saved, the default placeholder text is returned, and
				// the contains check detects it.
				String mailid = mContext.getSharedPreferences("设置", Context.MODE_PRIVATE).getString("shareemail", "在这里输入或更改默认的电子邮件地址");
				if(mailid.contains("输入或更改"))
				{
					final EditText input = new EditText(mContext);
					input.setGravity(Gravity.TOP);
					input.setLines(1);

					LinearLayout ll = new LinearLayout(mContext);
					ll.addView(input);
					android.widget.LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT );
					params.setMargins(20, 0, 20, 0);
					input.setLayoutParams(params);

					AlertDialog alertDialog = new AlertDialog.Builder(mContext)
					.setTitle("输入默认的电子邮件地址")
					.setView(ll)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							String value = input.getText().toString().trim();
							if (!value.equals(""))
							{
								// A non-empty but invalid address is dropped without a message:
								// the dialog closes and nothing is saved or sent.
								if(isValidEmail(value))
								{
									SharedPreferences mSettings = mContext.getSharedPreferences("设置", Context.MODE_PRIVATE);
									SharedPreferences.Editor editor = mSettings.edit();
									editor.putString("shareemail", value);
									// The address is saved first, so the next send skips this
									// prompt.
									editor.commit();
									Toast.makeText(mContext,"you can change this emailid in your settings",Toast.LENGTH_LONG).show();
									InputMethodManager m = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
									if (m != null) { 
										try{
											m.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
													InputMethodManager.HIDE_NOT_ALWAYS);
										}catch(Exception e){
											e.printStackTrace();
										}
									} 
									emailPdf(value);
								}
							}
							else{
								Toast.makeText(mContext,"字符不能为空白内容",Toast.LENGTH_LONG).show();
							}
						}
					})
					.setNegativeButton("取消", null).show();
				}else{
					emailPdf(mailid);
				}
			}

			super.onPostExecute(result);
		}

		public boolean isValidEmail(String email)
		{
			String EMAIL_PATTERN = "^[a-zA-Z0-9_\\+-]+(\\.[a-zA-Z0-9_\\+-]+)*@"
					+ "[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*\\.([a-zA-Z]{2,})$";
			Pattern pattern = Pattern.compile(EMAIL_PATTERN);
			Matcher matcher = pattern.matcher(email);
			return matcher.matches();

		}

		public void emailPdf(String email){
			final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/plain");  
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { email });
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, DocumentStore.instance.docName);
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");

			PackageManager pm = getActivity().getPackageManager();
			// Lists every activity able to handle a plain-text send, so one can be chosen before
			// the intent is started.
			List<ResolveInfo> matches = pm.queryIntentActivities(emailIntent, 0);

			// prefer the Gmail app when it is installed
			ResolveInfo best = null;
			// When several activities match, the last match in the list wins. If none matches, the
			// intent is started with its target left unset.
			for (final ResolveInfo info : matches)
				if (info.activityInfo.packageName.endsWith(".gm") ||
						info.activityInfo.name.toLowerCase().contains("gmail")) 
					best = info;
			if (best != null)
				emailIntent.setClassName(best.activityInfo.packageName, best.activityInfo.name);
			File pdfFnew = new File(pdffilepath);

			// If the PDF is missing or unreadable, no mail intent is started and nothing is shown.
			if(pdfFnew.exists() && pdfFnew.canRead()){
				Uri uri = Uri.fromFile(pdfFnew);
				emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
				startActivity(emailIntent);    
			}
		}

		/**
		 * Runs on the AsyncTask worker thread and replaces the fragment's filelist_preview, which
		 * the UI thread also reads.
		 */
		public void setfilelistpreview(){
			DocumentStore store = DocumentStore.getInstance(mContext);
			File[] files = new File(DocumentStore.baseDir+"/"+store.docName+"/Edited/").listFiles();
			filelist_preview = new ArrayList<SortedPage>();
			for(int i=0;i<files.length;i++)
			{
				SortedPage sf = new SortedPage(files[i]);
				filelist_preview.add(sf);
			}
			Collections.sort(filelist_preview);	
		}
	}
}
