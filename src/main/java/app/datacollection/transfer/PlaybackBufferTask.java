/*
 * Runs one playback measurement: perform fills in the session's video config and four buffer
 * sizes, taken from the instruction or else from remote config, registers itself as the session's
 * listener and starts it. The session then calls back. Progress goes only to result listeners. The
 * end result is stored, sent to result listeners and then signalled to completion listeners. The
 * listener lists are copy-on-write, so a callback loop can run while another thread registers a
 * listener.
 */
package app.datacollection.transfer;

import app.sdk.data.result.MeasurementOutput;
import app.common.measurement.playback.PlaybackOutput;
import app.common.measurement.playback.PlaybackResult;
import app.common.measurement.playback.PlaybackSession;
import app.common.measurement.playback.PlaybackSessionListener;
import app.core.config.ConfigSelector;
import app.core.config.RemoteConfig;
import app.device.sensor.AnalyticsEvent;
import app.device.sensor.VideoTestInstruction;
import app.device.sensor.MeasurementType;
import app.device.sensor.instruction.Instruction;
import app.sdk.config.VideoTestConfig;
import app.speedtest.core.CompletionListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Sets up a session's video test config and its four buffer sizes, becomes that session's
 * listener and starts it.
 */
public class PlaybackBufferTask implements Instruction, PlaybackSessionListener {

	/**
	 * Kept free of duplicates by addListener; told of completion after every result listener has
	 * received the result.
	 */
	public transient final List<CompletionListener> listeners = new CopyOnWriteArrayList<>();
	public transient final List<Object> extras = new CopyOnWriteArrayList<>();
	/**
	 * Callers add to this list directly; it is notified under a lock on the list itself.
	 */
	public transient final List<ResultListener> resultListeners = new CopyOnWriteArrayList<>();

	public final PlaybackSession session;
	/**
	 * Starts as an empty result and is replaced by the session's result when playback ends;
	 * retrieveResult returns whichever is current.
	 */
	public PlaybackResult result;

	public PlaybackBufferTask(PlaybackSession session) {
		this.session = session;
		this.result = new PlaybackResult();
	}

	public void addListener(CompletionListener listener) {
		// The lock makes the contains-then-add check atomic, so two threads cannot both add the
		// same listener.
		synchronized(this.listeners) {
			if (!(this.listeners.contains(listener)))
				this.listeners.add(listener);
		}
	}

	public final void notifyResult(PlaybackResult measurement, PlaybackOutput output) {
		synchronized (resultListeners) {
			for (ResultListener resultListener : resultListeners)
				resultListener.onResult(measurement, output);
		}
	}


	@Override
	public void perform(AnalyticsEvent event) {
		// Set before start so the session's callbacks reach this task.
		session.listener = this;

		final VideoTestInstruction videoInstruction = (VideoTestInstruction) event;
		VideoTestConfig videoTestConfig = videoInstruction.videoTestConfig;
		session.videoTestConfig = videoTestConfig;
		session.resolvedUrl = null;
		int[] bufferStrategy = videoInstruction.bufferStrategy;

		// Without a complete strategy from the instruction, the buffer sizes come from the remote config
		if (bufferStrategy == null || bufferStrategy.length != 4) {
			// A strategy of any other length is discarded whole, not merged; for example {10000,
			// 20000} becomes {15000, 30000, 4000, 4000} if the config has none of the four keys.
			bufferStrategy = new int[4];
			RemoteConfig config = ConfigSelector.InstanceHolder.instance.remoteConfig;

			JSONObject json = config.videoConfig.json;
			int minBufferMs = 15_000;
			// Any failure here, such as a missing key, a non-integer value or a null json object,
			// leaves the default in place; the three reads below work the same way.
			try {
				minBufferMs = json.getInt("min_buffer_ms");
			} catch (Exception ignore) { }
			bufferStrategy[0] = minBufferMs;

			json = config.videoConfig.json;
			int maxBufferMs = 30_000;
			try {
				maxBufferMs = json.getInt("max_buffer_ms");
			} catch (Exception ignore) { }
			bufferStrategy[1] = maxBufferMs;

			json = config.videoConfig.json;
			int playbackMs = 4_000;
			try {
				playbackMs = json.getInt("buffer_for_playback_ms");
			} catch (Exception ignore) { }
			bufferStrategy[2] = playbackMs;

			json = config.videoConfig.json;
			int playbackAfterRebufferMs = 4_000;
			try {
				playbackAfterRebufferMs = json.getInt("buffer_for_playback_after_rebuffer_ms");
			} catch (Exception ignore) { }
			bufferStrategy[3] = playbackAfterRebufferMs;
		}
		// Index order here is min buffer, max buffer, buffer for playback, buffer for playback
		// after rebuffer.
		session.bufferStrategy = bufferStrategy;
		session.start();
	}

	@Override
	public void onPlaybackProgress(PlaybackResult measurement, long bytes) {
		synchronized (resultListeners) {
			for (ResultListener resultListener : resultListeners)
				resultListener.onProgress(measurement, bytes);
		}
	}

	/**
	 * The session's result becomes this task's, then the result and completion listeners hear of it.
	 */
	@Override
	public void onPlaybackEnded(PlaybackResult measurement, PlaybackOutput output) {
		result = measurement;
		notifyResult(measurement, output);
		for (CompletionListener listener : listeners)
			listener.onCompleted();
	}

	@Override
	public MeasurementOutput retrieveResult() {
		return result;
	}

	@Override
	public MeasurementType getType() {
		return null;
	}

	@Override
	public int getTimeRequired() {
		// Fixed at 2500 whatever the config or buffer sizes.
		return 2500;
	}

	/**
	 * A single constant whose value starts at -1 and can be changed at run time through setValue;
	 * because an enum constant is one shared instance, a change is seen by every user.
	 */
	public enum TimeReference {
		CURRENT_TIME(-1L);
		public long value;

		TimeReference(long value) {
			this.value = value;
		}

		public final void setValue(long value) {
			this.value = value;
		}

		public long getValue() {
			return value;
		}
	}
}
