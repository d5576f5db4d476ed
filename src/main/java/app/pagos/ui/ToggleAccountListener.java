/*
 * Checkbox callback that adds or removes one bank's package name in the set that the map holds for
 * a company id, then runs onChange. The set is changed in place, so whoever holds the same map
 * sees the change without it being stored again.
 */
package app.pagos.ui;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;

import app.notification.Bank;
import app.notification.Company;
import online.sytedor.pagos.PagosActivity;
import r3.l_2;

public final class ToggleAccountListener implements l_2 {

    public final LinkedHashMap banksByCompany;

    public final Company company;

    public final Bank bank;

    public final BindAction onChange;

    public ToggleAccountListener(LinkedHashMap linkedHashMap, Company company, Bank bank, BindAction recordBinder) {
        this.banksByCompany = linkedHashMap;
        this.company = company;
        this.bank = bank;
        this.onChange = recordBinder;
    }

    @Override // r3.l_2
    public final Object invoke(Object obj) {
        String pkg = this.bank.packageName;
        boolean checked = ((Boolean) obj).booleanValue();
        Locale locale = PagosActivity.LOCALE_CO;
        // When the company id has no entry, the toggle is dropped and onChange is not run.
        Set set = (Set) this.banksByCompany.get(this.company.companyId);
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
        return e3.g_2.a;
    }
}
