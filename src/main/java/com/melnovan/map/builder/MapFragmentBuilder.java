/*
 * Builds map fragments and wraps each fragment's map view in a FrameLayout that reports every
 * touch to an optional callback before normal dispatch. A subclass stores the callback and creates
 * the fragment. The fragment passes its view to wrapMapView when the view is created and calls
 * destroy when the view goes away, and these drive the callback's created, touch and destroy
 * events.
 */
package com.melnovan.map.builder;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public abstract class MapFragmentBuilder<MapFragment> {

    protected OnMapFragmentCallback<MapFragment> callback;

    public abstract MapFragmentBuilder setCallback(OnMapFragmentCallback<MapFragment> callback);

    public abstract MapFragment createMapFragment();

    /**
     * The touch listener is installed only if a callback is already set at wrap time, and
     * onMapViewCreated fires before the map view is added to the wrapper.
     */
    public View wrapMapView(View mapView, MapFragment mapFragment) {
        TouchableWrapper vTouch = new TouchableWrapper(mapView.getContext());
        if (callback != null) {
            callback.onMapViewCreated(mapFragment);
            vTouch.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    callback.onMapViewTouch(event);
                    // Returning false leaves the event unconsumed, so the map still receives and
                    // handles it.
                    return false;
                }
            });
        }

        vTouch.addView(mapView);
        return vTouch;
    }

    public void destroy() {
        if (callback != null) {
            callback.onMapViewDestroy();
        }
    }

    public interface OnMapFragmentCallback<MapFragment> {
        void onMapViewCreated(MapFragment fragment);
        void onMapViewDestroy();
        void onMapViewTouch(MotionEvent event);
    }

    static class TouchableWrapper extends FrameLayout {

        private OnTouchListener mOnTouchListener;

        public TouchableWrapper(Context context) {
            super(context);
        }

        @Override
        public void setOnTouchListener(OnTouchListener listener) {
            // The listener is kept in a private field instead of being passed to super, so it is
            // only invoked from dispatchTouchEvent.
            mOnTouchListener = listener;
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // This runs for every event reaching the wrapper, including events bound for the child
            // map view, and ordinary dispatch follows unchanged.
            if (mOnTouchListener != null) {
                mOnTouchListener.onTouch(this, event);
            }
            return super.dispatchTouchEvent(event);
        }
    }

}
