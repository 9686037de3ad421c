/*
 * Shows the wallet activation screen: it reads the user id and token from its arguments and falls
 * back to WalletStorage when they are empty. Tapping the activation area asks the host to show a
 * confirmation dialog. Its confirm handler asks the presenter to create a wallet and shows a
 * spinning loading image. The presenter is built only in lazyLoad and reports back through
 * mIWalletAdapter: on success it stores the wallet address and, after 2000 ms, asks the host to
 * open the profile. On failure it shows the error and resets the status text and spinner. The host
 * must implement OnFragmentInteractionListener, or onAttach throws.
 */
package com.melnovan.wallet.fragment

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.support.constraint.ConstraintLayout
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import com.melnovan.wallet.R
import com.melnovan.wallet.model.Wallet
import com.melnovan.wallet.presenter.WalletPresenter
import com.melnovan.wallet.storage.WalletStorage

class WalletActivateFragment : WalletBaseFragment() {

    private var mInteractionListener: OnFragmentInteractionListener? = null
    private var mUserId: String? = null
    private var mUserToken: String? = null

    private var mWalletPresenter: WalletPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These are null when the fragment was created without newInstance; the fallback below
        // covers that case.
        mUserId = arguments?.getString(EXTRA_USER_ID)
        mUserToken = arguments?.getString(EXTRA_USER_TOKEN)

        // Null or empty values are replaced from WalletStorage, so the fragment still has
        // credentials without arguments.
        val pref = WalletStorage(context)
        if (TextUtils.isEmpty(mUserId)) {
            mUserId = pref.userId
        }
        if (TextUtils.isEmpty(mUserToken)) {
            mUserToken = pref.userToken
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with attachView in lazyLoad; the presenter is still null here if lazyLoad never
        // ran.
        mWalletPresenter?.detachView()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_wallet_activate, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Only the dialog's confirm button starts wallet creation; the cancel listener does
        // nothing.
        getView()!!.findViewById<ConstraintLayout>(R.id.cl_activate).setOnClickListener {
            mInteractionListener?.showWarningDialog(
                    getString(R.string.WLLTMAIN_ACTIVE_DIALOG_TITLE),
                    getString(R.string.WLLTMAIN_ACTIVE_DIALOG_MESSAGE, WalletStorage(context).userEmail),
                    getString(R.string.WLLTMAIN_ACTIVE_DIALOG_CONTINUE),
                    View.OnClickListener {
                        // The presenter is null until lazyLoad runs, so in that case no wallet is
                        // requested, though the loading state below is still shown.
                        mWalletPresenter?.createWallet(mUserId ?: WalletStorage(context).userId)
                        getView()!!.findViewById<TextView>(R.id.tv_state)
                                .setText(R.string.UNACTIVATED_BTN_ING)

                        val img = getView()!!.findViewById<ImageView>(R.id.iv_loading)
                        img.visibility = View.VISIBLE
                        getView()!!.findViewById<ImageView>(R.id.iv_loading)
                            .startAnimation(AnimationUtils.loadAnimation(context, R.anim.rotate))
                        showToast(R.string.UNACTIVATED_TXT_LOADING)

                    },
                    getString(R.string.WLLTMAIN_ACTIVE_DIALOG_CANCEL),
                    View.OnClickListener { })
        }

        // Initial status text; the confirm handler replaces it with the loading text, and
        // onException replaces it with the try-again text.
        getView()!!.findViewById<TextView>(R.id.tv_state).setText(R.string.UNACTIVATED_BTN_ACTIVE)
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // The hosting context must implement the listener; any other host makes attach fail with a
        // RuntimeException.
        if (context is OnFragmentInteractionListener) {
            mInteractionListener = context
        } else {
            throw RuntimeException(context!!.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so that a delayed navigation firing after detach calls nothing.
        mInteractionListener = null
    }

    interface OnFragmentInteractionListener {

        fun toWalletProfileFragment()

        fun showWarningDialog(title: String,
                              description: String,
                              confirmBtnText: String,
                              confirmListener: View.OnClickListener,
                              cancelBtnText: String,
                              cancelListener: View.OnClickListener)
    }

    /**
     * Repeats onCreate's credential fallback, then builds the presenter only once; later calls
     * keep the credentials passed the first time.
     */
    override fun lazyLoad() {
        super.lazyLoad()
        val pref = WalletStorage(context)
        if (TextUtils.isEmpty(mUserId)) {
            mUserId = pref.userId
        }
        if (TextUtils.isEmpty(mUserToken)) {
            mUserToken = pref.userToken
        }
        if (mWalletPresenter == null) {
            mWalletPresenter = WalletPresenter(requireContext())
            mWalletPresenter?.attachView(mIWalletAdapter)
            mWalletPresenter?.setCredentials(mUserId, mUserToken)
        }
    }

    /**
     * Callback handed to the presenter; it overrides only the success and error hooks of
     * EmptyWalletView.
     */
    private val mIWalletAdapter = object : WalletPresenter.EmptyWalletView() {
        override fun onWalletCreated(wallet: Wallet) {
            super.onWalletCreated(wallet)
            // The address is saved immediately, before the 2000 ms delay and the navigation.
            WalletStorage(context).walletAddress = wallet.address

            // Handler() posts to the looper of the calling thread; navigation happens 2000 ms
            // later, through the listener if it is still attached.
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    mInteractionListener?.toWalletProfileFragment()
                }
            }, 2000)
        }

        override fun onException(e: Throwable) {
            super.onException(e)
            showException(e)
            // The error toast is shown first; if the view is already gone, the state-text and
            // spinner reset is skipped.
            if (getView() == null) return
            getView()!!.findViewById<TextView>(R.id.tv_state).setText(R.string.UNACTIVATED_MSG_TRYAGAIN)

            val img = getView()!!.findViewById<ImageView>(R.id.iv_loading)
            img.visibility = View.GONE
            getView()!!.findViewById<ImageView>(R.id.iv_loading).clearAnimation()
        }
    }

    /**
     * Factory method
     */
    companion object {

        /**
         * Argument keys written by newInstance and read back in onCreate.
         */
        private val EXTRA_USER_ID = "user_id"
        private val EXTRA_USER_TOKEN = "user_token"

        fun newInstance(userId: String, userToken: String): WalletActivateFragment {
            val fragment = WalletActivateFragment()
            val args = Bundle()
            args.putString(EXTRA_USER_ID, userId)
            args.putString(EXTRA_USER_TOKEN, userToken)
            fragment.arguments = args
            return fragment
        }
    }
}
