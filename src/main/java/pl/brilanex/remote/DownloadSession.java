/*
 * Receives a file from a web page over a WebMessagePort and writes it into the shared Downloads
 * collection through MediaStore. stream, uri, fileName, bytesWritten and startedAt describe the
 * one download in progress; reset clears them and deletes any unpublished entry. Messages must
 * come in order begin, chunk..., end. A chunk or end with no open stream fails into the catch
 * path, which resets and replies with an error.
 */
package pl.brilanex.remote;

import android.content.ContentValues;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.OutputStream;

import org.json.JSONObject;

public final class DownloadSession {
/**
 * port is set from outside, by ResultCallback, and stays null until then, so no replies are sent
 * before it is set.
 */
public final MainActivity activity; public final WebView webView; public WebMessagePort port; public long startedAt; public OutputStream stream; public Uri uri; public String fileName = ""; public long bytesWritten;

/**
 * 268435456 bytes, enforced on the declared size at begin and on the running total of decoded
 * chunks.
 */
private static final long LIMIT = 256L * 1024 * 1024;

public DownloadSession(MainActivity activity, WebView webView) { this.activity = activity; this.webView = webView; }

public final void reset() {
    try { if (stream != null) stream.close(); } catch (Exception ignored) { } stream = null;
    // After end, uri is already null, so reset never deletes a published file.
    if (uri != null) try { activity.getContentResolver().delete(uri, null, null); } catch (Exception ignored) { } uri = null; fileName = ""; bytesWritten = 0;
}
/**
 * Closing the port also stops sendReply, which checks for a null port.
 */
public final void close() { reset(); if (port != null) port.close(); port = null; }
/**
 * Replies as {"reply": id, "error": flag}; an id of 0 or less gets no reply, and posting errors
 * are ignored.
 */
public final void sendReply(int id, boolean error) { final WebMessagePort current = port; if (current == null || id <= 0) return; try { current.postMessage(new WebMessage(new JSONObject().put("reply", id).put("error", error).toString())); } catch (Exception ignored) { } }
/**
 * One message from the page: begin opens a pending file in Downloads, chunk appends base64 data,
 * end publishes the file and abort drops it. Every begin, chunk and end is answered; any failure
 * deletes the partial file.
 */
public final void receive(String data) {
    // Declared outside try so the catch can answer the right id; if parsing fails it stays 0 and
    // no reply goes out.
    int id = 0;
    try {
        final JSONObject message = new JSONObject(data); id = message.optInt("id");
        switch (message.optString("op")) {
            case "begin": {
                // A download started under 60 s ago is still running; an older one is abandoned.
                if (stream != null && SystemClock.elapsedRealtime() - startedAt < 60_000) { sendReply(id, true); showToast("Poczekaj na zako\u0144czenie pobierania."); return; }
                reset();
                // A missing size reads as 0 and passes, leaving only the per-chunk total to
                // enforce the limit.
                if (message.optLong("size") > LIMIT) { sendReply(id, true); showToast("Nie uda\u0142o si\u0119 zapisa\u0107 pliku (limit 256 MB)."); return; }
                final ContentValues values = new ContentValues(); values.put(MediaStore.Downloads.DISPLAY_NAME, message.getString("name")); values.put(MediaStore.Downloads.MIME_TYPE, message.optString("type", "application/octet-stream")); values.put(MediaStore.Downloads.IS_PENDING, 1);
                // IS_PENDING 1 keeps the entry hidden until end sets it to 0.
                uri = activity.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values); stream = activity.getContentResolver().openOutputStream(uri);
                fileName = message.getString("name"); startedAt = SystemClock.elapsedRealtime();
                showToast("Pobieranie"); break;
            }
            case "chunk": {
                // Invalid base64 throws IllegalArgumentException and takes the error path,
                // deleting the partial file.
                final byte[] bytes = Base64.decode(message.getString("data"), Base64.NO_WRAP);
                // For example, with LIMIT minus 10 bytes written, a 20-byte chunk exceeds the
                // limit, so the entry is deleted before anything is written.
                if (bytesWritten + bytes.length > LIMIT) { reset(); sendReply(id, true); showToast("Nie uda\u0142o si\u0119 zapisa\u0107 pliku (limit 256 MB)."); return; }
                stream.write(bytes); bytesWritten += bytes.length; break;
            }
            case "end": {
                stream.close(); stream = null;
                final ContentValues values = new ContentValues(); values.put(MediaStore.Downloads.IS_PENDING, 0); activity.getContentResolver().update(uri, values, null, null);
                uri = null; fileName = ""; bytesWritten = 0; break;
            }
            // abort and unknown ops get no reply, unlike begin, chunk and end.
            case "abort": reset(); return;
            default: return;
        }
        sendReply(id, false);
    } catch (Exception e) { reset(); sendReply(id, true); showToast("Nie uda\u0142o si\u0119 zapisa\u0107 pliku."); }
}
public final void showToast(String message) { Toast.makeText(activity, Localizer.translate(activity, message), Toast.LENGTH_LONG).show(); }
}
