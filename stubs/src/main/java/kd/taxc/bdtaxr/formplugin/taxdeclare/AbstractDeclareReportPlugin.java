// Stand-in for the tax base module's declaration page base (model 2.0, main table tcvat_nsrxx): the plain lifecycle its pages rely on.
package kd.taxc.bdtaxr.formplugin.taxdeclare;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.handler.IDeclareHandler;
import kd.taxc.bdtaxr.common.declare.listener.IControlListener;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public abstract class AbstractDeclareReportPlugin extends AbstractFormPlugin implements IDeclareHandler {

	protected static final String NSRXX = "tcvat_nsrxx";

	private List<IControlListener> controlListeners = new ArrayList<>();
	private DeclareRequestModel reportRequest;
	private Map<String, Object> bizParams = new HashMap<>();
	private List<Map<String, Object>> reportRows = new ArrayList<>();
	private String innerPageStatus;

	protected void setControlListeners(List<IControlListener> controlListeners) {
		this.controlListeners = controlListeners;
	}

	public abstract String getTemplateType();

	// ---- the lifecycle ----

	/** Opening: from another page (draftid), from a declaration (sbbid), or a new period. */
	@Override
	public void afterBindData(EventObject e) {
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		if (customParams.get("draftid") != null) {
			loadFromOtherPage(customParams);
		} else if (customParams.get("sbbid") != null) {
			DynamicObject nsrxx = BusinessDataServiceHelper.loadSingle(customParams.get("sbbid"), NSRXX);
			if (nsrxx != null) {
				getPageCache().put("sbbid", String.valueOf(nsrxx.getPkValue()));
				doInLoadFromHyperLinkClick(nsrxx);
			}
		} else if (initModelValue(false, orgId())) {
			openDeclarePage(false);
		}
	}

	/** Every control listener gets the change, with this page as its handler. */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		for (IControlListener listener : controlListeners) {
			listener.propertyChanged(e, this, getView(), getPageCache(), getModel());
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		if ("bar_save".equals(evt.getItemKey())) {
			save();
		}
	}

	/** Stores the declaration (tcvat_nsrxx) described by the page cache, after every listener's check. */
	private void save() {
		for (IControlListener listener : controlListeners) {
			if (!listener.checkControlValue(getView(), getPageCache(), getModel())) {
				return;
			}
		}
		String sbbid = getPageCache().get("sbbid");
		long id = DeclareTemplateRunner.isId(sbbid) ? Long.parseLong(sbbid) : Store.newId();
		DynamicObject nsrxx = BusinessDataServiceHelper.loadSingle(id, NSRXX);
		if (nsrxx == null) {
			nsrxx = new DynamicObject(EntityMetadataCache.getDataEntityType(NSRXX));
			nsrxx.set("id", id);
			nsrxx.set("billstatus", "A");
		}
		DeclareTemplateRunner.setIfPresent(nsrxx, "billno", getPageCache().get("sbbbillno"));
		DeclareTemplateRunner.setIfPresent(nsrxx, "businessno", getPageCache().get("businessno"));
		if (getModel().getValue("org") != null) {
			nsrxx.set("org", getModel().getValue("org"));
		}
		DeclareTemplateRunner.setIfPresent(nsrxx, "skssqq", period("skssqq"));
		DeclareTemplateRunner.setIfPresent(nsrxx, "skssqz", period("skssqz"));
		nsrxx.set("type", getTemplateType());
		nsrxx.set("datatype", "1");
		SaveServiceHelper.save(new DynamicObject[] {nsrxx});
		getPageCache().put("sbbid", String.valueOf(id));
		getPageCache().put("sbbbillno", nsrxx.getString("billno"));
		operationBill("save");
		getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AbstractDeclareReportPlugin_0", "taxc-bdtaxr", new Object[0]));
	}

	/** Finds the page's declaration (queryNsrxx) and shows it: editable while it is new or saved (A), else read-only. */
	public void openDeclarePage(boolean refresh) {
		DynamicObject nsrxx = queryNsrxx(orgId(), getTemplateType(), period("skssqq"), period("skssqz"));
		String status = nsrxx == null || "A".equals(nsrxx.getString("billstatus")) ? "edit" : "read";
		showInnerPage(refresh, status);
	}

	/** Builds the request, lets the page fill it, keeps it as "declareRequest" and runs the template. */
	public void showInnerPage(boolean refresh, String operationStatus) {
		DeclareRequestModel request = new DeclareRequestModel();
		String sbbid = getPageCache().get("sbbid");
		request.setId(DeclareTemplateRunner.isId(sbbid) ? Long.valueOf(sbbid) : null);
		request.setOrgId(orgId());
		request.setSkssqq(period("skssqq"));
		request.setSkssqz(period("skssqz"));
		request.setTemplateType(getTemplateType());
		request.setRefresh(refresh);
		setRequestModel(request);
		getPageCache().put("declareRequest", JSON.toJSONString(request));
		reportRequest = request;
		bizParams = DeclareTemplateRunner.bizParams(request);
		reportRows = DeclareTemplateRunner.rows(request.getTemplateType(), null, bizParams);
		innerPageStatus = operationStatus;
	}

	// ---- hooks of the pages ----

	protected void setRequestModel(DeclareRequestModel requestModel) {
	}

	protected void doInLoadFromHyperLinkClick(DynamicObject nsrxx) {
	}

	protected void loadFromOtherPage(Map<String, Object> customParams) {
	}

	/** Sets up a new page's period; true opens the declaration page right away. */
	public boolean initModelValue(boolean orgChange, String orgId) {
		return false;
	}

	@Override
	public void afterPropertyChanged(PropertyChangedArgs args, String changeType) {
	}

	/** The declaration of the org, template type and period, or null. */
	protected DynamicObject queryNsrxx(String orgId, String templateType, String startdate, String enddate) {
		if (orgId == null) {
			return null;
		}
		return BusinessDataServiceHelper.loadSingle(NSRXX, "id,billno,billstatus", new QFilter[] {
				new QFilter("org", "=", Long.valueOf(orgId)), new QFilter("type", "=", templateType),
				new QFilter("skssqq", "=", startdate), new QFilter("skssqz", "=", enddate)});
	}

	/** Called after the base's own operation on the declaration ("save"). */
	protected void operationBill(String operationKey) {
	}

	// ---- what the page shows ----

	/** The rows of the report last shown. */
	public List<Map<String, Object>> getReportRows() {
		return reportRows;
	}

	/** The request of the report last shown, or null. */
	public DeclareRequestModel getReportRequest() {
		return reportRequest;
	}

	/** "edit" or "read", as the report was last shown; null before. */
	public String getInnerPageStatus() {
		return innerPageStatus;
	}

	public Map<String, Object> getBizParams() {
		return bizParams;
	}

	// ---- helpers ----

	private String orgId() {
		return DeclareTemplateRunner.orgId(getModel(), getPageCache());
	}

	private String period(String key) {
		return DeclareTemplateRunner.period(getModel(), getPageCache(), key);
	}
}
