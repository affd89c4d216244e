/*
 * A ListView that adds a footer with a progress bar and listens to its own scroll, passing events
 * on to any listener a caller sets. When a scroll that is not idle reaches the last row, it shows
 * the spinner, sets a loading flag and calls OnLoadMoreListener once. The caller must then call
 * onLoadMoreComplete to clear the flag before another load can start. It also hides MainActivity's
 * slider once the first visible row passes 2 and shows it again at the top.
 */
package pelrono.dubstepr;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class LoadMoreListView extends ListView implements OnScrollListener {

    private static final String TAG = "LoadMoreListView";

    private LayoutInflater          mInflater;
    private RelativeLayout          mFooterView;
    private OnScrollListener        mOnScrollListener;
    private OnLoadMoreListener      mOnLoadMoreListener;
    private ProgressBar             mProgressBarLoadMore;
    /**
     * Starts at 0, the value of SCROLL_STATE_IDLE, so no load fires before the first scroll-state
     * change.
     */
    private int                     mCurrentScrollState;
    /**
     * Keeps a second load from starting until onLoadMoreComplete clears it.
     */
    private boolean                 mIsLoadingMore      = false;

    public LoadMoreListView(Context context) {
        super(context);
        init(context);
    }
    public LoadMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    public LoadMoreListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mFooterView = (RelativeLayout) mInflater.inflate(R.layout.load_more_footer, this, false);
        mProgressBarLoadMore = (ProgressBar) mFooterView.findViewById(R.id.load_more_progressBar);
        // The footer is added before any adapter and counts in the totalItemCount passed to
        // onScroll.
        addFooterView(mFooterView);
        // This binds the view itself as the listener; the overridden setOnScrollListener only
        // stores a caller's listener for forwarding, so the load-more logic cannot be replaced.
        super.setOnScrollListener(this);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        mOnScrollListener = l;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.mOnLoadMoreListener = onLoadMoreListener;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        if (mOnScrollListener != null) {
            mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }

        // The slider toggling and loading both run only when a load-more listener is set.
        if (mOnLoadMoreListener != null) {
            // Rows 1 and 2 match neither branch, so the slider keeps its current state there.
            if (firstVisibleItem > 2){
                if (MainActivity.sliderLayout.getVisibility() == View.VISIBLE){
                    MainActivity.sliderLayout.setVisibility(View.GONE);
                }
            }
            else if (firstVisibleItem == 0){
                if (MainActivity.sliderLayout.getVisibility() == View.GONE){
                    MainActivity.sliderLayout.setVisibility(View.VISIBLE);
                }
            }

            // If all items are visible there is nothing more to load. Return
            if (visibleItemCount == totalItemCount) {
                mProgressBarLoadMore.setVisibility(View.GONE);
                return;
            }

            // With the first visible row at 10, 6 rows visible and a total of 16, 10 + 6 >= 16, so
            // the end has been reached.
            boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;

            // If it reaches end of list. Load more items!
            if(!mIsLoadingMore  && loadMore && mCurrentScrollState != SCROLL_STATE_IDLE){
                mProgressBarLoadMore.setVisibility(View.VISIBLE);
                mIsLoadingMore = true;
                onLoadMore();
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
            // Redraws the visible rows once scrolling stops.
            view.invalidateViews();
        }

        mCurrentScrollState = scrollState;

        if (mOnScrollListener != null) {
            mOnScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    public void onLoadMore() {
        Log.d(TAG, "onLoadMore");
        if (mOnLoadMoreListener != null) {
            mOnLoadMoreListener.onLoadMore();
        }
    }

    public void onLoadMoreComplete() {
        // Must be called after each load, or no further loads will start.
        mIsLoadingMore = false;
        mProgressBarLoadMore.setVisibility(View.GONE);
    }

    public interface OnLoadMoreListener {
        public void onLoadMore();
    }
}
