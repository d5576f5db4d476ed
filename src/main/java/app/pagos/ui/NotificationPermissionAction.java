/*
 * A no-argument callback that moves the user toward notification permission for a setup step. On
 * API 33 and later, kind 0 sets openedSettings on the activity and passes POST_NOTIFICATIONS with
 * code 7 to ActivityCompat.requestPermissions; older versions open its settings screen. Every
 * other kind always opens settings.
 */
package app.pagos.ui;

import android.os.Build;

import java.util.Locale;

import app.notification.SetupPermission;
import online.sytedor.pagos.PagosActivity;
import kotlin.jvm.functions.Function0;

public final class NotificationPermissionAction implements Function0 {

    public final int kind;

    public final PagosActivity activity;

    public final SetupPermission permission;

    public NotificationPermissionAction(PagosActivity pagosActivity, SetupPermission setupPermission, int kind) {
        this.kind = kind;
        this.activity = pagosActivity;
        this.permission = setupPermission;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        int kind = this.kind;
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        SetupPermission setupPermission = this.permission;
        PagosActivity pagosActivity = this.activity;
        switch (kind) {
            case 0:
                // POST_NOTIFICATIONS only exists as a runtime permission from API 33, so below
                // that the settings screen is the only route.
                if (Build.VERSION.SDK_INT < 33) {
                    Locale locale = PagosActivity.LOCALE_CO;
                    pagosActivity.openSettingsFor(setupPermission);
                    break;
                } else {
                    // The flag is set before the call is made, so it is already true by the time
                    // that call returns.
                    pagosActivity.openedSettings = true;
                    androidx.core.app.ActivityCompat.requestPermissions(pagosActivity, new String[]{"android.permission.POST_NOTIFICATIONS"}, 7);
                    break;
                }
            // Kind 1 and every other kind do exactly the same thing here.
            case 1:
                Locale locale2 = PagosActivity.LOCALE_CO;
                pagosActivity.openSettingsFor(setupPermission);
                break;
            default:
                Locale locale3 = PagosActivity.LOCALE_CO;
                pagosActivity.openSettingsFor(setupPermission);
                break;
        }
        return unit;
    }
}
