/*
 * Splits an image into tiles for one sample size: each tile covers maxSize*sampleSize source
 * pixels, neighbours overlap, and each tile decodes to about maxSize pixels a side. The
 * constructor counts columns and rows, then builds one request key per tile in row-major order.
 * Each key holds the tile's source rectangle, its scaled rectangle, and inner rectangles that drop
 * the overlapping border pixel. The visibility tests let the manager's draw pass find the columns
 * and rows on screen.
 */
package app.texture;

import android.graphics.Rect;

import androidx.annotation.NonNull;

public final class TileGrid {

    public final int maxSize;
    public final int rows, columns;
    public final Size imageSize;

    /**
     * タイルごとの OpenGL テクスチャ ID。未読み込みのタイルは 0
     */
    public final int[] textureIds;
    /**
     * One key per tile in row-major order, index = row * columns + column, matching textureIds.
     */
    public final RequestKey[] tiles;

    public TileGrid(@NonNull String key, @NonNull Size size, int maxSize, int sampleSize) {
        // (sampleSize - 1) & sampleSize is zero only for powers of two, since 4 is 100 and 3 is
        // 011; values below 1 are rejected as well.
        final boolean powerOfTwo = sampleSize >= 1 && (sampleSize - 1 & sampleSize) == 0;
        if (!powerOfTwo) {
            throw new IllegalArgumentException("sampleSize is not a power of 2");
        }

        this.maxSize = maxSize;
        this.imageSize = size;

        // 隣接するタイルと 2 * sampleSize ピクセル重ねながら分割数を数える
        int maxWidth = size.width;
        int columnCount = 0;
        // Worked example with width 5000, maxSize 1024 and sampleSize 2. The first step is 2048,
        // the second 2044 reaching 4092, and the third would pass 5000, so it adds 2048; this
        // gives 3 columns. A width of 0 gives 0 columns.
        for (int i = 0; i < maxWidth; columnCount++) {
            int one = maxSize * sampleSize;
            if (i > 0) {
                if (i + one - 2 * sampleSize < maxWidth) {
                    i += one - 2 * sampleSize;
                } else {
                    i += one;
                }
            } else {
                i += one;
            }
        }
        columns = columnCount;
        {
            int maxHeight = size.height;
            int items = 0;
            // Same count for the height; here the counter is advanced inside the body rather than
            // in the loop header.
            for (int j = 0; j < maxHeight; ) {
                int one = maxSize * sampleSize;
                if (j > 0) {
                    if (j + one - 2 * sampleSize < maxHeight) {
                        j += one - 2 * sampleSize;
                    } else {
                        j += one;
                    }
                } else {
                    j += one;
                }
                ++items;
            }
            rows = items;
        }

        // With a zero width or height the count is 0 and both arrays are empty.
        final int count = columns * rows;
        textureIds = new int[count];
        tiles = new RequestKey[count];

        for (int i = 0; i < count; i++) {
            final int col = i % columns;
            final int row = i / columns;

            // 絵の読み取り開始位置
            final int offsetPixelsX = (maxSize - 2) * col * sampleSize;
            // maxSize 1024, sampleSize 2: row 1 starts at 1022 * 1 * 2 = 2044.
            final int offsetPixelsY = (maxSize - 2) * row * sampleSize;

            // Each tile spans maxSize*sampleSize pixels but starts (maxSize-2)*sampleSize after
            // its neighbour, so neighbours overlap by 2*sampleSize, as the counting loops assume.
            final int bitWidth = maxSize * sampleSize;
            final int bitHeight = maxSize * sampleSize;

            // 最後の列・行は画像の端までとする
            int sourceRight = offsetPixelsX + bitWidth;
            int sourceBottom = offsetPixelsY + bitHeight;
            // Clamped to the image: in the 5000-pixel example, column 2 spans 4088 to 5000 rather
            // than 4088 to 6136.
            if (col == columns - 1) {
                sourceRight = size.width;
            }
            if (row == rows - 1) {
                sourceBottom = size.height;
            }

            Rect rect = new Rect(
                offsetPixelsX, // left
                offsetPixelsY, // top
                sourceRight,   // right
                sourceBottom   // bottom
            );

            int sourceWidth = rect.width();
            int sourceHeight = rect.height();
            // Source size divided by sampleSize, plus 1 when the source is narrower than
            // 3*sampleSize, so a 1-pixel sliver at sample 2 still scales to width 1 instead of 0.
            int scaledWidth = sourceWidth - 2 * sampleSize < sampleSize ? sourceWidth / sampleSize + 1 : sourceWidth / sampleSize;
            int scaledHeight = sourceHeight - 2 * sampleSize < sampleSize ? sourceHeight / sampleSize + 1 : sourceHeight / sampleSize;

            Rect scaledRect = new Rect(
                0,
                0,
                scaledWidth,
                scaledHeight
            );

            // The inner rectangles use the same tile index for both the source and the scaled
            // rectangle, so they trim matching sides.
            tiles[i] =
                new RequestKey(
                    key,
                    maxSize,
                    rect,                                  // 縮小元の領域
                    scaledRect,                            // 縮小後の領域
                    getInnerRect(rect, i, columns, rows),        // 縮小元の内側の領域
                    getInnerRect(scaledRect, i, columns, rows),  // 縮小後の内側の領域
                    false
                );
        }
    }

    // 画像の端に接しない辺を 1 ピクセルずつ内側に寄せる
    public static Rect getInnerRect(@NonNull Rect rect, int index, int columnCount, int rowCount) {
        final int left = rect.left;
        final int top = rect.top;
        final int right = rect.right;
        final int bottom = rect.bottom;

        // Column and row come from the row-major index: in a 3x3 grid, index 4 is column 1, row 1,
        // so all four sides move in by 1, while index 0 keeps its left and top.
        final int columnIndex = index % columnCount;
        final int rowIndex = index / columnCount;
        return new Rect(
            columnIndex != 0
                ? left + 1
                : left,
            rowIndex != 0
                ? top + 1
                : top,
            columnIndex != columnCount - 1
                ? right - 1
                : right,
            rowIndex != rowCount - 1
                ? bottom - 1
                : bottom
        );
    }

    /**
     * Horizontal overlap uses the row-0 tile at columnIndex; vertical overlap uses surfaceY as the
     * top and that tile's bottom times rows as the bottom. An index outside 0..columns-1 throws.
     */
    public final boolean isColumnVisible(int columnIndex, float surfaceX, float surfaceY, float scaleFactor, @NonNull Size clip) {
        if (columnIndex < 0 || columnIndex >= columns) {
            throw new IllegalArgumentException("columnCount=" + columns + ", columnIndex=" + columnIndex);
        }
        final Rect rect = tiles[columnIndex].sourceRect;
        final float left = surfaceX + rect.left * scaleFactor;
        final float right = surfaceX + rect.right * scaleFactor;
        final float bottom = surfaceY + rect.bottom * rows * scaleFactor;
        return 0f < right && left < clip.width && 0f < bottom && surfaceY < clip.height;
    }

    /**
     * Vertical overlap uses the row's first tile, index rowIndex*columns; horizontal overlap uses
     * surfaceX as the left and that tile's right times columns as the right.
     */
    public final boolean isRowVisible(int rowIndex, float surfaceX, float surfaceY, float scale, @NonNull Size clip) {
        if (rowIndex < 0 || rowIndex >= rows) {
            throw new IllegalArgumentException("rowCount=" + rows + ", rowIndex=" + rowIndex);
        }
        final int offset = rowIndex * columns;
        final Rect rect = tiles[offset].sourceRect;
        final float right = surfaceX + rect.right * columns * scale;
        final float top = surfaceY + rect.top * scale;
        final float bottom = surfaceY + rect.bottom * scale;
        return 0f < right && surfaceX < clip.width && 0f < bottom && top < clip.height;
    }
}
