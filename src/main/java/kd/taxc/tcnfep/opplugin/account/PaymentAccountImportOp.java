/*
 * Checks imported rows of a payment filing (对外支付备案) before they are saved, then fills in audit
 * fields and a USD amount. beforeSave drops rows whose contract number has no audited contract, or
 * whose tax-bureau filing number does not match the one found for that contract, and logs each as
 * failed. Only the remaining rows reach save, which marks each as audited and derives the USD
 * payment amount from the payment amount and exchange rate. The base class then persists them.
 */
package kd.taxc.tcnfep.opplugin.account;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcnfep.business.draft.ExtRecordServiceHelper;

/**
 * 对外支付备案表批量导入
 *
 */
public class PaymentAccountImportOp extends BatchImportPlugin {

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        // Collects every non-blank tax-bureau filing number in the batch, so one helper call can
        // serve all rows.
        List<String> taxrecordnumberList = billdatas.stream().filter(a -> a.getData() != null && StringUtils.isNotBlank(a.getData().getString("taxrecordnumber"))).map(a -> a.getData().getString("taxrecordnumber")).collect(Collectors.toList());
        // The result is read by contract number below, and each entry is compared with that row's
        // filing number.
        Map<String, String> existTaxrecordnumberMap = ExtRecordServiceHelper.getTaxRecordNumbers(taxrecordnumberList);
        Iterator<ImportBillData> iterator = billdatas.iterator();
        while (iterator.hasNext()) {
            ImportBillData data = iterator.next();
            // The start index lets the logger tie each failure to its place in the import.
            Integer index = data.getStartIndex();
            JSONObject contract = data.getData().getJSONObject("contractname");
            // A row without a contract is logged as failed, with an empty number.
            String billno = contract == null ? "" : contract.getString("billno");
            String taxrecordnumber = data.getData().getString("taxrecordnumber");
            // One existence query per row, which runs even for rows the filing-number check would
            // reject.
            boolean exsit = exsitContract(billno);
            if (!exsit) {
                logger.log(index, String.format(ResManager.loadKDString("不存在已审核合同((编码：%s) ，请重新确认。", "PaymentAccountImportOp_0", "taxc-tcnfep", new Object[0]),
                        billno)).fail();
                iterator.remove();
            } else if (StringUtils.isNotBlank(taxrecordnumber) && (existTaxrecordnumberMap.get(billno) == null || (existTaxrecordnumberMap.get(billno) != null && !existTaxrecordnumberMap.get(billno).equals(taxrecordnumber)))) {
                logger.log(index, String.format(ResManager.loadKDString("《对外支付税务备案表》中不存在此“支付备案表编号（税局）”，请再次确认。", "PaymentAccountImportOp_1", "taxc-tcnfep", new Object[0]), billno)).fail();
                iterator.remove();
            }
        }
        // Only rows that passed both checks are handed on, since failed rows were removed through
        // the iterator.
        super.beforeSave(billdatas, logger);
    }

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        rowdatas.forEach(e -> {
            // Imported rows are saved as already audited, with the current user and the current
            // time as auditor and audit date.
            e.getData().put("datasource", "1");
            e.getData().put("billstatus", "C");
            e.getData().put("auditor_id", RequestContext.get().getCurrUserId());
            e.getData().put("auditdate", new Date());
            // 同步美元人民币汇率到美元应付金额  付汇金额$=应付金额×美元兑人民币汇率
            String currentpaymentamountStr = e.getData().getString("currentpaymentamount");
            // A missing rate becomes "0", so it passes the pattern check and gives a USD amount of
            // zero.
            String dollarexchangerateStr = e.getData().getString("dollarexchangerate") == null ? "0" : e.getData().getString("dollarexchangerate");
            // The USD amount is computed only when both values are plain decimals with an optional
            // sign and no exponent or separators; otherwise (a blank amount too) the row keeps its
            // imported values.
            if (currentpaymentamountStr != null && currentpaymentamountStr.matches("[-+]?\\d+(?:\\.\\d+)?") && dollarexchangerateStr.matches("[-+]?\\d+(?:\\.\\d+)?")) {
                BigDecimal currentpaymentamount = e.getData().getBigDecimal("currentpaymentamount");
                BigDecimal dollarexchangerate = e.getData().getBigDecimal("dollarexchangerate");
                // Guards a null rate the same way as the string check above.
                dollarexchangerate = dollarexchangerate == null ? BigDecimal.ZERO : dollarexchangerate;
                // Rounds half up to two places, for example 1000.005 × 7.1 = 7100.0355, stored as
                // 7100.04.
                e.getData().put("usdcurrentpaymentamount", currentpaymentamount.multiply(dollarexchangerate).setScale(2, BigDecimal.ROUND_HALF_UP));
                e.getData().put("dollarexchangerate", dollarexchangerateStr);
            }
        });
        return super.save(rowdatas, logger);
    }
    
    /**
     * True only when a contract with this number exists in status "C".
     */
    private boolean exsitContract(String billno) {
        return QueryServiceHelper.exists("tcnfep_contract_info", new QFilter[] {
                new QFilter("billno", "=", billno).and("billstatus", "=", "C")
        });
    }
    
}
