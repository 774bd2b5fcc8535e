/*
 * Empty marker type; PeriodicJobTask casts it to JobRunInfo.
 */
package app.scheduling.periodic;

public interface JobContext
{
}
