/*
 * Callback pair for playback: progress with a byte count during the run, and the final result with
 * its output.
 */
package app.datacollection.transfer;

import app.common.measurement.playback.PlaybackOutput;
import app.common.measurement.playback.PlaybackResult;

public interface ResultListener {

	void onResult(PlaybackResult measurement, PlaybackOutput output);
	void onProgress(PlaybackResult measurement, long bytes);

}
