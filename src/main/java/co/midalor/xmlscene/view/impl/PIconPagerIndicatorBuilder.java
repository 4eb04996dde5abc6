/*
 * Builds an IconPagerIndicator from optional settings stored by the setters, applying each only
 * when it was set, so unset values keep the indicator's own defaults.
 */
package co.midalor.xmlscene.view.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import co.midalor.xmlscene.ui.viewpagerindicator.IconPagerIndicator;

public class PIconPagerIndicatorBuilder extends AbsPConcreteViewBuilder<IconPagerIndicator> {

    /**
     * Null means unset, and createNewView then skips the margin call.
     */
    private Integer indicatorMargin;
    private Bitmap selectedImage;
    private Bitmap deselectedImage;

    @Override
    protected IconPagerIndicator createNewView(Context context) {
        IconPagerIndicator v = new IconPagerIndicator(context);
        if (indicatorMargin != null) {
            v.setIndicatorsMargin(indicatorMargin);
        }
        if (selectedImage != null) {
            // Each call wraps the bitmap in a new BitmapDrawable bound to this context's
            // resources.
            v.setSelectedImageIndicator(new BitmapDrawable(context.getResources(), selectedImage));
        }
        if (deselectedImage != null) {
            // The deselected bitmap fills the indicator's default-image slot.
            v.setDefaultImageIndicator(new BitmapDrawable(context.getResources(), deselectedImage));
        }
        return v;
    }

    public void setIndicatorMargin(Integer indicatorMargin) {
        this.indicatorMargin = indicatorMargin;
    }

    public void setSelectedImage(Bitmap image) {
        this.selectedImage = image;
    }

    public void setDeselectedImage(Bitmap image) {
        this.deselectedImage = image;
    }
}
