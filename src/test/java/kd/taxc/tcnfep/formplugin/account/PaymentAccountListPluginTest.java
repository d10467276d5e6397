/*
 * Drives the payment account list through its newrecord and createdraft operations and its
 * hyperlinks. Each result is read from the last shown form or the last notification. newrecord
 * opens tcnfep_ext_record for one qualifying account and otherwise gives a tip or error.
 * createdraft opens tcnfep_withhold_remit with values taken from the account. A list opened with
 * the ShowFilter param keeps only the columns it names. Each test starts from fresh TestData and a
 * list opened past its pre-open stage.
 */
package kd.taxc.tcnfep.formplugin.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tcnfep.TestData;

public class PaymentAccountListPluginTest {
    private TestData data;
    private HostView list;

    @BeforeEach
    public void openList() {
        data = TestData.create(null);
        list = Host.openAfterPreOpen("tcnfep_ext_payment_acc_list");
    }

    /**
     * Builds an audited account of the test org and contract in CNY with sjfkjemy 60000, which is
     * above the 50000 that newrecord refuses. The key-value pairs then override fields, and update
     * stores the changes.
     */
    private DynamicObject account(Object... keyValues) {
        DynamicObject account = Host.create("tcnfep_ext_payment_acc", "billstatus", "C", "org", data.org,
                "contractname", data.contract, "paymentcurrency", data.cny, "sjfkjemy", new BigDecimal("60000"));
        for (int i = 0; i < keyValues.length; i += 2) {
            account.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.update(account);
        return account;
    }

    private String lastNotification() {
        // Notifications are kept in the order they arrive, so the last one answers the most recent
        // operation.
        return list.getNotifications().get(list.getNotifications().size() - 1);
    }

    @Test
    public void newRecordOpensThePaymentRecordAndCreateDraftTheDraft() {
        DynamicObject account = account();
        list.selectRows(account.getPkValue());
        list.invokeOperation("newrecord");
        FormShowParameter record = list.getLastShownForm();
        assertEquals("tcnfep_ext_record", record.getFormId());
        // The record form gets the account id, the account's org id and source paymentaccount as
        // custom params.
        assertEquals(account.getPkValue(), record.getCustomParam("id"));
        assertEquals(data.org.getPkValue(), record.getCustomParam("orgid"));
        assertEquals("paymentaccount", record.getCustomParam("source"));

        // createdraft acts on the same selected account. Its form params carry the contract, the
        // contract's payee, the account's bill number and the account's currency.
        list.invokeOperation("createdraft");
        FormShowParameter draft = list.getLastShownForm();
        assertEquals("tcnfep_withhold_remit", draft.getFormId());
        Map<String, Object> params = draft.getCustomParams();
        assertEquals(data.contract.getPkValue(), params.get("contract"));
        assertEquals(data.supplier.getPkValue(), params.get("payee"));
        assertEquals(account.getString("billno"), params.get("payaccountnumber"));
        assertEquals(data.cny.getPkValue(), params.get("paymentcurrency"));
        // The account currency is CNY, and payrate is passed as BigDecimal.ONE. assertEquals needs
        // the same scale here.
        assertEquals(BigDecimal.ONE, params.get("payrate"));
    }

    @Test
    public void newRecordRefusals() {
        DynamicObject account = account();
        // Selecting two rows gives the one-row tip before any other check runs.
        list.selectRows(account.getPkValue(), account().getPkValue());
        list.invokeOperation("newrecord");
        assertEquals("tip: 请选择一条数据。", lastNotification());

        // A billstatus of B instead of C is refused with an error.
        list.selectRows(account("billstatus", "B").getPkValue());
        list.invokeOperation("newrecord");
        assertEquals("error: 已审核的“对外支付台账”才能生成“对外支付备案”，请先提交审核。", lastNotification());

        // sjfkjemy of exactly 50000 is refused, so only amounts strictly above 50000 pass this
        // check.
        list.selectRows(account("sjfkjemy", new BigDecimal("50000")).getPkValue());
        list.invokeOperation("newrecord");
        assertEquals("tip: “实际付款金额（美元）”≤5万美元，无需生成对外支付备案。", lastNotification());

        // An account that already has a recordnumber is refused. After that, the first account,
        // which has no record number, is refused because its contract now has one.
        list.selectRows(account("recordnumber", "BA-001").getPkValue());
        list.invokeOperation("newrecord");
        assertEquals("tip: 此合同已生成支付备案，可点击“支付备案单据编号”查看。", lastNotification());

        data.contract.set("recordnumber", "BA-002");
        SaveServiceHelper.update(data.contract);
        list.selectRows(account.getPkValue());
        list.invokeOperation("newrecord");
        assertEquals("tip: 此合同已办理对外支付备案，无需再次生成备案。", lastNotification());
        // No refusal in this test opened any form.
        assertNull(list.getLastShownForm());
    }

    @Test
    public void createDraftRefusesNoRowAnAccountWithADraftAndAGoneAccount() {
        // A draftnumber already on the account blocks a second draft.
        list.selectRows(account("draftnumber", "WR-000009").getPkValue());
        list.invokeOperation("createdraft");
        assertEquals("tip: 此台账已生成底稿，请勿重复生成。", lastNotification());

        list.selectRows();
        list.invokeOperation("createdraft");
        assertEquals("tip: 请选择一条数据。", lastNotification());

        DynamicObject gone = account();
        list.selectRows(gone.getPkValue());
        // The account is deleted after it was selected, so createdraft finds nothing to load and
        // opens no form.
        Store.delete("tcnfep_ext_payment_acc", gone.getPkValue());
        list.invokeOperation("createdraft");
        assertNull(list.getLastShownForm());
    }

    @Test
    public void hyperlinksTipWhenTheRecordOrDraftIsGone() {
        // Both hyperlinks look the linked bill up by number. With no record BA-404 and no draft
        // WR-404, each click shows its own not-found tip. Once a record with bill number BA-404
        // exists, the click opens it by its primary key.
        DynamicObject account = account("recordnumber", "BA-404", "draftnumber", "WR-404");
        list.clickHyperlink("recordnumber", account.getPkValue());
        assertEquals("tip: 您要读取的对外支付备案数据在系统中不存在，可能已经被删除。", lastNotification());
        list.clickHyperlink("draftnumber", account.getPkValue());
        assertEquals("tip: 您要读取的代扣代缴底稿数据在系统中不存在，可能已经被删除。", lastNotification());

        DynamicObject record = Host.create("tcnfep_ext_record", "billno", "BA-404");
        list.clickHyperlink("recordnumber", account.getPkValue());
        assertEquals(record.getPkValue(), list.getLastShownForm().getPkId());
    }

    @Test
    public void showFilterKeepsOnlyTheNamedColumns() {
        // ShowFilter lists the column keys to keep, so org.name and sjfkjemy are dropped. The
        // plain list, without that param, keeps every column.
        HostView picker = Host.openAfterPreOpen(Host.parameter("tcnfep_ext_payment_acc_list", null,
                Collections.singletonMap("ShowFilter", Arrays.asList("billno", "billstatus"))));
        assertEquals(Arrays.asList("billno", "billstatus"), picker.createListColumns("org.name", "billno", "sjfkjemy", "billstatus"));
        assertEquals(Arrays.asList("org.name", "billno"), list.createListColumns("org.name", "billno"));
    }
}
