/*
 * A RecyclerView that clears its adapter as soon as it is detached from the window, so detached
 * views are not left bound to their data.
 */
package com.talrodex.music.insurance;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
   public DetachingRecyclerView(Context context) {
      super(context);
   }

   public DetachingRecyclerView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
   }

   @Override
   protected void onDetachedFromWindow() {
      super.onDetachedFromWindow();
      // Passing true removes and recycles the views already attached rather than keeping them for
      // a later adapter.
      swapAdapter(null, true);
   }
}
