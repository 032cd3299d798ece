/*
 * Holds the app-wide chat store, a shared file store and one file-protocol handler per remote
 * session, reached through a lazily created singleton. handleRequest routes each request by its
 * protocol field either to that session's file handler or to the chat logic, collects the outgoing
 * frames in a JSON array and asks the UI to refresh after changes. addSession and removeSession
 * keep the sessions map and the remote label in step, and closeAll tears both down. Every public
 * instance method is synchronized on the instance.
 */
package pl.brilanex.remote;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppStorage {
	/**
	 * Set once by getInstance; every later call returns it, whatever context is passed.
	 */
	public static AppStorage instance;
	public final Context context;
	public final FileProtocol files;
	public final ChatStore messages;
	public String remoteName = "";
	public String owner = "";
	/**
	 * Keyed by session id; each handler is closed when its session is removed.
	 */
	public final HashMap<String, FileProtocol> sessions = new HashMap<>();

	/**
	 * Keeps the application context rather than the caller's, so the stores do not hold a
	 * short-lived component.
	 */
	public AppStorage(Context context) throws IOException {
		this.context = context.getApplicationContext();
		files = new FileProtocol(context.getApplicationContext());
		messages = new ChatStore(context.getApplicationContext());
	}

	/**
	 * Synchronized on the class, so concurrent first calls still build one instance; a throwing
	 * constructor leaves instance null for the next call.
	 */
	public static synchronized AppStorage getInstance(Context context) throws IOException {
		if (instance == null) instance = new AppStorage(context);
		return instance;
	}

	public static JSONObject protocolMessage(String type) {
		return ScreenShareManager.buildJson(
			"protocol", "rd-chat-v1", "type", type
		);
	}

	/**
	 * Records the text as an owner message, refreshes the UI without the new-message flag and
	 * returns the chat frame for the caller to send.
	 */
	public synchronized JSONObject ownerMessage(String text) {
		messages.addMessage("owner", text);
		MainActivity.refreshTools(false);
		return ScreenShareManager.buildJson(
			"protocol", "rd-chat-v1", "type", "message", "text", text
		);
	}

	/**
	 * Throws IllegalStateException for an unknown session id and IllegalArgumentException for an
	 * unknown protocol, unknown chat type or invalid field. The local files shadows the field, so
	 * requests use the session's own handler, not the shared one.
	 */
	public synchronized JSONObject handleRequest(String sessionId, JSONObject request) throws JSONException {
		FileProtocol files = sessions.get(sessionId);
		if (files == null) throw new IllegalStateException();
		JSONArray frames = new JSONArray();
		switch (request.optString("protocol")) {
			case "mr-files-v1": frames.put(files.handleRequest(request)); break;
			case "rd-chat-v1":
				switch (request.optString("type")) {
					case "open": break;
					// A hello gets three frames in this order: ready, this device's owner name as
					// identity, then clear-ready.
					case "hello":
						frames.put(protocolMessage("ready"))
							.put(
								ScreenShareManager.buildJson(
									"protocol", "rd-chat-v1", "type",
									"identity", "name", owner
								)
							)
							.put(protocolMessage("clear-ready"));
						break;
					case "identity": {
						String name = request.optString("name");
						// Rejects empty names, names over 160 UTF-8 bytes, and any name containing
						// CR, LF or NUL; for example, 81 two-byte letters make 162 bytes and fail
						// although the name is only 81 characters long.
						if (name.isEmpty()
							|| name.getBytes(StandardCharsets.UTF_8).length
								> 160
							|| name.contains("\n") || name.contains("\r")
							|| name.indexOf(0) >= 0)
							throw new IllegalArgumentException();
						remoteName = name;
						break;
					}
					case "history": {
						// A missing before field reads as 0 and is passed to loadHistory
						// unchanged; only negative values are refused.
						long before = request.optLong("before", 0);
						if (before < 0)
							throw new IllegalArgumentException();
						frames.put(protocolMessage("history-start"));
						JSONArray history = messages.loadHistory(before);
						for (int i = 0; i < history.length(); i++)
							frames.put(history.getJSONObject(i));
						// A full page of 50 means older messages may remain.
						frames.put(
							ScreenShareManager.buildJson(
								"protocol", "rd-chat-v1", "type",
								"history-end", "more",
								history.length() == 50
							)
						);
						break;
					}
					case "message":
						messages.addMessage(
							"remote",
							request.optString("text")
						);
						break;
					// Deletes every row of the messages table while holding the store's monitor,
					// then confirms with a cleared frame.
					case "clear":
						synchronized (messages) {
							messages.database.delete("messages", null, null);
						}
						frames.put(protocolMessage("cleared"));
						break;
					default: throw new IllegalArgumentException();
				}
				break;
			default: throw new IllegalArgumentException();
		}
		// The UI refresh runs after every chat request and after file requests whose op is finish,
		// mkdir, remove or move; the flag is true only for an incoming chat message.
		if (request.optString("protocol").equals("rd-chat-v1")
			|| Arrays.asList(
				"finish", "mkdir", "remove", "move"
			).contains(request.optString("op")))
			MainActivity.refreshTools(
				request.optString("protocol").equals("rd-chat-v1")
					&& request.optString("type").equals("message")
			);
		return ScreenShareManager.buildJson("frames", frames);
	}

	/**
	 * Each call overwrites owner with the given name, while an existing session id keeps its
	 * handler. The label switches to the count form at two or more sessions, for example
	 * "Komputery: 3", and is "Zdalny komputer" otherwise.
	 */
	public synchronized void addSession(String sessionId, String name) throws IOException {
		owner = name;
		if (!sessions.containsKey(sessionId))
			sessions.put(sessionId, new FileProtocol(context));
		remoteName = sessions.size() > 1
			? "Komputery: " + sessions.size()
			: "Zdalny komputer";
	}

	/**
	 * The snapshot uses history loaded with before 0 and the entries of the shared file store, not
	 * those of any session.
	 */
	public synchronized JSONObject getState() {
		return ScreenShareManager.buildJson(
			"op", "tools",
			"messages", messages.loadHistory(0),
			"files", files.listEntries(),
			"remote", remoteName
		);
	}

	public synchronized void removeSession(String sessionId) {
		FileProtocol removed = sessions.remove(sessionId);
		// Close failures are ignored, so the entry is removed and the label updated regardless.
		if (removed != null) try { removed.close(); } catch (Exception ignored) {}
		// The label follows the remaining count, as in addSession; none leaves it empty.
		remoteName = sessions.isEmpty() ? ""
			: sessions.size() > 1 ? "Komputery: " + sessions.size() : "Zdalny komputer";
	}

	public synchronized void closeAll() {
		// The keys are copied first because removeSession changes the map during the loop; the
		// reentrant lock lets those nested synchronized calls proceed.
		ArrayList<String> ids = new ArrayList<>(sessions.keySet());
		for (String id : ids) removeSession(id);
		try {
			files.close();
		} catch (Exception ignored) {}
		remoteName = "";
	}
}
