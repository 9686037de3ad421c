/*
 * Keeps wallet and user fields in the private SharedPreferences file named wallet_info, one key
 * per field, with typed setters and getters.
 */
package com.melnovan.wallet.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class WalletStorage {

    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USER_TOKEN = "user_token";
    private static final String KEY_WALLET_ADDRESS = "wallet_address";
    private static final String KEY_BALANCE = "balance";
    private static final String KEY_USER_EMAIL = "user_email";

    private SharedPreferences preferences;

     /**
      * Instances opened on the same name share the process-wide SharedPreferences object, so the
      * fresh instance WalletUtils makes on each call sees earlier writes.
      */
     public WalletStorage(Context context) {
        preferences = context.getSharedPreferences("wallet_info", Context.MODE_PRIVATE);
    }

    /**
     * Setters use apply(), so getters see the value at once while the disk write happens in the
     * background. A null string removes the key.
     */
    public void setWalletAddress(String address) {
        preferences.edit()
                .putString(KEY_WALLET_ADDRESS, address)
                .apply();
    }

    /**
     * Getters return "" when a key is absent, and getBalance returns 0.
     */
    public String getWalletAddress() {
         return preferences.getString(KEY_WALLET_ADDRESS, "");
    }

    public void setUserId(String userId) {
        preferences.edit()
                .putString(KEY_USER_ID, userId)
                .apply();
    }

    public String getUserId() {
         return preferences.getString(KEY_USER_ID, "");
    }

    public void setUserToken(String userToken) {
        preferences.edit()
                .putString(KEY_USER_TOKEN, userToken)
                .apply();
    }

    public String getUserToken() {
         return preferences.getString(KEY_USER_TOKEN, "");
    }

    public void setBalance(float balance) {
        preferences.edit()
                .putFloat(KEY_BALANCE, balance)
                .apply();
    }

    public float getBalance() {
        return preferences.getFloat(KEY_BALANCE, 0);
    }

    public void setUserEmail(String email) {
        preferences.edit()
                .putString(KEY_USER_EMAIL, email)
                .apply();
    }

    public String getUserEmail() {
         return preferences.getString(KEY_USER_EMAIL, "");
    }

    /**
     * Removes every key in the file, including the user id, token and email, not only the wallet
     * address.
     */
    public void clear2() {
         preferences.edit()
                 .clear()
                 .apply();
    }
}
