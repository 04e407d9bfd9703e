/*
 * Builds an in-memory tree of Node objects for the subfolders of the capture folder and serves the
 * current level to a grid or list view. initialize reads the capture path from the pf_destiny
 * preference, roots the tree there and fills it through populateNode, which gets folder names from
 * ReadDirectory. getView renders each child with its image count and a cached picture looked up in
 * the database by folder name. browse turns a tap on a folder into a GalleryActivity launch, and
 * clear rebuilds the current level from disk. mListMode is set by the hosting fragment and decides
 * which item layout getView inflates.
 */
package com.briritro.framecapture;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.briritro.framecapture.gallery.GalleryActivity;
import com.briritro.framecapture.util.FileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DirectoryAdapter extends BaseAdapter {
	public static final String TAG = "FC/DirectoryAdapter";

	/**
	 * Caches the child views of one inflated item so getView can skip findViewById when a view is
	 * reused; listmode records which layout the view came from, so a view is reused only in the
	 * same mode.
	 */
	static class DirectoryViewHolder {		
		View layout;
		TextView title;
		TextView n_files;
		ImageView icon;
		boolean listmode;
	}

	/**
	 * One entry of the tree: a folder (isFile false, the default from the constructor) or a file,
	 * with children kept in insertion order until populateNode sorts them.
	 */
	public class Node implements Comparable<Node>
	{
		String name;
		public ArrayList<Node> children;

		public Boolean isFile;

		public Boolean isFile() {
			return isFile;
		}

		public void setIsFile() {
			this.isFile = true;
		}
		
		public Node(String name)
		{
			this.name = name;
			children = new ArrayList<Node>();
			isFile = false;
		}

		public Boolean existsChild(String name){
		    Iterator<Node> iterator = children.iterator();
		    while(iterator.hasNext()){
		        Node n = iterator.next();
		        if (n.name == name)
		            return true;
		    }
		    return false;
		}

		/**
		 * Returns the first child found by the scan, or appends a new folder node with that name
		 * and returns it.
		 */
		public Node ensureExists(String name){
			Iterator<Node> iterator = children.iterator();
			while (iterator.hasNext()){
				Node n = iterator.next();
				if (n.name == name)
					return n;
			}
			Node n = new Node(name);
			children.add(n);
			return n;
		}

		/**
		 * Counts children that are folders, leaving out the ".." back entry; e.g. children [.., A,
		 * B, a file node] give 2.
		 */
		public int subfolderCount(){
			int c = 0;
			Iterator<Node> iterator = children.iterator();
			while (iterator.hasNext()){
				Node n = iterator.next();
				if ((!n.isFile()) && (n.name != "..")){
					c++;
				}
			}
			return c;
		}
		
		/* Counts the image files in this folder, matched by the extensions in R.array.image */
		public int subfilesCount() {
			// The folder is resolved directly under capturePath, not under a parent node's path,
			// so the count fits nodes that sit in the capture folder itself.
			File d = new File(capturePath + "/" + name);
    	    Resources r = FCApplication.getAppResources();
    	    String[] a = r.getStringArray(R.array.image);
    	    // One filter per extension in the array, each accepting names that end in "." plus
    	    // that extension, case-sensitively: with jpg, "a.jpg" passes but "a.JPG" does not.
    	    FilenameFilter[] filters = new FilenameFilter[a.length];
    	    int i = 0;
    	    for (final String type : a){
    	    	filters[i] = new FilenameFilter()
    	    	{
    	    	    public boolean accept(File dir, String name){
    	    	        return name.endsWith("." + type);
    	    	    }
    	    	};
    	    	i++;
    	    }
    	    // The filters and -1 go to FileUtils.listFilesAsArray; the loop below counts the
    	    // returned entries, giving the array length.
    	    File filesListed[] = new FileUtils().listFilesAsArray(new File(d.getAbsolutePath()), filters, -1);
    	    int count = 0;
    	    for (File file : filesListed){
    	    	count++;
    	    }
    	    return count;
		}

		/**
		 * Folders sort before files; within the same kind names compare ignoring case, e.g. folder
		 * "zoo" precedes file "a.jpg", and "apple" precedes "Banana".
		 */
		@Override
		public int compareTo(Node o) {
			if (isFile && !o.isFile)
				return 1;
			if (!isFile && o.isFile)
				return -1;
			return String.CASE_INSENSITIVE_ORDER.compare(name, o.name);
		}
	}

	private LayoutInflater mInflater;

	/**
	 * mRootNode is the tree built by initialize; mCurrentNode is the level that getCount, getView
	 * and browse index into, and clear swaps it for a fresh node.
	 */
	private Node mRootNode;
	private Node mCurrentNode;	
	
	/**
	 * Both are set to the stripped capture path in initialize; populateNode compares them to
	 * decide whether to add the ".." entry.
	 */
	private String mCurrentDir;
	private String mRootDir;

	private boolean mListMode = false;
	
	/**
	 * Capture folder from the pf_destiny preference; folder paths for counting and browsing are
	 * built as capturePath + "/" + name.
	 */
	private String capturePath;	
	
	private DatabaseManager dB;
		
	/**
	 * Reads the directories_root preference, defaulting to external storage, and hands it to
	 * initialize.
	 */
	public DirectoryAdapter() {
		SharedPreferences sP = PreferenceManager.getDefaultSharedPreferences(FCApplication.getAppContext());
		String rootPath = sP.getString("directories_root", Environment.getExternalStorageDirectory().getPath());
		initialize(rootPath);
	}
	
	public DirectoryAdapter(Context context, String rootDir) {
		initialize(rootDir);		
	}

	/**
	 * Matches the whole filename against Media.EXTENSIONS_REGEX ignoring case; the pattern is
	 * compiled again on every call.
	 */
	public static boolean acceptedPath(String filename){
	    Pattern p = Pattern.compile(Media.EXTENSIONS_REGEX, Pattern.CASE_INSENSITIVE);
	    Matcher m = p.matcher(filename);
	    return m.matches();
	}
	
	/**
	 * Returns with no change if path is missing or not a directory; otherwise lists the
	 * subdirectories of capturePath, whatever path is given, and adds one folder node per name.
	 */
	public void populateNode(Node node, String path){
		File f = new File(path);
		if(!f.exists()) return;
		if(!f.isDirectory()) return;
		
        ArrayList<String> src = new ArrayList<String>();
      		
		src = ReadDirectory(capturePath);
		
        StringBuilder fd = new StringBuilder(100);
        
        if (src != null && src.size() >= 1) {
        
        String name;
        
        for (int i = 0; i < src.size(); i++) {
        	
			name = src.get(i);

			// Skips the dot entries, AudioFolder, VideoFolder and any name starting with a dot, so
			// e.g. ".thumbs" never shows.
			if (name.equals(".") || name.equals("..") || name.equals("AudioFolder") || name.equals("VideoFolder") || name.startsWith("."))
				continue;
									
			Node newNode = new Node(name);

				newNode.isFile = false;				
						
				fd.append(path).append("/").append(name);
				fd.toString();				

			fd.setLength(0);
						
			node.children.add(newNode);
		}

		// Sorting runs before ".." is inserted at index 0, so that entry stays first instead of
		// being ordered among the folders.
		Collections.sort(node.children);	
        }

		// A back entry is added only when the current directory lies below the root: it contains
		// the root path but differs from it.
		if (mCurrentDir.contains(mRootDir) && !mCurrentDir.equals(mRootDir)){
			Node newNode = new Node("..");
			node.children.add(0, newNode);
		}

	}
	
	/**
	 * The tree root comes from pf_destiny (default external storage plus /FrameCapture), not from
	 * rootDir; the trailing slash is stripped so later joins with "/" do not double it.
	 */
	private void initialize(String rootDir) {		
		
		SharedPreferences sP = PreferenceManager.getDefaultSharedPreferences(FCApplication.getAppContext());
	    
	    this.capturePath = sP.getString("pf_destiny", 
	    		Environment.getExternalStorageDirectory().getPath().toString() + "/FrameCapture");
	         
		String rootPath = this.capturePath;
		
		rootPath = Util.stripTrailingSlash(rootPath);
		
		mInflater = LayoutInflater.from(FCApplication.getAppContext());

		mRootNode = new Node(rootPath);
		// Both fields must be set before populateNode, which reads them for the ".." check.
		mCurrentDir = rootPath;
		mRootDir = rootPath;
		populateNode(mRootNode, rootPath);
		mCurrentNode = mRootNode;
		
        dB = DatabaseManager.getInstance(FCApplication.getAppContext());		
	}

	/**
	 * Items are the children of the current level, including the ".." entry when present.
	 */
	public int getCount() {
		return mCurrentNode.children.size();
	}

	public Object getItem(int pos) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public String getMediaLocation(int position){
		return null;
	}
	
	
	@Override
	public boolean hasStableIds() {
		return false;
	}

	public View getView(int currentListPosition, View convertView, ViewGroup parent) {

		DirectoryViewHolder holder;
		Node node = mCurrentNode.children.get(currentListPosition);
        
		FCApplication.getAppContext();
		
        // convertView is reused only when its holder was inflated in the current mode, since grid
        // and list items use different layouts; otherwise the matching layout is inflated and a
        // new holder attached.
        if (convertView != null && ((DirectoryViewHolder)convertView.getTag()).listmode == mListMode) {
            holder = (DirectoryViewHolder) convertView.getTag();
        } else
        {
            if (!mListMode)
            	convertView = mInflater.inflate(R.layout.directory_view_grid_item, parent, false);
            else
            	convertView = mInflater.inflate(R.layout.directory_view_item, parent, false);
                       
           holder = new DirectoryViewHolder();
            holder.layout = convertView.findViewById(R.id.layout_item);
            holder.title = convertView.findViewById(R.id.title);
            holder.n_files = convertView.findViewById(R.id.n_files);            
            holder.icon = convertView.findViewById(R.id.dvi_icon);            
            holder.listmode = mListMode;
            convertView.setTag(holder);
        }

    	// File nodes take their title from a Media built from getMediaLocation; folders show their
    	// own name.
    	if (node.isFile()) {

    		Log.d(TAG, "Loading media " + node.name);
    		Media media = new Media(getMediaLocation(currentListPosition), false);
    		
            holder.title.setText(media.getTitle());

            String album = media.getArtist() + " - " + media.getAlbum();

    	} else {
    		holder.title.setText(node.name);
    	}
    	// Each item shows the image count of its folder, passed through Util.fillWithSpaces with
    	// 4; the folder is scanned on every bind.
    	String s = String.valueOf(node.subfilesCount());
    	s = Util.fillWithSpaces(s, 4);    	     	
    	holder.n_files.setText(s);

    	// The default icon is set first so a recycled view does not keep the previous item's
    	// picture when no media matches.
    	holder.icon.setImageResource(R.drawable.icon); 
    	
   	
       // Looks up a media record titled like the folder; when found, its cached picture replaces
       // the icon, falling back to the resource icon when the cache has none or returns a 1x1
       // bitmap.
       Media media = dB.getMediaByTitle(FCApplication.getAppContext(), node.name);

	if (media != null){
        Bitmap b = Util.getPictureFromCache(media);
		if (b == null){
			b = BitmapCache.GetFromResource(convertView, R.drawable.icon);
		}			
		else{
			if (b.getWidth() == 1 && b.getHeight() == 1){			
				b = BitmapCache.GetFromResource(convertView, R.drawable.icon);	    
				
			}
		}
		holder.icon.setImageBitmap(b);
	}
             
        return convertView;
	}

	public Node getCurrentNode() {
		return mCurrentNode;
	}

	/**
	 * Returns false for file nodes; for a folder it starts GalleryActivity with the folder path in
	 * the "parameters" extra and returns true. FLAG_ACTIVITY_NEW_TASK is needed because the start
	 * comes from the application context, not an activity.
	 */
	public Boolean browse(int position) {
		Node node = mCurrentNode.children.get(position);		
		if(node.isFile())
			return false;
						
		Intent intent = new Intent(FCApplication.getAppContext(), GalleryActivity.class);		

	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    
        String path = capturePath + "/" + node.name;
		path = Util.stripTrailingSlash(path);

		intent.putExtra("parameters", path);
		FCApplication.getAppContext().startActivity(intent);
		
		return true;
	}	

	public boolean isChildFile(int position) {
		Node node = mCurrentNode.children.get(position);
		return node.isFile();
	}

	/**
	 * Collects getMediaLocation for every child except ".." so positions in the result shift by
	 * one when that entry exists.
	 */
	public ArrayList<String> getAllMediaLocations() {
		final ArrayList<String> res = new ArrayList<String>();

		for (int i = 0; i < mCurrentNode.children.size(); i++)
		{
			if (!mCurrentNode.children.get(i).name.equals(".."))
				res.add(getMediaLocation(i));
		}

		return res;
	}

	/**
	 * Empties each child's children and the current level, then rebuilds the level from disk for
	 * mCurrentDir and notifies the view; mRootNode keeps pointing at the node built in initialize.
	 */
	public void clear() {

        for (Node n : mCurrentNode.children)
		{
        	n.children.clear();
        }
        
        mCurrentNode.children.clear();
		mCurrentNode = new Node(mCurrentDir);

		populateNode(mCurrentNode, mCurrentDir);

		notifyDataSetChanged();

	}
	

	/**
	 * Returns only subdirectory names and never null: a missing path or a null listing gives an
	 * empty list, and an exception is logged and leaves what was gathered so far.
	 */
	private ArrayList<String> ReadDirectory(String Path){
		ArrayList<String> list = new ArrayList<String>();
		File f = new File(Path);		
		if (f.exists()){
			try {
				File[] fs = f.listFiles();		
				if(fs != null){
					for (int i = 0; i < fs.length; i++){
						if (fs[i].isDirectory()){
							list.add(fs[i].getName());						
						}
					}
				}
			} catch (Exception e) {
				Log.println(0, "DirectoryAdapter", e.getLocalizedMessage()); 
			}
		}
		
		return list;
	}


	/**
	 * Only records the mode; it takes effect on the next getView call.
	 */
	public void setListMode(boolean listMode) {
		mListMode = listMode;		
	}

	public boolean isListMode() {
		return mListMode;
	}
}
