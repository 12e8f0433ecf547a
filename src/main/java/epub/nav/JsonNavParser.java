/*
 * Turns JSON nav-list arrays into NavGroup lists: parseNavLists walks each list's items through
 * parseItem. It reuses one NavListBuilder and one ItemBuilder, resetting each before use, and
 * appends every built list to one shared result list. The second constructor instead fills the
 * same three fields with injection providers. get() then reads a Context and two clocks from those
 * providers to build a creation context, so get() needs that constructor.
 */
package epub.nav;

import android.content.Context;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import epub.nav.XmlBookSource.NavEntry;

public final class JsonNavParser implements com.google.android.datatransport.runtime.dagger.internal.Factory {
    /**
     * Holds a NavListBuilder for parsing or a Context provider for get(); the other two fields
     * mirror this with an ItemBuilder or clock factory and a result list or clock factory.
     */
    public final Object listBuilderProvider;
    public final Object itemBuilderProvider;
    public final Object lists;



    /**
     * Returns the "types" strings in order; a missing or non-array key gives an empty array, and
     * an element error stops reading while keeping earlier ones.
     */
    public static String[] parseTypes(JSONObject ja) {
        List<String> types=new ArrayList<>();

        try {
            JSONArray ma = ja.getJSONArray("types");
            for (int i = 0; i < ma.length(); i++)
                types.add(ma.getString(i));
        } catch (JSONException e) {

        }

        String[] sa = new String[types.size()];
        types.toArray(sa);

        return sa;
    }

    public NavEntry parseItem(JSONObject json) {


        String href = null;
        String labelText = null;
        int labelNumber = 0;
        String[] types = null;
        boolean hidden = false;
        // Each field is optional: a missing href leaves no link, a missing label an empty title, a
        // missing nest depth zero.
        try {
            href = json.getString("href");
        } catch (JSONException e) {

        }
        try {
            labelText = json.getString("label");
        } catch (JSONException e) {

        }
        try {
           labelNumber = json.getInt("nest");
        } catch (JSONException e) {

        }
        types = parseTypes(json);

        try {
            hidden = json.getBoolean("hidden");
        } catch (JSONException e) {

        }

        // Reusing the one ItemBuilder works because NavEntry copies the types list, so clearing it
        // here cannot change entries built earlier.
        ItemBuilder builder = (ItemBuilder) this.itemBuilderProvider;
        builder.text.setLength(0);
        builder.href = null;
        builder.nest = 0;
        builder.types = null;
        
        // URI.create throws IllegalArgumentException on a malformed href; like the negative-depth
        // check below, it is not a JSONException, so it escapes parseNavLists and getItems.
        if (href!=null) builder.href=URI.create(href);

        if (labelText != null) builder.text.append(labelText);

        // The nesting level may not be negative
        if (labelNumber < 0)
            throw new IllegalArgumentException();

        builder.nest=labelNumber;


        builder.types= Arrays.asList(types);

        return builder.build();
    }

    @Override
    public Object get() {
        Context context = (Context) ((javax.inject.Provider) listBuilderProvider).get();
        com.google.android.datatransport.runtime.time.Clock secondArgument = (com.google.android.datatransport.runtime.time.Clock) ((javax.inject.Provider) itemBuilderProvider).get();
        com.google.android.datatransport.runtime.time.Clock thirdArgument = (com.google.android.datatransport.runtime.time.Clock) ((javax.inject.Provider) lists).get();
        return com.google.android.datatransport.runtime.backends.CreationContextFactory_Factory.newInstance(context, secondArgument, thirdArgument);
    }

    public JsonNavParser() {
        this.listBuilderProvider = new NavListBuilder();
        this.itemBuilderProvider = new ItemBuilder();

        this.lists= new ArrayList<>();
    }

    // Used as a factory for get() when built with a context provider
    public JsonNavParser(javax.inject.Provider contextProvider) {
        com.google.android.datatransport.runtime.time.TimeModule_EventClockFactory secondProvider = com.google.android.datatransport.runtime.time.TimeModule_EventClockFactory.create();
        com.google.android.datatransport.runtime.time.TimeModule_UptimeClockFactory thirdProvider = com.google.android.datatransport.runtime.time.TimeModule_UptimeClockFactory.create();
        this.listBuilderProvider = contextProvider;
        this.itemBuilderProvider = secondProvider;
        this.lists = thirdProvider;
    }

    public List<NavList> parseNavLists(JSONArray json) {


        try {
            for (int j = 0; j < json.length(); j++) {
                // The shared builder is cleared per list; NavGroup copies the items, so reuse does
                // not alter lists already built.
                NavListBuilder builder = (NavListBuilder) this.listBuilderProvider;
                builder.text.setLength(0);
                builder.items.clear();
                builder.types = null;
                JSONObject listJson = json.getJSONObject(j);
                JSONArray  itemsJson = listJson.getJSONArray("items");


                int length = itemsJson.length();
                for (int i = 0; i < length; i++) {
                    JSONObject jo = itemsJson.getJSONObject(i);

                    XmlBookSource.NavEntry entry = parseItem(jo);


                    ((NavListBuilder) this.listBuilderProvider).items.add(entry);



                }
                String types[] = parseTypes(listJson);
                NavListBuilder typedBuilder = (NavListBuilder) this.listBuilderProvider;
                typedBuilder.types = Arrays.asList(types);

                NavListBuilder finalBuilder=(NavListBuilder) this.listBuilderProvider;
                final NavList navList = finalBuilder.build();
                ((List)this.lists).add(navList);
            }
        } catch (JSONException e) {

        }


        // Returns the parser's own list, so a second call on the same parser appends to and
        // returns it; a JSONException ends the loop but keeps lists finished before it.
        return (List<NavList>) this.lists;
    }
}
