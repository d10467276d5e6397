// Stand-in for the tax base module's list of declarations (model 3.0): opens a declaration's page and reports operation results.
package kd.taxc.bdtaxr.formplugin.taxdeclare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.taxdeclare.enums.TaxDeclareMetaRouteEnum;

public abstract class AbstractDeclareReportMultiQueryListPlugin extends AbstractListPlugin {

	public abstract String getModelNumber();

	/** A click on a declaration's number opens its page (3.0) with the custom params that setExtendCustomParams puts in. */
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		if (!"billno".equals(args.getFieldName())) {
			return;
		}
		BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
		DynamicObject declareMain = BusinessDataServiceHelper.loadSingle(list.getCurrentSelectedRowInfo().getPrimaryKeyValue(), mainTable());
		if (declareMain == null) {
			return;
		}
		args.setCancel(true);
		Map<String, Object> customParams = new HashMap<>();
		setExtendCustomParams(customParams, declareMain);
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(declarePage(declareMain.getString("templatetype.number")));
		parameter.setCustomParams(customParams);
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		getView().showForm(parameter);
	}

	/** The result of an operation is shown unless setCustomCheckInfo says otherwise (false: it was handled there). */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		if (evt.getOperationResult() != null && setCustomCheckInfo(evt)) {
			getView().showOperationResult(evt.getOperationResult());
		}
	}

	/** The declarations of the list: main rows whose template type is one of getTemplateTypeList(). */
	public List<DynamicObject> queryDeclareMains() {
		return Arrays.asList(BusinessDataServiceHelper.load(mainTable(), "id,billno,templatetype",
				new QFilter[] {new QFilter("templatetype.number", "in", getTemplateTypeList())}));
	}

	// ---- hooks of the lists ----

	protected void setExtendCustomParams(Map<String, Object> customParams, DynamicObject object) {
	}

	public String getQuerytype(String operateKey) {
		return null;
	}

	protected List<String> getTemplateTypeList() {
		return new ArrayList<>();
	}

	/** True lets the base show the operation result. */
	protected boolean setCustomCheckInfo(AfterDoOperationEventArgs evt) {
		return true;
	}

	// ---- helpers ----

	private String mainTable() {
		return DeclareTemplateRunner.mainTable(getModelNumber());
	}

	/** The 3.0 page of the template type's route, or its declare page when it has no route. */
	private static String declarePage(String templateType) {
		String page = TemplateEnum.getEnumByDeclareType(templateType).getDeclarePage();
		TaxDeclareMetaRouteEnum route = TaxDeclareMetaRouteEnum.getEnumByDeclarePage(page);
		return route == null ? page : route.getNewDeclarePage();
	}
}
