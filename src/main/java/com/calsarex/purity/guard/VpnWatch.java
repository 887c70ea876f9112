/*
 * Pure decision rules for the VPN watchdog, with no Android dependencies. One merges two always-on
 * readings, and the other says when a stopped VPN may be started again, allowing at most one
 * attempt per two-minute interval.
 */
package com.calsarex.purity.guard;

/** Reglas para reabrir el VPN: solo si está configurado, con permiso, caído y pasado el intervalo. */
public final class VpnWatch {
    public static final long RESTART_INTERVAL_MS = 120_000L;

    private VpnWatch() {}

    /** Con el túnel activo gana lo almacenado; si no, un true del sistema manda sobre lo almacenado. */
    public static Boolean resolveAlwaysOn(boolean running, Boolean stored, Boolean vigente) {
        // Example: running=false, stored=false, vigente=true gives true; with vigente=null it
        // gives false.
        if (running && stored != null) return stored;
        if (Boolean.TRUE.equals(vigente)) return true;
        return (stored != null) ? stored : vigente;
    }

    public static boolean shouldRestart(boolean configured, boolean permitted, boolean running,
                                        long now, long lastAttempt) {
        if (!configured || !permitted) return false;
        if (running) return false;
        // lastAttempt 0 means no attempt yet. Example: now=200_000 and lastAttempt=100_000 differ
        // by 100_000, which is below 120_000, so the result is false.
        return lastAttempt == 0 || now - lastAttempt >= RESTART_INTERVAL_MS;
    }
}
