/*
 * The debug tools' settings screen, opened by a long press on the float button: the shake
 * feature's items, of which the chosen one is kept by ShakeStorageManager.
 */
package com.evsavel.debugstools.home;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.evsavel.debugstools.libs.ShakeStorageManager;

import java.util.List;

public class SettingActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ShakeStorageManager.setContext(getApplicationContext());
        RadioGroup group = new RadioGroup(this);
        List<String> items = ShakeStorageManager.getItems();
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                RadioButton button = new RadioButton(this);
                button.setId(i + 1);
                button.setText(items.get(i));
                group.addView(button);
            }
            group.check(ShakeStorageManager.getSelectedIndex(0) + 1);
        }
        group.setOnCheckedChangeListener((radioGroup, id) -> ShakeStorageManager.setSelectedIndex(id - 1));
        setContentView(group);
    }
}
