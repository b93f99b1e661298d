/*
 * Reads boolean flags from com.zenvivex.yourbox.BuildConfig by reflection, scanning its public fields
 * for one with a given name. getNativeDebugsEnable reads DEBUG and getTestEnable reads IS_DEBUG.
 * Both return false when the context is null, the field is absent, or the read throws.
 */
package com.evsavel.encrypt.p.a.c;

import android.content.Context;
import android.text.TextUtils;

import com.zenvivex.yourbox.BuildConfig;

import java.lang.reflect.Field;

/**
 * 获取BuildConfig值的工具类
 */
public class AppUtils {

    public static boolean getNativeDebugsEnable(Context mContext) {
        boolean dbEnable = false;
        // The context is only checked for null and is never otherwise used.
        if (mContext != null) {
            try {
                Class clazz = BuildConfig.class;
                //这里通过反射获取到实体中的所有参数。参数名就是key。
                Field[] fields = clazz.getFields();
                for (Field field : fields) {
                    String name = field.getName();
                    if (!TextUtils.equals(name, "DEBUG")) {
                        continue;
                    }
                    // Field.getBoolean ignores the object argument for a static field. A field
                    // that is not boolean throws, and the method falls through to false.
                    boolean value = field.getBoolean(BuildConfig.class);
                    return value;
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
        return dbEnable;
    }

    public static boolean getTestEnable(Context mContext) {
        boolean dbEnable = false;
        if (mContext != null) {
            try {
                Class clazz = BuildConfig.class;
                //这里通过反射获取到实体中的所有参数。参数名就是key。
                Field[] fields = clazz.getFields();
                for (Field field : fields) {
                    String name = field.getName();
                    // If BuildConfig declares no IS_DEBUG field, the loop ends and false is
                    // returned.
                    if (!TextUtils.equals(name, "IS_DEBUG")) {
                        continue;
                    }
                    boolean value = field.getBoolean(BuildConfig.class);
                    return value;
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
        return dbEnable;
    }
}
