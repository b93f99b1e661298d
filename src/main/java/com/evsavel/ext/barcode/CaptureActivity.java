/*
 * Runs a full-screen barcode scanner that turns a code decoded from the camera, typed by hand or
 * read from a picked album image into one result path, handleResult, which reports to a callback
 * and finishes. Callers launch it through start or startWithParams, which park the callback in a
 * static field that onCreate moves into the instance. Intent extras set the texts, the
 * orientation, the album button and the manual input row. onResume and onPause pair the setup and
 * teardown of the camera, capture handler, wake lock and inactivity timer. The hasSurface flag
 * decides whether the camera opens at once or waits for surfaceCreated.
 */
package com.evsavel.ext.barcode;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.evsavel.ext.barcode.utils.DensityUtils;
import com.evsavel.ext.barcode.zxing.camera.CameraManager;
import com.evsavel.ext.barcode.zxing.core.CaptureActivityHandler;
import com.evsavel.ext.barcode.zxing.core.FinishListener;
import com.evsavel.ext.barcode.zxing.core.InactivityTimer;
import com.evsavel.ext.barcode.zxing.core.ViewfinderView;
import com.evsavel.ext.barcode.zxing.executor.ResultHandler;
import com.evsavel.ext.barcode.zxing.local.DecodeImgCallback;
import com.evsavel.ext.barcode.zxing.local.DecodeImgThread;
import com.evsavel.ext.barcode.zxing.local.ImageUtil;
import com.evsavel.ext.log.DevLog;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * This activity opens the camera and scans a barcode. It draws a viewfinder to
 * help the user place the barcode correctly, and also accepts a code typed in
 * by hand or an image picked from the album.
 */
public class CaptureActivity extends AppCompatActivity implements SurfaceHolder.Callback {

  public static final String TAG = "CaptureActivity";

  public enum IntentSource {
    ZXING_LINK,
    NONE
  }

  /**
   * Created in setupViews and shared with the viewfinder; the camera driver is opened in
   * initCamera and closed in onPause.
   */
  public CameraManager cameraManager;
  /**
   * Null until initCamera succeeds; onPause quits and clears it and onResume clears it again, so
   * each resume builds a fresh handler.
   */
  public CaptureActivityHandler captureHandler;
  public Result lastResult;
  /**
   * True between surfaceCreated and surfaceDestroyed; onResume uses it to choose between opening
   * the camera now and waiting for the callback.
   */
  public boolean hasSurface;
  public IntentSource intentSource;
  /**
   * Reset to null on every resume and handed as it stands to the capture handler when that is
   * built.
   */
  public Collection<BarcodeFormat> decodeFormats;
  public Map<DecodeHintType, ?> decodeHints;
  public String characterSet;
  public InactivityTimer inactivityTimer;
  public ViewfinderView viewfinderView;
  public TextView titleView;
  public TextView confirmView;

  public View editTextLayout;
  public TextView albumView;
  public TextView statusView;
  public EditText inputEditText;
  /**
   * Acquired in onResume only while null, and released and nulled in onPause once held.
   */
  public PowerManager.WakeLock wakeLock = null;
  public File photoFile;
  public String titleText = "";
  public String photoText = "";
  /**
   * Holds the raw isShowAlbum extra; only the exact value "1" wires up the album button.
   */
  public String isShowAlbum = "";
  public String inputConfirmText = "";
  public String inputHintText = "";
  public String hintText = "";
  /**
   * Taken from staticCallback in onCreate and invoked by handleResult with each nonempty result;
   * null when the launch supplied no callback.
   */
  public BarCodeScannerCallBack pendingCallback;

  /**
   * Hand-off slot written by start and startWithParams just before startActivity and cleared in
   * onCreate, so a callback reaches only the next instance created.
   */
  public static BarCodeScannerCallBack staticCallback;

  public interface BarCodeScannerCallBack {
    void onScanResult(Bundle bundle);
  }

  /**
   * Takes a full wake lock only when none is stored, so a second resume without a release does not
   * stack locks.
   */
  public void acquireWakeLock(Context context) {
    if (wakeLock == null) {
      PowerManager powerManager = ((PowerManager) context
        .getSystemService(POWER_SERVICE));
      wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Zxing_CAPTURE_ACTIVITY");
      wakeLock.acquire();
    }

  }

  /**
   * 打开相册
   */
  public final void openAlbum() {

    // The picked image comes back to onActivityResult under request code 2, the only request code
    // that method decodes.
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_PICK);
    intent.setType("image/*");
    startActivityForResult(intent, 2);
  }

  public static EditText getInputEditText(CaptureActivity activity) {
    return activity.inputEditText;
  }

  public static CameraManager getCameraManager(CaptureActivity activity) {
    return activity.cameraManager;
  }

  public static void onAlbumClick(CaptureActivity activity) {
    activity.openAlbum();
  }


  /**
   * 打开相机出错，弹出提示框
   */
  public final void showCameraErrorDialog() {
    // Both the confirm button and cancelling the dialog go to a FinishListener for this activity.
    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(getString(R.string.error_title));
    builder.setMessage(getString(R.string.msg_camera_framework_bug));
    builder.setPositiveButton(R.string.confirm, new FinishListener(this));
    builder.setOnCancelListener(new FinishListener(this));
    builder.show();
  }

  public ViewfinderView getViewfinderView() {
    return viewfinderView;
  }

  public void refreshViewfinder() {
    viewfinderView.drawViewfinder();
  }

  public CameraManager getCamera() {
    return cameraManager;
  }

  public Handler getCaptureHandler() {
    return captureHandler;
  }

  public static ParsedResult parseResult(Result rawResult) {
    return ResultParser.parseResult(rawResult);
  }


  /**
   * A valid barcode has been found, so pass its contents on.
   * 
   * @param rawResult The contents of the barcode.
   * @param barcode A greyscale bitmap of the camera data which was decoded.
   */
  public void handleDecode(Result rawResult, Bitmap barcode) {
    // The inactivity timer is told of activity first, even when the result is only logged below.
    inactivityTimer.onActivity();
    lastResult = rawResult;
    DevLog.logDebug("handleDecode", "decorder phase ok");
    ResultHandler resultHandler = new ResultHandler(parseResult(rawResult));

    // A null bitmap only logs the format, type and contents; handleResult runs only when a bitmap
    // comes with the result.
    if (barcode == null) {
      Log.i("steven", "rawResult.getBarcodeFormat().toString():" + rawResult.getBarcodeFormat().toString());
      Log.i("steven", "resultHandler.getType().toString():" + resultHandler.parsedResult.getType().toString());
      Log.i("steven", "resultHandler.getDisplayContents():" + resultHandler.getDisplayContents());
    } else {
      String result = resultHandler.getDisplayContents().toString();
      handleResult(result, rawResult.getBarcodeFormat().name());

    }
    // Runs in both branches: the capture handler gets RESTART_PREVIEW after 1000 ms and the status
    // views are reset.
    restartPreviewAfterDelay(1000L);

  }


  /**
   * Single exit for camera, album and typed codes. An empty string shows a not-found toast and
   * keeps scanning. Otherwise the text and format name go into a Bundle under result and code_type
   * for the callback, the text is returned under extra_data with result code 48, and the activity
   * finishes.
   */
  public void handleResult(String result, String barcodeFormat) {

    DevLog.logErrorMessage("handleDecode==========" + result);

    if (!TextUtils.isEmpty(result)) {
      Bundle params = new Bundle();
      params.putString("result", result);
      params.putString("code_type", barcodeFormat);

      // With no callback the result leaves only through the activity result.
      if (pendingCallback != null) {
        pendingCallback.onScanResult(params);
      }

      Intent intent = new Intent();
      intent.putExtra("extra_data", result);
      this.setResult(48, intent);

      finish();
    } else {
      Toast.makeText(this, R.string.qr_code_no_find, Toast.LENGTH_SHORT).show();
    }
  }


  public final void initCamera(SurfaceHolder surfaceHolder) {
    if (surfaceHolder == null) {
      throw new IllegalStateException("No SurfaceHolder provided");
    }
    // A late second surface callback after the camera is open is ignored instead of opening the
    // driver twice.
    if (cameraManager.isOpen()) {
      Log.w(TAG, "initCamera() while already open -- late SurfaceView callback?");
      return;
    }
    try {
      cameraManager.openDriver(surfaceHolder);
      // Only one handler is built per open camera, using decodeFormats and characterSet as they
      // are at this moment.
      if (captureHandler == null) {
        captureHandler = new CaptureActivityHandler(this, decodeFormats, null, characterSet, cameraManager);
      }
    } catch (IOException ioe) {
      // Any failure opening the camera ends in the error dialog rather than a crash;
      // captureHandler then stays null, so restartPreviewAfterDelay skips its message.
      Log.w(TAG, ioe);
      showCameraErrorDialog();
    } catch (RuntimeException e) {
      Log.w(TAG, "Unexpected error initializing camera", e);
      showCameraErrorDialog();
    }
  }

  public void releaseWakeLock() {
    // Only a lock still held is released; nulling it lets the next acquireWakeLock create a new
    // one.
    if (wakeLock != null && wakeLock.isHeld()) {
      wakeLock.release();
      wakeLock = null;
    }
  }

  /**
   * Restores the hint text, shows the status text and viewfinder again and forgets the last
   * result.
   */
  public final void resetStatus() {
    statusView.setText(hintText);
    statusView.setVisibility(View.VISIBLE);
    viewfinderView.setVisibility(View.VISIBLE);
    lastResult = null;
  }

  public void restartPreviewAfterDelay(long delayMS) {
    if (captureHandler != null) {
      captureHandler.sendEmptyMessageDelayed(CaptureActivityHandler.RESTART_PREVIEW, delayMS);
    }
    resetStatus();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Cancelled picks (result code 0) and null data are skipped; only request code 2 from
    // openAlbum is decoded.
    if (resultCode != 0) {
      if (data != null) {
        if (requestCode == 2) {
          // Turns the returned content URI into a file path the decoder can read.
          String imagePath = ImageUtil.getPath(CaptureActivity.this, data.getData());
          DecodeImgCallback listener = new DecodeImgCallback() {
            @Override
            public void onDecodeSuccess(Result result) {
              String resultString = result.toString();
              // Album text passes through decodeIso88591String first; the format is reported as
              // UNKNOWN because only the text is used.
              resultString = decodeIso88591String(resultString);
              handleResult(resultString, "UNKNOWN");
            }
            @Override
            public void onDecodeFailed() {
              Toast.makeText(CaptureActivity.this, R.string.qr_code_no_find, Toast.LENGTH_SHORT).show();
            }
          };
          DecodeImgThread decodeImageThread = new DecodeImgThread(imagePath, listener);
          // run() is called directly, so the decode runs inside this call on the calling thread
          // instead of a new one.
          decodeImageThread.run();
        }
      }
    }
  }

  /**
   * Text that fits entirely in ISO-8859-1 is turned into one byte per character and read again as
   * GB2312, so two high Latin-1 characters can merge into one GB2312 character, while plain ASCII
   * such as "ABC" comes back as "ABC". Text with any character outside ISO-8859-1 is returned
   * unchanged. If getBytes or the String constructor reports an unsupported encoding, the trace is
   * printed and the initial empty result is returned.
   */
  public static String decodeIso88591String(String s) {
    String result = "";
    try {
      if (Charset.forName("ISO-8859-1").newEncoder().canEncode(s)) {
        // 可逆
        result = new String(s.getBytes("ISO-8859-1"), "GB2312");
        Log.i("1234      ISO8859-1", result);
      } else {
        Log.i("1234      stringExtra", s);
        return s;
      }
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }


    return result;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.getWindow().setStatusBarColor(Color.BLACK);
    // Keeps the screen on through the window flag, alongside the wake lock taken in onResume.
    this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    setContentView(R.layout.common_zxing_barcode_layout);
    // Only the exact extra "true" selects landscape; any other value or a missing extra gives
    // portrait.
    setRequestedOrientation(TextUtils.equals(getIntent().getStringExtra("isLandscape"), "true")
      ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    // Moves the callback set by start or startWithParams into this instance and clears the static
    // slot so a later launch cannot receive it.
    pendingCallback = staticCallback;
    staticCallback = null;
    // bindViews must run first because setupViews configures the views it finds.
    bindViews();
    setupViews();
  }


  public final void bindViews() {
    viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
    titleView = (TextView) findViewById(R.id.title_tv);
    inputEditText = (EditText) findViewById(R.id.text_input_code_et);
    confirmView = (TextView) findViewById(R.id.confirm_tv);
    statusView = (TextView) findViewById(R.id.status_view);
    albumView = (TextView) findViewById(R.id.album_view);
    editTextLayout = findViewById(R.id.editText_ll);
    // A typed code is submitted only when nonempty and goes through the same handleResult as
    // scanned codes.
    confirmView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        String inputCode = getInputEditText(CaptureActivity.this).getText().toString();
        if (!TextUtils.isEmpty(inputCode)) {//数据不为空则进行回调
          handleResult(inputCode, "UNKNOWN");
        }
      }
    });

    // Touches are passed to cameraManager.focusOnTouch; any exception is printed and ignored, and
    // the touch is always consumed.
    viewfinderView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {

        if (getCameraManager(CaptureActivity.this) != null) {
          try {
            cameraManager.focusOnTouch(event);// 对焦
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
        return true;
      }
    });

    // The scan box size is three quarters of the screen width, clamped to 350..600 px: width 1080
    // gives 810, cut to 600, and width 400 gives 300, raised to 350.
    int orientation = getResources().getDisplayMetrics().widthPixels * 3 / 4;

    if (orientation < 350) {//根据不同屏幕计算，适配屏幕
      orientation = 350;
    } else if (orientation > 600) {
      orientation = 600;
    }

    if (orientation < 350) {
      orientation = 350;
    } else if (orientation > 600) {
      orientation = 600;
    }

    // Gap above a box of that size centred vertically; height 2340 with box 600 gives (2340 - 600)
    // / 2 = 870. The input row is then placed 80 dp above that, at 870 - dp2px(80), and the status
    // text at dp2px(40) + 600 from the top.
    int topOffset = (getResources().getDisplayMetrics().heightPixels - orientation) / 2;

    ((RelativeLayout.LayoutParams) editTextLayout.getLayoutParams()).topMargin =
      topOffset - DensityUtils.dp2px(this, 80);

    ((RelativeLayout.LayoutParams) statusView.getLayoutParams()).topMargin =
      DensityUtils.dp2px(this, 40) + orientation;
    System.out.println(getResources().getDisplayMetrics().heightPixels + "," + (topOffset) + "," + orientation);


  }

  public final void setupViews() {
    // Starting false makes the first onResume wait for surfaceCreated.
    hasSurface = false;
    inactivityTimer = new InactivityTimer(this);
    cameraManager = new CameraManager(getApplication());
    viewfinderView.setCameraManager(cameraManager);

    // Each text extra falls back to a string resource when missing or empty, so an empty extra
    // counts as missing.
    titleText = TextUtils.isEmpty(getIntent().getStringExtra("title")) ? getResources()
      .getString(R.string.msg_default_status) : getIntent().getStringExtra("title");
    photoText =
      TextUtils.isEmpty(getIntent().getStringExtra("photoText")) ? getResources().getString(R.string.str_album)
        : getIntent().getStringExtra("photoText");
    isShowAlbum =
      TextUtils.isEmpty(getIntent().getStringExtra("isShowAlbum")) ? "" : getIntent().getStringExtra("isShowAlbum");
    hintText = TextUtils.isEmpty(getIntent().getStringExtra("hint")) ? getResources().getString(R.string.action_scan)
      : getIntent().getStringExtra("hint");
    inputHintText =
      TextUtils.isEmpty(getIntent().getStringExtra("inputHint")) ? getResources().getString(
        R.string.action_input_hint) : getIntent().getStringExtra("inputHint");
    inputConfirmText =
      TextUtils.isEmpty(getIntent().getStringExtra("inputConfirm")) ? getResources().getString(
        R.string.action_input_confirm) : getIntent().getStringExtra("inputConfirm");
    // Defaults to "false" and is compared with "true" case-insensitively below.
    String hideInput =
      TextUtils.isEmpty(getIntent().getStringExtra("hideInput")) ? "false" : getIntent().getStringExtra("hideInput");

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    toolbar.setTitle("");
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setHomeButtonEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(true);

    titleView.setText(titleText);
    // The click handler and VISIBLE state are set only for "1"; otherwise the album view keeps its
    // layout visibility and gets no listener.
    if (isShowAlbum.equals("1")) {
      albumView.setVisibility(View.VISIBLE);
      albumView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          onAlbumClick(CaptureActivity.this);
        }
      });
    }

    albumView.setText(photoText);
    statusView.setText(hintText);

    inputEditText.setHint(inputHintText);
    confirmView.setText(inputConfirmText);
    // INVISIBLE hides the input row but keeps its space in the layout.
    if (TextUtils.equals(hideInput.toLowerCase(), "true")) {
      editTextLayout.setVisibility(View.INVISIBLE);
    } else {
      editTextLayout.setVisibility(View.VISIBLE);
    }

  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu, menu);
    return true;
  }

  @Override
  public void onDestroy() {
    // The timer is shut down here; onPause only pauses it.
    inactivityTimer.shutdown();
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    switch (keyCode) {
      // Back finishes the activity and then still reaches the default key handling through the
      // break.
      case KeyEvent.KEYCODE_BACK:
        finish();
        break;

      // Volume keys switch the torch on or off and are consumed, so they do not change the volume
      // while scanning.
      case KeyEvent.KEYCODE_VOLUME_UP:
        cameraManager.setTorch(true);
        return true;
      case KeyEvent.KEYCODE_VOLUME_DOWN:
        cameraManager.setTorch(false);
        return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    if (item.getItemId() == R.id.light) {
      // The torch toggle runs 500 ms later on the viewfinder's queue, and the icon follows the
      // torch state read back after the change.
      viewfinderView.postDelayed(new Runnable() {
        @Override
        public void run() {
          if (getCameraManager(CaptureActivity.this) != null) {

            cameraManager.setTorch(!cameraManager.isTorchEnable());
            item.setIcon(getResources().getDrawable(cameraManager.isTorchEnable()
              ? R.drawable.light_on : R.drawable.light_off));
          }
        }
      }, 500);
      return true;
    } else if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    // The handler is quit and cleared before closeDriver, so it stops before the camera it was
    // built with closes.
    if (captureHandler != null) {
      captureHandler.quitSynchronously();
      captureHandler = null;
    }
    inactivityTimer.onPause();
    cameraManager.closeDriver();
    // Without a surface the callback added in onResume is removed, so a late surfaceCreated does
    // not open the camera while paused.
    if (!hasSurface) {
      SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
      SurfaceHolder surfaceHolder = surfaceView.getHolder();
      surfaceHolder.removeCallback(this);
    }
    releaseWakeLock();
    cameraManager.setTorch(false);
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Cleared so initCamera builds a new handler for this resume.
    captureHandler = null;
    lastResult = null;
    resetStatus();
    SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
    SurfaceHolder surfaceHolder = surfaceView.getHolder();
    if (hasSurface) {
      // The activity was paused but not stopped, so the surface still
      // exists.
      // Therefore
      // surfaceCreated() won't be called, so init the camera here.
      initCamera(surfaceHolder);
    } else {
      // Install the callback and wait for surfaceCreated() to init the
      // camera.
      surfaceHolder.addCallback(this);
      surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }
    inactivityTimer.onResume();
    // Both are reset on every resume, so earlier values never reach the new handler.
    intentSource = IntentSource.NONE;
    decodeFormats = null;

    // Matches the releaseWakeLock call in onPause.
    acquireWakeLock(this);
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    // A null holder is only logged; if hasSurface was false, initCamera below then throws
    // IllegalStateException for it.
    if (holder == null) {
      DevLog.logError(TAG, "*** WARNING *** surfaceCreated() gave us a null surface!");
    }
    if (!hasSurface) {
      hasSurface = true;
      initCamera(holder);
    }
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    // Clearing the flag makes the next onResume wait for surfaceCreated again.
    hasSurface = false;
  }

  /**
   * Launches with no extras, so every text uses its resource default; any exception is swallowed
   * silently.
   */
  public static void start(Context context, BarCodeScannerCallBack callBack) {
    try {
      Intent intent = new Intent(context, CaptureActivity.class);
      staticCallback = callBack;
      context.startActivity(intent);
    } catch (Exception e) {
    }

  }


  /**
   * Each present value is cast to String, so a non-string value throws inside the try, the
   * activity is not started and the callback gets null. Missing photoText falls back to str_album
   * and missing hint to msg_default_status. A missing hideInput or isLandscape is stored as
   * Boolean false, which the activity's string reads see as absent, so it keeps its own defaults.
   */
  public static void startWithParams(Context context, HashMap params, BarCodeScannerCallBack callBack) {
    try {
      Intent intent = new Intent(context, CaptureActivity.class);
      Object title = params.get("title");
      intent.putExtra("title", (title != null ? (String) title : context.getResources().getString(
        R.string.action_scan)));
      Object photoText = params.get("photoText");
      intent.putExtra("photoText", (photoText != null ? (String) photoText : context.getResources().getString(
        R.string.str_album)));
      Object isShowAlbum = params.get("isShowAlbum");
      intent.putExtra("isShowAlbum", (isShowAlbum != null ? (String) isShowAlbum : ""));
      Object hint = params.get("hint");
      intent.putExtra("hint", (hint != null ? (String) hint : context.getResources().getString(
        R.string.msg_default_status)));
      Object hideInput = params.get("hideInput");
      intent.putExtra("hideInput", (hideInput != null ? (String) hideInput : false));
      Object inputHint = params.get("inputHint");
      intent.putExtra("inputHint", (inputHint != null ? (String) inputHint : context.getResources().getString(
        R.string.action_input_hint)));
      Object inputConfirm = params.get("inputConfirm");
      intent.putExtra("inputConfirm", (inputConfirm != null ? (String) inputConfirm : context.getResources()
        .getString(R.string.action_input_confirm)));

      Object isLandscape = params.get("isLandscape");
      intent.putExtra("isLandscape", (isLandscape != null ? (String) isLandscape : false));
      staticCallback = callBack;
      context.startActivity(intent);
    } catch (Exception e) {
      e.printStackTrace();
      if (callBack != null) {
        callBack.onScanResult(null);
      }
    }

  }
}
