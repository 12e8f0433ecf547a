/*
 * Packs 1 to 16 page bitmaps into one square ARGB_8888 texture and draws one of them through GL.
 * createAtlasBitmap picks the atlas side from the largest page edge and the page count. The
 * constructor copies each bitmap into a grid cell and records its source and destination
 * rectangles in cells. draw selects a cell by currentIndex divided by cellSize and centres that
 * page in the given scaled box.
 */
package pagerender;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import javax.microedition.khronos.opengles.GL10;

import app.texture.GlTextures;
import app.texture.Size;

public final class AtlasTexture extends TextureBase {
    /**
     * cells[i] belongs to bitmaps[i]; src covers the whole bitmap and dst is its place in the
     * atlas.
     */
    public final Cell[] cells; // ページごとの src/dst 情報
    public final int cellSize;
    /**
     * Divided by cellSize in draw, so indexes 0 to 2 select cell 0, 3 to 5 select cell 1, and so
     * on; it must stay below cells.length times 3.
     */
    public int currentIndex;

    public AtlasTexture(@NonNull Bitmap[] bitmaps) {
        super(createAtlasBitmap(bitmaps));

        cellSize = 3;
        cells = new Cell[bitmaps.length];

        // ページごとのセルサイズ計算
        int spriteSize = getWidth();
        // Grid pitch is the atlas side divided by the column count that createAtlasBitmap used;
        // e.g. 3 pages of at most 128 pixels give a 256 atlas and 128-pixel cells in a 2x2 grid.
        if (bitmaps.length >= 5) {
            spriteSize /= 4;
        } else if (bitmaps.length >= 2) {
            spriteSize /= 2;
        }

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();

        // 1ページずつアトラスに転送して src/dst を記録する
        int left = 0;
        int top = 0;

        for (int i = 0; i < bitmaps.length; ) {
            // Fills one row left to right until the pitch passes the atlas width, then the outer
            // loop moves down one pitch. Pages smaller than a cell sit unscaled at its top-left.
            while (i < bitmaps.length && left < getWidth()) {
                Bitmap bitmap = bitmaps[i];
                int sw = bitmap.getWidth();
                int sh = bitmap.getHeight();
                Rect src = new Rect(0, 0, sw, sh);
                Rect dst = new Rect(left, top, left + sw, top + sh);
                canvas.drawBitmap(bitmap, src, dst, paint);

                cells[i] = new Cell(src, dst);
                i++;
                left += spriteSize;
            }
            left = 0;
            top += spriteSize;
        }
    }

    private static Bitmap createAtlasBitmap(Bitmap[] bitmaps) {
        // Rejects an empty array and more than 16 pages, the most a 4x4 grid holds.
        if (bitmaps.length < 1 || bitmaps.length > 16) {
            throw new IllegalArgumentException("bitmaps.length=" + bitmaps.length);
        }
        // 最大ページサイズを取得
        int maxSpriteSize = 64;
        for (Bitmap bitmap : bitmaps) {
            if (bitmap == null) {
                throw new IllegalArgumentException("bitmap=null");
            }
            maxSpriteSize = Math.max(maxSpriteSize, Math.max(bitmap.getWidth(), bitmap.getHeight()));
        }
        // アトラスの1次元サイズを取得
        int atlasSize = 64;
        // Rounds the cell side up to 64, 128 or 256, and rejects any page edge over 256; e.g. a
        // 200x150 page gives 256.
        if (maxSpriteSize > atlasSize) {
            if (maxSpriteSize <= 128) {
                atlasSize = 128;
            } else if (maxSpriteSize <= 256) {
                atlasSize = 256;
            } else {
                throw new IllegalArgumentException();
            }
        }
        // Multiplies by the grid width: 2 to 4 pages use 2x2 cells and 5 to 16 use 4x4, so the
        // atlas is at most 1024 pixels square.
        if (bitmaps.length >= 2) {
            if (bitmaps.length < 5) {
                atlasSize *= 2;
            } else {
                atlasSize *= 4;
            }
        }
        return Bitmap.createBitmap(atlasSize, atlasSize, Bitmap.Config.ARGB_8888);
    }

    public boolean draw(@NonNull GL10 gl, @Nullable Size docSize,
                        float docX, float docY, float scaledWidth, float scaledHeight) {
        // Returns false without drawing when there is no document size, the box is empty, or no GL
        // texture id has been set.
        if (docSize == null || scaledWidth <= 0 || scaledHeight <= 0
                || textureIds[0] == 0) {
            return false;
        }
        Cell cell = cells[currentIndex / cellSize];
        // Centres the page at its natural size, scale 1, in the scaled box; e.g. a 100-wide page
        // in a 300-wide box at docX 0 lands at x 100.
        float x = docX + scaledWidth / 2 - cell.src.width() / 2.0F;
        float y = docY + scaledHeight / 2 - cell.src.height() / 2.0F;
        float scale = 1;
        return GlTextures.drawTextureRect(gl, textureIds[0], getWidth(), docSize, cell.src, cell.dst, x, y, scale);
    }

    public final class Cell {
        public final Rect src;
        public final Rect dst;

        public Cell(@NonNull Rect src, @NonNull Rect dst) {
            this.src = src;
            this.dst = dst;
        }
    }
}
