/*
 * Drives the wallet screens. Each public action checks that setCredentials has supplied a
 * non-empty user id and token, then validates its own arguments and calls WalletApi. It observes
 * the reply on the main thread and reports to the IWalletView only while one is attached. Invalid
 * input and network errors surface as onException, except in transfer, which reports failures
 * through onTransferResult. Wallet creation, password change and transfer return a transaction
 * uuid, and waitForTransaction polls it until a success or failure callback runs; creation then
 * binds the new address before announcing the wallet.
 */
package com.melnovan.wallet.presenter;

import android.content.Context;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.melnovan.common.architecture.mvp.ContextPresenter;
import com.melnovan.common.cloud.exception.CloudException;
import com.melnovan.common.cloud.model.CloudResult;
import com.melnovan.wallet.cloud.WalletApi;
import com.melnovan.wallet.model.Record;
import com.melnovan.wallet.model.Transaction;
import com.melnovan.wallet.model.Wallet;
import com.melnovan.wallet.presenter.view.IWalletView;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class WalletPresenter extends ContextPresenter<IWalletView> {

    /**
     * Code 3 marks missing credentials in checkCredentials. Code 7 is the transfer result code for
     * failure and also the CloudException code when a password change does not complete.
     */
    public static final int ERROR_EMPTY_CREDENTIALS = 3;
    public static final int ERROR_TRANSFER_FAILED = 7;

    /**
     * Built once in the constructor, so it keeps the host WalletUtils selected at that moment.
     */
    private WalletApi walletApi;
    /**
     * Unset until setCredentials is called. Every action checks these values first, and the
     * polling reads them again on each tick, so changing them mid-wait affects later status
     * requests.
     */
    private String userId;
    private String userToken;

    /**
     * With a 2 s interval, the 60 s wait makes roughly thirty status requests before the timer's
     * onFinish counts the wait as a failure.
     */
    private static final int TRANSACTION_WAIT_SECONDS = 60;
    private static final int POLL_INTERVAL_SECONDS = 2;

    public WalletPresenter(@NotNull Context context) {
        super(context);
        walletApi = new WalletApi(context);
    }

    /**
     * An IWalletView whose callbacks all do nothing, so a caller can subclass it and override only
     * the callbacks it needs.
     */
    public static class EmptyWalletView implements IWalletView {
        @Override
        public void onException(@NotNull Throwable throwable) {

        }

        @Override
        public void onWalletCreated(Wallet wallet) {

        }

        @Override
        public void onWalletInfo(Wallet wallet) {

        }

        @Override
        public void onBalance(double money) {

        }

        @Override
        public void onTransferRecordList(int page, List<Record> records) {

        }

        @Override
        public void onPasswordChanged(@NonNull String oldPassword,
                                      @NonNull String newPassword) {

        }

        @Override
        public void onTransferResult(@NonNull String from, @NonNull String to,
                                     double amount,
                                     int resultCode,
                                     @NonNull String msg) {

        }
    }

    /**
     * Must be called before any action; a null or empty value makes every later action stop with
     * ERROR_EMPTY_CREDENTIALS.
     */
    public void setCredentials(String userId, String userToken) {
        this.userId = userId;
        this.userToken = userToken;
    }

    /**
     * Three steps run in order: create the wallet, poll its transaction, then bind the returned
     * address with the same password. The view gets onWalletCreated only after the bind succeeds.
     * A failed or timed-out transaction reports WalletApi.ERROR_TRANSACTION_TIMEOUT.
     */
    public void createWallet(String password) {
        if (!checkCredentials()) return;

        if (TextUtils.isEmpty(password)) {
            if (isViewAttached()) {
                getView().onException(new IllegalArgumentException("Missing parameter"));
            }
            return;
        }

        walletApi.createWallet(userId, userToken, password)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Transaction<Wallet>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        if (isViewAttached()) {
                            getView().onException(e);
                        }
                    }

                    @Override
                    public void onNext(Transaction<Wallet> transaction) {
                        handleTransaction(transaction);
                    }

                    // The lambda captures t and password, so the bind uses the wallet from the
                    // creation reply and the password the user typed. It runs only after the
                    // transaction reaches state 1.
                    private void handleTransaction(Transaction<Wallet> t) {
                        // check transaction state
                        waitForTransaction(t.getUuid(), TRANSACTION_WAIT_SECONDS,
                                () -> bindWalletAddress(t.getData(), password),
                                () -> {
                                    if (isViewAttached()) {
                                        getView().onException(new CloudException(WalletApi.ERROR_TRANSACTION_TIMEOUT, ""));
                                    }
                                });
                    }
                });
    }

    /**
     * Results reach the view as onWalletInfo. A user with no wallet arrives as onException
     * carrying WalletApi.ERROR_WALLET_NOT_EXIST.
     */
    public void loadWalletInfo() {
        if (!checkCredentials()) return;

        walletApi.getWalletInfo(userId, userToken)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Wallet>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        if (isViewAttached()) {
                            getView().onException(e);
                        }
                    }

                    @Override
                    public void onNext(Wallet wallet) {
                        handleWallet(wallet);
                    }

                    private void handleWallet(Wallet wallet) {
                        if (isViewAttached()) {
                            getView().onWalletInfo(wallet);
                        }
                    }
                });

    }

    /**
     * Both address and password must be non-empty; only the balance of the returned Wallet is
     * passed on.
     */
    public void loadBalance(String address, String password) {
        if (!checkCredentials()) return;

        if (TextUtils.isEmpty(address) ||
                TextUtils.isEmpty(password)) {
            if (isViewAttached()) {
                getView().onException(new IllegalArgumentException("Missing parameter"));
            }
            return;
        }

        walletApi.getBalance(userId, userToken, address, password)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Wallet>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        if (isViewAttached()) {
                            getView().onException(e);
                        }
                    }

                    @Override
                    public void onNext(Wallet wallet) {
                        handleBalance(wallet);
                    }

                    private void handleBalance(Wallet wallet) {
                        if (isViewAttached()) {
                            getView().onBalance(wallet.getBalance());
                        }
                    }
                });
    }

    /**
     * Pages are fixed at 10 records; page 0 is accepted and negative pages are rejected. The
     * captured page is echoed to onTransferRecordList so the view can place each list by its page.
     */
    public void loadTransferRecords(String address, String password, int page) {
        if (!checkCredentials()) return;

        if (TextUtils.isEmpty(address) ||
                TextUtils.isEmpty(password) ||
                page < 0) {
            if (isViewAttached()) {
                getView().onException(new IllegalArgumentException("Missing parameter"));
            }
            return;
        }

        walletApi.getRecordList(userId, userToken, address, password, page, 10)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<Record>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        if (isViewAttached()) {
                            getView().onException(e);
                        }
                    }

                    @Override
                    public void onNext(List<Record> records) {
                        handleRecords(records);
                    }

                    private void handleRecords(List<Record> rs) {
                        if (isViewAttached()) {
                            getView().onTransferRecordList(page, rs);
                        }
                    }
                });
    }

    /**
     * Success is reported only after polling sees the change's transaction reach state 1, and the
     * callback returns both passwords. A failure, timeout or missing uuid reports a CloudException
     * with ERROR_TRANSFER_FAILED.
     */
    public void changePassword(String address, String oldPassword, String newPassword) {
        if (!checkCredentials()) return;

        if (TextUtils.isEmpty(address) ||
                TextUtils.isEmpty(oldPassword) ||
                TextUtils.isEmpty(newPassword)) {
            if (isViewAttached()) {
                getView().onException(new IllegalArgumentException("Missing parameter"));
            }
            return;
        }

        walletApi.changePassword(userId, userToken, address, oldPassword, newPassword)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Transaction>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        if (isViewAttached()) {
                            getView().onException(e);
                        }
                    }

                    @Override
                    public void onNext(Transaction transaction) {
                        handleTransaction(transaction);
                    }

                    private void handleTransaction(Transaction t) {
                        waitForTransaction(t.getUuid(), TRANSACTION_WAIT_SECONDS,
                                () -> {
                                    // password changed
                                    if (isViewAttached()) {
                                        getView().onPasswordChanged(oldPassword, newPassword);
                                    }
                                },
                                () -> {
                                    if (isViewAttached()) {
                                        getView().onException(new CloudException(ERROR_TRANSFER_FAILED, "Password change fail"));
                                    }
                                });
                    }
                });
    }

    /**
     * The amount is not checked, so zero or a negative value goes to the server as given. The view
     * learns the outcome through onTransferResult: 0 with a success message, or
     * ERROR_TRANSFER_FAILED for a failed state, timeout or missing uuid.
     */
    public void transfer(String from, String to, String password, double amount) {
        if (!checkCredentials()) return;

        if (TextUtils.isEmpty(from) ||
                TextUtils.isEmpty(to) ||
                TextUtils.isEmpty(password)) {
            if (isViewAttached()) {
                getView().onException(new IllegalArgumentException("Missing parameter"));
            }
            return;
        }

        walletApi.transfer(userId, userToken, from, to, password, amount)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Transaction>() {
                    @Override
                    public void onCompleted() {

                    }

                    // A failed request also becomes a transfer result rather than an onException
                    // call, so the view hears about the transfer the same way in every case.
                    @Override
                    public void onError(Throwable e) {
                        if (isViewAttached()) {
                            getView().onTransferResult(from, to, amount,
                                    ERROR_TRANSFER_FAILED, "Transfer fail");
                        }
                    }

                    @Override
                    public void onNext(Transaction transaction) {
                        handleTransaction(transaction);
                    }

                    private void handleTransaction(Transaction t) {
                        waitForTransaction(t.getUuid(), TRANSACTION_WAIT_SECONDS,
                                () -> {
                                    if (isViewAttached()) {
                                        getView().onTransferResult(from, to, amount,
                                                0, "Transfer successfully");
                                    }
                                },
                                () -> {
                                    if (isViewAttached()) {
                                        getView().onTransferResult(from, to, amount,
                                                ERROR_TRANSFER_FAILED, "Transfer fail");
                                    }
                                });
                    }
                });
    }

    /**
     * Called only after a created wallet's transaction succeeds. Credentials are checked again
     * because this can run up to a minute after createWallet. A null wallet, empty address or
     * empty password reports a missing parameter instead of calling the server.
     */
    private void bindWalletAddress(Wallet wallet, String password) {
        if (!checkCredentials()) return;

        if (wallet == null ||
                TextUtils.isEmpty(wallet.getAddress()) ||
                TextUtils.isEmpty(password)) {
            if (isViewAttached()) {
                getView().onException(new IllegalArgumentException("Missing parameter"));
            }
            return;
        }

        walletApi.updateWalletAddress(userId, userToken, wallet.getAddress(), password)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<CloudResult>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        if (isViewAttached()) {
                            getView().onException(e);
                        }
                    }

                    @Override
                    public void onNext(CloudResult cloudResult) {
                        handleCreatedWallet(cloudResult);
                    }

                    // A null reply or any status other than 0 counts as a failed bind. On success
                    // the view receives the wallet from the creation reply, not anything from this
                    // reply.
                    private void handleCreatedWallet(CloudResult result) {
                        if (result == null || result.getStatus() != 0) {
                            if (isViewAttached()) {
                                getView().onException(new IllegalStateException("Wallet address bind failed"));
                            }
                            return;
                        }

                        if (isViewAttached()) {
                            getView().onWalletCreated(wallet);
                        }
                    }
                });
    }

    /**
     * When either value is null or empty, this reports ERROR_EMPTY_CREDENTIALS to an attached view
     * and returns false; callers then return at once.
     */
    private boolean checkCredentials() {
        if (TextUtils.isEmpty(userId) ||
                TextUtils.isEmpty(userToken)) {
            if (isViewAttached()) {
                getView().onException(new CloudException(ERROR_EMPTY_CREDENTIALS, "Empty user id or token"));
            }
            return false;
        }

        return true;
    }

    /**
     * Polls getTransactionDetail every POLL_INTERVAL_SECONDS. State 1 runs successRunnable, state
     * 2 runs failRunnable, and if totalWaitInSeconds pass first, failRunnable runs. An empty id
     * fails at once and synchronously, without a timer. Once a timer starts, exactly one runnable
     * runs per call, guarded by settled.
     */
    private void waitForTransaction(final String transactionId,
                                    int totalWaitInSeconds,
                                    Runnable successRunnable,
                                    Runnable failRunnable) {
        // check transaction state
        if (TextUtils.isEmpty(transactionId)) {
            failRunnable.run();
        } else {
            // The timer is created inside a main-thread callback, so its ticks, its onFinish and
            // the poll replies observed on the main thread all run on that one thread, and settled
            // is read and written only there.
            new CountDownTimer(totalWaitInSeconds * 1000, POLL_INTERVAL_SECONDS * 1000) {
                // Several status requests can be in flight at once. A reply that arrives after
                // another has settled the outcome, or after onFinish, must not fire a second
                // runnable. cancel() stops further ticks but not replies already requested.
                private boolean settled;

                // Each tick, including the one right at start, sends a new status request without
                // waiting for the previous one.
                @Override
                public void onTick(long millisUntilFinished) {
                    Log.i(getName(), "onTick: Waiting transaction(" + transactionId + ")... "
                            + millisUntilFinished / 1000 + "s");
                    walletApi.getTransactionDetail(userId, userToken, transactionId)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Subscriber<Transaction>() {
                                @Override
                                public void onCompleted() {

                                }

                                // A failed poll is shown to the view but does not stop the timer,
                                // so a flaky connection can produce several onException calls
                                // while the wait continues.
                                @Override
                                public void onError(Throwable e) {
                                    if (isViewAttached()) {
                                        getView().onException(e);
                                    }
                                }

                                @Override
                                public void onNext(Transaction transaction) {
                                    handleTransaction(transaction);
                                }

                                private void handleTransaction(Transaction t) {
                                    // A null transaction, from a reply without data, is skipped
                                    // and polling carries on.
                                    if (t == null || settled) return;

                                    // state 1 succeeds, state 2 fails, any other keeps polling
                                    switch (t.getState()) {
                                        case 1:
                                            settled = true;
                                            successRunnable.run();
                                            cancel();
                                            break;
                                        case 2:
                                            settled = true;
                                            failRunnable.run();
                                            cancel();
                                            break;
                                    }
                                }
                            });
                }

                // Reached when the full wait elapses without a final state. Setting settled here
                // turns any reply still in flight into a no-op.
                @Override
                public void onFinish() {
                    Log.e(getName(), "onFinish: Waiting transaction(" + transactionId + ") timeout!!!");
                    if (settled) return;
                    settled = true;
                    failRunnable.run();
                }
            }.start();
        }
    }
}
