/*
 * Builds the start parameters for a withholding declaration by adding draft details, pass-through
 * request values and a model version to the base parameters.
 */
package kd.taxc.tcnfep.formplugin.declare.initparam;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.initparam.DefaultInitParams;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;

/**
 * @desc: 代扣代缴申报的初始化参数
 */
public class TcnfepDkdjInitParams extends DefaultInitParams {
	@Override
	public Map<String, String> buildBizParam(DeclareRequestModel requestModel) {
		Map<String, String> param = super.buildBizParam(requestModel);

		// Only the first draft with this bill number supplies the income item, contract id and
		// payee id; with no match those keys are left out.
		String daftnumber = requestModel.getBusinessValue("daftnumber");
		DynamicObject[] load = BusinessDataServiceHelper.load("tcnfep_withhold_remit", "contract,payee", new QFilter[]{new QFilter("billno", "=", daftnumber)});
		if (load != null && load.length>0){
			param.put("dkdjsdxm", load[0].getString("contract.incomeitems.value"));
			param.put("contractid", load[0].getString("contract.id"));
			param.put("supplierid", load[0].getString("payee.id"));
		}
		param.put("daftnumber", requestModel.getBusinessValue("daftnumber"));
		param.put("declaredatedkdj", requestModel.getBusinessValue("declaredatedkdj"));
		//获取taxappid为：tcnfep的模型，取版本号
		QFilter taxappidFilter = new QFilter("taxappid", "=", "tcnfep");
		// Uses the version from the first route configuration row for taxappid tcnfep; with no
		// row, modelversion is left unset.
		DynamicObjectCollection tpoSbmodelRouteConfs = QueryServiceHelper.query("tpo_sbmodel_route_conf", "id,taxappid,version", new QFilter[]{taxappidFilter});
		if(EmptyCheckUtils.isNotEmpty(tpoSbmodelRouteConfs)){
			DynamicObject tpoSbmodelRouteConf = tpoSbmodelRouteConfs.get(0);
			String version = tpoSbmodelRouteConf.getString("version");
			param.put("modelversion",version);
		}
		return param;
	}
}
