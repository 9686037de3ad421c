/*
 * Lists charge orders in a RecyclerView, with pull-to-refresh and loading of the next page when
 * the list stops at its last row. Requests go out through ChargePresenter, and the answers arrive
 * in mIChargeAdapter. That adapter advances the page, replaces or appends rows, or marks the end
 * of the data. The request path, that callback, the scroll listener and a five-second timeout
 * runnable all share mLoading, mNoMoreData and mCurrentPageIndex on the main-thread Handler. The
 * presenter is attached in onCreate before the first request and detached in onDestroy.
 */
package com.melnovan.mynt.uix.activity.charge;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melnovan.mynt.R;
import com.melnovan.mynt.cloud.api.bean.OrderInfo;
import com.melnovan.mynt.presenter.ChargePresenter;
import com.melnovan.mynt.presenter.ChargePresenter.ChargeViewAdapter;
import com.melnovan.mynt.uix.adapter.OrderAdapter;
import com.melnovan.mynt.uix.base.ActionBarActivity;
import com.melnovan.mynt.uix.view.widget.BaseView;

import java.util.List;

public class OrderListActivity extends ActionBarActivity implements
    SwipeRefreshLayout.OnRefreshListener,
    OrderAdapter.OnItemClickListener {

  @BindView(R.id.recycler_for_refresh)
  RecyclerView mRvOrderList;

  @BindView(R.id.swipe_refresh)
  SwipeRefreshLayout mSwlOrderList;

  private ChargePresenter mChargePresenter;

  /**
   * Pages start at 1. requestOrderList sends the current index, which advances once a non-empty
   * page arrives, so the first call asks for page 1 of size 10 and the next scroll load asks for page 2.
   */
  private final int PAGE_SIZE = 10;
  private int mCurrentPageIndex = 1;
  /**
   * mLoading blocks scroll-triggered loads while a request is out. mNoMoreData stops them after an
   * empty later page until a refresh resets it.
   */
  private boolean mLoading;
  private boolean mNoMoreData;

  /**
   * Updated in onScrolled and compared with the item count when scrolling stops.
   */
  private int mOrderListLastVisiblePosition = 0;

  private LinearLayoutManager mLinearLayoutManager;
  private OrderAdapter mOrderAdapter;

  private Handler mHandler;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.layout_swipe_refresh);
    ButterKnife.bind(this);

    mChargePresenter = new ChargePresenter(this);
    // Attached before the first request at the end of onCreate, so its answer reaches
    // mIChargeAdapter.
    mChargePresenter.attachView(mIChargeAdapter);
    mHandler = new Handler();

    // 下拉刷新
    mSwlOrderList.setProgressBackgroundColorSchemeResource(R.color.white);
    mSwlOrderList.setColorSchemeResources(
        android.R.color.holo_green_light,
        android.R.color.holo_red_light,
        android.R.color.holo_blue_bright,
        android.R.color.holo_purple);
    // The spinner's end offset is 24 dp converted to pixels for this screen.
    mSwlOrderList.setProgressViewOffset(false, 0, (int) (BaseView.dip2px(this, 24)));
    mSwlOrderList.setOnRefreshListener(this);

    // recycle view
    mLinearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
    mRvOrderList.setLayoutManager(mLinearLayoutManager);
    mOrderAdapter = new OrderAdapter(this);
    mOrderAdapter.setOnItemClickListener(this);
    mRvOrderList.setAdapter(mOrderAdapter);
    // 设置列表滚动监听
    mRvOrderList.addOnScrollListener(mOrderListScrollListener);

    // The first load counts as a refresh, so page 1 replaces the empty list.
    requestOrderList(true);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    mChargePresenter.detachView();
  }

  @Override
  public void onBackPressed() {
    // Back during a refresh only stops the spinner and its timer, so a second back is needed to
    // finish.
    if (mSwlOrderList.isRefreshing()) {
      mSwlOrderList.setRefreshing(false);
      mHandler.removeCallbacks(mRequestTimeout);
    } else {
      finish();
    }
  }

  @Override
  public void onActionBarCreated(View actionbar, Bundle savedInstanceState) {
    super.onActionBarCreated(actionbar, savedInstanceState);

    mBtnLeft.setImageResource(R.drawable.ic_title_back);
    mTextTitle.setText(findString(R.string.GPS_CHARGE_HISTORY));
  }

  @Override
  protected void onActionBarBtnLeftClick(View v) {
    super.onActionBarBtnLeftClick(v);

    onBackPressed();
  }

  @Override
  public void onRefresh() {
    // Resets paging so the refresh asks for page 1 again and scroll loads can resume after an
    // earlier end of data.
    mCurrentPageIndex = 1;
    mNoMoreData = false;
    requestOrderList(true);
  }

  @Override
  public void onItemClick(View itemView, OrderInfo orderInfo, int position) {
    OrderDetailActivity.toActivity(this, orderInfo);
  }

  private void requestOrderList(boolean refresh) {
    mLoading = true;
    // The index is sent before it is advanced; only a non-empty answer moves it forward.
    mChargePresenter.loadOrderList(mCurrentPageIndex, PAGE_SIZE, refresh);
    // Each request arms a 5000 ms timer that stops the spinner and ends the loading state. A
    // response or a back press during refresh cancels it.
    mHandler.postDelayed(mRequestTimeout, 5000);
  }

  private ChargeViewAdapter mIChargeAdapter = new ChargeViewAdapter() {
    @Override
    public void onOrderList(@NonNull List<OrderInfo> list, boolean refresh) {
      super.onOrderList(list, refresh);
      // The request was answered, so its timeout must not fire later.
      mHandler.removeCallbacks(mRequestTimeout);
      mLoading = false;
      if (!list.isEmpty()) {
        // For example, a non-empty page 1 moves the index to 2 for the next scroll load, while an
        // empty answer leaves it unchanged.
        mCurrentPageIndex++;
      }
      // An empty list on a later page marks the end of the data. Otherwise a refresh replaces
      // the list, an empty one included, and stops the spinner, and a non-refresh appends rows.
      if (!list.isEmpty() || refresh) {
        if (refresh) {
          mOrderAdapter.setDataList(list);
          mSwlOrderList.setRefreshing(false);
        } else {
          mOrderAdapter.addDataList(list);
        }
      } else {
        mNoMoreData = true;
        mOrderAdapter.notifyNoMoreData();
      }
    }

    @Override
    public void onException(Throwable t) {
      super.onException(t);
      mLoading = false;
      // Hands the error to the activity's own onException after clearing the loading state, so a
      // later scroll can try again.
      OrderListActivity.this.onException(t);
    }
  };

  private RecyclerView.OnScrollListener mOrderListScrollListener = new RecyclerView.OnScrollListener() {
    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
      super.onScrollStateChanged(recyclerView, newState);
      Log.i(TAG, "onScrollStateChanged: newState=" + newState);
      // Loads only when scrolling stops, no request is out, data remains and the last visible row
      // is the last item. With 10 items and last visible position 9, 9 + 1 == 10 triggers a load.
      if (newState == RecyclerView.SCROLL_STATE_IDLE && !mLoading && !mNoMoreData &&
          mOrderListLastVisiblePosition + 1 == mOrderAdapter.getItemCount()) {
        requestOrderList(false);
      }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
      super.onScrolled(recyclerView, dx, dy);
      // Tracks the last visible row as the list moves, since the idle check in
      // onScrollStateChanged has no position of its own.
      mOrderListLastVisiblePosition = mLinearLayoutManager.findLastVisibleItemPosition();
    }
  };

  private Runnable mRequestTimeout = new Runnable() {
    @Override
    public void run() {
      // A failed request is never answered, so the timeout lets the next scroll ask again.
      mLoading = false;
      mSwlOrderList.setRefreshing(false);
    }
  };
}
