/*
 * A RecyclerView that drops its adapter when it is taken off the window, so it does not keep
 * holding the adapter and its item views while detached.
 */
package com.cyrevik.Adel_Ryyan;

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
        // Passing true recycles the current child views as the adapter is set to null.
        swapAdapter(null, true);
    }
}
