/*
 * Click handler that puts a given text into an EditText and moves the cursor to its end.
 */
package app.pagos.ui;

import android.view.View;
import android.widget.EditText;

import java.util.Locale;

import online.sytedor.pagos.PagosActivity;

public final class FillTextClickListener implements View.OnClickListener {

    public final EditText editText;

    public final String text;

    public FillTextClickListener(EditText editText, String str) {
        this.editText = editText;
        this.text = str;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        Locale locale = PagosActivity.LOCALE_CO;
        EditText editText = this.editText;
        editText.setText(this.text);
        // Set after setText, so the cursor sits after the last character instead of at the start.
        editText.setSelection(editText.getText().length());
    }
}
