package com.briritro.framecapture;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

/* activity class to show a video in fullscreen mode */
public class VideoPlayerActivity extends Activity {

	/**
	 * Message codes handled by handler, sent by the controller.
	 */
	public static final int INFO_TIME_COMPLETE = 8;
	public static final int VIDEO_ERROR = 9;
	public static final int START_AUDIO_RECORD = 10;
	public static final int STOP_AUDIO_RECORD = 11;
	public Bitmap ImageCapture;

	// Android logging tag
	public static final String TAG = "FC/VideoPlayerActivity";
	private Context mContext;

	public static final int INFO_TIME_INVISIBLE = 5;
	public static final int INFO_TIME_VISIBLE = 6;
	public static final int INFO_TIME_UPDATE = 7;
	public static final int PROGRESS_INVISIBLE = 0;
	public static final int PROGRESS_VISIBLE = 1;
	public static final int PROGRESS_UPDATE = 2;
	public static final int PROGRESS_COMPLETE = 3;
	/**
	 * -1 means the top of the progress bar has not been measured yet.
	 */
	private int mProgressTop = -1;
	private boolean isPlaying = false;
	private boolean bOutsideInitialized= false;

    private VideoView video;
    private MediaController ctlr;
	private Dialog alertDialog;
	// Progress bar and timer
	private View mInfoLayout;
	private View mInfoLayout2;
	private FCProgressBar mInfoProgress;
	private TextView mInfoBig;
	private TextView mInfo;
	private TextView mInfoDown;
	private DatabaseManager dB;
    private AudioManager audioManager;
    private CustomController customController;
    
	/**
	 * Null until openFile succeeds, and null when it fails.
	 */
	public int[] prVideoRes;
    
    private boolean mIsDubbing = false;
    private View mRecordIconLayout;
    private FCRecorder mRecord;
    private String mLocation;
    private SurfaceHolder customControllerSfH;
	private int mPosition;
	private int mHeldFrames;
	private byte[] nativePixels;
	private ByteBuffer buffer;
	private int mCurrPosition;
	private int mVideoWidth;
	private int mVideoHeight;
	private int mTimeMillis;
    
	// creates the activity and initiate all the members
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Loads AsyncTask's class on the calling thread so its static setup happens here. A
		// failure is ignored.
		try {
		    Class.forName("android.os.AsyncTask");
		  } catch(Throwable ignore) {
		    // ignored
		  }

		// initiate the activity
		super.onCreate(savedInstanceState);
		// Fullscreen with the screen kept on while the video plays.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		mContext= this;

		// set the view
		this.setContentView(R.layout.player_drag);		
		// setup the info layout and progress bar
		mInfoLayout= findViewById(R.id.info_layout);
		mInfoLayout2= findViewById(R.id.info_layout2);
		mRecordIconLayout = findViewById(R.id.vp_rel_layout_record);
		mInfoProgress= findViewById(R.id.info_progress);
		mInfoProgress.setMax(100);
		mInfoProgress.setProgress(0);
		mInfoBig= findViewById(R.id.player_time_big);
		mInfo= findViewById(R.id.player_time);
		mInfoDown= findViewById(R.id.player_time_down);
        
		
		customController = findViewById(R.id.customController);
		
        customController.setZOrderOnTop(true); //necessary to allow SurfaceView transparent
        customControllerSfH = customController.getHolder();
        customControllerSfH.setFormat(PixelFormat.TRANSLUCENT); //necessary to allow SurfaceView transparent
        
    	audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

        // video must be assigned before load(), which calls setVideoPath on it.
        video = findViewById(R.id.videoview1);
		load();
	}

	// Opens the video natively and starts playback from the stored position.
	@Override
	protected void onResume() {
		super.onResume();
		// A launch that names no file shows the same error as a file that cannot be opened.
		if (mLocation == null) {
			alertError();
			return;
		}
		File file = new File(mLocation.substring(7));

        try {
        	// Holds width in [0], height in [1] and duration in ms in [2]. The library is loaded
        	// in load() only for ACTION_VIEW intents. If it is not loaded, the native call throws
        	// UnsatisfiedLinkError, which is treated like a file that cannot be opened.
        	prVideoRes = openFile(mLocation);
        }catch(UnsatisfiedLinkError m)
        {
        	prVideoRes = null;
        }
        
        if(prVideoRes==null)
		{
            alertError();
		}
        else
        {
        	mInfoDown.setText(Util.millisToString(this.getDuration()));
        	
        	if(file.isFile()){
        		customController.setVideoView(video,handler);
        		customController.init();
        		customController.setLocation(mLocation.substring(7));
	            // Playback starts first, then jumps to the stored position of a known media item.
	            video.start();
	            
				Media media = dB.getMedia(mContext, this.mLocation);
				if (media != null) {
					video.seekTo((int)media.getTime());
				}
        	}
        }
        
	}

	// Called when the activity loses focus.
	@Override
	protected void onPause() {
		super.onPause();
		long time = 0;
		long duration = 0;
		
		if(video!=null)
		{
			time = video.getCurrentPosition();
			duration = video.getDuration();
		}

		// A stop within the last 2 s of the end resumes from the start next time: duration 60000
		// and time 58500 leave 1500 < 2000, so 0 is stored.
		if ((duration - time) < 2 * 1000)
			time = 0;
		
		// Only existing rows are updated. An unknown or missing location stores nothing.
		if (mLocation != null && dB.mediaItemExists(mLocation)) {
			dB.updateMedia(mLocation, DatabaseManager.mediaColumn.MEDIA_TIME, time);
		}
		
		// Stops an unfinished dubbing and deletes its temporary recording. The mIsDubbing check
		// makes the repeat in onStop do nothing after onPause.
		if (mIsDubbing) {
			mIsDubbing = false;
			mRecord.stop();
			Util.DeleteFile(Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+"FCtemp.m4a");
			customController.setDubbing(mIsDubbing);
		}
	}

	// Called when the activity loses visibility.
	@Override
	protected void onStop() {
		super.onStop();

		try {
			closeFile();
		}catch(UnsatisfiedLinkError e)
		{
			
		}

		if (mIsDubbing) {
			mIsDubbing = false;
			mRecord.stop();
			Util.DeleteFile(Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+"FCtemp.m4a");
			customController.setDubbing(mIsDubbing);
		}
	}

	// Called before the activity is destroyed.
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	// Start a video player activity with the correct parameters
	public static void start(Context context, String path) {
		VideoPlayerActivity.start(context, path, null, true);
	}

	// Start a video player activity with the correct parameters
	public static void start(Context context, String path, String title, Boolean dontParse) {
		// The extras set here are the ones load() reads back.
		Intent intent= new Intent(context, VideoPlayerActivity.class);
		// add the data to the intent and start the activity
		intent.putExtra("itemLocation", path);
		intent.putExtra("itemTitle", title);
		intent.putExtra("dontParse", dontParse);
		// dontParse is a Boolean, so null throws on unboxing. The two-argument start always passes
		// true.
		if (dontParse) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		}
		context.startActivity(intent);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	// loads the media item given in the intent
	private void load() {
		// get the intent
		mLocation=null;
		String title= null;

		// get the location and check it
		String localPlayerTitle= getResources().getString(R.string.title);
		if(getIntent().getAction() != null  && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
			// opened from another application
			bOutsideInitialized = true;
			System.loadLibrary("enlace");
		
			Uri data = getIntent().getData();

			if (data != null && data.getScheme() != null
					&& data.getScheme().equals("content")) {

				Cursor cursor = null;
				try {
					cursor = getContentResolver().query(data,new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
					if (cursor != null) {
						int column_index = cursor .getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
						if (cursor.moveToFirst()) {
							mLocation = Util.pathToUri(cursor.getString(column_index));
						}
						cursor.close();
					} else
					{
						mLocation = Util.pathToUri(data.getPath());
					}

				} catch (Exception e) {
					if (cursor != null)
						cursor.close();
					// Couldn't read from media or MMS
					// let's assume it's a simple path instead
					mLocation = data.getPath();
					// Adds the prefix because later code strips exactly 7 characters.
					if (!mLocation.startsWith("file://"))
						mLocation = "file://" + mLocation;
					Log.e(TAG, "Couldn't read the file from media or MMS");
				}
			}
			else
				if(getIntent().getDataString()!=null)
				{
					mLocation = getIntent().getDataString();

					getIntent().toURI();

					try {
						// Decodes percent escapes as UTF-8, so "%20" becomes a space before the
						// path is used.
						mLocation = URLDecoder.decode(mLocation,"UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

				}

		} else {
			// normal case: get the local path (or file:// URL) and title
			if (getIntent().getExtras()!=null) {
				mLocation= getIntent().getExtras().getString("itemLocation");
				title= getIntent().getExtras().getString("itemTitle");
				getIntent().getExtras().getBoolean("dontParse");
			}
		}

        // dB is first set here, and onResume and onPause depend on it.
        dB = DatabaseManager.getInstance(mContext);

		String videoToBePlayed = mLocation;

		if (videoToBePlayed != null && videoToBePlayed.length() > 0) {
			video.setVideoPath(mLocation.substring(7));
			localPlayerTitle = videoToBePlayed;
			if(videoToBePlayed.startsWith("file:"))
			{
				// use the file name without extension as title
				File file= new File(videoToBePlayed);
				title= file.getName();
				// The title drops only the last extension: "a.b.mp4" gives "a.b", and a name
				// without a dot is kept whole.
				int i = title.lastIndexOf('.');
				if (i != -1) {
					title = title.substring(0, i);
				}
				localPlayerTitle = title;
			}
		} else {
			if (title!=null)
				localPlayerTitle= title;
		}
		
		// videoTitle names the album folder that saveVideoFrame writes into.
		videoTitle = localPlayerTitle;
	}
	
	private void onUpdatePosition(int pPosition, int pHeldFrames) {
		mPosition = pPosition;
		mHeldFrames = pHeldFrames;
	 }	
	
	private void onUpdateTime(double millisec) {
		mTimeMillis = (int)millisec;
	}
	
	
	public Bitmap getFrameAtTime(int milisecs,int[] frameInfo) {
		
		
		if(prVideoRes==null)
			return(null);
		
		if(prVideoRes[0]==0 || prVideoRes[1]==0)
			return(null);
		
        // RGB_565 takes 2 bytes per pixel, so the native buffer must hold width*height*2 bytes,
        // e.g. 640x480 needs 614400. copyPixelsFromBuffer throws when the buffer is smaller.
        Bitmap newImage = Bitmap.createBitmap(prVideoRes[0],prVideoRes[1], Bitmap.Config.RGB_565);
        
        try {
        	// If drawFrameAt throws, nativePixels still holds the bytes of the previous call, and
        	// those are copied. If it returns null, the bitmap is left blank.
        	nativePixels = drawFrameAt(milisecs);
        }catch(java.lang.IllegalArgumentException e)
        {
        	e.printStackTrace();
        }
        
        // frameInfo needs at least two slots. It receives the last values passed to onUpdatePosition.
        frameInfo[0] = mPosition;
        frameInfo[1] = mHeldFrames;
        if (nativePixels!=null)
        {
	        buffer = ByteBuffer.wrap(nativePixels);
	        newImage.copyPixelsFromBuffer(buffer);
        }
        
        return newImage;
	}
	
	public Bitmap getNextFrame(int[] frameInfo) {
		
		Bitmap newImage;
		
        // Requires a successful openFile. drawFrame(0) steps forward, drawFrame(1) steps back.
        newImage = Bitmap.createBitmap(prVideoRes[0],prVideoRes[1], Bitmap.Config.RGB_565);
        
        
        try {
        	nativePixels = drawFrame(0);
        }catch(java.lang.IllegalArgumentException e)
        {
        	e.printStackTrace();
        }
        
        frameInfo[0] = mPosition;
        frameInfo[1] = mHeldFrames;
        
        
        Log.i(TAG, "width="+video.getWidth()+" height="+video.getHeight());
        
        if (nativePixels!=null)
        {
	        buffer = ByteBuffer.wrap(nativePixels);
	        newImage.copyPixelsFromBuffer(buffer);
        }
        
        return newImage;
	}
	
	public Bitmap getPreviousFrame(int[] frameInfo)
	{
		Bitmap newImage;
		
        newImage = Bitmap.createBitmap(prVideoRes[0],prVideoRes[1], Bitmap.Config.RGB_565);
        
        
        try {
        	nativePixels = drawFrame(1);
        }catch(java.lang.IllegalArgumentException e)
        {
        	e.printStackTrace();
        }
        
        frameInfo[0] = mPosition;
        frameInfo[1] = mHeldFrames;
        
        Log.i(TAG, "width="+video.getWidth()+" height="+video.getHeight());
        
        if (nativePixels!=null)
        {
	        buffer = ByteBuffer.wrap(nativePixels);
	        newImage.copyPixelsFromBuffer(buffer);
        }
        
        return newImage;
		
	}

	// native methods implemented by the 'enlace' library
	private native int[] openFile(String path);

	private native byte[] drawFrameAt(int milisecs);
	
	private native byte[] drawFrame(int direction);
	
	private native void closeFile();
	
	public void saveVideoFrame(Bitmap pImage, int milisecs, int[] frameInfo)
	{

		//make directory if it doesn't exist
	    String capturePath = PreferenceManager.getDefaultSharedPreferences(FCApplication.getAppContext()).getString("pf_destiny", Environment.getExternalStorageDirectory().getPath().toString()+"/FrameCapture");
	    File file = new File(capturePath);
		
	    if (!file.exists())
			file.mkdir();
	    
		String friendlyDateName = "";
		String AlbumName = "";
		String fileExtension = ".jpg";
		int setWidth = 0;
		int setHeight = 0;

		AlbumName = capturePath+"/"+videoTitle;
		
		Date date = new Date();
		// The hour H is not zero-padded: 09:05:07 gives "...90507" and 19:05:07 gives "...190507".
		// Two saves in the same second get the same name, and the later one replaces the earlier
		// file.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHmmss");
		friendlyDateName = format.format(date);
		
		//obtener las preferencias del usuario
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(FCApplication.getAppContext());
		
		String resolution = settings.getString("set_resolution", "1");
		// Resolu: 1 -> orignal, 2 -> 1280x720, 3 -> 800x480, 4 -> 320x240
		
		
		if(resolution.equalsIgnoreCase("1"))
		{
			setWidth = this.prVideoRes[0];
			setHeight = this.prVideoRes[1];
		}
		else
			if(resolution.equalsIgnoreCase("2"))
			{
				setWidth = 1280;
				setHeight = 720;
			}
		else
			if(resolution.equalsIgnoreCase("3"))
			{
				setWidth = 800;
				setHeight = 480;
			}
		else
			if(resolution.equalsIgnoreCase("4"))
			{
				setWidth = 320;
				setHeight = 240;
			}
		else
		{
			setWidth = video.getWidth();
			setHeight = video.getHeight();
		}
		
		File dir = new File(AlbumName);
		
		
		if (!dir.exists())
			dir.mkdir();
		
		
        Bitmap newImage;
         
        if (pImage==null)
        {	
	        // Only frames extracted here get the time stamp. A bitmap passed in is saved as it is.
	        newImage = getFrameAtTime(milisecs,frameInfo);
	        
			if (PreferenceManager.getDefaultSharedPreferences(FCApplication.getAppContext()).getBoolean("pf_add_time",false))
				newImage = Util.addTimeInMillis(newImage, Util.millisToStringMillis(milisecs),getWidth());
        }
        else
        {
			newImage = pImage;
        }
        
        // Scaling ignores aspect ratio, so a 4:3 source saved at preset 2 is stretched to
        // 1280x720.
        if (newImage.getWidth() != setWidth || newImage.getHeight() != setHeight)
        	newImage  = Bitmap.createScaledBitmap(newImage, setWidth, setHeight, true);
        
        // Rotate the capture when its orientation differs from the view's orientation
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.HONEYCOMB_MR2 && ( (video.getWidth() > video.getHeight() && newImage.getWidth() < newImage.getHeight()) || (video.getWidth() < video.getHeight() && newImage.getWidth() > newImage.getHeight()) ) )
        {
        	Matrix matrixOrient = new Matrix();
        	matrixOrient.postRotate(90);
            
        	newImage = Bitmap.createBitmap(newImage,0, 0, newImage.getWidth(), newImage.getHeight(),matrixOrient,true); // recreating bit map
        }
        
        System.gc();
        
		//get the format of the image
		String format_resolution = settings.getString("set_format",
				"1");
		
		// "1" selects JPEG, anything else PNG. The quality of 100 has no effect on PNG.
		if (format_resolution.equalsIgnoreCase("1")) fileExtension = ".jpg";
		else fileExtension = ".png";
		
        try {
			FileOutputStream fos = null;
		
				if(format_resolution.equalsIgnoreCase("1"))
				{
					File Imagefile = new File(AlbumName+"/"+friendlyDateName + fileExtension);
					fos = new FileOutputStream(Imagefile);
			        // Use the compress method on the BitMap object to write image to the OutputStream
					newImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				}

				else {
					File Imagefile = new File(AlbumName+"/"+friendlyDateName + fileExtension);
					fos = new FileOutputStream(Imagefile);
			        // Use the compress method on the Bitmap object to write image to the OutputStream
					newImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
				}
				fos.close();
			
		    
	    }
	    
	    catch (IOException e) {
	    	
	    	// Built array for toast message and create the toast message
			CharSequence text = getResources().getString(R.string.storage);
			int duration = Toast.LENGTH_LONG;
			Toast toast = Toast.makeText(this, text, duration);
			toast.show();
	       
	    }
		
		System.gc();
		
		// ImageCapture keeps the saved frame scaled to the current view size.
		ImageCapture  = Bitmap.createScaledBitmap(newImage, video.getWidth(), video.getHeight(), true);

	    DisplayMetrics metrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
	}
	
	public void rotate()
	{
		alertDialog = CommonDialogs.rotateDialog(this,new FCRunnable() {
			@Override
			public void run(Object position)
			{
				rotateSelected(String.valueOf(position));
			}
		});
		
		alertDialog.show();
		
	}
	
	public void rotateSelected(final String nPos)
	{
			alertDialog.dismiss();
			
			alertDialog = CommonDialogs.rotateDialogConfirm(this,new FCRunnable() {
				@Override
				public void run(Object position)
				{
					// The native file is closed before the video is handed over. The external
					// branch then queues the task in the database, relaunches MainActivity and
					// ends the whole process.
					closeFile();
					
					if(bOutsideInitialized){
						dB.addTaskRotate(mLocation.substring(7), nPos,"ROTATE","");

						Intent mainIntent = new Intent("android.intent.action.MAIN");
						mainIntent.setComponent(new ComponentName( "com.briritro.framecapture", "com.briritro.framecapture.MainActivity"));
						startActivity(mainIntent);
						System.exit(0);
						
					}
					else
					{
						Intent intentRotate = new Intent(mContext, RotateActivity.class);
				
						// Fields are separated by spaces, so the path is Uri.encode'd to keep its
						// own spaces (and slashes) from splitting them. The fourth field is left
						// empty.
						intentRotate.putExtra("parameters", Uri.encode(mLocation.substring(7))+" "+nPos+" "+"ROTATE"+" ");
						startActivity(intentRotate);
					}
				}
			});

			alertDialog.show();

	}
	
	private int getCurrPosition() {
		return mCurrPosition;
	}

	private void setCurrPosition(int currPosition) {
		mCurrPosition = currPosition;
	}
	

	private boolean getisPlaying() {
		return isPlaying;
	}

	private void setisPlaying(boolean isPlaying) {
		this.isPlaying = isPlaying;
	}
	
	public void audioOption()
	{
		alertDialog = CommonDialogs.audioDialog(this,new FCRunnable() {
			@Override
			public void run(Object position)
			{
				audioSelected(String.valueOf(position));
			}
		});
		
		alertDialog.show();
		
	}
	
	
	public void audioSelected(final String nPos)
	{
		alertDialog.dismiss();
		
		alertDialog = CommonDialogs.audioDialogConfirm(nPos,this,new FCRunnable() {
			@Override
			public void run(Object position)
			{
				// 0 Suprimir audio de vídeo, 1 cargar pista desde explorador, 2 grabar pista de audio.
				if(nPos.equalsIgnoreCase("0"))
				{
					closeFile();
					if(bOutsideInitialized){
						dB.addTaskRotate(mLocation.substring(7), nPos,"AUDIO","");

						Intent mainIntent = new Intent("android.intent.action.MAIN");
						mainIntent.setComponent(new ComponentName( "com.briritro.framecapture", "com.briritro.framecapture.MainActivity"));
						startActivity(mainIntent);
						System.exit(0);
						
					}
					else
					{
						Intent intentRotate = new Intent(mContext, RotateActivity.class);
				
						intentRotate.putExtra("parameters", Uri.encode(mLocation.substring(7))+" "+nPos+" "+"AUDIO"+" ");
						startActivity(intentRotate);
					}
				}
				else
					if(nPos.equalsIgnoreCase("1"))
					{
						Intent intentSelectAudio = new Intent(mContext, AudioSelectActivity.class);
						
						intentSelectAudio.putExtra("videolocation", mLocation);
						// Request code 1 marks the audio selection result.
						startActivityForResult(intentSelectAudio, 1);
						
						
					}else
						if(nPos.equalsIgnoreCase("2") && Util.verifyAudioPermissions(VideoPlayerActivity.this) == PackageManager.PERMISSION_GRANTED)
						{
							// Recording itself starts only when START_AUDIO_RECORD arrives.
							mIsDubbing = true;
							customController.setDubbing(mIsDubbing);
						}
			}
		});
		
		alertDialog.show();
	}
    
    /**
     * The height comes before the width. Scaling 200x100 to width 400 and height 50 uses factors 2
     * and 0.5.
     */
    public Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
	    int width = bm.getWidth();
	    int height = bm.getHeight();
	    float scaleWidth = ((float) newWidth) / width;
	    float scaleHeight = ((float) newHeight) / height;
	    // CREATE A MATRIX FOR THE MANIPULATION
	    Matrix matrix = new Matrix();
	    // RESIZE THE BIT MAP
	    matrix.postScale(scaleWidth, scaleHeight);

	    // "RECREATE" THE NEW BITMAP
	    return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
	}

	private String videoTitle;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
	        /*
	         * 
	         Si el estatus de msg.what es igual a PROGRESS_UPDATE quiere decir que se esta reproduciendo el video, por
	         lo tanto se debe conocer el tiempo del video para poder posicionar la barra del progreso. Para ello el mensaje
	         incluira el tiempo del video, en caso de que no lo incluya, la aplicación se encargará de consultarlo.
	         */
			// times are shown with milliseconds unless the position had to be queried
			boolean showMillis = true;
			if (msg.what == PROGRESS_UPDATE) {
				int newTime = msg.arg1;

				//si newTime es igual a -1 quiere decir que no incluyo el tiempo del video y, por lo tanto, la aplicacion lo va
				//a consultar por su cuenta, para, de esta forma, conocer la direccion a la cual debe moverse la barra del progreso
				if (newTime==-1)
				{
					newTime=video.getCurrentPosition();
					showMillis = false;
				}

				// Gives the percentage rounded to hundredths, then truncated by the integer
				// division: 30000 of 120000 ms gives 0.25*10000 = 2500, then 2500/100 = 25.
				// getDuration() must be positive.
				int pos = (int) Math.rint((float) newTime / (float) getDuration() * 100f * 100f) / 100;
								
				// milli-seconds
				int totalSeconds = newTime / 1000; //convertido a segundos
				int minutes = totalSeconds / 60; //convertido a minutos
				int seconds = totalSeconds % 60; //convertido a segundos
				//cadena con el tiempo mostrado
				String timeText;
				if (seconds<10) 
					timeText = String.valueOf(minutes) + ":0" + String.valueOf(seconds);
				else
					timeText = String.valueOf(minutes) + ":" + String.valueOf(seconds);

                mInfoProgress.setMax(100);
				mInfoProgress.setProgress(pos);
				
				// mInfo shows the remaining time. mInfoDown and mInfoBig show the elapsed time.
				mInfo.setText((showMillis)?Util.millisToStringMillis(getDuration() - newTime):Util.millisToString(getDuration() - newTime));
				mInfoDown.setText((showMillis)?Util.millisToStringMillis(newTime):Util.millisToString(newTime));
				mInfoBig.setText((showMillis)?Util.millisToStringMillis(newTime):Util.millisToString(newTime));
			}
			
			// showMillis changes only inside the PROGRESS_UPDATE branch, so it is still true here and
			// the millisecond formats are always used.
			if (msg.what==PROGRESS_COMPLETE) {

				// milli-seconds
				int totalSeconds = video.getDuration() / 1000; //convertido a segundos
				int minutes = totalSeconds / 60; //convertido a minutos
				int seconds = totalSeconds % 60; //convertido a segundos
				//cadena con el tiempo mostrado, este es el tiempo total del video convertido
				String timeText;
				if (seconds<10) 
					timeText = String.valueOf(minutes) + ":0" + String.valueOf(seconds);
				else
					timeText = String.valueOf(minutes) + ":" + String.valueOf(seconds);
                mInfoProgress.setMax(100);
                mInfoProgress.setProgress(100);
				mInfo.setText((showMillis)?"0:00.000":"0:00");
				mInfoDown.setText((showMillis)?Util.millisToStringMillis(video.getDuration()):Util.millisToString(video.getDuration()));
			}

			// Hiding the progress also hides the time layout, but PROGRESS_VISIBLE shows only the
			// progress layout.
			if (msg.what==PROGRESS_INVISIBLE) {
				mInfoLayout.setVisibility(View.GONE);
                mInfoLayout2.setVisibility(View.GONE);
			}

			if (msg.what==PROGRESS_VISIBLE) {
				mInfoLayout.setVisibility(View.VISIBLE);
			}
			

			if (msg.what==INFO_TIME_INVISIBLE) {
				mInfoLayout2.setVisibility(View.GONE);
			}

			if (msg.what==INFO_TIME_VISIBLE) {
				mInfoLayout2.setVisibility(View.VISIBLE);
			}
			
			if (msg.what==INFO_TIME_UPDATE) {
				int tim = msg.arg1;

				mInfoBig.setText((showMillis)?Util.millisToStringMillis(tim):Util.millisToString(tim));
			}
			
			if (msg.what==VIDEO_ERROR){
				
				alertError();
				
			}

			if (msg.what==START_AUDIO_RECORD){
				
				mRecordIconLayout.setVisibility(View.VISIBLE);
				Util.AnimateRecordIcon(mRecordIconLayout, true);
				
				// Each recording gets a new FCRecorder. The previous one is not reused.
				mRecord = new FCRecorder();
				mRecord.start();
				
			}
			
			if (msg.what==STOP_AUDIO_RECORD){
				
				mRecordIconLayout.setVisibility(View.GONE);
				
				// STOP_AUDIO_RECORD must come after START_AUDIO_RECORD, because mRecord is only
				// created there.
				mRecord.stop();    // stop recording

				mIsDubbing = false;
				
				if(bOutsideInitialized){
					
					// This is the same temporary file that onPause and onStop delete when dubbing
					// is interrupted.
					dB.addTaskRotate(mLocation.substring(7),"2","AUDIO",Environment.getExternalStorageDirectory().getAbsolutePath()+"/FCtemp.m4a");

					Intent mainIntent = new Intent("android.intent.action.MAIN");
					mainIntent.setComponent(new ComponentName( "com.briritro.framecapture", "com.briritro.framecapture.MainActivity"));
					startActivity(mainIntent);
					System.exit(0);
					
				}else{
					Intent intentRotate = new Intent(mContext, RotateActivity.class);
					
					intentRotate.putExtra("parameters", Uri.encode(mLocation.substring(7))+" "+"2"+" "+"AUDIO"+" "+Environment.getExternalStorageDirectory().getAbsolutePath()+"/FCtemp.m4a");
					startActivity(intentRotate);
					finish();
				}
				
			}
			
		}
	};
	
	public float getVolume()
	{
		// Returns the music volume as a fraction from 0 to 1, e.g. 7 of 15 gives about 0.467.
		return ((float)(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)))/((float)(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)));
	}
	
	public int getDuration() {
		return prVideoRes[2];
	}
	
	public int getWidth() {
		return prVideoRes[0];
	}
	
	public void resetProgressPosition() {
		mProgressTop = -1;
	}
	
	/**
	 * The top is measured once and cached. resetProgressPosition forces a new measurement after a
	 * layout change.
	 */
	public int getProgressTop() {
		if (mProgressTop==-1) {
			int[] location = {0,0};
			mInfoProgress.getLocationOnScreen(location);
			mProgressTop = location[1];
		}
		return mProgressTop;
	}

	public int getProgressBottom() {
		int[] location = {0,0};
		mInfoProgress.getLocationOnScreen(location);
		return getProgressTop() + mInfoProgress.getHeight();
	}
	
	public void ProgressSizeChange()
	{
		customController.ProgressSizeChange();
	}
	
	private void alertError()
	{
		
		alertDialog = CommonDialogs.videoErrorDialog(this,new FCRunnable() {
			@Override
			public void run(Object position)
			{
				finish();
			}
		});

		alertDialog.show();
	}
	
}
