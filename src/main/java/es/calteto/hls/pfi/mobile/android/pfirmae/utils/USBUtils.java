package es.calteto.hls.pfi.mobile.android.pfirmae.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Lectores de tarjetas conectados por USB.</p>
 */
public final class USBUtils {

    /**
     * Acci&oacute;n con la que se pide y se recibe el permiso de uso de un lector.
     */
    private static final String ACTION_USB_PERMISSION = "es.gob.jmulticard.android.USB_PERMISSION";

    /**
     * Escuchador de los lectores USB.
     */
    public interface DeviceListener {

        /**
         * Se ha conectado un lector.
         */
        void onUsbAttached(UsbDevice device);

        /**
         * Se ha concedido permiso para usar el lector.
         */
        void onUsbDeviceReady(UsbDevice device);
    }

    private USBUtils() {
        // Utilidad
    }

    private static UsbManager getManager(final Context context) {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * @return Los dispositivos USB conectados.
     */
    public static List<UsbDevice> listDevices(final Context context) {
        // The copy can be changed by the caller without touching the manager's own device map.
        return new ArrayList<UsbDevice>(getManager(context).getDeviceList().values());
    }

    /**
     * @return {@code true} si la aplicaci&oacute;n tiene permiso para usar el dispositivo.
     */
    public static boolean hasPermission(final Context context, final UsbDevice device) {
        return getManager(context).hasPermission(device);
    }

    /**
     * Avisa al escuchador cuando se conecta un lector y cuando se concede permiso para usarlo.
     */
    public static void registerListener(final Context context, final DeviceListener listener) {
        // One receiver handles both the system attach action and the app's own permission action.
        final IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(ACTION_USB_PERMISSION);
        // Each call registers another receiver and nothing here unregisters it, so two calls
        // deliver every event twice.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context receiverContext, final Intent intent) {
                final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // Any action other than the permission one is taken as an attach. The filter
                // admits only these two actions.
                if (!ACTION_USB_PERMISSION.equals(intent.getAction())) {
                    listener.onUsbAttached(device);
                } else if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    listener.onUsbDeviceReady(device);
                }
            }
        }, filter);
    }
}
