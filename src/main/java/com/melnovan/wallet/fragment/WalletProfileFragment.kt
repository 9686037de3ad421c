/*
 * Shows a wallet profile screen with the balance, the wallet address (only when
 * WalletUtils.testNet is true) and a two-item option list. newInstance puts the user id, token and
 * email into the arguments, and onCreate copies them into WalletStorage. lazyLoad creates the
 * presenter once and then either loads wallet info, when no address is stored, or loads the
 * balance directly. onWalletInfo stores the address and then starts a balance load. Each balance
 * result is cached in WalletStorage, so the last known value appears as soon as the view is
 * created, and navigation goes through the host's OnFragmentInteractionListener.
 */
package com.melnovan.wallet.fragment

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import com.melnovan.common.cloud.exception.CloudException
import com.melnovan.common.ui.adapter.SimpleListAdapter
import com.melnovan.wallet.R
import com.melnovan.wallet.WalletUtils
import com.melnovan.wallet.model.Wallet
import com.melnovan.wallet.presenter.WalletPresenter
import com.melnovan.wallet.storage.WalletStorage
import java.text.DecimalFormat
import java.util.Locale

class WalletProfileFragment : WalletBaseFragment(), AdapterView.OnItemClickListener {

    private var mInteractionListener: OnFragmentInteractionListener? = null

    private var mUserId: String? = null
    private var mUserToken: String? = null
    private var mWalletAddress: String? = null

    private var mWalletPresenter: WalletPresenter? = null

    /**
     * Presenter callbacks: each override calls super first, then updates the view and
     * WalletStorage.
     */
    private val mIWalletAdapter = object : WalletPresenter.EmptyWalletView() {

        override fun onBalance(balance: Double) {
            super.onBalance(balance)
            showBalance(balance)
            // The balance is narrowed to a float for storage; onViewCreated reads it back to show
            // something before the network answers.
            WalletStorage(context).balance = balance.toFloat()
        }

        override fun onWalletInfo(wallet: Wallet) {
            super.onWalletInfo(wallet)
            // Kept in a field so that clicking option 0 can pass the address to the bill screen.
            mWalletAddress = wallet.address

            if (WalletUtils.testNet) {
                getView()?.findViewById<TextView>(R.id.tv_address)?.text = mWalletAddress
                if (getView()?.findViewById<TextView>(R.id.tv_address)?.visibility == View.GONE) {
                    getView()?.findViewById<TextView>(R.id.tv_address)?.visibility = View.VISIBLE
                }
            } else {
                if (getView()?.findViewById<TextView>(R.id.tv_address)?.visibility == View.VISIBLE) {
                    getView()?.findViewById<TextView>(R.id.tv_address)?.visibility = View.GONE
                }
            }

            // The balance load is chained here because it needs the address that has just arrived.
            mWalletPresenter?.loadBalance(mWalletAddress, mUserId)

            val wStorage = WalletStorage(context)
            // Once an address is stored, later lazyLoad calls skip loadWalletInfo and go straight
            // to loadBalance.
            wStorage.walletAddress = wallet.address
        }

        override fun onException(e: Throwable) {
            super.onException(e)
            showException(e)

            // Every exception is shown, but only a CloudException with code 118002 also navigates;
            // all other codes and types stop after showException.
            when (e) {
                is CloudException -> {
                    when (e.errorCode) {
                        // wallet not activated yet: open the activation screen
                        118002 -> {
                            // The no-argument Handler posts to the current thread's Looper after
                            // 200 ms; a null id or token is passed on as an empty string.
                            Handler().postDelayed({
                                mInteractionListener?.toWalletActivateFragment(mUserId ?: "", mUserToken ?: "")
                            }, 200)
                        }
                        else -> {
                        }
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The keys are private, so these values only arrive through newInstance; without arguments
        // both fields stay null.
        mUserId = arguments?.getString(getUserIdKey())
        mUserToken = arguments?.getString(getUserTokenKey())

        val wStorage = WalletStorage(context)
        wStorage.userId = mUserId
        wStorage.userToken = mUserToken
        wStorage.userEmail = arguments?.getString(getUserEmailKey())
    }

    override fun onDestroy() {
        super.onDestroy()
        // The presenter is created lazily, so it may still be null if lazyLoad never ran.
        mWalletPresenter?.detachView()
    }

    override fun onCreateView(layoutInflater: LayoutInflater, viewGroup: ViewGroup?, bundle: Bundle?): View?
            = layoutInflater.inflate(R.layout.fragment_wallet_profile, viewGroup, false)

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)

        // The view returned by onCreateView already exists at this point; the fragment itself
        // receives the option clicks.
        getView()!!.findViewById<ListView>(R.id.lv_options).adapter = buildOptionAdapter()
        getView()!!.findViewById<ListView>(R.id.lv_options).onItemClickListener = this

        // Shows the cached balance right away, before any presenter result arrives.
        showBalance(WalletStorage(context).balance.toDouble())
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // A host that is not a listener makes attaching fail; a null context throws at the !!
        // before the message is built.
        if (context is OnFragmentInteractionListener) {
            mInteractionListener = context
        } else {
            throw RuntimeException(context!!.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mInteractionListener = null
    }

    override fun lazyLoad() {
        super.lazyLoad()
        // Built only once per fragment instance; later lazyLoad calls reuse it but read the stored
        // address again.
        if (mWalletPresenter == null) {
            mWalletPresenter = WalletPresenter(requireContext())
            mWalletPresenter?.setCredentials(mUserId, mUserToken)
            mWalletPresenter?.attachView(mIWalletAdapter)
        }

        mWalletAddress = WalletStorage(context).walletAddress
        // TextUtils.isEmpty is true for both null and "", so either case fetches wallet info
        // first.
        if (TextUtils.isEmpty(mWalletAddress)) {
            mWalletPresenter?.loadWalletInfo()
        } else {
            mWalletPresenter?.loadBalance(mWalletAddress, mUserId)
            if (WalletUtils.testNet) {
                // Unlike onWalletInfo, this branch uses !!, so lazyLoad must run only while the
                // view exists.
                getView()!!.findViewById<TextView>(R.id.tv_address).text = mWalletAddress
                if (getView()!!.findViewById<TextView>(R.id.tv_address).visibility == View.GONE) {
                    getView()!!.findViewById<TextView>(R.id.tv_address).visibility = View.VISIBLE
                }
            } else {
                if (getView()!!.findViewById<TextView>(R.id.tv_address).visibility == View.VISIBLE) {
                    getView()!!.findViewById<TextView>(R.id.tv_address).visibility = View.GONE
                }
            }
        }
    }

    override fun onItemClick(adapterView: AdapterView<*>?, view: View?, optionIndex: Int, optionId: Long) {
        // Indices follow the order in buildOptionAdapter: 0 is the bill list and 1 is the rules
        // page; any other index does nothing.
        when (optionIndex) {
            0 -> mInteractionListener?.toAccountBillFragment(mWalletAddress ?: "")
            1 -> {
                // For example, with offlineMode false and a default language of "en", the result
                // is the online base followed by help/coin?lang=en.
                val webUrl = (if (WalletUtils.offlineMode) "http://offline.api.vendor.example/" else "http://api.vendor.example/") +
                        "help/coin?lang=" + Locale.getDefault().language.lowercase(Locale.getDefault())
                mInteractionListener?.toWeb(webUrl)
            }
        }
    }

    private fun buildOptionAdapter(): OptionAdapter {
        return OptionAdapter().apply {
            add(getString(R.string.WLLTMAIN_LST_BILL))
            add(getString(R.string.WLLTMAIN_LST_RULE))
        }
    }

    private fun showBalance(balance: Double) {
        // For example, 1234.5 formats as 1,234.50 and 0.004 as 0.00; the grouping and decimal
        // symbols follow the default locale.
        val bFormatter = DecimalFormat("###,##0.00")
        getView()?.findViewById<TextView>(R.id.tv_balance)?.text = bFormatter.format(balance)
    }

    /**
     * Implemented by the host; onAttach rejects any context that does not implement it.
     */
    interface OnFragmentInteractionListener {
        fun toAccountBillFragment(address: String)
        fun toWalletActivateFragment(userId: String, userToken: String)
        fun toWeb(url: String)
    }

    companion object {

        private val EXTRA_USER_ID = "user_id"

        private val EXTRA_USER_TOKEN = "user_token"

        private val EXTRA_USER_EMAIL = "user_email"

        private fun getUserIdKey(): String {
            return EXTRA_USER_ID
        }

        private fun getUserTokenKey(): String {
            return EXTRA_USER_TOKEN
        }

        private fun getUserEmailKey(): String {
            return EXTRA_USER_EMAIL
        }

        /**
         * Values passed through the arguments Bundle are read back in onCreate.
         */
        fun newInstance(userId: String, userToken: String, userEmail: String): WalletProfileFragment {
            val fragment = WalletProfileFragment()
            val args = Bundle().apply {
                putString(getUserIdKey(), userId)
                putString(getUserTokenKey(), userToken)
                putString(getUserEmailKey(), userEmail)
            }
            fragment.arguments = args

            return fragment
        }
    }

    class OptionAdapter : SimpleListAdapter<String, OptionViewHolder>() {

        override fun getItemLayoutResId(): Int = R.layout.item_wallet_profile_option

        override fun onViewHolderCreate(itemView: View): OptionViewHolder = OptionViewHolder(itemView)

        override fun onViewHolderBind(viewHolder: OptionViewHolder, item: String, position: Int) {

            // Only the first row shows its top divider; the else branch resets it on reused rows.
            if (position == 0) {
                viewHolder.divider.visibility = View.VISIBLE
            } else {
                viewHolder.divider.visibility = View.GONE
            }

            viewHolder.nameView.text = item
        }
    }

    class OptionViewHolder(itemView: View) {

        val divider: View = itemView.findViewById(R.id.v_top_divide)

        /**
         * The explicit cast fails at bind time if tv_name is not a TextView.
         */
        val nameView: TextView = itemView.findViewById<View>(R.id.tv_name) as TextView
    }
}
