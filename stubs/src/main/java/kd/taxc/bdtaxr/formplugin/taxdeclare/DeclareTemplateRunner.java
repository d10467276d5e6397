// Stand-in helper of the tax base module's declaration pages: runs a declaration template for a request, and holds
// the small helpers the declaration bases share.
package kd.taxc.bdtaxr.formplugin.taxdeclare;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.bos.host.Metadata;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.declare.initparam.DefaultInitParams;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

final class DeclareTemplateRunner {

	private DeclareTemplateRunner() {
	}

	/** The biz params of the request's template (its init-params class, DefaultInitParams when none is registered). */
	static Map<String, Object> bizParams(DeclareRequestModel request) {
		JSONObject template = Metadata.template(request.getTemplateType());
		String initParams = template == null ? null : template.getString("initparams");
		DefaultInitParams init = initParams == null ? new DefaultInitParams() : Metadata.<DefaultInitParams>newInstance(initParams);
		return new HashMap<String, Object>(init.buildBizParam(request));
	}

	/**
	 * The rows of every dynamic row of the template, in row-key order: each row plug-in's query with the given
	 * params (base, then the biz params) plus "dynRowNo".
	 */
	static List<Map<String, Object>> rows(String templateType, Map<String, Object> base, Map<String, Object> bizParams) {
		List<Map<String, Object>> rows = new ArrayList<>();
		JSONObject template = Metadata.template(templateType);
		if (template == null || template.getJSONObject("rows") == null) {
			return rows;
		}
		for (Map.Entry<String, Object> row : new TreeMap<>(template.getJSONObject("rows")).entrySet()) {
			AbstractDynamicListBasePlugin plugin = Metadata.newInstance((String) row.getValue());
			Map<String, Object> params = new HashMap<>();
			if (base != null) {
				params.putAll(base);
			}
			params.putAll(bizParams);
			params.put("dynRowNo", row.getKey());
			List<Map<String, Object>> result = plugin.query(new BussinessParamsVo(params));
			if (result != null) {
				rows.addAll(result);
			}
		}
		return rows;
	}

	/** The declaration main table of a 3.0 model, tpo_declare_main_tsc when the model has none of its own. */
	static String mainTable(String modelNumber) {
		MultiTableEnum table = MultiTableEnum.getMultiTableByModelNumber(modelNumber);
		return table == null ? "tpo_declare_main_tsc" : table.getDeclareMainTable();
	}

	/** The page's org id: its org field, else the cached "orgid". */
	static String orgId(IDataModel model, IPageCache pageCache) {
		DynamicObject org = (DynamicObject) model.getValue("org");
		return org != null ? String.valueOf(org.getPkValue()) : pageCache.get("orgid");
	}

	/** The period end as yyyy-MM-dd: from the page cache, else from the page's field of that name. */
	static String period(IDataModel model, IPageCache pageCache, String key) {
		String value = pageCache.get(key);
		if ((value == null || value.isEmpty()) && model.getProperty(key) != null) {
			value = DateUtils.format((Date) model.getValue(key));
		}
		return value;
	}

	static boolean isId(String text) {
		return text != null && text.matches("\\d+") && Long.parseLong(text) > 0;
	}

	static void setIfPresent(DynamicObject object, String key, String value) {
		if (value != null && !value.isEmpty()) {
			object.set(key, value);
		}
	}
}
