package jp.welvimex.android.mars.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Looper;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.Surface;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.color.ColorValue;
import epub.nav.BookFileProvider;
import app.texture.Size;
import selection.SelectionAction;
import selection.SelectionEvent;
import selection.SelectionRange;
import selection.SelectionRect;
import spread.PageProgression;
import spread.PageSpread;
import app.epub.toc.ArrayUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The constructor creates the native context and throws if that fails; destroy releases it. The
 * listener sets are concurrent and message batches are dispatched under this instance's lock,
 * while the command buffer and both pools are plain fields used without any lock.
 */
class ViewerCore {
    /**
     * Encoding for every string written by putString and read by readText.
     */
    public static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Notified by the search callbacks and by onUpdateStates. Because it is backed by a
     * ConcurrentHashMap, it can be changed while a callback iterates it without a
     * ConcurrentModificationException.
     */
    public final Set<ViewerEventListener> eventListeners;
    /**
     * Same set as redrawListeners; requestRender calls onComplete on each member.
     */
    public final Set<SimpleCallback> selectionListeners;
    /**
     * Receives onLinkChanged from onSelectionBoundsChanged; contentListeners names the same set.
     */
    public final Set<ViewerListener> viewerListeners;
    /**
     * onFinishBlockingTask calls start and onFinishNonBlockingTask calls stop on each member.
     */
    public final Set<Startable> startables;
    /**
     * onFinishResizeImmediately resumes each member and onLoadAdjacentSpread pauses each member.
     */
    public final Set<Pausable> pausables;
    public final Set<ErrorListener> attachCallbacks;
    /**
     * Indexed by the type byte of each message in onHandleMessages. The constructor fills all 21
     * slots, so a type byte outside 0 to 20, including any negative one, throws
     * ArrayIndexOutOfBoundsException.
     */
    public final StreamHandler[] streamHandlers;
    @SuppressLint("UseSparseArrays")
    public final HashMap<Integer, Integer> navigationPoints;
    /**
     * Keys start at 0. onGenerateBitmap takes each receiver out by its key, so each key is
     * answered at most once.
     */
    public final CallbackTable<BitmapReceiver> bitmapCallbacks;
    public final CallbackTable<Lifecycle> vertexArrays;
    /**
     * Built with the key-skipping constructor, so its keys start at 1 and showPage can send 0 to
     * mean no callback.
     */
    public final CallbackTable<BooleanCallback> callbackRegistry;
    /**
     * Both proxies are registered with the native context once, in the constructor. They consult
     * opfErrorHandler and navErrorHandler at call time, so those handlers can be set, changed or
     * left null afterwards.
     */
    public final OpfErrorProxy opfErrorProxy;
    public final NavErrorProxy navErrorProxy;
    /**
     * Registered with native code in the constructor; fetchStoredPageCountCaches serializes its
     * entries on request.
     */
    public final StoredPageCountsCacheProvider pageCountsCacheProvider;
    /**
     * Supplies the displayable-limit and fallback pages that openContainer passes to native code.
     */
    public final PageProviderAdapter pageProviderAdapter;
    /**
     * Spare readers for onHandleMessages, so each batch reuses a byte array instead of allocating
     * a new one.
     */
    public final LinkedList<ReadBuffer> readBufferPool;
    /**
     * Spare command buffers, each with the current command buffer's capacity. growBuffer empties
     * this pool so that a smaller buffer is never handed out.
     */
    public final LinkedList<ByteBuffer> bufferPool;
    /**
     * Filled by onUpdateStates. The three entries are created in the constructor and never
     * replaced.
     */
    public final PageSetting[] spreadMetrics;
    /**
     * Mirror the rects last queued with setSpreadRect. getSpreadRect hands out copies, so a caller
     * can't change one without sending a command.
     */
    public final Rect[] spreadRects;
    // The names MarsView and the page controllers read the same objects under.
    public final Set<ViewerEventListener> stateListeners;
    public final Set<ViewerListener> contentListeners;
    public final Set<Startable> mediaListeners;
    public final Set<Pausable> orientationListeners;
    public final Set<SimpleCallback> redrawListeners;
    public final StoredPageCountsCacheProvider pageCountCache;
    // Per-spread state: flags holds the spread's page bits (visible 8, reflowable 4, alignment
    // bits 4-6, spread bits 7-8).
    public final PageSetting[] pageStates;
    /**
     * The same array as spreadMetrics and pageStates, so a write through any of the three names is
     * seen through all of them.
     */
    public final PageSetting[] pageSettings;
    public final Rect[] pageRects;
    /**
     * This flag and the four below are decoded from the flags argument of onUpdateStates and stay
     * false until the first update.
     */
    public boolean ready;
    public boolean atStart;
    public boolean atEnd;
    public boolean canGoPrevious;
    public boolean canGoNext;
    /**
     * This count and the page and offset fields below are copied unchanged from onUpdateStates.
     * The page and offset fields read -1 until that first update.
     */
    public int pageCount;
    public int itemCount;
    public int paginatedItemCount;
    public int focusedPage;
    public int readingFirstPage;
    public int readingSecondPage;
    public int firstStartOffset;
    public int firstEndOffset;
    public int secondStartOffset;
    public int secondEndOffset;
    /**
     * Set from PageSpread ordinals in onUpdateStates; both modes start as PAGE_SPREAD_ANY.
     */
    public PageSpread spreadMode;
    public PageSpread nextSpreadMode;
    /**
     * -1 until a search callback reports a count; onSearchReachedToEnd leaves it unchanged.
     */
    public int numberOfMatches;
    /**
     * Holds the focusIndex argument of onSearchMatchFocusUpdated; -1 before the first such call.
     */
    public int focusedMatchPage;
    /**
     * Display density read in the constructor and passed to nativeCreateContext.
     */
    public float density;
    /**
     * 1 from the constructor, then replaced from a lookup table whenever onUpdateStates sees a new
     * layout byte.
     */
    public int loadState;
    // Same value as loadState, read by MarsView's state listener.
    public int state;
    // Scale of the current spread (1) from the last onUpdateStates.
    public float currentScale = 1.0F;
    /**
     * The last layout byte from onUpdateStates, sign-extended to int, so 0xFF is stored as -1.
     */
    public int layoutIndex;
    /**
     * Records queue here from position 0 and go to native code in one batch on flushCommands; null
     * after destroy.
     */
    public ByteBuffer commandBuffer;
    /**
     * Opaque native context, passed first to most native calls. It is null after destroy, which is
     * what ensureAlive tests.
     */
    public byte[] nativeHandle;
    // The native context touch events go to; null once destroyed, then touches are swallowed.
    public byte[] touchBuffer;
    /**
     * Scratch array for readText, enlarged on demand and nulled by destroy.
     */
    public byte[] textBytes;
    public OpfErrorHandler opfErrorHandler;
    public NavErrorHandler navErrorHandler;
    /**
     * Optional; when it is null, openContainer passes -1 for both the limit page and the fallback
     * page.
     */
    public DisplayablePageProvider displayablePageRestrictor;
    @Nullable
    public PageProgression readingDirection;
    /**
     * The only RenderContext whose methods pass checkOwner. detachDisplay clears it, and this
     * class never assigns it anything but null.
     */
    public RenderContext renderContext;
    /**
     * attachDisplay and detachDisplay use it only when renderContext is also set.
     */
    public RenderContextCallback eventCallback;
    public Tag pageCountsCacheListener;

    /**
     * Java-side state is built first. The handler table and the three native registrations come
     * only after nativeCreateContext, because each registration passes nativeHandle. When that
     * call returns null, the constructor throws and nothing is registered.
     */
    public ViewerCore(@NonNull Context context) {
        this.eventListeners = Collections.newSetFromMap(new ConcurrentHashMap<>());
        this.selectionListeners = Collections.newSetFromMap(new ConcurrentHashMap<>());
        this.viewerListeners = Collections.newSetFromMap(new ConcurrentHashMap<>());
        this.startables = Collections.newSetFromMap(new ConcurrentHashMap<>());
        this.pausables = Collections.newSetFromMap(new ConcurrentHashMap<>());
        this.attachCallbacks = Collections.newSetFromMap(new ConcurrentHashMap<>());
        this.streamHandlers = new StreamHandler[21];
        this.navigationPoints = new HashMap<>();
        this.bitmapCallbacks = new CallbackTable<>();
        this.vertexArrays = new CallbackTable<>();
        this.callbackRegistry = new CallbackTable<>(0);
        this.opfErrorProxy = new OpfErrorProxy();
        this.navErrorProxy = new NavErrorProxy();
        this.pageCountsCacheProvider = new StoredPageCountsCacheProvider();
        this.pageProviderAdapter = new PageProviderAdapter();
        this.stateListeners = this.eventListeners;
        this.contentListeners = this.viewerListeners;
        this.mediaListeners = this.startables;
        this.orientationListeners = this.pausables;
        this.redrawListeners = this.selectionListeners;
        this.pageCountCache = this.pageCountsCacheProvider;
        this.readBufferPool = new LinkedList<>();
        this.bufferPool = new LinkedList<>();
        this.spreadMetrics = new PageSetting[3];
        this.spreadRects = new Rect[3];
        this.pageStates = this.pageSettings = this.spreadMetrics;
        this.pageRects = this.spreadRects;
        this.paginatedItemCount = 0;
        this.focusedPage = -1;
        this.readingFirstPage = -1;
        this.readingSecondPage = -1;
        this.firstStartOffset = -1;
        this.firstEndOffset = -1;
        this.secondStartOffset = -1;
        this.secondEndOffset = -1;
        this.spreadMode = this.nextSpreadMode = PageSpread.PAGE_SPREAD_ANY;
        this.numberOfMatches = -1;
        this.focusedMatchPage = -1;
        // commandBuffer is still null and the pool is empty here, so obtainBuffer allocates the
        // 1024-byte starting buffer.
        this.commandBuffer = this.obtainBuffer();
        this.textBytes = new byte[64];
        this.renderContext = null;
        this.eventCallback = null;
        // Runs before the native context is created below.
        Mars.initialize(context);
        this.loadState = 1;
        this.state = this.loadState;
        // -1 makes the first onUpdateStates look up loadState, unless the reported layout byte is
        // also -1.
        this.layoutIndex = -1;
        int index = 0;

        // Fills the three spread slots, so callers indexing 0 to 2 never meet a null.
        for (int count = this.spreadMetrics.length; index < count; ++index) {
            this.spreadMetrics[index] = new PageSetting();
            this.spreadRects[index] = new Rect(0, 0, 0, 0);
        }

        this.density = context.getResources().getDisplayMetrics().density;
        this.nativeHandle = this.nativeCreateContext(this.density);
        // touchBuffer aliases the same array and is cleared together with nativeHandle in destroy.
        this.touchBuffer = this.nativeHandle;
        if (this.nativeHandle == null) {
            throw new RuntimeException("Failed to create native context.");
        } else {
            // Each slot's index is the message type byte it answers. Slots 0 and 15 are the only
            // handlers built without this core.
            this.streamHandlers[0] = new NullMessageHandler();
            this.streamHandlers[1] = new ResetStateHandler(this);
            this.streamHandlers[2] = new ErrorCodeHandler(this);
            this.streamHandlers[3] = new PageRefreshHandler(this);
            this.streamHandlers[4] = new CallbackNotifyHandler(this);
            this.streamHandlers[5] = new PageTurnUpdater(this);
            this.streamHandlers[6] = new ReadingDirectionHandler(this);
            this.streamHandlers[13] = new SpreadLinkHandler(this);
            this.streamHandlers[7] = new DelayedNotifyHandler(this);
            this.streamHandlers[8] = new ListenerNotifyHandler(this);
            this.streamHandlers[10] = new StringEventDispatcherTwo(this);
            this.streamHandlers[11] = new TextEventHandler(this);
            this.streamHandlers[9] = new StringEventDispatcherOne(this);
            this.streamHandlers[12] = new RefreshHandler(this);
            this.streamHandlers[14] = new IntMapUpdateHandler(this);
            this.streamHandlers[15] = new NoOpHandler();
            this.streamHandlers[16] = new LayerUpdateHandler(this);
            this.streamHandlers[17] = new TextListenerHandler(this);
            this.streamHandlers[18] = new ViewerMessageHandler(this);
            this.streamHandlers[19] = new PageCacheReader(this);
            this.streamHandlers[20] = new ReadingStateHandler(this);
            // The proxies, not the handlers themselves, are registered, so a null handler or one
            // set later is dealt with on the Java side.
            this.nativeSetOpfErrorHandler(this.nativeHandle, this.opfErrorProxy);
            this.nativeSetNavErrorHandler(this.nativeHandle, this.navErrorProxy);
            this.nativeSetPageCountsCacheProvider(this.nativeHandle, this.pageCountsCacheProvider);
        }
    }

    /**
     * Writes a six-byte record: the byte 1, the command byte and a big-endian int. On overflow,
     * growBuffer keeps only the bytes before position and the loop writes the whole record again,
     * so a half-written record never stays. For example, at position 1020 of a 1024-byte buffer
     * the two bytes fit but putInt overflows; the buffer then grows to 2048 bytes holding the
     * first 1020, and the retry ends at 1026. Unlike the instance put methods, this does not call
     * ensureAlive.
     */
    public static void putCommand(ViewerCore core, byte command, int value) {
        int position = core.commandBuffer.position();

        while (true) {
            try {
                core.commandBuffer.put((byte) 1);
                core.commandBuffer.put(command);
                core.commandBuffer.putInt(value);
                return;
            } catch (BufferOverflowException e) {
                core.growBuffer(position);
            }
        }
    }

    /**
     * Writes a big-endian int holding the UTF-8 byte count, not the char count, followed by the
     * bytes; "é", for example, is written as length 2 and two bytes. A null value is written as a
     * zero length with no bytes. The caller's retry loop deals with overflow.
     */
    public static void putString(@NonNull ByteBuffer buffer, @Nullable String value) {
        byte[] bytes;
        if (value == null) {
            buffer.putInt(0);
        } else {
            bytes = value.getBytes(UTF8);
            buffer.putInt(bytes.length);
            buffer.put(bytes);
        }

    }

    /**
     * Reads an unsigned 16-bit byte length, so at most 65535 bytes, then reads that many UTF-8
     * bytes into the shared scratch array. A length beyond the array's size makes a new array of
     * twice that length: 100 with the initial 64 bytes gives 200, so nearby sizes don't
     * reallocate. A short stream throws EOFException from readFully.
     */
    public static String readText(ViewerCore core, DataInputStream stream) throws IOException {
        int length = stream.readUnsignedShort();
        if (core.textBytes.length < length) {
            core.textBytes = new byte[length * 2];
        }

        stream.readFully(core.textBytes, 0, length);
        return new String(core.textBytes, 0, length, UTF8);
    }

    /**
     * Each static helper from here to bindVertexArray forwards its arguments unchanged to the
     * matching native method of the given core, with no check of its own.
     */
    public static byte[] createCompositor(ViewerCore core, byte[] context, boolean flag) {
        return core.nativeCreateCompositor(context, flag);
    }

    public static void destroyCompositor(ViewerCore core, byte[] compositor) {
        core.nativeDestroyCompositor(compositor);
    }

    public static void attachSpreadToCompositor(ViewerCore core, byte[] context, byte[] compositor, int spreadIndex) {
        core.nativeAttachSpreadToCompositor(context, compositor, spreadIndex);
    }

    public static void bindCompositorAsTexture(ViewerCore core, byte[] context, byte[] compositor) {
        core.nativeBindCompositorAsTexture(context, compositor);
    }

    public static byte[] createIndexArray(ViewerCore core, byte[] context, int count) {
        return core.nativeCreateIndexArray(context, count);
    }

    public static void destroyIndexArray(ViewerCore core, byte[] indexArray) {
        core.nativeDestroyIndexArray(indexArray);
    }

    public static void updateIndexArray(ViewerCore core, byte[] context, byte[] indexArray, ByteBuffer data) {
        core.nativeUpdateIndexArray(context, indexArray, data);
    }

    public static void bindIndexArray(ViewerCore core, byte[] context, byte[] indexArray) {
        core.nativeBindIndexArray(context, indexArray);
    }

    public static byte[] createVertexArray(ViewerCore core, byte[] context, int count) {
        return core.nativeCreateVertexArray(context, count);
    }

    public static void destroyVertexArray(ViewerCore core, byte[] vertexArray) {
        core.nativeDestroyVertexArray(vertexArray);
    }

    public static void updateVertexArray(ViewerCore core, byte[] context, byte[] vertexArray, ByteBuffer data) {
        core.nativeUpdateVertexArray(context, vertexArray, data);
    }

    public static void bindVertexArray(ViewerCore core, byte[] context, byte[] vertexArray) {
        core.nativeBindVertexArray(context, vertexArray);
    }

    /**
     * nativeAttachDisplay runs before the callback. The callback is invoked only when both
     * eventCallback and renderContext are non-null.
     */
    public final void attachDisplay(@NonNull Surface surface) {
        this.ensureAlive();
        this.nativeAttachDisplay(this.nativeHandle, surface);
        if (this.eventCallback != null && this.renderContext != null) {
            this.eventCallback.onRenderContextReady(this.renderContext);
        }

    }

    /**
     * Does nothing after destroy. The four display resources are released before the native
     * display is detached. Clearing renderContext makes checkOwner reject the previous target.
     */
    public final void detachDisplay() {
        if (this.nativeHandle != null) {
            // The cast requires eventCallback to be a MarsView.ViewerCoreListener; any other
            // implementation throws ClassCastException before the display is detached.
            if (this.eventCallback != null && this.renderContext != null) {
                ((MarsView.ViewerCoreListener) this.eventCallback).release();
            }
            this.nativeDetachDisplay(this.nativeHandle);
            this.renderContext = null;
        }
    }

    /**
     * A second call throws from ensureAlive. Afterwards every method that calls ensureAlive
     * throws. flushCommands and putFlushCommand do nothing, because nativeHandle and
     * commandBuffer are null.
     */
    public final void destroy() {
        this.ensureAlive();
        this.nativeDestroyContext(this.nativeHandle);
        this.nativeHandle = null;
        this.touchBuffer = null;
        this.textBytes = null;
        // Any command still queued is dropped unsent, so a flush must come before destroy for it
        // to reach native code.
        this.commandBuffer = null;
        this.bufferPool.clear();
        this.viewerListeners.clear();
        this.selectionListeners.clear();
        this.eventListeners.clear();
        this.startables.clear();
        this.pausables.clear();
    }

    /**
     * Moves the rect without resizing it and queues it through setSpreadRect, so the cache and the
     * native side agree. For example, (10, 20, 110, 220) with dx 5 and dy -20 becomes (15, 0, 115,
     * 200).
     */
    public final void offsetSpreadRect(int spreadIndex, int dx, int dy) {
        this.ensureAlive();
        if (spreadIndex < 0 || 3 <= spreadIndex) {
            throw new IllegalArgumentException();
        }

        Rect rect = this.spreadRects[spreadIndex];
        this.setSpreadRect(spreadIndex, rect.left + dx, rect.top + dy, rect.right + dx, rect.bottom + dy);
    }

    /**
     * Takes no context and does not call ensureAlive, so it doesn't throw after destroy.
     */
    public final void setChromiumParams(@NonNull MarsInitParams params) {
        this.nativeSetChromiumParams(params);
    }

    /**
     * Returns the fitting scale from the last onUpdateStates, not the current scale. Before the
     * first update, it is whatever a new PageSetting holds.
     */
    public final float getSpreadScale(int spreadIndex) {
        this.ensureAlive();
        if (spreadIndex < 0 || 3 <= spreadIndex) {
            throw new IllegalArgumentException();
        }

        return this.spreadMetrics[spreadIndex].fittingScaleFactor;
    }

    /**
     * Returns a copy, so changing it does not change the cached rect; use setSpreadRect to move a
     * spread.
     */
    @NonNull
    public final Rect getSpreadRect(int spreadIndex) {
        this.ensureAlive();
        if (spreadIndex < 0 || 3 <= spreadIndex) {
            throw new IllegalArgumentException();
        }

        return new Rect(this.spreadRects[spreadIndex]);
    }

    /**
     * The width of the cached rect, right minus left, with no native call.
     */
    public final int getSpreadWidth(int spreadIndex) {
        this.ensureAlive();
        if (spreadIndex < 0 || 3 <= spreadIndex) {
            throw new IllegalArgumentException();
        }

        return this.spreadRects[spreadIndex].width();
    }

    public final boolean isRightToLeft() {
        this.ensureAlive();
        return this.readingDirection == PageProgression.RIGHT_TO_LEFT;
    }

    /**
     * Native code answers first. A zero answer for spread 0 or 2 falls back to scaling width and
     * height here, truncated toward zero: 1000 by 1500 at 0.5 gives 500 by 750. For spread 1, a
     * zero answer is kept and gives a 0 by 0 size. Otherwise the packed value 0x000005DC000003E8
     * yields width 1000 and height 1500.
     */
    @NonNull
    public final Size getScaledSize(int spreadIndex, float scale, int width, int height) {
        this.ensureAlive();
        if (spreadIndex < 0 || 3 <= spreadIndex) {
            throw new IllegalArgumentException();
        }

        // The native side packs the width into the low and the height into the high 32 bits.
        long packedSize = this.nativeGetSizeByScaling(this.nativeHandle, spreadIndex, scale);
        return packedSize == 0L && spreadIndex != 1 ? new Size((int)((float)width * scale), (int)((float)height * scale)) : new Size((int)packedSize, (int)(packedSize >> 32));
    }

    /**
     * Slot 2 is overwritten first, while slot 1 still holds its old rect; then slot 1 takes slot
     * 0's rect and slot 0 is zeroed. The other order would copy one rect into two slots. The three
     * rect records are queued before opcode 21.
     */
    public final void shiftSpreadsBackward() {
        this.ensureAlive();
        this.setSpreadRect(2, this.spreadRects[1]);
        this.setSpreadRect(1, this.spreadRects[0]);
        this.setSpreadRect(0, 0, 0, 0, 0);
        // A one-byte record. On overflow, growBuffer keeps everything before it and the put is
        // retried.
        int position = this.commandBuffer.position();

        while(true) {
            try {
                this.commandBuffer.put((byte)21);
                return;
            } catch (BufferOverflowException e) {
                this.growBuffer(position);
            }
        }
    }

    /**
     * Mirror of shiftSpreadsBackward: slot 0 takes slot 1's rect before slot 1 takes slot 2's,
     * slot 2 is zeroed, and opcode 22 follows the three rect records.
     */
    public final void shiftSpreadsForward() {
        this.ensureAlive();
        this.setSpreadRect(0, this.spreadRects[1]);
        this.setSpreadRect(1, this.spreadRects[2]);
        this.setSpreadRect(2, 0, 0, 0, 0);
        int position = this.commandBuffer.position();

        while(true) {
            try {
                this.commandBuffer.put((byte)22);
                return;
            } catch (BufferOverflowException e) {
                this.growBuffer(position);
            }
        }
    }

    /**
     * Calls native code directly, so it takes effect at once, ahead of any commands still waiting
     * in the buffer.
     */
    public final void detachSpread(int spreadIndex) {
        ensureMainThread();
        if (spreadIndex < 0 || 3 <= spreadIndex) {
            throw new IllegalArgumentException();
        }
        nativeDetachSpreadFromCompositor(nativeHandle, spreadIndex);
    }

    /**
     * A direct native call that does not flush the command buffer first, and the reserved argument
     * is always 0. Both page limits come from pageProviderAdapter, so a restrictor that returns a
     * negative fallback page throws before native code is reached.
     */
    public final void openContainer(@NonNull BookFileProvider provider, int mode, int pageIndex, int pageOffset) {
        this.ensureAlive();
        this.nativeOpenContainerViaApi(this.nativeHandle, provider, mode, 0, pageIndex, pageOffset, this.pageProviderAdapter.getDisplayableLimitPage(), this.pageProviderAdapter.getFallbackPage());
    }

    /**
     * Without a callback the key is 0; with one, it is a fresh key from 1 upward, since
     * callbackRegistry never hands out 0. Like openContainer, this goes to native code at once.
     */
    public final void showPage(int page, @Nullable BooleanCallback pageCallback) {
        this.ensureAlive();
        int callbackKey = pageCallback != null ? this.callbackRegistry.add(pageCallback) : 0;
        this.nativeShowPage(this.nativeHandle, callbackKey, page);
    }

    /**
     * The buffer is swapped for a fresh one before the native call, so anything written during
     * that call lands in the new buffer rather than the one being read. obtainBuffer still sees
     * the old buffer as current and so returns one of the same capacity. Only bytes 0 to position
     * are sent; an empty buffer is sent with length 0.
     */
    public final void flushCommands() {
        if (this.nativeHandle != null) {
            ByteBuffer buffer = this.commandBuffer;
            this.commandBuffer = this.obtainBuffer();
            this.nativeLoadBytecode(this.nativeHandle, buffer.array(), buffer.arrayOffset(), buffer.position());
            // clear only resets position and limit; later writes overwrite the old bytes.
            buffer.clear();
            // The old buffer is pooled only if no growBuffer ran during the native call, since
            // growth would have left it smaller than the current buffer.
            if (buffer.capacity() == this.commandBuffer.capacity()) {
                this.bufferPool.push(buffer);
            }

        }
    }

    /**
     * A direct native call, not a queued command.
     */
    public final void resizeDisplay(int width, int height) {
        this.ensureAlive();
        this.nativeResizeDisplay(this.nativeHandle, width, height);
    }

    /**
     * The four fields are read before the target slot changes, which is what lets the shift
     * methods pass another slot's cached rect.
     */
    public final void setSpreadRect(int spreadIndex, @NonNull Rect rect) {
        this.setSpreadRect(spreadIndex, rect.left, rect.top, rect.right, rect.bottom);
    }

    /**
     * The cache is set before the record is queued and is not set again on retry. The record is 18
     * bytes: opcode 18, the slot as one byte, then left, top, right and bottom as big-endian ints.
     */
    public final void setSpreadRect(int spreadIndex, int left, int top, int right, int bottom) {
        this.ensureAlive();
        if (spreadIndex < 0 || 3 <= spreadIndex) {
            throw new IllegalArgumentException();
        }

        this.spreadRects[spreadIndex].set(left, top, right, bottom);
        int position = this.commandBuffer.position();

        while(true) {
            try {
                this.commandBuffer.put((byte)18);
                this.commandBuffer.put((byte)spreadIndex);
                this.commandBuffer.putInt(left);
                this.commandBuffer.putInt(top);
                this.commandBuffer.putInt(right);
                this.commandBuffer.putInt(bottom);
                return;
            } catch (BufferOverflowException e) {
                this.growBuffer(position);
            }
        }
    }

    /**
     * Passes the client straight to native code, without queuing and without an ensureAlive check.
     */
    public final void setViewerClient(@NonNull MarsView.ViewerClientImpl client) {
        this.nativeSetViewerClient(this.nativeHandle, client);
    }

    /**
     * Option 0 is rejected with NullPointerException, matching the NonNull annotation on an int.
     * Other values are sent as the option minus one, cut to a byte: 1 becomes 0, 256 becomes 255,
     * and 257 wraps to 0. The record is opcode 23, that byte, then the string as putString writes
     * it.
     */
    public final void putOption(@NonNull int option, @NonNull String value) {
        this.ensureAlive();
        if (option == 0) {
            throw new NullPointerException();
        }
        byte optionOrdinal = (byte) (option - 1 & 0xff);

        int position = this.commandBuffer.position();

        while(true) {
            try {
                this.commandBuffer.put((byte)23);
                this.commandBuffer.put(optionOrdinal);
                putString(this.commandBuffer, value);
                return;
            } catch (BufferOverflowException e) {
                this.growBuffer(position);
            }
        }
    }

    /**
     * Record layout: opcode 25, a zero byte, the target as an int, the string, then the flag as 0
     * or 1. With the value "ab" it takes 1 + 1 + 4 + 4 + 2 + 1 = 13 bytes.
     */
    public final void putNavigate(int target, @NonNull String value, boolean flag) {
        this.ensureAlive();
        int position = this.commandBuffer.position();

        while(true) {
            try {
                this.commandBuffer.put((byte)25);
                this.commandBuffer.put((byte)0);
                this.commandBuffer.putInt(target);
                putString(this.commandBuffer, value);
                this.commandBuffer.put((byte)(flag ? 1 : 0));
                return;
            } catch (BufferOverflowException e) {
                this.growBuffer(position);
            }
        }
    }

    /**
     * Writes the same six bytes as putCommand with command 7, after an ensureAlive check that
     * putCommand skips.
     */
    public final void putIntCommand(int value) {
        this.ensureAlive();
        int position = this.commandBuffer.position();

        while(true) {
            try {
                this.commandBuffer.put((byte)1);
                this.commandBuffer.put((byte)7);
                this.commandBuffer.putInt(value);
                return;
            } catch (BufferOverflowException e) {
                this.growBuffer(position);
            }
        }
    }

    /**
     * The record is the command byte followed by the reordered color, big-endian, so the bytes go
     * out as R, G, B, A. For example, 0x80FF0000 becomes 0xFF000080. The unsigned shift for alpha
     * keeps a set top bit from spreading through the result.
     */
    public final void putColorCommand(byte command, @ColorInt int color) {
        this.ensureAlive();
        // Reorders the ARGB color into RGBA.
        int rgba = (color & 0xff) << 8 | ((color >> 16 & 0xff) << 24 | (color >> 8 & 0xff) << 16) | color >>> 24;
        int position = this.commandBuffer.position();

        while(true) {
            try {
                this.commandBuffer.put(command);
                this.commandBuffer.putInt(rgba);
                return;
            } catch (BufferOverflowException e) {
                this.growBuffer(position);
            }
        }
    }

    /**
     * Six bytes: the command, 1 or 0 for hasColor, then color.toRgba(). The int is written whether
     * or not hasColor is set.
     */
    public final void putColorValue(byte command, @NonNull ColorValue color) {
        this.ensureAlive();
        int hasColor = color.hasColor ? 1 : 0;
        int position = this.commandBuffer.position();

        while(true) {
            try {
                this.commandBuffer.put(command);
                this.commandBuffer.put((byte)hasColor);
                this.commandBuffer.putInt(color.toRgba());
                return;
            } catch (BufferOverflowException e) {
                this.growBuffer(position);
            }
        }
    }

    /**
     * Every marker is checked before any byte is written, so a marker without a color throws with
     * the buffer untouched. An empty list sends opcode 55 with a count of 0. The constant 1
     * written for each marker is the hasColor byte, known to be true after the check. Each retry
     * writes the whole list again from the recorded position.
     */
    public final void putPageMarkers(@NonNull ArrayList<FontInfo> markers) {
        this.ensureAlive();
        for (FontInfo marker : markers) {
            if (!marker.data.hasColor) {
                throw new IllegalArgumentException("The color of the marker is not specified.");
            }
        }

        int position = this.commandBuffer.position();

        while(true) {
            try {
                this.commandBuffer.put((byte)55);
                this.commandBuffer.putInt(markers.size());

                for (FontInfo marker : markers) {
                    putString(this.commandBuffer, marker.name);
                    putString(this.commandBuffer, marker.path);
                    this.commandBuffer.put((byte)1);
                    this.commandBuffer.putInt(marker.data.toRgba());
                }

                return;
            } catch (BufferOverflowException e) {
                this.growBuffer(position);
            }
        }
    }

    /**
     * A one-byte record, opcode 3, retried like the others on overflow.
     */
    public final void putFlushCommand() {
        Buffer buffer = this.commandBuffer;
        if (buffer != null) {
            int position = buffer.position();

            while(true) {
                try {
                    this.commandBuffer.put((byte)3);
                    return;
                } catch (BufferOverflowException e) {
                    this.growBuffer(position);
                }
            }
        }
    }

    /**
     * Writes no opcode and has no retry loop, so the caller writes any leading bytes and a full
     * buffer throws BufferOverflowException to the caller. It writes the action index and the
     * pointer count, then 16 bytes per pointer: id, x, y and size. Two pointers take 8 + 32 = 40
     * bytes.
     */
    public final void putTouchEvent(@NonNull MotionEvent event) {
        int pointerCount = event.getPointerCount();
        this.commandBuffer.putInt(event.getActionIndex());
        this.commandBuffer.putInt(pointerCount);

        for(int pointer = 0; pointer < pointerCount; ++pointer) {
            this.commandBuffer.putInt(event.getPointerId(pointer));
            this.commandBuffer.putFloat(event.getX(pointer));
            this.commandBuffer.putFloat(event.getY(pointer));
            this.commandBuffer.putFloat(event.getSize(pointer));
        }

    }

    /**
     * Copies the batch into a pooled reader whose stream wraps that reader's array, then reads one
     * type byte at a time and hands the rest of the message to the matching handler. A batch
     * larger than the reader's array makes a new array twice the batch's size, for example 600
     * bytes for 300, with a new stream over it. The stream ends at the array's end, not the
     * batch's, so reading stops only when a handler returns false. If a handler throws, this
     * reader is not pooled again.
     */
    @ContentBodyCallback
    private void onHandleMessages(@NonNull byte[] messages) {
        ReadBuffer readBuffer;
        if (this.readBufferPool.isEmpty()) {
            readBuffer = new ReadBuffer();
        } else {
            readBuffer = this.readBufferPool.pop();
        }

        if (readBuffer.bytes.length < messages.length) {
            readBuffer.bytes = new byte[messages.length * 2];
            readBuffer.byteStream = new ByteArrayInputStream(readBuffer.bytes);
            readBuffer.dataStream = new DataInputStream(readBuffer.byteStream);
        }

        System.arraycopy(messages, 0, readBuffer.bytes, 0, messages.length);
        DataInputStream stream = readBuffer.dataStream;

        try {
            synchronized(this) {
                // Each handler reports whether another message follows.
                while (this.streamHandlers[stream.readByte()].handle(stream)) {
                }
            }
        } catch (IOException e) {
            // Any IOException, such as an EOFException from a truncated batch, surfaces as an
            // unchecked RuntimeException.
            throw new RuntimeException();
        }

        // Rewinds the stream to offset 0, its default mark, so the next batch reads from the
        // start.
        readBuffer.byteStream.reset();
        this.readBufferPool.push(readBuffer);
    }

    /**
     * State 0 means no selection, and the rect and handle arguments are ignored. Otherwise both
     * handle types are mapped through a lookup table and wrapped with their rects. reason indexes
     * SelectionAction.values(), so an out-of-range value throws when the first listener is called,
     * and not at all when no listener is registered.
     */
    @ContentBodyCallback
    private void onSelectionBoundsChanged(@NonNull String text, int state, int startHandleExtra, int startLeft,
            int startTop, int startRight, int startBottom, int endHandleExtra, int endLeft, int endTop, int endRight,
            int endBottom, int startHandleType, int endHandleType, boolean selectionFlag, int reason) {
        SelectionEvent selectionState;
        if (state == 0) {
            selectionState = SelectionEvent.NONE;
        } else {
            Rect startRect = new Rect(startLeft, startTop, startRight, startBottom);
            Rect endRect = new Rect(endLeft, endTop, endRight, endBottom);
            int startType = ArrayUtils.copyPrefix(3)[startHandleType];
            int endType = ArrayUtils.copyPrefix(3)[endHandleType];
            SelectionRect startHandle = new SelectionRect(startRect, startType);
            SelectionRect endHandle = new SelectionRect(endRect, endType);
            SelectionRange bounds = new SelectionRange(startHandle, endHandle, selectionFlag);
            selectionState = new SelectionEvent(2, bounds);
        }

        for (ViewerListener listener : this.viewerListeners) {
            listener.onLinkChanged(text, selectionState, SelectionAction.values()[reason]);
        }

    }

    @ContentBodyCallback
    private void onFinishBlockingTask() {
        // Listeners run in the set's iteration order, which a ConcurrentHashMap-backed set leaves
        // unspecified.
        for (Startable startable : this.startables) {
            startable.start();
        }

    }

    @ContentBodyCallback
    private void onFinishNonBlockingTask() {
        // Counterpart of onFinishBlockingTask: the same set, told to stop.
        for (Startable startable : this.startables) {
            startable.stop();
        }

    }

    @ContentBodyCallback
    private void onFinishResizeImmediately() {
        // The pausable set is resumed here and paused by onLoadAdjacentSpread.
        for (Pausable pausable : this.pausables) {
            pausable.resume();
        }

    }

    @ContentBodyCallback
    private void onLoadAdjacentSpread() {
        for (Pausable pausable : this.pausables) {
            pausable.pause();
        }

    }

    @ContentBodyCallback
    private void onSearchFinished(int matchCount) {
        // The count is stored before listeners run, so onLoad can read numberOfMatches and see it.
        this.numberOfMatches = matchCount;

        for (ViewerEventListener listener : this.eventListeners) {
            listener.onLoad();
        }

    }

    @ContentBodyCallback
    private void onSearchReachedToEnd() {
        // Only notifies; numberOfMatches is left unchanged.
        for (ViewerEventListener listener : this.eventListeners) {
            listener.onStart();
        }

    }

    @ContentBodyCallback
    private void onSearchMatchCountUpdated(int matchCount) {
        // Stored first for the same reason as in onSearchFinished, so onStop sees the new count.
        this.numberOfMatches = matchCount;

        for (ViewerEventListener listener : this.eventListeners) {
            listener.onStop();
        }

    }

    @ContentBodyCallback
    private void onSearchMatchFocusUpdated(int matchCount, int focusIndex) {
        // matchCount is ignored here; only the focus index is kept.
        this.focusedMatchPage = focusIndex;

        for (ViewerEventListener listener : this.eventListeners) {
            listener.onPause();
        }

    }

    @ContentBodyCallback
    private void onGenerateBitmap(int callbackKey, @NonNull Object bitmap) {
        // take removes the receiver, so a key is answered once. An unknown or already-used key
        // throws IllegalArgumentException, and the object must be a Bitmap or the cast throws.
        BitmapReceiver receiver = this.bitmapCallbacks.take(callbackKey);
        receiver.onBitmapCreated((Bitmap)bitmap);
    }

    /**
     * loadState is looked up only when the layout byte changes. flags is a bit set: 0x4041 sets
     * ready, atStart and canGoPrevious. The spread mode indexes are PageSpread ordinals.
     */
    @ContentBodyCallback
    private void onUpdateStates(byte layoutIndex, int flags, int pageCount, int itemCount, int paginatedItemCount,
            int focusedPage, int readingFirstPage, int readingSecondPage, int spreadModeIndex, int nextSpreadModeIndex,
            int firstStartOffset, int firstEndOffset, int secondStartOffset, int secondEndOffset,
            float firstCurrentScale, float firstReflowableScale, float firstFittingScale,
            int firstFittingWidth, int firstFittingHeight, int firstFlags,
            float secondCurrentScale, float secondReflowableScale, float secondFittingScale,
            int secondFittingWidth, int secondFittingHeight, int secondFlags,
            float thirdCurrentScale, float thirdReflowableScale, float thirdFittingScale,
            int thirdFittingWidth, int thirdFittingHeight, int thirdFlags) {
        // The byte is sign-extended for the comparison, so 0xFF matches the initial -1 and skips
        // the lookup. Any other negative byte would index the table out of range.
        if (this.layoutIndex != layoutIndex) {
            this.layoutIndex = layoutIndex;
            this.loadState = ArrayUtils.copyPrefix(6)[layoutIndex];
            this.state = this.loadState;
        }

        // Only bits 0x1, 0x40, 0x80, 0x4000 and 0x8000 are read. For example, 0x8081 sets ready,
        // atEnd and canGoNext and clears the other two.
        this.ready = (flags & 1) != 0;
        this.atStart = (flags & 0x40) != 0;
        this.atEnd = (flags & 0x80) != 0;
        this.canGoPrevious = (flags & 0x4000) != 0;
        this.canGoNext = (flags & 0x8000) != 0;
        this.pageCount = pageCount;
        this.itemCount = itemCount;
        this.paginatedItemCount = paginatedItemCount;
        this.focusedPage = focusedPage;
        this.readingFirstPage = readingFirstPage;
        this.readingSecondPage = readingSecondPage;
        this.firstStartOffset = firstStartOffset;
        this.firstEndOffset = firstEndOffset;
        this.secondStartOffset = secondStartOffset;
        this.secondEndOffset = secondEndOffset;
        // An ordinal outside PageSpread throws here, after the fields above have already been
        // updated but before any spread metric changes.
        this.spreadMode = PageSpread.values()[spreadModeIndex];
        this.nextSpreadMode = PageSpread.values()[nextSpreadModeIndex];
        // Computed before the metrics are overwritten, since it compares the stored flags with the
        // new ones.
        boolean flagsChanged = this.spreadMetrics[0].flags != firstFlags || this.spreadMetrics[1].flags != secondFlags || this.spreadMetrics[2].flags != thirdFlags;
        this.currentScale = secondCurrentScale;
        this.spreadMetrics[0].currentScaleFactor = firstCurrentScale;
        this.spreadMetrics[0].currentReflowableScaleFactor = firstReflowableScale;
        this.spreadMetrics[0].fittingScaleFactor = firstFittingScale;
        this.spreadMetrics[0].fittingWidth = firstFittingWidth;
        this.spreadMetrics[0].fittingHeight = firstFittingHeight;
        this.spreadMetrics[0].flags = firstFlags;
        this.spreadMetrics[1].currentScaleFactor = secondCurrentScale;
        this.spreadMetrics[1].currentReflowableScaleFactor = secondReflowableScale;
        this.spreadMetrics[1].fittingScaleFactor = secondFittingScale;
        this.spreadMetrics[1].fittingWidth = secondFittingWidth;
        this.spreadMetrics[1].fittingHeight = secondFittingHeight;
        this.spreadMetrics[1].flags = secondFlags;
        this.spreadMetrics[2].currentScaleFactor = thirdCurrentScale;
        this.spreadMetrics[2].currentReflowableScaleFactor = thirdReflowableScale;
        this.spreadMetrics[2].fittingScaleFactor = thirdFittingScale;
        this.spreadMetrics[2].fittingWidth = thirdFittingWidth;
        this.spreadMetrics[2].fittingHeight = thirdFittingHeight;
        this.spreadMetrics[2].flags = thirdFlags;

        // Every update calls onReady; onFinish follows only when a spread's flags changed.
        for (ViewerEventListener listener : this.eventListeners) {
            listener.onReady();
            if (flagsChanged) {
                listener.onFinish();
            }
        }

    }

    /**
     * A thread with no Looper gets null from myLooper, which also differs from the main looper and
     * so throws.
     */
    public static void ensureMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Not on the main thread.");
        }
    }

    // Doubles the command buffer, keeping the bytes written before the command that overflowed.
    public final void growBuffer(int position) {
        // position must be the start of the record being written. Bytes from there on are dropped,
        // and the new buffer's position is left at position for the retry. Each call doubles the
        // capacity once, so a 5000-byte record in a 1024-byte buffer needs three calls: 2048,
        // 4096, then 8192. Pooled buffers are dropped because they have the old, smaller capacity.
        ByteBuffer buffer = ByteBuffer.allocate(this.commandBuffer.capacity() * 2);
        buffer.put(this.commandBuffer.array(), this.commandBuffer.arrayOffset(), position);
        this.commandBuffer = buffer;
        this.bufferPool.clear();
    }

    @NonNull
    public final ByteBuffer obtainBuffer() {
        // Pooled buffers are used first. Otherwise a new buffer matches the current capacity, or
        // is 1024 bytes when there is no buffer yet.
        if (!this.bufferPool.isEmpty()) {
            return this.bufferPool.pop();
        } else {
            Buffer buffer = this.commandBuffer;
            return ByteBuffer.allocate(buffer == null ? 1024 : buffer.capacity());
        }
    }

    /**
     * The one liveness test that most methods share; it checks only nativeHandle.
     */
    public final void ensureAlive() {
        if (this.nativeHandle == null) {
            throw new IllegalStateException("Already destroyed.");
        }
    }

    // The names MarsView, PageLayoutController, PageDisplayController and ViewerScroller call the
    // members above by.

    public final void ensureInitialized() {
        this.ensureAlive();
    }

    /**
     * Tests only that the core is not destroyed; the calling thread is not checked.
     */
    public final void assertMainThread() {
        this.ensureAlive();
    }

    /**
     * Tests only the thread, through ensureMainThread; no core state is read.
     */
    public static void ensureReady() {
        ensureMainThread();
    }

    /**
     * The same single check as ensureReady.
     */
    public static void checkStarted() {
        ensureMainThread();
    }

    /**
     * Despite its name, it grows the buffer exactly as growBuffer does, doubling the capacity and
     * keeping the bytes before position.
     */
    public final void resetBuffer(int position) {
        this.growBuffer(position);
    }

    public final void flush() {
        this.flushCommands();
    }

    /**
     * Queues the redraw command; it reaches native code with the next flush.
     */
    public final void refreshSurface() {
        this.putFlushCommand();
    }

    /**
     * Reads no state of its own: reports whether pages lie before and after the current one, and
     * on which side they are for the reading direction.
     */
    public final void refreshState() {
        this.ensureAlive();
        this.hasPrevious = this.canGoPrevious;
        this.hasNext = this.canGoNext;
        boolean rightToLeft = this.isRightToLeft();
        // In right-to-left reading, the next page is on the left. With canGoNext true and
        // canGoPrevious false, hasLeftPage becomes true and hasRightPage false.
        this.hasLeftPage = rightToLeft ? this.canGoNext : this.canGoPrevious;
        this.hasRightPage = rightToLeft ? this.canGoPrevious : this.canGoNext;
    }

    /**
     * Written only by refreshState, so these fields show the state as of its last call, not as of
     * the last onUpdateStates.
     */
    public boolean hasPrevious;
    public boolean hasNext;
    public boolean hasLeftPage;
    public boolean hasRightPage;

    public final void setSurfaceSize(int width, int height) {
        this.resizeDisplay(width, height);
    }

    public final void attachSurface(@NonNull Surface surface) {
        this.attachDisplay(surface);
    }

    public final void detachSurface() {
        this.detachDisplay();
    }

    public final void init(@NonNull MarsInitParams params) {
        this.setChromiumParams(params);
    }

    public final void close() {
        this.destroy();
    }

    public final void setResource(int option, @NonNull String value) {
        this.putOption(option, value);
    }

    public final void setClient(@NonNull MarsView.ViewerClientImpl client) {
        this.setViewerClient(client);
    }

    public final void openPage(@NonNull BookFileProvider provider, int mode, int pageIndex, int pageOffset) {
        this.openContainer(provider, mode, pageIndex, pageOffset);
    }

    public final void sendNavigationCommand(int target, @NonNull String value, boolean flag) {
        this.putNavigate(target, value, flag);
    }

    public final void sendColorSetting(byte command, @NonNull ColorValue color) {
        this.putColorValue(command, color);
    }

    /**
     * The int goes through putColorCommand, so it is reordered from ARGB to RGBA like any color.
     */
    public final void sendIntSetting(byte command, @ColorInt int color) {
        this.putColorCommand(command, color);
    }

    /**
     * Sent as the six-byte opcode-7 record of putIntCommand.
     */
    public final void setOrientation(int orientation) {
        this.putIntCommand(orientation);
    }

    public final void setMarkers(@NonNull ArrayList<FontInfo> markers) {
        this.putPageMarkers(markers);
    }

    public final void writeTouchEvent(@NonNull MotionEvent event) {
        this.putTouchEvent(event);
    }

    public final boolean isRtl() {
        return this.isRightToLeft();
    }

    public final boolean isReversed() {
        return this.isRightToLeft();
    }

    public final int getPageExtent(int spreadIndex) {
        return this.getSpreadWidth(spreadIndex);
    }

    public final float getPageScale(int spreadIndex) {
        return this.getSpreadScale(spreadIndex);
    }

    @NonNull
    public final Rect getPageRect(int spreadIndex) {
        return this.getSpreadRect(spreadIndex);
    }

    public final void setPageRect(int spreadIndex, int left, int top, int right, int bottom) {
        this.setSpreadRect(spreadIndex, left, top, right, bottom);
    }

    /**
     * Forwards to detachSpread, so this is a direct native call that needs the main thread, not a
     * queued command.
     */
    public final void invalidatePage(int spreadIndex) {
        this.detachSpread(spreadIndex);
    }

    public final void scrollPage(int spreadIndex, int dx, int dy) {
        this.offsetSpreadRect(spreadIndex, dx, dy);
    }

    public final void turnNextPage() {
        this.shiftSpreadsForward();
    }

    public final void turnPreviousPage() {
        this.shiftSpreadsBackward();
    }

    @NonNull
    public final Size computeSize(int spreadIndex, float scale, int width, int height) {
        return this.getScaledSize(spreadIndex, scale, width, height);
    }

    /**
     * Returns the fitting scale, the same value as getPageScale.
     */
    public final float getBaseScale(int spreadIndex) {
        return this.getSpreadScale(spreadIndex);
    }

    public final void setTransform(int spreadIndex, int left, int top, int right, int bottom) {
        this.setSpreadRect(spreadIndex, left, top, right, bottom);
    }

    /**
     * The callback hears whether the page was shown; see showPage.
     */
    public final void requestGoTo(int pageIndex, @Nullable BooleanCallback callback) {
        this.showPage(pageIndex, callback);
    }

    /**
     * The left page is the next one in right-to-left reading, the previous one otherwise.
     */
    public final void moveToLeftPage() {
        if (this.isRightToLeft()) {
            this.shiftSpreadsForward();
        } else {
            this.shiftSpreadsBackward();
        }
    }

    /**
     * In right-to-left reading the right page is the previous one, so the shift goes backward.
     */
    public final void moveToRightPage() {
        if (this.isRightToLeft()) {
            this.shiftSpreadsBackward();
        } else {
            this.shiftSpreadsForward();
        }
    }

    /**
     * The curl's meshes changed: the surface is refreshed with the next flush.
     */
    public final void onCurlChanged() {
        this.refreshSurface();
    }

    /**
     * Asks the redraw listeners for a frame, as a redraw message from the core does.
     */
    public final void requestRender() {
        // There is no ensureAlive check. After destroy the set has been emptied, so nothing runs;
        // otherwise the callbacks run on the caller's thread.
        for (SimpleCallback callback : this.redrawListeners) {
            callback.onComplete();
        }
    }

    /**
     * Binds the compositor as a texture through the static helper.
     */
    public static void submitBuffer(ViewerCore core, byte[] context, byte[] compositor) {
        bindCompositorAsTexture(core, context, compositor);
    }

    public static void releaseBuffer(ViewerCore core, byte[] compositor) {
        destroyCompositor(core, compositor);
    }

    private native void nativeAttachDisplay(byte[] context, Surface surface);

    private native void nativeAttachSpreadToCompositor(@NonNull byte[] context, @NonNull byte[] compositor, int spreadIndex);

    private native void nativeBindCompositorAsTexture(@NonNull byte[] context, @NonNull byte[] compositor);

    private native void nativeBindIndexArray(@NonNull byte[] context, @NonNull byte[] indexArray);

    private native void nativeBindVertexArray(@NonNull byte[] context, @NonNull byte[] vertexArray);

    @NonNull
    private native byte[] nativeCreateCompositor(@NonNull byte[] context, boolean flag);

    /**
     * Returns null on failure, which the constructor turns into a RuntimeException.
     */
    private native byte[] nativeCreateContext(float density);

    @NonNull
    private native byte[] nativeCreateIndexArray(@NonNull byte[] context, int count);

    @NonNull
    private native byte[] nativeCreateVertexArray(@NonNull byte[] context, int count);

    private native void nativeDestroyCompositor(@NonNull byte[] compositor);

    private native void nativeDestroyContext(byte[] context);

    private native void nativeDestroyIndexArray(@NonNull byte[] indexArray);

    private native void nativeDestroyVertexArray(@NonNull byte[] vertexArray);

    private native void nativeDetachDisplay(byte[] context);

    private native void nativeDetachSpreadFromCompositor(@NonNull byte[] context, int spreadIndex);

    private native long nativeGetSizeByScaling(byte[] context, int spreadIndex, float scale);

    /**
     * Receives the backing array, its offset and the count of bytes written, as flushCommands
     * passes them.
     */
    private native void nativeLoadBytecode(byte[] context, byte[] bytecode, int offset, int length);

    private native void nativeOpenContainerViaApi(byte[] context, FileProvider provider, int mode, int reserved,
            int pageIndex, int pageOffset, int displayableLimitPage, int fallbackPage);

    private native void nativeResizeDisplay(byte[] context, int width, int height);

    private native void nativeSetChromiumParams(@NonNull MarsInitParams params);

    private native void nativeSetNavErrorHandler(@NonNull byte[] context, NavErrorHandler handler);

    private native void nativeSetOpfErrorHandler(@NonNull byte[] context, OpfErrorHandler handler);

    private native void nativeSetPageCountsCacheProvider(@NonNull byte[] context, @NonNull StoredPageCountsCacheProvider provider);

    private native void nativeSetViewerClient(byte[] context, ViewerClient client);

    private native void nativeShowPage(byte[] context, int callbackKey, int page);

    private native void nativeUpdateIndexArray(@NonNull byte[] context, @NonNull byte[] indexArray, @NonNull ByteBuffer data);

    private native void nativeUpdateVertexArray(@NonNull byte[] context, @NonNull byte[] vertexArray, @NonNull ByteBuffer data);

    /**
     * Called with the stream just past the type byte. A handler has to read exactly its own
     * message, or the next type byte read by onHandleMessages is out of step.
     */
    public interface StreamHandler {
        boolean handle(DataInputStream stream) throws IOException;
    }

    /**
     * While entries is null, fetchStoredPageCountCaches returns null.
     */
    public static class StoredPageCountsCacheProvider {
        public PageCacheEntry[] entries;

        /**
         * Fields go out in a fixed, big-endian order. Each entry takes 70 bytes plus its two
         * strings' UTF-8 bytes and 4 bytes per link, so a 10-byte title, a 20-byte summary and 3
         * links take 112 bytes. Orientation is written as its enum ordinal, so reordering that
         * enum changes what is sent.
         */
        public static void writeCaches(@NonNull ByteBuffer buffer, @NonNull PageCacheEntry[] entries) {
            for (PageCacheEntry entry : entries) {
                buffer.putInt(entry.pageIndex);
                buffer.putInt(ArrayUtils.decrement(entry.sourceType));
                buffer.putInt(entry.width);
                buffer.putInt(entry.height);
                buffer.putInt(entry.offset);
                buffer.putInt(entry.orientation.ordinal());
                buffer.put((byte)(entry.isSpread ? 1 : 0));
                buffer.putInt(ArrayUtils.decrement(entry.direction));
                buffer.putInt(entry.spreadIndex);
                buffer.putInt(ArrayUtils.decrement(entry.layoutType));
                buffer.putFloat(entry.scale);
                buffer.put((byte)(entry.isVisible ? 1 : 0));
                buffer.putInt(entry.left);
                buffer.putInt(entry.top);
                buffer.putInt(entry.right);
                buffer.putInt(entry.bottom);
                ViewerCore.putString(buffer, entry.title);
                ViewerCore.putString(buffer, entry.summary);
                buffer.putInt(entry.links.length);
                int[] links = entry.links;

                for (int link : links) {
                    buffer.putInt(link);
                }
            }

        }

        /**
         * Serializes all entries behind an int count into a direct buffer, starting at 5120 bytes
         * and doubling on overflow; each try rewrites from scratch. For example, 50 entries of 112
         * bytes need 5604 bytes, so the second try, at 10240, succeeds. The buffer is returned
         * with its position just past the data, not flipped.
         */
        @Nullable
        @ContentBodyCallback
        public ByteBuffer fetchStoredPageCountCaches() {
            if (this.entries == null) {
                return null;
            }
            int capacity = 5120;
            while (true) {
                ByteBuffer buffer = ByteBuffer.allocateDirect(capacity);

                try {
                    buffer.putInt(this.entries.length);
                    writeCaches(buffer, this.entries);
                    return buffer;
                } catch (BufferOverflowException e) {
                    capacity = buffer.capacity() * 2;
                }
            }
        }
    }

    /**
     * Both answers may be null, as the annotations allow.
     */
    @ContentBodyCallback
    public interface ViewerClient {
        @Nullable
        String getDefaultVideoPosterMimeType();

        @Nullable
        InputStream getDefaultVideoPosterStream();
    }

    /**
     * Only the instance stored in renderContext may issue commands; checkOwner enforces this on the
     * main thread.
     */
    public final class RenderContext implements RenderTarget {
        /**
         * Sent by draw as 16 floats in index order. reset sets indices 0, 5, 10 and 15 to 1 and
         * the rest to 0, which is an identity matrix whichever way it is read.
         */
        @NonNull
        public float[] matrix = new float[16];

        public RenderContext() {
            this.reset();
        }

        public final void reset() {
            this.matrix[0] = 1.0F;
            this.matrix[1] = 0.0F;
            this.matrix[2] = 0.0F;
            this.matrix[3] = 0.0F;
            this.matrix[4] = 0.0F;
            this.matrix[5] = 1.0F;
            this.matrix[6] = 0.0F;
            this.matrix[7] = 0.0F;
            this.matrix[8] = 0.0F;
            this.matrix[9] = 0.0F;
            this.matrix[10] = 1.0F;
            this.matrix[11] = 0.0F;
            this.matrix[12] = 0.0F;
            this.matrix[13] = 0.0F;
            this.matrix[14] = 0.0F;
            this.matrix[15] = 1.0F;
        }

        /**
         * Queues the six-byte record of putCommand with command 11. checkOwner supplies the
         * liveness and thread checks that putCommand lacks.
         */
        public final void setMode(int mode) {
            this.checkOwner();
            ViewerCore.putCommand(ViewerCore.this, (byte)11, mode);
        }

        /**
         * Command 12, with 1 or 0 as the value.
         */
        public final void setFlag(boolean flag) {
            this.checkOwner();
            ViewerCore.putCommand(ViewerCore.this, (byte)12, flag ? 1 : 0);
        }

        /**
         * Queues a 65-byte matrix record (opcode 5 and the 16 floats), then a 10-byte record
         * (opcode 4, a type byte, width and height), and flushes at once, so every command queued
         * earlier goes to native code in the same batch. Each record keeps its own start position,
         * so an overflow in the second record does not rewrite the first.
         */
        public final void draw(int width, int height) {
            this.checkOwner();
            this.checkOwner();

            int position = ViewerCore.this.commandBuffer.position();
            while (true) {
                try {
                    ViewerCore.this.commandBuffer.put((byte)5);

                    for(int element = 0; element < 16; ++element) {
                        ViewerCore.this.commandBuffer.putFloat(this.matrix[element]);
                    }
                    break;
                } catch (BufferOverflowException e) {
                    ViewerCore.this.growBuffer(position);
                }
            }

            int drawPosition = ViewerCore.this.commandBuffer.position();

            while(true) {
                try {
                    ViewerCore.this.commandBuffer.put((byte)4);
                    ViewerCore.this.commandBuffer.put((byte)ArrayUtils.decrement(5));
                    ViewerCore.this.commandBuffer.putInt(width);
                    ViewerCore.this.commandBuffer.putInt(height);
                    break;
                } catch (BufferOverflowException e) {
                    ViewerCore.this.growBuffer(drawPosition);
                }
            }

            ViewerCore.this.flushCommands();
        }

        /**
         * Queues opcode 6 without flushing; it goes out with the next draw or flushCommands.
         */
        public final void finish() {
            this.checkOwner();
            int position = ViewerCore.this.commandBuffer.position();

            while(true) {
                try {
                    ViewerCore.this.commandBuffer.put((byte)6);
                    return;
                } catch (BufferOverflowException e) {
                    ViewerCore.this.growBuffer(position);
                }
            }
        }

        public final void resetMatrix() {
            this.reset();
        }

        /**
         * Any command byte may be used; the value is written as putCommand's int.
         */
        public final void setProperty(byte property, int value) {
            this.checkOwner();
            ViewerCore.putCommand(ViewerCore.this, property, value);
        }

        /**
         * Property 10 is the drawing color.
         */
        public final void setColor(int color) {
            this.setProperty((byte) 10, color);
        }

        public final void setBlend(boolean blend) {
            this.setFlag(blend);
        }

        /**
         * Queues the same opcode-6 record as finish.
         */
        public final void disableTexture() {
            this.finish();
        }

        /**
         * first and count are sent in draw's width and height slots, and the commands are flushed.
         */
        public final void drawArrays(int first, int count) {
            this.draw(first, count);
        }

        /**
         * Creating an array requires a live core and the main thread, which the constructors
         * check; ownership is not checked.
         */
        @NonNull
        public final IndexArray createIndexArray(int count) {
            return new IndexArray(count);
        }

        @NonNull
        public final VertexArray createVertexArray(int count) {
            return new VertexArray(count);
        }

        /**
         * Checks in this order: a destroyed core first, then the thread, then that this is the
         * context held in renderContext, which detachDisplay sets to null.
         */
        public final void checkOwner() {
            ViewerCore.this.ensureAlive();
            ViewerCore.ensureMainThread();
            if (this != ViewerCore.this.renderContext) {
                throw new IllegalStateException();
            }
        }
    }

    /**
     * Holds one native compositor created at construction; attachSpread ties one of the three
     * spread slots to it.
     */
    public final class Compositor {
        public byte[] buffer;

        public Compositor(boolean flag) {
            this.buffer = ViewerCore.createCompositor(ViewerCore.this, ViewerCore.this.nativeHandle, flag);
        }

        /**
         * Checks liveness, thread and buffer before the index, so each failure gets its own
         * exception.
         */
        public final void attachSpread(int spreadIndex) {
            ViewerCore.this.ensureAlive();
            ViewerCore.ensureMainThread();
            if (this.buffer == null) {
                throw new IllegalStateException("destroy has been called.");
            } else if (spreadIndex >= 0 && 3 > spreadIndex) {
                ViewerCore.attachSpreadToCompositor(ViewerCore.this, ViewerCore.this.nativeHandle, this.buffer, spreadIndex);
            } else {
                throw new IllegalArgumentException();
            }
        }

        public final void load(int spreadIndex) {
            this.attachSpread(spreadIndex);
        }
    }

    /**
     * Index data takes two bytes per entry and is kept in native byte order, unlike the big-endian
     * command buffer.
     */
    public final class IndexArray {
        public byte[] handle;
        public ByteBuffer buffer;
        public boolean dirty;
        public int count;

        /**
         * A negative count is rejected before any native allocation; 0 is allowed and gives an
         * empty buffer.
         */
        public IndexArray(int count) {
            if (count < 0) {
                throw new IllegalArgumentException();
            } else {
                ViewerCore.this.ensureAlive();
                ViewerCore.ensureMainThread();
                this.handle = ViewerCore.createIndexArray(ViewerCore.this, ViewerCore.this.nativeHandle, count);
                this.buffer = ByteBuffer.allocateDirect(2 * count).order(ByteOrder.nativeOrder());
                // Starts dirty, so the first upload sends the buffer even if nothing was written
                // to it.
                this.dirty = true;
                this.count = count;
            }
        }

        public final void checkValid() {
            ViewerCore.this.ensureAlive();
            if (this.handle == null) {
                throw new IllegalStateException("destroy has been called.");
            }
        }

        /**
         * Can be called again with no effect. If the core was already destroyed, nothing is
         * released and handle is left set.
         */
        public final void close() {
            ViewerCore.ensureMainThread();
            if (ViewerCore.this.nativeHandle != null && this.handle != null) {
                ViewerCore.destroyIndexArray(ViewerCore.this, this.handle);
                this.handle = null;
            }
        }

        public final void bind() {
            this.checkValid();
            ViewerCore.bindIndexArray(ViewerCore.this, ViewerCore.this.nativeHandle, this.handle);
        }

        /**
         * Sends the buffer only when it changed since the last upload.
         */
        public final void upload() {
            // Code that writes into buffer must set dirty itself for the change to be sent; no
            // method here does.
            this.checkValid();
            if (this.dirty) {
                ViewerCore.updateIndexArray(ViewerCore.this, ViewerCore.this.nativeHandle, this.handle, this.buffer);
                this.dirty = false;
            }
        }
    }

    // Each vertex takes 24 bytes: three position floats, 8 further bytes, then an RGBA color.
    public final class VertexArray {
        public byte[] handle;
        public ByteBuffer buffer;
        public boolean dirty;
        public int capacity;
        /**
         * -1 until moveTo is called; setPosition and setColor refuse to write before then.
         */
        public int index;

        /**
         * A negative count is rejected before anything native is created; a count of 4 allocates
         * 96 bytes.
         */
        public VertexArray(int count) {
            if (count < 0) {
                throw new IllegalArgumentException();
            } else {
                ViewerCore.this.ensureAlive();
                ViewerCore.ensureMainThread();
                this.handle = ViewerCore.createVertexArray(ViewerCore.this, ViewerCore.this.nativeHandle, count);
                this.buffer = ByteBuffer.allocateDirect(24 * count).order(ByteOrder.nativeOrder());
                this.dirty = true;
                this.capacity = count;
                this.index = -1;
            }
        }

        public final void checkValid() {
            ViewerCore.this.ensureAlive();
            if (this.handle == null) {
                throw new IllegalStateException("destroy has been called.");
            }
        }

        /**
         * Can be called again with no effect. After the core is destroyed, it releases nothing and
         * leaves handle set.
         */
        public final void destroy() {
            ViewerCore.ensureMainThread();
            if (ViewerCore.this.nativeHandle != null && this.handle != null) {
                ViewerCore.destroyVertexArray(ViewerCore.this, this.handle);
                this.handle = null;
            }

        }

        /**
         * The index must lie in 0 to capacity - 1; vertex 3, for example, starts at byte 72.
         */
        public final void moveTo(int vertexIndex) {
            this.checkValid();
            if (vertexIndex >= 0 && this.capacity > vertexIndex) {
                this.index = vertexIndex;
            } else {
                throw new IllegalArgumentException();
            }
        }

        /**
         * Writes three native-order floats at index times 24, for example bytes 48 to 59 for
         * vertex 2. The buffer's position is left just after them.
         */
        public final void setPosition(float x, float y, float z) {
            this.checkValid();
            if (this.index < 0) {
                throw new IllegalStateException("moveTo hasn't been called.");
            } else {
                this.buffer.position(this.index * 24);
                this.buffer.putFloat(x).putFloat(y).putFloat(z);
                this.dirty = true;
            }
        }

        /**
         * The color starts 20 bytes into the vertex, past the 12 position bytes and the 8 bytes
         * after them. An ARGB int is stored as R, G, B, A: 0xFF336699 at vertex 0 fills bytes 20
         * to 23 with 0x33, 0x66, 0x99 and 0xFF.
         */
        public final void setColor(int color) {
            this.checkValid();
            if (this.index < 0) {
                throw new IllegalStateException("moveTo hasn't been called.");
            } else {
                this.buffer.position(this.index * 24 + 12 + 8);
                this.buffer.put((byte)(color >> 16 & 255)).put((byte)(color >> 8 & 255)).put((byte)(color & 255)).put((byte)(color >> 24 & 255));
                this.dirty = true;
            }
        }

        public final void bind() {
            this.checkValid();
            ViewerCore.bindVertexArray(ViewerCore.this, ViewerCore.this.nativeHandle, this.handle);
        }

        /**
         * Like IndexArray.upload, sends only when dirty; setPosition and setColor set the flag.
         */
        public final void upload() {
            this.checkValid();
            if (this.dirty) {
                ViewerCore.updateVertexArray(ViewerCore.this, ViewerCore.this.nativeHandle, this.handle, this.buffer);
                this.dirty = false;
            }

        }

        public final void update() {
            this.upload();
        }

        public final void release() {
            this.destroy();
        }
    }

    /**
     * Each method asks navErrorHandler the same question and returns its answer, and a true answer
     * also sets hadError. With no handler set, each method returns false. hadError is never
     * cleared here, so once set it stays true for the rest of the core's life.
     */
    public final class NavErrorProxy implements NavErrorHandler {
        public boolean hadError = false;

        @Override
        public final boolean onNamelessItemExists() {
            if (ViewerCore.this.navErrorHandler != null && ViewerCore.this.navErrorHandler.onNamelessItemExists()) {
                this.hadError = true;
                return true;
            } else {
                return false;
            }
        }

        @Override
        public final boolean onUnrecognizedChildElement() {
            if (ViewerCore.this.navErrorHandler != null && ViewerCore.this.navErrorHandler.onUnrecognizedChildElement()) {
                this.hadError = true;
                return true;
            } else {
                return false;
            }
        }

        @Override
        public final boolean onSpanElementWithoutSublistExists() {
            if (ViewerCore.this.navErrorHandler != null && ViewerCore.this.navErrorHandler.onSpanElementWithoutSublistExists()) {
                this.hadError = true;
                return true;
            } else {
                return false;
            }
        }

        @Override
        public final boolean onEmptyItemExists() {
            if (ViewerCore.this.navErrorHandler != null && ViewerCore.this.navErrorHandler.onEmptyItemExists()) {
                this.hadError = true;
                return true;
            } else {
                return false;
            }
        }

        @Override
        public final boolean onAElementWithoutHrefExists() {
            if (ViewerCore.this.navErrorHandler != null && ViewerCore.this.navErrorHandler.onAElementWithoutHrefExists()) {
                this.hadError = true;
                return true;
            } else {
                return false;
            }
        }

        @Override
        public final boolean onTocNotFound() {
            if (ViewerCore.this.navErrorHandler != null && ViewerCore.this.navErrorHandler.onTocNotFound()) {
                this.hadError = true;
                return true;
            } else {
                return false;
            }
        }

        @Override
        public final boolean onNoListAfterHeading() {
            if (ViewerCore.this.navErrorHandler != null && ViewerCore.this.navErrorHandler.onNoListAfterHeading()) {
                this.hadError = true;
                return true;
            } else {
                return false;
            }
        }

        @Override
        public final boolean onUnexpectedXhtmlNamespace() {
            if (ViewerCore.this.navErrorHandler != null && ViewerCore.this.navErrorHandler.onUnexpectedXhtmlNamespace()) {
                this.hadError = true;
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Works as NavErrorProxy does, but for opfErrorHandler.
     */
    public final class OpfErrorProxy implements OpfErrorHandler {
        public boolean hadError = false;

        @Override
        public final boolean onUnknownGlobalDirection() {
            if (ViewerCore.this.opfErrorHandler != null && ViewerCore.this.opfErrorHandler.onUnknownGlobalDirection()) {
                this.hadError = true;
                return true;
            } else {
                return false;
            }
        }

        @Override
        public final boolean onInvalidMetadataViewportValue() {
            if (ViewerCore.this.opfErrorHandler != null && ViewerCore.this.opfErrorHandler.onInvalidMetadataViewportValue()) {
                this.hadError = true;
                return true;
            } else {
                return false;
            }
        }

        @Override
        public final boolean onItemMediaTypeNotSpecified() {
            if (ViewerCore.this.opfErrorHandler != null && ViewerCore.this.opfErrorHandler.onItemMediaTypeNotSpecified()) {
                this.hadError = true;
                return true;
            } else {
                return false;
            }
        }

        @Override
        public final boolean onUniqueIdentifierNotFound() {
            if (ViewerCore.this.opfErrorHandler != null && ViewerCore.this.opfErrorHandler.onUniqueIdentifierNotFound()) {
                this.hadError = true;
                return true;
            } else {
                return false;
            }
        }

        @Override
        public final boolean onUniqueIdentifierNotSpecified() {
            if (ViewerCore.this.opfErrorHandler != null && ViewerCore.this.opfErrorHandler.onUniqueIdentifierNotSpecified()) {
                this.hadError = true;
                return true;
            } else {
                return false;
            }
        }

        @Override
        public final boolean onItemResourceNotFound() {
            if (ViewerCore.this.opfErrorHandler != null && ViewerCore.this.opfErrorHandler.onItemResourceNotFound()) {
                this.hadError = true;
                return true;
            } else {
                return false;
            }
        }

        @Override
        public final boolean onItemrefToNonExistentItem() {
            if (ViewerCore.this.opfErrorHandler != null && ViewerCore.this.opfErrorHandler.onItemrefToNonExistentItem()) {
                this.hadError = true;
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Keys count upward and are never reused; after Integer.MAX_VALUE, the next key wraps to a
     * negative number.
     */
    public static final class CallbackTable<T> {
        public final SparseArray<T> entries = new SparseArray<>();
        public int nextKey;

        public CallbackTable() {
            this.nextKey = 0;
        }

        // Keys start at 1, so that 0 can stand for "no callback".
        public CallbackTable(int skipZeroKey) {
            // The argument's value is never read; calling this constructor is what makes keys
            // start at 1.
            this.nextKey = 1;
        }

        /**
         * Removes the entry as it returns it, so each key yields its entry once; a missing key
         * throws IllegalArgumentException.
         */
        @NonNull
        public final T take(int key) {
            T entry = this.entries.get(key);
            if (entry == null) {
                throw new IllegalArgumentException();
            } else {
                this.entries.remove(key);
                return entry;
            }
        }

        /**
         * Synchronized, so two callers can't get the same key.
         */
        public final synchronized int add(@NonNull T entry) {
            this.entries.put(this.nextKey, entry);
            return this.nextKey++;
        }
    }

    /**
     * Normalizes what displayablePageRestrictor reports; with no restrictor set, both pages are
     * -1.
     */
    public final class PageProviderAdapter implements DisplayablePageProvider {
        @Override
        public final int getDisplayableLimitPage() {
            // A negative limit, such as -5, is reported as -1.
            if (ViewerCore.this.displayablePageRestrictor != null) {
                int limitPage = ViewerCore.this.displayablePageRestrictor.getDisplayableLimitPage();
                return limitPage >= 0 ? limitPage : -1;
            } else {
                return -1;
            }
        }

        @Override
        public final int getFallbackPage() {
            // A negative fallback page throws instead of being normalized.
            if (ViewerCore.this.displayablePageRestrictor != null) {
                int fallbackPage = ViewerCore.this.displayablePageRestrictor.getFallbackPage();
                if (fallbackPage >= 0) {
                    return fallbackPage;
                } else {
                    throw new RuntimeException("invalid fallback page.");
                }
            } else {
                return -1;
            }
        }
    }
}
