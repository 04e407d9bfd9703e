package com.briritro.framecapture.gallery;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.briritro.framecapture.R;

/**
 * Draws a bottom toolbar with edit, share and trash buttons, and handles taps on it and horizontal
 * swipes above it. Button positions come from the last onDraw, so touches before the first draw
 * test against zero.
 */
public class GalleryView extends SurfaceView implements SurfaceHolder.Callback {

	private GalleryActivity ga;

	int screenW, screenH;
	Paint imgOfTotal = new Paint();
	private SurfaceHolder sfhControl;
	private String TAG;
	Bitmap bgr, bgrResize, trash, right, left, edit, share, editPress, sharePress, trashPress, rightPress, leftPress;
	private Context mContext;
	private Configuration mConfig;
	private int Position;
	float rightX, rightY, leftX, leftY, shareX, shareY, trashX, trashY, minY, maxY; // posiciones iniciales de los
																					// botones.

	int bgrW, bgrH;

	float SWIPE_MIN_DISTANCE = 200;
	float downX1, downX2;
	int absX = 0;

	public GalleryView(Context context) {
		super(context);
		this.mContext = context;
	}

	public GalleryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;

		getHolder().addCallback(this);
	}

	public void init() {
		ga = (GalleryActivity) mContext;
		mConfig = mContext.getResources().getConfiguration();

		bgr = BitmapFactory.decodeResource(getResources(), R.drawable.background_transparent);
		trash = BitmapFactory.decodeResource(getResources(), R.drawable.trash);
		right = BitmapFactory.decodeResource(getResources(), R.drawable.igright);
		left = BitmapFactory.decodeResource(getResources(), R.drawable.igleft);
		share = BitmapFactory.decodeResource(getResources(), R.drawable.share);
		sharePress = BitmapFactory.decodeResource(getResources(), R.drawable.share_pressed);
		trashPress = BitmapFactory.decodeResource(getResources(), R.drawable.trash_pressed);
		rightPress = BitmapFactory.decodeResource(getResources(), R.drawable.igright_pressed);
		leftPress = BitmapFactory.decodeResource(getResources(), R.drawable.igleft_pressed);
		edit = BitmapFactory.decodeResource(getResources(), R.drawable.edit_image);
		editPress = BitmapFactory.decodeResource(getResources(), R.drawable.edit_image_pressed);

		getHolder().addCallback(this);

		setFocusable(true);

		// Text size is half the trash icon height, so it scales with the icon resources.
		imgOfTotal.setTextSize(trash.getHeight() / 2);
		imgOfTotal.setColor(Color.WHITE);

		sfhControl = getHolder();

		paint(true);
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		screenW = w;
		screenH = h;
	}

	@Override
	public synchronized boolean onTouchEvent(MotionEvent event) {

		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN: // Se tocó en la pantalla.

			downX1 = event.getX(); // Posicion inicial si es que se va a mover.

			// A press inside the toolbar band redraws that button in its pressed state. The
			// lowered bitmap stays until ACTION_UP calls paint().
			if (event.getY() < minY)
				break;
			if ((event.getX() >= rightX && event.getX() <= (rightX) + right.getWidth())) // toco
																							// crop
																							// image
				paintButton(editPress, rightX, minY);
			else if ((event.getX() >= leftX && event.getX() <= (leftX) + left.getWidth())) {
				// toco izquierda, no hace nada por ahora.
			} else if ((event.getX() >= shareX && event.getX() <= (shareX) + share.getWidth())) // toco
																								// share
																								// image
				paintButton(sharePress, shareX, minY);
			else if ((event.getX() >= trashX && event.getX() <= (trashX) + trash.getWidth())) // toco
																								// trash
																								// image
				paintButton(trashPress, trashX, minY);

			break;

		case MotionEvent.ACTION_UP: // Se soltó de la pantalla

			// Taps act only inside the toolbar band [minY, maxY] set by onDraw.
			if (event.getY() >= minY && event.getY() <= maxY) // el eje Y es accesible
			{
				if (event.getX() >= rightX && event.getX() <= (rightX) + right.getWidth()) {
					ga.editImage(); // En el motodo toca editar edita la imagen que ya se cargo en Image
				} else if ((event.getX() >= leftX && event.getX() <= (leftX) + left.getWidth())) {
					// no hace nada por el momento
				} else if (event.getX() >= shareX && event.getX() <= (shareX) + share.getWidth()) {
					ga.shareImage();
				} else if (event.getX() >= trashX && event.getX() <= (trashX) + trash.getWidth()) {
					ga.deleteImage();
				}

			} else if (event.getY() < minY) {
				downX2 = event.getX();
				// A swipe counts only beyond 200 px. Dragging right to left (downX1 400, downX2
				// 150, a 250 px drop) moves to the next image.
				if (downX1 - downX2 > SWIPE_MIN_DISTANCE) { // Se movio el dedo a la izquierda. To left.
					Position = ga.nextImage(); // Cargar siguinte iamgen y regresar la siguiente pos.

				} else if (downX2 - downX1 > SWIPE_MIN_DISTANCE) { // Se movio el dedo a la derecha. to Right.
					Position = ga.prevImage(); // Cargar anterior iamgen y regresar la anterior pos.

				}

			}

			// Every release redraws the plain toolbar, clearing any pressed button.
			paint(true);

			break;

		}

		// Consuming every event keeps ACTION_UP coming after ACTION_DOWN.
		return true;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		canvas.save();
		// A CLEAR fill makes the surface transparent outside the toolbar strip.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		// The strip is 10 px taller than the share icon. With screenH 800 and a 60 px icon it
		// starts at y 730, and the buttons sit at y 735.
		bgrResize = Bitmap.createScaledBitmap(bgr, screenW, share.getHeight() + 10, true);

		leftX = 7;
		leftY = (screenH - (share.getHeight() + 5));

		// The edit button mirrors the left 7 px margin from the right edge, sized by the share
		// icon width.
		rightX = screenW - (share.getWidth() + 7);
		rightY = leftY;

		trashX = leftX + (left.getWidth() + 14);
		trashY = leftY;

		shareX = rightX - (right.getWidth() + 14);
		shareY = leftY;

		// minY and maxY must follow the button row, because onTouchEvent hit-tests against them.
		maxY = minY = leftY;
		maxY = maxY + left.getHeight();

		canvas.drawBitmap(bgrResize, 0, screenH - (share.getHeight() + 10), null);

		canvas.drawBitmap(trash, trashX, trashY, null);
		canvas.drawBitmap(share, shareX, shareY, null);
		canvas.drawBitmap(edit, rightX, rightY, null);

	}

	private void drawText(Canvas canvas) {

		float tempX = (shareX - trashX + trash.getWidth()) / 2;// la mitad de la distancia actual.
		float initX = trashX + trash.getWidth() + (tempX - trash.getWidth() / 2 * 4);
		float initY = trashY + 7 + trash.getWidth() / 2;

		int p = Position + 1;
		String imgOf = p + " de " + ga.getCount();
		canvas.drawText(imgOf, initX, initY, imgOfTotal);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		screenW = width;
		screenH = height;

		// init() casts the context to GalleryActivity and paints at once, so the size must be
		// stored first.
		init();

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// This size holds only until surfaceChanged supplies the real one.
		screenW = this.getLayoutParams().width;
		screenH = this.getLayoutParams().height;

		mCreated = true;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	private boolean mCreated = false;

	/** Dibuja todo el sufaceView llamando al metodo onDraw y encima el boton presionado */
	private void paintButton(Bitmap button, float X, float Y) {
		Canvas c = null;
		try {
			c = getHolder().lockCanvas(null);
			if (c != null) {
				// The full frame is drawn first, and the pressed bitmap then covers the normal
				// icon at the same spot.
				onDraw(c);
				c.drawBitmap(button, X, Y, null);
			}
		} finally {
			// do this in a finally so that if an exception is thrown
			// during the above, we don't leave the Surface in an
			// inconsistent state
			if (c != null) {
				getHolder().unlockCanvasAndPost(c);
			}
		}

	}

	/** Dibuja todo el sufaceView llamando al metodo onDraw */
	private void paint(boolean stop) {
		Canvas c = null;
		try {
			// lockCanvas returns null while no surface exists, and then nothing is drawn.
			c = getHolder().lockCanvas(null);
			if (c != null) {
				onDraw(c);
			}
		} finally {
			// do this in a finally so that if an exception is thrown
			// during the above, we don't leave the Surface in an
			// inconsistent state
			if (c != null) {
				getHolder().unlockCanvasAndPost(c);
			}

		}
	}

	public void setPosition(int pos) {
		Position = pos;

	}

}
