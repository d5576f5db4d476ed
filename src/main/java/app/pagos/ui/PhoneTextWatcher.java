/*
 * Copies every edit of a field into the activity's email field. When autoSubmit is on, it calls
 * startLinkWithEmail as soon as the text is exactly 6 characters and pagosActivity.connecting is
 * false.
 */
package app.pagos.ui;

import android.text.Editable;
import android.text.TextWatcher;

import online.sytedor.pagos.PagosActivity;

public final class PhoneTextWatcher implements TextWatcher {

    public final PagosActivity activity;

    public final boolean autoSubmit;

    public PhoneTextWatcher(PagosActivity pagosActivity, boolean autoSubmit) {
        this.activity = pagosActivity;
        this.autoSubmit = autoSubmit;
    }

    @Override // android.text.TextWatcher
    public final void afterTextChanged(Editable editable) {
        String string;
        if (editable != null) {
            string = editable.toString();
        } else {
            string = null;
        }
        // A null Editable becomes an empty string, so email is never set to null.
        if (string == null) {
            string = "";
        }
        PagosActivity pagosActivity = this.activity;
        pagosActivity.email = string;
        // Only a length of exactly 6 triggers: typing the sixth character submits, but a seventh
        // or a pasted longer text does not, and nothing starts while connecting is true.
        if (string.length() == 6 && this.autoSubmit && !pagosActivity.connecting) {
            pagosActivity.startLinkWithEmail(string);
        }
    }

    @Override // android.text.TextWatcher
    public final void beforeTextChanged(CharSequence s2, int start, int count, int after) {
    }

    @Override // android.text.TextWatcher
    public final void onTextChanged(CharSequence s2, int start, int before, int count) {
    }
}
