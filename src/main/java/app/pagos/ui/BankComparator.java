/*
 * Orders CellPhone entries so that an isCurrent of true comes before false, by comparing the
 * second argument's Boolean to the first's.
 */
package app.pagos.ui;

import java.util.Comparator;

public final class BankComparator implements Comparator {

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        Boolean second = ((CellPhone) obj2).isCurrent;
        Boolean first = ((CellPhone) obj).isCurrent;
        // Also gives 0 when both are null; if only one is null, compareTo throws
        // NullPointerException.
        if (second == first) {
            return 0;
        }
        return ((Comparable) second).compareTo(first);
    }
}
