/*
 * Builds a clothes thumbnail from an inflated layout and hands callers its image and background
 * views; pressing shows an overlay image and releasing hides it.
 */
package net.torlelix.fitnshop;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fitnshop.fixou.R;

public class ThumbnailLayout extends RelativeLayout{
    
    
    private RelativeLayout backgroundView;
    private ImageView imageView;
    private ImageView pressedImageView;

    /**
     * The only constructor takes attributes, as used when inflating from XML; child views are
     * looked up right after the layout is inflated.
     */
    public ThumbnailLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        inflate(context, R.layout.layout_clothes_thumbnail, this);
        
        bindViews();
    }

    private void bindViews() {
        backgroundView = (RelativeLayout) findViewById(R.id.item_background_view);
        imageView = (ImageView)findViewById(R.id.item_image);
        pressedImageView = (ImageView)findViewById(R.id.item_pressed_image);

        
    }
    @Override
    public void setPressed(boolean pressed) {
        // Visibility changes only when it differs, and the pressed state is then passed on to the
        // superclass.
        if(pressed) {
            if(pressedImageView.getVisibility() != View.VISIBLE)
                pressedImageView.setVisibility(View.VISIBLE);
        } else {
            if(pressedImageView.getVisibility() != View.GONE)
                pressedImageView.setVisibility(View.GONE);
        }
        
        super.setPressed(pressed);
    }

    public ImageView getImageView() {
        return imageView;
    }
    
    public RelativeLayout getBackgroundView() {
        return backgroundView;
    }
}
