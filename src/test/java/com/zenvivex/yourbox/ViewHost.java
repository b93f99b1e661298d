package com.zenvivex.yourbox;

import android.app.Application;
import android.view.View;
import android.widget.FrameLayout;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.zenvivex.yourbox.host.BridgeStandIn;
import com.zenvivex.yourbox.utils.PrivacyUtils;
import com.zenvivex.yourbox.utils.SpUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The app started past its consent into MainActivity, with React Native's UI manager over the
 * packages that MainApplication lists, for tests of views as React Native
 * creates, updates and commands them.
 */
public final class ViewHost {
    public final BridgeStandIn bridge;
    public final List<ReactPackage> packages;
    public final MainActivity activity;
    private final ThemedReactContext themed;
    private int nextTag = 3;
    @SuppressWarnings("rawtypes")
    private final Map<View, ViewManager> managers = new HashMap<>();

    public ViewHost() throws Exception {
        SpUtils.preferences = null;
        Application app = RuntimeEnvironment.getApplication();
        bridge = new BridgeStandIn(app);
        activity = mainActivity(bridge);
        packages = BridgeStandIn.packagesOf((ReactApplication) app);
        themed = bridge.uiManager(packages, activity);
    }

    /** MainActivity, started past the consent screen and resumed for React Native on this bridge. */
    public static MainActivity mainActivity(BridgeStandIn bridge) {
        PrivacyUtils.markPrivacyAgreed();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge.context.onHostResume(activity);
        return activity;
    }

    /** A view of the manager of this JavaScript name with these props, shown in the activity. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public <T extends View> T show(String name, JavaOnlyMap props, int width, int height) {
        for (ViewManager manager : bridge.viewManagers(packages)) {
            if (manager.getName().equals(name)) {
                View view = manager.createView(nextTag, themed, null, null, null);
                nextTag += 2;
                managers.put(view, manager);
                manager.updateProperties(view, new ReactStylesDiffMap(props));
                FrameLayout content = activity.findViewById(android.R.id.content);
                content.addView(view, new FrameLayout.LayoutParams(width, height));
                frames();
                return (T) view;
            }
        }
        throw new AssertionError("no view manager " + name);
    }

    @SuppressWarnings("unchecked")
    public void setProps(View view, JavaOnlyMap props) {
        managers.get(view).updateProperties(view, new ReactStylesDiffMap(props));
    }

    @SuppressWarnings("unchecked")
    public void command(View view, String name, Object... args) {
        managers.get(view).receiveCommand(view, name, JavaOnlyArray.of(args));
    }

    /** Runs the main looper over the next few frames, as the clock moves. */
    public static void frames() {
        for (int i = 0; i < 25; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    /** The view events of this name, after waiting up to ten seconds for count of them. */
    public List<Object> viewEvents(String name, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (bridge.viewEvents(name).size() < count && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        return bridge.viewEvents(name);
    }

    public static Map<String, Object> map(Object payload) {
        return ((ReadableMap) payload).toHashMap();
    }
}
