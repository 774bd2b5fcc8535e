/*
 * Gathers device, telephony and app properties and returns each one as a String from getInfo for
 * the column named by a DeviceInfoKey. getInstance lazily creates one shared instance, and several
 * lookups cache their result in its fields, so the system is queried again only while a field is
 * still null or empty. The run speed, the generated device-id-time token and the FCM id are
 * persisted in the "oscontribution" shared preferences. Telephony reads go through
 * getTelephonyManager, which returns null for a null context. The raw device id is read only below
 * Android Q with phone-state permission, and it is hashed before getInfo returns it.
 */
package app.device.info;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import e.c.a.apikey.ApiKeyParser;
import app.sdk.schema.ColumnSpec;
import app.core.config.ConfigSelector;
import app.helpers.SdkHelpers;
import app.permission.PermissionsChecker;
import app.telemetry.AppUtils;
import app.telemetry.HmacUtil;
import app.telemetry.LocationPrefs;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Time;
import java.util.Random;

import org.json.JSONObject;

public class DeviceInfo {
    /**
     * Supplies the 8 random suffix characters in getDeviceIdTime; it is unseeded, so each process
     * draws a different sequence.
     */
    public final Random random = new Random();

    /**
     * Raw telephony id set by getDeviceId; while it is null or empty, the next call tries the read
     * again.
     */
    public String deviceId;

    /**
     * Hex digest of deviceId returned for DEVICE_ID; a null or empty value makes the next call
     * hash again.
     */
    public String hashedDeviceId;

    /**
     * -1 means not loaded; getRunSpeed rereads preferences while the value stays -1, so a missing
     * stored entry costs one preference read per call.
     */
    public int runSpeed = -1;

    /**
     * A missing preference entry loads as "", which is non-null, so preferences are read at most
     * once for this instance.
     */
    public String fcmId;

    public String typeAllocationCode;

    public String deviceIdTime;

    /**
     * networkOperator, simOperator and manufacturerCode are all set in one loadSimInfo pass; each
     * getInfo case reloads only when its own field is still null.
     */
    public String networkOperator;

    public String simOperator;

    /**
     * Text form of the phone type, cached once a TelephonyManager has been found.
     */
    public String phoneType;

    public String manufacturerCode;

    /**
     * Fixed at construction; the CONFIG_ID case reads its remote content config.
     */
    public final ConfigSelector config;

    public static final class InstanceHolder {
        public static DeviceInfo instance;
    }

    /**
     * The first call builds the instance with the ConfigSelector held at that moment. Later calls
     * return the same object even if the selector changes.
     */
    public static synchronized DeviceInfo getInstance() {
        ConfigSelector selector = ConfigSelector.InstanceHolder.instance;
        synchronized (InstanceHolder.class) {
            if (InstanceHolder.instance == null) {
                InstanceHolder.instance = new DeviceInfo(selector);
            }
            return InstanceHolder.instance;
        }
    }

    private DeviceInfo(ConfigSelector config) {
        this.config = config;
    }

    /**
     * Returns the first available digest in the order MD5, MD2, SHA-512, SHA-256, so the length of
     * the DEVICE_ID hash depends on platform support. It throws only when none of the four exists.
     */
    public final MessageDigest getMessageDigest() throws NoSuchAlgorithmException {
        MessageDigest instance;
        if (isAlgorithmAvailable("MD5")) {
            instance = MessageDigest.getInstance("MD5");
        } else if (isAlgorithmAvailable("MD2")) {
            instance = MessageDigest.getInstance("MD2");
        } else if (isAlgorithmAvailable("SHA-512")) {
            instance = MessageDigest.getInstance("SHA-512");
        } else if (isAlgorithmAvailable("SHA-256")) {
            instance = MessageDigest.getInstance("SHA-256");
        } else {
            throw new NoSuchAlgorithmException();
        }
        return instance;
    }

    public int getRunSpeed() {
        if (runSpeed == -1) {
            runSpeed = SdkHelpers.appContext
                    .getSharedPreferences("oscontribution", Context.MODE_PRIVATE)
                    .getInt("runSpeed", -1);
        }
        return runSpeed;
    }

    /**
     * The field is updated first, so getRunSpeed sees the new value at once; apply() writes to
     * preferences asynchronously.
     */
    public void setRunSpeed(int speed) {
        runSpeed = speed;
        SdkHelpers.appContext.getSharedPreferences("oscontribution", Context.MODE_PRIVATE)
                .edit()
                .putInt("runSpeed", speed)
                .apply();
    }

    /**
     * Looks in memory, then in preferences, and only then creates a token. The format is
     * "<currentTimeMillis>_<8 chars>", so a clock of 1000 ms gives "1000_" followed by 8 random
     * letters or digits.
     */
    public String getDeviceIdTime() {
        if (deviceIdTime != null) {
            return deviceIdTime;
        }
        deviceIdTime = SdkHelpers.appContext
                .getSharedPreferences("oscontribution", Context.MODE_PRIVATE)
                .getString("DEVICE_ID_TIME", null);
        if (deviceIdTime == null) {
            StringBuilder sb = new StringBuilder();
            sb.append(System.currentTimeMillis());
            sb.append("_");
            StringBuilder suffix = new StringBuilder(8);
            for (int i = 0; i < 8; i++) {
                // nextInt(62) yields 0..61, which covers exactly the 62 indexes of 10 digits plus
                // 26 upper-case and 26 lower-case letters.
                suffix.append("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
                        .charAt(random.nextInt(62)));
            }
            sb.append(suffix.toString());
            deviceIdTime = sb.toString();
            // Persisting the token keeps it the same in later runs.
            SdkHelpers.appContext.getSharedPreferences("oscontribution", Context.MODE_PRIVATE).edit()
                    .putString("DEVICE_ID_TIME", deviceIdTime).apply();
        }
        return deviceIdTime;
    }

    /**
     * Each constant carries the Java type of its column and the int reported by getVersionAdded.
     * The types are metadata only: getInfo returns Strings even for the Integer and Time keys.
     */
    public enum DeviceInfoKey implements ColumnSpec {
        MODEL(3000000, String.class),
        MANUFACTURER(3000000, String.class),
        DEVICE_ID(3000000, String.class),
        DEVICE_ID_TIME(3009000, String.class),
        SERIAL(3009000, String.class),
        TOS_APP_VERSION_CODE(3000000, String.class),
        PHONE_TYPE(3006000, String.class),
        TOS_NETWORK_ID(3000000, String.class),
        TOS_NETWORK_ID_SIM(3000000, String.class),
        COLLECTION_SPEED(3002000, Integer.class),
        TOS_TIME(3005000, Time.class),
        CLIENT_CODE(3006000, String.class),
        TYPE_ALLOCATION_CODE(3009000, String.class),
        PACKAGE_NAME(3023000, String.class),
        FCM_ID(3023000, String.class),
        ANDROID_TARGET_SDK(3024000, Integer.class),
        CONFIG_ID(3025000, Integer.class),
        MANUFACTURER_CODE(3044000, String.class),
        PHONE_COUNT(3048000, Integer.class),
        SDK_GENERATION(3055000, Integer.class);

        public final Class type;
        public final int version;

        private DeviceInfoKey(int version, Class type) {
            this.type = type;
            this.version = version;
        }

        @Override
        public String getName() {
            return name();
        }

        @Override
        public int getVersionAdded() {
            return this.version;
        }

        @Override
        public Class getType() {
            return this.type;
        }
    }

    /**
     * Every DeviceInfoKey constant has its own case, and each case returns a String or null.
     * Callers must allow null, for example DEVICE_ID without permission or PACKAGE_NAME without a
     * context.
     */
    public String getInfo(DeviceInfoKey key) {
        int sdkInt;

        String phoneCountText = "";
        int targetSdkVersion = -1;
        sdkInt = android.os.Build.VERSION.SDK_INT;
        switch (key) {
            case MODEL:
                return Build.MODEL;
            case MANUFACTURER:
                return Build.MANUFACTURER;
            case DEVICE_ID:
                // Hashes once and caches the result; if getDeviceId returns null, hashedDeviceId
                // stays null and the next call retries.
                if (TextUtils.isEmpty(hashedDeviceId)) {
                    hashedDeviceId = null;
                    String deviceId = getDeviceId();
                    if (deviceId != null) {
                        // getBytes uses the platform default charset.
                        byte[] bytes = deviceId.getBytes();
                        try {
                            MessageDigest messageDigest = getMessageDigest();
                            messageDigest.update(bytes);
                            byte[] digest = messageDigest.digest();
                            StringBuilder sb = new StringBuilder();
                            // Each byte is masked to 0..255 and written without zero padding, so
                            // byte 10 adds "a" and byte 171 adds "ab"; the length of the text
                            // therefore varies.
                            for (byte b : digest) {
                                sb.append(Integer.toHexString(b & 255));
                            }
                            hashedDeviceId = sb.toString();
                        } catch (NoSuchAlgorithmException e) {

                            // Reached only when getMessageDigest finds none of its four
                            // algorithms.
                            hashedDeviceId = HmacUtil.hmacSha256(bytes, "");
                        }
                    }
                }
                return hashedDeviceId;
            case DEVICE_ID_TIME:
                return getDeviceIdTime();
            case SERIAL:
                // On Q and above the result is always "unknown". Below O, Build.SERIAL needs no
                // check. From O through P, getSerial is called only with phone-state permission.
                if (sdkInt >= android.os.Build.VERSION_CODES.Q) {
                    return "unknown";
                }
                if (sdkInt < android.os.Build.VERSION_CODES.O) {
                    return Build.SERIAL;
                }
                PermissionsChecker  permissionsChecker = PermissionsChecker.Holder.instance;
                if(!permissionsChecker.hasPhoneState()){
                    return  "unknown";
                }
                return Build.getSerial();
            case TOS_APP_VERSION_CODE:
                return String.valueOf(AppUtils.getVersionCode(SdkHelpers.appContext));
            case PHONE_TYPE:
                // Stays null when no TelephonyManager exists, so later calls try again.
                if (phoneType == null) {
                    TelephonyManager telephonyManager = getTelephonyManager(SdkHelpers.appContext);
                    if (telephonyManager != null) {
                        int phoneTypeCode = telephonyManager.getPhoneType();
                        if (phoneTypeCode == TelephonyManager.PHONE_TYPE_NONE) {
                            phoneType = "None";
                        } else if (phoneTypeCode == TelephonyManager.PHONE_TYPE_GSM) {
                            phoneType = "GSM";
                        } else if (phoneTypeCode == TelephonyManager.PHONE_TYPE_CDMA) {
                            phoneType = "CDMA";
                        } else if (phoneTypeCode != TelephonyManager.PHONE_TYPE_SIP) {
                            StringBuilder sb = new StringBuilder();
                            sb.append("");
                            sb.append(phoneTypeCode);
                            phoneType = sb.toString();
                        } else {
                            phoneType = "SIP";
                        }
                    }
                }
                return phoneType;
            case TOS_NETWORK_ID:
                if (networkOperator == null) {
                    loadSimInfo();
                }
                return networkOperator;
            case TOS_NETWORK_ID_SIM:
                if (simOperator == null) {
                    loadSimInfo();
                }
                return simOperator;
            case COLLECTION_SPEED:
                // "-1" here means no run speed was ever stored.
                return String.valueOf(getRunSpeed());
            case TOS_TIME:
                return String.valueOf(System.currentTimeMillis());
            case CLIENT_CODE:
                return ApiKeyParser.loadCredentials(LocationPrefs.Holder.INSTANCE).clientCode;
            case TYPE_ALLOCATION_CODE:
                if (typeAllocationCode == null) {
                    try {
                        // On Q and above the code comes from TelephonyManager. Below Q it is the
                        // first 8 characters of the raw device id, so a 15-digit id keeps its
                        // first 8 digits and a shorter id is kept whole. Any exception leaves the
                        // field null, so the next call retries.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                            TelephonyManager telephonyManager = getTelephonyManager(SdkHelpers.appContext);
                            if (telephonyManager != null) {
                                typeAllocationCode = telephonyManager.getTypeAllocationCode();
                            }
                        } else {
                            String rawDeviceId = getDeviceId();
                            if (rawDeviceId != null && rawDeviceId.length() >= 8) {
                                rawDeviceId = rawDeviceId.substring(0, 8);
                            }

                            typeAllocationCode = rawDeviceId;
                        }
                    } catch (Exception e) {

                    }
                }
                return typeAllocationCode;
            case PACKAGE_NAME:
                Context context = SdkHelpers.appContext;
                if (context != null) {
                    return context.getPackageName();
                }
                return null;
            case FCM_ID:
                if (fcmId == null) {
                    fcmId = SdkHelpers.appContext.getSharedPreferences("oscontribution", Context.MODE_PRIVATE)
                             .getString("fcmId", "");
                }
                return fcmId;
            case ANDROID_TARGET_SDK:
                try {
                    // A NameNotFoundException or a NullPointerException, for example from a null
                    // app context, is reported as -1.
                    PackageInfo packageInfo = SdkHelpers.appContext.getPackageManager().getPackageInfo(SdkHelpers.appContext.getPackageName(), 0);

                    targetSdkVersion = packageInfo.applicationInfo.targetSdkVersion;
                } catch (NameNotFoundException | NullPointerException e) {
                    targetSdkVersion = -1;
                }
                return String.valueOf(targetSdkVersion);
            case CONFIG_ID:
                JSONObject jsonObject = config.remoteConfig.contentConfig.json;
                // -999 is returned when metaId is missing or not an int, because getInt failures
                // are swallowed.
                int configId = -999;
                try {
                    configId = jsonObject.getInt("metaId");
                } catch (Exception e) {

                }
                return String.valueOf(configId);
            case MANUFACTURER_CODE:
                // Below Q, loadSimInfo never sets this field, so each call reloads and returns
                // null.
                if (manufacturerCode == null) {
                    loadSimInfo();
                }
                return manufacturerCode;
            case PHONE_COUNT:
                TelephonyManager telephonyManager = getTelephonyManager(SdkHelpers.appContext);

                int phoneCount = -1;

                // Returns an empty string, not "-1", when there is no manager or the API level is
                // below M.
                if (telephonyManager != null) {
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
                        phoneCount = -1;
                    } else {
                        phoneCount = telephonyManager.getPhoneCount();
                    }
                }

                if (phoneCount > -1) {
                    phoneCountText = String.valueOf(phoneCount);
                }
                return phoneCountText;
            case SDK_GENERATION:
                return String.valueOf(3);
            default:
                return "";
        }
    }

    /**
     * Reads the id only below Q, with a non-null context and phone-state permission. A non-empty
     * id is cached; otherwise the current field, possibly null or empty, is returned.
     */
    public final String getDeviceId() {
        if (TextUtils.isEmpty(deviceId)) {

            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q &&
                    SdkHelpers.appContext != null &&
                    PermissionsChecker.Holder.instance.hasPhoneState()) {
                TelephonyManager telephonyManager = getTelephonyManager(SdkHelpers.appContext);
                if (telephonyManager != null) {
                    deviceId = telephonyManager.getDeviceId();
                }
            }
        }
        return deviceId;
    }

    /**
     * Uses the application context for the service lookup; returns null only for a null context.
     */
    public TelephonyManager getTelephonyManager(Context context) {
        if (context != null) {
            return (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        }
        return null;
    }

    /**
     * NewApi is suppressed because getManufacturerCode runs only behind the runtime SDK check.
     */
    @SuppressLint("NewApi")
    public final void loadSimInfo() {
        TelephonyManager telephonyManager = getTelephonyManager(SdkHelpers.appContext);
        if (telephonyManager != null) {
            networkOperator = telephonyManager.getNetworkOperator();
            simOperator = telephonyManager.getSimOperator();


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                manufacturerCode = telephonyManager.getManufacturerCode();
            }
        }
    }

    /**
     * Checks support by requesting an instance and then discarding it.
     */
    public final boolean isAlgorithmAvailable(String algorithm) {
        try {
            MessageDigest.getInstance(algorithm);
            return true;
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
    }

    /**
     * Flags 0 request no extra package details, because only existence matters.
     */
    public boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (NameNotFoundException e) {
            return false;
        }
    }

}
