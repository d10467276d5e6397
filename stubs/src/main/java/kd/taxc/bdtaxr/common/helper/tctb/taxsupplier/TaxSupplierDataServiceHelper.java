// Stand-in for the tax base module's tax supplier service: reads the tctb_tax_supplier rows of the store.
package kd.taxc.bdtaxr.common.helper.tctb.taxsupplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxSupplierDataServiceHelper {

	/** The supplier's tax supplier record with its treaty rows, or null data. */
	public static TaxResult<DynamicObject> queryTaxSupplierBySupplierId(long supplierId) {
		return TaxResult.success(BusinessDataServiceHelper.loadSingle("tctb_tax_supplier", "id,supplier,entry_treaty",
				new QFilter[] {new QFilter("supplier", "=", supplierId)}));
	}
}
