/*
 * Wraps the caller's adapter in WrapAdapter, which lays out its rows as an optional refresh row,
 * then the header views, then the caller's items, then an optional footer row, and maps positions
 * back to the inner adapter. The refreshing, loadingMore and noMore flags decide which extra rows
 * exist. Changes to those flags, to the headers, to the empty view or to the inner data are
 * followed by update, which rebuilds the wrapper and switches the empty view. A long enough pull
 * at the top starts a refresh, and scrolling to the bottom starts load-more. Callers clear the
 * flags with refreshComplete and loadMoreComplete.
 */
package com.renrivia.guguche_pe.widget.recyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView with pull-to-refresh and load-more. A refresh starts on refresh() or when the list,
 * already at its top, is pulled down; load-more starts when the list scrolls to its end. The
 * adapter is wrapped so that a refresh row, the header views and a load-more row show around the
 * items. With an empty view set, the empty view replaces the list while the adapter has no items.
 */
public class XRecyclerView extends RecyclerView {

    /**
     * The wrapper's own view types are negative so they stay apart from the inner adapter's types.
     * Header i gets TYPE_HEADER + i, so the second header is -1999.
     */
    private static final int TYPE_REFRESH = -1001;
    private static final int TYPE_FOOTER = -1002;
    private static final int TYPE_HEADER = -2000;
    private static final int PULL_DISTANCE_DP = 60;

    private final List<View> mHeaderViews = new ArrayList<>();
    private TextView mRefreshView;
    private TextView mFooterView;
    private Adapter mAdapter;
    private WrapAdapter mWrapAdapter;
    private View mEmptyView;
    private LoadingListener mLoadingListener;
    private boolean refreshing;
    private boolean loadingMore;
    private boolean noMore;
    /**
     * The Y of the touch-down, recorded only when the list was already at its top; -1 means no
     * pull can start.
     */
    private float mDownY = -1;

    /**
     * Every kind of change in the inner adapter becomes a full update, because wrapper positions
     * are shifted by the refresh and header rows.
     */
    private final AdapterDataObserver mDataObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            update();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            update();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            update();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            update();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            update();
        }
    };

    public XRecyclerView(Context context) {
        this(context, null);
    }

    public XRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The refresh and footer rows are single views, made once and reused; the footer's text is
        // set later in update.
        mRefreshView = stateView("正在刷新...");
        mFooterView = stateView("");
    }

    private TextView stateView(String text) {
        TextView view = new TextView(getContext());
        view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        view.setGravity(Gravity.CENTER);
        // 12 dp converted to pixels, for example 24 px at density 2.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        view.setPadding(0, padding, 0, padding);
        view.setText(text);
        return view;
    }

    public interface LoadingListener {
        void onRefresh();

        void onLoadMore();
    }

    public void setLoadingListener(LoadingListener listener) {
        mLoadingListener = listener;
    }

    public void addHeaderView(View view) {
        mHeaderViews.add(view);
        update();
    }

    public void setEmptyView(View emptyView) {
        mEmptyView = emptyView;
        update();
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // The observer moves from the old adapter to the new one, so only the current adapter
        // triggers updates.
        if (mAdapter != null) {
            mAdapter.unregisterAdapterDataObserver(mDataObserver);
        }
        mAdapter = adapter;
        mWrapAdapter = new WrapAdapter();
        super.setAdapter(mWrapAdapter);
        adapter.registerAdapterDataObserver(mDataObserver);
        update();
    }

    public void refresh() {
        // With no listener, nothing would answer the refresh, so no refresh row is shown.
        if (mLoadingListener != null) {
            refreshing = true;
            update();
            mLoadingListener.onRefresh();
        }
    }

    public void refreshComplete() {
        refreshing = false;
        update();
    }

    public void loadMoreComplete() {
        loadingMore = false;
        update();
    }

    public void setNoMore(boolean noMore) {
        this.noMore = noMore;
        update();
    }

    private void update() {
        // The footer text is set before the null check, so it is already correct when the wrapper
        // first shows the row. It shows the loading text while loading and the no-more text
        // otherwise. The row itself appears only while loadingMore or noMore is set.
        mFooterView.setText(loadingMore ? "正在加载..." : "没有更多了");
        if (mWrapAdapter == null) {
            return;
        }
        // A full notifyDataSetChanged is used because adding or removing the refresh or footer row
        // shifts every position.
        mWrapAdapter.notifyDataSetChanged();
        if (mEmptyView != null) {
            // Emptiness counts only the caller's items, not the headers. When the list is empty,
            // this view is hidden, so the headers are hidden with it.
            boolean empty = mAdapter.getItemCount() == 0;
            mEmptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
            setVisibility(empty ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A pull is armed only if the list is already at its top at touch-down; otherwise
                // -1 disarms it.
                mDownY = canScrollVertically(-1) ? -1 : ev.getY();
                break;
            case MotionEvent.ACTION_UP:
                // This is 60 dp in pixels. At density 3 the finger must move more than 180 px down
                // between down and up, with the list still at its top.
                float pull = PULL_DISTANCE_DP * getResources().getDisplayMetrics().density;
                if (mDownY >= 0 && !refreshing && !canScrollVertically(-1) && ev.getY() - mDownY > pull) {
                    refresh();
                }
                mDownY = -1;
                break;
        }
        // The event always reaches the list as well, so a pull also scrolls normally.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        // dy > 0 means scrolling toward the end. The flags stop load-more from starting during a
        // refresh, after noMore, or a second time while one is running.
        if (dy > 0 && !loadingMore && !noMore && !refreshing && mLoadingListener != null
                && !canScrollVertically(1)) {
            loadingMore = true;
            // Posted so the load-more row is added outside the scroll callback.
            post(new Runnable() {
                @Override
                public void run() {
                    update();
                    mLoadingListener.onLoadMore();
                }
            });
        }
    }

    private class WrapAdapter extends Adapter<ViewHolder> {

        /**
         * Counts the rows before the first item: the refresh row if it is shown, plus the headers.
         * While refreshing with 2 headers this gives 3, so inner item 0 sits at position 3.
         */
        private int top() {
            return (refreshing ? 1 : 0) + mHeaderViews.size();
        }

        @Override
        public int getItemCount() {
            // One extra footer row is counted while loading more or once noMore is set.
            return top() + mAdapter.getItemCount() + (loadingMore || noMore ? 1 : 0);
        }

        @Override
        public int getItemViewType(int position) {
            if (refreshing && position == 0) {
                return TYPE_REFRESH;
            }
            // Subtracting the refresh row gives the header index. While refreshing with 2 headers,
            // position 2 gives header 1, whose type is -1999.
            int header = position - (refreshing ? 1 : 0);
            if (header < mHeaderViews.size()) {
                return TYPE_HEADER + header;
            }
            int item = position - top();
            // Positions after the headers map to inner items, and any position past the items is
            // the footer.
            return item < mAdapter.getItemCount() ? mAdapter.getItemViewType(item) : TYPE_FOOTER;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_REFRESH) {
                return new ViewHolder(mRefreshView) {
                };
            } else if (viewType == TYPE_FOOTER) {
                return new ViewHolder(mFooterView) {
                };
            } else if (viewType >= TYPE_HEADER && viewType < TYPE_HEADER + mHeaderViews.size()) {
                return new ViewHolder(mHeaderViews.get(viewType - TYPE_HEADER)) {
                };
            }
            // All other types belong to the inner adapter, which builds its own holders.
            return mAdapter.onCreateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            int item = position - top();
            // Refresh, header and footer rows have nothing to bind, so only positions inside the
            // item range reach the inner adapter, shifted back by top().
            if (item >= 0 && item < mAdapter.getItemCount()) {
                mAdapter.onBindViewHolder(holder, item);
            }
        }
    }
}
