/*
 * Launches the native dp process and logs its output until the process ends. Before launch it
 * reads the token and SN prefs, the device DNS servers and the dp mode, and builds them into the
 * command line. It probes every DNS server and passes the list to dp through -r, with responsive
 * servers first. hasLogin is shared with RttServiceConnection.stop, which clears it so that a stop
 * arriving during the DNS probe ends run before dp starts. notifyHandler posts status codes, such
 * as ALL_DNS_FAIL, to the host's handler.
 */
package app.agent;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import app.auth.DnsServers;
import app.auth.Logger;
import app.core.status.ServiceHost;

import com.dalraria.enums.MessageValue;
import com.dalraria.service.RttService;
import com.lightwan.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.common.AppUtils;

public class DpRunner implements Runnable {
    public final RttService service;
    public final ServiceHost host;

    public int dpMode = 0;
    // Cleared when the session is torn down; openTunnel stops building once it is false.
    public volatile boolean hasLogin = true;

    public DpRunner(RttService srv, ServiceHost srvHost) {
        service = srv;
        host = srvHost;
    }

    /**
     * Probes each server in turn with three DnsProbe threads, each resolving a random domain from
     * the list, and sets the server's order by whether any probe answers within 3 s. For example,
     * with "a,b,c" where only b times out, the result is "a,c,b". No server is dropped, so the
     * result has as many entries as the input.
     */
    public final String getAvailDnsServer(String dnsServers) {
        String[] dnsSrvArray = dnsServers.split(",");
        String[] domainArray = {
                "www.java.com",
                "www.bing.com",
                "pool.ntp.org",
                "www.bing.com",
                "www.office.com",
                "www.weather.com",
                "www.whois.com",
                "www.github.com",
                "www.apache.org"
        };
        if (dnsSrvArray.length == 0) {
            return dnsServers;
        }
        ArrayList<String> availServers = new ArrayList<>();
        ArrayList<String> failServers = new ArrayList<>();
        Random random = new Random();
        for (String server : dnsSrvArray) {
            // A new latch of 1 for each server means one answering probe out of three is enough to
            // mark that server available.
            CountDownLatch latch = new CountDownLatch(1);
            int count = 3;
            for (int i = 0; i < count; i++) {
                int number = random.nextInt(8);
                DnsProbe runnable = new DnsProbe(domainArray[number], server, latch);
                new Thread(runnable).start();
            }
            try {
                // Servers are waited on one after another, so n unresponsive servers can delay dp
                // start by up to 3n seconds.
                boolean success = latch.await(3000, TimeUnit.MILLISECONDS);
                if (success) {
                    availServers.add(server);
                } else {
                    failServers.add(server);
                }
            } catch (InterruptedException e) {
                Logger.error("getAvailDnsServer" + e.getMessage());
                failServers.add(server);
            }
        }
        if (!failServers.isEmpty()) {
            Logger.warn(service.getApplicationContext().getString(R.string.failed_dns, failServers.toString()));
            // ALL_DNS_FAIL is posted only when every server timed out, yet all of them are still
            // returned below.
            if (failServers.size() == dnsSrvArray.length) {
                // All DNS servers are failed
                notifyHandler(MessageValue.ALL_DNS_FAIL);
            }
        }
        // Failed servers go after the available ones, and each group keeps its input order.
        availServers.addAll(failServers);
        StringBuilder sb = new StringBuilder();
        for (String availableServer : availServers) {
            sb.append(availableServer).append(",");
        }
        String result = sb.toString();
        // Drops the trailing comma that the append loop always leaves.
        if (result.charAt(result.length()-1) == ',') {
            result = result.substring(0, result.length()-1);
        }
        Logger.info(service.getString(R.string.set_dns, result));
        return result;
    }

    /**
     * Does nothing when there is no host or the host has no handler; obj is always an empty string
     * here.
     */
    public void notifyHandler(MessageValue messageCode) {
        if (host != null) {
            Handler handler = host.getHandler();
            if (handler != null) {
                Message msg = new Message();
                msg.obj = "";
                msg.what = messageCode.getValue();
                handler.sendMessage(msg);
            }
        }
    }

    @Override
    public void run() {
        try {
            Logger.info(service.getString(R.string.start_dp));
            // Get DNS servers
            String[] serverArray = DnsServers.getDnsServers(service.getApplicationContext());
            // Missing keys leave empty strings, which are passed as empty -T and -S arguments.
            Map<String, String> prefs = AppUtils.getAllPrefs();
            String token = "";
            String sn = "";
            if (prefs.containsKey("TOKEN")) {
                token = prefs.get("TOKEN");
            }
            if (prefs.containsKey("SN")) {
                sn = prefs.get("SN");
            }
            String path;
            // From Android Q the binary is taken from the native library directory; earlier
            // versions use a copy in the files directory. RttServiceConnection.stop builds the
            // same path to send "-D quit", so both must change together.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                path = service.getApplicationInfo().nativeLibraryDir + "/libdp.so";
            } else {
                path = service.getFilesDir().getAbsolutePath() + "/dp";
            }
            // Add cmd argv
            List<String> argv = new ArrayList<>(Arrays.asList(path, "-p", service.getFilesDir().getAbsolutePath(),
                    "-t", "Dp", "-T", token, "-S", sn));
            // Get DNS servers
            StringBuilder serversSb = new StringBuilder();
            for (String server : serverArray) {
                serversSb.append(server).append(",");
            }
            String servers = serversSb.toString();
            if(servers.endsWith(",")) {
                servers = servers.substring(0, servers.length() - 1);
            }
            // Get dp mode
            dpMode = AppUtils.getDpMode(service.getApplicationContext(), true);
            argv.addAll(Arrays.asList("-m", String.valueOf(dpMode)));
            Logger.info(service.getString(R.string.get_dns, servers));

            // Get available DNS servers
            String availDnsServers = getAvailDnsServer(servers);
            if(service != null) {
                service.reset();
            }
            // A stop during the DNS probe leaves nothing to start.
            if (!hasLogin) {
                return;
            }
            argv.addAll(Arrays.asList("-r", availDnsServers));

            // Mask the token before logging the command line
            String cmdLine = TextUtils.join(" ", argv);
            // An empty token is not replaced, because replacing "" would insert the mask between
            // every character.
            Logger.debug(TextUtils.isEmpty(token) ? cmdLine : cmdLine.replace(token, "***"));
            // stderr is merged into stdout, so dp never blocks on a full stderr pipe while stdout is read.
            Process process = new ProcessBuilder(argv).redirectErrorStream(true).start();
            InputStream iStream = process.getErrorStream();
            InputStreamReader iReader = new InputStreamReader(process.getInputStream());
            InputStreamReader eReader = new InputStreamReader(iStream);
            BufferedReader eLogReader = new BufferedReader(eReader);
            BufferedReader oLogReader = new BufferedReader(iReader);
            // 打印dp输出的日志
            String oLine;
            // Both streams arrive on stdout and are logged at error level.
            while ((oLine = oLogReader.readLine()) != null) {
                Logger.error(oLine);
            }
            String eLine;
            while ((eLine = eLogReader.readLine()) != null) {
                Logger.error(eLine);
            }
            Logger.info(service.getString(R.string.wait_agent_config));
            // 等待dp进程结束
            process.waitFor();
            eLogReader.close();
            oLogReader.close();
        } catch (Exception e) {
            // Any failure, including a dp binary that cannot be started, is only logged, and the
            // dp thread then ends.
            Logger.error(e.getMessage());
        }
    }
}
