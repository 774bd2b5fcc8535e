/*
 * Turns each speed test state change into a SpeedTestResult for a listening client. onStateChanged
 * copies the download, upload, latency and reliability figures from the MeasurementResult. It adds
 * network names, Wi-Fi details and the instruction name from the MeasurementCore's latest result,
 * the location from the LocationMeasurement and the public IP from the NetworkStateTracker. It
 * then passes the result and the state to the SpeedTestHandler's callback. The location,
 * networkState and core fields are assigned from outside after construction.
 */
package app.device.sensor;

import android.net.wifi.WifiInfo;
import android.os.RemoteException;

import app.device.sensor.state.CellSnapshot;
import app.device.sensor.state.LocationFixResult;
import app.device.sensor.state.LocationMeasurement;
import app.device.sensor.state.NetworkAddressRecord;
import app.device.sensor.state.NetworkStateTracker;
import app.device.sensor.state.TimeFixedLocation;
import app.device.sensor.state.WifiConnectedResult;
import app.device.sensor.state.WifiResult;
import app.helpers.SdkHelpers;
import app.location.HandlerContract;
import app.location.SpeedTestHandler;
import app.location.SpeedTestResult;
import app.sdk.measurements.speedtest.MeasurementResult;
import app.sdk.data.wifi.WifiInfoReader;
import app.speedtest.core.StateListener;
import app.speedtest.core.TestState;

import java.util.Locale;

public class UiUpdateReporter implements StateListener {

    public LocationMeasurement location;
    public NetworkStateTracker networkState;
    public HandlerContract listener;
    public MeasurementCore core;

    public UiUpdateReporter(HandlerContract listener) {
        this.listener = listener;
    }

    @Override
    public void onStateChanged(MeasurementResult result, TestState state) {
        // With no listener, nothing happens. Otherwise location, networkState and core are
        // dereferenced and must be set.
        if (listener != null) {

            // The location measurement's result is read as a LocationFixResult and may be null.
            // That case is handled where the coordinates are copied.
            LocationFixResult locationResult = (LocationFixResult) location.retrieveResult();
            // refresh runs before addressRecord is read, so the public IP reflects the current
            // network.
            networkState.refresh();
            NetworkAddressRecord addrRecord = networkState.addressRecord;

            SpeedTestResult speedTestResult =
                new SpeedTestResult();

            speedTestResult.downloadFileSize = result.downloadBytes;
            speedTestResult.trimmedDownloadSpeed = result.getTrimmedDownloadSpeed();
            // The full download speed is reported only when duration exceeds 60. For example, a
            // duration of 45 gives -1, while the trimmed speed is always copied.
            speedTestResult.downloadSpeed =
                result.duration > 60 ? result.getDownloadSpeed() : -1;
            speedTestResult.downloadThreadCount = result.downloadThreads;
            speedTestResult.hasReadDownloadSpeed = false;
            speedTestResult.downloadHost = result.downloadHost;
            speedTestResult.downloadTestDuration = result.downloadDuration;
            // For OS_TRAFFIC results, the trimmed upload speed and the upload size come from the
            // OS traffic counters. The untrimmed uploadSpeed below uses getUploadSpeed in both
            // cases.
            speedTestResult.trimmedUploadSpeed =
                result.type == MeasurementResult.ResultType.OS_TRAFFIC ?
                    result.getTrimmedOsTrafficUploadSpeed() :
                    result.getTrimmedUploadSpeed();
            speedTestResult.uploadFileSize =
                result.type == MeasurementResult.ResultType.OS_TRAFFIC ?
                    result.osTrafficUploadBytes :
                    result.uploadBytes;
            speedTestResult.uploadSpeed = result.getUploadSpeed();
            speedTestResult.uploadThreadCount = result.uploadThreads;
            speedTestResult.hasReadUploadSpeed = false;
            speedTestResult.uploadHost = result.uploadHost;
            speedTestResult.uploadTestDuration = result.uploadDuration;
            speedTestResult.hasReadLatestLatency = false;

            // Each sample's 50th percentile is taken, and the smallest positive median wins.
            // Medians 12.4, 0 and 9.6 give 9.6, rounded to 10. When no median is positive, the
            // result is -1.
            int minMedianLat = -1;
            Float[] medianLatencies = new Float[result.samples.size()];
            if (result.samples != null && result.samples.size() != 0) {
                for (int i = 0; i < result.samples.size(); i++) {
                    medianLatencies[i] =
                        MeasurementResult.percentile(result.samples.get(i).values,
                            50);
                }
                float minLatency = Float.MAX_VALUE;
                for (Float median : medianLatencies) {
                    if (median != null && median < minLatency && median > 0) {
                        minLatency = median;
                    }
                }
                minLatency = minLatency == Float.MAX_VALUE ? -1 : minLatency;
                minMedianLat = Math.round(minLatency);
            }

            speedTestResult.minMedianLatency = minMedianLat;
            // The worst of the latency, download and upload unreliability values is reported.
            speedTestResult.overallUnreliability =
                Math.max(Math.max(result.unreliabilityLatency, result.unreliabilityDownload),
                    result.unreliabilityUpload);
            speedTestResult.networkConnectionType = result.networkConnectionType;

            // Weighting each sample's average success flag by its size gives the mean of all flags.
            // [1,0] and [1,1,1] give 4/5 = 0.8, and no pings give 0.
            int successes = 0;
            float totalSuccesses = 0;
            for (MeasurementResult.Sample sample : result.samples) {
                successes +=
                        sample.successes.size();

                totalSuccesses +=
                        sample.successes.size() * MeasurementResult.average(sample.successes);
            }
            speedTestResult.httpSuccessRatio =
                successes > 0 ? totalSuccesses / successes : 0;
            CoreResult latestResult =
                core.latestResult;
            // Without a published core result, the network name, type, connection type, internal
            // IP and SSID keep their defaults.
            if (latestResult != null) {

                CellSnapshot cellSnapshot =
                    (CellSnapshot) latestResult.results.get(CellSnapshot.class);
                WifiResult wifiResult =
                    (WifiResult) latestResult.results.get(WifiResult.class);
                WifiConnectedResult wifiConnectedResult =
                    (WifiConnectedResult) latestResult.results.get(WifiConnectedResult.class);
                speedTestResult.instructionName = latestResult.name;
                if (cellSnapshot != null) {
                    speedTestResult.networkName = cellSnapshot.networkName;
                    speedTestResult.networkType = SdkHelpers.getCurrentNetworkTypeString(cellSnapshot.networkTypeInt);
                    speedTestResult.networkNameSim = cellSnapshot.networkNameSim;
                }
                if (wifiConnectedResult != null) {
                    speedTestResult.networkConnectionTypeInt = wifiConnectedResult.connectionType;
                }
                if (wifiResult != null) {
                    WifiInfoReader wifiInfo = wifiResult.wifiInfoReader;
                    WifiInfo connectionInfo = wifiInfo.getConnectionInfo();
                    // Missing connection info gives 0, which formats as 0.0.0.0.
                    int ipAddress =
                        connectionInfo != null ? connectionInfo.getIpAddress() : 0;
                    // The lowest byte is printed first, so the int 0x04030201 formats as 1.2.3.4.
                    // Locale.US keeps the digits ASCII whatever the device locale is.
                    speedTestResult.internalIp = String.format(Locale.US, "%d.%d.%d.%d",
                        ipAddress & 0xff,
                        ipAddress >> 8 & 0xff,
                        ipAddress >> 16 & 0xff,
                        ipAddress >> 24 & 0xff);
                    speedTestResult.ssid = wifiInfo.getSsid();
                }
            }

            // The coordinates are copied only when both the result and its location exist;
            // otherwise they keep their defaults.
            if (locationResult != null && locationResult.getLocation() != null) {
                TimeFixedLocation location = locationResult.getLocation();
                speedTestResult.latitude = location.latitude;
                speedTestResult.longitude = location.longitude;
            }

            if (addrRecord != null) {
                speedTestResult.publicIp = addrRecord.publicIp;
            }
            // The listener must be a SpeedTestHandler. A RemoteException from the callback, or any
            // other failure of a client that has gone away, is dropped so the test runs on.
            SpeedTestHandler handler = (SpeedTestHandler) listener;
            try {
                handler.callback.onResult(speedTestResult, state);
            } catch (RemoteException | RuntimeException ignored) {
            }
        }
    }
}
