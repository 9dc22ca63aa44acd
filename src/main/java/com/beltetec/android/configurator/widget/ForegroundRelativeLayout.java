/*
 * A RelativeLayout that draws a foreground drawable over its children, taken from
 * android:foreground in XML or set in code. onSizeChanged sizes the drawable to the whole view, or
 * insets it by the padding of a nine-patch background found at construction. dispatchDraw paints
 * it after the children, and the state, hotspot and jump overrides pass view state on, so a
 * stateful foreground follows presses.
 */
package com.beltetec.android.configurator.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.beltetec.android.configurator.R;

public class ForegroundRelativeLayout extends RelativeLayout {
    /**
     * Null means no foreground; a non-null one holds this view as its callback.
     */
    private Drawable foreground;
    private boolean foregroundInPadding = false;
    /**
     * Set only when the constructor finds a nine-patch background with padding; otherwise it stays
     * null and the flag stays false.
     */
    private Rect padding;

    /**
     * Reads no attributes and skips the nine-patch check, so any foreground later covers the whole
     * view.
     */
    public ForegroundRelativeLayout(Context context) {
        super(context);
    }

    public ForegroundRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ForegroundRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.ForegroundRelativeLayout, defStyleAttr, 0);

        final Drawable d = styledAttributes.getDrawable(R.styleable.ForegroundRelativeLayout_android_foreground);
        if (d != null) {
            // This runs before the nine-patch check, so its size call sees the flag still false
            // and never reads the null padding.
            setForeground(d);
        }
        // The typed array is handed back for reuse and must not be read afterwards.
        styledAttributes.recycle();

        // The background is checked only once here; a later setBackground does not change the
        // inset.
        if(getBackground() instanceof NinePatchDrawable) {
            NinePatchDrawable patchDrawable = (NinePatchDrawable) getBackground();
            padding = new Rect();
            // getPadding returns true only when the nine-patch defines some padding.
            if(patchDrawable.getPadding(padding)) {
                foregroundInPadding = true;
            }
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Lets the foreground's invalidate and schedule calls reach this view, which animated
        // drawables need.
        return super.verifyDrawable(who) || who == foreground;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (null != foreground) {
            if(foregroundInPadding) {
                // A 100x50 view with 4 pixels of padding on each side gets bounds (4, 4, 96, 46).
                foreground.setBounds(padding.left, padding.top,
                        w-padding.right, h-padding.bottom);
            } else {
                foreground.setBounds(0, 0, w, h);
            }
        }
    }

    @Override
    public void setForeground(Drawable foreground) {
        // Setting the same drawable again does nothing.
        if (this.foreground != foreground) {
            if (this.foreground != null) {
                // The old drawable is detached and its scheduled frames removed, so it stops
                // redrawing this view.
                this.foreground.setCallback(null);
                unscheduleDrawable(this.foreground);
            }

            this.foreground = foreground;

            if (foreground != null) {
                setWillNotDraw(false);
                foreground.setCallback(this);
                // Sized now too, as a laid-out view gets no size change that would do it.
                onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
                if (foreground.isStateful()) {
                    // Applies the current pressed or focused state at once instead of waiting for
                    // the next state change.
                    foreground.setState(getDrawableState());
                }
            } else {
                setWillNotDraw(true);
            }
            requestLayout();
            invalidate();
        }
    }

    @Override
    protected void dispatchDraw(@NonNull Canvas canvas) {
        // Children draw first, so the foreground lies on top of them.
        super.dispatchDraw(canvas);

        if (null != foreground) {
            foreground.draw(canvas);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (foreground != null && foreground.isStateful()) {
            foreground.setState(getDrawableState());
        }
    }

    /**
     * setHotspot exists from API 21; the hotspot sets where a touch effect such as a ripple
     * starts.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void drawableHotspotChanged(float x, float y) {
        super.drawableHotspotChanged(x, y);
        if (foreground != null) {
            foreground.setHotspot(x, y);
        }
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        // Skips any state transition animation and shows the final state directly.
        if (foreground != null) foreground.jumpToCurrentState();
    }
}
