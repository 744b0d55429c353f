// Stand-in for the host: Robolectric's VpnService.Builder lacks Android's numeric-address parser behind the
// String overloads and establish() returns null. This shadow forwards the String overloads to the InetAddress
// ones, records the tunnel's configuration for the start and the tests, and establish() hands back a
// descriptor of a plain file. Registered by StartApp and the tests only.
package stubs.host;

import android.content.pm.PackageManager;
import android.net.InetAddresses;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** The last tunnel's configuration, one entry a call: "address 10.0.0.2/32", "route 0.0.0.0/0", ... */
    public static final List<String> CONFIG = new CopyOnWriteArrayList<>();

    @RealObject
    private VpnService.Builder real;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefix) {
        CONFIG.add("address " + address + "/" + prefix);
        return real.addAddress(InetAddresses.parseNumericAddress(address), prefix);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefix) {
        CONFIG.add("route " + address + "/" + prefix);
        return real.addRoute(InetAddresses.parseNumericAddress(address), prefix);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        CONFIG.add("dns " + address);
        return real.addDnsServer(InetAddresses.parseNumericAddress(address));
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String pkg) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(pkg, 0);
        // Not forwarded to the real builder, so mixing allowed and disallowed apps never throws
        // UnsupportedOperationException as on Android.
        CONFIG.add("allow " + pkg);
        return real;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String pkg) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(pkg, 0);
        CONFIG.add("disallow " + pkg);
        return real;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        CONFIG.add("established");
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
