/*
 * One click handler for three dialog outcomes chosen by kind, with target cast to what that kind
 * needs. Kind 0 queues BackgroundTask 9 on the activity's worker. Kind 1 shows a toast saying
 * payments cannot be confirmed without the permission. Any other kind runs an AcceptAction. The
 * dialog and button index are ignored.
 */
package app.pagos.ui;

import android.content.DialogInterface;

import java.util.Locale;

import online.sytedor.pagos.PagosActivity;

public final class DialogActionListener implements DialogInterface.OnClickListener {

    public final int kind;

    public final Object target;

    public DialogActionListener(int kind, Object obj) {
        this.kind = kind;
        this.target = obj;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        Object obj = this.target;
        // A target of the wrong type for its kind fails with ClassCastException at click time, not
        // when the listener is built.
        switch (this.kind) {
            case 0:
                PagosActivity pagosActivity = (PagosActivity) obj;
                pagosActivity.worker.execute(new PagosTask(pagosActivity, 9));
                break;
            case 1:
                PagosActivity pagosActivity2 = (PagosActivity) obj;
                Locale locale = PagosActivity.LOCALE_CO;
                pagosActivity2.showToast("Sin este permiso, Cobrix no puede confirmar pagos. Puedes volver a intentarlo cuando quieras.");
                break;
            default:
                kotlin.jvm.functions.Function0 onAccept = (kotlin.jvm.functions.Function0) obj;
                Locale locale2 = PagosActivity.LOCALE_CO;
                onAccept.invoke();
                break;
        }
    }
}
