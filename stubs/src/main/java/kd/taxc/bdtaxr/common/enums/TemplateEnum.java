// Stand-in for the tax base module's TemplateEnum: only what this project calls.
package kd.taxc.bdtaxr.common.enums;

public enum TemplateEnum {

	DKDJ("dkdj", "tcnfep_dkdj_declare", "tcnfep_dkdj_declare"),
	KJQYSDS("kjqysds", "tcnfep_kj_declare", "tcnfep_kj_declare"),
	OTHER("", "", "");

	private final String declareType;
	private final String declarePage;
	private final String declareShowPage;

	TemplateEnum(String declareType, String declarePage, String declareShowPage) {
		this.declareType = declareType;
		this.declarePage = declarePage;
		this.declareShowPage = declareShowPage;
	}

	public String getDeclarePage() {
		return declarePage;
	}

	public String getDeclareShowPage() {
		return declareShowPage;
	}

	/** Never null: an unknown type gives OTHER. */
	public static TemplateEnum getEnumByDeclareType(String type) {
		for (TemplateEnum value : values()) {
			if (value != OTHER && value.declareType.equals(type)) {
				return value;
			}
		}
		return OTHER;
	}
}
