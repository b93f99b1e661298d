/*
 * Exposes showLoading and hideLoading to React Native under the name RNLoading, both run on the
 * current activity's UI thread. showLoading builds a view with a looping Lottie animation, shows
 * it as a view or a dialog, stores a weak reference to it in the static map under the current
 * sDialogIndex, and resolves with that index. hideLoading looks up that index, dismisses by type
 * and removes the entry.
 */
package com.evsavel.ext.loading;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.evsavel.ext.loading.base.BaseWeakRef;
import com.evsavel.ext.loading.base.RefDialog;
import com.evsavel.ext.loading.base.RefLinearLayout;
import com.evsavel.ext.loading.utils.DensityUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class RNLoadingModule extends ReactContextBaseJavaModule {

  private final ReactApplicationContext reactContext;


  /**
   * Maps each id resolved by showLoading to a weak reference, so the map does not keep a loading
   * view alive.
   */
  private static HashMap<Integer, WeakReference<BaseWeakRef>> loadingRefs;
  /**
   * Starts at 1 and grows only after a loading object is shown and its id is resolved.
   */
  private static int sDialogIndex = 1;

  public RNLoadingModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
    // Each new module instance replaces the shared map, which drops all ids stored before.
    loadingRefs = new HashMap<>();

  }

  @Override
  public String getName() {
    return "RNLoading";
  }

  /**
   * Returns null on any failure; the stack trace is printed and showLoading turns the null into a
   * rejection.
   */
  private View generateLoadingView(Activity activity, String text, float backgroundAlpha, int width, int height, String animationJSON, int refID) {
    try {

      View loadingView = LayoutInflater.from(activity).inflate(R.layout.evsavel_common_loading_dialog, null);

      TextView tvText = loadingView.findViewById(R.id.tv_loding);
      LinearLayout loadingContent = loadingView.findViewById(R.id.loading_content);
      if (!TextUtils.isEmpty(text)) {
        tvText.setText(text);
      }
      // backgroundAlpha is inverted: 0 gives alpha 255, fully opaque black, while 0.4 gives (1 -
      // 0.4) * 255 = 153.
      loadingView.setBackgroundColor(Color.argb((int) ((1 - backgroundAlpha) * 255), 0, 0, 0));
      LottieAnimationView lottieAnimationView = new LottieAnimationView(activity);
      // The dialog id, as a string, is passed as the cache key for the parsed animation.
      lottieAnimationView.setAnimationFromJson(animationJSON, refID + "");
      lottieAnimationView.setRepeatCount(Integer.MAX_VALUE);
      // width and height arrive in dp and are converted to pixels.
      lottieAnimationView.setLayoutParams(new LinearLayout.LayoutParams(
              DensityUtils.dp2px(activity, width),
              DensityUtils.dp2px(activity, height))
      );
      // Index 0 puts the animation before the other children of loadingContent.
      loadingContent.addView(lottieAnimationView, 0);
      lottieAnimationView.playAnimation();

      return loadingView;
    } catch (Throwable e) {
      e.printStackTrace();
    }
    return null;
  }

  @ReactMethod
  public void showLoading(final ReadableMap props, Promise promise) {
    final Activity currentActivity = getCurrentActivity();
    if (currentActivity == null) {
      promise.reject(new Throwable("getCurrentActivity is null method return."));
      return;
    }
    currentActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
          try {
            // All props arrive as strings; a value that does not parse as a number throws and
            // rejects the promise.
            if (props != null) {


              String modalType = props.getString("modal");
              if (modalType == null) {
                throw new Throwable("showLoading props modalType can not be null");
              }
              // Missing values fall back to alpha 0 and a 180 by 180 dp animation.
              float backgroundAlpha = Float.parseFloat(props.getString("backgroundAlpha") == null ? "0" : props.getString("backgroundAlpha"));
              int width = Integer.parseInt(props.getString("width") == null ? "180" : props.getString("width"));
              int height = Integer.parseInt(props.getString("height") == null ? "180" : props.getString("height"));
              String animationJSON = props.getString("animationJSON");
              String text = props.hasKey("title") ? props.getString("title") : "";
              // The dialog is cancelable unless canDismiss is sent as false; this flag is only
              // passed in dialog mode.
              boolean canDismiss = props.hasKey("canDismiss") ? props.getBoolean("canDismiss") : true;
              View loadingView = generateLoadingView(currentActivity, text, backgroundAlpha, width, height, animationJSON, sDialogIndex);
              if (loadingView == null) {
                throw new Throwable("loadingView create error ,can not be null ,check the log in console. ");
              }

              Object loadingObject = null;
              // modal "0" adds the view through LoadingViewUtils, "1" shows it in a dialog;
              // anything else rejects.
              switch (modalType) {
                case "0":

                  loadingObject = LoadingViewUtils.showView(currentActivity, loadingView, sDialogIndex);
                  break;
                case "1":
                  loadingObject = LoadingDialogUtils.showDialog(currentActivity, loadingView, canDismiss, sDialogIndex);
                  break;
                default:
                  throw new Throwable(String.format("loading view type:%s,no support. ", modalType));
              }
              if (loadingObject != null) {
                WeakReference<BaseWeakRef> baseWeakRefWeakReference = new WeakReference<>((BaseWeakRef) loadingObject);
                loadingRefs.put(sDialogIndex, baseWeakRefWeakReference);
                // The id is resolved before the counter grows, so the caller gets the key under
                // which the object is stored.
                promise.resolve(sDialogIndex);
                sDialogIndex++;
              }


            } else {
              throw new Throwable("showLoading props can not be null");
            }
          } catch (Throwable e) {
            e.printStackTrace();
            promise.reject(e);
          }
      }
    });
  }

  @ReactMethod
  public void hideLoading(final int refId, Promise promise) {
    final Activity currentActivity = getCurrentActivity();
    if (currentActivity == null) {
      promise.reject(new Throwable("getCurrentActivity is null method return."));
      return;
    }
    currentActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        WeakReference<BaseWeakRef> baseWeakRefWeakReference = loadingRefs.get(refId);
        if (baseWeakRefWeakReference != null) {
          BaseWeakRef baseWeakRef = baseWeakRefWeakReference.get();
          if (baseWeakRef instanceof RefDialog) {
            try {
              // dismissDialog does not consult refId, so it closes whichever dialog
              // LoadingDialogUtils holds.
              LoadingDialogUtils.dismissDialog(refId);
              loadingRefs.remove(refId);
              promise.resolve("");
            } catch (Throwable e) {
              e.printStackTrace();
              promise.reject(e);
            }

          } else if (baseWeakRef instanceof RefLinearLayout) {
            try {
              LoadingViewUtils.dismissView((RefLinearLayout) baseWeakRef);
              loadingRefs.remove(refId);
              promise.resolve("");
            } catch (Throwable e) {
              e.printStackTrace();
              promise.reject(e);
            }
          } else {
            // The loading object was collected: it is gone, so its entry goes too.
            loadingRefs.remove(refId);
            promise.reject(String.format("loading view refid:%d,not found. ", refId));
          }
        } else {
          // Unknown or already removed ids reject with a message string.
          promise.reject(String.format("loading view refid:%d,not found. ", refId));
        }
      }
    });
  }
}
