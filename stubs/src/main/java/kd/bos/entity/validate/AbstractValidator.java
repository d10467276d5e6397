// Stand-in for the host platform's operation validator: the objects to check and the errors found.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
	protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
	private final List<String> errors = new ArrayList<>();

	public abstract void validate();

	public void setDataEntities(ExtendedDataEntity[] dataEntities) {
		this.dataEntities = dataEntities;
	}

	public void addErrorMessage(ExtendedDataEntity entity, String message) {
		errors.add(message);
	}

	public void addFatalErrorMessage(ExtendedDataEntity entity, String message) {
		errors.add(message);
	}

	public List<String> getErrors() {
		return errors;
	}
}
