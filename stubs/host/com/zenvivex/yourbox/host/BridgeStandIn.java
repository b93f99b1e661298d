/*
 * The bridge stand-in: React Native's JavaScript side does not run on the JVM. It hands a
 * ReactApplicationContext a CatalystInstance whose JavaScript modules record each call that native
 * code makes on them (events sent through RCTDeviceEventEmitter.emit or RCTEventEmitter.receiveEvent),
 * and whose message queues run their work at once on the calling thread. Native modules and view
 * managers are made from an application's React Native packages, as React Native makes them; the
 * UI manager, once set up, delivers view events to RCTEventEmitter on the next frame. As on a
 * device, where the app's content providers start with its process, the providers that the
 * manifest declares run before React Native does (Robolectric makes them only on first use).
 */
package com.zenvivex.yourbox.host;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import com.facebook.react.BaseReactPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.queue.MessageQueueThread;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.internal.AndroidChoreographerProvider;
import com.facebook.react.modules.core.ReactChoreographer;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;

import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.time.Duration;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;

public final class BridgeStandIn {
    /** One call that native code made on a JavaScript module. */
    public static final class JsCall {
        public final String module;
        public final String method;
        public final List<Object> args;

        JsCall(String module, String method, Object[] args) {
            this.module = module;
            this.method = method;
            this.args = args == null ? List.of() : Arrays.asList(args);
        }
    }

    private interface Handler {
        Object invoke(Method method, Object[] args) throws Throwable;
    }

    private final List<JsCall> calls = new CopyOnWriteArrayList<>();
    private UIManagerModule uiManager;
    public final ReactApplicationContext context;

    public BridgeStandIn(Context base) {
        try {
            PackageInfo app = base.getPackageManager().getPackageInfo(base.getPackageName(), PackageManager.GET_PROVIDERS);
            for (ProviderInfo provider : app.providers) {
                base.getContentResolver().acquireContentProviderClient(provider.authority).close();
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        context = new ReactApplicationContext(base);
        context.initializeWithInstance(proxy(CatalystInstance.class, this::catalystInstance));
    }

    /** The packages that the application's ReactNativeHost lists, as React Native asks for them. */
    public static List<ReactPackage> packagesOf(ReactApplication application) throws Exception {
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<ReactPackage> packages = (List<ReactPackage>) getPackages.invoke(application.getReactNativeHost());
        return packages;
    }

    /** The module of this JavaScript name from the packages that the application lists. */
    public <T extends NativeModule> T module(String name) {
        try {
            return nativeModule(packagesOf((ReactApplication) context.getApplicationContext()), name);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The JavaScript names of the native modules that the packages offer. */
    public List<String> moduleNames(List<ReactPackage> packages) {
        List<String> names = new ArrayList<>();
        for (ReactPackage reactPackage : packages) {
            if (reactPackage instanceof BaseReactPackage) {
                names.addAll(((BaseReactPackage) reactPackage).getReactModuleInfoProvider().getReactModuleInfos().keySet());
            } else {
                for (NativeModule module : reactPackage.createNativeModules(context)) {
                    names.add(module.getName());
                }
            }
        }
        return names;
    }

    @SuppressWarnings("rawtypes")
    public List<ViewManager> viewManagers(List<ReactPackage> packages) {
        List<ViewManager> managers = new ArrayList<>();
        for (ReactPackage reactPackage : packages) {
            managers.addAll(reactPackage.createViewManagers(context));
        }
        return managers;
    }

    /** The module of this JavaScript name, made and initialized as React Native does on first use. */
    public <T extends NativeModule> T nativeModule(List<ReactPackage> packages, String name) {
        for (ReactPackage reactPackage : packages) {
            NativeModule found = null;
            if (reactPackage instanceof BaseReactPackage) {
                BaseReactPackage base = (BaseReactPackage) reactPackage;
                if (base.getReactModuleInfoProvider().getReactModuleInfos().containsKey(name)) {
                    found = base.getModule(name, context);
                }
            } else {
                for (NativeModule module : reactPackage.createNativeModules(context)) {
                    if (module.getName().equals(name)) {
                        found = module;
                    }
                }
            }
            if (found != null) {
                found.initialize();
                @SuppressWarnings("unchecked")
                T module = (T) found;
                return module;
            }
        }
        throw new AssertionError("no native module " + name);
    }

    /**
     * Shows the activity's window as a device's window manager does for a resumed activity (and
     * Robolectric does not), with frames 16 ms apart as the clock moves.
     */
    public static void showWindow(Activity activity) {
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
    }

    /**
     * Starts React Native's UI manager over the packages' view managers, as the bridge does, for
     * views shown in this activity. Its UI and event queues run on every frame.
     */
    public ThemedReactContext uiManager(List<ReactPackage> packages, Activity activity) {
        showWindow(activity);
        ReflectionHelpers.setStaticField(ReactChoreographer.class, "sInstance", null);
        ReactChoreographer.initialize(AndroidChoreographerProvider.getInstance());
        uiManager = new UIManagerModule(context, viewManagers(packages), -1);
        uiManager.initialize();
        return new ThemedReactContext(context, activity);
    }

    /** The payloads of the view events that reached RCTEventEmitter under this name, oldest first. */
    public List<Object> viewEvents(String name) {
        return payloads("RCTEventEmitter", "receiveEvent", 1, name);
    }

    /** The payloads of the RCTDeviceEventEmitter events sent under this name, oldest first. */
    public List<Object> events(String name) {
        return payloads("RCTDeviceEventEmitter", "emit", 0, name);
    }

    /** The argument after the name, in each call of this JavaScript method with that name. */
    private List<Object> payloads(String module, String method, int nameIndex, String name) {
        List<Object> payloads = new ArrayList<>();
        for (JsCall call : calls) {
            if (call.module.equals(module) && call.method.equals(method) && name.equals(call.args.get(nameIndex))) {
                payloads.add(call.args.get(nameIndex + 1));
            }
        }
        return payloads;
    }

    private Object catalystInstance(Method method, Object[] args) {
        switch (method.getName()) {
            case "getReactQueueConfiguration":
                MessageQueueThread queue = proxy(MessageQueueThread.class, this::queue);
                return proxy(ReactQueueConfiguration.class, (m, a) -> m.getReturnType() == MessageQueueThread.class ? queue : null);
            case "getJSModule":
                Class<?> type = (Class<?>) args[0];
                return proxy(type, (m, a) -> {
                    calls.add(new JsCall(type.getSimpleName(), m.getName(), a));
                    return null;
                });
            case "getNativeModule":
                return args[0] == UIManagerModule.class || "UIManager".equals(args[0]) ? uiManager : null;
            case "hasNativeModule":
                return args[0] == UIManagerModule.class && uiManager != null;
            default:
                return defaultValue(method.getReturnType());
        }
    }

    private Object queue(Method method, Object[] args) throws Exception {
        switch (method.getName()) {
            case "runOnQueue":
                ((Runnable) args[0]).run();
                return true;
            case "callOnQueue":
                FutureTask<?> task = new FutureTask<>((Callable<?>) args[0]);
                task.run();
                return task;
            case "isOnThread":
            case "isIdle":
                return true;
            default:
                return defaultValue(method.getReturnType());
        }
    }

    private static Object defaultValue(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        if (type == double.class) return 0d;
        if (type == float.class) return 0f;
        return null;
    }

    private static <T> T proxy(Class<T> type, Handler handler) {
        Object instance = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals":
                        return self == args[0];
                    case "hashCode":
                        return System.identityHashCode(self);
                    default:
                        return type.getSimpleName() + " stand-in";
                }
            }
            return handler.invoke(method, args);
        });
        return type.cast(instance);
    }
}
