/*
 * Base of the app's own screens that are not React Native's (ImagePickActivity).
 */
package com.zenvivex.yourbox;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
}
