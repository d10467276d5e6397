package kd.taxc.tcnfep.opplugin.contract;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * Checks a contract with ContractInfoValidator before it is saved.
 */
public class ContractInfoSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ContractInfoValidator());
    }
}
