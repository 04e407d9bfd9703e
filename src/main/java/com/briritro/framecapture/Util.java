/*
 * Static helpers for an Android frame and audio capture app. They cover media store registration,
 * time-string formatting, bitmap scaling, cropping, captioning and caching, device and CPU
 * probing, storage mount discovery, view animations, the recording notification, capture folder
 * paths and runtime permission requests. Most helpers reach the application context or resources
 * through FCApplication rather than taking a Context. Pictures flow from the Media object to the
 * BitmapCache singleton and then to DatabaseManager, and each fetched result is stored back in the
 * cache. Shared state is limited to the nav-bar flag fixed in the static block and the error and
 * compatibility fields that hasCompatibleCPU fills on its first run.
 */
package com.briritro.framecapture;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

public class Util
{
	/**
	 * Log tag used by the picture-storage helpers below.
	 */
	public static final String TAG = "FC/Util";
    /**
     * Prefix that pathToUri adds and URItoFile strips, so the two convert between plain paths and
     * file URIs.
     */
    public static final String SCHEME_FILE_AND_SEPARATOR = "file://";
    /**
     * Computed once in the static block and returned by hasNavBar(); it can't change while the
     * process lives.
     */
    public static final boolean hasNavBar;
    /**
     * Set by hasCompatibleCPU only when reading a file fails. A non-null value makes later calls
     * return the stored isCompatible without probing again.
     */
    private static String errorMsg;
    /**
     * Result paired with errorMsg; starts false and stays false after a failed probe.
     */
    private static boolean isCompatible;
    /**
     * Request codes passed to ActivityCompat.requestPermissions. They are distinct so the
     * activity's result callback can tell which request answered.
     */
    public static final int REQUEST_STORAGE = 1;
    public static final int REQUEST_INTERNET = 2;
    public static final int REQUEST_SETTINGS = 3;
    public static final int REQUEST_AUDIO_RECORD = 4;

    static  {
        // The listed models are excluded from having a nav bar even on Android 4.0 or later;
        // matching is exact and case-sensitive against Build.MODEL.
        HashSet<String> models = new HashSet<String>();
        models.add("HTC One V");
        models.add("HTC One S");
        models.add("HTC One X");
        models.add("HTC One XL");
        hasNavBar = isICSOrLater() && !models.contains(Build.MODEL);

        // Starting with no message means the first hasCompatibleCPU call always performs the full
        // probe.
        errorMsg = null;
        isCompatible = false;
    }
    
    public static void addToGallery(File file, String type)
    {
	        ContentValues values = new ContentValues();
	        if(type == "Images")
	        {
		        values.put(MediaStore.Images.Media.DATA, file.getPath());
		        values.put(MediaStore.Images.Media.DATE_TAKEN, file.lastModified());
		        FCApplication.getAppContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	        }
	        else if(type == "Video")
	        {
		        values.put(MediaStore.Video.Media.DATA, file.getPath());
		        values.put(MediaStore.Video.Media.DATE_TAKEN, file.lastModified());
		        FCApplication.getAppContext().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
	        }
	        else if(type == "Audio")
	        {
		        values.put(MediaStore.Audio.Media.DATA, file.getPath());
		        // Audio rows use DATE_ADDED, which the media store keeps in seconds, so the
		        // millisecond timestamp is divided by 1000. Image and video rows keep DATE_TAKEN
		        // in milliseconds.
		        values.put(MediaStore.Audio.Media.DATE_ADDED, file.lastModified() / 1000);
		        FCApplication.getAppContext().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
	        }
	        FCApplication.getAppContext().getContentResolver().notifyChange(Uri.parse(SCHEME_FILE_AND_SEPARATOR + file.getPath()), null); 
    }
    
    public static void toaster(Context context, int resourceId, int duration)
    {
    	Toast.makeText(context, resourceId, duration).show();
    }
    
    public static void toaster(Context context, int resourceId)
    {
    	// Uses the short toast duration when the caller gives none.
    	toaster(context, resourceId, Toast.LENGTH_SHORT); //Fallback method
    }
    
    public static File URItoFile(String data)
    {
    	String path = Uri.decode(data).replace(SCHEME_FILE_AND_SEPARATOR, "");
    	return new File(path);
    }
    
    public static String URItoFileName(String title)
    {
    	int lastslash = title.lastIndexOf('/');
    	int lastdot = title.lastIndexOf('.');
    	// With no dot, the whole string is decoded and returned. If the last dot comes before the
    	// last slash, substring throws, the exception is swallowed and the full string is decoded
    	// instead.
    	if(lastdot >= 0) try { title = title.substring(lastslash + 1, lastdot); } catch(Exception e) {}
    	return Uri.decode(title);
    }
    
    public static String pathToUri(String data)
    {
		// Prefixes the raw path without escaping it first, so Uri.parse receives the characters as
		// given.
		Uri uri = Uri.parse(SCHEME_FILE_AND_SEPARATOR + data); 
    	return uri.toString();
    }
    
    public static String stripTrailingSlash(final String path) 
    {
        // Removes a single trailing slash only. "/a//" becomes "/a/", and the root "/" is kept
        // because of the length check.
        if (path.endsWith("/") && path.length() > 1) 
        {
            return path.substring(0, path.length() - 1);
        }
        else return path;
    }
    
    
    /**
     * Reads a text asset as UTF-8 and joins its lines with '\n' without a trailing newline, so
     * CRLF or LF endings in the asset give the same result. On any IOException it returns the
     * caller's fallback string.
     */
    public static String readAsset(String asset, String error)
	{
		InputStream inputStream = null;
		try
		{
			AssetManager assetManager = FCApplication.getAppResources().getAssets();
			inputStream = assetManager.open(asset);
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF8"));

			StringBuilder sb = new StringBuilder();
			String data = reader.readLine();
			// An empty asset yields an empty string. The separator is written before every line
			// but the first, which avoids a dangling newline at the end.
			if(data != null)
			{
				sb.append(data);
				data = reader.readLine();
				while(data != null)
				{
					sb.append('\n');
					sb.append(data);
					data = reader.readLine();
				}
			}
	
			return sb.toString();
		}
		catch (IOException e)
		{
			return error;
		}
		finally
		{
			// Runs on both the success and error paths; close() tolerates the null stream left
			// when open() itself failed.
			close(inputStream);
		}
	}
    
    /**
     * Formats whole seconds as "m:ss", or "h:mm:ss" once an hour is reached. The sign is dropped
     * and leftover milliseconds are truncated. For example, 3725000 ms gives div 3725, s 5, m 2, h
     * 1, so the result is "1:02:05".
     */
    public static String millisToString(long millis)
    {
        long div = Math.abs(millis) / 1000;
        int s = (int)(div % 60);
        div /= 60;
        int m = (int)(div % 60);
        div /= 60;
        int h = (int)div;

        // A Locale.US instance guarantees ASCII digits and the "00" pattern zero-pads to two
        // places whatever the device locale.
        DecimalFormat df = (DecimalFormat)NumberFormat.getInstance(Locale.US);
        df.applyPattern("00");
        if(h > 0) return h + ":" + df.format(m) + ":" + df.format(s);
        else return df.format(m) + ":" + df.format(s);
    }

    /**
     * Same breakdown as millisToString plus a three-digit millisecond part. Without hours the
     * minutes are not padded. For example, 65432 ms gives time 432, s 5, m 1, so the result is
     * "1:05.432".
     */
    public static String millisToStringMillis(long millis)
    {
        long div = Math.abs(millis);
        int time = (int)(div % 1000);
        div /= 1000;
        int s = (int)(div % 60);
        div /= 60;
        int m = (int)(div % 60);
        div /= 60;
        int h = (int)div;

        DecimalFormat df = (DecimalFormat)NumberFormat.getInstance(Locale.US);
        df.applyPattern("00");
        DecimalFormat df2 = (DecimalFormat)NumberFormat.getInstance(Locale.US);
        df2.applyPattern("000");
        if(h > 0) return h + ":" + df.format(m) + ":" + df.format(s) + "." + df2.format(time);
        else return m + ":" + df.format(s) + "." + df2.format(time);
    }

    /**
     * Identical to millisToStringMillis except every separator is a dot. For example, 65432 ms
     * becomes "1.05.432", which suits contexts where colons are unwanted, such as file names.
     */
    public static String millisToStringMillisDotSeparator(long millis)
    {
        long div = Math.abs(millis);
        int time = (int)(div % 1000);
        div /= 1000;
        int s = (int)(div % 60);
        div /= 60;
        int m = (int)(div % 60);
        div /= 60;
        int h = (int)div;

        DecimalFormat df = (DecimalFormat)NumberFormat.getInstance(Locale.US);
        df.applyPattern("00");
        DecimalFormat df2 = (DecimalFormat)NumberFormat.getInstance(Locale.US);
        df2.applyPattern("000");
        if(h > 0) return h + "." + df.format(m) + "." + df.format(s) + "." + df2.format(time);
        else return m + "." + df.format(s) + "." + df2.format(time);
    }

    /**
     * Treats newWidth as density-independent pixels and keeps the aspect ratio. For example, 100
     * dp at density 2 gives w 200, and a 400x300 source then gives h 150. A null picture is
     * returned as is.
     */
    public static Bitmap scaleDownBitmap(Context context, Bitmap picture, int newWidth)
    {
    	if(picture != null)
    	{
    		final float densityMultiplier = context.getResources().getDisplayMetrics().density;        
	        int w = (int)(newWidth * densityMultiplier);
	        // The division is done in double so the height isn't truncated before scaling. The
	        // cast to int then rounds toward zero.
	        int h = (int)(picture.getHeight() * w / ((double)picture.getWidth()));
	        picture = Bitmap.createScaledBitmap(picture, w, h, true);
    	}
    	return picture;
    }

    /**
     * Counts black or fully transparent pixels along the middle column (top and bottom together)
     * and the middle row (left and right together). It then trims the same amount from opposite
     * sides, so the crop stays centred.
     */
    public static Bitmap cropBorders(Bitmap picture, int width, int height)
    {
        int color1, color2, i, j;
        // number of fully black rows / columns seen from the borders
        int top = 0, left = 0;
        // A row counts only when both its top pixel and its mirrored bottom pixel are black or
        // transparent. The first row that fails ends the scan, so a single dark pixel pair inside
        // the image never adds to the count.
        for (i = 0; i < height / 2; ++i)
        {
            color1 = picture.getPixel(width / 2, i);
            color2 = picture.getPixel(width / 2, (height-i-1));
            if (
                (color1 == 0 || color1 == 0xFF000000) &&
                (color2 == 0 || color2 == 0xFF000000)
                )
                top = i + 1;
            else
                break;
        }
        for (j = 0; j < width / 2; ++j)
        {
            color1 = picture.getPixel(j, (height / 2));
            color2 = picture.getPixel((width-j-1), (height / 2));
            if (
                (color1 == 0 || color1 == 0xFF000000) &&
                (color2 == 0 || color2 == 0xFF000000)
                )
                left = j + 1;
            else
                break;
        }

        //if > 10px, crop!
        if ((left < (width / 2)-10) && (top < (height / 2)-10))
            picture = Bitmap.createBitmap(picture, left, top, width - (left * 2), height - (top * 2));
        return picture;
    }
    
    /**
     * Falls back to the string resource when value is null or empty; any non-empty value, even
     * whitespace, is returned as is.
     */
    public static String getValue(String value, int resourceId)
    {
    	if(value == null || value.length() <= 0)
    	{
    		return FCApplication.getAppContext().getString(resourceId);   	
    	}
    	else
    	{
    		return value;
    	}
    }
    
    /**
     * Alternates two row drawables by parity: even positions get item1 and odd get item2. A
     * negative odd position gives remainder -1 and so also gets item2.
     */
    public static void setItemBackground(View item, int position)
    {
        int r = 0;
    	if(position % 2 == 0) 
        { 
    		r = R.drawable.background_item1;
    	}
    	else
    	{
    		r = R.drawable.background_item2;
    	}
        item.setBackgroundResource(r);
    }
    
    /**
     * Clears the entire shared bitmap cache, not only one entry; the reset helpers below rely on
     * this so stale thumbnails are not served.
     */
    public static void PictureCacheClear()
	{
		BitmapCache cache = BitmapCache.getInstance();
	   	cache.clear();
	}
    
    /**
     * Lookup order is the Media's own bitmap, then the memory cache, then the database. A database
     * result is put into the cache so the next call for the same location stops at the cache.
     */
    public static Bitmap getPictureFromCache(Media media)
    {
		Bitmap picture = media.getPicture();
		if(picture == null)
		{
			BitmapCache cache = BitmapCache.getInstance();
            Context context = FCApplication.getAppContext();
            // A MediaExtend with more than one member uses its group picture, stored under the
            // location plus "_GROUP". This keeps it separate from the single-item picture at the
            // same location.
            if(media instanceof MediaExtend && ((MediaExtend)media).size() > 1)
            {
                picture = cache.getBitmapFromMemCache(media.getLocation() + "_GROUP");
                if(picture == null)
			    {		    	
				    picture = DatabaseManager.getInstance(context).getPictureGroup(context, media.getLocation());
                    cache.addBitmapToMemCache(media.getLocation() + "_GROUP", picture);		    	
			    }
            }
            else
            {
                picture = cache.getBitmapFromMemCache(media.getLocation());
			    if(picture == null)
			    {		    	
				    picture = DatabaseManager.getInstance(context).getPicture(context, media.getLocation());
                    cache.addBitmapToMemCache(media.getLocation(), picture);		    	
			    }
            }
		}
		return picture;
    }

    /**
     * Always looks up the group key and skips the Media's own bitmap, filling the cache from the
     * database on a miss just as getPictureFromCache does.
     */
    public static Bitmap getPictureFromCacheGroup(Media media)
	{
		Bitmap picture = null;
		BitmapCache cache = BitmapCache.getInstance();
        picture = cache.getBitmapFromMemCache(media.getLocation() + "_GROUP");
			if(picture == null)
			{
                Context context = FCApplication.getAppContext();
                picture = DatabaseManager.getInstance(context).getPictureGroup(context, media.getLocation());
                cache.addBitmapToMemCache(media.getLocation() + "_GROUP", picture);
			}
		return picture;
	}
    
    /**
     * Persists the picture in the media picture column. A full database is logged and ignored, and
     * the media is still marked as parsed so it is not processed again.
     */
    public static void setPicture(Context context, Media media, Bitmap picture)
    {
        Log.d(TAG, "Setting new picture for " + media.getTitle());
        try {
            DatabaseManager.getInstance(context).updateMedia(media.getLocation(), DatabaseManager.mediaColumn.MEDIA_PICTURE, picture);
        }
        catch (SQLiteFullException e) {
            Log.d(TAG, "SQLiteFullException while setting picture");
        }
    	media.setPictureParsed(true);
    }

    /**
     * Same as setPicture but writes the group picture column, with the same handling of a full
     * database.
     */
    public static void setPictureGroup(Context context, Media media, Bitmap picture)
	{
        Log.d(TAG, "Setting new picture for " + media.getTitle());
        try {
            DatabaseManager.getInstance(context).updateMedia(media.getLocation(), DatabaseManager.mediaColumn.MEDIA_PICTURE_GROUP, picture);
        } 
        catch (SQLiteFullException e) {
            Log.d(TAG, "SQLiteFullException while setting picture");
        }
		media.setPictureParsed(true);
	}
    
    /**
     * Order matters. The in-memory and cached copies are dropped first so no reader gets the old
     * bitmap, then the new group picture is stored. Finally the group is marked unparsed and every
     * member's artwork URL is blanked in both the object and the database.
     */
    public static void resetPictureGroup(Context context, MediaExtend group, Bitmap picture)
    {
    	group.setNullPicture();
    	PictureCacheClear();
    	Util.setPictureGroup(context, group, picture);
    	group.setPictureParsed(false);
		for (Media media : group.getMedias())
		{
			try {
                // Each member is updated inside its own try, so a full database for one member
                // does not stop the rest.
                media.setArtWorkUrl("");
                DatabaseManager.getInstance(context).updateMedia(media.getLocation(), DatabaseManager.mediaColumn.MEDIA_ARTWORKURL, "");
            }
            catch (SQLiteFullException e) {
                Log.d(TAG, "SQLiteFullException while reset picture");
            }
		}
    }
    
    /**
     * Marks the child unparsed and clears the stored picture of each group whose title prefix
     * matches the child's title prefix.
     */
    public static void resetPictureParentGroup(Context context, ArrayList<Media> parents, Media child)
    {
    	child.setPictureParsed(false);
    	for(MediaExtend group: MediaExtend.group(parents))
		{
			// Prefix length is 6 for titles longer than 6 characters, otherwise one less than the
			// length. For example, "Summer Hits" gives "Summer" and "Jazz" gives "Jaz". An empty
			// title gives "", which matches only another empty prefix.
			String albumTitle = group.getTitle().substring(0, (group.getTitle().length() > 6 ? 6 : Math.max(group.getTitle().length()-1, 0)));
			String childTitle = child.getTitle().substring(0, (child.getTitle().length() > 6 ? 6 : Math.max(child.getTitle().length()-1, 0)));
			if(albumTitle.equalsIgnoreCase(childTitle))
			{
                group.setNullPicture();
				PictureCacheClear();
                Util.setPictureGroup(context, group, null);
			}
		}
    }
    
    /**
     * Divides by the default display's density and rounds. For example, 300 px at density 2.0
     * gives 150 dp.
     */
    public static int convertPxToDp(int px)
	{
    	final android.view.Display display = ((WindowManager) FCApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    android.util.DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		final float scaleFactor = metrics.density;
	    return Math.round(px / scaleFactor);
	}
	
	/**
	 * Multiplies by the resources' display density and rounds. For example, 48 dp at density 1.5
	 * gives 72 px.
	 */
	public static int convertDpToPx(int dp)
	{
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp ,FCApplication.getAppResources().getDisplayMetrics()));   
	}
	
	/**
	 * The boolean from File.delete is discarded, so callers can't tell whether anything was
	 * removed.
	 */
	public static void DeleteFile(String path)
	{
		File file = new File(path);
		file.delete();
	}
	
	/**
	 * Each of these version checks compares the running SDK level against the named release
	 * constant; the level is fixed per device, so the results never change at runtime.
	 */
	public static boolean isGingerbreadOrLater()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD; /** API 9 */
	}

	public static boolean isHoneycombOrLater()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB; /** API 11 */
	}
	
	public static boolean isICSOrLater()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH; /** API 14 */
	}

	public static boolean isJellyBeanOrLater()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN; /** API 16 */
	}
	
	public static boolean isKitKatOrLater()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT; /** API 19 */
	}

	public static boolean isLolliPopOrLater()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP; /** API 21 */
	}

	public static boolean isMarshmallowOrLater()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M; /** API 23 */
	}

	public static boolean isVersionCodeNOrLater()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N; /** API 24 */
	}

    /**
     * @return <b>TRUE</b> if device has nav bar<br /><b>FALSE</b> otherwise.
     */
    public static boolean hasNavBar()
    {
        // Returns the value fixed by the static block: Android 4.0 or later and the model is not
        // one of the four excluded ones.
        return hasNavBar;
    }
    
    /**
     * Get the compatibility error message.
     * @return an error message describing why they device is not compatible, or <b>null</b> if it is compatible.
     */
    public static String getErrorMsg()
    {
        // Null both before the first probe and after a successful one; otherwise it names which
        // file could not be read.
        return errorMsg;
    }

    /**
     * Get if the architecture and CPU features of the device is compatible with this build.
     * @return <b>TRUE</b> if compatible with this build<br /><b>FALSE</b> otherwise.
     */
    public static boolean hasCompatibleCPU()
    {
    	// Only an earlier failure is cached here; after a success errorMsg is null again, so each
    	// later call repeats the probe.
    	if(errorMsg != null) return isCompatible;
		
    	//Load the env.txt file
    	/*
		 * ANDROID_ABI:	Which ABI is being used
		 * NO_NEON:		Is the binary compiled WITHOUT ANY NEON optimizations
		 * NO_FPU:		Is the binary compiled WITHOUT ANY FPU/VFP optimizations
		 * NO_ARMV6:	Is the binary compiled WITHOUT ANY ARMv6 optimizations
		 * */
		Properties f_env = new Properties();
		try
		{
			// A missing env.txt makes readAsset return the fallback given here, so the loaded
			// properties are empty and every NO_ flag below reads as "0".
			f_env.load(new ByteArrayInputStream(Util.readAsset("env.txt", "").getBytes("UTF-8")));
		}
		catch (IOException e)
		{
			e.printStackTrace();
			errorMsg = "IOException whilst reading compile flags";
			isCompatible = false;
			return false;
		}
		
		//Find out about the CPU features
    	final String cpuName = Build.CPU_ABI;
    	String cpuName2 = "none";
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
    	{
	    	try
			{
	    		// Trying to get the .CPU_ABI2 value. If exists this is the second archiecture supported by the device
		        Field fld = Build.class.getDeclaredField("CPU_ABI2");
		        cpuName2 = (String) fld.get(null);
			}
	        catch (Exception e)
			{
				// keep "none"
			}
    	}
    	
    	String f_android_abi = f_env.getProperty("ANDROID_ABI");
		// Each NO_ flag is true only for the exact value "1"; anything else, including absence,
		// counts as false.
		boolean f_no_neon = f_env.getProperty("NO_NEON", "0").equals("1");
		boolean f_no_fpu = f_env.getProperty("NO_FPU", "0").equals("1");
		boolean f_no_armv6 = f_env.getProperty("NO_ARMV6", "0").equals("1");
		
		boolean d_neon = false;
		boolean d_vfp = false;
		boolean d_armv6_support = false;
		boolean d_armv7_support = false;
    	boolean hasARMv7 = false;
		if(cpuName.equals("x86"))
    	{
    		d_armv6_support = false;
			d_armv7_support = false;
			d_vfp = false;
    	}
    	else if(cpuName.equals("armeabi-v7a") || cpuName2.equals("armeabi-v7a"))
    	{
    		d_armv6_support = true;
    		d_armv7_support = true;
    		hasARMv7 = true;
    	}
    	else if(cpuName.equals("armeabi") || cpuName2.equals("armeabi"))
    	{
    		d_armv6_support = true;
    		d_armv7_support = false;
    	}
		
		// Now trying to open cpuinfo
		try
		{
			// Each /proc/cpuinfo line is scanned for substrings. "ARMv7" implies ARMv6 as well,
			// and "ARMv6" only counts if nothing has reported ARMv7 yet. Once a flag is set it is
			// never tested again.
			FileReader fstream = new FileReader("/proc/cpuinfo");
			BufferedReader in = new BufferedReader(fstream);
			String line;
			
			while ((line = in.readLine()) != null)
			{
				if(!hasARMv7 && line.contains("ARMv7"))
				{
					d_armv7_support = true;
					d_armv6_support = true;
					hasARMv7 = true;
				}
				if(!hasARMv7 && !d_armv6_support && line.contains("ARMv6"))
				{
					d_armv6_support = true;
				}
				line.contains("clflush size");
				if(!d_neon && line.contains("neon"))
				{
					d_neon = true;
				}
				if(!d_vfp && line.contains("vfp"))
				{
					d_vfp = true;
				}
			}

			fstream.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			errorMsg = "IOException whilst reading cpuinfo flags";
			isCompatible = false;
			return false;
		}
        
        // Reached only when both env.txt and /proc/cpuinfo were read; the derived feature flags
        // are not consulted in this result.
        errorMsg = null;
        isCompatible = true;
		return true;
	}
    
    /**
     * Classifies the device by radio type: PHONE_TYPE_NONE, typical of Wi-Fi-only tablets, gives
     * false, and any telephony radio gives true.
     */
    public static boolean isPhone()
    {
      TelephonyManager tm = (TelephonyManager) FCApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
      if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
      { 
          return false; //tablet
      }
      else
      {
          return true; //phone
      }
    }  
    
    
    /**
     * inSampleSize 4 decodes the image at a quarter of its width and height, a sixteenth of the
     * pixels, which keeps a full-screen background cheap in memory.
     */
    public static void setListBackGround(ListView listview, String path)
	{
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inSampleSize = 4;
		Bitmap customBackgroundpicture = BitmapFactory.decodeFile(path, bmOptions);
		BitmapDrawable bdrawable = new BitmapDrawable(customBackgroundpicture);
		listview.setBackgroundDrawable(bdrawable);    
	}
    
    public static void setFrameLayoutBackGround(FrameLayout layout, String path)
	{
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inSampleSize = 4;
		Bitmap customBackgroundpicture = BitmapFactory.decodeFile(path, bmOptions);
		BitmapDrawable bdrawable = new BitmapDrawable(customBackgroundpicture);
		layout.setBackgroundDrawable(bdrawable);    
	}
    
    /**
     * Returns a height in dp by screen size class: 90 for xlarge, 60 for large and 50 for all
     * others.
     */
    public static int getBannerHeightdp()
	{
		int bannerHeight = 50;
		final Configuration configuration = FCApplication.getAppContext().getResources().getConfiguration();
		if( (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
		{
			//tablet layout
			bannerHeight = 90;
		}
		else if((configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)
		{
			//large screen layout
			bannerHeight = 60;
		}		
		return bannerHeight;
	}
    
    /**
     * Left-pads with spaces until the text is four characters long. For example, "7" becomes "
     * 7", and longer input is returned unchanged.
     */
    public static String fillWithSpaces(String input, int digits)
	{	
		while(input.length() < 4)
		{
			input = " " + input;
		}
		return input;
	}
    
    public static String getVersion() 
    {
		try 
		{
			// Looks up this app's own package, so the name lookup failing is not expected; the
			// catch turns it into an empty string.
			PackageInfo pInfo = FCApplication.getAppContext().getPackageManager().getPackageInfo(FCApplication.getAppContext().getPackageName(), 0);
			return "v" + pInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
			return "";
		}
    }
    
    /**
     * Returns true at the first prefix in checks that directory starts with, and false for an
     * empty array.
     */
    private static boolean StartsWith(String[] checks, String directory)
	{    
	    // Check if the directory starts with one of the provided Strings 
	    for (String check : checks)
	    {
	        if (directory.startsWith(check))
	        {
	            return true;
	        }
	    }
	    return false;	   
	}
    
    /**
     * Builds the list of candidate storage roots. It always starts with the primary external
     * storage path, then adds mounts from /proc/mounts that pass the device, file system and path
     * filters. A read failure is swallowed and returns only what was collected so far.
     */
    public static ArrayList<String> getStorageDirectories()
    {
    	   // Final set of paths
   	    final ArrayList<String> availableDirectoriesSet = new ArrayList<String>();
   	    availableDirectoriesSet.add(Environment.getExternalStorageDirectory().getPath());
   	    
	    final List<String> DIR_FILESYSTEMS = Arrays.asList("vfat", "exfat", "sdcardfs", "fuse", "ntfs",
	            "fat32", "ext3", "ext4", "esdfs");
	    final List<String> DIR_FS_BLACKLIST = Arrays.asList("tmpfs");
	    final String[] DIR_FS_NAME = {"/mnt", "/Removable", "/storage"};
	    final String[] DIR_FS_BLACKLIST_PATH = {"/mnt/secure", "/mnt/shell", "/mnt/asec", "/mnt/obb", "/mnt/media_rw/extSdCard", "/mnt/media_rw/sdcard", "/storage/emulated"};
	    final String[] DIR_DEV_PATH = {"/dev/block/vold", "/dev/fuse", "/mnt/media_rw"};
	    

	    BufferedReader bufReader = null;
	    
	    try
	    {
	        bufReader = new BufferedReader(new FileReader("/proc/mounts"));
	        String line;
	        while((line = bufReader.readLine()) != null)
	        {            
	            // Each mounts line starts with device, mount point and file system type, separated
	            // by spaces, which the three tokens take in that order.
	            final StringTokenizer tokens = new StringTokenizer(line, " "); 
	            final String device     = tokens.nextToken();
	            final String mountpoint = tokens.nextToken(); 
	            final String fs         = tokens.nextToken();
	 
	            // Skips mount points already listed, RAM-backed tmpfs mounts and the listed system
	            // or emulated paths, which would otherwise show the same files twice.
	            if(availableDirectoriesSet.contains(mountpoint) || DIR_FS_BLACKLIST.contains(fs) || Strings.startsWith(DIR_FS_BLACKLIST_PATH, mountpoint))
	            {
	                continue;
	            }
	            // Only devices under the listed block, fuse or media_rw prefixes are treated as
	            // user storage; all other lines are skipped.
	            if(!Strings.startsWith(DIR_DEV_PATH, device))
	            {
	                continue;
	            }
	            // A mount is accepted when its file system is in the list or its mount point sits
	            // under /mnt, /Removable or /storage.
	            if( DIR_FILESYSTEMS.contains(fs) || Strings.startsWith(DIR_FS_NAME, mountpoint))
	            {
	            	// When Strings.containsName reports an index above -1 for the mount's last
	            	// path segment, that entry is removed before the new mount point is added.
	            	// Only one entry per name is kept.
	            	int index = Strings.containsName(availableDirectoriesSet, getFileNameFromPath(mountpoint));
                    if(index > -1)
                    {
                    	availableDirectoriesSet.remove(index);
                    }
	            	availableDirectoriesSet.add(mountpoint);	            	
	            }
	            else
	            {
	            	continue;
	            }
	        }
	 
	    }
	    catch(IOException e){ }
	    finally
	    {
	        close(bufReader);
	    }
        return availableDirectoriesSet;
    }
    
    /**
     * Returns true only when close succeeds; a null argument or an IOException both give false, so
     * callers can use it in finally blocks without checking.
     */
    public static boolean close(Closeable toClose)
	{
    	if(toClose != null)
    	{
    		try { toClose.close(); return true; }
    		catch(IOException e){ return false; }
    	}
    	return false;
	}
    
    /**
     * Returns the text after the last slash, the whole string when there is none, and "" for null.
     * For example, "/storage/sdcard1" gives "sdcard1", and a trailing slash gives "".
     */
    public static String getFileNameFromPath(String path)
    {
        if(path == null) return "";
        int lastslash = path.lastIndexOf('/');
        if(lastslash > -1) path = path.substring(lastslash + 1);
        return path;
    }
    
	/**
	 * Copies the storage directory list into an array in the same order.
	 */
	public static String[] getMediaDirectories()
	{		
		final ArrayList<String> availableDirectoriesSet = new ArrayList<String>();
		availableDirectoriesSet.addAll(Util.getStorageDirectories());
						
		return availableDirectoriesSet.toArray(new String[availableDirectoriesSet.size()]);		
	}
    
    /**
     * Draws the message onto a new bitmap of the same size and config as pic, leaving pic
     * untouched. The text size scales with the given height against a 1280 reference; for example,
     * height 720 gives 720*40/1280, truncated to 22.
     */
    public static Bitmap addTimeInMillis(Bitmap pic, String message, int height)
	{		
		int picHeight = pic.getHeight();
		int picWidth = pic.getWidth();
		int textSize = height * 40 / 1280;
		// Preference values "2" to "5" pick black, red, green or blue; "1", the default and any
		// unknown value keep white.
		String text_color_value = PreferenceManager.getDefaultSharedPreferences(FCApplication.getAppContext()).getString("set_text_color", "1");
		int color = Color.WHITE;
		if(!text_color_value.equalsIgnoreCase("1"))
		{
			if(text_color_value.equalsIgnoreCase("2"))
			{
				color = Color.BLACK;
			}
			else if(text_color_value.equalsIgnoreCase("3"))
			{
				color = Color.RED;
			}
			else if(text_color_value.equalsIgnoreCase("4"))
			{
				color = Color.GREEN;
			}
			else if(text_color_value.equalsIgnoreCase("5"))
			{
				color = Color.BLUE;
			}
		}
		Bitmap milliBmp = Bitmap.createBitmap(picWidth, picHeight, pic.getConfig());
		Canvas canvas = new Canvas(milliBmp);
		canvas.drawBitmap(pic, 0,0, null);
		
		Paint paint = new Paint();
		paint.setColor(color);
		paint.setTextSize(textSize);
		paint.setAntiAlias(true);
		paint.setUnderlineText(true);

		// The text starts 20 px from the left with its baseline at textSize, so the glyphs sit
		// just below the top edge.
		canvas.drawText(message, 20, textSize, paint);

		return milliBmp;
	}
    
    /**
     * Two decodes: the first reads only the image bounds into options, the second decodes pixels
     * with the sample size computed from those bounds. Resetting inJustDecodeBounds between them
     * is what makes the second call return a bitmap.
     */
    public static Bitmap decodeSampledBitmapFromSource(String file, int reqWidth, int reqHeight)
	{	
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(file, options);
	}
	
	/**
	 * Doubles the sample size while both half-dimensions divided by it stay above the requested
	 * size, so the result is a power of two and never shrinks either side below the request. For
	 * example, 4000x3000 with a 1000x750 request halves to 2000x1500, steps to 2 and then stops
	 * (1000 is not above 1000), returning 2.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
	{	    
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;
	
	    // When neither side exceeds the request, the image is decoded at full size with sample
	    // size 1.
	    if (height > reqHeight || width > reqWidth)
	    {
	
	        final int halfHeight = height / 2;
	        final int halfWidth = width / 2;
	
	        while ((halfHeight / inSampleSize) > reqHeight
	                && (halfWidth / inSampleSize) > reqWidth)
	        {
	            inSampleSize *= 2;
	        }
	    }
	    return inSampleSize;
	}
    
    public static Point getDisplaySize(final Display display)
    {
		Point size = new Point();
        try
        {
            // Platforms without Display.getSize throw NoSuchMethodError, and the deprecated width
            // and height getters fill the point instead.
            display.getSize(size);
        }
        catch(NoSuchMethodError e)
        {
            size.x = display.getWidth();
            size.y = display.getHeight();
        }
        return size;
    }
    
    public static boolean isBackGroundDefault()
	{
		String imageSetting = PreferenceManager.getDefaultSharedPreferences(FCApplication.getAppContext()).getString("pf_background", "default");
		// Both the stored value "default" (any case) and an empty string mean no custom background
		// has been chosen.
		return imageSetting.equalsIgnoreCase("default") || imageSetting.equalsIgnoreCase("");
	}
	
    /**
     * Slides the view from four of its own heights below into place, or from above when reverse is
     * true. This takes 700 ms after a 200 ms delay.
     */
    public static void AnimateView(final View view, boolean reverse)
	{
    	AnimationSet anim = new AnimationSet(true);
    	TranslateAnimation slide;
    	if(!reverse)
    	{
    		slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, 
    			Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 4.0f, 
    			Animation.RELATIVE_TO_SELF, 0.0f);	
    	}
    	else
    	{
    		slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, 
    			Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -4.0f, 
    			Animation.RELATIVE_TO_SELF, 0.0f);
    	}
        slide.setDuration(700);
        slide.setStartOffset(200);
        anim.addAnimation(slide);        
 
        anim.setAnimationListener(new Animation.AnimationListener() 
        {            
            public void onAnimationEnd(Animation animation) 
            {
            }
 
            public void onAnimationRepeat(Animation animation) 
            {
            }
 
            public void onAnimationStart(Animation animation)
            {
                view.setVisibility(View.VISIBLE);
                
            }
        });
 
        //Start animation
        view.startAnimation(anim);
        // The view is made visible right away as well as in onAnimationStart, so it is shown even
        // if the listener runs late.
        view.setVisibility(View.VISIBLE);
	}
	
    /**
     * Fades between full and 0.2 opacity over 600 ms. Each end starts the opposite fade, so the
     * icon pulses until something else stops the view's animation; nothing here stops it.
     */
    public static void AnimateRecordIcon(final View view, final boolean from)
	{
    	AnimationSet anim = new AnimationSet(true);
    	AlphaAnimation fade;
    	
    	if(from)
    	{
    		fade = new AlphaAnimation(1, 0.2f);
    	}
    	else
    	{
    		fade = new AlphaAnimation(0.2f, 1);
    	}
        fade.setDuration(600);
        anim.addAnimation(fade);        
 
        anim.setAnimationListener(new Animation.AnimationListener() 
        {            
            public void onAnimationEnd(Animation animation) 
            {
            	AnimateRecordIcon(view, !from);
            }
 
            public void onAnimationRepeat(Animation animation) 
            {
            }
 
            public void onAnimationStart(Animation animation)
            {
            }
        });
 
        //Start animation
        view.startAnimation(anim);
	}
    
    /**
     * Shrinks the view to its centre over 800 ms while, from 400 ms to 900 ms, it also slides
     * right and down by its own size. The view is hidden at the end, and rview's folder animation
     * starts when this one starts.
     */
    public static void AnimateCapture(final View view, final View rview)
	{
    	AnimationSet anim = new AnimationSet(true);
    	
    	ScaleAnimation scale = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		scale.setStartOffset(0);
		scale.setDuration(800);
        anim.addAnimation(scale);

        TranslateAnimation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
    			Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
        slide.setDuration(500);
        slide.setStartOffset(400);
        anim.addAnimation(slide); 
		
        anim.setAnimationListener(new Animation.AnimationListener() 
        {            
            public void onAnimationEnd(Animation animation) 
            {
            	view.setVisibility(View.GONE);
            }
        
            public void onAnimationRepeat(Animation animation) 
            {
            }
 
            public void onAnimationStart(Animation animation)
            {
                view.setVisibility(View.VISIBLE);
                AnimateFolder(rview);
            }
        });
 
        //Start animation
        view.startAnimation(anim);
        view.setVisibility(View.VISIBLE);
	}
	
    /**
     * Slides the view up from 1.5 heights below over 800 ms, then after a 100 ms pause slides it
     * back down 1.5 heights from 900 ms to 1200 ms. The view is hidden when the set ends.
     */
    public static void AnimateFolder(final View view)
	{
    	AnimationSet anim = new AnimationSet(true);
    	TranslateAnimation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, 
    			Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.5f, 
    			Animation.RELATIVE_TO_SELF, 0.0f);
        slide.setDuration(800);
        slide.setStartOffset(0);
        anim.addAnimation(slide);
        
        TranslateAnimation slide2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, 
    			Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, 
    			Animation.RELATIVE_TO_SELF, 1.5f);
        slide2.setDuration(300);
        slide2.setStartOffset(900);
        anim.addAnimation(slide2);	
        
        anim.setAnimationListener(new Animation.AnimationListener() 
        {            
            public void onAnimationEnd(Animation animation) 
            {
            	view.setVisibility(View.GONE);
            }
 
            public void onAnimationRepeat(Animation animation) 
            {
            }
 
            public void onAnimationStart(Animation animation)
            {
                view.setVisibility(View.VISIBLE);
            }
        });
 
        //Start animation
        view.startAnimation(anim);
        view.setVisibility(View.VISIBLE);
	}
	
    /**
     * Posts the recording notification; tapping it opens MainActivity with the stop-record action
     * and the output file path. The fixed ID 101 means each call replaces the same notification
     * rather than adding another.
     */
    public static void UpdateNotification(String title, String content, int icon, int largeIcon, int color, String pkgClass, String videoPath)
    {
    	NotificationManager notificationManager = (NotificationManager) FCApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
    	final Intent main = new Intent(FCApplication.getAppContext(), MainActivity.class);
    	main.setFlags(Intent.FLAG_FROM_BACKGROUND);
		main.setAction("com.briritro.framecapture.StopRecord");
    	main.addCategory(Intent.CATEGORY_LAUNCHER);
    	main.putExtra("from_notification", true);
    	main.putExtra("OUTPUTFILE", videoPath);
    	// FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent and replaces its
    	// extras, so the notification always carries the latest videoPath.
    	PendingIntent pendingIntent = PendingIntent.getActivity(FCApplication.getAppContext(), 0, main, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder =
        		new NotificationCompat.Builder(FCApplication.getAppContext())
								.setContentTitle(title)
								.setContentText(content)
								.setSmallIcon(icon)
								.setLargeIcon(BitmapFactory.decodeResource(FCApplication.getAppResources(), largeIcon))
								.setColor(FCApplication.getAppContext().getResources().getColor(color))
								.setContentIntent(pendingIntent);
        Notification notification = builder.build();
        notificationManager.notify(101, notification);
    }
    
    /**
     * Ensures the capture root from the "pf_destiny" preference exists, with its VideoFolder and
     * AudioFolder. The root must be created first because mkdir makes only the last path
     * component. Results of mkdir are not checked.
     */
    public static void verifyCapturePath()
	{
    	final String filePath = PreferenceManager.getDefaultSharedPreferences(FCApplication.getAppContext()).getString("pf_destiny", Environment.getExternalStorageDirectory().getPath().toString() + "/FrameCapture");
    	File f = new File(filePath);
    	if(!f.exists())
    	{
    		f.mkdir();
    	}
    	final String captureVideoFolder = filePath + "/VideoFolder";
    	File f2 = new File(captureVideoFolder);
    	if(!f2.exists())
    	{
    		f2.mkdir();
    	}
    	final String captureAudioFolder = filePath + "/AudioFolder";
    	File f3 = new File(captureAudioFolder);
    	if(!f3.exists())
    	{
    		f3.mkdir();
    	}
	}
    
    /**
     * Builds the same video folder path verifyCapturePath creates, without creating it, so writing
     * there assumes verifyCapturePath ran first.
     */
    public static String videoResultPath()
    {
    	final String filePath = PreferenceManager.getDefaultSharedPreferences(FCApplication.getAppContext()).getString("pf_destiny", Environment.getExternalStorageDirectory().getPath().toString() + "/FrameCapture");
    	final String captureVideoFolder = filePath + "/VideoFolder";
    	return captureVideoFolder;    	
    }
    
    /**
     * Audio counterpart of videoResultPath, with the same reliance on verifyCapturePath having
     * created the folder.
     */
    public static String audioResultPath()
    {
    	final String filePath = PreferenceManager.getDefaultSharedPreferences(FCApplication.getAppContext()).getString("pf_destiny", Environment.getExternalStorageDirectory().getPath().toString() + "/FrameCapture");
    	final String captureAudioFolder = filePath + "/AudioFolder";
    	return captureAudioFolder;    	
    }

    

    /**
     * Checks if the app has permission to write to device storage
     *
     * If the app does not has permission then the user will be prompted to grant permissions
     */

    public static void verifyStoragePermissions(Activity activity) {
        // Check if we have write permission
        int permission = ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Only write access is checked, but both read and write are requested together. The user's
        // answer arrives in the activity's permission result callback under REQUEST_STORAGE.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_STORAGE
            );
        }
    }

    /**
     * Checks write access only; read access is not tested here.
     */
    public static boolean isGrantedStoragePermissions(Activity activity){
        int permission = ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        return true;
    }

    /**
     * Checks if the app has permission to use Internet
     *
     */

    public static void verifyInternetPermissions(Activity activity) {
        // Check if we have internet permission
        int permission = ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.INTERNET);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_INTERNET,
                    REQUEST_INTERNET
            );
        }
    }

    /**
     * Checks if the app has permission to write Settings
     *
     */

    public static void verifySettingsPermissions(Activity activity) {
        // Check if we have write settings permission
        int permission = ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_SETTINGS);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_SETTINGS,
                    REQUEST_SETTINGS
            );
        }
    }

    /**
     * Returns the state from before any prompt, so a first call returns PERMISSION_DENIED even if
     * the user then grants it. The granted result arrives in the activity callback under
     * REQUEST_AUDIO_RECORD.
     */
    public static int verifyAudioPermissions(Activity activity) {
        // Check if we have record audio permission
        int permission = ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.RECORD_AUDIO);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_RECORD_AUDIO,
                    REQUEST_AUDIO_RECORD
            );
        }
        return permission;
    }

    /**
     * Permission groups passed to requestPermissions; static fields initialise when the class
     * loads, so they are ready before any verify method runs.
     */
    private static String[] PERMISSIONS_STORAGE = {
        android.Manifest.permission.READ_EXTERNAL_STORAGE,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private static String[] PERMISSIONS_INTERNET = {
            android.Manifest.permission.INTERNET
    };

    private static String[] PERMISSIONS_SETTINGS = {
            android.Manifest.permission.WRITE_SETTINGS
    };

    private static String[] PERMISSIONS_RECORD_AUDIO = {
            android.Manifest.permission.RECORD_AUDIO
    };
    

    public static String PathToURI(String location)
    {
        return location;
    }
}
