/*
 * Exercises the save validation of a contract form opened through the host, one rule per test.
 * Setup makes the fixture's org the current org, then fills a contract of 100 with one payment row
 * of 100 so that it saves. Each other test changes one value and expects the matching refusal
 * text. saveMessage runs save and returns null on success or the refusal text.
 */
package kd.taxc.tcnfep.opplugin.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.taxc.tcnfep.TestData;

public class ContractInfoValidatorTest {
    private TestData data;
    private HostView view;

    @BeforeEach
    public void openNewContract() {
        data = TestData.create(null);
        // A new bill's org defaults to the request's org id, so this must run before Host.open for
        // the form to start on the fixture's org.
        RequestContext.get().setOrgId((Long) data.org.getPkValue());
        view = Host.open("tcnfep_contract_info");
        view.setValue("contractamount", new BigDecimal("100"));
        view.getModel().getEntryEntity("entryentity").addNew();
        view.getModel().setValue("fkje", new BigDecimal("100"), "entryentity", 0);
    }

    private String saveMessage() {
        OperationResult result = view.invokeOperation("save");
        return result.isSuccess() ? null : result.getMessage();
    }

    @Test
    public void goodContractSaves() {
        assertEquals(null, saveMessage());
        // Loading by the form's primary key proves the contract was stored, not only that no
        // message came back.
        assertTrue(Host.load("tcnfep_contract_info", view.getModel().getDataEntity().getPkValue()) != null);
    }

    @Test
    public void orgWithoutTaxMainRecordIsRefused() {
        // Org B is created with only a name, so unlike the fixture's org it has no tax main
        // record.
        view.setValue("org", Host.create("bos_org", "name", "Org B").getPkValue());
        assertEquals("当前税务组织未审核或不可用，无法执行当前操作。", saveMessage());
    }

    @Test
    public void paymentTotalMustEqualContractAmount() {
        // The entry still totals 100, so a difference of only 0.01 is refused: the totals must
        // match exactly.
        view.setValue("contractamount", new BigDecimal("100.01"));
        assertEquals("【付款金额】的合计值应等于合同信息-【合同总金额】", saveMessage());
    }

    @Test
    public void fullyOverseasContractCannotBePerformedInChina() {
        // The admin division below refers to this country by the fixed id 1000001.
        Host.create("bd_country", "id", 1000001L, "name", "中国", "number", "CN");
        Object shanghai = Host.create("bd_admindivision", "fullname", "上海市", "country", 1000001L).getPkValue();
        view.setValue("sfqbjwlw", true);
        // The place is given as the division's id in text form.
        view.setValue("zyhlwdd", String.valueOf(shanghai));
        assertEquals("“全部境外劳务”开关打开后，“业务或劳务地点”不得选择为中国境内。", saveMessage());
    }
}
