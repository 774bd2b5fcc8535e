/*
 * Gathers static helpers for an Android data collection SDK: startup and API key checks,
 * scheduling of the routine service, telephony code mappings, JSON and ContentValues conversion,
 * SQLite schema strings, and a few view and animation utilities. Shared state lives in the
 * object's fields, chiefly appContext, which initSdk or checkInitAndStart must set before
 * registerActions, handleRoutineAction, getFieldValue or getDynamicValue read it. Routine commands
 * travel as Bundles that routineToBundle writes and handleRoutineAction reads back with the same
 * keys, and the work is then handed to a RoutineListenerProxy and its executor. Table schemas come
 * from ColumnSpec enums: buildColumnDefinitions writes column lists for CREATE TABLE, and
 * getAddColumnStatements writes ALTER statements for columns added between two versions.
 */
package app.helpers

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.database.Cursor
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.text.format.DateUtils
import android.util.TypedValue
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewParent
import app.core.ApiKeyUpdateTask
import app.core.config.ConfigSelector
import app.core.config.JobExtrasComparator
import app.device.info.ExtraKey
import app.device.info.ReferrerAttributes
import app.device.info.VersionKey
import app.device.sensor.TaskResultColumn
import app.device.sensor.state.TimeFixedLocation
import app.job.BundleComparator
import app.sdk.schema.ColumnSpec
import app.sdk.schema.SqlType
import app.routine.CancelAllAlarmsEvent
import app.routine.Routine
import app.routine.DeleteRoutineEvent
import app.routine.RoutineListener
import app.routine.RoutineListenerProxy
import app.routine.AddRoutineEvent
import app.routine.RoutineServiceParams
import app.routine.DeleteRoutinesEvent
import app.routine.DeleteAllEvent
import app.routine.CancelAllJobsEvent
import app.schedule.EventScheduler.ScheduleEvent
import app.telemetry.AppUtils
import app.telemetry.DatabaseProvider
import app.telemetry.DefaultTelephonyProvider
import app.telemetry.TelephonyProviderHolder
import app.threading.ThreadPoolManager
import com.raltatia.datacollection.RaltatiaContentProvider
import com.raltatia.datacollection.configurations.RemoteConfigRetryBackgroundService
import com.raltatia.datacollection.configurations.RemoteConfigRetryJobService
import com.raltatia.datacollection.exceptions.ApiKeyErrorException
import com.raltatia.datacollection.exceptions.SdkNotInitialisedException
import com.raltatia.datacollection.routines.RoutineService
import e.c.a.apikey.AesDecryptor
import e.c.a.apikey.Base64Decoder
import e.c.a.apikey.RequestConfig
import lib.collect.base.common.env.network.NetworkClass
import lib.collect.base.common.env.network.NetworkFamily
import lib.collect.base.common.env.network.NetworkGeneration
import java.io.Closeable
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.sql.Time
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import meteor.test.and.grade.internet.connection.speed.Application
import meteor.test.and.grade.internet.connection.speed.R
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object SdkHelpers {
    /**
     * Process-wide context. initSdk stores the application context here when given an Activity,
     * and checkInitAndStart always stores context.applicationContext. registerActions and
     * handleRoutineAction dereference it with !!, so they throw NullPointerException if neither
     * initializer has run in this process.
     */
    @JvmField
    var appContext: Context? = null

    /**
     * Cache for getHttpClient. It stays null until the first call and then holds the configured
     * client.
     */
    @JvmField
    var httpClient: OkHttpClient? = null

    @JvmField
    var autoExport: Boolean? = null

    @JvmField
    var sdkEnabled: Boolean? = null

    /**
     * Formats an epoch-millisecond time relative to now, abbreviated, with minute resolution.
     * Times older than a week are shown as a date instead of a relative phrase. It uses
     * Application.getContext(), not appContext, so it does not depend on the SDK having been
     * initialized.
     */
    @JvmStatic
    fun getRelativeTimeString(time: Long): String {
        return DateUtils.getRelativeDateTimeString(Application.getContext(), time, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString()
    }

    /**
     * Returns time since boot in nanoseconds. Before API 17, SystemClock has no nanosecond clock,
     * so the millisecond clock is scaled up and the result loses sub-millisecond precision.
     */
    @SuppressLint("NewApi")
    @JvmStatic
    fun elapsedNanos(): Long {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            SystemClock.elapsedRealtimeNanos()
        } else {
            // For example, 1500 ms elapsed becomes 1,500,000,000 ns.
            TimeUnit.NANOSECONDS.convert(SystemClock.elapsedRealtime(), TimeUnit.MILLISECONDS)
        }
    }

    /**
     * Validates the embedded API key and starts the task that applies it. It returns true only in
     * the background process, where it does no further work. It returns false on a blocked device
     * and after successfully starting the update task. Failures surface as exceptions: a null
     * context gives SdkNotInitialisedException, and a key that fails to decrypt or parse gives
     * ApiKeyErrorException. comesFromRemoteConfig is passed through unchanged to ApiKeyUpdateTask.
     */
    @JvmStatic
    @Throws(ApiKeyErrorException::class, SdkNotInitialisedException::class)
    fun initSdk(context: Context?, requestConfig: RequestConfig?, comesFromRemoteConfig: Boolean): Boolean {
        val INSTANCE = context ?: throw SdkNotInitialisedException("Context is null. Use valid Application Context.")

        // An Activity is swapped for its application context, so the static appContext field does
        // not keep an Activity and its view tree alive after the Activity finishes.
        var __context =
            if(INSTANCE is Activity) {
                INSTANCE.applicationContext
            } else {
                INSTANCE
            }

        appContext = __context

        // appContext is already set when this early return happens, so helpers that read it still
        // work in the background process even though no key handling occurs.
        if (AppUtils.isNdcBackgroundProcess(__context)) {
            return true
        }
        if (AppUtils.isBlockedDevice()) {
            return false
        }

        // The decryptor decodes Base64 and decrypts with AES. Its output must be JSON text for the
        // checks below to pass.
        val decoder = Base64Decoder()
        val decryptor = AesDecryptor(decoder)
        Thread.currentThread().name
        val keyJson: String
        try {
            keyJson = decryptor.decodeSecret("5NowYY08qnQl+NOuQtWCEENRp+r34QjEk/sCJw0TDNw7Qvwo5aDcADlvH6G1rc3DhsqVSjBHFAVLrRd4Gg2K7cC1npjrNdLKTk+vtrenELuDusE9VrLsQklqdn3U2LD2lzVYz1UoCOZ5LtJ0ytilUVLX44wIFjOeL4/fHJS9/cDgBDhmAYRzpAoW88fErbkwhArAWA83qDHqHdS6vsuBmX4LxLbr7KbZV0XW81LbJaGYNkVvvloC5JQ5HP/d7GYqjCa3s/VdEqcEwFZr4cf6H2WgQGxCf2cU2xPklfnl+ygiEtY620ldlfTvUAOcsTs7xfwtAbMzIH0uWglJBq2+0BVUSqmCdq01i5EGAc4ho+55vwZ9R0iQaCfzyFXGD08VqN+upZDjrC7Csd9h3eVxwqbng5uIsO8Rp1AXMHp/+aHuVapEjBtvun0tW7dHMnt7vY95/2woesZDCQTNIM5qd8OIZVqtIxpzioTZ6d1qmUcsXBCfCWyOBuIg6rVNCVMYST7y5LCrvN+Pls9IQR+nVMv89pxTMSQ4zPowJvU+rfqWIJBD+/jNsLwq8JoazilnWm6g8EdqU6TRFoCfFuRGT9Zc9LBuJc/Jb+3fPgM6CKbQIfBvKEY9rUgbDMxi7AmgN2l3hEe3k4/IKT2hqYsRUf==")
        } catch (ex: Exception) {
            // Only these cryptographic, argument and null failures are reported as a bad key
            // (error [1]). The thrown message does not carry the original cause.
            if (ex is NoSuchPaddingException || ex is InvalidAlgorithmParameterException
                || ex is NoSuchAlgorithmException || ex is IllegalBlockSizeException
                || ex is BadPaddingException || ex is InvalidKeyException
                || ex is IllegalArgumentException || ex is NullPointerException
            ) {
                throw ApiKeyErrorException("Problem with API KEY [1]. Please make sure you've used the correct one, or contact SDK developer.")
            }
            // Any other exception, for example a runtime failure inside the decoder, propagates
            // unchanged to the caller.
            throw ex
        }

        // The decrypted key must contain every client and endpoint field
        try {
            // The getters are called only for their side effect. getJSONObject and getString throw
            // JSONException when a key is missing or its value cannot be read as the requested
            // type, and that throw turns into error [2]. The values themselves are discarded here.
            val keyObject = JSONObject(keyJson)
            val client = keyObject.getJSONObject("client")
            client.getString("hmac")
            client.getString("id")
            client.getString("secret")
            client.getString("code")
            client.getString("sentryUrl")
            val endpoints = keyObject.getJSONObject("endpoints")
            endpoints.getString("api")
            endpoints.getString("data")
        } catch (ex: JSONException) {
            throw ApiKeyErrorException("Problem with API KEY [2]. Please make sure you've used the correct one, or contact SDK developer.")
        }

        // The same encrypted string is handed to the update task, not the decrypted JSON.
        // SERIAL_EXECUTOR runs AsyncTasks one at a time in submission order, so repeated initSdk
        // calls queue their updates instead of running them concurrently.
        ApiKeyUpdateTask(
            "5NowYY08qnQl+NOuQtWCEENRp+r34QjEk/sCJw0TDNw7Qvwo5aDcADlvH6G1rc3DhsqVSjBHFAVLrRd4Gg2K7cC1npjrNdLKTk+vtrenELuDusE9VrLsQklqdn3U2LD2lzVYz1UoCOZ5LtJ0ytilUVLX44wIFjOeL4/fHJS9/cDgBDhmAYRzpAoW88fErbkwhArAWA83qDHqHdS6vsuBmX4LxLbr7KbZV0XW81LbJaGYNkVvvloC5JQ5HP/d7GYqjCa3s/VdEqcEwFZr4cf6H2WgQGxCf2cU2xPklfnl+ygiEtY620ldlfTvUAOcsTs7xfwtAbMzIH0uWglJBq2+0BVUSqmCdq01i5EGAc4ho+55vwZ9R0iQaCfzyFXGD08VqN+upZDjrC7Csd9h3eVxwqbng5uIsO8Rp1AXMHp/+aHuVapEjBtvun0tW7dHMnt7vY95/2woesZDCQTNIM5qd8OIZVqtIxpzioTZ6d1qmUcsXBCfCWyOBuIg6rVNCVMYST7y5LCrvN+Pls9IQR+nVMv89pxTMSQ4zPowJvU+rfqWIJBD+/jNsLwq8JoazilnWm6g8EdqU6TRFoCfFuRGT9Zc9LBuJc/Jb+3fPgM6CKbQIfBvKEY9rUgbDMxi7AmgN2l3hEe3k4/IKT2hqYsRUf==",
            comesFromRemoteConfig
        ).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR)
        // A false result here does not mean failure. The key passed validation, and the outcome of
        // the update is known only to the asynchronous task.
        return false
    }

    /**
     * Entry point for SDK calls that need a stored API key. It sets appContext, reads the api_key
     * column through readStringFromProvider, and then starts the routine service with
     * sdkMethodFlag.
     */
    @JvmStatic
    @Throws(SdkNotInitialisedException::class)
    fun checkInitAndStart(context: Context, sdkMethodFlag: Int) {
        appContext = context.applicationContext

        // readStringFromProvider returns "" when the query fails or finds no row, and it can
        // return null for a null cell. TextUtils.isEmpty treats both as missing, so any unreadable
        // key causes the exception below.
        if (TextUtils.isEmpty(readStringFromProvider(appContext, "api_key"))) {
            throw SdkNotInitialisedException(
                "RaltaTia SDK not initialised correctly. " + "Did you forget to call initialiseSdk() before this call?"
            )
        }

        startRoutineService(context, sdkMethodFlag)
    }

    /**
     * Delivers sdkMethodFlag to the routine machinery under the extra key "sdk_method_extras".
     * From API 26 it goes through a one-shot JobScheduler job. Below API 26 it starts a background
     * Service with the flag as an Intent extra. Blocked devices get neither.
     */
    @SuppressLint("NewApi")
    @JvmStatic
    fun startRoutineService(context: Context, sdkMethodFlag: Int) {
        if (AppUtils.isBlockedDevice()) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val componentName = ComponentName(context, RemoteConfigRetryJobService::class.java)
            // The Bundle is sized for its single entry.
            val extras = Bundle(1)
            extras.putInt("sdk_method_extras", sdkMethodFlag)
            val builder = JobInfo.Builder(10122018, componentName)
            // Transient extras are held only in memory and are not persisted with the job.
            // scheduleOrReplaceJob compares this Bundle against the same extras on pending jobs.
            builder.setTransientExtras(extras)
            // The job needs no connectivity.
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
            // A 200 ms override deadline makes the job due almost at once, because no other
            // constraint is set.
            builder.setOverrideDeadline(200L)
            val jobInfo = builder.build()
            val scheduler = context.getSystemService(JobScheduler::class.java)
            logPendingJobs(scheduler)
            // JobExtrasComparator decides which pending job counts as a duplicate. If one matches,
            // this request is dropped rather than queued a second time.
            scheduleOrReplaceJob(jobInfo, scheduler, JobExtrasComparator())
        } else {
            // startService can throw IllegalStateException when background starts are not allowed,
            // and SecurityException when the service cannot be started. Both are swallowed, so the
            // flag is silently not delivered.
            try {
                val intent = Intent(context, RemoteConfigRetryBackgroundService::class.java)
                intent.putExtra("sdk_method_extras", sdkMethodFlag)
                context.startService(intent)
            } catch (ignored: IllegalStateException) {
            } catch (ignored: SecurityException) {
            }
        }
    }

    /**
     * Returns true only for a non-empty list whose every element is non-null. An empty list
     * returns false.
     */
    @JvmStatic
    fun allNonNull(list: List<TelephonyManager?>): Boolean {
        if (list.isEmpty()) {
            return false
        }
        for (t in list) {
            if (t == null) {
                return false
            }
        }
        return true
    }

    /**
     * Groups a TelephonyManager network type code into a radio family. Codes not listed here,
     * including IWLAN and any newer type, give UNKNOWN.
     */
    @JvmStatic
    fun mapToNetworkFamily(networkType: Int): NetworkFamily {
        when (networkType) {
            TelephonyManager.NETWORK_TYPE_UNKNOWN -> return NetworkFamily.UNKNOWN
            // In this table 1xRTT and EHRPD are placed in GSM together with the GSM-based types.
            // Changing that changes the family stored for those networks.
            TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_1xRTT, TelephonyManager.NETWORK_TYPE_IDEN, TelephonyManager.NETWORK_TYPE_EHRPD -> return NetworkFamily.GSM
            TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_HSDPA, TelephonyManager.NETWORK_TYPE_HSUPA, TelephonyManager.NETWORK_TYPE_HSPA, TelephonyManager.NETWORK_TYPE_HSPAP -> return NetworkFamily.WCDMA
            TelephonyManager.NETWORK_TYPE_CDMA -> return NetworkFamily.CDMA
            TelephonyManager.NETWORK_TYPE_EVDO_0, TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_EVDO_B -> return NetworkFamily.EVDO
            TelephonyManager.NETWORK_TYPE_LTE -> return NetworkFamily.LTE
            else -> return NetworkFamily.UNKNOWN
        }
    }

    /**
     * Maps a TelephonyManager network type to a NetworkClass. The enhanced variants use the _P
     * classes: EDGE maps to TWO_G_P, and HSDPA, HSUPA, HSPA, HSPAP, EVDO_B and EHRPD map to
     * THREE_G_P. Unlisted codes give UNKNOWN.
     */
    @JvmStatic
    fun mapToNetworkTypeCode(networkType: Int): NetworkClass {
        when (networkType) {
            TelephonyManager.NETWORK_TYPE_UNKNOWN -> return NetworkClass.UNKNOWN
            TelephonyManager.NETWORK_TYPE_GPRS -> return NetworkClass.TWO_G
            TelephonyManager.NETWORK_TYPE_EDGE -> return NetworkClass.TWO_G_P
            TelephonyManager.NETWORK_TYPE_UMTS -> return NetworkClass.THREE_G
            TelephonyManager.NETWORK_TYPE_CDMA -> return NetworkClass.TWO_G
            TelephonyManager.NETWORK_TYPE_EVDO_0 -> return NetworkClass.THREE_G
            TelephonyManager.NETWORK_TYPE_EVDO_A -> return NetworkClass.THREE_G
            TelephonyManager.NETWORK_TYPE_1xRTT -> return NetworkClass.TWO_G
            TelephonyManager.NETWORK_TYPE_HSDPA -> return NetworkClass.THREE_G_P
            TelephonyManager.NETWORK_TYPE_HSUPA -> return NetworkClass.THREE_G_P
            TelephonyManager.NETWORK_TYPE_HSPA -> return NetworkClass.THREE_G_P
            TelephonyManager.NETWORK_TYPE_IDEN -> return NetworkClass.TWO_G
            TelephonyManager.NETWORK_TYPE_EVDO_B -> return NetworkClass.THREE_G_P
            TelephonyManager.NETWORK_TYPE_LTE -> return NetworkClass.FOUR_G
            TelephonyManager.NETWORK_TYPE_EHRPD -> return NetworkClass.THREE_G_P
            TelephonyManager.NETWORK_TYPE_HSPAP -> return NetworkClass.THREE_G_P
            else -> return NetworkClass.UNKNOWN
        }
    }

    /**
     * Maps a TelephonyManager network type to a NetworkClass, case by case, with the same
     * assignments as mapToNetworkTypeCode. Changing one table without the other makes the two
     * return different classes for the same code.
     */
    @JvmStatic
    fun mapToNetworkClass(networkType: Int): NetworkClass {
        when (networkType) {
            TelephonyManager.NETWORK_TYPE_UNKNOWN -> return NetworkClass.UNKNOWN
            TelephonyManager.NETWORK_TYPE_GPRS -> return NetworkClass.TWO_G
            TelephonyManager.NETWORK_TYPE_EDGE -> return NetworkClass.TWO_G_P
            TelephonyManager.NETWORK_TYPE_UMTS -> return NetworkClass.THREE_G
            TelephonyManager.NETWORK_TYPE_CDMA -> return NetworkClass.TWO_G
            TelephonyManager.NETWORK_TYPE_EVDO_0 -> return NetworkClass.THREE_G
            TelephonyManager.NETWORK_TYPE_EVDO_A -> return NetworkClass.THREE_G
            TelephonyManager.NETWORK_TYPE_1xRTT -> return NetworkClass.TWO_G
            TelephonyManager.NETWORK_TYPE_HSDPA -> return NetworkClass.THREE_G_P
            TelephonyManager.NETWORK_TYPE_HSUPA -> return NetworkClass.THREE_G_P
            TelephonyManager.NETWORK_TYPE_HSPA -> return NetworkClass.THREE_G_P
            TelephonyManager.NETWORK_TYPE_IDEN -> return NetworkClass.TWO_G
            TelephonyManager.NETWORK_TYPE_EVDO_B -> return NetworkClass.THREE_G_P
            TelephonyManager.NETWORK_TYPE_LTE -> return NetworkClass.FOUR_G
            TelephonyManager.NETWORK_TYPE_EHRPD -> return NetworkClass.THREE_G_P
            TelephonyManager.NETWORK_TYPE_HSPAP -> return NetworkClass.THREE_G_P
            else -> return NetworkClass.UNKNOWN
        }
    }

    /**
     * Maps a TelephonyManager network type to a NetworkGeneration. HSPAP is the only code mapped
     * to THREE_POINT5_G, IWLAN has its own value, and unlisted codes give UNKNOWN.
     */
    @JvmStatic
    fun mapToMobileNetworkGen(networkType: Int): NetworkGeneration {
        when (networkType) {
            TelephonyManager.NETWORK_TYPE_UNKNOWN -> return NetworkGeneration.UNKNOWN
            TelephonyManager.NETWORK_TYPE_GPRS -> return NetworkGeneration.TWO_G
            TelephonyManager.NETWORK_TYPE_EDGE -> return NetworkGeneration.TWO_G
            TelephonyManager.NETWORK_TYPE_UMTS -> return NetworkGeneration.THREE_G
            TelephonyManager.NETWORK_TYPE_CDMA -> return NetworkGeneration.TWO_G
            TelephonyManager.NETWORK_TYPE_EVDO_0 -> return NetworkGeneration.THREE_G
            TelephonyManager.NETWORK_TYPE_EVDO_A -> return NetworkGeneration.THREE_G
            TelephonyManager.NETWORK_TYPE_1xRTT -> return NetworkGeneration.TWO_G
            TelephonyManager.NETWORK_TYPE_HSDPA -> return NetworkGeneration.THREE_G
            TelephonyManager.NETWORK_TYPE_HSUPA -> return NetworkGeneration.THREE_G
            TelephonyManager.NETWORK_TYPE_HSPA -> return NetworkGeneration.THREE_G
            TelephonyManager.NETWORK_TYPE_IDEN -> return NetworkGeneration.TWO_G
            TelephonyManager.NETWORK_TYPE_EVDO_B -> return NetworkGeneration.THREE_G
            TelephonyManager.NETWORK_TYPE_LTE -> return NetworkGeneration.FOUR_G
            TelephonyManager.NETWORK_TYPE_EHRPD -> return NetworkGeneration.THREE_G
            TelephonyManager.NETWORK_TYPE_HSPAP -> return NetworkGeneration.THREE_POINT5_G
            TelephonyManager.NETWORK_TYPE_IWLAN -> return NetworkGeneration.IWLAN
            else -> return NetworkGeneration.UNKNOWN
        }
    }

    /**
     * Same generation mapping as mapToMobileNetworkGen, case by case. HSPAP gives THREE_POINT5_G,
     * IWLAN gives IWLAN, and everything else unlisted gives UNKNOWN.
     */
    @JvmStatic
    fun mapToNetworkGeneration(networkType: Int): NetworkGeneration {
        when (networkType) {
            TelephonyManager.NETWORK_TYPE_UNKNOWN -> return NetworkGeneration.UNKNOWN
            TelephonyManager.NETWORK_TYPE_GPRS -> return NetworkGeneration.TWO_G
            TelephonyManager.NETWORK_TYPE_EDGE -> return NetworkGeneration.TWO_G
            TelephonyManager.NETWORK_TYPE_UMTS -> return NetworkGeneration.THREE_G
            TelephonyManager.NETWORK_TYPE_CDMA -> return NetworkGeneration.TWO_G
            TelephonyManager.NETWORK_TYPE_EVDO_0 -> return NetworkGeneration.THREE_G
            TelephonyManager.NETWORK_TYPE_EVDO_A -> return NetworkGeneration.THREE_G
            TelephonyManager.NETWORK_TYPE_1xRTT -> return NetworkGeneration.TWO_G
            TelephonyManager.NETWORK_TYPE_HSDPA -> return NetworkGeneration.THREE_G
            TelephonyManager.NETWORK_TYPE_HSUPA -> return NetworkGeneration.THREE_G
            TelephonyManager.NETWORK_TYPE_HSPA -> return NetworkGeneration.THREE_G
            TelephonyManager.NETWORK_TYPE_IDEN -> return NetworkGeneration.TWO_G
            TelephonyManager.NETWORK_TYPE_EVDO_B -> return NetworkGeneration.THREE_G
            TelephonyManager.NETWORK_TYPE_LTE -> return NetworkGeneration.FOUR_G
            TelephonyManager.NETWORK_TYPE_EHRPD -> return NetworkGeneration.THREE_G
            TelephonyManager.NETWORK_TYPE_HSPAP -> return NetworkGeneration.THREE_POINT5_G
            TelephonyManager.NETWORK_TYPE_IWLAN -> return NetworkGeneration.IWLAN
            else -> return NetworkGeneration.UNKNOWN
        }
    }

    /**
     * Reads one named value from the SDK's content provider. columnName is appended to the
     * provider URI as a path segment, and the same name is then read as a column of the first row.
     */
    @JvmStatic
    fun readStringFromProvider(context: Context?, columnName: String): String? {
        // "" is the result for a null context, a null cursor, an empty cursor and any exception. A
        // null can come back only when the matching cell itself is null.
        var string: String? = ""
        if (context == null) {
            return string
        }
        var cursor: Cursor? = null
        try {
            val propertiesUrl =
                Uri.withAppendedPath(RaltatiaContentProvider.b(context), columnName)
            cursor =
                context.contentResolver.query(propertiesUrl, null, null, null, null)
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // If the cursor lacks the column, getColumnIndex returns -1 and getString
                    // throws. The catch below then leaves the result at "".
                    string = cursor.getString(cursor.getColumnIndex(columnName))
                }
            }
        } catch (ignored: Exception) {
        } finally {
            // The finally block closes the cursor on every path, including after a swallowed
            // exception.
            if (cursor != null) {
                cursor.close()
            }
        }
        return string
    }

    /**
     * Truncates a calendar to midnight UTC of its UTC date. A null argument becomes a cleared
     * calendar first, which resolves to the epoch date.
     */
    @JvmStatic
    fun getCalendarAtDay(calendar: Calendar?): Calendar {
        // The instant is converted to UTC before the date is read, so the UTC date is used, not
        // the local one. For example, 01:00 local time in a UTC+3 zone is 22:00 UTC on the
        // previous day, and the result is midnight at the start of that previous UTC day.
        val copyCalendarUtc = copyCalendarUtc(calendar)
        val calendarAtDay = createEmptyCalendar()
        // Year, month and day set on a cleared calendar give midnight UTC of that date.
        calendarAtDay[copyCalendarUtc[Calendar.YEAR], copyCalendarUtc[Calendar.MONTH]] = copyCalendarUtc[Calendar.DAY_OF_MONTH]
        return calendarAtDay
    }

    /**
     * Returns a UTC calendar with every field cleared. Fields set afterwards, as in
     * getCalendarAtDay, are the only ones that count, and unset time fields read as zero.
     */
    @JvmStatic
    fun createEmptyCalendar(): Calendar {
        return copyCalendarUtc(null)
    }

    /**
     * Returns a new UTC Calendar holding the same instant as the input, or a cleared one for null.
     * The input calendar is never modified.
     */
    @JvmStatic
    fun copyCalendarUtc(calendar: Calendar?): Calendar {
        val calendarUtc = Calendar.getInstance(getUtcTimeZone())
        if (calendar == null) {
            calendarUtc.clear()
        } else {
            calendarUtc.timeInMillis = calendar.timeInMillis
        }
        return calendarUtc
    }

    /**
     * Returns midnight UTC of the current UTC date.
     */
    @JvmStatic
    fun getTodayCalendar(): Calendar {
        return getCalendarAtDay(Calendar.getInstance())
    }

    @JvmStatic
    fun getUtcTimeZone(): TimeZone {
        return TimeZone.getTimeZone("UTC")
    }

    @JvmStatic
    fun isSdkEnabled(sdk: e.c.b.d.b, context: Context): Boolean {
        val sdkCore = e.c.b.a.k_2.C3
        sdkCore.N0(context.applicationContext as android.app.Application)
        return sdkCore.p().m()
    }

    /**
     * Returns the shared OkHttp client, building it on first use with 20-second connect and read
     * timeouts and redirects turned off. Later calls return the cached instance held in
     * httpClient.
     */
    @JvmStatic
    fun getHttpClient(): OkHttpClient? {
        if (httpClient == null) {
            val client = OkHttpClient()
            httpClient = client
            val builder = client.newBuilder()
            builder.connectTimeout(20L, TimeUnit.SECONDS)
            builder.readTimeout(20L, TimeUnit.SECONDS)
            // With redirects off, 3xx responses are returned to callers as they are.
            // classifyStatusCode treats them as 1, the same as 5xx.
            builder.followRedirects(false)
            httpClient = builder.build()
        }
        return httpClient
    }

    /**
     * Closes the argument if it is non-null, swallowing IOException only. Any other exception
     * thrown by close still propagates.
     */
    @JvmStatic
    fun closeQuietly(closeable: Closeable?) {
        if (closeable != null) {
            try {
                closeable.close()
            } catch (e: IOException) {
            }
        }
    }

    /**
     * Behaves exactly like closeQuietly: a null argument is ignored and IOException is swallowed.
     */
    @JvmStatic
    fun closeSilently(closeable: Closeable?) {
        if (closeable != null) {
            try {
                closeable.close()
            } catch (e: IOException) {
            }
        }
    }

    /**
     * Sleeps for the given time. If the thread is interrupted, the sleep ends early and the
     * interrupt flag is set again, so callers further up can still see the interruption.
     */
    @JvmStatic
    fun sleepSilently(sleepTimeMs: Long) {
        try {
            Thread.sleep(sleepTimeMs)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
        }

    }

    /**
     * Same behaviour as sleepSilently, including setting the interrupt flag again after an early
     * wake-up.
     */
    @JvmStatic
    fun sleepQuietly(sleepTimeMs: Long) {
        try {
            Thread.sleep(sleepTimeMs)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
        }

    }

    /**
     * Builds a carrier label from the SIM operator name and the network operator name, skipping
     * blank values. When both are present and differ, the SIM name comes first, as in "A | B".
     * When they are equal, only one copy is returned. When both are blank or null, the result is
     * "".
     */
    @JvmStatic
    fun getNetworkName(tm: TelephonyManager): String {
        return when {
            !tm.networkOperatorName.isNullOrBlank() &&
                    !tm.simOperatorName.isNullOrBlank() ->
                if (tm.networkOperatorName != tm.simOperatorName) {
                    tm.simOperatorName + " | " + tm.networkOperatorName
                } else {
                    tm.networkOperatorName
                }
            !tm.simOperatorName.isNullOrBlank() -> tm.simOperatorName

            !tm.networkOperatorName.isNullOrBlank() -> tm.networkOperatorName

            else -> ""
        }
    }

    /**
     * Copies the list into a new JSONArray in order. Each element is stored through
     * JSONArray.put(Object) as it is.
     */
    @JvmStatic
    fun <T> toJsonArray(list: List<T>): JSONArray {
        val arr = JSONArray()
        for (t in list) {
            arr.put(t)
        }
        return arr
    }

    /**
     * Reads every element as a string. getString converts non-string values to text and throws
     * JSONException for a JSON null element.
     */
    @JvmStatic
    @Throws(JSONException::class)
    fun toStringList(array: JSONArray): List<String> {
        val list = ArrayList<String>()
        for (index in 0 until array.length()) {
            list.add(array.getString(index))
        }
        return list
    }

    // Deletes the oldest rows so that about half of maxRows remain
    @JvmStatic
    fun trimTable(
        databaseProvider: DatabaseProvider?,
        tableName: String,
        maxRows: Long
    ) {
        // A null provider means there is nothing to trim.
        if (databaseProvider == null) {
            return
        }
        val rowCountQuery = "select count(*) from $tableName"
        var rowCount: Long = 0
        try {
            // If the count query fails, rowCount stays 0, so nothing is deleted and the table is
            // not vacuumed.
            rowCount =
                    databaseProvider.getDatabase().compileStatement(rowCountQuery)
                        .simpleQueryForLong()
        } catch (ignored: Exception) {
        }

        if (rowCount > maxRows) {
            // Division happens before subtraction. Example: rowCount 1500 and maxRows 1000 give
            // limit 1500 − 500 = 1000.
            val limit = rowCount - maxRows / 2
            // The subquery takes the _id at zero-based offset limit in ascending order, and every
            // row with a smaller _id is deleted. With limit 1000, rows at offsets 0–999 go,
            // leaving 500 rows. This assumes _id increases with insertion order.
            val trimRowsQuery =
                "delete from $tableName where _id < (select _id from $tableName order by _id asc limit $limit, 1)"
            val db1 = databaseProvider.getDatabase()
            try {
                db1.execSQL(trimRowsQuery)
            } catch (ignored: Exception) {
            }

            val db2 = databaseProvider.getDatabase()
            try {
                // VACUUM rebuilds the database file so the space freed by the delete is given
                // back. Its failure is ignored, just like a failed delete.
                db2.execSQL("vacuum;")
            } catch (ignored: Exception) {
            }

        }
    }

    /**
     * Stores the value only when it is non-null, so an existing entry for key is never overwritten
     * with null.
     */
    @JvmStatic
    fun <K, V> putIfNotNull(
        hashMap: HashMap<K, V>,
        key: K,
        v: V?
    ) {
        if (v != null) {
            hashMap[key] = v
        }
    }

    /**
     * Adds the key only for a non-null value, so absent data leaves the key out of the JSON object
     * instead of writing a null.
     */
    @JvmStatic
    fun putIfNotNullJson(
        jsonObject: JSONObject,
        key: String,
        v: Any?
    ) {
        if (v != null) {
            jsonObject.put(key, v)
        }
    }

    /**
     * The key test separates a missing key (null) from a present one. A present value that
     * optBoolean cannot read as a boolean gives false, not null.
     */
    @JvmStatic
    fun getBooleanIfKeyPresent(
        jsonObject: JSONObject,
        key: String
    ): Boolean? {
        return if (jsonObject.has(key)) jsonObject.optBoolean(key) else null
    }

    /**
     * A missing key gives null. A present value that cannot be read as a number gives 0.
     */
    @JvmStatic
    fun getIntIfKeyPresent(
        jsonObject: JSONObject,
        key: String
    ): Int? {
        return if (jsonObject.has(key)) jsonObject.optInt(key) else null
    }

    /**
     * A missing key gives null. A present value that cannot be read as a number gives 0L.
     */
    @JvmStatic
    fun getLongIfKeyPresent(
        jsonObject: JSONObject,
        key: String
    ): Long? {
        return if (jsonObject.has(key)) jsonObject.optLong(key) else null
    }

    /**
     * A missing key gives null. A present value that cannot be read as a number gives NaN.
     */
    @JvmStatic
    fun getDoubleIfKeyPresent(
        jsonObject: JSONObject,
        key: String
    ): Double? {
        return if (jsonObject.has(key)) jsonObject.optDouble(key) else null
    }

    @JvmStatic
    fun getFloatIfKeyPresent(
        jsonObject: JSONObject,
        key: String
    ): Float? {
        // Unlike the opt getters above, this one returns null both for a missing key and for a
        // value of any unlisted type.
        if (!jsonObject.has(key)) {
            return null
        }
        val obj = jsonObject.get(key)
        if (obj is Float) {
            return obj
        }
        if (obj is Double) {
            return obj.toFloat()
        }
        // Only Float, Double and Int values are converted. A Long or a numeric string also yields
        // null.
        return if (obj is Int) {
            obj.toFloat()
        } else null

    }

    /**
     * A missing key gives null. A present key gives its value as text from optString.
     */
    @JvmStatic
    fun getStringIfKeyPresent(
        jsonObject: JSONObject,
        key: String
    ): String? {
        return if (jsonObject.has(key)) jsonObject.optString(key) else null
    }

    /**
     * Writes the first ten VersionKey columns into contentValues, each with its value from
     * getFieldValue, and returns the same object it was given. VersionKey must have at least ten
     * constants, and their order must match the ordinals handled in getFieldValue.
     */
    @JvmStatic
    fun fillSdkContentValues(contentValues: ContentValues): ContentValues {
        val columns = VersionKey.values()
        for (index in 0 until 10) {
            val key: ColumnSpec = columns[index]
            putContentValue(
                contentValues,
                key.getName(),
                getFieldValue(key)
            )
        }

        return contentValues
    }

    /**
     * Puts a value using the ContentValues overload that matches its runtime type, and returns the
     * same instance. A null value is stored as "", and any other type is stored as its toString()
     * text.
     */
    @JvmStatic
    fun putContentValue(
        contentValues: ContentValues,
        key: String,
        value: Any?
    ): ContentValues {
        when (value) {
            null -> contentValues.put(key, "")
            is String -> contentValues.put(key, value)
            is Int -> contentValues.put(key, value)
            is Float -> contentValues.put(key, value)
            is Double -> contentValues.put(key, value)
            is Long -> contentValues.put(key, value)
            is Boolean -> contentValues.put(key, value)
            else -> contentValues.put(key, "" + value)
        }

        return contentValues
    }

    /**
     * Nanoseconds since boot. On API 17 and above it reads the nanosecond clock. Earlier versions
     * scale the millisecond clock, for example 2 ms becomes 2,000,000 ns.
     */
    @SuppressLint("NewApi")
    @JvmStatic
    fun getElapsedRealtimeNanos(): Long {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            SystemClock.elapsedRealtimeNanos()
        } else TimeUnit.NANOSECONDS.convert(
            SystemClock.elapsedRealtime(),
            TimeUnit.MILLISECONDS
        )

    }

    // The value is chosen by the column's position in its enum
    @JvmStatic
    fun getFieldValue(column: ColumnSpec): Any? {
        // The column must be a VersionKey, otherwise the cast throws ClassCastException.
        // Reordering the enum constants changes which value each column receives.
        when ((column as VersionKey).ordinal) {
            // Ordinals 0 and 5 both read the app version code through AppUtils. Ordinals 1 and 2
            // return fixed literals.
            0 -> return AppUtils.getVersionCode(appContext)
            1 -> return "77.5.4"
            2 -> return 3076000
            // Build.VERSION.RELEASE is read inside a try, so any failure stores null.
            // putContentValue later turns that null into "".
            3 -> {
                var release: String? = null
                try {
                    release = Build.VERSION.RELEASE
                } catch (ignored: Exception) {
                }
                return release
            }
            4 -> {
                return Build.VERSION.SDK_INT
            }
            5 -> return AppUtils.getVersionCode(appContext)
            // Ordinals 6 and 9 read string settings from the remote content config and default to
            // "" when absent.
            6 -> {
                return ConfigSelector.InstanceHolder.instance.remoteConfig.contentConfig.getStringOr("cohort_id", "")
            }
            7 -> {
                val config = ConfigSelector.InstanceHolder.instance.remoteConfig.contentConfig.json
                // -999 is what gets stored when metaId is missing or is not an int. config_id
                // below uses the same default.
                var metaId = -999
                try {
                    metaId = config.getInt("metaId")
                } catch (ignored: Exception) {
                }
                return metaId
            }
            8 -> {
                val config = ConfigSelector.InstanceHolder.instance.remoteConfig.contentConfig.json
                var configId = -999
                try {
                    configId = config.getInt("config_id")
                } catch (ignored: Exception) {
                }
                return configId
            }
            9 -> {
                return ConfigSelector.InstanceHolder.instance.remoteConfig.contentConfig.getStringOr("config_hash", "")
            }
            else -> return null
        }
    }

    /**
     * Supplies values that must be read at insert time. TIME gives the current wall-clock millis,
     * NETWORK_ROAMING gives 1 or 0, and every other column gives null.
     */
    @JvmStatic
    fun getDynamicValue(column: ColumnSpec): Any? {
        if (column === ExtraKey.TIME) {
            return System.currentTimeMillis()
        } else if (column === ExtraKey.NETWORK_ROAMING) {
            val telephonyProvider = TelephonyProviderHolder.telephonyProvider
            // The telephony provider held by TelephonyProviderHolder must be a
            // DefaultTelephonyProvider, otherwise the cast throws. A null TelephonyManager counts
            // as not roaming.
            val telephonyManager = (telephonyProvider as DefaultTelephonyProvider).getTelephonyManager(appContext)
            return if (telephonyManager != null && telephonyManager.isNetworkRoaming) 1 else 0
        }

        return null
    }

    /**
     * Reads a boolean theme attribute. It falls back to defaultValue when the attribute is not
     * resolved or does not resolve to a boolean type. Any non-zero data counts as true.
     */
    @JvmStatic
    fun getBooleanAttr(context: Context, attr: Int, defaultValue: Boolean): Boolean {
        val value = resolveThemeAttr(context, attr)

        return if (value != null && (value.type == TypedValue.TYPE_INT_BOOLEAN))
            (value.data != 0)
        else
            defaultValue
    }

    /**
     * Returns the raw data of the resolved attribute without checking its type, so a colour, a
     * dimension or a reference id all come back as the packed int. An unresolved attribute gives
     * defaultValue.
     */
    @JvmStatic
    fun getThemeIntOr(context: Context, attr: Int, defaultValue: Int): Int {
        val value = resolveThemeAttr(context, attr)

        return if (value != null) value.data else defaultValue
    }

    /**
     * Same lookup as getThemeIntOr, but an unresolved attribute throws IllegalArgumentException.
     * The message names viewName and the attribute's resource name.
     */
    @JvmStatic
    fun getRequiredThemeValue(context: Context, attr: Int, viewName: String?): Int {
        val value = resolveThemeAttr(context, attr)
        if (value != null) {
            return value.data
        }
        throw IllegalArgumentException(
            String.format(
                "%1\$s requires a value for the %2\$s attribute to be set in your app theme. You can either "
                        + "set the attribute in your theme or update your theme to inherit from "
                        + "Theme.MaterialComponents (or a descendant).",
                viewName, context.resources.getResourceName(attr)
            )
        )
    }

    /**
     * Uses the view's context theme, and its class name in any error message.
     */
    @JvmStatic
    fun getViewThemeInt(view: View, attr: Int): Int {
        return getRequiredThemeValue(view.context, attr, view.javaClass.canonicalName)
    }

    /**
     * Stores the enum by name, so it can be read back with valueOf. A null enum stores a null
     * string under the key.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @JvmStatic
    fun <T : Enum<T>> putEnumExtra(bundle: Bundle, key: String, enumValue: T?) {
        bundle.putString(key, (if (enumValue === null) null else enumValue.name))
    }

    /**
     * resolveRefs is true, so attributes that point to other resources are followed to the final
     * value. A false result from resolveAttribute, meaning the attribute is not in the theme,
     * gives null.
     */
    @JvmStatic
    fun resolveThemeAttr(context: Context, attrResId: Int): TypedValue? {
        val outValue = TypedValue()
        val resolved = context.theme.resolveAttribute(attrResId, outValue, true)
        return if (resolved) outValue else null
    }

    /**
     * Gives a readable label for a TelephonyManager network type. Codes outside the table come
     * back as their decimal text, so 99 gives "99".
     */
    @JvmStatic
    fun getCurrentNetworkTypeString(networkType: Int): String {
        when (networkType) {
            TelephonyManager.NETWORK_TYPE_UNKNOWN -> return "unknown"
            TelephonyManager.NETWORK_TYPE_GPRS -> return "GPRS"
            TelephonyManager.NETWORK_TYPE_EDGE -> return "EDGE"
            TelephonyManager.NETWORK_TYPE_UMTS -> return "UMTS"
            TelephonyManager.NETWORK_TYPE_CDMA -> return "CDMA"
            TelephonyManager.NETWORK_TYPE_EVDO_0 -> return "EVDO 0"
            TelephonyManager.NETWORK_TYPE_EVDO_A -> return "EVDO A"
            TelephonyManager.NETWORK_TYPE_1xRTT -> return "1xRTT"
            TelephonyManager.NETWORK_TYPE_HSDPA -> return "HSDPA"
            TelephonyManager.NETWORK_TYPE_HSUPA -> return "HSUPA"
            TelephonyManager.NETWORK_TYPE_HSPA -> return "HSPA"
            TelephonyManager.NETWORK_TYPE_IDEN -> return "iDEN"
            TelephonyManager.NETWORK_TYPE_EVDO_B -> return "EVDO B"
            TelephonyManager.NETWORK_TYPE_LTE -> return "LTE"
            TelephonyManager.NETWORK_TYPE_EHRPD -> return "eHRPD"
            TelephonyManager.NETWORK_TYPE_HSPAP -> return "HSPAP"
            TelephonyManager.NETWORK_TYPE_GSM -> return "GSM"
            TelephonyManager.NETWORK_TYPE_TD_SCDMA -> return "TD SCDMA"
            TelephonyManager.NETWORK_TYPE_IWLAN -> return "IWLAN"
            else -> return "" + networkType
        }
    }

    /**
     * Registers receiver for every given action on the process-wide appContext. appContext must
     * already be set, or the !! throws NullPointerException. With no actions, the filter is empty
     * and matches no broadcast.
     */
    @JvmStatic
    fun registerActions(receiver: BroadcastReceiver, vararg actions: String) {
        val filter = IntentFilter()

        for (action in actions) {
            filter.addAction(action)
        }

        appContext!!.registerReceiver(receiver, filter)
    }

    // Periods under a minute run on a JobScheduler job where the platform has transient extras
    @JvmStatic
    fun useJobScheduler(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

    // Schedules the job only when no matching SDK job is already pending
    @JvmStatic
    fun scheduleOrReplaceJob(jobInfo: JobInfo, scheduler: JobScheduler?, comparator: BundleComparator) {
        // The new job's transient extras are the value compared against every pending SDK job.
        val jobExtras = jobInfo.transientExtras
        val pendingJobs = getPendingSdkJobs(scheduler)
        var replaceJob = false
        try {
            for (job in pendingJobs) {
                // The first pending job whose extras match is enough to skip scheduling.
                if (comparator.matches(job.transientExtras, jobExtras)) {
                    describeJobInfo(job)
                    replaceJob = true
                    break
                }
            }
        } catch (ex: Exception) {
            // If reading or comparing pending jobs throws, a refresh command is sent to the
            // routine service instead. The request is still scheduled, because replaceJob stays
            // false unless a match was found before the failure.
            RoutineService.sendCommand(
                RoutineServiceParams.ServiceParamsBuilder("ACTION_REFRESH_SDK_AFTER_UPDATE")
                    .build()
            )
        }

        if (!replaceJob) {
            try {
                // With a null scheduler, the !! throws and the exception is swallowed, so nothing
                // is scheduled and no error reaches the caller.
                scheduler!!.schedule(jobInfo)
                jobInfo.id
            } catch (ignored: Exception) {}
        } else {
            describeBundle(jobExtras)
        }
    }

    /**
     * Formats the Bundle as an indented line with one " {key:value} " entry per key. For example,
     * key a with value 1 gives "    Bundle extras:  {a:1} ". A null Bundle, or a failure while
     * reading it, gives "null PersistableBundle ".
     */
    @JvmStatic
    fun describeBundle(bundle: Bundle?): String {
        if (bundle != null) {
            try {
                val stringBuilder = StringBuilder()
                stringBuilder.append("    ")
                stringBuilder.append("Bundle extras: ")
                for (k in bundle.keySet()) {
                    stringBuilder.append(" {")
                    stringBuilder.append(k)
                    stringBuilder.append(':')
                    stringBuilder.append(bundle.get(k))
                    stringBuilder.append("} ")
                }

                return stringBuilder.toString()
            } catch (ignored: Exception) {
            }

            return "null PersistableBundle "
        }

        return "null PersistableBundle "
    }

    @JvmStatic
    fun logPendingJobs(scheduler: JobScheduler?) {
        getPendingSdkJobs(scheduler)
    }

    /**
     * Returns pending jobs that belong to the SDK, recognised by a service class name containing
     * the SDK package prefix. A null scheduler, or an exception while listing jobs, gives an empty
     * list.
     */
    @JvmStatic
    fun getPendingSdkJobs(scheduler: JobScheduler?): List<JobInfo> {
        val pendingSdkJobs = ArrayList<JobInfo>()
        if (scheduler != null) {
            try {
                for (job in scheduler.allPendingJobs) {
                    // The platform can hand back null entries, so they are skipped before the
                    // service is read.
                    if (job != null && job.service.className.contains("com.raltatia.datacollection")) {
                        pendingSdkJobs.add(job)
                    }
                }
            } catch (ignored: Exception) {
            }
        }
        return pendingSdkJobs
    }

    /**
     * Multi-line text with the job id, its transient extras through describeBundle, and its
     * service component. Any failure while building it gives "null JobInfo ".
     */
    @JvmStatic
    fun describeJobInfo(jobInfo: JobInfo): String {
        return try {
            "JobInfo [\n    Id: " + jobInfo.id + "\n" +
                    describeBundle(jobInfo.transientExtras) + "\n" +
                    "    Component: [" + jobInfo.service + "]\n" +
                    "]"
        } catch (ex: Exception) {
            "null JobInfo "
        }

    }

    /**
     * Text with the job id followed by the describeBundle output for the transient extras. A null
     * argument or a failure gives "null JobParameters ".
     */
    @JvmStatic
    fun describeJobParameters(jp: JobParameters?): String {
        if (jp != null) {
            try {
                return " JobParameters [ \n" +
                        "Id: " + jp.jobId +
                        describeBundle(jp.transientExtras)
            } catch (ignored: Exception) {
            }

            return "null JobParameters "
        }
        return "null JobParameters "
    }

    /**
     * Text with the intent's action and its extras through describeBundle. A null intent or a
     * failure gives "null Intent ".
     */
    @JvmStatic
    fun describeIntent(intent: Intent?): String {
        if (intent != null) {
            try {
                return " Intent [" +
                        "{action: " + intent.action + "}, " +
                        "{" + describeBundle(intent.extras) + "}" +
                        "]"
            } catch (ignored: Exception) {
            }

            return "null Intent "
        }
        return "null Intent "
    }

    /**
     * Removes a leading "--" or a single leading "-" from an option name. For example, "--foo"
     * gives "foo", "-f" gives "f" and "---x" gives "-x". Other strings are returned unchanged, and
     * null stays null.
     */
    @JvmStatic
    fun stripDashes(option: String?): String? {
        if (option == null) {
            return null
        }
        if (option.startsWith("--")) {
            return option.substring(2, option.length)
        } else return if (option.startsWith("-")) {
            option.substring(1, option.length)
        } else option

    }

    /**
     * True only for a non-null location whose age, measured by calculateLocationAge, is strictly
     * below ageLimitMs. A negative age, such as a fix time ahead of the clock, also counts as
     * recent.
     */
    @JvmStatic
    fun isRecentLocation(
        location: TimeFixedLocation?,
        locationAgeMethod: Int,
        ageLimitMs: Long
    ): Boolean {
        return if (location !== null && calculateLocationAge(location, locationAgeMethod)
            < ageLimitMs
        ) {
            true
        } else {
            false
        }
    }

    /**
     * Returns the age of the fix in milliseconds. Method 1 compares wall-clock times, which a
     * clock change can skew. Every other value compares against the since-boot clock.
     */
    @JvmStatic
    fun calculateLocationAge(
        location: TimeFixedLocation,
        locationAgeMethod: Int
    ): Long {
        var currentTime: Long = 0
        var locationTime: Long = 0

        when (locationAgeMethod) {

            1 -> {
                currentTime = System.currentTimeMillis()
                locationTime = location.timeMillis
            }

            else -> {
                currentTime = SystemClock.elapsedRealtime()
                locationTime = location.elapsedRealtimeMillis
            }
        }
        return currentTime - locationTime
    }

    /**
     * Renders a Bundle as {key:value,...} in keySet order, recursing into nested Bundles. For
     * example, keys a=1 and b holding a bundle with c=2 give {a:1,b:{c:2}}. Other values print
     * through their toString().
     */
    @JvmStatic
    fun bundleToString(b: Bundle): String {
        val stringBuilder = StringBuilder()
        stringBuilder.append('{')
        var first = true
        for (key in b.keySet()) {
            if (!first) {
                stringBuilder.append(',')
            } else {
                first = false
            }
            val value = b.get(key)
            if (value is Bundle) {
                stringBuilder.append(key)
                stringBuilder.append(':')
                stringBuilder.append(bundleToString(value))
            } else {
                stringBuilder.append(key)
                stringBuilder.append(':')
                stringBuilder.append(value)
            }
        }

        return stringBuilder.append('}').toString()
    }

    /**
     * Packs routine service parameters into the keys that handleRoutineAction reads back. The
     * action is always written. Null fields are left out, and so is sdkMethod when it equals -10.
     */
    @JvmStatic
    fun routineToBundle(params: RoutineServiceParams): Bundle {
        val bundle = Bundle(5)
        bundle.putString("extras_action_name", params.action)
        val event = params.event
        if (event != null) {
            bundle.putSerializable("extras_event", event)
        }
        val routine = params.routine
        if (routine != null) {
            bundle.putSerializable("extras_routine", routine)
        }
        val routineName = params.routineList
        if (routineName != null) {
            bundle.putStringArrayList("extras_routine_name", ArrayList(routineName))
        }
        val sdkMethod = params.sdkMethod
        // -10 means "no SDK method", so the key is left out. That lets the receiver tell absence
        // apart from a real 0 by using containsKey.
        if (sdkMethod != -10) {
            bundle.putInt("extras_sdk_method", sdkMethod)
        }
        return bundle
    }

    /**
     * Decodes a Bundle made by routineToBundle and dispatches on its action. Some actions submit
     * an event object to the proxy's executor, and others call the proxy's callbacks directly. A
     * missing or empty action, or an unknown one, does nothing. appContext must be set for the
     * actions that use it.
     */
    @JvmStatic
    fun handleRoutineAction(
        extras: Bundle,
        listener: RoutineListener
    ) {
        val threadPoolManager = ThreadPoolManager.SingletonHolder.instance
        val proxy = RoutineListenerProxy(threadPoolManager, listener)

        val action = extras.getString("extras_action_name")

        if (TextUtils.isEmpty(action)) {
            return
        }

        when (action) {
            "ACTION_REFRESH_SDK_AFTER_UPDATE" -> {
                // Zeroes the stored config download time in the "oscontribution" preferences
                // before the routines are rebuilt. apply() writes asynchronously.
                appContext!!.getSharedPreferences(
                    "oscontribution",
                    Context.MODE_PRIVATE
                ).edit()
                    .putLong(
                        "config_download_time",
                        0L
                    ).apply()

                proxy.executor.execute(
                    DeleteRoutineEvent(proxy, appContext, "ui_update_routine")
                )
                // A null routine name goes with REFRESH_BASE_ROUTINES here, unlike
                // ACTION_NEW_EVENT, which passes each listed name.
                proxy.onEventTriggered(ScheduleEvent.REFRESH_BASE_ROUTINES, null)

                // The collection state is reapplied only when collection is enabled. The stored
                // runSpeed, or -1 if never saved, is passed on.
                if (appContext!!.getSharedPreferences(
                        "oscontribution",
                        Context.MODE_PRIVATE
                    )
                        .getBoolean(
                            "pref_data_collection_enabled",
                            false
                        )
                ) {
                    val speed = appContext!!.getSharedPreferences(
                        "oscontribution",
                        Context.MODE_PRIVATE
                    )
                        .getInt("runSpeed", -1)
                    proxy.onCollectionStateChanged(speed)
                }
            }

            "ACTION_CANCEL_ALL_JOBS" -> proxy.executor.execute(
                CancelAllJobsEvent(proxy, appContext)
            )

            "ACTION_CANCEL_ALL_ALARMS" -> proxy.executor.execute(
                CancelAllAlarmsEvent(proxy, appContext)
            )

            "ACTION_ADD_ROUTINE" -> {
                // The cast allows null, so a missing routine is passed on to AddRoutineEvent as
                // null.
                val routine =
                    extras.getSerializable("extras_routine") as Routine?
                proxy.executor.execute(
                    AddRoutineEvent(proxy, appContext, routine)
                )
            }

            "ACTION_INIT_SDK" -> {
                // A sender that omitted the method (routineToBundle leaves out -10) changes
                // nothing, instead of reading 0 and cancelling everything.
                if (extras.containsKey("extras_sdk_method")) {
                    val sdkMethod = extras.getInt("extras_sdk_method")
                    proxy.onCollectionStateChanged(sdkMethod)
                }
            }

            "ACTION_NEW_EVENT" -> {
                val routineNameList = extras.getStringArrayList("extras_routine_name")
                // Both a missing event and DEVICE_BOOT are treated as REFRESH_BASE_ROUTINES before
                // being sent to each named routine.
                var event = extras.getSerializable("extras_event") as ScheduleEvent?

                if (event === null) {
                    event = ScheduleEvent.REFRESH_BASE_ROUTINES
                } else if (event === ScheduleEvent.DEVICE_BOOT) {
                    event = ScheduleEvent.REFRESH_BASE_ROUTINES
                }

                // The routine name list must be present, otherwise the !! throws
                // NullPointerException. An empty list triggers nothing.
                for (routineName in routineNameList!!) {
                    proxy.onEventTriggered(event, routineName)
                }
            }

            "ACTION_DELETE_ALL" -> proxy.executor.execute(
                DeleteAllEvent(proxy, appContext)
            )

            "ACTION_DELETE_ROUTINE" -> {
                // The list may be null here, and DeleteRoutinesEvent receives it as it is.
                val routineName =
                    extras.getStringArrayList("extras_routine_name")
                proxy.executor.execute(
                    DeleteRoutinesEvent(proxy, appContext, routineName)
                )
            }
        }
    }

    /**
     * Builds the full "name TYPE" column list for the measurement table. The task NAME column
     * comes first, followed by every sensor field group in a fixed order. Every group must contain
     * at least one constant, because buildColumnDefinitions cannot handle an empty array.
     */
    @JvmStatic
    fun getAllColumnDefinitions(): String {
        val nameColumns = buildColumnDefinitions(arrayOf<ColumnSpec>(TaskResultColumn.NAME))
        val firstGroup = buildColumnDefinitions(app.device.sensor.state.LocationFixResult.LocationAgeField.values())
        val secondGroup = buildColumnDefinitions(app.device.sensor.state.ScreenResult.ScreenField.values())
        val thirdGroup = buildColumnDefinitions(app.device.sensor.state.TimeMeasurement.TimeField.values())
        val fourthGroup = buildColumnDefinitions(app.device.sensor.state.SignalData.SignalField.values())
        // The first separator is ", " and the rest are ",". SQLite ignores the extra space.
        return nameColumns + ", " + firstGroup + "," + secondGroup + "," + thirdGroup + "," + fourthGroup + "," +
                buildColumnDefinitions(app.device.sensor.state.AirplaneModeMeasurement.AirplaneModeField.values()) + "," +
                buildColumnDefinitions(app.device.sensor.state.LightRecord.LightField.values()) + "," +
                buildColumnDefinitions(app.device.sensor.state.TemperatureRecord.TemperatureField.values()) + "," +
                buildColumnDefinitions(app.device.sensor.state.HumidityRecord.HumidityField.values()) + "," +
                buildColumnDefinitions(app.device.sensor.state.CellSnapshot.CellField.values()) + "," +
                buildColumnDefinitions(app.device.sensor.state.WifiResult.WifiField.values()) + "," +
                buildColumnDefinitions(app.device.sensor.state.WifiConnectedResult.WifiConnectedField.values()) + "," +
                buildColumnDefinitions(app.device.sensor.state.ServiceStateResult.ServiceStateField.values()) + "," +
                buildColumnDefinitions(app.device.sensor.state.RoamingMeasurement.RoamingField.values()) + "," +
                buildColumnDefinitions(app.device.sensor.state.CarrierMeasurement.SubscriptionField.values()) + "," +
                buildColumnDefinitions(app.device.sensor.state.SignificantMotionResult.SignificantMotionKey.values()) + "," +
                buildColumnDefinitions(app.device.sensor.state.ImsMeasurement.ImsField.values()) + "," +
                buildColumnDefinitions(app.device.sensor.state.DisplayInfoHolder.DisplayInfoField.values()) + "," +
                buildColumnDefinitions(app.device.sensor.state.WifiOnOffResult.WifiOnOffField.values()) + "," +
                buildColumnDefinitions(app.device.sensor.state.DataUsageResult.DataUsageField.values()) + "," +
                buildColumnDefinitions(app.device.sensor.state.DeviceIdleMeasurement.AppStateField.values()) + "," +
                buildColumnDefinitions(app.device.sensor.state.BatteryMeasurement.BatteryField.values()) + "," +
                buildColumnDefinitions(app.device.sensor.state.DeltaMeasurement.AppDataUsageField.values()) + "," +
                buildColumnDefinitions(app.device.sensor.state.ModemStateMeasurement.ModemField.values()) + "," +
                buildColumnDefinitions(app.device.sensor.state.EsimStatusResult.EsimStatusKey.values()) + "," +
                buildColumnDefinitions(app.device.sensor.state.NetworkCapabilitiesResult.NetworkCapabilitiesKey.values()) + "," +
                buildColumnDefinitions(app.device.sensor.state.SimStateMeasurement.SimStateField.values()) + "," +
                buildColumnDefinitions(app.device.sensor.state.PublicIpResult.PublicIpField.values()) + "," +
                buildColumnDefinitions(app.device.sensor.state.ThermalMeasurement.ThermalField.values())
    }

    /**
     * Returns the encoded path with the encoded query appended when there is one. For example,
     * path /a/b with query x=1 gives "/a/b?x=1", and without a query just "/a/b".
     */
    @JvmStatic
    fun getRequestPath(url: HttpUrl): String {
        val path = url.encodedPath
        val query = url.encodedQuery
        return if (query != null) "$path?$query" else path
    }

    /**
     * Column definitions for the VersionKey columns, in enum order.
     */
    @JvmStatic
    fun getSdkColumnDefinitions(): String {
        return buildColumnDefinitions(VersionKey.values())
    }

    // Joins "name type" pairs with commas
    @JvmStatic
    fun buildColumnDefinitions(columns: Array<out ColumnSpec>): String {
        // Each column adds "name TYPE,", with the SQL type taken from getSqlType. For example, two
        // columns give "time INTEGER,label TEXT".
        val builder = StringBuilder()
        for (column in columns) {
            builder.append(column.getName())
            builder.append(" ")
            builder.append(getSqlType(column.getType()))
            builder.append(",")
        }
        // Removes the final comma. An empty array leaves length 0, so deleteCharAt(-1) throws
        // StringIndexOutOfBoundsException.
        builder.deleteCharAt(builder.length - 1)
        return builder.toString()
    }

    /**
     * Collects ALTER statements for every sensor field group, for columns added in the range
     * (oldVersion, newVersion]. Statements keep the group order written here, which is not the
     * order used in getAllColumnDefinitions. ALTER TABLE ADD COLUMN appends columns, so position
     * in the table does not matter.
     */
    @JvmStatic
    fun getAllUpgradeStatements(newVersion: Int, oldVersion: Int, tableName: String): List<String> {
        val statements = getAddColumnStatements(newVersion, oldVersion, tableName, app.device.sensor.state.LocationFixResult.LocationAgeField.values())
        val secondGroup = getAddColumnStatements(newVersion, oldVersion, tableName, app.device.sensor.state.ScreenResult.ScreenField.values())
        // The cast holds because getAddColumnStatements always returns an ArrayList. The
        // statements are appended into that first list, which is the one returned.
        val allStatements = statements as ArrayList<String>
        allStatements.addAll(secondGroup)
        allStatements.addAll(getAddColumnStatements(newVersion, oldVersion, tableName, app.device.sensor.state.TimeMeasurement.TimeField.values()))
        allStatements.addAll(getAddColumnStatements(newVersion, oldVersion, tableName, app.device.sensor.state.SignalData.SignalField.values()))
        allStatements.addAll(getAddColumnStatements(newVersion, oldVersion, tableName, app.device.sensor.state.AirplaneModeMeasurement.AirplaneModeField.values()))
        allStatements.addAll(getAddColumnStatements(newVersion, oldVersion, tableName, app.device.sensor.state.WifiConnectedResult.WifiConnectedField.values()))
        allStatements.addAll(getAddColumnStatements(newVersion, oldVersion, tableName, app.device.sensor.state.ServiceStateResult.ServiceStateField.values()))
        allStatements.addAll(getAddColumnStatements(newVersion, oldVersion, tableName, app.device.sensor.state.LightRecord.LightField.values()))
        allStatements.addAll(getAddColumnStatements(newVersion, oldVersion, tableName, app.device.sensor.state.TemperatureRecord.TemperatureField.values()))
        allStatements.addAll(getAddColumnStatements(newVersion, oldVersion, tableName, app.device.sensor.state.HumidityRecord.HumidityField.values()))
        allStatements.addAll(getAddColumnStatements(newVersion, oldVersion, tableName, app.device.sensor.state.CellSnapshot.CellField.values()))
        allStatements.addAll(getAddColumnStatements(newVersion, oldVersion, tableName, app.device.sensor.state.WifiResult.WifiField.values()))
        allStatements.addAll(getAddColumnStatements(newVersion, oldVersion, tableName, app.device.sensor.state.WifiOnOffResult.WifiOnOffField.values()))
        allStatements.addAll(getAddColumnStatements(newVersion, oldVersion, tableName, app.device.sensor.state.RoamingMeasurement.RoamingField.values()))
        allStatements.addAll(getAddColumnStatements(newVersion, oldVersion, tableName, app.device.sensor.state.SignificantMotionResult.SignificantMotionKey.values()))
        allStatements.addAll(getAddColumnStatements(newVersion, oldVersion, tableName, app.device.sensor.state.CarrierMeasurement.SubscriptionField.values()))
        allStatements.addAll(getAddColumnStatements(newVersion, oldVersion, tableName, app.device.sensor.state.DisplayInfoHolder.DisplayInfoField.values()))
        allStatements.addAll(getAddColumnStatements(newVersion, oldVersion, tableName, app.device.sensor.state.ImsMeasurement.ImsField.values()))
        allStatements.addAll(getAddColumnStatements(newVersion, oldVersion, tableName, app.device.sensor.state.DataUsageResult.DataUsageField.values()))
        allStatements.addAll(getAddColumnStatements(newVersion, oldVersion, tableName, app.device.sensor.state.DeviceIdleMeasurement.AppStateField.values()))
        allStatements.addAll(getAddColumnStatements(newVersion, oldVersion, tableName, app.device.sensor.state.BatteryMeasurement.BatteryField.values()))
        allStatements.addAll(getAddColumnStatements(newVersion, oldVersion, tableName, app.device.sensor.state.DeltaMeasurement.AppDataUsageField.values()))
        allStatements.addAll(getAddColumnStatements(newVersion, oldVersion, tableName, app.device.sensor.state.ModemStateMeasurement.ModemField.values()))
        allStatements.addAll(getAddColumnStatements(newVersion, oldVersion, tableName, app.device.sensor.state.EsimStatusResult.EsimStatusKey.values()))
        allStatements.addAll(getAddColumnStatements(newVersion, oldVersion, tableName, app.device.sensor.state.NetworkCapabilitiesResult.NetworkCapabilitiesKey.values()))
        allStatements.addAll(getAddColumnStatements(newVersion, oldVersion, tableName, app.device.sensor.state.SimStateMeasurement.SimStateField.values()))
        allStatements.addAll(getAddColumnStatements(newVersion, oldVersion, tableName, app.device.sensor.state.PublicIpResult.PublicIpField.values()))
        allStatements.addAll(getAddColumnStatements(newVersion, oldVersion, tableName, app.device.sensor.state.ThermalMeasurement.ThermalField.values()))
        return statements
    }

    // Columns added after oldVersion and up to newVersion
    @JvmStatic
    fun getAddColumnStatements(newVersion: Int, oldVersion: Int, tableName: String, columns: Array<out ColumnSpec>): List<String> {
        val statements = ArrayList<String>()
        for (column in columns) {
            // The lower bound is exclusive and the upper bound inclusive. For example, a column
            // added in version 5 is included when upgrading from 4 to 6 or to 5, but not from 5 to
            // 6.
            if (column.getVersionAdded() <= newVersion && column.getVersionAdded() > oldVersion) {
                statements.add(
                    "alter table " + tableName + " add column " + column.getName() + " " +
                            getSqlType(column.getType())
                )
            }
        }
        return statements
    }

    /**
     * Returns statements for the cell scan table. Any oldVersion below 3012000, including 0 for a
     * fresh database, creates the whole table with an autoincrement _id. Otherwise only the
     * columns added since oldVersion are altered in.
     */
    @JvmStatic
    fun getCreateOrUpgradeStatements(newVersion: Int, oldVersion: Int, tableName: String): List<String> {
        if (oldVersion < 3012000) {
            val createTable = "CREATE TABLE " + tableName + " (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    buildColumnDefinitions(app.device.sensor.state.CellInfoRecord.CellScanField.values()) + " )"
            val statements = ArrayList<String>()
            statements.add(createTable)
            return statements
        }
        // When newVersion does not exceed oldVersion, no column falls in the range and the list is
        // empty.
        return getAddColumnStatements(newVersion, oldVersion, tableName, app.device.sensor.state.CellInfoRecord.CellScanField.values())
    }

    /**
     * ALTER statements for VersionKey columns added in (oldVersion, newVersion].
     */
    @JvmStatic
    fun getSdkUpgradeStatements(newVersion: Int, oldVersion: Int, tableName: String): List<String> {
        return getAddColumnStatements(newVersion, oldVersion, tableName, VersionKey.values())
    }

    /**
     * Sets padding by layout direction where the API exists, so start and end swap in
     * right-to-left layouts. Before API 17, start is used as left and end as right.
     */
    @JvmStatic
    fun setPaddingRelative(view: View, start: Int, top: Int, end: Int, bottom: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            view.setPaddingRelative(start, top, end, bottom)
        } else {
            view.setPadding(start, top, end, bottom)
        }
    }

    /**
     * Builds a filter for the colour that tint gives for the drawable's current state set. If tint
     * or tintMode is null, there is no filter.
     */
    @JvmStatic
    fun createTintFilter(drawable: Drawable, tint: ColorStateList?, tintMode: PorterDuff.Mode?): PorterDuffColorFilter? {
        if (tint != null && tintMode != null) {
            // 0, which is transparent, is used when the colour list has no entry for the state.
            val color = tint.getColorForState(drawable.state, 0)
            return PorterDuffColorFilter(color, tintMode)
        }
        return null
    }

    /**
     * Uses the text before the first "=" as the enum name, upper-cased in the default locale. For
     * example, "utm_source=x" gives UTM_SOURCE. Without "=", substring(0, -1) throws, and an
     * unknown name makes valueOf throw IllegalArgumentException.
     */
    @JvmStatic
    fun parseAttributeKey(attribute: String): ReferrerAttributes.UtmParam {
        return ReferrerAttributes.UtmParam.valueOf(attribute.substring(0, attribute.indexOf("=")).uppercase(Locale.getDefault()))
    }

    /**
     * Returns the value as non-null, or throws NullPointerException carrying message.
     */
    @JvmStatic
    fun <T> checkNotNull(value: T?, message: String?): T {
        if (value == null) {
            throw NullPointerException(message)
        }
        return value
    }

    /**
     * Reads the boolean resource is_rtl_layout, which can differ by resource configuration.
     */
    @JvmStatic
    fun isRtlLayout(context: Context): Boolean {
        return context.resources.getBoolean(R.bool.is_rtl_layout)
    }

    /**
     * Euclidean distance, computed in double and narrowed to float. For example, (0,0) to (3,4)
     * gives 5.
     */
    @JvmStatic
    fun distance(x1: Float, y1: Float, x2: Float, y2: Float): Float {
        return Math.hypot((x2 - x1).toDouble(), (y2 - y1).toDouble()).toFloat()
    }

    /**
     * Converts density-independent pixels to pixels for this display. For example, 16 dp at
     * density 2.0 gives 32 px, returned unrounded.
     */
    @JvmStatic
    fun dpToPx(context: Context, dp: Int): Float {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics)
    }

    /**
     * The tag is not used; only the stack trace is printed.
     */
    @JvmStatic
    fun logException(tag: String?, exception: Exception) {
        exception.printStackTrace()
    }

    /**
     * Turns an integer tint-mode value into a PorterDuff mode. Any value not listed, including 0,
     * returns defaultMode unchanged.
     */
    @JvmStatic
    fun parseTintMode(value: Int, defaultMode: PorterDuff.Mode?): PorterDuff.Mode? {
        when (value) {
            3 -> return PorterDuff.Mode.SRC_OVER
            5 -> return PorterDuff.Mode.SRC_IN
            9 -> return PorterDuff.Mode.SRC_ATOP
            14 -> return PorterDuff.Mode.MULTIPLY
            15 -> return PorterDuff.Mode.SCREEN
            16 -> return PorterDuff.Mode.ADD
            else -> return defaultMode
        }
    }

    /**
     * Case-sensitive, so only the exact upper-case "GET" and "HEAD" are refused. "get" and every
     * other method return true.
     */
    @JvmStatic
    fun permitsRequestBody(method: String): Boolean {
        return method != "GET" && method != "HEAD"
    }

    // Adds an empty animator spanning the longest child so the set lasts that long
    @JvmStatic
    fun playTogether(animatorSet: AnimatorSet, animators: MutableList<Animator>) {
        // Finds the latest end time, start delay plus duration, among the given animators. For
        // example, one with delay 100 and duration 300 and another with duration 500 give 500.
        val size = animators.size
        var totalDuration = 0L
        for (index in 0 until size) {
            val animator = animators[index]
            val startDelay = animator.startDelay
            totalDuration = Math.max(totalDuration, animator.duration + startDelay)
        }
        val spanAnimator: Animator = ValueAnimator.ofInt(0, 0)
        spanAnimator.duration = totalDuration
        // The caller's list is changed: the filler animator is inserted at index 0, so the list
        // must be mutable.
        animators.add(0, spanAnimator)
        animatorSet.playTogether(animators)
    }

    /**
     * Maps a column's Java class to an SQLite type name. Boxed types are compared, so the
     * primitive class int::class.java does not match Int::class.javaObjectType and falls through
     * to TEXT, as does any unlisted class.
     */
    @JvmStatic
    fun getSqlType(type: Class<*>): String {
        if (type == String::class.java) {
            return SqlType.TEXT.name
        }
        if (type == Int::class.javaObjectType) {
            return SqlType.INTEGER.name
        }
        // java.sql.Time columns are stored as INTEGER.
        if (type == Time::class.java) {
            return SqlType.INTEGER.name
        }
        if (type == Long::class.javaObjectType) {
            return SqlType.INTEGER.name
        }
        if (type == Double::class.javaObjectType) {
            return SqlType.REAL.name
        }
        if (type == Float::class.javaObjectType) {
            return SqlType.REAL.name
        }
        if (type == Boolean::class.javaObjectType) {
            return SqlType.NUMERIC.name
        }
        return SqlType.TEXT.name
    }

    /**
     * Linear interpolation. Fraction 0 gives start and 1 gives end, for example 0.25 between 0 and
     * 8 gives 2. Fractions outside 0..1 extrapolate.
     */
    @JvmStatic
    fun lerp(start: Float, end: Float, fraction: Float): Float {
        return fraction * end + (1.0f - fraction) * start
    }

    // 0 for 2xx and 4xx responses, 1 for everything else
    @JvmStatic
    fun classifyStatusCode(statusCode: Int): Int {
        // Examples: 204 and 404 give 0, while 302, 503 and 100 give 1.
        if (statusCode >= 200 && statusCode <= 299) {
            return 0
        }
        if (statusCode >= 300 && statusCode <= 399) {
            return 1
        }
        if (statusCode >= 400 && statusCode <= 499) {
            return 0
        }
        return 1
    }
}
