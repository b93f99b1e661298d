/*
 * Hosts a runtime permission request, both for the listener-based flow and for callers using
 * startForResult. start stores the listener in the static pendingListener, onCreate moves it into
 * the instance, and onResume asks the system for any permission still missing.
 * onRequestPermissionsResult either reports a grant and finishes, or on denial shows a dialog
 * listing the descriptions of the missing permissions with a choice to open the settings page.
 * Returning from settings resumes the activity, which checks again. needsCheck keeps the resume
 * that follows the system dialog from asking again immediately.
 */
package com.evsavel.ext.permission;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.evsavel.ext.barcode.R;

public class PermissionsActivity extends AppCompatActivity {
  public static final String EXTRA_PERMISSIONS
          = "permission.extra_permission";// 权限参数
  public static final String EXTRA_PERMISSION_DESC
          = "permission.extra_permission_desc";// 权限描述参数
  public static final String EXTRA_TRANS_THEME
          = "permission.trans_theme";

  public static final int REQUEST_CODE_PERMISSIONS = 0;
  /**
   * Matches PackageManager.PERMISSION_GRANTED (0), so the array built in onResume reads as granted
   * to a listener; these codes are also what startForResult callers receive.
   */
  public static final int RESULT_GRANTED = 0;
  /**
   * Set on a denial without descriptions, or when the dialog is declined and no listener is
   * present.
   */
  public static final int RESULT_DENIED = 1;

  public final static String TAG = "PermissionsActivity";

  // 回调对象
  public AppPermissionHelper.OnPermissionListener listener;
  /**
   * A static handoff, because a listener cannot travel in the Intent. It holds only one listener,
   * so a second start before onCreate replaces the first; onCreate clears it after taking it.
   */
  public static AppPermissionHelper.OnPermissionListener pendingListener;

  // 检查对象
  public PermissionsChecker checker;

  // 是否需要检查
  public boolean needsCheck;

  public PermissionPageUtils pageUtils;

  /**
   * 授权
   */
  private void notifyGranted(String[] permissions, int[] grantResults) {
    if (null != listener) {
      listener.onGranted(permissions, grantResults);
    }

    setResult(RESULT_GRANTED);
    finish();
  }

  /**
   * 拒绝授权
   */
  private void handleDenied(String[] permissions, int[] grantResults) {
    final String[] permissionsDesc = getPermissionDescriptions();
    // With descriptions present, the activity stays open behind the dialog instead of finishing,
    // and the listener hears nothing until a dialog button is chosen.
    if (permissionsDesc != null && permissionsDesc.length > 0) {
      showSettingsDialog(permissions, grantResults);
    } else {
      if (null != listener) {
        listener.onDenied(permissions, grantResults);
      }
      setResult(RESULT_DENIED);
      finish();
    }
  }

  private String[] getPermissions() {
    return getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
  }

  private String[] getPermissionDescriptions() {
    return getIntent().getStringArrayExtra(EXTRA_PERMISSION_DESC);
  }

  /**
   * 是否全部权限都已授权
   *
   * @param grantResults 结果
   */
  private boolean allGranted(@NonNull int[] grantResults) {
    // An empty array, from an interrupted request, grants nothing.
    if (grantResults.length == 0) {
      return false;
    }
    // 验证是否许可权限
    for (int result : grantResults) {
      if (result == PackageManager.PERMISSION_DENIED) {
        return false;
      }
    }
    return true;
  }

  /**
   * 申请权限
   *
   * @param permissions 申请的权限组
   */
  private void requestPermissionsFromSystem(String... permissions) {
    ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE_PERMISSIONS);
  }

  /**
   * 提示用户,如果缺少权限,需要用户去应用详情页面开启。
   */
  public AlertDialog dialog;

  private void showSettingsDialog(@NonNull final String[] permissions, @NonNull final int[] grantResults) {
    // A dialog from an earlier denial is dismissed first, so repeated denials after returning from
    // settings never stack dialogs.
    if (dialog != null) {
      try {
        dialog.dismiss();
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }

    PermissionsChecker checker = new PermissionsChecker(this);
    // Despite the name, each entry is true when that permission is granted, and entries are
    // indexed like getPermissions().
    boolean[] isGrant = checker.getGrantFlags(getPermissions());
    StringBuilder message = new StringBuilder();
    String[] permissionsDesc = getPermissionDescriptions();

    AlertDialog.Builder builder;
    message.append(getString(R.string.permission_fail_message));
    message.append("\n\n");
    for (int i = 0, j = 1; i < isGrant.length; i++) {
      if (!isGrant[i]) {
        message.append((j++) + ". " + permissionsDesc[i]);
        message.append("\n");
      }
    }
    try {
      builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.permission_title);
      builder.setMessage(message.toString());

      builder.setNegativeButton(R.string.permission_cancel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          if (null != PermissionsActivity.this.listener) {
            PermissionsActivity.this.listener.onDenied(permissions, grantResults);
          } else {
            setResult(RESULT_DENIED);
          }
          // Declining ends the flow; setResult runs only when no listener is present.
          finish();
        }
      });

      builder.setPositiveButton(R.string.permission_gosettings, new DialogInterface
              .OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // 打开权限页
          PermissionsActivity.this.pageUtils.openPermissionPage();
        }
      });

      // Not cancelable, so back presses and outside taps cannot dismiss it without a decision.
      builder.setCancelable(false);
      dialog = builder.show();
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  /**
   * 启动当前权限页面的公开接口
   *
   * @param context
   * @param listener        监听器
   * @param permissions     必要参数, 指定要请求的权限列表, 最小长度为1
   * @param permissionsDesc 描述信息, 指定要请求的权限描述信息, 配合permissions数组的下标使用, 不对应的数组下标则相互冲突
   */
  public static void start(Context context, AppPermissionHelper.OnPermissionListener listener, String[] permissions, String[] permissionsDesc) {
    Intent intent = new Intent(context, PermissionsActivity.class);
    intent.putExtra(EXTRA_PERMISSIONS, permissions);
    intent.putExtra(EXTRA_PERMISSION_DESC, permissionsDesc);
    intent.putExtra(EXTRA_TRANS_THEME, true);
    pendingListener = listener;

    ContextCompat.startActivity(context, intent, null);
  }

  /**
   * 启动当前权限页面的公开接口
   *
   * @param activity
   * @param permissions     必要参数, 指定要请求的权限列表, 最小长度为1
   * @param permissionsDesc 描述信息, 指定要请求的权限描述信息, 配合permissions数组的下标使用, 不对应的数组下标则相互冲突
   */
  public static void startForResult(Activity activity, int requestCode, String[] permissions, String[] permissionsDesc) {
    Intent intent = new Intent(activity, PermissionsActivity.class);
    intent.putExtra(EXTRA_PERMISSIONS, permissions);
    intent.putExtra(EXTRA_PERMISSION_DESC, permissionsDesc);

    ActivityCompat.startActivityForResult(activity, intent, requestCode, null);
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Launched without a permissions extra, the activity finishes at once and never calls any
    // listener, and pendingListener stays set.
    if (getIntent() == null || !getIntent().hasExtra(EXTRA_PERMISSIONS)) {
      Log.e(TAG, "PermissionsActivity需要使用静态startActivityForResult方法启动!");
      finish();
      return;
    }

    pageUtils = new PermissionPageUtils(getApplicationContext());
    listener = pendingListener;
    pendingListener = null;
    setTheme(R.style.AppThemePermissionCheckStyle);
    checker = new PermissionsChecker(this);
    needsCheck = true;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    if (requestCode == REQUEST_CODE_PERMISSIONS && allGranted(grantResults)) {
      needsCheck = true;

      notifyGranted(permissions, grantResults);
    } else {
      // Cleared so the onResume that follows the system dialog does not request again while the
      // denial is being handled.
      needsCheck = false;

      handleDenied(permissions, grantResults);
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    if (needsCheck) {
      String[] permissions = getPermissions();
      // 缺少权限时, 进入权限配置页面
      if (checker.lacksPermissions(permissions)) {
        requestPermissionsFromSystem(permissions);
      } else {
        int[] grantResults = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
          grantResults[i] = RESULT_GRANTED;
        }
        notifyGranted(permissions, grantResults);
      }
    } else {
      // Rearmed so the next resume, such as one after returning from the settings page, checks
      // again.
      needsCheck = true;
    }
  }

}
