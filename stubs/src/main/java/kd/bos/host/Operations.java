// Stand-in for the host platform's operation service: runs an entity's registered operation plug-ins.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;

public final class Operations {

	private Operations() {
	}

	/**
	 * Runs the operation on the objects: the plug-ins' onPreparePropertys and onAddValidators, every validator,
	 * and when none found an error, beginOperationTransaction, the operation's own effect, endOperationTransaction.
	 */
	public static OperationResult execute(String entity, String operationKey, DynamicObject... objects) {
		List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
		for (String className : Metadata.operationPlugins(entity, operationKey)) {
			plugins.add(Metadata.newInstance(className));
		}
		AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
		for (AbstractOperationServicePlugIn plugin : plugins) {
			plugin.onPreparePropertys(new PreparePropertysEventArgs());
			plugin.onAddValidators(validators);
		}
		if ("save".equals(operationKey) || "submit".equals(operationKey)) {
			for (DynamicObject object : objects) {
				Store.giveBillNumber(object);
			}
		}
		ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[objects.length];
		for (int i = 0; i < objects.length; i++) {
			dataEntities[i] = new ExtendedDataEntity(objects[i]);
		}
		OperationResult result = new OperationResult();
		for (AbstractValidator validator : validators.getValidators()) {
			validator.setDataEntities(dataEntities);
			validator.validate();
			validator.getErrors().forEach(result::addError);
		}
		if (!result.isSuccess()) {
			return result;
		}
		for (AbstractOperationServicePlugIn plugin : plugins) {
			plugin.beginOperationTransaction(new BeginOperationTransactionArgs(objects));
		}
		for (DynamicObject object : objects) {
			applyEffect(operationKey, object);
		}
		for (AbstractOperationServicePlugIn plugin : plugins) {
			plugin.endOperationTransaction(new EndOperationTransactionArgs(objects));
		}
		return result;
	}

	private static void applyEffect(String operationKey, DynamicObject object) {
		switch (operationKey) {
		case "submit":
			object.set("billstatus", "B");
			break;
		case "audit":
			object.set("billstatus", "C");
			break;
		case "unaudit":
			object.set("billstatus", "A");
			break;
		case "save":
			break;
		// Any other key, such as delete, changes and stores nothing in this stub, unlike the
		// host's operation service, which carries out that operation.
		default:
			return;
		}
		Store.save(object);
	}
}
