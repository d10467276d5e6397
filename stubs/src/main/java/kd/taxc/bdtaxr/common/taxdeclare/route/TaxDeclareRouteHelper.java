// Stand-in for the tax base module's route service: the version stored in tpo_sbmodel_route_conf picks the page.
package kd.taxc.bdtaxr.common.taxdeclare.route;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.enums.TaxDeclareMetaRouteEnum;

public class TaxDeclareRouteHelper {

	/** The page of the route for the version of its app: the 3.0 page for "3.0", else the 2.0 page. */
	public static String getCurrentShowMeta(String routeName) {
		TaxDeclareMetaRouteEnum route = TaxDeclareMetaRouteEnum.valueOf(routeName);
		return "3.0".equals(getDeclareRouteOfApp(route.getAppId())) ? route.getNewDeclarePage() : route.getDeclarePage();
	}

	/** The route version stored for the app, or null. */
	public static String getDeclareRouteOfApp(String appId) {
		DynamicObject conf = QueryServiceHelper.queryOne("tpo_sbmodel_route_conf", "version",
				new QFilter[] {new QFilter("taxappid", "=", appId)});
		return conf == null ? null : conf.getString("version");
	}
}
