/*
 * Links a declaration form (template type "kjqysds") to a draft record of entity
 * tcnfep_withhold_remit chosen in the draft_number field. Choosing an org limits the drafts that
 * can be picked. Picking a draft finds or generates the declaration id and bill number, caches
 * them with the draft's tax period, and loads the report data. The page cache keys "sbbid",
 * "billno", "orgid", "skssqq" and "skssqz" are the state shared between the event handlers, the
 * save checks and the base-class query hooks. After a successful save, the declaration id is
 * written back onto the draft, which ties the two records together for later checks.
 */
package kd.taxc.tcnfep.formplugin.declare;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.TaxAppEnum;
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

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Also acts as its own F7 listener, so the draft lookup can be filtered by the current org.
 */
public class TcnfepKjqysdsDeclareNewPlugin extends AbstractDeclareReportMultiPlugin implements BeforeF7SelectListener {

    /**
     * Field key of the draft lookup on this form.
     */
    public static final String DRAFT_NUMBER = "draft_number";

    /**
     * Business-value key under which the draft id is sent with the declare request.
     */
    public final static String CACHE_KEY_TAXSOURCEID = "taxsourceid";
    /**
     * Entity that holds the drafts, with their tax period and the id of any linked declaration.
     */
    public static final String TCNFEP_WITHHOLD_REMIT = "tcnfep_withhold_remit";
    /**
     * Entity number passed when generating a new declaration id.
     */
    public static final String TCNFEP_KJ_DECLARE_MAIN_NEW = "tcnfep_kj_decl_main_new";
    /**
     * Form field that shows the declaration bill number.
     */
    protected static final String DECLARE_NUMBER = "declarenumber";
    public static final String TPO_DECLARE_MAIN_TSC_BILLNO = "tpo_declare_main_tsc#billno";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit draftNumber = this.getControl(DRAFT_NUMBER);
        // Without this registration, beforeF7Select would never run for the draft field.
        draftNumber.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        if (DRAFT_NUMBER.equals(evt.getProperty().getName())) {
            // 选择税务组织后才能选择对应组织的底稿编号
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择税务组织。", "TcnfepKjqysdsDeclarePlugin_0", "taxc-tcnfep", new Object[0]));
                evt.setCancel(true);
                return;
            }
            ListShowParameter formShowParameter = (ListShowParameter)evt.getFormShowParameter();
            // Only drafts of the chosen org are listed; for example, org id 100 shows just the
            // drafts whose org equals 100.
            formShowParameter.getListFilterParameter().setFilter(new QFilter("org", "=", org.getLong("id")));
        }
    }

    /**
     * Left empty because the period is taken from the selected draft (skssqq/skssqz) rather than
     * derived from the org.
     */
    @Override
    protected void initStartAndEndDate(boolean orgChange) {
        // nothing to do
    }

    @Override
    protected void setExtendsControlsByBillstatus(String billstatus) {
        // 从工作流打开时锁定组织和底稿编号
        Object checkisopenbyworkflow = this.getView().getFormShowParameter().getCustomParam("checkisopenbyworkflow");
        // The custom parameter may arrive as a Boolean or as the string "true"; either one locks
        // the org and draft fields.
        if (Objects.equals(checkisopenbyworkflow,true) || Objects.equals(checkisopenbyworkflow, "true") || Objects.equals(checkisopenbyworkflow,Boolean.TRUE)) {
            this.getView().setEnable(false, "org", DRAFT_NUMBER);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        String appid = getView().getFormShowParameter().getFormConfig().getAppId();
        // First org pass: licence check. A null result or a true result returns at once, so the
        // second org block below does not run for this event.
        if(name.equals("org")) {
            DynamicObject orgDyn = (DynamicObject) this.getModel().getValue("org");
            if (orgDyn == null) return;
            Long orgId = orgDyn.getLong("id");
            TaxResult<Boolean> licR = TaxcLicenseCheckDataServiceHelper.check(orgId, "tcnfep");
            if(licR.getData() == null) return;
            if(licR.getData()){
                this.getView().showErrorNotification(licR.getMessage());
                // A true licence result shows its message and clears the org.
                this.getModel().setValue("org", null);
                return;
            }
        }

        // A draft change resolves which declaration this form edits.
        if (DRAFT_NUMBER.equals(name)) {
            Object newValue = args.getChangeSet()[0].getNewValue();
            if (null == newValue) {
                return;
            }
            String draftNumber = ((DynamicObject)newValue).getString("number");
            QFilter qFilter = new QFilter("billno","=",draftNumber);
            // Looks the draft up by bill number, which is the "number" of the selected lookup
            // value.
            DynamicObject object = QueryServiceHelper.queryOne(TCNFEP_WITHHOLD_REMIT, "skssqq,skssqz,qysdssbbid", new QFilter[]{qFilter});

            Date skssqq = object.getDate("skssqq");
            Date skssqz = object.getDate("skssqz");
            String qysdssbbid = object.getString("qysdssbbid");
            boolean refresh = false;
            String qysdssbbbillno = null;
            Long sbbid = 0L;
            // A blank or "0" link means the draft has no declaration yet, so a new id and bill
            // number are generated and refresh is set.
            if (StringUtil.isBlank(qysdssbbid) || "0".equals(qysdssbbid)) {
                sbbid = DeclareServiceHelper.generateSBBId(TCNFEP_KJ_DECLARE_MAIN_NEW);
                qysdssbbbillno = DeclareServiceHelper.generateSBBNo("tcnfep_kj_declare_main");
                refresh = true;
            }else{
                // If the draft has a link, the declaration main table is searched by businessno =
                // draft number and template type "kjqysds". When no row is found, a new id and
                // number are generated as well.
                QFilter q1 = new QFilter("businessno","=",draftNumber);
                QFilter q2 = new QFilter("templatetype","=","kjqysds");
                DynamicObject nsrxx = QueryServiceHelper.queryOne(MultiTableEnum.getMultiTableByModelNumber(this.getModelNumber()).getDeclareMainTable(), "id,billno",
                        new QFilter[] {q1,q2});
                if(nsrxx != null){
                    sbbid = nsrxx.getLong("id");
                    qysdssbbbillno = nsrxx.getString("billno");
                } else{
                sbbid = DeclareServiceHelper.generateSBBId(TCNFEP_KJ_DECLARE_MAIN_NEW);
                qysdssbbbillno = DeclareServiceHelper.generateSBBNo("tcnfep_kj_declare_main");
                refresh = true;
                }

            }
            // These cache entries feed later steps: "sbbid" is read by getDeclareMainQueryParams
            // and the save check, and "billno" by the recalculation message.
            this.getModel().setValue(DECLARE_NUMBER, qysdssbbbillno);
            this.getPageCache().put("sbbbillno", qysdssbbbillno);
            this.getPageCache().put("billno", qysdssbbbillno);
            this.getPageCache().put("sbbid", String.valueOf(sbbid));
            this.getPageCache().put("skssqq", DateUtils.format(skssqq));
            this.getPageCache().put("skssqz", DateUtils.format(skssqz));
            // Refresh is true only when a new declaration id was generated.
            loadData(skssqq,skssqz,false, refresh);
        }

        // Second org pass: access check through OrgCheckUtil.check, where a true result is handled
        // as a rejection.
        if (name.equals("org")){
            Object newValue = args.getChangeSet()[0].getNewValue();
            Object oldValue = args.getChangeSet()[0].getOldValue();
            // When the org is cleared, a rejected old org leaves the field empty and stops here.
            // Otherwise the old org is put back.
            if(newValue == null && null!=oldValue){
                boolean checkResult = OrgCheckUtil.check(getView(), ((DynamicObject)oldValue).get("id").toString(),
                        appid, TaxAppEnum.getEnumInstanceByAppid(appid).getCategoryCode());
                if(checkResult){
                    return;
                }
                getModel().setValue("org",oldValue);
            }

            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            String orgid = org.getString("id");
            boolean checkResult = OrgCheckUtil.check(getView(),orgid,appid, TaxAppEnum.getEnumInstanceByAppid(appid).getCategoryCode());
            // A rejected new org is reverted to the old value. An accepted one is cached as
            // "orgid", along with "oldorgid".
            if(checkResult){
                getModel().setValue("org",oldValue);
            }else{
                getPageCache().put("orgid",orgid);
                DynamicObject oldValueObj = (DynamicObject) oldValue;
                getPageCache().put("oldorgid",null==oldValueObj?null:oldValueObj.getString("id"));
            }
            // The draft is cleared after every org change that reaches this point, because drafts
            // are filtered by org.
            getModel().setValue(DRAFT_NUMBER,null);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        // Recalculation is cancelled until both an org and a draft are chosen.
        if ("recalc".equals(operateKey)) {
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            DynamicObject draft = (DynamicObject)this.getModel().getValue("draft_number");
            if (org == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择税务组织。", "TcnfepKjqysdsDeclarePlugin_0", "taxc-tcnfep", new Object[0]));
                args.setCancel(true);
                return;
            }

            if (draft == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择底稿编号。", "DraftNumberListener_0", "taxc-tcnfep", new Object[0]));
                args.setCancel(true);
                return;
            }
        }

    }
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Runs only after the user answers Yes to the recalc prompt. The org id falls back to 0
        // when "orgid" is not cached, and the success text includes the cached bill number.
        if("recalc".equals(e.getCallBackId())&& e.getResult() == MessageBoxResult.Yes){
            String templatetype = this.getTemplateType();
            String orgIdStr = this.getPageCache().get("orgid");
            Long orgId = StringUtil.isNotEmpty(orgIdStr)?Long.parseLong(orgIdStr):0L;
            OperatorDialogUtils.operateDialog(templatetype,"tcnfep_kj_declare_new", ResManager.loadKDString("重新计算","TcnfepKjqysdsDeclareNewPlugin_01", "taxc-tcnfep", new Object[0]),
                    String.format(ResManager.loadKDString("申报表(编码：%s)重新计算成功。","TcnfepKjqysdsDeclareNewPlugin_02", "taxc-tcnfep", new Object[0]),getPageCache().get("billno")),orgId);
        }
    }
    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        // Save is checked here before the base class acts. Each early return skips
        // super.itemClick, so the save does not go ahead.
        if ("save".equals(key)) {
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            DynamicObject draft = (DynamicObject)this.getModel().getValue("draft_number");
            if (org == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择税务组织。", "TcnfepKjqysdsDeclarePlugin_0", "taxc-tcnfep", new Object[0]));
                return;
            }

            if (draft == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择底稿编号。", "DraftNumberListener_0", "taxc-tcnfep", new Object[0]));
                return;
            }
            // 已存在申报表后，只能更新原有申报表
            String sbbid = this.getPageCache().get("sbbid") != null ? this.getPageCache().get("sbbid"):"0";
            DynamicObject sbbObj = QueryServiceHelper.queryOne(MultiTableEnum.getMultiTableByModelNumber(this.getModelNumber()).getDeclareMainTable(), "billstatus,datatype", new QFilter[]{new QFilter("id", "=", Long.parseLong(sbbid))});
            DynamicObject object = BusinessDataServiceHelper.loadSingle(draft.get("id"), TCNFEP_WITHHOLD_REMIT);
            String qysdssbbid = object.getString("qysdssbbid.id");
            // A draft already linked to a different declaration is refused. For example, a draft
            // link of "501" against a cached sbbid of "502" is blocked, while "502" against "502"
            // goes through.
            if (StringUtils.isNotEmpty(qysdssbbid) && !Objects.equals(qysdssbbid,sbbid)) {
                this.getView().showTipNotification(ResManager.loadKDString("该底稿已生成申报表，不支持再次生成，请重新选择底稿。", "TcnfepKjqysdsDeclarePlugin_1", "taxc-tcnfep", new Object[0]));
                return;
            }
            // An existing declaration can be saved only while billstatus is "A". A declaration not
            // yet in the table passes this check.
            if (sbbObj != null && !"A".equals(sbbObj.getString("billstatus"))) {
                this.getView().showTipNotification(ResManager.loadKDString("单据状态为“暂存”的申报表才支持保存。", "TcnfepKjqysdsDeclarePlugin_2", "taxc-tcnfep", new Object[0]));
                return;
            }


        }

        // Every other toolbar item, and a save that passed the checks, goes on to the base
        // handling.
        super.itemClick(evt);
    }

    @Override
    protected void viewDraft() {
        this.taxSourceHyperLink();
    }

    @Override
    public void init() {
        // nothing to do
    }

    @Override
    public String getTaxType() {
        return null;
    }
    private void taxSourceHyperLink() {
        DynamicObject draft = (DynamicObject)this.getModel().getValue(DRAFT_NUMBER);
        if (draft != null) {
            // Opens the selected draft read-only in a new main tab. Nothing happens when no draft
            // is chosen.
            PageShowCommon.showBill(ShowType.MainNewTabPage, TCNFEP_WITHHOLD_REMIT, draft.get("id"), this.getView(), new HashMap(), BillOperationStatus.VIEW);
        }
    }

    @Override
    public String getTemplateType() {
        return "kjqysds";
    }

    @Override
    public void clientCallBackMethod(Map<String, String> dataMap, String sheetid) {
        // Stores the declaration id returned by the client, so later queries through
        // getDeclareMainQueryParams find the saved record.
        String sbbid = dataMap.get("tpo_declare_main_tsc#id");
        this.getPageCache().put("sbbid", sbbid);
    }

    @Override
    public void initPeriod(IDataModel model, IPageCache pageCache, String orgId, Map<String, Object> customParams) {
        // Only the org is set here, because the period comes from the draft.
        this.getModel().setValue("org", orgId);
    }

    @Override
    protected boolean checkArgsBeforeOpenInnerPage() {
        Object daftnumber = this.getModel().getValue(DRAFT_NUMBER);
        // The inner page opens only once a draft is chosen.
        return Objects.nonNull(daftnumber);
    }

    @Override
    protected String getModelNumber() {
        return MultiTableEnum.TSCOO1.getModel();
    }

    @Override
    protected DeclareRequestModel setRequestModel(DeclareRequestModel requestModel) {
        Map<String, Object> extendParams = requestModel.getExtendParams();
        if (extendParams == null) {
             // The request may carry no extend params, so a fresh map is used.
             extendParams = new HashMap(1);
        }
        //底稿编号
        DynamicObject value = (DynamicObject)this.getModel().getValue(DRAFT_NUMBER);
        // businessno is the draft number, or an empty string when no draft is chosen.
        extendParams.put("businessno", value != null ? value.getString("number") : "");
        //所得税申报所需参数
        extendParams.putAll(this.getBizParams());
        requestModel.setExtendParams(extendParams);

        // Sends the draft id, or "0" when no draft is chosen.
        requestModel.addBusinessValue(CACHE_KEY_TAXSOURCEID, value != null ? value.getString("id") : "0");
        return requestModel;
    }

    @Override
    protected Map<String, Object> paraCustomParams(Map<String, Object> customParams) {
        return null;
    }

    @Override
    protected QFilter getDeclareMainQueryParams() {
        String sbbId = this.getPageCache().get("sbbid");
        // A blank cached id becomes 0, so the query matches no declaration instead of failing to
        // parse.
        QFilter filter = new QFilter("id", "=", Long.parseLong(StringUtil.isBlank(sbbId) ? "0" : sbbId));
        return filter;
    }

    @Override
    protected void doInLoadFromHyperLinkClick(String sbbid) {
        // Finds drafts whose link points at this declaration. sbbid must be numeric for
        // Long.parseLong.
        DynamicObjectCollection drafts = QueryServiceHelper.query(TCNFEP_WITHHOLD_REMIT, "id,billno,contract.id as contractid", new QFilter[]{new QFilter("qysdssbbid", "=", Long.parseLong(sbbid))});
        if (CollectionUtils.isNotEmpty(drafts)) {
            //底稿编号
            this.getModel().setValue("draft_number", drafts.get(0).getLong("id"));
            //申报表编号
            DynamicObject nsrxx = QueryServiceHelper.queryOne(MultiTableEnum.getMultiTableByModelNumber(this.getModelNumber()).getDeclareMainTable(), "billno",
                    new QFilter[] {new QFilter("id","=",Long.parseLong(sbbid))});

            // The declaration number is left null when no main-table row has this id.
            this.getModel().setValue(DECLARE_NUMBER,nsrxx != null ? nsrxx.getString("billno") : null);

            //申报服务给出的查询参数
            String taxsourceid = drafts.get(0).getString("id");
            this.getPageCache().put("taxsourceid", taxsourceid);


        }
        // The id is cached even when no draft links to it.
        this.getPageCache().put("sbbid",sbbid);

    }

    @Override
    protected String getUniKey() {
        // Builds "<draft number>_kjqysds"; for example, draft "D001" gives "D001_kjqysds", and no
        // draft gives "_kjqysds".
        String draftNumber = Optional.ofNullable((DynamicObject) this.getModel().getValue(DRAFT_NUMBER))
                .map(s -> s.getString("number"))
                .orElseGet(() -> StringUtils.EMPTY);
        return String.format("%s_%s", draftNumber,this.getTemplateType()
        );
    }

    @Override
    protected void doAfterSuccessSave() {
        DynamicObject value  = (DynamicObject)this.getModel().getValue(DRAFT_NUMBER);
        if (value != null) {
            // Writes the id of the cached declare request onto the draft, together with the base
            // type. This is the link that the save check and doInLoadFromHyperLinkClick later
            // read.
            DynamicObject object = BusinessDataServiceHelper.loadSingle(value.getLong("id"), TCNFEP_WITHHOLD_REMIT);
            DeclareRequestModel requestModel = TreeUtils.getCache(this.getPageCache(), "declareRequest", DeclareRequestModel.class);
            object.set("qysdssbbid", requestModel.getId());
            object.set("qysdsbasetype", "tpo_declare_base");
            SaveServiceHelper.update(object);

        }
    }

    @Override
    protected String[] getTaxLimits() {
        // The tax limits returned to the base class are "month" and "count".
        return new String[]{"month","count"};
    }

    @Override
    protected void loadFromOtherPage(Map<String, Object> customParams) {
        //切换到对应税务组织
        String orgid = (String)customParams.get("orgid");
        String appid = this.getView().getFormShowParameter().getAppId();
        TaxAppEnum licenseTaxEnum = TaxAppEnum.getEnumInstanceByAppid(appid);
        // The category code is null when no TaxAppEnum matches the app id.
        String categoryType = Optional.ofNullable(licenseTaxEnum).isPresent()? licenseTaxEnum.getCategoryCode(): null;
        boolean checkResult = OrgCheckUtil.check(getView(),orgid,appid,categoryType);
        // Continues only when the org check does not reject the target org.
        if(!checkResult) {

            this.getModel().setValue("org", Long.parseLong(orgid));
            this.getPageCache().put("orgid", orgid);
            // 底稿编号
            this.getModel().setValue(DRAFT_NUMBER, customParams.get("draftid"));
            // The draft id is cached under the same key that setRequestModel uses for the business
            // value.
            this.getPageCache().put("taxsourceid", String.valueOf(customParams.get("draftid")));

            // 申报开始期间和结束期间
            DynamicObject withholdRemit = BusinessDataServiceHelper.loadSingle(customParams.get("draftid"), TCNFEP_WITHHOLD_REMIT);
            Date skssqq = withholdRemit.getDate("skssqq");
            String skssqqstr = DateUtils.format(skssqq);
            this.getPageCache().put("skssqq", skssqqstr);
            Date skssqz = withholdRemit.getDate("skssqz");
            String skssqzstr = DateUtils.format(skssqz);
            this.getPageCache().put("skssqz", skssqzstr);

            // Unlike a draft change on the form, this path always generates a new declaration id
            // and number without looking for an existing link.
            Long sbbid = DeclareServiceHelper.generateSBBId(TCNFEP_KJ_DECLARE_MAIN_NEW);
            this.getPageCache().put("sbbid", String.valueOf(sbbid));
            // 申报表编号
            String sbbbillno = DeclareServiceHelper.generateSBBNo("tcnfep_kj_declare_main");
            this.getPageCache().put("sbbbillno", sbbbillno);
            this.getPageCache().put("billno", sbbbillno);
            this.getModel().setValue("declarenumber", sbbbillno);
            // 寄存本次操作的底稿单据编号
            this.getPageCache().put("businessno", withholdRemit.getString("billno"));

            // 默认加载计算数据
            loadData(skssqq, skssqz, false, false);
        }
    }
}
