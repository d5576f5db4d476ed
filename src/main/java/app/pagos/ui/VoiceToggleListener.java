/*
 * A one-argument callback for two switches, picked by kind, whose argument must be a Boolean;
 * another type throws ClassCastException, and null throws NullPointerException on unboxing. Kind 0
 * saves the detect-mode choice under modoDetecta, calls DiagnosticLog.update and refreshes the
 * screen. Any other kind saves the speak-aloud choice under vozAlta.
 */
package app.pagos.ui;

import android.content.SharedPreferences;

import java.util.Locale;

import app.service.DiagnosticLog;
import app.state.AppState;
import online.sytedor.pagos.PagosActivity;
import online.sytedor.pagos.ServicioPagos;
import kotlin.jvm.functions.Function1;

public final class VoiceToggleListener implements Function1 {

    public final int kind;

    public final AppState state;

    public final PagosActivity activity;

    public VoiceToggleListener(AppState appState, PagosActivity pagosActivity, int kind) {
        this.kind = kind;
        this.state = appState;
        this.activity = pagosActivity;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        int kind = this.kind;
        AppState appState = this.state;
        PagosActivity pagosActivity = this.activity;
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        switch (kind) {
            case 0:
                boolean detectMode = ((Boolean) obj).booleanValue();
                Locale locale = PagosActivity.LOCALE_CO;
                ((SharedPreferences) appState.preferences).edit().putBoolean("modoDetecta", detectMode).apply();
                boolean serviceActive = ServicioPagos.active;
                DiagnosticLog.update(pagosActivity);
                pagosActivity.refreshScreen();
                break;
            default:
                boolean speakAloud = ((Boolean) obj).booleanValue();
                Locale locale2 = PagosActivity.LOCALE_CO;
                ((SharedPreferences) appState.preferences).edit().putBoolean("vozAlta", speakAloud).apply();
                // Only a true value makes Speaker speak its confirmation line; false just stores
                // the flag.
                if (speakAloud) {
                    Speaker.INSTANCE.speak(pagosActivity, "Listo. Cobrix dir\u00e1 aqu\u00ed los pagos que lleguen.");
                    break;
                }
                break;
        }
        return unit;
    }
}
