/*
 * Static holder for the default palette, which starts as Formatting.lightPalette, and for the
 * constant list of disclosure paragraphs built once when the class loads.
 */
package app.pagos.ui;

import java.util.List;

import app.notification.Formatting;
import app.notification.Palette;

public abstract class PaymentTexts {

    /**
     * Not final, so it can be reassigned, and every reader sees the latest value.
     */
    public static Palette defaultMode;
    public static final List disclosures;

    static {
        defaultMode = Formatting.lightPalette;
        // Five paragraphs, listed in array order: which notices go out, why, what is kept, what
        // device data goes with them, and how to turn it off.
        disclosures = kotlin.collections.CollectionsKt.listOf(new String[]{"Solo los de los bancos que marcaste como del negocio (\u00abMarta P\u00e9rez te envi\u00f3 $189.900\u00bb). WhatsApp, mensajes, redes y otras apps se descartan en este celular sin enviarse.", "Para confirmar tus ventas al instante y detectar pagos falsos.", "Cada aviso se env\u00eda cifrado a Cobrix. All\u00ed se guardan solo el banco, el valor, el nombre de quien pag\u00f3, los \u00faltimos d\u00edgitos, la referencia y la hora; el texto completo se borra.", "Tambi\u00e9n se env\u00edan la marca y el modelo de este celular y el estado de los permisos, para revisar que funcione y sea seguro.", "No se venden ni se usan para publicidad. Lo apagas cuando quieras con \u00abDesconectar y borrar este celular\u00bb."});
    }
}
