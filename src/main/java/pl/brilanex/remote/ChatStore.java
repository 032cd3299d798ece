/*
 * Keeps a chat log in a private SQLite database with one messages table of sender and text rows,
 * numbered by an autoincrement id. addMessage validates and rate-limits each insert, then trims
 * old rows. loadHistory pages backwards through the ids. All methods share one connection and are
 * synchronized on the store, so inserts, trims and reads never interleave.
 */
package pl.brilanex.remote;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChatStore implements AutoCloseable {
public final SQLiteDatabase database; public long lastPostTime;
/**
 * Opens or creates chat-v1.db in app-private storage and creates the table if it is absent, so a
 * fresh install works without any migration step.
 */
public ChatStore(Context c) { database = c.openOrCreateDatabase("chat-v1.db", Context.MODE_PRIVATE, null); database.execSQL("CREATE TABLE IF NOT EXISTS messages (id INTEGER PRIMARY KEY AUTOINCREMENT, sender TEXT NOT NULL, text TEXT NOT NULL)"); }
/**
 * Rejects null, whitespace-only text, text with a NUL, and text over 2000 UTF-8 bytes; the limit
 * counts bytes, so 700 three-byte characters (2100 bytes) fail.
 */
public static boolean isValidText(String text) {
    return text != null && !text.trim().isEmpty() && text.indexOf('\0') < 0 && text.getBytes(StandardCharsets.UTF_8).length <= 2000;
}
public final synchronized void addMessage(String sender, String text) {
    // Throws IllegalArgumentException for bad text, a sender other than owner or remote, or a post
    // under 100 ms after the previous accepted one; the delete keeps the newest 5000 ids, e.g. new
    // id 7000 removes ids below 2001.
    if (!isValidText(text) || !Arrays.asList("owner", "remote").contains(sender) || SystemClock.elapsedRealtime() - lastPostTime < 100) throw new IllegalArgumentException(); lastPostTime = SystemClock.elapsedRealtime(); final ContentValues values = new ContentValues(); values.put("sender", sender); values.put("text", text); final long id = database.insertOrThrow("messages", null, values); database.execSQL("DELETE FROM messages WHERE id < ?", new Object[]{Math.max(0L, id - 4999)}); ScreenShareManager.buildJson("protocol", "rd-chat-v1", "type", "history-item", "number", id, "from", sender, "text", text); }
/**
 * A beforeId of 0 means start from the newest; the 50 rows are read newest-first for the LIMIT,
 * then reversed so the array is oldest-to-newest.
 */
public final synchronized JSONArray loadHistory(long beforeId) { final ArrayList<JSONObject> rows = new ArrayList<>(); try (final Cursor cursor = database.rawQuery("SELECT id,sender,text FROM messages WHERE id<? ORDER BY id DESC LIMIT 50", new String[]{Long.toString(beforeId == 0 ? Long.MAX_VALUE : beforeId)})) { while (cursor.moveToNext()) rows.add(ScreenShareManager.buildJson("protocol", "rd-chat-v1", "type", "history-item", "number", cursor.getLong(0), "from", cursor.getString(1), "text", cursor.getString(2))); } Collections.reverse(rows); final JSONArray array = new JSONArray(); for (JSONObject row : rows) array.put(row); return array; }
@Override public final synchronized void close() { database.close(); }
}
