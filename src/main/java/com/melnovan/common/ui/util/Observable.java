/*
 * Pushes changes of a data item to every view bound to it by running the registered Displayers on
 * each live view. Bindings live in a WeakMultiMap keyed by data, which holds views as WeakValue
 * references. update prunes references that return null, drops the key once none remain, and runs
 * either all displayers or only those of one exact class.
 */
package com.melnovan.common.ui.util;

import android.view.View;

import com.melnovan.common.multimap.WeakMultiMap;
import com.melnovan.common.multimap.WeakValue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Observable<T> {

    protected List<Displayer<T>> displayers = new ArrayList<>();

    protected WeakMultiMap<T, View> boundViews = new WeakMultiMap<>();

    public void addDisplayer(Displayer<T> r) {
        displayers.add(r);
    }

    public void bindView(T data, View view) {
        boundViews.add(data, view);
    }

    public void unbindView(T data, View view) {
        boundViews.removeValue(data, view);
    }

    public void releaseView(T data, View view) {
        boundViews.setExclusive(data, view);
    }

    public void clearBindings() {
        boundViews.clear();
    }

    public synchronized void update(T data) {
        update(data, null);
    }

    public synchronized void update(T data, Class displayerClass) {
        List<WeakValue<View>> views = boundViews.valuesOf(data);
        if (views != null) {
            Iterator<WeakValue<View>> iterator = views.iterator();
            while (iterator.hasNext()) {
                View view = iterator.next().get();
                if (view == null) {
                    // A null from get counts as a dead binding and is removed through the
                    // iterator, the only removal valid during iteration.
                    iterator.remove();
                } else {
                    if (displayerClass == null) {
                        applyDisplayers(view, data);
                    } else {
                        applyDisplayer(view, data, displayerClass);
                    }
                }
            }
            if (views.size() == 0) {
                boundViews.removeKey(data);
            }
        }
    }

    public void applyDisplayers(View view, T data) {
        for (Displayer<T> displayer : displayers) {
            displayer.display(view, data);
        }
    }

    public void applyDisplayer(View view, T data, Class displayerClass) {
        for (Displayer<T> displayer : displayers) {
            // The match is on the exact class, so displayers of a subclass of displayerClass are
            // skipped.
            if (displayer.getClass() == displayerClass) {
                displayer.display(view, data);
            }
        }
    }

    public interface Displayer<T> {
        void display(View view, T data);
    }

}
