/*
 * The steps of the setup guide. key is the short name stored in preferences (ultimosFaltan) and
 * read by ExtractorFunction kind 11; titulo is the text the guide shows for the step.
 */
package app.notification

enum class SetupPermission(val key: String, val titulo: String) {
    LEER_AVISOS("leer_avisos", "Leer los avisos de los bancos"),
    NOTIFICACIONES("notificaciones", "Mostrar notificaciones"),
    BATERIA("bateria", "Funcionar sin límite de batería"),
    AUTOINICIO_XIAOMI("autoinicio_xiaomi", "Inicio automático (Xiaomi)"),
    AJUSTES_RESTRINGIDOS("ajustes_restringidos", "Permitir los ajustes restringidos"),
}
