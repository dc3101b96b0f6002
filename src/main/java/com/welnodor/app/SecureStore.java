/*
 * Stores named string records as AES-GCM encrypted files, one file per name, under a directory
 * excluded from backup. write passes each record through a .new file and keeps a .bak copy of the
 * previous ciphertext until the replacement is synced. read finishes or rolls back whatever an
 * interrupted write left behind, restoring from a valid .bak and deleting a stray .new. The key
 * comes from a KeyProvider, by default an AES key in the Android keystore. All public methods
 * synchronize on the instance.
 */
package com.welnodor.app;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * AES/GCM provides both privacy and tamper detection. A backup is retained only until the
 * replacement ciphertext has been synchronized, so power loss cannot leave the user with neither
 * the old nor the new credentials.
 */
public final class SecureStore {
    /**
     * Called for every encrypt and decrypt, so the key is not cached by this class.
     */
    interface KeyProvider { SecretKey get() throws Exception; }

    private static final SecureRandom RANDOM = new SecureRandom();
    private final File directory;
    private final KeyProvider keys;

    /**
     * Production uses the fixed "secure" subdirectory. The test constructor adds a random suffix,
     * so separate test runs never share records.
     */
    public SecureStore(Context context) {
        this(new File(context.getNoBackupFilesDir(), "secure"), SecureStore::androidKey);
    }

    /** Lets tests inject their own key provider and use an isolated directory. */
    SecureStore(Context context, KeyProvider keys) {
        this(new File(context.getNoBackupFilesDir(), "secure-test-" + UUID.randomUUID()), keys);
    }

    SecureStore(File directory, KeyProvider keys) {
        this.directory = directory;
        // A mkdirs failure is ignored here, but write checks again and throws if the directory
        // still cannot be created.
        directory.mkdirs();
        this.keys = keys;
    }

    /** Exposes the storage directory to tests. */
    File directoryForTest() { return directory; }

    /**
     * Creates the AES key under the fixed alias only when it is absent, and returns the stored key
     * on later calls. The key is limited to GCM without padding, for encrypting and decrypting.
     */
    private static SecretKey androidKey() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        String alias = "WelnoDor.Accounts.v1";
        if (!store.containsAlias(alias)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                    "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(alias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey(alias, null);
    }

    private File file(String name) {
        // The name is used in the file path and as authenticated data. It must be one or more
        // letters, digits, underscores or hyphens, so an empty name or one containing a slash or
        // dot throws before any file is touched.
        if (!name.matches("[a-zA-Z0-9_-]+")) throw new IllegalArgumentException();
        return new File(directory, name + ".enc");
    }

    private static File sibling(File source, String suffix) {
        return new File(source.getPath() + suffix);
    }

    private static boolean remove(File file) { return !file.exists() || file.delete(); }

    private static byte[] readFile(File file) throws IOException {
        try (InputStream input = new FileInputStream(file)) {
            return HttpClient.readBounded(input, 64 * 1024 * 1024);
        }
    }

    /**
     * Syncing the descriptor pushes the bytes to storage before write moves to its next step, and
     * the backup ordering depends on that.
     */
    private static void writeSynced(File file, byte[] bytes) throws IOException {
        try (FileOutputStream output = new FileOutputStream(file, false)) {
            output.write(bytes);
            output.flush();
            output.getFD().sync();
        }
    }

    private static void copySynced(File from, File to) throws IOException {
        try (InputStream input = new FileInputStream(from);
             FileOutputStream output = new FileOutputStream(to, false)) {
            byte[] buffer = new byte[32 * 1024];
            int count;
            while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
            output.flush();
            output.getFD().sync();
        }
    }

    private String decrypt(String name, byte[] bytes) throws Exception {
        // Layout is one version byte equal to 1, a 12-byte IV, then the ciphertext with its
        // 16-byte GCM tag. The minimum of 29 is 1 + 12 + 16, which is an empty value, and a 3-byte
        // value gives 32 bytes.
        if (bytes.length < 29 || bytes[0] != 1) throw new IOException("Kayıt biçimi geçersiz.");
        byte[] iv = Arrays.copyOfRange(bytes, 1, 13);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, keys.get(), new GCMParameterSpec(128, iv));
        // The record name is authenticated as associated data, so a ciphertext copied under
        // another name fails the tag check in doFinal.
        cipher.updateAAD(name.getBytes(StandardCharsets.UTF_8));
        return new String(cipher.doFinal(bytes, 13, bytes.length - 13), StandardCharsets.UTF_8);
    }

    private byte[] encrypt(String name, String value) throws Exception {
        byte[] iv = new byte[12];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        SecretKey key = keys.get();
        try {
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        } catch (InvalidAlgorithmParameterException unsupportedIv) {
            // Some hardware-backed Android keys reject an explicitly supplied IV but provide one.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            iv = cipher.getIV();
        }
        // decrypt always takes the IV from bytes 1 to 12, so a provider-chosen IV of any other
        // length could not be stored in this layout.
        if (iv == null || iv.length != 12) throw new IOException("Şifreleme IV üretilemedi.");
        cipher.updateAAD(name.getBytes(StandardCharsets.UTF_8));
        byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        byte[] result = new byte[1 + iv.length + encrypted.length];
        result[0] = 1;
        System.arraycopy(iv, 0, result, 1, iv.length);
        System.arraycopy(encrypted, 0, result, 13, encrypted.length);
        return result;
    }

    /**
     * Returns null when neither a primary nor a backup exists. A lone .new file is only deleted
     * and never promoted, so a write that stopped before reaching the primary reads back as
     * absent.
     */
    public synchronized String read(String name) throws Exception {
        File primary = file(name);
        File backup = sibling(primary, ".bak");
        File temporary = sibling(primary, ".new");
        if (primary.exists()) {
            try {
                String value = decrypt(name, readFile(primary));
                // A complete authenticated primary makes an older backup obsolete.
                if (backup.exists() && !remove(backup))
                    throw new IOException("Eski kayıt yedeği temizlenemedi.");
                if (temporary.exists()) remove(temporary);
                return value;
            } catch (Exception corrupt) {
                // Without a backup, a primary that fails to read or authenticate is reported as it
                // is and left in place.
                if (!backup.exists()) throw corrupt;
                try {
                    // A backup that authenticates is copied over the damaged primary before
                    // cleanup, so the next read finds a good primary. If the backup also fails,
                    // its exception is attached to the primary's as suppressed.
                    String value = decrypt(name, readFile(backup));
                    copySynced(backup, primary);
                    remove(backup);
                    remove(temporary);
                    return value;
                } catch (Exception backupCorrupt) {
                    corrupt.addSuppressed(backupCorrupt);
                    throw corrupt;
                }
            }
        }
        // With no primary but a backup present, the backup is restored the same way, and a decrypt
        // failure here is thrown directly.
        if (backup.exists()) {
            String value = decrypt(name, readFile(backup));
            copySynced(backup, primary);
            remove(backup);
            remove(temporary);
            return value;
        }
        if (temporary.exists()) remove(temporary);
        return null;
    }

    /**
     * Stale .new and .bak files are cleared first. The new ciphertext is then synced to .new, the
     * current primary is copied to .bak, and .new is copied over the primary. Only after that are
     * .new and .bak deleted. An encryption error therefore surfaces before the primary is touched.
     */
    public synchronized void write(String name, String value) throws Exception {
        File primary = file(name);
        File temporary = sibling(primary, ".new");
        File backup = sibling(primary, ".bak");
        if (!directory.exists() && !directory.mkdirs())
            throw new IOException("Kayıt dizini oluşturulamadı.");
        if (temporary.exists() && !remove(temporary))
            throw new IOException("Geçici kayıt temizlenemedi.");
        if (backup.exists() && !remove(backup))
            throw new IOException("Eski kayıt yedeği temizlenemedi.");
        writeSynced(temporary, encrypt(name, value));
        // Set only after this call has made a backup, so a rollback never copies a .bak that this
        // call did not write.
        boolean retainedBackup = false;
        try {
            if (primary.exists()) {
                copySynced(primary, backup);
                retainedBackup = true;
            }
            copySynced(temporary, primary);
            if (!remove(temporary)) throw new IOException("Geçici kayıt temizlenemedi.");
            if (backup.exists() && !remove(backup))
                throw new IOException("Kayıt yedeği temizlenemedi.");
        } catch (Exception failure) {
            // On failure, .new is dropped and the primary is restored from this call's backup. A
            // rollback error is attached to the original exception before it is rethrown.
            remove(temporary);
            if (retainedBackup && backup.exists()) {
                try {
                    copySynced(backup, primary);
                } catch (Exception rollback) {
                    failure.addSuppressed(rollback);
                }
            }
            throw failure;
        }
    }

    public synchronized void delete(String name) {
        File primary = file(name);
        // The results of these removals are not checked, so this method reports nothing about a
        // file it could not delete.
        remove(primary);
        remove(sibling(primary, ".bak"));
        remove(sibling(primary, ".new"));
    }

    /** Removes every ciphertext credential record and transaction artefact without touching key
     * material. A half-deleted secure directory must not be mistaken for a deleted account. */
    public synchronized void clear() throws IOException {
        File[] entries = directory.listFiles();
        // listFiles returns null both for a missing directory and for one that cannot be listed.
        // Only the second case is an error, because a missing directory holds no records.
        if (entries == null) {
            if (directory.exists()) throw new IOException("Kayıt dizini okunamadı.");
            return;
        }
        // Any subdirectory aborts the clear, and entries are deleted in listing order, so a
        // failure can leave earlier files already gone. A delete that returns false for a file
        // that no longer exists still counts as removed.
        for (File entry : entries)
            if (entry.isDirectory() || (!entry.delete() && entry.exists()))
                throw new IOException("Kayıt silinemedi.");
    }
}
