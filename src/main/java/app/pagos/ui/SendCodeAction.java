/*
 * Callback tied to a text field, with two uses picked by kind. Kind 0 takes the typed token, shows
 * a sending toast and queues PagosTask2 with kind 1 on the activity's worker. Any other kind
 * passes the typed text to startLinkWithEmail.
 */
package app.pagos.ui;

import android.widget.EditText;

import java.util.Locale;

import online.sytedor.pagos.PagosActivity;
import kotlin.jvm.functions.Function0;

public final class SendCodeAction implements Function0 {

    public final int kind;

    public final PagosActivity activity;

    public final EditText editText;

    public SendCodeAction(PagosActivity pagosActivity, EditText editText, int kind) {
        this.kind = kind;
        this.activity = pagosActivity;
        this.editText = editText;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        int kind = this.kind;
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        EditText editText = this.editText;
        PagosActivity pagosActivity = this.activity;
        switch (kind) {
            case 0:
                Locale locale = PagosActivity.LOCALE_CO;
                // Read when the action runs, not when it is built, so the latest typed text is
                // what gets sent.
                String token = editText.getText().toString();
                // Shown before the task is queued, so the user gets feedback however long the task
                // takes.
                pagosActivity.showToast("Mandando el código…");
                pagosActivity.worker.execute(new PagosTask2(pagosActivity, token, 1));
                return unit;
            default:
                Locale locale2 = PagosActivity.LOCALE_CO;
                pagosActivity.startLinkWithEmail(editText.getText().toString());
                return unit;
        }
    }
}
