/*
 * Shows a wallet address's transfer records as a paged list with pull-to-refresh and load-more on
 * scroll. newInstance stores the user id, token and address in the arguments, and onCreate reads
 * them back. lazyLoad fills any blank value from WalletStorage, builds the WalletPresenter once
 * and asks for page 1. Results come back through the mIWalletAdapter callbacks, which update the
 * paging state and RecordAdapter. The scroll listener asks for the next page when the footer row
 * comes into view, and a delayed runnable stops the refresh spinner after REQUEST_TIMEOUT.
 */
package com.melnovan.wallet.fragment

import android.os.Bundle
import android.os.Handler
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.melnovan.common.util.DensityUtils
import com.melnovan.wallet.R
import com.melnovan.wallet.model.Record
import com.melnovan.wallet.presenter.WalletPresenter
import com.melnovan.wallet.storage.WalletStorage


import java.text.DecimalFormat

class AccountBillFragment : WalletBaseFragment(), SwipeRefreshLayout.OnRefreshListener {
    private var mWalletPresenter: WalletPresenter? = null
    private var mUserId: String? = null
    private var mUserToken: String? = null
    private var mAddress: String? = null

    /**
     * Created in onCreate and used only to post mRequestTimeout; onDestroy clears it.
     */
    private var mHandler: Handler? = null

    // The fragment_account_bill views, looked up in the fragment's view.
    private val swipe_refresh: SwipeRefreshLayout
        get() = view!!.findViewById(R.id.swipe_refresh)
    /**
     * Each read runs a fresh findViewById through view!!, which throws when the fragment has no
     * view, so the callbacks below test view != null before touching swipe_refresh.
     */
    private val recycler_for_refresh: RecyclerView
        get() = view!!.findViewById(R.id.recycler_for_refresh)
    private var mRecordAdapter: RecordAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.onCreate(savedInstanceState)
        // Arguments exist only when the fragment came from newInstance; otherwise these fields
        // stay null until lazyLoad reads them from storage.
        arguments?.let {
            mUserId = it.getString(userIdKey())
            mUserToken = it.getString(userTokenKey())
            mAddress = it.getString(addressKey())
        }
        mHandler = Handler()
    }

    override fun onDestroy() {
        super.onDestroy()
        mWalletPresenter?.detachView()
        // Passing null drops every pending post, so no timeout runnable runs after destroy.
        mHandler?.removeCallbacksAndMessages(null)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_account_bill, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        swipe_refresh.setProgressViewOffset(false, 0, DensityUtils.dpToPx(context, 24))
        swipe_refresh.setProgressBackgroundColorSchemeResource(android.R.color.white)
        swipe_refresh.setColorSchemeResources(android.R.color.holo_green_light, android.R.color.holo_red_light,
                android.R.color.holo_blue_bright, android.R.color.holo_purple)
        swipe_refresh.setOnRefreshListener(this)
        recycler_for_refresh.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        // The address is fixed when the adapter is built, so a value that lazyLoad later reads
        // from storage does not reach it; a null address becomes "".
        mRecordAdapter = RecordAdapter(mAddress ?: "")
        recycler_for_refresh.adapter = mRecordAdapter
        recycler_for_refresh.addOnScrollListener(mListScrollListener)
    }

    override fun lazyLoad() {
        super.lazyLoad()
        val storage = WalletStorage(context)
        if (TextUtils.isEmpty(mUserId)) {
            mUserId = storage.getUserId()
        }
        if (TextUtils.isEmpty(mUserToken)) {
            mUserToken = storage.getUserToken()
        }
        if (TextUtils.isEmpty(mAddress)) {
            mAddress = storage.getWalletAddress()
        }
        // The presenter is built and attached only once, so later lazyLoad calls reuse it with the
        // credentials it got the first time.
        if (mWalletPresenter == null) {
            mWalletPresenter = WalletPresenter(requireContext())
            mWalletPresenter!!.attachView(mIWalletAdapter)
            mWalletPresenter!!.setCredentials(mUserId, mUserToken)
        }
        requestTransferRecord(1)
    }

    /**
     * mPageIndex is the last page delivered, mLoading blocks a second load-more while one is in
     * flight, and mNoMoreData stops load-more after an empty page.
     */
    private var mPageIndex = 1
    private var mLoading = false
    private var mNoMoreData = false
    private val mIWalletAdapter = object : WalletPresenter.EmptyWalletView() {
        override fun onTransferRecordList(pageIndex: Int, recordList: List<Record>) {
            super.onTransferRecordList(pageIndex, recordList)
            // For example, after page 3 arrives mPageIndex is 3, so the next scroll to the bottom
            // asks for page 4.
            mPageIndex = pageIndex
            mLoading = false
            // removeCallbacks drops every pending post of this runnable, including extra copies
            // from repeated requests.
            mHandler?.removeCallbacks(mRequestTimeout)
            if (view != null && swipe_refresh.isRefreshing) {
                swipe_refresh.isRefreshing = false
            }
            // An empty page on any index, page 1 included, marks the end; existing rows stay
            // because setData ignores an empty list.
            if (recordList.isEmpty()) {
                mNoMoreData = true
                mRecordAdapter?.notifyNoMoreData()
            } else {
                if (pageIndex == 1) {
                    // A fresh first page turns load-more back on after an earlier end was reached.
                    mNoMoreData = false
                    mRecordAdapter?.setData(recordList) // 第一页先清空原来的数据
                } else {
                    mRecordAdapter?.addData(recordList)
                }
            }
        }

        override fun onException(e: Throwable) {
            super.onException(e)
            showException(e)
            // Clearing the flag lets the next idle scroll at the bottom try again; the page index
            // is not changed.
            mLoading = false
            if (view != null && swipe_refresh.isRefreshing) {
                swipe_refresh.isRefreshing = false
            }
        }
    }

    private var mLastVisiblePosition: Int = 0
    private val mListScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            // The footer is the last adapter position, so this fires when it is visible. With 20
            // records itemCount is 21 and the footer sits at 20, so 20 + 1 == 21.
            if (newState == RecyclerView.SCROLL_STATE_IDLE
                    && (mLastVisiblePosition + 1) == mRecordAdapter?.itemCount
                    && !mLoading && !mNoMoreData) {

                requestTransferRecord(mPageIndex + 1)
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // Kept on every scroll so that onScrollStateChanged can compare it when scrolling
            // stops.
            mLastVisiblePosition = (recyclerView?.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
        }
    }

    /**
     * Milliseconds.
     */
    private val REQUEST_TIMEOUT: Long = 5000

    /**
     * Only the spinner is touched here; mLoading is cleared by the presenter callbacks.
     */
    private val mRequestTimeout = object : Runnable {
        override fun run() {
            if (view != null && swipe_refresh.isRefreshing) {
                swipe_refresh.isRefreshing = false
            }
        }
    }

    override fun onRefresh() {
        // Page 1 replaces the whole list through setData.
        requestTransferRecord(1)
    }

    private fun requestTransferRecord(pageIndex: Int) {
        // The flag is set before the request so the scroll listener won't start another one
        // meanwhile.
        mLoading = true
        mWalletPresenter?.loadTransferRecords(mAddress, mUserId, pageIndex)
        mHandler?.postDelayed(mRequestTimeout, REQUEST_TIMEOUT)
    }

    /**
     * Builds 31 random records (0..30 inclusive). For ra = 42: 42 % 5 = 2 gives type 201, the time
     * is 168 hours ago, 42 % 3 = 0 gives state 2, and 42 % 2 = 0 gives account -42.0.
     */
    private fun createStupidRecord(): List<Record> {
        val list = mutableListOf<Record>()
        for (i in 0..30) {
            val record = Record()
            val ra = (100 * Math.random()).toInt()
            when (ra % 5) {
                0 -> record.type = 203
                1 -> record.type = 202
                2 -> record.type = 201
                3 -> record.type = 3
                4 -> record.type = 101
            }
            record.createTime = System.currentTimeMillis() / 1000 - ra * 60 * 60 * 4
            when (ra % 3) {
                0 -> record.state = 2
                1 -> record.state = 1
                2 -> record.state = 0
            }
            when (ra % 2) {
                0 -> record.account = -ra.toDouble()
                1 -> record.account = ra.toDouble()
            }
            list.add(record)
        }
        return list
    }

    /**
     * Shows the records followed by one footer row that holds the loading spinner.
     */
    class RecordAdapter(address: String) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val VIEW_TYPE_DATA = 1
        private val VIEW_TYPE_BOTTOM = 2

        private val BOTTOM_STATE_LOADING = 1
        private val BOTTOM_STATE_NO_MORE = 2
        /**
         * LOADING shows the footer spinner and NO_MORE hides it; setData resets the state to
         * LOADING.
         */
        private var mBottomState = BOTTOM_STATE_LOADING

        private val mAddress: String = address
        private val mRecordList: MutableList<Record> = mutableListOf()

        /**
         * An empty list is ignored, so the current rows are not cleared.
         */
        fun setData(recordList: List<Record>) {
            if (recordList.isNotEmpty()) {
                mRecordList.clear()
                mRecordList.addAll(recordList)
                mBottomState = BOTTOM_STATE_LOADING
                notifyDataSetChanged()
            }
        }

        /**
         * Appends rows and leaves the footer state as it is.
         */
        fun addData(recordList: List<Record>) {
            if (recordList.isNotEmpty()) {
                mRecordList.addAll(recordList)
                notifyDataSetChanged()
            }
        }

        fun addData(record: Record?) {
            if (record != null) {
                mRecordList.add(record)
                notifyDataSetChanged()
            }
        }

        fun notifyNoMoreData() {
            mBottomState = BOTTOM_STATE_NO_MORE
            notifyDataSetChanged()
        }

        /**
         * The footer is counted only when records exist. With 10 records the count is 11 and the
         * footer is at position 10.
         */
        override fun getItemCount(): Int = if (mRecordList.isEmpty()) 0 else mRecordList.size + 1

        override fun getItemViewType(position: Int): Int =
                if (position == mRecordList.size) VIEW_TYPE_BOTTOM else VIEW_TYPE_DATA

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent?.context)
            val holder: RecyclerView.ViewHolder
            if (viewType == VIEW_TYPE_DATA) {
                val view = inflater.inflate(R.layout.item_account_bill, parent, false)
                holder = RecordHolder(view)
            } else {
                val view = inflater.inflate(R.layout.item_bottom_load, parent, false)
                holder = BottomHolder(view)
            }
            return holder
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is RecordHolder) {
                val record = mRecordList[position]

                holder.vTopDivide.visibility = if (position == 0) View.VISIBLE else View.GONE

                // getTypeInfo returns the title and the description string resource, in that
                // order.
                holder.tvTitle.setText(getTypeInfo(record.type)[0])
                holder.tvDescription.setText(getTypeInfo(record.type)[1])
                // createTime is in seconds and DateFormat takes milliseconds, hence the factor of
                // 1000.
                holder.tvDate.text = DateFormat.format("yyyy-MM-dd HH:mm", record.createTime * 1000)
                // The sign is dropped here because the icon shows the direction. 1234.5 prints as
                // "1,234.50" and 0.5 prints as ".50", since the pattern needs no integer digit.
                holder.tvAccount.text = DecimalFormat("###,###.00").format(Math.abs(record.account))
                holder.ivOutputType.setImageResource(
                        if (record.account < 0) R.drawable.ic_transaction_reduce
                        else R.drawable.ic_transaction_plus)

                // state 0 shows the rotating processing tag
                if (record.state == 0) {
                    // Holders are recycled, so each branch sets the animation, visibility and
                    // scale again rather than relying on what the view showed before.
                    holder.ivProcessingTag.startAnimation(AnimationUtils.loadAnimation(
                            holder.itemView.context, R.anim.rotate))
                    holder.ivProcessingTag.visibility = View.VISIBLE
                    holder.ivOutputType.scaleX = 0.8f
                    holder.ivOutputType.scaleY = 0.8f
                } else {
                    holder.ivProcessingTag.clearAnimation()
                    holder.ivProcessingTag.visibility = View.GONE
                    holder.ivOutputType.scaleX = 1.0f
                    holder.ivOutputType.scaleY = 1.0f
                }
            } else if (holder is BottomHolder) {
                holder.pbLoading.visibility =
                        if (mBottomState == BOTTOM_STATE_LOADING) View.VISIBLE else View.GONE
            }
        }

        /**
         * Any unlisted type, such as 3 from createStupidRecord, falls back to the transfer
         * strings.
         */
        private fun getTypeInfo(type: Int): Array<Int> {
            return when (type) {
                101 -> // transfer
                    arrayOf(R.string.WLLTBILL_TRANSFER, R.string.WLLTBILL_TRANSFER_DESC)
                201 -> // reward invite
                    arrayOf(R.string.WLLTBILL_REWARD_INVITE, R.string.WLLTBILL_REWARD_INVITE_DESC)
                202 -> // reward new
                    arrayOf(R.string.WLLTBILL_REWARD_NEW, R.string.WLLTBILL_REWARD_NEW_DESC)
                203 -> // reward find
                    arrayOf(R.string.WLLTBILL_REWARD_FIND, R.string.WLLTBILL_REWARD_FIND_DESC)
                301 -> // slifesteps
                    arrayOf(R.string.WLLTBILL_SLIFESTEPS, R.string.WLLTBILL_SLIFESTEPS_DESC)
                302 -> // outdoor
                    arrayOf(R.string.WLLTBILL_OUTDOOR, R.string.WLLTBILL_OUTDOOR_DESC)
                else -> arrayOf(R.string.WLLTBILL_TRANSFER, R.string.WLLTBILL_TRANSFER_DESC)
            }
        }
    }

    /**
     * Looks up the row's child views once per holder so binding does not search the view again.
     */
    class RecordHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val vTopDivide: View = itemView.findViewById(R.id.v_top_divide)
        val tvTitle: TextView = itemView.findViewById(R.id.tv_title) as TextView
        val tvDescription: TextView = itemView.findViewById(R.id.tv_description) as TextView
        val tvDate: TextView = itemView.findViewById(R.id.tv_date) as TextView
        val tvAccount: TextView = itemView.findViewById(R.id.tv_account) as TextView
        val ivOutputType: ImageView = itemView.findViewById(R.id.iv_type) as ImageView
        val ivProcessingTag: ImageView = itemView.findViewById(R.id.iv_processing) as ImageView
    }

    class BottomHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val pbLoading: ProgressBar = itemView.findViewById(R.id.pb_load) as ProgressBar
    }

    companion object {
        /**
         * These keys are shared by newInstance, which writes them, and onCreate, which reads them.
         */
        private val EXTRA_USER_ID = "user_id"
        private val EXTRA_USER_TOKEN = "user_token"
        private val EXTRA_ADDRESS = "wallet_address"

        private fun userIdKey(): String = EXTRA_USER_ID

        private fun userTokenKey(): String = EXTRA_USER_TOKEN

        private fun addressKey(): String = EXTRA_ADDRESS

        /**
         * This is the only shown path that sets the arguments onCreate reads; a fragment built any
         * other way gets its credentials from WalletStorage in lazyLoad.
         */
        fun newInstance(userId: String, userToken: String, address: String): AccountBillFragment {
            val fragment = AccountBillFragment()
            val bundle = Bundle()
            bundle.putString(userIdKey(), userId)
            bundle.putString(userTokenKey(), userToken)
            bundle.putString(addressKey(), address)
            fragment.arguments = bundle
            return fragment
        }
    }
}
