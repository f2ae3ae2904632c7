// Stand-in for the UVC camera library (stubs/): a TextureView that keeps the aspect ratio it is given.
package com.serenegiant.widget

import android.content.Context
import android.util.AttributeSet
import android.view.TextureView

class AspectRatioTextureView(context: Context, attrs: AttributeSet?) : TextureView(context, attrs) {
    private var ratio = -1.0

    fun setAspectRatio(width: Int, height: Int) {
        ratio = width.toDouble() / height
        requestLayout()
    }

    /** Fits the largest box of the ratio inside what the parent offers. */
    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        super.onMeasure(widthSpec, heightSpec)
        var w = measuredWidth
        var h = measuredHeight
        if (ratio <= 0 || w == 0 || h == 0) return
        if (w > h * ratio) w = (h * ratio).toInt() else h = (w / ratio).toInt()
        setMeasuredDimension(w, h)
    }
}
