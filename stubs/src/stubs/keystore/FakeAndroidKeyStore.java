/*
 * Stand-in for the phone's Android Keystore: the "AndroidKeyStore" java.security.Provider that a
 * real device registers (android.security.keystore2.AndroidKeyStoreProvider); here the provider is
 * FakeAndroidKeyStore.KeyStoreProvider. Installed by
 * whoever plays the phone (a test, the start) with FakeAndroidKeyStore.install(), never by the
 * app's code. It offers what the app uses:
 *   KeyStore "AndroidKeyStore": load(null), aliases, containsAlias, deleteEntry, getKey(alias, null),
 *     getCertificate, getCertificateChain, getEntry, isKeyEntry;
 *   KeyPairGenerator "EC" initialised with android.security.keystore.KeyGenParameterSpec
 *     (alias, curve or key size, attestation challenge): stores the pair under the alias with a
 *     certificate chain whose leaf carries the challenge (AttestationCerts);
 *   KeyGenerator "AES" with a KeyGenParameterSpec: stores an AES key under the alias.
 * Keys are ordinary java.security keys (SunEC / SunJCE), so Signature "SHA256withECDSA" and
 * Cipher "AES/GCM/NoPadding" from the default providers work with them. There is no secure
 * hardware: StrongBox requests fail as on a phone without it, and no KeyFactory/KeyInfo is offered
 * (callers asking for one get NoSuchAlgorithmException). Entries live in memory, in this class,
 * for the JVM's life (per class loader); clear() empties them.
 */
package stubs.keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class FakeAndroidKeyStore {
    private FakeAndroidKeyStore() {
    }

    public static final String NAME = "AndroidKeyStore";

    /** One keystore entry: a key pair with its chain, or a secret key. */
    static final class Entry {
        final PrivateKey privateKey;
        final Certificate[] chain;
        final SecretKey secretKey;
        final Date created = new Date();

        Entry(PrivateKey privateKey, Certificate[] chain, SecretKey secretKey) {
            this.privateKey = privateKey;
            this.chain = chain;
            this.secretKey = secretKey;
        }
    }

    private static final Map<String, Entry> ENTRIES = Collections.synchronizedMap(new LinkedHashMap<>());

    /** The provider itself (a Provider is a Map, so it cannot carry the static clear()). */
    public static final class KeyStoreProvider extends Provider {
        private static final long serialVersionUID = 1L;

        public KeyStoreProvider() {
            super(NAME, "1.0", "Stand-in for the phone's Android Keystore (keys in memory)");
            putService(new Service(this, "KeyStore", NAME, KeyStoreImpl.class.getName(), null, null) {
                @Override
                public Object newInstance(Object param) {
                    return new KeyStoreImpl();
                }
            });
            putService(new Service(this, "KeyPairGenerator", "EC", EcGenerator.class.getName(), null, null) {
                @Override
                public Object newInstance(Object param) {
                    return new EcGenerator();
                }
            });
            putService(new Service(this, "KeyGenerator", "AES", AesGenerator.class.getName(), null, null) {
                @Override
                public Object newInstance(Object param) {
                    return new AesGenerator();
                }
            });
        }
    }

    /**
     * Registers the provider (idempotent). A provider of the same name left by another class
     * loader (another Robolectric sandbox) is replaced, since it cannot read this loader's
     * KeyGenParameterSpec.
     */
    public static synchronized void install() {
        Provider present = Security.getProvider(NAME);
        if (present != null && present.getClass() == KeyStoreProvider.class) return;
        if (present != null) Security.removeProvider(NAME);
        Security.addProvider(new KeyStoreProvider());
    }

    /** Forgets every key (for tests). */
    public static void clear() {
        ENTRIES.clear();
    }

    /** A provider of the service other than this one, for the real key material. */
    static Provider otherProvider(String type, String algorithm) {
        Provider[] all = Security.getProviders(type + "." + algorithm);
        if (all != null) {
            for (Provider p : all) if (!NAME.equals(p.getName())) return p;
        }
        throw new ProviderException("No hay otro proveedor de " + type + "." + algorithm);
    }

    /**
     * Without a key size this stub makes a 256-bit AES key, while the phone's Android Keystore
     * defaults AES keys to 128 bits.
     */
    private static KeyGenParameterSpec requireSpec(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeyGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException("Se necesita un KeyGenParameterSpec, no " + params);
        }
        KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
        if (spec.getKeystoreAlias() == null || spec.getKeystoreAlias().isEmpty()) {
            throw new InvalidAlgorithmParameterException("El KeyGenParameterSpec no tiene alias");
        }
        return spec;
    }

    private static void refuseStrongBox(KeyGenParameterSpec spec) {
        if (spec.isStrongBoxBacked()) {
            throw new android.security.keystore.StrongBoxUnavailableException("Este celular no tiene StrongBox");
        }
    }

    // ---- KeyStore ----

    public static final class KeyStoreImpl extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry e = ENTRIES.get(alias);
            if (e == null) return null;
            // The SunEC or SunJCE key object itself is returned, so getEncoded() on it yields the
            // raw key bytes; keys loaded from the phone's Android Keystore keep their material
            // inside the keystore and return null from getEncoded().
            return e.privateKey != null ? e.privateKey : e.secretKey;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Entry e = ENTRIES.get(alias);
            return e == null || e.chain == null ? null : e.chain.clone();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Entry e = ENTRIES.get(alias);
            return e == null || e.chain == null ? null : e.chain[0];
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Entry e = ENTRIES.get(alias);
            return e == null ? null : new Date(e.created.getTime());
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            if (key instanceof PrivateKey) {
                if (chain == null || chain.length == 0) throw new IllegalArgumentException("Falta la cadena de certificados");
                ENTRIES.put(alias, new Entry((PrivateKey) key, chain.clone(), null));
            } else if (key instanceof SecretKey) {
                ENTRIES.put(alias, new Entry(null, null, (SecretKey) key));
            } else {
                throw new IllegalArgumentException("Llave no soportada: " + key);
            }
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("Las llaves cifradas no se importan");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            // Certificate-only entries are refused here, while the phone's Android Keystore
            // accepts setCertificateEntry and keeps the certificate as a trusted entry; for the
            // same reason engineIsCertificateEntry below answers false for every alias.
            throw new UnsupportedOperationException("Solo se guardan llaves");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            synchronized (ENTRIES) {
                return Collections.enumeration(new ArrayList<>(ENTRIES.keySet()));
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            synchronized (ENTRIES) {
                for (Map.Entry<String, Entry> e : ENTRIES.entrySet()) {
                    if (e.getValue().chain != null && e.getValue().chain[0].equals(cert)) return e.getKey();
                }
            }
            return null;
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
            Entry e = ENTRIES.get(alias);
            if (e == null) return null;
            if (e.privateKey != null) return new KeyStore.PrivateKeyEntry(e.privateKey, e.chain.clone());
            return new KeyStore.SecretKeyEntry(e.secretKey);
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("AndroidKeyStore no se exporta");
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            if (stream != null) throw new IllegalArgumentException("AndroidKeyStore se carga con load(null)");
        }

        @Override
        public void engineLoad(KeyStore.LoadStoreParameter param) {
            if (param != null) throw new IllegalArgumentException("AndroidKeyStore se carga con load(null)");
        }
    }

    // ---- KeyPairGenerator EC ----

    public static final class EcGenerator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new InvalidParameterException("AndroidKeyStore necesita un KeyGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            spec = requireSpec(params);
        }

        @Override
        public KeyPair generateKeyPair() {
            if (spec == null) throw new IllegalStateException("Falta initialize(KeyGenParameterSpec)");
            refuseStrongBox(spec);
            String curve = curveName(spec);
            try {
                KeyPairGenerator g = KeyPairGenerator.getInstance("EC", otherProvider("KeyPairGenerator", "EC"));
                g.initialize(new ECGenParameterSpec(curve));
                KeyPair pair = g.generateKeyPair();
                int bits = ((ECPublicKey) pair.getPublic()).getParams().getCurve().getField().getFieldSize();
                byte[] auth = AttestationCerts.authorizations(purposes(spec.getPurposes()), 3 /* EC */, bits,
                        digests(spec.isDigestsSpecified() ? spec.getDigests() : new String[0]), ecCurve(bits));
                Certificate[] chain = AttestationCerts.chain(pair.getPublic(), spec.getAttestationChallenge(), auth);
                // The spec's purposes and digests only shape the attestation record; the stored
                // key is a plain SunEC key, so Signature accepts it with any digest and for any
                // use, whereas the phone's keystore refuses operations the KeyGenParameterSpec did
                // not authorise.
                ENTRIES.put(spec.getKeystoreAlias(), new Entry(pair.getPrivate(), chain, null));
                return pair;
            } catch (ProviderException e) {
                throw e;
            } catch (Exception e) {
                throw new ProviderException("No se pudo generar la llave EC: " + e, e);
            }
        }

        private static String curveName(KeyGenParameterSpec spec) {
            AlgorithmParameterSpec p = spec.getAlgorithmParameterSpec();
            if (p instanceof ECGenParameterSpec) return ((ECGenParameterSpec) p).getName();
            switch (spec.getKeySize()) {
                case 224: return "secp224r1";
                case 384: return "secp384r1";
                case 521: return "secp521r1";
                // Any key size other than 224, 384 or 521, including an unsupported one, falls
                // back to P-256 here; the phone's keystore also uses P-256 when no size is set,
                // but rejects sizes it does not support.
                default: return "secp256r1";
            }
        }

        private static Integer ecCurve(int bits) {
            switch (bits) {
                case 224: return 0;
                case 256: return 1;
                case 384: return 2;
                case 521: return 3;
                default: return null;
            }
        }
    }

    // ---- KeyGenerator AES ----

    public static final class AesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("AndroidKeyStore necesita un KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            spec = requireSpec(params);
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("AndroidKeyStore necesita un KeyGenParameterSpec");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (spec == null) throw new IllegalStateException("Falta init(KeyGenParameterSpec)");
            refuseStrongBox(spec);
            int bits = spec.getKeySize() > 0 ? spec.getKeySize() : 256;
            try {
                KeyGenerator g = KeyGenerator.getInstance("AES", otherProvider("KeyGenerator", "AES"));
                g.init(bits);
                // The key is a plain SunJCE AES key, so Cipher uses it with any block mode,
                // padding or caller-supplied IV; the phone's keystore enforces the spec's block
                // modes and paddings and, unless randomized encryption was turned off in the spec,
                // rejects an IV chosen by the caller.
                SecretKey key = g.generateKey();
                ENTRIES.put(spec.getKeystoreAlias(), new Entry(null, null, key));
                return key;
            } catch (Exception e) {
                throw new ProviderException("No se pudo generar la llave AES: " + e, e);
            }
        }
    }

    // ---- Android names -> Keymaster numbers, for the attestation record ----

    static int[] purposes(int androidPurposes) {
        List<Integer> l = new ArrayList<>();
        if ((androidPurposes & 1) != 0) l.add(0); // ENCRYPT
        if ((androidPurposes & 2) != 0) l.add(1); // DECRYPT
        if ((androidPurposes & 4) != 0) l.add(2); // SIGN
        if ((androidPurposes & 8) != 0) l.add(3); // VERIFY
        return l.stream().mapToInt(Integer::intValue).toArray();
    }

    static int[] digests(String[] names) {
        List<Integer> l = new ArrayList<>();
        for (String d : names) {
            switch (d) {
                case "NONE": l.add(0); break;
                case "MD5": l.add(1); break;
                case "SHA-1": l.add(2); break;
                case "SHA-224": l.add(3); break;
                case "SHA-256": l.add(4); break;
                case "SHA-384": l.add(5); break;
                case "SHA-512": l.add(6); break;
                default: break;
            }
        }
        return l.stream().mapToInt(Integer::intValue).toArray();
    }
}
