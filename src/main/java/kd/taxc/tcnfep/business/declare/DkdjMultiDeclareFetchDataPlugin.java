/*
 * Builds rows keyed for tcnfep_declare_entry_1 from the tcnfep_withhold_remit record whose billno
 * equals the daftnumber extend parameter. Rows are produced only when modelversion is not "2.0"
 * and dynRowNo is one of two "_1#1" row keys, and there are at most two: one when needpayzzs is
 * "1", then one when needpayyhs is "1". Keys are "tcnfep_declare_entry_1#tcnfep_declare_entry_"
 * plus a column name. Unlike the maps of DkdjDeclareFetchDataPlugin, these carry no zspm column.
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

public class DkdjMultiDeclareFetchDataPlugin extends AbstractDynamicListBasePlugin {

    /**
     * Dotted paths such as payee.name read properties of referenced records, so the single
     * queryOne call supplies every draft value placed in the maps.
     */
    private static final String QUERY_FIELD = "id,org,skssqq,skssqz,contract,contract.incomeitems.value,contract.swzzcdzzs,contract.swzzcdqysds,contract.swzzcdyhs,contracttype,payaccountnumber,zzszspm,yhszspm,payee,payee.taxno,payee.name,country,needpayzzs,payqysds,needpayyhs,sqfkjewb,sqfkjermb,sbsrwb,yfsjhj,sjfkjermb,jsyj_zzs,rate_zzs,yfse_zzs,taxitem,subtaxitem,subtaxitem.projectname,jsyjyhs,yhstaxrate,yfyhse";

    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        List<Map<String, Object>> maps = new ArrayList(16);
        // The casts throw ClassCastException for a non-String value; a missing key gives null,
        // which the constant-first equals checks tolerate.
        String daftnumber =
            (String) bussinessParamsVo.getExtendParams().get("daftnumber");
        String dynRowNo = (String) bussinessParamsVo.getExtendParams().get("dynRowNo");
        String modelversion =
            (String) bussinessParamsVo.getExtendParams().get("modelversion");
        // A "2.0" model version yields an empty list whatever dynRowNo is. "3.0", null and any
        // other version go on to the row-key check.
        if("2.0".equals(modelversion))return new ArrayList(16);
        if(("tcnfep_declare_entry_1#1".equals(dynRowNo) || "tcnfep_declare_dkdjde_1#1".equals(dynRowNo))){
            DynamicObject draft = QueryServiceHelper.queryOne("tcnfep_withhold_remit",QUERY_FIELD,
                    new QFilter[] {new QFilter("billno", "=",daftnumber)});
            // A bill number that matches no record leaves draft null, so the list comes back
            // empty.
            if(null != draft ){
                String needpayzzs = draft.getString("needpayzzs");
                String needpayyhs = draft.getString("needpayyhs");
                // Only the exact flag string "1" counts; null or any other value skips this row
                // without affecting the second check.
                if("1".equals(needpayzzs)){
                    Map<String,Object> sbbMap = new HashMap<>();
                    sbbMap.put("tcnfep_declare_entry_1#tcnfep_declare_entry_zsxm", ResManager.loadKDString("增值税", "DkdjMultiDeclareFetchDataPlugin_0", "taxc-tcnfep", new Object[0]));
                    sbbMap.put("tcnfep_declare_entry_1#tcnfep_declare_entry_zspmnew", draft.get("zzszspm"));
                    // zszm stays blank for this row; only the second row takes it from
                    // subtaxitem.projectname.
                    sbbMap.put("tcnfep_declare_entry_1#tcnfep_declare_entry_zszm", "");
                    // Both period dates go through DateUtils.format, so the row holds the
                    // formatted results rather than the raw Date values.
                    sbbMap.put("tcnfep_declare_entry_1#tcnfep_declare_entry_startdate", DateUtils.format(draft.getDate("skssqq")));
                    sbbMap.put("tcnfep_declare_entry_1#tcnfep_declare_entry_enddate", DateUtils.format(draft.getDate("skssqz")));
                    sbbMap.put("tcnfep_declare_entry_1#tcnfep_declare_entry_bdkdjnsrsbh", draft.getString("payee.taxno"));
                    sbbMap.put("tcnfep_declare_entry_1#tcnfep_declare_entry_bdkdjnsrmc", draft.getString("payee.name"));
                    sbbMap.put("tcnfep_declare_entry_1#tcnfep_declare_entry_country", draft.get("country"));
                    sbbMap.put("tcnfep_declare_entry_1#tcnfep_declare_entry_htdjbh", draft.get("contract"));
                    sbbMap.put("tcnfep_declare_entry_1#tcnfep_declare_entry_jsjczzs", draft.get("jsyj_zzs"));
                    sbbMap.put("tcnfep_declare_entry_1#tcnfep_declare_entry_ratezzs", draft.get("rate_zzs"));
                    sbbMap.put("tcnfep_declare_entry_1#tcnfep_declare_entry_yfsezzs", draft.get("yfse_zzs"));
                    maps.add(sbbMap);
                }
                if("1".equals(needpayyhs)) {
                    // Each row gets its own map so the two rows never share entries.
                    Map<String,Object> sbbMap = new HashMap<>();
                    sbbMap.put("tcnfep_declare_entry_1#tcnfep_declare_entry_zsxm", ResManager.loadKDString("印花税", "DkdjMultiDeclareFetchDataPlugin_1", "taxc-tcnfep", new Object[0]));
                    sbbMap.put("tcnfep_declare_entry_1#tcnfep_declare_entry_zspmnew", draft.get("yhszspm"));
                    sbbMap.put("tcnfep_declare_entry_1#tcnfep_declare_entry_zszm", draft.get("subtaxitem.projectname"));
                    sbbMap.put("tcnfep_declare_entry_1#tcnfep_declare_entry_startdate", DateUtils.format(draft.getDate("skssqq")));
                    sbbMap.put("tcnfep_declare_entry_1#tcnfep_declare_entry_enddate", DateUtils.format(draft.getDate("skssqz")));
                    sbbMap.put("tcnfep_declare_entry_1#tcnfep_declare_entry_bdkdjnsrsbh", draft.getString("payee.taxno"));
                    sbbMap.put("tcnfep_declare_entry_1#tcnfep_declare_entry_bdkdjnsrmc", draft.getString("payee.name"));
                    sbbMap.put("tcnfep_declare_entry_1#tcnfep_declare_entry_country", draft.get("country"));
                    sbbMap.put("tcnfep_declare_entry_1#tcnfep_declare_entry_htdjbh", draft.get("contract"));
                    // The jsjczzs, ratezzs and yfsezzs keys are shared with the first row but here
                    // hold jsyjyhs, the converted yhstaxrate and yfyhse, so one key set reads both
                    // rows.
                    sbbMap.put("tcnfep_declare_entry_1#tcnfep_declare_entry_jsjczzs", draft.get("jsyjyhs"));

                    // The stored rate string is converted by changeRate, whereas the first row
                    // copies rate_zzs unchanged.
                    BigDecimal yhstaxrate = WithholdRemitHelper.changeRate(draft.getString("yhstaxrate"));
                    sbbMap.put("tcnfep_declare_entry_1#tcnfep_declare_entry_ratezzs", yhstaxrate);
                    sbbMap.put("tcnfep_declare_entry_1#tcnfep_declare_entry_yfsezzs", draft.get("yfyhse"));

                    maps.add(sbbMap);
                }
            }
        }
        // The list holds zero, one or two maps, and the needpayzzs row always comes before the
        // needpayyhs row.
        return maps;
    }
}
