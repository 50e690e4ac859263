/*
 * Bottom panel for a RelativeLayout that opens and closes with an optional vertical slide. setOpen
 * does nothing when the requested state matches the current one. Opening pins the panel to the
 * parent's bottom edge and can slide it up from one panel-height below. Closing plays a slide-down
 * together with a fade, and the view becomes GONE only once that slide finishes. The slide
 * duration comes from a styled attribute and defaults to 300 ms.
 */
package com.talrodex.music.insurance;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class SlidingPanel extends LinearLayout {
    private int duration = 300;
    private boolean shown = false;

    private Animation fadeAnimation = null;

    /**
     * Hiding waits until the slide-out ends, because setting GONE first would remove the panel
     * before the animation could be seen.
     */
    Animation.AnimationListener hideListener = new Animation.AnimationListener() {
        public final void onAnimationRepeat(Animation animation) {
        }

        public final void onAnimationStart(Animation animation) {
        }

        public final void onAnimationEnd(Animation animation) {
            setVisibility(View.GONE);
        }
    };

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray styles = context.obtainStyledAttributes(attrs, ResourceIds.StyleableIds.SlidingPanel,
                0, 0);

        // Reads index 0 of the panel's styleable set as the animation duration in milliseconds,
        // keeping 300 when the attribute is absent.
        duration = styles.getInt(0, 300);

        styles.recycle();

        // Loaded once and reused for every close, which adds it to each new AnimationSet.
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    public final void setOpen(boolean open, boolean slide) {
        if (open == shown)
            return;

        // This local shadows the field. It records whether any part of the panel is on screen
        // before the state changes, and a close slides only when this is true.
        boolean shown = getLocalVisibleRect(new Rect());
        Animation slideAnim = null;
        AnimationSet set = new AnimationSet(true);
        this.shown = open;

        if (this.shown) {
            // These are RelativeLayout params, so the panel's parent must be a RelativeLayout:
            // full width, wrapped height, aligned to the parent's bottom.
            RelativeLayout.LayoutParams layoutParams =
                    new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            super.setLayoutParams(layoutParams);
            super.setVisibility(View.VISIBLE);

            if (slide)
                slideAnim = new TranslateAnimation(0, 0, getHeight(), 0);
        } else {
            if (slide && shown) {
                slideAnim = new TranslateAnimation(0, 0, 0, getHeight());
                slideAnim.setAnimationListener(hideListener);
                set.addAnimation(fadeAnimation);
            } else {
                super.setVisibility(View.GONE);
            }
        }

        // Opening or closing without a slide never starts the set, so a close without sliding
        // plays no fade either.
        if (slide && slideAnim != null) {
            set.addAnimation(slideAnim);
            // The duration and accelerating interpolator are set on the set, which was built with
            // a shared interpolator, so the slide and the fade run in step.
            set.setDuration(duration);
            set.setInterpolator(new AccelerateInterpolator(1.0f));
            startAnimation(set);
        }
    }

    /**
     * Saved state of the panel.
     */
    static class SavedState extends BaseSavedState {
        /**
         * Stores one int after the superclass state. The constructor must read fields in the same
         * order writeToParcel writes them.
         */
        int value;

        private SavedState(Parcel in) {
            super(in);

            value = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);

            dest.writeInt(value);
        }

        /**
         * Android requires this CREATOR field to rebuild the state from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
