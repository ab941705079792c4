/*
 * Adds pull-to-refresh and load-more to a ListView. A header whose height follows a downward drag
 * sits at position 0, and a text footer sits after the rows. onRefresh fires when the drag is
 * released past 60dp. onLoadMore fires when scrolling stops with the footer in view, or when the
 * footer is tapped. The refreshing and loading flags block repeat calls until the owner calls
 * stopRefresh or stopLoadMore, which reset the header and the footer.
 */
package com.belvivio.teltape.cview.xlist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvivio.teltape.R;

/**
 * ListView with a pull-to-refresh header at position 0 and a load-more footer. Pulling the
 * header down past its trigger height refreshes; reaching the last row, or tapping the footer,
 * loads more while that is enabled.
 */
public class XListViewByAutoLoad extends ListView implements AbsListView.OnScrollListener {
    private final View headerView;
    private final TextView headerText;
    private final TextView footerView;
    /**
     * 60dp in pixels; for example, 120 on a screen of density 2. A header taller than this on
     * release starts a refresh.
     */
    private final int triggerHeight;
    private XListViewListener listener;
    private boolean pullRefreshEnable = true;
    /**
     * Off until setPullLoadEnable(true). While it is off, the footer is hidden and startLoadMore
     * does nothing.
     */
    private boolean pullLoadEnable;
    private boolean refreshing;
    private boolean loading;
    /**
     * Raw y of the previous touch event, or -1 between gestures, so a move with no down seen
     * starts from its own position.
     */
    private float lastY = -1;

    public interface XListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    public XListViewByAutoLoad(Context context, AttributeSet attrs) {
        super(context, attrs);
        headerView = LayoutInflater.from(context).inflate(R.layout.view_c_xlist_header, this, false);
        headerText = (TextView) headerView.findViewById(R.id.tv_xlist_header);
        footerView = (TextView) LayoutInflater.from(context).inflate(R.layout.view_c_xlist_footer, this, false);
        triggerHeight = (int) (60 * context.getResources().getDisplayMetrics().density);
        // The header starts collapsed. It was inflated with this list as parent, so it has layout
        // params for setHeaderHeight to change.
        setHeaderHeight(0);
        // Header and footer are not selectable, so taps on them don't reach item click listeners.
        addHeaderView(headerView, null, false);
        addFooterView(footerView, null, false);
        footerView.setVisibility(View.GONE);
        footerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        setOnScrollListener(this);
    }

    public void setXListViewListener(XListViewListener listener) {
        this.listener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnable = enable;
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
        footerView.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    /**
     * Only this, or nothing at all, clears refreshing, so the next pull can start a refresh only
     * after the owner calls it.
     */
    public void stopRefresh() {
        refreshing = false;
        setHeaderHeight(0);
    }

    public void stopLoadMore() {
        loading = false;
        footerView.setText(R.string.xlist_load_more);
    }

    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams params = headerView.getLayoutParams();
        // Clamps to 0, so an upward drag shrinks the header down to collapsed and no further.
        params.height = Math.max(height, 0);
        headerView.setLayoutParams(params);
    }

    private void startLoadMore() {
        // A call while loading is ignored, so a footer tap and a scroll stop together start only
        // one load.
        if (pullLoadEnable && !loading && listener != null) {
            loading = true;
            footerView.setText(R.string.str_loading);
            listener.onLoadMore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (lastY == -1) {
                    lastY = event.getRawY();
                }
                float deltaY = event.getRawY() - lastY;
                lastY = event.getRawY();
                // The header takes the move only at the top of the list and when it is already
                // open or the finger moves down. Upward moves on a closed header scroll the list
                // as usual.
                if (pullRefreshEnable && !refreshing && getFirstVisiblePosition() == 0
                        && (headerView.getLayoutParams().height > 0 || deltaY > 0)) {
                    // The drag is divided by 1.8, so the header moves slower than the finger; for
                    // example, a 90px drag adds 50px.
                    setHeaderHeight(headerView.getLayoutParams().height + (int) (deltaY / 1.8f));
                    headerText.setText(headerView.getLayoutParams().height > triggerHeight
                            ? R.string.xlist_release_refresh : R.string.xlist_pull_refresh);
                    // Hands the list a cancel copy so it drops any pressed row or scroll it had
                    // started, then consumes the move.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    return true;
                }
                break;
            // Up, cancel and any other action end the gesture here.
            default:
                lastY = -1;
                // Released past the trigger, the header settles at the trigger height and shows
                // the loading text until stopRefresh. For example, 130px with a trigger of 120
                // snaps to 120. Otherwise a header that is not refreshing collapses.
                if (!refreshing && headerView.getLayoutParams().height > triggerHeight && listener != null) {
                    refreshing = true;
                    setHeaderHeight(triggerHeight);
                    headerText.setText(R.string.str_loading);
                    listener.onRefresh();
                } else if (!refreshing) {
                    setHeaderHeight(0);
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // getCount includes the header and footer, so getCount() - 1 is the footer's position and
        // the load starts once scrolling stops with the footer in view.
        if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
            startLoadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
