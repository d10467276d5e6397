/*
 * Drives the bulk import of payment-account rows through Host.importRows and checks what the store
 * and the import log hold afterwards. Each test starts from a fresh TestData fixture plus a tax
 * record BA-001 that ties the record number TAX-1 to the fixture's contract. row builds one import
 * row as JSON, and imported reads back the accounts the import added. The first test follows one
 * good row to an audited account. The second mixes three bad rows with one good one and checks
 * that only the good one is stored.
 */
package kd.taxc.tcnfep.opplugin.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.taxc.tcnfep.TestData;

public class PaymentAccountImportOpTest {
    private TestData data;

    @BeforeEach
    public void createData() {
        data = TestData.create(null);
        // TAX-1 is recorded against data.contract only, which is why a later row pairing it with
        // HT-003 is refused while HT-001 rows accept it.
        Host.create("tcnfep_ext_record", "billno", "BA-001", "contract", data.contract, "taxrecordnumber", "TAX-1");
    }

    private static JSONObject row(String contractBillno, String taxrecordnumber, String amount, String rate) {
        JSONObject row = new JSONObject();
        // The contract column is a nested object holding only billno, so the import has to find
        // the contract by its number; amount and rate are passed as text.
        row.put("contractname", new JSONObject().fluentPut("billno", contractBillno));
        row.put("taxrecordnumber", taxrecordnumber);
        row.put("currentpaymentamount", amount);
        row.put("dollarexchangerate", rate);
        return row;
    }

    private static List<DynamicObject> imported() {
        List<DynamicObject> accounts = Store.all("tcnfep_ext_payment_acc");
        // Skips the first account Store.all returns; the tests treat the remaining ones as the
        // rows this import created.
        return accounts.subList(1, accounts.size());
    }

    @Test
    public void rowsAreStoredAuditedWithTheUsdAmount() {
        ImportLogger log = Host.importRows("tcnfep_ext_payment_acc_list", Arrays.asList(row("HT-001", "TAX-1", "1234.56", "0.1405")));
        assertTrue(log.getMessages().isEmpty());
        DynamicObject account = imported().get(0);
        assertEquals("C", account.getString("billstatus"));
        assertEquals("1", account.getString("datasource"));
        assertEquals(RequestContext.get().getCurrUserId(), account.getLong("auditor.id"));
        assertTrue(account.getDate("auditdate") != null);
        assertEquals(data.contract.getPkValue(), account.getDynamicObject("contractname").getPkValue());
        // 1234.56 × 0.1405 = 173.45568, which rounds to 173.46; assertEquals on BigDecimal also
        // compares scale, so the stored amount must carry exactly two decimals.
        assertEquals(new BigDecimal("173.46"), account.getBigDecimal("usdcurrentpaymentamount"));
    }

    @Test
    public void rowsWithAnUnauditedContractOrAnotherContractsRecordNumberFail() {
        DynamicObject draftContract = Host.create("tcnfep_contract_info", "billno", "HT-002", "billstatus", "A", "org", data.org);
        Host.create("tcnfep_contract_info", "billno", "HT-003", "billstatus", "C", "org", data.org);
        JSONObject noContract = row(null, "", "100", "0.14");
        // row always writes a contractname object, so the key is removed to send a row with no
        // contract column at all.
        noContract.remove("contractname");
        // The log checks below number these rows from 1: a draft contract, an audited contract
        // paired with another contract's record number, a row with no record number and no amount,
        // and a row with no contract.
        ImportLogger log = Host.importRows("tcnfep_ext_payment_acc_list", Arrays.asList(
                row(draftContract.getString("billno"), "", "100", "0.14"),
                row("HT-003", "TAX-1", "100", "0.14"),
                row("HT-001", "", null, "0.14"),
                noContract));
        assertTrue(log.isFailed(1));
        assertEquals("不存在已审核合同((编码：HT-002) ，请重新确认。", log.getMessages().get(1));
        assertTrue(log.isFailed(2));
        assertEquals("《对外支付税务备案表》中不存在此“支付备案表编号（税局）”，请再次确认。", log.getMessages().get(2));
        // An empty record number is not checked against the tax records, and a null amount does
        // not fail the row.
        assertFalse(log.isFailed(3));
        assertTrue(log.isFailed(4));
        assertEquals(1, imported().size());
        // compareTo ignores scale, so any zero passes; the missing amount of the third row is
        // stored as zero rather than null.
        assertEquals(0, BigDecimal.ZERO.compareTo(imported().get(0).getBigDecimal("usdcurrentpaymentamount")));
    }
}
