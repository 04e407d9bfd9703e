/*
 * Runs a background worker that turns queued Media items into thumbnails and passes each finished
 * item to a VideoGridFragment, one item at a time. Callers queue work with addJob, start the
 * worker with start, end it with requestStop, and drop pending work with clearJobs. For each
 * polled item, the worker reports progress through MainActivity. It then builds either one scaled
 * video frame or, for a MediaExtend group, a mosaic of up to four child frames, and stores the
 * result through Util. It waits on the fragment before it takes the next item.
 */
package com.briritro.framecapture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Although the class extends Thread, start(VideoGridFragment) runs it as the Runnable of a
 * separate Thread that is kept in mThread.
 */
public class ThumbnailerManager extends Thread {
	public static final String TAG = "FC/ThumbnailerManager";
	/**
	 * mItems and totalCount are read and changed only while lock is held; addJob signals notEmpty,
	 * and run waits on it while the queue is empty.
	 */
	private final Queue<Media> mItems = new LinkedList<Media>();
	private VideoGridFragment mVideoGridFragment;
	private Context mContext;
	protected Thread mThread;
	private boolean isStopping = false;
	private final Lock lock = new ReentrantLock();
	private final Condition notEmpty = lock.newCondition();
	private final String mPrefix;
	/**
	 * Thumbnail sizes are 120x80 multiplied by this value, so a density of 2 gives 240x160 pixels.
	 */
	private final float mDensity;
	private LibFC mLibFc;
	/**
	 * Counts the jobs added since the queue was last empty and serves as the progress total;
	 * clearJobs and the idle wait in run reset it to zero.
	 */
	private int totalCount;

    public int[] prVideoRes;
    private ByteBuffer buffer;
    private byte[] nativePixels;

    private static native int[] openFile(String filename);
    private static native byte[] drawFrameAt(int[] data, int position);
    private static native void closeFile();

	public ThumbnailerManager(Context context, Display display) {
		super();
		mContext = context;
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		mDensity = metrics.density;
		mPrefix = mContext.getResources().getString(R.string.thumbnail);
	}

	public void start(VideoGridFragment vgf) {
		try {
			mLibFc = LibFC.getInstance();
		} catch (LibFCException e) {
			e.printStackTrace();
		}
		// The flag is cleared first so that an earlier requestStop does not end a new worker at
		// once; if the old thread has not terminated, no thread is created and the fragment passed
		// here is not stored.
		isStopping = false;

		if(mThread == null || mThread.getState() == Thread.State.TERMINATED) {
			mVideoGridFragment = vgf;
			mThread = new Thread(this);
			mThread.start();
		}
	}

	/**
	 * The flag ends the loop at its next check, and the interrupt wakes the worker from
	 * notEmpty.await or from the fragment's await, both of which leave the loop.
	 */
	public void requestStop() {
		isStopping = true;
		if(mThread != null)
			mThread.interrupt();
	}

	/**
	 * An item the worker has already polled is still processed to the end.
	 */
	public void clearJobs() {
		lock.lock();
		mItems.clear();
		totalCount = 0;
		lock.unlock();
	}

	public void addJob(Media item) {
		// Only items that have no cached picture and are not yet parsed are queued; the signal
		// wakes the worker if it is waiting for work.
		if(Util.getPictureFromCache(item) == null && !item.isPictureParsed()) {
			lock.lock();
			mItems.add(item);
			totalCount++;
			notEmpty.signal();
			lock.unlock();
			Log.i(TAG, "Job added!");
		}
	}

	@Override
	public void run() {
		Log.d(TAG, "Thumbnailer started");
		int i = 0;
		while (!isStopping) {
			// This runs at the top of every pass, before the await on the fragment at the bottom
			// of the same pass.
			mVideoGridFragment.resetBarrier();
			lock.lock();
			boolean interrupted = false;
			// The emptiness check loops to handle spurious wakeups. While idle, the progress UI is
			// cleared and totalCount and i go back to zero, so the next batch counts from scratch.
			while (mItems.size() == 0) {
				try {
					MainActivity.hideProgressBar(mContext);
					MainActivity.clearTextInfo(mContext);
					totalCount = 0;
					i = 0;
					notEmpty.await();
				} catch (InterruptedException e) {
					Log.i(TAG, "interruption probably requested by stop()");
					interrupted = true;
					break;
				}
			}
			if (interrupted) {
				lock.unlock();
				break;
			}

			// The total is read under the lock, so jobs added later are counted in the next item's
			// progress.
			final int total = totalCount;
			final Media item = mItems.poll();
			lock.unlock();
			MainActivity.showProgressBar(mContext);
			// i is the zero-based position within the current batch; the third item of five
			// reports 2 of 5.
			MainActivity.sendTextInfo(mContext, String.format("%s %s", mPrefix, item.getFileName()), i++, total);
			int thumbW = (int)(120 * mDensity);
			int thumbH = (int)(80 * mDensity);
			if (item instanceof MediaExtend) {
				ArrayList<Media> children = ((MediaExtend)item).getMedias();
				if (children.size() == 3) {
					thumbW = (int)(120 * mDensity);
					thumbH = (int)(80 * mDensity);
				}
				ArrayList<Bitmap> thumbnails = new ArrayList<Bitmap>();
				int n = 1;

                // At most four child thumbnails are collected for the group mosaic
                for (Media media : children) {
                    Bitmap bmp = ThumbnailUtils.createVideoThumbnail(media.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
                    if(bmp != null) {
						// The two scales combine into one uniform scale of thumbH / height; for a
						// 512x384 frame at density 2, scaleX = 0.46875 and scaleY ≈ 0.889, which
						// gives about 213x160, so the height is fixed and the aspect ratio is
						// kept.
						float scaleX = (float) thumbW / bmp.getWidth();
						float scaleY = (float) thumbH / (bmp.getHeight() * scaleX);
						Matrix transform = new Matrix();
						transform.postScale(scaleX, scaleX);
						transform.postScale(scaleY, scaleY);
						Bitmap scaledBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), transform, false);
						thumbnails.add(scaledBmp);
					}
					// n counts children tried, including those that gave no frame, so at most four
					// children are read even if fewer frames result.
					n++;
					if (n > 4)
						break;

				}
				if (thumbnails.size() > 0) {
					// The canvas covers the whole 120x80 tile at the current density and takes its
					// pixel config from the first thumbnail.
					Bitmap b = Bitmap.createBitmap((int)(120 * mDensity), (int)(80 * mDensity), thumbnails.get(0).getConfig());
					final Canvas canvas = new Canvas(b);
					int k = 1;
					// One frame fills the tile; two frames each give a central half-width strip to
					// the left and right halves; three frames put two central crops on top and a
					// horizontal band across the bottom half; four frames fill the four quadrants
					// with central crops.
					for (Bitmap bmp : thumbnails) {
						if (k == 1) {
							if (thumbnails.size() == 1) {
								canvas.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()),
										new Rect(0, 0, thumbW, thumbH), null);
							} else if (thumbnails.size() == 2) {
								canvas.drawBitmap(
										bmp,
										new Rect(bmp.getWidth() / 4, 0,
												bmp.getWidth() / 2
														+ bmp.getWidth() / 4,
												bmp.getHeight()),
										new Rect(0, 0, thumbW / 2, thumbH),
										null);
							} else {
								// A central crop keeps the middle half in each direction; for a
								// 213x160 frame, that is x 53 to 159 and y 40 to 120.
								canvas.drawBitmap(
										bmp,
										new Rect(bmp.getWidth() / 4,
												bmp.getHeight() / 4,
												bmp.getWidth() / 2
														+ bmp.getWidth() / 4,
												bmp.getHeight() / 2
														+ bmp.getHeight() / 4),
										new Rect(0, 0, thumbW / 2, thumbH / 2),
										null);
							}
						} else if (k == 2) {
							if (thumbnails.size() == 2) {
								canvas.drawBitmap(
										bmp,
										new Rect(bmp.getWidth() / 4, 0,
												bmp.getWidth() / 2
														+ bmp.getWidth() / 4,
												bmp.getHeight()),
										new Rect(thumbW / 2, 0, thumbW,
												thumbH), null);
							} else {
								canvas.drawBitmap(
										bmp,
										new Rect(bmp.getWidth() / 4,
												bmp.getHeight() / 4,
												bmp.getWidth() / 2
														+ bmp.getWidth() / 4,
												bmp.getHeight() / 2
														+ bmp.getHeight() / 4),
										new Rect(thumbW / 2, 0, thumbW,
												thumbH / 2), null);
							}
						} else if (k == 3) {
							if (thumbnails.size() == 3) {
								// The band's source rectangle runs from x 0 to thumbW and over the
								// middle half of the frame's height.
								canvas.drawBitmap(
										bmp,
										new Rect(0, bmp.getHeight() / 4,
												thumbW, bmp.getHeight() / 2
														+ bmp.getHeight() / 4),
										new Rect(0, thumbH / 2, thumbW,
												thumbH), null);
							} else {
								canvas.drawBitmap(
										bmp,
										new Rect(bmp.getWidth() / 4,
												bmp.getHeight() / 4,
												bmp.getWidth() / 2
														+ bmp.getWidth() / 4,
												bmp.getHeight() / 2
														+ bmp.getHeight() / 4),
										new Rect(0, thumbH / 2, thumbW / 2,
												thumbH), null);
							}
						} else if (k == 4) {
							canvas.drawBitmap(
									bmp,
									new Rect(bmp.getWidth() / 4,
											bmp.getHeight() / 4,
											bmp.getWidth() / 2
													+ bmp.getWidth() / 4,
											bmp.getHeight() / 2
													+ bmp.getHeight() / 4),
									new Rect(thumbW / 2, thumbH / 2, thumbW,
											thumbH), null);
						}
						k++;
						if (k > 4)
							break;
					}
					// If no child gave a frame, nothing is stored, but the item is still handed to
					// the fragment below.
					Util.setPictureGroup(mContext, item, b);
				}
			} else {
                // The frame is scaled the same way as the
                // group children above.
                Bitmap bmp = ThumbnailUtils.createVideoThumbnail(item.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
                if(bmp != null) {
                    float scaleX = (float) thumbW / bmp.getWidth();
                    float scaleY = (float) thumbH / (bmp.getHeight() * scaleX);
                    Matrix transform = new Matrix();
                    transform.postScale(scaleX, scaleX);
                    transform.postScale(scaleY, scaleY);
                    Bitmap scaledBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), transform, false);
                    Util.setPicture(mContext, item, scaledBmp);
                }
			}
			Log.i(TAG, "Thumbnail created for " + item.getFileName());
			// The worker blocks until the fragment side also reaches its await, so the fragment
			// handles items one at a time.
			mVideoGridFragment.setItemToUpdate(item);
			try {
				mVideoGridFragment.await();
			} catch (InterruptedException e) {
				Log.i(TAG, "interruption probably requested by stop()");
				break;
			} catch (BrokenBarrierException e) {
				Log.e(TAG, "Unexpected BrokenBarrierException");
				e.printStackTrace();
				break;
			}

		}
		// This cleanup runs on every way out of the loop; clearing the fragment reference means a
		// later start must supply a fragment again.
		MainActivity.hideProgressBar(mContext);
		MainActivity.clearTextInfo(mContext);
		mVideoGridFragment = null;
		Log.d(TAG, "Thumbnailer stopped");
	}
}
