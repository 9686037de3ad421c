/*
 * Callbacks a wallet presenter uses to hand results and errors to a screen, one method per
 * outcome: created wallet, wallet info, balance, a page of records, password change and transfer
 * result.
 */
package com.melnovan.wallet.presenter.view;

import com.melnovan.wallet.model.Record;
import com.melnovan.wallet.model.Wallet;

import java.util.List;

/**
 * What WalletPresenter reports back to the wallet screens.
 */
public interface IWalletView {

    void onException(Throwable throwable);

    void onWalletCreated(Wallet wallet);

    void onWalletInfo(Wallet wallet);

    void onBalance(double money);

    void onTransferRecordList(int page, List<Record> records);

    void onPasswordChanged(String oldPassword, String newPassword);

    void onTransferResult(String from, String to, double amount, int resultCode, String msg);
}
