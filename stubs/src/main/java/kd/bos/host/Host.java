// Stand-in for the host platform: the driver a test, the example or a user's script starts from. It puts base rows
// into the store, opens registered forms (or begins after preOpenForm, behind a licence check), runs entity
// operations and imports.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;

public final class Host {

	private Host() {
	}

	/** Empties the store and signs in one user. */
	public static void reset() {
		Store.reset();
		RequestContext.get().setOrgId(0L);
		RequestContext.get().setCurrUserId((Long) create("bos_user", "name", "administrator").getPkValue());
	}

	/** Stores a new row of the entity with the given field values (pairs of key and value) and returns it. */
	public static DynamicObject create(String entity, Object... keyValues) {
		DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
		for (int i = 0; i < keyValues.length; i += 2) {
			object.set((String) keyValues[i], keyValues[i + 1]);
		}
		Store.save(object);
		return Store.find(entity, object.getPkValue());
	}

	/** The stored row, or null. */
	public static DynamicObject load(String entity, Object id) {
		return Store.find(entity, id);
	}

	/** A show parameter for a registered form: a new object, or the stored one with that id. */
	public static FormShowParameter parameter(String formId, Object pkId, Map<String, Object> customParams) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(formId);
		parameter.setPkId(pkId);
		parameter.setStatus(pkId == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
		if (customParams != null) {
			parameter.getCustomParams().putAll(customParams);
		}
		return parameter;
	}

	/** Opens a form as a user does; when preOpenForm is cancelled the view is closed with the message shown. */
	public static HostView open(FormShowParameter parameter) {
		HostView view = new HostView(parameter);
		view.open(true);
		return view;
	}

	public static HostView open(String formId) {
		return open(parameter(formId, null, null));
	}

	/** Opens a form going on after preOpenForm, the point a licence check guards. */
	public static HostView openAfterPreOpen(FormShowParameter parameter) {
		HostView view = new HostView(parameter);
		view.open(false);
		return view;
	}

	public static HostView openAfterPreOpen(String formId) {
		return openAfterPreOpen(parameter(formId, null, null));
	}

	/** Runs a registered operation of the entity on the objects. */
	public static OperationResult operate(String entity, String operationKey, DynamicObject... objects) {
		return Operations.execute(entity, operationKey, objects);
	}

	/** Imports rows through the import plug-in registered on a list form; the log holds each row's failure. */
	public static ImportLogger importRows(String formId, List<JSONObject> rows) {
		JSONObject form = Metadata.form(formId);
		BatchImportPlugin plugin = Metadata.newInstance(form.getString("import"));
		plugin.setEntityName(form.getString("entity"));
		List<ImportBillData> data = new ArrayList<>();
		for (int i = 0; i < rows.size(); i++) {
			data.add(new ImportBillData(rows.get(i), i + 1));
		}
		ImportLogger logger = new ImportLogger();
		plugin.importRows(data, logger);
		return logger;
	}
}
