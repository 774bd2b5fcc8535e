/*
 * Callback for screen changes; the flag gives the new screen state.
 */
package app.scheduling.periodic;

public interface ScreenListener
{
    void onScreenChanged(boolean isScreenOn);
}
