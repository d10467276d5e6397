/*
 * Serves as the list page for "tcnfep_withhold_remit" drafts. packageData formats three columns
 * per row: the period as start~end in the user's date format, and the status of each linked
 * declare, loaded by id and mapped from its declarestatus code to the combo item's localized name.
 * afterDoOperation handles "dkdjbg" and "kjqysds". For one selected draft that is not yet linked,
 * has status "C" and needs that tax, toSbpage opens the routed declare form with the draft id, org
 * and period. billListHyperLinkClick opens the declare linked through the clicked bill-number
 * column; it picks the entity from the draft's base type, and showDeclarePage chooses the form
 * from the declare status.
 */
package kd.taxc.tcnfep.formplugin.draft;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.taxc.bdtaxr.common.constant.DeclareConstant;
import kd.taxc.bdtaxr.common.constant.TemplateTypeConstant;
import kd.taxc.bdtaxr.common.declare.helper.DeclareCustomParamsHelper;
import kd.taxc.bdtaxr.common.declare.helper.DeclarePageOpenHelper;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.taxdeclare.enums.TaxDeclareMetaRouteEnum;
import kd.taxc.bdtaxr.common.taxdeclare.route.TaxDeclareRouteHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;

import org.apache.commons.collections.CollectionUtils;

/**
 * 代扣代缴底稿list插件
 */
public class WithholdRemitList extends AbstractListPlugin {
    /**
     * Used only when loading the declare behind a hyperlink fails.
     */
    private static final Log logger = LogFactory.getLog(WithholdRemitList.class);

    /**
     * 格式化所属期和申报状态列
     *
     * @param e
     */
    @Override
    public void packageData(PackageDataEvent e) {
        DynamicObject data = e.getRowData();
        // The event source is the column being rendered; its key selects one of the three branches
        // below, and other columns keep their default value.
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        // 申报表类型
        String dkdjbasetype = data.getString("dkdjbasetype");
        // These base-type values are used as the entity names when each linked declare is loaded
        // below.
        String qysdsbasetype = data.getString("qysdsbasetype");

        if ("skssqq".equals(columnDesc.getKey())) {
            // Both bounds use the current user's date format, so a row shows the start date, "~"
            // and the end date in one cell.
            String skssqq = DateUtils.format(data.getDate("skssqq"), InteServiceHelper.getDateFormat(RequestContext.get().getCurrUserId()));
            String skssqz = DateUtils.format(data.getDate("skssqz"), InteServiceHelper.getDateFormat(RequestContext.get().getCurrUserId()));
            e.setFormatValue(skssqq + "~" + skssqz);
        }

        // 代扣代缴申报表状态
        if ("dkdjsbbid.declarestatus".equals(columnDesc.getKey())) {
            // Without a linked declare the cell keeps its default value; returning early skips
            // nothing else, because a column key matches only one branch.
            if (data.getDynamicObject("dkdjsbbid") == null) {
                return;
            }
            // The full declare is loaded for every rendered row of this column, using the draft's
            // dkdjbasetype as the entity name.
            DynamicObject object = BusinessDataServiceHelper.loadSingle(data.getDynamicObject("dkdjsbbid").getLong("id"), dkdjbasetype);
            e.setFormatValue(getDeclarestatusName(object, object.getString("declarestatus")));
        }

        // 扣缴企业所得税申报表状态
        if ("qysdssbbid.declarestatus".equals(columnDesc.getKey())) {
            // Same as the branch above, for the qysdssbbid link loaded with qysdsbasetype.
            if (data.getDynamicObject("qysdssbbid") == null) {
                return;
            }
            DynamicObject object = BusinessDataServiceHelper.loadSingle(data.getDynamicObject("qysdssbbid").getLong("id"), qysdsbasetype);
            e.setFormatValue(getDeclarestatusName(object, object.getString("declarestatus")));
        }
    }

    /**
     * 获取申报单申报状态名称
     *
     * @param object
     * @param status
     * @return
     */
    private String getDeclarestatusName(DynamicObject object, String status) {
        // The declarestatus property of the loaded declare's own entity type supplies the combo
        // items, so the display names follow that entity's metadata.
        IDataEntityProperty declarestatus = object.getDataEntityType().getProperties().get("declarestatus");
        List<ValueMapItem> comboItems = ((BillStatusProp) declarestatus).getComboItems();
        // Returns the localized name of the first item whose value equals status; a status that is
        // unknown or null gives "".
        return comboItems.stream().filter(s -> s.getValue().equals(status)).map(s -> s.getName().getLocaleValue())
                .findFirst().orElseGet(() -> "");
    }

    /**
     * 将选中的底稿生成对应的申报表
     *
     * @param evt
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        String key = evt.getOperateKey();
        // The selection is read for every operation, but only the two keys below use it.
        BillList billlist = this.getControl("billlistap");
        ListSelectedRowCollection list = billlist.getSelectedRows();
        // 必须选择一条数据
        if ("dkdjbg".equals(key) || "kjqysds".equals(key)) {
            // An empty selection or more than one row blocks both generation operations.
            if (CollectionUtils.isEmpty(list) || list.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条底稿数据。",
                        "WithholdRemitList_0", "taxc-tcnfep", new Object[0]));
                return;
            }
        }

        // 生成代扣代缴报告表
        if ("dkdjbg".equals(key)) {
            // 未生成过的才允许生成
            DynamicObject withholdRemit = BusinessDataServiceHelper.loadSingle(list.get(0).getPrimaryKeyValue(), EntityMetadataCache.getDataEntityType("tcnfep_withhold_remit"));
            // The draft is loaded again by the selected key, and a non-null dkdjsbbid means a
            // report already exists; each check below shows a tip and returns before any form is
            // opened.
            if (withholdRemit.get("dkdjsbbid") != null) {
                this.getView().showTipNotification(ResManager.loadKDString("已生成代扣代缴报告表。",
                        "WithholdRemitList_1", "taxc-tcnfep", new Object[0]));
                return;
            }
            // 判断单据的状态，如果单据未审核则直接返回提示信息
            if (!"C".equals(withholdRemit.getString("billstatus"))) {
                this.getView().showTipNotification(ResManager.loadKDString("未审核底稿不能生成代扣代缴报告表。",
                        "WithholdRemitList_4", "taxc-tcnfep", new Object[0]));
                return;
            }
            // 判断是否需要代为申报代缴税费
            if (!WithholdRemitList.checkDkdjbg(withholdRemit)) {
                this.getView().showTipNotification(ResManager.loadKDString("无需代扣代缴增值税和印花税，不支持生成代扣代缴报告。",
                        "WithholdRemitList_6", "taxc-tcnfep", new Object[0]));
                return;
            }
            // The form to open comes from the route for tcnfep_dkdj rather than from a fixed form
            // id.
            String currentShowMeta = TaxDeclareRouteHelper.getCurrentShowMeta(TaxDeclareMetaRouteEnum.tcnfep_dkdj.getName());
            toSbpage(withholdRemit, currentShowMeta);
        } else if ("kjqysds".equals(key)) {
            DynamicObject withholdRemit = BusinessDataServiceHelper.loadSingle(list.get(0).getPrimaryKeyValue(), EntityMetadataCache.getDataEntityType("tcnfep_withhold_remit"));
            // The kjqysds branch follows the same order: an existing qysdssbbid link, then
            // billstatus "C", then payqysds equal to "1".
            if (withholdRemit.get("qysdssbbid") != null) {
                this.getView().showTipNotification(ResManager.loadKDString("已生成扣缴企业所得税报告表。",
                        "WithholdRemitList_2", "taxc-tcnfep", new Object[0]));
                return;
            }
            // 判断单据的状态，如果单据未审核则直接返回提示信息
            if (!"C".equals(withholdRemit.getString("billstatus"))) {
                this.getView().showTipNotification(ResManager.loadKDString("未审核底稿不能生成扣缴企业所得税报告表。",
                        "WithholdRemitList_5", "taxc-tcnfep", new Object[0]));
                return;
            }
            // 判断是否需要代为申报代缴企业所得税
            if (!"1".equals(withholdRemit.getString("payqysds"))) {
                this.getView().showTipNotification(ResManager.loadKDString("无需代扣代缴企业所得税，不支持生成扣缴所得税报告。",
                        "WithholdRemitList_7", "taxc-tcnfep", new Object[0]));
                return;
            }
            // The form is routed through tcnfep_kj, and the same toSbpage call opens it.
            String currentShowMeta = TaxDeclareRouteHelper.getCurrentShowMeta(TaxDeclareMetaRouteEnum.tcnfep_kj.getName());
            toSbpage(withholdRemit, currentShowMeta);
        }
    }

    /**
     * 打开申报表界面
     *
     * @param withholdRemit
     * @param sbpage
     */
    private void toSbpage(DynamicObject withholdRemit, String sbpage) {
        Map<String, Object> param = new HashMap<>();
        // The opened form receives the draft key, the org id as a string, createsbb set to true,
        // and both period bounds formatted with DateUtils' default format rather than the user
        // format used in packageData.
        param.put("draftid", withholdRemit.getPkValue());
        param.put("orgid", withholdRemit.getString("org.id"));
        param.put("createsbb", true);
        param.put("skssqq", DateUtils.format(withholdRemit.getDate("skssqq")));
        param.put("skssqz", DateUtils.format(withholdRemit.getDate("skssqz")));
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The form opens in a new main tab with the same status as this list view, and this plugin
        // is passed to the helper.
        PageShowCommon.showForm(formShowParameter.getStatus(), ShowType.MainNewTabPage, sbpage, this.getView(), param, this);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // 跳转申报表
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        // The row under the clicked link is used, and its draft is reloaded to read the linked
        // declare id and the base types.
        ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
        DynamicObject objectDraft = BusinessDataServiceHelper.loadSingle(currentSelectedRowInfo.getPrimaryKeyValue(),
                "tcnfep_withhold_remit");
        String fieldName = args.getFieldName();
        Long sbbid;
        String dkdjbasetype = null;
        String qysdsbasetype = null;
        // Only the two bill-number columns are handled; the other base type stays null, so the
        // "either equals" checks below depend only on the clicked column.
        if ("dkdjsbbid_billno".equals(fieldName)) {
            sbbid = objectDraft.getLong("dkdjsbbid.id");
            dkdjbasetype = objectDraft.getString("dkdjbasetype");
        } else if ("qysdssbbid_billno".equals(fieldName)) {
            sbbid = objectDraft.getLong("qysdssbbid.id");
            qysdsbasetype = objectDraft.getString("qysdsbasetype");
        } else {
            return;
        }
        // The default hyperlink handling is cancelled for these columns; the page opened below
        // takes its place.
        args.setCancel(true);
        DynamicObject object = null;
        // 申报类型
        String type = null;
        Map<String, Object> customParams = new HashMap<>(30);
        try {
            // Base type "tpo_declare_base" loads from "tpo_declare_main_tsc" and takes the type
            // from templatetype's number; "bdtaxr_nsrxx" loads from "tcvat_nsrxx" and uses its own
            // type field.
            if ("tpo_declare_base".equals(dkdjbasetype) || "tpo_declare_base".equals(qysdsbasetype)) {
                object = BusinessDataServiceHelper.loadSingle(sbbid, "tpo_declare_main_tsc");
                type = object.getDynamicObject("templatetype").getString("number");
                customParams = DeclareCustomParamsHelper.buildCustomParams(object);
            }
            if ("bdtaxr_nsrxx".equals(dkdjbasetype) || "bdtaxr_nsrxx".equals(qysdsbasetype)) {
                object = BusinessDataServiceHelper.loadSingle(sbbid, "tcvat_nsrxx");
                type = object.getString("type");
                customParams = DeclareCustomParamsHelper.buildCustomParams(object);
            }
        } catch (Exception e) {
            // Any exception while loading or reading the declare is logged with the id and
            // reported to the user as a missing declare.
            logger.error("申报表不存在:" + sbbid);
            logger.error(e);
            this.getView().showErrorNotification(ResManager.loadKDString("申报表不存在",
                    "WithholdRemitList_3", "taxc-tcnfep", new Object[0]));
            return;
        }
        // If the base type matches neither value, no declare was loaded, so the already-cancelled
        // click ends silently.
        if (object == null) {
            return;
        }
        if ("tpo_declare_base".equals(dkdjbasetype) || "tpo_declare_base".equals(qysdsbasetype)) {
            String declarestatus = object.getString("declarestatus");
            showDeclarePage(StringUtils.trimToEmpty(type), customParams, declarestatus, dkdjbasetype, qysdsbasetype);
        } else {
            // For the "bdtaxr_nsrxx" case, the helper opens the declare page directly by its
            // primary key.
            DeclarePageOpenHelper.linkDeclarePageByPkId(this.getView(), sbbid);
        }
    }

    /**
     * 打开申报表主界面
     * 已申报的跳申报回显页面
     *
     * @param type           申报表类型
     * @param customParams   自定义参数
     * @param declarestatus  申报表状态
     * @param dkdjbasetype   代扣代缴申报表类型
     * @param qysdsbasetype  扣缴企业所得税申报表类型
     */
    private void showDeclarePage(String type, Map<String, Object> customParams, String declarestatus, String dkdjbasetype, String qysdsbasetype) {
        FormShowParameter param = new FormShowParameter();

        // The template is resolved from the type trimmed to empty, so a null type is looked up as
        // "".
        TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(type);
        if ("declared".equals(declarestatus)) {
            // A declared DKDJ or KJQYSDS declare whose clicked column has base type
            // "tpo_declare_base" opens "multi_declare_show"; any other declared template opens its
            // own declare show page.
            String formId = ((TemplateEnum.DKDJ == templateEnum && "tpo_declare_base".equals(dkdjbasetype)) || (TemplateEnum.KJQYSDS == templateEnum && "tpo_declare_base".equals(qysdsbasetype))) ?
                    "multi_declare_show" : templateEnum.getDeclareShowPage();

            param.setFormId(formId);
            // The caption is the type's name from the nsrtype map followed by the declared-data
            // suffix.
            param.setCaption(TemplateTypeConstant.getNsrtypemap().get(type) + DeclareConstant.getDeclaredDatdCn());
        } else {
            String declarePage = templateEnum.getDeclarePage();
            TaxDeclareMetaRouteEnum metaRouteEnum = TaxDeclareMetaRouteEnum.getEnumByDeclarePage(declarePage);
            // For an undeclared declare, the template's declare page is used directly unless a
            // route enum matches it; in that case the route's current form is opened instead.
            if (metaRouteEnum == null) {
                param.setFormId(declarePage);
            } else {
                // 根据路由获取当前需要跳转的单据
                param.setFormId(TaxDeclareRouteHelper.getCurrentShowMeta(metaRouteEnum.getName()));
            }
        }
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(param);
    }

    /**
     * 校验代缴税种信息，是否需要进行申报动作
     *
     * @param withholdRemit 申报信息
     * @return 返回是否需要申报
     */
    private static boolean checkDkdjbg(DynamicObject withholdRemit) {
        // A null draft returns false; either flag equal to "1" returns true, so needpayzzs "0"
        // with needpayyhs "1" still returns true.
        if (withholdRemit != null) {
            if ("1".equals(withholdRemit.getString("needpayzzs"))) {
                return true;
            }
            if ("1".equals(withholdRemit.getString("needpayyhs"))) {
                return true;
            }
        }
        return false;
    }
}
