/*
 * Builds declaration rows for a dynamic list from the tcnfep_withhold_remit record whose billno
 * equals the daftnumber extend parameter. Rows are produced only when modelversion is not "3.0"
 * and dynRowNo is one of two row keys, and there are at most two: one when needpayzzs is "1", then
 * one when needpayyhs is "1". Both rows use one "tcnfep_declare_entry#1#" key set. The second
 * row's rate passes through WithholdRemitHelper.changeRate.
 */
package kd.taxc.tcnfep.business.declare;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.tcnfep.business.draft.WithholdRemitHelper;

public class DkdjDeclareFetchDataPlugin extends AbstractDynamicListBasePlugin {

    /**
     * Dotted entries such as payee.taxno and subtaxitem.projectname pull properties of referenced
     * records into the flat query result, so query reads them with a single getString or get call.
     */
    private static final String QUERY_FIELD = "id,org,skssqq,skssqz,contract,contract.incomeitems.value,contract.swzzcdzzs,contract.swzzcdqysds,contract.swzzcdyhs,contracttype,payaccountnumber,zzszspm,yhszspm,payee,payee.taxno,payee.name,country,needpayzzs,payqysds,needpayyhs,sqfkjewb,sqfkjermb,sbsrwb,yfsjhj,sjfkjermb,jsyj_zzs,rate_zzs,yfse_zzs,taxitem,subtaxitem,subtaxitem.projectname,jsyjyhs,yhstaxrate,yfyhse";

    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        List<Map<String, Object>> maps = new ArrayList(16);
        // Extend parameters are cast straight to String, so a value of another type throws
        // ClassCastException; an absent key gives null, which the constant-first equals checks
        // below accept.
        String daftnumber = (String) bussinessParamsVo.getExtendParams().get("daftnumber");
        String dynRowNo = (String) bussinessParamsVo.getExtendParams().get("dynRowNo");
        String modelversion = (String) bussinessParamsVo.getExtendParams().get("modelversion");
        // A "3.0" model version gets a fresh empty list before dynRowNo is examined;
        // DkdjMultiDeclareFetchDataPlugin skips "2.0" instead.
        if ("3.0".equals(modelversion)) return new ArrayList(16);
        // Either matching row key produces the same "#1#" output keys, so the caller gets
        // identical maps whichever key it passed.
        if (("tcnfep_declare_entry#1".equals(dynRowNo)) || ("tcnfep_declare_dkdjde#1".equals(dynRowNo))) {
            DynamicObject draft = QueryServiceHelper.queryOne("tcnfep_withhold_remit", QUERY_FIELD,
                    new QFilter[] {new QFilter("billno", "=", daftnumber)});
            // A bill number with no matching record leaves maps empty.
            if (null != draft) {
                String needpayzzs = draft.getString("needpayzzs");
                String needpayyhs = draft.getString("needpayyhs");
                // Only the exact string "1" adds a row; a null or any other flag value skips it,
                // so a record with both flags off yields an empty list.
                if ("1".equals(needpayzzs)) {
                    Map<String, Object> sbbMap = new HashMap<>();
                    sbbMap.put("tcnfep_declare_entry#1#zsxm", ResManager.loadKDString("增值税",
                        "DkdjMultiDeclareFetchDataPlugin_0", "taxc-tcnfep", new Object[0]));
                    sbbMap.put("tcnfep_declare_entry#1#zspmnew", draft.get("zzszspm"));
                    // zspm is always blank. zszm is blank for this row, while the second row fills
                    // it from subtaxitem.projectname.
                    sbbMap.put("tcnfep_declare_entry#1#zspm", "");
                    sbbMap.put("tcnfep_declare_entry#1#zszm", "");
                    sbbMap.put("tcnfep_declare_entry#1#startdate",
                        DateUtils.format(draft.getDate("skssqq")));
                    sbbMap.put("tcnfep_declare_entry#1#enddate",
                        DateUtils.format(draft.getDate("skssqz")));
                    sbbMap.put("tcnfep_declare_entry#1#bdkdjnsrsbh",
                        draft.getString("payee.taxno"));
                    sbbMap.put("tcnfep_declare_entry#1#bdkdjnsrmc", draft.getString("payee.name"));
                    sbbMap.put("tcnfep_declare_entry#1#country", draft.get("country"));
                    sbbMap.put("tcnfep_declare_entry#1#htdjbh", draft.get("contract"));
                    sbbMap.put("tcnfep_declare_entry#1#jsjczzs", draft.get("jsyj_zzs"));
                    sbbMap.put("tcnfep_declare_entry#1#ratezzs", draft.get("rate_zzs"));
                    sbbMap.put("tcnfep_declare_entry#1#yfsezzs", draft.get("yfse_zzs"));
                    maps.add(sbbMap);
                }
                if ("1".equals(needpayyhs)) {
                    Map<String, Object> sbbMap = new HashMap<>();
                    sbbMap.put("tcnfep_declare_entry#1#zsxm", ResManager.loadKDString("印花税",
                        "DkdjMultiDeclareFetchDataPlugin_1", "taxc-tcnfep", new Object[0]));
                    sbbMap.put("tcnfep_declare_entry#1#zspmnew", draft.get("yhszspm"));
                    sbbMap.put("tcnfep_declare_entry#1#zspm", "");
                    sbbMap.put("tcnfep_declare_entry#1#zszm", draft.get("subtaxitem.projectname"));
                    sbbMap.put("tcnfep_declare_entry#1#startdate",
                        DateUtils.format(draft.getDate("skssqq")));
                    sbbMap.put("tcnfep_declare_entry#1#enddate",
                        DateUtils.format(draft.getDate("skssqz")));
                    sbbMap.put("tcnfep_declare_entry#1#bdkdjnsrsbh",
                        draft.getString("payee.taxno"));
                    sbbMap.put("tcnfep_declare_entry#1#bdkdjnsrmc", draft.getString("payee.name"));
                    sbbMap.put("tcnfep_declare_entry#1#country", draft.get("country"));
                    sbbMap.put("tcnfep_declare_entry#1#htdjbh", draft.get("contract"));
                    // The column keys jsjczzs, ratezzs and yfsezzs are reused for this row but
                    // filled from jsyjyhs, yhstaxrate and yfyhse, so the consumer reads both rows
                    // with one key set.
                    sbbMap.put("tcnfep_declare_entry#1#jsjczzs", draft.get("jsyjyhs"));

                    // Unlike rate_zzs in the first row, the stored rate string goes through
                    // changeRate, and the returned BigDecimal is what goes into the row.
                    BigDecimal yhstaxrate =
                        WithholdRemitHelper.changeRate(draft.getString("yhstaxrate"));
                    sbbMap.put("tcnfep_declare_entry#1#ratezzs", yhstaxrate);
                    sbbMap.put("tcnfep_declare_entry#1#yfsezzs", draft.get("yfyhse"));

                    maps.add(sbbMap);
                }
            }
        }
        return maps;
    }


}
