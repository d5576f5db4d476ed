/*
 * Stand-in for the Google sign-in service (Credential Manager with Google ID,
 * com.google.android.libraries.identity.googleid: GetGoogleIdOption -> GoogleIdTokenCredential's
 * Bundle). It signs in the one account of the data file's `google` section (stubs/data/servidor.json,
 * or the file named by system property `pagos.datos`) and returns the credential Bundle the app
 * reads with DeviceUtils.parseGoogleIdCredential. The ID token is
 * "<b64url(header)>.<b64url(payload)>.<b64url(HMAC-SHA256(secreto, header.payload))>" with payload
 * {iss, aud = clientId, sub, email, nonce}; the stand-in server (stubs.server.PagosServer) accepts
 * only tokens signed with the same secret, for the nonce it issued.
 */
package stubs.google;

import android.os.Bundle;

import stubs.server.Json;
import stubs.server.PagosServer;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class GoogleSignInStandIn {
    private GoogleSignInStandIn() {
    }

    static final String KEY = "com.google.android.libraries.identity.googleid.";
    public static final String BUNDLE_KEY_ID = KEY + "BUNDLE_KEY_ID";
    public static final String BUNDLE_KEY_ID_TOKEN = KEY + "BUNDLE_KEY_ID_TOKEN";
    public static final String BUNDLE_KEY_DISPLAY_NAME = KEY + "BUNDLE_KEY_DISPLAY_NAME";

    /**
     * Signs the configured account in for the server's clientId and nonce. Throws
     * IllegalArgumentException when clientId is not the configured one (the real service refuses
     * an unknown server client id) or the nonce is missing.
     */
    public static Bundle signIn(String clientId, String nonce) {
        Map<String, Object> cuenta = cuenta();
        Bundle b = new Bundle();
        b.putString(BUNDLE_KEY_ID, Json.str(cuenta, "email"));
        b.putString(BUNDLE_KEY_ID_TOKEN, idToken(clientId, nonce));
        String nombre = Json.str(cuenta, "nombre");
        b.putString(BUNDLE_KEY_DISPLAY_NAME, nombre != null ? nombre : Json.str(cuenta, "email"));
        return b;
    }

    /** The ID token alone (usable without Android classes). */
    public static String idToken(String clientId, String nonce) {
        Map<String, Object> google = Json.obj(PagosServer.leerDatos(), "google");
        if (google == null) throw new IllegalStateException("El archivo de datos no tiene la sección google");
        String esperado = Json.str(google, "clientId");
        if (esperado == null || !esperado.equals(clientId)) {
            throw new IllegalArgumentException("clientId desconocido para el inicio con Google: " + clientId);
        }
        if (nonce == null || nonce.isEmpty()) throw new IllegalArgumentException("Falta el nonce");
        Map<String, Object> cuenta = Json.obj(google, "cuenta");
        String header = Json.write(Json.map("alg", "HS256", "typ", "JWT"));
        String payload = Json.write(Json.map(
                "iss", "https://accounts.google.com",
                "aud", clientId,
                "sub", Json.str(cuenta, "sub"),
                "email", Json.str(cuenta, "email"),
                "nonce", nonce));
        String firmado = b64(header.getBytes(StandardCharsets.UTF_8)) + "." + b64(payload.getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(Json.str(google, "secreto").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return firmado + "." + b64(mac.doFinal(firmado.getBytes(StandardCharsets.US_ASCII)));
        } catch (Exception e) {
            throw new IllegalStateException("No se pudo firmar el token: " + e, e);
        }
    }

    private static Map<String, Object> cuenta() {
        Map<String, Object> cuenta = Json.obj(Json.obj(PagosServer.leerDatos(), "google"), "cuenta");
        if (cuenta == null) throw new IllegalStateException("El archivo de datos no tiene google.cuenta");
        return cuenta;
    }

    private static String b64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
