// Stand-in for the tax base module's TaxAppEnum: only what this project calls.
package kd.taxc.bdtaxr.common.constant;

public enum TaxAppEnum {

	TCNFEP("tcnfep", "tcnfep");

	private final String appId;
	private final String categoryCode;

	TaxAppEnum(String appId, String categoryCode) {
		this.appId = appId;
		this.categoryCode = categoryCode;
	}

	public String getCategoryCode() {
		return categoryCode;
	}

	/** null for an unknown app id. */
	public static TaxAppEnum getEnumInstanceByAppid(String appId) {
		for (TaxAppEnum value : values()) {
			if (value.appId.equals(appId)) {
				return value;
			}
		}
		return null;
	}
}
