/*
 * Places a number of nodes evenly on a ring around a centered avatar square and, for each, a ray
 * from the ring point out to the edge of the viewport, then hands nodes out one at a time through
 * a slot pool. Both constructors end in layoutNodes, which fills the node list, the inset bounds
 * and the pool. Callers then pair acquireNode with releaseNode, and can check the geometry with
 * drawDebug or attachTo. Angles run counter-clockwise from the positive x axis with screen y
 * flipped, so π/2 points straight up.
 */
package com.melnovan.mynt.uix.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.SparseBooleanArray;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnovan.mynt.R;
import com.melnovan.mynt.util.MathUtil;

import java.util.ArrayList;
import java.util.Random;

public class AvatarRingLayout {

    /**
     * Half the node size in pixels; also the radius of each circle drawn by drawDebug.
     */
    private float nodeRadius;
    /**
     * The viewport shrunk by nodeRadius on every side, so a node centered anywhere on its edge
     * still fits inside the viewport.
     */
    private RectF bounds;
    /**
     * Built in index order, so a node's position in this list equals its index; acquireNode and
     * releaseNode depend on that.
     */
    private ArrayList<AvatarNode> nodes;
    private SlotPool slots;

    /**
     * Reads the avatar size, node size and node count from resources, and centers the avatar
     * square in the viewport.
     */
    public AvatarRingLayout(Context context, RectF viewport) {
        RectF avatarBounds = computeAvatarBounds(context, viewport);
        int nodeSize = context.getResources().getDimensionPixelSize(R.dimen.home_device_width);
        int nodeCount = context.getResources().getInteger(R.integer.home_device_ceiling);
        layoutNodes(context, viewport, avatarBounds, nodeSize, nodeCount);
    }

    /**
     * Takes caller-supplied avatar bounds instead of centering one; a nodeCount of zero gives an
     * empty node list.
     */
    public AvatarRingLayout(Context context, RectF viewport, RectF avatarBounds, int nodeSize, int nodeCount) {
        layoutNodes(context, viewport, avatarBounds, nodeSize, nodeCount);
    }

    private RectF computeAvatarBounds(Context context, RectF bounds) {
        int avatarSize = context.getResources().getDimensionPixelSize(R.dimen.home_avatar_width);
        float half = avatarSize * 0.5f;
        float left = bounds.centerX() - half;
        float top = bounds.centerY() - half;
        return new RectF(left, top, left + avatarSize, top + avatarSize);
    }

    private void layoutNodes(Context context, RectF bounds, RectF avatarBounds, int nodeSize, int nodeCount) {
        float cx = avatarBounds.centerX();
        float cy = avatarBounds.centerY();
        float max = avatarBounds.width() * 0.5f;
        float half = nodeSize * 0.5f;
        double stepAngle = 2.0 * Math.PI / nodeCount;
        // Adjacent ring points sit 2·R·sin(step/2) apart, so this R makes that gap equal nodeSize
        // and neighbouring nodes just touch; for 8 nodes of size 40, step is π/4, sin(π/8) ≈ 0.383
        // and R ≈ 52.3.
        double ringRadius = half / Math.sin(0.5 * stepAngle);
        // Pushes the ring out so nodes clear the avatar: with an avatar 120 wide, max is 60 and
        // the 52.3 ring becomes 60 + 20 = 80.
        if (ringRadius < (max + half)) {
            ringRadius = max + half;
        }
        RectF node = new RectF(bounds.left + half, bounds.top + half, bounds.right - half, bounds.bottom - half);
        // Angles from the avatar center to the top-left, top-right, bottom-left and bottom-right
        // corners of the inset rect, with y taken as cy minus y so that up counts as positive.
        double r0 = Math.atan2(cy - node.top, node.left - cx);
        double r1 = Math.atan2(cy - node.top, node.right - cx);
        double r2 = Math.atan2(cy - node.bottom, node.left - cx);
        double r3 = Math.atan2(cy - node.bottom, node.right - cx);
        // atan2 gives values in (-π, π]; adding 2π to the negative ones puts all four corners in
        // [0, 2π), the same range as rad.
        double rs0 = r0 < 0.0 ? r0 + 2.0 * Math.PI : r0;
        double rs1 = r1 < 0.0 ? r1 + 2.0 * Math.PI : r1;
        double rs2 = r2 < 0.0 ? r2 + 2.0 * Math.PI : r2;
        double rs3 = r3 < 0.0 ? r3 + 2.0 * Math.PI : r3;
        ArrayList<AvatarNode> newNodes = new ArrayList<>();
        for (int i = 0; i < nodeCount; i++) {
            double rad = 0.0 + stepAngle * i;
            PointF p1 = new PointF();
            p1.x = (float) (cx + ringRadius * Math.cos(rad));
            p1.y = (float) (cy - ringRadius * Math.sin(rad));
            PointF p2 = new PointF();
            // Picks the edge the ray crosses: up to the top-right corner and past the bottom-right
            // corner it is the right edge, then top, left and bottom in turn; rad 0 gives
            // (node.right, cy). This needs the avatar center inside the inset rect.
            if ((rad <= rs1) || (rad > rs3)) {
                p2.x = node.right;
                // On a vertical edge x is fixed and y follows from the slope tan(rad), with y
                // flipped as above.
                p2.y = (float) (cy - (p2.x - cx) * Math.tan(rad));
            } else if (rad <= rs0) {
                p2.y = node.top;
                // On a horizontal edge y is fixed and x is the rise divided by tan(rad); near π/2
                // the tangent is huge and x comes out at about cx.
                p2.x = (float) (cx + (cy - p2.y) / Math.tan(rad));
            } else if (rad <= rs2) {
                p2.x = node.left;
                p2.y = (float) (cy - (p2.x - cx) * Math.tan(rad));
            } else {
                p2.y = node.bottom;
                p2.x = (float) (cx + (cy - p2.y) / Math.tan(rad));
            }
            AvatarNode nodeTmp = new AvatarNode(i, p1, p2, (float) rad);
            newNodes.add(nodeTmp);
        }
        this.nodeRadius = half;
        this.bounds = node;
        this.nodes = newNodes;
        assert nodeCount == 8;
        this.slots = new SlotPool();
    }

    public RectF getBounds() {
        return bounds;
    }

    public int getNodeCount() {
        return nodes.size();
    }

    /**
     * Returns the node for the next free slot in the pool's order, or null when every slot is
     * taken; with the default pool and eight nodes the order starts at index 2, straight above the
     * avatar, and walks clockwise on screen.
     */
    public AvatarNode acquireNode() {
        AvatarNode node = null;
        synchronized (this) {
            int slot = slots.acquire();
            if (slot != SlotPool.NO_SLOT) {
                node = nodes.get(slot);
            }
        }
        return node;
    }

    /**
     * Frees the slot named by node.index, so the node must come from this layout; releasing twice
     * just leaves the slot free.
     */
    public void releaseNode(AvatarNode node) {
        synchronized (this) {
            slots.release(node.index);
        }
    }


    /**
     * Returns the longest inner-to-outer distance among the nodes, or 0 when there are none.
     */
    public float getMaxAngle() {
        float angle = 0;
        for (AvatarNode node : nodes) {
            angle = node.length > angle ? node.length : angle;
        }
        return angle;
    }

    /**
     * Adds a full-size view at child index 0, behind the other children, whose onDraw renders
     * drawDebug; the add is posted, so it runs later from the parent's message queue.
     */
    public void attachTo(ViewGroup parent) {
        TextView view = new TextView(parent.getContext()) {
            @Override
            protected void onDraw(Canvas canvas) {
                drawDebug(canvas);
            }
        };
        parent.post(() -> parent.addView(view, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)));
    }

    public void drawDebug(Canvas canvas) {
        Paint paint = new Paint();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(0xFF000000);
        paint.setPathEffect(new DashPathEffect(new float[]{8, 8, 8, 8}, 1));
        Paint textPaint = new Paint(paint);
        textPaint.setPathEffect(null);
        textPaint.setTextSize(80);
        textPaint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics m = textPaint.getFontMetrics();
        // A quarter of the text's full height, added to y so the index label sits roughly centered
        // on the outer point.
        float yOffset = 0.25f * (m.bottom - m.top);
        canvas.drawRect(bounds, paint);
        for (int i = 0, len = nodes.size(); i < len; i++) {
            AvatarNode node = nodes.get(i);
            canvas.drawLine(node.innerPoint.x, node.innerPoint.y, node.outerPoint.x, node.outerPoint.y, paint);
            canvas.drawCircle(node.innerPoint.x, node.innerPoint.y, nodeRadius, paint);
            canvas.drawCircle(node.outerPoint.x, node.outerPoint.y, nodeRadius, paint);
            canvas.drawText(String.valueOf(i), node.outerPoint.x, node.outerPoint.y + yOffset, textPaint);
        }
        // The inset rect shares its center with the viewport, so this circle marks the viewport
        // center.
        canvas.drawCircle(bounds.centerX(), bounds.centerY(), nodeRadius, paint);
    }

    /**
     * One ring position: innerPoint on the ring, outerPoint where its ray meets the inset bounds,
     * the angle in radians and the distance between the two points.
     */
    public static class AvatarNode {
        public final int index;
        public final PointF innerPoint;
        public final PointF outerPoint;
        public final float angle;
        public final float length;

        public AvatarNode(int index, PointF innerPoint, PointF outerPoint, float angle) {
            this.index = index;
            this.innerPoint = innerPoint;
            this.outerPoint = outerPoint;
            this.angle = angle;
            this.length = (float) MathUtil.distance(innerPoint, outerPoint);
        }

        /**
         * Moves from innerPoint along the node's angle by length × (1 - progress): progress 1
         * returns innerPoint, progress 0 the point length away.
         */
        public PointF pointAt(float progress, float length) {
            return new PointF(
                    innerPoint.x + (float) (Math.cos(angle) * length * (1.0f - progress)),
                    innerPoint.y - (float) (Math.sin(angle) * length * (1.0f - progress)));
        }

        /**
         * With the node's own length, progress 0 lands on outerPoint and 1 on innerPoint.
         */
        public PointF pointAtLength(float progress) {
            return pointAt(progress, length);
        }
    }

    public static class SlotPool {

        public static final int NO_SLOT = -1;

        private final int[][] slotGroups;
        private final SparseBooleanArray occupied;

        public SlotPool() {
            // A single group with the indices 0 to 7, in the order acquire tries them.
            this(new int[][]{{2, 1, 0, 7, 6, 5, 4, 3}});
        }

        public SlotPool(int[]... slotGroups) {
            this.slotGroups = slotGroups;
            occupied = new SparseBooleanArray();
        }

        public int acquire() {
            synchronized (this) {
                // Hands out the first free slot of the first group
                int[] group = slotGroups[0];
                for (int slot : group) {
                    // SparseBooleanArray.get returns false for keys never put, so untouched slots
                    // count as free.
                    if (occupied.get(slot) == false) {
                        occupied.put(slot, true);
                        return slot;
                    }
                }
                return NO_SLOT;
            }
        }

        private int randomIndex(int max) {
            return new Random(System.currentTimeMillis()).nextInt(max);
        }

        public void release(int slot) {
            synchronized (this) {
                // Marks the slot free; a slot number never acquired is simply stored as free.
                occupied.put(slot, false);
            }
        }
    }
}
