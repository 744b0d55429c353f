// Stand-in for the engine's dispatch tool, the debug command tool that ships with the dp engine and that can't be
// had here. The app runs it with one command (AppUtils.sendCommand: nativeLibraryDir/libdispatch.so on SDK 29 and
// later) and shows what it prints; the tests and StartApp install there a small script (Host, beside libdp.so) that
// runs this class with the app's files dir first. It answers from the engine's state it can read in the files dir:
// "get_log" lists the engine's files (config, capture folder 0, sockets) and its recorded settings, "get_<key>" reads
// a setting (recorded, or from engine.conf / cpeagent.conf), "set_<key>/<value>" records the setting in
// dispatch.state and answers "ok <key>=<value>"; any other command gets "unknown command". Turning dp_pcap from 1 to
// 0 closes the capture as the engine would: files/0/dp.pcap, a pcap file that holds no packets, since no traffic
// passes through the stand-in engine.
package stubs.dp;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;
import java.util.TreeSet;

public final class DispatchStandIn {

    public static void main(String[] args) throws IOException {
        Path files = Path.of(args[0]);
        String cmd = args.length > 1 ? args[1].trim() : "";
        System.out.println(answer(files, cmd));
    }

    static String answer(Path files, String cmd) throws IOException {
        Path stateFile = files.resolve("dispatch.state");
        Properties state = load(stateFile);
        if (cmd.equals("get_log")) {
            StringBuilder out = new StringBuilder("engine files in " + files + ":");
            list(out, files.toFile(), "");
            for (String key : new TreeSet<>(state.stringPropertyNames())) {
                out.append("\nsetting ").append(key).append('=').append(state.getProperty(key));
            }
            return out.toString();
        }
        if (cmd.startsWith("get_")) {
            String key = cmd.substring(4);
            String value = state.getProperty(key, load(files.resolve("engine.conf")).getProperty(key,
                    load(files.resolve("cpeagent.conf")).getProperty(key)));
            return value == null ? "unset " + key : key + "=" + value;
        }
        int slash = cmd.indexOf('/');
        if (cmd.startsWith("set_") && slash > 4) {
            String key = cmd.substring(4, slash);
            String value = cmd.substring(slash + 1);
            if (key.equals("dp_pcap") && value.equals("0") && "1".equals(state.getProperty(key))) {
                // pcap header: magic, version 2.4, zone 0, accuracy 0, snaplen 65535, link type 101 (raw IP)
                ByteBuffer header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN).putInt(0xa1b2c3d4)
                        .putShort((short) 2).putShort((short) 4).putInt(0).putInt(0).putInt(65535).putInt(101);
                Files.createDirectories(files.resolve("0"));
                Files.write(files.resolve("0").resolve("dp.pcap"), header.array());
            }
            state.setProperty(key, value);
            try (Writer w = Files.newBufferedWriter(stateFile)) {
                state.store(w, "settings recorded by the dispatch tool");
            }
            return "ok " + key + "=" + value;
        }
        return "unknown command";
    }

    private static void list(StringBuilder out, File dir, String prefix) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        Arrays.sort(children);
        for (File f : children) {
            if (f.isDirectory()) {
                out.append('\n').append(prefix).append(f.getName()).append('/');
                list(out, f, prefix + f.getName() + '/');
            } else {
                out.append('\n').append(prefix).append(f.getName()).append(' ').append(f.length());
            }
        }
    }

    private static Properties load(Path file) throws IOException {
        Properties p = new Properties();
        if (Files.isRegularFile(file)) {
            try (Reader r = Files.newBufferedReader(file)) {
                p.load(r);
            }
        }
        return p;
    }
}
