/*
 * Records the screen to an MP4 file through a media projection, running as a foreground service
 * with an ongoing notification. A bound client calls record(request), which stores the request in
 * the shared state, tells listeners, shows a "press to record" notification and takes the
 * projection from the request. Tapping the notification's record action sends an intent back to
 * onStartCommand, which sizes the video from the real display size and preferences, configures a
 * MediaRecorder, mirrors the projection onto the recorder's surface and starts it. A second tap or
 * a scheduled timeout calls stop, and the notification's cancel button sends a broadcast handled
 * by serviceReceiver. record(request) must run before the record tap, since onStartCommand uses
 * the projection it stores.
 */
package com.briritro.framecapture.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.briritro.framecapture.CustomController;
import com.briritro.framecapture.MainActivity;
import com.briritro.framecapture.MyContextWrapper;
import com.briritro.framecapture.R;
import com.briritro.framecapture.Util;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public class CaptureService extends Service {

	/**
	 * The presence of this extra, whatever its value, makes onStartCommand start a recording when
	 * none is running and stop the current one otherwise.
	 */
	public static final String START_FROM_NOTIFICATION	= "from_notification";
    private MediaProjectionManager projectionManager;
    private MediaProjection projection;
    /**
     * Replaced by a new ServiceState built from the old one on every change; listeners receive
     * each new value.
     */
    private ServiceState state = new ServiceState.Builder().build();
	/**
	 * True from the record tap until stop; RecordingThread, the delayed stop and showNotification
	 * all read it to decide what to do.
	 */
	private boolean running = false;

    public static final String ACTION_REMOTE_CANCEL ="com.briritro.framecapture.CaptureService.remote.Cancel";

    /**
     * Posts to the main thread: the delayed stop, the state updates after stop, and the virtual
     * display callbacks.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Set in onCreate and cleared in onDestroy; getService returns null while no service exists.
     */
    private static CaptureService instance = null;

    private RecordingThread recThread;
    private MediaRecorder mMediaRecorder;

    /**
     * Chosen by showNotification while idle, then used by initRecorder as the recorder's target
     * and passed along in the notification intents.
     */
    private String outputFile;
    private int mScreenDensity;
    private int mWidth;
    private int mHeight;
    /**
     * In thousands of bits per second; initRecorder multiplies it by 1000.
     */
    private int mBitrate;

    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);

    /**
     * Guarded by synchronizing on the set itself in add, remove and notify.
     */
    private final Set<Listener> listeners = new HashSet<>();
    private NotificationManager mNotificationManager = null;

    public interface Listener {
        void stateUpdated(ServiceState newState);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;
        projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);

        final IntentFilter intFilt = new IntentFilter();
        // Highest priority, so this receiver is offered the cancel broadcast ahead of
        // lower-priority receivers of an ordered broadcast.
        intFilt.setPriority(Integer.MAX_VALUE);
		intFilt.addAction(ACTION_REMOTE_CANCEL);

        registerReceiver(serviceReceiver, intFilt);
    }

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(MyContextWrapper.wrap(base));
	}

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder, but all of them return this same service object to
        // clients in the same process.
        return new LocalBinder();
    }

    public class LocalBinder extends Binder {
        public CaptureService getService() {
            return CaptureService.this;
        }
    }

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // Returning START_STICKY here asks the system to keep the service without starting a
        // recording.
        if (intent == null) {
            // service restarted by the system without an intent
            return START_STICKY;
        }

		if (intent.hasExtra(START_FROM_NOTIFICATION)) {
			if (running) {
				stop();
			} else {
                // Set before showNotification so it builds the recording layout, and before the
                // thread starts so its first tick already updates the notification.
                running = true;
                showNotification();
                recThread = new RecordingThread();
                recThread.setRunning(true);
                recThread.start();

                DisplayMetrics metrics = getResources().getDisplayMetrics();
                mScreenDensity = metrics.densityDpi;

                Point p = new Point();
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                // getRealSize includes the system bars, so the video covers the whole screen
                // rather than only the app area.
                wm.getDefaultDisplay().getRealSize(p);

                mWidth = p.x;
                mHeight = p.y;
                // Integer.parseInt throws NumberFormatException if the stored preference is not a
                // whole number.
                mBitrate = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("set_scr_bitrate", "2048"));
                String sResolution = PreferenceManager.getDefaultSharedPreferences(this).getString("set_scr_resolution", "1");

                // Multiplying before dividing keeps integer precision: a 1080 by 2340 display at
                // setting "2" becomes 3240/4 = 810 by 7020/4 = 1755; any value other than "2", "3"
                // or "4" keeps the full size.
                if (sResolution.equalsIgnoreCase("2")) { // 75% resolution
                    mWidth *= 3; mWidth /= 4;
                    mHeight *= 3; mHeight /= 4;
                } else if (sResolution.equalsIgnoreCase("3")) { // half resolution
                    mWidth /= 2;
                    mHeight /= 2;
                } else if (sResolution.equalsIgnoreCase("4")) { // quarter resolution
                    mWidth /= 4;
                    mHeight /= 4;
                }

                Util.verifyCapturePath();
                // The size, bitrate and outputFile must already be set here, because initRecorder
                // copies them into the recorder and prepare fixes them.
                mMediaRecorder = new MediaRecorder();
                initRecorder();
                try {
                    prepareRecorder();
                } catch (Exception e) {
                    // A failed prepare is rethrown unchecked, so the command ends before any
                    // virtual display is created.
                    throw new RuntimeException(e);
                }

                // The virtual display draws the mirrored screen into the recorder's input surface
                // at the computed size; the surface only exists after prepare, and the recorder
                // starts once the display feeds it.
                projection.createVirtualDisplay("trails", mWidth, mHeight,
                        mScreenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mMediaRecorder.getSurface(),
                        new VirtualDisplay.Callback() {
                        }, uiHandler);
                mMediaRecorder.start();
			}
		} else {
			return super.onStartCommand(intent, flags, startId);
		}

		return START_STICKY;
	}

	@Override
    public void onDestroy() {
        super.onDestroy();

        unregisterReceiver(serviceReceiver);
        instance = null;
    }

    public static CaptureService getService() {
        return instance;
    }

    /**
     * Does not start capture itself: with running still false, showNotification shows the idle
     * "press to record" notification and the projection is kept for the later tap.
     */
    public void record(RecordRequest request) {
        state = new ServiceState.Builder(state).recording(request).build();
        notifyStateChange();
        showNotification();

        projection = request.getProjection(projectionManager);
        // A duration of zero or less means there is no automatic stop. A recording that never
        // started, or was already stopped, is left alone.
        if (request.getDurationMs() > 0) {
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (running)
                        stop();
                }
            }, request.getDurationMs());
        }
    }

	private void record() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        mScreenDensity = metrics.densityDpi;

        mWidth = metrics.widthPixels;
        mHeight = metrics.heightPixels;
        try {
			MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, mWidth, mHeight);
			format.setInteger(MediaFormat.KEY_BIT_RATE, 8000000);
			format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
			format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
			format.setFloat(MediaFormat.KEY_FRAME_RATE, 60);
			format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);

			MediaCodec encoder;
			encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
			encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

			final Surface surface = encoder.createInputSurface();
			encoder.start();

			final File out = new File(getExternalCacheDir(), UUID.randomUUID().toString() + ".mp4");
			final MediaMuxer muxer = new MediaMuxer(out.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);


			running = true;
			new Thread(new Runnable() {
				@Override
				public void run() {

					MediaCodec.BufferInfo bInfo = new MediaCodec.BufferInfo();

					int iTrackID = -1;
					while (running) {

						int iIndex = encoder.dequeueOutputBuffer(bInfo, 10000);
						if (iIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
							if (iTrackID != -1) {
								throw new RuntimeException("format changed twice");
							}

							MediaFormat newFormat = encoder.getOutputFormat();
							iTrackID = muxer.addTrack(newFormat);
							muxer.start();

						} else if (iIndex < 0) {
							// no output buffer available yet
						} else {

							if ((bInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
								bInfo.size = 0;
							}

							if (iTrackID != -1) {

								ByteBuffer encodedBuffer = encoder.getOutputBuffer(iIndex);
								encodedBuffer.position(bInfo.offset);
								encodedBuffer.limit(bInfo.offset + bInfo.size);

								muxer.writeSampleData(iTrackID, encodedBuffer, bInfo);
								encoder.releaseOutputBuffer(iIndex, false);
							}
						}
					}

					encoder.stop();
					encoder.release();
					projection.stop();

					surface.release();

					muxer.stop();
					muxer.release();

					String sFilename = "SCRFrameCapture_" + dateFormat.format(new Date()) + ".mp4";
					File newOut = new File(Environment.getExternalStorageDirectory(), sFilename);
					out.renameTo(newOut);

					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							state = new ServiceState.Builder(state).recording(null).build();
							notifyStateChange();
							stopForeground(true);
							stopSelf();
						}
					});
				}
			}).start();

			projection.createVirtualDisplay("trails", mWidth, mHeight, metrics.densityDpi, 0, surface,
					new VirtualDisplay.Callback() {
					}, uiHandler);
		} catch (IOException e) {
			e.printStackTrace();
		}
    }

	/**
	 * The recorder stops and is released first so the file is finalized before the projection
	 * feeding it stops.
	 * Clearing running ends the notification updates, and the interrupt cuts the thread's
	 * one-second sleep short.
	 */
	public void stop() {
		mMediaRecorder.stop();
		mMediaRecorder.release();

		running = false;
		projection.stop();
		recThread.setRunning(false);
		recThread.interrupt();
		// A finished Thread cannot be started again, so the next record tap builds a new
		// RecordingThread.
		recThread = null;

		// Listeners, the notification removal and stopSelf run on the main thread; 101 is the same
		// id passed to startForeground.
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				state = new ServiceState.Builder(state).recording(null).build();
				notifyStateChange();
				NotificationManager notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				notifyManager.cancel(101);
				stopSelf();
			}
		});
	}
	
    
    /**
     * The new listener receives the current state under the lock before joining the set, so no
     * change can slip between the first value and later updates.
     */
    public void addListener(Listener listener) {
        synchronized(listeners) {
            listener.stateUpdated(state);
            listeners.add(listener);
        }
    }
    
    public void removeListener(Listener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Listeners are called while the lock is held; one that adds or removes listeners from inside
     * stateUpdated changes the set during this loop.
     */
    private void notifyStateChange() {
        synchronized(listeners) {
            for (Listener listener : listeners) {
                listener.stateUpdated(state);
            }
        }
    }

	/**
	 * Builds one of two notifications depending on running: idle, with record and cancel actions,
	 * or recording, with a tap that opens MainActivity.
	 */
	private void showNotification() {
		try {
			String title, text;

			if (!running) {
				title = getResources().getString(R.string.press_to_record);
				text = getResources().getString(R.string.prepare_screen);
			} else {
				title = getResources().getString(R.string.fc_is_recording);
				text = getResources().getString(R.string.press_to_stop);
			}
			
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.icon)
				.setTicker(title)
				.setAutoCancel(false)
				.setOngoing(true);

			PendingIntent piCancel = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_REMOTE_CANCEL), PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent contentIntent;

			if (!running) {
			    // A new time-stamped path is picked each time the idle notification is built, so
			    // each recording gets its own file.
			    outputFile = Util.videoResultPath() + "/SCRFrameCapture_" + dateFormat.format(new Date()) + ".mp4";

                Intent intent = new Intent(this, CaptureService.class);
				intent.setFlags(Intent.FLAG_FROM_BACKGROUND);
				intent.setAction("com.briritro.framecapture.ShowPlayer");
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.putExtra(START_FROM_NOTIFICATION, true);
				intent.putExtra("OUTPUTFILE", outputFile);

                // The record action comes back to this service carrying START_FROM_NOTIFICATION,
                // which lands in onStartCommand and starts the recorder.
                contentIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				
				builder.setCategory(Notification.CATEGORY_SERVICE);
				builder.setPriority(NotificationCompat.PRIORITY_HIGH);
				builder.setVibrate(new long[] { 100, 100 });
				builder.addAction(R.drawable.ic_action_cancel, getResources().getString(R.string.cancel), piCancel);
                builder.addAction(R.drawable.ic_record, getResources().getString(R.string.record), contentIntent);

				Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
				builder.setLargeIcon(largeIcon);
			} else {
                // While recording, tapping the notification opens MainActivity with the StopRecord
                // action instead of calling the service directly.
                Intent intent = new Intent(this, MainActivity.class);
				intent.setFlags(Intent.FLAG_FROM_BACKGROUND);
				intent.setAction("com.briritro.framecapture.StopRecord");
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.putExtra(START_FROM_NOTIFICATION, true);
				intent.putExtra("OUTPUTFILE", outputFile);

                contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_record);
                builder.setLargeIcon(largeIcon);
			}

			builder.setContentTitle(title)
				.setStyle(new NotificationCompat.BigTextStyle()
				.bigText(text))
				.setContentText(text)
                .setColor(getResources().getColor(R.color.blue_notif))
                .setContentIntent(contentIntent);
			
			RemoteViews notificationView = new RemoteViews(getPackageName(), R.layout.notification);
            notificationView.setTextViewText(R.id.songName, title);
            notificationView.setTextViewText(R.id.artist, text);
            notificationView.setImageViewResource(R.id.play_pause, R.drawable.ic_action_pause);

            NotificationManager notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Notification channels are required from Android O on; creating channel "101" again
            // with the same id does not add a second channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = "NOTIFICATION_CHANNEL_NAME";
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel notificationChannel = new NotificationChannel("101", name, importance);

                if (!running) {
                    long[] vibratePattern = new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400};
                    notificationChannel.enableVibration(false);
                    notificationChannel.setVibrationPattern(vibratePattern);
                } else {
                    notificationChannel.enableVibration(false);
                }

                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.RED);

                builder.setChannelId("101");
                notifyManager.createNotificationChannel(notificationChannel);
            }

			Notification notification = builder.build();

			// A started service outlives unbinding, so it stays alive while it waits for the
			// record tap; in the foreground, with this notification, the system keeps it while the
			// app is in the background.
			if (!running)
				startService(new Intent(this, CaptureService.class));

            // Id 101 matches the cancel calls in stop and in the cancel receiver; calling
            // startForeground again with the same id replaces the notification shown.
            startForeground(101, notification);
		} catch (NoSuchMethodError e) {}
	}

	private void prepareRecorder() throws IOException, IllegalStateException {
		mMediaRecorder.prepare();
	}

	/**
	 * MediaRecorder requires this order: sources before the output format, encoders, size, rate
	 * and file after it, or it throws IllegalStateException. With the default preference "2048"
	 * the video bitrate is 2048000 bits per second.
	 */
	private void initRecorder() {
		mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
		mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		mMediaRecorder.setVideoSize(mWidth, mHeight);
		mMediaRecorder.setVideoFrameRate(30);
		mMediaRecorder.setOutputFile(outputFile);
		mMediaRecorder.setVideoEncodingBitRate(mBitrate * 1000);
	}

	/**
	 * Handles the notification's cancel button: stops the projection, marks the state cancelled,
	 * removes notification 101 and stops the service.
	 */
	private final BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            intent.getIntExtra("state", 0);

			if (action.equalsIgnoreCase(ACTION_REMOTE_CANCEL)) {
                projection.stop();
                state = new ServiceState.Builder(state).cancelled(null).build();
                notifyStateChange();

                NotificationManager notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notifyManager.cancel(101);
                stopSelf();
            }
        }
    };

    /**
     * Wakes once a second and, while the service is recording, rebuilds the notification so it
     * blinks; its own run flag ends the loop independently of the service's running flag.
     */
    class RecordingThread extends Thread {
        private boolean run = false;
        private long ini;
        private CustomController cControl;

        public RecordingThread() {}

        public void setRunning(boolean run) {
            this.run = run;
        }

        public void setResetIni(long ini) {
            this.ini = ini;
        }

        @Override
        public void run() {
            int tick = 0;
            while (run) {
                tick++;
                try {
                    // stop's interrupt ends this sleep early; the exception is ignored and the
                    // loop checks run again.
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {}

                if (CaptureService.this.running) {
                    // alternate the notification look every second while recording
                    int aux_ic_res, ic_res, color_res;
                    // Odd ticks show the red record look and even ticks the blue one, so tick 1 is
                    // red, tick 2 blue, tick 3 red.
                    if (tick % 2 == 0) {
                        aux_ic_res = R.drawable.aux_ic_record2;
                        ic_res = R.drawable.icon;
                        color_res = R.color.blue_notif;
                    } else {
                        aux_ic_res = R.drawable.aux_ic_record;
                        ic_res = R.drawable.ic_record;
                        color_res = R.color.red_notif;
                    }

                    Util.UpdateNotification(getResources().getString(R.string.fc_is_recording),
                            getResources().getString(R.string.press_to_stop), aux_ic_res, ic_res, color_res, "Stop", outputFile);
                }
            }
        }
    }
}
