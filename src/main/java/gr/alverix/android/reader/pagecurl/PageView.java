/*
 * Shows a page bitmap and animates a page curl between it and a neighbouring page supplied by a
 * PageProvider, reading touches as taps, double taps, long taps, drags and two-finger zoom.
 * onTouchEvent picks the page pair through flipNext or flipPrevious and updates mMovement, and
 * doCurl turns that point into the curl points A to F that onDraw uses to clip the background and
 * fill the curled flap. After release, FlipAnimationStep moves the curl by a fixed step and
 * re-posts itself through FlipAnimationHandler until the curl leaves the view or animation is off,
 * then swaps the bitmaps and resets the geometry. Touch input stays blocked from the first
 * animation step until the frame after the last step is drawn. initialize must run before any
 * touch or draw, because it creates the provider link, paint, handler and first bitmaps.
 */
package gr.alverix.android.reader.pagecurl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

import com.tallelor.android.DigiBooksApplication;
import com.tallelor.android.Settings;
import com.tallelor.android.util.Log;

import gr.alverix.android.reader.ReaderActivity;
import gr.alverix.android.reader.Util;

public class PageView extends View {

	/**
	 * During zoom both scaled bitmap sides must stay below this times
	 * Util.getMaxScreenDimension(); with a largest dimension of 800, scaled sides must stay under
	 * 2000.
	 */
	private static final float MAX_PINCH_ZOOM = 2.5f; // 2.5 times the largest screen dimension

	/**
	 * Set to the view width on the first draw; CapMovement keeps mMovement within this distance of
	 * mOrigin.
	 */
	private float mFlipRadius;
	private PageProvider pageProvider;

	/**
	 * Drawn unclipped first; after flipNext it holds getPrevious(), after flipPrevious
	 * getCurrent().
	 */
	private Bitmap mForeground;
	/**
	 * Drawn over the foreground, clipped to the A-B-C-D polygon unless in slide mode.
	 */
	private Bitmap mBackground;

	private Paint mCurlEdgePaint;
	private FlipAnimationHandler mAnimationHandler;

	/**
	 * True while an animation runs; FlipAnimationStep returns at once when it is false.
	 */
	private boolean bFlipping;
	/**
	 * Sets the sign of the animation step and, with startedFlipping, whether the bitmaps are
	 * swapped at the end.
	 */
	private boolean bFlipNext;
	/**
	 * True when a down lands in the middle band, outside both 15 percent edge zones.
	 */
	private boolean bCenterTap;
	/**
	 * False until the first onDraw, when the view width is known, sets the flip radius and
	 * geometry.
	 */
	private boolean bFirstTime;
	/**
	 * Set by longTapRunnable; while true, moves and the final up go to longTapMove and longTapEnd.
	 */
	private boolean bLongTap;
	/**
	 * Set when the provider handled the down or a center tap; later moves are ignored and the up
	 * returns false.
	 */
	private boolean bEventConsumed;

	/**
	 * Holds the inverse of westernPageTurnDirection; it swaps the edge tap zones and drag
	 * direction and mirrors both drawn polygons across the view width.
	 */
	private boolean leftToRight;

	/**
	 * Time of the last center-tap down, used for the 1000 ms double-tap window and the 500 ms
	 * center-tap limit.
	 */
	private long tapTime;

	/**
	 * Distance of the dragged corner F from the bottom-right corner, since doCurl sets F to (width
	 * - x, height - y).
	 */
	private Point mMovement = new Point();
	/**
	 * Current touch point with y measured below the reading top margin and clamped at 0.
	 */
	private Point mFinger = new Point();
	/**
	 * Previous finger position, used to turn each move into a delta and a direction.
	 */
	private Point mOldMovement = new Point();
	private Point mTapStart = new Point();

	/**
	 * A lies on the bottom edge and D on the right edge, or on the top edge when the fold passes
	 * above the view; E is the flap's top point and F the dragged corner; B and C stay at the
	 * bottom-right and top-right corners.
	 */
	private Point mA = new Point();
	private Point mB = new Point();
	private Point mC = new Point();
	private Point mD = new Point();
	private Point mE = new Point();
	private Point mF = new Point();
	/**
	 * F stored while A sits on the left edge; doCurl then stops F from moving further left or up.
	 */
	private Point mOldF = new Point();

	/**
	 * Set to (width, 0) in movement space, which places F at the bottom-left corner, so capping
	 * keeps F within one radius of it.
	 */
	private Point mOrigin = new Point();

	/**
	 * Pixels added to mMovement.x per step; with the 30 ms step delay that is about 3.3 px per ms.
	 */
	private static int CURL_SPEED = 100;
	private int backGroundColor = Color.WHITE;
	private static long FIXED_UPDATE_TIME = 30;
	/**
	 * Set on each animation step; onTouchEvent then ignores events but still returns true.
	 */
	private boolean bBlockTouchInput = false;
	/**
	 * Clears bBlockTouchInput after the next onDraw, so input resumes only once the final frame is
	 * on screen.
	 */
	private boolean bEnableInputAfterDraw = false;

	// Skips the flip animation after a move or zoom refresh
	private boolean noAnimationRefresh = false;

	/**
	 * Starting movement on both axes, and a 10 px horizontal offset added to both drawn
	 * rectangles.
	 */
	private static int CURL_START_OFFSET = 10;

	private boolean zoomMode = false;
	/**
	 * Finger spacing at the second pointer down; the zoom scale is newDist / oldDist, so spacing
	 * growing from 200 to 300 gives 1.5.
	 */
	private float oldDist = 1f;
	private float scale = 1f; // Pinch-zoom multiplier, reset in ACTION_POINTER_UP
	/**
	 * Left edge of the last drawn foreground rectangle, returned by getMargin.
	 */
	private int rectLeft = 0;

	/**
	 * True only after nextTap or previousTap accepted a flip during the current gesture.
	 */
	private boolean startedFlipping = false; // whether a flip has been started by the current touch
	private final int LONGTAP_SENSITIVITY = 1000;

	public int getMargin() {
		return this.rectLeft;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	/**
	 * Every other action path removes the pending runnable, so it fires only for a finger held
	 * still for 1000 ms.
	 */
	private Handler longTap;
	private Runnable longTapRunnable;

	public PageView(Context context, AttributeSet attrSet) {
		super(context, attrSet);

		longTap = new Handler();
		longTapRunnable = new Runnable() {
			public void run() {
				Log.d(this, "******** LONG ********* TAP *********");
				bLongTap = true;
				// Reads mFinger when it fires, so it reports the finger position after the delay,
				// within the 15 px dead zone.
				pageProvider.longTapStart(mFinger.x, mFinger.y);
			}
		};
	}

	public void setPageTurnNormal(boolean westernPageTurnDirection) {
		leftToRight = !westernPageTurnDirection;
	}

	/**
	 * The provider's first bitmap serves as both layers, so nothing shows through the curl until a
	 * flip loads a second page.
	 */
	public void initialize(PageProvider vpageProvider, boolean westernPageTurnDirection, boolean animationIsActive) {

		pageProvider = vpageProvider;
		leftToRight = !westernPageTurnDirection;

		mAnimationHandler = new FlipAnimationHandler();
		Log.d(this, "PageView.initialize: pageProvider.getCurrent()");
		mForeground = pageProvider.initialize();
		mBackground = mForeground;

		mCurlEdgePaint = new Paint();
		mCurlEdgePaint.setColor(backGroundColor);
		mCurlEdgePaint.setAntiAlias(true);
		mCurlEdgePaint.setStyle(Paint.Style.FILL);
		mCurlEdgePaint.setShadowLayer(25, -15, 15, Color.DKGRAY);

		setBackgroundColor(backGroundColor);

		// getWidth may still be 0 before layout, which is why onDraw repeats this on the first
		// draw.
		ResetClipEdge();

		setFocusable(true);
		setFocusableInTouchMode(true);
		Log.d(this, "PageView.initialize(" + (leftToRight ? "LeftToRight" : "RightToLeft") + ","
				+ (animationIsActive ? "animationIsActive" : "animationIsNotActive") + ")");
		
		// Use a software layer on API 11 and above
		if (Build.VERSION.SDK_INT > 10)
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	/**
	 * Any color other than white switches to white; on black the curl edge turns light gray so it
	 * shows against the dark background.
	 */
	public void inverse() {
		if (backGroundColor == Color.WHITE) {
			backGroundColor = Color.BLACK;
			mCurlEdgePaint.setColor(Color.LTGRAY);
		} else {
			backGroundColor = Color.WHITE;
			mCurlEdgePaint.setColor(backGroundColor);
		}
		this.setBackgroundColor(backGroundColor);
	}

	/**
	 * bFlipping is set even when nextTap refuses, so FlipAnimationStep still runs; without
	 * startedFlipping it ends with no swap.
	 */
	public void next() {
		Log.d(this, "PageView.next()");
		startedFlipping = false;
		this.flipNext();
		bFlipping = true;
		FlipAnimationStep();
	}

	public void previous() {
		Log.d(this, "PageView.previous()");
		startedFlipping = false;
		this.flipPrevious();
		bFlipping = true;
		FlipAnimationStep();
	}

	/**
	 * Both layers get the same bitmap, so no page edge shows wherever the curl geometry sits.
	 */
	public void refresh() {
		Log.d(this, "PageView.refresh: pageProvider.getCurrent()");
		mForeground = pageProvider.getCurrent();
		mBackground = mForeground;
		invalidate();

	}

	/**
	 * With movement at (10, 10), F starts 10 px from the bottom-right corner and each animation
	 * step moves it 100 px left.
	 */
	private void flipNext() {
		Log.d(this, "PageView.flipNext()");

		if (pageProvider.nextTap()) {
			startedFlipping = true;
			bFlipNext = true;
			mMovement.x = CURL_START_OFFSET;
			mMovement.y = CURL_START_OFFSET;
			Log.d(this, "PageView.flipNext: pageProvider.getCurrent()");
			mBackground = pageProvider.getCurrent();
			Log.d(this, "PageView.flipNext: pageProvider.getPrevious()");
			mForeground = pageProvider.getPrevious();
		}
	}

	/**
	 * Movement x of twice the width puts F one width left of the view, so the page starts fully
	 * curled and the animation unrolls it toward the right.
	 */
	private void flipPrevious() {
		Log.d(this, "PageView.flipPrevious()");

		if (pageProvider.previousTap()) {
			startedFlipping = true;
			bFlipNext = false;
			int width = getWidth();
			mMovement.x = 2 * width;
			mMovement.y = CURL_START_OFFSET;
			Log.d(this, "PageView.flipPrevious: pageProvider.getNext()");
			mBackground = pageProvider.getNext();
			Log.d(this, "PageView.flipPrevious: getCurrent()");
			mForeground = pageProvider.getCurrent();
		}
	}

	// Distance between the first two pointers
	private float spacing(WrapMotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * Integer division gives the cut-off; for a width of 1080 it is 15 * 1080 / 100 = 162.
	 */
	private boolean pointIsLeft(float x) {
		if (x < 15 * this.getWidth() / 100)
			return true;
		return false;
	}

	/**
	 * For a width of 1080, x must exceed 918.
	 */
	private boolean pointIsRight(float x) {
		if (x > 85 * this.getWidth() / 100)
			return true;
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		// The wrapper supplies indexed getX and getY, which spacing needs for the second pointer.
		WrapMotionEvent event = WrapMotionEvent.wrap(evt);
		// While blocked the event is still reported as handled, so the rest of the gesture keeps
		// arriving.
		if (!bBlockTouchInput) {

			mFinger.x = evt.getX();
			mFinger.y = evt.getY() - (ReaderActivity.getInstance().getReadingInfo().getTopMargin());
			if (mFinger.y < 0)
				mFinger.y = 0;

			// Check type of motion
			switch (evt.getAction() & MotionEvent.ACTION_MASK) {

			case MotionEvent.ACTION_DOWN:
				this.noAnimationRefresh = false;
				startedFlipping = false;
				bCenterTap = false;
				longTap.removeCallbacks(longTapRunnable);
				Log.d(this, "PageView.onTouchEvent.ACTION_DOWN");

				bEventConsumed = false;
				zoomMode = false;

				mOldMovement.x = mFinger.x;
				mOldMovement.y = mFinger.y;
				mTapStart.x = mFinger.x;
				mTapStart.y = mFinger.y;

				// The provider's listener sees every down before the tap, double-tap or flip
				// decisions.
				if (this.pageProvider.hasTouchListener())
					this.pageProvider.getTouchListener().onTouch(this, evt);

				if (this.pageProvider.tap(mFinger.x, mFinger.y)) {
					Log.d(this, "PageView.onTouchEvent.ACTION_DOWN:tap");
					if (pageProvider.needsRefresh())
						refresh();
					bEventConsumed = true;
					return true;
				}

				long currentTime = System.currentTimeMillis();

				// A second down within 1000 ms of the last center tap is offered to the provider
				// as a double tap.
				if (((currentTime - tapTime) < LONGTAP_SENSITIVITY)
						&& pageProvider.doubletap(mFinger.x, mFinger.y)) {
					Log.d(this, "doubletap=true");
					if (pageProvider.needsRefresh())
						refresh();
					longTap.removeCallbacks(longTapRunnable);
					bEventConsumed = true;
					return true;
				}

				// An edge down starts the flip and returns before bCenterTap is set, so later
				// moves curl the page and the up animates it.
				if (!bLongTap && pointIsRight(mOldMovement.x)) {
					if (leftToRight)
						flipPrevious();
					else
						flipNext();
					return true;
				} else if (!bLongTap && pointIsLeft(mOldMovement.x)) {
					if (leftToRight)
						flipNext();
					else
						flipPrevious();
					return true;
				}
				bCenterTap = true;
				tapTime = System.currentTimeMillis();

				// Might be a longtap !!!
				longTap.postDelayed(longTapRunnable, LONGTAP_SENSITIVITY);

				break;
			case (MotionEvent.ACTION_UP):
				longTap.removeCallbacks(longTapRunnable);
				Log.d(this, "PageView.onTouchEvent.ACTION_UP");

				if (bEventConsumed) {
					return false;
				}
				zoomMode = false;

				long currentTime2 = System.currentTimeMillis();

				if (bLongTap) {
					if (pageProvider.longTapEnd(mFinger.x, mFinger.y))
						refresh();
					bLongTap = false;
					return true;
				} else {
					// A center tap needs a press under 500 ms and travel under 50 px on each axis;
					// a down at (500, 600) lifted at (530, 620) after 300 ms counts.
					if (bCenterTap && (currentTime2 - tapTime) < 500 &&
							(Math.abs(mFinger.x - mTapStart.x) < 50 && Math
									.abs(mFinger.y - mTapStart.y) < 50)) {
						bCenterTap = false;
						pageProvider.centerTap();
						bEventConsumed = true;
						return true;
					} else {
						// Any other release animates the flip from where the drag left mMovement.
						bFlipping = true;
						FlipAnimationStep();
						return true;
					}

				}
			case (MotionEvent.ACTION_MOVE):
				Log.d(this, "PageView.onTouchEvent.ACTION_MOVE");
				// Within 15 px of the start the move is ignored and the long tap stays pending.
				if ((Math.abs(mFinger.x - mTapStart.x) > 15f || Math.abs(mFinger.y - mTapStart.y) > 15f)) {
					longTap.removeCallbacks(longTapRunnable);
				} else {
					return true;
				}
				if (bEventConsumed) {
					return true;
				}

				if (zoomMode) {
					float newDist = spacing(event);
					float newScale = newDist / oldDist;
					// Limit the zoomed page size
					if (mForeground.getHeight() * newScale < MAX_PINCH_ZOOM * Util.getMaxScreenDimension() && 
							mForeground.getWidth() * newScale < MAX_PINCH_ZOOM * Util.getMaxScreenDimension()) {
						scale = newScale;
						Log.d(this, "scale=" + scale);
						if (pageProvider.hasTouchListener() && pageProvider.getTouchListener().onTouch(this, evt)) {
							pageProvider.move();
							refresh();
						} else {
							invalidate();

						}
						// The next flip animation then stops at its first step instead of curling
						// across the page.
						this.noAnimationRefresh = true;

					}
					return true;

				}

				if (bLongTap) {
					if (pageProvider.longTapMove(mFinger.x, mFinger.y))
						refresh();
					return true;
				} else if (!bCenterTap) {
					// Movement changes opposite to the finger, so a 40 px move left adds 40 to
					// mMovement.x and moves F 40 px left with the finger.
					mMovement.x -= mFinger.x - mOldMovement.x;
					mMovement.y -= mFinger.y - mOldMovement.y;
					mMovement = CapMovement(mMovement, true);

					// Make sure the y value get's locked at some point
					// so the flip vector doesn't change anymore
					if (mMovement.y <= 1) {
						mMovement.y = 1;
					}

					// The direction comes from the latest move only, so reversing before release
					// reverses the flip.
					bFlipNext = (mFinger.x < mOldMovement.x);
					if (leftToRight)
						bFlipNext = !bFlipNext; // Reverse the direction for left-to-right page turning

					mOldMovement.x = mFinger.x;
					mOldMovement.y = mFinger.y;

					doCurl();

					invalidate();
					return true;

				} else if (bCenterTap && !startedFlipping) {

					Log.d(this, "PageView.onTouchEvent.ACTION_MOVE.bCenterTap");

					if (mFinger.x < mOldMovement.x)
						if (leftToRight)
							flipPrevious();
						else
							flipNext();
					else
						if (leftToRight)
							flipNext();
						else
							flipPrevious();
					return true;
				}

				break;

			case (MotionEvent.ACTION_POINTER_DOWN):
				this.noAnimationRefresh = false;
				longTap.removeCallbacks(longTapRunnable);

				Log.d(this, "PageView.onTouchEvent.ACTION_POINTER_DOWN");

				/*
				 * Determine the distance between the two fingers
				 */
				oldDist = spacing(event);

				// Spacing above 10 px is needed, and zoom starts only if the provider allows
				// moving.
				if (oldDist > 10f) {
					zoomMode = pageProvider.canMove();
					Log.d(this, "mode=ZOOM");
				}

				break;
			case (MotionEvent.ACTION_POINTER_UP):
				longTap.removeCallbacks(longTapRunnable);
				Log.d(this, "PageView.onTouchEvent.ACTION_POINTER_UP");
				zoomMode = false;

				// The provider gets the zoomed size followed by the unzoomed size, then a fresh
				// current bitmap is drawn at scale 1.
				pageProvider.scaleChanged((int) (mForeground.getWidth() * scale), (int) (mForeground.getHeight() * scale),
						mForeground.getWidth(), mForeground.getHeight());
				mForeground = pageProvider.getCurrent();
				scale = 1f;

				refresh();

				return true;
			}

			// Events that fall out of the switch, such as a center down or pointer down, go to the
			// provider's listener; a handled move redraws without animation.
			if (!bLongTap)
				if (!bEventConsumed)
					if (!zoomMode)
						if (pageProvider.hasTouchListener()) {
							if (pageProvider.getTouchListener().onTouch(this, evt)) {
								pageProvider.move();
								refresh();
								this.noAnimationRefresh = true;
							}
						}

		}
		return true;
	}

	/**
	 * With bMaintainMoveDir the point is pulled onto the circle along its direction: origin (1080,
	 * 0), radius 1080 and point (1080, 1500) become (1080, 1080). Otherwise x is clamped and y
	 * recomputed on the circle, so an x offset of 540 gives y = sin(acos(0.5)) * 1080, about 935.
	 * Points inside the circle are returned unchanged.
	 */
	private Point CapMovement(Point point, boolean bMaintainMoveDir) {

		// Adjust the movement according to the flip radius
		if (point.distance(mOrigin) > mFlipRadius) {

			if (bMaintainMoveDir) {

				// Maintain the direction
				point = mOrigin.sum(((point.sub(mOrigin)).normalize()).mult(mFlipRadius));
			} else {

				// Maintain x value
				if (point.x > mOrigin.x + mFlipRadius) {
					point.x = mOrigin.x + mFlipRadius;
				} else if (point.x < mOrigin.x - mFlipRadius) {
					point.x = mOrigin.x - mFlipRadius;
				}

				// Recalculate y
				point.y = (float) (Math.sin(Math.acos(Math.abs(point.x - mOrigin.x) / mFlipRadius)) * mFlipRadius);

			}
		}
		return point;
	}

	public void FlipAnimationStep() {
		if (!bFlipping)
			return;

		bBlockTouchInput = true;

		final int width = getWidth();
		float curlSpeed = CURL_SPEED;
		if (!bFlipNext)
			curlSpeed *= -1;

		mMovement.x += curlSpeed;
		mMovement = CapMovement(mMovement, false);
		doCurl();

		// "Settings.page_animation_active" controls the animation
		if (mA.x < 1 || mA.x > width - 1 || (!Settings.page_animation_active || noAnimationRefresh))
		{
			bFlipping = false;

			// For a forward flip, the old page was curling away in front of the new one. The swap
			// leaves the new page in front. A backward flip already has the new page in front, and
			// with no flip started the page in front stays.
			if (bFlipNext && startedFlipping)
				SwapViews();

			ResetClipEdge();
			// Set final position
			doCurl();
			bEnableInputAfterDraw = true;
		}
		else {
			// Re-posts this method after 30 ms, so each step runs from the handler.
			mAnimationHandler.sleep(FIXED_UPDATE_TIME);
		}

		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {

		if (!bFirstTime) {
			// Geometry waits for the first draw because the width is only known then.
			bFirstTime = true; // Initialize the geometry on the first draw

			// Get the radius for the flip based on the width of the window
			mFlipRadius = getWidth();
			ResetClipEdge();
			// Set final position
			doCurl();
		}

		// The foreground goes down first so the clipped background and the curl edge are painted
		// over it.
		Paint paint = new Paint();

		// Draw the foreground

		drawForeground(canvas, paint);

		// Draw the background

		drawBackground(canvas, paint);

		if (!Settings.slideMode) {
			// Draw the curled edge of the background
			drawCurlEdge(canvas);
		}

		// Add the highlights
		for (ShapeDrawable drawable : PageHighlights.getInstance().getHighlights()) {
			drawable.draw(canvas);
		}

		// Input unblocks only after the frame following the last animation step is drawn.
		if (this.bEnableInputAfterDraw) {
			this.bBlockTouchInput = false;
			this.bEnableInputAfterDraw = false;
		}

	}

	private void drawForeground(Canvas canvas, Paint paint) {
		Rect rect = new Rect();
		// Center pages wider than the display
		int shift = (int) (mForeground.getWidth() * scale - DigiBooksApplication.getMainActivity().getWindowManager().getDefaultDisplay().getWidth());
		rect.left = shift / 2;
		rect.right = (int) (mForeground.getWidth() * scale + shift / 2);
		rect.top = -pageProvider.getScroll();
		rect.bottom = (int) (mForeground.getHeight() * scale - pageProvider.getScroll());
		// Outside slide mode this nets out to 10 - shift / 2, so the example becomes -50 to 1150;
		// in slide mode the right edge follows A.x, at A.x + shift / 2 + 10.
		rect.left += CURL_START_OFFSET - (int) (scale * mForeground.getWidth() - (Settings.slideMode ? (int) mA.x : DigiBooksApplication.getMainActivity().getWindowManager().getDefaultDisplay().getWidth()));
		rect.right += CURL_START_OFFSET - (int) (scale * mForeground.getWidth() - (Settings.slideMode ? (int) mA.x : DigiBooksApplication.getMainActivity().getWindowManager().getDefaultDisplay().getWidth()));
		this.rectLeft = rect.left;
		try {
			canvas.drawBitmap(mForeground, null, rect, paint);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void drawBackground(Canvas canvas, Paint paint) {
		// Flip the guide points

		Path path = new Path();

		// For left-to-right turning each x is mirrored across the width, so the curl comes from
		// the left side.
		if (this.leftToRight) {
			path.moveTo(getWidth() - mA.x, mA.y);
			path.lineTo(getWidth() - mB.x, mB.y);
			path.lineTo(getWidth() - mC.x, mC.y);
			path.lineTo(getWidth() - mD.x, mD.y);
			path.lineTo(getWidth() - mA.x, mA.y);
		} else {
			path.moveTo(mA.x, mA.y);
			path.lineTo(mB.x, mB.y);
			path.lineTo(mC.x, mC.y);
			path.lineTo(mD.x, mD.y);
			path.lineTo(mA.x, mA.y);
		}

		canvas.save();
		// When in slide mode, don't clip to the curlEdge
		if (!Settings.slideMode) {
			canvas.clipPath(path);
		}

		Rect rect = new Rect();
		int shift = (mForeground.getWidth() - DigiBooksApplication.getMainActivity().getWindowManager().getDefaultDisplay().getWidth());
		rect.left = shift / 2;
		rect.right = mForeground.getWidth() + shift / 2;
		rect.top = -pageProvider.getScroll();
		rect.bottom = mForeground.getHeight() - pageProvider.getScroll();

		// In slide mode the background's left edge follows A.x; the reading margin moves only the
		// left edge.
		rect.left += CURL_START_OFFSET + (Settings.slideMode ? (int) mA.x : 0) + ReaderActivity.getInstance().getReadingInfo().getEPubMargin();
		rect.right += CURL_START_OFFSET + (Settings.slideMode ? (int) mA.x : 0);
		// in slideMode, only draw the background when flipping
		if (Settings.slideMode && !bFlipping) {
			// Moving the left edge to the view width hides the background between flips.
			rect.left = getWidth();
		}

		try {
			canvas.drawBitmap(mBackground, null, rect, paint);
		} catch (Exception e) {
			e.printStackTrace();
		}
		canvas.restore();
	}

	/**
	 * Fills the A-D-E-F flap with mCurlEdgePaint, whose shadow layer shades the page beneath.
	 */
	private void drawCurlEdge(Canvas canvas) {

		// Not needed in slideMode
		if (Settings.slideMode)
			return;

		Path path = new Path();

		if (this.leftToRight) {
			path.moveTo(getWidth() - mA.x, mA.y);
			path.lineTo(getWidth() - mD.x, mD.y);
			path.lineTo(getWidth() - mE.x, mE.y);
			path.lineTo(getWidth() - mF.x, mF.y);
			path.lineTo(getWidth() - mA.x, mA.y);
		} else {
			path.moveTo(mA.x, mA.y);
			path.lineTo(mD.x, mD.y);
			path.lineTo(mE.x, mE.y);
			path.lineTo(mF.x, mF.y);
			path.lineTo(mA.x, mA.y);
		}

		canvas.drawPath(path, mCurlEdgePaint);
	}

	private void doCurl() {

		final int width = getWidth();

		final int height = getHeight();

		// Get the movement
		mF.x = (width - mMovement.x) + 0.1f;
		mF.y = (height - mMovement.y) + 0.1f;

		// Don't let the points get too far apart
		if (mA.x == 0) {

			mF.x = Math.min(mF.x, mOldF.x);
			mF.y = Math.max(mF.y, mOldF.y);

		}

		// Now the controlpoints are intersectionpoints
		float deltaX = width - mF.x;
		float deltaY = height - mF.y;
		// BH is half the corner-to-F distance; the fold is that segment's perpendicular bisector,
		// meeting the bottom edge at BH / cos(alpha) and the right edge at BH / sin(alpha) from
		// the corner. With width 1080, height 1600 and movement (400, 300), BH is about 250, cos
		// 0.8 and sin 0.6, so A.x is about 767.5 and D.y about 1183.3.
		float BH = (float) (Math.sqrt(deltaX * deltaX + deltaY * deltaY) / 2.0);
		double tangAlpha = deltaY / deltaX;
		double alpha = Math.atan(deltaY / deltaX);
		double _cos = Math.cos(alpha);
		double _sin = Math.sin(alpha);

		mA.x = (float) (width - (BH / _cos));
		mA.y = height;

		mD.y = (float) (height - (BH / _sin));
		mD.x = width;

		// Make sure A never goes outside the bounding box
		mA.x = Math.max(0, mA.x);

		// set old
		if (mA.x == 0) {

			mOldF.x = mF.x;
			mOldF.y = mF.y;

		}

		mE.x = mD.x;
		mE.y = mD.y;

		// When the fold meets the right edge above the view, D moves along the fold onto the top
		// edge and E becomes where the flap's edge crosses the top.
		if (mD.y < 0) {
			mD.x = width + (float) (mD.y * tangAlpha);
			mE.y = 0;

			mE.x = width + (float) (Math.tan(2 * alpha) * mD.y);
		}

	}

	/**
	 * Ends a forward flip by putting the new page in front.
	 */
	private void SwapViews() {
		Bitmap tmp = mForeground;
		mForeground = mBackground;
		mBackground = tmp;
	}

	/**
	 * Puts the dragged corner back at its 10 px start and resets every curl point; it reads
	 * getWidth, so it gives a usable result only after layout.
	 */
	private void ResetClipEdge() {
		mMovement.x = CURL_START_OFFSET;
		mMovement.y = CURL_START_OFFSET;
		mOldMovement.x = 0;
		mOldMovement.y = 0;

		mA.set(CURL_START_OFFSET, 0);
		mB.set(getWidth(), getHeight());

		mC.set(getWidth(), 0);

		mD.set(0, 0);
		mE.set(0, 0);
		mF.set(0, 0);

		mOldF.set(0, 0);

		mOrigin.set(getWidth(), 0);
	}

	/* set background color to colors.white */
	public void setBackgroundToWhite() {
		Log.i("setBackgroundToWhite ", "setBackgroundToWhite");
		backGroundColor = Color.WHITE;
		this.setBackgroundColor(backGroundColor);
	}

	/* set background color to the given color */
	public void setBackgroundToSomeThingElse(int color) {
		Log.i("setBackgroundToSomeThingElse ", "setBackgroundToSomeThingElse me color" + color);
		backGroundColor = color;
		this.setBackgroundColor(backGroundColor);
	}

	/**
	 * Created in initialize, so each step runs on the looper of the thread that called it.
	 */
	private class FlipAnimationHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			FlipAnimationStep();
		}

		public void sleep(long delayMillis) {
			// Dropping any pending step first keeps at most one step queued, even when a flip
			// starts during an animation.
			this.removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}
	}

}
