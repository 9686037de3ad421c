/*
 * Keeps the Context given at construction as the MyntApi.Impl that init creates.
 */
package com.melnovan.mynt.api;

import android.content.Context;

class MyntApiImpl implements MyntApi.Impl {

    private Context context;

    public MyntApiImpl(Context context) {
        this.context = context;
    }
}
