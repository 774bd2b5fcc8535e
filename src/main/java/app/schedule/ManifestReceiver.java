/*
 * Marker type; getEventsWithManifestReceivers selects events whose scheduler type implements it.
 */
package app.schedule;

public interface ManifestReceiver {
}
