/*
 * Opens a new contract form for the TestData org and checks how field changes drive other fields.
 * These include the org's address default, needpayzzs, the income items and their must-input
 * marks, payqysds, the fully-overseas flag, the payee-derived fields, the rows offered in F7
 * pickers, the signing date's upper bound, and the close confirmation on a copied contract. The
 * org is put into RequestContext before each form opens, because the new contract reads its org
 * from there.
 */
package kd.taxc.tcnfep.formplugin.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcnfep.TestData;

public class ContractInfoEditPluginTest {
    private TestData data;
    private HostView view;

    @BeforeEach
    public void openNewContract() {
        data = TestData.create(null);
        // The org's tctb_taxc_main row, with actualaddress 310000, is what the new form reads
        // through this org id.
        RequestContext.get().setOrgId((Long) data.org.getPkValue());
        view = Host.open("tcnfep_contract_info");
    }

    private boolean mustInput(String key) {
        return ((FieldEdit) view.getControl(key)).isMustInput();
    }

    private static List<Object> ids(List<DynamicObject> rows) {
        return rows.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    public void newContractTakesItsOrgAddressTypeRulesAndPayee() {
        // The org's actualaddress 310000 is copied into zyhlwdd when the form opens.
        assertEquals("310000", view.getValue("zyhlwdd"));
        view.setValue("contracttype", "bkjsds");
        assertEquals("1", view.getValue("needpayzzs"));
        view.setValue("peyeename", data.supplier.getPkValue());
        // Picking the payee fills taxsuppierinfo with the tax supplier record whose supplier is
        // that payee.
        DynamicObject taxSupplier = (DynamicObject) view.getValue("taxsuppierinfo");
        assertEquals(data.supplier.getPkValue(), taxSupplier.getDynamicObject("supplier").getPkValue());
        assertTrue(view.invokeOperation("save").isSuccess());

        // A form reopened from the saved id shows the payee's name in providername.
        HostView reopened = Host.open(Host.parameter("tcnfep_contract_info", view.getModel().getDataEntity().getPkValue(), null));
        assertEquals("Payee GmbH", reopened.getValue("providername"));
    }

    @Test
    public void contractTypeBkjsdsSetsVatClearsIncomeItemsAndMustInputs() {
        DynamicObject item = Host.create("bd_paramvalue", "number", "02", "value", "特许权使用费");
        view.setValue("incomeitems", item.getPkValue());
        view.setValue("xdincomeitems", item.getPkValue());
        // bkjsds sets needpayzzs to 1, empties both income item fields, makes incomeitems required
        // and leaves xdincomeitems optional. fbgczyhlwxm then empties needpayzzs and makes
        // xdincomeitems and projecttype required.
        view.setValue("contracttype", "bkjsds");
        assertEquals("1", view.getValue("needpayzzs"));
        assertNull(view.getValue("incomeitems"));
        assertNull(view.getValue("xdincomeitems"));
        assertTrue(mustInput("incomeitems"));
        assertFalse(mustInput("xdincomeitems"));

        view.setValue("contracttype", "fbgczyhlwxm");
        assertEquals("", view.getValue("needpayzzs"));
        assertTrue(mustInput("xdincomeitems"));
        assertTrue(mustInput("projecttype"));
    }

    @Test
    public void incomeItem01PaysIncomeTaxUnderBkjsdsAndAnotherDoesNot() {
        DynamicObject item01 = Host.create("bd_paramvalue", "number", "01", "value", "股息、红利所得");
        DynamicObject item02 = Host.create("bd_paramvalue", "number", "02", "value", "特许权使用费");
        view.setValue("contracttype", "bkjsds");
        // Under bkjsds, payqysds follows the income item's number: item 02 gives 0 and item 01
        // gives 1.
        view.setValue("incomeitems", item02.getPkValue());
        assertEquals("0", view.getValue("payqysds"));
        view.setValue("incomeitems", item01.getPkValue());
        assertEquals("1", view.getValue("payqysds"));
    }

    @Test
    public void fullyOverseasClearsPeopleAndUntickingRestoresTheAddress() {
        view.setValue("zhzyhlwrs", 3);
        view.setValue("zyhlwdd", "999");
        assertTrue(mustInput("zhzyhlwrs"));
        // Ticking sfqbjwlw sets zhzyhlwrs to 0 and removes its required mark. Unticking restores
        // the mark and resets zyhlwdd from 999 back to the org's 310000.
        view.setValue("sfqbjwlw", true);
        assertEquals(0, view.getValue("zhzyhlwrs"));
        assertFalse(mustInput("zhzyhlwrs"));
        view.setValue("sfqbjwlw", false);
        assertTrue(mustInput("zhzyhlwrs"));
        assertEquals("310000", view.getValue("zyhlwdd"));
    }

    @Test
    public void providerEqualsPayeeNeedsAPayee() {
        // With no payee chosen, setting providereqpayee is reverted to false and an error is
        // shown.
        view.setValue("providereqpayee", true);
        assertEquals(Boolean.FALSE, view.getValue("providereqpayee"));
        assertEquals("error: 当前供应商名称为空，请先选择供应商。", view.getNotifications().get(0));
    }

    @Test
    public void incomeItemsOfferedDependOnContractType() {
        DynamicObject def = Host.create("bd_paramdef", "number", "INCOME_TYPE");
        // Under fbgczyhlwxm, this bd_paramvalue with a fixed id is the only item offered. Under
        // fwmy, the picker instead offers items of the INCOME_TYPE definition whose ispayproject
        // is 1, so item 07 is left out.
        DynamicObject fixed = Host.create("bd_paramvalue", "id", 1387078908507352068L, "number", "05");
        DynamicObject payItem = Host.create("bd_paramvalue", "number", "06", "bizdef", def, "ispayproject", "1");
        Host.create("bd_paramvalue", "number", "07", "bizdef", def, "ispayproject", "0");
        view.setValue("contracttype", "fbgczyhlwxm");
        assertEquals(Collections.singletonList(fixed.getPkValue()), ids(view.f7Rows("incomeitems")));
        view.setValue("contracttype", "fwmy");
        assertEquals(Collections.singletonList(payItem.getPkValue()), ids(view.f7Rows("incomeitems")));
    }

    @Test
    public void subItemsAndCollectionItemsNeedTaxItemAndSigningDate() {
        // Without a tax item and a signing date, both pickers return null and each adds one
        // notification.
        assertNull(view.f7Rows("subtaxitem"));
        assertNull(view.f7Rows("zzszspm"));
        assertEquals(2, view.getNotifications().size());

        DynamicObject taxitem = Host.create("bd_taxitem", "number", "01001");
        DynamicObject sub = Host.create("bd_subtaxitem", "parent", taxitem, "projectname", "借款合同");
        Host.create("bd_subtaxitem", "parent", Host.create("bd_taxitem", "number", "01002"));
        DynamicObject open = Host.create("bd_taxcategoryitem", "starttime", "2020-01-01");
        Host.create("bd_taxcategoryitem", "starttime", "2020-01-01", "endtime", "2022-12-31");
        // With tax item 01001 and a signing date set, subtaxitem offers only children of that tax
        // item. zzszspm offers only category items in force on the signing date: the one with no
        // end time, not the one that ended before it.
        view.setValue("taxitem", taxitem.getPkValue());
        view.setValue("qdhtrq", DateUtils.stringToDate("2023-05-01"));
        assertEquals(Collections.singletonList(sub.getPkValue()), ids(view.f7Rows("subtaxitem")));
        assertEquals(Collections.singletonList(open.getPkValue()), ids(view.f7Rows("zzszspm")));
    }

    @Test
    public void signingDateIsAtMostTheEarliestOfStartAndPaymentDates() {
        // Two entry rows are added so that payment dates come from more than one row. qdhtrq's max
        // date becomes the earliest of htzxqsrq, the first row's htydfkrq and the second row's
        // jhfkrq. Here that is the second row's jhfkrq.
        view.getModel().getEntryEntity("entryentity").addNew();
        view.getModel().getEntryEntity("entryentity").addNew();
        view.setValue("htzxqsrq", DateUtils.stringToDate("2023-03-10"));
        view.getModel().setValue("htydfkrq", DateUtils.stringToDate("2023-03-20"), "entryentity", 0);
        view.getModel().setValue("jhfkrq", DateUtils.stringToDate("2023-03-05"), "entryentity", 1);
        DateEdit qdhtrq = view.getControl("qdhtrq");
        assertEquals(DateUtils.stringToDate("2023-03-05"), qdhtrq.getMaxDate());
    }

    @Test
    public void closingACopiedNewContractAsksAndYesCloses() {
        // A new contract opened with iscopy true asks before closing. The view stays open until
        // the answer is Yes.
        view = Host.open(Host.parameter("tcnfep_contract_info", null, Collections.singletonMap("iscopy", true)));
        view.close();
        assertFalse(view.isClosed());
        assertEquals(1, view.getConfirms().size());
        view.answerConfirm(MessageBoxResult.Yes);
        assertTrue(view.isClosed());
    }
}
