/*
 * Handles saving a withholding declaration draft: it loads the fields its validator needs,
 * registers that validator, and keeps the link from a payment-filing account to the draft. Inside
 * the transaction, each draft is compared with the stored draft of the same bill number. When
 * there is no stored draft, or the payment account number has changed, the link is rebuilt: the
 * draft number is cleared for this bill through the helper, and it is then written onto the
 * account that has the new number.
 */
package kd.taxc.tcnfep.opplugin.draft;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcnfep.business.draft.ExtRecordServiceHelper;
import kd.taxc.tcnfep.business.draft.WithholdRemitHelper;

import org.apache.commons.lang3.ObjectUtils;

public class WithholdRemitSaveOp extends AbstractOperationServicePlugIn {

    /**
     * Fields read by WithholdRemitValidator and by the transaction step; without them they would
     * not be loaded on the entities.
     */
    private static final List<String> fields = Arrays.asList("org", "contract", "payee", "skssqq", "skssqz", "payaccountnumber", "treatyname", "treatyagreement", "yfsjhj", "yfse_qysds", "yfse_zzs", "yfyhse");

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().addAll(fields);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new WithholdRemitValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject data : e.getDataEntities()) {
            String payaccountnumber = data.getString("payaccountnumber");
            String billno = data.getString("billno");
            // The stored draft gives the account number as it was before this save.
            DynamicObject dynamicObject = WithholdRemitHelper.queryDraftByBillno(billno);
            if (ObjectUtils.isEmpty(dynamicObject) || !payaccountnumber.equals(dynamicObject.getString("payaccountnumber"))) {
                // An unchanged account number leaves the existing link as it is.
                updateAccountDraftnumber(data);
            }
        }
    }

    public void updateAccountDraftnumber(DynamicObject data) {
        String billno = data.getString("billno");
        // The draft number is cleared for this bill before the new link is made, so the old
        // account does not keep pointing at this draft.
        ExtRecordServiceHelper.clearPayaccountDraftnumber(Collections.singletonList(billno));
        String payaccountnumber = data.getString("payaccountnumber");
        // A blank account number leaves the draft with no linked account.
        if (StringUtil.isNotBlank(payaccountnumber)) {
            DynamicObject dynamicObject = ExtRecordServiceHelper.getAccount(payaccountnumber);
            if (ObjectUtils.isNotEmpty(dynamicObject)) {
                // The audit and unaudit operations look up filing records by this draft number.
                dynamicObject.set("draftnumber", billno);
                SaveServiceHelper.update(dynamicObject);
            }
        }
    }

}
