// Stand-in for the tax base module's TaxDeclareMetaRouteEnum: only what this project and the other stand-ins use.
package kd.taxc.bdtaxr.common.taxdeclare.enums;

public enum TaxDeclareMetaRouteEnum {

	tcnfep_dkdj("tcnfep_dkdj_declare", "tcnfep_dkdj_declare_new", "tcnfep"),
	tcnfep_kj("tcnfep_kj_declare", "tcnfep_kj_declare_new", "tcnfep");

	/** Page of route version 2.0. */
	private final String declarePage;
	/** Page of route version 3.0. */
	private final String newDeclarePage;
	private final String appId;

	TaxDeclareMetaRouteEnum(String declarePage, String newDeclarePage, String appId) {
		this.declarePage = declarePage;
		this.newDeclarePage = newDeclarePage;
		this.appId = appId;
	}

	public String getName() {
		return name();
	}

	public String getDeclarePage() {
		return declarePage;
	}

	public String getNewDeclarePage() {
		return newDeclarePage;
	}

	public String getAppId() {
		return appId;
	}

	/** The route owning the page (either version); null when none does. */
	public static TaxDeclareMetaRouteEnum getEnumByDeclarePage(String declarePage) {
		for (TaxDeclareMetaRouteEnum value : values()) {
			if (value.declarePage.equals(declarePage) || value.newDeclarePage.equals(declarePage)) {
				return value;
			}
		}
		return null;
	}
}
