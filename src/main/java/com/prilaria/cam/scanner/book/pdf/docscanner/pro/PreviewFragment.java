/*
 * Shows one scanned document's pages and runs every action on them. The pages are files in
 * Thumbnail, Edited and Original subfolders of DocumentStore.baseDir/docName, named
 * Page_<timestamp>.jpg. loadThumbnails and the reload methods list these folders into
 * thumbnailFiles and pageFiles, sorted by timestamp, and the drag-sort list, the ViewPager, the
 * HTML web view, the PDF export and the share intents all read those two lists. The visibility of
 * detailsLayout switches between list mode and single-page mode, and the options menu, the action
 * bar and the back key each check it. Menu items are told apart only by title; edit screens return
 * through request codes that onActivityResult either chains (crop, rotate, effect) or answers by
 * reloading the page lists.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner.pro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.InputType;
import android.text.TextUtils;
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
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.itextpdf.text.PageSize;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.Image;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.prilaria.cam.scanner.book.pdf.docscanner.pro.dialog.OnHolderItemClickListener;
import com.prilaria.cam.scanner.book.pdf.docscanner.pro.dialog.PlusDialog;
import com.joanzapata.iconify.widget.IconTextView;
import com.mobeta.android.dslv.DragSortListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

/**
 * A fragment showing one document, with its options menu turned on in onCreate; it is built
 * through onCreateView, which calls initViews, and onResume, which reloads the page lists and the
 * action bar each time.
 */
public class PreviewFragment extends Fragment {
	
	public ArrayList<String> selectedPaths=null;
	public ArrayList<String> selectedNames=null;

	/**
	 * Static, so every instance shares it; onCreateView replaces it with an empty anonymous
	 * implementation each time a view is created.
	 */
	public static PreviewCallback callback = null;

	/**
	 * One entry per file in the Thumbnail folder, sorted by timestamp; this gives the item count
	 * of both the page list and the pager, and its index is what currentIndex points into.
	 */
	ArrayList<DocumentPage> thumbnailFiles = null;
	/**
	 * One entry per file in the Edited folder, sorted by timestamp; the pager images, the web
	 * view, the PDF, the email attachments and the JPEG share all read from it, so it is expected
	 * to line up index by index with thumbnailFiles.
	 */
	ArrayList<DocumentPage> pageFiles = null;

	DragSortListView pageList = null;
	PageListAdapter pageListAdapter = null;

	PreviewPagerAdapter pagerAdapter = null;
	MyWebView webView = null;

	ViewPager pager = null;

	/**
	 * Index of the page being viewed; it stays -1 until a list row is tapped or the pager reports
	 * a selection, and every single-page menu action reads thumbnailFiles at this index.
	 */
	int currentIndex = -1;

	/**
	 * Its visibility is the mode flag: INVISIBLE means list mode and VISIBLE means single-page
	 * mode, and onCreateOptionsMenu, updateActionBar, the home item and the back key all branch on
	 * it.
	 */
	View detailsLayout = null;

	/**
	 * Lets the first reloadEditedPages skip refreshing the inbox fragment; every later reload
	 * refreshes it.
	 */
	boolean firstLoad = true;
	boolean showMenuActions=true;

	String[] shareLabels = null;
	String[] shareIcons = null;
	HashMap<String, String> labelMap = null;
	HashMap<String, String> iconMap = null;
	/**
	 * Picks what the Share dialog does: true exports a PDF, false shares or saves the page JPEGs.
	 * Only the JPG radio button's listener writes it, and the JPEG branch sets it back to true
	 * after use.
	 */
	boolean shareAsPdf=true;

	/**
	 * Request codes passed to startActivityForResult; onActivityResult routes on them.
	 */
	final int cameraRequestCode = 1;
	final int cropRequestCode = 3;
	final int rotateRequestCode = 4;
	final int effectRequestCode = 5;
	final int editRequestCode = 6;
	/**
	 * Result code that the edit screens return for a skipped step; it is treated like a cancel.
	 */
	final int skipResultCode = 9;

	Context context = null;
	ViewGroup rootView = null;

	/**
	 * Holds the row's views so that a recycled row reuses them instead of looking them up again.
	 */
	class PageRowHolder {

		TextView pageNumber;
		ImageView pageImage;
		ImageView dragHandle;

	}

	/**
	 * Feeds the drag-sort page list; its count and images come straight from the outer
	 * thumbnailFiles field, so a reload only has to replace that list and call
	 * notifyDataSetChanged.
	 */
	class PageListAdapter extends BaseAdapter {

		LayoutInflater inflater = null;
		Context context = null;

		PageListAdapter(Context c) {
			this.inflater = LayoutInflater.from(c);
			this.context = c;
		}

		public int getCount() {
			return thumbnailFiles.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * A recycled row keeps the holder stored in its tag; a new row is inflated and gets one.
		 * The page number is 1-based, and the thumbnail is decoded again on each call on the UI
		 * thread.
		 */
		public View getView(int position, View view, ViewGroup parent) {

			PageRowHolder thisHolder;
			if (view == null) {
				view = inflater.inflate(R.layout.pagerow, null);
				thisHolder = new PageRowHolder();
				thisHolder.pageNumber = (TextView) view
						.findViewById(R.id.pageno);
				thisHolder.pageImage = (ImageView) view
						.findViewById(R.id.docimg);
				thisHolder.dragHandle = (ImageView) view
						.findViewById(R.id.drag_handle);
				view.setTag(thisHolder);
			} else {
				thisHolder = (PageRowHolder) view.getTag();
			}

			thisHolder.pageNumber.setText("" + (position + 1));
			Bitmap sampled = DocumentStore.instance
					.decodeSampledBitmap(thumbnailFiles.get(position).file
							.getAbsolutePath());
			thisHolder.pageImage.setImageBitmap(sampled);

			return view;
		}

	}

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated with no parent, so the layout is not attached here; the fragment manager
		// attaches the returned view.
		rootView = (ViewGroup) inflater.inflate(R.layout.preview, null);
		context = rootView.getContext();
		
		// Must come before the view is returned: it finds the views, loads the page lists and
		// wires the listeners that later callbacks depend on.
		initViews();

		callback = new PreviewCallback() {
		};

		return rootView;
	}

	/**
	 * Runs the chained editing flow crop, then rotate, then effect, and reloads the lists after a
	 * camera or single-edit result. Each step's skip or cancel has its own rule: crop ends the
	 * chain, rotate goes back to crop, effect goes back to rotate.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.e("", "on activity result of fragment preview called");

		if (requestCode == cropRequestCode) {

			// Skipping or cancelling the crop ends the chain without reloading the pages.
			if (resultCode == skipResultCode)
				return;

			// crop done, now go to rotate
			if (resultCode == Activity.RESULT_CANCELED) {
				return;
			}
			Intent intent = new Intent(context, Rotate.class);
			startActivityForResult(intent, rotateRequestCode);
		} else if (requestCode == rotateRequestCode) {

			// A normal rotate result moves on to the effect screen and returns early, so the step
			// back to crop below runs only on skip or cancel.
			if (resultCode != skipResultCode) {
				if (resultCode != Activity.RESULT_CANCELED) {
					Intent intent = new Intent(context, EffectOnImage.class);
					startActivityForResult(intent, effectRequestCode);
					super.onActivityResult(requestCode, resultCode, data);
					return;
				}
			}

			// skipped or cancelled: load the original image of this page and go back to crop
			String filename = thumbnailFiles.get(currentIndex).file
					.getName();

			// The timestamp is the text between the last '_' and the last '.'; for Page_1500.jpg,
			// end is 9 and start is 4, so substring(5, 9) gives "1500".
			int end = filename.lastIndexOf('.');
			int start = filename.lastIndexOf('_');

			// Records this page's timestamp on the shared DocumentStore and sets keepTimestamp,
			// the same pair that ReEdit, OCR and the per-page items set before launching their
			// screens.
			DocumentStore.instance.pageTimestamp = Long
					.parseLong(filename.substring(start + 1, end));
			DocumentStore.instance.keepTimestamp = true;

			// String.replace swaps every occurrence, so this relies on "Thumbnail" appearing in
			// the absolute path only as the folder name.
			String originalFileabsolutePath = thumbnailFiles
					.get(currentIndex).file.getAbsolutePath().replace(
							"Thumbnail", "Original");

			Bitmap bmp = BitmapFactory
					.decodeFile(originalFileabsolutePath);

			DocumentStore.getInstance(this.context).setCurrentBitmap(bmp);

			Intent intent = new Intent(context, PerspectiveCrop.class);
			startActivityForResult(intent, cropRequestCode);
		} else if (requestCode == effectRequestCode) {

			// A normal effect result ends the chain by reloading the lists; a skip or cancel
			// reopens rotate.
			if (resultCode != skipResultCode) {
				if (resultCode != Activity.RESULT_CANCELED) {
					reloadEditedPages();
					super.onActivityResult(requestCode, resultCode, data);
					return;
				}
			}

			// skipped or cancelled: go back to rotate
			Intent intent = new Intent(context, Rotate.class);
			startActivityForResult(intent, rotateRequestCode);

		} else if (requestCode == cameraRequestCode
				|| requestCode == effectRequestCode
				|| requestCode == editRequestCode) {

			// Both the camera and the single-edit screens may have changed files in the page
			// folders, so the lists are rebuilt from disk.
			reloadEditedPages();

			if (requestCode == cameraRequestCode) {
				// refresh and go to last page
				scrollToLastPage();
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Adds a MediaStore row whose DATA column points at the existing file, so the gallery lists
	 * it; no image bytes are copied here.
	 */
	public void saveImageToGallery(Context context, File imageFile) {

		ContentValues values = new ContentValues();

		values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.MediaColumns.DATA, imageFile.getAbsolutePath());

		context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected would not
		// be called.
		setHasOptionsMenu(true);
	}

	interface PreviewCallback {

	}

	/**
	 * Builds one of two menus depending on detailsLayout. Every item is added by title alone, so
	 * onOptionsItemSelected identifies them by comparing titles, not ids.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		if (showMenuActions) {
			if (detailsLayout.getVisibility() == View.INVISIBLE) {
				// The document name becomes an item titled with the name in upper case;
				// onOptionsItemSelected compares against the same upper-cased name to open the
				// rename dialog.
				MenuItem docName = menu.add(DocumentStore.instance.docName.toUpperCase());
				docName.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				MenuItem shareItem = menu.add("Share");

				shareItem.setIcon(R.drawable.ic_action_share);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				MenuItem del = menu.add("Delete");
				del.setIcon(R.drawable.ic_action_deleten);
				del.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				// The overflow icon is set on the submenu's own item so the submenu shows as an
				// action button instead of a text entry.
				SubMenu subMenu = menu.addSubMenu("more");
				subMenu.add("OCR (All Pages)");		
				subMenu.add("Rename");
				subMenu.add("Rate us");				
				subMenu.add("Settings");

				MenuItem subMenuItem = subMenu.getItem();
				subMenuItem.setIcon(R.drawable.ic_menu_moreoverflow_normal_holo_light);
				subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
													
				// In list mode the inbox frame is shown beside this fragment; in page mode it is
				// hidden below.
				View v = getActivity().findViewById(R.id.content_frame1);
				v.setVisibility(View.VISIBLE);
			} else {
				// Single-page menu: these items act on the page at currentIndex.
				MenuItem reEditItem = menu.add("ReEdit");
				reEditItem.setIcon(R.drawable.ic_action_edit);
				reEditItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				MenuItem ocrItem = menu.add("OCR");
				ocrItem.setIcon(R.drawable.ic_action_ocr_icon);
				ocrItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				MenuItem share = menu.add("SharePage");
				share.setIcon(R.drawable.ic_action_share);
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				SubMenu subMenu = menu.addSubMenu("more");
				subMenu.add("Replace");				
				subMenu.add("Revert");
				subMenu.add("DeletePage");
				MenuItem subMenuItem = subMenu.getItem();
				subMenuItem.setIcon(R.drawable.ic_menu_moreoverflow_normal_holo_light);
				subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				View v = getActivity().findViewById(R.id.content_frame1);
				v.setVisibility(View.GONE);

			}
		}		

		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Dispatches on item title. The checks are separate ifs, not an else-if chain, so a title
	 * reaches every block it matches; for any item other than home the return value comes from
	 * super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		int itemId = item.getItemId();
		// Home leaves single-page mode the same way the back key does in onResume; in list mode it
		// hands back to the activity.
		if (itemId == android.R.id.home) {
			if (detailsLayout.getVisibility() == View.VISIBLE) {
				detailsLayout.setVisibility(View.INVISIBLE);
				rootView.findViewById(R.id.fabBtn).setVisibility(View.VISIBLE);
				getActivity().invalidateOptionsMenu();
				((DocInboxFragment2) getActivity().getSupportFragmentManager()
						.findFragmentById(R.id.content_frame1)).enableMenu();
				updateActionBar();
			} else {
				getActivity().onBackPressed();
			}
		} else {
			String title = item.getTitle().toString();
			// Both titles start a PDF export whose onPostExecute behaviour is chosen by the title
			// string.
			if (title.equals("Open PDF")||title.equals("Save as PDF")) {
				new PdfExportTask(title).execute();
			}
			
			// Opens a bottom sheet with the three rows of ShareOptionsAdapter; the header's PDF
			// and JPG radio buttons decide, through shareAsPdf, what a row does.
			if(title.equals("Share")){
				PlusDialog dialog = PlusDialog
						.newDialog(getActivity())
						.setAdapter(new ShareOptionsAdapter(getActivity()))
						.setOnItemClickListener(new OnHolderItemClickListener() {
							@Override
							public void onHolderItemClick(PlusDialog dialog,
									Object item, View view, int position) {

								dialog.dismiss();							
								if(shareAsPdf){
									// Row position indexes this array: 0 emails the PDF to the
									// stored address, 1 saves it, 2 opens a share chooser for it.
									String[] sharemenu={"Email to Myself","Save as PDF","Share PDF","Share PDF"};									
									new PdfExportTask(sharemenu[position]).execute();
								}else{
									// Reset before acting, so the next dialog starts in PDF mode
									// unless the JPG button is checked again.
									shareAsPdf=true;
									// Shares every edited page at once as image/jpeg through the
									// file provider.
									if(position==2||position==3){
										Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
										share.setType("image/jpeg");
										ArrayList<Uri> files = new ArrayList<Uri>();
										for(DocumentPage df : pageFiles) {
											Uri uri = FileProvider.getUriForFile(getActivity(), "com.prilaria.cam.scanner.book.pdf.docscanner.fileprovider", df.file);
											files.add(uri);
										}
										share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
										startActivity(Intent.createChooser(share, "Share via"));
									}else if(position==1){
										// Writes each edited page through DocumentStore.saveBitmap
										// under a 1-based name, for a document "Scan" that is
										// Scan_1.png, Scan_2.png and so on, and registers each
										// saved file with the gallery.
										Bitmap thBitmap;
										int pages=0;
										for(DocumentPage ipage : pageFiles){
											pages++;
											thBitmap =BitmapFactory.decodeFile(ipage.file.getAbsolutePath());	
											String fileName = DocumentStore.instance.docName+"_"+pages+".png";
											File storedFile = DocumentStore.instance.saveBitmap(
													thBitmap, fileName);
											saveImageToGallery(context, storedFile);
										}	
										Toast.makeText(context,
												"images saved in gallery",
												Toast.LENGTH_LONG).show();
									}else if(position==0){
										// When nothing is stored, the default text is returned,
										// and a value starting "Enter or change" is how the code
										// tells that no address has been saved.
										String mailid=context.getSharedPreferences(
								  				  "Settings", Context.MODE_PRIVATE).getString("shareemail",
								  						  "Enter or change your default delivery mailid here");
										
										if(mailid.startsWith("Enter or change")){
					  					final EditText input = new EditText(context);																
												input.setGravity(Gravity.TOP);
												input.setLines(1);		
												
										LinearLayout ll = new LinearLayout(context);
										ll.addView(input);
										LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(
												LayoutParams.FILL_PARENT,
												LayoutParams.FILL_PARENT);
												inputParams.setMargins(20, 0, 20, 0);
												input.setLayoutParams(inputParams);
																		
												AlertDialog.Builder alertDialog =new AlertDialog.Builder(context)
														.setTitle("Enter default delivery mailid")
														.setView(ll)
														.setPositiveButton("Ok",
												                new DialogInterface.OnClickListener() {
												                    public void onClick(DialogInterface dialog, int whichButton) 
																	{
												                    		// A blank entry gets a toast. A non-empty entry that
												                    		// fails isValidEmail is neither saved nor used, and
												                    		// the dialog still closes.
												                    		String enteredString = input.getText().toString().trim(); 
																			if(!enteredString.equals("")){
																				if(isValidEmail(enteredString)){
																					SharedPreferences prefs = context.getSharedPreferences(
																	  				  		  "Settings", Context.MODE_PRIVATE);
																	  				  	prefs.edit().putString("shareemail", enteredString).commit();
																	  				  	Toast.makeText(context, "you can change this emailid in your settings",Toast.LENGTH_LONG).show();	
																	  				  	// getCurrentFocus can return null, so the call that
																	  				  	// hides the keyboard sits in a try whose failure is
																	  				  	// only printed.
																	  				  	InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
																				     Context.INPUT_METHOD_SERVICE);
																				  		if(imm != null){		
																				  			try{
																				  				imm.hideSoftInputFromWindow(
																				  						getActivity().getCurrentFocus().getWindowToken(),
																				  				  		   InputMethodManager.HIDE_NOT_ALWAYS);
																				  			}catch(Exception e1){
																				  				e1.printStackTrace();
																				  			}		
																				  		}
																	  				  	
																		  				  	// Sends the page JPEGs, not a PDF, to the new
																		  				  	// address; emailPdf in PdfExportTask is the PDF
																		  				  	// counterpart.
																		  				  	sendEmail(enteredString);
																				}
																			}else{
																				Toast.makeText(context, "empty string not allowed", Toast.LENGTH_LONG).show();
																			}
												                    }
												                }).setNegativeButton("Cancel", null);
																	alertDialog.show();											
										}else{
											sendEmail(mailid);
										}
									}
								}
							}
						})
						.setHeader(R.layout.dialog_plus_headerv)
						.setFooter(R.layout.dialog_plus_footerv)
						.setGravity(Gravity.BOTTOM)
						.create();
				dialog.show();

				View v = dialog.getHeaderView();

				// Checking PDF unchecks JPG, whose listener then runs with false and sets
				// shareAsPdf to true; checking JPG unchecks PDF and sets shareAsPdf to false. So
				// only the JPG listener needs to write the flag.
				final RadioButton pdf = (RadioButton) v
						.findViewById(R.id.pdf_rbutton);
				final RadioButton jpg = (RadioButton) v
						.findViewById(R.id.jpg_rbutton);
				// the two buttons exclude each other
				pdf.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
						jpg.setChecked(!isChecked);
					}
				});
				jpg.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
						pdf.setChecked(!isChecked);
						shareAsPdf=!isChecked;
					}
				});
			}
			
			// Blank input is rejected. Otherwise the folder under baseDir is renamed to the
			// entered text and, if that worked, docName takes that text.
			if(title.equals(DocumentStore.instance.docName.toUpperCase())||title.equals("Rename")){
  				final EditText input = new EditText(context);
  				input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
  				input.setGravity(Gravity.TOP);
  				input.setLines(1);			
  				LinearLayout ll = new LinearLayout(context);
  				ll.addView(input);
  				LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(
  						LayoutParams.FILL_PARENT,
  						LayoutParams.FILL_PARENT);
  				inputParams.setMargins(20, 0, 20, 0);
  				input.setLayoutParams(inputParams);

  			// The dialog only collects the name; all the work happens in the Ok handler.
  			new AlertDialog.Builder(context)
  			.setTitle("Rename")
  			.setView(ll)
  			.setPositiveButton("Ok",
  	                new DialogInterface.OnClickListener() {
  	                    public void onClick(DialogInterface dialog, int whichButton) 
  						{
  	                    		String enteredString = input.getText().toString().trim(); 
  								if(!enteredString.equals("")){
  									File docfile = new File(DocumentStore.baseDir + "/"
  				  							+ DocumentStore.instance.docName + "/");
  									File base=new File(DocumentStore.baseDir + "/" + enteredString + "/");
  								    // renameTo returns false instead of throwing, for example when
  								    // a folder with the entered name cannot be created there; in
  								    // that case docName is left unchanged.
  								    boolean isSuccess=docfile.renameTo(base);
  									  Log.e("", "rename"+ isSuccess);
  									  if(!isSuccess){
  										  Toast.makeText(context, "rename failed", Toast.LENGTH_LONG).show();
  										  return;
  									  }
  									  // docName changes only after the folder move succeeded, so
  									  // every path later built from baseDir and docName still
  									  // names a real folder.
  									  DocumentStore.instance.docName=enteredString;
  									
  									((DocInboxFragment2) getActivity().getSupportFragmentManager()
  											.findFragmentById(R.id.content_frame1)).refreshList(false);
  									// Rebuilds the menu so the name item shows the new name.
  									getActivity().invalidateOptionsMenu();
  								}else{
  									Toast.makeText(context, "empty string not allowed", Toast.LENGTH_LONG).show();
  								}
  	                    }
  	                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
  						@Override
  						public void onClick(DialogInterface arg0, int arg1) {
  						
  						}

  					}).show();
  			}
			
			// After confirmation, removes the whole document folder and asks the inbox fragment to
			// refresh with true, the same flag used when DeletePage removes the last page.
			if(title.equals("Delete")){
				
				new AlertDialog.Builder(context)
				.setMessage("Are you sure, want to delete this document?")
	  							.setNegativeButton("No", new DialogInterface.OnClickListener() {

	  								@Override
	  								public void onClick(DialogInterface dialog,
	  										int which) {

	  								}

	  							}).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	  						@Override
	  						public void onClick(DialogInterface dialog,int which) {
	  								
	  						
	  									File docfile = new File(DocumentStore.baseDir + "/"
	  											+ DocumentStore.instance.docName + "/");	
	  									deleteRecursive(docfile);
	  									
	  									((DocInboxFragment2) getActivity().getSupportFragmentManager()
	  											.findFragmentById(R.id.content_frame1)).refreshList(true);

	  									getActivity().invalidateOptionsMenu();
	  						}
	  					}).create().show();	
			}
							
			// Loads the edited image of the current page and opens the effect screen; its result
			// arrives as editRequestCode, which only reloads the lists.
			if (item.getTitle().toString().equals("ReEdit")) {
				// re-edit: load the edited image of this page
				String filename = thumbnailFiles.get(currentIndex).file.getName();

				int end = filename.lastIndexOf('.');
				int start = filename.lastIndexOf('_');

				DocumentStore.instance.pageTimestamp = Long
						.parseLong(filename.substring(start + 1, end));
				DocumentStore.instance.keepTimestamp = true;

				String editedFilePath = thumbnailFiles
						.get(currentIndex).file.getAbsolutePath().replace(
								"Thumbnail", "Edited");

				Bitmap bmp = BitmapFactory
						.decodeFile(editedFilePath);

				DocumentStore.getInstance(this.context).setCurrentBitmap(bmp);

				Intent intent = new Intent(context, EffectOnImage.class);
				startActivityForResult(intent, editRequestCode);
			}
			// Deletes the current page's edited, original and thumbnail files. Then either steps
			// back one page or, when the Edited folder is left empty, deletes the document.
			if (item.getTitle().toString().equals("DeletePage")) {
				String filename = thumbnailFiles.get(currentIndex).file.getName();

				int end = filename.lastIndexOf('.');
				int start = filename.lastIndexOf('_');

				DocumentStore.instance.pageTimestamp = Long
						.parseLong(filename.substring(start + 1, end));
				DocumentStore.instance.keepTimestamp = true;

				String editedFilePath = thumbnailFiles
						.get(currentIndex).file.getAbsolutePath().replace(
								"Thumbnail", "Edited");

				Bitmap bmp = BitmapFactory
						.decodeFile(editedFilePath);

				DocumentStore.getInstance(this.context).setCurrentBitmap(bmp);

				// delete the page's files, then step back to the previous page
				File docfile = new File(DocumentStore.baseDir + "/"
						+ DocumentStore.instance.docName + "/");
				// The three paths are rebuilt from the parsed timestamp, so this relies on each
				// folder naming the page Page_<timestamp>.jpg.
				File flE = new File(docfile,
						"Edited" + "/Page_"
								+ DocumentStore.instance.pageTimestamp + ".jpg");
				if (flE.exists()) {
					boolean deleted = flE.delete();
					Log.e("", "DSC:Editedfiledelete" + deleted);
				}
				File flO = new File(docfile,
						"Original" + "/Page_"
								+ DocumentStore.instance.pageTimestamp + ".jpg");
				if (flO.exists()) {
					boolean deleted = flO.delete();
					Log.e("", "DSC:Originalfiledelete" + deleted);
				}
				File flT = new File(docfile,
						"Thumbnail" + "/Page_"
								+ DocumentStore.instance.pageTimestamp + ".jpg");
				if (flT.exists()) {
					boolean deleted = flT.delete();
					Log.e("", "DSC:Thumbnailfiledelete" + deleted);
				}
				DocumentStore.instance.setCurrentBitmap(null);
				File saveDirectory = new File(DocumentStore.baseDir + "/"
						+ DocumentStore.instance.docName + "/Edited/");
				boolean delete=false;
				// An Edited folder that cannot be listed gives null here and is treated like an
				// empty one, so the document is removed.
				File[] files = saveDirectory.listFiles();
				if( files !=null && files.length>0){
					// Deleting index 3 moves the view to index 2; deleting index 0 stays at 0,
					// which is then the page that followed it.
					if(currentIndex-1 >=0){
						currentIndex=currentIndex-1;							
					}
					reloadEditedPages();
					ActionBar actionBar = ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar();		
					// Shows position over total, for example "3/5" after a page of six was deleted
					// while the fourth page was open.
					actionBar.setTitle(currentIndex+1 + "/"	+ pageFiles.size());
				}else{
					// no pages left: remove the whole document
					delete=true;
					// The last page is gone, so the folder is removed and the fragment leaves the
					// back stack.
					deleteRecursive(docfile);
					getFragmentManager().popBackStack();	
				}
								
				((DocInboxFragment2) getActivity().getSupportFragmentManager()
						.findFragmentById(R.id.content_frame1)).refreshList(delete);
				// The title-only menu is rebuilt after the page or document is gone.
				getActivity().invalidateOptionsMenu();				
			}
			// Opens text extraction for the whole document; no page or path is passed.
			if (item.getTitle().toString().equals("OCR (All Pages)")) {
				
				Intent i=new Intent(getActivity(),MultiExtractResult.class);				
					startActivity(i);				
			}
			// Text extraction for the current page, passing the path of its edited image as
			// "image-path".
			if (item.getTitle().toString().equals("OCR")) {
				String filename = thumbnailFiles.get(currentIndex).file.getName();

				int end = filename.lastIndexOf('.');
				int start = filename.lastIndexOf('_');

				DocumentStore.instance.pageTimestamp = Long
						.parseLong(filename.substring(start + 1, end));
				DocumentStore.instance.keepTimestamp = true;

				String fileabsolutePath = thumbnailFiles.get(currentIndex).file
						.getAbsolutePath();

				Intent ocrIntent=new Intent(getActivity(),ExtractResult.class);
				ocrIntent.putExtra("image-path", fileabsolutePath.replace("Thumbnail", "Edited"));
				startActivity(ocrIntent);								
			}

			// Per-page actions that share a setup: parse the timestamp, then load the page into
			// DocumentStore's current bitmap. Only Replace, Revert and SharePage are added by
			// onCreateOptionsMenu.
			if (item.getTitle().toString().equals("Replace")
					|| item.getTitle().toString().equals("Crop")
					|| item.getTitle().toString().equals("Rotate")
					|| item.getTitle().toString().equals("Enhance")
					|| item.getTitle().toString().equals("Draw")
					|| item.getTitle().toString().equals("Text Highlight")
					|| item.getTitle().toString().equals("Add Caption")
					|| item.getTitle().toString().equals("SharePage")
					|| item.getTitle().toString().equals("Revert")) {

				// load the page bitmap
				String filename = thumbnailFiles.get(currentIndex).file.getName();

				int end = filename.lastIndexOf('.');
				int start = filename.lastIndexOf('_');

				DocumentStore.instance.pageTimestamp = Long
						.parseLong(filename.substring(start + 1, end));
				DocumentStore.instance.keepTimestamp = true;

				String fileabsolutePath = thumbnailFiles.get(currentIndex).file
						.getAbsolutePath();

				Bitmap bmp;
				// Revert starts from the original capture; every other action starts from the
				// edited image.
				if (!item.getTitle().toString().equals("Revert")) {
					bmp = BitmapFactory.decodeFile(fileabsolutePath
							.replace("Thumbnail", "Edited"));
				} else {
					bmp = BitmapFactory.decodeFile(fileabsolutePath.replace(
							"Thumbnail", "Original"));
				}

				DocumentStore.getInstance(this.context).setCurrentBitmap(bmp);

				// Retakes this page with the camera; keepTimestamp stays true here, while the
				// add-page button sets it false before opening the same camera screen.
				if (item.getTitle().toString().equals("Replace")) {
					DocumentStore.instance.keepTimestamp = true;
					Intent intent = new Intent(getActivity(), AndroidCamera.class);
					startActivityForResult(intent, cameraRequestCode);
				}
				if (item.getTitle().toString().equals("Crop")) {
					// singleEdit is set for the one-step crop and rotate, unlike the chained flow
					// in onActivityResult.
					DocumentStore.instance.singleEdit = true;
					Intent intent = new Intent(getActivity(), PerspectiveCrop.class);
					startActivityForResult(intent, editRequestCode);
				}
				if (item.getTitle().toString().equals("Rotate")) {
					DocumentStore.instance.singleEdit = true;
					Intent intent = new Intent(getActivity(), Rotate.class);
					startActivityForResult(intent, editRequestCode);
				}
				if (item.getTitle().toString().equals("Revert")) {					
					Intent intent = new Intent(getActivity(), Revert.class);
					startActivityForResult(intent, editRequestCode);
				}
				if (item.getTitle().toString().equals("Enhance")) {
					Intent intent = new Intent(getActivity(), EffectOnImage.class);
					startActivityForResult(intent, editRequestCode);
				}
						
				if (item.getTitle().toString().equals("Draw")) {
					
					Intent intent = new Intent(getActivity(), FingerPaint.class);
																	
					File docfile = new File(DocumentStore.baseDir + "/"
							+ DocumentStore.instance.docName + "/");
					File filtered = new File(docfile,
							"Edited" + "/Page_"
									+ DocumentStore.instance.pageTimestamp
									+ ".jpg");	
					// Draw and highlight open the same painting screen on the edited file and
					// differ only in the "option" extra.
					intent.putExtra("image-path",filtered.getAbsolutePath());
					intent.putExtra("option", "draw");
					startActivityForResult(intent, editRequestCode);
				}
				if (item.getTitle().toString().equals("Text Highlight")) {
					
					Intent intent = new Intent(getActivity(), FingerPaint.class);
																	
					File docfile = new File(DocumentStore.baseDir + "/"
							+ DocumentStore.instance.docName + "/");
					File filtered = new File(docfile,
							"Edited" + "/Page_"
									+ DocumentStore.instance.pageTimestamp
									+ ".jpg");	
					intent.putExtra("image-path",filtered.getAbsolutePath());
					intent.putExtra("option", "highlight");
					startActivityForResult(intent, editRequestCode);
				}	
				if (item.getTitle().toString().equals("Add Caption")) {
					
					Intent intent = new Intent(getActivity(), AddCaption.class);
																	
					File docfile = new File(DocumentStore.baseDir + "/"
							+ DocumentStore.instance.docName + "/");
					File filtered = new File(docfile,"Edited" + "/Page_"
									+ DocumentStore.instance.pageTimestamp
									+ ".jpg");	
					intent.putExtra("image-path",filtered.getAbsolutePath());
					// Started through the activity rather than the fragment, so this result goes
					// to the activity's onActivityResult instead of the fragment's.
					getActivity().startActivityForResult(intent, editRequestCode);					
				}
				if (item.getTitle().toString().equals("SharePage")) {								
					File docfile = new File(DocumentStore.baseDir + "/"
							+ DocumentStore.instance.docName + "/");
					File filtered = new File(docfile,
							"Edited" + "/Page_"
									+ DocumentStore.instance.pageTimestamp
									+ ".jpg");				
	  	        	// Shares the edited image of the current page through the chooser built in
	  	        	// createShareIntent.
	  	        	startActivity(createShareIntent(context, filtered));
				}
			}

			// Any item not handled above, and every handled one, ends up returning what the base
			// class returns.
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Deletes children depth first and then the item itself. The return value covers only the
	 * final delete, which is false for a path that does not exist or a folder that still holds a
	 * file that could not be deleted.
	 */
	public boolean deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.exists()) {
			File files[] = fileOrDirectory.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory())
						deleteRecursive(files[i]);
					else
						files[i].delete();

				}
			}
		}
		return (fileOrDirectory.delete());
	}

	/**
	 * Rebuilds both page lists from disk and refreshes every view that reads them. loadThumbnails
	 * runs first because the list adapter and the pager count come from thumbnailFiles.
	 */
	public void reloadEditedPages(){
		loadThumbnails();	
		
		File saveDirectory = new File(DocumentStore.baseDir + "/"
				+ DocumentStore.instance.docName + "/Edited/");

		File files[] = saveDirectory.listFiles();

		// When the Edited folder cannot be listed, pageFiles stays empty and none of the views are
		// refreshed.
		pageFiles = new ArrayList<DocumentPage>();
		if(files!=null){
		for (int i = 0; i < files.length; i++) {
			DocumentPage df = new DocumentPage(files[i]);
			pageFiles.add(df);
		}

		Collections.sort(pageFiles);
		// The list adapter reads the outer field, which loadThumbnails just replaced, so a notify
		// is enough; the pager gets a new adapter instead.
		pageListAdapter.notifyDataSetChanged();		
		pagerAdapter = new PreviewPagerAdapter(getActivity());
		pager.setAdapter(pagerAdapter);
		// ViewPager clamps a negative item to 0, so the initial -1 of currentIndex opens the first
		// page.
		pager.setCurrentItem(currentIndex);
				
		// Any reload returns the screen to the editable page list, hiding the read-only web view.
		webView.setVisibility(View.INVISIBLE);
		pageList.setVisibility(View.VISIBLE);
		}
		// Keeps the inbox fragment's list in step with the files after any change except the very
		// first load.
		if (!firstLoad) {
			
			((DocInboxFragment2) getActivity().getSupportFragmentManager()
					.findFragmentById(R.id.content_frame1)).refreshList(false);
		}
		
		firstLoad = false;
		
	}

	/**
	 * Loads both lists and installs a new list adapter; tapping a row opens that page in
	 * single-page mode.
	 */
	public void showPageList() {
		
		loadThumbnails();
		
		File saveDirectory = new File(DocumentStore.baseDir + "/"
				+ DocumentStore.instance.docName + "/Edited/");

		File files[] = saveDirectory.listFiles();

		pageFiles = new ArrayList<DocumentPage>();
		if(files!=null){
		for (int i = 0; i < files.length; i++) {
			DocumentPage df = new DocumentPage(files[i]);
			pageFiles.add(df);
		}

		Collections.sort(pageFiles);

		pageListAdapter = new PageListAdapter(context);
		pageList.setAdapter(pageListAdapter);
		pageList
				.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Jumps the pager without animation, hides the add button, shows
						// detailsLayout and disables the inbox menu; this is the reverse of what
						// the home item and back key do.
						currentIndex = position;
						pager.setCurrentItem(currentIndex,	false);
						// go to page;
						rootView.findViewById(R.id.fabBtn).setVisibility(
								View.INVISIBLE);
						detailsLayout.setVisibility(View.VISIBLE);
						getActivity().invalidateOptionsMenu();
						((DocInboxFragment2) getActivity().getSupportFragmentManager()
								.findFragmentById(R.id.content_frame1)).disableMenu();	
						updateActionBar();
					}
				});

		
				
		// List mode: hide the web view and show the drag-sort list.
		webView.setVisibility(View.INVISIBLE);
		pageList.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Fills thumbnailFiles from the Thumbnail folder, sorted by the timestamp in each file name.
	 */
	public void loadThumbnails() { 			
		
		DocumentStore myDocument = DocumentStore.getInstance(context);
		File docfile = new File(DocumentStore.baseDir + "/"
				+ myDocument.docName + "/Thumbnail/");		
		Log.e("", "docfile docfile.getAbsolutePath()"
				 + docfile.getAbsolutePath());		
		File files[] = docfile.listFiles();
		thumbnailFiles = new ArrayList<DocumentPage>();
		// An empty folder gives an empty array and an empty list; only a folder that cannot be
		// listed gives null, and then the whole document folder is deleted and the fragment
		// popped.
		if(files!=null){
		for (int i = 0; i < files.length; i++) {
			DocumentPage df = new DocumentPage(files[i]);
			thumbnailFiles.add(df);
		}
		Collections.sort(thumbnailFiles);
		}else{
		deleteRecursive(new File(DocumentStore.baseDir + "/"
				+ DocumentStore.instance.docName + "/"));		
		getFragmentManager().popBackStack();
		}
				
	}

	/**
	 * Read mode: builds one HTML page with a numbered row and a full-width image for each edited
	 * page, and shows it in the web view in place of the list.
	 */
	public void showPageWebView() {		
		
		WebSettings webSettings = webView.getSettings();
		webSettings.setAllowFileAccess(true);

		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);		
			
		DocumentStore myDocument =DocumentStore.getInstance(context);
		File saveDirectory = new File(DocumentStore.baseDir + "/"
				+ myDocument.docName + "/Edited/");

		File files[] = saveDirectory.listFiles();

		pageFiles = new ArrayList<DocumentPage>();
		for (int i = 0; files != null && i < files.length; i++) {
			DocumentPage df = new DocumentPage(files[i]);
			pageFiles.add(df);
		}

		Collections.sort(pageFiles);
		// width is used for display-size.
		Display defaultDisplay = ((WindowManager) getActivity()
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		// Screen width in pixels; each image is drawn 4 pixels narrower than this, so 1080 gives
		// width="1076px".
		int width = defaultDisplay.getWidth();

		// construct html page for all files
		String html = "<html>"
				+ "<head>"
				+ "<style type='text/css'>"
				+ "<style>"
				+ "table,th,td"
				+ "{border:"
				+ dpToPx(1)
				+ "px solid black;"
				+ "border-collapse:collapse;"
				+ "}"
				+ "th,td"
				+ "{"
				+ "hspace=\"2\""
				+ "}"
				+ "th"
				+ "{"
				+ "text-align:left;"
				+ ""
				+ "padding-top:"
				+ dpToPx(10)
				+ "px;"
				+ "padding-right:"
				+ dpToPx(10)
				+ "px;"
				+ "padding-left:"
				+ dpToPx(10)
				+ "px;"
				+ "padding-bottom:"
				+ dpToPx(9)
				+ "px;"
				+ "Margin-left:"
				+ dpToPx(2)
				+ "px;"
				+ "Margin-right:"
				+ dpToPx(2)
				+ "px;"
				+ "Margin-top:"
				+ dpToPx(2)
				+ "px;"
				+ ""
				+ "font-family:verdana;"
				+ "color:black;"
				+ "font-size:"
				+ dpToPx(20)
				+ "px;"
				+ "}"
				+ "thh"
				+ "{"
				+ ""
				+ "text-align:left;"
				+ ""				
				+ "font-family:verdana;"
				+ "color:black;"
				+ "font-size:"
				+ dpToPx(8)
				+ "px;"
				+ "margin:\""
				+ dpToPx(10)
				+ "px\";"
				+ "}"
				+ "p"
				+ "{"
				+ "background-color:gray;"
				+ "}"
				+ "p.padding"
				+ "{"
				+ ""
				+ "padding-top:"
				+ dpToPx(10)
				+ "px;"
				+ "padding-right:"
				+ dpToPx(4)
				+ "px;"
				+ "padding-left:"
				+ dpToPx(4)
				+ "px;"
				+ "padding-bottom:"
				+ dpToPx(10)
				+ "px;"
				+ "color:black;"
				+ "font-size:"
				+ dpToPx(16)
				+ "px;"
				+ "font-style:italic;"
				+ "Margin-left:"
				+ dpToPx(2)
				+ "px;"
				+ "Margin-right:"
				+ dpToPx(2)
				+ "px;"
				+ "Margin-top:"
				+ dpToPx(2)
				+ "px;"
				+ ""
				+ "}"
				+ "</style></head>"
				+ "<body style=\"margin: 0; padding: 0  width:100%; height: 100%; \">"
				+ "<table>";
		// A value from 1000000 to 7999999, new on every build of the page.
		int randomKey = 1000000 + new Random().nextInt(7000000);
		// random query parameter keeps the webview from showing cached images
		String queryparam = "?cachekey=" + randomKey;

		for (int i = 0; i < pageFiles.size(); ++i) {
			// Each page gets a header row with a two-digit number (page 1 shows "01", page 12
			// shows "12") and an image row; spaces in the path become %20 before HTML encoding.
			html += "<tr><th bgcolor=lightgray>"
					+ String.format("%02d", (i + 1))
					+ "</th></tr><tr><td><img  border=\"0\" margin:\"0\" padding:\"0\" src=file://"
					+ TextUtils.htmlEncode(pageFiles.get(i).file.getPath().replaceAll(" ", "%20"))
					+ queryparam
					+ " alt=\"File not available\" width=\"" + (width - 4)
					+ "px\" ></td></tr>";
		}
		html += "</table></body></html>";
		webView.loadDataWithBaseURL("", html, "text/html", "utf-8", "");
		webView.setVisibility(View.VISIBLE);
		pageList.setVisibility(View.INVISIBLE);
	}	

	/**
	 * Holds the two icon text views of one Share row so that recycled rows skip the lookup.
	 */
	class ShareRowHolder {
		IconTextView text;
		IconTextView icon;
	}

	/**
	 * The three Share rows; their order, email then save then share, is the order the Share
	 * dialog's click handler maps positions on.
	 */
	class ShareOptionsAdapter extends BaseAdapter {

		LayoutInflater inflater = null;
		Context context = null;
		ArrayList<String> labels = null;
		ArrayList<String> icons = null;

		ShareOptionsAdapter(Context c) {
			this.inflater = LayoutInflater.from(c);
			this.context = c;

			labels = new ArrayList<String>();
			labels.add("Email myself");
			labels.add("Save");
			labels.add("Share");
			icons = new ArrayList<String>();
			// Icon markup strings rendered by the Iconify IconTextView in each row.
			icons.add("{md-mail}");
			icons.add("{md-save}");
			icons.add("{md-share}");
		}

		public int getCount() {
			return labels.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View view, ViewGroup parent) {

			ShareRowHolder thisHolder;
			if (view == null) {
				view = inflater.inflate(R.layout.dialog_plus_row, null);
				thisHolder = new ShareRowHolder();
				thisHolder.text = (IconTextView) view
						.findViewById(R.id.row_text);
				thisHolder.icon = (IconTextView) view
						.findViewById(R.id.row_txt_img);

				view.setTag(thisHolder);
			} else {
				thisHolder = (ShareRowHolder) view.getTag();
			}

			thisHolder.text.setText(labels.get(position));
			thisHolder.icon.setText(icons.get(position));

			return view;
		}

	}

	/**
	 * Sets up the action bar for the current mode. List mode gets a custom view with the document
	 * title, which opens a rename dialog, and a read/edit toggle; page mode shows an up arrow and
	 * "position/total".
	 */
	public void updateActionBar() {

		final ActionBar actionBar = ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar();		

		if (detailsLayout.getVisibility() == View.INVISIBLE) {
			
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(false);
			View customView = getActivity().getLayoutInflater().inflate(
					R.layout.custom_action_bar, null);
			// A second rename path: same checks as the menu's Rename, but on success it rebuilds
			// the web view and sets the title text to the name as typed, not upper-cased.
			customView.findViewById(R.id.title_str).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(final View v) {

							final EditText input = new EditText(context);
							input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
							input.setGravity(Gravity.TOP);
							input.setLines(1);		
							// Prefilled with the current name and fully selected, so typing
							// replaces it.
							input.setText(DocumentStore.instance.docName);
							input.setSelectAllOnFocus(true);
							LinearLayout ll = new LinearLayout(context);
							ll.addView(input);
							LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(
									LayoutParams.FILL_PARENT,
									LayoutParams.FILL_PARENT);
							inputParams.setMargins(20, 0, 20, 0);
							input.setLayoutParams(inputParams);

						new AlertDialog.Builder(context)
						.setTitle("Rename")
						.setView(ll)
						.setPositiveButton("Ok",
				                new DialogInterface.OnClickListener() {
				                    public void onClick(DialogInterface dialog, int whichButton) 
									{
				                    		String enteredString = input.getText().toString().trim(); 
											if(!enteredString.equals("")){
												File docfile = new File(DocumentStore.baseDir + "/"
							  							+ DocumentStore.instance.docName + "/");
												File base=new File(DocumentStore.baseDir + "/" + enteredString + "/");
											    boolean isSuccess=docfile.renameTo(base);
												  Log.e("", "rename"+ isSuccess);
												  if(!isSuccess){
													  Toast.makeText(context, "rename failed", Toast.LENGTH_LONG).show();
													  return;
												  }
												  DocumentStore.instance.docName=enteredString;
												  
												  showPageWebView();				  
												((TextView) v).setText(enteredString);				
												
											}else{
												Toast.makeText(context, "empty string not allowed", Toast.LENGTH_LONG).show();
											}
				                    }
				                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0, int arg1) {
									
									}

								}).show();
							

						}

					});

			ImageView img = ((ImageView) customView.findViewById(R.id.show_option));
			img.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_action_view));

			View v = customView.findViewById(R.id.show_option);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// The tag must be set before the first click, as the comparison reads it
					// directly. "read" switches to the web view and shows the edit icon; any other
					// tag switches back to the list and shows the view icon.
					if (v.getTag().equals("read")) {
						v.setTag("edit");
						showPageWebView();
						((ImageView) v).setImageDrawable(getResources().getDrawable(
								R.drawable.ic_action_edit));
					} else {
						v.setTag("read");
						showPageList();
						((ImageView) v).setImageDrawable(getResources().getDrawable(
								R.drawable.ic_action_view));
					}
				}
			});
			((TextView) customView.findViewById(R.id.title_str))
					.setText(" " + DocumentStore.instance.docName.toUpperCase() + " ");
			// Applied last, once its title and listeners are in place.
			actionBar.setCustomView(customView);

			actionBar.setTitle("Documents");
			
		} else {

			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setCustomView(null);			

			// Uses the pager's current position, not currentIndex, with the count from pageFiles.
			actionBar.setTitle((pager.getCurrentItem() + 1) + "/"	+ pageFiles.size());
		}
	}

	/**
	 * An extra chooser entry that hands the file's absolute path, not a content URI, to the app's
	 * own save screen under the extra "fileuri".
	 */
	private LabeledIntent createSaveToGalleryIntent(Context context, File file) {
		Intent i = new Intent(context, SaveToGalleryActivity.class);
		i.putExtra("fileuri", file.getAbsolutePath());
		return new LabeledIntent(i, "com.prilaria.cam.scanner.book.pdf.docscanner.pro",
				"Save to gallery", R.drawable.ic_action_saveto_gallery);
	}

	/**
	 * Builds a chooser with one explicit ACTION_SEND intent per activity that accepts a JPEG
	 * stream, plus the save-to-gallery entry.
	 */
	public Intent createShareIntent(Context context, File file) {
		PackageManager pm = context.getPackageManager();

		Intent orig = new Intent(Intent.ACTION_SEND);

		Uri uri = FileProvider.getUriForFile(getActivity(), "com.prilaria.cam.scanner.book.pdf.docscanner.pro.fileprovider", file);
		orig.putExtra(Intent.EXTRA_STREAM, uri);
		orig.setType("image/jpeg");

		// Each resolved activity gets its own intent carrying that app's label and icon, so the
		// chooser can show them as labeled entries.
		List<ResolveInfo> activities = pm.queryIntentActivities(orig, 0);
		List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
		for (int i = 0; i < activities.size(); i++) {
			ResolveInfo ri = activities.get(i);
			String packageName = ri.activityInfo.packageName;
			Intent intent = new Intent();
			intent.setComponent(new ComponentName(packageName,
					ri.activityInfo.name));
			intent.setPackage(packageName);
			intent.setAction(Intent.ACTION_SEND);

			intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), "com.prilaria.cam.scanner.book.pdf.docscanner.pro.fileprovider", file));
			intent.setType("image/jpeg");

			intentList.add(new LabeledIntent(intent, packageName, ri
					.loadLabel(pm), ri.getIconResource()));
		}

		// Added after the loop, so the list is never empty; if no app accepts JPEGs, this entry
		// becomes the chooser's main intent.
		intentList.add(createSaveToGalleryIntent(context, file));

		// the first intent becomes the chooser's main intent, the rest are extra choices
		Intent mainIntent = intentList.remove(0);
		Intent chooserIntent = Intent.createChooser(mainIntent, "Share");

		// Every entry after the first is passed as an initial intent, so all of them appear in the
		// chooser.
		LabeledIntent[] extraIntents = intentList.toArray(new LabeledIntent[intentList
				.size()]);
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);

		return chooserIntent;
	}

	/**
	 * exportAction decides what onPostExecute does with the file: "Share PDF", "Open PDF",
	 * "Save as PDF" or "Email to Myself". Any other value only writes the file.
	 */
	public class PdfExportTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Created in onPreExecute and dismissed in onPostExecute, both on the UI thread.
		 */
		ProgressDialog progressDialog = null;
		/**
		 * Set in doInBackground and read by onPostExecute and emailPdf once the file is written.
		 */
		File pdfFile = null;
		String pdfPath = null;
		/**
		 * Set only by the catch in doInBackground; onPostExecute checks it before using the file.
		 */
		boolean failed = false;
		/**
		 * Kept in a field so the catch can close the stream when an error stops the document
		 * before close.
		 */
		FileOutputStream pdfOut = null;

		String exportAction = null;

		PdfExportTask(String title) {
			this.exportAction = title;
		}

		@Override
		protected void onPreExecute() {

			// ProgressDialog.show already displays the dialog; it is not cancellable because the
			// last argument is true.
			progressDialog = ProgressDialog.show(context, "", "Loading...",
					true);
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {

				// Rebuilds pageFiles from the Edited folder; if that folder cannot be listed, the
				// loop there throws and the catch below marks the export as failed.
				collectEditedPages();

				String docName = DocumentStore.instance.docName;

				// A fixed folder; mkdir creates only this last level and returns false when it
				// already exists, which is ignored.
				File docDirectory = new File("/mnt/sdcard/SmartScan");
				docDirectory.mkdir();

				pdfFile = new File(docDirectory, docName + ".pdf");
				pdfPath = pdfFile.getAbsolutePath();

				SharedPreferences sharedPreferences = PreferenceManager
						.getDefaultSharedPreferences(getActivity());
				// Stored page size name, defaulting to "A4"; any value that matches none of the
				// checks below keeps A4.
				String pageSize = sharedPreferences.getString("pdfpagesize",
						"A4");

				// Zero margins on every page size, so the fitted image can fill the whole page.
				com.itextpdf.text.Document document = new com.itextpdf.text.Document(PageSize.A4, 0, 0, 0, 0);
				float pageWidth = PageSize.A4.getWidth();
				float pageHeight = PageSize.A4.getHeight();

				if (pageSize.equals("A5")) {
					document = new com.itextpdf.text.Document(PageSize.A5, 0, 0, 0, 0);
					pageWidth = PageSize.A5.getWidth();
					pageHeight = PageSize.A5.getHeight();
				}
				if (pageSize.equals("Letter")) {
					document = new com.itextpdf.text.Document(PageSize.LETTER, 0, 0, 0, 0);
					pageWidth = PageSize.LETTER.getWidth();
					pageHeight = PageSize.LETTER.getHeight();
				}
				if (pageSize.equals("Legel")) {
					document = new com.itextpdf.text.Document(PageSize.LEGAL, 0, 0, 0, 0);
					pageWidth = PageSize.LEGAL.getWidth();
					pageHeight = PageSize.LEGAL.getHeight();
				}
				if (pageSize.equals("Tabloid")) {
					document = new com.itextpdf.text.Document(PageSize.TABLOID, 0, 0, 0, 0);
					pageWidth = PageSize.TABLOID.getWidth();
					pageHeight = PageSize.TABLOID.getHeight();
				}
				if (pageSize.equals("Postcard")) {
					document = new com.itextpdf.text.Document(PageSize.POSTCARD, 0, 0, 0, 0);
					pageWidth = PageSize.POSTCARD.getWidth();
					pageHeight = PageSize.POSTCARD.getHeight();
				}
											
				// Opened before the writer is attached; the writer sends the document's output to
				// this stream.
				pdfOut = new FileOutputStream(pdfPath);
				PdfWriter.getInstance(document, pdfOut);
				// Pages can only be added after the document is opened.
				document.open();
				
				for (int i = 0; i < pageFiles.size(); ++i) {

					Image currentImage = Image.getInstance(pageFiles
							.get(i).file.getAbsolutePath());

					// fit the image to the page width, or to the page height if it is too tall
					float currentWidth, currentHeight;
					// With pageWidth 600 and pageHeight 800, an image 1000 wide and 2000 high
					// first gets height 1200. That is over 800, so the height becomes 800 and the
					// width 400, keeping the ratio of width to height.
					currentWidth = pageWidth;
					currentHeight = (pageWidth / currentImage.getWidth())
							* currentImage.getHeight();

					if (currentHeight > pageHeight) {

						currentHeight = pageHeight;
						currentWidth = (pageHeight / currentImage.getHeight())
								* currentImage.getWidth();
					}

					
					// Both sizes are set so the image takes the fitted size computed above.
					currentImage.scaleAbsoluteWidth(currentWidth);
					currentImage.scaleAbsoluteHeight(currentHeight);
					currentImage.setAlignment(Image.ALIGN_CENTER);
					currentImage.setBorderWidth(8);		

					document.add(currentImage);
				}

				// Closing the document finishes the PDF output; on the error path the catch closes
				// only the raw stream.
				document.close();

			} catch (Exception e) {
				// The exception is printed and remembered, so onPostExecute only closes the
				// progress dialog.
				e.printStackTrace();
				failed = true;
				// the document was not closed, so its file is closed here
				if (pdfOut != null) {
					try { pdfOut.close(); } catch (Exception closeError) { }
				}
			}
			return null;
		}

		/**
		 * Replaces the outer pageFiles with the current Edited folder's files in timestamp order,
		 * so the PDF follows the same page order as the list and the pager.
		 */
		public void collectEditedPages() {
			DocumentStore myDocument = DocumentStore.getInstance(context);
			File saveDirectory = new File(DocumentStore.baseDir + "/"
					+ myDocument.docName + "/Edited/");
			File files[] = saveDirectory.listFiles();

			pageFiles = new ArrayList<DocumentPage>();
			for (int i = 0; i < files.length; i++) {
				DocumentPage df = new DocumentPage(files[i]);
				pageFiles.add(df);
			}

			Collections.sort(pageFiles);
		}

		/**
		 * Sends the finished PDF as an attachment to one address, with the document name as
		 * subject. The intent is started only if the file exists and can be read.
		 */
		public void emailPdf(String recipient) {

			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");

			i.putExtra(Intent.EXTRA_EMAIL, new String[] { recipient });
			i.putExtra(Intent.EXTRA_SUBJECT, DocumentStore.instance.docName);
			i.putExtra(Intent.EXTRA_TEXT, "");

			List<ResolveInfo> list = getActivity().getPackageManager()
					.queryIntentActivities(i, 0);
			// prefer the Gmail app if it is installed
			ResolveInfo best = null;
			for (final ResolveInfo info : list)

			{
				// Among the apps that can send, one whose package ends in ".gm" or whose activity
				// name contains "gmail" is chosen; when several match, the last one in the list is
				// used.
				if (info.activityInfo.packageName.endsWith(".gm")
						|| info.activityInfo.name.toLowerCase()
								.contains("gmail"))
					best = info;
			}

			if (best != null) {
				i.setClassName(best.activityInfo.packageName,
						best.activityInfo.name);
			}

			final File file = new File(pdfPath);
			if (file.exists() && file.canRead()) {
				Uri uri = FileProvider
						.getUriForFile(getActivity(), "com.prilaria.cam.scanner.book.pdf.docscanner.pro.fileprovider", file);
				i.putExtra(Intent.EXTRA_STREAM, uri);
				startActivity(i);
			}

		}

		@Override
		protected void onPostExecute(Void result) {
			// Dismissed first, so the dialog also closes when the export failed.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// a PDF that could not be written is not shared, opened or reported as saved
			if (failed) {
				return;
			}

			// Shares the PDF through the file provider and a chooser.
			if (exportAction.equals("Share PDF")) {
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("application/pdf");
				share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

				File fileIn = new File(pdfPath);
				android.net.Uri u = FileProvider.getUriForFile(getActivity(), "com.prilaria.cam.scanner.book.pdf.docscanner.pro.fileprovider", fileIn);
				share.putExtra(Intent.EXTRA_STREAM, u);
				startActivity(Intent.createChooser(share, "Share via"));
			} else if (exportAction.equals("Open PDF")) {
				// From N on, the file is passed as a content URI with a read grant; before N, as a
				// file URI.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N){
					File newFile = new File(pdfPath);
					Uri contentUri = FileProvider.getUriForFile(context, "com.prilaria.cam.scanner.book.pdf.docscanner.pro.fileprovider", newFile);
				
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(contentUri);

					intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					startActivity(intent);
				} else {
				
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(new File(pdfPath)), "application/pdf");

				Intent target = Intent.createChooser(intent, "Open File");

				target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				startActivity(target);
			}}else if(exportAction.equals("Save as PDF")){
				 Toast.makeText(context,
					"saved as "+ pdfPath,
							Toast.LENGTH_LONG).show();
			 }else if(exportAction.equals("Email to Myself")){
				 	
				 	String mailid=context.getSharedPreferences(
			  				  "Settings", Context.MODE_PRIVATE).getString("shareemail",
			  						  "Enter or change your default delivery mailid here");
					
					// Same prompt as in the Share dialog: the default text means no address is
					// stored, and a valid entered address is saved and then used for the PDF
					// email.
					if(mailid.startsWith("Enter or change")){
  					final EditText input = new EditText(context);																
  					input.setGravity(Gravity.TOP);
  					input.setLines(1);
											
  					LinearLayout ll = new LinearLayout(context);
  					ll.addView(input);
  					LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(
  							LayoutParams.FILL_PARENT,
  							LayoutParams.FILL_PARENT);
  					inputParams.setMargins(20, 0, 20, 0);
  					input.setLayoutParams(inputParams);
  					
  					AlertDialog.Builder alertDialog =new AlertDialog.Builder(context)
  							.setTitle("Enter default delivery mailid")
  							.setView(ll)
  							.setPositiveButton("Ok",
  					                new DialogInterface.OnClickListener() {
  					                    public void onClick(DialogInterface dialog, int whichButton) 
  										{
  					                    		String enteredString = input.getText().toString().trim(); 
												if(!enteredString.equals("")){
													if(isValidEmail(enteredString)){
														SharedPreferences prefs = context.getSharedPreferences(
		  				  				  		  "Settings", Context.MODE_PRIVATE);
		  				  				  	prefs.edit().putString("shareemail", enteredString).commit();
		  				  				  	Toast.makeText(context, "you can change this emailid in your settings",Toast.LENGTH_LONG).show();	
		  				  				  	InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
		  					     Context.INPUT_METHOD_SERVICE);
		  					  		if(imm != null){		
		  					  			try{
		  					  				imm.hideSoftInputFromWindow(
		  					  						getActivity().getCurrentFocus().getWindowToken(),
		  					  				  		   InputMethodManager.HIDE_NOT_ALWAYS);
		  					  			}catch(Exception e1){
		  					  				e1.printStackTrace();
		  					  			}		
		  					  		}
		  				   		
		  					  				  	emailPdf(enteredString);
													}
												}else{
													Toast.makeText(context, "empty string not allowed", Toast.LENGTH_LONG).show();
												}
  					                    }
  					                }).setNegativeButton("Cancel", null);
  									alertDialog.show();			
  		
					}else{
					emailPdf(mailid);
					}
			}

			super.onPostExecute(result);
		}
	}

	/**
	 * A page file plus the timestamp parsed from its name; sorting a list of these orders pages
	 * from oldest to newest timestamp.
	 */
	class DocumentPage implements Comparable {

		public File file;
		public long timestamp;
		public boolean selected = false;

		public DocumentPage(File input) {
			this.file = input;

			// store the timestamp as well...
			String filename = this.file.getName();

			int end = filename.lastIndexOf('.');
			int start = filename.lastIndexOf('_');

			// Parsed as for Page_1500.jpg, giving 1500; a name without digits between its last '_'
			// and last '.' makes parseLong throw, and the exception leaves the constructor.
			this.timestamp = Long.parseLong(filename.substring(start + 1, end));
		}

		/**
		 * Compares explicitly instead of subtracting, so the sign is right for any two long
		 * timestamps; equal timestamps compare as 0.
		 */
		@Override
		public int compareTo(Object arg0) {
			long comparedTime = ((DocumentPage) arg0).timestamp;
			return (this.timestamp < comparedTime ? -1
					: (this.timestamp == comparedTime ? 0 : 1));
		}
	}

	/**
	 * Sends every edited page JPEG as attachments to one address, with the document name as
	 * subject and an empty body, preferring the same mail app as emailPdf.
	 */
	public void sendEmail(String emailid) {

		Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE);
		i.setType("text/plain");

		i.putExtra(Intent.EXTRA_EMAIL, new String[] { emailid });
		i.putExtra(Intent.EXTRA_SUBJECT, DocumentStore.instance.docName);
		i.putExtra(Intent.EXTRA_TEXT, "");

		List<ResolveInfo> list = getActivity().getPackageManager()
				.queryIntentActivities(i, 0);
		// prefer the Gmail app if it is installed
		ResolveInfo best = null;
		for (final ResolveInfo info : list)

		{
			if (info.activityInfo.packageName.endsWith(".gm")
					|| info.activityInfo.name.toLowerCase().contains("gmail"))
				best = info;
		}

		if (best != null) {
			i.setClassName(best.activityInfo.packageName,
					best.activityInfo.name);
		}
		// Each attachment goes through the file provider as a content URI, so the receiving app
		// can read the file.
		ArrayList<Uri> files = new ArrayList<Uri>();
        for(DocumentPage df : pageFiles) {
        	Uri uri = FileProvider.getUriForFile(getActivity(), "com.prilaria.cam.scanner.book.pdf.docscanner.fileprovider", df.file);
            files.add(uri);
        }

        i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
       
            startActivity(i);
        

	}

	/**
	 * Order matters: webView and pageList must be found before showPageList, which uses them, and
	 * showPageList must fill both lists before the pager adapter reads their sizes.
	 */
	public void initViews() {

		webView = (MyWebView) rootView.findViewById(R.id.WebView);
		pageList = (DragSortListView) rootView
				.findViewById(R.id.page_list_edit);

		showPageList();

		pager = (ViewPager) rootView.findViewById(R.id.pager);
		// The image loader must be set up before any pager item calls displayImage.
		initImageLoader(getActivity());
		pagerAdapter = new PreviewPagerAdapter(getActivity());
		pager.setAdapter(pagerAdapter);
		pager.setCurrentItem(0);
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			// Keeps currentIndex and the "n/total" title in step with swipes.
			@Override
			public void onPageSelected(int position) {
				currentIndex = position;
				ActionBar actionBar = ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar();
				actionBar.setTitle((position + 1) + "/" + pageFiles.size());
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				Log.e("", "onscrolled" + arg0);
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		// A drag from one row to another moves the page through a series of neighbour swaps on the
		// DocumentStore.
		pageList.setDropListener(new DragSortListView.DropListener() {
			@Override
			public void drop(final int from, final int to) {
				if (from != to) {
					new AsyncTask<Void, Void, Void>() {
						ProgressDialog progressDialog = null;

						@Override
						protected void onPreExecute() {

							// move the page step by step by swapping neighbouring page names
							if (from < to) {
								// The names are read from thumbnailFiles as it was before the
								// drag. For from 1 and to 3 the calls are swapPageNames(name at 1,
								// name at 2) and then swapPageNames(name at 2, name at 3).
								for (int i = from; (i + 1) <= to; ++i) {
									DocumentStore.instance.swapPageNames(
										thumbnailFiles.get(i).file.getName(),
										thumbnailFiles.get(i + 1).file.getName()
									);
								}
							} else if(from > to){
								// Moving up mirrors moving down: for from 3 and to 1 the calls
								// pair indexes 3 and 2, then 2 and 1.
								for (int i = from; (i-1) >= to; --i) {
									DocumentStore.instance.swapPageNames(
										thumbnailFiles.get(i).file.getName(),
										thumbnailFiles.get(i - 1).file.getName()
									);
								}
							}

							super.onPreExecute();
						}

						@Override
						protected Void doInBackground(Void... params) {
							// All the work runs on the UI thread, in onPreExecute and
							// onPostExecute; this step is empty.
							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							// Re-reads both folders so the lists match the renamed files.
							reloadEditedPages();
							pageListAdapter.notifyDataSetChanged();
							super.onPostExecute(result);
						}

					}.execute();
				}
			}
		});

		// The add button opens the camera for a new page.
		rootView.findViewById(R.id.fabBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// A new page does not reuse an earlier page's timestamp, unlike Replace, which
				// sets this to true.
				DocumentStore.instance.keepTimestamp = false;

				Intent intent = new Intent(getActivity(), AndroidCamera.class);
				startActivityForResult(intent, cameraRequestCode);
			}
		});

		// Looked up last; only listeners that fire later read it, so no earlier step needs it.
		detailsLayout = rootView.findViewById(R.id.details_layout);		

	}

	/**
	 * Sets up the shared ImageLoader that the pager uses for every page image.
	 */
	public void initImageLoader(Context context) {

		ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(
				context);
		config.threadPriority(3);
		config.denyCacheImageMultipleSizesInMemory();
		config.diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator());
		config.diskCacheSize(50 * 1024 * 1024);
		// LIFO loads the most recently requested image first, so the page being swiped to is not
		// stuck behind pages already passed.
		config.tasksProcessingOrder(com.nostra13.universalimageloader.core.assist.QueueProcessingType.LIFO);

		config.writeDebugLogs();
		ImageLoader.getInstance().init(config.build());
	}

	/**
	 * Shows one full page per pager position; the count comes from thumbnailFiles but the image
	 * comes from pageFiles, so both folders must hold the same number of pages.
	 */
	private class PreviewPagerAdapter extends PagerAdapter {

		private LayoutInflater inflater;
		private DisplayImageOptions imageOptions;

		PreviewPagerAdapter(Context c) {
			inflater = LayoutInflater.from(c);

			// Each view is cleared before loading, and images are not cached on disk and are kept
			// at full size in RGB_565 with EXIF orientation applied, fading in over 300 ms.
			imageOptions = new DisplayImageOptions.Builder()
					.resetViewBeforeLoading(true).cacheOnDisk(false).imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.NONE)
					.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
					.displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(300)).build();
		}

		@Override
		public int getCount() {
			return thumbnailFiles.size();
		}

		@Override
		public Object instantiateItem(ViewGroup view, final int position) {
			View imageLayout = inflater.inflate(
					R.layout.item_pager_image, view, false);
			assert imageLayout != null;
			final ImageView imageView = (ImageView) imageLayout
					.findViewById(R.id.docimg);
			final ProgressBar spinner = (ProgressBar) imageLayout
					.findViewById(R.id.spin);

			ImageLoader imageLoader = ImageLoader
					.getInstance();

			imageLoader.displayImage(
					Uri.decode(Uri.fromFile(
							pageFiles.get(position).file)
							.toString()),
					imageView,
					imageOptions,
					new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri,
								View view) {
							spinner.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							spinner.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingFailed(String imageUri,
								View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {

							// loading failed: decode the page directly instead
							Bitmap sampled = DocumentStore.instance
									.decodeSampledBitmap(pageFiles.get(position).file
											.getAbsolutePath());
							// When the loader fails, the page is decoded directly from the edited
							// file and shown instead.
							imageView.setImageBitmap(sampled);

							spinner.setVisibility(View.GONE);
						}
					});

			// Added at index 0 and returned, so isViewFromObject can match the view against this
			// same object.
			view.addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		/**
		 * Returning null means the pager keeps no state, and restoreState ignores anything passed
		 * to it.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}
	}

	/**
	 * Scales by the horizontal dpi over the 160 dpi baseline, so with xdpi 320 a value of 10 gives
	 * 20 pixels.
	 */
	public int dpToPx(int i) {

		float densityX = getResources().getDisplayMetrics().xdpi;
		// The result is rounded to the nearest whole pixel, as used in the web view's CSS.
		return Math.round(densityX / DisplayMetrics.DENSITY_DEFAULT * i);
	}

	/**
	 * Scrolls the list to its last row, where a newly captured page appears.
	 */
	public void scrollToLastPage() {

		pageList.clearFocus();

		// Posted so the selection runs after the list has taken in the new data; a count of 0
		// gives a selection of -1.
		pageList.post(new Runnable() {
			@Override
			public void run() {

				pageList.setSelection(pageListAdapter.getCount() - 1);
			}
		});

	}
	
	public boolean isValidEmail(String target) {
	    return Pattern.compile("^[a-zA-Z0-9_\\+-]+(\\.[a-zA-Z0-9_\\+-]+)*@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*\\.([a-zA-Z]{2,})$").matcher(target).matches();
	}


	/**
	 * Refreshes the lists and action bar on every resume, since the edit screens change files
	 * while this fragment is paused.
	 */
	@Override
	public void onResume() {

		Log.e("", "onresume of fragment called");
		// Runs before updateActionBar, whose page-mode title reads pageFiles.
		reloadEditedPages();
		updateActionBar();
		
		ActionBar actionBar = ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar();
		
		if(!actionBar.isShowing()){
			actionBar.show();
		}
	
		// handle back-button
		getView().setFocusableInTouchMode(true);
        // The root view must hold focus for its key listener to receive the back key.
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
            	boolean keyHandled=false;

                // Acts only on key release, so a single press is handled once.
                if( (event.getAction() == KeyEvent.ACTION_UP)
                	&& (keyCode == KeyEvent.KEYCODE_BACK)){
                
                	if(detailsLayout.getVisibility() == View.VISIBLE) {
						detailsLayout.setVisibility(View.INVISIBLE);
						rootView.findViewById(R.id.fabBtn).setVisibility(View.VISIBLE);
						getActivity().invalidateOptionsMenu();
						((DocInboxFragment2) getActivity().getSupportFragmentManager()
								.findFragmentById(R.id.content_frame1)).enableMenu();
						updateActionBar();

						keyHandled = true;
					}
                }

                // Returns true only when it left single-page mode; otherwise the back key goes on
                // to the activity.
                return keyHandled;
            }
        });
        

		super.onResume();
	}
}
