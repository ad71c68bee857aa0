package es.calteto.hls.pfi.mobile.android.pfirmae;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.nfc.NfcAdapter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import es.calteto.hls.pfi.mobile.android.pfirmae.services.ResponseService;
import es.calteto.hls.pfi.mobile.android.pfirmae.services.SigningService;
import es.calteto.hls.pfi.mobile.android.pfirmae.ui.PasswordDialog;
import es.calteto.hls.pfi.mobile.android.pfirmae.utils.NfcUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;

/**
 * Android's part around the app under Robolectric, the host here: it opens activities as Android
 * does, runs each service the app starts on a thread of its own as an IntentService runs, delivers
 * what they post to the main thread, starts the activities the app opens, and acts for the user
 * where Android would ask them (a USB reader's permission, a runtime permission).
 */
public final class Host {

    /** Intents the app opened outside itself, as the portal in the browser. */
    public static final List<Intent> OUTSIDE = new ArrayList<>();

    /**
     * Controller of the activity on screen; null until the first open after reset, so current()
     * and settle() need an open first.
     */
    private static ActivityController<? extends Activity> current;

    /**
     * Thread running the last started service; settle starts no other service or activity while it
     * lives, so services run one at a time as an IntentService's do.
     */
    private static Thread worker;

    /**
     * The reader attachReader plugged in; null means grantAskedPermission has nothing to grant.
     */
    private static UsbDevice reader;

    private Host() {
    }

    /** Forgets what an earlier run left in static state; the phone has NFC, turned off. */
    public static void reset() {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // LocalBroadcastManager keeps a static instance; dropping it makes the next getInstance
        // build a new one, so receivers registered in an earlier run get nothing.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        for (final Class<?> service : new Class<?>[]{SigningService.class, ResponseService.class}) {
            // Each service keeps a static result Intent; a fresh one with the service's own action
            // drops the extras an earlier run left in it.
            ReflectionHelpers.setStaticField(service, "resultIntent",
                    new Intent(ReflectionHelpers.<String>getStaticField(service, "BROADCAST_ACTION")));
        }
        NfcUtils.setSession(null);
        NfcUtils.setNfcEnabled(context(), false);
        // Same name as NfcUtils' provider; left installed, openSession would take a card reader
        // from an earlier run.
        Security.removeProvider("DNIeJCAProvider");
        OUTSIDE.clear();
        current = null;
        worker = null;
        reader = null;
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Copies the sample certificate files of stubs/storage into the device's external storage. */
    public static void prepareStorage() throws Exception {
        // Relative to the working directory; the folder must exist, as listFiles gives null
        // otherwise.
        final File[] files = new File("stubs/storage").listFiles();
        for (final File file : files) {
            Files.copy(file.toPath(), new File(Environment.getExternalStorageDirectory(), file.getName()).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Opens an activity as Android does: one that finishes while being created is not resumed. */
    public static <T extends Activity> T open(final Class<T> activity, final Intent intent) {
        // Only create runs first, so an activity that calls finish() in onCreate is never started
        // or resumed.
        final ActivityController<T> controller = Robolectric.buildActivity(activity, intent).create();
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        // The one on screen is stopped only once the new one is up, in Android's order.
        final ActivityController<? extends Activity> previous = current;
        current = controller;
        if (previous != null) {
            previous.stop();
        }
        return controller.get();
    }

    public static Activity current() {
        return current.get();
    }

    /**
     * Plays Android's part until the app rests or waits for the user: runs the started services,
     * delivers what is posted to the main thread, opens the activities the app starts and grants a
     * runtime permission or a USB reader the app asked permission for.
     */
    public static void settle() throws Exception {
        // The main looper is idled first on every pass, so whatever the worker posted is delivered
        // before deciding what comes next.
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (worker != null && worker.isAlive()) {
                // A worker parked in the password dialog waits for an action to answer it; the
                // last idle shows the dialog it posted.
                if (waitsForUser(worker)) {
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
                // Waits 20 ms at most, then loops to deliver what the worker posted meanwhile.
                worker.join(20);
                continue;
            }
            final Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            // Activities are opened only once no service is pending.
            final Intent activity = service == null
                    ? shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() : null;
            if (service != null) {
                startService(service);
            } else if (activity != null) {
                startActivity(activity);
            } else if (!grantAskedPermission()) {
                return;
            }
        }
    }

    /**
     * Only an untimed wait counts, and only with a frame of PasswordDialog or a class nested in it
     * on the stack; a timed wait is left to join.
     */
    private static boolean waitsForUser(final Thread thread) {
        if (thread.getState() != Thread.State.WAITING) {
            return false;
        }
        for (final StackTraceElement frame : thread.getStackTrace()) {
            if (frame.getClassName().startsWith(PasswordDialog.class.getName())) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static void startService(final Intent intent) throws ClassNotFoundException {
        // Created on the calling thread, as Robolectric builds it; only onHandleIntent moves to
        // the worker.
        final IntentService service = Robolectric.buildIntentService(
                (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName()), intent)
                .create().get();
        // onHandleIntent is protected, hence the reflective call.
        worker = new Thread(() -> ReflectionHelpers.callInstanceMethod(service, "onHandleIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, intent)));
        worker.start();
    }

    @SuppressWarnings("unchecked")
    private static void startActivity(final Intent intent) throws ClassNotFoundException {
        // requestPermissions starts this intent; it is answered in place and opens no screen.
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            grantRequestedPermissions();
        } else if (intent.getComponent() == null) {
            OUTSIDE.add(intent);
        } else {
            // The activity on screen is paused before the next one is created, as Android does.
            current.pause();
            open((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
        }
    }

    /**
     * The user allows the runtime permissions the activity on screen asked for: Android grants them
     * and hands the answer to it. An activity that finished meanwhile gets no answer.
     */
    private static void grantRequestedPermissions() {
        final ShadowActivity.PermissionsRequest request = shadowOf(current.get()).getLastRequestedPermission();
        if (request == null || current.get().isFinishing()) {
            return;
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // One result per requested permission, all granted.
        final int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        current.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Attaches a card reader, without permission to use it yet, as a person plugs one in. */
    public static UsbDevice attachReader() {
        reader = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x072f, 0x90cc, 0, 0, 0, "Lector", "Lector de DNIe",
                "1.0", new UsbConfiguration[0], "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(final String packageName) {
                        return "1";
                    }
                });
        // Added without permission, so the app has to ask; grantAskedPermission answers that
        // request.
        shadowOf((UsbManager) context().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(reader, false);
        // The broadcast Android sends when a device is plugged in.
        context().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, reader));
        return reader;
    }

    /** Turns the phone's NFC on. */
    public static void enableNfc() {
        shadowOf(NfcAdapter.getDefaultAdapter(context())).setEnabled(true);
    }

    /**
     * The user allows the reader the app asked permission for: Android grants it and hands back
     * the app's PendingIntent.
     */
    private static boolean grantAskedPermission() throws PendingIntent.CanceledException {
        // Acts only while CertificateActivity waits on a reader's permission; false lets settle
        // stop.
        if (!(current.get() instanceof CertificateActivity) || reader == null
                || !((CertificateActivity) current.get()).refreshPending) {
            return false;
        }
        final UsbManager manager = (UsbManager) context().getSystemService(Context.USB_SERVICE);
        // Once granted nothing more is asked; false here keeps settle from granting over and over.
        if (manager.hasPermission(reader)) {
            return false;
        }
        // Granted before the PendingIntent is sent, so a receiver checking hasPermission sees it.
        manager.grantPermission(reader);
        ((CertificateActivity) current.get()).permissionIntent.send(context(), 0, new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, reader).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        return true;
    }
}
