package com.pr.software.beppegrillo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Drawing is delegated to a drawer; without a custom one, the bar's own default drawer is used.
 */
public class CustomProgressBar extends View {

	/**
	 * This interface is implemented in each progressbar viewstyle (default,
	 * cirlce, square etc.). The CustomProgressBar class does not have any
	 * implementation about how to rappresent to the user how big is the
	 * progress.
	 */
	private interface ICustomProgressDrawer {

		/**
		 * always called after that the width and the height of the view are
		 * available or when they has changed
		 * 
		 * @param w
		 * @param h
		 * @param maxValue
		 */
		void onSizeChanged(int w, int h, int maxValue);

		/**
		 * always called after onSizeChanged when the drawer viene be attached
		 * to the progress bar or when the progress must update
		 * 
		 * @param progress
		 *            ( non blocking operation )
		 */
		void onProgressChanged(int progress);

		/**
		 * called when the progress bar want to draw it self ( invalidate() )
		 * 
		 * @param canvas
		 */
		void onDraw(Canvas canvas);

		/**
		 * called when the user set the background and foreground color for the
		 * view
		 * 
		 * @param backgroundColor
		 *            the color
		 * @param foregroundColor
		 *            the progress
		 */
		public void setColors(int backgroundColor, int foregroundColor);
	}

	// #########################################################
	// ########## custom drawers classes implemetations ########
	// #########################################################

	/**
	 * it draw a colored horizontal rect from the left corner to the right
	 * corner of the view bounds. It's used as default drawer
	 * 
	 */
	private ICustomProgressDrawer mDefaultDrawer = new ICustomProgressDrawer() {

		// Each bar has its own default drawer, so its size, progress and colors are its own.
		private int mViewH = 1, mViewW = 1;
		private Paint mBackgroundPaint = null, mProgressPaint = null;
		private double mSingleOneUnitIncreasInPixels = 1;
		private Rect mProgressRect = null, mBackgroundRect = null;

		@Override
		public void onSizeChanged(int w, int h, int maxValue) {
			mViewH = h;
			mViewW = w;
			// For example, w=300 and maxValue=100 give 3 px per unit, so progress 50 fills 150 px.
			mSingleOneUnitIncreasInPixels = (double) w / maxValue;

			mBackgroundRect = new Rect(0, 0, w, h);
			// Resets to an empty bar. The view's onSizeChanged reapplies the current progress
			// right after.
			onProgressChanged(0);
		}

		@Override
		public void onProgressChanged(int progress) {
			// the filled part grows from the left with the progress
			mProgressRect = new Rect(0, 0,
					(int) (mSingleOneUnitIncreasInPixels * progress), mViewH);
		}

		@Override
		public void onDraw(Canvas canvas) {
			// setColors must be called before the first draw, because the paints are created only
			// there.
			canvas.drawRect(mBackgroundRect, mBackgroundPaint);
			canvas.drawRect(mProgressRect, mProgressPaint);
		}

		@Override
		public void setColors(int backgroundColor, int foregroundColor) {
			mProgressPaint = new Paint();
			mProgressPaint.setColor(foregroundColor);
			mProgressPaint.setStrokeWidth(2);
			mProgressPaint.setStyle(Paint.Style.FILL);
			mProgressPaint.setAntiAlias(true);

			mBackgroundPaint = new Paint();
			mBackgroundPaint.setColor(backgroundColor);
			mBackgroundPaint.setStrokeWidth(2);
			mBackgroundPaint.setStyle(Paint.Style.FILL);

		}
	};

	/**
	 * It draws a circle progress bar.
	 * 
	 */
	public static class CircleProgressDrawer implements ICustomProgressDrawer {

		private int mViewH = 1, mViewW = 1;
		/**
		 * Android measures angles clockwise from 3 o'clock, so -90 starts the arc at 12 o'clock.
		 */
		private float mStartAngle = -90, mSingleOneUnitIncreaseInDegrees = 1,
				mProgressInDegrees = 0;
		private RectF mBoundRect = null;
		private Paint mProgressPaint = null;
		private Paint mBackgroundPaint = null;

		@Override
		public void setColors(int backgroundColor, int foregroundColor) {
			mProgressPaint = new Paint();
			mProgressPaint.setColor(foregroundColor);
			mProgressPaint.setStrokeWidth(2);
			mProgressPaint.setStyle(Paint.Style.FILL);

			mBackgroundPaint = new Paint();
			mBackgroundPaint.setColor(backgroundColor);
			mBackgroundPaint.setStrokeWidth(2);
			mBackgroundPaint.setStyle(Paint.Style.FILL);

		}

		@Override
		public void onSizeChanged(int w, int h, int maxValue) {
			// With maxValue 100 each unit is 3.6 degrees, so progress 25 sweeps 90 degrees.
			mSingleOneUnitIncreaseInDegrees = 360f / maxValue;
			// calculate the bounds ( must be squared )
			int size = w < h ? w : h;
			// Centers the largest square: w=300 and h=200 give size 200, dX=50, dY=0.
			float dX = (w - size) / 2, dY = (h - size) / 2;
			mBoundRect = new RectF(dX, dY, (size + dX), (size + dY));
		}

		@Override
		public void onProgressChanged(int progress) {
			mProgressInDegrees = progress * mSingleOneUnitIncreaseInDegrees;
		}

		@Override
		public void onDraw(Canvas canvas) {
			canvas.drawOval(mBoundRect, mBackgroundPaint);
			// useCenter=true draws a pie wedge rather than a bare arc.
			canvas.drawArc(mBoundRect, mStartAngle, mProgressInDegrees, true,
					mProgressPaint);
		}
	};

	// #########################################################
	// ############ CustomProgressBar implementation ###########
	// #########################################################

	private int mMaxValue = 100;
	private int mCurrentProgress = 0;

	private ICustomProgressDrawer mProgressDrawer = null;

	public CustomProgressBar(Context context) {
		super(context);
	}

	public CustomProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * A new drawer gets no size until the next layout or setMaxValue, and needs its own setColors
	 * call.
	 */
	public void setCustomDrawer(ICustomProgressDrawer progressDrawer) {
		mProgressDrawer = progressDrawer;
	}

	public void setMaxValue(int maxValue) {
		mMaxValue = maxValue;
		// Resizes the drawer for the new range. Before layout the width and height are still 0.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	/**
	 * Set the colors of the drawer currently in use
	 * 
	 * @param backgroundColor
	 * @param foregroundColor
	 */
	public void setColors(int backgroundColor, int foregroundColor) {
		getDrawer().setColors(backgroundColor, foregroundColor);
	}

	/**
	 * Clamps to the range 0 to mMaxValue; an unchanged value skips the redraw.
	 */
	public void setProgress(int progress) {
		if (progress < 0)
			progress = 0;
		else if (progress > mMaxValue)
			progress = mMaxValue;

		if (progress != mCurrentProgress) {
			mCurrentProgress = progress;
			getDrawer().onProgressChanged(mCurrentProgress);
			invalidate();
		}
	}

	// #########################################################
	// ############### override android methods ################
	// #########################################################

	private ICustomProgressDrawer getDrawer() {
		return mProgressDrawer == null ? mDefaultDrawer : mProgressDrawer;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		getDrawer().onSizeChanged(w, h, mMaxValue);
		// Sizing may reset the drawer's progress, so the current value is applied again.
		getDrawer().onProgressChanged(mCurrentProgress);
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes whatever size the parent offers, whatever the spec mode.
		int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
		this.setMeasuredDimension(parentWidth, parentHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		getDrawer().onDraw(canvas);
	}

}
