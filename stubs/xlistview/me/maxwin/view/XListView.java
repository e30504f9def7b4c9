/*
 * Stand-in for the XListView widget (me.maxwin.view), which no registry serves: a ListView with a
 * pull-to-refresh header. Pulling the list down past the header's threshold and letting go calls
 * IXListViewListener.onRefresh(); stopRefresh() closes the header, setRefreshTime() labels it.
 */
package me.maxwin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class XListView extends ListView {

    /**
     * Unlike the real XListView, whose listener also declares onLoadMore() for its pull-up footer,
     * this stub's listener has only onRefresh() and the list has no load-more footer.
     */
    public interface IXListViewListener {
        void onRefresh();
    }

    private static final float PULL_RATIO = 0.5f;

    private final LinearLayout mHeader;
    private final TextView mHintTextView;
    private final TextView mTimeTextView;
    private final int mRefreshHeight;

    private IXListViewListener mListener;
    /**
     * Pull-to-refresh starts off here, while the real widget enables it by default, so with this
     * stub the header ignores pulls until setPullRefreshEnable(true) is called.
     */
    private boolean mPullRefreshEnable;
    private boolean mRefreshing;
    private float mLastY = -1;

    public XListView(Context context) {
        this(context, null);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRefreshHeight = (int) (60 * context.getResources().getDisplayMetrics().density);
        mHeader = new LinearLayout(context);
        mHeader.setOrientation(LinearLayout.VERTICAL);
        mHeader.setGravity(Gravity.CENTER);
        mHintTextView = new TextView(context);
        mTimeTextView = new TextView(context);
        mHeader.addView(mHintTextView);
        mHeader.addView(mTimeTextView);
        mHeader.setLayoutParams(new ListView.LayoutParams(LayoutParams.MATCH_PARENT, 0));
        addHeaderView(mHeader, null, false);
    }

    public void setXListViewListener(IXListViewListener listener) {
        mListener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        mPullRefreshEnable = enable;
        if (!enable) {
            setHeaderHeight(0);
        }
    }

    public void stopRefresh() {
        if (mRefreshing) {
            mRefreshing = false;
            setHeaderHeight(0);
        }
    }

    public void setRefreshTime(String time) {
        mTimeTextView.setText(time);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaY = ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                int height = mHeader.getLayoutParams().height;
                if (mPullRefreshEnable && !mRefreshing && getFirstVisiblePosition() == 0 && (deltaY > 0 || height > 0)) {
                    setHeaderHeight(height + (int) (deltaY * PULL_RATIO));
                    mHintTextView.setText(mHeader.getLayoutParams().height >= mRefreshHeight ? "Release to refresh" : "Pull down to refresh");
                    return true;
                }
                break;
            default:
                mLastY = -1;
                if (mPullRefreshEnable && !mRefreshing && getFirstVisiblePosition() == 0 && mHeader.getLayoutParams().height > 0) {
                    if (mHeader.getLayoutParams().height >= mRefreshHeight) {
                        mRefreshing = true;
                        setHeaderHeight(mRefreshHeight);
                        mHintTextView.setText("Loading...");
                        if (mListener != null) {
                            mListener.onRefresh();
                        }
                    } else {
                        setHeaderHeight(0);
                    }
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void setHeaderHeight(int height) {
        LayoutParams lp = (LayoutParams) mHeader.getLayoutParams();
        lp.height = Math.max(0, height);
        mHeader.setLayoutParams(lp);
    }
}
