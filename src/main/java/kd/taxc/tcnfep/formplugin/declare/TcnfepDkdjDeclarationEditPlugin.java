/*
 * Binds a withholding declaration form to one withholding draft, called the draft in these
 * comments, and keeps the two linked through the page cache and the draft's dkdjsbbid field. A
 * form opens by one of three paths: from the declaration list (doInLoadFromHyperLinkClick),
 * directly with a draft id (loadFromOtherPage), or when a property changes (afterPropertyChanged).
 * Each path caches taxsourceid, businessno, sbbid and the period, which setRequestModel,
 * queryNsrxx and operationBill later read. Saving is blocked when the draft already belongs to
 * another declaration. After a save, operationBill writes the declaration id back to the draft, so
 * the draft no longer appears in the F7 picker.
 */
package kd.taxc.tcnfep.formplugin.declare;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.TaxAppEnum;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.listener.IControlListener;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportPlugin;
import kd.taxc.tcnfep.business.draft.WithholdRemitHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 代扣代缴申报编辑页面插件
 *
 */
public class TcnfepDkdjDeclarationEditPlugin extends AbstractDeclareReportPlugin implements BeforeF7SelectListener {
	public static final String TCNFEP_WITHHOLD_REMIT ="tcnfep_withhold_remit";
	public static final String TCNFEP_DKDJ_DECLARE_MAIN = "tcnfep_dkdj_declare_main";
	public static final String VIEW_DRAFT_KEY = "bar_viewdraft";

	/**
	 * One list shared by every instance, filled once by the static block when the class loads, so
	 * it is already populated when any constructor hands it to the superclass.
	 */
	private static List<IControlListener> controlListeners = new ArrayList<>();

	public TcnfepDkdjDeclarationEditPlugin() {
		super.setControlListeners(controlListeners);
	}

	static {
		// 监听组织
		controlListeners.add(new DkdjOrgListener());
		// 监听底稿号
		controlListeners.add(new DkdjDraftNumberListener());
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registering here makes beforeF7Select below run whenever the user opens the draft number
		// picker.
		BasedataEdit draftNumber = getControl("daftnumber");
		draftNumber.addBeforeF7SelectListener(this);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();
		// Each early return skips super.itemClick, so the save never runs; both checks apply only
		// when a draft is selected.
		if ("bar_save".equals(key)) {
			//点击保存的时候校验底稿编号是否已有申报表
			DynamicObject draft = (DynamicObject) getModel().getValue("daftnumber");
			String sbbid = getPageCache().get("sbbid");
			DynamicObject sbbObj = YbnsrService.queryYbnsr(sbbid);
			if(draft != null) {
				DynamicObject object = BusinessDataServiceHelper.loadSingle(draft.get("id"), TCNFEP_WITHHOLD_REMIT);
				// A draft that is not yet linked to a declaration gives an empty string here. Any
				// non-empty value other than the cached sbbid means another declaration already
				// owns this draft.
				String dkdjsbbid = object.getString("dkdjsbbid.id");

				if (StringUtils.isNotEmpty(dkdjsbbid) && !Objects.equals(dkdjsbbid, sbbid)) {
					this.getView().showTipNotification(ResManager.loadKDString("该底稿已生成申报表，不支持再次生成，请重新选择底稿。", "TcnfepKjqysdsDeclarePlugin_1", "taxc-tcnfep", new Object[0]));
					return;
				}
				// Saving is refused once the declaration record exists and its billstatus is
				// anything but "A". If YbnsrService finds no record for sbbid, the save goes
				// ahead.
				if (sbbObj != null && !"A".equals(sbbObj.getString("billstatus"))) {
					this.getView().showTipNotification(ResManager.loadKDString("单据状态为“暂存”的申报表才支持保存。", "TcnfepKjqysdsDeclarePlugin_2", "taxc-tcnfep", new Object[0]));
					return;
				}
			}

		} else if (VIEW_DRAFT_KEY.equals(key)) {
			// Opening the draft does not return, so the superclass still receives this click.
			taxSourceHyperLink();
		}
		super.itemClick(evt);
	}

	private void taxSourceHyperLink() {
		DynamicObject draft = (DynamicObject) getModel().getValue("daftnumber");
		if(draft != null){
			// Opens the draft in read-only mode in a new main tab; with no draft selected, nothing
			// happens.
			PageShowCommon.showBill(ShowType.MainNewTabPage, TCNFEP_WITHHOLD_REMIT, draft.get("id"), this.getView(),new HashMap<>(), BillOperationStatus.VIEW);
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		if ("daftnumber".equals(evt.getProperty().getName())) {
			ListShowParameter formShowParameter = (ListShowParameter)evt.getFormShowParameter();
			DynamicObject org = (DynamicObject) getModel().getValue("org");
			if (org != null) {
				// The picker lists only drafts of the chosen organization whose dkdjsbbid is 0,
				// meaning drafts that operationBill has not yet linked to a declaration.
				formShowParameter.getListFilterParameter().setFilter(new QFilter("org", "=", org.getPkValue()).and(new QFilter("dkdjsbbid", "=", 0L)));
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择税务组织。", "TcnfepDkdjDeclarationEditPlugin_3", "taxc-tcnfep", new Object[0]));
				evt.setCancel(true);
			}
			// Whether or not an organization is chosen, the list is further limited to bill
			// numbers returned by queryDraftByNeedpayzzs.
			DynamicObjectCollection dynamicObjects = WithholdRemitHelper.queryDraftByNeedpayzzs();
			List<String> billnoList = dynamicObjects.stream().map(item -> item.getString("billno")).collect(Collectors.toList());
			formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("number", "in", billnoList));
		}
	}


	@Override
	public String getTemplateType() {
		return "dkdj";
	}

	/**
	 * 设置类型和业务id
	 * @param requestModel
	 */
	@Override
	protected void setRequestModel(DeclareRequestModel requestModel) {
		// All business values come from the page cache, so one of the load paths must have filled
		// taxsourceid and businessno before a request is built.
		requestModel.addBusinessValue("taxsourceid",getPageCache().get("taxsourceid"));
		DynamicObject value = (DynamicObject) getModel().getValue("daftnumber");
		if(value != null){
			requestModel.addBusinessValue("daftnumber", value.getString("number"));
		}
		// 未缓存申报日期时取当天
		requestModel.addBusinessValue("declaredatedkdj", StringUtils.isNotEmpty(getPageCache().get("declaredate"))?getPageCache().get("declaredate") : DateUtils.format(new Date()));
		Map<String, Object> extendParams = new HashMap<>();
	    extendParams.put("businessno", getPageCache().get("businessno"));
		requestModel.setExtendParams(extendParams);
	}
	/**
	 * 点击列表带出申报表对应的底稿
	 * @param nsrxx 申报表信息
	 */
	@Override
	protected void doInLoadFromHyperLinkClick(DynamicObject nsrxx) {
		// 根据报表id，查询表单底稿表
		DynamicObject object = QueryServiceHelper.queryOne(TCNFEP_WITHHOLD_REMIT, "id,billno,contract.id as contractid",
				new QFilter[] { new QFilter("dkdjsbbid", "=", nsrxx.getLong("id")) });
		// Finds the draft whose dkdjsbbid equals this declaration's id. Its id becomes taxsourceid
		// and its billno becomes businessno; when no draft matches, the cache is left unchanged.
		if(object != null){
			String taxsourceid = object.getString("id");
			getModel().setValue("daftnumber", object.getLong("id"));
			getModel().setValue("daftnumber", object.getLong("id"));
			getPageCache().put("taxsourceid",taxsourceid);
			getPageCache().put("businessno",object.getString("billno"));
		}
	}
	/**
	 * 我要申报，直接点进编辑页面，不点列表
	 * @param customParams 自定义参数
	 */
	@Override
	protected void loadFromOtherPage(Map<String, Object> customParams) {
		String orgid = (String) customParams.get("orgid");
		String appid = getView().getFormShowParameter().getAppId();
		// 获取当前许可的枚举
		TaxAppEnum licenseTaxEnum = TaxAppEnum.getEnumInstanceByAppid(appid);
		// Results in null when the app id matches no TaxAppEnum entry.
		String categoryType = Optional.ofNullable(licenseTaxEnum).isPresent() ? licenseTaxEnum.getCategoryCode()
				: null;
		boolean checkResult = OrgCheckUtil.check(this.getView(), orgid, appid, categoryType);
		// The form fields are filled only when OrgCheckUtil.check returns false.
		if (!checkResult) {
			// orgid must be a numeric string; otherwise Long.parseLong throws
			// NumberFormatException.
			getModel().setValue("org", Long.parseLong(orgid));
			getPageCache().put("orgid", orgid);
			getModel().setValue("daftnumber", customParams.get("draftid"));
			getPageCache().put("taxsourceid",String.valueOf(customParams.get("draftid")));
			// The tax period is copied from the draft, replacing the current-month default set by
			// initModelValue.
			DynamicObject withholdRemit = BusinessDataServiceHelper.loadSingle(customParams.get("draftid"), TCNFEP_WITHHOLD_REMIT);
			Date skssqq = withholdRemit.getDate("skssqq");
			getModel().setValue("skssqq",skssqq);
			String skssqqstr = DateUtils.format(skssqq);
			getPageCache().put("skssqq",skssqqstr);
			
			Date skssqz = withholdRemit.getDate("skssqz");
			getModel().setValue("skssqz",skssqz);
			String skssqzstr = DateUtils.format(skssqz);
			getPageCache().put("skssqz",skssqzstr);
				
			// A new declaration id and number are generated each time this path runs, so a
			// directly opened form always starts as a new declaration.
			Long sbbid = DeclareServiceHelper.generateSBBId(TCNFEP_DKDJ_DECLARE_MAIN);
			getPageCache().put("sbbid",String.valueOf(sbbid));
			String sbbbillno = DeclareServiceHelper.generateSBBNo(TCNFEP_DKDJ_DECLARE_MAIN);
			getPageCache().put("sbbbillno",sbbbillno);
			getModel().setValue("declarenumber",sbbbillno);
			getPageCache().put("businessno",withholdRemit.getString("billno"));
			this.openDeclarePage(false);
		}

	}

	@Override
	public boolean initModelValue(boolean orgChange, String orgId) {
		// 默认进去就查询的时间区间
		Date date = new Date();
		// For any day in a 30-day month, the default period runs from day 1 to day 30 of that
		// month.
		Date startDate = DateUtils.getFirstDateOfMonth(date);
		Date endDate = DateUtils.getLastDateOfMonth1(date);
		getPageCache().put("skssqq",DateUtils.format(startDate));
		getPageCache().put("skssqz",DateUtils.format(endDate));
		return false;
	}
	
	@Override
	public void afterPropertyChanged(PropertyChangedArgs args, String changetype) {
		
		// The draft is found by the businessno already cached by a load path, not by the field
		// that changed.
		String draftNumber = getPageCache().get("businessno");
		QFilter qFilter = new QFilter("billno", "=", draftNumber);
		DynamicObject object = QueryServiceHelper.queryOne(TCNFEP_WITHHOLD_REMIT, "skssqq,skssqz,dkdjsbbid.billno as sbbbillno", 
				new QFilter[] {qFilter});
		
		Date skssqq = object.getDate("skssqq");
		Date skssqz = object.getDate("skssqz");
		String sbbbillno = object.getString("sbbbillno");
		
		String operationStatus = "read";
		boolean refresh = false;
		
		Long sbbid;
		// If the draft has no linked declaration, a new id and number are generated, and the inner
		// page opens editable and refreshed.
		if(StringUtil.isBlank(sbbbillno)) {
			// 编辑状态
			operationStatus = "edit";
			// 新增单据编号和id
			sbbid = DeclareServiceHelper.generateSBBId(TCNFEP_DKDJ_DECLARE_MAIN);
			sbbbillno = DeclareServiceHelper.generateSBBNo(TCNFEP_DKDJ_DECLARE_MAIN);
			refresh = true;
		}else {
			// 根据底稿号查询申报表id
			QFilter q1 = new QFilter("businessno", "=", draftNumber);
			// 代扣代缴
			QFilter q2 = new QFilter("type", "=", "dkdj");
			DynamicObject nsrxx = QueryServiceHelper.queryOne("tcvat_nsrxx", "id,billno", new QFilter[] {q1, q2});
			sbbid = nsrxx.getLong("id");
			sbbbillno = nsrxx.getString("billno");
		}
		getModel().setValue("declarenumber",sbbbillno);
		getPageCache().put("sbbid",String.valueOf(sbbid));
		getPageCache().put("sbbbillno",sbbbillno);
		getPageCache().put("skssqq",DateUtils.format(skssqq));
		getPageCache().put("skssqz",DateUtils.format(skssqz));
		// The sbbid, number and period are cached before showInnerPage, so later calls to
		// queryNsrxx and operationBill see the selected declaration.
		this.showInnerPage(refresh, operationStatus);
	}
	
	@Override
	protected DynamicObject queryNsrxx(String orgId, String templateType, String startdate, String enddate) {
		// All four arguments are ignored; the lookup uses only the sbbid cached by a load path.
		return YbnsrService.queryYbnsr(getPageCache().get("sbbid"));
	}

	protected void operationBill(String operationKey) {
		// Writing sbbid into dkdjsbbid links the draft to this declaration. The bar_save check and
		// the dkdjsbbid = 0 picker filter both depend on this link. sbbid must be cached as a
		// numeric string here.
		if ("save".equals(operationKey)) {
			// 报表暂存后回写申报表id到底稿
			DynamicObject value = (DynamicObject) getModel().getValue("daftnumber");
			if(value != null){
				DynamicObject object = BusinessDataServiceHelper.loadSingle(value.getLong("id"), TCNFEP_WITHHOLD_REMIT);
				object.set("dkdjsbbid", Long.parseLong(getPageCache().get("sbbid")));
				object.set("dkdjbasetype", "bdtaxr_nsrxx");
				SaveServiceHelper.update(object);
			}

		}
	}
}
