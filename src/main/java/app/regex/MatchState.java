/*
 * Keeps a Matcher together with the input it ran on, plus a groups field the constructor leaves
 * null.
 */
package app.regex;

import java.util.regex.Matcher;

public final class MatchState {

    public MatchGroups groups;
    public final Matcher matcher;
    public final String input;

    public MatchState(Matcher matcher, String input) {
        this.matcher = matcher;
        this.input = input;
    }
}
