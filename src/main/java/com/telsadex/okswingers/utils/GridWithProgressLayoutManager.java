/*
 * Sets up a grid layout in which positions that the adapter reports as view type 2 fill a whole
 * row, while every other item takes one cell.
 */
package com.telsadex.okswingers.utils;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

public class GridWithProgressLayoutManager extends GridLayoutManager {


    public GridWithProgressLayoutManager(Context context, final int spanCount, final RecyclerBaseAdapter adapter) {
        super(context, spanCount);

        // Items of view type 2 (progress) take the whole row
        GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // With a null adapter, every position takes one cell.
                return adapter != null
                        && adapter.getItemViewType(position) == 2
                        ? spanCount : 1;
            }
        };

        // Caching lets the lookup reuse span indexes it has already computed, rather than walking
        // the earlier positions each time.
        spanSizeLookup.setSpanIndexCacheEnabled(true);
        this.setSpanSizeLookup(spanSizeLookup);
    }



}
