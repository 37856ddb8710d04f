package com.telsadex.okswingers.views;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * The row that shows a progress bar while the next page loads.
 */
public class ProgressBarLayoutHolder extends RecyclerView.ViewHolder {
    public ProgressBarLayoutHolder(View itemView) {
        super(itemView);
    }
}
