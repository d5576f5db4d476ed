/*
 * Two-step runnable for a layout. Kind 0 starts an animator with a 900 ms delay and 400 ms
 * duration and schedules a kind 1 copy as its end action. Kind 1 sets the background color to 0,
 * which is transparent.
 */
package app.pagos.ui;

import android.widget.LinearLayout;

import java.util.Locale;

import online.sytedor.pagos.PagosActivity;

public final class LayoutFadeRunnable implements Runnable {

    public final int kind;

    public final LinearLayout layout;

    public LayoutFadeRunnable(LinearLayout linearLayout, int kind) {
        this.kind = kind;
        this.layout = linearLayout;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.kind;
        LinearLayout linearLayout = this.layout;
        switch (kind) {
            case 0:
                Locale locale = PagosActivity.LOCALE_CO;
                // No property is set on the animator, so the delay and duration only decide when
                // the kind 1 end action runs: about 900 + 400 = 1300 ms after start.
                linearLayout.animate().setStartDelay(900L).setDuration(400L).withEndAction(new LayoutFadeRunnable(linearLayout, 1)).start();
                break;
            default:
                Locale locale2 = PagosActivity.LOCALE_CO;
                linearLayout.setBackgroundColor(0);
                break;
        }
    }
}
