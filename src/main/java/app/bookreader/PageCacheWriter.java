package app.bookreader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.welvimex.android.mars.core.l_2;
import app.epub.toc.Ordinals;

public final class PageCacheWriter {

    /**
     * Writes the keys and strings PageCacheParser reads. Despite the annotation, it always returns
     * an object or throws.
     */
    @Nullable
    public static JSONObject toJson(@NonNull l_2 pageCache) {
        JSONObject obj = new JSONObject();
        JSONArray pns = new JSONArray();
        try {
            obj.put("rfi", pageCache.a);
            String nlm = "s";
            // b, h and j hold the codes PageCacheParser stores. These switch cases must stay in
            // step with them, and any unmatched code ends in AssertionError.
            switch (Ordinals.decrement(pageCache.b)) {
                case 0:
                    nlm = "h";
                    break;
                case 1:
                    nlm = "s";
                    break;
                default:
                    throw new AssertionError();
            }
            obj.put("nlm", nlm);
            obj.put("width", pageCache.c);
            obj.put("height", pageCache.d);
            obj.put("is", pageCache.e);
            String orientation = "portrait";
            // Uses q_2's ordinal, so the order of its constants decides the string written.
            switch (pageCache.f.ordinal()) {
                case 0:
                    orientation = "portrait";
                    break;
                case 1:
                    orientation = "landscape";
                    break;
                default:
                    throw new AssertionError();
            }
            obj.put("do", orientation);
            obj.put("tps", pageCache.g);
            String st = "";
            switch (Ordinals.decrement(pageCache.h)) {
                case 0:
                    st = "fill_each_half";
                    break;
                case 1:
                    st = "equal_scale";
                    break;
                case 2:
                    st = "join_center";
                    break;
                default:
                    throw new AssertionError();
            }
            obj.put("st", st);
            obj.put("fs", pageCache.i);
            String ff = "";
            switch (Ordinals.decrement(pageCache.j)) {
                case 0:
                    ff = "author";
                    break;
                case 1:
                    ff = "serif";
                    break;
                case 2:
                    ff = "sans";
                    break;
                default:
                    throw new AssertionError();
            }
            obj.put("ff", ff);
            obj.put("lh", pageCache.k);
            obj.put("ruby", pageCache.l);
            obj.put("mt", pageCache.m);
            obj.put("mb", pageCache.n);
            obj.put("ml", pageCache.o);
            obj.put("mr", pageCache.p);
            // Strips the base literal PageCacheParser added to r, leaving the user CSS. If the
            // literals differ, nothing is removed.
            String uss = pageCache.r.replace("body { margin: 0; }" +
                    "html { word-wrap: break-word; line-break: strict; line-height: 1.6; orphans: 1; widows: 1; }" +
                    "* { border-width: initial; outline-width: initial; }", "");
            obj.put("uss", uss);
            for (int i = 0, j = pageCache.s.length; i < j; i++) {
                pns.put(i, pageCache.s[i]);
            }
            obj.put("pn", pns);
        }
        catch (JSONException ex) {
            // JSONObject.put throws for a non-finite number. An lh that is NaN or infinite
            // therefore ends in AssertionError rather than JSONException.
            throw new AssertionError(ex);
        }
        return obj;
    }
}
