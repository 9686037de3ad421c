/*
 * Draws devices on the map as Android views layered over it in a container FrameLayout, alongside
 * native map overlays handled by MapLayer. Each device marker is a MarkerView inflated into the
 * container, stored in markers under the device serial number, and moved to its screen point on
 * every camera change. The direction arrow and the text tip are single optional views that are
 * repositioned the same way. Tracker markers, polylines and circles go through the base class's
 * keyed overlay managers instead. clearAll empties both kinds, and collectPoints adds the marker
 * view locations so that fitAll covers them.
 */
package com.melnovan.mynt.map.layer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.melnovan.common.util.DensityUtils;
import com.melnovan.map.MapWrapper;
import com.melnovan.map.model.CameraPosition2;
import com.melnovan.map.model.CircleOverlay;
import com.melnovan.map.model.GeoPoint;
import com.melnovan.map.model.MarkerOverlay;
import com.melnovan.map.options.MapCircleOptions;
import com.melnovan.map.options.MapMarkerOptions;
import com.melnovan.map.options.MapPolylineOptions;
import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.R;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.manager.DeviceRegistry;
import com.melnovan.mynt.uix.view.widget.BaseView;
import com.melnovan.mynt.uix.view.widget.CircleImageView;
import com.melnovan.mynt.util.AvatarLoader;
import com.melnovan.mynt.util.FirmwareUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceMapLayer extends MapLayer
{
    private FrameLayout container;
    private AvatarLoader iconHelper;
    private DirectionArrow directionArrow;
    private TipOverlay tipOverlay;
    private OnDeviceMarkerClickListener clickListener;

    public interface OnDeviceMarkerClickListener
    {
        void onDeviceMarkerClicked(MarkerView marker);
    }

    /**
     * Base for the overlay views: wraps one view and offers dp-to-pixel conversion through the
     * application instance, so static sizes can be computed before any view exists.
     */
    public static class ViewHolder
    {
        public final View view;

        public ViewHolder(View view)
        {
            this.view = view;
        }

        public static float dipToPx(float f)
        {
            return BaseView.dip2px(MyntApplication.getInstance(), f);
        }

        /**
         * Inflates with attachToRoot false, so the parent's layout params are applied but the
         * caller must add the view itself, as MarkerView.create does.
         */
        public static View inflate2(@LayoutRes int layout, ViewGroup parent)
        {
            return LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        }
    }

    /**
     * A 40 dp image centred on the start point and rotated to point toward the end point.
     */
    public static class DirectionArrow extends ViewHolder
    {
        private static final int size = (int)dipToPx(40.0F);

        private final MapWrapper map;
        private GeoPoint start;
        private GeoPoint end;

        private DirectionArrow(View view, MapWrapper map)
        {
            super(view);
            this.map = map;
        }

        public static DirectionArrow create(ViewGroup parent, MapWrapper map)
        {
            ImageView imageView = new ImageView(parent.getContext());
            imageView.setImageResource(R.drawable.ic_map_polyline_start);
            parent.addView(imageView, size, size);

            return new DirectionArrow(imageView, map);
        }

        public void setPoints(GeoPoint start, GeoPoint end)
        {
            this.start = start;
            this.end = end;
        }

        /**
         * Rotation is measured clockwise from screen-up, with screen y growing downward. Example:
         * end 1 right and 1 down gives atan2(1,1) = 45°, plus 90 = 135°; 1 left and 1 down gives
         * 270 − 45 = 225°; 1 right and 1 up gives 45°; 1 left and 1 up gives 360 − 45 = 315°.
         */
        public void updateArrow()
        {
            if (start == null || end == null)
            {
                return;
            }

            Point startPoint = map.toScreenLocation(start);
            Point endPoint = map.toScreenLocation(end);

            // Subtracting half the size in pixels centres the view on the start point instead of
            // placing its top-left corner there.
            view.setX(startPoint.x - size * 0.5F);
            view.setY((startPoint.y - size * 0.5F));

            // When either difference is zero, as for a purely horizontal or vertical line or equal
            // points, no branch matches and the previous rotation is kept.
            int xx = endPoint.x - startPoint.x;
            int yy = endPoint.y - startPoint.y;

            if ((xx > 0) && (yy > 0))//第一象限
            {
                double rotation = Math.atan2(yy, xx) * 180 / Math.PI + 90;
                view.setRotation((float) rotation);
            }
            else if ((xx < 0) && (yy > 0))//第二象限
            {
                double rotation = 270 - Math.atan2(yy, -xx) * 180 / Math.PI;
                view.setRotation((float) rotation);
            }
            else if ((xx > 0) && (yy < 0))//第四象限
            {
                double rotation = Math.atan2(xx, -yy) * 180 / Math.PI;
                view.setRotation((float) rotation);
            }
            else if ((xx < 0) && (yy < 0))//第三象限
            {
                double rotation = 360 - Math.atan2(-xx, -yy) * 180 / Math.PI;
                view.setRotation((float) rotation);
            }
        }
    }

    /**
     * Ordered list of the markers in one cluster; the clusterer treats index 0 as the visible
     * parent.
     */
    public static class MarkerGroup extends ArrayList<MarkerView>
    {
        public MarkerView parent;

        @Override
        public boolean add(MarkerView marker)
        {
            // A marker already in the group is rejected and false is returned, so each group holds
            // every marker only once; the contains check makes each add linear in the group size.
            return !this.contains(marker) ? super.add(marker) : false;
        }

        @Override
        public void clear()
        {
            super.clear();
        }
    }

    /**
     * One device marker view. key and showShareTag are fixed at creation, group is rewritten by
     * each clustering pass, and point holds the last screen position computed by updatePosition.
     */
    public static class MarkerView extends ViewHolder
    {
        public static final float iconSize = dipToPx(33);
        protected final MapWrapper map;
        public final CircleImageView icon;
        public final ImageView gpsShareTag;
        public final TextView groupCountText;
        public final TextView nameText;
        public final boolean showShareTag;
        public final String key;
        public MarkerGroup group;
        /**
         * Screen pixel point of the location itself, not of the view's corner; clustering measures
         * distances between these points.
         */
        public Point point = new Point();

        private GeoPoint location;

        public MarkerView(View view, MapWrapper map, String key, boolean showShareTag)
        {
            super(view);

            icon = (CircleImageView) ButterKnife.findById(view, R.id.icon);
            gpsShareTag = (ImageView) ButterKnife.findById(view, R.id.iv_gps_share_tag);
            groupCountText = (TextView) ButterKnife.findById(view, R.id.text_group_count);
            nameText = (TextView)ButterKnife.findById(view, R.id.tv_name);

            this.key = key;
            this.showShareTag = showShareTag;
            this.map = map;
        }

        public static MarkerView create(ViewGroup parent, @NonNull MapWrapper map, String key, boolean showShareTag)
        {
            View view = inflate2(R.layout.map_icon, parent);
            parent.addView(view);

            return new MarkerView(view, map, key, showShareTag);
        }

        /**
         * A null location is ignored and the previous one is kept; otherwise the view moves at
         * once.
         */
        public void setLocation(GeoPoint location)
        {
            if (location != null)
            {
                this.location = location;
                updatePosition();
            }
        }

        public GeoPoint getLocation()
        {
            return location;
        }

        /**
         * Centres the view horizontally on the point and shifts it 8 dp below vertical centre.
         * Example: point (200,300), a 60×80 view and 8 dp = 16 px give x 170 and y 300 − 40 + 16 =
         * 276. It has to be called again after every camera move because screen points depend on
         * the camera.
         */
        public void updatePosition()
        {
            if (location != null)
            {
                Point p = map.toScreenLocation(location);
                view.setX(p.x - view.getWidth() * 0.5F);
                view.setY(p.y - view.getHeight() * 0.5F + dipToPx(8.0F));

                point.x = p.x;
                point.y = p.y;
            }
        }
    }

    /**
     * A wrap-content text bubble, at most 265 dp wide, centred horizontally with its bottom edge
     * 50 dp above its location.
     */
    public static class TipOverlay extends ViewHolder
    {
        private final MapWrapper map;
        private GeoPoint location;

        public static TipOverlay create(MapWrapper map, ViewGroup parent, String text)
        {
            TextView tipText = new TextView(parent.getContext());
            tipText.setMaxWidth((int) dipToPx(265));
            tipText.setGravity(Gravity.CENTER);
            tipText.setBackgroundResource(R.drawable.pop_box);
            tipText.setTextColor(Color.parseColor("#3d3d3d"));
            tipText.setTextSize(16.0F);
            tipText.setText(text);
            parent.addView(tipText, new ViewGroup.LayoutParams(-2, -2));

            return new TipOverlay(map, tipText);
        }

        public TipOverlay(MapWrapper map, View view)
        {
            super(view);
            this.map = map;
        }

        /**
         * Only stores the location; updatePosition has to be called to move the view.
         */
        public void setLocation(GeoPoint location)
        {
            this.location = location;
        }

        public void updatePosition()
        {
            if (location != null)
            {
                Point p = map.toScreenLocation(location);
                view.setX(p.x - view.getWidth() * 0.5F);
                view.setY(p.y - view.getHeight() - dipToPx(50.0F));
            }
        }
    }

    /**
     * map stays null until onMapCreated runs; every view this layer creates is added to container.
     */
    public DeviceMapLayer(Context context, FrameLayout container)
    {
        super(context);
        this.container = container;
        iconHelper = new AvatarLoader();
    }

    public void setClickListener(OnDeviceMarkerClickListener listener)
    {
        clickListener = listener;
    }

    @Override
    public void onMapLoaded()
    {
        // The layer starts empty each time the map finishes loading.
        super.onMapLoaded();
        clearAll();
    }

    @Override
    public void refresh()
    {
        // super.refresh calls clearAll, which dispatches to this class's override, so this second
        // call runs on a layer that is already empty.
        super.refresh();
        clearAll();
    }

    @Override
    public void onCameraChange(MapWrapper map, CameraPosition2 position)
    {
        // Screen positions depend on the camera, so every marker view, the arrow and the tip are
        // recomputed here; subclasses that read marker points must call this first.
        super.onCameraChange(map, position);

        for (String key: markers.keySet())
        {
            MarkerView marker = markers.get(key);
            marker.updatePosition();
        }

        if (directionArrow != null)
        {
            directionArrow.updateArrow();
        }

        if (tipOverlay != null)
        {
            tipOverlay.updatePosition();
        }
    }

    /**
     * If the registry returns null for the key, addMarker returns null and adds nothing.
     */
    public MarkerView addMarkerById(String key, GeoPoint location)
    {
        return addMarker(DeviceRegistry.getInstance().getDevice(key), location);
    }

    /**
     * Returns null and adds nothing before onMapCreated, or for a null device or a missing or
     * invalid location. The share tag is shown for devices of type 1 that isOwner reports as not
     * owned, and the mask colour dims devices that FirmwareUtils reports as not enabled.
     */
    public MarkerView addMarker(DeviceState device, GeoPoint location)
    {
        if (map == null || device == null || location == null || !location.isValid())
        {
            return null;
        }

        String key = device.getSerialNumber();
        boolean showShareTag = device.getDeviceType() == 1 && !device.isOwner();
        MarkerView marker = MarkerView.create(container, map, key, showShareTag);
        marker.setLocation(location);
        iconHelper.loadImageWithBackground(marker.icon, device, true);
        marker.icon.setMaskColor(FirmwareUtils.isEnabled(device)
                ? Color.TRANSPARENT
                : context.getResources().getColor(R.color.disconnect_mask_color));

        if (showShareTag)
        {
            marker.gpsShareTag.setVisibility(View.VISIBLE);
        }

        // Development aid: overlays the first two characters of the key, or the whole key if it is
        // shorter, on the icon, constrained to the icon's bounds.
        if (MyntApplication.developMode)
        {
            TextView autoPairText = new TextView(container.getContext());
            autoPairText.setText(key.length() > 2 ? key.substring(0, 2) : key);
            autoPairText.setTextSize(24.0F);
            autoPairText.setGravity(Gravity.CENTER);
            autoPairText.setTextColor(Color.BLUE);
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(-1, -1);
            params.startToStart = R.id.icon;
            params.endToEnd = R.id.icon;
            params.topToTop = R.id.icon;
            params.bottomToBottom = R.id.icon;
            ((ViewGroup) marker.view).addView(autoPairText, params);
        }

        // The listener is read again at click time, so a later setClickListener takes effect on
        // existing markers, but markers added while no listener was set get no click handler at
        // all.
        if (clickListener != null)
        {
            marker.view.setOnClickListener(view ->
            {
                if (clickListener != null)
                {
                    clickListener.onDeviceMarkerClicked(marker);
                }
            });
        }
        markers.put(key, marker);
        // Placed without moving the camera.
        setMarkerLocation(key, location, false);

        return marker;
    }

    /**
     * View markers keyed by device serial number, separate from the native tracker markers in
     * getMarkerManager; ClusterMapLayer reads this map directly.
     */
    protected Map<String, MarkerView> markers = new HashMap<>();

    public MarkerView getMarker(String key)
    {
        return markers.get(key);
    }

    /**
     * Reloads the avatar and the mask for a device that already has a marker; devices without a
     * marker are ignored. updateMask repeats only the mask step.
     */
    public void updateDevice(DeviceState device)
    {
        if (device != null)
        {
            MarkerView marker = markers.get(device.getSerialNumber());
            if (marker != null)
            {
                iconHelper.loadImageWithBackground(marker.icon, device, true);
                marker.icon.setMaskColor(FirmwareUtils.isEnabled(device)
                        ? Color.TRANSPARENT
                        : context.getResources().getColor(R.color.disconnect_mask_color));
            }
        }
    }

    public void updateMask(DeviceState device)
    {
        if (device != null)
        {
            MarkerView marker = markers.get(device.getSerialNumber());
            if (marker != null)
            {
                marker.icon.setMaskColor(FirmwareUtils.isEnabled(device)
                        ? Color.TRANSPARENT
                        : context.getResources().getColor(R.color.disconnect_mask_color));
            }
        }
    }

    /**
     * Also recentres the camera on the new location.
     */
    public void moveMarkerTo(String key, GeoPoint location)
    {
        setMarkerLocation(key, location, true);
    }

    /**
     * animate only decides whether the camera moves; the marker view itself jumps to the new
     * place. An empty key, an invalid location, an unknown key or a missing map each make this a
     * silent no-op.
     */
    public void setMarkerLocation(String key, GeoPoint location, boolean animate)
    {
        if (map == null || TextUtils.isEmpty(key) || location == null || !location.isValid())
        {
            return;
        }

        MarkerView marker = markers.get(key);
        if (marker != null)
        {
            marker.setLocation(location);
            if (animate)
            {
                map.moveCamera(location);
            }
        }
    }

    /**
     * Adds a native map marker, not a view, through the base marker manager, anchored at its
     * centre. A key already in use is rejected by the manager and the old marker stays. Before
     * onMapCreated, getMarkerManager throws IllegalStateException.
     */
    public void addTrackerMarker(String key, GeoPoint location, boolean orange)
    {
        if (TextUtils.isEmpty(key) || location == null || !location.isValid())
        {
            return;
        }
        getMarkerManager().addItem(key, new MapMarkerOptions()
                .setPosition(location)
                .setIcon(map.fromDrawable(this.context.getResources().getDrawable(orange
                        ? R.drawable.device_map_tracker_orange_selected
                        : R.drawable.device_map_tracker_blue_selected)))
                .setAnchor(0.5f, 0.5f)
                .setVisible(true)
                .setDraggable(false));
    }

    /**
     * Unknown keys are ignored, so addTrackerMarker must have run for this key first.
     */
    public void setTrackerLocation(String key, GeoPoint location)
    {
        if (TextUtils.isEmpty(key) || location == null || !location.isValid())
        {
            return;
        }

        MarkerOverlay overlay = getMarkerManager().getItem(key);
        if (overlay != null)
        {
            overlay.setPosition(location);
        }
    }

    /**
     * Removes only from the native marker manager; view markers in markers are not affected.
     */
    public void removeMarker(String key)
    {
        getMarkerManager().removeItem(key);
    }

    public void clearMarkers()
    {
        getMarkerManager().clearItems();
    }

    /**
     * Draws an 8 dp blue line. Empty point lists and keys already in use add nothing.
     */
    public void addPolyline(String key, List<GeoPoint> points)
    {
        if (points == null || points.isEmpty()) return;

        MapPolylineOptions options = new MapPolylineOptions()
                .setPoints(points)
                .setColor(Color.parseColor("#4298FF"))
                .setVisible(true)
                .setWidth(DensityUtils.dip2px(context, 8));

        getPolylineManager().addItem(key, options);
    }

    public void removePolyline(String key)
    {
        getPolylineManager().removeItem(key);
    }

    /**
     * Replaces any previous arrow view so that only one exists; it is positioned now and again on
     * every camera change.
     */
    public void showDirection(GeoPoint start, GeoPoint end)
    {
        if (map == null || start == null || end == null)
        {
            return;
        }

        if (directionArrow != null)
        {
            container.removeView(directionArrow.view);
        }

        directionArrow = DirectionArrow.create(container, map);
        directionArrow.setPoints(start, end);
        directionArrow.updateArrow();
    }

    public void hideDirection()
    {
        if (directionArrow != null)
        {
            container.removeView(directionArrow.view);
            directionArrow = null;
        }
    }

    /**
     * A zero radius adds nothing. The ARGB colours give a nearly transparent black fill and an
     * opaque grey stroke, and a key already in use is rejected by the manager.
     */
    public void addCircle(String key, GeoPoint center, double radius)
    {
        if (center == null || radius == 0) return;

        MapCircleOptions options = new MapCircleOptions()
                .setCenter(center)
                .setRadius(radius)
                .setFillColor(0x0F000000)
                .setStrokeColor(0xFFC0C0C0)
                .setStrokeWidth(BaseView.dip2px(context, 2.0F));

        getCircleManager().addItem(key, options);
    }

    /**
     * Moves and resizes an existing circle in place; an unknown key does nothing.
     */
    public void updateCircle(String key, GeoPoint center, double radius)
    {
        if (center == null) return;

        CircleOverlay circleOverlay = getCircleManager().getItem(key);
        if (circleOverlay != null)
        {
            circleOverlay.setCenter(center);
            circleOverlay.setRadius(radius);
        }
    }

    @Nullable
    public CircleOverlay getCircle(String key)
    {
        return getCircleManager().getItem(key);
    }

    public void removeCircle(String key)
    {
        getCircleManager().removeItem(key);
    }

    public boolean hasCircle(String key)
    {
        return getCircleManager().getItem(key) != null;
    }

    /**
     * Replaces any existing tip. Tapping the tip removes its view and clears the field.
     */
    public void showTip(String text, GeoPoint location)
    {
        if (map == null || TextUtils.isEmpty(text) || location == null)
        {
            return;
        }

        if (tipOverlay != null)
        {
            container.removeView(tipOverlay.view);
        }

        tipOverlay = TipOverlay.create(map, container, text);
        tipOverlay.view.setOnClickListener(view ->
        {
            container.removeView(tipOverlay.view);
            tipOverlay = null;

        });
        tipOverlay.setLocation(location);
        tipOverlay.updatePosition();
    }

    /**
     * super.clearAll uses the manager fields directly, so this needs onMapCreated to have run.
     * removeAllViews drops every marker, arrow and tip view in the container at once, and the
     * references are then cleared to match.
     */
    @Override
    public void clearAll()
    {
        super.clearAll();
        container.removeAllViews();
        markers.clear();
        directionArrow = null;
        tipOverlay = null;
    }

    /**
     * Marker locations are never null here, because addMarker rejects null locations and
     * setLocation ignores them.
     */
    @Override
    protected List<GeoPoint> collectPoints()
    {
        final List<GeoPoint> list = super.collectPoints();
        for (String key: markers.keySet())
        {
            MarkerView marker = markers.get(key);
            list.add(marker.getLocation());
        }

        return list;
    }
}
