/*
 * Draws playback controls over a VideoView on a SurfaceView and turns touches into playback
 * changes, frame stepping, frame capture and messages to a Handler. setVideoView must come first,
 * because it supplies the VideoView and the handler and routes the player's prepared, completion
 * and error callbacks here. surfaceCreated runs init, which loads the bitmaps and registers the
 * holder callback, and then sets mCreated so touches are accepted. paint sets mClean, posts a
 * visibility message and, unless a drag is under way, replaces the CustomControllerThread timer
 * before drawing onDraw into a locked canvas. The timer posts PROGRESS_UPDATE about every 500 ms
 * and hides the controls once 6 s pass without a reset. tSeek, mFrame and heldFrames hold the
 * paused position, its still frame and the second value returned by the activity's frame fetches,
 * and are shared by the touch code, onDraw and the timer.
 */
package com.briritro.framecapture;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;
import android.widget.VideoView;

public class CustomController  extends SurfaceView  implements SurfaceHolder.Callback,  MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener{

	private Handler mHandler;
	private VideoView mVideo;
	private String mLocation;
	private MediaPlayer mMediaPlayer;

	private String TAG;
	/**
	 * Paused or stepped position in ms; -1 means no held position, so onDraw shows the pause icon
	 * and each step button starts from the VideoView's current position.
	 */
	int tSeek = -1;
	/**
	 * Still frame for the held position, drawn only in clean mode; set to null on play/pause and
	 * on scrubbing so that the next step fetches it again.
	 */
	Bitmap mFrame = null;
	/**
	 * Set true only when onDraw lays out the controls; ACTION_DOWN highlights buttons only when it
	 * is true, and ACTION_UP repaints the controls when it is false.
	 */
	boolean mIsVisible;
	boolean mClean;
	/**
	 * True during ACTION_MOVE so that paint calls made while scrubbing do not restart the timer
	 * thread.
	 */
	boolean mDrag = false;
	boolean mpressProgress = false;
	boolean mIsComplete = false;

	int absX = 0;
	private int nSeek = 0;

	/**
	 * Hit boxes for the buttons, rewritten by each non-clean onDraw; touches are tested against
	 * the most recently drawn layout and all are zero before the first draw.
	 */
	float minXpp,minXforwd,minXrotate,minXcapture;
	float maxY,minY;
	float maxXpp,maxXforwd,maxXrotate,maxXcapture;
	private boolean mCreated = false;



	float minYactions,minXfastback,minXfastforwd,minXback,minXaudio;
	float maxYactions,maxXfastback,maxXfastforwd,maxXback,maxXaudio;

	Bitmap capture,rotate,audio,bgr,bgrResize,play,forward, audioPress,capturePress,backward,backwardDisabled;
	Bitmap recIcon, fForward,fBackward,fForwardPress,fBackwardPress,backwardPress,forwardPress,playPress,pausePress,pause;
	Bitmap pixelTrans;

	Bitmap ball,ballc;


	int screenW, screenH, ballW, ballH;
	int frameX,frameY;

	/**
	 * Acceleration and velocity of the capture animation in pixels per frame; onSizeChanged sets
	 * them and swaps them by orientation.
	 */
	float accX,accY,dX,dY,accAux,dAux;

	int bgrH,bgrW;

	/**
	 * Second value returned through frameInfo; step-back is drawn enabled and handled only when it
	 * is at least 2.
	 */
	int heldFrames=0;

	long timePrev =0;
	long timePrevFrame =0;
	long timeNow;
	long timeDelta;


	/**
	 * Pixels removed from the capture image's width on each animation frame, derived from the
	 * screen size.
	 */
	int reduceX, reduceY;

	private Context mContext;

	/**
	 * imgFC is the image being animated; imgFCcopy stays unchanged and is the source for every
	 * resize, so the aspect ratio never drifts.
	 */
	Bitmap imgFC,imgFCcopy;

	int angle,bgrScroll;
	int xRec,yRec;

	Bitmap folder;

	boolean animationIsPlaying,reduceImage;

	int imgX,imgY,dBgrY;

	long timeAnimationIni,timeAnimationAct;
	long timeAnimMovIni,timeAnimMovAct;

	CustomControllerThread thread;
	AnimationThread animThread;

	int initialY;
	long now;

	/**
	 * tQuick is the fast-forward and rewind jump in ms, worked out on first use as a tenth of the
	 * duration and never less than tSlow; a 3000 ms video gives 300, raised to 500, and a 60000 ms
	 * video gives 6000.
	 */
	int tSlow,tQuick;

	private VideoPlayerActivity va;
	private Configuration mConfig;

	private SurfaceHolder sfhControl;

	private boolean mIsDubbing=false;

	private boolean mRecIsVisible=false;



	/**
	 * Keeps only the context; the bitmaps come from init, and the video and handler come from
	 * setVideoView.
	 */
	public CustomController(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.mContext = context;
	}

	public CustomController(Context context) {
		super(context);

		this.mContext = context;
	}

	/**
	 * Every callback below sends to mHandler, so this must run before the video is prepared.
	 */
	public void setVideoView(VideoView video, Handler handler){
		TAG="CustomController";
		sfhControl =  this.getHolder();
		mVideo = video;
		mHandler = handler;

		mVideo.setOnPreparedListener(this);
		mVideo.setOnCompletionListener(this);
		mVideo.setOnErrorListener(this);
	}



	@Override
	public void onPrepared(MediaPlayer mp) {

		// Kept so that setDubbing can reset the player; setDubbing needs onPrepared to have run
		// first.
		mMediaPlayer = mp;

		if(mIsDubbing){
			Message msg = new Message();
			msg.what=VideoPlayerActivity.START_AUDIO_RECORD;

			mHandler.sendMessage(msg);
		}

		// Shows the controls and starts a fresh 6 s timer.
		paint(false);

	}

	@Override
	public void onCompletion(MediaPlayer mp) {

		Message msg = new Message();
		msg.what=VideoPlayerActivity.PROGRESS_COMPLETE;

		mHandler.sendMessage(msg);

		// Parking at the duration lets the play/pause handler detect the end by position equal to
		// duration and restart from 0; mIsComplete makes onDraw show the play icon.
		mVideo.seekTo(mVideo.getDuration());
		mIsComplete = true;
		tSeek = -1;

		paint(false);


		if(mIsDubbing){
			mIsDubbing = false;

			Message stopMsg = new Message();
			stopMsg.what=VideoPlayerActivity.STOP_AUDIO_RECORD;	

			mHandler.sendMessage(stopMsg);
		}



	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {

		Message msg = new Message();
		msg.what= VideoPlayerActivity.VIDEO_ERROR;

		mHandler.sendMessage(msg);

		// Returning false tells MediaPlayer the error was not handled, so the completion listener
		// is called as well.
		return false;
	}


	public void init(){

		// The context must be VideoPlayerActivity; the touch code uses it for frame fetches,
		// capture, rotation and audio options.
		va = (VideoPlayerActivity)mContext;
		mConfig= va.getResources().getConfiguration();

		// onDraw reads the sizes of these bitmaps, so init must run before any paint.
		bgr = BitmapFactory.decodeResource(getResources(), R.drawable.background_transparent);

		backward = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_slow_rewind);
		backwardDisabled = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_slow_rewind_disabled);
		forward = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_play);
		fBackward = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_rewind);
		fForward= BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_fast_forward);
		play = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_play);
		pause=BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_pause);


		capture = BitmapFactory.decodeResource(getResources(), R.drawable.capture);
		rotate =  BitmapFactory.decodeResource(getResources(), R.drawable.rotate);
		audio =  BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_headphones);

		capturePress = BitmapFactory.decodeResource(getResources(), R.drawable.capture_pressed);
		rotatePress =  BitmapFactory.decodeResource(getResources(), R.drawable.rotate_pressed);
		audioPress=  BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_headphones_pressed);


		folder=  BitmapFactory.decodeResource(getResources(), R.drawable.folder_video);

		backwardPress = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_slow_rewind_pressed);
		forwardPress = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_play_pressed);
		fBackwardPress = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_rewind_pressed);
		fForwardPress= BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_fast_forward_pressed);
		playPress = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_play_pressed);
		pausePress=BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_pause_pressed);

		recIcon=BitmapFactory.decodeResource(getResources(), R.drawable.ic_record);
		pixelTrans=BitmapFactory.decodeResource(getResources(), R.drawable.spacer);

		this.mIsVisible = true;

		int orientation = mConfig.orientation;


		initialY=100;
		angle=0;
		bgrScroll=0;
		dBgrY=1;

		// Registers this view for the surface callbacks that create, resize and destroy the timer.
		getHolder().addCallback(this);
		setFocusable(true);

		tSlow=500;
		// -1 marks tQuick as not yet derived from the duration.
		tQuick=-1;


	}

	public void setDubbing(boolean value){
		mIsDubbing = value;

		// Dubbing restarts the video from mLocation. onPrepared then sends START_AUDIO_RECORD, and
		// onCompletion clears the flag and sends STOP_AUDIO_RECORD.
		if(mIsDubbing){
			mMediaPlayer.reset();
			mVideo.setVideoPath(mLocation);
			mVideo.start();
		}
	}

	public void setLocation(String location){
		mLocation = location;
	}



	@Override
	public void onSizeChanged (int w, int h, int oldw, int oldh){

		super.onSizeChanged (w, h, oldw, oldh);

		// Shifts the frame position by half the size change when the width changes; going from
		// 1280x720 to 720x1280 subtracts 280 from frameX and adds 280 to frameY.
		if(screenW>0){
			if(screenW!=w){
				if(screenW>w){
					frameX = frameX-(screenW-w)/2;
					frameY = frameY + (h-screenH)/2;

				}else{
					frameX = frameX+(w-screenW)/2;
					frameY = frameY-(screenH-h)/2;
				}
			}
		}

		screenW = w;
		screenH = h;

		// Landscape 1280x720 gives reduceX 23 and reduceY 20; portrait 720x1280 gives 20 and 18.
		if(screenW > screenH){
			reduceX=screenW/55;
			reduceY=screenH/35;
		}else{
			reduceX=screenW/35;
			reduceY=screenH/70;
		}

		// An accX of 0 marks the first call, which sets the steps by orientation. A later size
		// change that turns the view swaps the X and Y values.
		if(accX==0){
			if(screenW>screenH){
				accX=0.2f;
				accY=0.1f;
				dY=10f;
				dX=20f;
			}else{
				accX=0.1f;
				accY=0.2f;
				dY=20f;
				dX=10f;
			}


		}else if((screenW>screenH)!=(accX>accY)){
			accAux = accX;
			accX = accY;
			accY = accAux;

			dAux = dX;
			dX=dY;
			dY=dAux;
		}


	}



	@Override
	public synchronized boolean onTouchEvent(MotionEvent event) {

		// Touches are ignored until the surface exists and the timer runs, and during the capture
		// animation or dubbing; true is always returned so MOVE and UP keep arriving.
		if(mCreated){
			if(thread!=null){		
				if(!animationIsPlaying && !mIsDubbing){

					switch (event.getAction()) {

					case MotionEvent.ACTION_DOWN:

						// DOWN only draws pressed images; the actions themselves run on UP.
						if(mIsVisible){

							if (event.getY()>=minY && event.getY()<=maxY) {							
								if(event.getX() >= minXpp && event.getX() <= maxXpp){
									if(mVideo.isPlaying()){
										paintButton(pausePress,minXpp,minY);
									}else{
										paintButton(playPress,minXpp,minY);
									}								}
								if(event.getX() >= minXforwd && event.getX() <= maxXforwd){
									paintButton(forwardPress,minXforwd,minY);
								}
								if(event.getX() >= minXfastforwd && event.getX() <= maxXfastforwd){
									paintButton(fForwardPress,minXfastforwd,minY);
								}
								if(heldFrames>=2){
									if(event.getX() >= minXback && event.getX() <= maxXback ){
										paintButton(backwardPress,minXback,minY);
									}
								}
								if(event.getX() >= minXfastback && event.getX() <= maxXfastback){
									paintButton(fBackwardPress,minXfastback,minY);
								}

							}else if(event.getY()>=minYactions && event.getY()<=maxYactions){
								if(event.getX() >= minXcapture && event.getX() <= maxXcapture){
									paintButton(capturePress,minXcapture,minYactions);							
								}else if(event.getX() >= minXrotate && event.getX() <= maxXrotate){
									paintButton(rotatePress,minXrotate,minYactions);							
								}else if(event.getX() >= minXaudio && event.getX() <= maxXaudio){
									paintButton(audioPress,minXaudio,minYactions);
								}
							}else if(event.getY()>maxY){
								mVideo.pause();

								Message msg = new Message();
								msg.what= VideoPlayerActivity.INFO_TIME_VISIBLE;

								mHandler.sendMessage(msg);
							}

						}
						break;

					case MotionEvent.ACTION_MOVE:
						
						mDrag = true;

						// Resets the timer's 6 s window so the controls stay up while dragging.
						thread.setResetIni(System.currentTimeMillis());
						
						
						if(event.getY()>maxY){
							absX = (int) event.getX();
							ProgressMove(event.getX());
						}

						break;

					case MotionEvent.ACTION_UP:

						mpressProgress = false;
						mDrag = false;

						// Two-slot array the activity fills: slot 0 is the resolved position and
						// slot 1 is read into heldFrames.
						int frameInfo [] = new int[2];

						

						// touch was lifted
						if(!mIsVisible){
							paint(false);
						}else{
							if (event.getY()>=minY && event.getY()<=maxY) {

								if(tQuick==-1){
									tQuick = va.getDuration()/10;

									if(tQuick<tSlow){
										tQuick = tSlow;
									}
								}

								if(event.getX() >= minXpp && event.getX() <= maxXpp){

									mFrame = null;


									// When paused at a held position, start, seek and pause move
									// the VideoView there before the end check.
									if(tSeek>0 && !mVideo.isPlaying()){
										mVideo.start();
										mVideo.seekTo(tSeek);
										mVideo.pause();
									}


									// At the end, as left by onCompletion, play restarts from 0
									// and clears the held state.
									if(mVideo.getCurrentPosition() == mVideo.getDuration() ){
										mVideo.start();
										mVideo.seekTo(0);
										mVideo.start();
										mIsComplete = false;
										tSeek=-1;
										
									}else{
										// Pausing grabs a still at the current position; resuming
										// drops the held position so the pause icon shows.
										if(mVideo.isPlaying()){
											mVideo.pause();
											tSeek=mVideo.getCurrentPosition();
											mFrame = va.getFrameAtTime(tSeek, frameInfo);
											// frameInfo[0] is read back into tSeek and
											// frameInfo[1] into heldFrames; every frame fetch
											// below follows this pattern.
											tSeek = frameInfo[0];
											heldFrames = frameInfo[1];							
										}else{
											mVideo.start();
											tSeek = -1;
										}
									}


								}else if(event.getX() >= minXforwd && event.getX() <= maxXforwd){
									mVideo.pause();									


									if(tSeek==-1){
										tSeek=mVideo.getCurrentPosition();
									}

									if(mFrame==null){
										mFrame =  va.getFrameAtTime(tSeek, frameInfo);
										tSeek = frameInfo[0];
										heldFrames = frameInfo[1];
									}else{
										frameInfo[0] = tSeek;										
										mFrame =  va.getNextFrame(frameInfo);
										tSeek = frameInfo[0];
										heldFrames = frameInfo[1];										
									}


								}else if(event.getX() >= minXfastforwd && event.getX() <= maxXfastforwd){

									mVideo.pause();

									if(tSeek==-1){										
										tSeek=mVideo.getCurrentPosition();										
									}

									tSeek+=tQuick;

									// Clamped to the duration: with tSeek 57000, tQuick 6000 and
									// duration 60000, 63000 becomes 60000.
									if(tSeek>va.getDuration()){
										tSeek = va.getDuration();
									}

									mFrame =  va.getFrameAtTime(tSeek, frameInfo);
									tSeek = frameInfo[0];
									heldFrames = frameInfo[1];

								}else if(heldFrames>=2 && event.getX() >= minXback && event.getX() <= maxXback){
									mVideo.pause();

									if(tSeek==-1){
										tSeek=mVideo.getCurrentPosition();
									}

									// Stepping back from no cached frame fetches the frame at
									// tSeek; the previous frame is requested only when tSeek is
									// above 0.
									if(mFrame == null){
										mFrame =  va.getFrameAtTime(tSeek, frameInfo);
										tSeek = frameInfo[0];
										heldFrames = frameInfo[1];
									}else if(tSeek>0){
										frameInfo[0] = tSeek;
										mFrame = va.getPreviousFrame(frameInfo);
										tSeek = frameInfo[0];
										heldFrames = frameInfo[1];										
									}

								}else if(event.getX() >= minXfastback && event.getX() <= maxXfastback){

									mVideo.pause();

									if(tSeek==-1){
										tSeek=mVideo.getCurrentPosition();
									}

									tSeek-=tQuick;

									// Clamped at 0: tSeek 2000 minus tQuick 6000 gives 0.
									if(tSeek<0){
										tSeek=0;
									}



									mFrame =  va.getFrameAtTime(tSeek, frameInfo);
									tSeek = frameInfo[0];
									heldFrames = frameInfo[1];

								}
								// Repaints with the new frame and icons and restarts the 6 s
								// timer.
								paint(false);

							}else if(event.getY()>maxY){
								mpressProgress = true;
								mIsComplete=false;





								// Fetches a frame for the scrubbed position if none is cached,
								// then tells the handler with INFO_TIME_INVISIBLE.
								if(tSeek>0 && mFrame==null){
									mFrame =  va.getFrameAtTime(tSeek, frameInfo);
									tSeek = frameInfo[0];
									heldFrames = frameInfo[1];
								}

								Message msg = new Message();
								msg.what=VideoPlayerActivity.INFO_TIME_INVISIBLE;

								mHandler.sendMessage(msg);

								paint(false);
							}else if(event.getY()>=minYactions && event.getY()<=maxYactions){
								if(event.getX() >= minXcapture && event.getX() <= maxXcapture){

									timeAnimationIni = System.currentTimeMillis();

									// Saves the held position if there is one, otherwise the
									// playing position; the result is read from the activity's
									// ImageCapture and copied to RGB_565 before the field is
									// cleared.
									va.saveVideoFrame(null, tSeek >= 0 ? tSeek : mVideo.getCurrentPosition(), frameInfo);
									imgFC = va.ImageCapture.copy(Config.RGB_565, false);
									va.ImageCapture = null;
									System.gc();


									SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(FCApplication.getAppContext());
									boolean animDisabled = sharedPref.getBoolean("pf_disable_animation", false);


									// animationIsPlaying blocks touches and keeps the timer alive;
									// reduceImage starts the shrink phase that runs before the
									// image moves.
									if(!animDisabled){
										animationIsPlaying = true;

										imgFCcopy =imgFC.copy(Config.RGB_565, false);

										reduceImage=true;

										animThread = new AnimationThread(this.getHolder(),this);
										animThread.setRunning(true);
										animThread.start();
									} else{

										Toast.makeText(mContext, va.getResources().getString(R.string.text_animation_disabled), Toast.LENGTH_SHORT).show();

										paint(false);
									}

								}else if(event.getX() >= minXrotate && event.getX() <= maxXrotate){
									paint(false);
									va.rotate();
								}else if(event.getX() >= minXaudio && event.getX() <= maxXaudio){

									paint(false);
									va.audioOption();
								}

							}else{
								if(mIsVisible){
									thread.setRunning(false);
									paint(true);
								}
							}

						}


						break;

					}
				}
			}
		}
		return true;
	}


	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		canvas.save();


		// Clears the whole surface to transparent so the VideoView shows through wherever nothing
		// is drawn.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		mIsVisible = false;

		if(mFrame!=null){
			Bitmap aux;		

			System.gc();


			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(FCApplication.getAppContext());

			boolean addTime = sharedPref.getBoolean("pf_add_time", false);

			if(addTime){
				// mFrame itself is replaced by the time-stamped bitmap, using tSeek as the time.
				this.mFrame = Util.addTimeInMillis(mFrame, Util.millisToStringMillis(tSeek),va.getWidth());
			}


			if(mVideo!=null){


				// Scales the frame to the VideoView's size, then centres it on the screen below.
				aux = Bitmap.createScaledBitmap(mFrame,mVideo.getWidth(),mVideo.getHeight(), true);

				// rotate the frame when its orientation differs from the video view's
				if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2 && mVideo.getWidth() > mVideo.getHeight() && mFrame.getWidth() < mFrame.getHeight()) || (mVideo.getWidth() < mVideo.getHeight() && mFrame.getWidth() > mFrame.getHeight())) {
					Matrix matrix = new Matrix();

					matrix.postRotate(90);
					Bitmap scaledBitmap = Bitmap.createScaledBitmap(mFrame, mVideo.getHeight(), mVideo.getWidth(), true);

					aux = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);

				}
			}else{
				aux = Bitmap.createScaledBitmap(mFrame,mFrame.getWidth(),mFrame.getHeight(), true);
			}



			frameX = (screenW/2)-(aux.getWidth()/2);
			frameY = (screenH/2)-(aux.getHeight()/2);


			Paint paintb = new Paint();
			paintb.setColor(Color.BLACK);
			paintb.setStrokeWidth(0);

			// The still frame is drawn only in clean mode, on a black backdrop covering the whole
			// view.
			if(mClean){
				canvas.drawRect(0, 0, screenW, screenH, paintb);
				canvas.drawBitmap(aux, frameX, frameY,null);
			}


		}

		if(!mClean){

			mIsVisible =true;

			// Capture sits left of centre, rotate is centred and audio is right of centre; with
			// screenW 1280 and 64 px icons, capture spans 529 to 593, rotate 608 to 672 and audio
			// starts at 687.
			minYactions = 10;
			maxYactions = capture.getHeight() + 10;

			minXcapture = screenW/2-capture.getWidth()-capture.getWidth()/2-15;
			maxXcapture = minXcapture+capture.getWidth();

			minXrotate = (screenW/2)-rotate.getWidth()/2;
			maxXrotate = minXrotate+rotate.getWidth();

			minXaudio = screenW/2+capture.getWidth()/2+15;
			maxXaudio = minXaudio+audio.getWidth();			

			if(!mIsDubbing){
				canvas.drawBitmap(capture, minXcapture, minYactions, null);
				canvas.drawBitmap(rotate, minXrotate, minYactions, null);
				canvas.drawBitmap(audio, minXaudio, minYactions, null);	


			}


			bgrResize = Bitmap.createScaledBitmap(bgr,screenW,play.getHeight()+75, true);




			// Five buttons of the play icon's width with 20 px gaps, centred; with width 64 on a
			// 1280 screen, startX is 440 and the buttons start at 440, 524, 608, 692 and 776.
			int startX = (screenW-((play.getWidth()*5)+80))/2;
			int startY = screenH-(play.getHeight()+65);


			minY=startY;
			// maxY also bounds the progress area: touches below it scrub or pause.
			maxY=minY+play.getHeight()+25;

			if(!mIsDubbing){
				canvas.drawBitmap(bgrResize, 0, screenH-(play.getHeight()+75), null);

				//PREVIOUS
				if(heldFrames>=2){
					canvas.drawBitmap(backward, startX,startY, null);
				} else{
					canvas.drawBitmap(backwardDisabled, startX,startY, null);
				}
				minXback = startX;
				maxXback = startX+play.getWidth();

				//FAST BACK
				canvas.drawBitmap(fBackward, startX+play.getWidth()+20,startY, null);
				minXfastback = startX+play.getWidth()+20;
				maxXfastback = startX+play.getWidth()+20+play.getWidth();

				//PLAY OR PAUSE
				if(!mIsComplete && tSeek==-1){
					canvas.drawBitmap(pause, startX+(play.getWidth()*2)+40,startY, null);					
				}else{
					canvas.drawBitmap(play, startX+(play.getWidth()*2)+40,startY, null);
				}

				minXpp = startX+(play.getWidth()*2)+40;
				maxXpp = minXpp+play.getWidth();

				//FAST FOWARD
				canvas.drawBitmap(fForward, startX+(play.getWidth()*3)+60,startY, null);
				minXfastforwd = startX+(play.getWidth()*3)+60;
				maxXfastforwd = minXfastforwd+play.getWidth();

				//FORWARD
				canvas.drawBitmap(forward, startX+(play.getWidth()*4)+80,startY, null);
				minXforwd = startX+(play.getWidth()*4)+80;
				maxXforwd = minXforwd+play.getWidth();


				// The animation is drawn over the controls, so each AnimationThread frame redraws
				// both.
				if(animationIsPlaying){
					paintAnimation(canvas);
				}
			}else{
				// While dubbing, no controls are drawn; only the recording icon's position is
				// computed.
				xRec = screenW- recIcon.getWidth()-25;
				yRec=25;

			}




		}


	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

		// Drops the old timer; paint(false) then starts a new one for the new size.
		this.screenW = width;
		this.screenH = height;

		if(thread!=null){
			thread.setRunning(false);
			thread.interrupt();
			thread=null;
		}

		paint(false);

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		// Takes the size from the layout parameters until onSizeChanged supplies real values.
		screenW = this.getLayoutParams().width;
		screenH = this.getLayoutParams().height;


		init();


		// Set last, so touches are accepted only after init has loaded the bitmaps.
		mCreated=true;

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if(thread!=null){
			thread.setRunning(false);
			thread.interrupt();
			thread=null;

			mVideo.stopPlayback();
			mVideo = null;
		}

		// The capture animation ends with the surface it draws on.
		if(animThread!=null){
			animThread.setRunning(false);
			animationIsPlaying=false;
		}
	}

	/**
	 * Timer that keeps the controls visible for 6 s after its last reset, posting progress updates
	 * meanwhile.
	 */
	class CustomControllerThread extends Thread
	{

		private SurfaceHolder surfaceHolder;
		private CustomController cControl;
		private boolean run = false;
		private long ini;

		public CustomControllerThread(SurfaceHolder surfaceHolder, CustomController cControl) {
			this.surfaceHolder = surfaceHolder;
			this.cControl = cControl;
		}

		public void setRunning (boolean run) {
			this.run = run;
		}

		/**
		 * Restarts the 6 s window; called on each drag move.
		 */
		public void setResetIni(long ini){
			this.ini=ini;
		}



		public SurfaceHolder getSurfaceHolder () {
			return surfaceHolder;
		}

		/**
		 * Posts tSeek about every 500 ms while within 6000 ms of ini; the animation keeps pushing
		 * ini forward. Clearing run does not end the loop; it only skips the final repaint, which
		 * hides the controls, or while dubbing calls paint(false) and so starts another timer.
		 */
		@Override
		public void run(){

			ini=System.currentTimeMillis();

			boolean timeOut=true;
			while(timeOut){
				if(System.currentTimeMillis()-ini<=6000){
					Message msg = new Message();
					msg.what=VideoPlayerActivity.PROGRESS_UPDATE;
					msg.arg1=tSeek;
					mHandler.sendMessage(msg);

					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {

					}

					if(animationIsPlaying ){
						ini= System.currentTimeMillis();
					}

				}else{
					timeOut=false;
				}

			}


			if(run){

				if(!mIsDubbing){
					paint(true);
				}else{
					paint(false);
				}


			}
		}
	}

	/**
	 * Each normal paint, except during a drag, swaps in a new timer, so any repaint restarts the 6
	 * s window.
	 */
	private void paint(boolean clean){

		mClean = clean;

		Canvas cOff = null;

		// The handler gets PROGRESS_INVISIBLE for a clean paint and PROGRESS_VISIBLE for a normal one, before
		// drawing.
		if(clean){

			Message msg = new Message();
			msg.what=VideoPlayerActivity.PROGRESS_INVISIBLE;
			mHandler.sendMessage(msg);

		}else{

			Message msg = new Message();
			msg.what=VideoPlayerActivity.PROGRESS_VISIBLE;
			mHandler.sendMessage(msg);

			if(!mDrag){

				if(thread!=null){

					thread.setRunning(false);
					thread.interrupt();
					thread=null;

				}

				thread = new CustomControllerThread(sfhControl,this);
				thread.setRunning(true);
				thread.start();

			}

		}

		// The canvas is posted only if it was locked, and the finally block posts it even when
		// onDraw throws.
		try{
			cOff = this.getHolder().lockCanvas(null);
			if (cOff != null) {
				this.onDraw(cOff);
			}
		} finally {
			if(cOff!=null) {
				if(this.getHolder() != null){
					this.getHolder().unlockCanvasAndPost(cOff);
				}
			}
		}

	}

	/**
	 * Maps the touch x to a share of the width; with screenW 1000 and x 250 that is 25 percent,
	 * and duration 80000 gives 80000*25/100 = 20000 ms.
	 */
	private void ProgressMove(float positionX){

		float PositionPercent;

		PositionPercent = ((positionX/screenW)*100);

		mVideo.setVisibility(View.VISIBLE);

		tSeek = ((int)(mVideo.getDuration() * PositionPercent))/100;

		mVideo.seekTo(tSeek);

		mVideo.invalidate();

		mVideo.pause();

		// Clearing the frame lets the VideoView's own picture show after the seek; mDrag keeps
		// paint from restarting the timer.
		mFrame = null;

		paint(false);

	}

	/**
	 * Redraws the full view, then the pressed image over the button; no messages are sent and the
	 * timer is left alone.
	 */
	private void paintButton( Bitmap button, float X, float Y){
		Canvas cOff = null;

		try{

			cOff = this.getHolder().lockCanvas(null);
			if (cOff != null) {

				this.onDraw(cOff);
				cOff.drawBitmap(button,X, Y,  null);
			}
		} finally {
			if(cOff!=null) {
				this.getHolder().unlockCanvasAndPost(cOff);
			}
		}

	}

	Bitmap rotatePress;

	/**
	 * Runs the capture animation at about 60 frames per second until paintAnimation clears run
	 * when the image reaches the folder, then redraws once and replaces the timer.
	 */
	class AnimationThread extends Thread
	{

		private SurfaceHolder surfaceHolder;
		private CustomController cView;
		private boolean run = false;


		public AnimationThread(SurfaceHolder surfaceHolder, CustomController cView) {
			this.surfaceHolder = surfaceHolder;
			this.cView = cView;
		}

		public void setRunning (boolean run) {
			this.run = run;
		}

		public SurfaceHolder getSurfaceHolder () {
			return surfaceHolder;
		}

		@Override
		public void run(){

			Canvas cOff = null;
			while(run){
				timeNow = System.currentTimeMillis();
				timeDelta = timeNow - timePrevFrame;

				// Paces frames to 16 ms: if 5 ms passed since the last frame it sleeps 11.
				if(timeDelta<16){
					try {
						Thread.sleep(16-timeDelta);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				timePrevFrame = System.currentTimeMillis();

				try{

					cOff = cView.getHolder().lockCanvas(null);
					if (cOff != null) {
						onDraw(cOff);
					}
				} finally {

					if(cOff!=null) {
						if(cView.getHolder() != null){
							cView.getHolder().unlockCanvasAndPost(cOff);
						}}}

			}

			try {

				// Keeps the landing frame with the thumbnail in the folder on screen for 1.5 s,
				// then redraws without the animation.
				Thread.sleep(1500);

			} catch (InterruptedException e2) {
			}

			cOff=null;
			try{
				cOff = cView.getHolder().lockCanvas(null);
				if (cOff != null) {
					onDraw(cOff);
				}
			} finally {

				if(cOff!=null) {
					if(cView.getHolder() != null){
						cView.getHolder().unlockCanvasAndPost(cOff);
					}}}


			// The timer was kept alive by the animation; a fresh one starts the 6 s window from
			// now.
			if(thread!=null){
				thread.setRunning(false);
				thread.interrupt();
			}
			thread = new CustomControllerThread(sfhControl,cView);
			thread.setRunning(true);
			thread.start();

		}

	}

	/**
	 * After the shrink phase, each frame adds velocity to the position and acceleration to the
	 * velocity; after 700 ms the acceleration triples, so a landscape dX of 20 grows by 0.2 per
	 * frame, then by 0.6.
	 */
	private void paintAnimation(Canvas canvas){

		if(reduceImage){
			reduceBitMap(canvas);
		}else{

			imgY = imgY + (int)dY;
			imgX = imgX + (int)dX;

			timeAnimMovAct=System.currentTimeMillis();
			if(timeAnimMovAct-timeAnimMovIni>700){
				dY = dY+(accY*3f);
				dX = dX+(accX*3f);

			}else{
				dY = dY+(accY);
				dX = dX+(accX);
			}
			// Lands when the image reaches the folder's top edge: it draws a folder-sized
			// thumbnail, ends the loop and resets velocities by orientation for the next capture.
			if(imgY>=screenH-folder.getHeight()-5){

				imgFC = Bitmap.createScaledBitmap(imgFCcopy,folder.getWidth(),folder.getHeight()-30, true);

				Paint paintb = new Paint();
				paintb.setColor(Color.BLACK);
				paintb.setStrokeWidth(0);
				canvas.drawRect(screenW-folder.getWidth()-1, screenH-folder.getHeight()-1, (screenW-folder.getWidth()-1)+imgFC.getWidth(), (screenH-folder.getHeight()-1)+imgFC.getHeight(), paintb);
				canvas.drawBitmap(imgFC, screenW-folder.getWidth()-1, screenH-folder.getHeight()-1, null);
				canvas.drawBitmap(folder, screenW-folder.getWidth()-5, screenH-folder.getHeight()-5, null);

				timeAnimMovAct=System.currentTimeMillis();

				animThread.setRunning(false);
				animationIsPlaying=false;


				if(this.screenW>this.screenH){
					dY=10f;
					dX=20f;
				}else{
					dY=20f;
					dX=10f;
				}



			}else{

				Paint paintb = new Paint();
				paintb.setColor(Color.BLACK);
				paintb.setStrokeWidth(0);
				canvas.drawRect(imgX, imgY, imgX+imgFC.getWidth(), imgY+imgFC.getHeight(), paintb);
				canvas.drawBitmap(imgFC, imgX, imgY, null);

				canvas.drawBitmap(folder, screenW-folder.getWidth()-5, screenH-folder.getHeight()-5, null);

			}

		}


	}

	private void reduceBitMap(Canvas canvas){

		// Shrinks the width by reduceX and keeps the copy's aspect ratio; from a 1280x720 copy at
		// width 1280 with reduceX 23 this gives width 1257 and height 720*1257/1280 = 707.
		imgFC = va.getResizedBitmap(imgFCcopy,imgFCcopy.getHeight()*(imgFC.getWidth()-reduceX)/imgFCcopy.getWidth(),imgFC.getWidth()-reduceX);

		imgX=(screenW/2)-(imgFC.getWidth()/2);
		imgY=(screenH/2)-(imgFC.getHeight()/2);

		Paint paintb = new Paint();
		paintb.setColor(Color.BLACK);
		paintb.setStrokeWidth(0);
		canvas.drawRect(imgX, imgY, imgX+imgFC.getWidth(), imgY+imgFC.getHeight(), paintb);
		canvas.drawBitmap(imgFC, imgX, imgY, null);

		canvas.drawBitmap(folder, screenW-folder.getWidth()-5, screenH-folder.getHeight()-5, null);



		timeAnimationAct = System.currentTimeMillis();

		// After 400 ms the shrink speeds up by 10 px more each frame.
		if(timeAnimationAct-timeAnimationIni>400){
			reduceX+=10;
		}

		// Shrinking stops once either side is under a third of the copy, for a 1280 wide copy at
		// width 426, then reduceX resets and the move phase clock starts.
		if(imgFC.getWidth()*3<imgFCcopy.getWidth() || imgFC.getHeight()*3<imgFCcopy.getHeight()){
			reduceImage = false;

			if(screenW>screenH){
				reduceX=screenW/55;
			}else{
				reduceX=screenW/35;
			}

			timeAnimMovIni= System.currentTimeMillis();

		}

	}


	/**
	 * Restarts the timer and redraws with the controls shown, for callers whose progress area has
	 * changed size.
	 */
	public void ProgressSizeChange(){
		if(thread!=null){
			thread.setRunning(false);
			thread.interrupt();
			thread=null;
		}

		paint(false);
	}

}
