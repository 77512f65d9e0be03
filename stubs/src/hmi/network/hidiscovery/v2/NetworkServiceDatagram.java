/*
 * Replacement of the maker's HiDiscovery library (hmi.network.hidiscovery.v2): HiDiscovery over UDP
 * broadcasts on one network interface. A request is a datagram to the interface's broadcast address,
 * port PORT: the line "HIDISCOVERY SCAN", "HIDISCOVERY BLINK" or "HIDISCOVERY SET", then the
 * parameters (for blink and set the device's "uuid", for blink "blink=true|false"). Each device
 * answers to the sender with "HIDISCOVERY DEVICE" and its parameters (scan), or "HIDISCOVERY OK" and
 * its uuid (blink, set).
 */
package hmi.network.hidiscovery.v2;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

public class NetworkServiceDatagram implements HiDiscoveryService {

    public static final int PORT = 51973;
    static final String MAGIC = "HIDISCOVERY ";

    private final InetAddress localAddress;
    private final InetAddress broadcast;
    private final int timeoutMs;

    public NetworkServiceDatagram(NetworkInterface networkInterface, int timeoutMs) throws IOException {
        InterfaceAddress ipv4 = networkInterface.getInterfaceAddresses().stream()
                .filter(a -> a.getBroadcast() != null).findFirst()
                .orElseThrow(() -> new IOException("No IPv4 broadcast address on " + networkInterface.getName()));
        this.localAddress = ipv4.getAddress();
        this.broadcast = ipv4.getBroadcast();
        this.timeoutMs = timeoutMs;
    }

    @Override
    public CompletableFuture<Collection<HiDiscoveryDevice>> scan(Optional<Integer> timeout) {
        return CompletableFuture.supplyAsync(() -> {
            List<HiDiscoveryDevice> devices = new ArrayList<>();
            exchange("SCAN", new HiDiscoveryDevice(), timeout.orElse(timeoutMs), answer -> {
                devices.add(answer);
                return false;
            });
            return devices;
        });
    }

    @Override
    public CompletableFuture<Boolean> blink(HiDiscoveryDevice device, boolean on) {
        HiDiscoveryDevice request = new HiDiscoveryDevice();
        request.setUuid(device.getUuid());
        request.values.put("blink", Boolean.toString(on));
        return request("BLINK", request);
    }

    @Override
    public CompletableFuture<Boolean> set(HiDiscoveryDevice device) {
        return request("SET", device);
    }

    private CompletableFuture<Boolean> request(String operation, HiDiscoveryDevice request) {
        String uuid = request.values.get("uuid");
        return CompletableFuture.supplyAsync(() -> exchange(operation, request, timeoutMs,
                answer -> uuid.equals(answer.values.get("uuid"))));
    }

    private interface AnswerHandler {

        /** @return <code>true</code> when no further answer is awaited */
        boolean handle(HiDiscoveryDevice answer);
    }

    /**
     * Broadcasts a request and hands each answer on until the handler has what it waits for or the timeout passes.
     *
     * @return <code>true</code> if the handler was satisfied
     */
    private boolean exchange(String operation, HiDiscoveryDevice request, int timeout, AnswerHandler handler) {
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(localAddress, 0))) {
            socket.setBroadcast(true);
            byte[] data = (MAGIC + operation + "\n" + request.encode()).getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(data, data.length, broadcast, PORT));
            long deadline = System.currentTimeMillis() + timeout;
            byte[] buffer = new byte[4096];
            long left;
            while ((left = deadline - System.currentTimeMillis()) > 0) {
                socket.setSoTimeout((int) left);
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException ex) {
                    break;
                }
                String answer = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                String expected = MAGIC + ("SCAN".equals(operation) ? "DEVICE" : "OK") + "\n";
                if (answer.startsWith(expected) && handler.handle(HiDiscoveryDevice.parse(answer))) {
                    return true;
                }
            }
            return false;
        } catch (IOException ex) {
            throw new CompletionException(ex);
        }
    }
}
