/*
 * Resolves one domain against one DNS server, with caching turned off, and logs the outcome. A
 * non-empty first record counts as success and releases the shared latch. Several probes can share
 * one latch, so the first answer to arrive releases whoever waits on it.
 */
package app.agent;

import app.auth.Logger;

import java.net.UnknownHostException;
import java.util.concurrent.CountDownLatch;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;

public class DnsProbe implements Runnable {
    public String domain;
    public final String server;
    public final CountDownLatch latch;

    public DnsProbe(String domain, String server, CountDownLatch latch) {
        this.domain = domain;
        this.server = server;
        this.latch = latch;
    }

    @Override
    public void run() {
        String answer = null;
        Record[] records;
        try {
            final Lookup lookup = new Lookup(domain);
            // Without a cache, a cached answer cannot stand in for a reply from this server.
            lookup.setCache(null);
            lookup.setResolver(new SimpleResolver(server));
            if ((records = lookup.run()) != null && records.length > 0) {
                answer = records[0].rdataToString();
            }
        } catch (TextParseException | NullPointerException | UnknownHostException ignored) {
        }
        if (answer == null || answer.isEmpty()) {
            Logger.debug("Server: " + server + " Domain: " + domain + " Failed");
        } else {
            Logger.debug("Server: " + server + " Domain: " + domain + " OK " + answer);
            // Only a non-empty answer counts down; a failed probe leaves the latch for the other
            // probes or the timeout.
            latch.countDown();
        }
    }
}
