/*
 * Runs a local VPN whose only route is the DNS address, reads IPv4/UDP packets bound for port 53
 * from the tunnel on one thread and answers each on a pool of four. handle() asks the filter
 * engine at the policy's current level: blocked names get a blocked answer and a queued event,
 * rewritten A and AAAA names get cached addresses of the target, and the rest are forwarded over
 * DoH. onStartCommand goes foreground, establishes the tunnel once, then starts a single handler
 * thread that runs GuardSync every 60 s while running is true. shutdown, from onRevoke or
 * onDestroy, stops all of this and closes the tunnel.
 */
package com.calsarex.purity.guard;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.calsarex.purity.MainActivity;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * El VpnService local de Guard. Establece el túnel mínimo que engancha la
 * resolución DNS del teléfono y la filtra contra las listas; el resto del
 * tráfico no entra al túnel.
 *
 * Las consultas que no se bloquean se resuelven por DNS-over-HTTPS.
 */
public class GuardVpnService extends VpnService {

    private static final String TAG = "VitalGuard";
    private static final String CHANNEL = "proteccion";

    /** Direcciones del túnel propio. */
    private static final String VPN_ADDRESS = "10.111.222.1";
    private static final String DNS_ADDRESS = "10.111.222.2";

    /**
     * Read by the reader thread and the sync runnable; clearing it in shutdown ends the read loop
     * and stops the sync from reposting itself.
     */
    private volatile boolean running = false;
    /**
     * Null means no tunnel; onStartCommand establishes only when it is null, so repeated start
     * commands keep the existing one.
     */
    private ParcelFileDescriptor tun;
    private Thread reader;
    private ExecutorService pool;
    private DohClient doh;

    private HandlerThread syncThread;
    private Handler syncHandler;

    // cache de direcciones seguras para la reescritura
    private final Map<String, Object[]> safeCache = new HashMap<>();

    /**
     * Started as a foreground service, which is why onStartCommand calls startForegroundSafe
     * before anything else.
     */
    public static void start(Context context) {
        context.startForegroundService(new Intent(context, GuardVpnService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForegroundSafe();
        GuardState.ensureLoaded(this);
        VpnWatchJob.schedule(this);
        // If the tunnel cannot be set up, the service stops itself and asks not to be restarted.
        if (tun == null && !establish()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Only one sync loop exists. It reposts itself every 60 s on its own thread's handler while
        // running, and shutdown() quits that thread.
        if (syncThread == null) {
            syncThread = new HandlerThread("vital-guard-sync");
            syncThread.start();
            syncHandler = new Handler(syncThread.getLooper());
            Handler handler = syncHandler;
            syncHandler.post(new Runnable() {
                @Override
                public void run() {
                    refreshAlwaysOn();
                    GuardSync.run(GuardVpnService.this);
                    if (running) handler.postDelayed(this, 60_000);
                }
            });
        }
        return START_STICKY;
    }

    /** Lee el estado de siempre-encendida/bloqueo de la VPN — API 29+. */
    private void refreshAlwaysOn() {
        // isAlwaysOn and isLockdownEnabled exist only from API 29; on older versions the
        // GuardState flags are left untouched.
        if (Build.VERSION.SDK_INT < 29) return;
        try {
            GuardState.vpnAlwaysOn = isAlwaysOn();
            GuardState.vpnLockdown = isLockdownEnabled();
        } catch (Exception ignored) { }
    }

    private boolean establish() {
        Builder builder = new Builder()
            .setSession("Vital Purity")
            .addAddress(VPN_ADDRESS, 32)
            .addDnsServer(DNS_ADDRESS)
            .addRoute(DNS_ADDRESS, 32) // solo el DNS entra al túnel
            .setBlocking(true)
            .setConfigureIntent(PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE));
        try {
            // Excluding this app keeps its own DoH requests out of the tunnel, so they cannot loop
            // back into it.
            builder.addDisallowedApplication(getPackageName()); // las DoH salen directas
        } catch (Exception ignored) { }

        try {
            doh = new DohClient(new GuardPrefs(this).resolverAddresses());
        } catch (Exception e) {
            Log.w(TAG, "resolver: " + e.getMessage());
            // Returning before establish leaves tun null and running false, so onStartCommand
            // stops the service.
            return false;
        }
        tun = builder.establish();
        if (tun == null) return false;

        running = true;
        GuardState.vpnRunning = true;
        pool = Executors.newFixedThreadPool(4);
        reader = new Thread(this::loop, "vital-guard-dns");
        reader.start();
        return true;
    }

    // --- bucle del túnel ------------------------------------------------

    private void loop() {
        // Both streams share the tunnel descriptor; pool threads write replies concurrently, so
        // each write locks on out.
        try (FileInputStream in = new FileInputStream(tun.getFileDescriptor());
             FileOutputStream out = new FileOutputStream(tun.getFileDescriptor())) {
            byte[] buffer = new byte[32767];
            while (running) {
                int length = in.read(buffer);
                if (length <= 0) continue;
                IpPacket.Udp packet = IpPacket.parse(buffer, length);
                if (packet == null || packet.dstPort != 53) continue;
                // The query is copied because buffer is overwritten by the next read while the
                // pool may still be working on this one.
                byte[] query = new byte[packet.payloadLength];
                System.arraycopy(buffer, packet.payloadOffset, query, 0, packet.payloadLength);
                pool.execute(() -> {
                    byte[] response = handle(query);
                    if (response == null) return;
                    byte[] frame = IpPacket.reply(packet, response);
                    synchronized (out) {
                        try { out.write(frame); } catch (Exception ignored) { }
                    }
                });
            }
        } catch (Exception e) {
            // Closing the tunnel in shutdown can end the read with an error; running is already
            // false then, so it is not logged.
            if (running) Log.w(TAG, "túnel: " + e.getMessage());
        }
    }

    /** El corazón de Guard: decide qué responder a cada pregunta DNS. */
    byte[] handle(byte[] queryBytes) {
        DnsMessage.Query query = DnsMessage.parseQuery(queryBytes, 0, queryBytes.length);
        try {
            // A query the parser cannot read is forwarded unchanged; if that forwarding fails, the
            // catch returns null and no reply is written.
            if (query == null) return doh.query(queryBytes); // no la entendemos: passthrough
            Policy policy = GuardState.policy();
            int level = policy.effectiveLevel(Calendar.getInstance());
            FilterEngine.Decision decision =
                GuardState.engine().decide(query.name, level, policy.blockAds);

            switch (decision.kind) {
                case BLOCK:
                    EventQueue.add(this, "blocked", decision.category,
                        query.name, level);
                    return DnsMessage.blocked(query);
                case REWRITE:
                    // HTTPS records get the blocked answer, so only A and AAAA answers carry the
                    // rewritten addresses.
                    if (query.qtype == DnsMessage.TYPE_HTTPS) return DnsMessage.blocked(query);
                    if (query.qtype == DnsMessage.TYPE_A || query.qtype == DnsMessage.TYPE_AAAA) {
                        // The first list must be non-empty for a rewritten answer; both lists are
                        // passed to the answer builder.
                        List<byte[]>[] safe = safeAddresses(decision.target);
                        if (!safe[0].isEmpty()) {
                            return DnsMessage.addresses(query, safe[0], safe[1], 300);
                        }
                    }
                    // Reached for record types other than A, AAAA and HTTPS, or when the target
                    // resolved to no addresses.
                    return doh.query(queryBytes); // sin respuesta segura: passthrough
                default:
                    return doh.query(queryBytes);
            }
        } catch (Exception e) {
            // fail-closed: ante un error, SERVFAIL en vez de dejar pasar
            return query == null ? null : DnsMessage.servfail(query);
        }
    }

    private List<byte[]>[] safeAddresses(String target) {
        synchronized (safeCache) {
            Object[] hit = safeCache.get(target);
            // Entries are {timestamp, lists}; one stored at 12:00:00 is served until just before
            // 12:05:00 and re-resolved from then on, 300000 ms later.
            if (hit != null && System.currentTimeMillis() - (Long) hit[0] < 5 * 60_000L) {
                return (List<byte[]>[]) hit[1];
            }
        }
        // Resolution runs outside the lock, so concurrent misses for the same target may each
        // resolve, the last put winning; empty results are never cached and are retried on the
        // next query.
        List<byte[]>[] resolved = doh.resolve(target);
        if (!resolved[0].isEmpty()) {
            synchronized (safeCache) {
                safeCache.put(target, new Object[] { System.currentTimeMillis(), resolved });
            }
        }
        return resolved;
    }

    // --- ciclo de vida ----------------------------------------------------

    private void startForegroundSafe() {
        try {
            NotificationManager manager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    "Protección", NotificationManager.IMPORTANCE_MIN));
            }
            Notification notification = new Notification.Builder(this, CHANNEL)
                .setContentTitle("Vital Purity")
                .setContentText("Protección activa")
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0,
                    new Intent(this, MainActivity.class),
                    PendingIntent.FLAG_IMMUTABLE))
                .build();
            // On API 34 and later the foreground service type is passed explicitly.
            if (Build.VERSION.SDK_INT >= 34) {
                startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
            } else {
                startForeground(1, notification);
            }
        } catch (Exception e) {
            // A failure here is only logged; the service still goes on to set up the tunnel.
            Log.w(TAG, "notificación: " + e.getMessage());
        }
    }

    @Override
    public void onRevoke() {
        // alguien apagó la VPN de Guard
        EventQueue.add(this, "tamper_vpn_off", null, null, null);
        // The event is queued first so the background flush can include it.
        GuardSync.flushSoon(this);
        shutdown();
        super.onRevoke();
    }

    @Override
    public void onDestroy() {
        shutdown();
        super.onDestroy();
    }

    private void shutdown() {
        running = false;
        GuardState.vpnRunning = false;
        if (syncThread != null) {
            // quitSafely discards the delayed next sync; clearing the field lets a later start
            // create a fresh loop.
            syncThread.quitSafely();
            syncThread = null;
        }
        // shutdownNow interrupts the workers and discards queued queries.
        if (pool != null) pool.shutdownNow();
        try { if (tun != null) tun.close(); } catch (Exception ignored) { }
        // Clearing tun lets the next onStartCommand establish a new tunnel.
        tun = null;
        stopForeground(true);
    }
}
