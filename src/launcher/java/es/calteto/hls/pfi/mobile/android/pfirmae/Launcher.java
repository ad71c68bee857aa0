package es.calteto.hls.pfi.mobile.android.pfirmae;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.Browser;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import portal.PortalServer;

/**
 * Starts the app in Robolectric, its host here, the way a person uses it (see README):
 * {@code -Dlink=} opens that link as a browser hands it over (else the launcher screen), and
 * {@code -Dactions=} plays the person's taps and typing, comma separated:
 * {@code tap:ID}, {@code type:ID=TEXT}, {@code pick:N} (spinner position), {@code ok}, {@code cancel}
 * (dialog buttons), {@code usb} (plug in a card reader), {@code nfc} (turn the phone's NFC on).
 * The portal stand-in listens on {@code -Dportal.port} (8443); the DNIe card is {@code -Ddnie.card},
 * and {@code -Ddnie.pin} the PIN typed on the card library's own screen (NFC).
 * It prints what the screen shows and writes it to target/screen.png, when there is one to draw.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class Launcher {

    /**
     * The runner gives each run a fresh application, but static fields live on in the same JVM.
     */
    @Test
    public void start() throws Exception {
        // Reset comes first, before anything reads the static state of an earlier run.
        Host.reset();
        // The portal listens before the app opens, as a link can make the app call it at once;
        // finally stops it on any failure.
        final PortalServer portal = new PortalServer(Integer.getInteger("portal.port", 8443));
        try {
            Host.prepareStorage();
            final String link = System.getProperty("link");
            if (link == null) {
                // Without a link the launcher screen opens; a link opens CertificateActivity as if
                // the browser handed it over.
                Host.open(MainActivity.class, new Intent(Intent.ACTION_MAIN));
            } else {
                Host.open(CertificateActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                        .putExtra(Browser.EXTRA_APPLICATION_ID, "com.android.browser"));
            }
            // Settling after each step lets every action see the screen the previous one left.
            Host.settle();
            // An empty property splits into one empty item, skipped below; spaces around an action
            // are ignored.
            for (final String action : System.getProperty("actions", "").split(",")) {
                if (!action.trim().isEmpty()) {
                    System.out.println("> " + action.trim());
                    act(action.trim());
                    Host.settle();
                }
            }
            show(portal);
        } finally {
            portal.stop();
        }
    }

    private static void act(final String action) {
        // A limit of 2 keeps any further colons inside the argument.
        final String[] parts = action.split(":", 2);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        switch (parts[0]) {
            case "tap":
                find(parts[1]).performClick();
                break;
            case "type":
                // Only the first "=" splits, so the text may itself hold "=".
                final String[] field = parts[1].split("=", 2);
                ((TextView) find(field[0])).setText(field[1]);
                break;
            // Position in certificate_list.
            case "pick":
                ((AdapterView<?>) find("certificate_list")).setSelection(Integer.parseInt(parts[1]));
                break;
            // Presses the button of the latest dialog.
            case "ok":
            case "cancel":
                ((AlertDialog) dialog).getButton("ok".equals(parts[0]) ? DialogInterface.BUTTON_POSITIVE
                        : DialogInterface.BUTTON_NEGATIVE).performClick();
                break;
            case "usb":
                Host.attachReader();
                break;
            case "nfc":
                Host.enableNfc();
                break;
            default:
                throw new IllegalArgumentException("Acci\u00f3n desconocida: " + action);
        }
    }

    /** The view of that id name in the open dialog, else in the activity on screen. */
    private static View find(final String name) {
        final Activity activity = Host.current();
        // The id is looked up by name in the app's package; an unknown name gives 0.
        final int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog is searched first, as it covers the activity and may use the same ids.
        final View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        return view != null ? view : activity.findViewById(id);
    }

    private static void show(final PortalServer portal) throws Exception {
        final Activity activity = Host.current();
        // Runs what is still posted, so the printed texts are the final ones.
        ShadowLooper.shadowMainLooper().idle();
        System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (cerrada)" : ""));
        printTexts(activity.getWindow().getDecorView(), "  ");
        final Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== di\u00e1logo");
            printTexts(dialog.getWindow().getDecorView(), "  ");
        }
        System.out.println("== \u00faltimo aviso: " + ShadowToast.getTextOfLatestToast());
        for (final Intent intent : Host.OUTSIDE) {
            System.out.println("== abierto fuera de la app: " + intent.getData());
        }
        System.out.println("== firmas guardadas en el portal: " + portal.getKeptSignatures().keySet());

        final View root = activity.getWindow().getDecorView();
        // A window never laid out, such as that of an activity that finished in onCreate, has size
        // 0, and createBitmap rejects a zero width or height.
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            System.out.println("== pantalla: nada que dibujar, sin target/screen.png");
            return;
        }
        final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless; the quality value does not change it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== pantalla: target/screen.png");
    }

    private static void printTexts(final View view, final String indent) {
        // A hidden or gone view is skipped with all its children; every level prints at the same
        // indent.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
