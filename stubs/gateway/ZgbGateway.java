/*
 * Stand-in for the ZigBee home gateway (a device), for tries and tests on this machine only.
 * It listens on 127.0.0.1 as the gateway (port 9001) and as the remote server (port 9125), both
 * with the same behaviour, announces itself there by DNS-SD, holds a small table of devices with
 * their channel states, and answers each frame the app sends from that state.
 *
 * Runnable alone:  java -cp <jmdns and slf4j-api jars> stubs/gateway/ZgbGateway.java
 * Standard input:  "join <type>" makes a new device of that type (hex) join and be reported (C3).
 */
package gateway;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class ZgbGateway {

    /** The DNS-SD type the app's discovery looks for. */
    public static final String SERVICE_TYPE = "_zgbgateway._tcp.local.";
    public static final int GATEWAY_PORT = 9001;
    public static final int SERVER_PORT = 9125;

    /** One ZigBee node: 2-byte network address, 8-byte MAC, type and channel states. */
    public static class Node {
        public final int address;
        public final byte[] mac;
        public final int type;
        public final byte[] channels;
        public volatile int curtainRunTime;

        Node(int address, int type, int channelCount) {
            this.address = address;
            this.type = type;
            this.channels = new byte[channelCount];
            this.mac = new byte[]{0x00, 0x12, 0x4B, 0x00, 0x0A, 0x0B, (byte) (address >> 8), (byte) address};
        }
    }

    private final String gatewayId;
    private final List<Node> nodes = new ArrayList<>();
    private final Map<Integer, Map<Integer, byte[]>> scenes = new HashMap<>();
    private final Set<String> boundPhones = new HashSet<>();
    private final List<byte[]> received = new ArrayList<>();
    private final List<OutputStream> clients = new ArrayList<>();
    private final List<ServerSocket> listeners = new ArrayList<>();
    private JmDNS jmdns;
    private int nextAddress = 0x1001;

    public ZgbGateway(String gatewayId) {
        this.gatewayId = gatewayId;
        nodes.add(new Node(0x0000, 0x00, 0));
        join(0x05, false);
        join(0x06, false);
        join(0x02, false);
        join(0x03, false);
        join(0x09, false);
        join(0x0A, false);
    }

    public String getGatewayId() {
        return gatewayId;
    }

    public synchronized List<Node> getNodes() {
        return new ArrayList<>(nodes);
    }

    /** Every frame received so far, in order. */
    public synchronized List<byte[]> getReceived() {
        return new ArrayList<>(received);
    }

    public synchronized Node node(int type) {
        for (Node n : nodes)
            if (n.type == type)
                return n;
        return null;
    }

    public void start() throws IOException {
        listen(GATEWAY_PORT);
        listen(SERVER_PORT);
    }

    /** Announces the gateway port by DNS-SD on 127.0.0.1. */
    public void announce() throws IOException {
        jmdns = JmDNS.create(InetAddress.getByName("127.0.0.1"), "zgbgateway");
        jmdns.registerService(ServiceInfo.create(SERVICE_TYPE, "ZGB Gateway", GATEWAY_PORT, "id=" + gatewayId));
    }

    public void stop() {
        synchronized (this) {
            for (ServerSocket s : listeners)
                close(s);
            listeners.clear();
            for (OutputStream out : clients)
                close(out);
            clients.clear();
        }
        final JmDNS dns = jmdns;
        jmdns = null;
        // Closing JmDNS takes seconds, so it is done off the caller's thread.
        if (dns != null)
            new Thread(() -> close(dns)).start();
    }

    /** A new device of the given type joins the network and is reported to every phone (C3). */
    public void join(int type) {
        join(type, true);
    }

    private synchronized void join(int type, boolean report) {
        int channels = type == 0x01 || type == 0x06 || type == 0x07 || type == 0x08 ? 2 : 1;
        Node node = new Node(nextAddress++, type, channels);
        nodes.add(node);
        if (report) {
            byte[] f = new byte[26];
            f[2] = (byte) (node.address >> 8);
            f[3] = (byte) node.address;
            f[4] = 0x01;
            f[5] = (byte) 0xC3;
            f[6] = (byte) type;
            System.arraycopy(node.mac, 0, f, 17, 8);
            broadcast(f);
        }
    }

    private void listen(int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", port));
        synchronized (this) {
            listeners.add(server);
        }
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "zgb-listen-" + port);
        t.setDaemon(true);
        t.start();
    }

    private void serve(Socket socket) {
        OutputStream out;
        try {
            out = socket.getOutputStream();
            InputStream in = socket.getInputStream();
            synchronized (this) {
                clients.add(out);
            }
            while (true) {
                int head = in.read();
                int len = in.read();
                if (head < 0 || len < 0)
                    break;
                if (head != 0)
                    continue;
                byte[] frame = new byte[len + 2];
                frame[1] = (byte) len;
                int off = 2;
                while (off < frame.length) {
                    int n = in.read(frame, off, frame.length - off);
                    if (n < 0)
                        throw new IOException("closed");
                    off += n;
                }
                handle(frame, out);
            }
        } catch (IOException e) {
            // the phone went away
        } finally {
            close(socket);
        }
    }

    /** XOR of 0xFF and every byte but the last, as the app's frames carry it. */
    static byte xor(byte[] f) {
        byte v = (byte) 0xFF;
        for (int i = 0; i < f.length - 1; i++)
            v ^= f[i];
        return v;
    }

    synchronized void handle(byte[] f, OutputStream out) {
        received.add(f);
        if (f.length < 7 || f[f.length - 1] != xor(f))
            return;
        int address = ((f[2] & 0xFF) << 8) | (f[3] & 0xFF);
        Node node = find(address);
        switch (f[5] & 0xFF) {
            case 0xF1: {
                byte[] id = gatewayId.getBytes(StandardCharsets.US_ASCII);
                byte[] payload = Arrays.copyOfRange(f, 6, f.length - 1);
                if (payload.length <= id.length || !Arrays.equals(Arrays.copyOf(payload, id.length), id)) {
                    close(out);
                    return;
                }
                boundPhones.add(new String(payload, id.length, payload.length - id.length, StandardCharsets.US_ASCII));
                send(out, frame(0, 0x01, 0xF2, 1));
                break;
            }
            case 0xF3: {
                String phone = new String(f, 6, f.length - 7, StandardCharsets.US_ASCII);
                send(out, frame(0, 0x01, 0xF4, boundPhones.contains(phone) ? 1 : 2));
                break;
            }
            case 0xF5:
                send(out, frame(0, 0x01, 0xF6, 1));
                break;
            case 0xD3:
                if (f[6] == 2)
                    for (Node n : nodes)
                        send(out, topologyRecord(n));
                break;
            case 0x01:
                if (node != null && f.length >= 9)
                    setState(node, f[4], f[6], f[7]);
                break;
            case 0x03:
                if (node != null)
                    setState(node, 1, f[6], (byte) 0);
                break;
            case 0x05:
                if (node != null)
                    setState(node, 1, f[6], (byte) 0);
                break;
            case 0x07:
                if (node != null && f.length >= 10)
                    broadcast(frame(address, f[6], 0x08, f[7], f[8]));
                break;
            case 0x21:
                if (node != null) {
                    byte[] r = new byte[7 + node.channels.length];
                    r[2] = f[2];
                    r[3] = f[3];
                    r[4] = 0x01;
                    r[5] = 0x22;
                    System.arraycopy(node.channels, 0, r, 6, node.channels.length);
                    send(out, r);
                }
                break;
            case 0x61:
                if (node != null) {
                    scenes.computeIfAbsent(f[6] & 0xFF, k -> new HashMap<>()).put(address, node.channels.clone());
                    send(out, frame(address, 0x01, 0x62, f[6]));
                }
                break;
            case 0x63: {
                Map<Integer, byte[]> scene = scenes.get(f[6] & 0xFF);
                send(out, frame(address, 0x01, 0x64, f[6]));
                if (scene != null)
                    for (Map.Entry<Integer, byte[]> e : scene.entrySet()) {
                        Node n = find(e.getKey());
                        for (int ch = 0; n != null && ch < e.getValue().length; ch++)
                            setState(n, ch + 1, e.getValue()[ch], (byte) 0);
                    }
                break;
            }
            case 0x65: {
                Map<Integer, byte[]> scene = scenes.get(f[6] & 0xFF);
                if (address == 0xFFFF)
                    scenes.remove(f[6] & 0xFF);
                else if (scene != null)
                    scene.remove(address);
                send(out, frame(address, 0x01, 0x66, f[6]));
                break;
            }
            case 0x67:
                if (f.length >= 10)
                    send(out, frame(address, f[6], 0x68, f[7], f[8]));
                break;
            case 0xC7:
                if (node != null) {
                    node.curtainRunTime = f[6] & 0xFF;
                    send(out, frame(address, 0x01, 0xC8, f[6]));
                }
                break;
            default:
                break;
        }
    }

    /** Changes one channel and reports it to every phone with the reply of the node's type. */
    private void setState(Node node, int channel, byte value, byte aux) {
        if (channel < 1 || channel > node.channels.length)
            return;
        node.channels[channel - 1] = value;
        int reply = node.type == 0x02 && value > 1 ? 0x04 : node.type == 0x03 ? 0x06 : 0x02;
        broadcast(frame(node.address, channel, reply, value, aux));
    }

    private Node find(int address) {
        for (Node n : nodes)
            if (n.address == address)
                return n;
        return null;
    }

    private static byte[] topologyRecord(Node n) {
        byte[] r = new byte[31];
        r[2] = (byte) (n.address >> 8);
        r[3] = (byte) n.address;
        r[4] = 0x01;
        r[5] = (byte) 0xD4;
        r[8] = 1;
        r[9] = (byte) n.type;
        r[20] = (byte) (n.address >> 8);
        r[21] = (byte) n.address;
        System.arraycopy(n.mac, 0, r, 22, 8);
        return r;
    }

    /** 00 L addrH addrL b4 cmd payload… XOR */
    private static byte[] frame(int address, int b4, int cmd, int... payload) {
        byte[] f = new byte[7 + payload.length];
        f[2] = (byte) (address >> 8);
        f[3] = (byte) address;
        f[4] = (byte) b4;
        f[5] = (byte) cmd;
        for (int i = 0; i < payload.length; i++)
            f[6 + i] = (byte) payload[i];
        return f;
    }

    private void broadcast(byte[] f) {
        for (OutputStream out : new ArrayList<>(clients))
            send(out, f);
    }

    private void send(OutputStream out, byte[] f) {
        f[0] = 0;
        f[1] = (byte) (f.length - 2);
        f[f.length - 1] = xor(f);
        try {
            out.write(f);
            out.flush();
        } catch (IOException e) {
            clients.remove(out);
        }
    }

    private static void close(AutoCloseable c) {
        try {
            c.close();
        } catch (Exception ignored) {
        }
    }

    public static void main(String[] args) throws Exception {
        ZgbGateway gateway = new ZgbGateway(args.length > 0 ? args[0] : "GALVONOR-ZGB-0001");
        gateway.start();
        gateway.announce();
        System.out.println("gateway id (its QR code): " + gateway.getGatewayId());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            if (words.length == 2 && words[0].equals("join")) {
                gateway.join(Integer.parseInt(words[1], 16));
                System.out.println("joined a device of type " + words[1]);
            }
        }
        gateway.stop();
    }
}
