/*
 * Forwards a tap to onStepTapped like ShowPaymentsAction, but the step is always
 * SetupPermission.LEER_AVISOS instead of being passed in. Every kind sends that step with the
 * enabled flag given at construction.
 */
package app.pagos.ui;

import java.util.Locale;

import app.notification.SetupPermission;
import online.sytedor.pagos.PagosActivity;
import kotlin.jvm.functions.Function0;

public final class LeerAvisosAction implements Function0 {

    public final int kind;

    public final PagosActivity activity;

    public final boolean enabled;

    public LeerAvisosAction(PagosActivity pagosActivity, boolean enabled, int kind) {
        this.kind = kind;
        this.activity = pagosActivity;
        this.enabled = enabled;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        int kind = this.kind;
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        boolean enabled = this.enabled;
        // Written into the code, so this action can only report the notice-reading step; other
        // steps go through ShowPaymentsAction.
        SetupPermission setupPermission = SetupPermission.LEER_AVISOS;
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
