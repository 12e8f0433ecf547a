/*
 * Builds and draws a page-curl mesh through the core's vertex and index arrays. attachRenderer
 * allocates an identity index array, the curl vertex array, a four-vertex gutter-shadow quad and
 * two shadow-mesh arrays, then calls reset; release destroys them and clears the target, after
 * which drawPage draws nothing. Geometry is kept in normalized units, y from +1 at the top to -1
 * at the bottom and x scaled by width / height, and addVertex and ShadowMesh.addShadowVertices
 * convert it to pixels with z = max(0, 1 - posZ). setSize pushes the size into the curl,
 * PageShadow and ShadowMesh before reset rewrites the flat page from the four corners chosen by
 * curlMode. drawPage layers the back shadow mesh, the front page, the gutter shadows, the reverse
 * side in backColor and finally the front shadow mesh.
 */
package jp.welvimex.android.mars.core;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.Matrix;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.epub.toc.ArrayUtils;
import jp.welvimex.android.mars.core.ViewerCore.RenderContext;
import jp.welvimex.android.mars.core.ViewerCore.VertexArray;

import java.nio.Buffer;
import java.util.ArrayList;

public final class PageCurl {

    // Shadow strips along the curled edge; each edge point adds two vertices.
    public static final class ShadowMesh {

        /**
         * Components are red, green, blue, alpha fractions in [0, 1]; computeColor blends from the
         * fully transparent start to the half-transparent black end.
         */
        public static final float[] shadowStartColor = { 0, 0, 0, 0 };
        public static final float[] shadowEndColor = { 0, 0, 0, 0.5f };

        /**
         * Slots in each of the front and back vertex arrays created by attachRenderer.
         */
        public final int capacity;
        public final ArrayList<Vertex> frontList;
        public final ArrayList<Vertex> backList;
        public final int[] colorBuffer = new int[4];

        @Nullable
        public VertexArray frontBuffer;
        @Nullable
        public VertexArray backBuffer;
        public int width;
        public int height;

        /**
         * Vertices written so far into frontBuffer and backBuffer; each grows by two per
         * addShadowVertices call, and PageCurl.reset sets both to zero so drawPage skips the
         * meshes.
         */
        public int frontCount;
        public int backCount;

        /**
         * Two vertices per edge point over maxCurlSplits + 2 points, doubled for capacity:
         * maxCurlSplits 4 gives vertexCount 12 and capacity 24, and the lists are pre-sized to
         * vertexCount.
         */
        public ShadowMesh(@IntRange(from = 1) int maxCurlSplits) {
            int vertexCount = (maxCurlSplits + 2) * 2;
            capacity = vertexCount * 2;
            frontList = new ArrayList<>(vertexCount);
            backList = new ArrayList<>(vertexCount);
        }

        public final void addShadowVertices(@NonNull VertexArray buffer, @NonNull Vertex vertex) {
            // Compared by identity, so only the arrays currently held in frontBuffer or backBuffer
            // are accepted; while both are null any buffer throws.
            if (buffer != frontBuffer && buffer != backBuffer) {
                throw new IllegalArgumentException();
            }

            double halfWidth = width / 2.0;
            double halfHeight = height / 2.0;
            // Same pixel mapping as PageCurl.addVertex: halfWidth * height / width equals height /
            // 2, so at 800x600 a posX of 1.333 lands at 1.333 * 300 + 400 = 800, and posY +1 lands
            // at y 0.
            float x = (float) (vertex.posX * halfWidth * height / width + halfWidth);
            float y = (float) (halfHeight - vertex.posY * halfHeight);
            float depth = 1.0f - (float) vertex.posZ;
            float z = depth >= 0.0f ? depth : 0.0f;
            // The outer vertex is offset by the penumbra times half the height, with the y sign
            // flipped to match the pixel axis; unlike addVertex, colorFactor is not applied to the
            // edge color.
            float px = (float) (halfWidth * vertex.penumbraX * height / width) + x;
            float py = y - (float) (halfHeight * vertex.penumbraY);
            int color = vertex.color;

            int index;
            if (buffer == frontBuffer) {
                index = frontCount;
            } else {
                index = backCount;
            }
            // The edge vertex goes to slot count and the transparent outer vertex to count + 1, so
            // each call adds one edge-and-outer pair.
            buffer.moveTo(index++);
            buffer.setPosition(x, y, z);
            buffer.setColor(color);
            buffer.moveTo(index);
            buffer.setPosition(px, py, z);
            buffer.setColor(Color.TRANSPARENT);
            if (buffer == frontBuffer) {
                frontCount += 2;
            } else {
                backCount += 2;
            }
        }

        /**
         * Linear blend per component with ratio unclamped; ratio 0.5 gives alpha (int) (255 *
         * 0.25) = 63 and zero red, green and blue, so argb(63, 0, 0, 0).
         */
        public final int computeColor(double ratio) {
            for (int p = 0; p < 4; ++p) {
                colorBuffer[p] = (int) (255 * (shadowStartColor[p]
                        + (shadowEndColor[p] - shadowStartColor[p]) * ratio));
            }
            return Color.argb(colorBuffer[3], colorBuffer[0], colorBuffer[1], colorBuffer[2]);
        }

    }

    public static final class PageShadow {

        static final int STRIP_COUNT = 4;

        @Nullable
        public VertexArray buffer;
        public int width;
        public int height;

        /**
         * Maps the width x height quad built by updateBuffer onto the given rectangle by
         * translating to (x, y) and scaling by width / this.width and height / this.height; a
         * negative width mirrors it about x.
         */
        public final void drawQuad(@NonNull RenderContext renderer,
                                   float x, float y, float width, float height) {
            renderer.resetMatrix();
            Matrix.translateM(renderer.matrix, 0, x, y, 0);
            Matrix.scaleM(renderer.matrix, 0,
                    width / this.width, height / this.height, 1);
            renderer.drawArrays(0, STRIP_COUNT);
        }

        public final void updateBuffer() {
            // Skipped until a buffer exists and the size is non-zero; attachRenderer and setSize
            // both call it, so whichever runs last fills the quad.
            if (buffer == null || width == 0 || height == 0) {
                return;
            }
            // The quad is transparent along x = 0 and half-transparent black along x = width,
            // giving a horizontal gradient at z 1.
            int color = Color.argb(128, 0, 0, 0);
            buffer.moveTo(0);
            buffer.setPosition(0, 0, 1);
            buffer.setColor(Color.TRANSPARENT);
            buffer.moveTo(1);
            buffer.setPosition(0, height, 1);
            buffer.setColor(Color.TRANSPARENT);
            buffer.moveTo(2);
            buffer.setPosition(width, 0, 1);
            buffer.setColor(color);
            buffer.moveTo(3);
            buffer.setPosition(width, height, 1);
            buffer.setColor(color);
            buffer.upload();
        }

    }

    public static final class Vertex {
        public int color = 0xFFFFFFFF;
        public double colorFactor = 1.0;
        // position 0.0 == center
        // Z is depth
        public double posX;
        /**
         * posX spans plus or minus width / height as set by setPosX, posY spans plus or minus 1
         * with +1 at the top of the page.
         */
        public double posY;
        public double posZ;
        /// texture
        // [0.0 .. 1.0]
        public double texX;
        public double texY;
        /// shadow
        public double penumbraX;
        public double penumbraY;

        public Vertex() {}

        public Vertex(@NonNull Vertex vertex) {
            color = vertex.color;
            colorFactor = vertex.colorFactor;
            posX = vertex.posX;
            posY = vertex.posY;
            posZ = vertex.posZ;
            texX = vertex.texX;
            texY = vertex.texY;
            penumbraX = vertex.penumbraX;
            penumbraY = vertex.penumbraY;
        }

        /**
         * Rotates position and penumbra in the XY plane, leaving posZ and the texture coordinates
         * alone; with this sign convention radian π/2 turns (1, 0) into (0, -1).
         */
        public final void rotate(double radian) {
            double sin = Math.sin(radian);
            double cos = Math.cos(radian);
            double tmpX = posX;
            double tmpY = posY;
            double pmX = penumbraX;
            double pmY = penumbraY;
            posX =  tmpX * cos + tmpY * sin;
            posY = -tmpX * sin + tmpY * cos;
            penumbraX =  pmX * cos + pmY * sin;
            penumbraY = -pmX * sin + pmY * cos;
        }

        @Override
        @NonNull
        public final String toString() {
            return "Vertex(color=" + color +
                    ", colorFactor=" + colorFactor +
                    ", posX=" + posX +
                    ", posY=" + posY +
                    ", posZ=" + posZ +
                    ", texX=" + texX +
                    ", texY=" + texY +
                    ", penumbraX=" + penumbraX +
                    ", penumbraY=" + penumbraY +
                    ")";
        }

    }

    public final int maxSplits;
    /**
     * Two vertices per curl split plus six: maxSplits 4 gives 14, the size of both the index array
     * and the curl vertex array.
     */
    public final int vertexCapacity;

    // つまみのレンダリングされる領域。
    public final RectF bounds = new RectF();
    // Corner vertices of the page.
    public final Vertex[] vertices = new Vertex[4];

    public final PageShadow shadow = new PageShadow();
    public final ShadowMesh shadowMesh;
    public final ArrayList<Vertex> polygonA;
    /**
     * Input to clipPolygon, whose index pairs refer to positions in this list.
     */
    public final ArrayList<Vertex> polygonB;
    /**
     * Output of clipPolygon, cleared on each call and holding one interpolated vertex per
     * qualifying edge.
     */
    public final ArrayList<Vertex> polygonC;
    public final ArrayList<Double> polygonD;

    @Nullable
    public ViewerCore.IndexArray indexBuffer;
    @Nullable
    public VertexArray curlBuffer;
    @Nullable
    public RenderTarget renderTarget;
    public int width;
    public int height;
    /**
     * Next slot addVertex writes in curlBuffer; reset rewinds it to 0, and drawPage draws the
     * reverse side up to it.
     */
    public int vertexIndex;
    /**
     * Vertices drawn from slot 0 as the front side; reset sets it to 4.
     */
    public int drawCount;
    // 1: left half, 2: right half, 3: both halves
    public int curlMode = 3;
    // 裏面の表示色
    public int backColor = Color.TRANSPARENT;

    /**
     * @param maxCurlSplits - つまみのエッジ分割数。1以上である必要がある。
     */
    public PageCurl(@IntRange(from = 1) int maxCurlSplits) {
        // Checked at run time as well as by the annotation: 0 throws IllegalArgumentException with
        // the message "maxCurlSplits is 0".
        if (maxCurlSplits < 1) {
            throw new IllegalArgumentException("maxCurlSplits is " + maxCurlSplits);
        }
        maxSplits = maxCurlSplits;
        vertexCapacity = maxSplits * 2 + 6;
        polygonA = new ArrayList<>(7);
        polygonB = new ArrayList<>(vertices.length);
        polygonC = new ArrayList<>(2);
        polygonD = new ArrayList<>(maxSplits + 2);
        for (int p = 0; p < vertices.length; ++p) {
            vertices[p] = new Vertex();
        }
        shadowMesh = new ShadowMesh(maxSplits);
    }

    public final void addVertex(@NonNull Vertex vertex) {
        // Requires attachRenderer to have run; after release it throws again.
        if (curlBuffer == null) {
            throw new IllegalStateException();
        }
        double halfWidth = width / 2.0;
        double halfHeight = height / 2.0;
        float x = (float) (vertex.posX * halfWidth * height / width + halfWidth);
        float y = (float) (halfHeight - vertex.posY * halfHeight);
        float depth = 1.0f - (float) vertex.posZ;
        float z = depth >= 0.0f ? depth : 0.0f;
        // Texture coordinates become pixels: with width 800, texX 0.5 gives u 400.
        float u = (float) (width * vertex.texX);
        float v = (float) (height * vertex.texY);

        curlBuffer.moveTo(vertexIndex);
        curlBuffer.setPosition(x, y, z);
        // Texture coordinates follow the 12-byte position inside each 24-byte vertex.
        curlBuffer.checkValid();
        int current = curlBuffer.index;
        if (current < 0) {
            throw new IllegalStateException("moveTo hasn't been called.");
        }
        ((Buffer) curlBuffer.buffer).position(current * 24 + 12);
        curlBuffer.buffer.putFloat(u).putFloat(v);
        curlBuffer.dirty = true;

        int color = vertex.color;
        // colorFactor scales red, green and blue but not alpha, truncating without clamping;
        // opaque white with factor 0.5 becomes argb(255, 127, 127, 127).
        int alpha = Color.alpha(color);
        int red = (int) (Color.red(color) * vertex.colorFactor);
        int green = (int) (Color.green(color) * vertex.colorFactor);
        int blue = (int) (Color.blue(color) * vertex.colorFactor);
        curlBuffer.setColor(Color.argb(alpha, red, green, blue));
        ++vertexIndex;
    }

    public final void drawPage(@NonNull ScaleController scaleController,
                               @Nullable ScaleController nextScaleController) {
        // Without a target or both arrays, as before attachRenderer or after release, the method
        // returns before drawing.
        if (renderTarget == null) {
            return;
        }

        if (indexBuffer == null || curlBuffer == null) {
            return;
        }

        indexBuffer.bind();

        // Draw the back shadow mesh.
        VertexArray backBuffer = shadowMesh.backBuffer;
        if (backBuffer != null && shadowMesh.backCount > 0) {
            backBuffer.bind();
            // attachRenderer stores a RenderContext, so this cast holds for a target set there.
            RenderContext context = (RenderContext) renderTarget;
            context.resetMatrix();
            context.disableTexture();
            context.setColor(Color.TRANSPARENT);
            context.setBlend(true);
            context.drawArrays(0, shadowMesh.backCount);
        }

        // Draw the front side of the page.
        curlBuffer.bind();
        scaleController.reset();
        ((RenderContext) renderTarget).resetMatrix();
        ((RenderContext) renderTarget).setColor(Color.TRANSPARENT);
        ((RenderContext) renderTarget).setBlend(false);
        ((RenderContext) renderTarget).drawArrays(0, drawCount);
        // One set of gutter shadows per rectangle returned by getListeners, placed at its
        // horizontal center; curlMode decides which sides get one.
        for (Rect bounds : scaleController.getListeners()) {
            if (curlMode == 1 || curlMode == 3) {
                // Shadow on the left of the center line.
                float scale = scaleController.getReflowableScale();
                float currentScale = scaleController.getCurrentScale();
                VertexArray shadowBuffer = shadow.buffer;
                if (shadowBuffer != null) {
                    shadowBuffer.bind();
                    // The factors reduce to currentScale * scale for the dark band and five times
                    // that for the fade, clamped so their sum stays within half the shadow width:
                    // currentScale 2, scale 1.5 and shadow.width 20 give a band of 3 and a fade of
                    // 15 cut to 7.
                    float shadowWidth = currentScale * 2.0f * scale / 2.0f;
                    float fadeWidth = currentScale * 10.0f * scale / 2.0f;
                    float maxWidth = shadow.width / 2.0f;
                    if (shadowWidth > maxWidth) {
                        shadowWidth = maxWidth;
                    }
                    if (shadowWidth + fadeWidth > maxWidth) {
                        fadeWidth = maxWidth - shadowWidth;
                    }
                    float centerX = bounds.centerX();
                    float top = bounds.top;
                    float rectHeight = bounds.height();
                    RenderContext context = (RenderContext) renderTarget;
                    context.disableTexture();
                    context.setBlend(false);
                    context.setColor(Color.BLACK);
                    // The dark band ends at the center line, drawn with blending off, and the
                    // blended fade quad continues left of it, transparent at its outer edge and
                    // darkest next to the band.
                    float left = centerX - shadowWidth;
                    shadow.drawQuad(context, left, top, shadowWidth, rectHeight);
                    if (fadeWidth > 0.0f) {
                        context.setBlend(true);
                        context.setColor(Color.TRANSPARENT);
                        shadow.drawQuad(context, left - fadeWidth, top, fadeWidth, rectHeight);
                    }
                }
            }
            if (curlMode == 2 || curlMode == 3) {
                // Shadow on the right of the center line.
                float scale = scaleController.getReflowableScale();
                float currentScale = scaleController.getCurrentScale();
                VertexArray shadowBuffer = shadow.buffer;
                if (shadowBuffer != null) {
                    shadowBuffer.bind();
                    float shadowWidth = currentScale * 2.0f * scale / 2.0f;
                    float fadeWidth = currentScale * 10.0f * scale / 2.0f;
                    float maxWidth = shadow.width / 2.0f;
                    if (shadowWidth > maxWidth) {
                        shadowWidth = maxWidth;
                    }
                    if (shadowWidth + fadeWidth > maxWidth) {
                        fadeWidth = maxWidth - shadowWidth;
                    }
                    float centerX = bounds.centerX();
                    float top = bounds.top;
                    float rectHeight = bounds.height();
                    RenderContext context = (RenderContext) renderTarget;
                    context.disableTexture();
                    context.setBlend(false);
                    context.setColor(Color.BLACK);
                    // Mirror of the left side: the band starts at the center line and extends
                    // right.
                    shadow.drawQuad(context, centerX, top, shadowWidth, rectHeight);
                    if (fadeWidth > 0.0f) {
                        context.setBlend(true);
                        context.setColor(Color.TRANSPARENT);
                        // Starting at the fade's outer edge with a negative width mirrors the
                        // gradient, so it is darkest next to the band; with center 100, band 3 and
                        // fade 7 it spans x 110 back to 103.
                        shadow.drawQuad(context, centerX + shadowWidth + fadeWidth, top, -fadeWidth, rectHeight);
                    }
                }
            }
        }
        if (nextScaleController != null) {
            nextScaleController.reset();
        }

        // Draw the reverse side of the curled part, starting at the last edge of the front.
        int backOffset = Math.max(0, drawCount - 2);
        // Counts from the front's last two vertices up to vertexIndex: drawCount 8 and vertexIndex
        // 14 give offset 6 and count 8, while right after reset 4 and 4 give offset 2 and count 2.
        int backCount = vertexIndex - backOffset;
        curlBuffer.bind();
        ((RenderContext) renderTarget).resetMatrix();
        ((RenderContext) renderTarget).setColor(backColor);
        ((RenderContext) renderTarget).setBlend(true);
        ((RenderContext) renderTarget).drawArrays(backOffset, backCount);

        // Draw the front shadow mesh.
        VertexArray frontBuffer = shadowMesh.frontBuffer;
        if (frontBuffer != null && shadowMesh.frontCount > 0) {
            frontBuffer.bind();
            RenderContext context = (RenderContext) renderTarget;
            context.resetMatrix();
            context.disableTexture();
            context.setColor(Color.TRANSPARENT);
            context.setBlend(true);
            context.drawArrays(0, shadowMesh.frontCount);
        }
    }

    /**
     * Allocates the arrays from this renderer, sized from vertexCapacity, STRIP_COUNT and
     * shadowMesh.capacity, then calls reset to write the corner vertices.
     */
    public final void attachRenderer(@NonNull RenderContext renderer) {
        renderTarget = renderer;
        renderer.setProperty((byte) 8, 0);
        renderer.setProperty((byte) 10, Color.argb(255, 255, 255, 255));
        indexBuffer = renderer.createIndexArray(vertexCapacity);
        // Identity indices.
        for (int p = 0; ; ++p) {
            indexBuffer.checkValid();
            if (p >= indexBuffer.count) {
                break;
            }
            if (p < 0 || indexBuffer.count <= p) {
                throw new IllegalArgumentException();
            }
            if (p < 0 || 65535 < p) {
                throw new IllegalArgumentException("Index must be 16-bit unsigned integer.");
            }
            indexBuffer.checkValid();
            indexBuffer.buffer.putShort(p * 2, (short) p);
            indexBuffer.dirty = true;
        }
        indexBuffer.upload();
        curlBuffer = renderer.createVertexArray(vertexCapacity);
        shadow.buffer = renderer.createVertexArray(PageShadow.STRIP_COUNT);
        shadow.updateBuffer();
        shadowMesh.frontBuffer = renderer.createVertexArray(shadowMesh.capacity);
        shadowMesh.backBuffer = renderer.createVertexArray(shadowMesh.capacity);

        reset();
    }

    /**
     * Each array is destroyed once and its field cleared, so a second call finds nulls and does
     * nothing; the index array is closed rather than destroyed.
     */
    public final void release() {
        if (curlBuffer != null) {
            curlBuffer.destroy();
            curlBuffer = null;
        }
        if (indexBuffer != null) {
            indexBuffer.close();
            indexBuffer = null;
        }
        if (shadow.buffer != null) {
            shadow.buffer.destroy();
            shadow.buffer = null;
        }
        if (shadowMesh.frontBuffer != null) {
            shadowMesh.frontBuffer.destroy();
            shadowMesh.frontBuffer = null;
        }
        if (shadowMesh.backBuffer != null) {
            shadowMesh.backBuffer.destroy();
            shadowMesh.backBuffer = null;
        }
        renderTarget = null;
    }

    /**
     * Sizes reach all three parts before reset, so its aspect ratio and addVertex's pixel mapping
     * use the new values.
     */
    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        shadow.width = width;
        shadow.height = height;
        shadow.updateBuffer();
        shadowMesh.width = width;
        shadowMesh.height = height;
        reset();
    }

    public final void reset() {
        if (curlBuffer == null) {
            return;
        }
        // With a zero dimension the corner positions and penumbras keep their previous values but
        // are still rewritten below.
        if (width != 0 && height != 0) {
            // At 800x600 the ratio is 1.333, so the left half spans x -1.333 to 0, which addVertex
            // maps to pixels 0 to 400, with texture x 0 to 0.5.
            float aspectRatio = (float) width / (float) height;
            switch (ArrayUtils.decrement(curlMode)) {
                case 0:
                    // left of contents
                    setPosX(-aspectRatio, 0.0f);
                    setTexCoords(0, 0.5f);
                    break;
                case 1:
                    // right of contents
                    setPosX(0.0f, aspectRatio);
                    setTexCoords(0.5f, 1);
                    break;
                default:
                    // whole contents
                    setPosX(-aspectRatio, aspectRatio);
                    setTexCoords(0, 1);
                    break;
            }

            // Each corner's penumbra takes its x sign from its side and its y sign from its row,
            // pointing away from the page.
            vertices[0].penumbraX = -1.0;
            vertices[0].penumbraY = 1.0;
            vertices[1].penumbraX = -1.0;
            vertices[1].penumbraY = -1.0;
            vertices[2].penumbraX = 1.0;
            vertices[2].penumbraY = 1.0;
            vertices[3].penumbraX = 1.0;
            vertices[3].penumbraY = -1.0;
        }

        vertexIndex = 0;
        for (Vertex vertex : vertices) {
            Vertex copy = new Vertex(vertex);
            addVertex(copy);
        }
        curlBuffer.upload();
        // The four flat corners form the whole front; zeroed shadow counts make drawPage skip both
        // meshes.
        drawCount = vertices.length;
        shadowMesh.frontCount = 0;
        shadowMesh.backCount = 0;
    }

    /**
     * For each index pair into polygonB, only an edge whose first vertex lies strictly right of
     * the axis and whose second lies strictly left is cut; edges crossing the other way or
     * touching the axis add nothing, and indices past the first two are ignored.
     */
    public final void clipPolygon(@NonNull final int[][] INDEX_SEQUENCES, double clippingAxis) {
        polygonC.clear();
        for (int[] IS : INDEX_SEQUENCES) {
            Vertex v0 = polygonB.get(IS[0]);
            Vertex v1 = polygonB.get(IS[1]);
            if (v0.posX > clippingAxis && v1.posX < clippingAxis) {
                // The edge crosses the clipping axis: interpolate from v1 towards v0.
                double t = (clippingAxis - v1.posX) / (v0.posX - v1.posX);
                // Color, colorFactor and posZ come from v1 unchanged; only y, texture and penumbra
                // are interpolated.
                Vertex clipped = new Vertex(v1);
                clipped.posX = clippingAxis;
                clipped.posY += t * (v0.posY - v1.posY);
                clipped.texX += t * (v0.texX - v1.texX);
                clipped.texY += t * (v0.texY - v1.texY);
                clipped.penumbraX += t * (v0.penumbraX - v1.penumbraX);
                clipped.penumbraY += t * (v0.penumbraY - v1.penumbraY);
                polygonC.add(clipped);
            }
        }
    }

    public final void setPosX(double minX, double maxX) {
        // bounds gets top +1 and bottom -1, following posY upward, so its height() is -2.
        bounds.set((float) minX, +1.0f, (float) maxX, -1.0f);
        // Corner order is min-x top, min-x bottom, max-x top, max-x bottom, matching setTexCoords
        // and the penumbras set in reset.
        vertices[0].posX = minX;
        vertices[0].posY = +1.0;
        vertices[1].posX = minX;
        vertices[1].posY = -1.0;
        vertices[2].posX = maxX;
        vertices[2].posY = +1.0;
        vertices[3].posX = maxX;
        vertices[3].posY = -1.0;
    }

    /**
     * texY runs from 0 at the top corners to 1 at the bottom; addVertex multiplies both texture
     * coordinates by the page size in pixels.
     */
    public final void setTexCoords(double texMinX, double texMaxX) {
        vertices[0].texX = texMinX;
        vertices[0].texY = 0.0;
        vertices[1].texX = texMinX;
        vertices[1].texY = 1.0;
        vertices[2].texX = texMaxX;
        vertices[2].texY = 0.0;
        vertices[3].texX = texMaxX;
        vertices[3].texY = 1.0;
    }

}
