/*
 * Stacks drawables and tints every layer with one color using SRC_ATOP. While the drawable is
 * pressed or focused, it switches to a shade 30 percent darker in HSV value.
 */
package net.elrenor.gobrowserkiosklockdown.customview;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

public class TintedLayerDrawable extends LayerDrawable {

    private int tintColor;

    public TintedLayerDrawable(Drawable[] layers, int tintColor){
        super(layers);
        this.tintColor = tintColor;
    }

    /**
     * Darken the supplied color
     *
     * @param color The color to darken
     * @return The new color
     */
    private int darken(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);

        // Value component
        hsv[2] *= 0.7f;
        // HSVToColor builds a fully opaque color, so any alpha in the tint is lost in the darker
        // shade. A value component of 1.0, for example, becomes 0.7.
        color = Color.HSVToColor(hsv);
        return color;
    }

    @Override
    protected boolean onStateChange(int[] states) {
        boolean pressed=false;
        // The focused state counts the same as pressed, so either one selects the darker shade.
        for (int state : states) {
            if(state == android.R.attr.state_pressed || state == android.R.attr.state_focused)
                pressed=true;
        }

        if(pressed)
            super.setColorFilter(darken(tintColor), PorterDuff.Mode.SRC_ATOP);
        else
            super.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);

        return super.onStateChange(states);
    }

    /**
     * Returning true makes the framework deliver states to onStateChange. The constructor only
     * stores the color, so no tint shows until a state arrives.
     */
    @Override
    public boolean isStateful() {
        return true;
    }
}
