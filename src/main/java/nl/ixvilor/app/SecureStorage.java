/*
 * Keeps app secrets encrypted with keys held in the Android Keystore, in three modes chosen by the
 * constructor: an audio cache of AES-GCM files named by the URL's SHA-256, a SharedPreferences
 * store of Base64 AES-GCM strings, and a lazily created RSA device key pair used to unwrap content
 * keys. The shared fields store and key change type with the mode, so each method works only on an
 * instance built for its mode. The file and preference methods cast key to SecretKey, and the
 * device-key methods cast it to KeyPair. Methods that touch key are synchronized on the instance.
 */
package nl.ixvilor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Keystore aliases persist between runs, so a key generated once under an alias is reused by every
 * later instance of the same mode.
 */
public final class SecureStorage {
    /**
     * Renaming any alias makes earlier data unreadable, because a fresh key is generated under the
     * new alias; renaming PREFS points the store at a different preferences file.
     */
    private static final String DEVICE_KEY = "rk-device-v2";
    private static final String STORE_KEY = "rk-store-v1";
    private static final String AUDIO_KEY = "rk-audio-cache-v1";
    private static final String PREFS = "rk_secure_v1";
    // A KeyStore, SharedPreferences or the audio cache directory, depending on the constructor used
    public final Object store;
    // The AES key of the store, or the device RSA key pair once loaded
    public Serializable key;
    /**
     * Any storeKind other than 2 falls to the default branch and builds the audio cache, while 2
     * builds the preference store. Each branch creates its 256-bit GCM key only when the alias is
     * missing, then reads it back, so a failed read throws instead of leaving key null.
     */
    public SecureStorage(Context ctx, int storeKind) throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        switch (storeKind) {
            default:
                store = new File(ctx.getApplicationContext().getFilesDir(), "rk-audio-cache");
                // The directory must exist before any write, and mkdirs is attempted only when it
                // is missing.
                if (!((File) store).exists() && !((File) store).mkdirs()) throw new IllegalStateException("audio cache directory unavailable");
                KeyStore androidKeyStore = KeyStore.getInstance("AndroidKeyStore");
                androidKeyStore.load(null);
                if (!androidKeyStore.containsAlias(AUDIO_KEY)) {
                    KeyGenerator aesKeyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                    KeyGenParameterSpec aesSpec = new KeyGenParameterSpec.Builder(AUDIO_KEY, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                            .setKeySize(256)
                            .setUserAuthenticationRequired(false)
                            .build();
                    aesKeyGenerator.init(aesSpec);
                    aesKeyGenerator.generateKey();
                }
                key = (SecretKey) androidKeyStore.getKey(AUDIO_KEY, null);
                if (key == null) throw new IllegalStateException("audio cache key unavailable");
                break;
            case 2:
                store = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                KeyStore secondaryAndroidKeyStore = KeyStore.getInstance("AndroidKeyStore");
                secondaryAndroidKeyStore.load(null);
                if (!secondaryAndroidKeyStore.containsAlias(STORE_KEY)) {
                    KeyGenerator secondaryAesKeyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                    KeyGenParameterSpec aesKeySpec = new KeyGenParameterSpec.Builder(STORE_KEY, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                            .setKeySize(256)
                            .setUserAuthenticationRequired(false)
                            .build();
                    secondaryAesKeyGenerator.init(aesKeySpec);
                    secondaryAesKeyGenerator.generateKey();
                }
                key = (SecretKey) secondaryAndroidKeyStore.getKey(STORE_KEY, null);
                if (key == null) throw new IllegalStateException("secure store key unavailable");
                break;
        }
    }
    /**
     * Builds the RSA label from the key id and passes it with the wrapped bytes to rsaUnwrap; for
     * example, kid "a1" gives the UTF-8 bytes of "ixvilor-v2|a1". Needs an instance from the
     * no-argument constructor.
     */
    public synchronized byte[] unwrapKey(String kid, byte[] wrapped) throws InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, ContentException {
        return rsaUnwrap(wrapped, ("ixvilor-v2|" + kid).getBytes(StandardCharsets.UTF_8));
    }
    /**
     * Stores the value as decimal text under the preference name lastSeen, so 1700 becomes "1700".
     * Only valid on the preference store instance.
     */
    public synchronized void recordLastSeen(long value) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        writeSecureString("lastSeen", Long.toString(value));
    }
    /**
     * Returns null for a bad URL, a missing entry or any read or decryption failure, so callers
     * cannot tell a cache miss from a damaged file.
     */
    public synchronized byte[] readAudio(String url) {
        if (url == null || url.isEmpty() || url.length() > 4096) return null;
        File file = cacheFile(url);
        if (!file.isFile()) return null;
        try {
            // File layout: 12-byte IV followed by the GCM ciphertext; the URL is the AAD
            byte[] blob = SecureStorage.readFile(file);
            // A blob of 12 bytes or fewer has nothing after the IV and is treated as a miss.
            if (blob.length <= 12) return null;
            byte[] iv = Arrays.copyOfRange(blob, 0, 12);
            byte[] ciphertext = Arrays.copyOfRange(blob, 12, blob.length);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, (SecretKey) key, new GCMParameterSpec(128, iv));
            // The URL is fed in as additional authenticated data, so a file decrypts only with the
            // URL it was written for; with any other URL the tag check fails and null is returned.
            cipher.updateAAD(url.getBytes(StandardCharsets.UTF_8));
            return cipher.doFinal(ciphertext);
        } catch (Exception ignored) {
            return null;
        }
    }
    /**
     * Empty input is rejected before any encryption, as are URLs over 4096 characters and data
     * over 12 * 1024 * 1024 = 12582912 bytes.
     */
    public synchronized void writeAudio(String url, byte[] data) throws IOException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (url == null || url.isEmpty() || url.length() > 4096) throw new IllegalArgumentException("audio url");
        if (data == null || data.length == 0 || data.length > 12 * 1024 * 1024) throw new IllegalArgumentException("audio data");
        File[] files = ((File) store).listFiles();
        // The 4096-entry cap counts every file in the directory, temporary ones included. The
        // check is skipped when the URL already has an entry, so overwriting never fails for being
        // full.
        if (files != null && files.length >= 4096 && !cacheFile(url).exists()) throw new IllegalStateException("audio cache full");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, (SecretKey) key);
        // The provider picks the IV on init, and it is stored in front of the ciphertext because
        // readAudio takes the first 12 bytes as the IV.
        byte[] iv = cipher.getIV();
        cipher.updateAAD(url.getBytes(StandardCharsets.UTF_8));
        byte[] ciphertext = cipher.doFinal(data);
        byte[] blob = new byte[iv.length + ciphertext.length];
        System.arraycopy(iv, 0, blob, 0, iv.length);
        System.arraycopy(ciphertext, 0, blob, iv.length, ciphertext.length);
        File file = cacheFile(url);
        // Write to a temporary file first, then rename it into place
        File temporary = new File((File) store, file.getName() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(blob);
            // The data is synced to disk before the rename, so the final name is not given to a
            // file whose contents may still be unwritten.
            output.getFD().sync();
        }
        // On rename failure the temporary file is deleted so it does not linger and count toward
        // the cap.
        if (!temporary.renameTo(file)) {
            temporary.delete();
            throw new IllegalStateException("audio cache rename failed");
        }
    }
    /**
     * Returns null both when the name is absent and when the stored text is not valid Base64 or
     * fails decryption. 13 bytes is the smallest blob holding a 12-byte IV and at least one more
     * byte. The parameter key shadows the field, hence this.key below.
     */
    public synchronized String readSecureString(String key) {
        String encoded = ((SharedPreferences) store).getString(key, null);
        if (encoded == null) return null;
        try {
            byte[] blob = Base64.decode(encoded, Base64.NO_WRAP);
            if (blob.length < 13) return null;
            byte[] iv = new byte[12];
            System.arraycopy(blob, 0, iv, 0, iv.length);
            byte[] ciphertext = new byte[blob.length - iv.length];
            System.arraycopy(blob, iv.length, ciphertext, 0, ciphertext.length);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, (SecretKey) this.key, new GCMParameterSpec(128, iv));
            return new String(cipher.doFinal(ciphertext), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            return null;
        }
    }
    /**
     * value must be non-null. The blob is the IV followed by the ciphertext and tag, Base64
     * encoded without line breaks. commit writes synchronously, and a false result is turned into
     * an exception.
     */
    public synchronized void writeSecureString(String key, String value) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, (SecretKey) this.key);
        byte[] iv = cipher.getIV();
        byte[] ciphertext = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        byte[] blob = new byte[iv.length + ciphertext.length];
        System.arraycopy(iv, 0, blob, 0, iv.length);
        System.arraycopy(ciphertext, 0, blob, iv.length, ciphertext.length);
        if (!((SharedPreferences) store).edit().putString(key, Base64.encodeToString(blob, Base64.NO_WRAP)).commit()) {
            throw new IllegalStateException("secure store write failed");
        }
    }
    /**
     * Reads the whole file into memory in 16 KiB chunks; cache blobs can reach 12 MiB plus IV and
     * tag.
     */
    public static byte[] readFile(File file) throws IOException {
        try (InputStream input = new FileInputStream(file); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            return output.toByteArray();
        }
    }
    /**
     * The hex SHA-256 of the UTF-8 URL is always 64 characters, so cache names are 68 characters
     * with .bin whatever the URL length.
     */
    public File cacheFile(String url) {
        return new File((File) store, Hashing.sha256Hex(url.getBytes(StandardCharsets.UTF_8)) + ".bin");
    }
    /**
     * The cipher does only the raw RSA operation, and its output and the label go to
     * SecurityHelper.unwrapOaep. Errors while fetching the key pair propagate as thrown, while any
     * failure in the decryption step is wrapped in ContentException with the message keystore.
     */
    public synchronized byte[] rsaUnwrap(byte[] wrapped, byte[] label) throws InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, ContentException {
        java.security.PrivateKey priv = getDeviceKeyPair().getPrivate();
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, priv);
            return SecurityHelper.unwrapOaep(cipher.doFinal(wrapped), label);
        } catch (Exception e) {
            throw new ContentException("keystore", e);
        }
    }
    /**
     * Loads or creates the device key pair once and caches it in key. Requires the no-argument
     * constructor, where store is the KeyStore and key starts null.
     */
    public synchronized KeyPair getDeviceKeyPair() throws InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException {
        KeyPair cached = (KeyPair) key;
        if (cached != null) return cached;
        if (!((KeyStore) store).containsAlias(DEVICE_KEY)) {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            // 3072-bit RSA with NoPadding and randomized encryption not required, which is what
            // lets rsaUnwrap run the raw RSA operation.
            KeyGenParameterSpec.Builder spec = new KeyGenParameterSpec.Builder(DEVICE_KEY, 3)
                    .setKeySize(3072).setEncryptionPaddings("NoPadding").setUserAuthenticationRequired(false).setRandomizedEncryptionRequired(false);
            try {
                // If setting both digests throws, only SHA-256 is registered.
                spec.setDigests("SHA-256", "SHA-1");
            } catch (Throwable ignored) {
                spec.setDigests("SHA-256");
            }
            kpg.initialize(spec.build());
            key = kpg.generateKeyPair();
        } else {
            // An existing alias yields the private key handle and the public key from its
            // certificate. If either is missing the call throws rather than generating a new pair
            // over the alias.
            PrivateKey pkey = (PrivateKey) ((KeyStore) store).getKey(DEVICE_KEY, null);
            java.security.cert.Certificate cert = ((KeyStore) store).getCertificate(DEVICE_KEY);
            if (pkey == null || cert == null) throw new IllegalStateException("device key is unavailable");
            key = new KeyPair(cert.getPublicKey(), pkey);
        }
        return (KeyPair) key;
    }
    public synchronized String getPublicKeyBase64() throws InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException {
        // URL-safe Base64 of the encoded public key, without padding or line breaks.
        return Base64.encodeToString(getDeviceKeyPair().getPublic().getEncoded(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
    public synchronized String getPublicKeyFingerprint() throws InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException {
        // The fingerprint is the SHA-256 of that same encoding, 32 bytes, which unpadded Base64
        // renders as 43 characters.
        return Base64.encodeToString(Hashing.sha256(getDeviceKeyPair().getPublic().getEncoded()), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
    /**
     * Device-key mode: key stays null until getDeviceKeyPair first runs.
     */
    public SecureStorage() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        store = KeyStore.getInstance("AndroidKeyStore");
        ((KeyStore) store).load(null);
    }
}
