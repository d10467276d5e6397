// Stand-in for the host platform's change marks of one object: only what this project calls.
package kd.bos.dataentity.entity;

import java.util.BitSet;

public class DataEntityState {
	private final BitSet bizChanged = new BitSet();

	public void setBizChanged(int ordinal, boolean changed) {
		bizChanged.set(ordinal, changed);
	}

	public boolean isBizChanged(int ordinal) {
		return bizChanged.get(ordinal);
	}
}
