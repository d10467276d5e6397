// Stand-in for the tax base module's helper opening the page of a declaration stored in tcvat_nsrxx.
package kd.taxc.bdtaxr.common.declare.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;

public class DeclarePageOpenHelper {

	/** Shows the declare page of the declaration's type with its custom params. */
	public static void linkDeclarePageByPkId(IFormView view, Long sbbid) {
		DynamicObject declareMain = BusinessDataServiceHelper.loadSingle(sbbid, "tcvat_nsrxx");
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(TemplateEnum.getEnumByDeclareType(declareMain.getString("type")).getDeclarePage());
		parameter.setCustomParams(DeclareCustomParamsHelper.buildCustomParams(declareMain));
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		view.showForm(parameter);
	}
}
