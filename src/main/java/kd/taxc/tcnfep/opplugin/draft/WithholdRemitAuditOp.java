/*
 * Runs after a withholding declaration (扣缴申报) is audited and copies its tax amounts onto the
 * payment-filing records linked to it. Drafts are grouped by bill number, and each filing record
 * whose draft number matches a grouped bill receives that draft's payable taxes and actual payment
 * amount. The whole loaded batch is then saved in one call.
 */
package kd.taxc.tcnfep.opplugin.draft;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;

/**
 * 扣缴申报审核后处理
 * 将信息更新到对外支付备案单
 */
public class WithholdRemitAuditOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The audit reads these fields in endOperationTransaction, so they must be loaded onto the
        // entities here.
        e.getFieldKeys().addAll(Arrays.asList("yfse_zzs", "yfse_qysds", "yfyhse", "sjfkjermb"));
    }


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // If several drafts share a bill number, only the first in the list is copied from.
        Map<String, List<DynamicObject>> draftMap = Arrays.stream(dataEntities).collect(Collectors.groupingBy(d -> d.getString("billno")));
        List<String> billnos = Arrays.stream(dataEntities).map(d -> d.getString("billno")).collect(Collectors.toList());
        // Filing records are linked to drafts through draftnumber, which the save operation sets
        // to the draft's bill number.
        DynamicObject[] acclist = BusinessDataServiceHelper.load("tcnfep_ext_payment_acc", "draftnumber,yfzzsermb,yfqysdsermb,yfyhsermb,sjfkjermb,sjfkjeyb,dollarexchangerate,sjfkjemy", new QFilter[]{new QFilter("draftnumber", "in", billnos)});
        for (DynamicObject object : acclist) {
            String draftnumber = object.getString("draftnumber");
            List<DynamicObject> draftList = draftMap.get(draftnumber);
            if (EmptyCheckUtils.isNotEmpty(draftList)) {
                DynamicObject draft = draftList.get(0);
                object.set("yfzzsermb", draft.get("yfse_zzs"));
                object.set("yfqysdsermb", draft.get("yfse_qysds"));
                object.set("yfyhsermb", draft.get("yfyhse"));
                object.set("sjfkjermb", draft.get("sjfkjermb"));
            }
        }
        // Every loaded record is saved, including any whose draft number found no match.
        SaveServiceHelper.save(acclist);
    }
}
