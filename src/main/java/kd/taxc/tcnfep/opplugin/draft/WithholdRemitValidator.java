/*
 * Validates a withholding declaration draft before it is saved. For each entity it checks, in
 * order, that the tax organisation is usable and that the edited total payable tax lies within a
 * fixed tolerance of the sum of its parts. It then checks that the payee matches the contract's
 * supplier and that any chosen treaty applies to that payee in the tax period. The first two
 * failures skip the remaining checks for that entity; the last two are reported independently, as
 * fatal errors.
 */
package kd.taxc.tcnfep.opplugin.draft;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tcnfep.business.draft.WithholdRemitHelper;

public class WithholdRemitValidator extends AbstractValidator {

    /**
     * Largest allowed absolute gap between the total payable tax and the sum of the three tax
     * amounts.
     */
    private static final BigDecimal CALIBRATION_VALUE = new BigDecimal(5);

    @Override
    public void validate() {
        for (ExtendedDataEntity entity : this.dataEntities) {
            DynamicObject dynamicObject = entity.getDataEntity();
            DynamicObject org = dynamicObject.getDynamicObject("org");
            if (org != null && !TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).isSuccess()) {
                this.addErrorMessage(entity, ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "WithholdRemitValidator_4", "taxc-tcnfep", new Object[0]));
                continue;
            }
            BigDecimal yfsjhj = (BigDecimal) entity.getValue("yfsjhj");
            BigDecimal yfse_qysds = (BigDecimal) entity.getValue("yfse_qysds");
            BigDecimal yfse_zzs = (BigDecimal) entity.getValue("yfse_zzs");
            BigDecimal yfyhse = (BigDecimal) entity.getValue("yfyhse");

            // Sums the enterprise income tax, VAT and stamp tax parts.
            BigDecimal total = BigDecimalUtil.addObject(BigDecimalUtil.addObject(yfse_qysds, yfse_zzs), yfyhse);
            // For example, parts of 100, 50 and 10 give 160. A total of 165 differs by 5 and
            // passes, while 166 differs by 6 and fails.
            if (BigDecimalUtil.subtractObject(yfsjhj, total).abs().compareTo(CALIBRATION_VALUE) > 0) {
                this.addFatalErrorMessage(entity, ResManager.loadKDString("“应付税金合计”修改后的值不得超过原值的正负5。", "WithholdRemitValidator_1", "taxc-tcnfep", new Object[0]));
                continue;
            }


            DynamicObject contract = dynamicObject.getDynamicObject("contract");
            DynamicObject payee = dynamicObject.getDynamicObject("payee");
            // Compares the supplier on the selected contract with the chosen payee by id.
            if (contract != null && payee != null && contract.getDynamicObject("peyeename").getLong("id") != payee.getLong("id")) {
                this.addFatalErrorMessage(entity, ResManager.loadKDString("“供应商名称”与“合同编号”不符。", "WithholdRemitValidator_3", "taxc-tcnfep", new Object[0]));
            }

            Date skssqq = dynamicObject.getDate("skssqq");
            Date skssqz = dynamicObject.getDate("skssqz");
            DynamicObject treatyname = dynamicObject.getDynamicObject("treatyname");
            DynamicObject treatyagreement = dynamicObject.getDynamicObject("treatyagreement");

            // Finds the treaty records that fit this payee for the period from skssqq to the value
            // DateUtils.getDayFirst gives for skssqz; a null end date is passed as null.
            List<DynamicObject> collect = WithholdRemitHelper.findFitTreaty(payee, skssqq, skssqz == null ? null : DateUtils.getDayFirst(skssqz));

            // With a payee set, the error fires when a chosen treaty name or a chosen treaty
            // agreement is not among the fitting records; leaving both empty passes.
            if (payee != null && (treatyname != null && !collect.stream().anyMatch(a -> treatyname.getLong("id") == a.getLong("treatyname.id")) || treatyagreement != null && !collect.stream().anyMatch(a -> treatyagreement.getLong("id") == a.getLong("treatyagreement.id")))) {
                this.addFatalErrorMessage(entity, String.format(ResManager.loadKDString("供应商%s在本期间内不享受此税收协定，请在“税务云>基础设置>供应商”里再次确认。", "WithholdRemitValidator_5", "taxc-tcnfep", new Object[0]), payee.getString("name")));
            }


        }
    }
}
