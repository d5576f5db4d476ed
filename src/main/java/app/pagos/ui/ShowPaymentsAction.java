/*
 * Callback that forwards a tap on a setup step to onStepTapped, passing the permission and enabled
 * flag given at construction. Both kinds do the same, so kind only tells instances apart.
 */
package app.pagos.ui;

import java.util.Locale;

import app.notification.SetupPermission;
import online.sytedor.pagos.PagosActivity;
import kotlin.jvm.functions.Function0;

public final class ShowPaymentsAction implements Function0 {

    public final int kind;

    public final PagosActivity activity;

    public final boolean enabled;

    public final SetupPermission permission;

    public ShowPaymentsAction(PagosActivity pagosActivity, SetupPermission setupPermission, boolean enabled, int kind) {
        this.kind = kind;
        this.activity = pagosActivity;
        this.permission = setupPermission;
        this.enabled = enabled;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        int kind = this.kind;
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        // The flag is taken from construction, not read at tap time. An instance kept across state
        // changes keeps reporting the value it was built with.
        boolean enabled = this.enabled;
        SetupPermission setupPermission = this.permission;
        PagosActivity pagosActivity = this.activity;
        switch (kind) {
            case 0:
                Locale locale = PagosActivity.LOCALE_CO;
                pagosActivity.onStepTapped(setupPermission, enabled);
                return unit;
            default:
                Locale locale2 = PagosActivity.LOCALE_CO;
                pagosActivity.onStepTapped(setupPermission, enabled);
                return unit;
        }
    }
}
