// Stand-in for the dp engine, the native VPN engine that the app runs and that can't be had here.
// StartApp and the tests install it where Android puts the app's native libraries (nativeLibraryDir/libdp.so)
// as a small script that runs this class. It takes the app's arguments (-p <files dir> -t -T <token> -S <sn>
// -m <mode> -r <dns,...>), connects to <files dir>/mgmtsocket and speaks the protocol of app.agent.TimerConfig:
// gets its tunnel (address and DNS) from the comm server named in cpeagent.conf, asks the app to build it,
// reports CONNECTION once it is up,
// starts the app's heartbeat and reports the bytes it has moved as traffic every second. "-D quit" stops the
// running engine (the script kills the pid this class keeps beside it), as does QUIT or the app closing the socket.
package stubs.dp;

import java.io.BufferedReader;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class DpStandIn {
    private static SocketChannel channel;
    private static long sent;
    private static long received;

    public static void main(String[] args) throws Exception {
        Map<String, String> opts = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            opts.put(args[i], args[i + 1]);
        }
        Path pidFile = Path.of(System.getProperty("dp.home", "."), "dp.pid");
        Files.writeString(pidFile, String.valueOf(ProcessHandle.current().pid()));
        Path dir = Path.of(opts.getOrDefault("-p", "."));
        Properties conf = new Properties();
        try (BufferedReader r = Files.newBufferedReader(dir.resolve("cpeagent.conf"))) {
            conf.load(r);
        }
        HttpURLConnection http = (HttpURLConnection) new URL(conf.getProperty("commaddr") + "/tunnel").openConnection();
        http.setRequestProperty("X-LW-AUTH-HEADER", opts.getOrDefault("-T", ""));
        http.setRequestProperty("sn", opts.getOrDefault("-S", ""));
        JsonObject tunnel = JsonParser.parseString(new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        StringBuilder dns = new StringBuilder();
        for (JsonElement server : tunnel.getAsJsonArray("dns")) {
            dns.append(dns.length() == 0 ? "" : ",").append(server.getAsString());
        }
        channel = connect(dir.resolve("mgmtsocket"));
        System.out.println("dp: connected, mode " + opts.get("-m") + ", dns " + opts.get("-r"));
        send("TUN " + tunnel.get("address").getAsString() + " " + dns);
        StringBuilder line = new StringBuilder();
        ByteBuffer buf = ByteBuffer.allocate(512);
        Thread flows = null;
        while (channel.read(buf.clear()) > 0) {
            received += buf.position();
            for (int i = 0; i < buf.position(); i++) {
                char c = (char) buf.get(i);
                if (c != '\n') {
                    line.append(c);
                    continue;
                }
                String cmd = line.toString();
                line.setLength(0);
                if (cmd.equals("TUN OK") && flows == null) {
                    send("STATUS 2");
                    send("HEARTBEAT");
                    flows = new Thread(DpStandIn::reportFlows);
                    flows.setDaemon(true);
                    flows.start();
                } else if (cmd.equals("TUN FAIL")) {
                    send("STATUS 0");
                    return;
                } else if (cmd.equals("NETCHANGE")) {
                    send("LOG dp: network changed, links re-established");
                } else if (cmd.equals("QUIT")) {
                    return;
                }
            }
        }
    }

    private static SocketChannel connect(Path socket) throws Exception {
        for (int i = 0; ; i++) {
            try {
                return SocketChannel.open(UnixDomainSocketAddress.of(socket));
            } catch (IOException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    private static synchronized void send(String line) throws IOException {
        ByteBuffer out = ByteBuffer.wrap((line + "\n").getBytes(StandardCharsets.UTF_8));
        sent += out.remaining();
        while (out.hasRemaining()) {
            channel.write(out);
        }
    }

    /** Every second: the rates and totals of what this engine moved over its link to the app. */
    private static void reportFlows() {
        long lastIn = 0;
        long lastOut = 0;
        try {
            while (true) {
                Thread.sleep(1000);
                long in = received;
                long out = sent;
                send("FLOWS " + (double) (in - lastIn) + " " + (double) (out - lastOut) + " 0 " + (double) (in - lastIn));
                lastIn = in;
                lastOut = out;
            }
        } catch (Exception e) {
            // the app closed the link
        }
    }
}
