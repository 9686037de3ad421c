/*
 * Base MVP presenter: the context is fixed at construction, while the view is set by attachView
 * and cleared by detachView, so callers check isViewAttached() before relying on getView().
 */
package com.melnovan.common.architecture.mvp;

import android.content.Context;

/**
 * Presenter holding a Context and, between attachView and detachView, its view.
 */
public class ContextPresenter<V> {

    private final Context context;
    private V view;

    public ContextPresenter(Context context) {
        this.context = context;
    }

    public void attachView(V view) {
        this.view = view;
    }

    public void detachView() {
        this.view = null;
    }

    public boolean isViewAttached() {
        return view != null;
    }

    public V getView() {
        return view;
    }

    protected Context getContext() {
        return context;
    }

    public String getName() {
        // Uses the runtime class, so each subclass reports its own name.
        return getClass().getSimpleName();
    }
}
