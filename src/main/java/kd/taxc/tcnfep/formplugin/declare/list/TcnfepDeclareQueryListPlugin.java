/*
 * Adds a "view_draft" action to a declare record list. registerListener subscribes to "toolbarap"
 * item clicks so that itemClick runs. itemClick accepts exactly one selected row and checks that
 * it is a "tcvat_nsrxx" record with datatype "1". It then opens, in view mode in a new main tab,
 * the "tcnfep_withhold_remit" draft whose dkdjsbbid or qysdssbbid equals that record's id.
 */
package kd.taxc.tcnfep.formplugin.declare.list;

import java.util.EventObject;
import java.util.HashMap;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;

/**
 * 申报记录查询页面拓展（增加查看底稿）
 */
public class TcnfepDeclareQueryListPlugin extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject e) {
        // Without this registration, itemClick would never receive clicks from the toolbar.
        this.addItemClickListeners("toolbarap");
    }

    /**
     * 查看对应的代扣代缴底稿
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("view_draft".equals(evt.getItemKey())) {
            BillList billlist = this.getControl("billlistap");
            ListSelectedRowCollection list = billlist.getSelectedRows();
            // A null selection, no row or more than one row shows the tip and ends the click.
            if (list == null || list.size() != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选中一条数据查看对应的底稿。",
                        "TcnfepDeclareQueryListPlugin_0", "taxc-tcnfep", new Object[0]));
                return;
            }
            // The selected key is looked up in "tcvat_nsrxx" with datatype "1"; a record that
            // exists but has another datatype also yields an empty collection.
            DynamicObjectCollection declares = QueryServiceHelper.query("tcvat_nsrxx", "id", new QFilter[]{new QFilter("id", "=", list.get(0).getPrimaryKeyValue()),
                    new QFilter("datatype", "=", "1"),});
            if (CollectionUtils.isEmpty(declares)) {
                this.getView().showTipNotification(ResManager.loadKDString("只有系统生成的数据才允许查看底稿。",
                        "TcnfepDeclareQueryListPlugin_1", "taxc-tcnfep", new Object[0]));
                return;
            }
            QFilter q1 = new QFilter("dkdjsbbid", "=", declares.get(0).get("id"));
            QFilter q2 = new QFilter("qysdssbbid", "=", declares.get(0).get("id"));
            DynamicObjectCollection query = QueryServiceHelper.query("tcnfep_withhold_remit",
                    "id", new QFilter[]{q1.or(q2)});
            if (!CollectionUtils.isEmpty(query)) {
                // If no draft references the record, the click does nothing and shows no message.
                PageShowCommon.showBill(ShowType.MainNewTabPage, "tcnfep_withhold_remit", query.get(0).get("id"), this.getView(), new HashMap<>(), BillOperationStatus.VIEW);
            }
        }
    }
}
