/*
 * A no-argument callback for the notice-reading setup step, with three behaviours picked by kind.
 * Kind 0 opens nothing itself: it calls showDisclosure and hands it a kind 1 copy of this action
 * built from the same state, activity and permission. Kind 1 records in preferences that reading
 * notices was attempted and then opens the settings screen for the permission. Any other kind does
 * the same but also resets fueAInfoApp to false before opening settings.
 */
package app.pagos.ui;

import android.content.SharedPreferences;

import java.util.Locale;

import app.notification.SetupPermission;
import app.state.AppState;
import online.sytedor.pagos.PagosActivity;
import kotlin.jvm.functions.Function0;

public final class ReadNoticesAction implements Function0 {

    public final int kind;

    public final AppState state;

    public final PagosActivity activity;

    public final SetupPermission permission;

    public ReadNoticesAction(PagosActivity pagosActivity, AppState appState, SetupPermission setupPermission) {
        // This constructor always yields kind 0; the four-argument constructor below sets any
        // other kind.
        this.kind = 0;
        this.activity = pagosActivity;
        this.state = appState;
        this.permission = setupPermission;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        int kind = this.kind;
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        SetupPermission setupPermission = this.permission;
        PagosActivity pagosActivity = this.activity;
        AppState appState = this.state;
        switch (kind) {
            case 0:
                Locale locale = PagosActivity.LOCALE_CO;
                pagosActivity.showDisclosure(new ReadNoticesAction(appState, pagosActivity, setupPermission, 1));
                return unit;
            case 1:
                Locale locale2 = PagosActivity.LOCALE_CO;
                ((SharedPreferences) appState.preferences).edit().putBoolean("intentoLeerAvisos", true).apply();
                pagosActivity.openSettingsFor(setupPermission);
                return unit;
            default:
                Locale locale3 = PagosActivity.LOCALE_CO;
                SharedPreferences sharedPreferences = (SharedPreferences) appState.preferences;
                sharedPreferences.edit().putBoolean("intentoLeerAvisos", true).apply();
                // This reset is the only difference from kind 1, which leaves fueAInfoApp as it
                // was.
                sharedPreferences.edit().putBoolean("fueAInfoApp", false).apply();
                pagosActivity.openSettingsFor(setupPermission);
                return unit;
        }
    }

    /**
     * Used by kind 0 to build the follow-up with kind 1; any kind of 2 or more reaches the default
     * branch.
     */
    public ReadNoticesAction(AppState appState, PagosActivity pagosActivity, SetupPermission setupPermission, int kind) {
        this.kind = kind;
        this.state = appState;
        this.activity = pagosActivity;
        this.permission = setupPermission;
    }
}
