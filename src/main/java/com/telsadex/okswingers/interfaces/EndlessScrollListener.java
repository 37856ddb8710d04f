package com.telsadex.okswingers.interfaces;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Asks for the next page when the user scrolls down to within visibleThreshold items of the end.
 * Page 1 is the one the screen loads itself, so the first call asks for page 2; no new page is
 * asked for until the item count has grown since the last call.
 */
public class EndlessScrollListener extends RecyclerView.OnScrollListener {
    public interface OnLoadMoreListener {
        void onLoadMore(int currentPage);
    }

    private final int visibleThreshold;
    private final LinearLayoutManager layoutManager;
    private OnLoadMoreListener listener;
    private int currentPage = 1;
    private int previousTotal;
    private boolean loading = true;

    public EndlessScrollListener(int visibleThreshold, LinearLayoutManager layoutManager) {
        this.visibleThreshold = visibleThreshold;
        this.layoutManager = layoutManager;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        this.listener = listener;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (dy <= 0) return;
        int total = layoutManager.getItemCount();
        if (loading && total > previousTotal) {
            loading = false;
            previousTotal = total;
        }
        if (!loading && total > 0 && layoutManager.findLastVisibleItemPosition() + visibleThreshold >= total - 1) {
            loading = true;
            currentPage++;
            if (listener != null) listener.onLoadMore(currentPage);
        }
    }
}
