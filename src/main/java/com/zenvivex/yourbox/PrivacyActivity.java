/*
 * The consent screen shown before MainActivity while the user has not agreed to the privacy
 * policy. Its dialog links to the privacy policy and the user agreement, which open in
 * WebActivity. Agreeing records the consent, starts monitoring through PrivacyActivityRunner and
 * opens MainActivity; declining closes the app.
 */
package com.zenvivex.yourbox;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.reactnativenavigation.NavigationApplication;
import com.zenvivex.yourbox.opensdk.volcengine.VolcanoEngine;
import com.zenvivex.yourbox.utils.DialogUtils;
import com.zenvivex.yourbox.utils.PrivacyUtils;

public class PrivacyActivity extends AppCompatActivity implements View.OnClickListener {
    private AlertDialog dialog;

    public static void startVolcanoEngine() {
        VolcanoEngine engine = ((MainApplication) NavigationApplication.instance).getVolcanoEngine();
        engine.initMonitoring();
        engine.startMonitoring();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialog = DialogUtils.createDialog(this, R.layout.dialog_privacy, this);
        dialog.show();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.tv_privacy) {
            WebActivity.launch(this, getString(R.string.privacy_policy_url));
        } else if (id == R.id.tv_rule) {
            WebActivity.launch(this, getString(R.string.user_agreement_url));
        } else if (id == R.id.btn_right) {
            PrivacyUtils.markPrivacyAgreed();
            new PrivacyActivityRunner().run();
            dialog.dismiss();
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else if (id == R.id.btn_left) {
            dialog.dismiss();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }
}
