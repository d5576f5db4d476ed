/*
 * Checkbox callback that adds or removes one bank's package name in the set that the map holds for
 * a company id, then runs onChange. The set is changed in place, so whoever holds the same map
 * sees the change without it being stored again.
 */
package app.pagos.ui;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;

import app.notification.Banco;
import app.notification.Empresa;
import online.sytedor.pagos.PagosActivity;
import kotlin.jvm.functions.Function1;

public final class ToggleAccountListener implements Function1 {

    public final LinkedHashMap banksByCompany;

    public final Empresa company;

    public final Banco bank;

    public final BindAction onChange;

    public ToggleAccountListener(LinkedHashMap linkedHashMap, Empresa company, Banco bank, BindAction recordBinder) {
        this.banksByCompany = linkedHashMap;
        this.company = company;
        this.bank = bank;
        this.onChange = recordBinder;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        String pkg = this.bank.getPaquete();
        boolean checked = ((Boolean) obj).booleanValue();
        Locale locale = PagosActivity.LOCALE_CO;
        // When the company id has no entry, the toggle is dropped and onChange is not run.
        Set set = (Set) this.banksByCompany.get(this.company.getId());
        if (set != null) {
            if (checked) {
                // Because this is a Set, adding a package that is already there, or removing one
                // that is absent, leaves it unchanged; onChange still runs.
                set.add(pkg);
            } else {
                set.remove(pkg);
            }
            this.onChange.invoke();
        }
        return kotlin.Unit.INSTANCE;
    }
}
