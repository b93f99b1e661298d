/*
 * Keeps the debug tools' overlay windows by tag: addLayout makes a window of the named
 * AbstractFloatLayout class and shows it (once per tag), getLayout finds it, and removeLayout and
 * removeAll close them. One instance serves the process; the first context handed to getInstance
 * gives it the application context.
 */
package com.evsavel.debugstools.views.floatview.base;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public class FloatViewBuilder {
    private static FloatViewBuilder instance;

    private final Context context;
    private final Map<String, AbstractFloatLayout> layouts = new LinkedHashMap<>();

    private FloatViewBuilder(Context context) {
        this.context = context;
    }

    public static synchronized FloatViewBuilder getInstance(Context context) {
        if (instance == null && context != null) {
            instance = new FloatViewBuilder(context.getApplicationContext());
        }
        return instance;
    }

    /** Shows a window of this AbstractFloatLayout class, and returns its tag. */
    public String addLayout(String className) throws Exception {
        AbstractFloatLayout layout = (AbstractFloatLayout) Class.forName(className)
                .getConstructor(Context.class, FloatViewBuilder.class).newInstance(context, this);
        String tag = layout.getTag();
        AbstractFloatLayout shown = layouts.get(tag);
        if (shown == null) {
            layout.setupViews();
            layout.show();
            layouts.put(tag, layout);
        }
        return tag;
    }

    public AbstractFloatLayout getLayout(String tag) {
        return layouts.get(tag);
    }

    public void removeLayout(String tag) {
        AbstractFloatLayout layout = layouts.remove(tag);
        if (layout != null) {
            layout.close();
        }
    }

    public void removeAll() {
        for (AbstractFloatLayout layout : layouts.values()) {
            layout.close();
        }
        layouts.clear();
    }
}
