/*
 * Stand-in helper for the phone's AndroidKeyStore (see FakeAndroidKeyStore): builds the
 * certificate chain a key-attestation request gets on a phone, with a minimal DER writer and no
 * extra library. Chain = [leaf, root]: the leaf holds the new public key and the Android key
 * attestation extension (OID 1.3.6.1.4.1.11129.2.1.17, KeyDescription with the caller's
 * attestation challenge, security level Software), signed by a stand-in attestation root that is
 * made once per class loader and signs itself.
 */
package stubs.keystore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;

/**
 * Builds a two-certificate attestation chain in-process with its own DER encoding. chain makes the
 * root key pair and a self-signed root on its first call and keeps them in static fields until
 * reset. For each key it encodes a KeyDescription and signs a leaf with the root key. A phone's
 * chain ends in an attestation root that Google publishes, but this chain checks only against the
 * root made here.
 */
final class AttestationCerts {
    private AttestationCerts() {
    }

    static final String OID_ECDSA_SHA256 = "1.2.840.10045.4.3.2";
    static final String OID_CN = "2.5.4.3";
    static final String OID_O = "2.5.4.10";
    static final String OID_BASIC_CONSTRAINTS = "2.5.29.19";
    static final String OID_KEY_USAGE = "2.5.29.15";
    static final String OID_KEY_ATTESTATION = "1.3.6.1.4.1.11129.2.1.17";
    // Android's defaults for a keystore key's certificate: 1970-01-01 to 2048-01-01.
    static final String NOT_BEFORE = "700101000000Z";
    static final String NOT_AFTER = "480101000000Z";

    private static KeyPair rootKeys;
    private static X509Certificate rootCert;

    /** Leaf and root certificates for a newly generated key. */
    static synchronized X509Certificate[] chain(PublicKey key, byte[] challenge, byte[] authorizations)
            throws Exception {
        if (rootKeys == null) {
            KeyPairGenerator g = KeyPairGenerator.getInstance("EC", FakeAndroidKeyStore.otherProvider("KeyPairGenerator", "EC"));
            g.initialize(new ECGenParameterSpec("secp256r1"));
            rootKeys = g.generateKeyPair();
            byte[] rootName = name("Stand-in Android Keystore Attestation Root", "stubs");
            byte[] ext = seq(
                    extension(OID_BASIC_CONSTRAINTS, true, seq(bool(true))),
                    extension(OID_KEY_USAGE, true, keyUsage(0x04))); // keyCertSign
            rootCert = sign(BigInteger.ONE, rootName, rootName, rootKeys.getPublic(), ext, rootKeys.getPrivate());
        }
        byte[] keyDescription = seq(
                integer(3),                       // attestationVersion (Keymaster 4)
                enumerated(0),                    // attestationSecurityLevel: Software
                integer(4),                       // keymasterVersion
                enumerated(0),                    // keymasterSecurityLevel: Software
                octets(challenge == null ? new byte[0] : challenge),
                octets(new byte[0]),              // uniqueId
                authorizations,                   // softwareEnforced
                seq());                           // teeEnforced: none, there is no TEE here
        byte[] ext = seq(
                extension(OID_KEY_USAGE, true, keyUsage(0x80)), // digitalSignature
                extension(OID_KEY_ATTESTATION, false, keyDescription));
        X509Certificate leaf = sign(BigInteger.ONE, name("Android Keystore Key", null),
                rootCert.getSubjectX500Principal().getEncoded(), key, ext, rootKeys.getPrivate());
        return new X509Certificate[] {leaf, rootCert};
    }

    private static X509Certificate sign(BigInteger serial, byte[] subject, byte[] issuer, PublicKey key,
                                        byte[] extensions, PrivateKey signer) throws Exception {
        byte[] algorithm = seq(oid(OID_ECDSA_SHA256));
        byte[] tbs = seq(
                tagged(0xA0, integer(2)),         // version v3
                integer(serial),
                algorithm,
                issuer,
                seq(tlv(0x17, NOT_BEFORE.getBytes(StandardCharsets.US_ASCII)),
                    tlv(0x17, NOT_AFTER.getBytes(StandardCharsets.US_ASCII))),
                subject,
                key.getEncoded(),                 // SubjectPublicKeyInfo, already DER
                tagged(0xA3, extensions));
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initSign(signer);
        s.update(tbs);
        byte[] cert = seq(tbs, algorithm, bitString(s.sign()));
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(cert));
    }

    // ---- KeyDescription's AuthorizationList (only the fields the request decides) ----

    /** [1] purpose, [2] algorithm, [3] keySize, [5] digest, [10] ecCurve, in Keymaster numbering. */
    static byte[] authorizations(int[] purposes, int algorithm, int keySize, int[] digests, Integer ecCurve) {
        // Only purpose, algorithm, keySize, digest and ecCurve are written. A phone's list also
        // carries tags such as origin, creation time and OS version, so a reader looking for those
        // finds none here.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        if (purposes.length > 0) b.writeBytes(tagged(0xA1, setOfIntegers(purposes)));
        b.writeBytes(tagged(0xA2, integer(algorithm)));
        if (keySize > 0) b.writeBytes(tagged(0xA3, integer(keySize)));
        if (digests.length > 0) b.writeBytes(tagged(0xA5, setOfIntegers(digests)));
        if (ecCurve != null) b.writeBytes(tagged(0xAA, integer(ecCurve)));
        return tlv(0x30, b.toByteArray());
    }

    private static byte[] setOfIntegers(int[] values) {
        java.util.Arrays.sort(values);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int v : values) b.writeBytes(integer(v));
        return tlv(0x31, b.toByteArray());
    }

    // ---- DER writer ----

    static byte[] tlv(int tag, byte[] content) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(tag);
        int n = content.length;
        if (n < 0x80) {
            b.write(n);
        } else {
            int bytes = n > 0xFFFFFF ? 4 : n > 0xFFFF ? 3 : n > 0xFF ? 2 : 1;
            b.write(0x80 | bytes);
            for (int k = bytes - 1; k >= 0; k--) b.write((n >>> (8 * k)) & 0xFF);
        }
        b.writeBytes(content);
        return b.toByteArray();
    }

    static byte[] seq(byte[]... parts) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte[] p : parts) b.writeBytes(p);
        return tlv(0x30, b.toByteArray());
    }

    static byte[] tagged(int tag, byte[] inner) {
        return tlv(tag, inner);
    }

    static byte[] integer(long v) {
        return integer(BigInteger.valueOf(v));
    }

    static byte[] integer(BigInteger v) {
        return tlv(0x02, v.toByteArray());
    }

    static byte[] enumerated(int v) {
        return tlv(0x0A, BigInteger.valueOf(v).toByteArray());
    }

    static byte[] bool(boolean v) {
        return tlv(0x01, new byte[] {(byte) (v ? 0xFF : 0x00)});
    }

    static byte[] octets(byte[] v) {
        return tlv(0x04, v);
    }

    static byte[] bitString(byte[] v) {
        byte[] c = new byte[v.length + 1];
        System.arraycopy(v, 0, c, 1, v.length);
        return tlv(0x03, c);
    }

    /** KeyUsage with only bits of the first byte set (0x80 digitalSignature, 0x04 keyCertSign). */
    static byte[] keyUsage(int firstByte) {
        int unused = Integer.numberOfTrailingZeros(firstByte);
        return tlv(0x03, new byte[] {(byte) unused, (byte) firstByte});
    }

    static byte[] oid(String dotted) {
        String[] p = dotted.split("\\.");
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(Integer.parseInt(p[0]) * 40 + Integer.parseInt(p[1]));
        for (int k = 2; k < p.length; k++) {
            long v = Long.parseLong(p[k]);
            int groups = 1;
            for (long t = v >>> 7; t != 0; t >>>= 7) groups++;
            for (int g = groups - 1; g >= 0; g--) {
                int sevenBits = (int) ((v >>> (7 * g)) & 0x7F);
                b.write(g == 0 ? sevenBits : (0x80 | sevenBits));
            }
        }
        return tlv(0x06, b.toByteArray());
    }

    static byte[] extension(String oid, boolean critical, byte[] value) {
        return critical ? seq(oid(oid), bool(true), octets(value)) : seq(oid(oid), octets(value));
    }

    static byte[] name(String commonName, String organization) {
        byte[] cn = tlv(0x31, seq(oid(OID_CN), tlv(0x0C, commonName.getBytes(StandardCharsets.UTF_8))));
        if (organization == null) return seq(cn);
        byte[] o = tlv(0x31, seq(oid(OID_O), tlv(0x0C, organization.getBytes(StandardCharsets.UTF_8))));
        return seq(o, cn);
    }

    static void reset() {
        synchronized (AttestationCerts.class) {
            rootKeys = null;
            rootCert = null;
        }
    }
}
