/*
 * Robolectric tests of the RNLoading native module. Each test resets the static
 * SpUtils.preferences, builds a main activity over a new bridge, shows its window and looks the
 * module up by name. showLoading reports its outcome through a JsPromise. The non-modal case adds
 * a view on top of the activity content, and that view carries the ref id the promise resolves
 * with. The modal case shows a dialog. In both cases hideLoading with that id removes what was
 * shown, and bad props or a module with no activity reject the promise.
 */
package com.evsavel.ext.loading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.evsavel.ext.loading.base.RefLinearLayout;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaOnlyMap;
import com.zenvivex.yourbox.MainActivity;
import com.zenvivex.yourbox.ViewHost;
import com.zenvivex.yourbox.host.BridgeStandIn;
import com.zenvivex.yourbox.host.JsPromise;
import com.zenvivex.yourbox.utils.SpUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RNLoadingModuleTest {
    /**
     * A minimal Lottie composition, 100 wide and 100 high, with no layers. The first test reads
     * that width back from the parsed composition.
     */
    private static final String ANIMATION = "{\"v\":\"5.5.7\",\"fr\":30,\"ip\":0,\"op\":30,\"w\":100,\"h\":100,\"layers\":[]}";

    private Application app;
    private List<ReactPackage> packages;
    private MainActivity activity;
    private RNLoadingModule module;

    @Before
    public void setUp() throws Exception {
        // This is a static field, so it is reset before the application, the bridge and the
        // activity are obtained for each test.
        SpUtils.preferences = null;
        app = RuntimeEnvironment.getApplication();
        packages = BridgeStandIn.packagesOf((ReactApplication) app);
        BridgeStandIn bridge = new BridgeStandIn(app);
        activity = ViewHost.mainActivity(bridge);
        BridgeStandIn.showWindow(activity);
        // The window is shown before the module is taken. The third test builds a second bridge
        // with no activity and looks the module up from the same packages.
        module = bridge.nativeModule(packages, "RNLoading");
    }

    private JsPromise show(JavaOnlyMap props) {
        JsPromise shown = new JsPromise();
        module.showLoading(props, shown);
        return shown;
    }

    private JsPromise hide(int refId) {
        JsPromise hidden = new JsPromise();
        module.hideLoading(refId, hidden);
        // Idling the main looper for 500 ms lets any work queued on the main thread run before the
        // caller inspects the view tree or the promise.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        return hidden;
    }

    @Test
    public void anOverlayShowsTheAnimationOverTheActivityUntilItIsHidden() throws Exception {
        // All props go in as strings. Modal "0" selects the overlay rather than a dialog, and the
        // promise resolves with the ref id as an Integer.
        int refId = (Integer) show(JavaOnlyMap.of("modal", "0", "animationJSON", ANIMATION, "title", "Wait",
                "backgroundAlpha", "0.4", "width", "100", "height", "80")).value();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The newest child of the content frame is the last one, so that child is the overlay that
        // was just added.
        View top = content.getChildAt(content.getChildCount() - 1);
        assertEquals(refId, ((RefLinearLayout) top).getRefId());
        assertEquals("Wait", ((TextView) top.findViewById(R.id.tv_loding)).getText().toString());
        ViewGroup loadingContent = top.findViewById(R.id.loading_content);
        LottieAnimationView animation = (LottieAnimationView) loadingContent.getChildAt(0);
        // The height prop "80" reaches the animation's layout params as 80.
        assertEquals(80, animation.getLayoutParams().height);
        // The composition may be parsed off the main thread. Each turn idles the looper 20 ms and
        // sleeps 10 ms, for up to 500 turns, and the loop stops as soon as a composition is set.
        for (int i = 0; i < 500 && animation.getComposition() == null; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertEquals(100, animation.getComposition().getBounds().width());

        // The first hide resolves with an empty string and detaches the view. A second hide with
        // the same id is rejected with a message that names the id.
        assertEquals("", hide(refId).value());
        assertEquals(-1, content.indexOfChild(top));
        JsPromise again = hide(refId);
        assertTrue(again.isRejected());
        assertEquals("loading view refid:" + refId + ",not found. ", again.message());
    }

    @Test
    public void aModalLoadingShowsInADialogThatOnlyItsIdCloses() {
        // modal "1" selects a dialog. canDismiss is passed as a boolean false, not a string.
        int refId = (Integer) show(JavaOnlyMap.of("modal", "1", "animationJSON", ANIMATION, "canDismiss", false)).value();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // With canDismiss false, a back press leaves the dialog showing. Only hideLoading with its
        // ref id closes it.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        assertEquals("", hide(refId).value());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void badPropsAndAMissingActivityAreRefused() throws Exception {
        // Three prop sets are refused: modal "2" is neither "0" nor "1", width "wide" is not a
        // number, and the third map has no modal at all.
        assertTrue(show(JavaOnlyMap.of("modal", "2", "animationJSON", ANIMATION)).isRejected());
        assertTrue(show(JavaOnlyMap.of("modal", "0", "width", "wide", "animationJSON", ANIMATION)).isRejected());
        assertTrue(show(JavaOnlyMap.of("animationJSON", ANIMATION)).isRejected());

        // No main activity is created for this second bridge, so showLoading has no window to use
        // and rejects.
        RNLoadingModule withoutActivity = new BridgeStandIn(app).nativeModule(packages, "RNLoading");
        JsPromise shown = new JsPromise();
        withoutActivity.showLoading(JavaOnlyMap.of("modal", "0", "animationJSON", ANIMATION), shown);
        assertTrue(shown.isRejected());
    }
}
