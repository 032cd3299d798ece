/*
 * Records a fixed set of app events as encrypted lines in app-private log files, and builds a
 * diagnostics report in the cache directory. Each record is sealed by encrypt with a fresh AES-GCM
 * key, and that key is wrapped with an embedded RSA public key, so the device alone cannot read
 * the records back. Before both logging and reporting, older plaintext .jsonl logs are
 * re-encrypted into .mrlog files and deleted. logEvent and createReport are synchronized on the
 * class, so rotation, migration and report reading do not overlap between them.
 */
package pl.brilanex.remote;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashSet;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Diagnostics {
/**
 * Event names outside this set are dropped by logEvent without writing anything.
 */
public static final HashSet<String> allowedEvents = new HashSet<>(Arrays.asList("started", "offline", "online", "connecting", "connected", "failed", "SESSION_ENDED", "AUTH_FAILED", "NETWORK_ERROR", "NETWORK_UNREACHABLE", "TIMEOUT", "DISCONNECTED", "DAILY_LIMIT_REACHED", "STORAGE_ERROR", "ACCOUNT_CHECK_TIMEOUT", "HOST_CODEC_ERROR", "HOST_SESSION_ERROR", "OWNER_DISCONNECTED"));

/**
 * Writes one record per line; the record bytes are base64 JSON from encrypt, so they contain no
 * raw newline.
 */
public static void appendRecord(File file, byte[] record) throws IOException {
    try (final FileOutputStream out = new FileOutputStream(file, true)) {
        out.write(record);
        out.write('\n');
    }
    // Permissions are first removed for everyone, owner included, then granted back to the owner
    // only; reversing the pairs would leave the owner without access.
    file.setReadable(false, false);
    file.setReadable(true, true);
    file.setWritable(false, false);
    file.setWritable(true, true);
}
public static synchronized File createReport(MainActivity activity) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
    // Migration runs first so lines from legacy plaintext logs are already encrypted and present
    // in the files read below.
    migrateLegacyFiles(activity); final ByteArrayOutputStream output = new ByteArrayOutputStream(); output.write("BRILANEX-DIAGNOSTICS-2\n".getBytes(StandardCharsets.UTF_8));
    output.write(encrypt(new JSONObject().put("platform", "android").put("version", "0.4.3").put("os_version", Build.VERSION.RELEASE).put("created", System.currentTimeMillis()).toString().getBytes(StandardCharsets.UTF_8))); output.write('\n');
    // The previous log is read before the current one to keep time order. Lines of 65536 bytes or
    // more are skipped, and a line is kept only if the total, header included, stays within 524288
    // bytes, so a shorter later line can still fit after a longer one is dropped.
    for (final String name : new String[]{"tester.previous.mrlog", "tester.mrlog"}) { final File log = new File(activity.getFilesDir(), name); if (!log.isFile()) continue; try (final BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(log), StandardCharsets.UTF_8))) { for (String line; (line = reader.readLine()) != null; ) { final byte[] row = line.getBytes(StandardCharsets.UTF_8); if (row.length < 65536 && output.size() + row.length + 1 <= 524288) { output.write(row); output.write('\n'); } } } }
    // Each call overwrites the same report file in the cache directory.
    final File report = new File(activity.getCacheDir(), "Brilanex-diagnostics.mrlog"); try (final FileOutputStream out = new FileOutputStream(report)) { output.writeTo(out); } return report;
}
public static void migrateLegacyFiles(Context context) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    for (final String base : new String[]{"tester.previous", "tester"}) {
        final File legacy = new File(context.getFilesDir(), base + ".jsonl");
        if (!legacy.isFile()) continue;
        final File encrypted = new File(context.getFilesDir(), base + ".mrlog");
        try (final BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(legacy), StandardCharsets.UTF_8))) {
            int processed = 0;
            // At most 500 lines per legacy file are read, skipped or malformed lines included.
            for (String line; processed < 500 && (line = reader.readLine()) != null; processed++) {
                // Overlong lines and lines that are not a JSON object are left out; valid ones are
                // re-serialized before sealing.
                if (line.length() > 32768) continue;
                try {
                    appendRecord(encrypted, encrypt(new JSONObject(line).toString().getBytes(StandardCharsets.UTF_8)));
                } catch (JSONException ignored) {
                }
            }
        }
        // A failed delete throws IOException, which stops the loop, ends createReport with the
        // error, and is swallowed inside logEvent.
        if (!legacy.delete()) throw new IOException("migration");
    }
}

/**
 * Never throws: every failure, including migration and encryption errors, drops the event
 * silently.
 */
public static synchronized void logEvent(Context context, String event) {
    if (!allowedEvents.contains(event)) return;
    try {
        migrateLegacyFiles(context);
        File file = new File(context.getFilesDir(), "tester.mrlog");
        // Past 131072 bytes the current log replaces the previous one; if the rename fails, this
        // event is not written.
        if (file.length() > 131072) {
            File previous = new File(context.getFilesDir(), "tester.previous.mrlog");
            previous.delete();
            if (!file.renameTo(previous)) return;
        }
        final String record = new JSONObject().put("time", System.currentTimeMillis()).put("platform", "android").put("version", "0.4.3").put("event", event).toString();
        appendRecord(file, encrypt(record.getBytes(StandardCharsets.UTF_8)));
    } catch (Exception ignored) {
    }
}
public static byte[] encrypt(byte[] record) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
    // A new random 256-bit key and 96-bit nonce are drawn per record, and the key is zeroed in the
    // finally block even when sealing fails.
    final byte[] key = new byte[32], nonce = new byte[12]; final SecureRandom random = new SecureRandom(); random.nextBytes(key); random.nextBytes(nonce);
    try {
        // The fixed associated data must be supplied again at decryption, or tag verification
        // fails.
        final Cipher aead = Cipher.getInstance("AES/GCM/NoPadding"); aead.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce)); aead.updateAAD("brilanex-diagnostics-v2:432d6bc6702f9f3db4ef93f3b93055da".getBytes(StandardCharsets.UTF_8));
        final byte[] sealed = aead.doFinal(record);
        final PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(android.util.Base64.decode("MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEA4CvuauyK0YQ58Vh3+UYH4S0Emp8uduLUS42bCdJp6JcHeKHiFCoAzu4ahZl5L+ZI7hAA67DAnvKdZnzse8d7FElx4F6vhFBR+YXhP8GgYT2TvC5wEv15HZd/wsD0aP4WT1FfWnhsIPx1vaz8+79Si3iju+DL0Kt6GSmlDOtGjYpf3j7pMp3SuhjAZt7bF6u11eEUCBAPct6d3Q6z4G5wLourynNPPlwLV88AGhlLvL+KEGNXujruXOvLqbmq0QRqBjZwUlxDMLQaE6xaageiBNmFbKN3Sh3Rz36RtVL5y57yeGNyKf/GFaz6hMrU1Dh1DCiKwCoY/WMzg0TGOXm9ydNlmDBHlLKerUxideQrMwYXS1JlhAobUQHimFCBVE1tdszdYNuczOsipx6mP8ytguUYR4iWlLt1f9BfcQkb8UAcNQlu+vzxeIQ+sTx/V4JTh60BLl2Gcvizxo+Uffc9ZbotGQObAp/TAoD+YI158G3iShFZlmINwiQ2U+aCzSs5AgMBAAE=", android.util.Base64.DEFAULT)));
        // OAEP uses SHA-256 both as the digest and inside MGF1, so the decryptor must use the same
        // pair.
        final Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding"); rsa.init(Cipher.ENCRYPT_MODE, publicKey, new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        // doFinal returns ciphertext followed by the 16-byte tag; they are split into d and t,
        // e.g. a 100-byte record gives 116 sealed bytes, 100 in d and 16 in t, while w holds the
        // wrapped key and n the nonce.
        return new JSONObject().put("v", 2).put("k", "432d6bc6702f9f3db4ef93f3b93055da").put("w", android.util.Base64.encodeToString(rsa.doFinal(key), android.util.Base64.NO_WRAP)).put("n", android.util.Base64.encodeToString(nonce, android.util.Base64.NO_WRAP)).put("d", android.util.Base64.encodeToString(Arrays.copyOf(sealed, sealed.length - 16), android.util.Base64.NO_WRAP)).put("t", android.util.Base64.encodeToString(Arrays.copyOfRange(sealed, sealed.length - 16, sealed.length), android.util.Base64.NO_WRAP)).toString().getBytes(StandardCharsets.UTF_8);
    } finally { Arrays.fill(key, (byte) 0); }
}
}
