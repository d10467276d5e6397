/*
 * List plugin for the payment account list. It trims the shown columns to a caller-supplied filter
 * and checks the selected row before the newrecord and createdraft operations. When those checks
 * pass, it opens the record form (tcnfep_ext_record) or the draft form (tcnfep_withhold_remit) in
 * a new main tab, passing the data through custom parameters. Clicks on the recordnumber and
 * draftnumber hyperlinks look the account up again and open the linked record or draft in edit
 * status. When a message box with callback id newrecord closes with Yes, the record is updated
 * from the account and then opened.
 */
package kd.taxc.tcnfep.formplugin.account;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.taxc.tcnfep.business.draft.ExtRecordServiceHelper;
import kd.taxc.tcnfep.business.draft.WithholdRemitHelper;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 对外报酬支付台账界面插件
 */
public class PaymentAccountListPlugin extends AbstractListPlugin {

    /**
     * Keeps only the columns whose list field key is in the ShowFilter custom parameter, in the
     * list's own column order. An absent or empty filter leaves every column. For example, a
     * filter of [billno, recordnumber] leaves just those two columns.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        List<String> showFilter = (List<String>) customParams.get("ShowFilter");
        if (!ObjectUtils.isEmpty(showFilter)) {
            List<IListColumn> listColumns = args.getListColumns();
            List<IListColumn> columns = listColumns.stream().filter(e -> showFilter.contains(e.getListFieldKey())).collect(Collectors.toList());
            args.setListColumns(columns);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Runs the base checks first; this method then only adds cancellation and navigation.
        super.beforeDoOperation(args);
        ListSelectedRowCollection selectedRows = args.getListSelectedData();
        FormOperate operate = (FormOperate) args.getSource();

        // With no selected row newrecord runs neither of its branches and is not cancelled;
        // createdraft is refused.
        if ("newrecord".equals(operate.getOperateKey())) {

            // 只能选中一行记录
            if (ObjectUtils.isNotEmpty(selectedRows) && selectedRows.size() > 1) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "PaymentAccountListPlugin_8", "taxc-tcnfep", new Object[0]));
                return;
            }
            // 选中行存在
            else if (ObjectUtils.isNotEmpty(selectedRows) && selectedRows.size() == 1) {
                // A missing account or an account without a contract returns without cancelling,
                // so the operation goes on with no form opened.
                DynamicObject account = ExtRecordServiceHelper.queryAccount(selectedRows.get(0).getPrimaryKeyValue());
                DynamicObject contract = null;
                if(account != null){
                    contract = (DynamicObject) account.get("contractname");
                } else {
                    return;
                }
                if (contract == null) {
                    return;
                }
                // 源单有备案编号，无法生成
                if (StringUtils.isNotBlank(contract.getString("recordnumber"))) {
                    args.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("此合同已办理对外支付备案，无需再次生成备案。", "PaymentAccountListPlugin_1", "taxc-tcnfep", new Object[0]));
                    return;
                }

                // 源单状态不是已审核的，无法生成
                if (!"C".equals(account.getString("billstatus"))) {
                    args.setCancel(true);
                    this.getView().showErrorNotification(ResManager.loadKDString("已审核的“对外支付台账”才能生成“对外支付备案”，请先提交审核。", "PaymentAccountListPlugin_3", "taxc-tcnfep", new Object[0]));
                    return;
                }

                // 实际付款金额（美元）≤5W，无需生成备案
                if (BigDecimal.valueOf(50000).compareTo(account.getBigDecimal("sjfkjemy")) >= 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("“实际付款金额（美元）”≤5万美元，无需生成对外支付备案。", "PaymentAccountListPlugin_10", "taxc-tcnfep", new Object[0]));
                    args.setCancel(true);
                    return;
                }

                // 源单已有备案编号，无法生成
                if (StringUtils.isNotBlank(account.getString("recordnumber"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("此合同已生成支付备案，可点击“支付备案单据编号”查看。", "PaymentAccountListPlugin_7", "taxc-tcnfep", new Object[0]));
                    args.setCancel(true);
                    return;
                }

                // Every check has passed, so the operation is not cancelled, and the record form
                // opens with the account's id, main org and a source marker.
                Map<String, Object> customParams = new HashMap<>(16);

                // 跳转到对外支付备案页面
                BillShowParameter param = new BillShowParameter();
                customParams.put("id", selectedRows.get(0).getPrimaryKeyValue());
                customParams.put("orgid", selectedRows.get(0).getMainOrgId());
                customParams.put("source", "paymentaccount");

                param.setFormId("tcnfep_ext_record");
                param.setCustomParams(customParams);
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(param);
            }

        } else if ("createdraft".equals(operate.getOperateKey())) {
            // Unlike newrecord, an empty selection is refused here, and two or more rows get a
            // different message.
            if (ObjectUtils.isEmpty(selectedRows)) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "PaymentAccountListPlugin_8", "taxc-tcnfep", new Object[0]));
                return;
            }
            // 只能选中一行记录
            if (ObjectUtils.isNotEmpty(selectedRows) && selectedRows.size() > 1) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据，您当前选择了多条数据。", "PaymentAccountListPlugin_0", "taxc-tcnfep", new Object[0]));
                return;
            }

            // The draft form opens only while the account's draftnumber is empty; a filled value
            // cancels the operation as a duplicate. A missing account returns without cancelling,
            // as newrecord does.
            DynamicObject account = ExtRecordServiceHelper.queryAccount(selectedRows.get(0).getPrimaryKeyValue());
            // 生成底稿需要校验底稿字段是否为空， 若不为空，则提醒不能重复生成
            if (Objects.isNull(account)) {
                return;
            } else if (account.getString("draftnumber").isEmpty()) {
                createDraft(account);
            } else {
                // 此台账已生成底稿
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("此台账已生成底稿，请勿重复生成。", "PaymentAccountListPlugin_6", "taxc-tcnfep", new Object[0]));
                return;
            }
        }

    }

    /**
     * 创建对外支付底稿
     *
     * @param account
     */
    public void createDraft(DynamicObject account) {
        // Builds the draft form's initial values from the account, its contract and the contract's
        // payee, and opens the form in a new main tab. The org, contractname, its peyeename and
        // paymentcurrency references are dereferenced without checks, so each must be set on the
        // account.
        BillShowParameter param = new BillShowParameter();
        param.setFormId("tcnfep_withhold_remit");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("source", "tcnfep_ext_payment_acc_createdraft");
        customParams.put("org", account.getDynamicObject("org").getLong("id"));
        customParams.put("contract", account.getDynamicObject("contractname").getLong("id"));
        // The account is linked by its bill number, the same field the draftnumber hyperlink path
        // matches drafts against.
        customParams.put("payaccountnumber", account.getString("billno"));
        customParams.put("payee", account.getDynamicObject("contractname").getDynamicObject("peyeename").getLong("id"));
        customParams.put("isrelatedparty", account.getDynamicObject("contractname").getBoolean("relatetrader"));
        customParams.put("skssqq", account.getDate("startdate"));
        customParams.put("skssqz", account.getDate("enddate"));
        customParams.put("sqfkjewb", account.getBigDecimal("currentpaymentamount"));
        long paymentCurrency = account.getDynamicObject("paymentcurrency").getLong("id");
        customParams.put("paymentcurrency", paymentCurrency);
        String currencyNumber = account.getDynamicObject("paymentcurrency").getString("number");
        // 当币别为CNY时，汇率默认为1
        BigDecimal exchangeRate = "CNY".equals(currencyNumber) ? BigDecimal.ONE : null;
        customParams.put("payrate", exchangeRate);

        param.setCustomParams(customParams);

        this.getView().showForm(param);
    }

    /**
     * 查看源单
     *
     * @param args
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The primary key comes from the list's current row before the field is known, and both
        // branches use it to reload the account. Clicks on other fields are left to the default
        // handling, which is not cancelled.
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
        Object pkid = currentSelectedRowInfo.getPrimaryKeyValue();
        if (args.getFieldName().equals("recordnumber")) {

            // Cancelling stops the default hyperlink navigation, so only the form opened below is
            // shown.
            args.setCancel(true);
            // 已生成备案的
            DynamicObject account = ExtRecordServiceHelper.queryAccount(pkid);
            // The record is found from the loaded account rather than from the clicked cell's
            // text. A null result means the record no longer exists, and a tip is shown instead.
            DynamicObject record = ExtRecordServiceHelper.getRecord(account);
            if (record == null) {
                this.getView().showTipNotification(ResManager.loadKDString("您要读取的对外支付备案数据在系统中不存在，可能已经被删除。", "PaymentAccountListPlugin_2", "taxc-tcnfep", new Object[0]));
                return;
            }
            BillShowParameter billparam = new BillShowParameter();
            Map<String, Object> customParams = new HashMap<>(16);
            // The record id is passed both as the pkid custom parameter and as the bill's primary
            // key.
            customParams.put("pkid", record.get("id"));
            billparam.setCustomParams(customParams);
            billparam.setFormId("tcnfep_ext_record");
            billparam.setPkId(record.get("id"));
            billparam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billparam.setBillStatus(BillOperationStatus.EDIT);
            billparam.setStatus(OperationStatus.EDIT);
            this.getView().showForm(billparam);
        } else if ("draftnumber".equals(args.getFieldName())) {
            // 已生成底稿的
            args.setCancel(true);
            DynamicObject account = ExtRecordServiceHelper.queryAccount(pkid);
            // The draft is looked up by the bill number stored in the account's draftnumber, not
            // by an id.
            DynamicObject draft = WithholdRemitHelper.queryDraftByBillno(account.getString("draftnumber"));
            if (draft == null) {
                this.getView().showTipNotification(ResManager.loadKDString("您要读取的代扣代缴底稿数据在系统中不存在，可能已经被删除。", "PaymentAccountListPlugin_9", "taxc-tcnfep", new Object[0]));
                return;
            }
            BillShowParameter billparam = new BillShowParameter();
            billparam.setFormId("tcnfep_withhold_remit");
            billparam.setPkId(draft.get("id"));
            billparam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billparam.setBillStatus(BillOperationStatus.EDIT);
            billparam.setStatus(OperationStatus.EDIT);
            // The draft opens in edit status, the same as the record in the branch above.
            this.getView().showForm(billparam);
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Acts only on the newrecord callback answered Yes; any other answer or callback id does
        // nothing.
        if ("newrecord".equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            // 生成备案，已填写备案编号的不进行更新
            BillList billlist = this.getControl("billlistap");
            ListSelectedRowCollection list = billlist.getSelectedRows();
            // Takes the first selected row of the billlistap list as the account, the same
            // single-row selection newrecord enforces.
            DynamicObject account = ExtRecordServiceHelper.queryAccount(list.get(0).getPrimaryKeyValue());
            DynamicObject record = ExtRecordServiceHelper.getRecord(account);
            // The record is updated before the form opens, so the form loads the updated record.
            ExtRecordServiceHelper.updateRecord(account, record);

            // 跳转到对外支付备案页面
            BillShowParameter billparam = new BillShowParameter();
            Map<String, Object> customParams = new HashMap<>(16);
            customParams.put("pkid", record.get("id"));
            billparam.setCustomParams(customParams);
            billparam.setFormId("tcnfep_ext_record");
            billparam.setPkId(record.get("id"));
            billparam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billparam.setBillStatus(BillOperationStatus.EDIT);
            billparam.setStatus(OperationStatus.EDIT);
            getView().showForm(billparam);
        }
    }
}
