/*
 * Drives the edit form of a withholding ("dkdj") declaration that is built from a withhold-remit
 * draft. The user picks an org, which is license-checked and org-checked. The user then picks a
 * draft from an F7 list restricted to that org. Choosing a draft copies its period, generates a
 * declaration number and loads the report. Save is gated by beforeItemClick, and after a save
 * doAfterSuccessSave links the draft back to the declaration. Handlers share state through
 * page-cache keys such as "sbbid", "orgid", "skssqq", "skssqz" and "billno".
 */
package kd.taxc.tcnfep.formplugin.declare;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportMultiPlugin;
import kd.taxc.tcnfep.business.draft.WithholdRemitHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class TcnfepDkdjDeclarationEditNewPlugin extends AbstractDeclareReportMultiPlugin implements BeforeF7SelectListener {

    /**
     * Data-map key under which the client callback delivers the saved declaration's bill number.
     */
    public static final String TPO_DECLARE_MAIN_TSC_BILLNO = "tpo_declare_main_tsc#billno";
    /**
     * Field key of the draft selector, used for listener registration, change handling, save
     * checks and the write-back after save.
     */
    private static String DAFTNUMBER = "daftnumber";
    protected static final String DECLARE_NUMBER = "declarenumber";

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * The listener must be attached here so that beforeF7Select can narrow the draft list before
     * it opens.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit bill = (BasedataEdit)this.getControl(DAFTNUMBER);
        bill.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Only the draft field is filtered; other F7 fields open unchanged.
        if (DAFTNUMBER.equals(evt.getProperty().getName())) {
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            // The org and "dkdjsbbid = 0" filters apply only when an org is chosen.
            if (org != null) {
                formShowParameter.getListFilterParameter().setFilter(new QFilter("org", "=", org.getPkValue()).and(new QFilter("dkdjsbbid", "=", 0L)));
            }
            // The bill-number filter below is added whether or not an org is set, so the list only
            // ever shows drafts whose billno the helper returns.
            DynamicObjectCollection dynamicObjects = WithholdRemitHelper.queryDraftByNeedpayzzs();
            List<String> billnoList = dynamicObjects.stream().map(item -> item.getString("billno")).collect(Collectors.toList());
            formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("number", "in", billnoList));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String appid = this.getView().getFormShowParameter().getAppId();
        String name = e.getProperty().getName();
        // License check. Null data ends handling for this change, and a true result shows the
        // message and clears the org. A false result falls through to the org check below.
        if (name.equals("org")) {
            DynamicObject orgDyn = (DynamicObject) this.getModel().getValue("org");
            if (orgDyn == null) {
                return;
            }
            Long orgId = orgDyn.getLong("id");
            TaxResult<Boolean> licR = TaxcLicenseCheckDataServiceHelper.check(orgId, "tcnfep");
            if (licR.getData() == null) {
                return;
            }
            if (licR.getData()) {
                this.getView().showErrorNotification(licR.getMessage());
                this.getModel().setValue("org", null);
                return;
            }
        }
        if ("org".equals(name)) {
            ChangeData[] changeData = e.getChangeSet();
            // OrgCheckUtil returning true means the org is rejected and the old value is restored.
            // Otherwise the draft is cleared, because a draft chosen under the previous org no
            // longer matches the F7 filter.
            if (appid != null && changeData != null && changeData.length != 0) {
                Object object = changeData[0].getNewValue();
                if (object == null) {
                    return;
                }
                DynamicObject org = (DynamicObject) object;
                String orgid = org.getString("id");
                boolean checkResult = OrgCheckUtil.check(this.getView(), orgid, appid, null);
                if (checkResult) {
                    this.getModel().setValue("org", changeData[0].getOldValue());
                } else {
                    this.getModel().setValue(DAFTNUMBER, null);
                }
            }
        }

        if(DAFTNUMBER.equals(name)){
            DynamicObject org =(DynamicObject)this.getModel().getValue("org");
            // Only the first change entry is read; the draft is the new value, and null means the
            // selection was cleared.
            DynamicObject draft = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (draft != null) {
                // the draft already has an existing declaration
                if (draft.get("dkdjsbbid") != null && QueryServiceHelper.exists(MultiTableEnum.getMultiTableByModelNumber(getModelNumber()).getDeclareMainTable(),
                        new QFilter[]{new QFilter("id", "=", draft.getDynamicObject("dkdjsbbid").getLong("id"))})) {
                    return;
                }
                this.getModel().setValue("skssqq",draft.getDate("skssqq"));
                this.getModel().setValue("skssqz",draft.getDate("skssqz"));
                // These cache entries feed getUniKey and confirmCallBack; dates are stored as
                // formatted strings.
                this.getPageCache().put("orgid", org!=null?org.getString("id"):null);
                this.getPageCache().put("skssqq", DateUtils.format(draft.getDate("skssqq")));
                this.getPageCache().put("skssqz", DateUtils.format(draft.getDate("skssqz")));
                // Without an org the period is copied, but no number is generated and no data is
                // loaded.
                if(org!=null) {
                    String sbbbillno = DeclareServiceHelper.generateSBBNo("tcnfep_dkdj_declare_main");
                    getPageCache().put("sbbbillno", sbbbillno);
                    this.getModel().setValue("declarenumber", sbbbillno);
                    getPageCache().put("billno",sbbbillno);
                    // Loads from the model's period dates just set from the draft.
                    this.loadData((Date)this.getModel().getValue("skssqq"), (Date)this.getModel().getValue("skssqz"),true,false);
                }
            }else{
                // Clearing the period makes checkArgsBeforeOpenInnerPage return false until
                // another draft is chosen.
                this.getModel().setValue("skssqq",null);
                this.getModel().setValue("skssqz",null);
            }
        }
    }

    /**
     * Writes the saved declaration id (from the "declareRequest" request model in the page cache)
     * into the draft's dkdjsbbid. This is what later makes the draft count as already declared in
     * the F7 filter, the change handler and the save check.
     */
    protected void doAfterSuccessSave() {
        DynamicObject value = (DynamicObject) getModel().getValue(DAFTNUMBER);
        if(value!=null){
            DynamicObject object = BusinessDataServiceHelper.loadSingle(value.getLong("id"), "tcnfep_withhold_remit");
            DeclareRequestModel requestModel = TreeUtils.getCache(this.getPageCache(), "declareRequest", DeclareRequestModel.class);
            object.set("dkdjsbbid", requestModel.getId());
            object.set("dkdjbasetype", "tpo_declare_base");
            SaveServiceHelper.update(object);
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String key = evt.getItemKey();
        // Only the save item is checked; any cancel stops the save after showing a message.
        if ("save".equals(key)){
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            DynamicObject draft = (DynamicObject)this.getModel().getValue(DAFTNUMBER);
            if(org==null){
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择税务组织。", "TcnfepKjqysdsDeclarePlugin_0", "taxc-tcnfep", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // A missing sbbid becomes "0", so parseLong never fails here. A new declaration then
            // finds no row and sbbObj is null.
            String sbbid = getPageCache().get("sbbid") != null ? getPageCache().get("sbbid") : "0";
            DynamicObject sbbObj =  QueryServiceHelper.queryOne(MultiTableEnum.getMultiTableByModelNumber(getModelNumber()).getDeclareMainTable(),
                    "billstatus,datatype",new QFilter[]{new QFilter("id","=",Long.parseLong(sbbid))});
            if(draft!=null){
                DynamicObject object = BusinessDataServiceHelper.loadSingle(draft.get("id"), "tcnfep_withhold_remit");
                String dkdjsbbid = object.getString("dkdjsbbid.id");
                // A draft linked to a different declaration is rejected. A draft linked to this
                // same declaration passes, so an existing declaration can be saved again.
                if(StringUtils.isNotEmpty(dkdjsbbid) && !Objects.equals(dkdjsbbid,sbbid)){
                    this.getView().showTipNotification(ResManager.loadKDString("该底稿已生成申报表，不支持再次生成，请重新选择底稿。", "TcnfepDkdjDeclarationEditPlugin_0", "taxc-tcnfep", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                // With a draft, an existing declaration can be saved only while its billstatus is
                // "A".
                if(sbbObj != null && !"A".equals(sbbObj.getString("billstatus"))){
                    this.getView().showTipNotification(ResManager.loadKDString("仅暂存状态的申报表支持保存。", "TcnfepDkdjDeclarationEditPlugin_1", "taxc-tcnfep", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
            }else {
                // Without a draft, save is allowed only for an existing declaration whose datatype
                // is not "1".
                if(sbbObj==null || Objects.equals(sbbObj.getString("datatype"),"1")){
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择底稿。", "TcnfepDkdjDeclarationEditPlugin_2", "taxc-tcnfep", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    /**
     * Opens the selected draft in view mode; nothing happens when no draft is chosen.
     */
    protected void viewDraft() {
        taxSourceHyperLink();
    }

    @Override
    public void init() {
    }

    @Override
    public String getTaxType() {
        return null;
    }

    @Override
    public String getTemplateType() {
        // Template type used in getUniKey and in the recalculation dialog in confirmCallBack.
        return "dkdj";
    }

    @Override
    public void clientCallBackMethod(Map<String, String> dataMap, String sheetid) {
        // After a save round trip the client returns the declaration's number and id. The id is
        // cached as "sbbid" so that later saves, queries and requests address the same record.
        String sbbbillno = dataMap.get(TPO_DECLARE_MAIN_TSC_BILLNO);
        String sbbid = dataMap.get("tpo_declare_main_tsc#id");
        getModel().setValue(DECLARE_NUMBER,sbbbillno);
        getPageCache().put("sbbid",sbbid);
    }

    @Override
    protected void doInLoadFromHyperLinkClick(String sbbid) {
        DynamicObjectCollection query = QueryServiceHelper.query("tcnfep_withhold_remit_f7", "id",
                new QFilter[]{new QFilter("dkdjsbbid", "=", Long.parseLong(sbbid))});
        if(CollectionUtils.isNotEmpty(query)){
            this.getModel().setValue(DAFTNUMBER,query.get(0).getLong("id"));
        }
        getPageCache().put("sbbid", sbbid);
    }

    @Override
    protected void setExtendsControlsByBillstatus(String billstatus) {
        // The workflow flag may arrive as a Boolean or as the string "true". In either case the
        // org and draft fields are locked so the declaration's source cannot change.
        Object checkisopenbyworkflow = this.getView().getFormShowParameter().getCustomParam("checkisopenbyworkflow");
        if (Objects.equals(checkisopenbyworkflow, true) || Objects.equals(checkisopenbyworkflow, "true") || Objects.equals(checkisopenbyworkflow, Boolean.TRUE)) {
            this.getView().setEnable(false, new String[]{"org","daftnumber"});
        }
    }

    @Override
    public void initPeriod(IDataModel model, IPageCache pageCache, String orgId, Map<String, Object> customParams) {
        // Only the org is set here; the period comes from the chosen draft rather than from
        // initPeriod.
        getModel().setValue("org", orgId);
    }

    @Override
    protected boolean checkArgsBeforeOpenInnerPage() {
        Object daftnumber = this.getModel().getValue("daftnumber");
        Object skssqq = this.getModel().getValue("skssqq");
        Object skssqz = this.getModel().getValue("skssqz");
        // The inner report page opens only when a draft and both period ends are present.
        return Objects.nonNull(daftnumber) && Objects.nonNull(skssqq) && Objects.nonNull(skssqz);
    }

    @Override
    protected String getModelNumber() {
        // This model number selects the declare main table through MultiTableEnum in the change
        // handler and the save check.
        return MultiTableEnum.TSCOO1.getModel();
    }

    @Override
    protected Map<String, Object> paraCustomParams(Map<String, Object> customParams) {
        return null;
    }

    @Override
    protected QFilter getDeclareMainQueryParams() {
        String sbbId = getPageCache().get("sbbid");
        // A blank sbbid becomes 0, so a declaration that has not been saved yet matches no main
        // record.
        QFilter filter = new QFilter("id", "=", Long.parseLong(StringUtil.isBlank(sbbId)?"0":sbbId));
        return filter;
    }

    @Override
    protected DeclareRequestModel setRequestModel(DeclareRequestModel requestModel) {
        // Starts from the request's extend params, or a new map when there are none, then adds the
        // biz params and the cached sbbid.
        Map<String, Object> extendParams = requestModel.getExtendParams();
        if (extendParams == null) {
            extendParams = new HashMap(1);
        }

        extendParams.putAll(getBizParams());
        extendParams.put("sbbid",getPageCache().get("sbbid"));
        requestModel.setExtendParams(extendParams);
        // Only refresh requests carry the draft number and a declare date. The date falls back to
        // today, formatted by DateUtils, when "declaredate" is not cached.
        if (requestModel.getRefresh()) {
            DynamicObject value = (DynamicObject) this.getModel().getValue(DAFTNUMBER);
            if(value!=null)
                requestModel.addBusinessValue("daftnumber",value.getString("number"));
            requestModel.addBusinessValue("declaredatedkdj", StringUtils.isNotEmpty(getPageCache().get("declaredate")) ? getPageCache().get("declaredate") : DateUtils.format(new Date()));
        }
        return requestModel;
    }

    @Override
    protected String getUniKey() {
        // Builds "orgid_start_end_dkdj" from the cached org and the model's period. For example,
        // org 100 gives "100_<start>_<end>_dkdj", and a missing org becomes the text "null".
        String orgId = this.getPageCache().get("orgid");
        String skssq = DateUtils.format((Date)this.getModel().getValue("skssqq"));
        String skssz = DateUtils.format((Date)this.getModel().getValue("skssqz"));
        return String.format("%s_%s_%s_%s", orgId, skssq, skssz, this.getTemplateType());
    }

    public void taxSourceHyperLink() {
        DynamicObject draft = (DynamicObject) getModel().getValue(DAFTNUMBER);
        if (draft != null) {
            PageShowCommon.showBill(ShowType.MainNewTabPage, "tcnfep_withhold_remit", draft.get("id"), this.getView(), new HashMap(), BillOperationStatus.VIEW);
        }
    }

    protected String[] getTaxLimits() {
        // Limit types passed to the base class: month and count.
        return new String[]{"month", "count"};
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // On confirmed recalculation the period is re-read from the draft before reloading, so a
        // draft whose period changed is reflected. The last loadData flag is true here, unlike the
        // draft-change load.
        if("recalc".equals(e.getCallBackId()) && e.getResult() == MessageBoxResult.Yes) {
            DynamicObject draft = (DynamicObject) getModel().getValue(DAFTNUMBER);
            if(draft!=null){
                getModel().setValue("skssqq",draft.getDate("skssqq"));
                getModel().setValue("skssqz",draft.getDate("skssqz"));
                getPageCache().put("skssqq", DateUtils.format(draft.getDate("skssqq")));
                getPageCache().put("skssqz", DateUtils.format(draft.getDate("skssqz")));
            }
            this.loadData((Date)this.getModel().getValue("skssqq"), (Date)this.getModel().getValue("skssqz"),true,true);
            String templatetype = this.getTemplateType();
            String orgIdStr = this.getPageCache().get("orgid");
            // A blank cached org id is logged as 0.
            Long orgId = StringUtil.isNotEmpty(orgIdStr) ? Long.parseLong(orgIdStr) : 0L;
            // Logs a recalculation operation that carries the cached bill number in its success
            // message.
            OperatorDialogUtils.operateDialog(templatetype, "tcnfep_dkdj_declare_new", ResManager.loadKDString("重新计算", "TcnfepDkdjDeclarationEditNewPlugin_01", "taxc-tcnfep", new Object[0]), String.format(ResManager.loadKDString("申报表(编码：%s)重新计算成功。", "TcnfepDkdjDeclarationEditNewPlugin_02", "taxc-tcnfep", new Object[0]), getPageCache().get("billno")), orgId);

        } else if ("recalc".equals(e.getCallBackId()) && e.getResult() == MessageBoxResult.Cancel) {
            return;
        }else{
            super.confirmCallBack(e);
        }
    }

    @Override
    protected void loadFromOtherPage(Map<String, Object> customParams) {
        String appid = this.getView().getFormShowParameter().getAppId();
        String orgid = (String)customParams.get("orgid");
        Boolean checkResult = OrgCheckUtil.check(this.getView(), orgid, appid, null);
        if (!checkResult) {
            // orgid must be a numeric string, because it is parsed to a long before being set as
            // the org.
            this.getModel().setValue("org", Long.parseLong(orgid));
            this.getModel().setValue(DAFTNUMBER, customParams.get("draftid"));
            getModel().setValue("skssqq",DateUtils.stringToDate((String)customParams.get("skssqq")));
            getModel().setValue("skssqz",DateUtils.stringToDate((String)customParams.get("skssqz")));
            getPageCache().put("skssqq", (String)customParams.get("skssqq"));
            getPageCache().put("skssqz", (String)customParams.get("skssqz"));
            getPageCache().put("orgid", orgid);
            this.loadData(DateUtils.stringToDate((String)customParams.get("skssqq")), DateUtils.stringToDate((String)customParams.get("skssqz")),true,true);
        }
    }
}
