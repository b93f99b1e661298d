package com.zenvivex.yourbox.modules.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JSApplicationIllegalArgumentException;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.PixelUtil;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.zenvivex.yourbox.MainActivity;
import com.zenvivex.yourbox.host.BridgeStandIn;
import com.zenvivex.yourbox.host.ImeStandIn;
import com.zenvivex.yourbox.host.JsPromise;
import com.zenvivex.yourbox.modules.ui.image.ImageViewPlus;
import com.zenvivex.yourbox.modules.ui.image.ReactImageManager;
import com.zenvivex.yourbox.modules.ui.keyboard.KeyboardHeightModule;
import com.zenvivex.yourbox.modules.ui.keyboard.QDKeyboardAvoidingViewManager;
import com.zenvivex.yourbox.modules.ui.textinput.NativeChatTextInputManager;
import com.zenvivex.yourbox.utils.PrivacyUtils;
import com.zenvivex.yourbox.utils.SpUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class UiViewsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private BridgeStandIn bridge;
    private List<ReactPackage> packages;
    private MainActivity activity;
    private ThemedReactContext themed;
    private int nextTag = 3;
    @SuppressWarnings("rawtypes")
    private final Map<View, ViewManager> managers = new java.util.HashMap<>();

    @Before
    public void setUp() throws Exception {
        SpUtils.preferences = null;
        Application app = RuntimeEnvironment.getApplication();
        bridge = new BridgeStandIn(app);
        PrivacyUtils.markPrivacyAgreed();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge.context.onHostResume(activity);
        packages = new ArrayList<>(BridgeStandIn.packagesOf((ReactApplication) app));
        // The keyboard module and view managers, made as CustomPackage makes them.
        packages.add(new ReactPackage() {
            @Override
            public List<NativeModule> createNativeModules(ReactApplicationContext context) {
                return List.of(new KeyboardHeightModule(context));
            }

            @Override
            public List<ViewManager> createViewManagers(ReactApplicationContext context) {
                return List.of(new SheetInsetsViewManager(), new ReactImageManager(),
                        new QDKeyboardAvoidingViewManager(), new NativeChatTextInputManager());
            }
        });
        themed = bridge.uiManager(packages, activity);
    }

    /** A view of the manager of this JavaScript name with these props, shown in the activity. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private <T extends View> T show(String name, JavaOnlyMap props, int width, int height) {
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
    /** Runs the main looper over the next few frames, as the clock moves. */
    private static void frames() {
        for (int i = 0; i < 25; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    private void setProps(View view, JavaOnlyMap props) {
        managers.get(view).updateProperties(view, new ReactStylesDiffMap(props));
    }

    private List<Object> waitForViewEvents(String name, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (bridge.viewEvents(name).size() < count && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        return bridge.viewEvents(name);
    }

    private static Map<String, Object> map(Object payload) {
        return ((ReadableMap) payload).toHashMap();
    }

    @Test
    public void imageViewPlusLoadsALocalImageSizesItselfAndReportsTheSize() throws Exception {
        bridge.nativeModule(packages, "FrescoModule");
        File file = temp.newFile("photo.png");
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", file);
        String uri = file.toURI().toString();

        ImageViewPlus plain = show("ImageViewPlus", JavaOnlyMap.of(
                "source", JavaOnlyMap.of("uri", uri, "autoFit", false), "resizeMode", "contain"), 300, 10);
        Object ready = waitForViewEvents("ImageViewPlusEvent", 1).get(0);
        assertEquals(Map.of("width", "40", "height", "20"), map(ready));
        assertEquals(150, plain.getLayoutParams().height);
        assertEquals(ImageView.ScaleType.FIT_CENTER, plain.getScaleType());

        // autoFit decodes to the width that the view has been laid out with.
        ImageViewPlus fitted = show("ImageViewPlus", new JavaOnlyMap(), 200, 10);
        setProps(fitted, JavaOnlyMap.of("source", JavaOnlyMap.of("uri", uri, "autoFit", true)));
        List<Object> events = waitForViewEvents("ImageViewPlusEvent", 3);
        assertEquals(Map.of("width", "40", "height", "20"), map(events.get(events.size() - 1)));
        assertEquals(100, fitted.getLayoutParams().height);

        setProps(fitted, JavaOnlyMap.of("resizeMode", "stretch"));
        assertEquals(ImageView.ScaleType.FIT_XY, fitted.getScaleType());
        assertThrows(JSApplicationIllegalArgumentException.class,
                () -> setProps(fitted, JavaOnlyMap.of("resizeMode", "tile")));
    }

    @Test
    public void keyboardAvoidingViewMovesItsChildrenUpWhileTheKeyboardShows() {
        View view = show("QDKeyboardAvoidingView", new JavaOnlyMap(), 300, 600);
        int adjust = activity.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST;
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING, adjust);

        ImeStandIn.setHeight(400);
        frames();
        assertEquals(-400f, view.getTranslationY(), 0.5f);

        ImeStandIn.setHeight(0);
        frames();
        assertEquals(0f, view.getTranslationY(), 0.5f);
    }

    @Test
    public void sheetInsetsViewReportsTheKeyboardOverlapInDpWhenItChanges() {
        // The window keeps its size under the keyboard, so the keyboard covers the sheet.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        View view = show("QDSheetInsetsView", new JavaOnlyMap(), ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        view.invalidate();
        frames();
        List<Object> events = bridge.viewEvents("topSheetInsetsChange");
        assertEquals(1, events.size());
        assertEquals(0.0, map(events.get(0)).get("keyboard"));

        ImeStandIn.setHeight(300);
        view.invalidate();
        frames();
        events = bridge.viewEvents("topSheetInsetsChange");
        assertEquals(2, events.size());
        assertEquals((double) PixelUtil.toDIPFromPixel(300), map(events.get(1)).get("keyboard"));
        assertEquals(false, map(events.get(1)).get("landscape"));
    }

    @Test
    public void chatTextInputSubmitsOnEnterAndKeepsFocusWhenAsked() throws Exception {
        NativeChatTextInputManager.NativeChatEditText input = show("NativeChatTextInput", JavaOnlyMap.of(
                "submitLabel", "Go", "submitOnEnter", true, "keepFocusOnSubmit", true), 300, 100);
        input.setText("hello");
        input.requestFocusFromJS();
        assertTrue(input.isFocused());
        EditorInfo info = new EditorInfo();
        InputConnection connection = input.onCreateInputConnection(info);
        assertEquals("Go", info.actionLabel);
        assertEquals(EditorInfo.IME_ACTION_SEND, info.imeOptions & EditorInfo.IME_MASK_ACTION);

        connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        List<Object> submitted = waitForViewEvents("topSubmitEditing", 1);
        assertEquals(1, submitted.size());
        assertEquals("hello", map(submitted.get(0)).get("text"));
        assertTrue(input.isFocused());

        setProps(input, JavaOnlyMap.of("keepFocusOnSubmit", false));
        connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(2, waitForViewEvents("topSubmitEditing", 2).size());
        assertFalse(input.isFocused());
    }

    @Test
    public void keyboardHeightModuleReportsTheKeyboardWhileListening() throws Exception {
        KeyboardHeightModule module = bridge.nativeModule(packages, "KeyboardHeightModule");
        module.startListening();
        frames();
        ImeStandIn.setHeight(500);
        double dp = Math.ceil(PixelUtil.toDIPFromPixel(500));
        assertEquals(Map.of("height", dp, "visible", true), map(bridge.events("KeyboardHeightChanged").get(0)));
        assertEquals(Map.of("height", dp, "visible", true), map(bridge.events("KeyboardStateChanged").get(0)));
        JsPromise state = new JsPromise();
        module.getKeyboardState(state);
        assertEquals(Map.of("height", dp, "visible", true), map(state.value()));

        ImeStandIn.setHeight(0);
        assertEquals(Map.of("height", 0.0, "visible", false), map(bridge.events("KeyboardStateChanged").get(1)));
        module.stopListening();
        ImeStandIn.setHeight(500);
        assertEquals(2, bridge.events("KeyboardStateChanged").size());
    }

    /** A canvas that keeps the rectangles drawn on it and the colour each was drawn in. */
    private static final class RecordingCanvas extends Canvas {
        final List<String> rects = new ArrayList<>();

        @Override
        public void drawRect(float left, float top, float right, float bottom, Paint paint) {
            rects.add(String.format("%.0f,%.0f,%.0f,%.0f #%08X blur=%b", left, top, right, bottom,
                    paint.getColor(), paint.getMaskFilter() != null));
        }
    }

    @Test
    public void shadowPlusDrawsTheShadowThatItsPropsDescribe() {
        View view = show("ShadowPlus", JavaOnlyMap.of("shadowColor", 0xFF0000FF,
                "shadowOffset", JavaOnlyMap.of("width", 2, "height", 4), "shadowOpacity", 0.5), 100, 50);
        RecordingCanvas canvas = new RecordingCanvas();
        view.draw(canvas);
        int dx = Math.round(PixelUtil.toPixelFromDIP(2)), dy = Math.round(PixelUtil.toPixelFromDIP(4));
        String expected = String.format("%d,%d,%d,%d #800000FF blur=false", dx, dy, 100 + dx, 50 + dy);
        assertEquals(List.of(expected), canvas.rects);

        setProps(view, JavaOnlyMap.of("shadowRadius", 3, "shadowColor", 0xFFFF0000));
        canvas = new RecordingCanvas();
        view.draw(canvas);
        assertNotEquals(expected, canvas.rects.get(0));
        assertTrue(canvas.rects.get(0), canvas.rects.get(0).endsWith("#80FF0000 blur=true"));

        setProps(view, JavaOnlyMap.of("shadowOpacity", 0));
        canvas = new RecordingCanvas();
        view.draw(canvas);
        assertEquals(List.of(), canvas.rects);
    }
}
