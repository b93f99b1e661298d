/*
 * Gathers device, storage, CPU, telephony, network, package and build facts on Android and turns
 * each into a primitive or a string, swallowing failures into a default value. Most methods stand
 * alone and query system services, sysfs or procfs files, shell commands, or the package manager.
 * The one shared state is a private SharedPreferences file plus the in-memory sDeviceId cache.
 * savePhoneStatePermission records a GRANTED or DENIED answer there, and getDeviceId and
 * readDeviceIdLegacy read it back to decide whether and how to produce a device identifier.
 * Generated identifiers are stored in that same file, so the value stays stable across launches.
 */
package com.evsavel.trace.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.RingtoneManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.zenvivex.yourbox.BuildConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Static helpers only; nothing is instantiated. Every public method catches its own failures and
 * returns a fallback (0, -1, "", null or a partly filled array) instead of throwing, so callers
 * must treat those values as "unknown".
 */
@SuppressWarnings("unused")
public class Utils {

    /** Local device id. */
    public static final String DEVICE_ID_KEY = "APP_TOOLKIT_DEVICE_ID";
    /** Store whether USER_HAS_READ_PHONE_STATE_PERMISSION. */
    public static final String PHONE_STATE_PERMISSION_KEY = "USER_HAS_READ_PHONE_STATE_PERMISSION";
    /**
     * Name of the single preferences file that holds both the stored permission answer and the
     * persisted device id; every reader and writer here opens it in MODE_PRIVATE.
     */
    public static final String SHARE_PREFERENCE_NAME = "TOOLKIT_SHARE_PREFERENCE_SPACE_NAME";
    /**
     * DENIED and GRANTED are the only values written under PHONE_STATE_PERMISSION_KEY; an empty
     * value means no answer was ever saved.
     */
    public static final String DENIED = "DENIED";
    public static final String GRANTED = "GRANTED";
    public static final String LOG_TAG = "Trace-Utils";
    /** Max cpu frequency path. */
    public static final String CPU_MAX_FREQ_PATH = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";
    /** Min cpu frequency path. */
    public static final String CPU_MIN_FREQ_PATH = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq";
    /** Current cpu frequency path. */
    public static final String CPU_CUR_FREQ_PATH ="/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq";
    /**
     * Process-wide cache for getDeviceId. It is filled only when a stored id is found in
     * preferences, so after a fresh id is generated and saved, the next call loads it into this
     * field.
     */
    public static String sDeviceId = "";

    // ========================================================================
    // -------------------------- Storage Informations ------------------------
    // ========================================================================

    /**
     * Get the disk total space
     * @return SI unit's bytes
     */
    public static long getInternalTotalBytes() {
        // Stays 0 when StatFs or the data directory lookup fails. Otherwise it is block count
        // times block size; for example, 1,000,000 blocks of 4096 bytes gives 4,096,000,000.
        long totalSpace = 0L;
        try {
            File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getPath());
            @SuppressWarnings("deprecation") long blockSize = stat.getBlockSize();
            @SuppressWarnings("deprecation") long totalBlocks = stat.getBlockCount();
            totalSpace = totalBlocks * blockSize;
        }catch (Throwable throwable){
            throwable.printStackTrace();
        }
        return totalSpace;
    }

    /**
     * Returns 0 when the package lookup fails. getAppVersionCode does the same lookup but also
     * guards against a null context.
     */
    public static int getPackageVersionCode(Context context){
        int versionCode = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Returns null on failure, whereas getAppVersionName returns "" in that case, so callers of
     * the two need different checks.
     */
    public static String getPackageVersionName(Context context) {
        try {
            PackageInfo packageInfo =
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // ========================================================================
    // -------------------------- TELEPHONY INFOMATIONS  ----------------------
    // ========================================================================

    public static void savePhoneStatePermission(Context context,
                                                boolean hasGranted){
        // commit() writes synchronously before returning, so a getDeviceId call made right after
        // this one sees the new answer. The boolean result of commit is not checked.
        SharedPreferences pref = context.getSharedPreferences(SHARE_PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        if(hasGranted){
            edit.putString(PHONE_STATE_PERMISSION_KEY, GRANTED);
        }else{
            edit.putString(PHONE_STATE_PERMISSION_KEY, DENIED);
        }
        edit.commit();
    }

    /**
     * Builds a UUID string from the Android ID, device id and SIM serial. The last two are read
     * only when READ_PHONE_STATE is granted, so without that permission the result depends on the
     * Android ID alone.
     */
    @SuppressLint("HardwareIds")
    public static String generateDeviceId(Context context){
        String m_szAndroidID = "";
        String m_szDeviceId = "";
        String m_szSimID = "";
        try{
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED){
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // Each telephony read has its own try, so a failure in one still lets the other be
                // read. String concatenation turns a null return into the text "null" rather than
                // leaving the field empty.
                try{m_szDeviceId = "" + tm.getDeviceId(); }catch(Throwable tr){ tr.printStackTrace();}
                try{m_szSimID = "" + tm.getSimSerialNumber(); }catch(Throwable tr){ tr.printStackTrace();}
            }
            // Read whether or not the phone-state permission is held; a null result becomes "null"
            // through the concatenation.
            m_szAndroidID = "" + getAndroidId(context);
        }catch(Throwable throwable){
            throwable.printStackTrace();
        }
        // The Android ID hash fills the most significant 64 bits. The device id hash, shifted left
        // 32, is OR-ed with the SIM hash to form the least significant 64 bits.
        UUID deviceUuid = new UUID(m_szAndroidID.hashCode(),
                ((long) m_szDeviceId.hashCode() << 32) | (m_szSimID.hashCode() & 0xffffffffL));
        String uniqueId = deviceUuid.toString();
        Log.d(LOG_TAG, "generateDeviceIdentifier=" + uniqueId);
        return uniqueId;
    }

    /**
     * Reads Settings.Secure.ANDROID_ID through the content resolver. No permission check is made
     * here.
     */
    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context){
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns 0 both when external storage is not mounted and when the StatFs query throws. The
     * size is computed the same way as in getInternalTotalBytes.
     */
    public static long getExternalTotalBytes() {
        try {
            if (!isExternalStorageMounted()) {
                return 0;
            }
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            @SuppressWarnings("deprecation") long blockSize = stat.getBlockSize();
            @SuppressWarnings("deprecation") long totalBlocks = stat.getBlockCount();
            return totalBlocks * blockSize;
        }catch (Throwable throwable){
            throwable.printStackTrace();
        }
        return 0;
    }

    /**
     * Get the external storage's available space
     * @return bytes, or -1 if external storage is not mounted
     */
    public static long getExternalAvailableBytes() {
        try {
            if (isExternalStorageMounted()) {
                File path = Environment.getExternalStorageDirectory();
                StatFs stat = new StatFs(path.getPath());
                @SuppressWarnings("deprecation") long blockSize = stat.getBlockSize();
                @SuppressWarnings("deprecation") long availableBlocks = stat.getAvailableBlocks();
                return availableBlocks * blockSize;
            } else {
                // -1 marks "not mounted", which keeps it apart from the 0 returned after an
                // exception.
                return -1;
            }
        }catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return 0;
    }

    /**
     * Free blocks times block size for the data partition. Stays 0 if the query throws.
     */
    public static long getInternalAvailableBytes() {
        long availableSpace = 0L;
        try {
            File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            @SuppressWarnings("deprecation")
            long availableBlocks = stat.getAvailableBlocks();
            availableSpace = availableBlocks * blockSize;
        }catch (Throwable throwable){
            throwable.printStackTrace();
        }
        return availableSpace;
    }

    /**
     * Instantiates the hidden PowerProfile class by reflection and calls its getBatteryCapacity
     * method. The result goes in a one-element array.
     */
    public static String[] getBatteryCapacity(Context context){
        // Slot 0 stays "" when any reflective step fails, for example when the class or method is
        // not present.
        String[] capacities = new String[]{""};
        try{
            // Get the Android device's battery capacity
            Object mPowerProfile = Class.forName("com.android.internal.os.PowerProfile").getConstructor(Context.class).newInstance(context);
            final double batteryCapacity = (Double)Class.forName("com.android.internal.os.PowerProfile").getMethod("getBatteryCapacity").invoke(mPowerProfile);
            // The double is appended as text with a unit, so 3000.0 becomes "3000.0mAh".
            capacities[0] = batteryCapacity + "mAh";
        }catch (Exception e){
            e.printStackTrace();
        }
        return capacities;
    }

    /**
     * Runs cat on /proc/cpuinfo and keeps the first line starting with "Hardware". Only the
     * literal prefix "Hardware\t:" is removed, so "Hardware\t: XYZ" yields " XYZ" with its leading
     * space; "" is returned if no such line exists or the command fails.
     */
    public static String getCpuHardware(){
        String hardware = "";
        try{
            java.lang.Process process = Runtime.getRuntime().exec("cat /proc/cpuinfo");
            InputStream in = process.getInputStream();
            InputStreamReader ir = new InputStreamReader(in);
            BufferedReader input = new BufferedReader(ir, 8*1024);
            String aLine;
            while ((aLine = input.readLine()) != null) {
                if(aLine.startsWith("Hardware")){
                    hardware = aLine.replace("Hardware\t:", "");
                    break;
                }
            }
            input.close();
            ir.close();
            in.close();
        }catch(Throwable throwable){
            throwable.printStackTrace();
        }
        return hardware;
    }

    /**
     * Reads the first line of cpu0's scaling_cur_freq sysfs file and parses it as an int; cpufreq
     * files report kilohertz. Returns 0 when the file cannot be opened or read.
     */
    public static int getCurrentCpuFreq(){
        FileReader fr = null;
        BufferedReader br = null;
        int freq = 0;
        try {
            fr = new FileReader(CPU_CUR_FREQ_PATH);
            br = new BufferedReader(fr);
            String text = br.readLine();
            freq = Integer.parseInt(text.trim());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(fr!=null) {
                try {
                    fr.close();
                } catch (IOException e) { }
            }
            if (br != null) try { br.close();
            } catch (IOException e) {}
        }
        return freq;
    }

    /**
     * Runs df on /data and reads its standard output line by line. Returns "" if the command
     * cannot run.
     */
    public static String getDiskUsage(){
        String diskInfo = "";
        try{
            java.lang.Process process = Runtime.getRuntime().exec("df /data");
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while((line=reader.readLine())!=null){
                diskInfo += line + "\n";
            }
            reader.close();
            // Waits for the process only after its output has been fully read, so the child cannot
            // stall on a full output pipe while this thread waits.
            process.waitFor();
        }catch (Throwable throwable){
            throwable.printStackTrace();
        }
        return diskInfo;
    }


    /**
     * Fetch device's identifier.
     */
    @Deprecated
    public static String readDeviceIdLegacy(Context context) {
        try {
            SharedPreferences pref = context.getSharedPreferences(SHARE_PREFERENCE_NAME, Context.MODE_PRIVATE);
            String hasPhoneStatePermission = pref.getString(PHONE_STATE_PERMISSION_KEY, "");
            boolean isGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) ==
                    PackageManager.PERMISSION_GRANTED;
            if(TextUtils.isEmpty(hasPhoneStatePermission) && !isGranted){
                return "";
            }else{
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                return tm.getDeviceId();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Resolves a device id in this order: permission gate, in-memory cache, stored id, then either
     * a generated id or the telephony id, persisting whichever is produced.
     */
    public static String getDeviceId(Context context) {
        SharedPreferences pref = context.getSharedPreferences(SHARE_PREFERENCE_NAME, Context.MODE_PRIVATE);
        String hasPhoneStatePermission = pref.getString(PHONE_STATE_PERMISSION_KEY, "");
        boolean isGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) ==
                PackageManager.PERMISSION_GRANTED;

        // With no saved answer and no granted permission, it returns "" without touching the cache
        // or storage.
        if(TextUtils.isEmpty(hasPhoneStatePermission) && !isGranted){
            return "";
        }

        // A cached non-empty id wins over everything below, even if the permission state has
        // changed since it was cached.
        if (!TextUtils.isEmpty(sDeviceId)) {
            return sDeviceId;
        }

        // A previously persisted id, whether generated or taken from telephony, is reused and
        // copied into the cache.
        String deviceId = pref.getString(DEVICE_ID_KEY, "");
        if (!TextUtils.isEmpty(deviceId)) {
            sDeviceId = deviceId;
            return sDeviceId;
        }

        // When the user's saved answer is DENIED, the telephony id is never queried and a
        // generated UUID is stored instead.
        if(TextUtils.equals(hasPhoneStatePermission, DENIED)){
            deviceId = Utils.generateDeviceId(context);
            if (!TextUtils.isEmpty(deviceId)) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putString(DEVICE_ID_KEY, deviceId);
                editor.commit();
            }
        }else{
            // Reached when the saved answer is GRANTED or empty with the permission held. If
            // getDeviceId throws because the permission was revoked after GRANTED was saved, the
            // catch lets control fall through to the generated-id fallback.
            try {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                deviceId = tm.getDeviceId();
                if (!TextUtils.isEmpty(deviceId)) {
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString(DEVICE_ID_KEY, deviceId);
                    editor.commit();
                    return deviceId;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // An empty or null telephony id is replaced by a generated UUID, which is persisted so
            // later calls return the same value.
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = Utils.generateDeviceId(context);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString(DEVICE_ID_KEY, deviceId);
                editor.commit();
            }

        }
        return deviceId;
    }

    /**
     * Lists ringtone titles from RingtoneManager's cursor, each followed by a comma, so two titles
     * A and B give "A,B,". An empty cursor gives "".
     */
    public static String getRingtoneTitles(Context context){
        StringBuilder builder = new StringBuilder();
        RingtoneManager manager = new RingtoneManager(context);
        manager.setType(RingtoneManager.TYPE_RINGTONE);
        Cursor cursor = manager.getCursor();
        if(cursor.moveToFirst()){
            do{
                builder.append(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX) + ",");
            }while(cursor.moveToNext());
        }
        return builder.toString();
    }


    /**
     * True only when the external storage state is exactly MEDIA_MOUNTED; a read-only mount counts
     * as not mounted.
     */
    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Runs ls on /system/fonts and joins the file names with a trailing comma after each one.
     * Returns "" if the command fails.
     */
    public static String listSystemFonts(Context context){
        String text = "";
        try{
            java.lang.Process process = Runtime.getRuntime().exec("ls /system/fonts/");
            InputStream in = process.getInputStream();
            InputStreamReader ir = new InputStreamReader(in);
            BufferedReader input = new BufferedReader(ir, 8*1024);
            String aLine;
            while ((aLine = input.readLine()) != null) {
                text += (aLine + ",");
            }
        }catch(Throwable throwable){
            throwable.printStackTrace();
            return "";
        }
        return text;
    }

    /**
     * Concatenates all lines of /proc/version, then keeps the text after "version " up to the next
     * space. For example, "Linux version 4.14.1-abc (builder@host) ..." yields "4.14.1-abc".
     */
    public static String getKernelVersion(){
        String result = "";
        try{
            java.lang.Process process = Runtime.getRuntime().exec("cat /proc/version");
            InputStream in = process.getInputStream();
            InputStreamReader ir = new InputStreamReader(in);
            BufferedReader input = new BufferedReader(ir, 8*1024);
            String aLine;
            while ((aLine = input.readLine()) != null) {
                result += (aLine );
            }
            if(!TextUtils.isEmpty(result)){
                result = result.substring(result.indexOf("version ")+"version ".length());
                result = result.substring(0, result.indexOf(" "));
            }else{
                result = "";
            }
            input.close();
            ir.close();
            in.close();

        }catch(Throwable throwable){
            throwable.printStackTrace();
            return "";
        }
        return result;
    }

    /**
     * Starts with the address that WifiInfo reports. When INTERNET is granted, it replaces that
     * with the hardware address of the interface named wlan0, formatted as uppercase two-digit hex
     * pairs joined by colons; for example, bytes 0x0A 0x1B 0x2C become "0A:1B:2C".
     */
    public static String getWlanMacAddress(Context context){
        String wifiMacAddress;
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager.getConnectionInfo();
        String address = info.getMacAddress();
        wifiMacAddress = address;
        boolean canReadMacAddr = context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED;
        if(canReadMacAddr){
            try{
                List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface nif : all) {
                    if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                    byte[] macBytes = nif.getHardwareAddress();
                    StringBuilder macText = new StringBuilder();
                    // A wlan0 interface without a hardware address makes the result "" rather than
                    // keeping the WifiInfo value.
                    if(macBytes == null){
                        wifiMacAddress = "";
                        continue;
                    }
                    for (byte b : macBytes) {
                        macText.append(String.format("%02X:",b));
                    }
                    if (macText.length() > 0) {
                        // Drops the separator added after the last byte.
                        macText.deleteCharAt(macText.length() - 1);
                    }
                    wifiMacAddress = macText.toString();
                }
            }catch(Exception exception){
            }

        }
        return wifiMacAddress;
    }


    /**
     * Get maximum cpu frequency.
     */
    public static int getMaxCpuFreq() {
        FileReader fr = null;
        BufferedReader br = null;
        int value = 0;
        try {
            fr = new FileReader(CPU_MAX_FREQ_PATH);
            br = new BufferedReader(fr);
            String text = br.readLine();
            value = Integer.parseInt(text.trim());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(fr!=null) {
                try {
                    fr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (br != null)
                try {
                    br.close();
                } catch (IOException e) {
                    // ignored
                }
        }
        return value;
    }

    /**
     * Get minimum cpu frequency.
     */
    public static int getMinCpuFreq() {
        FileReader fr = null;
        BufferedReader br = null;
        int value = 0;
        try {
            fr = new FileReader(CPU_MIN_FREQ_PATH);
            br = new BufferedReader(fr);
            String text = br.readLine();
            value = Integer.parseInt(text.trim());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(fr!=null) {
                try {
                    fr.close();
                } catch (IOException e) {
                    // ignored
                }
            }
            if (br != null)
                try {
                    br.close();
                } catch (IOException e) {
                    // ignored
                }
        }
        return value;
    }

    // ---------------------- APP Version Code and Version Name -------------
    public static int getAppVersionCode(Context context){
        // A null context gives 0, and so does a NameNotFoundException from the lookup.
        if(context == null)
            return 0;
        PackageManager manager = context.getPackageManager();
        int versionCode = 0;
        try{
            PackageInfo packageInfo = manager.getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        }catch(PackageManager.NameNotFoundException ex){
            ex.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Obtain the BuildConfig's debug status.
     */
    public static Boolean isDebugBuild(Context context){
        if(context != null){
            try {
                Field[] field = BuildConfig.class.getFields();
                for (Field aField : field) {
                    if (TextUtils.equals(aField.getName(), "DEBUG")) {
                        return aField.getBoolean(BuildConfig.class);
                    }
                }
            }catch(Throwable throwable){
                throwable.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Obtain the BuildConfig's IS_DEBUG status.
     */
    public static boolean isDebugMode(Context context){
        if(context != null){
            try {
                Field[] field = BuildConfig.class.getFields();
                for (Field aField : field) {
                    if (TextUtils.equals(aField.getName(), "IS_DEBUG")) {
                        return aField.getBoolean(BuildConfig.class);
                    }
                }
            }catch(Throwable throwable){
                throwable.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Obtain the BuildConfig's SA_SERVER_API value.
     */
    public static String getServerApi(Context context){
        if(context != null){
            try {
                Field[] field = BuildConfig.class.getFields();
                for (Field aField : field) {
                    if (TextUtils.equals(aField.getName(), "SA_SERVER_API")) {
                        return aField.get(BuildConfig.class).toString();
                    }
                }
            }catch(Throwable throwable){
                throwable.printStackTrace();
            }
        }
        return "";
    }

    public static String getAppVersionName(Context context){
        // Returns "" for a null context or an unknown package. Otherwise it returns the
        // versionName field as-is.
        if(context == null)
            return "";
        PackageManager manager = context.getPackageManager();
        String versionName = "";
        try{
            PackageInfo packageInfo = manager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        }catch(PackageManager.NameNotFoundException ex){
            ex.printStackTrace();
        }
        return versionName;
    }


    // ---------------------- TELEPHONY INFOMATIONS
    /**
     * Obtain the current device telephony infomations.
     */
    public static String[] getTelephonyInfo(Context context){
        // Fixed slots, filled only when READ_PHONE_STATE is granted: 0 holds the device id, 1 the
        // subscriber id, 2 the cell or base-station id and 3 the LAC or network id. Any slot left
        // unfilled stays "".
        String[] infos = new String[]{
                "",//IMEI
                "",//IMSI
                "",//CID
                "",//LAC
        };
        final boolean hasPhoneStatePermission =
                ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) ==
                        PackageManager.PERMISSION_GRANTED;
        if(hasPhoneStatePermission){
            try {
                TelephonyManager m_telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // The two identifier slots are assigned directly, so a null return from
                // TelephonyManager leaves null in the array, not "".
                infos[0] = m_telephonyManager.getDeviceId();
                infos[1] = m_telephonyManager.getSubscriberId();
                try {
                    CellLocation cellLocation = m_telephonyManager.getCellLocation();
                    // CDMA phones report the base station id and network id in slots 2 and 3;
                    // every other phone type is treated as GSM and reports CID and LAC.
                    if (m_telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                        CdmaCellLocation location = (CdmaCellLocation) cellLocation;
                        infos[2] = ""+location.getBaseStationId();
                        infos[3] = ""+location.getNetworkId();
                    } else {
                        GsmCellLocation location = (GsmCellLocation) cellLocation;
                        infos[2] = ""+location.getCid();
                        infos[3] = ""+location.getLac();
                    }
                }catch(Throwable throwable){
                    throwable.printStackTrace();
                }
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
        return infos;
    }

    /**
     * Get local device's sensor infomations
     */
    @SuppressLint("NewApi")
    public static String getSensorInfo(Context context){
        // Builds one numbered block per sensor, starting at 1, with one field per CRLF-terminated
        // line and a blank line between blocks. Returns "" if the sensor service cannot be used.
        try{
            SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            List<Sensor> sensors = manager.getSensorList(Sensor.TYPE_ALL);
            int i=1;
            StringBuilder builder = new StringBuilder();
            for(Sensor sensor : sensors){
                builder.append(i + ".");
                builder.append(" Sensor Type - " + sensor.getType() + "\r\n");
                builder.append(" Sensor Name - " + sensor.getName() + "\r\n");
                builder.append(" Sensor Version - " + sensor.getVersion() + "\r\n");
                builder.append(" Sensor Vendor - " + sensor.getVendor() + "\r\n");
                builder.append(" Maximum Range - " + sensor.getMaximumRange() + "\r\n");
                builder.append(" Minimum Delay - " + sensor.getMinDelay() + "\r\n");
                builder.append(" Power - " + sensor.getPower() + "\r\n");
                builder.append(" Resolution - " + sensor.getResolution() + "\r\n");

                builder.append("\r\n");
                i++;
            }
            return builder.toString();
        }catch(Throwable throwable){
            throwable.printStackTrace();
            return "";
        }
    }

    public static long getBootTimeMillis() {
        try {
            // Subtracts time since boot, including deep sleep, from the wall clock.
            // elapsedRealtimeNanos of 5,000,000,000 is 5000 ms, so the result is now minus 5000.
            // Changing the wall clock shifts the result.
            long boottime = System.currentTimeMillis()
                    - SystemClock.elapsedRealtimeNanos() / 1000000;
            return boottime;
        }catch (Throwable throwable){
            throwable.printStackTrace();
        }
        return 0;
    }
}
