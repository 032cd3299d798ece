/*
 * Serves a JSON request-response file protocol, tagged "mr-files-v1", confined to one "Brilanex
 * Remote" directory. handleRequest dispatches on "op" and passes every client path through
 * resolvePath. Each reply echoes the id and sets ok, and on failure it carries one error code from
 * a fixed set. At most one upload runs at a time: begin, then ordered write chunks, then finish or
 * cancel, with data staged in a hidden temp file. At most one file is open for reading: read-open,
 * read, read-close. importFromUri copies a content URI into the root the same way, and close
 * discards any open upload and read.
 */
package pl.brilanex.remote;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.util.Base64;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FileProtocol implements Closeable {
	/**
	 * Partial files carry this prefix. Listing skips them and resolvePath rejects any component
	 * starting with it, so clients can neither see nor address unfinished transfers.
	 */
	private static final String TMP_PREFIX = ".brilanex-transfer-";

	public final File rootDir;

	/**
	 * Set by begin and cleared by finish or abortWrite; tempFile is the staging file that is
	 * renamed onto targetFile.
	 */
	public File targetFile, tempFile;
	public boolean overwrite;
	/**
	 * Size and modification time of the target at begin; finish compares them to detect a change.
	 * For a target that did not exist, File returns 0 for both.
	 */
	public long existingSize, existingModified;
	public RandomAccessFile writeFile;
	/**
	 * writtenSize is also the only offset the next write may use; expectedSize is the total
	 * declared in begin.
	 */
	public long writtenSize, expectedSize;
	public RandomAccessFile readFile;
	/**
	 * Length of the file opened by read-open; read uses it to bound offsets and chunk sizes.
	 */
	public long readSize;

	public FileProtocol(Context context) throws IOException {
		// getExternalFilesDir can return null, for example when external storage is unavailable,
		// and then internal app storage is used instead.
		var publicRoot = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		this.rootDir = new File(publicRoot != null ? publicRoot : context.getFilesDir(), "Brilanex Remote");
		// The constructor fails if the root can be neither found nor created.
		if(!rootDir.isDirectory() && !rootDir.mkdirs())
			throw new IOException();
	}

	public final synchronized JSONObject handleRequest(JSONObject request) {
		// The reply starts with ok false, so any exception thrown below leaves it false.
		var response = ScreenShareManager.buildJson("protocol", "mr-files-v1", "id", request.optInt("id"), "ok", false);
		try {
			// The id must lie in 1 to 1000000000 and the request text in 65536 characters. A full
			// 32768-byte chunk encodes to 43692 Base64 characters, which fits.
			if(request.optInt("id") < 1 || request.optInt("id") > 1_000_000_000 || request.toString().length() > 65_536)
				throw new IOException("INVALID_REQUEST");
			var op = request.optString("op");
			var path = request.optString("path");
			switch(op) {
			case "list" -> {
				var directory = resolvePath(path);
				var files = directory.listFiles();
				// listFiles returns null for a missing path or a non-directory, which is reported
				// as NOT_FOUND.
				if(files == null) throw new IOException("NOT_FOUND");
				// Sorting by name keeps offsets stable between pages while the directory is
				// unchanged.
				Arrays.sort(files, Comparator.comparing(File::getName));
				var offset = request.optInt("offset", 0);
				if(offset < 0 || offset > 100_000) throw new IOException("INVALID_REQUEST");
				var entries = new JSONArray();
				var bytes = 0;
				var index = offset;
				// A page holds at most 200 entries and about 54000 bytes of entry JSON. Skipped
				// entries still advance the index, so "next" indexes the sorted array rather than
				// counting returned entries. For example, 250 regular files from offset 0 give 200
				// entries and next 200.
				while(index < files.length && entries.length() < 200) {
					var file = files[index++];
					var name = file.getName();
					if(name.startsWith(TMP_PREFIX) || Files.isSymbolicLink(file.toPath()) || !file.isFile() && !file.isDirectory())
						continue;
					// The modification time is sent in seconds; directories report size 0.
					var entry = ScreenShareManager.buildJson("name", name, "directory", file.isDirectory(), "size", file.isFile() ? file.length() : 0L, "modified", file.lastModified() / 1000L, "hidden", file.isHidden());
					bytes += entry.toString().getBytes(StandardCharsets.UTF_8).length;
					if(bytes > 54_000) {
						// The entry that did not fit is the next page's first one.
						index--;
						break;
					}
					entries.put(entry);
				}
				// "next" is present only when truncated is true.
				response.put("entries", entries).put("path", path).put("truncated", index < files.length);
				if(index < files.length) response.put("next", index);
			}
			// The advertised chunk of 32768 bytes and the size of 2147483648 bytes match the
			// limits enforced by write, begin and read-open.
			case "hello" -> response.put("platform", "android").put("features", new JSONArray(Arrays.asList("directories-v2", "locations-v1", "move-v1", "overwrite-v1")))
				.put("locations", new JSONArray().put(ScreenShareManager.buildJson("id", "shared", "name", "Brilanex Remote"))).put("location", "shared").put("root", "Brilanex Remote").put("path", ".").put("chunk", 32_768).put("size", 2_147_483_648L);
			case "location" -> {
				if(!path.equals("shared")) throw new IOException("NOT_FOUND");
				// Switching location is refused while an upload or read is open.
				if(writeFile != null || readFile != null) throw new IOException("BUSY");
				response.put("root", "Brilanex Remote").put("path", ".").put("location", "shared");
			}
			case "mkdir" -> {
				var directory = resolvePath(path);
				// mkdir creates only the last component, so the parent must already exist; an
				// existing directory counts as success.
				if(directory.equals(rootDir) || writeFile != null) throw new IOException("INVALID_REQUEST");
				var existing = directory.exists();
				if(existing && !directory.isDirectory()) throw new IOException("EXISTS");
				if(!existing && !directory.mkdir()) throw new IOException();
			}
			case "remove" -> {
				var target = resolvePath(path);
				if(target.equals(rootDir) || writeFile != null || readFile != null) throw new IOException("BUSY");
				// The one-element array is a counter shared across the whole recursion.
				deleteRecursive(target, 0, new int[]{0});
			}
			case "move" -> {
				var source = resolvePath(path);
				var destination = resolvePath(request.optString("target"));
				if(source.equals(rootDir) || destination.equals(rootDir) || writeFile != null || readFile != null || !source.exists()) throw new IOException("INVALID_REQUEST");
				// This checks first, so an existing destination is reported as EXISTS before any
				// move is attempted.
				if(destination.exists()) throw new IOException("EXISTS");
				Files.move(source.toPath(), destination.toPath());
			}
			case "begin" -> {
				if(writeFile != null) throw new IOException("BUSY");
				var target = resolvePath(path);
				// A missing size defaults to -1 and is rejected.
				var expected = request.optLong("size", -1);
				if(target.equals(rootDir) || expected < 0 || expected > 2_147_483_648L) throw new IOException("INVALID_REQUEST");
				overwrite = request.optBoolean("overwrite");
				// An existing target is allowed only with overwrite set and only if it is a
				// regular file.
				if(target.exists() && (!overwrite || !target.isFile())) throw new IOException("EXISTS");
				targetFile = target;
				expectedSize = expected;
				writtenSize = 0;
				existingSize = target.length();
				existingModified = target.lastModified();
				// The temp file is created in the target's directory, so the final rename stays
				// within one directory.
				tempFile = File.createTempFile(TMP_PREFIX, ".part", target.getParentFile());
				writeFile = new RandomAccessFile(tempFile, "rw");
			}
			case "write" -> {
				// Writes must be strictly sequential. After a 32768-byte chunk at offset 0, the
				// next must use offset 32768.
				if(writeFile == null || request.optLong("offset", -1) != writtenSize) throw new IOException("INVALID_REQUEST");
				var data = Base64.decode(request.optString("data"), Base64.NO_WRAP);
				// Each chunk is 1 to 32768 bytes and may not push the total past the size declared
				// in begin.
				if(data.length < 1 || data.length > 32_768 || writtenSize + data.length > expectedSize) throw new IOException("INVALID_REQUEST");
				writeFile.write(data);
				writtenSize += data.length;
			}
			case "finish" -> {
				if(writeFile == null || writtenSize != expectedSize) throw new IOException("INVALID_REQUEST");
				// The data is synced before closing so it is on disk before the rename.
				writeFile.getFD().sync();
				writeFile.close();
				writeFile = null;
				try {
					// If the target disappeared since begin, the plain move below is used even
					// with overwrite set.
					if(overwrite && targetFile.exists()) {
						// Refuse to replace a file that changed since the transfer began.
						if(!targetFile.isFile() || targetFile.length() != existingSize || targetFile.lastModified() != existingModified) throw new IOException("CONFLICT");
						Files.move(tempFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
					} else Files.move(tempFile.toPath(), targetFile.toPath());
					// Clearing tempFile before abortWrite runs in finally keeps the renamed file
					// from being deleted; on failure, abortWrite removes the temp file instead.
					tempFile = null;
					targetFile = null;
				} finally { abortWrite(); }
			}
			// Cancel succeeds even when no upload is open.
			case "cancel" -> abortWrite();
			case "read-open" -> {
				if(readFile != null) throw new IOException("BUSY");
				var target = resolvePath(path);
				if(!target.isFile() || target.length() > 2_147_483_648L) throw new IOException("INVALID_REQUEST");
				readFile = new RandomAccessFile(target, "r");
				readSize = readFile.length();
				response.put("size", readSize);
			}
			case "read" -> {
				var offset = request.optLong("offset", -1);
				// An offset equal to readSize is allowed and returns empty data. For example, with
				// readSize 40000, offset 32768 returns 7232 bytes and offset 40000 returns none.
				if(readFile == null || offset < 0 || offset > readSize) throw new IOException("INVALID_REQUEST");
				var data = new byte[(int) Math.min(32_768, readSize - offset)];
				readFile.seek(offset);
				readFile.readFully(data);
				response.put("data", Base64.encodeToString(data, Base64.NO_WRAP));
			}
			case "read-close" -> {
				if(readFile != null) readFile.close();
				readFile = null;
			}
			default -> throw new IOException("UNSUPPORTED");
			}
			response.put("ok", true);
		} catch(Exception error) {
			// Any other message, including the null from a bare IOException, becomes IO_ERROR, so
			// replies carry only the listed codes.
			var message = error.getMessage();
			if(error instanceof FileAlreadyExistsException) message = "EXISTS";
			else if(error instanceof FileNotFoundException || error instanceof NoSuchFileException) message = "NOT_FOUND";
			if(!Arrays.asList("INVALID_REQUEST", "NOT_FOUND", "BUSY", "EXISTS", "CONFLICT", "UNSUPPORTED").contains(message))
				message = "IO_ERROR";
			try {
				response.put("error", message);
			} catch(JSONException ignored) {
			}
		}
		return response;
	}

	/**
	 * Returns only the first page of the root listing. optJSONArray yields null if the request
	 * failed.
	 */
	public final synchronized JSONArray listEntries() {
		return handleRequest(ScreenShareManager.buildJson("id", 1, "op", "list", "path", ".")).optJSONArray("entries");
	}

	public final void importFromUri(MainActivity activity, Uri source) throws IOException {
		// The name falls back to "document" when the provider returns no row.
		String displayName = "document";
		try(var cursor = activity.getContentResolver().query(source, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
			if(cursor != null && cursor.moveToFirst())
				displayName = cursor.getString(0);
		}
		final File target;
		final File temporary;
		synchronized(this) {
			// The display name goes through resolvePath, so a name containing "/" or starting with
			// the temp prefix is rejected.
			target = resolvePath(displayName);
			if(target.exists()) throw new IOException("EXISTS");
			temporary = File.createTempFile(TMP_PREFIX, ".part", rootDir);
		}
		// The copy runs outside the lock so protocol requests are not held up; the existence check
		// is repeated under the lock just before the rename.
		try {
			try(var input = activity.getContentResolver().openInputStream(source);
					var output = new FileOutputStream(temporary)) {
				if(input == null) throw new IOException();
				var buffer = new byte[32_768];
				long total = 0;
				for(int read; (read = input.read(buffer)) != -1;) {
					total += read;
					// The import is aborted once more than 2147483648 bytes have been read.
					if(total > 2_147_483_648L) throw new IOException();
					output.write(buffer, 0, read);
				}
				output.getFD().sync();
			}
			synchronized(this) {
				if(target.exists()) throw new IOException("EXISTS");
				Files.move(temporary.toPath(), target.toPath());
			}
		} finally {
			// After a successful rename the temp file no longer exists; on any failure this
			// removes the partial copy.
			temporary.delete();
		}
	}

	/**
	 * Closes and deletes any staged upload and clears all three upload fields; it does nothing
	 * when no upload is open.
	 */
	public final void abortWrite() throws IOException {
		if(writeFile != null) writeFile.close();
		writeFile = null;
		if(tempFile != null) tempFile.delete();
		tempFile = targetFile = null;
	}

	@Override
	public final synchronized void close() throws IOException {
		abortWrite();
		if(readFile != null) readFile.close();
		readFile = null;
	}

	// Resolves a relative request path inside rootDir, rejecting escapes, symbolic links and transfer temp files.
	public final File resolvePath(String requested) throws IOException {
		// Rejects empty, overlong or absolute paths, backslashes and NUL characters before looking
		// at components.
		if(requested.isEmpty() || requested.length() > 4096 || requested.startsWith("/") || requested.contains("\\") || requested.indexOf(0) >= 0)
			throw new IOException("INVALID_REQUEST");
		// Splitting with limit -1 keeps trailing empty strings, so "a/" and "a//b" are rejected.
		if(!requested.equals(".")) for(var component : requested.split("/", -1)) {
			if(component.isEmpty() || component.equals(".") || component.equals("..") || component.startsWith(TMP_PREFIX) || component.length() > 255)
				throw new IOException("INVALID_REQUEST");
		}
		var target = requested.equals(".") ? rootDir : new File(rootDir, requested);
		// Canonical paths are compared so that an escape not caught by the component checks still
		// fails.
		var root = rootDir.getCanonicalPath();
		var resolved = target.getCanonicalPath();
		// Appending the separator stops a sibling such as "Brilanex Remote2" from passing the
		// prefix test.
		if(!resolved.equals(root) && !resolved.startsWith(root + File.separator))
			throw new IOException("INVALID_REQUEST");
		// Walks from the target up to, but not including, rootDir, and rejects the path if any
		// component is a symbolic link.
		for(var current = target; current != null && !current.equals(rootDir); current = current.getParentFile()) {
			if(Files.isSymbolicLink(current.toPath())) throw new IOException("INVALID_REQUEST");
		}
		return target;
	}

	// Depth and entry count are capped; symbolic links are refused.
	public static void deleteRecursive(File target, int depth, int[] count) throws IOException {
		// Depth is capped at 64 and the total number of entries visited at 10000, counted across
		// the whole tree.
		if(depth > 64 || ++count[0] > 10_000 || Files.isSymbolicLink(target.toPath()))
			throw new IOException("INVALID_REQUEST");
		if(target.isDirectory()) {
			var children = target.listFiles();
			if(children == null) throw new IOException();
			for(var child : children) deleteRecursive(child, depth + 1, count);
		}
		// Children are deleted before their directory, so the directory is empty when it is
		// deleted.
		if(!target.delete()) throw new IOException();
	}
}
