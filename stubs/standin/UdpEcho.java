package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Stand-in UDP server for the UDP test, on 127.0.0.1 at a free port: sends every datagram back to
 * its sender, except every {@link #dropEvery}-th one (0 drops none), and counts what it got.
 */
public class UdpEcho {
    public volatile int dropEvery;
    public volatile int received;

    private final DatagramSocket socket;

    public UdpEcho() throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        Thread thread = new Thread(this::echo, "UdpEcho");
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void stop() {
        socket.close();
    }

    private void echo() {
        DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
        while (!socket.isClosed()) {
            try {
                packet.setLength(65536);
                socket.receive(packet);
                int count = ++received;
                if (dropEvery == 0 || count % dropEvery != 0) {
                    socket.send(new DatagramPacket(packet.getData(), packet.getLength(), packet.getSocketAddress()));
                }
            } catch (IOException closed) {
                return;
            }
        }
    }
}
