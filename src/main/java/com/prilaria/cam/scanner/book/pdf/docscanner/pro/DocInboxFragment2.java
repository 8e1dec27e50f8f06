/*
 * Shows the app's document folders as a list, newest first, and opens the chosen one in a preview
 * pane that shares the screen. Scanning the base folder fills one list that the adapter also
 * holds, and a search query narrows that list by folder name. It also lists every folder name in
 * DocumentStore so that new documents get names not yet taken. When the app receives several
 * shared images, it decodes, scales and saves them in the background as one new document, then
 * reloads the list and selects the newest entry. The import is posted four seconds late and
 * carried across recreation through a saved-state flag.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner.pro;

import fileinfo.FileInfo;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.SearchView;
import android.util.Log;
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
import java.io.InputStream;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Lists the document folders under DocumentStore.baseDir, newest first and optionally filtered
 * by a search query. It also imports images shared to the app as a new document.
 */
public class DocInboxFragment2 extends android.support.v4.app.Fragment{
	/**
	 * Request code for the camera screen; onActivityResult reloads the list only when this code
	 * comes back.
	 */
	final int CAMERA_REQUEST = 1;
	
	ViewGroup rootView = null;
	Context context = null;
	
	/**
	 * Only documents is used; it is the same list object the adapter displays, so it must be
	 * cleared and refilled rather than replaced.
	 */
	ArrayList<DocumentItem> documents = null, allDocuments = null, sourceDocuments = null;
	DocumentAdapter adapter = null;
	ListView listView = null;
	
	SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy hh:mm a");
	
	/**
	 * Null means no filter; otherwise rows whose folder name contains the trimmed query, ignoring
	 * case, are shown.
	 */
	String searchQuery = null;
	
	/**
	 * Read by onCreateOptionsMenu, so changing it takes effect only after the menu is invalidated.
	 */
	boolean showMenu = true;
	
	// The shared images' import, from when it is posted until it starts.
	Handler importHandler = new Handler();
	Runnable importRunnable = null;
	
	// Scale so that the shorter side becomes 1920 pixels
	private Bitmap scaleBitmap(Bitmap source){
		// Keeps the aspect ratio and also enlarges small images: 3000x4000 becomes 1920x2560,
		// 1000x500 becomes 3840x1920, and a square image takes the else branch and becomes
		// 1920x1920.
		int size = 1920;
		int width, height;
		
		if(source.getWidth() < source.getHeight()){
			width = size;
			height = (int) (((double)size / source.getWidth()) * source.getHeight());
		}
		else{
			height = size;
			width= (int) (((double)size / source.getHeight()) * source.getWidth());
		}
		
		return Bitmap.createScaledBitmap(source, width, height, true);
	}
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

		// rootView and context must be set before setupViews, which looks up views through them
		// and builds the adapter from the context.
		rootView = (ViewGroup) inflater.inflate(R.layout.doc_box_tab, null);
		
		// Get Context of fragment
		context = rootView.getContext();
		
		// Initialize all views of fragment
		setupViews();
		
		return rootView;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("", "on activity result of fragment docinbox called");
		// The result code is not checked, so a cancelled camera also reloads the list and reopens
		// the newest document.
		if(requestCode == CAMERA_REQUEST){
			selectFirstDocument();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		Intent intent = getActivity().getIntent();
		String action = intent.getAction();
	    String type = intent.getType();
	    
	    // Only multi-image shares are imported here. Other actions and types are left alone. A
	    // recreated list imports only what its predecessor had not started.
	    if ((savedInstanceState == null || savedInstanceState.getBoolean("importPending")) && Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
	        if (type.startsWith("image/")) {
	        	final ArrayList<Uri> parcelableArrayListExtra = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
	        	if (parcelableArrayListExtra != null) {
	        		// The four-second delay is the window in which onSaveInstanceState reports the
	        		// import as pending and onDestroy can still cancel it.
	        		importHandler.postDelayed(importRunnable = new Runnable() {
						
						@Override
						public void run() {
							// Started: a recreated list must not import these images again.
							importRunnable = null;
							new AsyncTask<Void, Void, Void>(){
								ProgressDialog progressDialog = null;
								int progress = 0; 
								// Runs on the background thread; the progress value it sets is
								// read on the UI thread through publishProgress and
								// onProgressUpdate.
								protected Void savePages(Void... params){
									Bitmap bitmap = null;
									Bitmap scaledBitmap = null;

									// find Name of Document
									int count = 00;
									String docName = "New Document 00";
									// Picks a two-digit name that no existing folder uses, checked
									// against the names loadDocuments last gathered.
									while(DocumentStore.instance.pagePaths.contains(docName)){
										docName = "New Document " + String.format("%02d", count++);
									}
									DocumentStore.instance.docName = docName;
									DocumentStore.instance.keepTimestamp = false;

									for(int i=0; i<parcelableArrayListExtra.size(); ++i){
										// Counts images attempted, so one that fails to decode
										// still advances the shown count.
										progress = i + 1;
										publishProgress(new Void[0]);
										bitmap = null;
										// Get Raw Bitmap
										try{
											InputStream is = getActivity().getContentResolver().openInputStream(parcelableArrayListExtra.get(i));
							    			try{
							    				bitmap = BitmapFactory.decodeStream(is);
											}
											// OutOfMemoryError if images are of high resolution
											// Reducing it to half size
											catch(OutOfMemoryError e){
												try{
													// The first decode has consumed part of the stream, so the retry reads it anew.
													is.close();
													is = getActivity().getContentResolver().openInputStream(parcelableArrayListExtra.get(i));
													BitmapFactory.Options options = new BitmapFactory.Options();
													// A sample size of 2 decodes at half width and half
													// height, a quarter of the pixels.
													options.inSampleSize = 2;
													bitmap = BitmapFactory.decodeStream(is, null, options);
												}
												catch(Exception | OutOfMemoryError e2){
													e2.printStackTrace();
													bitmap = null;
												}
											}
							    			// Closes whichever stream is current, either the first
							    			// one or the one reopened for the retry.
							    			is.close();
										} 
										catch (Exception e) {
											e.printStackTrace();
										}

										// An image that could not be read or decoded adds no page.
										if(bitmap == null)
											continue;

										// Scale bitmap according to size
										scaledBitmap = scaleBitmap(bitmap);
										
										// Update image in image store
										DocumentStore.getInstance(getActivity()).setCurrentBitmap(scaledBitmap);
										
										// Save to folder
										DocumentStore.instance.saveToFolder("Original");
										DocumentStore.instance.saveToFolder("Edited");
									}
									return null;
								}
								
								// Runs on the UI thread after all pages are saved, so the
								// rescanned list already includes the new folder.
								protected void finishSaving(Void string){
									selectFirstDocument();
									adapter.notifyDataSetChanged();
									try {
										if (progressDialog != null) {

											progressDialog.dismiss();
										}
									} catch (Exception ex) {
										ex.printStackTrace();
									}
									super.onPostExecute(string);
								}
								
								protected void updateProgress(Void... values) {
									// Shows, for example, "(2/5)" while the second of five images
									// is handled.
									progressDialog.setMessage("Please Wait....("+progress+"/"+parcelableArrayListExtra.size()+")");
									super.onProgressUpdate(values);
								}
								
								@Override
								protected void onPreExecute() {
									// Dismissed in finishSaving; it cannot be cancelled, which
									// keeps the user waiting until every image is handled.
									progressDialog = new ProgressDialog(context);
									progressDialog.setTitle("Saving");
									progressDialog.setMessage("Please Wait....");
									progressDialog.setCanceledOnTouchOutside(false);
									progressDialog.setCancelable(false);
									progressDialog.show();
									super.onPreExecute();
								}
								@Override
								protected Void doInBackground(Void... params) {
									return savePages(params);
								}
								@Override
								protected void onPostExecute(Void result) {
									finishSaving(result);
								}
								@Override
								protected void onProgressUpdate(Void... values) {
									updateProgress(values);
								}
							}.execute();
						}
					}, 4000);
	        	}
	        }
	    }
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Still non-null means the delayed import was posted but had not begun.
		outState.putBoolean("importPending", importRunnable != null);
	}
	
	@Override
	public void onDestroy() {
		// An import not started yet is dropped here; the recreated list posts it again.
		importHandler.removeCallbacks(importRunnable);
		super.onDestroy();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater mInflater) {
		// The search menu is offered only while the list has entries; loadDocuments invalidates
		// the menu whenever it scans, so it appears and disappears with the documents.
		if(showMenu && documents != null && documents.size() > 0){
			getActivity().getMenuInflater().inflate(R.menu.menu_main_tab, menu);
	        
	    	SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
	    	SearchView searchView = (SearchView)menu.findItem(R.id.action_search_sub).getActionView();
	    	
	    	if (null != searchView) {
	    		searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
		        searchView.setIconifiedByDefault(true);
	       }

	    	SearchView.OnQueryTextListener queryTextListener =  new SearchView.OnQueryTextListener(){
	       	 
	       	    @Override
	       	    public boolean onQueryTextSubmit(String searchText) {
	       	    	
	       	        Log.e("", "SEARCH:"+searchText);
	       	        // Submitting runs the filter, and the add button is hidden while results are
	       	        // shown.
	       	        searchQuery = searchText;
	       	        selectFirstDocument();
	       	        // selectFirstDocument skips the notify while a search is active.
	       	        adapter.notifyDataSetChanged();
	       	        rootView.findViewById(R.id.fabBtn).setVisibility(View.GONE);
	       	        return true;
	       	    }
	       	 
	       	    @Override
	       	    public boolean onQueryTextChange(String newText) {
	       	        
	       	        return false;
	       	    }
	       	 
	       	};
	       	
	       	SearchView.OnCloseListener onCloseListener = new SearchView.OnCloseListener() {
				
				@Override
				public boolean onClose() {
					// Clearing the query makes loadDocuments list every folder again, and that
					// reload performs its own notify and selection.
					searchQuery = null;
	       	        selectFirstDocument();
	       	     rootView.findViewById(R.id.fabBtn).setVisibility(View.VISIBLE);
					return false;
				}
			};
			
			searchView.setOnQueryTextListener(queryTextListener);
			searchView.setOnCloseListener(onCloseListener);
	     }
	    		
			
		super.onCreateOptionsMenu(menu, mInflater);
	}
	
	/**
	 * Reloads without a search filter in effect and can open the first row in the preview pane.
	 */
	public void refreshList(boolean clickFirst){
		if(loadDocuments()){
			adapter.notifyDataSetChanged();
			if(clickFirst)
				listView.performItemClick(listView.getAdapter().getView(0, null, null), 0, listView.getItemIdAtPosition(3));
			
		}
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		
		if (item.getItemId() == android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
		
       // Items are matched by their title text, so a renamed menu title no longer triggers its
       // action.
       if(item.getTitle().toString().equals("Remove Ad")){
		    MainActivity.adRemover.removeAd();
        }
		if(item.getTitle().toString().equals("Buy pro")){
				 Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
					        + "com.prilaria.cam.scanner.book.pdf.docscanner.pro"));
	            intent2.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
	                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
	            startActivity(intent2);

        }
        if(item.getTitle().toString().equals("Rate us")){
				 Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
					        + "com.prilaria.cam.scanner.book.pdf.docscanner"));
	            intent2.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
	                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
	            startActivity(intent2);

        }
       if(item.getTitle().toString().equals("Settings")){
			startActivity(new Intent(context,SettingsActivity.class)); 
		    

       }
		
        return super.onOptionsItemSelected(item);
    }
	
	/**
	 * The order matters: the adapter gets the shared list before selectFirstDocument fills it and
	 * clicks row 0.
	 */
	public void setupViews(){
		// Get list reference
		searchQuery = null;
		listView = (ListView) rootView.findViewById(R.id.listView1);
		
		// Assign adapter
		adapter = new DocumentAdapter(context);
		
		// Initialize all documents
		documents = new ArrayList<DocumentItem>();
		
		adapter.setItems(documents);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// The preview fragment reads the chosen document from DocumentStore.docName, so it
				// is set before the fragment is created.
				DocumentStore.getInstance(context).docName = adapter.items.get(position).name;
				// commitAllowingStateLoss lets the swap happen even when it runs after the
				// activity saved its state.
				getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame2, new PreviewFragment()).commitAllowingStateLoss();
			}
		});
		selectFirstDocument();
		
		rootView.findViewById(R.id.fabBtn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Same free-name search as the import, so the camera writes into a new folder.
				int count = 00;
				String docName = "New Document 00";
				while(DocumentStore.instance.pagePaths.contains(docName)){
					docName = "New Document " + String.format("%02d", count++);
				}
				DocumentStore.instance.docName = docName;
				DocumentStore.instance.keepTimestamp = false;
				Intent i = new Intent(getActivity(), AndroidCamera.class);
				// Started for a result so that onActivityResult can show the new document when the
				// camera closes.
				startActivityForResult(i, CAMERA_REQUEST);
			}
		});
	}
	
	/**
	 * Does nothing when loadDocuments returns false, that is, when the list is empty or a search
	 * is active.
	 */
	public void selectFirstDocument(){
		if(loadDocuments()){
			adapter.notifyDataSetChanged();
			// Builds a throwaway row for position 0 only to pass a view to the click listener,
			// which opens the newest document in the preview pane.
			listView.performItemClick(listView.getAdapter().getView(0, null, null), 0, listView.getItemIdAtPosition(0));
			listView.setItemChecked(0, true);
		}
		
		
	}
	
	/**
	 * Returns true only when no search is active and at least one folder exists; that result
	 * decides whether callers notify the adapter and click row 0.
	 */
	public boolean loadDocuments(){
		boolean returnVal = false;
		
		// Filled with every folder name, even those a search hides, so new-document names are
		// checked against all of them.
		DocumentStore.instance.pagePaths = new ArrayList<String>();
		
		documents.clear();
		
		File documentsDir = new File(DocumentStore.baseDir + "/");
		File[] doclist = documentsDir.listFiles();
		DocumentStore.getInstance(context);
		String name = null;
		// listFiles returns null when the folder is missing or cannot be read; the list then stays
		// empty.
		if(doclist != null)
			for(int i=0; i<doclist.length; ++i){
				if(doclist[i].isDirectory()){
					DocumentItem item = new DocumentItem(doclist[i]);
					name = doclist[i].getName();
					item.name = name;
					
					DocumentStore.instance.pagePaths.add(item.name);
					if(searchQuery == null){
						documents.add(item);
					
					}
					else{
						// For the query " Rec " a folder named "Receipts 01" matches, because the
						// query is trimmed and both sides are lowercased.
						if(name.toLowerCase().contains(searchQuery.trim().toLowerCase())){
							documents.add(item);
							
						}
						
					}
				}
			}
		// compareTo orders by ascending modification time, and the reverse order puts the newest
		// folder at row 0.
		Collections.sort(documents, Collections.reverseOrder());
		// Document List not populated via search 
		if(searchQuery == null){
			// With no documents the list and the preview frame are hidden and the empty-state view
			// is shown; during a search the visibility of these views is left as it was.
			if(documents.size() == 0){
				listView.setVisibility(View.GONE);
				rootView.findViewById(R.id.no_items).setVisibility(View.VISIBLE);
				getActivity().findViewById(R.id.content_frame2).setVisibility(View.GONE);
				getActivity().invalidateOptionsMenu();
			}
			else{
				listView.setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.no_items).setVisibility(View.GONE);
				getActivity().findViewById(R.id.content_frame2).setVisibility(View.VISIBLE);
				returnVal = true;
				getActivity().invalidateOptionsMenu();
			}
		}
		return returnVal;
	}
	
	/**
	 * Runs on every resume so the bar shows the plain title even after other screens changed it.
	 */
	public void setupActionBar(){
		// Setting up action bar
		android.support.v7.app.AppCompatActivity activity = (android.support.v7.app.AppCompatActivity) getActivity();
		
		android.support.v7.app.ActionBar actionBar = activity.getSupportActionBar();
    	actionBar.setDisplayShowTitleEnabled(true);

    	actionBar.setDisplayUseLogoEnabled(false);

    	actionBar.setDisplayShowCustomEnabled(true);
    	actionBar.setDisplayHomeAsUpEnabled(false);
    	actionBar.setCustomView((View) null);

    	actionBar.setTitle("Documents");
	}
	
	/**
	 * Used to hide this fragment's menu items; invalidateOptionsMenu makes onCreateOptionsMenu run
	 * again with the new flag.
	 */
	public void disableMenu(){
		showMenu = false;
		getActivity().invalidateOptionsMenu();
		
	}
	
	public void enableMenu(){
		 showMenu = true;
			getActivity().invalidateOptionsMenu();
	}
	
	@Override
	public void onResume() {
		setupActionBar();
		
		android.support.v7.app.AppCompatActivity activity = (android.support.v7.app.AppCompatActivity) getActivity();
		android.support.v7.app.ActionBar actionBar = activity.getSupportActionBar();
		
		// Shows the action bar again if another screen hid it.
		if(!actionBar.isShowing())
			actionBar.show();
		
		
		super.onResume();
	}
	
	/**
	 * Displays the fragment's shared document list; it keeps a reference to the list rather than a
	 * copy, so the fragment's refills show up after notifyDataSetChanged.
	 */
	class DocumentAdapter extends BaseAdapter{
		
		LayoutInflater inflater = null;
		Context context = null;
		ArrayList<DocumentItem> items = null;
		
		DocumentAdapter(Context context){
			inflater = LayoutInflater.from(context);
			this.context = context;
		}
		
		/**
		 * Stores the reference the fragment passes in, which is the same object loadDocuments
		 * refills.
		 */
		public void setItems(ArrayList<DocumentItem> items){
			this.items = items;
		}
		@Override
		public int getCount() {
			return items.size();
		}

		/**
		 * Rows are not looked up through getItem or getItemId; the click listener reads items
		 * directly by position.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(final int position, View view, ViewGroup viewGroup) {
			
			final ViewHolder holder;
			if(view == null){
				view = inflater.inflate(R.layout.inboxrow, null);
				holder = new ViewHolder();
				holder.title = (TextView) view.findViewById(R.id.docname);
				holder.date = (TextView) view.findViewById(R.id.date);
				holder.pageCount = (TextView) view.findViewById(R.id.no_of_pages);
				holder.thumbnail = (ImageView) view.findViewById(R.id.docimg);
				view.setTag(holder);
			}
			
			else{
				holder = (ViewHolder) view.getTag();
				
			}
			
			holder.title.setText(items.get(position).name);
			// The modification time in milliseconds is shown in the form "05 Mar 2021 04:30 PM".
			holder.date.setText(dateFormat.format(new Date(items.get(position).lastModified)));
			
			// The page count is the number of files in the document's Thumbnail folder.
			File thumbnailDir=new File(items.get(position).file.getAbsolutePath()+"/Thumbnail/");
			File[] thumbnails=thumbnailDir.listFiles();	
			// A recycled row must not keep the previous document's count and thumbnail.
			holder.pageCount.setText("");
			holder.thumbnail.setImageBitmap(null);
			try{
				// One file gives "1 Page", and any other count, zero included, gives "N Pages";
				// when the folder is missing the null array throws, the exception is caught and
				// the count stays empty.
				if(thumbnails.length == 1){
					holder.pageCount.setText(String.format("%d Page", thumbnails.length));
				}
				else{
					
					holder.pageCount.setText(String.format("%d Pages", thumbnails.length));
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}

			// Show the thumbnail whose name carries the smaller number
			try{
				File im1;
				String name1;
				String stamp1;
				int start1;
				int end1;
				Long l1, l2;
				File im2;
				String name2;
				String stamp2;
				int start2;
				int end2;
				// Thumbnail names are expected to end in "_<number>.<ext>"; for "p_42.jpg" the
				// number is 42. Only the first and last listFiles entries are compared, and on a
				// tie the last one is shown. A parse failure or an empty folder is caught and
				// leaves no thumbnail.
				im1=thumbnails[0];
				name1=im1.getName();
				end1=name1.lastIndexOf('.');
				 start1=name1.lastIndexOf('_');
				stamp1=name1.substring(start1+1,end1);
				l1=Long.parseLong(stamp1);
				
				
				im2=thumbnails[thumbnails.length-1];
				name2=im2.getName();
				end2=name2.lastIndexOf('.');
				start2=name2.lastIndexOf('_');
				stamp2=name2.substring(start2+1,end2);
				l2=Long.parseLong(stamp2);
				if(l1>=l2){
					Bitmap thumbnail=BitmapFactory.decodeFile(im2.getAbsolutePath());	
					holder.thumbnail.setImageBitmap(thumbnail);
					
				}
				else{	
					Bitmap thumbnail=BitmapFactory.decodeFile(im1.getAbsolutePath());	
					holder.thumbnail.setImageBitmap(thumbnail);
					
				}

			}catch(Exception e){
				e.printStackTrace();
			}
			
			return view;
		}
		
		
		
	}
	
	

	class ViewHolder{
		ImageView thumbnail;
		TextView title, date, pageCount;
	}
	
	/**
	 * Holds one document folder and its modification time; the name is filled in by loadDocuments
	 * after construction.
	 */
	class DocumentItem implements Comparable{
		public long lastModified;
		public File file;
		String name;
		
		public DocumentItem(File file){
			this.file = file;
			this.lastModified = FileInfo.lastModified(file);
		}
		@Override
		public int compareTo(Object another) {
			long aModTime = ((DocumentItem) another).lastModified;
			// Explicit comparisons are used instead of subtracting the longs, so the sign of the
			// result cannot be wrong from overflow.
			return (this.lastModified < aModTime) ? -1 : ((this.lastModified==aModTime) ? 0 : 1);
		}
		
	}

}
