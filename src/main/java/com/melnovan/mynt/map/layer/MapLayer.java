/*
 * Base map layer that receives map events and owns three keyed registries of native overlays:
 * markers, circles and polylines. onMapCreated stores the map and builds the managers; before it
 * runs, map is null and the manager getters throw, so every overlay call has to come after it.
 * Subclasses add content through the managers and override the empty event callbacks. fitAll
 * gathers every overlay's points through collectPoints and moves the camera so that all of them
 * fit on screen.
 */
package com.melnovan.mynt.map.layer;

import android.content.Context;
import android.location.Location;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.melnovan.map.MapWrapper;
import com.melnovan.map.builder.BoundsBuilder;
import com.melnovan.map.model.Bounds;
import com.melnovan.map.model.CameraPosition2;
import com.melnovan.map.model.CircleOverlay;
import com.melnovan.map.model.GeoPoint;
import com.melnovan.map.model.MarkerOverlay;
import com.melnovan.map.model.PolylineOverlay;
import com.melnovan.map.options.MapCircleOptions;
import com.melnovan.map.options.MapMarkerOptions;
import com.melnovan.map.options.MapPolylineOptions;
import com.melnovan.mynt.map.MapAgent;
import com.melnovan.mynt.uix.view.widget.BaseView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapLayer implements MapAgent.OnMapEventListener, MapAgent.OnMapLifecycleListener
{
    public static class MarkerManager extends OverlayManager<MarkerOverlay, MapMarkerOptions>
    {
        public MarkerManager(MapWrapper map)
        {
            super(map);
        }

        @Override
        protected MarkerOverlay createItem(MapWrapper map, MapMarkerOptions options)
        {
            return map.addMarker(options);
        }

        @Override
        protected void destroyItem(MarkerOverlay item)
        {
            item.remove();
        }
    }

    public static class PolylineManager extends OverlayManager<PolylineOverlay, MapPolylineOptions>
    {
        public PolylineManager(MapWrapper map)
        {
            super(map);
        }

        @Override
        protected PolylineOverlay createItem(MapWrapper map, MapPolylineOptions options)
        {
            return map.addPolyline(options);
        }

        @Override
        protected void destroyItem(PolylineOverlay item)
        {
            item.remove();
        }
    }

    public static class CircleManager extends OverlayManager<CircleOverlay, MapCircleOptions>
    {
        public CircleManager(MapWrapper map)
        {
            super(map);
        }

        @Override
        protected CircleOverlay createItem(MapWrapper map, MapCircleOptions options)
        {
            return map.addCircle(options);
        }

        @Override
        protected void destroyItem(CircleOverlay item)
        {
            item.remove();
        }
    }

    /**
     * Maps string keys to overlays on one map; subclasses decide how an overlay is created on the
     * map and how it is removed from it.
     */
    abstract static class OverlayManager<STUFF, OPTIONS>
    {
        private MapWrapper map;
        private Map<String, STUFF> items = new HashMap<>();

        public OverlayManager(MapWrapper map)
        {
            this.map = map;
        }

        protected abstract STUFF createItem(MapWrapper map, OPTIONS options);

        protected abstract void destroyItem(STUFF item);

        /**
         * Returns false and adds nothing for an empty key, null options, a null map, a key already
         * in use, or when createItem yields null; an existing item is never replaced.
         */
        public boolean addItem(String key, OPTIONS opt)
        {
            if (TextUtils.isEmpty(key) || opt == null) return false;

            if (map == null || items.containsKey(key))
            {
                return false;
            }

            STUFF item = createItem(map, opt);

            if (item != null)
            {
                items.put(key, item);
            }

            return item != null;
        }

        /**
         * Removing an unknown key does nothing.
         */
        public void removeItem(String key)
        {
            STUFF item = items.remove(key);

            if (item != null)
            {
                destroyItem(item);
            }
        }

        /**
         * Each overlay is removed from the map before the keys are forgotten, so nothing is left
         * drawn.
         */
        public void clearItems()
        {
            for (String key: items.keySet())
            {
                destroyItem(items.get(key));
            }

            items.clear();
        }

        public int size()
        {
            return items.size();
        }

        @Nullable
        public STUFF getItem(String key)
        {
            return items.get(key);
        }

        /**
         * Returns the HashMap's live values view, not a copy, so it reflects later adds and
         * removes.
         */
        public Collection<STUFF> getItems()
        {
            return items.values();
        }
    }

    protected MapWrapper map;
    protected Context context;

    public MapLayer(Context context)
    {
        this.context = context;
    }

    public void onShow()
    {
    }

    public void onHide()
    {
    }

    public void refresh()
    {
        clearAll();
    }

    private MarkerManager markerManager;

    /**
     * Throws IllegalStateException until onMapCreated has set the manager; the circle and polyline
     * getters below behave the same way.
     */
    @Nullable
    public MarkerManager getMarkerManager()
    {
        if (markerManager != null)
        {
            return markerManager;
        }

        throw new IllegalStateException("MarkerManager is only available after onMapCreated()!");
    }

    private CircleManager circleManager;

    @Nullable
    public CircleManager getCircleManager()
    {
        if (circleManager != null)
        {
            return circleManager;
        }

        throw new IllegalStateException("CircleManager is only available after onMapCreated()!");
    }

    private PolylineManager polylineManager;

    @Nullable
    public PolylineManager getPolylineManager()
    {
        if (polylineManager != null)
        {
            return polylineManager;
        }

        throw new IllegalStateException("PolylineManager is only available after onMapCreated()!");
    }

    /**
     * Reads the manager fields directly, so calling this before onMapCreated throws
     * NullPointerException.
     */
    public void clearAll()
    {
        markerManager.clearItems();
        circleManager.clearItems();
        polylineManager.clearItems();
    }

    public void fitAll()
    {
        fitAllWithPadding(50);
    }

    /**
     * Padding is given in dp and converted to pixels; for example, fitAll's 50 dp becomes 150 px
     * on a density-3 screen.
     */
    public void fitAllWithPadding(int dip)
    {
        List<GeoPoint> points = collectPoints();
        int padding = (int)BaseView.dip2px(context, dip);
        fitBounds(points, padding);
    }

    /**
     * Circles add two corners of a square around them so that the whole circle, not just its
     * centre, fits; polylines add every vertex. Subclasses append to the returned list.
     */
    protected List<GeoPoint> collectPoints()
    {
        List<GeoPoint> list = new ArrayList<>();

        for (MarkerOverlay overlay : markerManager.getItems())
        {
            list.add(overlay.getPosition());
        }

        for (CircleOverlay overlay : circleManager.getItems())
        {
            Bounds bounds = Bounds.squareAround(overlay.getCenter(), (float)overlay.getRadius());
            list.add(bounds.northEast);
            list.add(bounds.southWest);
        }

        for (PolylineOverlay overlay : polylineManager.getItems())
        {
            list.addAll(overlay.getPoints2());
        }

        return list;
    }

    /**
     * A single point has no extent to fit, so the camera centres on it at the map's suitable zoom
     * instead. Padding of zero or less uses the overload without padding, and a missing map or an
     * empty list does nothing.
     */
    public void fitBounds(List<GeoPoint> list, int padding)
    {
        if (map == null || list == null || list.isEmpty())
        {
            return;
        }

        if (list.size() == 1)
        {
            map.moveCamera(list.get(0), map.getSuitableZoomLevel());
        }
        else
        {
            BoundsBuilder<?> builder = map.createLatLngBoundsBuilder();
            for (GeoPoint point : list)
            {
                builder.addPoint(point);
            }

            if (padding <= 0)
            {
                map.moveCamera(builder.build());
            }
            else
            {
                map.moveCamera(builder.build(), padding);
            }
        }
    }

    /**
     * Must run before any other call: it sets the map and creates the managers that every overlay
     * method and clearAll rely on. Calling it again replaces the managers without removing the
     * overlays held by the old ones.
     */
    @Override
    public void onMapCreated(MapWrapper map)
    {
        this.map = map;
        markerManager = new MarkerManager(map);
        circleManager = new CircleManager(map);
        polylineManager = new PolylineManager(map);
    }

    @Override
    public void onMapLoaded()
    {
    }

    @Override
    public void onMapClick(MapWrapper map, GeoPoint location)
    {
    }

    @Override
    public void onCameraChange(MapWrapper map, CameraPosition2 position)
    {
    }

    @Override
    public void onCameraChangeFinish(MapWrapper map, CameraPosition2 position)
    {
    }

    @Override
    public void onMyLocationChange(Location location)
    {
    }
}
