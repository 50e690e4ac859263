/*
 * ImageView that tints its drawable with a color filter taken from a ColorStateList. The list is
 * read from styleable index 0, either as a color-state-list resource or as a plain color value.
 * setTint can replace it at runtime. Whenever the drawable state changes, a stateful list is
 * re-applied so the tint follows states such as pressed or focused.
 */
package com.talrodex.music.insurance;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    /**
     * SRC_IN is the default mode: the tint color replaces the drawable's colors wherever the
     * drawable is opaque.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
    private ColorStateList tintList;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    public final void setTint(ColorStateList color, PorterDuff.Mode mode) {
        tintList = color;
        tintMode = mode;

        if (tintList != null) {
            // Picks the color for the current drawable state, or 0 when no state in the list
            // matches. Passing a null list clears any filter instead.
            super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
            super.invalidate();
            return;
        }

        super.clearColorFilter();
    }

    private void applyTint() {
        if (tintList != null) {
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        if (context == null) {
            // With no context there are no attributes to read, so tintList stays null and no
            // filter is applied.
            return;
        }

        // Prefer a color state list resource, else read the attribute value directly
        try {
            TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, ResourceIds.StyleableIds.TintableImageView,
                    defStyle, 0);
            int resId = a.getResourceId(0, 0);

            // A non-zero id is resolved through AppCompatResources so color-state-list resources
            // load. Otherwise the attribute is read directly, which can leave tintList null when
            // the attribute is unset.
            if (resId != 0) {
                tintList = android.support.v7.content.res.AppCompatResources.getColorStateList(context, resId);
            } else {
                tintList = a.getColorStateList(0);
            }

            a.recycle();
            applyTint();
        } catch (Resources.NotFoundException ex) {
            // NOP
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Non-stateful lists already have their single color applied, so only stateful lists are
        // re-evaluated here.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
