package com.zenvivex.yourbox.modules.ui;

import static com.zenvivex.yourbox.ViewHost.frames;
import static com.zenvivex.yourbox.ViewHost.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JSApplicationIllegalArgumentException;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.uimanager.PixelUtil;
import com.zenvivex.yourbox.MainActivity;
import com.zenvivex.yourbox.ViewHost;
import com.zenvivex.yourbox.host.BridgeStandIn;
import com.zenvivex.yourbox.host.ImeStandIn;
import com.zenvivex.yourbox.host.JsPromise;
import com.zenvivex.yourbox.modules.ui.image.ImageViewPlus;
import com.zenvivex.yourbox.modules.ui.keyboard.KeyboardHeightModule;
import com.zenvivex.yourbox.modules.ui.textinput.NativeChatTextInputManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class UiViewsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private ViewHost host;
    private BridgeStandIn bridge;
    private List<ReactPackage> packages;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        host = new ViewHost();
        bridge = host.bridge;
        packages = host.packages;
        activity = host.activity;
    }

    @Test
    public void imageViewPlusLoadsALocalImageSizesItselfAndReportsTheSize() throws Exception {
        // FrescoModule is fetched from the bridge first, so it exists before any image loads.
        bridge.module("FrescoModule");
        File file = temp.newFile("photo.png");
        // The image is 40×20 px, an aspect of 2:1, which fixes every height below.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", file);
        String uri = file.toURI().toString();

        // Shown 300 px wide with autoFit off, the view's load event reports the pixel size as
        // strings. With "contain" the height becomes 300 × 20 / 40 = 150 and the scale type
        // FIT_CENTER.
        ImageViewPlus plain = host.show("ImageViewPlus", JavaOnlyMap.of(
                "source", JavaOnlyMap.of("uri", uri, "autoFit", false), "resizeMode", "contain"), 300, 10);
        Object ready = host.viewEvents("ImageViewPlusEvent", 1).get(0);
        assertEquals(Map.of("width", "40", "height", "20"), map(ready));
        assertEquals(150, plain.getLayoutParams().height);
        assertEquals(ImageView.ScaleType.FIT_CENTER, plain.getScaleType());

        // autoFit decodes to the width that the view has been laid out with.
        ImageViewPlus fitted = host.show("ImageViewPlus", new JavaOnlyMap(), 200, 10);
        host.setProps(fitted, JavaOnlyMap.of("source", JavaOnlyMap.of("uri", uri, "autoFit", true)));
        // Waits for three ImageViewPlusEvent events across both views and checks the newest. The
        // height is 200 × 20 / 40 = 100.
        List<Object> events = host.viewEvents("ImageViewPlusEvent", 3);
        assertEquals(Map.of("width", "40", "height", "20"), map(events.get(events.size() - 1)));
        assertEquals(100, fitted.getLayoutParams().height);

        // A JPEG goes through Fresco's JPEG transcoder before it is shown.
        File jpeg = temp.newFile("photo.jpg");
        // A 90×60 JPEG shown 360 px wide must get a height of 360 × 60 / 90 = 240.
        ImageIO.write(new BufferedImage(90, 60, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        // Counting the events first lets the wait below be for one new event.
        int before = bridge.viewEvents("ImageViewPlusEvent").size();
        ImageViewPlus photo = host.show("ImageViewPlus", JavaOnlyMap.of(
                "source", JavaOnlyMap.of("uri", jpeg.toURI().toString(), "autoFit", false)), 360, 10);
        List<Object> shown = host.viewEvents("ImageViewPlusEvent", before + 1);
        assertEquals(Map.of("width", "90", "height", "60"), map(shown.get(shown.size() - 1)));
        assertEquals(240, photo.getLayoutParams().height);

        // Matching a parent narrower than the screen, the view keeps the width it was laid out with.
        ImageViewPlus matched = host.show("ImageViewPlus", new JavaOnlyMap(), ViewGroup.LayoutParams.MATCH_PARENT, 10);
        View parent = (View) matched.getParent();
        // Right padding of a third of the parent's width makes its content narrower than the
        // screen. After frames() the view's laid-out width is read.
        parent.setPadding(0, 0, parent.getWidth() / 3, 0);
        ViewHost.frames();
        int laidOut = matched.getWidth();
        before = bridge.viewEvents("ImageViewPlusEvent").size();
        host.setProps(matched, JavaOnlyMap.of("source", JavaOnlyMap.of("uri", uri, "autoFit", false)));
        host.viewEvents("ImageViewPlusEvent", before + 1);
        // The view keeps its laid-out width, and by the 2:1 aspect its height is half of that.
        assertEquals(laidOut, matched.getLayoutParams().width);
        assertEquals(laidOut / 2, matched.getLayoutParams().height);
        // The padding is undone, so the rest of the test sees the parent at full width.
        parent.setPadding(0, 0, 0, 0);

        // "stretch" maps to FIT_XY, while "tile" has no mapping and setting it throws.
        host.setProps(fitted, JavaOnlyMap.of("resizeMode", "stretch"));
        assertEquals(ImageView.ScaleType.FIT_XY, fitted.getScaleType());
        assertThrows(JSApplicationIllegalArgumentException.class,
                () -> host.setProps(fitted, JavaOnlyMap.of("resizeMode", "tile")));
    }

    @Test
    public void keyboardAvoidingViewMovesItsChildrenUpWhileTheKeyboardShows() {
        View view = host.show("QDKeyboardAvoidingView", new JavaOnlyMap(), 300, 600);
        // Showing the view sets the window's adjust mode to ADJUST_NOTHING. SOFT_INPUT_MASK_ADJUST
        // isolates it from the other soft-input bits.
        int adjust = activity.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST;
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING, adjust);

        // A 400 px keyboard, after frames(), moves the view up by 400 px, within half a pixel.
        ImeStandIn.setHeight(400);
        frames();
        assertEquals(-400f, view.getTranslationY(), 0.5f);

        ImeStandIn.setHeight(0);
        frames();
        assertEquals(0f, view.getTranslationY(), 0.5f);

        // Turned to landscape with no keyboard, the view stays where it is.
        turnToLandscape();
        assertEquals(0f, view.getTranslationY(), 0.5f);

        // Detached before its posted setup runs, the view leaves no popup and the activity's mode.
        FrameLayout content = (FrameLayout) view.getParent();
        // The view is removed, added and removed again before frames() runs the posted work.
        // Afterwards the window's adjust mode must be ADJUST_RESIZE.
        content.removeView(view);
        content.addView(view);
        content.removeView(view);
        frames();
        adjust = activity.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST;
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE, adjust);
    }

    /** The device turns: the display becomes landscape and every window is laid out again. */
    private static void turnToLandscape() {
        // "+land" adds the landscape qualifier to the current configuration and keeps the rest.
        RuntimeEnvironment.setQualifiers("+land");
        // Every window root is asked to lay out again, and frames() then runs that layout.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            root.requestLayout();
        }
        frames();
    }

    @Test
    public void sheetInsetsViewReportsTheKeyboardOverlapInDpWhenItChanges() {
        // The window keeps its size under the keyboard, so the keyboard covers the sheet.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        View view = host.show("QDSheetInsetsView", new JavaOnlyMap(), ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // The view is invalidated before frames() so that it is drawn again in that pass.
        view.invalidate();
        frames();
        List<Object> events = bridge.viewEvents("topSheetInsetsChange");
        // The first pass sends exactly one event, with a keyboard overlap of 0.0.
        assertEquals(1, events.size());
        assertEquals(0.0, map(events.get(0)).get("keyboard"));

        ImeStandIn.setHeight(300);
        view.invalidate();
        frames();
        events = bridge.viewEvents("topSheetInsetsChange");
        // A 300 px keyboard adds exactly one more event. Its overlap is 300 px converted to dp,
        // widened from float to double to match the event map, and "landscape" is false.
        assertEquals(2, events.size());
        assertEquals((double) PixelUtil.toDIPFromPixel(300), map(events.get(1)).get("keyboard"));
        assertEquals(false, map(events.get(1)).get("landscape"));
    }

    @Test
    public void chatTextInputSubmitsOnEnterAndKeepsFocusWhenAsked() throws Exception {
        NativeChatTextInputManager.NativeChatEditText input = host.show("NativeChatTextInput", JavaOnlyMap.of(
                "submitLabel", "Go", "submitOnEnter", true, "keepFocusOnSubmit", true), 300, 100);
        input.setText("hello");
        // requestFocusFromJS must leave the input focused at once.
        input.requestFocusFromJS();
        assertTrue(input.isFocused());
        EditorInfo info = new EditorInfo();
        // Creating the input connection fills EditorInfo: submitLabel becomes actionLabel, and the
        // action, read through IME_MASK_ACTION, is IME_ACTION_SEND.
        InputConnection connection = input.onCreateInputConnection(info);
        assertEquals("Go", info.actionLabel);
        assertEquals(EditorInfo.IME_ACTION_SEND, info.imeOptions & EditorInfo.IME_MASK_ACTION);

        // An Enter down and up through the connection give one submit event carrying the text, and
        // focus stays because keepFocusOnSubmit is true.
        connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        List<Object> submitted = host.viewEvents("topSubmitEditing", 1);
        assertEquals(1, submitted.size());
        assertEquals("hello", map(submitted.get(0)).get("text"));
        assertTrue(input.isFocused());

        host.setProps(input, JavaOnlyMap.of("keepFocusOnSubmit", false));
        // Only a down is sent here, yet it yields the second event. So in a down/up pair the down
        // submits and the up adds nothing. With keepFocusOnSubmit false, the input loses focus.
        connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(2, host.viewEvents("topSubmitEditing", 2).size());
        assertFalse(input.isFocused());
    }

    @Test
    public void keyboardHeightModuleReportsTheKeyboardWhileListening() throws Exception {
        KeyboardHeightModule module = bridge.module("KeyboardHeightModule");
        // React methods run on the native modules thread.
        Thread modules = new Thread(module::startListening);
        modules.start();
        // join ensures startListening has returned before frames() runs.
        modules.join();
        frames();
        ImeStandIn.setHeight(500);
        // The expected height is 500 px converted to dp and rounded up by Math.ceil. The same map
        // must appear in KeyboardHeightChanged, in KeyboardStateChanged and from getKeyboardState.
        double dp = Math.ceil(PixelUtil.toDIPFromPixel(500));
        assertEquals(Map.of("height", dp, "visible", true), map(bridge.events("KeyboardHeightChanged").get(0)));
        assertEquals(Map.of("height", dp, "visible", true), map(bridge.events("KeyboardStateChanged").get(0)));
        JsPromise state = new JsPromise();
        module.getKeyboardState(state);
        assertEquals(Map.of("height", dp, "visible", true), map(state.value()));

        ImeStandIn.setHeight(0);
        // Hiding the keyboard sends a second state event, without frames(), with a height of 0.0
        // and visible false.
        assertEquals(Map.of("height", 0.0, "visible", false), map(bridge.events("KeyboardStateChanged").get(1)));
        // Turned to landscape with no keyboard, nothing is reported.
        turnToLandscape();
        // The turn to landscape adds no third state event.
        assertEquals(2, bridge.events("KeyboardStateChanged").size());
        module.stopListening();
        ImeStandIn.setHeight(500);
        // After stopListening, a new keyboard height sends nothing.
        assertEquals(2, bridge.events("KeyboardStateChanged").size());
    }

    /** A canvas that keeps the rectangles drawn on it and the colour each was drawn in. */
    private static final class RecordingCanvas extends Canvas {
        /**
         * Each rectangle is stored as "left,top,right,bottom #AARRGGBB blur=…", with the
         * coordinates rounded to whole numbers and the colour as eight hex digits. blur is true
         * when the paint has a mask filter.
         */
        final List<String> rects = new ArrayList<>();

        @Override
        public void drawRect(float left, float top, float right, float bottom, Paint paint) {
            rects.add(String.format("%.0f,%.0f,%.0f,%.0f #%08X blur=%b", left, top, right, bottom,
                    paint.getColor(), paint.getMaskFilter() != null));
        }
    }

    @Test
    public void shadowPlusDrawsTheShadowThatItsPropsDescribe() {
        // Blue 0xFF0000FF at opacity 0.5 with an offset of 2 by 4 dp.
        View view = host.show("ShadowPlus", JavaOnlyMap.of("shadowColor", 0xFF0000FF,
                "shadowOffset", JavaOnlyMap.of("width", 2, "height", 4), "shadowOpacity", 0.5), 100, 50);
        RecordingCanvas canvas = new RecordingCanvas();
        view.draw(canvas);
        // The offsets are converted to pixels and rounded, as the canvas format rounds.
        int dx = Math.round(PixelUtil.toPixelFromDIP(2)), dy = Math.round(PixelUtil.toPixelFromDIP(4));
        // Expected is one unblurred rectangle, the 100×50 view moved by the offset. The alpha 0.5
        // × 255 = 127.5 comes out as 0x80, giving #800000FF.
        String expected = String.format("%d,%d,%d,%d #800000FF blur=false", dx, dy, 100 + dx, 50 + dy);
        assertEquals(List.of(expected), canvas.rects);

        // With radius 3 the rectangle differs from the unblurred one and its paint has a mask
        // filter. The new red keeps the earlier opacity of 0.5, giving #80FF0000.
        host.setProps(view, JavaOnlyMap.of("shadowRadius", 3, "shadowColor", 0xFFFF0000));
        canvas = new RecordingCanvas();
        view.draw(canvas);
        assertNotEquals(expected, canvas.rects.get(0));
        assertTrue(canvas.rects.get(0), canvas.rects.get(0).endsWith("#80FF0000 blur=true"));

        // At opacity 0 nothing is drawn at all.
        host.setProps(view, JavaOnlyMap.of("shadowOpacity", 0));
        canvas = new RecordingCanvas();
        view.draw(canvas);
        assertEquals(List.of(), canvas.rects);
    }
}
