/*
 * Client for the wallet server. Each method builds a form map from the caller's user id and token
 * plus its own fields, sends it with the inherited sendForm to a relative path, and maps the JSON
 * reply with fastjson into Wallet, Transaction or Record objects. Passwords always pass through
 * StringUtils.encode before they go into the map. Wallet creation, password change and transfer
 * each return a transaction uuid, which the caller polls with getTransactionDetail until the
 * server reports a final state. The host is fixed at construction from WalletUtils.
 */
package com.melnovan.wallet.cloud;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melnovan.common.util.StringUtils;
import com.melnovan.common.cloud.api.PrefixedCloudApi;
import com.melnovan.common.cloud.exception.CloudException;
import com.melnovan.common.cloud.model.CloudResult;
import com.melnovan.wallet.WalletUtils;
import com.melnovan.wallet.model.Record;
import com.melnovan.wallet.model.Transaction;
import com.melnovan.wallet.model.Wallet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import rx.Observable;

public class WalletApi extends PrefixedCloudApi {

    public static final String BASE_URL = "http://api.example/";
    public static final String OFFLINE_BASE_URL = "http://offline.api.example/";

    /**
     * WalletPresenter reports 118001 when a wallet-creation transaction fails, times out or has no
     * uuid. getWalletInfo raises 118002 when the user has no wallet.
     */
    public static final int ERROR_TRANSACTION_TIMEOUT = 118001;
    public static final int ERROR_WALLET_NOT_EXIST = 118002;
    public static final int ERROR_CODE_118003 = 118003;
    public static final int ERROR_CODE_118004 = 118004;
    public static final int ERROR_CODE_118005 = 118005;
    public static final int ERROR_CODE_118006 = 118006;
    public static final int ERROR_CODE_118008 = 118008;

    /**
     * Host precedence: WalletUtils.baseUrl if it is non-null, else OFFLINE_BASE_URL when
     * offlineMode is set, else BASE_URL. The flags are read only here, so flipping them later does
     * not move an existing instance to another host.
     */
    public WalletApi(Context context) {
        super(context, WalletUtils.baseUrl != null ? WalletUtils.baseUrl
                : WalletUtils.offlineMode ? OFFLINE_BASE_URL : BASE_URL);
    }

    /**
     * The reply's data object supplies the transaction uuid and, mapped whole onto Wallet, the new
     * wallet. A reply without data makes the mapping throw, which Rx delivers to the subscriber's
     * onError.
     */
    public Observable<Transaction<Wallet>> createWallet(@NotNull String userId,
                                                               @NotNull String token,
                                                               @NotNull String password) {
        // user_id and token go into every request in this class. Only the result of
        // StringUtils.encode is sent, never the raw password text.
        Map<String, Object> params = new HashMap<>();
        params.put("user_id", userId);
        params.put("token", token);
        params.put("password", StringUtils.encode(password));

        // The path is relative to the host chosen in the constructor.
        return sendForm("wallet/create", params)
                .map(s -> {
                    JSONObject jsonObject = JSON.parseObject(s);
                    JSONObject data = jsonObject.getJSONObject("data");

                    Transaction<Wallet> result = new Transaction<>();
                    result.setUuid(data.getString("uuid"));
                    result.setData(data.toJavaObject(Wallet.class));

                    Log.i(TAG, "createWallet: " + result);
                    return result;
                });
    }

    /**
     * Returns the server's whole reply parsed as CloudResult without reading data; the caller
     * decides success from its status.
     */
    public Observable<CloudResult> updateWalletAddress(@NonNull String userId,
                                                       @NonNull String token,
                                                       @NonNull String address,
                                                       @NonNull String password) {
        Map<String, Object> params = new HashMap<>();
        params.put("user_id", userId);
        params.put("token", token);
        params.put("address", address);
        params.put("password", StringUtils.encode(password));

        return sendForm("user/wallet/update", params)
                .map(s -> JSON.parseObject(s, CloudResult.class));
    }

    /**
     * Maps the data object onto Wallet; WalletPresenter uses only its balance.
     */
    public Observable<Wallet> getBalance(@NotNull String userId,
                                         @NotNull String token,
                                         @NotNull String address,
                                         @NotNull String password) {
        Map<String, Object> params = new HashMap<>();
        params.put("user_id", userId);
        params.put("token", token);
        params.put("address", address);
        params.put("password", StringUtils.encode(password));

        return sendForm("wallet/get", params)
                .map(s -> {
                    JSONObject jsonObject = JSON.parseObject(s);
                    JSONObject data = jsonObject.getJSONObject("data");
                    Wallet result = data.toJavaObject(Wallet.class);
                    Log.i(TAG, "getBalance: " + result);
                    return result;
                });
    }

    /**
     * page and pageSize are sent as given. The data array is converted entry by entry in server
     * order, so a reply with three objects yields a three-item list and an empty array yields an
     * empty list.
     */
    public Observable<List<Record>> getRecordList(@NotNull String userId,
                                                  @NotNull String token,
                                                  @NotNull String address,
                                                  @NotNull String password,
                                                  @NotNull int page,
                                                  @NotNull int pageSize) {
        Map<String, Object> params = new HashMap<>();
        params.put("user_id", userId);
        params.put("token", token);
        params.put("address", address);
        params.put("password", StringUtils.encode(password));
        params.put("page", page);
        params.put("page_size", pageSize);

        return sendForm("wallet/history", params)
                .map(s -> {
                    JSONObject jsonObject = JSON.parseObject(s);
                    JSONArray data = jsonObject.getJSONArray("data");

                    List<Record> result = new ArrayList<>();
                    int size = data.size();
                    for (int i = 0; i < size; ++i) {
                        Record r = data.getJSONObject(i).toJavaObject(Record.class);
                        Log.i(TAG, "getRecordList: " + r);
                        result.add(r);
                    }

                    return result;
                });
    }

    /**
     * Unlike the other calls, a missing data object is allowed and emits null, which the polling
     * loop in WalletPresenter skips while it keeps waiting. Only uuid, state and create_time are
     * copied. state is read with getIntValue, so an absent field becomes 0, which is neither final
     * state, and polling goes on.
     */
    public Observable<Transaction> getTransactionDetail(@NotNull String userId,
                                                        @NotNull String token,
                                                        @NotNull String uuid) {
        Map<String, Object> params = new HashMap<>();
        params.put("user_id", userId);
        params.put("token", token);
        params.put("uuid", uuid);

        return sendForm("wallet/event/state", params)
                .map(s -> {
                    JSONObject jsonObject = JSON.parseObject(s);
                    JSONObject data = jsonObject.getJSONObject("data");

                    Transaction result = null;
                    if (data != null) {
                        result = new Transaction<>();
                        result.setUuid(data.getString("uuid"));
                        result.setState(data.getIntValue("state"));
                        result.setCreateTime(data.getLongValue("create_time"));
                        Log.i(TAG, "getTransactionDetail: " + result);
                    }
                    return result;
                });
    }

    /**
     * Sends the old and new passwords, both encoded, under old_pass and new_pass. The reply
     * carries only the uuid of the change, and its outcome is learned by polling.
     */
    public Observable<Transaction> changePassword(@NotNull String userId,
                                                  @NotNull String token,
                                                  @NotNull String address,
                                                  @NotNull String oldPassword,
                                                  @NotNull String newPassword) {
        Map<String, Object> params = new HashMap<>();
        params.put("user_id", userId);
        params.put("token", token);
        params.put("address", address);
        params.put("old_pass", StringUtils.encode(oldPassword));
        params.put("new_pass", StringUtils.encode(newPassword));

        return sendForm("wallet/password", params)
                .map(s -> {
                    JSONObject jsonObject = JSON.parseObject(s);
                    Transaction result = new Transaction<>();
                    JSONObject data = jsonObject.getJSONObject("data");
                    result.setUuid(data.getString("uuid"));
                    Log.i(TAG, "changePassword: " + result);
                    return result;
                });
    }

    /**
     * The amount goes as a double under money and is not checked here. As with changePassword,
     * only the uuid of the pending transfer comes back.
     */
    public Observable<Transaction> transfer(@NotNull String userId,
                                            @NotNull String token,
                                            @NotNull String fromAddress,
                                            @NotNull String toAddress,
                                            @NotNull String password,
                                            double amount) {
        Map<String, Object> params = new HashMap<>();
        params.put("user_id", userId);
        params.put("token", token);
        params.put("from_addr", fromAddress);
        params.put("password", StringUtils.encode(password));
        params.put("to_addr", toAddress);
        // The transfer uses from_addr and to_addr in place of the single address field the other
        // calls send.
        params.put("money", amount);

        return sendForm("wallet/transfer", params)
                .map(s -> {
                    JSONObject jsonObject = JSON.parseObject(s);
                    Transaction result = new Transaction<>();
                    JSONObject data = jsonObject.getJSONObject("data");
                    result.setUuid(data.getString("uuid"));
                    Log.i(TAG, "transfer: " + result);
                    return result;
                });
    }

    /**
     * Reads user, not data, from the reply. flatMap lets a user without a wallet key end the
     * stream with a CloudException carrying ERROR_WALLET_NOT_EXIST, so the subscriber gets onError
     * instead of a null Wallet.
     */
    public Observable<Wallet> getWalletInfo(String userId, String token) {
        Map<String, Object> params = new HashMap<>();
        params.put("user_id", userId);
        params.put("token", token);

        return sendForm("user/info", params)
                .flatMap(s -> {
                    JSONObject jsonObject = JSON.parseObject(s);
                    JSONObject user = jsonObject.getJSONObject("user");
                    if (user.containsKey("wallet")) {
                        JSONObject w = user.getJSONObject("wallet");
                        Wallet wallet = w.toJavaObject(Wallet.class);
                        Log.i(TAG, "getWalletInfo: " + wallet);
                        return Observable.just(wallet);
                    } else {
                        return Observable.error(new CloudException(ERROR_WALLET_NOT_EXIST, "Wallet not exist"));
                    }
                });
    }
}
