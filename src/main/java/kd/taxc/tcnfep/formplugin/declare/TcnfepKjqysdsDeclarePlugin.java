/*
 * Drives a withholding income tax declaration page that is tied to one withholding remittance
 * draft. The page cache is the shared state: it holds the declaration id and bill number, the
 * period start and end, the draft id and the draft bill number. Loading from another page, from a
 * hyperlink or from a draft change fills the cache, and the request model, the taxpayer lookup and
 * the save step read it back. Saving is refused when the draft already belongs to another
 * declaration or the declaration is not in status "A". A successful save writes the declaration id
 * back into the draft.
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

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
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
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * @desc: 非居民企业所得税申报表插件（报表插件）
 */
public class TcnfepKjqysdsDeclarePlugin extends AbstractDeclareReportPlugin implements BeforeF7SelectListener {
	public static final String TCNFEP_WITHHOLD_REMIT = "tcnfep_withhold_remit";
	public static final String TCNFEP_KJ_DECLARE_MAIN = "tcnfep_kj_declare_main";
	public static final String VIEW_DRAFT_KEY = "bar_viewdraft";
	/**
	 * Static, so every plugin instance shares one listener list; the static block fills it once
	 * and the constructor hands it to the base class.
	 */
	private static List<IControlListener> controlListeners = new ArrayList<>();

	static {
		controlListeners.add(new KjqysdsOrgListener());
		controlListeners.add(new DraftNumberListener());
	}
	public TcnfepKjqysdsDeclarePlugin() {
		setControlListeners(controlListeners);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit draftNumber = this.getControl("draft_number");
		// Without this registration beforeF7Select would never run, and the draft list would show
		// drafts of every organization.
		draftNumber.addBeforeF7SelectListener(this);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();
		// The checks run only when a draft is selected; each early return skips super.itemClick,
		// so the base save never happens.
		if ("bar_save".equals(key)) {
			DynamicObject draft = (DynamicObject) this.getModel().getValue("draft_number");
			String sbbid = this.getPageCache().get("sbbid");
			DynamicObject sbbObj = YbnsrService.queryYbnsr(sbbid);
			if (draft != null) {
				// 判断草稿是否被其他申报表使用
				DynamicObject object = BusinessDataServiceHelper.loadSingle(draft.get("id"), TCNFEP_WITHHOLD_REMIT);
				String qysdssbbid = object.getString("qysdssbbid.id");
				// A draft linked to a different declaration id is rejected, while an empty link or
				// a link to this page's sbbid passes; e.g. a draft linked to 100 on a page whose
				// sbbid is 200 is blocked.
				if (StringUtils.isNotEmpty(qysdssbbid) && !Objects.equals(qysdssbbid, sbbid)) {
					this.getView().showTipNotification(ResManager.loadKDString("该底稿已生成申报表，不支持再次生成，请重新选择底稿。", "TcnfepKjqysdsDeclarePlugin_1", "taxc-tcnfep", new Object[0]));
					return;
				}
				// 判断单据状态
				if (sbbObj != null && !"A".equals(sbbObj.getString("billstatus"))) {
					this.getView().showTipNotification(ResManager.loadKDString("单据状态为“暂存”的申报表才支持保存。", "TcnfepKjqysdsDeclarePlugin_2", "taxc-tcnfep", new Object[0]));
					return;
				}
			}
		} else if (VIEW_DRAFT_KEY.equals(key)) {
			taxSourceHyperLink();
		}
		// Reached for every other button and for a save that passed the checks; the draft-view
		// button also falls through here after opening the draft.
		super.itemClick(evt);
	}

	/**
	 * @desc: 查看底稿超链接
	 */
	private void taxSourceHyperLink() {
		DynamicObject draft = (DynamicObject) this.getModel().getValue("draft_number");
		if (draft != null) {
			// Opens the selected draft read-only in a new main tab; with no draft selected the
			// button does nothing.
			PageShowCommon.showBill(ShowType.MainNewTabPage, TCNFEP_WITHHOLD_REMIT, draft.get("id"), this.getView(), new HashMap<>(), BillOperationStatus.VIEW);
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		if ("draft_number".equals(evt.getProperty().getName())) {
			// 根据组织过滤
			DynamicObject org = (DynamicObject) this.getModel().getValue("org");
			// Drafts are filtered by organization id, so an organization must be chosen first;
			// cancelling the event stops the list from opening.
			if (org == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择税务组织。", "TcnfepKjqysdsDeclarePlugin_0", "taxc-tcnfep", new Object[0]));
				evt.setCancel(true);
				return;
			}
			ListShowParameter formShowParameter = (ListShowParameter)evt.getFormShowParameter();
			formShowParameter.getListFilterParameter().setFilter(new QFilter("org","=",org.getLong("id")));
		}
	}

	@Override
	public String getTemplateType() {
		return "kjqysds";
	}

	@Override
	protected void setRequestModel(DeclareRequestModel requestModel) {
		// Both values come from the cache and stay null if no draft was ever loaded into the page.
		requestModel.addBusinessValue("taxsourceid", this.getPageCache().get("taxsourceid"));
		Map<String, Object> extendParams = new HashMap<>();
		extendParams.put("businessno", this.getPageCache().get("businessno"));
		requestModel.setExtendParams(extendParams);
	}

	@Override
	protected void doInLoadFromHyperLinkClick(DynamicObject nsrxx) {
		String businessno = nsrxx.getString("businessno");
		// The declaration's businessno is the draft's bill number; when no draft matches, the
		// draft field and the cached draft id are left unchanged.
		DynamicObject object = QueryServiceHelper.queryOne(TCNFEP_WITHHOLD_REMIT, "id,billno,contract.id as contractid", new QFilter[]{new QFilter("billno", "=", businessno)});
		if (object != null){
			String taxsourceid = object.getString("id");
			this.getModel().setValue("draft_number", object.getLong("id"));
			this.getPageCache().put("taxsourceid", taxsourceid);
		}
	}

	@Override
	protected void loadFromOtherPage(Map<String, Object> customParams) {
		String orgid = (String) customParams.get("orgid");
		String appid = this.getView().getFormShowParameter().getAppId();
		TaxAppEnum licenseTaxEnum = TaxAppEnum.getEnumInstanceByAppid(appid);
		String categoryType = Optional.ofNullable(licenseTaxEnum).isPresent() ? licenseTaxEnum.getCategoryCode() : null;
		// A true result ends loading before any field or cache entry is set; categoryType is null
		// when the app id maps to no TaxAppEnum.
		boolean checkResult = OrgCheckUtil.check(getView(), orgid, appid, categoryType);
		if (checkResult) {
			return;
		}
		// 组织
		this.getModel().setValue("org", Long.parseLong(orgid));
		this.getPageCache().put("orgid", orgid);
		// 底稿
		this.getModel().setValue("draft_number", customParams.get("draftid"));
		// The draft id is cached as text because the page cache stores only strings.
		this.getPageCache().put("taxsourceid", String.valueOf(customParams.get("draftid")));
		DynamicObject withholdRemit = BusinessDataServiceHelper.loadSingle(customParams.get("draftid"), TCNFEP_WITHHOLD_REMIT);
		// 所属期起、止
		Date skssqq = withholdRemit.getDate("skssqq");
		String skssqqstr = DateUtils.format(skssqq);
		this.getPageCache().put("skssqq", skssqqstr);
		Date skssqz = withholdRemit.getDate("skssqz");
		String skssqzstr = DateUtils.format(skssqz);
		this.getPageCache().put("skssqz", skssqzstr);
		// A new declaration id and number are generated on every load from another page, so this
		// path always starts a new declaration.
		Long sbbid = DeclareServiceHelper.generateSBBId(TCNFEP_KJ_DECLARE_MAIN);
		this.getPageCache().put("sbbid", String.valueOf(sbbid));
		String sbbbillno = DeclareServiceHelper.generateSBBNo(TCNFEP_KJ_DECLARE_MAIN);
		this.getPageCache().put("sbbbillno", sbbbillno);
		this.getModel().setValue("declarenumber", sbbbillno);
		// 底稿单号
		this.getPageCache().put("businessno", withholdRemit.getString("billno"));
		// Runs last so the declaration page opens with the cache already filled.
		openDeclarePage(false);
	}

	@Override
	public boolean initModelValue(boolean orgChange, String orgId) {
		// Defaults the period to the first and last dates of the current month as computed by
		// DateUtils; it always returns false.
		Date date = new Date();
		Date startDate = DateUtils.getFirstDateOfMonth(date);
		Date endDate = DateUtils.getLastDateOfMonth1(date);
		this.getPageCache().put("skssqq", DateUtils.format(startDate));
		this.getPageCache().put("skssqz", DateUtils.format(endDate));
		return false;
	}

	//根据底稿单号更新申报表相关内容
	@Override
	public void afterPropertyChanged(PropertyChangedArgs args,String changetype) {
		// The draft is looked up by the cached bill number, not by the changed property's value.
		String draftNumber = this.getPageCache().get("businessno");
		QFilter qFilter = new QFilter("billno", "=",draftNumber);
		DynamicObject object = QueryServiceHelper.queryOne(TCNFEP_WITHHOLD_REMIT, "skssqq,skssqz,qysdssbbid.billno as qysdssbbbillno", new QFilter[]{qFilter});
		Date skssqq = object.getDate("skssqq");
		Date skssqz = object.getDate("skssqz");
		String qysdssbbbillno = object.getString("qysdssbbbillno");
		String operationStatus = "read";
		boolean refresh = false;
		Long sbbid;
		// There are three cases. A draft with no linked declaration number gets a new id and
		// number, opens editable and refreshes. A linked draft with a matching kjqysds record
		// reuses that record's id and number read-only. A linked draft with no such record is
		// treated like an unlinked one.
		if (StringUtil.isBlank(qysdssbbbillno)) {
			operationStatus = "edit";
			sbbid = DeclareServiceHelper.generateSBBId(TCNFEP_KJ_DECLARE_MAIN);
			qysdssbbbillno = DeclareServiceHelper.generateSBBNo(TCNFEP_KJ_DECLARE_MAIN);
			refresh = true;
		} else {
			// 判断该申报表单号是否存在主表中
			QFilter q1 = new QFilter("businessno", "=", draftNumber);
			QFilter q2 = new QFilter("type", "=", "kjqysds");
			DynamicObject nsrxx = QueryServiceHelper.queryOne("tcvat_nsrxx", "id,billno", new QFilter[]{q1, q2});
			if (nsrxx != null) {
				sbbid = nsrxx.getLong("id");
				qysdssbbbillno = nsrxx.getString("billno");
			} else {
				operationStatus = "edit";
				sbbid = DeclareServiceHelper.generateSBBId(TCNFEP_KJ_DECLARE_MAIN);
				qysdssbbbillno = DeclareServiceHelper.generateSBBNo(TCNFEP_KJ_DECLARE_MAIN);
				refresh = true;
			}
		}
		// The cache is updated before showInnerPage so that queryNsrxx reads the new sbbid.
		this.getModel().setValue("declarenumber", qysdssbbbillno);
		this.getPageCache().put("sbbid", String.valueOf(sbbid));
		this.getPageCache().put("sbbbillno", qysdssbbbillno);
		this.getPageCache().put("skssqq", DateUtils.format(skssqq));
		this.getPageCache().put("skssqz", DateUtils.format(skssqz));
		this.showInnerPage(refresh, operationStatus);
	}

	@Override
	protected DynamicObject queryNsrxx(String orgId, String templateType, String startdate, String enddate) {
		// The arguments are ignored; the taxpayer record is found only by the cached declaration
		// id.
		return YbnsrService.queryYbnsr(this.getPageCache().get("sbbid"));
	}

	//保存时，同时维护底稿中的申报表id
	@Override
	protected void operationBill(String operationKey){
		// On save the draft's qysdssbbid is set to this declaration's id, which is the link
		// itemClick checks against before a later save; nothing is written when no draft bill
		// number is cached.
		if("save".equals(operationKey)){
			String draftNumber = this.getPageCache().get("businessno");
			if(EmptyCheckUtils.isNotEmpty(draftNumber)) {
				QFilter qFilter = new QFilter("billno", "=",draftNumber);
				DynamicObject object = BusinessDataServiceHelper.loadSingle(TCNFEP_WITHHOLD_REMIT, "id,qysdssbbid", new QFilter[]{qFilter});
				object.set("qysdssbbid",Long.parseLong(this.getPageCache().get("sbbid")));
				object.set("qysdsbasetype","bdtaxr_nsrxx");
				SaveServiceHelper.save(new DynamicObject[]{object});
			}
		}
	}
}
