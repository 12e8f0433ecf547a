/*
 * Manages the GL textures for one image shown at several zoom levels: a single downscaled
 * whole-image texture plus up to eight tile grids with sample sizes 1, 2, 4 and so on. drawTiles
 * posts a pass to the GL executor. That pass starts the whole-image load when needed, picks a grid
 * level from the scale, queues missing visible tiles from the centre outward, and cancels or
 * deletes the rest. Pending loads live in the tasks map keyed by request key. The completion tasks
 * remove entries and post listener calls to the main thread. reset must run on the main thread and
 * releaseTextures on the GL thread.
 */
package app.texture;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

import jp.welvimex.android.chogazo.core.SheetLayout.TileCallback;

// タイル分割した画像のテクスチャ読み込みと解放を管理する
public final class TileManager2 {
    /**
     * コールバックインターフェース
     */
    public interface TileListener {
        void onError(@NonNull String id, @NonNull Throwable e);
    }

    /**
     * Declared as TileListener, but the constructor takes a TileCallback and the runnables in this
     * package cast it back to TileCallback.
     */
    public final TileListener listener;
    /**
     * Draw passes and every decode or load completion run through this executor, so texture ids
     * and the tasks map change on the GL side.
     */
    public final GlExecutor glRunner;
    /**
     * Bound to the main looper; listener and layout calls are posted through it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * One slot for the whole-image texture; 0 means not loaded.
     */
    public final int[] textureIds;
    /**
     * A key present here is not requested again until an upload or an error removes it, or until
     * cancelTask drops it.
     */
    public final HashMap<RequestKey, BitmapTask> tasks;
    public final PointF scratchA, scratchB;

    /**
     * Indexed by level, where level i uses sample size 2^i; a slot is null until DecodeSuccessTask
     * fills it or after a full releaseTextures.
     */
    public final TileGrid[] grids;

    /** 読み込みタスクのキュー */
    public final TileManager renderQueue;

    // 画像全体を縮小した1枚のタイル
    public RequestKey currentTile;
    /**
     * Pixels added on every side of the surface before the visibility tests, so tiles just off
     * screen are loaded ahead.
     */
    public int padding;

    // 描画面のサイズ
    public Size surface;

    public boolean loaded;

    /**
     * drawTiles does nothing until DecodeApplyRunnable has set both currentKey and currentSize;
     * reset clears them.
     */
    public String currentKey;
    public Size currentSize;

    /**
     * reset marks this task cancelled and clears it, so its success steps return early.
     */
    public DecodeTask pendingTask;

    public float scaleX = 1f, scaleY = 1f;

    /** Alpha the tiles are drawn with (BookView.ViewRenderer). */
    public float opacity = 1f;

    /**
     * Pre-incremented for each new tile task, so sequence numbers start at Long.MIN_VALUE + 1 and
     * rise from there.
     */
    public long taskCounter = Long.MIN_VALUE;

    // 状態
    // # 1: 初期状態
    // # 3: デコード失敗
    // # 4: 全体画像の読み込み中
    // # 5: 全体画像の読み込み失敗
    // # 6: 読み込み完了
    public int state;

    /**
     * Only the executor and the queue are null-checked. The manager starts in state 1 with one
     * texture slot and eight empty grid slots.
     */
    public TileManager2(@NonNull GlExecutor glExecutor, @NonNull TileManager renderQueue, @NonNull TileCallback listener) {
        if (glExecutor == null || renderQueue == null) {
            throw new IllegalArgumentException();
        }

        glRunner = glExecutor;
        this.renderQueue = renderQueue;
        this.listener = listener;

        tasks = new HashMap<>();
        scratchA = new PointF();
        scratchB = new PointF();
        textureIds = new int[1];
        scaleX = 1f;
        scaleY = 1f;

        grids = new TileGrid[8];

        state = 1;
    }

    /**
     * Returns true only if a task was pending. The cancelled flag makes that task's later GL step
     * skip both the texture upload and the map removal.
     */
    public final boolean cancelTask(@Nullable RequestKey key) {
        if (key == null) {
            return false;
        }

        final BitmapTask task = tasks.get(key);
        if (task != null) {
            task.cancelled = true;
            tasks.remove(key);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Main-thread only; clearing the key and size stops drawTiles from posting passes until the
     * next decode is applied.
     */
    public final void reset() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("TiledLayer must be invoked from the main thread.");
        }

        loaded = false;

        currentKey = null;
        currentSize = null;
        if (pendingTask != null) {
            pendingTask.cancelled = true;
            pendingTask = null;
        }
    }

    // GL スレッドで呼び出す
    public static void releaseTextures(TileManager2 v, GL10 gl, boolean full) {
        // A full release also forgets the whole-image key, so no pass restarts it. A partial
        // release keeps the key, so the next pass sees slot 0 empty with no task and reloads it.
        v.cancelTask(v.currentTile);
        if (full) {
            v.currentTile = null;
        }

        final int[] ids = v.textureIds;
        final int count = ids.length;
        for (int i = 0; i < count; i++) {
            final int id = ids[i];
            if (id != 0) {
                // Count 1 at offset i deletes only this slot's texture name; zeroing the slot
                // marks it unloaded for later passes.
                gl.glDeleteTextures(1, ids, i);
                ids[i] = 0;
            }
        }

        // Each grid's pending tiles are cancelled before its textures are deleted; a full release
        // also empties the level slot.
        for (int level = 0; level < v.grids.length; level++) {
            final TileGrid grid = v.grids[level];
            if (grid != null) {
                int items = grid.textureIds.length;
                for (int i = 0; i < items; ++i) {
                    v.cancelTask(grid.tiles[i]);
                }
                final int[] textureIds = v.grids[level].textureIds;
                final int size = textureIds.length;
                for (int i = 0; i < size; i++) {
                    final int id = textureIds[i];
                    if (id != 0) {
                        gl.glDeleteTextures(1, textureIds, i);
                        textureIds[i] = 0;
                    }
                }
            }

            if (full) {
                v.grids[level] = null;
            }
        }
    }

    /**
     * Needs currentTile to be set. It registers a task with method id 1 that fills textureIds[0]
     * and sets state 4. The task goes to decodeQueue for cacheable keys and to drawQueue
     * otherwise; the whole-image key from DecodeSuccessTask is cacheable.
     */
    public static void startLoad(final TileManager2 v) {
        RequestKey tile = v.currentTile;
        final BitmapTask task =
            new TileTextureTask(
                v,
                1,
                ++v.taskCounter,
                tile,
                v.textureIds,
                0,
                tile
            );

        v.tasks.put(v.currentTile, task);
        v.state = 4;

        // enqueue
        (task.key.cacheable ? v.renderQueue.decodeQueue : v.renderQueue.drawQueue).add(task);
    }

    /**
     * GL スレッドで表示範囲のタイルを中心から順に読み込み、範囲外のタイルを解放する
     */
    public final void drawTiles(final float surfaceX, final float surfaceY, final float scale, final boolean holdTextures) {
        // The pass runs later on the GL thread and reads currentTile, surface and grids at that
        // time, but margin and the arguments are captured now.
        if (currentKey != null && currentSize != null) {
            final int margin = padding;
            final GlExecutor glRunner = this.glRunner;
            final GlCallback callback = new GlCallback() {
                @Override
                public final void draw(@NonNull final GL10 gl) {
                    final Size surface = TileManager2.this.surface;
                    if (surface == null) {
                        return;
                    }
                    // Restarts the whole-image load whenever its texture is missing and nothing is
                    // pending, for example after a partial releaseTextures.
                    final RequestKey tile = currentTile;
                    if (tile != null && textureIds[0] == 0 && !tasks.containsKey(tile)) {
                        // 未読み込みかつ読み込み中でない場合のみ読み込みを開始する
                        startLoad(TileManager2.this);
                    }

                    // 描画面の周囲に余白を持たせる
                    final Size temp = new Size(surface.width + margin * 2, margin * 2 + surface.height);
                    // Shifting by the margin lets the padded clip rectangle start at 0.
                    final float fx = surfaceX + margin;
                    final float fy = margin + surfaceY;

                    // 縮小率から使用するグリッドの段階を求める
                    int gridLevel;
                    {
                        // The level is log2 of 1/scale rounded down and capped at grids.length-1.
                        // Scale 0.3 gives 3.33, truncated to 3, one halving, so level 1 with
                        // sample size 2. Any scale of 0.5 or more gives level 0.
                        final int level = (int) (1f / scale);
                        final int levels = grids.length;
                        int count = 0;
                        for (int i = level; i > 1 && count < levels - 1; i >>= 1) {
                            count++;
                        }
                        gridLevel = count;
                    }

                    // Coarsest to finest. Only the chosen level, when its grid exists and overlaps
                    // the clip, loads tiles; every other grid falls through to cancellation and
                    // release.
                    for (int level = grids.length - 1; level >= 0; level--) {
                        final TileGrid grid = grids[level];
                        if (grid == null) {
                            continue;
                        }

                        if (level == gridLevel) {
                            // The whole image at this scale must overlap the padded clip before
                            // any column or row is tested.
                            final boolean visible = fx < temp.width
                                && 0f < grid.imageSize.width * scale + fx
                                && fy < temp.height
                                && 0f < grid.imageSize.height * scale + fy;

                            if (visible) {
                                // First and last visible columns and rows; beforeLeftIndex and
                                // beforeTopIndex are exclusive ends.
                                int leftIndex = -1;
                                for (int i = 0; i < grid.columns; i++) {
                                    if (grid.isColumnVisible(i, fx, fy, scale, temp)) {
                                        leftIndex = i;
                                        break;
                                    }
                                }
                                int lastColumn = -1;
                                for (int i = grid.columns - 1; i >= 0; i--) {
                                    if (grid.isColumnVisible(i, fx, fy, scale, temp)) {
                                        lastColumn = i;
                                        break;
                                    }
                                }
                                final int beforeLeftIndex = lastColumn + 1;

                                int topIndex = -1;
                                for (int i = 0; i < grid.rows; i++) {
                                    if (grid.isRowVisible(i, fx, fy, scale, temp)) {
                                        topIndex = i;
                                        break;
                                    }
                                }
                                int lastRow = -1;
                                for (int i = grid.rows - 1; i >= 0; i--) {
                                    if (grid.isRowVisible(i, fx, fy, scale, temp)) {
                                        lastRow = i;
                                        break;
                                    }
                                }
                                final int beforeTopIndex = lastRow + 1;

                                // Throws with the geometry when no column or row tests visible
                                // even though the whole-image check passed.
                                if (leftIndex == -1 || beforeLeftIndex - 1 == -1 || topIndex == -1 || beforeTopIndex - 1 == -1) {
                                    throw new IllegalArgumentException("TextureSize=(" + grid.imageSize + ")" +
                                        "posX=" + fx + ", posY=" + fy +
                                        ", scale=" + scale +
                                        ", surface=(" + temp + ")");
                                }

                                // The spiral starts at the middle of the visible range: columns 2
                                // to 5 (end 6) give (6-2)/2+2 = 4.
                                int currentColumn = (beforeLeftIndex - leftIndex) / 2 + leftIndex;
                                int currentRow = (beforeTopIndex - topIndex) / 2 + topIndex;

                                // 表示範囲の中心から渦巻き状にグリッド全体を走査する
                                final int size = grid.textureIds.length;
                                final int columns = grid.columns;
                                final int rows = grid.rows;
                                // processed counts only cells inside the grid, so the spiral keeps
                                // widening past the grid edges until all size cells have been
                                // visited once.
                                int processed = 0;
                                int offset = 1;
                                int drawLevel = 0;

                                while (processed < size) {
                                    boolean isDrawTile = leftIndex < beforeLeftIndex &&
                                        topIndex < beforeTopIndex &&
                                        (currentColumn >= leftIndex && currentColumn < beforeLeftIndex) &&
                                        (currentRow >= topIndex && currentRow < beforeTopIndex);

                                    if (isDrawTile) {

                                        final int index = currentRow * columns + currentColumn;
                                        final RequestKey key = grid.tiles[index];

                                        // Only tiles with no texture and no pending task are
                                        // queued, so repeated passes do not duplicate requests;
                                        // grid tiles use method id 2.
                                        if (grid.textureIds[index] == 0 && !tasks.containsKey(key)) {
                                            // 未取得かつキューに登録されていない場合のみキューに登録する
                                            RequestKey target = grid.tiles[index];

                                            BitmapTask task =
                                                new TileTextureTask(
                                                    TileManager2.this,
                                                    2,
                                                    ++taskCounter,
                                                    target,
                                                    grid.textureIds,
                                                    index,
                                                    target
                                                );

                                            tasks.put(key, task);

                                            // enqueue
                                            (task.key.cacheable ? renderQueue.decodeQueue : renderQueue.drawQueue).add(task);
                                        }
                                        processed++;

                                    } else if (columns > 0 && rows > 0 &&
                                        (currentColumn >= 0 && currentColumn < columns) &&
                                        (currentRow >= 0 && currentRow < rows)) {

                                        // In-grid cells outside the visible range have their
                                        // pending load cancelled and, unless holdTextures is set,
                                        // their texture deleted.
                                        final int index = currentRow * columns + currentColumn;

                                        // 読み込み中だった場合はキャンセル
                                        boolean cancel = cancelTask(grid.tiles[index]);
                                        if (!holdTextures) {
                                            final int[] textureIds = grid.textureIds;
                                            if (textureIds[index] != 0 || cancel) {
                                                int count = index + 1;
                                                for (int i = index; i < count; i++) {
                                                    if (textureIds[i] != 0) {
                                                        gl.glDeleteTextures(1, textureIds, i);
                                                        textureIds[i] = 0;
                                                    }
                                                }
                                            }
                                        }
                                        processed++;
                                    }

                                    // Step lengths grow 1, 1, 2, 2, 3, 3: when offset runs out it
                                    // is reset to drawLevel/2+1 and the direction turns.
                                    if (--offset <= 0) {
                                        offset = drawLevel / 2 + 1;
                                        drawLevel++;
                                    }

                                    // drawLevel is already 1 at the first move, so the path goes
                                    // column-1 once, row-1 once, column+1 twice, row+1 twice,
                                    // column-1 three times, and so on.
                                    switch (drawLevel % 4) {
                                        case 0:
                                            currentRow++;
                                            break;
                                        case 1:
                                            currentColumn--;
                                            break;
                                        case 2:
                                            currentRow--;
                                            break;
                                        case 3:
                                            currentColumn++;
                                            break;
                                        default:
                                            throw new RuntimeException();
                                    }
                                }
                                // Skips the release code below for the grid that was just drawn.
                                continue;
                            }
                        }

                        // 対象外のグリッドは読み込みをキャンセルし、必要ならテクスチャを解放する
                        final int items = grid.textureIds.length;
                        for (int i = 0; i < items; i++) {
                            cancelTask(grid.tiles[i]);
                        }
                        if (!holdTextures) {
                            final int[] textureIds = grid.textureIds;
                            final int count = textureIds.length;
                            for (int i = 0; i < count; i++) {
                                if (textureIds[i] != 0) {
                                    gl.glDeleteTextures(1, textureIds, i);
                                    textureIds[i] = 0;
                                }
                            }
                        }
                    }
                }
            };
            // Posted rather than run directly, because glDeleteTextures must run on the GL thread.
            glRunner.execute(callback);
        }
    }
}
