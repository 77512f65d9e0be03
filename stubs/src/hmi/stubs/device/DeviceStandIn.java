/*
 * Stand-in for the network switches: one program that plays every device of a list file (see
 * stubs/devices.txt) on the test network that stubs/testnet.sh makes. It answers HiDiscovery scan,
 * blink and set (UDP, see NetworkServiceDatagram) and, on port 80 of each device's address, serves
 * the start page with the management applet, the applet archive, and the two password changes
 * (/base/hmChangePassword_snmp.html and /mops/pwChange: form username, oldPassword, newPassword).
 * Devices whose list entry has HTTPS on serve the same on port 443, with the key of the keystore
 * that javax.net.ssl.keyStore names (stubs/testnet.sh makes a self-signed one).
 */
package hmi.stubs.device;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import hmi.network.hidiscovery.v2.NetworkServiceDatagram;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.net.ssl.SSLContext;

public class DeviceStandIn {

    private static final String[] COLUMNS = {"mac", "uuid", "ip", "prefix", "gw", "ipv6", "product", "version",
        "name", "rw", "intf", "fpc", "password", "https"};
    private static final String APPLET_CLASS = DeviceApplet.class.getName().replace('.', '/') + ".class";

    private final List<Map<String, String>> devices = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        DeviceStandIn standIn = new DeviceStandIn();
        for (String line : Files.readAllLines(Path.of(args[0]))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                String[] fields = line.split(";", -1);
                Map<String, String> device = new LinkedHashMap<>();
                for (int i = 0; i < COLUMNS.length; i++) {
                    device.put(COLUMNS[i], fields[i].trim());
                }
                device.put("blink", "false");
                standIn.devices.add(device);
            }
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(80), 0);
        http.createContext("/", standIn::serve);
        http.start();
        for (String ip : standIn.devices.stream().filter(d -> Boolean.parseBoolean(d.get("https"))).map(d -> d.get("ip")).distinct().toList()) {
            HttpsServer https = HttpsServer.create(new InetSocketAddress(ip, 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
            https.createContext("/", standIn::serve);
            https.start();
        }
        System.out.println("Stand-in devices: " + standIn.devices.size());
        standIn.answerDiscovery();
    }

    private synchronized Map<String, String> find(String key, String value) {
        return devices.stream().filter(d -> value.equals(d.get(key))).findFirst().orElse(null);
    }

    private void answerDiscovery() throws IOException {
        try (DatagramSocket socket = new DatagramSocket(NetworkServiceDatagram.PORT)) {
            byte[] buffer = new byte[4096];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String[] lines = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).split("\n");
                Map<String, String> request = new HashMap<>();
                for (String line : lines) {
                    int i = line.indexOf('=');
                    if (i > 0) {
                        request.put(line.substring(0, i), line.substring(i + 1));
                    }
                }
                for (String answer : answer(lines[0], request)) {
                    byte[] data = answer.getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
                }
            }
        }
    }

    private synchronized List<String> answer(String operation, Map<String, String> request) {
        List<String> answers = new ArrayList<>();
        if (operation.equals("HIDISCOVERY SCAN")) {
            for (Map<String, String> d : devices) {
                StringBuilder b = new StringBuilder("HIDISCOVERY DEVICE\n");
                d.forEach((k, v) -> {
                    if (!k.equals("password") && !k.equals("https") && !v.isEmpty()) {
                        b.append(k).append('=').append(v).append('\n');
                    }
                });
                answers.add(b.toString());
            }
            return answers;
        }
        Map<String, String> d = find("uuid", request.getOrDefault("uuid", ""));
        if (d == null || !Boolean.parseBoolean(d.get("rw"))) {
            return answers;
        }
        if (operation.equals("HIDISCOVERY BLINK")) {
            d.put("blink", request.get("blink"));
            System.out.println(d.get("name") + ": blinking " + (Boolean.parseBoolean(d.get("blink")) ? "on" : "off"));
        } else if (operation.equals("HIDISCOVERY SET")) {
            for (String key : new String[]{"ip", "gw", "prefix", "name"}) {
                if (request.containsKey(key)) {
                    d.put(key, request.get(key));
                }
            }
            System.out.println(d.get("name") + ": set " + request);
        } else {
            return answers;
        }
        answers.add("HIDISCOVERY OK\nuuid=" + d.get("uuid") + "\n");
        return answers;
    }

    private void serve(HttpExchange exchange) throws IOException {
        Map<String, String> d = find("ip", exchange.getLocalAddress().getAddress().getHostAddress());
        String path = exchange.getRequestURI().getPath();
        int status = 404;
        byte[] body = new byte[0];
        if (d == null) {
            // no device has this address: 404
        } else if (path.equals("/")) {
            status = 200;
            body = ("<html><head><title>" + d.get("product") + "</title></head><body>\n"
                    + "<applet code=\"" + DeviceApplet.class.getName() + "\" archive=\"device-applet.jar\" width=\"360\" height=\"120\">\n"
                    + "<param name=\"sysName\" value=\"" + d.get("name") + "\">\n"
                    + "<param name=\"product\" value=\"" + d.get("product") + "\">\n"
                    + "<param name=\"address\" value=\"" + d.get("ip") + "\">\n"
                    + "</applet></body></html>\n").getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/device-applet.jar")) {
            status = 200;
            body = appletArchive();
        } else if (path.equals("/base/hmChangePassword_snmp.html") || path.equals("/mops/pwChange")) {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII).split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            status = changePassword(d, form) ? 200 : 401;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private synchronized boolean changePassword(Map<String, String> d, Map<String, String> form) {
        if (!"admin".equals(form.get("username")) || !d.get("password").equals(form.get("oldPassword"))
                || form.getOrDefault("newPassword", "").isEmpty()) {
            System.out.println(d.get("name") + ": password change refused");
            return false;
        }
        d.put("password", form.get("newPassword"));
        d.put("fpc", "false");
        System.out.println(d.get("name") + ": password changed");
        return true;
    }

    private static byte[] appletArchive() throws IOException {
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(jar);
             InputStream in = DeviceStandIn.class.getClassLoader().getResourceAsStream(APPLET_CLASS)) {
            out.putNextEntry(new JarEntry(APPLET_CLASS));
            in.transferTo(out);
        }
        return jar.toByteArray();
    }
}
