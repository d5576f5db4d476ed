/*
 * Answers one diagnostic question about the device or app per kind and returns the answer as an
 * Object. Kind 0 gives the listener status, 1 whether notification-listener access is granted for
 * LectorAvisos, and 2 NotificationManagerCompat's areNotificationsEnabled result. Kind 3 gives the
 * battery-optimization exemption, 4 the login state, and 5 to 7 install-source details. Any other
 * kind calls reportFullyDrawn and returns null. All branches share one try, and any Throwable goes
 * back out unchanged through rethrow.
 */
package app.pagos.ui;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.PowerManager;


import app.payments.util.LoginState;
import app.state.ListenerStatus;
import online.sytedor.pagos.LectorAvisos;
import kotlin.jvm.functions.Function0;

public final class SystemStateProvider implements Function0 {

    public final int kind;

    public final Context context;

    public SystemStateProvider(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        try {
            int kind = this.kind;
            Boolean none = null;
            Context context = this.context;
            switch (kind) {
                case 0: {
                    return ListenerStatus.query(context);
                }
                case 1:
                    // The ComponentName names LectorAvisos in this package, so the answer covers
                    // that listener only.
                    return context.getSystemService(NotificationManager.class)
                            .isNotificationListenerAccessGranted(new ComponentName(context, LectorAvisos.class));
                case 2:
                    return androidx.core.app.NotificationManagerCompat.from(context).areNotificationsEnabled();
                case 3: {
                    PowerManager powerManager = context.getSystemService(PowerManager.class);
                    // A missing PowerManager gives null rather than false, so a caller can tell
                    // "unknown" apart from "not exempt".
                    return powerManager != null
                            ? Boolean.valueOf(powerManager.isIgnoringBatteryOptimizations(context.getPackageName())) : none;
                }
                case 4: {
                    Object value = LoginState.read(context);
                    // A null from LoginState.read becomes the text "no se pudo leer", so this kind
                    // never returns null.
                    return value == null ? "no se pudo leer" : value;
                }
                case 5:
                    // getInstallSourceInfo needs API 30 and declares the checked
                    // NameNotFoundException, which is why the whole switch sits inside the try.
                    return context.getPackageManager().getInstallSourceInfo(context.getPackageName()).getInstallingPackageName();
                case 6:
                    return context.getPackageManager().getInstallSourceInfo(context.getPackageName()).getInitiatingPackageName();
                case 7: {
                    int packageSource = context.getPackageManager().getInstallSourceInfo(context.getPackageName())
                            .getPackageSource();
                    // Known source codes get a number and a label, so 2 becomes "2 STORE". An
                    // unknown code such as 5 comes back as just "5".
                    return packageSource != 0
                            ? packageSource != 1
                            ? packageSource != 2
                            ? packageSource != 3
                            ? packageSource != 4 ? String.valueOf(packageSource) : "4 DOWNLOADED_FILE"
                            : "3 LOCAL_FILE" : "2 STORE" : "1 OTHER" : "0 UNSPECIFIED";
                }
                default:
                    ((androidx.fragment.app.FragmentActivity) context).reportFullyDrawn();
                    return null;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /** Rethrows checked exceptions from the package manager without declaring them. */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException where it is called, so the compiler asks for no throws
        // clause. The original Throwable, checked or not, propagates as it is, and no return value
        // is ever produced.
        throw (T) thrown;
    }
}
