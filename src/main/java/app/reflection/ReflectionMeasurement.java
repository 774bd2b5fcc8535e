/*
 * Runs one reflection measurement per perform call and owns access to the "reflection" table for
 * stored tasks. perform builds a fresh ReflectionResult. It then either records a configuration
 * error at once or passes the remote reflection config to a ReflectorRunner, whose
 * ReflectionCallback fills the result, stores the row and finishes. queryRows and deleteRows read
 * and trim stored rows by _ID through the shared ReflectionDatabase.
 */
package app.reflection;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.raltatia.reflection.ReflectionConfig;
import com.raltatia.reflection.ReflectorListener;
import com.raltatia.reflection.ReflectorRunner;
import com.raltatia.reflection.SystemServiceProvider;

import app.sdk.config.ConfigSource;
import app.sdk.data.result.MeasurementOutput;
import app.core.config.ConfigSelector;
import app.core.config.RemoteConfig;
import app.device.sensor.AnalyticsEvent;
import app.device.sensor.FinishListenerHub;
import app.device.sensor.MeasurementType;
import app.device.sensor.ReflectionDatabase;
import app.device.sensor.instruction.Instruction;
import app.device.measure.StoredTask;
import app.helpers.SdkHelpers;
import app.telemetry.DatabaseProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class ReflectionMeasurement extends FinishListenerHub implements Instruction, StoredTask {
    /**
     * Replaced on each perform; before the first perform it is null, and retrieveResult returns
     * that null.
     */
    public ReflectionResult result;

    public ReflectionMeasurement() {

    }

    @Override
    public DatabaseProvider getDatabase() {
        return ReflectionDatabase.getInstance();
    }

    /**
     * Deletes the inclusive _ID range firstId..lastId, so 5 and 9 remove up to five rows, then
     * runs VACUUM to reclaim file space. Failures in either statement are swallowed, so the caller
     * gets no signal.
     */
    @Override
    public void deleteRows(int firstId, int lastId) {

        ReflectionDatabase instance = ReflectionDatabase.getInstance();
        SQLiteDatabase database = instance.database;

        String deleteSql =  "delete from reflection" +
                " where " +   BaseColumns._ID + ">=" + firstId +
                " AND " + BaseColumns._ID  + "<=" + lastId  ;

        try{
            database.execSQL( deleteSql);

        }catch (Exception e){

        }

        try{
            database.execSQL("vacuum;");
        } catch (Exception e){

        }

    }

    @Override
    public MeasurementType getType() {
        return MeasurementType.REFLECTION;
    }

    public String getName() {
        return "reflection";
    }

    @Override
    public String getTableName() {
        return "reflection";
    }

    @Override
    public int getTimeRequired() {
        return 0;
    }

    /**
     * Returns the oldest rows first, by ascending _ID, with at most 1000 per call; the caller must
     * close the returned cursor.
     */
    @Override
    public Cursor queryRows() {
        final ReflectionDatabase instance = ReflectionDatabase.getInstance();
        SQLiteDatabase database = instance.database;
        String query
                = "select * from reflection"
                + " order by " + BaseColumns._ID+ " asc limit 1000";
        return database.rawQuery(query,null);

    }

    @Override
    public void perform(AnalyticsEvent event) {
        result = new ReflectionResult();
        // The event time is used only when positive; 0 or a negative value falls back to the
        // current clock.
        result.time = (event.time > 0) ? event.time : System.currentTimeMillis();
        result.name = event.name;

        Context context = SdkHelpers.appContext;
        ConfigSelector configSelector = ConfigSelector.InstanceHolder.instance;
        RemoteConfig remoteConfig = configSelector.remoteConfig;

        // The config is checked as text, so only an object that prints exactly as "{}" counts as
        // empty.
        JSONObject json = remoteConfig.reflectionConfig.json;

        // An empty config object finishes at once with an error result, stored as the reflector's
        // errors are, and no reflector is started.
        if (json.toString().equalsIgnoreCase("{}")) {
            new ReflectionCallback(this, remoteConfig, event)
                    .onError(ReflectorListener.ReflectionStatus.CONFIGURATION_NOT_PROVIDED);
        } else {
            startReflector(event, context, remoteConfig, json);
        }

    }

    /**
     * If building the JSON fails, the previous reflection text is kept, but notifyFinish still
     * runs.
     */
    public final void reportError(ReflectorListener.ReflectionStatus status) {

        JSONObject data = new JSONObject();
        try {
            data.put("ERROR", status.toString());
            result.reflection = data.toString();
        } catch (JSONException e) {  //ignore
        }
        notifyFinish();
    }

    /**
     * Creates a new callback, service provider and runner on each call. Results arrive through the
     * callback, not through this method's return.
     */
    public final void startReflector(AnalyticsEvent event, Context context, ConfigSource configSource,
                                     JSONObject json) {
        ReflectionCallback callback = new ReflectionCallback(this, configSource, event);
        SystemServiceProvider provider = new SystemServiceProvider(context);
        ReflectorRunner runner = new ReflectorRunner(context, provider, callback);
        ReflectionConfig reflectionConfig = new ReflectionConfig(json);
        runner.start(reflectionConfig);
    }

    @Override
    public MeasurementOutput retrieveResult() {
        return result;
    }


}
