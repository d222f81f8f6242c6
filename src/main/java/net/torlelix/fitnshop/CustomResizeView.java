/*
 * Draws one list row that stretches between a collapsed and an expanded height, and ties its look
 * to how far it is stretched. setProgress turns a value from 0 to 1 into the row's layout height.
 * onDraw reads the progress back from the actual height and uses it to set colour saturation, to
 * slide and dim the background bitmap, to show the title only when the row is fully expanded, and
 * to move the logo from the middle of the collapsed row to just above the title area. Bitmaps
 * arrive through setImage by key. setTitle must run before the first draw, because onDraw measures
 * the title.
 */
package net.torlelix.fitnshop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;

import com.fitnshop.fixou.R;

public class CustomResizeView extends View {
    final static String TAG = "CustomResizeView";

    private int backgroundColor = 0;
    private float minHeight;
    private float expandedHeight;
    private int titleSize;
    private int titleColor;
    private Typeface titleTypeface;
    /**
     * Peak dim strength: a fully collapsed row with a background bitmap gets black at 60% opacity,
     * fading to none when expanded.
     */
    private final float dimAlpha = 0.6f;

    private boolean selected = false;

    private String title;
    private Context context;
    private int titleMarginTop;
    private int titleMarginBottom;
    private AbsListView.LayoutParams expandedParams;
    private AbsListView.LayoutParams collapsedParams;
    private int paddingLeft;
    private int paddingTop;
    private int logoWidth;
    private int logoHeight;
    /**
     * Only stored and handed back through setCacheTask and getCacheTask.
     */
    private Object cacheTask;
    private Bitmap backgroundBitmap = null;
    private Bitmap logoBitmap = null;

    /**
     * Scales how far the background bitmap is shifted up as the row collapses; see onDraw.
     */
    private float ratio;

    public CustomResizeView(Context context, int expandedHeight,
                            int collapsedHeight, float ratio, boolean flag) {
        super(context);

        this.context = context;

        // Heights below 1 fall back to 200 px expanded and 100 px collapsed.
        if (expandedHeight < 1) {
            expandedHeight = 200;
        }

        if (collapsedHeight < 1) {
            collapsedHeight = 100;
        }

        this.minHeight = collapsedHeight;
        this.expandedHeight = expandedHeight;

        this.expandedParams = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, expandedHeight);

        this.collapsedParams = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, collapsedHeight);

        this.selected = flag;

        this.ratio = ratio;

        // The starting height comes from the flag alone: the expanded height if selected,
        // otherwise the collapsed one.
        this.setLayoutParams(selected ? expandedParams : collapsedParams);

    }

    /**
     * onDraw uses logoWidth to centre the logo horizontally.
     */
    public void setInsets(int paddingLeft, int paddingTop, int logoWidth, int logoHeight) {
        this.paddingLeft = paddingLeft;
        this.paddingTop = paddingTop;

        this.logoWidth = logoWidth;
        this.logoHeight = logoHeight;
    }

    public void setTitle(String title, Typeface typeface) {
        this.title = title;

        // A null typeface falls back to the bold default typeface.
        if (typeface == null) {
            this.titleTypeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
        } else {
            this.titleTypeface = typeface;
        }

        // Text size, colour and margins are read from resources each time a title is set.
        titleSize = context.getResources().getDimensionPixelSize(R.dimen.text_description_size);
        titleColor = context.getResources().getColor(R.color.text_description_color);

        titleMarginTop = context.getResources().getDimensionPixelSize(R.dimen.text_description_margin_top);
        titleMarginBottom = context.getResources().getDimensionPixelSize(R.dimen.text_description_margin_bottom);
    }

    // color drawn when no background bitmap is set
    public void setDefaultColor(int color) {
        this.backgroundColor = color;
    }


    public boolean isExpanded() {
        return selected;
    }

    public void setImage(String type, Bitmap bitmap) {

        if (type == null || bitmap == null) {
            return;
        }

        boolean result = false;
        // Keys other than the background and logo keys are ignored and cause no redraw.
        if (type.equals("key_background_url")) {

            if (backgroundBitmap != null) {
                // Passing the same bitmap object again changes nothing; a different one makes the
                // old bitmap get recycled before it is replaced, so the old bitmap must not be
                // used elsewhere afterwards.
                if (backgroundBitmap.equals(bitmap)) {
                    Log.d(TAG, "skip - same bitmap.");
                    return;
                }

                if (backgroundBitmap.isRecycled() == false) {
                    backgroundBitmap.recycle();
                    backgroundBitmap = null;
                }

            }

            backgroundBitmap = bitmap;
            result = true;

        } else if (type.equals("key_logo_url")) {

            if (logoBitmap != null) {
                if (logoBitmap.equals(bitmap)) {
                    Log.d(TAG, "skip - same bitmap.");
                    return;
                }

                if (logoBitmap.isRecycled() == false) {
                    logoBitmap.recycle();
                    logoBitmap = null;
                }
            }
            logoBitmap = bitmap;
            result = true;

        }

        if (result) {
            invalidate();
        }

    }

    public void setProgress(float progress) {

        // Linear interpolation, then clamped: with heights 100 and 200, progress 0.25 gives 125,
        // and progress 1.4 gives 240, which is clamped to 200.
        float neededHeight = minHeight + (expandedHeight - minHeight)
                * (progress);

        if (neededHeight < minHeight) {
            neededHeight = minHeight;
        } else if (neededHeight > expandedHeight) {
            neededHeight = expandedHeight;
        }

        // Expanded only at exactly 1.0, so 0.999 counts as collapsed.
        if (Float.compare(progress, 1.0f) == 0) {
            selected = true;
        } else {
            selected = false;
        }

        AbsListView.LayoutParams param = (AbsListView.LayoutParams) this
                .getLayoutParams();

        // The new height is truncated to whole pixels when stored, so 125.7 becomes 125, and the
        // params are set back so the list lays the row out again.
        if (param.height != neededHeight) {
            param.height = (int) neededHeight;
            this.setLayoutParams(param);
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = new Paint();

        ColorMatrix matrix = new ColorMatrix();

        /* 현재 메트릭스의 채도를 조절합니다 - 0 부터 1사이로 채도를 조절합니다 */
        float collapseRate = (expandedHeight - getHeight())
                / (expandedHeight - minHeight);
        // Progress is recovered from the row height. With heights 100 and 200, a 150 px row
        // gives 0.5, so colours are half saturated.
        float progress = 1 - collapseRate;

        matrix.setSaturation(progress);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        // One filter paints both the background and the logo, so both turn grey as the row
        // collapses.
        paint.setColorFilter(filter);

        /** 1. Background draw */
        if (backgroundBitmap != null) {
            Matrix imgMatrix = new Matrix();
            // Full upward shift at collapse: expanded 200, ratio 0.5 and collapsed 100 give g =
            // 100 - 50 = 50, so a half-expanded row moves the bitmap up 25 px and a fully expanded
            // row does not move it.
            float g = (expandedHeight * ratio - minHeight / 2);
            float d = g * ((1.0f - progress));    // move y axis.

            imgMatrix.setTranslate(0, -1 * d);
            canvas.drawBitmap(backgroundBitmap, imgMatrix, paint);
            // dim
            int dimAlpha = (int) (255 * (this.dimAlpha - this.dimAlpha
                    * progress));
            // Alpha only in the top byte gives black: progress 0 gives alpha 153, about 60% black
            // over the bitmap, and progress 1 gives 0.
            int color = dimAlpha << 24;
            canvas.drawColor(color);
        } else {
            int color = backgroundColor;
            canvas.drawColor(color);
        }

        /** 2. Title text draw */
        Paint textPaint = new Paint();
        textPaint.setTypeface(titleTypeface);
        textPaint.setStyle(Paint.Style.FILL);

        textPaint.setTextSize(titleSize);
        textPaint.setColor(titleColor);

        Rect bounds = new Rect();

        // Measured even when the title is not drawn, because its height also places the logo.
        textPaint.getTextBounds(title, 0, title.length(), bounds);

        // fit into center
        int centerX = getWidth() / 2;
        int frameX = bounds.width() / 2;
        int descAreaStartX = centerX - frameX;
        // The baseline sits titleMarginBottom above the bottom edge, and the text is centred by
        // its measured width.
        int titleY = getHeight() - titleMarginBottom;

        if (Float.compare(progress, 1.0f) == 0) {
            canvas.drawText(title, descAreaStartX, titleY, textPaint);
        }

        /** 3. logo draw */
        float logoDrawHeight = titleMarginBottom + bounds.height() + titleMarginTop;

        // The logo's bottom edge moves linearly from y1 above the row bottom, which centres it in
        // a collapsed row, to logoDrawHeight, the space the title and its margins take. For
        // example, collapsed 100 and a 40 px bitmap give y1 = 30, so a collapsed row draws the
        // logo with its top at 30; with logoDrawHeight 60 and an expanded height of 200, it is
        // drawn with its top at 200 - 40 - 60 = 100.
        if (logoBitmap != null) {
            Matrix matrix2 = new Matrix();

            float pivotH = logoBitmap.getHeight();
            float p2 = minHeight;
            float y1 = (p2 - pivotH)/2;
            float y2 = (p2 - pivotH)/2 + (logoDrawHeight - (p2 - pivotH)/2);
            float pivotY = y1 + (y2 - y1)*progress;
            pivotY = getHeight() - pivotH - pivotY;

            // Centred with logoWidth from setInsets rather than the bitmap's own width; integer
            // division drops a half pixel.
            matrix2.setTranslate((getWidth() - logoWidth) / 2, pivotY);
            canvas.drawBitmap(logoBitmap, matrix2, paint);
        }

        super.onDraw(canvas);
    }

    public void setCacheTask(Object task) {
        this.cacheTask = task;
    }

    public Object getCacheTask() {
        return this.cacheTask;
    }
}
