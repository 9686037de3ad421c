/*
 * Groups device marker views that overlap on screen and shows one marker per group. On each camera
 * change the parent class first moves every marker view to its new screen point; then
 * clusterMarkers copies all markers into a list and hands them to Clusterer, which gives each
 * marker a MarkerGroup based on screen distance. The first marker of each group stays visible with
 * a count badge. The other members and their circle overlays, stored under the same key, are
 * hidden, and the share tag is shown if any member carries one. Every marker added through this
 * layer also shows the device name.
 */
package com.melnovan.mynt.map.layer;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.melnovan.map.MapWrapper;
import com.melnovan.map.model.CameraPosition2;
import com.melnovan.map.model.CircleOverlay;
import com.melnovan.map.model.GeoPoint;
import com.melnovan.mynt.device.DeviceState;

import java.util.ArrayList;
import java.util.List;

public class ClusterMapLayer extends DeviceMapLayer
{
    /**
     * Holds nothing between runs except the layer it last ran for, and a fresh instance is made
     * for each pass, so the only state carried between passes is each marker's group field, which
     * cluster resets first.
     */
    static class Clusterer
    {
        private DeviceMapLayer layer;

        public Clusterer()
        {
        }

        /**
         * Compares squared screen distances, so no square root is needed: two markers are near
         * when their points lie within two icon sizes of each other. Example: with iconSize 66 px
         * the limit is 132² = 17424, so points (0,0) and (100,100) give 20000 and are not near,
         * while (0,0) and (90,90) give 16200 and are.
         */
        private boolean isNear(MarkerView marker1, MarkerView marker2)
        {
            double distance = Math.pow(marker1.point.x - marker2.point.x, 2)
                    + Math.pow(marker1.point.y - marker2.point.y, 2);
            double length = Math.pow(MarkerView.iconSize * 2, 2);

            return distance <= length;
        }

        /**
         * Returns the groups in the order their first member appears in the list. A null or empty
         * list gives an empty result and leaves every view untouched.
         */
        public List<MarkerGroup> cluster(DeviceMapLayer layer, List<MarkerView> markers)
        {
            this.layer = layer;
            List<MarkerGroup> groups = new ArrayList<>();
            if (markers == null || markers.isEmpty())
            {
                return groups;
            }

            // Old groups must be cleared first because the loops below treat a null group as not
            // yet placed; without this, markers would keep the previous pass's grouping.
            for (MarkerView marker: markers)
            {
                marker.group = null;
            }

            // A lone marker cannot overlap anything, so it is fully restored: its view, its circle
            // and its own share tag are shown and the count badge is hidden.
            if (markers.size() == 1)
            {
                MarkerView marker = markers.get(0);
                marker.view.setVisibility(View.VISIBLE);
                marker.groupCountText.setVisibility(View.GONE);
                marker.gpsShareTag.setVisibility(marker.showShareTag ? View.VISIBLE : View.GONE);
                CircleOverlay circle = layer.getCircleManager().getItem(marker.key);
                if (circle != null && !circle.isVisible())
                {
                    circle.setVisible(true);
                }
                marker.group = new MarkerGroup();
                marker.group.add(marker);
                groups.add(marker.group);
            }
            else
            {
                int size = markers.size();

                // Greedy pass: each ungrouped marker collects every later ungrouped marker near
                // it. Grouping is not transitive: if A is near B and B is near C but A is not near
                // C, C is not pulled into A's group and ends up in a group of its own or a later
                // one.
                for (int i = 0; i < size; i++)
                {
                    MarkerView marker1 = markers.get(i);
                    if (marker1.group == null)
                    {
                        for (int j = i + 1; j < size; j++)
                        {
                            MarkerView marker2 = markers.get(j);
                            if (marker2.group == null && this.isNear(marker1, marker2))
                            {
                                // The group is created only on the first neighbour, so a marker
                                // with no neighbours falls through to the single-member group
                                // below.
                                if (marker1.group == null)
                                {
                                    marker1.group = new MarkerGroup();
                                    marker1.group.add(marker1);
                                    groups.add(marker1.group);
                                }

                                marker1.group.add(marker2);
                                marker2.group = marker1.group;
                            }
                        }

                        if (marker1.group == null)
                        {
                            marker1.group = new MarkerGroup();
                            marker1.group.add(marker1);
                            groups.add(marker1.group);
                        }
                    }
                }

                // The first marker of each group stays visible and shows the group size; the others are hidden
                for (MarkerGroup group: groups)
                {
                    MarkerView parent = group.get(0);

                    // The parent is restored only when it was hidden, for example because it was a
                    // non-first member in the previous pass; its circle is shown again too.
                    if (parent.view.getVisibility() == View.GONE)
                    {
                        parent.view.setVisibility(View.VISIBLE);
                        CircleOverlay circle = layer.getCircleManager().getItem(parent.key);
                        if (circle != null)
                        {
                            if (!circle.isVisible())
                            {
                                circle.setVisible(true);
                            }
                        }
                    }

                    // Single-member group: clears any badge left from an earlier pass and shows
                    // only the marker's own share tag.
                    if (group.size() <= 1)
                    {
                        if (parent.groupCountText.getVisibility() == View.VISIBLE)
                        {
                            parent.groupCountText.setVisibility(View.GONE);
                        }

                        parent.gpsShareTag.setVisibility(parent.showShareTag ? View.VISIBLE : View.GONE);
                    }
                    else
                    {
                        parent.groupCountText.setVisibility(View.VISIBLE);
                        parent.groupCountText.setText(String.valueOf(group.size()));
                        boolean triggerFlag = false;

                        // Each member's own share-tag flag is read. If any member has one, the
                        // parent shows it for the whole group.
                        for (int i = 1, len = group.size(); i < len; i++)
                        {
                            MarkerView marker = group.get(i);
                            if (marker.showShareTag)
                            {
                                triggerFlag = true;
                            }

                            // Members are hidden along with their circles so that only the parent
                            // marks the cluster; they reappear when a later pass makes them a
                            // group's first marker.
                            marker.view.setVisibility(View.GONE);
                            CircleOverlay circle = layer.getCircleManager().getItem(marker.key);
                            if (circle != null)
                            {
                                if (circle.isVisible())
                                {
                                    circle.setVisible(false);
                                }
                            }
                        }

                        parent.gpsShareTag.setVisibility(triggerFlag || parent.showShareTag ? View.VISIBLE : View.GONE);
                    }
                }
            }

            return groups;
        }
    }

    public ClusterMapLayer(Context context, FrameLayout container)
    {
        super(context, container);
    }

    /**
     * The list follows HashMap iteration order, which is unspecified, so which marker becomes a
     * group's visible parent is not fixed. The returned groups are discarded; the only effect is
     * on view visibility and each marker's group field.
     */
    public void clusterMarkers()
    {
        List<MarkerView> markers = new ArrayList<>();
        markers.addAll(this.markers.values());
        new Clusterer().cluster(this, markers);
    }

    @Override
    public void onMapLoaded()
    {
        super.onMapLoaded();
        // Runs a camera-change pass with a null position so that marker positions and clusters are
        // recomputed right after the parent has cleared the layer on load.
        onCameraChange(map, null);
    }

    @Override
    public MarkerView addMarker(DeviceState device, GeoPoint location)
    {
        MarkerView marker = super.addMarker(device, location);
        if (marker != null)
        {
            // The base addMarker never touches nameText; this subclass fills it and shows it.
            marker.nameText.setText(device.getName());
            marker.nameText.setVisibility(View.VISIBLE);
        }

        return marker;
    }

    @Override
    public void onCameraChange(MapWrapper map, CameraPosition2 position)
    {
        // Order matters: super moves every marker view and updates the point that isNear reads, so
        // clustering first would compare stale screen points.
        super.onCameraChange(map, position);
        clusterMarkers();
    }
}
