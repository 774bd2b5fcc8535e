/*
 * Wraps an Android Context in a public, mutable field so it can be passed around.
 */
package app.device.sensor.state;

import android.content.Context;

public class ContextHolder {

	public Context context;

	public ContextHolder(Context context) {
		this.context = context;
	}
}
