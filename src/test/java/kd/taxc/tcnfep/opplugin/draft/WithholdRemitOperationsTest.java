/*
 * Runs save, audit and unaudit on a withhold-remit draft form and checks their effect on the
 * payment account that the draft names by number. Setup opens the form after its pre-open step and
 * points it at the fixture's org, contract and account number ZF-001, with two taxes of 60 and
 * 100. account reloads an account from the store so each assertion sees what the operations
 * persisted. The tests cover linking the account on save, copying taxes on audit, clearing amounts
 * on unaudit, the save checks on org, tax total, payee and treaty, and moving the link when the
 * account number changes.
 */
package kd.taxc.tcnfep.opplugin.draft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.taxc.tcnfep.TestData;

public class WithholdRemitOperationsTest {
    private TestData data;
    private HostView view;

    @BeforeEach
    public void openDraftOfTheAccount() {
        data = TestData.create("2.0");
        view = Host.openAfterPreOpen("tcnfep_withhold_remit");
        view.setValue("org", data.org.getPkValue());
        view.setValue("contract", data.contract.getPkValue());
        // The tests look for the link on data.account, so ZF-001 has to be that account's number.
        view.setValue("payaccountnumber", "ZF-001");
        view.setValue("yfse_zzs", new BigDecimal("60"));
        view.setValue("yfse_qysds", new BigDecimal("100"));
    }

    private DynamicObject account(Object id) {
        // Reads afresh from the store on each call, so values written by an operation show up
        // instead of the in-memory fixture.
        return Host.load("tcnfep_ext_payment_acc", id);
    }

    private String saveMessage() {
        OperationResult result = view.invokeOperation("save");
        return result.isSuccess() ? null : result.getMessage();
    }

    @Test
    public void saveLinksTheAccount() {
        assertEquals(null, saveMessage());
        // Save writes the draft's bill number into the account's draftnumber.
        assertEquals(view.getValue("billno"), account(data.account.getPkValue()).getString("draftnumber"));
    }

    @Test
    public void auditCopiesTheTaxesToTheAccount() {
        view.invokeOperation("save");
        assertTrue(view.invokeOperation("audit").isSuccess());
        DynamicObject account = account(data.account.getPkValue());
        // The 60 and 100 set in setup reappear on the account unchanged after audit.
        assertEquals(0, new BigDecimal("60").compareTo(account.getBigDecimal("yfzzsermb")));
        assertEquals(0, new BigDecimal("100").compareTo(account.getBigDecimal("yfqysdsermb")));
        assertEquals(0, new BigDecimal("900").compareTo(account.getBigDecimal("sjfkjermb")));
    }

    @Test
    public void unauditZeroesTheAccountsAmounts() {
        view.invokeOperation("save");
        view.invokeOperation("audit");
        DynamicObject account = account(data.account.getPkValue());
        // These two values are written straight to the account, not by the draft, so the test
        // proves that unaudit clears them as well.
        account.set("sjfkjemy", 80000);
        account.set("dollarexchangerate", new BigDecimal("0.14"));
        kd.bos.servicehelper.operation.SaveServiceHelper.update(account);
        assertTrue(view.invokeOperation("unaudit").isSuccess());
        account = account(data.account.getPkValue());
        // Every listed field must be zero after unaudit; the key is passed as the assertion
        // message so that a failure names the field.
        for (String key : new String[] {"yfzzsermb", "yfqysdsermb", "yfyhsermb", "sjfkjermb", "sjfkjeyb", "dollarexchangerate", "sjfkjemy"}) {
            assertEquals(0, BigDecimal.ZERO.compareTo(account.getBigDecimal(key)), key);
        }
        // Unaudit keeps the link and clears only the amounts.
        assertEquals(view.getValue("billno"), account.getString("draftnumber"));
    }

    @Test
    public void saveRefusesAnUnusableOrgAndATotalMoreThanFiveOff() {
        // The two taxes sum to 60 + 100 = 160, and 165 = 160 + 5 is still accepted, so the bound
        // is inclusive; 165.01 is one cent past it.
        view.setValue("yfsjhj", new BigDecimal("165"));
        assertEquals(null, saveMessage());
        view.setValue("yfsjhj", new BigDecimal("165.01"));
        assertEquals("“应付税金合计”修改后的值不得超过原值的正负5。", saveMessage());
        view.setValue("org", Host.create("bos_org", "name", "Org B").getPkValue());
        // The total is still 165.01 here, yet the org refusal is the message returned.
        assertEquals("当前税务组织未审核或不可用，无法执行当前操作。", saveMessage());
    }

    @Test
    public void saveRefusesAnotherPayeeAndATreatyOutsideThePeriod() {
        // The supplier gets a treaty valid only through 2020, which the save refuses for this
        // draft's period.
        data.addTreaty("2020-01-01", "2020-12-31", "6%");
        // The treaty is chosen by loading the one referenced from the supplier's first treaty row
        // and using its key.
        view.setValue("treatyname", Host.load("bd_treaty", data.taxSupplier.getDynamicObjectCollection("entry_treaty")
                .get(0).getDynamicObject("treatyname").getPkValue()).getPkValue());
        assertEquals("供应商Payee GmbH在本期间内不享受此税收协定，请在“税务云>基础设置>供应商”里再次确认。", saveMessage());
        // The treaty is cleared first so that its refusal cannot hide the payee check that
        // follows.
        view.setValue("treatyname", null);
        view.setValue("payee", Host.create("bd_supplier", "name", "Other").getPkValue());
        assertEquals("“供应商名称”与“合同编号”不符。", saveMessage());
    }

    @Test
    public void changingTheAccountNumberMovesTheLink() {
        view.invokeOperation("save");
        // A second account on the same contract gives the draft another number it can point to.
        DynamicObject other = Host.create("tcnfep_ext_payment_acc", "billno", "ZF-002", "contractname", data.contract,
                "paymentcurrency", data.cny);
        view.setValue("payaccountnumber", "ZF-002");
        view.invokeOperation("save");
        // The old account's draftnumber is cleared to an empty string, not null, and the new
        // account gets the draft's number.
        assertEquals("", account(data.account.getPkValue()).getString("draftnumber"));
        assertEquals(view.getValue("billno"), account(other.getPkValue()).getString("draftnumber"));
    }
}
