/*
 * Runs on the main thread after a successful decode. Unless the decode task was cancelled, it
 * records the decoded key and size on the owning manager and re-lays out the first sheet slot that
 * holds the page number parsed from the key. It then asks the book view to render and marks the
 * manager loaded.
 */
package app.texture;

import jp.welvimex.android.chogazo.core.SheetLayout;
import jp.welvimex.android.chogazo.core.SheetLayout.TileCallback;
import jp.welvimex.android.chogazo.core.PageLayout;

import pagerender.PageState;

public final class DecodeApplyRunnable implements Runnable {

    public final DecodeSuccessTask success;

    public DecodeApplyRunnable(DecodeSuccessTask success) {
        this.success = success;
    }

    @Override
    public final void run() {
        final DecodeSuccessTask s = success;
        final DecodeTask v = s.task;
        if (v.cancelled) {
            return;
        }

        v.owner.currentKey = v.tileKey;
        v.owner.currentSize = s.size;
        final TileCallback callback = (TileCallback) v.owner.listener;
        final SheetLayout book = callback.layout;
        // The page number is the text before the first underscore, so key "12_a" gives page 12; a
        // key with no underscore makes indexOf return -1, and substring then throws.
        final int page = Integer.parseInt(v.tileKey.substring(0, v.tileKey.indexOf("_")));

        // 画像サイズが分かったので、そのページを含むシートを再レイアウトする
        final boolean spread = callback.layout.isSpreadMode()
            || callback.layout.bookView.isSpreadEnabled();

        // Only the first slot that contains the page is re-laid out, because the break ends the
        // scan.
        for (PageLayout sheetSlot : book.sheetSlots) {
            boolean found = false;
            for (PageState entry : sheetSlot.pages) {
                if (entry.matchesRequest(page)) {
                    found = true;
                    break;
                }
            }
            if (found) {
                book.updateSheet(sheetSlot, spread);
                sheetSlot.resetPageBounds();
                break;
            }
        }

        callback.layout.bookView.requestRenderIfIdle();

        // This is set last, so loaded turns true only after the layout update and the render
        // request.
        v.owner.loaded = true;
    }
}
