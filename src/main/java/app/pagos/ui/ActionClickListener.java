/*
 * Click handler that runs a stored no-argument callback. All three kind branches do the same, so
 * kind only tells instances apart.
 */
package app.pagos.ui;

import android.view.View;

import java.util.Locale;

import online.sytedor.pagos.PagosActivity;
import kotlin.jvm.functions.Function0;

public final class ActionClickListener implements View.OnClickListener {

    public final int kind;

    public final Function0 callback;

    public ActionClickListener(Function0 callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int kind = this.kind;
        Function0 callback = this.callback;
        switch (kind) {
            case 0:
                Locale locale = PagosActivity.LOCALE_CO;
                // The callback's return value is dropped, and a null callback throws
                // NullPointerException on click.
                callback.invoke();
                break;
            case 1:
                Locale locale2 = PagosActivity.LOCALE_CO;
                callback.invoke();
                break;
            default:
                Locale locale3 = PagosActivity.LOCALE_CO;
                callback.invoke();
                break;
        }
    }
}
