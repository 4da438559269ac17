/*
 * Image view whose measured height is its measured width times a ratio, read from the
 * width_height_ratio styleable attribute or 1.43 when unset; every constructor reads the attribute
 * before any measuring.
 */
package co.mellevel.lib.ad;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class FixedRatioImageView extends AppCompatImageView {
    /**
     * Multiplies the width to get the height: width 300 gives height 429 with the default.
     */
    private float aspectRatio = 1.43f;

    public FixedRatioImageView(Context context) {
        super(context);
        applyAttributes(null);
    }

    public FixedRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs);
    }

    public FixedRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(attrs);
    }

    private void applyAttributes(AttributeSet attrs) {
        // A null attrs, as from the one-argument constructor, leaves the attribute unset, so the
        // default stays.
        TypedArray ta = getContext().obtainStyledAttributes(attrs, ResStyleables.FixedRatioImageView);
        if (ta.hasValue(ResStyleables.FixedRatioImageView_width_height_ratio)) {
            aspectRatio = ta.getFloat(ResStyleables.FixedRatioImageView_width_height_ratio, 1.43f);
        }
        // The TypedArray goes back to the framework after this and must not be read again.
        ta.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent measures first to settle the width; its height is then replaced, ignoring the
        // height spec, and the cast truncates: 301 × 1.43 = 430.43 gives 430.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int viewWidth = getMeasuredWidth();
        setMeasuredDimension(viewWidth, (int) (viewWidth * aspectRatio));
    }
}
