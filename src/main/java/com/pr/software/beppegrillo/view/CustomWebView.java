/*
 * WebView that treats its first child view as a title bar sitting above the page and scrolling
 * away with it. onMeasure records that child's height. onDraw shifts the page down by that height
 * and clips off the part still covered by the title. dispatchTouchEvent sends gestures that start
 * on the visible title to the child, and shifts all other events into page coordinates.
 */
package com.pr.software.beppegrillo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public class CustomWebView extends WebView {

	public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}




	public CustomWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CustomWebView(Context context)
    {
        super(context);
    }

    private int mTitleHeight;
    private boolean mTouchInTitleBar;

    @Override
    protected void onMeasure(int widthMeasureSpec,
                             int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        View title = getChildAt(0);
        // Zero when there is no child, so every title offset below has no effect.
        mTitleHeight = (title != null) ? title.getMeasuredHeight() : 0;
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Always intercept the touch events
        return true;
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean wasTouchInTitleBar = false;
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            // Only ACTION_DOWN decides the routing; the rest of the gesture follows that decision.
            mTouchInTitleBar = event.getY() <= getVisibleTitleHeight2();
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // UP and CANCEL clear the flag but still route this final event to the title, so the
            // title sees its gesture end.
            wasTouchInTitleBar = mTouchInTitleBar;
            mTouchInTitleBar = false;
            break;
        }
        if (mTouchInTitleBar || wasTouchInTitleBar) {
            View title = getChildAt(0);
            if (title != null) {
                // Shifts the event down by the scroll offset before handing it to the title child.
                event.offsetLocation(0, getScrollY());
                return title.dispatchTouchEvent(event);
            }
        }
        // Now this is in the WebView's coordinates
        event.offsetLocation(0, -mTitleHeight);
        return super.dispatchTouchEvent(event);
    }
    
    

    public int getVisibleTitleHeight2() {
        // Example: with an 80 px title scrolled 30 px, 50 px is visible; scrolled 100 px, the
        // result is clamped to 0.
        return Math.max(mTitleHeight - getScrollY(), 0);
    }

    @Override
    protected void onScrollChanged(int currentX, int currentY, int oldX, int oldY) {
        super.onScrollChanged(currentX, currentY, oldX, oldY);
        View title = getChildAt(0);
        if (title != null) {
            // Deal with horizontal scrolling
            title.offsetLeftAndRight(currentX - title.getLeft());
        }
    }

    int getViewHeight() {
        // Adds back the hidden part of the title: height 800, title 80 and scroll 30 give 800 + 80
        // - 50 = 830.
        return getHeight() + mTitleHeight
        									- getVisibleTitleHeight2();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        int visibleTitleHeight = getVisibleTitleHeight2();
        if (visibleTitleHeight > 0) {
            int scrollX = getScrollX(), scrollY = getScrollY();
            // Keeps page content from drawing in the band still covered by the title.
            canvas.clipRect(scrollX, scrollY + visibleTitleHeight,
                    scrollX + getWidth(), scrollY + getHeight());
        }
        // Pushes the page below the title. restore then undoes both the clip and the translate for
        // later drawing.
        canvas.translate(0, mTitleHeight);
        super.onDraw(canvas);
        canvas.restore();
    }
}
