// Stand-in for the UVC camera library (stubs/): a TextureView that keeps the aspect ratio it is given.
package com.serenegiant.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class AspectRatioTextureView extends TextureView {
    private double ratio = -1;

    public AspectRatioTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(int width, int height) {
        double r = (double) width / height;
        if (ratio != r) {
            ratio = r;
            requestLayout();
        }
    }

    /** Fits the largest box of the ratio inside what the parent offers. */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        int w = getMeasuredWidth(), h = getMeasuredHeight();
        if (ratio <= 0 || w == 0 || h == 0) return;
        if (w > h * ratio) w = (int) (h * ratio); else h = (int) (w / ratio);
        setMeasuredDimension(w, h);
    }
}
