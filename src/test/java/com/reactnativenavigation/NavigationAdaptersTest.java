/*
 * Tests small navigation pieces under Robolectric: the top bar animator, parsing of a bottom tab
 * right option, several one-method helper classes, and the matrix animator evaluator on a React
 * image view. The animator test binds a TopBar to a stack layout. After each hide or show it idles
 * the main looper for a second, so the animation finishes before its end state is checked. The
 * last test loads Fresco through the bridge's FrescoModule before creating the ReactImageView,
 * which takes a drawee controller builder from Fresco.
 */
package com.reactnativenavigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.core.view.WindowInsetsCompat;

import app.sidemenu.insets.SideMenuInsetsListener;
import app.views.adapters.MatrixAnimatorEvaluator;
import app.views.adapters.TextViewColorGetter;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.react.ReactApplication;
import com.facebook.react.views.image.ReactImageView;

import com.reactnativenavigation.options.AnimationOptions;
import com.reactnativenavigation.options.BottomTabRightOption;
import com.reactnativenavigation.utils.AlwaysMatcher;
import com.reactnativenavigation.utils.PairBooleanReducer;
import com.reactnativenavigation.utils.ViewControllerFunc;
import com.reactnativenavigation.utils.ViewFunc;
import com.reactnativenavigation.viewcontrollers.viewcontroller.ViewController;
import com.reactnativenavigation.views.element.animators.MatrixAnimator;
import com.reactnativenavigation.viewcontrollers.stack.topbar.TopBarAnimator;
import com.reactnativenavigation.views.stack.StackLayout;
import com.reactnativenavigation.views.stack.topbar.TopBar;

import com.zenvivex.yourbox.host.BridgeStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class NavigationAdaptersTest {

    @Test
    public void theTopBarAnimatorHidesAndShowsWithAndWithoutAnimationOptions() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TopBar topBar = new TopBar(activity);
        // The 56 here matches the height passed to showWithOptions below, which starts the bar 56
        // pixels up.
        topBar.setMinimumHeight(56);
        TopBarAnimator animator = new TopBarAnimator();
        animator.bind(topBar, new StackLayout(activity, "stack1"));

        animator.hide(0, 0);
        // The animation is running until the looper plays it out, and then the bar is GONE.
        assertTrue(animator.isAnimating());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, topBar.getVisibility());
        assertFalse(animator.isAnimating());

        // The id matches the stack's and the duration is 200 ms. The bar turns visible at once at
        // translationY -56 and slides to 0 when the looper runs.
        animator.showWithOptions(new AnimationOptions(new JSONObject().put("id", "stack1").put("duration", 200)), 56);
        assertEquals(View.VISIBLE, topBar.getVisibility());
        assertEquals(-56f, topBar.getTranslationY(), 0.01f);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0f, topBar.getTranslationY(), 0.01f);

        AtomicBoolean hidden = new AtomicBoolean();
        // Options built from null JSON still hide with an animation. isHiding stays true until the
        // looper runs; then the callback fires and the bar is GONE.
        animator.hideWithOptions(new AnimationOptions(null), () -> hidden.set(true), 0, 0);
        assertTrue(animator.isHiding());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(hidden.get());
        assertEquals(View.GONE, topBar.getVisibility());
    }

    @Test
    public void bottomTabRightOptionParsesItsFieldsAndDefaultsWhenAbsent() throws Exception {
        // titleColor is given as a hex string and parses to the same int as Color.RED;
        // contentBgColor is already an int.
        BottomTabRightOption options = BottomTabRightOption.fromJson(new JSONObject()
                .put("title", "New").put("titleFont", 12).put("titleColor", "#FF0000").put("contentBgColor", Color.BLUE));
        assertTrue(options.hasTitle());
        assertEquals("New", options.title.get());
        assertEquals(12, (int) options.titleFont.get());
        assertEquals(Color.RED, (int) options.titleColor.get());
        assertEquals(Color.BLUE, (int) options.contentBgColor.get());
        assertFalse(options.content.hasValue());

        // Null JSON gives an option with nothing set, and the call does not throw.
        BottomTabRightOption none = BottomTabRightOption.fromJson(null);
        assertFalse(none.hasTitle());
        assertFalse(none.contentColor.hasValue());
        // AlwaysMatcher accepts anything, null included.
        assertTrue(new AlwaysMatcher().match(null));
    }

    @Test
    public void theNavigationFunctionsAndViewAdaptersDoWhatTheyName() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = new View(activity);
        // ViewFunc reports visibility: true while the view is VISIBLE and false once it is GONE.
        assertEquals(true, new ViewFunc().run(view));
        view.setVisibility(View.GONE);
        assertEquals(false, new ViewFunc().run(view));

        ViewController<FrameLayout> controller = new ViewController<FrameLayout>() {
            @Override
            protected FrameLayout createView() {
                return new FrameLayout(activity);
            }
        };
        // ViewControllerFunc is false before getView creates the view and true after.
        assertEquals(false, new ViewControllerFunc().run(controller));
        controller.getView();
        assertEquals(true, new ViewControllerFunc().run(controller));

        // PairBooleanReducer is true only when the incoming value is true and both members of the
        // pair are equal.
        assertEquals(true, new PairBooleanReducer().reduce(Pair.create("a", "a"), true));
        assertEquals(false, new PairBooleanReducer().reduce(Pair.create("a", "b"), true));
        assertEquals(false, new PairBooleanReducer().reduce(Pair.create("a", "a"), false));

        TextView text = new TextView(activity);
        text.setTextColor(Color.GREEN);
        // The getter returns the color set on the TextView.
        assertEquals(Color.GREEN, new TextViewColorGetter().getTextColor(text));

        WindowInsetsCompat insets = new WindowInsetsCompat.Builder().build();
        // The listener returns the same insets object it was given.
        assertSame(insets, new SideMenuInsetsListener().onApplyWindowInsets(view, insets));

        // React Native starts Fresco with its FrescoModule.
        new BridgeStandIn(activity.getApplication())
                .nativeModule(BridgeStandIn.packagesOf((ReactApplication) activity.getApplication()), "FrescoModule");
        ReactImageView image = new ReactImageView(activity, Fresco.newDraweeControllerBuilder(), null, null);
        // At fraction 0.25, the evaluator gives the image an interpolating scale type that starts
        // from CENTER_CROP and has value 0.25.
        new MatrixAnimatorEvaluator(image, new MatrixAnimator(ScalingUtils.ScaleType.CENTER_CROP, ScalingUtils.ScaleType.FIT_CENTER))
                .evaluate(0.25f, 0f, 1f);
        ScalingUtils.InterpolatingScaleType scale = (ScalingUtils.InterpolatingScaleType) image.getHierarchy().getActualImageScaleType();
        assertEquals(0.25f, scale.getValue(), 0.001f);
        assertSame(ScalingUtils.ScaleType.CENTER_CROP, scale.getScaleTypeFrom());
    }
}
