/*
 * Starts the post-video UDP test on the given speed task once the video test finishes.
 */
package app.device.sensor;

public class VideoFinishedUdpListener implements FinishListener {
    public final SpeedTask speedTask;

    public VideoFinishedUdpListener(SpeedTask speedTask) {
        this.speedTask = speedTask;
    }

    @Override
    public void onFinish() {
        speedTask.runUdpTest("udp_after_video");
    }
}
