/*
 * Presents the groups of one regex match as a list of strings read live from the shared
 * MatchState's Matcher. Index 0 is the whole match, a group that took no part reads as an empty
 * string, and search methods reject non-String arguments before handing off to AbstractList.
 */
package app.regex;

import kotlin.collections.AbstractList;

public final class MatchGroups extends AbstractList {

    public final MatchState state;

    public MatchGroups(MatchState state) {
        super();
        this.state = state;
    }

    @Override // kotlin.collections.AbstractList
    public final int getSize() {
        // groupCount leaves out group 0, hence the extra one: a pattern with two groups gives size
        // 3.
        return this.state.matcher.groupCount() + 1;
    }

    @Override
    public final boolean contains(Object element) {
        if (!(element instanceof String)) {
            return false;
        }
        return super.contains((String) element);
    }

    @Override
    public final Object get(int index) {
        String groupName = this.state.matcher.group(index);
        // Matcher.group returns null for a group that did not participate, so it becomes an empty
        // string and the list never holds null.
        return groupName == null ? "" : groupName;
    }

    @Override
    public final int indexOf(Object element) {
        if (!(element instanceof String)) {
            return -1;
        }
        return super.indexOf((String) element);
    }

    @Override
    public final int lastIndexOf(Object element) {
        if (!(element instanceof String)) {
            return -1;
        }
        return super.lastIndexOf((String) element);
    }
}
