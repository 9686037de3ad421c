/*
 * Contract for binding a view to a presenter and releasing it.
 */
package com.melnovan.mynt.presenter;

import com.melnovan.mynt.presenter.iview.MvpView;

public interface Presenter<V extends MvpView> {

    public void attachView(V view);

    public void detachView();

}
