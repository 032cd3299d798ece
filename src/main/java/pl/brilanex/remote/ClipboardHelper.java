/*
 * Puts normalized plain text on the system clipboard, flagged as sensitive, and reports its
 * SHA-256 so a caller can compare content without the text itself.
 */
package pl.brilanex.remote;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.os.PersistableBundle;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public final class ClipboardHelper {
public String text;

// Normalizes line endings to LF and rejects text with NUL characters or over 60 KiB.
public static String normalize(String text) {
    // CRLF is replaced before lone CR, so "\r\n" becomes one LF rather than two.
    final String normalized = text.replace("\r\n", "\n").replace('\r', '\n');
    // The 61440-byte limit applies to the normalized UTF-8 form, so CRLF input shrinks by one byte
    // per line before the check.
    if (normalized.indexOf('\0') >= 0 || normalized.getBytes(StandardCharsets.UTF_8).length > 60 * 1024) throw new IllegalArgumentException();
    return normalized;
}

// Puts the text on the clipboard marked as sensitive and returns its SHA-256 as hex.
public final String setText(HostService service, String requested) throws NoSuchAlgorithmException {
    // normalize throws before the clipboard is touched; the text field keeps the last accepted
    // value.
    text = normalize(requested); final ClipData data = ClipData.newPlainText("Brilanex Remote", text);
    final PersistableBundle extras = new PersistableBundle(); extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true); data.getDescription().setExtras(extras);
    service.getSystemService(ClipboardManager.class).setPrimaryClip(data);
    if (text == null) return "";
    final byte[] sourceHash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
    // Each byte becomes two lowercase hex digits, giving a 64-character string.
    final StringBuilder hash = new StringBuilder(); for (byte b : sourceHash) hash.append(String.format(Locale.ROOT, "%02x", b & 0xff));
    return hash.toString();
}
}
