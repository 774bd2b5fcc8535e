/*
 * Exposes a binder that turns each survey submission into one ProblemReport, tags it with a
 * "meteor-qoe" CORE_X_REPORT analytics event and hands both to an EventDispatcher. onCreate puts
 * the application context into SdkHelpers, and Android runs onCreate before onBind hands out the
 * binder.
 */
package com.raltatia.datacollection.internal;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import app.location.SurveyInterface;
import app.device.sensor.AnalyticsEvent;
import app.device.sensor.EventDispatcher;
import app.device.sensor.MeasurementType;
import app.device.sensor.state.ProblemReport;
import app.helpers.SdkHelpers;

/**
 * Service exposing Survey reporting / IPC
 */
public class SurveyService extends Service {
    /**
     * Binder for survey submissions. Each call builds one ProblemReport and dispatches it; the
     * dispatcher stores and sends it on a thread of its own.
     */
    public SurveyInterface.Stub reportBinder = new SurveyInterface.Stub() {
        @Override
        public void submitSurvey(String packageName, String activityName, String experience, String comment, int lastUsed) {
            ProblemReport problemReport = new ProblemReport();

            // Null or empty comments are stored as null; any other comment loses leading and
            // trailing whitespace, so "  slow app " becomes "slow app".
            String trimmedComment = !TextUtils.isEmpty(comment) ? comment.trim() : null;

            if (packageName != null && !packageName.isEmpty() && activityName != null && !activityName.isEmpty() && lastUsed > 0 && experience != null && !experience.isEmpty()) {
            }

            // The five values are copied onto the report as given, with only the comment trimmed.
            problemReport.appPackage = packageName;
            problemReport.appActivity = activityName;
            problemReport.appLastUsed = lastUsed;
            problemReport.appExperience = experience;
            problemReport.appComment = trimmedComment;

            AnalyticsEvent analyticsEvent = new AnalyticsEvent("meteor-qoe", MeasurementType.CORE_X_REPORT, true);
            new EventDispatcher(problemReport).perform(analyticsEvent);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return this.reportBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SdkHelpers.appContext = getApplicationContext();
    }
}
