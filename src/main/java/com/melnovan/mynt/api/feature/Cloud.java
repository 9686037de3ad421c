/*
 * Declares binding a cloud user; IUser restates IAuth's login state, user id and token for
 * implementers.
 */
package com.melnovan.mynt.api.feature;

import com.melnovan.internal.cloud.IAuth;

public interface Cloud {

    @Deprecated
    void bindUser(IUser user);

    interface IUser extends IAuth {

        @Override
        boolean isLogin();

        @Override
        long getUserId();

        @Override
        String getToken();
    }
}
