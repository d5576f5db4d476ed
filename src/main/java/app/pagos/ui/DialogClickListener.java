/*
 * Handles a button of two dialogs, with the kind set by whichever constructor was used. Kind 0
 * parses the typed account digits with AccountNumbers.parseDigits. On a null result it shows a
 * toast; otherwise it stores the result of SetsKt.plus on the set and digits as the business
 * accounts. Either way it refreshes the screen. Kind 1 queues a PagosTask with the cell phone,
 * identity and typed text on the activity's worker. target and payload are untyped so one class
 * can carry both argument pairs, and each branch casts them back.
 */
package app.pagos.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import java.util.Locale;
import java.util.Set;

import app.core.PagosTask;
import app.notification.AccountNumbers;
import app.state.AppState;
import online.sytedor.pagos.PagosActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {

    public final int kind;

    public final EditText editText;

    public final PagosActivity activity;

    public final Object target;

    public final Object payload;

    public DialogClickListener(EditText editText, PagosActivity pagosActivity, AppState appState, Set set) {
        // Kind 0 pairs target with the AppState and payload with the account set, matching the
        // casts in the first branch.
        this.kind = 0;
        this.editText = editText;
        this.activity = pagosActivity;
        this.target = appState;
        this.payload = set;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        int kind = this.kind;
        EditText editText = this.editText;
        Object payload = this.payload;
        Object target = this.target;
        switch (kind) {
            case 0:
                AppState appState = (AppState) target;
                Set set = (Set) payload;
                Locale locale = PagosActivity.LOCALE_CO;
                String lastDigits = AccountNumbers.INSTANCE.lastFourDigits(editText.getText().toString());
                PagosActivity pagosActivity = this.activity;
                // A null result leaves the accounts unchanged and only shows the toast asking for
                // at least the last 3 digits.
                if (lastDigits == null) {
                    pagosActivity.showToast("Escribe al menos los últimos 3 dígitos.");
                } else {
                    appState.setBusinessAccounts(kotlin.collections.SetsKt.plus(set, lastDigits));
                }
                // Runs on both paths, so the screen is redrawn even after a rejected entry.
                pagosActivity.refreshScreen();
                break;
            default:
                CellPhone cellPhone = (CellPhone) target;
                String identity = (String) payload;
                Locale locale2 = PagosActivity.LOCALE_CO;
                // The text goes to the task exactly as typed, with no trimming or checks here.
                String digits = editText.getText().toString();
                PagosActivity pagosActivity2 = this.activity;
                pagosActivity2.worker.execute(new PagosTask(pagosActivity2, cellPhone, identity, digits, 2));
                break;
        }
    }

    public DialogClickListener(PagosActivity pagosActivity, CellPhone cellPhone, String str, EditText editText) {
        // Kind 1 stores the CellPhone in target and the identity string in payload, matching the
        // casts in the default branch.
        this.kind = 1;
        this.activity = pagosActivity;
        this.target = cellPhone;
        this.payload = str;
        this.editText = editText;
    }
}
