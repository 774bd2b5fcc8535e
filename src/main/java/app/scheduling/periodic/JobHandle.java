/*
 * Empty marker type, implemented by PeriodicJobHandle; declares nothing.
 */
package app.scheduling.periodic;

public interface JobHandle
{
}
