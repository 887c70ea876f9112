package com.calsarex.purity.guard;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Administrador de dispositivo: avisa al usuario al pedir la desactivación
 * y registra el intento de manipulación cuando se desactiva.
 */
public class GuardAdminReceiver extends DeviceAdminReceiver {

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        // The system shows this text in the confirmation dialog before deactivation.
        return "Si quitas esta protección, tu aliado recibirá un aviso.";
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        // The event is queued before flushSoon, so that flush can include it.
        EventQueue.add(context, "tamper_uninstall_attempt", null, null, null);
        GuardSync.flushSoon(context);
    }
}
