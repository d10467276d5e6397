/*
 * Serves as a query list of declare records that span several declare reports, driven by the
 * "taxtype" custom parameter the page was opened with. getQuerytype and getTemplateTypeList both
 * read that parameter, so the list offers "dkdj" or "kjqysds" templates. setExtendCustomParams
 * adds parameters built from a record. The "view_draft" toolbar item opens the
 * "tcnfep_withhold_remit" draft linked to one selected system-generated record. setCustomCheckInfo
 * decides whether an operation's returned message is shown as a single error notification or as a
 * modal operation result.
 */
package kd.taxc.tcnfep.formplugin.declare.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.helper.DeclareCustomParamsHelper;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportMultiQueryListPlugin;

/**
 * 申报记录多申报表查询页面
 */
public class TcnfepDeclareQueryListNewPlugin extends AbstractDeclareReportMultiQueryListPlugin {
    @Override
    protected void setExtendCustomParams(Map<String, Object> customParams, DynamicObject object) {
        // Merges the helper's parameters for the given record into the caller's map; any key
        // already present is overwritten by the helper's value.
        customParams.putAll(DeclareCustomParamsHelper.buildCustomParams(object));
    }

    @Override
    public String getQuerytype(String operateKey) {
        // The operate key is not used: the query type is always the page's "taxtype" custom
        // parameter, and it is null if the page was opened without one.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        return (String) customParams.get("taxtype");
    }

    @Override
    public String getModelNumber() {
        return MultiTableEnum.TSCOO1.getModel();
    }

    @Override
    protected List<String> getTemplateTypeList() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String taxtype = (String) customParams.get("taxtype");
        List<String> types = new ArrayList<>();
        // 根据不同的申报类型加载不同的表单
        if ("dkdj".equals(taxtype)) {
            types.add("dkdj");
        } else if ("kjqysds".equals(taxtype)) {
            types.add("kjqysds");
        }
        // Any other taxtype, including null, returns an empty list.
        return types;
    }

    /**
     * 查看对应的代扣代缴底稿
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("view_draft".equals(evt.getItemKey())) {
            BillList billlist = this.getControl("billlistap");
            ListSelectedRowCollection list = billlist.getSelectedRows();
            // Exactly one row is required; zero rows, several rows or a null selection show the
            // tip and stop.
            if (list == null || list.size() != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选中一条数据查看对应的底稿。",
                        "TcnfepDeclareQueryListPlugin_0", "taxc-tcnfep", new Object[0]));
                return;
            }
            // The selected primary key is kept only if it is a "tpo_declare_main_tsc" record whose
            // datatype is "1"; any other record gives an empty collection and the tip below.
            DynamicObjectCollection declares = QueryServiceHelper.query("tpo_declare_main_tsc", "id", new QFilter[]{new QFilter("id", "=", list.get(0).getPrimaryKeyValue()),
                    new QFilter("datatype", "=", "1"),});
            if (CollectionUtils.isEmpty(declares)) {
                this.getView().showTipNotification(ResManager.loadKDString("只有系统生成的数据才允许查看底稿。",
                        "TcnfepDeclareQueryListPlugin_1", "taxc-tcnfep", new Object[0]));
                return;
            }
            // A draft can reference the declare through either dkdjsbbid or qysdssbbid, so both
            // filters are OR-ed; the first match opens read-only in a new main tab, and with no
            // match nothing is shown.
            QFilter q1 = new QFilter("dkdjsbbid", "=", declares.get(0).get("id"));
            QFilter q2 = new QFilter("qysdssbbid", "=", declares.get(0).get("id"));
            DynamicObjectCollection query = QueryServiceHelper.query("tcnfep_withhold_remit",
                    "id", new QFilter[]{q1.or(q2)});
            if (!CollectionUtils.isEmpty(query)) {
                PageShowCommon.showBill(ShowType.MainNewTabPage, "tcnfep_withhold_remit", query.get(0).get("id"), this.getView(), new HashMap<>(), BillOperationStatus.VIEW);
            }
        }
    }

    /**
     * 自定义检查返回的提示信息，根据返回信息的行数确定提示方式
     *
     * @param evt
     * @return
     */
    @Override
    protected boolean setCustomCheckInfo(AfterDoOperationEventArgs evt) {
        OperationResult opResult = evt.getOperationResult();
        List<IOperateInfo> allErrorOrValidateInfo = opResult.getAllErrorOrValidateInfo();
        // Any error or validation info counts as a failed check; the method returns false here
        // without showing anything itself.
        if (allErrorOrValidateInfo != null && allErrorOrValidateInfo.size() > 0) {
            return false;
        }
        String msg = opResult.getMessage();
        if (msg != null) {
            // The message is split on the platform line separator to count its lines: "a" gives
            // one part and an error notification, while "a" and "b" joined by that separator give
            // two parts and a modal result dialog.
            String[] messages = msg.split(System.getProperty("line.separator"));
            if (messages.length == 1) {
                this.getView().showErrorNotification(msg);
            } else {
                // The page's open style is switched to Modal before the result is shown for a
                // multi-line message.
                getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
                OperationResult operationResult = new OperationResult();
                operationResult.setSuccess(false);
                operationResult.setMessage(msg);
                this.getView().showOperationResult(operationResult);
            }
            // A non-null message means failure whatever its line count; true is returned only when
            // there is no error info and no message.
            return false;
        }
        return true;
    }
}
