/*
 * Runs one UDP echo test and stores its result. perform stamps the event, replaces config with the
 * selector's pick, takes a core snapshot, then starts a worker thread. That thread calls runTest,
 * saves the snapshot's rows when the event asks for it, and calls notifyFinish last. Inside
 * runTest, one thread sends sequence-numbered datagrams from a single socket while a second thread
 * receives the echoes; they share the sentAt, rtts and arrival arrays, always under the rtts
 * monitor. The remaining methods expose the udp table for storage and reporting.
 */
package app.sdk.core.measurement.udp;

import android.content.ContentValues;
import android.database.Cursor;

import app.core.config.ConfigSelector;
import app.core.config.RemoteConfig;
import app.datacollection.transfer.IntensiveTransferStopper;
import app.device.measure.StoredTask;
import app.device.sensor.AnalyticsEvent;
import app.device.sensor.CoreResult;
import app.device.sensor.CoreSnapshot;
import app.device.sensor.MeasurementType;
import app.device.sensor.instruction.Instruction;
import app.helpers.SdkHelpers;
import app.measurement.scheduling.ReportUploader;
import app.measurement.scheduling.ScheduleGate;
import app.sdk.data.result.MeasurementOutput;
import app.sdk.test.udp.UdpTestConfig;
import app.telemetry.DatabaseProvider;
import app.telemetry.LocationPrefs;

import e.c.a.apikey.ApiKeyParser;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The UDP test: sends the packets of one test from the udp config to its server, times each
 * packet's echo, then stores and reports a row per SIM in the "udp" table, with the core snapshot
 * taken beside it. It runs on a thread of its own and finishes when the rows are written.
 */
public class UdpCollector extends IntensiveTransferStopper implements Instruction, StoredTask {
    /**
     * Set by perform; getTimeRequired returns 0 until the first perform call.
     */
    public UdpTestConfig config;
    /**
     * Written by the worker thread once runTest returns; retrieveResult returns this field, which
     * is null before then.
     */
    public UdpResult result;

    @Override
    public MeasurementType getType() {
        return MeasurementType.CORE_X_UDP;
    }

    @Override
    public int getTimeRequired() {
        // Worst case in ms: count intervals cover the count-1 sleeps between packets plus up to
        // one interval of random start offset, and then comes the echo wait. For example, 10
        // packets at 200 ms with a 2000 ms timeout give 10*200+2000 = 4000.
        return config == null ? 0 : config.getPacketCount() * config.getIntervalMs() + config.getTimeoutMs();
    }

    @Override
    public void perform(final AnalyticsEvent event) {
        enableIntensiveDataTransfer();
        event.time = System.currentTimeMillis();
        config = ConfigSelector.InstanceHolder.instance.pickRandomTest();
        // Built on the calling thread from the already stamped event, before the worker starts.
        final CoreSnapshot snapshot = new CoreSnapshot(event);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocks this worker thread for the whole test, including the final echo wait.
                result = runTest(config, event.name);
                if (event.saveResult) {
                    save(snapshot.rows(event.name, result));
                }
                // Runs only after the save step, so a finish is signalled once any rows are in the
                // table.
                notifyFinish();
            }
        }, "UdpCollector").start();
    }

    /**
     * Blocking. Returns early with an error and empty statistics when the config has no server or
     * port. Any exception from resolving, sending, sleeping or waiting ends up in error, and the
     * statistics still cover the packets sent before it.
     */
    static UdpResult runTest(UdpTestConfig config, String name) {
        UdpResult result = new UdpResult();
        result.name = name;
        result.server = config.getServer();
        result.port = config.getPort();
        result.packetSize = config.getPacketSize();
        result.intervalMs = config.getIntervalMs();
        // A negative packet count is treated as zero so that the arrays can be allocated.
        final int count = Math.max(0, config.getPacketCount());
        final long[] sentAt = new long[count];
        final float[] rtts = new float[count];
        final int[] arrivals = new int[count];
        // A one-element array so that the receiver's anonymous class can increment it; it is
        // guarded by the rtts monitor.
        final int[] arrivalCount = {0};
        int sent = 0;
        // -1 marks a packet with no echo yet; compute skips negative values, so these count as
        // lost.
        Arrays.fill(rtts, -1f);
        if (result.server.isEmpty() || result.port <= 0) {
            result.error = "no UDP server in the test config";
            // Empty RTTs give packetsSent 0, so packet loss and all RTT statistics stay null.
            result.compute(new float[0], arrivals, 0);
            return result;
        }
        // Try-with-resources closes the socket on any exception; a blocked receive then throws and
        // the receiver returns.
        try (final DatagramSocket socket = new DatagramSocket()) {
            InetAddress address = InetAddress.getByName(result.server);
            Thread receiver = new Thread(new Runnable() {
                @Override
                public void run() {
                    DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
                    while (!socket.isClosed()) {
                        try {
                            socket.receive(packet);
                        } catch (Exception closed) {
                            return;
                        }
                        long now = System.nanoTime();
                        // Echoes too short to hold the 4-byte sequence number are ignored.
                        if (packet.getLength() < 4) {
                            continue;
                        }
                        // Reads the first four bytes big-endian, the same way ByteBuffer wrote
                        // them at send time.
                        int sequence = ByteBuffer.wrap(packet.getData(), packet.getOffset(), 4).getInt();
                        synchronized (rtts) {
                            // Only a sequence that is in range, already sent and not yet answered
                            // is accepted, so duplicate echoes and stray packets change nothing
                            // and the first echo wins.
                            if (sequence >= 0 && sequence < count && sentAt[sequence] != 0 && rtts[sequence] < 0) {
                                // Converts nanoseconds to ms: an echo 12,500,000 ns after sending
                                // gives 12.5.
                                rtts[sequence] = (now - sentAt[sequence]) / 1_000_000f;
                                // Each sequence is accepted at most once, so the count never
                                // exceeds the array size; the order is kept for the out-of-order
                                // count.
                                arrivals[arrivalCount[0]++] = sequence;
                                // Wakes the final wait so that completion method 1 can stop early.
                                rtts.notifyAll();
                            }
                        }
                    }
                }
            }, "UdpCollector-receive");
            // Started before the first send so that echoes are read as they come.
            receiver.start();
            // With the offset on, sending starts at a random point within the first interval.
            if (config.packetSendingOffsetEnabled && result.intervalMs > 0) {
                Thread.sleep(new Random().nextInt(result.intervalMs));
            }
            // One buffer is reused for every packet; only its first four bytes change and the rest
            // stay zero.
            byte[] payload = new byte[result.packetSize];
            for (int sequence = 0; sequence < count; sequence++) {
                ByteBuffer.wrap(payload).putInt(sequence);
                synchronized (rtts) {
                    // Stamped under the monitor before the send, so a fast echo finds its send
                    // time and is not rejected for a zero sentAt.
                    sentAt[sequence] = System.nanoTime();
                }
                socket.send(new DatagramPacket(payload, payload.length, address, result.port));
                // Counts only packets handed to the socket; after an exception it limits which
                // RTTs compute sees, so unsent packets are not counted as lost.
                sent++;
                // There is no sleep after the last packet, so the echo wait starts right away.
                if (sequence < count - 1) {
                    Thread.sleep(result.intervalMs);
                }
            }
            long deadline = System.currentTimeMillis() + config.getTimeoutMs();
            synchronized (rtts) {
                // Re-checks the remaining time after each wake-up, because notifyAll fires for
                // every single echo and wait can also wake early.
                for (long left; (left = deadline - System.currentTimeMillis()) > 0; ) {
                    // With completion method 1, the wait ends as soon as every packet has an echo;
                    // otherwise it always runs to the deadline.
                    if (config.testCompletionMethod == 1 && arrivalCount[0] == count) {
                        break;
                    }
                    // wait releases the monitor so the receiver can record echoes in the meantime.
                    rtts.wait(left);
                }
            }
            // Closing makes the receiver's receive throw; join then ensures it writes the arrays
            // no more.
            socket.close();
            receiver.join();
        } catch (Exception e) {
            // Some exceptions carry no message, so toString is stored instead.
            result.error = e.getMessage() != null ? e.getMessage() : e.toString();
        }
        synchronized (rtts) {
            // Read under the monitor because, after an exception, the receiver may still be
            // running.
            result.compute(Arrays.copyOf(rtts, sent), arrivals, arrivalCount[0]);
        }
        return result;
    }

    /**
     * Per row, the SDK columns are put first and the row's own second, so a row value replaces an
     * SDK value under the same key; reporting follows the inserts.
     */
    void save(List<CoreResult> rows) {
        // Called so that the static database field is opened before use.
        UdpDatabase.getInstance();
        for (CoreResult row : rows) {
            ContentValues values = new ContentValues();
            SdkHelpers.fillSdkContentValues(values);
            row.fillContentValues(values);
            UdpDatabase.database.insert("udp", null, values);
        }
        RemoteConfig remoteConfig = ConfigSelector.InstanceHolder.instance.remoteConfig;
        ScheduleGate reportPolicy = ScheduleGate.Holder.instance;
        // The gate receives the current remote config before it is asked whether this type may be
        // reported.
        reportPolicy.config = remoteConfig;
        if (reportPolicy.isReportable(getType())) {
            ReportUploader reporter = ReportUploader.Holder.INSTANCE;
            reporter.clientInfo = ApiKeyParser.loadCredentials(LocationPrefs.Holder.INSTANCE);
            // Passes this collector, whose query and delete methods work on the udp table.
            reporter.onMeasurementEnded(getType(), this, UdpDatabase.getInstance(), ReportUploader.UploadMode.IMMEDIATE,
                    remoteConfig);
        }
    }

    @Override
    public MeasurementOutput retrieveResult() {
        return result;
    }

    @Override
    public DatabaseProvider getDatabase() {
        return UdpDatabase.getInstance();
    }

    @Override
    public void deleteRows(int fromId, int toId) {
        UdpDatabase.getInstance();
        try {
            // The id range is inclusive at both ends; errors are swallowed, and the rows then stay
            // in place.
            UdpDatabase.database.delete("udp", "_id >= ? AND _id <= ?",
                    new String[]{String.valueOf(fromId), String.valueOf(toId)});
        } catch (Exception ignored) {
        }
    }

    @Override
    public Cursor queryRows() {
        UdpDatabase.getInstance();
        // Returns at most the 1000 oldest rows, in ascending id order.
        return UdpDatabase.database.rawQuery("select * from udp order by _id asc limit 1000", null);
    }

    @Override
    public String getTableName() {
        return "udp";
    }
}
