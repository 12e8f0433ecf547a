/*
 * Tap targets for a page image. Each `Link` holds a nullable internal URL and a nullable external
 * `Uri`, plus the `Area`s built from svg shape attribute strings, which are scaled into page
 * pixels as they are added. An `Area` keeps its `Path` and bounds computed once; `contains` first
 * rejects points outside those bounds and only then tests the exact shape through a `Region`. The
 * add methods throw `IllegalArgumentException` on bad input before they add anything, so a link
 * never gets a partial area.
 */
package jp.welvimex.android.chogazo.core;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

/**
 * The links of a page image (built by app.epub.ImageMapResource from the svg a elements): each
 * link has its target and the shapes (rect, circle, polygon) that can be tapped, in page image
 * pixels.
 */
public final class ImageMap {
    /**
     * A mutable list exposed directly; this class never adds links itself.
     */
    public final ArrayList<Link> links = new ArrayList<>();

    /** One tappable shape. */
    public static final class Area {
        public final Path path;
        public final RectF bounds = new RectF();

        Area(@NonNull Path path) {
            this.path = path;
            // Bounds are computed once, with exact set to true; `contains` and `getBounds` rely on
            // them afterwards.
            path.computeBounds(bounds, true);
        }

        public boolean contains(@NonNull PointF point) {
            // A cheap rejection before a `Region` is built; a point outside the box cannot be
            // inside the shape.
            if (!bounds.contains(point.x, point.y)) {
                return false;
            }
            Region region = new Region();
            // The clip region is rounded outward with floor and ceil; for example, bounds
            // 10.4..20.6 become 10..21, so fractional edges are not cut off.
            region.setPath(path, new Region((int) Math.floor(bounds.left), (int) Math.floor(bounds.top),
                    (int) Math.ceil(bounds.right), (int) Math.ceil(bounds.bottom)));
            // Coordinates are truncated toward zero, so 15.9 tests pixel 15.
            return region.contains((int) point.x, (int) point.y);
        }
    }

    /** A link: a relative href resolved against its document (internalUrl) or an absolute uri. */
    public static final class Link {
        @Nullable
        public final String internalUrl;
        @Nullable
        public final Uri externalUri;
        public final ArrayList<Area> areas = new ArrayList<>();

        public Link(@Nullable String internalUrl, @Nullable Uri externalUri) {
            this.internalUrl = internalUrl;
            this.externalUri = externalUri;
        }

        /** Rejects a missing or malformed value with IllegalArgumentException. */
        public void addRect(String x, String y, String width, String height, float scale) {
            // The scale applies to position and size alike; for example, x=10, width=5 and scale 2
            // give left 20 and right 30.
            float left = number(x) * scale, top = number(y) * scale;
            Path path = new Path();
            path.addRect(left, top, left + number(width) * scale, top + number(height) * scale, Path.Direction.CW);
            areas.add(new Area(path));
        }

        public void addCircle(String cx, String cy, String r, float scale) {
            Path path = new Path();
            // `number` throws on a null attribute, and `Float.parseFloat` throws
            // `NumberFormatException`, which is an `IllegalArgumentException`, on text that is not
            // a number.
            path.addCircle(number(cx) * scale, number(cy) * scale, number(r) * scale, Path.Direction.CW);
            areas.add(new Area(path));
        }

        /** points as in svg: "x1,y1 x2,y2 ...", commas and spaces both separate. */
        public void addPolygon(String points, float scale) {
            if (points == null) {
                throw new IllegalArgumentException("points");
            }
            // Trimming first stops leading spaces from producing an empty first token; "0,0 10,0
            // 10,10" splits into six values.
            String[] values = points.trim().split("[\\s,]+");
            // Requires at least three points and an even count, so "0,0 10,0" (four values) or an
            // odd count is rejected before any path is built.
            if (values.length < 6 || values.length % 2 != 0) {
                throw new IllegalArgumentException("points: " + points);
            }
            Path path = new Path();
            path.moveTo(number(values[0]) * scale, number(values[1]) * scale);
            // Each following pair becomes a `lineTo`, and `close()` joins the last point back to
            // the first.
            for (int i = 2; i < values.length; i += 2) {
                path.lineTo(number(values[i]) * scale, number(values[i + 1]) * scale);
            }
            path.close();
            areas.add(new Area(path));
        }

        /** The union of the areas' bounds, or null without areas. */
        @Nullable
        public RectF getBounds() {
            // The first bounds are copied so that `union` never changes an `Area`'s own bounds.
            RectF result = null;
            for (Area area : areas) {
                if (result == null) {
                    result = new RectF(area.bounds);
                } else {
                    result.union(area.bounds);
                }
            }
            return result;
        }

        /**
         * Trims before parsing, so " 12.5 " reads as 12.5, and a null becomes
         * `IllegalArgumentException` rather than `NullPointerException`.
         */
        static float number(String value) {
            if (value == null) {
                throw new IllegalArgumentException("missing value");
            }
            return Float.parseFloat(value.trim());
        }
    }
}
