/*
 * Shows the images of one folder, whose path arrives in the "parameters" extra, one at a time in a
 * ViewFlipper, with a strip of 150-pixel thumbnail cells below it whose child positions match
 * ImageAdapter positions. Each move, whether from a swipe, a thumbnail click, nextImage, prevImage
 * or a delete, ends by stepping mCurrentIndex one place with wraparound, decoding that file at
 * display size into the next of three flipper ImageViews and fitting it with resetImage. After
 * that, onHsvMove moves the blue highlight, the counter text and the strip scroll. mCurrentIndex,
 * mMaxIndex and mCurrentView are shared by all these paths and must stay in step with the adapter.
 * Scrolling the strip restarts a short-delay thread that rebuilds the strip on the UI thread,
 * loading real thumbnails only around the cell nearest the screen center.
 */
package com.briritro.framecapture.gallery;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import androidx.core.content.FileProvider;

import com.briritro.framecapture.CommonDialogs;
import com.briritro.framecapture.FCApplication;
import com.briritro.framecapture.FCRunnable;
import com.briritro.framecapture.MyContextWrapper;
import com.briritro.framecapture.R;
import com.briritro.framecapture.Util;
import com.briritro.framecapture.ui.touch.TouchActivity;
import com.briritro.framecapture.util.ImageAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

public class GalleryActivity extends TouchActivity implements ViewSwitcher.ViewFactory, HorizontalScrollViewCustome.ScrollViewListener {

  // constants
  private static final int EXIT = 0;
  /**
   * Minimum horizontal travel in pixels between the down and up events of a fling for it to count
   * as a swipe.
   */
  private static final int SWIPE_MIN_DISTANCE = 120;
  /**
   * A fling whose vertical drift exceeds this many pixels is rejected whatever its horizontal
   * travel.
   */
  private static final int SWIPE_MAX_OFF_PATH = 250;
  /**
   * Minimum horizontal speed, in pixels per second as GestureDetector reports it, for a swipe to
   * change image.
   */
  private static final int SWIPE_THRESHOLD_VELOCITY = 200;
  // object for drawing greed of thumbnails
  private ImageAdapter mImageAdapter;

  private GalleryView mCustomGView;
  private HorizontalScrollViewCustome mHsv;
  private LinearLayout mGallery;
  private TextView mInfo;
  private TextView mNomedia;
  /**
   * Replaced by a new thread on every strip scroll. onCreate makes an unstarted one so that the
   * first scroll finds it non-null, since onScrollChanged does nothing while this is null.
   */
  private UpdateViewsGallery mGalleryThread;
  /**
   * Last horizontal scroll offset of the strip in pixels; onResume rebuilds the strip around it.
   */
  private int mScroll = 0;
  private String mSDCardPath;

  private ViewFlipper mViewFlipper;
  private Animation mSlideLeftIn;
  private Animation mSlideLeftOut;
  private Animation mSlideRightIn;
  private Animation mSlideRightOut;

  private GestureDetector mGestureDetector;
  View.OnTouchListener gestureListener;
  /**
   * Which flipper ImageView holds the shown image: 0 is zero, 1 is one, 2 is two. nextViewFlipper
   * advances 0, 1, 2, 0 and prevViewFlipper goes 0, 2, 1, 0.
   */
  private int mCurrentView = 0;
  /**
   * Adapter position of the shown image, which is also the index of the highlighted child in
   * mGallery, since every image has exactly one cell there.
   */
  private int mCurrentIndex = 0;
  /**
   * Always count minus one, so -1 when the folder is empty; onResume resets it and deleteImage
   * lowers it after each removal.
   */
  private int mMaxIndex = 0;

  private RelativeLayout mControlGallery;
  /**
   * Display size in pixels, refreshed by getScreenConfig; mScreenW drives the strip centering
   * arithmetic.
   */
  int mScreenW;
  int mScreenH;
  private ImageView mCurrentImageView = null;
  /**
   * Fit scale computed by the last resetImage call and handed out by getMinZoomScale.
   */
  private float mMinZoomScale = 1.0f;

  FileOutputStream output = null;

  OutputStreamWriter writer = null;

  /**
   * Called when the activity is first created.
   * 
   * @param savedInstanceState
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    try {
      // Loads the AsyncTask class before anything else runs; any failure is ignored.
      Class.forName("android.os.AsyncTask");
    } catch (Throwable ignore) {
    }
    super.onCreate(savedInstanceState);

    Bundle b = getIntent().getExtras();
    mSDCardPath = b.getString("parameters");
    // The slash is appended so the value handed to ImageAdapter names a directory.
    mSDCardPath = mSDCardPath + "/";

    setContentView(R.layout.grid);

    mInfo = findViewById(R.id.image_count);
    mNomedia = findViewById(R.id.no_image_found);
    mCustomGView = findViewById(R.id.customGalleryView);
    mCustomGView.setZOrderOnTop(true);
    mCustomGView.getHolder().setFormat(PixelFormat.TRANSPARENT);
    mHsv = findViewById(R.id.hsv_gallery);
    mHsv.setScrollViewListener(this);

    mGallery = findViewById(R.id.gallery);
    mControlGallery = findViewById(R.id.gallery_layout);
    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.trash);
    // The trash bitmap is decoded only to measure it, so the control bar ends up 10 pixels taller
    // than that icon.
    mControlGallery.getLayoutParams().height = (bitmap.getHeight() + 10);
    mControlGallery.requestLayout();
    Log.v("currentIndex", "Index: " + mCurrentIndex);

    mViewFlipper = this.findViewById(R.id.flipper);
    mSlideLeftIn = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
    mSlideLeftOut = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);
    mSlideRightIn = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
    mSlideRightOut = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);

    // Fades are only the starting transition; a swipe installs slide animations, which then stay
    // in place for later button and thumbnail moves too.
    mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
    mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
    // handling right and left swipe in ViewFlipper control
    mGestureDetector = new GestureDetector(new MyGestureDetector());
    // Forwards touches to mGestureDetector and reports whether a gesture consumed them.
    gestureListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (mGestureDetector.onTouchEvent(event)) {
                return true;
            }
            return false;
        }
    };

    // Created with run false and never started, so it can only serve as the thread that
    // onScrollChanged replaces.
    mGalleryThread = new UpdateViewsGallery(0);
    mGalleryThread.setRunning(false);
  }
  
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // The screen size is read again before re-centering, because the strip offset depends on
    // mScreenW; passing mCurrentIndex clears and re-highlights the same cell.
    getScreenConfig();
    onHsvMove(mCurrentIndex);
  }

  @Override
  protected void onResume() {
    super.onResume();
    getScreenConfig();
    ImageView curImage;
    // The view the flipper shows now, which after next or previous steps is not always the first.
    curImage = ((ImageView) mViewFlipper.getCurrentView());

    mImageAdapter = null;
    // The adapter is rebuilt on every resume, so files added or removed while paused show up here.
    mImageAdapter = new ImageAdapter(this, mSDCardPath);
    mMaxIndex = (mImageAdapter.getCount() - 1);
    // Images removed elsewhere while paused can leave the index past the end; it then falls back
    // to the last image.
    if (mCurrentIndex > mMaxIndex) {
      // With no images mMaxIndex is -1, and Math.max keeps the index at 0 instead of letting it go
      // negative.
      mCurrentIndex = Math.max(mMaxIndex, 0);
    }

    if(mImageAdapter.getCount() > 0){

      Display display = getWindowManager().getDefaultDisplay();
      BitmapFactory.Options options = new BitmapFactory.Options();
      Bitmap bitmap;
      BitmapDrawable bmd;
      try{
          // The file is decoded scaled down to about the display size. If that runs out of memory,
          // the retry below reads every fourth pixel in each dimension, so a 4000x3000 file
          // decodes to 1000x750.
          bitmap = Util.decodeSampledBitmapFromSource(ImageAdapter.getImage(mCurrentIndex), Util.getDisplaySize(display).x, Util.getDisplaySize(display).y);
          bmd = new BitmapDrawable(bitmap);
      } catch(OutOfMemoryError e){ // fall back to a coarser subsample
          options.inSampleSize = 4;
          bitmap = BitmapFactory.decodeFile(ImageAdapter.getImage(mCurrentIndex), options);
          bmd = new BitmapDrawable(bitmap);
      }

      // The image replaces the one in the view already on screen, so mCurrentView does not change
      // here.
      curImage.setImageDrawable(bmd);
      resetImage(curImage, bmd);

    }else{
      curImage.setImageDrawable(null);
    }

    System.gc();

    // The strip is rebuilt around the last scroll offset, because the adapter and so the cell
    // count may have changed.
    addViewsToGallery(mScroll);
    if(mImageAdapter.getCount() > 0){
      // Images may have appeared since a delete of the last one hid the flipper.
      mViewFlipper.setVisibility(View.VISIBLE);
      mNomedia.setVisibility(TextView.GONE);
      // Clears and re-sets the highlight on the same cell, refreshes the counter and re-centers
      // the strip.
      onHsvMove(mCurrentIndex);
    }else{
      mInfo.setText("0 / 0");
      mNomedia.setVisibility(TextView.VISIBLE);
    }
  }

  /**
   * Stores the default display's width and height in pixels for the strip arithmetic.
   */
  private void getScreenConfig() {
    DisplayMetrics localDisplayMetrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(localDisplayMetrics);
    mScreenH = localDisplayMetrics.heightPixels;
    mScreenW = localDisplayMetrics.widthPixels;
  }

  /**
   * Action in the event of a click on the horizontal scroll images
   * 
   * @param id
   *            id of the element
   */
  public void onHsvClick(int id) {
    // To land on the clicked position, the index is set one step short of it and the one-step
    // flipper move then loads it. For example, with 2 shown, a click on 5 sets 4 and
    // nextViewFlipper reaches 5; a click on 1 sets 2 and prevViewFlipper reaches 1. A click on the
    // shown image takes the else branch and reloads it.
    int nextIndex = mImageAdapter.getPositionById(id);

    if (mCurrentIndex >= 0 && mCurrentIndex < mImageAdapter.getCount()) {
      mGallery.getChildAt(mCurrentIndex).setBackgroundColor(Color.TRANSPARENT);
    }

    if (nextIndex > mCurrentIndex) {
      mCurrentIndex = nextIndex - 1;
      nextViewFlipper();
    } else {
      mCurrentIndex = nextIndex + 1;
      prevViewFlipper();
    }

    mInfo.setText(String.valueOf(mCurrentIndex + 1) + " / " + String.valueOf(mImageAdapter.getCount()));
    // Cells are 150 pixels wide, so an offset of (i + 1) * 150 - W/2 - 75 puts the middle of cell
    // i at screen center. With W = 1080 and i = 10 the offset is 1035, and cell 10's middle at
    // 1575 sits at 540.
    mHsv.scrollTo(((mCurrentIndex + 1) * 150) - mScreenW / 2 - 75, 0);
    mGallery.getChildAt(mCurrentIndex).setBackgroundColor(getResources().getColor(R.color.blue));
  }

  /**
   * Callers save the index before moving and pass it here, so only that old cell loses its
   * highlight before the new mCurrentIndex cell gets it.
   */
  public void onHsvMove(int prev) {
    if (prev >= 0 && prev < mImageAdapter.getCount()) {
      mGallery.getChildAt(prev).setBackgroundColor(Color.TRANSPARENT);
    }

    if(mImageAdapter.getCount() > 0){
        mInfo.setText(String.valueOf(mCurrentIndex + 1) + " / " + String.valueOf(mImageAdapter.getCount()));
        mHsv.scrollTo(((mCurrentIndex + 1) * 150) - mScreenW / 2 - 75, 0);
        mGallery.getChildAt(mCurrentIndex).setBackgroundColor(getResources().getColor(R.color.blue));
    }
  }

  /**
   * Builds a thumbnail cell holding the adapter's view for the given position
   * 
   * @param position
   * @return the thumbnail cell
   */
  View insertPhoto(int position) {
    LinearLayout layout = new LinearLayout(getApplicationContext());
    // This fixed 150-pixel width is the one the scroll and centerIndex arithmetic assumes.
    layout.setLayoutParams(new ViewGroup.LayoutParams(150, 100));
    layout.setGravity(Gravity.CENTER);

    layout.addView(mImageAdapter.getView(position, null, null));
    return layout;
  }

  /**
   * An empty cell of the same size keeps strip positions and widths aligned with adapter positions
   * without loading a thumbnail.
   */
  View insertPhotoNull(int position) {
    LinearLayout layout = new LinearLayout(getApplicationContext());
    layout.setLayoutParams(new ViewGroup.LayoutParams(150, 100));
    layout.setGravity(Gravity.CENTER);

    return layout;
  }

  public void editImage() {

    if (mImageAdapter.getCount() > 0) {
        Context context = FCApplication.getAppContext();
        Intent intent = new Intent(context, EditionActivity.class);
        // The start goes through the application context rather than this activity, which Android
        // only allows with FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.putExtra("parameters", Util.stripTrailingSlash(ImageAdapter.getImage(mCurrentIndex)));
        context.startActivity(intent);
    }
  }


  /**
   * Wraps from the last image to the first; with no images nothing moves, and the unchanged index
   * is returned.
   */
  public int nextImage() {
    if(mImageAdapter.getCount() > 0){
        int prevIndex = mCurrentIndex;
        nextViewFlipper();// next image in the imageView             
        onHsvMove(prevIndex);
    }

    return mCurrentIndex;
  }

  public int prevImage() {
    if(mImageAdapter.getCount() > 0){
        int prevIndex = mCurrentIndex;    
        prevViewFlipper();// the previous image in the imageView             
        onHsvMove(prevIndex);
    }

    return mCurrentIndex;
  }
  
  public void shareImage() {
    if (mImageAdapter.getCount() > 0) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        String path = ImageAdapter.getImage(mCurrentIndex);

        File imageFile = new File(path);
        
        // The extension is whatever follows the last dot. A name without a dot gives lastIndexOf
        // -1, so the whole name is passed to the MIME lookup.
        int extensionStartPoint = imageFile.getName().lastIndexOf(".") + 1;
        String extension = imageFile.getName().substring(extensionStartPoint);
        
        intent.setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        // FileProvider only builds a content URI for files under the paths configured for this
        // authority, and throws otherwise.
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.
                getUriForFile(FCApplication.getAppContext(), "com.briritro.framecapture.provider", imageFile));
         startActivity(Intent.createChooser(intent, getResources().getText(R.string.share_with)));
    }
  }

  /**
   * Method to delete image
   */
  public void deleteImage() {
    if(mImageAdapter.getCount() > 0){

        CommonDialogs.deleteMedia(this,
                ImageAdapter.getImage(mCurrentIndex),
                new FCRunnable() {
            @Override
            public void run(Object o) {
                // After removal the adapter position and the strip child at delIndex hold the
                // image that followed the deleted one, and both stay aligned because one child is
                // removed per image.
                int delIndex = mCurrentIndex;
                mImageAdapter.remove(delIndex);
                mGallery.removeViewAt(delIndex);
                mMaxIndex = mMaxIndex - 1;
                // Deleting the last of several images leaves the index one past the end, so
                // prevImage steps back onto the new last image. For example, deleting 4 of 5
                // leaves index 4, count 4, and prev lands on 3; onHsvMove skips clearing cell 4,
                // which no longer exists.
                if (mCurrentIndex > 0 && mCurrentIndex == mImageAdapter.getCount()) {
                    prevImage();// the previous image in the imageView
                } else if (mImageAdapter.getCount() > 0) {
                    // The index steps back one, wrapping 0 to mMaxIndex, so that nextImage steps
                    // forward again and loads the image now at the deleted position. Deleting 2 of
                    // 5 sets 1 and then shows 2; deleting 0 sets 3 and then wraps to 0.
                    if (mCurrentIndex == 0) {
                        mCurrentIndex = mMaxIndex;
                    } else {
                        mCurrentIndex = mCurrentIndex - 1;
                    }
                    nextImage();// next image in the imageView
                } else {
                    // With nothing left the flipper is hidden; onResume makes it visible again
                    // once images exist.
                    mViewFlipper.setVisibility(View.GONE);
                    mNomedia.setVisibility(TextView.VISIBLE);
                    mInfo.setText("0 / 0");
                }
            }
        }).show();
    }
  }

  public int getCount() {
    return mImageAdapter.getCount();
  }

  /**
   * Every image gets one cell, but only cells near the screen center get a real thumbnail.
   */
  private void addViewsToGallery(int scroll) {

    mGallery.removeAllViews();
    int index = 0;

    // Finds the cell whose middle is nearest screen center by inverting the scroll formula in
    // onHsvMove: offset 1035 with W = 1080 gives (1035 + 540 + 75) / 150 - 1 = 10.
    int centerIndex = (((scroll + mScreenW / 2 + 75) / 150) - 1);
    int startGalleryRange = 0;
    int endGalleryRange = 0;

    if (centerIndex >= 5) {
      startGalleryRange = centerIndex - 5;
    }

    // The window runs from five cells before center to ten cells after its start, capped at the
    // count. Because the loop test below includes the end, up to eleven thumbnails load: center 10
    // loads 5 through 15.
    endGalleryRange = startGalleryRange + 10;
    if (endGalleryRange > mImageAdapter.getCount()) {
      endGalleryRange = mImageAdapter.getCount();
    }

    // only thumbnails near the visible area are loaded, the rest get empty cells
    while (index < mImageAdapter.getCount()) {
      if (startGalleryRange <= index && index <= endGalleryRange) {
        mGallery.addView(insertPhoto(index));
      } else {
        mGallery.addView(insertPhotoNull(index));
      }
      index++;
    }

    if (mGallery != null && mImageAdapter.getCount() > 0 && mGallery.getChildCount() > 0) {
      mGallery.getChildAt(mCurrentIndex).setBackgroundColor(getResources().getColor(R.color.blue));
    }
  }

  /**
   * Method for ViewFlipper
   * 
   * @return view show
   */
  @Override
  public View makeView() {
    // Builds a full-size, black-backed image view that fits its picture inside the view.
    ImageView iv = new ImageView(this);
    iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
    iv.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    iv.setBackgroundColor(Color.BLACK);

    return iv;
  }

  /**
   * Transition to the next slide in ViewFlipper
   */
  private void nextViewFlipper() {

    // Wraps from the last image back to the first.
    if (mCurrentIndex == mMaxIndex) {
      mCurrentIndex = 0;
    } else {
      mCurrentIndex = mCurrentIndex + 1;
    }

    ImageView ivn;
    Display display = getWindowManager().getDefaultDisplay();
    BitmapFactory.Options options = new BitmapFactory.Options();
    Bitmap bitmap;
    BitmapDrawable bmd;
    try{
        bitmap = Util.decodeSampledBitmapFromSource(ImageAdapter.getImage(mCurrentIndex), Util.getDisplaySize(display).x, Util.getDisplaySize(display).y);
        bmd = new BitmapDrawable(bitmap);
    } catch(OutOfMemoryError e){ // fall back to a coarser subsample
        options.inSampleSize = 4;
        bitmap = BitmapFactory.decodeFile(ImageAdapter.getImage(mCurrentIndex), options);
        bmd = new BitmapDrawable(bitmap);
    }

    // The image goes into the view after the current one and showNext then displays it. This
    // pairing holds only if the flipper's children run in the order zero, one, two.
    if (mCurrentView == 0) {
      mCurrentView = 1;
      ivn = findViewById(R.id.one);
      ivn.setImageDrawable(bmd);
      System.gc();
    } else if (mCurrentView == 1) {
      mCurrentView = 2;
      ivn = findViewById(R.id.two);
      ivn.setImageDrawable(bmd);
      System.gc();
    } else {
      mCurrentView = 0;
      ivn = findViewById(R.id.zero);
      ivn.setImageDrawable(bmd);
      System.gc();
    }
    // The new image is fitted to the screen before the flipper shows it.
    resetImage(ivn, bmd);
    Log.v("ImageViewFlipper", "Current View: " + mCurrentView);
    mViewFlipper.showNext();
  }

  /**
   * Transition to a previous slide in ViewFlipper
   */
  private void prevViewFlipper() {

    // Wraps from the first image to the last.
    if (mCurrentIndex == 0) {
      mCurrentIndex = mMaxIndex;
    } else {
      mCurrentIndex = mCurrentIndex - 1;
    }

    ImageView ivp;
    Display display = getWindowManager().getDefaultDisplay();
    BitmapFactory.Options options = new BitmapFactory.Options();
    Bitmap bitmap;
    BitmapDrawable bmd;
    try{
        bitmap = Util.decodeSampledBitmapFromSource(ImageAdapter.getImage(mCurrentIndex), Util.getDisplaySize(display).x, Util.getDisplaySize(display).y);
        bmd = new BitmapDrawable(bitmap);
    } catch(OutOfMemoryError e){ // fall back to a coarser subsample
        options.inSampleSize = 4;
        bitmap = BitmapFactory.decodeFile(ImageAdapter.getImage(mCurrentIndex), options);
        bmd = new BitmapDrawable(bitmap);
    }

    // Mirrors nextViewFlipper: the view before the current one is filled, and showPrevious then
    // displays it.
    if (mCurrentView == 0) {
      mCurrentView = 2;
      ivp = findViewById(R.id.two);
      ivp.setImageDrawable(bmd);
      System.gc();
    } else if (mCurrentView == 2) {
      mCurrentView = 1;
      ivp = findViewById(R.id.one);
      ivp.setImageDrawable(bmd);
      System.gc();
    } else {
      mCurrentView = 0;
      ivp = findViewById(R.id.zero);
      ivp.setImageDrawable(bmd);
      System.gc();
    }
    resetImage(ivp, bmd);
    Log.v("ImageViewFlipper", "Current View: " + mCurrentView);
    mViewFlipper.showPrevious();
  }

  @Override
  public void resetImage(ImageView iv, Drawable d) {
    int orientation;
    Display getOrient = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    // Rotations 0 and 180 count as portrait and 90 and 270 as landscape; only this decides which
    // screen side the image is fitted to.
    orientation = getOrient.getRotation();
    int width;
    int height;
    if (orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180) {
      orientation = Configuration.ORIENTATION_PORTRAIT;
    } else {
      orientation = Configuration.ORIENTATION_LANDSCAPE;
    }

    // A fresh matrix is built, so any earlier zoom or pan on the view is discarded. The initial
    // one-pixel translate is scaled along with the image.
    matrix = new Matrix();
    matrix.setTranslate(1f, 1f);
    int scrW;
    int scrH;

    float scaleW = 1;
    float scaleH = 1;
    float scaleTrans = 1;
    Display display = getWindowManager().getDefaultDisplay();
    width = d.getIntrinsicWidth();
    height = d.getIntrinsicHeight();
    mMinZoomScale = 1.0f;

    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
      scrW = Util.getDisplaySize(display).x;

      // Portrait fits the image width to the screen width: a 540-pixel-wide image on a 1080-pixel
      // screen gets scale 2.
      scaleW = ((float) (scrW) / (float) (width));

      mMinZoomScale = scaleW;
      matrix.postScale(scaleW, scaleW);
      iv.setImageMatrix(matrix);

    } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

      scrH = Util.getDisplaySize(display).y;

      // Landscape fits the image height to the screen height instead.
      scaleH = ((float) (scrH) / (float) (height));
      mMinZoomScale = scaleH;
      matrix.postScale(scaleH, scaleH);
      iv.setImageMatrix(matrix);

    }
    // center the scaled image on screen
    scaleTrans = mMinZoomScale;
    // Centers by offsetting half the screen minus half the scaled image. On a 1080x1920 screen a
    // 540x720 image at scale 2 becomes 1080x1440, so the offsets are 0 and 240, giving a final
    // offset of (2, 242) after the scaled initial pixel.
    float transx = (Util.getDisplaySize(display).x / 2.f) - ((float) width * scaleTrans) / 2.f;
    float transy = (Util.getDisplaySize(display).y / 2.f) - ((float) height * scaleTrans) / 2.f;
    matrix.postTranslate(transx, transy);
    iv.setImageMatrix(matrix);
  }

  @Override
  protected void attachBaseContext(Context newBase) {
      // The activity's base context is replaced by whatever MyContextWrapper.wrap returns before
      // any resources are loaded through it.
      super.attachBaseContext(MyContextWrapper.wrap(newBase));
  }
  
  /**
   * Delays a strip rebuild by 250 ms. onScrollChanged clears the flag and interrupts the old
   * thread before starting a new one, so only the rebuild for the last offset in a burst of
   * scrolls reaches the UI thread.
   */
  class UpdateViewsGallery extends Thread {
    private int scroll;
    private boolean run = true;

    public UpdateViewsGallery(int scroll) {
      this.scroll = scroll;
    }

    public void setRunning(boolean run) {
      this.run = run;
    }

    @Override
    public void run() {
      try {
        Thread.sleep(250);
      } catch (InterruptedException e) {
      }
      // An interrupted sleep ends early, but the flag was cleared beforehand, so a cancelled
      // thread posts nothing.
      if (run) {
        GalleryActivity.this.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            addViewsToGallery(scroll);
          }
        });
      }
    }
  }

  class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

    private int toggleCount = 0;

    @Override
    public boolean onDoubleTap(MotionEvent e) {

      ImageView currentIv;
      currentIv = findViewById(R.id.zero);
      switch (mCurrentView) {
        case 0:
          currentIv = findViewById(R.id.zero);
          break;
        case 1:
          currentIv = findViewById(R.id.one);
          break;
        case 2:
          currentIv = findViewById(R.id.two);
          break;
      }
      if (currentIv.getDrawable() != null) {
        resetImage(currentIv, currentIv.getDrawable());
      }
      return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      try {

        // Mostly vertical flings are rejected first, so a diagonal drag does not change image.
        if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
          return false;
        }

        // A leftward fling, for example from x 600 to x 400 (200 > 120) fast enough, shows the
        // next image with slide-left animations; a rightward one shows the previous image.
        if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
          mViewFlipper.setInAnimation(mSlideLeftIn);
          mViewFlipper.setOutAnimation(mSlideLeftOut);

          int prevIndex = mCurrentIndex;
          nextViewFlipper();// next image in the imageView               
          onHsvMove(prevIndex);
          return true;

        } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
          mViewFlipper.setInAnimation(mSlideRightIn);
          mViewFlipper.setOutAnimation(mSlideRightOut);

          int prevIndex = mCurrentIndex;
          prevViewFlipper();// the previous image in the imageView
          onHsvMove(prevIndex);
          return true;
        }
      } catch (Exception e) {
      }
      // Any exception while switching is swallowed, and the fling is reported as unhandled.
      return false;
    }
  }

  @Override
  public float getMinZoomScale() {
    return mMinZoomScale;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
      if (mGestureDetector.onTouchEvent(event)) {
          return true;
      } else {
          ImageView currentIv;

          currentIv = findViewById(R.id.zero);

          switch(mCurrentView){
              case 0:
                  currentIv = findViewById(R.id.zero);
                  break;
              case 1:
                  currentIv = findViewById(R.id.one);
                  break;
              case 2:
                  currentIv = findViewById(R.id.two);
                  break;
          }

          handleImageTouch(currentIv, event);
          return true;
      }
  }

  @Override
  public void onScrollChanged(HorizontalScrollViewCustome scrollView, int x, int y, int oldx, int oldy) {
    Log.i("Scrolling Activity", "X from [" + oldx + "] to [" + x + "]");
    // The offset is saved so that both this rebuild and the next onResume rebuild centre on it.
    mScroll = x;
    if (mGalleryThread != null) {
      mGalleryThread.setRunning(false);
      mGalleryThread.interrupt();
      mGalleryThread = null;
      mGalleryThread = new UpdateViewsGallery(mScroll);
      mGalleryThread.setRunning(true);
      mGalleryThread.start();
    }
  }
}
