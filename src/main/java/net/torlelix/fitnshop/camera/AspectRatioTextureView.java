/*
 * Sizes the view during measurement. When both ratio fields are nonzero, it reports the largest
 * box with that width-to-height ratio that fits inside the measure-spec sizes. Otherwise it
 * reports those sizes unchanged.
 */
package net.torlelix.fitnshop.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * TextureView that keeps the ratioWidth:ratioHeight aspect ratio when both are set.
 */
public class AspectRatioTextureView extends TextureView {
    /**
     * Zero in either ratio field turns aspect fitting off.
     */
    private int ratioWidth = 0;
    private int ratioHeight = 0;

    public AspectRatioTextureView(Context context)
    {
        this(context, null);
    }

    public AspectRatioTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int newWidth;
        int newHeight;

        if (ratioWidth != 0 && ratioHeight != 0)
        {
            // Finds the limiting side with integer math. For example, width 1080, height 1920 and
            // ratio 3:4 give 1920*3/4 = 1440; since 1080 < 1440, the result is 1080 by 1080*4/3 =
            // 1440.
            if (width < (height * ratioWidth / ratioHeight))
            {
                newWidth = width;
                newHeight = width * ratioHeight / ratioWidth;
            } else {
                newWidth = height * ratioWidth / ratioHeight;
                newHeight = height;
            }
            setMeasuredDimension(newWidth, newHeight);
        } else {
            setMeasuredDimension(width, height);
        }

    }
}
