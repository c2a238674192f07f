/*
 * Splits text decoded as ISO-8859-1, read 1024 characters at a time, into fields ended by a '#'
 * that no odd run of backslashes escapes, and returns each field with its escapes removed. readInt
 * and readBoolean parse the field that readText returns, so every call consumes one field, in
 * stream order. The reader, buffer, chunk, chunkLength and position fields carry the read state
 * between calls, and close releases it. Checked exceptions reach callers unchecked through
 * sneakyThrow.
 */
package unnamed;

import com.obvidor.mastermold.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class ConfigTextReader {
	private InputStreamReader reader;
	private char[] buffer;
	/**
	 * Always holds buffer[0..chunkLength), so findUnescapedHash can search it with indexOf while
	 * it checks for backslashes in buffer.
	 */
	private String chunk;
	private int chunkLength;
	private int position;

	public ConfigTextReader(InputStream stream) {
		try {
			if(stream == null) {
				Debug.logMessage(1,
						"ERROR: Constructor MultidataInputStream: " + "is vale null.");
			}

			this.reader = new InputStreamReader(stream, "ISO8859_1");
			this.buffer = new char[1024];
			this.chunkLength = this.reader.read(this.buffer);
			// If the first read hits end of stream or returns zero characters, construction fails,
			// so an empty input is rejected before any field is read.
			if(this.chunkLength <= 0) {
				throw new IOException(
						"Error al leer del InputStream: el archivo posiblemente " + "esté vacío.");
			}

			this.chunk = new String(this.buffer, 0, this.chunkLength);
			this.position = 0;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	public final String readText() {
		try {
			int end;
			String text;
			// Fast path, where the field ends inside the current chunk: with chunk abc#de and
			// position 0, end is 3, the field is abc and position becomes 4.
			if((end = findUnescapedHash(this.buffer, this.chunk, this.position)) == -1) {
				StringBuffer pending = new StringBuffer(
						new String(this.buffer, this.position, this.chunkLength - this.position));
				if((this.chunkLength = this.reader.read(this.buffer)) > 0) {
					this.chunk = new String(this.buffer, 0, this.chunkLength);
					end = findUnescapedHash(this.buffer, this.chunk, 0);
					int last;
					// A '#' at the start of the new chunk is escaped when pending ends in an odd
					// number of backslashes, so the search then resumes just after it.
					if(end == 0 && pending.length() > 0) {
						for(last = pending.length() - 1; last > 0 && pending.charAt(last) == '\\'; --last) {
							;
						}

						int backslashes = pending.length() - last - 1;
						if(pending.charAt(last) == '\\') {
							++backslashes;
						}

						if(backslashes % 2 == 1) {
							end = findUnescapedHash(this.buffer, this.chunk, end + 1);
						}
					}

					// Whole chunks are appended until a '#' appears or the stream ends; at end of
					// stream the field is everything gathered so far.
					while(this.chunkLength != -1 && end == -1) {
						pending.append(this.buffer, 0, this.chunkLength);
						this.chunkLength = this.reader.read(this.buffer);
						if(this.chunkLength > 0) {
							this.chunk = new String(this.buffer, 0, this.chunkLength);
							end = findUnescapedHash(this.buffer, this.chunk, 0);
						}
					}

					if(end > 0 && end < this.chunkLength) {
						pending.append(this.buffer, 0, end);
					}
				}

				text = pending.toString();
			} else {
				text = new String(this.buffer, this.position, end - this.position);
			}

			// The log shows the field before unescape removes its escapes.
			Debug.logMessage(5, "MultidataInputStream.leerTexto(): " + text);
			if(end != -1) {
				this.position = end + 1;
			}

			return unescape(text);
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	public final int readInt() {
		try {
			String text = this.readText();
			try {
				return Integer.parseInt(text);
			} catch (NumberFormatException e) {
				throw new IOException(
						"Se esperaba un numero y se ha recibido texto (" + text + ").");
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	public final boolean readBoolean() {
		// Any field other than true, in any letter case, gives false, including an empty field.
		return this.readText().toLowerCase().equals("true");
	}

	public final void close() {
		try {
			this.reader.close();
		} catch (IOException e) {
			Debug.logMessage(1,
					"ERROR: ha ocurrido un error en MultidataInputStream.close() al" + " cerrar el InputStreamReader.");
			Debug.logException(1, e);
		}

		// Any later read then fails with a NullPointerException.
		this.reader = null;
		this.buffer = null;
		this.chunk = null;
	}

	/**
	 * Devuelve la posicion del primer caracter '#' no escapado encontrado en
	 * text a partir de la posicion start, o -1 si no hay ninguno. Notese que si
	 * start > 0 el caracter en la posicion start-1 esta involucrado en la
	 * busqueda, puesto que si aparece el patrón (\\#) en este caso también
	 * determina si el hash esta escapado
	 */
	private static int findUnescapedHash(char[] chars, String text, int start) {
		// For each '#', the backslashes before it are counted back to start, plus chars[start-1]
		// when it is a backslash, and an odd count means the '#' is escaped. For a\#b the count is
		// 1 and that '#' is skipped; for a\\#b the count is 2 and index 3 is returned.
		for(int hash = text.indexOf('#', start); hash != -1; hash = text.indexOf('#', hash + 1)) {
			int previous;
			for(previous = hash - 1; start < previous && chars[previous] == '\\'; --previous) {
				;
			}

			int backslashes = hash - previous - 1;
			if(previous >= 0 && chars[previous] == '\\') {
				++backslashes;
			}

			if(backslashes % 2 != 1) {
				return hash;
			}
		}

		return -1;
	}

	/**
	 * Reemplaza las secuencias de escape (\ seguido de un caracter) por el
	 * caracter escapado; el caracter de escape es \.
	 */
	private static String unescape(String text) {
		StringBuffer result = new StringBuffer();

		int start = 0;

		// Each backslash is dropped and the character after it is kept, and the search resumes two
		// past it so an escaped backslash survives: a\#b becomes a#b and a\\b becomes a\b.
		for(int backslash = text.indexOf('\\'); backslash != -1; backslash = text.indexOf('\\', backslash + 2)) {
			if(backslash > 0) {
				result.append(text.substring(start, backslash));
			}

			start = backslash + 1;
		}

		result.append(text.substring(start));
		return result.toString();
	}

	// Relanza la excepción sin necesidad de declararla
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
