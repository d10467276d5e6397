// Stand-in for the tax base module's declaration page base (model 3.0, main table tpo_declare_main_tsc): the plain lifecycle its pages rely on.
package kd.taxc.bdtaxr.formplugin.taxdeclare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public abstract class AbstractDeclareReportMultiPlugin extends AbstractFormPlugin {

	protected static final String RECALC = "recalc";
	/** Unique keys of the declarations being saved right now. */
	private static final Set<String> SAVING = ConcurrentHashMap.newKeySet();

	private DeclareRequestModel reportRequest;
	private Map<String, Object> bizParams = new HashMap<>();
	private List<Map<String, Object>> reportRows = new ArrayList<>();

	public abstract String getTemplateType();

	protected abstract String getModelNumber();

	// ---- the lifecycle ----

	@Override
	public void initialize() {
		init();
	}

	/** Opening: from another page (draftid), from a declaration (sbbid), or a new period. */
	@Override
	public void afterBindData(EventObject e) {
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		Map<String, Object> parsed = paraCustomParams(customParams);
		Map<String, Object> params = parsed == null ? customParams : parsed;
		if (params.get("draftid") != null) {
			loadFromOtherPage(params);
		} else if (params.get("sbbid") != null) {
			String sbbid = String.valueOf(params.get("sbbid"));
			getPageCache().put("sbbid", sbbid);
			doInLoadFromHyperLinkClick(sbbid);
			DynamicObject main = BusinessDataServiceHelper.loadSingle(mainTable(), "id,billstatus",
					new QFilter[] {getDeclareMainQueryParams()});
			setExtendsControlsByBillstatus(main == null ? null : main.getString("billstatus"));
		} else {
			Object orgId = params.get("orgid") != null ? params.get("orgid") : orgId();
			initPeriod(getModel(), getPageCache(), orgId == null ? null : String.valueOf(orgId), params);
			initStartAndEndDate(false);
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		if ("save".equals(evt.getItemKey())) {
			save();
		} else if ("viewdraft".equals(evt.getItemKey())) {
			viewDraft();
		}
	}

	/** A recalculation that went through asks before the report is fetched again. */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		if (RECALC.equals(e.getOperateKey())) {
			getView().showConfirm(ResManager.loadKDString("重新计算将重新取数并覆盖当前申报表数据，是否继续？", "AbstractDeclareReportMultiPlugin_0", "taxc-bdtaxr", new Object[0]),
					MessageBoxOptions.YesNo, new ConfirmCallBackListener(RECALC, this));
		}
	}

	/** Yes to the recalculation reloads the report of the cached period with refresh. */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		if (RECALC.equals(e.getCallBackId()) && e.getResult() == MessageBoxResult.Yes) {
			loadData(DateUtils.stringToDate(period("skssqq")), DateUtils.stringToDate(period("skssqz")), false, true);
		}
	}

	/**
	 * Stores the declaration (tpo_declare_main_tsc) of the page, hands its id and number to clientCallBackMethod and
	 * then calls doAfterSuccessSave. A save of a declaration whose unique key is being saved already is refused.
	 */
	private void save() {
		String uniKey = getUniKey();
		if (uniKey != null && !SAVING.add(uniKey)) {
			getView().showErrorNotification(ResManager.loadKDString("该申报表正在保存，请稍后再试。", "AbstractDeclareReportMultiPlugin_1", "taxc-bdtaxr", new Object[0]));
			return;
		}
		try {
			String mainTable = mainTable();
			String sbbid = getPageCache().get("sbbid");
			long id = DeclareTemplateRunner.isId(sbbid) ? Long.parseLong(sbbid) : Store.newId();
			DynamicObject main = BusinessDataServiceHelper.loadSingle(id, mainTable);
			if (main == null) {
				main = new DynamicObject(EntityMetadataCache.getDataEntityType(mainTable));
				main.set("id", id);
				main.set("billstatus", "A");
			}
			DeclareRequestModel request = reportRequest != null ? reportRequest
					: buildRequest(DateUtils.stringToDate(period("skssqq")), DateUtils.stringToDate(period("skssqz")), false);
			DeclareTemplateRunner.setIfPresent(main, "billno", firstOf(getPageCache().get("sbbbillno"), getPageCache().get("billno")));
			Object draftNumber = request.getExtendParams() == null ? null : request.getExtendParams().get("businessno");
			DeclareTemplateRunner.setIfPresent(main, "businessno", firstOf(getPageCache().get("businessno"),
					draftNumber == null ? null : String.valueOf(draftNumber), request.getBusinessValue("daftnumber")));
			if (getModel().getValue("org") != null) {
				main.set("org", getModel().getValue("org"));
			}
			DeclareTemplateRunner.setIfPresent(main, "skssqq", firstOf(period("skssqq"), request.getSkssqq()));
			DeclareTemplateRunner.setIfPresent(main, "skssqz", firstOf(period("skssqz"), request.getSkssqz()));
			main.set("templatetype", BusinessDataServiceHelper.loadSingle("tpo_templatetype", "id",
					new QFilter[] {new QFilter("number", "=", getTemplateType())}));
			main.set("datatype", "1");
			SaveServiceHelper.save(new DynamicObject[] {main});
			request.setId(id);
			keep(request);
			Map<String, String> dataMap = new HashMap<>();
			dataMap.put(mainTable + "#id", String.valueOf(id));
			dataMap.put(mainTable + "#billno", main.getString("billno"));
			clientCallBackMethod(dataMap, mainTable);
			doAfterSuccessSave();
			getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AbstractDeclareReportMultiPlugin_2", "taxc-bdtaxr", new Object[0]));
		} finally {
			if (uniKey != null) {
				SAVING.remove(uniKey);
			}
		}
	}

	/**
	 * Unless the page's arguments are missing (checkArgsBeforeOpenInnerPage), builds the request of the period, lets
	 * the page fill it, keeps it as "declareRequest" and runs the template. The third argument (option) is not used here.
	 */
	public void loadData(Date startDate, Date endDate, boolean option, boolean refresh) {
		if (!checkArgsBeforeOpenInnerPage()) {
			return;
		}
		DeclareRequestModel request = buildRequest(startDate, endDate, refresh);
		keep(request);
		bizParams = DeclareTemplateRunner.bizParams(request);
		reportRows = DeclareTemplateRunner.rows(request.getTemplateType(), request.getExtendParams(), bizParams);
	}

	private DeclareRequestModel buildRequest(Date startDate, Date endDate, boolean refresh) {
		DeclareRequestModel request = new DeclareRequestModel();
		String sbbid = getPageCache().get("sbbid");
		request.setId(DeclareTemplateRunner.isId(sbbid) ? Long.valueOf(sbbid) : null);
		request.setOrgId(orgId());
		request.setSkssqq(DateUtils.format(startDate));
		request.setSkssqz(DateUtils.format(endDate));
		request.setTemplateType(getTemplateType());
		request.setRefresh(refresh);
		DeclareRequestModel filled = setRequestModel(request);
		return filled == null ? request : filled;
	}

	private void keep(DeclareRequestModel request) {
		reportRequest = request;
		getPageCache().put("declareRequest", JSON.toJSONString(request));
	}

	// ---- hooks of the pages ----

	public void init() {
	}

	public String getTaxType() {
		return null;
	}

	/** Sets the org and period of a new page. */
	public void initPeriod(IDataModel model, IPageCache pageCache, String orgId, Map<String, Object> customParams) {
	}

	/** A new page's period: the current month when the page declares by month, on the page's period fields. */
	protected void initStartAndEndDate(boolean orgChange) {
		String[] limits = getTaxLimits();
		if (limits == null || !Arrays.asList(limits).contains("month")) {
			return;
		}
		Date today = new Date();
		for (String key : new String[] {"skssqq", "skssqz"}) {
			Date date = "skssqq".equals(key) ? DateUtils.getFirstDateOfMonth(today) : DateUtils.getLastDateOfMonth1(today);
			getPageCache().put(key, DateUtils.format(date));
			if (getModel().getProperty(key) != null) {
				getModel().setValue(key, date);
			}
		}
	}

	/** The kinds of period the page declares by ("month", "count", ...). */
	protected String[] getTaxLimits() {
		return new String[] {"month"};
	}

	protected void setExtendsControlsByBillstatus(String billstatus) {
	}

	protected void viewDraft() {
	}

	/** Called with the saved declaration's "<main table>#id" and "<main table>#billno". */
	public void clientCallBackMethod(Map<String, String> dataMap, String sheetid) {
	}

	protected boolean checkArgsBeforeOpenInnerPage() {
		return true;
	}

	protected DeclareRequestModel setRequestModel(DeclareRequestModel requestModel) {
		return requestModel;
	}

	/** The custom params the page opens with; null keeps them as they are. */
	protected Map<String, Object> paraCustomParams(Map<String, Object> customParams) {
		return customParams;
	}

	/** The filter of the page's declaration in the main table: its cached id. */
	protected QFilter getDeclareMainQueryParams() {
		String sbbid = getPageCache().get("sbbid");
		return new QFilter("id", "=", DeclareTemplateRunner.isId(sbbid) ? Long.parseLong(sbbid) : 0L);
	}

	protected void doInLoadFromHyperLinkClick(String sbbid) {
	}

	/** The key that identifies the page's declaration while it is saved; null takes no lock. */
	protected String getUniKey() {
		return null;
	}

	protected void doAfterSuccessSave() {
	}

	protected void loadFromOtherPage(Map<String, Object> customParams) {
	}

	// ---- what the page shows ----

	/** The rows of the report last loaded. */
	public List<Map<String, Object>> getReportRows() {
		return reportRows;
	}

	/** The request last kept as "declareRequest", or null. */
	public DeclareRequestModel getReportRequest() {
		return reportRequest;
	}

	/** The biz params of the last load (empty before). */
	public Map<String, Object> getBizParams() {
		return bizParams;
	}

	// ---- helpers ----

	private String mainTable() {
		return DeclareTemplateRunner.mainTable(getModelNumber());
	}

	private static String firstOf(String... values) {
		for (String value : values) {
			if (value != null && !value.isEmpty()) {
				return value;
			}
		}
		return null;
	}

	private String orgId() {
		return DeclareTemplateRunner.orgId(getModel(), getPageCache());
	}

	private String period(String key) {
		return DeclareTemplateRunner.period(getModel(), getPageCache(), key);
	}
}
