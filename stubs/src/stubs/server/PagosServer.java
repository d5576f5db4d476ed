/*
 * Stand-in for the payments backend (the server behind AppInfo.baseUrl, routes /api/pagos/...).
 * Runs on the JDK's com.sun.net.httpserver.HttpServer, bound to 127.0.0.1 only, and keeps its
 * state in memory, seeded from a data file (system property `pagos.datos`, default
 * stubs/data/servidor.json relative to the working directory). Every answer is computed from the
 * requests and that state: owner codes "mailed" by printing them (and kept in buzon()), phones
 * linked with their public keys, signed requests verified against those keys, notices turned
 * into the day's payments. The routes are the ones in the shared contract's "Backend protocol".
 *
 * Start alone: java -cp <classes> stubs.server.PagosServer [port]   (default 8765)
 * In-process:  PagosServer s = PagosServer.start(0); s.baseUrl(); ... s.stop();
 */
package stubs.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.NumberFormat;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class PagosServer {

    static final ZoneId ZONA = ZoneId.of("America/Bogota");
    static final long MINUTO = 60_000L;
    static final long VIGENCIA_CODIGO = 15 * MINUTO;
    static final long VIGENCIA_SOLICITUD = 15 * MINUTO;
    static final long VIGENCIA_NONCE = 10 * MINUTO;
    static final long VERDE = 10 * MINUTO;
    static final int DIAS_PRUEBA = 30;
    static final String PREFIJO = "/api/pagos/dispositivo";

    // ---- state ----

    static final class Dueno {
        String correo;
        List<Map<String, Object>> empresas = new ArrayList<>();
        int maxCelulares;
        boolean aprobacion;
        long pruebaHasta; // set at the first link
    }

    static final class Tramite {
        String id, correo, codigo, tipo, dispositivo; // tipo: conectar | desconectar
        long vence;
    }

    static final class Celular {
        String id, correo, nombre, marca, modelo, so, versionApp, equipo, llave;
        PublicKey clave;
        boolean activo;
        long conectadoAt, ultimaSenal, desconectadoAt;
        String desde; // how it was disconnected: celular | panel
        Map<String, Object> ajustes = new LinkedHashMap<>();
        Map<String, Object> latido = new LinkedHashMap<>();
        List<Object> reparto = new ArrayList<>();
    }

    static final class Solicitud {
        String id, sesion, estado = "pendiente", reemplaza;
        long expira;
        Celular celular; // active only once approved
    }

    static final class Pago {
        String correo, dispositivo, avisoId, paquete, texto, nombre, estado;
        Long valor;
        long hora;
        LocalDate dia;
    }

    private final Map<String, Dueno> duenos = new LinkedHashMap<>();
    private final Map<String, Tramite> tramites = new LinkedHashMap<>();
    private final Map<String, Celular> celulares = new LinkedHashMap<>();
    private final Map<String, Solicitud> solicitudes = new LinkedHashMap<>();
    private final Map<String, Long> nonces = new LinkedHashMap<>();
    private final List<Pago> pagos = new ArrayList<>();
    private final List<String> buzon = Collections.synchronizedList(new ArrayList<>());
    private final String versionMinima;
    private final String googleClientId, googleSecreto;
    private final SecureRandom azar = new SecureRandom();
    private long adelanto;

    private HttpServer http;
    private ExecutorService hilos;

    private PagosServer(Map<String, Object> datos) {
        for (Object o : Json.list(datos, "owners")) {
            @SuppressWarnings("unchecked")
            Map<String, Object> m = (Map<String, Object>) o;
            Dueno d = new Dueno();
            d.correo = Json.str(m, "correo").trim().toLowerCase(Locale.ROOT);
            for (Object e : Json.list(m, "empresas")) {
                @SuppressWarnings("unchecked")
                Map<String, Object> em = (Map<String, Object>) e;
                d.empresas.add(em);
            }
            d.maxCelulares = (int) Json.num(m, "maxCelulares", 1);
            d.aprobacion = Json.bool(m, "aprobacion", false);
            duenos.put(d.correo, d);
        }
        versionMinima = Json.str(datos, "versionMinima");
        Map<String, Object> g = Json.obj(datos, "google");
        googleClientId = Json.str(g, "clientId");
        googleSecreto = Json.str(g, "secreto");
    }

    /** Reads the data file named by the system property {@code pagos.datos}. */
    public static Map<String, Object> leerDatos() {
        Path p = Paths.get(System.getProperty("pagos.datos", "stubs/data/servidor.json"));
        try {
            return Json.parseObject(new String(Files.readAllBytes(p), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("No se pudo leer el archivo de datos " + p.toAbsolutePath()
                    + " (propiedad pagos.datos): " + e, e);
        }
    }

    /** Starts the server on 127.0.0.1:port (0 = a free port), seeded from the data file. */
    public static PagosServer start(int port) {
        PagosServer s = new PagosServer(leerDatos());
        try {
            s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("No se pudo abrir el puerto " + port + ": " + e, e);
        }
        s.hilos = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "pagos-server");
            t.setDaemon(true);
            return t;
        });
        s.http.setExecutor(s.hilos);
        s.http.createContext("/", s::atender);
        s.http.start();
        return s;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        hilos.shutdownNow();
    }

    /** Every line the server "mailed" (CODIGO / APROBAR / RECHAZAR), oldest first. */
    public List<String> buzon() {
        synchronized (buzon) {
            return new ArrayList<>(buzon);
        }
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        PagosServer s = start(port);
        System.out.println("PagosServer listo en " + s.baseUrl());
        System.out.flush();
        // The HTTP dispatcher thread keeps the JVM running until it is killed.
    }

    // ---- HTTP plumbing ----

    static final class Respuesta {
        final int codigo;
        final Object cuerpo;

        Respuesta(int codigo, Object cuerpo) {
            this.codigo = codigo;
            this.cuerpo = cuerpo;
        }
    }

    static Respuesta ok(Object cuerpo) {
        return new Respuesta(200, cuerpo);
    }

    static Respuesta error(int codigo, String texto) {
        return new Respuesta(codigo, Json.map("error", texto));
    }

    private void atender(HttpExchange ex) throws IOException {
        Respuesta r;
        try {
            String metodo = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            String ruta = ex.getRequestURI().getRawPath();
            byte[] cuerpo = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                r = rutear(metodo, ruta, cuerpo, ex.getRequestHeaders());
            }
        } catch (IllegalArgumentException e) {
            r = error(400, "Solicitud mal formada: " + e.getMessage());
        } catch (Exception e) {
            r = error(500, "Error del servidor: " + e);
        }
        byte[] salida = Json.write(r.cuerpo).getBytes(StandardCharsets.UTF_8);
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", "application/json; charset=utf-8");
        if (versionMinima != null && !versionMinima.isEmpty()) h.set("x-version-minima", versionMinima);
        ex.sendResponseHeaders(r.codigo, salida.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(salida);
        }
    }

    private void correo(String linea) {
        buzon.add(linea);
        System.out.println(linea);
        System.out.flush();
    }

    private String aleatorio(int bytes) {
        byte[] b = new byte[bytes];
        azar.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private String codigoSeis() {
        return String.format("%06d", azar.nextInt(1_000_000));
    }

    /**
     * The server's wall clock. java.time's clock is read (not System.currentTimeMillis() directly)
     * so that inside a Robolectric sandbox, which fakes the app's System.currentTimeMillis(), the
     * server still keeps real dates; adelantarReloj moves it forward for tests of expiry.
     */
    private long ahora() {
        return Clock.systemUTC().millis() + adelanto;
    }

    /** Moves the server's clock forward (codes, requests and nonces expire; "today" moves on). */
    public synchronized void adelantarReloj(long milisegundos) {
        adelanto += milisegundos;
    }

    private Respuesta rutear(String metodo, String ruta, byte[] cuerpo, Headers headers) throws Exception {
        String texto = new String(cuerpo, StandardCharsets.UTF_8);
        if (ruta.equals(PREFIJO + "/codigo")) {
            return soloPost(metodo) ? pedirCodigo(Json.parseObject(texto)) : noPermitido();
        }
        if (ruta.equals(PREFIJO + "/conectar")) {
            return soloPost(metodo) ? conectar(Json.parseObject(texto)) : noPermitido();
        }
        if (ruta.equals(PREFIJO + "/google/nonce")) {
            return soloPost(metodo) ? nonce() : noPermitido();
        }
        if (ruta.startsWith(PREFIJO + "/solicitud/")) {
            if (!metodo.equals("GET")) return noPermitido();
            String[] partes = ruta.substring((PREFIJO + "/solicitud/").length()).split("/");
            if (partes.length == 1) return consultarSolicitud(partes[0], headers.getFirst("Cookie"));
            if (partes.length == 2 && partes[1].equals("aprobar")) return decidirSolicitud(partes[0], true);
            if (partes.length == 2 && partes[1].equals("rechazar")) return decidirSolicitud(partes[0], false);
            return error(404, "Ruta desconocida.");
        }
        boolean firmada = ruta.equals("/api/pagos/hoy") || ruta.equals("/api/pagos/avisos")
                || ruta.equals(PREFIJO + "/yo") || ruta.startsWith(PREFIJO + "/yo/");
        if (!firmada) return error(404, "Ruta desconocida.");

        Object quien = verificarFirma(metodo, ruta, cuerpo, headers);
        if (quien instanceof Respuesta) return (Respuesta) quien;
        Celular yo = (Celular) quien;
        yo.ultimaSenal = ahora();
        Map<String, Object> body = metodo.equals("POST") ? Json.parseObject(texto) : null;
        String clave = metodo + " " + ruta;
        switch (clave) {
            case "GET /api/pagos/hoy": return pagosDeHoy(yo);
            case "POST /api/pagos/avisos": return recibirAvisos(yo, body);
            case "GET " + PREFIJO + "/yo": return yo(yo);
            case "GET " + PREFIJO + "/yo/celulares": return listarCelulares(yo);
            case "POST " + PREFIJO + "/yo/nombre": return renombrar(yo, body);
            case "POST " + PREFIJO + "/yo/desconectar/codigo": return codigoDesconexion(yo, body);
            case "POST " + PREFIJO + "/yo/desconectar": return desconectar(yo, body);
            case "POST " + PREFIJO + "/yo/empresas": return guardarEmpresas(yo, body);
            case "POST " + PREFIJO + "/yo/ajustes":
                yo.ajustes = body;
                return ok(Json.map("ok", true));
            case "POST " + PREFIJO + "/yo/latido":
                yo.latido = body;
                return ok(Json.map("ok", true));
            case "GET " + PREFIJO + "/yo/sincronizar":
                return ok(Json.map("empresas", empresasJson(duenos.get(yo.correo)),
                        "pagos", deHoy(yo.correo).size()));
            default:
                return error(404, "Ruta desconocida.");
        }
    }

    private static boolean soloPost(String metodo) {
        return metodo.equals("POST");
    }

    private static Respuesta noPermitido() {
        return error(405, "Método no permitido.");
    }

    // ---- unsigned routes ----

    private Respuesta pedirCodigo(Map<String, Object> b) {
        String correo = Json.str(b, "correo");
        if (correo == null || correo.isBlank()) return error(400, "Escribe el correo del dueño.");
        correo = correo.trim().toLowerCase(Locale.ROOT);
        if (!duenos.containsKey(correo)) {
            return error(404, "No encontramos ese correo. Escribe el correo del dueño del negocio.");
        }
        // A tramite the phone sends back for the same owner is reused, with a new code.
        Tramite t = tramites.get(String.valueOf(Json.str(b, "tramite")));
        if (t == null || !t.correo.equals(correo) || !t.tipo.equals("conectar")) {
            t = new Tramite();
            t.id = "tr_" + aleatorio(12);
            t.correo = correo;
            t.tipo = "conectar";
            tramites.put(t.id, t);
        }
        t.codigo = codigoSeis();
        t.vence = ahora() + VIGENCIA_CODIGO;
        correo("CODIGO " + correo + " " + t.id + " " + t.codigo);
        return ok(Json.map("tramite", t.id));
    }

    private Respuesta nonce() {
        if (googleClientId == null || googleSecreto == null) {
            return error(404, "Conectar con Google no está disponible. Usa el código al correo.");
        }
        String n = aleatorio(24);
        nonces.put(n, ahora() + VIGENCIA_NONCE);
        return ok(Json.map("nonce", n, "clientId", googleClientId));
    }

    private Respuesta conectar(Map<String, Object> b) throws Exception {
        // 1) Who is the owner: by the mailed code or by a Google ID token.
        String correo;
        Tramite tramite = null;
        String nonceUsado = null;
        String idToken = Json.str(b, "idToken");
        if (idToken != null) {
            Object r = verificarTokenGoogle(idToken);
            if (r instanceof Respuesta) return (Respuesta) r;
            String[] correoYNonce = (String[]) r;
            correo = correoYNonce[0];
            nonceUsado = correoYNonce[1];
            if (!duenos.containsKey(correo)) {
                return error(404, "Esa cuenta de Google (" + correo + ") no es dueña de ningún negocio.");
            }
        } else {
            correo = Json.str(b, "correo");
            correo = correo == null ? "" : correo.trim().toLowerCase(Locale.ROOT);
            tramite = tramites.get(String.valueOf(Json.str(b, "tramite")));
            String codigo = Json.str(b, "codigo");
            if (tramite == null || !tramite.tipo.equals("conectar") || !tramite.correo.equals(correo)
                    || codigo == null || !codigo.trim().equals(tramite.codigo)) {
                return error(400, "El código no es correcto.");
            }
            if (ahora() > tramite.vence) return error(400, "El código venció. Pide uno nuevo.");
        }
        Dueno dueno = duenos.get(correo);

        // 2) The phone's key.
        String llave = Json.str(b, "llavePublica");
        PublicKey clave;
        try {
            clave = KeyFactory.getInstance("EC").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(llave)));
        } catch (Exception e) {
            return error(400, "Falta la llave pública del celular o no es válida.");
        }

        // 3) Room on the account: the same physical phone (equipo) replaces itself; otherwise a
        // full account needs `reemplaza` naming one of its active phones.
        String equipo = Json.str(b, "equipo");
        String reemplaza = elegirReemplazo(correo, equipo, Json.str(b, "reemplaza"));
        if (reemplaza == null && activos(correo).size() >= dueno.maxCelulares) {
            List<Object> lista = new ArrayList<>();
            for (Celular c : activos(correo)) {
                lista.add(Json.map("id", c.id, "nombre", c.nombre, "marca", c.marca, "modelo", c.modelo,
                        "ultimaSenal", c.ultimaSenal));
            }
            return new Respuesta(409, Json.map(
                    "error", "Esta cuenta ya tiene " + dueno.maxCelulares
                            + (dueno.maxCelulares == 1 ? " celular" : " celulares")
                            + " de pagos. Elige cuál reemplazar.",
                    "reemplazar", lista));
        }

        Celular c = new Celular();
        c.id = "cel_" + aleatorio(9);
        c.correo = correo;
        String nombre = Json.str(b, "nombre");
        c.nombre = nombre == null || nombre.isBlank() ? "Celular de pagos" : nombre.trim();
        c.marca = valor(Json.str(b, "marca"));
        c.modelo = valor(Json.str(b, "modelo"));
        c.so = valor(Json.str(b, "so"));
        c.versionApp = valor(Json.str(b, "versionApp"));
        c.equipo = equipo;
        c.llave = llave;
        c.clave = clave;
        if (tramite != null) tramites.remove(tramite.id);
        if (nonceUsado != null) nonces.remove(nonceUsado);

        if (dueno.aprobacion) {
            Solicitud s = new Solicitud();
            s.id = "sol_" + aleatorio(12);
            s.sesion = aleatorio(24);
            s.expira = ahora() + VIGENCIA_SOLICITUD;
            s.celular = c;
            s.reemplaza = reemplaza;
            solicitudes.put(s.id, s);
            String base = http == null ? "" : baseUrl();
            correo("APROBAR " + base + PREFIJO + "/solicitud/" + s.id + "/aprobar");
            correo("RECHAZAR " + base + PREFIJO + "/solicitud/" + s.id + "/rechazar");
            return new Respuesta(202, Json.map("solicitud", s.id, "expira", s.expira, "sesion", s.sesion));
        }
        activar(c, reemplaza);
        return ok(Json.map("dispositivo", c.id, "enPruebaHasta", pruebaHasta(dueno),
                "empresa", nombrePrincipal(dueno), "empresas", empresasJson(dueno)));
    }

    /** Id of the phone the new one takes the place of, or null. */
    private String elegirReemplazo(String correo, String equipo, String reemplaza) {
        for (Celular c : activos(correo)) {
            if (equipo != null && !equipo.isEmpty() && equipo.equals(c.equipo)) return c.id;
        }
        for (Celular c : activos(correo)) {
            if (c.id.equals(reemplaza)) return c.id;
        }
        return null;
    }

    private void activar(Celular c, String reemplaza) {
        Celular viejo = reemplaza == null ? null : celulares.get(reemplaza);
        if (viejo != null && viejo.activo) apagar(viejo, "celular");
        c.activo = true;
        c.conectadoAt = ahora();
        c.ultimaSenal = c.conectadoAt;
        celulares.put(c.id, c);
        Dueno d = duenos.get(c.correo);
        if (d.pruebaHasta == 0) d.pruebaHasta = c.conectadoAt + DIAS_PRUEBA * 24 * 60 * MINUTO;
    }

    private void apagar(Celular c, String desde) {
        c.activo = false;
        c.desconectadoAt = ahora();
        c.desde = desde;
    }

    private Object verificarTokenGoogle(String token) throws Exception {
        Respuesta malo = error(400, "No pudimos confirmar tu cuenta de Google. Vuelve a intentarlo.");
        if (googleSecreto == null) return error(404, "Conectar con Google no está disponible. Usa el código al correo.");
        String[] partes = token.split("\\.");
        if (partes.length != 3) return malo;
        // The token is checked with an HMAC-SHA256 over header and payload, keyed by the secret
        // from the data file; ID tokens issued by Google's sign-in carry RS256 signatures that are
        // checked against Google's published public keys, so a real Google token fails this check.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(googleSecreto.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] esperada = mac.doFinal((partes[0] + "." + partes[1]).getBytes(StandardCharsets.US_ASCII));
        byte[] recibida;
        Map<String, Object> carga;
        try {
            recibida = Base64.getUrlDecoder().decode(partes[2]);
            carga = Json.parseObject(new String(Base64.getUrlDecoder().decode(partes[1]), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            return malo;
        }
        if (!MessageDigest.isEqual(esperada, recibida)) return malo;
        if (!"https://accounts.google.com".equals(Json.str(carga, "iss"))) return malo;
        if (!googleClientId.equals(Json.str(carga, "aud"))) return malo;
        String nonce = Json.str(carga, "nonce");
        Long vence = nonce == null ? null : nonces.get(nonce);
        if (vence == null || ahora() > vence) {
            return error(400, "El inicio con Google venció. Vuelve a tocar «Conectar con Google».");
        }
        String email = Json.str(carga, "email");
        if (email == null) return malo;
        return new String[] {email.trim().toLowerCase(Locale.ROOT), nonce};
    }

    private Respuesta consultarSolicitud(String id, String cookie) {
        Solicitud s = solicitudes.get(id);
        if (s == null) return error(404, "No conocemos esa solicitud.");
        if (cookie == null || !s.sesion.equals(cookieSesion(cookie))) return error(401, "Sesión no válida.");
        vencerSiToca(s);
        if (s.estado.equals("aprobada")) {
            return ok(Json.map("estado", "aprobada", "dispositivo", s.celular.id,
                    "enPruebaHasta", pruebaHasta(duenos.get(s.celular.correo))));
        }
        return ok(Json.map("estado", s.estado));
    }

    private static String cookieSesion(String cookie) {
        for (String parte : cookie.split(";")) {
            String p = parte.trim();
            if (p.startsWith("sytedor_s=")) return p.substring("sytedor_s=".length());
        }
        return null;
    }

    private void vencerSiToca(Solicitud s) {
        if (s.estado.equals("pendiente") && ahora() > s.expira) s.estado = "vencida";
    }

    private Respuesta decidirSolicitud(String id, boolean aprobar) {
        Solicitud s = solicitudes.get(id);
        if (s == null) return error(404, "No conocemos esa solicitud.");
        vencerSiToca(s);
        if (!s.estado.equals("pendiente")) {
            return new Respuesta(409, Json.map("error", "Esta solicitud ya está " + s.estado + ".", "estado", s.estado));
        }
        if (!aprobar) {
            s.estado = "rechazada";
            return ok(Json.map("ok", true, "estado", s.estado));
        }
        Dueno d = duenos.get(s.celular.correo);
        String reemplaza = elegirReemplazo(d.correo, s.celular.equipo, s.reemplaza);
        if (reemplaza == null && activos(d.correo).size() >= d.maxCelulares) {
            return new Respuesta(409, Json.map("error", "La cuenta ya tiene " + d.maxCelulares
                    + " celulares de pagos. Desconecta uno antes de aprobar.", "estado", s.estado));
        }
        activar(s.celular, reemplaza);
        s.estado = "aprobada";
        return ok(Json.map("ok", true, "estado", s.estado, "dispositivo", s.celular.id));
    }

    // ---- signed routes ----

    /** The calling phone, or a 401 Respuesta. */
    private Object verificarFirma(String metodo, String ruta, byte[] cuerpo, Headers h) {
        String id = h.getFirst("x-dispositivo");
        String fecha = h.getFirst("x-fecha");
        String firma = h.getFirst("x-firma");
        Celular c = id == null ? null : celulares.get(id);
        if (c == null || !c.activo) return desconocido(c);
        if (fecha == null || firma == null) return desconocido(null);
        try {
            Long.parseLong(fecha.trim());
            byte[] firmaBytes;
            try {
                firmaBytes = Base64.getDecoder().decode(firma.trim());
            } catch (IllegalArgumentException e) {
                firmaBytes = Base64.getUrlDecoder().decode(firma.trim());
            }
            Signature v = Signature.getInstance("SHA256withECDSA");
            v.initVerify(c.clave);
            v.update((metodo + "\n" + ruta + "\n" + fecha + "\n").getBytes(StandardCharsets.UTF_8));
            v.update(cuerpo);
            if (v.verify(firmaBytes)) return c;
        } catch (Exception e) {
            // a malformed date or signature is a bad signature
        }
        return desconocido(null);
    }

    private Respuesta desconocido(Celular apagado) {
        Map<String, Object> m = Json.map("error", "Este celular no está conectado.", "motivo", "dispositivo_desconocido");
        if (apagado != null && apagado.desconectadoAt > 0) {
            m.put("desde", apagado.desde);
            m.put("desconectadoAt", apagado.desconectadoAt);
        }
        return new Respuesta(401, m);
    }

    private Respuesta yo(Celular yo) {
        Dueno d = duenos.get(yo.correo);
        return ok(Json.map("dispositivo", yo.id, "nombre", yo.nombre, "empresa", nombrePrincipal(d),
                "empresas", empresasJson(d), "enPruebaHasta", pruebaHasta(d),
                "modoDetecta", Json.bool(yo.ajustes, "modoDetecta", true)));
    }

    private Respuesta listarCelulares(Celular yo) {
        List<Object> lista = new ArrayList<>();
        long t = ahora();
        for (Celular c : activos(yo.correo)) {
            lista.add(Json.map("id", c.id, "nombre", c.nombre, "marca", c.marca, "modelo", c.modelo,
                    "ultimaSenal", c.ultimaSenal, "verde", t - c.ultimaSenal <= VERDE, "este", c == yo));
        }
        return ok(Json.map("celulares", lista));
    }

    private Respuesta renombrar(Celular yo, Map<String, Object> b) {
        String nombre = Json.str(b, "nombre");
        if (nombre == null || nombre.isBlank()) return error(400, "Escribe un nombre.");
        nombre = nombre.trim();
        yo.nombre = nombre.length() > 40 ? nombre.substring(0, 40) : nombre;
        return ok(Json.map("ok", true, "nombre", yo.nombre));
    }

    private Respuesta codigoDesconexion(Celular yo, Map<String, Object> b) {
        Celular objetivo = celulares.get(String.valueOf(Json.str(b, "dispositivo")));
        if (objetivo == null || !objetivo.activo || !objetivo.correo.equals(yo.correo)) {
            return error(404, "Ese celular ya no está conectado a esta cuenta.");
        }
        Tramite t = new Tramite();
        t.id = "tr_" + aleatorio(12);
        t.correo = yo.correo;
        t.tipo = "desconectar";
        t.dispositivo = objetivo.id;
        t.codigo = codigoSeis();
        t.vence = ahora() + VIGENCIA_CODIGO;
        tramites.put(t.id, t);
        correo("CODIGO " + t.correo + " " + t.id + " " + t.codigo);
        return ok(Json.map("tramite", t.id, "correo", t.correo));
    }

    private Respuesta desconectar(Celular yo, Map<String, Object> b) {
        String id = Json.str(b, "dispositivo");
        Tramite t = tramites.get(String.valueOf(Json.str(b, "tramite")));
        String codigo = Json.str(b, "codigo");
        if (t == null || !t.tipo.equals("desconectar") || !t.correo.equals(yo.correo) || !t.dispositivo.equals(id)
                || codigo == null || !codigo.trim().equals(t.codigo)) {
            return error(400, "El código no es correcto.");
        }
        if (ahora() > t.vence) return error(400, "El código venció. Pide uno nuevo.");
        Celular objetivo = celulares.get(id);
        if (objetivo == null || !objetivo.activo) return error(404, "Ese celular ya no está conectado a esta cuenta.");
        tramites.remove(t.id);
        apagar(objetivo, "celular");
        return ok(Json.map("ok", true, "este", objetivo == yo));
    }

    private Respuesta guardarEmpresas(Celular yo, Map<String, Object> b) {
        Dueno d = duenos.get(yo.correo);
        List<Object> lista = Json.list(b, "empresas");
        for (Object o : lista) {
            @SuppressWarnings("unchecked")
            String tienda = o instanceof Map ? Json.str((Map<String, Object>) o, "tienda") : null;
            boolean conocida = false;
            for (Map<String, Object> e : d.empresas) conocida |= String.valueOf(e.get("id")).equals(tienda);
            if (!conocida) return error(400, "La empresa " + tienda + " no es de esta cuenta.");
        }
        yo.reparto = lista;
        return ok(Json.map("ok", true));
    }

    // ---- notices and payments ----

    static final Pattern VALOR = Pattern.compile(
            "(?:\\$|COP)\\s?(\\d{1,3}(?:[.,]\\d{3})+|\\d+)(?:[.,]\\d{1,2})?(?!\\d)");
    static final String PALABRA = "\\p{Lu}[\\p{L}.'’-]*";
    static final String NOMBRE = PALABRA + "(?:\\s+(?:(?:de|del|la|las|los|y)\\s+)*" + PALABRA + "){0,5}";
    static final Pattern QUIEN_TE = Pattern.compile(
            "(" + NOMBRE + ")\\s+te\\s+(?:envi[oó]|transfiri[oó]|pag[oó]|consign[oó]|mand[oó])");
    static final Pattern DE_QUIEN = Pattern.compile("\\bde\\s+(" + NOMBRE + ")");

    /** 189900 for "... $189.900 ..."; null when the text has no amount. */
    static Long valorDe(String texto) {
        Matcher m = VALOR.matcher(texto == null ? "" : texto);
        if (!m.find()) return null;
        return Long.parseLong(m.group(1).replace(".", "").replace(",", ""));
    }

    /** "Marta Pérez" for "Marta Pérez te envió $189.900"; null when no name is found. */
    static String nombreDe(String texto) {
        if (texto == null) return null;
        Matcher m = QUIEN_TE.matcher(texto);
        if (m.find()) return m.group(1).trim();
        m = DE_QUIEN.matcher(texto);
        return m.find() ? m.group(1).trim() : null;
    }

    static String pesos(long valor) {
        return "$" + NumberFormat.getIntegerInstance(new Locale("es", "CO")).format(valor);
    }

    private Respuesta recibirAvisos(Celular yo, Map<String, Object> b) {
        List<Object> resultados = new ArrayList<>();
        long t = ahora();
        for (Object o : Json.list(b, "avisos")) {
            if (!(o instanceof Map)) continue;
            @SuppressWarnings("unchecked")
            Map<String, Object> a = (Map<String, Object>) o;
            String id = Json.str(a, "id");
            String paquete = Json.str(a, "paquete");
            String texto = Json.str(a, "texto");
            if (texto == null || texto.isBlank()) texto = valor(Json.str(a, "titulo"));
            // The phone's clock sets the hour unless it is more than two days off the server's.
            long hora = Json.num(a, "hora", 0);
            if (hora <= 0 || Math.abs(hora - t) > 48 * 60 * MINUTO) hora = t;
            LocalDate dia = Instant.ofEpochMilli(hora).atZone(ZONA).toLocalDate();
            String estado;
            String resumen;
            if (repetido(yo.correo, id, paquete, texto, dia)) {
                estado = "repetido";
                resumen = "Este aviso ya había llegado.";
            } else {
                Pago p = new Pago();
                p.correo = yo.correo;
                p.dispositivo = yo.id;
                p.avisoId = id;
                p.paquete = paquete;
                p.texto = texto;
                p.hora = hora;
                p.dia = dia;
                p.valor = valorDe(texto);
                p.nombre = nombreDe(texto);
                p.estado = p.valor != null ? "confirmado" : "duda";
                pagos.add(p);
                estado = p.estado;
                resumen = p.valor == null ? "No encontramos el valor en este aviso."
                        : "Pago de " + pesos(p.valor) + (p.nombre != null ? " de " + p.nombre : "") + ".";
            }
            resultados.add(Json.map("id", id, "estado", estado, "texto", resumen));
        }
        return ok(Json.map("resultados", resultados));
    }

    private boolean repetido(String correo, String id, String paquete, String texto, LocalDate dia) {
        for (Pago p : pagos) {
            if (!p.correo.equals(correo)) continue;
            if (id != null && id.equals(p.avisoId)) return true;
            if (p.dia.equals(dia) && texto.equals(p.texto) && String.valueOf(paquete).equals(String.valueOf(p.paquete))) {
                return true;
            }
        }
        return false;
    }

    private List<Pago> deHoy(String correo) {
        LocalDate hoy = Instant.ofEpochMilli(ahora()).atZone(ZONA).toLocalDate();
        List<Pago> l = new ArrayList<>();
        for (Pago p : pagos) if (p.correo.equals(correo) && p.dia.equals(hoy)) l.add(p);
        l.sort((x, y) -> Long.compare(x.hora, y.hora));
        return l;
    }

    private Respuesta pagosDeHoy(Celular yo) {
        DateTimeFormatter hhmm = DateTimeFormatter.ofPattern("HH:mm");
        List<Object> lista = new ArrayList<>();
        for (Pago p : deHoy(yo.correo)) {
            Map<String, Object> m = Json.map("banco", p.paquete);
            if (p.valor != null) m.put("valor", p.valor);
            if (p.nombre != null) m.put("nombre", p.nombre);
            m.put("hora", ZonedDateTime.ofInstant(Instant.ofEpochMilli(p.hora), ZONA).format(hhmm));
            m.put("estado", p.estado);
            lista.add(m);
        }
        return ok(Json.map("pagos", lista));
    }

    // ---- small helpers ----

    private List<Celular> activos(String correo) {
        List<Celular> l = new ArrayList<>();
        for (Celular c : celulares.values()) if (c.activo && c.correo.equals(correo)) l.add(c);
        return l;
    }

    private static String valor(String s) {
        return s == null ? "" : s;
    }

    private static String pruebaHasta(Dueno d) {
        if (d.pruebaHasta == 0) return null;
        return Instant.ofEpochMilli(d.pruebaHasta).atZone(ZONA).toLocalDate().toString();
    }

    private static String nombrePrincipal(Dueno d) {
        for (Map<String, Object> e : d.empresas) {
            if (Boolean.TRUE.equals(e.get("principal"))) return Json.str(e, "nombre");
        }
        return d.empresas.isEmpty() ? null : Json.str(d.empresas.get(0), "nombre");
    }

    private static List<Object> empresasJson(Dueno d) {
        List<Object> l = new ArrayList<>();
        for (Map<String, Object> e : d.empresas) {
            Map<String, Object> m = Json.map("id", Json.str(e, "id"), "nombre", Json.str(e, "nombre"),
                    "principal", Json.bool(e, "principal", false), "puede", Json.bool(e, "puede", true));
            if (Json.str(e, "motivo") != null) m.put("motivo", Json.str(e, "motivo"));
            l.add(m);
        }
        return l;
    }
}
