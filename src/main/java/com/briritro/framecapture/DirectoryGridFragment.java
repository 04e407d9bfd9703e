/*
 * Hosts the folder grid: builds a DirectoryAdapter over the capture folder, lays the GridView out
 * as a multi-column grid or a single-column list depending on screen width, and places a banner ad
 * beneath it. onCreateView wires swipe-to-refresh, the background image and the banner; onResume
 * recreates the adapter, applies updateViewMode and restores the scroll position that onPause
 * saved in the MainActivity preferences. Taps open a folder in the gallery through the adapter's
 * browse, and the context menu opens, deletes or shares a folder. Reloads go through the adapter's
 * clear after a fixed delay so the spinner stays visible.
 */
package com.briritro.framecapture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.briritro.framecapture.interfaces.ISortable;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;

/*
 * Grid fragment that shows the folders contained in the chosen capture
 * directory, with refresh, navigation to the gallery and context menus.
 */

public class DirectoryGridFragment extends GridFragment implements ISortable {

    /**
     * Wraps the grid; its bottom margin is set to the banner height when an ad loads and reset to
     * zero on an orientation change.
     */
    private SwipeRefreshLayout mSwipeRefreshLayout;
    
	private static final int GRID_STRETCH_MODE = GridView.STRETCH_COLUMN_WIDTH;	

	/**
	 * Column width in dp for grid mode, also used by hasSpaceForGrid for the two-column test.
	 */
	private static final int GRID_ELEMENT_WIDTH = 156;

	/**
	 * Spacing in dp; the grid values are converted to pixels, while the list horizontal spacing of
	 * 0 is passed as is.
	 */
	private static final int GRID_V_SPACING_DP = 20;
	private static final int GRID_H_SPACING_DP = 20;	
	private static final int LIST_V_SPACING_DP = 5;
	private static final int LIST_H_SPACING_DP = 0;	
	private static final int LIST_STRETCH_MODE = GridView.STRETCH_COLUMN_WIDTH;

	private DirectoryAdapter	mDirectoryAdapter;
	protected LinearLayout mLayoutFlipperLoading;
	protected TextView mTextViewNomedia;

	protected Media mItemToUpdate;

    /**
     * Two-party barrier: await blocks until one other thread also calls await; resetting it makes
     * a thread still waiting fail with BrokenBarrierException.
     */
    protected final CyclicBarrier mBarrier = new CyclicBarrier(2);
    
    private LinearLayout layout;

	/**
	 * adView is rebuilt by createAdView on view creation and on each orientation change;
	 * bannerHeightPixels keeps the chosen banner height in pixels for the margin set in
	 * onAdLoaded.
	 */
	private AdView adView;
	private int bannerHeight;
	private int bannerHeightPixels;

	private GridView gridView;	    
    
	public static final String TAG = "FC/DirectoryGridFragmen";
	
	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public DirectoryGridFragment() {				
		// An adapter exists from construction on; onCreate and onResume replace it with new ones,
		// each of which lists the capture folder again.
		mDirectoryAdapter = new DirectoryAdapter();
		setListAdapter(mDirectoryAdapter);
	}

	public void onCreate(Bundle b) {			
		super.onCreate(b);						
	    mDirectoryAdapter = new DirectoryAdapter();
		setListAdapter(mDirectoryAdapter);

	}

    /**
     * Set up the GridView widget.
     *
     * @param inflater			The LayoutInflater object that can be used to inflate
     * 							any views in the fragment,
     * @param container			If non-null, this is the parent view that the fragment's
     * 							UI should be attached to.  The fragment should not add the view itself,
     * 							but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     * 							from a previous saved state as given here.
     */

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		
		final View v = inflater.inflate(R.layout.directory_view, container, false);
		
		mSwipeRefreshLayout = v
			    .findViewById(R.id.directory_grid_swipe_refresh_layout);
			mSwipeRefreshLayout.setColorSchemeResources(R.color.blue,
			    R.color.green, R.color.orange, R.color.red_notif);
			
			// Set up a refreshing listener.
			mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			  @Override
			  public void onRefresh() {
			    
			    // Delay the reload by 500ms so the refresh animation is visible.
			    
			    new Handler().postDelayed(new Runnable() {
			      @Override
			      public void run() {			    	  
			    	// clear rebuilds the current level from disk and calls notifyDataSetChanged,
			    	// so the grid is updated before the spinner is hidden.
			    	mDirectoryAdapter.clear();
			        
			        // After the refresh has been completed, turn off the 
			    	// refreshing animation.
			        mSwipeRefreshLayout.setRefreshing(false);
			      }
			    }, NUM_SIMULATED_LOADING_DELAY_MSEC);
			  }
			});		
		
        mLayoutFlipperLoading = v.findViewById(R.id.layout_flipper_loading);
        mTextViewNomedia = v.findViewById(R.id.textview_nomedia);
        
        gridView = v.findViewById(android.R.id.list);
        
        final FrameLayout fl = v.findViewById(R.id.f_layout_capture_list);
        
        SharedPreferences sP = PreferenceManager.getDefaultSharedPreferences(FCApplication.getAppContext());
        
        String imageLocation = sP.getString("pf_background", "default");
        	
        // A background image is applied only when pf_background holds something other than
        // "default" or an empty string, compared ignoring case.
        if ((!imageLocation.equalsIgnoreCase("default")) && (!imageLocation.equalsIgnoreCase(""))){
    		Util.setFrameLayoutBackGround(fl, imageLocation);		
    	}

        // createAdView adds the banner to this layout, so it must be looked up before that call.
        this.layout = v.findViewById(R.id.l_layout_dirlist);
        
		createAdView();
        
        return v;
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Long-pressing a grid item opens the directory_view menu inflated in onCreateContextMenu.
		registerForContextMenu(getGridView());
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
        // A new adapter on every resume makes the grid reflect the current folder contents and
        // pf_destiny; updateViewMode then sets its list mode before the saved scroll position is
        // applied.
        mDirectoryAdapter = new DirectoryAdapter();
		setListAdapter(mDirectoryAdapter);
		mDirectoryAdapter.notifyDataSetChanged();
    	updateViewMode();
    	SharedPreferences settings = getActivity().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    	// Position saved by onPause, or 0 when none was saved or onDestroy cleared it.
    	int savedScroll = settings.getInt("directorygridscroll", 0);
    	gridView.setSelection(savedScroll);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (adView != null) {
			adView.pause();
		}
		SharedPreferences settings = getActivity().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Saves the first visible item index; commit writes synchronously, so the value is stored
		// before the next onResume reads it.
		editor.putInt("directorygridscroll", gridView.getFirstVisiblePosition());
		editor.commit();
	}	
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (adView != null) {
			adView.destroy();
		}
	    // Releases any thread still blocked in await with BrokenBarrierException.
	    mBarrier.reset();
	    mDirectoryAdapter.clear();
		SharedPreferences settings = getActivity().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Zeroing the saved position makes a newly created fragment start at the top, while pause
		// and resume within one instance keep the place.
		editor.putInt("directorygridscroll", 0);
		editor.commit();
	}

	/**
	 * Check if the screen is big enough to display two columns.
	 */
	private boolean hasSpaceForGrid(final View v) {
		// With no activity the check answers true; updateViewMode itself returns early in that
		// case.
		final Activity a = getActivity();
		if (a == null) {
			// The parent activity is being destroyed, there just make sure
			// we don't crash
			return true;
		} else {
			final GridView gridView = v
					.findViewById(android.R.id.list);

			// Get grid view dimensions
			final DisplayMetrics metrics = new DisplayMetrics();
			a.getWindowManager().getDefaultDisplay().getMetrics(metrics);

			// E.g. if 156 dp converts to 312 px and 20 dp to 40 px with no grid padding, two
			// columns need 664 px, so a 720-px-wide screen gets the grid and a 600-px one the
			// list.
			final int photoSize = Util.convertDpToPx(GRID_ELEMENT_WIDTH);
			final int photoSpacing = Util.convertDpToPx(GRID_H_SPACING_DP);
			final int twoPhotoSize = (2 * photoSize) + photoSpacing
					+ gridView.getPaddingLeft() + gridView.getPaddingRight();

			final int screenWidth = metrics.widthPixels;

			return (twoPhotoSize < screenWidth);
		}
	}

/*
 * Sets the padding of the GridView from the screen width and density, and
 * switches between grid and list layout depending on whether two columns fit.
 */	
	
	private void updateViewMode() {
		if (getView() == null || getActivity() == null) {
			Log.w(TAG, "Unable to setup the view");
			return;
		}

		// Retrieve the screen size
		final GridView gridView = getView().findViewById(
				android.R.id.list);

		// Get grid view dimensions
		final DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);
		
		/* 
		 * One percent of the screen width.
		 */
		double gridWidthPercentage = (metrics.widthPixels / 100);
		
	   
		/* 
		 * Scaled by the display density factor cubed.
		 */		
		gridWidthPercentage *= Math.pow(metrics.density, 3);
		
		/* 
		 * Halved so it applies to both sides (right and left),
		 * and kept in the range 0-100.
		 */
		int gridWidthPercentageInt = (int) gridWidthPercentage / 2;
		
		// Worked example: 720 px at density 2 gives 7 * 8 = 56, halved to 28 px per side; 1080 px
		// at density 3 gives 10 * 27 = 270, halved to 135, clamped to 100.
		gridWidthPercentageInt = Math.max(0, Math.min(100, gridWidthPercentageInt));		
	
		gridView.setPadding(gridWidthPercentageInt, gridView.getPaddingTop(),
				gridWidthPercentageInt, gridView.getPaddingBottom());
				
		// The padding is set before this test and hasSpaceForGrid reads the grid's padding, so the
		// new padding counts toward the two-column check.
		if (hasSpaceForGrid(getView())) {
			Log.d(TAG, "Switching to grid mode");

			final int photoSize = GRID_ELEMENT_WIDTH;

			final int numColumns 			= GridView.AUTO_FIT;
			final int stretchMode 			= GRID_STRETCH_MODE;
			final int horizontalSpacing 	= GRID_H_SPACING_DP;
			final int verticalSpacing 		= GRID_V_SPACING_DP;
			final int columnWidth 			= photoSize;

			gridView.setNumColumns(numColumns);
			gridView.setStretchMode(stretchMode);
			gridView.setHorizontalSpacing(Util.convertDpToPx(horizontalSpacing));
			gridView.setVerticalSpacing(Util.convertDpToPx(verticalSpacing));
			// AUTO_FIT with a fixed column width lets the GridView fit as many columns as the
			// width allows, and STRETCH_COLUMN_WIDTH spreads the leftover space into the columns.
			gridView.setColumnWidth(Util.convertDpToPx(columnWidth));
			
			// From the next bind the adapter inflates grid items; views inflated in list mode are
			// not reused.
			mDirectoryAdapter.setListMode(false);	

			
		} else {
			// We're here because there is not enough room to display two
			// columns
			Log.d(TAG, "Switching to list mode");

			final int numColumns 			= 1;
			final int stretchMode 			= LIST_STRETCH_MODE;
			final int horizontalSpacing 	= LIST_H_SPACING_DP;
			final int verticalSpacing		= LIST_V_SPACING_DP;

			gridView.setNumColumns(numColumns);
			gridView.setStretchMode(stretchMode);
			gridView.setHorizontalSpacing(horizontalSpacing);
			gridView.setVerticalSpacing(Util.convertDpToPx(verticalSpacing));

			mDirectoryAdapter.setListMode(true);
		}
	}	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Only landscape and portrait trigger the rebuild, which relies on layout and adView set
		// up in onCreateView.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {			
			updateViewMode();
			// The old banner is removed and destroyed and the grid margin reset to zero, until the
			// new banner loads and onAdLoaded sets the margin again.
			layout.removeView(adView);
			adView.destroy();

			final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
		            FrameLayout.LayoutParams.MATCH_PARENT,
		            FrameLayout.LayoutParams.MATCH_PARENT);
			params.setMargins(0, 0, 0, 0);
			mSwipeRefreshLayout.setLayoutParams(params);
			
			createAdView();
		}
	}

	@Override
	public void onGridItemClick(final GridView g, final View v,
			final int position, final long id) {
		// browse ignores file nodes and opens folders in GalleryActivity.
		mDirectoryAdapter.browse(position);
		
		super.onGridItemClick(g, v, position, id);
	}

	private boolean handleContextItemSelected(final MenuItem item,
			final int position) {
		
	    SharedPreferences sP = PreferenceManager.getDefaultSharedPreferences(FCApplication.getAppContext());
	    
	    String capturePath = sP.getString("pf_destiny", 
	    		Environment.getExternalStorageDirectory().getPath().toString() 
	    			+ "/FrameCapture");
	         
		// Builds the same capturePath + "/" + name path the adapter uses, reading pf_destiny again
		// with the same default.
		final String dir = 
				Util.stripTrailingSlash(capturePath + "/" + mDirectoryAdapter.getCurrentNode().children.get(position).name);				
			
		if (dir == null) {
			// No selected dir
			return true;
		}
		switch (item.getItemId()) {
		
		/*
		 * See this button behaviour in the xml, directory_view menu
		 */
			
		case R.id.directory_view_open:
			mDirectoryAdapter.browse(position);			
			return true;
		case R.id.directory_view_delete:
			// Deletion is confirmed in a dialog whose callback runs refresh, so the removed folder
			// drops out of the grid.
			CommonDialogs.deleteMedia(getActivity(), dir, new FCRunnable() {

				public void run(Object o) {
					refresh();
				}
			}).show();			
			return true;			
		case R.id.directory_view_share:							
            shareFolder(Util.stripTrailingSlash(capturePath + "/" + mDirectoryAdapter.getCurrentNode().children.get(position).name));
			return true;			
		}
		// Unknown item ids return false so onContextItemSelected hands them to super.
		return false;
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v,
			final ContextMenu.ContextMenuInfo menuInfo) {
		getActivity().getMenuInflater().inflate(R.menu.directory_view, menu);
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// AdapterContextMenuInfo carries the grid position of the long-pressed item; without it
		// the event goes straight to super.
		final AdapterView.AdapterContextMenuInfo menuInfo = 
			(AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		if (menuInfo != null) {
			if (handleContextItemSelected(item, menuInfo.position)) {
				return true;
			}
		}
		return super.onContextItemSelected(item);
	}

	
    protected static final int NUM_SIMULATED_LOADING_DELAY_MSEC = 500;	
		
	public void sortBy(final int sortType) {
		// Sorting is not offered for folders; the request only shows the notavailable message.
		Util.toaster(getActivity(), R.string.notavailable);
	}		
		
	/**
	 * Reloads the directory list, showing the refresh animation meanwhile.
	 */
	public void refresh() {
		// Does nothing before onCreateView has set the swipe layout. The spinner is started
		// through post on the view's queue, then after NUM_SIMULATED_LOADING_DELAY_MSEC the
		// adapter rescans and the spinner stops.
		if (mSwipeRefreshLayout != null) {
			mSwipeRefreshLayout.post(new Runnable() {
		      @Override
		      public void run() {  	  
		        mSwipeRefreshLayout.setRefreshing(true);
		      }
		    });
		    
		    new Handler().postDelayed(new Runnable() {
		      @Override
		      public void run() {
		    	mDirectoryAdapter.clear();
		        // After the refresh has been completed, turn off the 
		    	// refreshing animation.
		        mSwipeRefreshLayout.setRefreshing(false);
		      }
		    }, NUM_SIMULATED_LOADING_DELAY_MSEC);		
		}

	}
	
	/**
	 * Get the directory adapter.
	 * 
	 * @return The adapter backing this grid.
	 */
	public DirectoryAdapter getDirectoryAdapter() {
		return mDirectoryAdapter;
	}
	
	/**
	 * Blocks the caller until a second party also awaits, or throws if the barrier is reset
	 * meanwhile.
	 */
	public void await() throws InterruptedException, BrokenBarrierException {
		mBarrier.await();
	}
	
	public void resetBarrier() {
		mBarrier.reset();
	}
		
	
    /*****************************/
    /* SHARE FOLDER              */
    /*****************************/   
	public void shareFolder(String p) {

        // Every entry of the folder, files and subfolders alike, becomes a content URI from the
        // FileProvider authority, so receiving apps can read it without access to the file path.
        ArrayList<Uri> imageUris = new ArrayList<Uri>();
        File d = new File(p);
        
        if (d.exists()){
        	File[] f = d.listFiles();
        	for(int i = 0; i < f.length; i++){

        	    Uri uri = 
        	            FileProvider.getUriForFile(
        	                                        FCApplication.getAppContext(), 
        	                                             "com.briritro.framecapture.provider", 
        	                                             f[i]);
        		imageUris.add(uri);
        		
        	}	        	    	
        }

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        // One MIME type, the one for jpg, is set for the whole set whatever each file's real type;
        // a missing folder sends an empty list.
        String type = mime.getMimeTypeFromExtension("jpg");
        
        shareIntent.setType(type);
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
        startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.share_with)));
	}	
	
	
	/**
	 * Banner size follows Util.getBannerHeightdp: 90 gives LEADERBOARD, 60 FULL_BANNER and any
	 * other value SMART_BANNER, with the matching pixel height stored for onAdLoaded.
	 */
	private void createAdView() {		
		//*************************** BANNER *********************************/			        
		
		this.bannerHeight = Util.getBannerHeightdp();		
		
        this.adView = new AdView(this.getActivity());
		
		adView.setAdUnitId(getResources().getString(R.string.my_ad_unit_id));
		
        if (this.bannerHeight == 90){        	
        	this.adView.setAdSize(AdSize.LEADERBOARD);
        	this.bannerHeightPixels = AdSize.LEADERBOARD.getHeightInPixels(getActivity());
        }else if (this.bannerHeight == 60){
        	this.adView.setAdSize(AdSize.FULL_BANNER);
  	   	  	this.bannerHeightPixels = AdSize.FULL_BANNER.getHeightInPixels(getActivity());
   }else{
  		this.adView.setAdSize(AdSize.SMART_BANNER);
  		this.bannerHeightPixels = AdSize.SMART_BANNER.getHeightInPixels(getActivity());
  	}	
        
        
        adView.setAdListener(new AdListener() {
        	@Override
        	public void onAdOpened() {
        		Log.i("MAINACTIVITY", "onAdOpened");
        	}
        	@Override
        	public void onAdLoaded() {        		        		
        		final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
        			
        		// A bottom margin equal to the banner height keeps the last grid rows above the
        		// banner.
        		params.setMargins(0, 0, 0, bannerHeightPixels);
        		mSwipeRefreshLayout.setLayoutParams(params);        			        			
        			
        		// The banner layout is made visible once an ad has loaded.
        		if (layout.getVisibility() == LinearLayout.GONE){
        				layout.setVisibility(LinearLayout.VISIBLE);
        			}
        	}
        	@Override
        	public void onAdFailedToLoad(int errorCode) {
        			
        	}
        });
		        
        
        // Create an ad request, registering the test devices.
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        
        // Requests from the listed devices get test ads instead of live ones.
        adRequestBuilder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
        		.addTestDevice("33CD2FE254A5ADE96B5D3B812DD96109")
        		.addTestDevice("404ABCF71AA27D4D538568E2A52CE9BC")
        		.addTestDevice("D8D1BF61022B5A54DE27613987C74C53")
        		.addTestDevice("BAB9863766845F908E1440A319A40F45")
        		.addTestDevice("FBDD634DBF8A2CB265D39929438ED1D5")
        		.addTestDevice("6F768FBED9D4CD9F6E07AF2BA7719E93")
        		.addTestDevice("B2EAC628D0CBBF9C16AD36812EE9C7A0");
	

        AdRequest adRequest = adRequestBuilder.build();		        
        // The banner is attached to the layout, then the request loads asynchronously and the
        // listener above handles the result.
        layout.addView(adView);

        // Start loading the adView by making an ad request.
        adView.loadAd(adRequest);	
    	
	}    	
}
