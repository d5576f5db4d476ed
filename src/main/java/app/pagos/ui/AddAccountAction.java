/*
 * Callback that classifies a bank or adds a business account, with behaviour picked by kind. Kinds
 * 0 and 1 give the bank's package the type NEGOCIO or PERSONAL, store SetsKt.plus of the classified
 * set and that package, refresh the screen and queue BackgroundTask 4. The three-argument
 * constructor sets kind 2, which builds a dialog around a numeric field whose Guardar button runs
 * DialogClickListener kind 0. target holds a Bank for kinds 0 and 1 and a Set for kind 2.
 */
package app.pagos.ui;

import android.widget.EditText;

import java.util.Locale;
import java.util.Set;

import app.notification.AccountType;
import app.notification.Banco;
import app.state.AppState;
import online.sytedor.pagos.PagosActivity;
import kotlin.jvm.functions.Function0;

public final class AddAccountAction implements Function0 {

    public final int kind;

    public final AppState state;

    public final Object target;

    public final PagosActivity activity;

    public AddAccountAction(PagosActivity pagosActivity, AppState appState, Set set) {
        // The only constructor that yields kind 2. A kind of 2 or more with a Bank target would
        // reach the Set cast and throw ClassCastException.
        this.kind = 2;
        this.activity = pagosActivity;
        this.state = appState;
        this.target = set;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        int kind = this.kind;
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        Object obj = this.target;
        AppState appState = this.state;
        PagosActivity pagosActivity = this.activity;
        switch (kind) {
            case 0:
                Banco bank = (Banco) obj;
                Locale locale = PagosActivity.LOCALE_CO;
                String str = bank.getPaquete();
                // The refresh runs after both the type and the classified set are updated, so it
                // reflects both changes before task 4 is queued.
                appState.setBankType(str, AccountType.NEGOCIO);
                // The result of SetsKt.plus on the current set and package is stored back through
                // setClassifiedBanks.
                appState.setClassifiedBanks(kotlin.collections.SetsKt.plus(appState.getClassifiedBanks(), str));
                pagosActivity.refreshScreen();
                pagosActivity.worker.execute(new PagosTask(pagosActivity, 4));
                return unit;
            case 1:
                Banco bank2 = (Banco) obj;
                Locale locale2 = PagosActivity.LOCALE_CO;
                String str2 = bank2.getPaquete();
                appState.setBankType(str2, AccountType.PERSONAL);
                appState.setClassifiedBanks(kotlin.collections.SetsKt.plus(appState.getClassifiedBanks(), str2));
                pagosActivity.refreshScreen();
                pagosActivity.worker.execute(new PagosTask(pagosActivity, 4));
                return unit;
            default:
                Set set = (Set) obj;
                Locale locale3 = PagosActivity.LOCALE_CO;
                EditText editText = new EditText(pagosActivity);
                // Input type 2 is InputType.TYPE_CLASS_NUMBER, so a numeric keyboard is offered.
                editText.setInputType(2);
                // The hint asks for 4 digits, while the toast in DialogClickListener mentions at
                // least 3; parseDigits decides what is accepted.
                editText.setHint("Últimos 4 dígitos");
                app.util.AlertBuilder alertBuilder = new app.util.AlertBuilder(pagosActivity);
                // The title and the EditText are set before the buttons are added and the dialog
                // is shown.
                alertBuilder.setTitle("Cuenta del negocio");
                alertBuilder.setView(editText);
                alertBuilder.setPositiveButton("Guardar", new DialogClickListener(editText, pagosActivity, appState, set));
                alertBuilder.setNegativeButton("Cancelar", null);
                alertBuilder.show();
                return unit;
        }
    }

    /**
     * Used for kinds 0 and 1, where target is the Bank whose package name is classified.
     */
    public AddAccountAction(AppState appState, Banco bank, PagosActivity pagosActivity, int kind) {
        this.kind = kind;
        this.state = appState;
        this.target = bank;
        this.activity = pagosActivity;
    }
}
