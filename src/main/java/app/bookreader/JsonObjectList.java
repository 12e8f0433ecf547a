/*
 * Mutable list of JSON objects that can be built from a JSONArray and turned back into JSON array
 * text by toString.
 */
package app.bookreader;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JsonObjectList {

    public ArrayList<JSONObject> values = new ArrayList<>();

    public JsonObjectList() {
    }

    public JsonObjectList(@NonNull JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject value = array.optJSONObject(i);
            // optJSONObject gives null for entries that are not objects, so those entries are
            // dropped and later entries move to lower indexes.
            if (value != null) values.add(value);
        }
    }

    @Override
    @NonNull
    public String toString() {
        JSONArray array = new JSONArray();
        for (JSONObject value : values) array.put(value);
        return array.toString();
    }
}
