/*
 * Manages one scanned document held as a folder under DocumentStore.baseDir, with Thumbnail,
 * Edited and Original subfolders whose page files share the same "_<number>.<ext>" suffix. The
 * fragment shows those pages as a drag-sortable list, a swipeable pager or a single HTML web view.
 * It sends one page at a time through crop, rotate, effect, draw, caption and OCR screens by
 * placing a bitmap and page timestamp in the shared DocumentStore. It can also write the Edited
 * pages into a PDF and share, open, save or mail it. The lists filelist_edit (thumbnails) and
 * filelist_preview (edited images) are rebuilt from disk after every change and indexed by the
 * same position, selectpos. Menu items are told apart only by their title strings.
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
import android.widget.LinearLayout.LayoutParams;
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
 * Fragment for one document. The document is chosen by DocumentStore.instance.docName, so that
 * name must be set before the fragment is created. The inbox fragment in R.id.content_frame1 must
 * be a DocumentInboxTab, because several handlers cast it and call it to refresh.
 */
public class PreviewTab extends Fragment {

	ViewGroup rootView = null;
	Context mContext = null;

	/**
	 * Thumbnail files of the document, sorted by the number in their names. The page list, the
	 * pager count and every per-page menu action index into this list.
	 */
	ArrayList<SortedPage> filelist_edit = null;
	/**
	 * Edited files of the document, sorted the same way. The pager images, the web view, the PDF
	 * and the "n/total" title read from this list, so both lists are expected to hold the same
	 * pages in the same order.
	 */
	ArrayList<SortedPage> filelist_preview = null;

	DragSortListView pagelist = null;
	PageAdaptor pageAdapter = null;
	ImageAdapter pagerAdapter = null;

	MyWebView mWebView = null;

	/**
	 * Position of the page shown in the pager. It stays -1 until a list row is tapped or the pager
	 * changes page. Page actions read it as an index, so it must be valid when the details layout
	 * is visible.
	 */
	int selectpos = -1;

	public static webviewcallback wvcb = null;

	View mDetailsLayout = null;

	/**
	 * Request codes for startActivityForResult. onActivityResult uses them to chain the crop,
	 * rotate and effect screens and to decide when to reload.
	 */
	final int CAMERA_REQUEST = 1;
	final int PERSPECTIVE_REQUEST = 3;
	final int ROTATE_REQUEST = 4;
	final int EFFECT_REQUEST = 5;
	final int EDIT_REQUEST = 6;
	/**
	 * Result code that the editing screens return to step back one stage in the crop, rotate and
	 * effect chain. It is not treated as success.
	 */
	final int GO_BACK = 9;

	ViewPager pager = null;

	/**
	 * Lets notifyChange skip the inbox refresh on its first run, which onResume triggers when the
	 * fragment first appears.
	 */
	boolean isfirsttime = true;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		this.rootView = (ViewGroup) inflater.inflate(
				R.layout.preview, null);

		mContext = this.rootView.getContext();

		createView();

		// Installs a static callback on DocumentPreviewFragment that flips the support action bar
		// between shown and hidden. It replaces whatever callback was there before.
		DocumentPreviewFragment.sActionBarToggle = new DocumentPreviewFragment.ActionBarToggle() {

			@Override
			public void toggleActionBar() {
				ActionBar actionbar = ((android.support.v7.app.AppCompatActivity)getActivity())
						.getSupportActionBar();
				if (actionbar.isShowing()) {
					actionbar.hide();
				} else {
					actionbar.show();
				}
			}
		};
		return this.rootView;
	}

	/**
	 * When false, onCreateOptionsMenu adds no items, so the menu is left to other fragments.
	 */
	boolean showoptionsmenu = true;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu has two modes, picked by the details layout. Invisible gives the document-level
		// menu (share, delete, rename and more). Visible gives the single-page menu (edit, OCR,
		// share page and page tools).
		if (showoptionsmenu) {
			// The document name itself is added as an action item, and onOptionsItemSelected
			// treats a tap on it as rename. Because items are matched by title, this title must
			// stay equal to docName.toUpperCase().
			if (mDetailsLayout.getVisibility() == View.INVISIBLE) {

				menu.add(DocumentStore.instance.docName.toUpperCase())
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				SubMenu subMenu1 = menu.addSubMenu("shareoptions");
				subMenu1.add("分享 PDF");
				subMenu1.add("打开 PDF");
				subMenu1.add("另存为 PDF");
				subMenu1.add("发送给自己");
				MenuItem subMenu1Item = subMenu1.getItem();
				subMenu1Item.setIcon(R.drawable.ic_action_share);
				subMenu1Item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				menu.add("删除").setIcon(R.drawable.ic_action_deleten).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				SubMenu subMenu2 = menu.addSubMenu("更多");
				subMenu2.add("重命名");
				subMenu2.add("去除广告");
				subMenu2.add("购买");
				subMenu2.add("评分");
				subMenu2.add("设置");
				MenuItem subMenu2Item = subMenu2.getItem();
				subMenu2Item.setIcon(R.drawable.ic_menu_moreoverflow_normal_holo_light);
				subMenu2Item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				// The inbox frame is shown only in document mode and is hidden with GONE while a
				// single page is open.
				getActivity().findViewById(R.id.content_frame1).setVisibility(
						View.VISIBLE);

			} else {

				menu.add("ReEdit").setIcon(R.drawable.ic_action_edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menu.add("OCR").setIcon(R.drawable.ic_action_ocr_icon).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menu.add("SharePage").setIcon(R.drawable.ic_action_share).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				SubMenu subMenu1 = menu.addSubMenu("更多");
				subMenu1.add("替换");
				subMenu1.add("裁剪");
				subMenu1.add("旋转");
				subMenu1.add("增强");
				subMenu1.add("绘制");
				subMenu1.add("文本高亮");
				subMenu1.add("添加标题");
				subMenu1.add("删除页面");
				MenuItem subMenu1Item = subMenu1.getItem();
				subMenu1Item.setIcon(R.drawable.ic_menu_moreoverflow_normal_holo_light);
				subMenu1Item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				// GONE removes the inbox frame from layout, so the single-page pager can use the
				// full width.
				getActivity().findViewById(R.id.content_frame1).setVisibility(
						View.GONE);

			}
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		// Up leaves the single-page view first, if it is open, and restores the FAB, the inbox
		// search and the document action bar. Only when no page is open does it act as Back.
		if (item.getItemId() == android.R.id.home) {

			if (mDetailsLayout.getVisibility() == View.VISIBLE) {
				mDetailsLayout.setVisibility(View.INVISIBLE);
				rootView.findViewById(R.id.fabBtn).setVisibility(
						View.VISIBLE);
				getActivity().invalidateOptionsMenu();
				((DocumentInboxTab) getActivity()
						.getSupportFragmentManager().findFragmentById(
								R.id.content_frame1)).showSearch();

				setActionBar();

			} else {
				getActivity().onBackPressed();

			}
			handled = true;

		} else {

			// Items are matched by title text rather than by ID, so each string here must match
			// exactly what onCreateOptionsMenu added, including the Chinese titles.
			String itemtitle = item.getTitle().toString();
			if (itemtitle.equals("打开 PDF")
					|| itemtitle.equals("分享 PDF")
					|| itemtitle.equals("另存为 PDF")
					|| itemtitle.equals("发送给自己")) {

				SharePdf sharePdfTask = new SharePdf(itemtitle);
				sharePdfTask.execute();

			}

			// Rename moves the whole folder under baseDir. If a folder with the new name already
			// exists or the move fails, renameTo returns false, and docName is left as it was.
			if (item.getTitle().toString()
					.equals(DocumentStore.instance.docName.toUpperCase())
					|| item.getTitle().toString().equals("重命名")) {
				final EditText input = new EditText(mContext);
				input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
				input.setGravity(Gravity.TOP);
				input.setLines(1);
				LinearLayout ll = new LinearLayout(mContext);
				ll.addView(input);
				LayoutParams params = new LayoutParams(
						LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT);
				params.setMargins(20, 0, 20, 0);

				input.setLayoutParams(params);
				new AlertDialog.Builder(mContext)
						.setTitle("重命名")
						.setView(ll)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										String value = input.getText()
												.toString().trim();
										// Empty or whitespace-only names are rejected. The
										// document folder is renamed, and only on success is
										// docName switched to the new name.
										if (!value.equals("")) {
											File appDirectory = new File(
													DocumentStore.baseDir + "/"
															+ DocumentStore.instance.docName
															+ "/");
											File newFile = new File(
													DocumentStore.baseDir + "/"
															+ value + "/");
											boolean success = appDirectory.renameTo(newFile);
											Log.e("", "rename" + success);
											if (!success) {
												Toast.makeText(mContext, "重命名失败",
														Toast.LENGTH_LONG).show();
												return;
											}
											DocumentStore.instance.docName = value;
											((DocumentInboxTab) getActivity()
													.getSupportFragmentManager()
													.findFragmentById(
															R.id.content_frame1))
													.loadDocsAndNotifyChanges(false);
											getActivity()
													.invalidateOptionsMenu();

										} else {
											Toast.makeText(mContext,
													"字符不能为空白内容",
													Toast.LENGTH_LONG).show();
										}

									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// Canceled.
									}
								}).show();

			}

			// Deleting the document removes its folder recursively once the user confirms. The
			// inbox then reloads with true, the same flag the empty-document path below passes as
			// performclick.
			if (itemtitle.equals("删除")) {

				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setMessage("确认要删除这个文档吗?")
						.setNegativeButton("否",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {

									}
								})
						.setPositiveButton("是",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										File appDirectory = new File(
												DocumentStore.baseDir + "/"
														+ DocumentStore.instance.docName
														+ "/");

										// Thumbnail, Edited and Original all live inside this
										// folder, so one recursive delete removes every page of
										// the document.
										deleteDirectory(appDirectory);

										((DocumentInboxTab) getActivity()
												.getSupportFragmentManager()
												.findFragmentById(
														R.id.content_frame1))
												.loadDocsAndNotifyChanges(true);

										getActivity().invalidateOptionsMenu();

									}
								}).create().show();
			}

			if (item.getTitle().toString().equals("ReEdit")) {
				// Page files are named "..._<n>.<ext>", so the page number is the text between the
				// last '_' and the last '.'. The chosen page is handed to the next screen through
				// DocumentStore.
				String filename = filelist_edit.get(selectpos).file.getName();
				int lastdot = filename.lastIndexOf('.');
				int lastus = filename.lastIndexOf('_');
				DocumentStore.instance.pageTimestamp = Long.parseLong(filename.substring(
						lastus + 1, lastdot));
				DocumentStore.instance.keepTimestamp = true;

				String thumbnailPath = filelist_edit.get(selectpos).file
						.getAbsolutePath();

				// Re-editing starts again from the Original capture rather than the Edited image,
				// so the crop, rotate and effect chain in onActivityResult rebuilds the page from
				// the raw photo.
				Bitmap bitmap = BitmapFactory.decodeFile(thumbnailPath.replace(
						"Thumbnail", "Original"));

				DocumentStore store = DocumentStore.getInstance(mContext);
				store.setCurrentBitmap(bitmap);

				Intent perspective = new Intent(mContext,
						PerspectiveCrop.class);
				startActivityForResult(perspective, PERSPECTIVE_REQUEST);

			}

			// Deleting one page removes the Edited, Original and Thumbnail files that share the
			// page number taken from the thumbnail name. For example, "Page_1500.jpg" removes
			// Edited/Page_1500.jpg, Original/Page_1500.jpg and Thumbnail/Page_1500.jpg.
			if (item.getTitle().toString().equals("删除页面")) {
				String filename = filelist_edit.get(selectpos).file.getName();
				int lastdot = filename.lastIndexOf('.');
				int lastus = filename.lastIndexOf('_');
				DocumentStore.instance.pageTimestamp = Long.parseLong(filename.substring(
						lastus + 1, lastdot));
				DocumentStore.instance.keepTimestamp = true;

				String thumbnailPath = filelist_edit.get(selectpos).file
						.getAbsolutePath();

				Bitmap bitmap = BitmapFactory.decodeFile(thumbnailPath.replace(
						"Thumbnail", "Edited"));

				DocumentStore store = DocumentStore.getInstance(mContext);
				store.setCurrentBitmap(bitmap);

				// These paths assume the page files are named "Page_<timestamp>.jpg" in all three
				// subfolders; the timestamp comes from the thumbnail name.
				File appDirectory = new File(DocumentStore.baseDir + "/"
						+ DocumentStore.instance.docName + "/");
				String pagename = "Edited/Page_" + DocumentStore.instance.pageTimestamp
						+ ".jpg";
				File file = new File(appDirectory, pagename);
				if (file.exists()) {
					Log.e("", "DSC:Editedfiledelete" + file.delete());
				}
				pagename = "Original/Page_" + DocumentStore.instance.pageTimestamp + ".jpg";
				file = new File(appDirectory, pagename);
				if (file.exists()) {
					Log.e("", "DSC:Originalfiledelete" + file.delete());
				}
				pagename = "Thumbnail/Page_" + DocumentStore.instance.pageTimestamp + ".jpg";
				file = new File(appDirectory, pagename);
				if (file.exists()) {
					Log.e("", "DSC:Thumbnailfiledelete" + file.delete());
				}

				// Clears the bitmap that was decoded just above, so DocumentStore does not keep
				// the removed page's image.
				DocumentStore.instance.setCurrentBitmap(null);

				// What remains in Edited decides the next step. If pages remain, the selection
				// moves back one (position 0 stays at 0) and the lists are reloaded. If none
				// remain, the empty document folder is removed and the fragment leaves the back
				// stack.
				File[] doclistfiles = new File(DocumentStore.baseDir + "/"
						+ DocumentStore.instance.docName + "/Edited/")
						.listFiles();
				boolean performclick = false;
				// A null result from listFiles (folder missing) is treated the same as an empty
				// folder.
				if (doclistfiles != null && doclistfiles.length > 0) {
					if (selectpos - 1 >= 0) {
						selectpos = selectpos - 1;
					}
					notifyChange();
					ActionBar actionBar = ((android.support.v7.app.AppCompatActivity) getActivity())
							.getSupportActionBar();
					actionBar.setTitle(selectpos + 1 + "/"
							+ filelist_preview.size());

				} else {
					// The last page is gone, so the document folder itself is removed and the
					// inbox reloads with performclick true.
					deleteDirectory(appDirectory);
					getFragmentManager().popBackStack();
					performclick = true;
				}
				((DocumentInboxTab) getActivity().getSupportFragmentManager()
						.findFragmentById(R.id.content_frame1))
						.loadDocsAndNotifyChanges(performclick);
				getActivity().invalidateOptionsMenu();

			}

			// OCR uses the page selected in the pager. The page timestamp is stored in
			// DocumentStore first, the same way as for the other page actions.
			if (item.getTitle().toString().equals("OCR")) {
				String filename = filelist_edit.get(selectpos).file.getName();
				int lastdot = filename.lastIndexOf('.');
				int lastus = filename.lastIndexOf('_');
				DocumentStore.instance.pageTimestamp = Long.parseLong(filename.substring(
						lastus + 1, lastdot));
				DocumentStore.instance.keepTimestamp = true;

				String thumbnailPath = filelist_edit.get(selectpos).file
						.getAbsolutePath();

				Bitmap bitmap = BitmapFactory.decodeFile(thumbnailPath.replace(
						"Thumbnail", "Edited"));

				DocumentStore store = DocumentStore.getInstance(mContext);
				store.setCurrentBitmap(bitmap);
				Intent in = new Intent(getActivity(), OCRActivity.class);
				// OCR reads the Original image for the page; the Edited image only goes into
				// DocumentStore.
				in.putExtra("Path",
						thumbnailPath.replace("Thumbnail", "Original"));
				startActivity(in);

			}

			// Shared setup for the page tools. Each tool takes the page number from the selected
			// thumbnail name, keeps that timestamp, and puts the Edited image in DocumentStore
			// before opening its screen.
			if (itemtitle.equals("替换") || itemtitle.equals("裁剪")
					|| itemtitle.equals("旋转") || itemtitle.equals("增强")
					|| itemtitle.equals("绘制") || itemtitle.equals("文本高亮")
					|| itemtitle.equals("添加标题") || itemtitle.equals("SharePage")) {
				String filename = filelist_edit.get(selectpos).file.getName();
				int lastdot = filename.lastIndexOf('.');
				int lastus = filename.lastIndexOf('_');
				DocumentStore.instance.pageTimestamp = Long.parseLong(filename.substring(
						lastus + 1, lastdot));
				DocumentStore.instance.keepTimestamp = true;

				String thumbnailPath = filelist_edit.get(selectpos).file
						.getAbsolutePath();

				// Every page action below starts from the Edited image, placed in DocumentStore for the
				// next screen.
				Bitmap bitmap = BitmapFactory.decodeFile(thumbnailPath.replace(
						"Thumbnail", "Edited"));

				DocumentStore store = DocumentStore.getInstance(mContext);
				store.setCurrentBitmap(bitmap);

				// Replace opens the camera with keepTimestamp true, unlike the add button, which
				// sets it to false before opening the camera.
				if (item.getTitle().toString().equals("替换")) {
					DocumentStore.instance.keepTimestamp = true;
					Intent addnew = new Intent(getActivity(),
							AndroidCamera.class);
					startActivityForResult(addnew, CAMERA_REQUEST);
				}

				if (item.getTitle().toString().equals("裁剪")) {
					// singleEdit is set only for crop and rotate.
					DocumentStore.instance.singleEdit = true;
					Intent perspective = new Intent(getActivity(),
							PerspectiveCrop.class);
					startActivityForResult(perspective, EDIT_REQUEST);
				}
				if (item.getTitle().toString().equals("旋转")) {
					DocumentStore.instance.singleEdit = true;
					Intent intent = new Intent(getActivity(), Rotate.class);
					startActivityForResult(intent, EDIT_REQUEST);
				}
				if (item.getTitle().toString().equals("增强")) {
					Intent intent = new Intent(getActivity(),
							EffectOnImage.class);
					startActivityForResult(intent, EDIT_REQUEST);
				}
				// Draw and highlight open the same FingerPaint screen on the Edited file path and
				// differ only in the "option" extra.
				if (item.getTitle().toString().equals("绘制")) {
					Intent in = new Intent(getActivity(), FingerPaint.class);
					File appDirectory = new File(DocumentStore.baseDir + "/"
							+ DocumentStore.instance.docName + "/");
					String pagename = "Edited/Page_"
							+ DocumentStore.instance.pageTimestamp + ".jpg";
					in.putExtra("image-path", new File(appDirectory,
							pagename).getAbsolutePath());
					in.putExtra("option", "draw");
					startActivityForResult(in, EDIT_REQUEST);
				}

				if (item.getTitle().toString().equals("文本高亮")) {
					Intent in = new Intent(getActivity(), FingerPaint.class);
					File appDirectory = new File(DocumentStore.baseDir + "/"
							+ DocumentStore.instance.docName + "/");
					String pagename = "Edited/Page_"
							+ DocumentStore.instance.pageTimestamp + ".jpg";
					in.putExtra("image-path", new File(appDirectory,
							pagename).getAbsolutePath());
					in.putExtra("option", "highlight");
					startActivityForResult(in, EDIT_REQUEST);
				}
				if (item.getTitle().toString().equals("添加标题")) {
					Intent in = new Intent(getActivity(), AddCaption.class);
					File appDirectory = new File(DocumentStore.baseDir + "/"
							+ DocumentStore.instance.docName + "/");
					String pagename = "Edited/Page_"
							+ DocumentStore.instance.pageTimestamp + ".jpg";
					in.putExtra("image-path", new File(appDirectory,
							pagename).getAbsolutePath());
					// Started through the activity, not the fragment, so the EDIT_REQUEST result
					// arrives at the host activity's onActivityResult and is not routed through
					// this fragment's handler.
					getActivity().startActivityForResult(in, EDIT_REQUEST);
				}
				if (item.getTitle().toString().equals("SharePage")) {
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("image/png");
					shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					File appDirectory = new File(DocumentStore.baseDir + "/"
							+ DocumentStore.instance.docName + "/");
					String pagename = "Edited/Page_"
							+ DocumentStore.instance.pageTimestamp + ".jpg";
					File file = new File(appDirectory, pagename);
					Uri uri = Uri.parse("file://" + file.getAbsolutePath());

					shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
					startActivity(Intent
							.createChooser(shareIntent, "分享方式"));
				}

			}

			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Deletes the tree bottom-up, because File.delete only removes empty directories. The return
	 * value is only the result of deleting path itself: it is false if path did not exist or if
	 * anything inside could not be removed.
	 */
	public boolean deleteDirectory(File path) {

		if (path.exists()) {
			File[] files = path.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory()) {
						deleteDirectory(files[i]);
					} else {
						files[i].delete();
					}
				}
			}
		}
		// Also reached when path is a plain file or a missing path; in the missing case the delete
		// fails and false is returned.
		return (path.delete());
	}

	/**
	 * Wires up all views. It must run after rootView is inflated, and before onCreateOptionsMenu
	 * or setActionBar, because both read mDetailsLayout.
	 */
	public void createView() {

		mWebView = (MyWebView) rootView.findViewById(R.id.WebView);

		pagelist = (DragSortListView) rootView.findViewById(R.id.page_list_edit);
		showPagesToEdit();

		pager = (ViewPager) rootView.findViewById(R.id.pager);
		// The ImageLoader singleton must be initialised before ImageAdapter asks it to display
		// images, so initImageLoader runs before the adapter is created.
		initImageLoader(getActivity());
		pagerAdapter = new ImageAdapter(getActivity());
		pager.setAdapter(pagerAdapter);

		// Starts on the first page; notifyChange later moves the pager back to selectpos after
		// each reload.
		pager.setCurrentItem(0);

		// Swiping the pager updates selectpos and the "n/total" title. For example, position 2
		// with five edited pages shows "3/5".
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				selectpos = position;
				ActionBar actionBar = ((android.support.v7.app.AppCompatActivity) getActivity())
						.getSupportActionBar();
				actionBar.setTitle(position + 1 + "/" + filelist_preview.size());

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				Log.e("", "onscrolled" + arg0);
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});

		// reorders the page files after a drag and drop in the list
		pagelist.setDropListener(new DragSortListView.DropListener() {
			@Override
			public void drop(final int from, final int to) {
				// Dropping a row onto its own slot changes nothing, so no renaming or reload
				// happens.
				if (from != to) {
					new AsyncTask<Void, Void, Void>() {
						ProgressDialog dialog = null;

						@Override
						protected void onPreExecute() {
							// The dragged page moves one slot at a time by passing each adjacent
							// pair of file names to swapPageNames. For from=1 and to=3 the pairs
							// are (1,2) and then (2,3). The names come from filelist_edit as it
							// was before the drop, because the list is only rebuilt in
							// onPostExecute.
							if (from < to) {
								for (int tempfrom = from; tempfrom + 1 <= to; tempfrom++) {
									DocumentStore.instance.swapPageNames(
											filelist_edit.get(tempfrom).file
													.getName(),
											filelist_edit.get(tempfrom + 1).file
													.getName());

								}
							} else if (from > to) {
								// Upward drag mirrors the downward walk. For from=3 and to=1 the
								// pairs are (3,2) and then (2,1).
								for (int tempfrom = from; tempfrom - 1 >= to; tempfrom--) {
									DocumentStore.instance.swapPageNames(
											filelist_edit.get(tempfrom).file
													.getName(),
											filelist_edit.get(tempfrom - 1).file
													.getName());

								}
							}

							super.onPreExecute();
						}

						@Override
						protected Void doInBackground(Void... arg0) {

							return null;
						}

						// After the renames the lists are read again from disk, so the new file
						// names set the new sort order.
						@Override
						protected void onPostExecute(Void result) {

							notifyChange();
							pageAdapter.notifyDataSetChanged();
							super.onPostExecute(result);
						}

					}.execute();
				}
			}
		});

		rootView.findViewById(R.id.fabBtn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A new page from the button is captured with keepTimestamp false. The
						// CAMERA_REQUEST result then reloads the lists and scrolls to the bottom.
						DocumentStore.instance.keepTimestamp = false;
						Intent addnew = new Intent(getActivity(),
								AndroidCamera.class);
						startActivityForResult(addnew, CAMERA_REQUEST);

					}
				});

		mDetailsLayout = rootView.findViewById(R.id.details_layout);

	}

	/**
	 * Scrolls the page list to its last row. The selection is posted so that it runs after the
	 * list has taken in the adapter's new count.
	 */
	public void moveToBottom() {
		pagelist.clearFocus();
		pagelist.post(new Runnable() {
			@Override
			public void run() {
				pagelist.setSelection(pageAdapter.getCount() - 1);
			}
		});
	}

	/**
	 * Re-reads both page lists from disk, rebuilds the pager adapter and puts it back on
	 * selectpos, then switches from the web view back to the list. After the first call it also
	 * asks the inbox to reload without acting on it.
	 */
	public void notifyChange() {

		// fetchPageToEdit may delete the document and pop the back stack when the Thumbnail folder
		// cannot be listed; the steps below still run afterwards.
		fetchPageToEdit();
		File[] files = new File(DocumentStore.baseDir + "/"
				+ DocumentStore.instance.docName + "/Edited/").listFiles();
		filelist_preview = new ArrayList<SortedPage>();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				SortedPage sortedPage = new SortedPage(files[i]);
				filelist_preview.add(sortedPage);
			}
			Collections.sort(filelist_preview);

			pageAdapter.notifyDataSetChanged();

			pagerAdapter = new ImageAdapter(getActivity());
			pager.setAdapter(pagerAdapter);
			// A new adapter resets the pager, so the current page is restored explicitly. While
			// selectpos is -1, ViewPager clamps the position to the first page.
			pager.setCurrentItem(selectpos);

			mWebView.setVisibility(View.INVISIBLE);
			pagelist.setVisibility(View.VISIBLE);
		}

		// Skipped on the first call from onResume, so the inbox is only asked to reload after a
		// real change to this document.
		if(!isfirsttime){
			((DocumentInboxTab) getActivity().getSupportFragmentManager()
					.findFragmentById(R.id.content_frame1))
					.loadDocsAndNotifyChanges(false);
		}
		isfirsttime = false;
	}

	/**
	 * Builds both lists and a fresh PageAdaptor, and installs the row-click handler that opens the
	 * single-page view. It also switches the screen from the web view back to the list.
	 */
	public void showPagesToEdit() {

		fetchPageToEdit();
		File[] files = new File(DocumentStore.baseDir + "/"
				+ DocumentStore.instance.docName + "/Edited/").listFiles();
		filelist_preview = new ArrayList<SortedPage>();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				SortedPage sortedPage = new SortedPage(files[i]);
				filelist_preview.add(sortedPage);
			}

			Collections.sort(filelist_preview);

			// A new adapter is created here, while notifyChange only calls notifyDataSetChanged.
			// This method must therefore run once, from createView, before notifyChange can use
			// pageAdapter.
			pageAdapter = new PageAdaptor(mContext);
			pagelist.setAdapter(pageAdapter);

			// Tapping a row opens the page in the pager and makes the details layout visible. That
			// switches the options menu and action bar into single-page mode through
			// invalidateOptionsMenu and setActionBar.
			pagelist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int pos, long id) {
					selectpos = pos;
					pager.setCurrentItem(selectpos, false);
					rootView.findViewById(R.id.fabBtn).setVisibility(
							View.INVISIBLE);
					mDetailsLayout.setVisibility(View.VISIBLE);
					getActivity().invalidateOptionsMenu();
					((DocumentInboxTab) getActivity()
							.getSupportFragmentManager().findFragmentById(
									R.id.content_frame1)).hideSearch();

					setActionBar();
				}
			});

			mWebView.setVisibility(View.INVISIBLE);
			pagelist.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Loads filelist_edit from the Thumbnail folder, sorted by page number. If the folder cannot
	 * be listed, the document counts as gone: its folder is deleted and this fragment is popped.
	 */
	public void fetchPageToEdit() {
		DocumentStore store = DocumentStore.getInstance(mContext);

		File docfile = new File(DocumentStore.baseDir + "/"
				+ store.docName + "/Thumbnail/");

		Log.e("", "docfile docfile.getAbsolutePath()"
				+ docfile.getAbsolutePath());

		// listFiles returns null when the folder does not exist or cannot be read. An existing but
		// empty folder gives an empty array and an empty list instead.
		File[] files = docfile.listFiles();
		filelist_edit = new ArrayList<SortedPage>();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				SortedPage sortedPage = new SortedPage(files[i]);
				filelist_edit.add(sortedPage);
			}
			Collections.sort(filelist_edit);

		} else {

			// Removes whatever remains of the document folder before leaving, so a document
			// without thumbnails does not remain on disk.
			File appDirectory = new File(DocumentStore.baseDir + "/"
					+ DocumentStore.instance.docName + "/");

			deleteDirectory(appDirectory);

			FragmentManager fragmentManager = getFragmentManager();
			fragmentManager.popBackStack();

		}

	}

	/**
	 * Wraps a page file and its number so that pages sort numerically. As strings "Page_900.jpg"
	 * would sort after "Page_1500.jpg", but here 900 comes before 1500.
	 */
	class SortedPage implements Comparable {
		public File file;
		public long timestamp;
		public boolean isExpanded = false;

		public SortedPage(File file) {
			this.file = file;
			String filename = this.file.getName();
			int lastdot = filename.lastIndexOf('.');
			int lastus = filename.lastIndexOf('_');
			// Takes the digits between the last '_' and the last '.'. In "Page_1500.jpg" that is
			// positions 5 to 8, giving 1500. A name without both characters, or with non-digits
			// there, throws while the list is being built.
			timestamp = Long.parseLong(filename.substring(lastus + 1, lastdot));
		}

		@Override
		public int compareTo(Object another) {
			long otherTimestamp = ((SortedPage) another).timestamp;

			// Compares with explicit branches instead of subtracting the two numbers, because the
			// difference of two longs can overflow and flip the sign when cast to int.
			return (timestamp < otherTimestamp ? -1
					: (timestamp == otherTimestamp ? 0 : 1));
		}
	}

	class ViewHolder {
		TextView pageno;
		LinearLayout editcontent;
		ImageView pageimg;
		ImageView dragHandle;
		LinearLayout savingUI;
		ImageView delete_it;
	}

	/**
	 * List adapter over filelist_edit. Each row shows the 1-based page number and a thumbnail
	 * decoded by DocumentStore on every bind.
	 */
	class PageAdaptor extends BaseAdapter {
		LayoutInflater minflater = null;
		Context context = null;

		PageAdaptor(Context mcontext) {
			this.minflater = LayoutInflater.from(mcontext);
			this.context = mcontext;

		}

		@Override
		public int getCount() {
			// Reads the field at call time, so after fetchPageToEdit swaps in a new list,
			// notifyDataSetChanged is enough to show it.
			return filelist_edit.size();
		}

		@Override
		public Object getItem(int pos) {

			// Rows are only ever reached by position, and the click handler uses pos directly, so
			// no item object or stable ID is supplied.
			return null;
		}

		@Override
		public long getItemId(int pos) {

			return 0;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent_) {
			ViewHolder holder;
			if (view == null) {
				view = minflater.inflate(R.layout.pagerow, null);
				holder = new ViewHolder();
				holder.pageno = (TextView) view.findViewById(R.id.pageno);
				holder.pageimg = (ImageView) view.findViewById(R.id.docimg);
				holder.dragHandle = (ImageView) view.findViewById(R.id.drag_handle);
				view.setTag(holder);
			} else
				holder = (ViewHolder) view.getTag();

			// Row labels follow the list position, not the number in the file name; after a
			// reorder the labels renumber as 1, 2, 3 and so on.
			holder.pageno.setText(position + 1 + "");
			holder.pageimg.setImageBitmap(DocumentStore.instance
					.decodeSampledBitmap(filelist_edit.get(position).file
							.getAbsolutePath()));

			return view;
		}

	}

	public void loadWebView() {

		WebSettings webSettings = mWebView.getSettings();
		webSettings.setAllowFileAccess(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);

		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		DocumentStore store = DocumentStore.getInstance(mContext);

		File[] files = new File(DocumentStore.baseDir + "/"
				+ store.docName + "/Edited/").listFiles();
		filelist_preview = new ArrayList<SortedPage>();

		// This loop has no null check, so it depends on the Edited folder being listable when
		// reading mode is chosen.
		for (int i = 0; i < files.length; i++) {
			SortedPage sortedPage = new SortedPage(files[i]);
			filelist_preview.add(sortedPage);
		}

		Collections.sort(filelist_preview);
		WindowManager wm = (WindowManager) getActivity().getSystemService(
				Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// The screen width in pixels sets each image's width attribute, minus 4 so that the table
		// borders fit.
		int displayWidth = display.getWidth();

		String design = "<html>"
				+ "<head>"
				+ "<style type='text/css'>"

				+ "<style>"
				+ "table,th,td"
				+ "{"

				+ "border:" + dpToPx(1)
				+ "px solid black;"
				+ "border-collapse:collapse;" + "}" + "th,td{hspace=\"2\"}"
				+ "th" + "{" + "text-align:left;" + "padding-top:"

				+ dpToPx(10)
				+ "px;"
				+ "padding-right:"
				+ dpToPx(10)
				+ "px;"
				+ "padding-left:"
				+ dpToPx(10)
				+ "px;"
				+

				"padding-bottom:" + dpToPx(9) + "px;" + "Margin-left:"
				+ dpToPx(2) + "px;" + "Margin-right:" + dpToPx(2) + "px;"
				+ "Margin-top:" + dpToPx(2) + "px;" + "font-family:verdana;"
				+ "color:black;" + "font-size:" + dpToPx(20) + "px;" + "}"

				+ "thh" + "{" + "text-align:left;" + "font-family:verdana;"
				+ "color:black;" + "font-size:" + dpToPx(8) + "px;"
				+ "margin:\"" + dpToPx(10) + "px\";" + "}" + "p"
				+ "{"
				+ "background-color:gray;" + "}" + "p.padding" + "{"
				+ "padding-top:" + dpToPx(10) + "px;" + "padding-right:"
				+ dpToPx(4) + "px;" + "padding-left:" + dpToPx(4) + "px;"
				+

				"padding-bottom:" + dpToPx(10) + "px;" + "color:black;"
				+ "font-size:" + dpToPx(16) + "px;" + "font-style:italic;"
				+ "Margin-left:" + dpToPx(2) + "px;" + "Margin-right:"
				+ dpToPx(2) + "px;" + "Margin-top:" + dpToPx(2) + "px;"

				+ "}" + "</style>" + "</head>" + "<body "
				+ "style=\"" + "margin: 0; padding: 0 "

				+ " width:100%" + "; height: 100%; "
				+ "\">" + "<table>";

		// The query value is a random number from 1,000,000 to 7,999,999. Appending it gives each
		// image a new URL on each load, so the web view fetches the current file rather than a
		// copy from before an edit.
		Random rand = new Random();
		int randInt = rand.nextInt(7000000) + 1000000;

		String query = "?cachekey=" + randInt;

		// Headers are zero-padded page numbers, for example "01" and "02". Spaces in the path
		// become %20 so that the unquoted src value stays a single token.
		for (int i = 0; i < filelist_preview.size(); i++) {
			design = design
					+ "<tr>"
					+ "<th bgcolor=lightgray>"
					+ String.format("%02d", i + 1) + "</th></tr>" + "<tr><td>"
					+ "<img  " + "border=\"0\" " + "margin:\"0\" "
					+ "padding:\"0\"" + " src=" + "file://"
					+ filelist_preview.get(i).file.getPath().replaceAll(" ", "%20")+query+" " + "alt=\"File not available\" "
					+ "width=\"" + (displayWidth - 4) + "px" + "\" "
					+ ">"
					+ "</td></tr>";
		}

		design = design + "</table>" + "</body>" + "</html>";

		mWebView.loadDataWithBaseURL("", design, "text/html", "utf-8", "");

		mWebView.setVisibility(View.VISIBLE);
		pagelist.setVisibility(View.INVISIBLE);

	}

	/**
	 * Converts dp to pixels using the screen's horizontal dpi rather than the density bucket. For
	 * example, with xdpi 320 the factor is 320/160 = 2, so 10 dp becomes 20 px.
	 */
	public int dpToPx(int dp) {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
		return px;
	}

	/**
	 * Each time the fragment returns, it reloads the pages from disk, rebuilds the action bar and
	 * makes sure the bar is shown, since the toggle callback may have hidden it.
	 */
	@Override
	public void onResume() {
		Log.e("", "onresume of fragment called");

		notifyChange();

		setActionBar();

		ActionBar actionbar = ((android.support.v7.app.AppCompatActivity)getActivity())
				.getSupportActionBar();
		if (!actionbar.isShowing()) {
			actionbar.show();
		}

		// The root view must hold focus to receive key events, so it is made focusable in touch
		// mode and asked for focus before the key listener is set.
		getView().setFocusableInTouchMode(true);
		getView().requestFocus();
		getView().setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				// Back on key release closes only the single-page view and is consumed there. In
				// any other case it returns false, so the activity handles Back as usual.
				if (event.getAction() == KeyEvent.ACTION_UP
						&& keyCode == KeyEvent.KEYCODE_BACK) {

					if (mDetailsLayout.getVisibility() == View.VISIBLE) {
						mDetailsLayout.setVisibility(View.INVISIBLE);
						rootView.findViewById(R.id.fabBtn)
								.setVisibility(View.VISIBLE);
						getActivity().invalidateOptionsMenu();
						((DocumentInboxTab) getActivity()
								.getSupportFragmentManager().findFragmentById(
										R.id.content_frame1)).showSearch();

						setActionBar();
						handled = true;
					}

				}

				return handled;
			}

		});

		super.onResume();
	}

	/**
	 * Runs the re-edit chain crop, then rotate, then effect. Success moves forward a step. GO_BACK
	 * or cancel from rotate goes back to crop, and GO_BACK or cancel from effect goes back to
	 * rotate. Camera, edit and a successful effect all end in notifyChange.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.e("", "on activity result of fragment preview called");

		// Cancel or GO_BACK from the first step ends the chain, and the page stays as it was.
		if(requestCode==PERSPECTIVE_REQUEST){
			if(resultCode==GO_BACK)
				return;
			if(resultCode==Activity.RESULT_CANCELED)
			{
				return;
			}
			Intent intent = new Intent(mContext, Rotate.class);
			startActivityForResult(intent, ROTATE_REQUEST);
		}
		else if (requestCode == ROTATE_REQUEST) {
			// Going back from rotate reloads the Original image for the selected page, so the crop
			// screen starts again from the raw capture.
			if (resultCode == GO_BACK || resultCode == Activity.RESULT_CANCELED) {
				{
					String filename = filelist_edit.get(selectpos).file
							.getName();
					int lastdot = filename.lastIndexOf('.');
					int lastus = filename.lastIndexOf('_');
					DocumentStore.instance.pageTimestamp = Long.parseLong(filename
							.substring(lastus + 1, lastdot));
					DocumentStore.instance.keepTimestamp = true;

					// The Original path comes from the thumbnail path by swapping the folder name,
					// relying on the same file name in both folders.
					Bitmap bitmap = BitmapFactory.decodeFile(filelist_edit
							.get(selectpos).file.getAbsolutePath().replace(
									"Thumbnail", "Original"));

					DocumentStore store = DocumentStore.getInstance(mContext);
					store.setCurrentBitmap(bitmap);

					Intent perspective = new Intent(mContext,
							PerspectiveCrop.class);
					startActivityForResult(perspective, PERSPECTIVE_REQUEST);

				}
			} else {

				// Rotate succeeded, so the effect screen follows.
				Intent intent = new Intent(mContext, EffectOnImage.class);
				startActivityForResult(intent, EFFECT_REQUEST);

			}

		} else if (requestCode == EFFECT_REQUEST) {
			// GO_BACK or cancel from effect reopens rotate without reloading a bitmap, so rotate
			// works on whatever DocumentStore currently holds.
			if (resultCode == GO_BACK || resultCode == Activity.RESULT_CANCELED) {
				Intent intent = new Intent(mContext, Rotate.class);
				startActivityForResult(intent, ROTATE_REQUEST);

			} else {

				notifyChange();

			}

		}

		else if (requestCode == CAMERA_REQUEST || requestCode == EFFECT_REQUEST
				|| requestCode == EDIT_REQUEST) {

			// Edit screens and the camera wrote files to disk, so both lists and the pager are
			// read again.
			notifyChange();

			if (requestCode == CAMERA_REQUEST) {
				moveToBottom();
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Sets up the action bar for the current mode. Document mode gets a custom view with a
	 * tappable title for rename and a read/edit toggle. Single-page mode gets the up arrow and a
	 * "n/total" title.
	 */
	public void setActionBar() {
		ActionBar actionBar = ((android.support.v7.app.AppCompatActivity) getActivity())
				.getSupportActionBar();
		// The same visibility test as onCreateOptionsMenu, so the menu and the action bar always
		// agree on the mode.
		if (mDetailsLayout.getVisibility() == View.INVISIBLE) {
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(false);

			View cView = getActivity().getLayoutInflater().inflate(
					R.layout.custom_action_bar, null);

			// Renaming from the title follows the same folder-rename rule as the menu item. After
			// success it reloads the web view and sets the new name as the title text.
			cView.findViewById(R.id.title_str).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(final View view) {
							final EditText input = new EditText(mContext);
							input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
							input.setGravity(Gravity.TOP);
							input.setLines(1);
							LinearLayout ll = new LinearLayout(mContext);
							ll.addView(input);
							LayoutParams params = new LayoutParams(
									LayoutParams.MATCH_PARENT,
									LayoutParams.MATCH_PARENT);
							params.setMargins(20, 0, 20, 0);
							input.setLayoutParams(params);

							new AlertDialog.Builder(mContext)
									.setTitle("重命名")
									.setView(ll)
									.setPositiveButton(
											"确定",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													String value = input
															.getText()
															.toString().trim();
													// The folder is renamed to the typed name, and the
													// web view is then rebuilt from the folder under the
													// new docName.
													if (!value.equals("")) {
														File appDirectory = new File(
																DocumentStore.baseDir
																		+ "/"
																		+ DocumentStore.instance.docName
																		+ "/");
														File newFile = new File(
																DocumentStore.baseDir
																		+ "/"
																		+ value
																		+ "/");
														boolean success = appDirectory
																.renameTo(newFile);
														Log.e("", "rename" + success);
														if (!success) {
															Toast.makeText(mContext, "重命名失败",
																	Toast.LENGTH_LONG).show();
															return;
														}
														DocumentStore.instance.docName = value;
														loadWebView();
														((TextView) view)
																.setText(value);
													} else {
														Toast.makeText(
																mContext,
																"字符不能为空白内容",
																Toast.LENGTH_LONG)
																.show();
													}

												}
											})
									.setNegativeButton(
											"取消",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													// Canceled.
												}
											}).show();
						}
					});

			((ImageView) cView.findViewById(R.id.show_option))
					.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_action_view));
			// The view tag holds the mode the next tap switches to. "read" loads the web view and
			// sets the tag to "edit"; any other tag brings back the editable list and sets it to
			// "read".
			cView.findViewById(R.id.show_option).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							// Depends on the layout giving show_option an initial tag; a view
							// without a tag would fail here.
							if (view.getTag().equals("read")) {
								view.setTag("edit");
								loadWebView();
								((ImageView) view).setImageDrawable(getResources()
										.getDrawable(R.drawable.ic_action_edit));
							} else {
								view.setTag("read");
								showPagesToEdit();
								((ImageView) view).setImageDrawable(getResources()
										.getDrawable(R.drawable.ic_action_view));
							}

						}
					});

			((TextView) cView.findViewById(R.id.title_str)).setText(" "
					+ DocumentStore.instance.docName.toUpperCase() + " ");
			actionBar.setCustomView(cView);

			actionBar.setTitle("文档");

		} else {

			// Single-page mode drops the custom view. The title uses the pager's current item
			// rather than selectpos, so it is right even before any swipe. For example, item 0 of
			// 4 shows "1/4".
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);

			actionBar.setCustomView(null);
			actionBar.setTitle(pager.getCurrentItem() + 1 + "/"
					+ filelist_preview.size());
		}
	}

	/**
	 * Pager adapter that shows the edited page images through the shared ImageLoader. Each
	 * position gets a freshly inflated layout with a spinner.
	 */
	private class ImageAdapter extends PagerAdapter {

		private LayoutInflater inflater;
		private DisplayImageOptions options;

		ImageAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			// Images are decoded at exact size in RGB_565, not cached on disk, and rotated by EXIF
			// data. resetViewBeforeLoading clears a reused view so the previous page's image does
			// not show while loading.
			options = new DisplayImageOptions.Builder()
					.resetViewBeforeLoading(true).cacheOnDisk(false)
					.imageScaleType(ImageScaleType.EXACTLY)
					.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
					.displayer(new FadeInBitmapDisplayer(300)).build();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			// The count comes from filelist_edit while instantiateItem reads filelist_preview, so
			// the two folders must hold the same number of pages.
			return filelist_edit.size();
		}

		@Override
		public Object instantiateItem(ViewGroup view, final int position) {
			View imageLayout = inflater.inflate(R.layout.item_pager_image, view,
					false);
			assert imageLayout != null;
			final ImageView imageView = (ImageView) imageLayout
					.findViewById(R.id.docimg);
			final ProgressBar spinner = (ProgressBar) imageLayout
					.findViewById(R.id.spin);

			ImageLoader.getInstance().displayImage(
					Uri.fromFile(filelist_preview.get(position).file)
							.toString(), imageView, options,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							spinner.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							// If loading fails, the image comes from DocumentStore's display bitmap for
							// the same file and the spinner is hidden.
							imageView.setImageBitmap(DocumentStore.instance.decodeSampledBitmap(filelist_preview
									.get(position).file.getAbsolutePath()));

							switch (failReason.getType()) {

							default:
								spinner.setVisibility(View.GONE);

							}

						}

						@Override
						public void onLoadingComplete(String imageUri, View view,
								Bitmap loadedImage) {
							spinner.setVisibility(View.GONE);
						}
					});

			view.addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key, so a plain equality check
			// is enough.
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

	}

	/**
	 * Configures the process-wide ImageLoader singleton with lowered thread priority, one cached
	 * size per image in memory, MD5-named disk cache files and a 50 MiB disk cap.
	 */
	public void initImageLoader(Context context) {
		ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(
				context);
		config.threadPriority(Thread.NORM_PRIORITY - 2);
		config.denyCacheImageMultipleSizesInMemory();
		config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
		config.diskCacheSize(50 * 1024 * 1024); // 50 MiB
		// LIFO loads the most recently requested image first, so the page being looked at is not
		// stuck behind earlier requests.
		config.tasksProcessingOrder(QueueProcessingType.LIFO);
		config.writeDebugLogs();

		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config.build());
	}

	/**
	 * Callback type for a single tap in the web view; wvcb holds an instance of it.
	 */
	interface webviewcallback {
		void onsingletab();
	}

	/**
	 * Writes all Edited pages into <docName>.pdf and then shares, opens, reports or mails it
	 * according to the chosen menu title.
	 */
	public class SharePdf extends AsyncTask<Void, Void, Void> {
		/**
		 * The progress dialog stays up while the PDF is written and is dismissed in onPostExecute,
		 * success or failure.
		 */
		ProgressDialog dialog = null;
		File pdfF = null;
		String pdffilepath = null;
		String sharetype = null;
		/**
		 * Set by any exception while writing; onPostExecute then stops before sharing.
		 */
		boolean failed = false;
		FileOutputStream pdfOut = null;

		SharePdf(String shareoptions) {
			this.sharetype = shareoptions;
		}

		@Override
		protected void onPreExecute() {

			// ProgressDialog.show already displays the dialog, so the following show call does not
			// add a second dialog.
			dialog = ProgressDialog.show(mContext, "", "正在加载...", true);

			dialog.show();

			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				// Re-reads the Edited folder on the background thread, so the PDF holds the pages
				// exactly as they are on disk now, in numeric order.
				setfilelistpreview();
				String filename = DocumentStore.instance.docName;

				// The PDF is written to a fixed SmartScan folder under /mnt/sdcard and named after
				// the document. A PDF of the same name is overwritten.
				File file = new File("/mnt/sdcard/SmartScan");
				file.mkdir();
				pdfF = new File(file, filename + ".pdf");
				String path = pdfF.getAbsolutePath();
				pdffilepath = path;

				// Start Write

				Document document = new Document(PageSize.A4, 0, 0, 0, 0);
				pdfOut = new FileOutputStream(path);
				PdfWriter.getInstance(document, pdfOut);

				document.open();

				for (int i = 0; i < filelist_preview.size(); i++) {

					Image image = Image.getInstance(filelist_preview.get(i).file
							.getAbsolutePath());

					// scale to the page size
					float widthreq = PageSize.A4.getWidth();
					// Each image is fitted to the page width first, and to the height only if the
					// height would overflow. For a 1000x2000 image on A4 (595x842 points): 595
					// wide gives 1190 high, more than 842, so the image becomes 421x842.
					float heightreq = PageSize.A4.getWidth()
							/ image.getWidth() * image.getHeight();

					if (heightreq > PageSize.A4.getHeight()) {
						heightreq = PageSize.A4.getHeight();
						widthreq = PageSize.A4.getHeight() / image.getHeight()
								* image.getWidth();
					}

					image.scaleAbsoluteWidth(widthreq);
					image.scaleAbsoluteHeight(heightreq);
					image.setAlignment(Image.ALIGN_CENTER);

					// The border width is set in points on the Image; the margins passed to the
					// Document are all zero.
					image.setBorderWidth(8);
					document.add(image);

				}

				// Closing the document also finishes and closes pdfOut, which is why the catch
				// block closes the stream only when an error stopped this call.
				document.close();

			} catch (Exception e) {
				e.printStackTrace();
				failed = true;
				// the document was not closed, so its file is closed here
				if (pdfOut != null) {
					try { pdfOut.close(); } catch (Exception closeError) { }
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (dialog != null)
				dialog.dismiss();
			// a PDF that could not be written is not shared, opened or reported as saved
			if (failed) {
				return;
			}

			// The action is chosen by the menu title that created this task. An unknown title does
			// nothing after the PDF is written.
			if (sharetype.equals("分享 PDF")) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("application/pdf");
				shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				Uri uri = Uri.parse("file://" + pdffilepath);
				shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
				startActivity(Intent.createChooser(shareIntent, "分享方式"));

			} else if (sharetype.equals("打开 PDF")) {

				Intent intent = new Intent(Intent.ACTION_VIEW);
				File file = new File(pdffilepath);
				intent.setDataAndType(Uri.fromFile(file), "application/pdf");
				startActivity(intent);

			} else if (sharetype.equals("另存为 PDF")) {
				Toast.makeText(mContext, "saved as " + pdffilepath,
						Toast.LENGTH_LONG).show();
			} else if (sharetype.equals("发送给自己")) {
				// The default value is a prompt string. A stored address never starts with that
				// prompt, so the prefix check below tells "no address yet" from a saved one.
				String mailid = mContext
						.getSharedPreferences("设置",
								Context.MODE_PRIVATE).getString("shareemail",
								"在这里输入或更改默认的电子邮件地址");

				// no address stored yet: ask for one
				if (mailid.startsWith("在这里输入或更改")) {
					final EditText input = new EditText(mContext);
					input.setGravity(Gravity.TOP);
					input.setLines(1);
					LinearLayout ll = new LinearLayout(mContext);
					ll.addView(input);
					LayoutParams params = new LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.MATCH_PARENT);
					params.setMargins(20, 0, 20, 0);
					input.setLayoutParams(params);

					new AlertDialog.Builder(mContext)
							.setTitle("输入默认的电子邮件地址")
							.setView(ll)
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											String value = input.getText()
													.toString().trim();
											if (!value.equals("")) {

												if (isValidEmail(value)) {
													SharedPreferences mSettings = mContext
															.getSharedPreferences(
																	"设置",
																	Context.MODE_PRIVATE);
													SharedPreferences.Editor editor = mSettings
															.edit();
													editor.putString(
															"shareemail", value);
													editor.commit();
													Toast.makeText(
															mContext,
															"you can change this emailid in your settings",
															Toast.LENGTH_LONG)
															.show();
													InputMethodManager inputManager = (InputMethodManager) getActivity()
															.getSystemService(
																	Context.INPUT_METHOD_SERVICE);
													if (inputManager != null) {
														try {
															inputManager
																	.hideSoftInputFromWindow(
																			getActivity()
																					.getCurrentFocus()
																					.getWindowToken(),
																			InputMethodManager.HIDE_NOT_ALWAYS);
														} catch (Exception e) {
															e.printStackTrace();
														}

													}
													emailPdf(value);

												}
											} else {
												Toast.makeText(mContext,
														"字符不能为空白内容",
														Toast.LENGTH_LONG).show();
											}

										}
									}).setNegativeButton("取消", null).show();

				} else {
					emailPdf(mailid);

				}

			}
			super.onPostExecute(result);
		}

		public boolean isValidEmail(String email) {
			// An address that fails this pattern is neither saved nor mailed, and no message is
			// shown for it.
			String EMAIL_PATTERN = "^[a-zA-Z0-9_\\+-]+(\\.[a-zA-Z0-9_\\+-]+)*@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*\\.([a-zA-Z]{2,})$";

			Pattern pattern = Pattern.compile(EMAIL_PATTERN);
			Matcher matcher = pattern.matcher(email);
			return matcher.matches();
		}

		/**
		 * Mails the PDF to one address, preferring an installed handler whose package name ends in
		 * ".gm" or whose class name contains "gmail". The last such match wins. If none match, no
		 * class is set and the system resolves the intent.
		 */
		public void emailPdf(String emailid) {
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
					new String[] { emailid });
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
					DocumentStore.instance.docName);
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
			PackageManager pm = getActivity().getPackageManager();
			List<ResolveInfo> matches = pm.queryIntentActivities(emailIntent,
					0);
			ResolveInfo best = null;
			// Every matching handler overwrites best, so with several matches the one found last
			// is used.
			for (final ResolveInfo info1 : matches)
				if (info1.activityInfo.packageName.endsWith(".gm")
						|| info1.activityInfo.name.toLowerCase().contains(
								"gmail"))
					best = info1;
			if (best != null)
				emailIntent.setClassName(best.activityInfo.packageName,
						best.activityInfo.name);
			File file = new File(pdffilepath);
			// Mail starts only if the PDF exists and is readable; otherwise nothing happens and no
			// message is shown.
			if (file.exists() && file.canRead()) {
				Uri uri = Uri.fromFile(file);
				emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
				startActivity(emailIntent);
			}

		}

		/**
		 * Same as the web view's list building, but with no null check, so the Edited folder must
		 * be listable. Any failure here lands in doInBackground's catch block and marks the task
		 * as failed.
		 */
		public void setfilelistpreview() {
			DocumentStore store = DocumentStore.getInstance(mContext);

			File[] files = new File(DocumentStore.baseDir + "/"
					+ store.docName + "/Edited/").listFiles();
			filelist_preview = new ArrayList<SortedPage>();

			for (int i = 0; i < files.length; i++) {
				SortedPage sortedPage = new SortedPage(files[i]);
				filelist_preview.add(sortedPage);
			}

			Collections.sort(filelist_preview);
		}
	}
}
