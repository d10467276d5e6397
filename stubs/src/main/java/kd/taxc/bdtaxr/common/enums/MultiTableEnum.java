// Stand-in for the tax base module's MultiTableEnum: only what this project calls.
package kd.taxc.bdtaxr.common.enums;

public enum MultiTableEnum {

	TSCOO1("TSCOO1", "tpo_declare_main_tsc");

	private final String model;
	private final String declareMainTable;

	MultiTableEnum(String model, String declareMainTable) {
		this.model = model;
		this.declareMainTable = declareMainTable;
	}

	public String getModel() {
		return model;
	}

	public String getDeclareMainTable() {
		return declareMainTable;
	}

	/** null when no constant has that model. */
	public static MultiTableEnum getMultiTableByModelNumber(String modelNumber) {
		for (MultiTableEnum value : values()) {
			if (value.model.equals(modelNumber)) {
				return value;
			}
		}
		return null;
	}
}
