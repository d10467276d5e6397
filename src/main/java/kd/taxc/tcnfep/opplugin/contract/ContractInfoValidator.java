/*
 * Validates contract records on an operation and adds an error for each rule that fails. Each
 * entity is checked in order: the tax organisation must be usable, an all-overseas-service
 * contract may not name a domestic service location in one case, and the entry rows' payment
 * amounts must sum to the contract total. A failed organisation or location check skips that
 * entity's later checks. The payment-total check is last and runs whenever the earlier ones pass.
 */
package kd.taxc.tcnfep.opplugin.contract;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

import org.apache.commons.lang.StringUtils;

public class ContractInfoValidator extends AbstractValidator {
	@Override
	public void validate() {
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			// A missing organisation skips this check, and the later rules still run.
			DynamicObject org = (DynamicObject) dataEntity.getValue("org");
			// 判断所选的组织是否审核或者可用
			if (null != org
					&& !TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).isSuccess()) {
				addErrorMessage(dataEntity, ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "ContractInfoValidator_2", "taxc-tcnfep", new Object[0]));
				continue;
			}
			
			// 是否全部境外劳务
			Boolean sfqbjwlw = (Boolean) dataEntity.getValue("sfqbjwlw");
			// The location rule applies only when the all-overseas-service switch is on.
			if(sfqbjwlw) {
				// 业务或劳务地点
				String zyhlwdd = (String) dataEntity.getValue("zyhlwdd");
				if(StringUtils.isNotBlank(zyhlwdd)) {
					// The location field holds the id of an administrative division as text, which
					// is parsed to look that division up.
					QFilter[] filters = new QFilter[] { new QFilter("id", "=", Long.parseLong(zyhlwdd)) };
					DynamicObject theAdm = QueryServiceHelper.queryOne("bd_admindivision",
							 "country.id as country,fullname as name", filters);
					
					// 当业务或劳务地点属于境内时，
					if (theAdm != null && theAdm.getLong("country") == 1000001L) {
						// “全部境外劳务”开关打开后，“业务或劳务地点”不得选择为中国境内。
						Object zhzyhlwrs = dataEntity.getValue("zhzyhlwrs");
						// The error is raised only when this field holds the integer 0; any other
						// value lets a domestic location through.
						if (zhzyhlwrs != null && zhzyhlwrs.equals(0)) {
							addErrorMessage(dataEntity, ResManager.loadKDString("“全部境外劳务”开关打开后，“业务或劳务地点”不得选择为中国境内。", "ContractInfoValidator_1", "taxc-tcnfep", new Object[0]));
							continue;
						}
					}
					
				}
			}
			
			// 验证付款金额合计
			BigDecimal contractamount = (BigDecimal) dataEntity.getValue("contractamount");
			DynamicObjectCollection entryentity = (DynamicObjectCollection)dataEntity.getValue("entryentity");
			// A contract with no entry rows skips the total check.
			if(!entryentity.isEmpty()) {
				// For example, rows of 100, 200 and 300 sum to 600, and they pass only against a
				// contract amount that compares equal to 600; compareTo ignores scale, so 600.00
				// also matches.
				BigDecimal fkjeHj = entryentity.stream().map(d -> d.getBigDecimal("fkje")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
				if(fkjeHj.compareTo(contractamount) != 0) {
					addErrorMessage(dataEntity, ResManager.loadKDString("【付款金额】的合计值应等于合同信息-【合同总金额】", "ContractInfoValidator_0", "taxc-tcnfep", new Object[0]));
				}
			}
		}
	}
}
