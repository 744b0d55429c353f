/*
 * Runs the app's VPN as a foreground service: onCreate posts the ongoing notification, openTunnel
 * turns route, DNS and per-app lists into an established tun descriptor, and sendStatus sends
 * connection state back to the UI's handler. Clients bind to reach the service through
 * RevokeBinder, and that binder also turns the revoke transaction into onRevoke, which reports
 * DISCONNECTION before the base class handles the revoke. openTunnel reads the shared activity and
 * dpRunner fields, so both must be set before it is called. It returns null if dpRunner.hasLogin
 * turns false while routes are being built.
 */
package com.dalraria.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.IpPrefix;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import androidx.core.app.NotificationCompat;

import app.ui.Constants;
import app.agent.TimerConfig;
import app.auth.Logger;
import app.agent.DpRunner;
import app.core.status.ServiceHost;
import app.common.AppUtils;

import com.dalraria.AppexMainActivity;
import com.dalraria.BaseMainActivity;
import com.dalraria.MainActivity;
import com.dalraria.NetChangeReceiver;
import com.dalraria.enums.ConnStatus;
import com.lightwan.R;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class RttService extends VpnService
{
    /**
     * Returned from onBind for every intent, so it also answers the system's bind to this
     * VpnService.
     */
    public RevokeBinder binder = new RevokeBinder();
    /**
     * Target of sendStatus messages; openTunnel casts it to BaseMainActivity to read its comm
     * addresses, so it must be of that type when a tunnel is opened.
     */
    public ServiceHost activity;
    public Thread heartbeatThread;
    public DpRunner dpRunner;
    public NetChangeReceiver netChangeReceiver;
    public TimerConfig timerConfig;
    public void reset() {
    }

    public ParcelFileDescriptor openTunnel(List<String> allowedPackageList, boolean isAllowedPackageList, List<String> dnsAddressList, Integer subnetCidr, List<String> routeList, String addr)
    {
        boolean isDefaultRoute = !(routeList != null && routeList.size() != 0);
        VpnService.Builder builder = new VpnService.Builder();
        builder.setSession("LightWAN");
        builder.addAddress(addr, 32);
        String localOrchDomain = AppUtils.extractHost(AppUtils.getPref("AUTHURL",""));
        List<String> orchOrDpDomains = ((BaseMainActivity)this.activity).commAddresses;
        String orchOrDpDomainList = orchOrDpDomains == null ? "" : orchOrDpDomains.toString();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // keep the orchestrator hosts outside the tunnel
            Logger.debug(this.getString(R.string.local_orchdomain_reverse_ip,localOrchDomain));
            Logger.debug(this.getString(R.string.orch_or_dp_orchdomain_reverse_ip,orchOrDpDomainList));
            List<String> ipsOfDomainFailed = new ArrayList<>();
            try {
                // Each orchestrator host is resolved here with a blocking lookup, and only that
                // one address is excluded. A host that fails to resolve, or that the builder refuses
                // (a loopback address, which never goes through the tunnel), is collected and logged,
                // and the tunnel is still built without its exclusion.
                builder.excludeRoute(new IpPrefix(InetAddress.getByName(localOrchDomain.trim()), 32));
            }catch (UnknownHostException | IllegalArgumentException e){
                e.printStackTrace();
                ipsOfDomainFailed.add(localOrchDomain.trim());
            }
            if (orchOrDpDomains != null) {
                for (String v : orchOrDpDomains) {
                    // Checked before each host because each lookup can block; a logout during the
                    // loop ends the method with null and establishes nothing.
                    if (!dpRunner.hasLogin) return null;
                    try {
                        builder.excludeRoute(new IpPrefix(InetAddress.getByName(v.trim()), 32));
                    }catch (UnknownHostException | IllegalArgumentException e){
                        e.printStackTrace();
                        ipsOfDomainFailed.add(v.trim());
                    }
                }
            }
            if (ipsOfDomainFailed.size()>0){
                Logger.debug(this.getString(R.string.local_or_dp_orch_reverse_exception,ipsOfDomainFailed.toString()));
            }else {
                Logger.debug(this.getString(R.string.all_local_or_dp_orch_reverse_sucesss));
            }
        }
        if (!isDefaultRoute) {
            for (String v : routeList) {
                if (!dpRunner.hasLogin) return null;
                if (v.indexOf('/') == -1) {
                    builder.addRoute(v.trim(), 32);
                } else {
                    String[] arr = v.split("/");
                    if (arr.length == 2) {
                        int cidr = Integer.parseInt(arr[1].trim());
                        if (cidr >= 0 && cidr <= 32) {

                            builder.addRoute(arr[0].trim(), cidr);
                        }
                    }
                }
            }

            // In split mode the DNS servers would otherwise sit outside every route, so each one
            // gets its own /32 to keep queries inside the tunnel.
            for (String v : dnsAddressList) {
                builder.addRoute(v, 32);
            }
        } else {
            // The default route already covers the DNS servers, so no per-server routes are added
            // here.
            builder.addRoute("0.0.0.0", 0);
        }

        for (String v : dnsAddressList) {
            builder.addDnsServer(v);
            Logger.info(this.getString(R.string.dns_is) + v);
        }


        // Only one of the two modes is applied per builder. A package name that is not installed
        // is logged and skipped, and the remaining names are still applied.
        if (isAllowedPackageList) {
            for (String v : allowedPackageList) {
                try {
                    builder.addAllowedApplication(v);
                } catch (PackageManager.NameNotFoundException e) {
                    Logger.error(this.getString(R.string.allow_package) + v + " " + e.getMessage());
                }
            }
        }

        if (!isAllowedPackageList) {
            for (String v : allowedPackageList) {
                try {
                    builder.addDisallowedApplication(v);
                } catch (PackageManager.NameNotFoundException e) {
                    Logger.error(this.getString(R.string.disallow_package) + v + " " + e.getMessage());
                }
            }
        }

        String filteredAppList = allowedPackageList.toString();
        // Keeps log lines short: a 70-character list string becomes its first 50 characters plus
        // "...]", 54 characters in all.
        if (filteredAppList.length() > 50) {
            filteredAppList = filteredAppList.substring(0, 50) + "...]";
        }
        String ipFilterList = routeList == null ? "" : routeList.toString();
        if (ipFilterList.length() > 50) {
            ipFilterList = ipFilterList.substring(0, 50) + "...]";
        }
        if (isAllowedPackageList) {
            Logger.info(this.getString(R.string.inclusive_app_filter));
            Logger.info(this.getString(R.string.inclusive_app_content) + filteredAppList);
        } else {
            Logger.info(this.getString(R.string.exclusive_app_filter));
            Logger.info(this.getString(R.string.exclusive_content) + filteredAppList);
        }

        if (isDefaultRoute) {
            Logger.info(this.getString(R.string.inclusive_default_gw));
        } else {
            Logger.info(this.getString(R.string.inclusive_ip_filter) + ipFilterList);
        }

        try {
            // establish returns null when the user has not granted VPN consent for this app.
            // Exceptions are logged and turned into null too, so callers only ever see null as the
            // failure signal.
            ParcelFileDescriptor tun = builder.establish();

            if (tun == null) {
                Logger.error(this.getString(R.string.can_not_establish_tun));

            } else {
                Logger.info(this.getString(R.string.tun_opened));

            }
            return tun;
        }catch (Exception e){
            Logger.error(this.getString(R.string.tun_exception)+e.getMessage());
        }
        return null;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    public class RevokeBinder extends Binder
    {
        public RttService getService() {
            return RttService.this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            // the last transaction code asks the service to revoke the VPN
            if (code == IBinder.LAST_CALL_TRANSACTION) {
                // Handled here and not passed on to super, so the revoke code never reaches the
                // generic Binder handling.
                onRevoke();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    }

    @Override
    public void onRevoke() {
        Logger.info(this.getString(R.string.revoke));
        // The status goes out before super.onRevoke, so the UI learns of the disconnection before
        // the base class tears the VPN down.
        sendStatus(ConnStatus.DISCONNECTION);
        super.onRevoke();
    }

    public NotificationManager notificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // The channel is created only when missing, so later service starts reuse the existing
            // channel and keep its settings.
            if(notificationManager.getNotificationChannel("com.dalraria") == null) {
                NotificationChannel chan = new NotificationChannel( "com.dalraria",  "LightWAN", NotificationManager.IMPORTANCE_DEFAULT);
                chan.enableVibration(false);
                notificationManager.createNotificationChannel(chan);
            }

        }

        Intent mainActivityIntent = null;
        // The notification tap opens whichever main activity matches the Constants.isAppex build
        // flavour.
        if(Constants.isAppex){
             mainActivityIntent = new Intent(this, AppexMainActivity.class);
        }else{
             mainActivityIntent = new Intent(this, MainActivity.class);
        }

        // From Android S on, a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is
        // used there; older versions pass 0.
        int targetFlags = 0;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            targetFlags = PendingIntent.FLAG_IMMUTABLE;
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, mainActivityIntent, targetFlags);
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(this, "com.dalraria");
        }else{
            // Channels do not exist before O, so no channel id is given.
            builder = new NotificationCompat.Builder(this, (String) null);
        }

        builder.setContentText(this.getString(R.string.app_name)+" is running")
                .setSmallIcon(R.drawable.ic_stat_name)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setAutoCancel(false)
                .setShowWhen(false)
                .setContentIntent(pendingIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        Notification notification = builder.build();
        // Called from onCreate so the service is in the foreground from the moment it is created,
        // with a notification that cannot be swiped away by auto-cancel.
        startForeground(1907152476, notification);
    }

    public void sendStatus(ConnStatus status)
    {
        // Dropped silently when no activity or handler is attached. message.what carries the
        // status's integer code, which the activity's handler reads on its own looper thread.
        if (activity == null) return;
        final Handler handler = activity.getHandler();
        if (handler == null) return;
        final Message message = new Message();
        message.what = status.getInt();
        handler.sendMessage(message);
    }

}
