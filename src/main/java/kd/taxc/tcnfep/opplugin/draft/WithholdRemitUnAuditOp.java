/*
 * Runs after a withholding declaration is unaudited and resets the linked payment-filing records.
 * Every record whose draft number is one of the unaudited bills has its paid taxes, actual payment
 * amounts and exchange rate set to zero. The records are then saved together.
 */
package kd.taxc.tcnfep.opplugin.draft;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 反审核后处理
 * 反审核后将对外支付备案单的已付税额、实际付款额及汇率字段清零
 */
public class WithholdRemitUnAuditOp extends AbstractOperationServicePlugIn {


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        List<String> billnos = Arrays.stream(dataEntities).map(d -> d.getString("billno")).collect(Collectors.toList());
        // Selects the same records the audit operation fills, by matching draftnumber to the bill
        // numbers.
        DynamicObject[] acclist = BusinessDataServiceHelper.load("tcnfep_ext_payment_acc", "yfzzsermb,yfqysdsermb,yfyhsermb,sjfkjermb,sjfkjeyb,dollarexchangerate,sjfkjemy", new QFilter[]{new QFilter("draftnumber", "in", billnos)});
        for (DynamicObject object : acclist) {
            // This resets more fields than the audit copies, including the original-currency
            // amount, the USD amount and the exchange rate.
            object.set("yfzzsermb", BigDecimal.ZERO);
            object.set("yfqysdsermb", BigDecimal.ZERO);
            object.set("yfyhsermb", BigDecimal.ZERO);
            object.set("sjfkjermb", BigDecimal.ZERO);
            object.set("sjfkjeyb", BigDecimal.ZERO);
            object.set("dollarexchangerate", BigDecimal.ZERO);
            object.set("sjfkjemy", BigDecimal.ZERO);
        }
        SaveServiceHelper.save(acclist);
    }

}
