/*
 * Drives a contract-information edit form by keeping mandatory flags, date bounds and lookup
 * filters in step with what the user edits. registerListener routes six base-data lookups to
 * beforeF7Select, which narrows each list. beforeBindData applies the initial mandatory flags and
 * date limits, and propertyChanged reapplies the same private helpers as single fields change.
 * Supplier and organisation values fill dependent fields through tax service helpers. Closing a
 * copied new record is held back by a confirmation dialog, and a Yes answer sets a page-cache flag
 * so that the repeated close passes straight through.
 */
package kd.taxc.tcnfep.formplugin.contract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxsupplier.TaxSupplierDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.apache.commons.lang3.ObjectUtils;

/**
 * desc: 合同信息编辑界面插件
 */
public class ContractInfoEditPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {
    // 合同类型 bkjsds
    private static final String CONTRACTTYPE_BKJSDS = "bkjsds";
    // 合同类型为 fbgczyhlwxm 时收入项目可选范围
    private static final List<Long> INCOME_ITEMS = Arrays.asList(1387078908507352068L, 1387078908507352069L, 1387078908507352070L, 1387078908507352072L);
    // 合同类型为 fbgczyhlwxm 时 xdincomeitems 可选范围
    private static final List<Long> XD_INCOME_ITEMS = Arrays.asList(1387078908507352074L, 1387078908507352075L, 1387078908507352077L, 1387078908507352078L, 1387078908507352079L, 1387078908507352072L);
    /**
     * beforeClosed compares this with the "isclosed" page-cache entry, which confirmCallBack
     * writes as "true". A match means the user already chose to exit, so no second prompt is
     * shown.
     */
    private static String IS_CLOSE = "true";
    /**
     * Cutoff for the taxitem lookup. While this date is still after the current time,
     * beforeF7Select offers the oldTaxItem numbers, and from the cutoff onward it offers the
     * newTaxItem numbers. It is parsed once, when the class loads.
     */
    private static final Date YHS_NEW_VERSION_DATE = DateUtils.stringToDate2("2022-07-01");
    /**
     * Taxitem numbers passed as an "in" filter before the cutoff date.
     */
    private static String[] oldTaxItem = {"001","002","003","004","005","006","007","008","009","010","011","012","013","014"};
    /**
     * Taxitem numbers passed as an "in" filter from the cutoff date onward.
     */
    private static String[] newTaxItem = {"01001","01002","01003","01004","01005","01006","01007","01008","01009","01010","01011","02001","02002","02003","02004","03001"};

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        BasedataEdit incomeItemsCtrl = this.getControl("incomeitems");
        incomeItemsCtrl.addBeforeF7SelectListener(this);
        BasedataEdit xdIncomeItemsCtrl = this.getControl("xdincomeitems");
        xdIncomeItemsCtrl.addBeforeF7SelectListener(this);
        BasedataEdit taxitem = this.getControl("taxitem");
        taxitem.addBeforeF7SelectListener(this);
        BasedataEdit subtaxitem = this.getControl("subtaxitem");
        subtaxitem.addBeforeF7SelectListener(this);
        BasedataEdit zzszspm = this.getControl("zzszspm");
        zzszspm.addBeforeF7SelectListener(this);
        BasedataEdit yhszspm = this.getControl("yhszspm");
        yhszspm.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e){
        // The cast unboxes the value, so sfqbjwlw must hold a non-null boolean in a new record.
        // When it is unchecked, zyhlwdd is prefilled from the organisation's tax data, the same
        // step propertyChanged takes when the box is cleared.
        boolean sfqbjwlw = (boolean) this.getModel().getValue("sfqbjwlw");
        if (!sfqbjwlw) {
            updateZyhlwdd();
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        // 根据合同类型及各复选框设置必录项
        String contracttype = (String) this.getModel().getValue("contracttype");
        // Mandatory flags are control state and are not stored with the data, so they are derived
        // again from the current values each time data is bound.
        setMustInput(contracttype);
        this.setYhsMustInput();
        this.setZzsMustInput();
        this.updateZhzyhlwrsMustInput();

        // The signing date is the lower bound for the execution start date and for the agreed and
        // planned payment dates. Those payment dates are entry columns, which setMaxDate reads per
        // row. No minimum is set while the signing date is empty.
        Date qdhtrq = (Date) this.getModel().getValue("qdhtrq");
        DateEdit htzxqsrqEdit = this.getControl("htzxqsrq");
        if (qdhtrq != null) {
            htzxqsrqEdit.setMinDate(qdhtrq);
            DateEdit htydfkrqEdit = this.getControl("htydfkrq");
            htydfkrqEdit.setMinDate(qdhtrq);
            DateEdit jhfkrqEdit = this.getControl("jhfkrq");
            jhfkrqEdit.setMinDate(qdhtrq);
        }
        Date htzxqsrq = (Date) this.getModel().getValue("htzxqsrq");
        if (htzxqsrq != null) {
            DateEdit htzxzzrqEdit = this.getControl("htzxzzrq");
            htzxzzrqEdit.setMinDate(htzxqsrq);
        }

        // The upper bounds depend on both header and entry dates, so they are computed after the
        // lower bounds are set.
        this.setMaxDate();

        // providername mirrors the selected supplier's name. Resetting the data-changed flag keeps
        // this automatic fill from counting as an edit, which would otherwise trigger the
        // unsaved-changes prompt on a record the user has not touched.
        DynamicObject peyeename = (DynamicObject) this.getModel().getValue("peyeename");
        if (Objects.nonNull(peyeename)) {
            this.getModel().setValue("providername", peyeename.getString("name"));
            this.getModel().setDataChanged(false);
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        // Only the first entry of the change set is read; for an entry column, that entry
        // describes the row that changed.
        ChangeData changeData = args.getChangeSet()[0];
        if ("contracttype".equals(name)) {
            // 切换为 bkjsds 时 needpayzzs 置为“1”，从 bkjsds 切换为其他类型时清空
            String oldValue = (String) changeData.getOldValue();
            String newValue = (String) changeData.getNewValue();
            // Example: changing the type from bkjsds to any other type clears needpayzzs, while
            // changing between two non-bkjsds types leaves it untouched.
            if (CONTRACTTYPE_BKJSDS.equals(newValue)) {
                this.getModel().setValue("needpayzzs", "1");
            } else if (CONTRACTTYPE_BKJSDS.equals(oldValue)) {
                this.getModel().setValue("needpayzzs", "");
            }
            setMustInput(newValue);
            // Both income fields are cleared because the set of items they may hold depends on the
            // contract type (see beforeF7Select), so a value picked under the old type might not
            // be allowed under the new one.
            this.getModel().setValue("incomeitems",null);
            this.getModel().setValue("xdincomeitems",null);
        } else if ("qdhtrq".equals(name)) {
            Date newValue = (Date) changeData.getNewValue();
            DateEdit htzxqsrqEdit = this.getControl("htzxqsrq");
            htzxqsrqEdit.setMinDate(newValue);
            DateEdit htydfkrqEdit = this.getControl("htydfkrq");
            htydfkrqEdit.setMinDate(newValue);
            DateEdit jhfkrqEdit = this.getControl("jhfkrq");
            jhfkrqEdit.setMinDate(newValue);
        } else if ("htzxqsrq".equals(name)) {
            Date newValue = (Date) changeData.getNewValue();
            DateEdit htzxzzrqEdit = this.getControl("htzxzzrq");
            htzxzzrqEdit.setMinDate(newValue);
            // The execution start date is one of the candidates for the signing date's upper
            // bound, so that bound is recomputed.
            setMaxDate();
        } else if ("htzxzzrq".equals(name) || "htydfkrq".equals(name) || "jhfkrq".equals(name)) {
            // These dates also bound the signing date, so the earliest of them is found again
            // after any one changes.
            setMaxDate();
        } else if ("peyeename".equals(name)) {
            DynamicObject peyeename = (DynamicObject) this.getModel().getValue("peyeename");
            // Cleared first so that a stale tax supplier does not remain when the supplier is
            // removed or has no matching tax record.
            this.getModel().setValue("taxsuppierinfo", null);
            if (Objects.isNull(peyeename)) {
                return;
            }
            // 按供应商查询对应的税务供应商信息
            TaxResult<DynamicObject> taxResult = TaxSupplierDataServiceHelper.queryTaxSupplierBySupplierId(peyeename.getLong("id"));
            // taxsuppierinfo is filled only when the query succeeds and returns a record;
            // otherwise it stays empty from the step above.
            if (taxResult.isSuccess() && taxResult.getData() != null) {
                this.getModel().setValue("taxsuppierinfo", taxResult.getData().get("id"));
            }
        } else if ("providereqpayee".equals(name)) {
            // 未选择供应商时不允许勾选
            DynamicObject peyeename = (DynamicObject) this.getModel().getValue("peyeename");
            if (Objects.isNull(peyeename)){
                this.getView().showErrorNotification(ResManager.loadKDString("当前供应商名称为空，请先选择供应商。", "ContractInfoEditPlugin_0", "taxc-tcnfep", new Object[0]));
                // Setting the box back to false reverts the user's tick, so the box can be ticked
                // only while a supplier is selected.
                this.getModel().setValue("providereqpayee", false);
            }
        } else if ("sfqbjwlw".equals(name)) {
            // The cast unboxes the new value. Ticking the box clears zhzyhlwrs; clearing it
            // fetches the address again. In both cases the mandatory flag of zhzyhlwrs is then
            // refreshed below.
            boolean sfqbjwlw = (boolean) changeData.getNewValue();
            if (sfqbjwlw) {
                this.getModel().setValue("zhzyhlwrs", null);
            } else {
                updateZyhlwdd();
            }
            this.updateZhzyhlwrsMustInput();
        } else if ("incomeitems".equals(name)) {
            // 收入项目编码为“01”时 payqysds 为“1”；否则合同类型为 bkjsds 时为“0”，其他为“1”
            String contracttype = (String) this.getModel().getValue("contracttype");
            DynamicObject incomeitems = (DynamicObject) this.getModel().getValue("incomeitems");
            // Trace: an item numbered "01" gives "1" under any contract type. Another item, or a
            // cleared one, gives "0" under bkjsds and "1" under fbgczyhlwxm or any other type.
            if (incomeitems != null && "01".equals(incomeitems.get("number"))) {
                this.getModel().setValue("payqysds", "1");
            } else if (CONTRACTTYPE_BKJSDS.equals(contracttype)) {
                this.getModel().setValue("payqysds", "0");
            } else {
                this.getModel().setValue("payqysds", "1");
            }
        } else if (("needpayyhs".equals(name)) || ("swzzcdyhs".equals(name))) {
            // setYhsMustInput reads only needpayyhs, so a change to swzzcdyhs simply reapplies the
            // same flags.
            this.setYhsMustInput();
        } else if (("needpayzzs".equals(name)) || ("swzzcdzzs".equals(name))) {
            this.setZzsMustInput();
        }
    }

    /**
     * Makes taxitem, yhstaxrate and yhszspm mandatory only when needpayyhs equals "1". Any other
     * value, including null or the empty string, makes all three optional.
     */
    private void setYhsMustInput() {
        String needpayyhs = (String) this.getModel().getValue("needpayyhs");

        // 需缴纳印花税为是
        // 印花税税目必录
        BasedataEdit taxitem = this.getControl("taxitem");
        taxitem.setMustInput("1".equals(needpayyhs));

        // 印花税税率
        TextEdit yhstaxrate = this.getControl("yhstaxrate");
        yhstaxrate.setMustInput("1".equals(needpayyhs));

        // 印花税征收品目必录
        BasedataEdit yhszspm = this.getControl("yhszspm");
        yhszspm.setMustInput("1".equals(needpayyhs));
    }

    /**
     * zzszspm is mandatory only when needpayzzs is "1". The empty string written in
     * propertyChanged therefore makes it optional.
     */
    private void setZzsMustInput() {
        String needpayzzs = (String) this.getModel().getValue("needpayzzs");

        BasedataEdit zzszspm = this.getControl("zzszspm");
        zzszspm.setMustInput("1".equals(needpayzzs));
    }

    /**
     * Copies the actual address from the tax main record of the selected organisation into
     * zyhlwdd. When there is no organisation, or the lookup returns no data, zyhlwdd keeps its
     * current value.
     */
    private void updateZyhlwdd() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org != null) {
            TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(org.getLong("id"));
            if (result.getData() != null) {
                this.getModel().setValue("zyhlwdd", result.getData().getString("actualaddress"));
            }
        }
    }

    /**
     * zhzyhlwrs is mandatory exactly when sfqbjwlw is unchecked. The flag is set on both the view
     * control and the model's field property, so the two agree.
     */
    private void updateZhzyhlwrsMustInput() {
        DynamicObject dataEntity = getModel().getDataEntity();
        boolean sfqbjwlw = dataEntity.getBoolean("sfqbjwlw");

        DecimalEdit zhzyhlwrs = this.getControl("zhzyhlwrs");
        zhzyhlwrs.setMustInput(!sfqbjwlw);
        FieldProp property = (FieldProp) this.getModel().getProperty("zhzyhlwrs");
        property.setMustInput(!sfqbjwlw);

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        if ("incomeitems".equals(name) || "xdincomeitems".equals(name)) {
            // 合同类型为 fbgczyhlwxm 时只能选择指定的收入项目
            // 其他合同类型只能选择收入类型中 ispayproject 为是的项目
            String contracttype = (String) this.getModel().getValue("contracttype");
            // For fbgczyhlwxm, the lookup is limited to a fixed id list: INCOME_ITEMS for
            // incomeitems and XD_INCOME_ITEMS for xdincomeitems. Every other type, including none,
            // is limited to INCOME_TYPE items whose ispayproject flag is "1".
            if ("fbgczyhlwxm".equals(contracttype)) {
                evt.setCustomQFilters(Collections.singletonList(new QFilter("id", "in",
                        "incomeitems".equals(name) ? INCOME_ITEMS : XD_INCOME_ITEMS)));
            } else {
                List<QFilter> filters = new ArrayList<>(4);
                filters.add(new QFilter("bizdef.number", "=", "INCOME_TYPE"));
                filters.add(new QFilter("ispayproject", "=", "1"));
                evt.setCustomQFilters(filters);
            }
        } else if ("taxitem".equals(name)) {
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
            // compareTo returns a positive value when the cutoff date lies after the current time,
            // meaning the cutoff has not yet been reached.
            if (Objects.requireNonNull(YHS_NEW_VERSION_DATE).compareTo(new Date()) > 0) {
                listFilterParameter.setFilter(new QFilter("number", "in", oldTaxItem));
            } else {
                listFilterParameter.setFilter(new QFilter("number", "in", newTaxItem));
            }
        } else if ("subtaxitem".equals(name)) {
            // 判断“印花税税目”是否为空，为空则提示"请先选择“印花税税目”"
            DynamicObject taxitem = (DynamicObject) this.getModel().getValue("taxitem");
            if (taxitem == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择“印花税税目”。", "ContractInfoEditPlugin_5",
                        "taxc-tcnfep", new Object[0]));
                // Cancelling the event stops the lookup list from opening, so no sub-item can be
                // picked without a parent tax item.
                evt.setCancel(true);
                return;
            }
            // 只能选择“印花税税目”选项对应的“印花税子目”
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
            // The list is limited to records whose parent number matches the selected tax item's
            // number.
            listFilterParameter.setFilter(new QFilter("parent.number", "=", taxitem.getString("number")));
        } else if ("zzszspm".equals(name) || "yhszspm".equals(name)) {
            // 判断“签订合同日期”是否为空，为空则提示“请先选择”签订合同日期“”
            // 只能选择有效期涵盖“签订合同日期”的征收品目
            Date qdhtrq = (Date) this.getModel().getValue("qdhtrq");
            if (qdhtrq == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择“签订合同日期”。", "ContractInfoEditPlugin_6",
                        "taxc-tcnfep", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // The two filters keep items whose validity covers the signing date: a start on or
            // before that date, and an end on or after it or no end at all. For example, an item
            // with an earlier start and a null end is listed, while one that ended the day before
            // signing is not.
            QFilter q1 = new QFilter("starttime", "<=", qdhtrq);
            QFilter q2 = new QFilter("endtime", ">=", qdhtrq).or(new QFilter("endtime", "=", null));
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
            listFilterParameter.setFilter(q1.and(q2));
        }
    }

    /**
     * 按合同类型设置必录:
     *  合同类型为 fbgczyhlwxm 时 projecttype 必录；
     *  incomeitems 始终必录；
     *  合同类型不为 bkjsds 时 xdincomeitems 必录。
     */
    private void setMustInput(String contracttype) {
        // With a null contract type, projecttype becomes optional and xdincomeitems mandatory,
        // because only the string comparisons decide the flags.
        BasedataEdit projecttypeCtrl = this.getControl("projecttype");
        BasedataEdit incomeitemsCtrl = this.getControl("incomeitems");
        BasedataEdit xdincomeitemsCtrl = this.getControl("xdincomeitems");

        projecttypeCtrl.setMustInput("fbgczyhlwxm".equals(contracttype));
        incomeitemsCtrl.setMustInput(true);
        xdincomeitemsCtrl.setMustInput(!CONTRACTTYPE_BKJSDS.equals(contracttype));
    }

    /**
     * 签订合同日期不晚于执行起始日期及分录中的各付款日期；执行起始日期不晚于执行终止日期
     */
    private void setMaxDate() {
        // Finds the earliest of the execution start date and every entry row's agreed and planned
        // payment dates, skipping nulls, and uses it as the latest allowed signing date. For
        // example, if one row's planned payment falls two days before the start date, that payment
        // date becomes the bound.
        DateEdit htzxqsrqEdit = this.getControl("htzxqsrq");
        Date htzxqsrq = (Date) this.getModel().getValue("htzxqsrq");
        Date minDate = null;
        if (htzxqsrq != null) {
            minDate = htzxqsrq;
        }
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        if (!entryentity.isEmpty()) {
            for (DynamicObject dyo : entryentity) {
                Date htydfkrq = dyo.getDate("htydfkrq");
                if (htydfkrq != null && (minDate == null || minDate.compareTo(htydfkrq) > 0)) {
                    minDate = htydfkrq;
                }
                Date jhfkrq = dyo.getDate("jhfkrq");
                if (jhfkrq != null && (minDate == null || minDate.compareTo(jhfkrq) > 0)) {
                    minDate = jhfkrq;
                }
            }
        }
        DateEdit qdhtrqEdit = this.getControl("qdhtrq");
        qdhtrqEdit.setMaxDate(minDate);

        Date htzxzzrq = (Date) this.getModel().getValue("htzxzzrq");
        if (htzxzzrq != null) {
            // The execution end date caps the execution start date. When the end date is empty,
            // this cap is not changed here.
            htzxqsrqEdit.setMaxDate(htzxzzrq);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 这些字段的变更不参与关闭前的数据修改检查
        DynamicObject dyo = this.getModel().getDataEntity();
        DynamicProperty sfswzzcdzzs = dyo.getDynamicObjectType().getProperty("sfswzzcdzzs");
        DynamicProperty needpayqysds = dyo.getDynamicObjectType().getProperty("needpayqysds");
        DynamicProperty sfswzzcdqysds = dyo.getDynamicObjectType().getProperty("sfswzzcdqysds");
        dyo.getDataEntityState().setBizChanged(sfswzzcdzzs.getOrdinal(), false);
        dyo.getDataEntityState().setBizChanged(needpayqysds.getOrdinal(), false);
        dyo.getDataEntityState().setBizChanged(sfswzzcdqysds.getOrdinal(), false);
        // 复制的单据在新增状态下关闭时，提示确认是否直接退出
        Boolean iscopy = (Boolean) this.getView().getFormShowParameter().getCustomParam("iscopy");
        if (!ObjectUtils.isEmpty(iscopy) && iscopy) {
            // The status enum name is compared with "ADDNEW", so copied records opened in any
            // other status close without a change check.
            if (!"ADDNEW".equals(this.getView().getFormShowParameter().getStatus().name())) {
                // 非新增状态不检查修改
                e.setCheckDataChange(false);
                return;
            }
            // This is the second close attempt, made from confirmCallBack after the user chose to
            // exit.
            String isclosed = this.getPageCache().get("isclosed");
            if (IS_CLOSE.equals(isclosed)) {
                e.setCheckDataChange(false);
                return;
            }
            // The callback id "bar_close" must match the one confirmCallBack checks; otherwise the
            // Yes answer would not close the form.
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("bar_close", this);
            Map<Integer, String> btnNameMaps = new HashMap<>(2);
            btnNameMaps.put(MessageBoxResult.No.getValue(),
                    ResManager.loadKDString("返回编辑","ContractInfoEditPlugin_1", "taxc-tcnfep", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                    ResManager.loadKDString("直接退出","ContractInfoEditPlugin_2", "taxc-tcnfep", new Object[0]));
            String msg = ResManager.loadKDString(
                    "检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。","ContractInfoEditPlugin_3", "taxc-tcnfep", new Object[0]);
            String modifyMsg = ResManager.loadKDString("复制合同信息","ContractInfoEditPlugin_4", "taxc-tcnfep", new Object[0]);
            this.getView().showConfirm(msg, modifyMsg, MessageBoxOptions.YesNo, ConfirmTypes.Save,
                    confirmCallBacks, btnNameMaps);
            // The first close is always cancelled while the dialog is shown. Closing happens only
            // through confirmCallBack.
            e.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only a Yes answer to the "bar_close" dialog acts; No leaves the form open for editing.
        // The cache flag is written before close() so that the beforeClosed pass triggered by
        // close() sees it and skips the prompt.
        String key = messageBoxClosedEvent.getCallBackId();
        if ("bar_close".equals(key) && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)){
            this.getPageCache().put("isclosed", "true");
            this.getView().close();
        }
    }

}
