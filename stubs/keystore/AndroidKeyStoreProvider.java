// Stand-in for the Android Keystore's JCA provider ("AndroidKeyStore"), which Robolectric lacks: an
// in-memory key store with its HmacSHA256 and RSA generators and the KeyInfo a phone with a TEE
// gives. It does not enforce user authentication: a key that asks for it is usable without it.
package keystore;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.security.keystore.StrongBoxUnavailableException;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {
    /** Whether new keys report living in secure hardware (a TEE, as on most phones) or in software. */
    public static volatile boolean secureHardware = true;

    /** The entries by alias, shared by every KeyStore of the process. */
    static final Map<String, Entry> ENTRIES = Collections.synchronizedMap(new LinkedHashMap<>());

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for the Android Keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.HmacSHA256", HmacGenerator.class.getName());
        put("KeyPairGenerator.RSA", RsaGenerator.class.getName());
        put("KeyFactory.RSA", InfoFactory.class.getName());
        put("SecretKeyFactory.HmacSHA256", SecretInfoFactory.class.getName());
    }

    /** Adds the provider once (replacing another named AndroidKeyStore, e.g. from another class loader). */
    public static synchronized void install() {
        Provider present = Security.getProvider("AndroidKeyStore");
        if (present instanceof AndroidKeyStoreProvider) return;
        if (present != null) Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    static final class Entry {
        final Key key;
        final PublicKey publicKey;
        final KeyGenParameterSpec spec;
        final int keySize;
        final boolean inside = secureHardware;
        final Date created = new Date();

        Entry(Key key, PublicKey publicKey, KeyGenParameterSpec spec, int keySize) {
            this.key = key;
            this.publicKey = publicKey;
            this.spec = spec;
            this.keySize = keySize;
        }
    }

    static KeyGenParameterSpec spec(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("a KeyGenParameterSpec is needed");
        return (KeyGenParameterSpec) params;
    }

    static void checkBacking(KeyGenParameterSpec spec) {
        // A TEE phone without a StrongBox chip refuses StrongBox keys at generation.
        if (spec.isStrongBoxBacked()) throw new StrongBoxUnavailableException("no StrongBox on this device");
    }

    static KeyInfo info(Key key) throws InvalidKeySpecException {
        synchronized (ENTRIES) {
            for (Map.Entry<String, Entry> named : ENTRIES.entrySet()) {
                Entry e = named.getValue();
                if (e.spec == null || !e.key.equals(key)) continue;
                KeyGenParameterSpec s = e.spec;
                return new KeyInfo(named.getKey(), e.inside, KeyProperties.ORIGIN_GENERATED, e.keySize,
                    s.getKeyValidityStart(), s.getKeyValidityForOriginationEnd(), s.getKeyValidityForConsumptionEnd(),
                    s.getPurposes(), s.getEncryptionPaddings(), s.getSignaturePaddings(),
                    s.isDigestsSpecified() ? s.getDigests() : new String[0], s.getBlockModes(),
                    s.isUserAuthenticationRequired(), s.getUserAuthenticationValidityDurationSeconds(),
                    s.getUserAuthenticationType(), e.inside && s.isUserAuthenticationRequired(),
                    s.isUserAuthenticationValidWhileOnBody(), s.isUnlockedDeviceRequired(), s.isUserPresenceRequired(),
                    s.isInvalidatedByBiometricEnrollment(), s.isUserConfirmationRequired(),
                    e.inside ? KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT : KeyProperties.SECURITY_LEVEL_SOFTWARE,
                    KeyProperties.UNRESTRICTED_USAGE_COUNT);
            }
        }
        throw new InvalidKeySpecException("not a key of this store");
    }

    /** Only carries the public key, which is all callers read from it. */
    static final class PublicKeyCertificate extends Certificate {
        private final PublicKey publicKey;

        PublicKeyCertificate(PublicKey publicKey) {
            super("X.509");
            this.publicKey = publicKey;
        }

        @Override public PublicKey getPublicKey() { return publicKey; }

        /**
         * The Android Keystore hands out a self-signed X.509 certificate that encodes and
         * verifies; this one does neither.
         */
        @Override public byte[] getEncoded() throws CertificateEncodingException { throw new CertificateEncodingException("not encoded"); }

        @Override public void verify(PublicKey key) throws SignatureException { throw new SignatureException("not signed"); }

        @Override public void verify(PublicKey key, String provider) throws SignatureException { throw new SignatureException("not signed"); }

        @Override public String toString() { return "certificate of an " + publicKey.getAlgorithm() + " key"; }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            Entry e = ENTRIES.get(alias);
            return e == null ? null : e.key;
        }

        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[] {certificate};
        }

        @Override public Certificate engineGetCertificate(String alias) {
            Entry e = ENTRIES.get(alias);
            return e == null || e.publicKey == null ? null : new PublicKeyCertificate(e.publicKey);
        }

        @Override public Date engineGetCreationDate(String alias) {
            Entry e = ENTRIES.get(alias);
            return e == null ? null : e.created;
        }

        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // An entry set this way has no spec, so info() refuses its key, whereas the Android
            // Keystore also reports a KeyInfo for imported keys.
            ENTRIES.put(alias, new Entry(key, chain == null || chain.length == 0 ? null : chain[0].getPublicKey(), null, 0));
        }

        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("encoded keys are not taken");
        }

        @Override public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("certificate entries are not taken");
        }

        @Override public void engineDeleteEntry(String alias) { ENTRIES.remove(alias); }

        @Override public Enumeration<String> engineAliases() {
            synchronized (ENTRIES) {
                return Collections.enumeration(new ArrayList<>(ENTRIES.keySet()));
            }
        }

        @Override public boolean engineContainsAlias(String alias) { return ENTRIES.containsKey(alias); }

        @Override public int engineSize() { return ENTRIES.size(); }

        @Override public boolean engineIsKeyEntry(String alias) { return ENTRIES.containsKey(alias); }

        @Override public boolean engineIsCertificateEntry(String alias) { return false; }

        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }

        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }

        @Override public void engineLoad(InputStream stream, char[] password) {}
    }

    public static final class HmacGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override protected void engineInit(SecureRandom random) { throw new UnsupportedOperationException("a KeyGenParameterSpec is needed"); }

        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            spec = spec(params);
        }

        @Override protected void engineInit(int keySize, SecureRandom random) { engineInit(random); }

        @Override protected SecretKey engineGenerateKey() {
            checkBacking(spec);
            byte[] bytes = new byte[spec.getKeySize() > 0 ? spec.getKeySize() / 8 : 32];
            new SecureRandom().nextBytes(bytes);
            // The key material stays readable through getEncoded, unlike an Android Keystore key,
            // whose getEncoded gives null.
            SecretKey key = new SecretKeySpec(bytes, KeyProperties.KEY_ALGORITHM_HMAC_SHA256);
            ENTRIES.put(spec.getKeystoreAlias(), new Entry(key, null, spec, bytes.length * 8));
            return key;
        }
    }

    public static final class RsaGenerator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override public void initialize(int keySize, SecureRandom random) { throw new UnsupportedOperationException("a KeyGenParameterSpec is needed"); }

        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            spec = spec(params);
        }

        @Override public KeyPair generateKeyPair() {
            checkBacking(spec);
            int keySize = spec.getKeySize() > 0 ? spec.getKeySize() : 2048;
            try {
                // The platform's own RSA (an earlier provider) makes the pair; this store keeps it.
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(keySize);
                // The private key here is an ordinary exportable one, whereas an Android Keystore
                // private key never exposes its encoding.
                KeyPair pair = generator.generateKeyPair();
                ENTRIES.put(spec.getKeystoreAlias(), new Entry(pair.getPrivate(), pair.getPublic(), spec, keySize));
                return pair;
            } catch (NoSuchAlgorithmException e) {
                throw new ProviderException(e);
            }
        }
    }

    public static final class InfoFactory extends KeyFactorySpi {
        @Override protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException { throw new InvalidKeySpecException("not taken"); }

        @Override protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException { throw new InvalidKeySpecException("not taken"); }

        @Override protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
            if (!keySpec.isAssignableFrom(KeyInfo.class)) throw new InvalidKeySpecException("only KeyInfo");
            return keySpec.cast(info(key));
        }

        @Override protected Key engineTranslateKey(Key key) throws InvalidKeyException { throw new InvalidKeyException("not taken"); }
    }

    public static final class SecretInfoFactory extends SecretKeyFactorySpi {
        @Override protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException { throw new InvalidKeySpecException("not taken"); }

        @Override protected KeySpec engineGetKeySpec(SecretKey key, Class<?> keySpec) throws InvalidKeySpecException {
            if (!keySpec.isAssignableFrom(KeyInfo.class)) throw new InvalidKeySpecException("only KeyInfo");
            return info(key);
        }

        @Override protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException { throw new InvalidKeyException("not taken"); }
    }
}
