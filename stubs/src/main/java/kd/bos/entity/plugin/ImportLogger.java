// Stand-in for the host platform's import log: each row's messages and whether it failed.
package kd.bos.entity.plugin;

import java.util.LinkedHashMap;
import java.util.Map;

public class ImportLogger {
	private final Map<Integer, String> messages = new LinkedHashMap<>();
	private final Map<Integer, Boolean> failed = new LinkedHashMap<>();

	public Entry log(Integer rowIndex, String message) {
		messages.put(rowIndex, message);
		return new Entry(rowIndex);
	}

	public Map<Integer, String> getMessages() {
		return messages;
	}

	public boolean isFailed(Integer rowIndex) {
		return failed.getOrDefault(rowIndex, false);
	}

	/** One logged message. */
	public class Entry {
		private final Integer rowIndex;

		Entry(Integer rowIndex) {
			this.rowIndex = rowIndex;
		}

		public Entry fail() {
			failed.put(rowIndex, true);
			return this;
		}
	}
}
