/*
 * Exercises the withholding draft edit page, whose field changes fill related data and compute
 * taxes. The contract fills payee and items, the payment account number fills currency and amount,
 * the payee and tax period pick a treaty, and the stamp duty switch toggles its fields. Each test
 * starts from a new draft opened with the pre-open step on version "2.0" data, with the org set,
 * so later setValue calls run the page's change handlers in order. Amounts are compared after
 * rounding to two places half up, so checks do not depend on the stored scale.
 */
package kd.taxc.tcnfep.formplugin.draft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.FieldEdit;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcnfep.TestData;

public class WithholdRemitEditTest {
    private TestData data;
    /**
     * Holds the draft page under test, reopened by openNewDraft before each test. The payment
     * account test replaces it with the page the list creates.
     */
    private HostView view;

    @BeforeEach
    public void openNewDraft() {
        data = TestData.create("2.0");
        view = Host.openAfterPreOpen("tcnfep_withhold_remit");
        view.setValue("org", data.org.getPkValue());
    }

    /**
     * Reads a decimal field rounded to two places half up. A null field value throws
     * NullPointerException here.
     */
    private BigDecimal decimal(String key) {
        return ((BigDecimal) view.getValue(key)).setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Turns on payqysds and types VAT and income tax bases of 1060 with rates 0.06 and 0.1, which
     * are the inputs recalc needs.
     */
    private void typeTaxBases() {
        view.setValue("payqysds", "1");
        view.setValue("jsjc_zzs", new BigDecimal("1060"));
        view.setValue("rate_zzs", new BigDecimal("0.06"));
        view.setValue("jsjctz_qysds", new BigDecimal("1060"));
        view.setValue("rate_qysds", new BigDecimal("0.1"));
    }

    @Test
    public void draftFromAPaymentAccountComputesItsTaxesOnRecalc() {
        HostView list = Host.openAfterPreOpen("tcnfep_ext_payment_acc_list");
        list.selectRows(data.account.getPkValue());
        // Running createdraft on the selected payment account produces a draft page. The assertion
        // below requires that the page fill its defaults without marking the model as changed.
        list.invokeOperation("createdraft");
        view = Host.openAfterPreOpen(list.getLastShownForm());
        assertFalse(view.getModel().isDataChanged());
        assertEquals("ZF-001", view.getValue("payaccountnumber"));
        assertEquals(DateUtils.stringToDate("2026-11-01"), view.getValue("skssqq"));
        // sqfkjermb holds the account's 1060 RMB amount, which the later paid-amount check of 1060
        // − 160 = 900 depends on.
        assertEquals(new BigDecimal("1060.00"), decimal("sqfkjermb"));

        typeTaxBases();
        // Recalc only asks for confirmation at first; the computed values appear after the Yes
        // answer.
        view.invokeOperation("recalc");
        view.answerConfirm(MessageBoxResult.Yes);
        // Worked example: the formula jsjc/(1+zzsl) gives 1060 / 1.06 = 1000, and VAT is 1000 ×
        // 0.06 = 60. Income tax is 1000 × 0.1 = 100, the total is 60 + 100 = 160, and the paid
        // amount is 1060 − 160 = 900.
        assertEquals("jsjc/(1+zzsl)", view.getValue("formula_zzs"));
        assertEquals(new BigDecimal("1000.00"), decimal("jsyj_zzs"));
        assertEquals(new BigDecimal("60.00"), decimal("yfse_zzs"));
        assertEquals(new BigDecimal("100.00"), decimal("yfse_qysds"));
        assertEquals(new BigDecimal("160.00"), decimal("yfsjhj"));
        assertEquals(new BigDecimal("900.00"), decimal("sjfkjermb"));
    }

    @Test
    public void contractFillsPayeeAndCollectionItemAndClearsPaymentData() {
        DynamicObject item = Host.create("bd_taxcategoryitem", "starttime", "2020-01-01");
        data.contract.set("zzszspm", item);
        SaveServiceHelper.update(data.contract);
        view.setValue("sqfkjewb", new BigDecimal("500"));
        view.setValue("remark", "old");
        // Choosing the contract fills payee and zzszspm from it. It also resets the sqfkjewb and
        // remark values typed earlier, to zero and to an empty string.
        view.setValue("contract", data.contract.getPkValue());
        assertEquals(data.supplier.getPkValue(), ((DynamicObject) view.getValue("payee")).getPkValue());
        assertEquals(item.getPkValue(), ((DynamicObject) view.getValue("zzszspm")).getPkValue());
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) view.getValue("sqfkjewb")));
        assertEquals("", view.getValue("remark"));
    }

    @Test
    public void accountNumberFillsAmountCurrencyAndRateOnlyForCny() {
        DynamicObject usd = Host.create("bd_currency", "number", "USD");
        Host.create("tcnfep_ext_payment_acc", "billno", "ZF-002", "paymentcurrency", usd, "currentpaymentamount", 200);
        // For ZF-001 in CNY the rate is set to 1. For ZF-002 in USD the rate stays 0 and only the
        // foreign amount of 200 is filled.
        view.setValue("payaccountnumber", "ZF-001");
        assertEquals(data.cny.getPkValue(), ((DynamicObject) view.getValue("paymentcurrency")).getPkValue());
        assertEquals(new BigDecimal("1.00"), decimal("payrate"));
        view.setValue("payaccountnumber", "ZF-002");
        assertEquals(usd.getPkValue(), ((DynamicObject) view.getValue("paymentcurrency")).getPkValue());
        assertEquals(new BigDecimal("0.00"), decimal("payrate"));
        assertEquals(new BigDecimal("200.00"), decimal("sqfkjewb"));
        // Typing the rate recomputes the RMB amount: 200 × 7.1234 = 1424.68.
        view.setValue("payrate", new BigDecimal("7.1234"));
        assertEquals(new BigDecimal("1424.68"), decimal("sqfkjermb"));
    }

    @Test
    public void oneFittingTreatyFillsTheTreatyAndTwoClearIt() {
        view.setValue("payqysds", "1");
        view.setValue("skssqq", DateUtils.stringToDate("2026-11-01"));
        view.setValue("skssqz", DateUtils.stringToDate("2026-11-30"));
        // Only the first treaty covers the period 2026-11-01 to 2026-11-30, because the second
        // starts in 2027. Choosing the payee therefore fills the first treaty, its 6% as 0.06, and
        // its country.
        DynamicObject treaty = data.addTreaty("2020-01-01", "2030-12-31", "6%");
        data.addTreaty("2027-01-01", "2030-12-31", "5%");
        view.setValue("payee", data.supplier.getPkValue());
        assertEquals(treaty.getPkValue(), ((DynamicObject) view.getValue("treatyname")).getPkValue());
        assertEquals(new BigDecimal("0.06"), decimal("discountrate_qysds"));
        assertEquals(data.country.getPkValue(), ((DynamicObject) view.getValue("country")).getPkValue());

        // A third treaty covering all of 2026 also fits the period. Changing skssqq reruns the
        // lookup, and with two fitting treaties the treaty is cleared and the rate is set to 0.
        data.addTreaty("2026-01-01", "2026-12-31", "5%");
        view.setValue("skssqq", DateUtils.stringToDate("2026-11-02"));
        assertNull(view.getValue("treatyname"));
        assertEquals(new BigDecimal("0.00"), decimal("discountrate_qysds"));
    }

    @Test
    public void treatyPickedOutsideTheFittingListChangesNothingElse() {
        view.setValue("payqysds", "1");
        data.addTreaty("2020-01-01", "2030-12-31", "6%");
        view.setValue("payee", data.supplier.getPkValue());
        Object agreement = ((DynamicObject) view.getValue("treatyagreement")).getPkValue();
        // Picking a treaty outside the fitting ones leaves treatyagreement and the 0.06 rate of
        // the fitting treaty unchanged.
        view.setValue("treatyname", Host.create("bd_treaty", "name", "Other").getPkValue());
        assertEquals(agreement, ((DynamicObject) view.getValue("treatyagreement")).getPkValue());
        assertEquals(new BigDecimal("0.06"), decimal("discountrate_qysds"));
    }

    @Test
    public void stampDutyTabFollowsNeedpayyhs() {
        DynamicObject taxitem = Host.create("bd_taxitem", "number", "01001");
        data.contract.set("taxitem", taxitem);
        // A rate of 0.5‰ on 200000 gives yfyhse = 200000 × 0.0005 = 100.
        data.contract.set("yhstaxrate", "0.5‰");
        SaveServiceHelper.update(data.contract);
        view.setValue("contract", data.contract.getPkValue());
        view.setValue("sqfkjewb", new BigDecimal("200000"));
        // Switching needpayyhs on copies sqfkjewb into jsjcyhs, fills taxitem from the contract
        // and makes yhszspm mandatory.
        view.setValue("needpayyhs", "1");
        assertEquals(new BigDecimal("200000.00"), decimal("jsjcyhs"));
        assertEquals(taxitem.getPkValue(), ((DynamicObject) view.getValue("taxitem")).getPkValue());
        view.setValue("jsyjyhs", new BigDecimal("200000"));
        assertEquals(new BigDecimal("100.00"), decimal("yfyhse"));
        assertTrue(((FieldEdit) view.getControl("yhszspm")).isMustInput());

        // Switching needpayyhs off clears the duty and taxitem and removes the mandatory flag.
        view.setValue("needpayyhs", "0");
        assertEquals(new BigDecimal("0.00"), decimal("yfyhse"));
        assertNull(view.getValue("taxitem"));
        assertFalse(((FieldEdit) view.getControl("yhszspm")).isMustInput());
    }

    @Test
    public void paidAmountLessOnlyTheTaxesThePayeeBears() {
        // With swzzcdqysds set to "1" on the contract, the paid amount is 1060 − 60 = 1000. The
        // yfse_qysds of 100 is not subtracted, yet yfsjhj still totals 160.
        data.contract.set("swzzcdqysds", "1");
        SaveServiceHelper.update(data.contract);
        view.setValue("contract", data.contract.getPkValue());
        view.setValue("payaccountnumber", "ZF-001");
        view.setValue("yfse_zzs", new BigDecimal("60"));
        view.setValue("yfse_qysds", new BigDecimal("100"));
        assertEquals(new BigDecimal("1000.00"), decimal("sjfkjermb"));
        assertEquals(new BigDecimal("160.00"), decimal("yfsjhj"));
    }

    @Test
    public void dividendUnderYqkjIsBaseTimesRate() {
        DynamicObject dividend = Host.create("bd_paramvalue", "number", "01", "value", "股息、红利所得");
        data.contract.set("incomeitems", dividend);
        SaveServiceHelper.update(data.contract);
        view.setValue("contract", data.contract.getPkValue());
        // Under contract type yqkj with the dividend income item, formula_qysds becomes
        // jsjc*qysdsl. This gives 50000 × 0.10 = 5000, and sbsrwb equals the 50000 foreign amount.
        view.setValue("contracttype", "yqkj");
        view.setValue("sqfkjewb", new BigDecimal("50000"));
        view.setValue("jsjctz_qysds", new BigDecimal("50000"));
        view.setValue("rate_qysds", new BigDecimal("0.10"));
        assertEquals("jsjc*qysdsl", view.getValue("formula_qysds"));
        assertEquals(new BigDecimal("5000.00"), decimal("yfse_qysds"));
        assertEquals(new BigDecimal("50000.00"), decimal("sbsrwb"));
    }

    @Test
    public void recalcRecomputesOnYesOnly() {
        view.setValue("contract", data.contract.getPkValue());
        typeTaxBases();
        view.setValue("yfse_zzs", new BigDecimal("1"));
        view.invokeOperation("recalc");
        // Recalc raises exactly one confirm. Cancel keeps the typed 1, and a later Yes recomputes
        // 1060 / 1.06 × 0.06 = 60.
        assertEquals(1, view.getConfirms().size());
        view.answerConfirm(MessageBoxResult.Cancel);
        assertEquals(new BigDecimal("1.00"), decimal("yfse_zzs"));
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(new BigDecimal("60.00"), decimal("yfse_zzs"));
    }

    @Test
    public void submitRefusesAPayeeOtherThanTheContracts() {
        view.setValue("contract", data.contract.getPkValue());
        // A payee that differs from the contract's supplier makes submit return null, with the
        // mismatch error as the first notification.
        view.setValue("payee", Host.create("bd_supplier", "name", "Other").getPkValue());
        assertNull(view.invokeOperation("submit"));
        assertEquals("error: 供应商名称与合同编号不符。", view.getNotifications().get(0));
    }

    @Test
    public void saveSetsTheBaseTypesOfTheRouteVersion() {
        // With the version 2.0 route of the test data, save sets dkdjbasetype to bdtaxr_nsrxx.
        assertTrue(view.invokeOperation("save").isSuccess());
        assertEquals("bdtaxr_nsrxx", view.getValue("dkdjbasetype"));
        // Adds a version 3.0 route record and deletes the first stored route record. Per the
        // assertions, the next save then sets both base types to tpo_declare_base.
        Host.create("tpo_sbmodel_route_conf", "taxappid", "tcnfep", "version", "3.0");
        kd.bos.host.Store.delete("tpo_sbmodel_route_conf", kd.bos.host.Store.all("tpo_sbmodel_route_conf").get(0).getPkValue());
        view.invokeOperation("save");
        assertEquals("tpo_declare_base", view.getValue("dkdjbasetype"));
        assertEquals("tpo_declare_base", view.getValue("qysdsbasetype"));
    }
}
