/*
 * Holds the service, instruction name, JobService and parameters for one running periodic job.
 * PeriodicJobTask passes the tag with each periodic event. When the task finishes, it removes the
 * task from the service by tag and calls jobFinished with these parameters.
 */
package app.scheduling.periodic;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.raltatia.datacollection.schedules.timebased.PeriodicJobService;

/**
 * Info about the job being run
 */

public class JobRunInfo implements JobContext
{
    public JobRunInfo(PeriodicJobService service, final String instructionName, final JobService jobService, final JobParameters jobParameters)
    {
        this.service = service;
        this.jobTag = instructionName;
        this.jobService = jobService;
        this.jobParameters = jobParameters;
    }

    public final PeriodicJobService service;

    public final String jobTag;

    public final JobService jobService;

    public final JobParameters jobParameters;
}
