// Stand-in for the host platform's form view: runs one open form's plug-ins, plays a user's actions on it and
// records what the user would see (notifications, confirms, forms shown, states).
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class HostView implements IFormView {
	private static final List<String> BILL_OPERATIONS = Arrays.asList("save", "submit", "audit", "unaudit");
	private final FormShowParameter formShowParameter;
	private final JSONObject form;
	private final DynamicObjectType type;
	private final HostModel model;
	private final HostPageCache pageCache = new HostPageCache();
	private final List<AbstractFormPlugin> plugins = new ArrayList<>();
	private final Map<String, Control> controls = new HashMap<>();
	private final List<String[]> notifications = new ArrayList<>();
	private final List<Object[]> confirms = new ArrayList<>();
	private final List<FormShowParameter> shownForms = new ArrayList<>();
	private final List<OperationResult> operationResults = new ArrayList<>();
	private final Map<String, Boolean> visible = new HashMap<>();
	private final Map<String, Boolean> enabled = new HashMap<>();
	private boolean closed;

	HostView(FormShowParameter formShowParameter) {
		this.formShowParameter = formShowParameter;
		this.form = Metadata.form(formShowParameter.getFormId());
		this.type = EntityMetadataCache.getDataEntityType(form.getString("entity"));
		if (isList()) {
			model = null;
		} else {
			Object pk = formShowParameter.getPkId();
			DynamicObject data = pk == null ? null : Store.find(type.getName(), pk);
			if (data == null) {
				data = new DynamicObject(type);
				long orgId = RequestContext.get().getOrgId();
				if (orgId != 0L && "bill".equals(form.getString("kind")) && type.getProperty("org") != null) {
					// a new bill's org defaults to the org the user works in; a declaration page gets its org
					// only through its org handler, behind the licence check
					data.set("org", orgId);
				}
			}
			model = new HostModel(this, data);
		}
		for (String className : form.getJSONArray("plugins").toJavaList(String.class)) {
			AbstractFormPlugin plugin = Metadata.newInstance(className);
			plugin.setView(this);
			plugins.add(plugin);
		}
	}

	/** initialize, registerListener and, unless skipped, preOpenForm; false when preOpenForm cancelled the opening. */
	boolean open(boolean withPreOpen) {
		fire(p -> p.initialize());
		fire(p -> p.registerListener(new EventObject(this)));
		if (withPreOpen) {
			PreOpenFormEventArgs args = new PreOpenFormEventArgs(formShowParameter);
			for (AbstractFormPlugin plugin : plugins) {
				plugin.preOpenForm(args);
				if (args.isCancel()) {
					showErrorNotification(args.getCancelMessage());
					closed = true;
					return false;
				}
			}
		}
		if (model != null) {
			boolean isNew = model.getDataEntity().getPkValue() == null;
			fire(p -> {
				if (isNew) {
					p.afterCreateNewData(new EventObject(this));
				} else {
					p.afterLoadData(new EventObject(this));
				}
			});
			model.setDataChanged(false);
		}
		fire(p -> p.beforeBindData(new EventObject(this)));
		fire(p -> p.afterBindData(new EventObject(this)));
		return true;
	}

	private boolean isList() {
		return "list".equals(form.getString("kind"));
	}

	private void fire(Consumer<AbstractFormPlugin> hook) {
		for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
			hook.accept(plugin);
		}
	}

	void firePropertyChanged(PropertyChangedArgs args) {
		fire(p -> p.propertyChanged(args));
	}

	public List<AbstractFormPlugin> getPlugins() {
		return plugins;
	}

	// ---- what the plug-ins call ----

	@Override
	public HostModel getModel() {
		return model;
	}

	@Override
	public IPageCache getPageCache() {
		return pageCache;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getControl(String key) {
		return (T) controls.computeIfAbsent(key, this::newControl);
	}

	private Control newControl(String key) {
		if ("billlistap".equals(key)) {
			return new BillList(key);
		}
		DynamicProperty property = findProperty(key);
		if (property == null) {
			return new Control(key);
		}
		switch (property.getKind()) {
		case "ref":
		case "refby":
			return new BasedataEdit(key);
		case "date":
			return new DateEdit(key);
		case "decimal":
		case "integer":
			return new DecimalEdit(key);
		default:
			return new TextEdit(key);
		}
	}

	/** A field of the form's entity or of one of its entries. */
	private DynamicProperty findProperty(String key) {
		DynamicProperty property = type.getProperty(key);
		for (DynamicProperty field : type.getFields()) {
			if (property == null && "entry".equals(field.getKind())) {
				property = field.getItemType().getProperty(key);
			}
		}
		return property;
	}

	@Override
	public FormShowParameter getFormShowParameter() {
		return formShowParameter;
	}

	@Override
	public void showErrorNotification(String message) {
		notifications.add(new String[] {"error", message});
	}

	@Override
	public void showTipNotification(String message) {
		notifications.add(new String[] {"tip", message});
	}

	@Override
	public void showSuccessNotification(String message) {
		notifications.add(new String[] {"success", message});
	}

	@Override
	public void showForm(FormShowParameter parameter) {
		shownForms.add(parameter);
	}

	@Override
	public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack) {
		confirms.add(new Object[] {message, callBack});
	}

	@Override
	public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
			ConfirmCallBackListener callBack, Map<Integer, String> buttonNames) {
		confirms.add(new Object[] {message, callBack});
	}

	@Override
	public void showOperationResult(OperationResult result) {
		operationResults.add(result);
	}

	@Override
	public void setVisible(Boolean value, String... keys) {
		for (String key : keys) {
			visible.put(key, value);
		}
	}

	@Override
	public void setEnable(Boolean value, String... keys) {
		for (String key : keys) {
			enabled.put(key, value);
		}
	}

	/** Closes the form unless a plug-in cancels beforeClosed. */
	@Override
	public void close() {
		BeforeClosedEvent args = new BeforeClosedEvent(this);
		fire(p -> p.beforeClosed(args));
		if (!args.isCancel()) {
			closed = true;
		}
	}

	// ---- what a user does ----

	/** Types or picks a value, as a user would. */
	public void setValue(String key, Object value) {
		model.setValue(key, value);
	}

	public Object getValue(String key) {
		return model.getValue(key);
	}

	/** Opens the F7 list of a reference field: the listeners' event, or the same event cancelled. */
	public BeforeF7SelectEvent beforeF7Select(String key) {
		BasedataEdit edit = getControl(key);
		DynamicProperty property = type.getProperty(key);
		ListShowParameter list = new ListShowParameter();
		list.setFormId(model == null ? property.getTarget() : model.getDataEntity().referencedEntity(property));
		list.setLookUp(true);
		BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, property, list);
		for (BeforeF7SelectListener listener : edit.getBeforeF7SelectListeners()) {
			listener.beforeF7Select(event);
		}
		return event;
	}

	/** The rows an F7 list offers after its listeners set their filters, or null when they cancelled it. */
	public List<DynamicObject> f7Rows(String key) {
		BeforeF7SelectEvent event = beforeF7Select(key);
		if (event.isCancel()) {
			return null;
		}
		List<QFilter> filters = new ArrayList<>(event.getCustomQFilters());
		filters.add(event.getFormShowParameter().getListFilterParameter().getFilter());
		filters.addAll(event.getFormShowParameter().getListFilterParameter().getQFilters());
		List<DynamicObject> rows = new ArrayList<>();
		for (DynamicObject row : Store.all(event.getFormShowParameter().getFormId())) {
			if (QFilter.testAll(filters.toArray(new QFilter[0]), row)) {
				rows.add(row);
			}
		}
		return rows;
	}

	/** Clicks a toolbar item: beforeItemClick, then itemClick unless cancelled. */
	public void clickItem(String itemKey) {
		BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey);
		fire(p -> p.beforeItemClick(before));
		if (!before.isCancel()) {
			fire(p -> p.itemClick(new ItemClickEvent(this, itemKey)));
		}
	}

	/** Clicks a field: its click listeners get click. */
	public void clickField(String key) {
		Control control = getControl(key);
		if (control instanceof TextEdit) {
			for (ClickListener listener : ((TextEdit) control).getClickListeners()) {
				listener.click(new EventObject(control));
			}
		}
	}

	/**
	 * Runs an operation as its button would: beforeDoOperation; unless cancelled, save, submit, audit and unaudit
	 * run through the operation service on the bill (or on the selected rows of a list); then afterDoOperation.
	 * Returns null when a plug-in cancelled it.
	 */
	public OperationResult invokeOperation(String operateKey) {
		BillList list = getControl("billlistap");
		BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(new FormOperate(operateKey), list.getSelectedRows());
		for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
			plugin.beforeDoOperation(before);
			if (before.isCancel()) {
				return null;
			}
		}
		OperationResult result = new OperationResult();
		if (BILL_OPERATIONS.contains(operateKey)) {
			List<DynamicObject> objects = new ArrayList<>();
			if (model != null) {
				objects.add(model.getDataEntity());
			} else {
				for (ListSelectedRow row : list.getSelectedRows()) {
					objects.add(Store.find(type.getName(), row.getPrimaryKeyValue()));
				}
			}
			result = Operations.execute(type.getName(), operateKey, objects.toArray(new DynamicObject[0]));
			if (model != null && result.isSuccess()) {
				model.setDataChanged(false);
			}
		}
		OperationResult done = result;
		fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(new FormOperate(operateKey), operateKey, done)));
		return result;
	}

	/** Answers the last confirm shown. */
	public void answerConfirm(MessageBoxResult answer) {
		Object[] confirm = confirms.get(confirms.size() - 1);
		String callBackId = ((ConfirmCallBackListener) confirm[1]).getCallBackId();
		fire(p -> p.confirmCallBack(new MessageBoxClosedEvent(this, callBackId, answer)));
	}

	/** Returns from the last child form shown with a close callback, with the data it hands back. */
	public void returnFromChild(Object returnData) {
		for (int i = shownForms.size() - 1; i >= 0; i--) {
			if (shownForms.get(i).getCloseCallBack() != null) {
				String actionId = shownForms.get(i).getCloseCallBack().getActionId();
				fire(p -> p.closedCallBack(new ClosedCallBackEvent(this, actionId, returnData)));
				return;
			}
		}
		throw new IllegalStateException("No child form was shown with a close callback");
	}

	/** Selects list rows by id. */
	public void selectRows(Object... pks) {
		ListSelectedRowCollection rows = new ListSelectedRowCollection();
		for (Object pk : pks) {
			rows.add(listRow(pk));
		}
		BillList list = getControl("billlistap");
		list.setSelectedRows(rows);
	}

	/** A list row as the list gives it: its id, bill number and org id. */
	public ListSelectedRow listRow(Object pk) {
		DynamicObject row = Store.find(type.getName(), pk);
		String billNo = type.getProperty("billno") == null ? null : row.getString("billno");
		Object orgId = type.getProperty("org") == null ? null : row.get("org.id");
		return new ListSelectedRow(row.getPkValue(), billNo, orgId);
	}

	/** Clicks a hyperlink cell of a list row. */
	public void clickHyperlink(String fieldName, Object pk) {
		BillList list = getControl("billlistap");
		list.setCurrentSelectedRowInfo(listRow(pk));
		HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(list), fieldName);
		fire(p -> p.billListHyperLinkClick(args));
	}

	/** The text a list shows in a cell: the plug-ins' packageData over the stored row. */
	public Object formatCell(String columnKey, Object pk) {
		DynamicObject row = Store.find(type.getName(), pk);
		Object value = columnKey.contains(".") || type.getProperty(columnKey) != null ? row.get(columnKey) : null;
		PackageDataEvent event = new PackageDataEvent(new AbstractColumnDesc(columnKey) {
		}, row, value);
		fire(p -> p.packageData(event));
		return event.getFormatValue();
	}

	/** The list columns kept after beforeCreateListColumns, out of those given. */
	public List<String> createListColumns(String... keys) {
		List<IListColumn> columns = new ArrayList<>();
		for (String key : keys) {
			columns.add(new AbstractColumnDesc(key) {
			});
		}
		BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(this, columns);
		fire(p -> p.beforeCreateListColumns(args));
		List<String> kept = new ArrayList<>();
		args.getListColumns().forEach(c -> kept.add(c.getListFieldKey()));
		return kept;
	}

	// ---- what the user sees ----

	/** Notifications in order, each "kind: text" with kind tip, error or success. */
	public List<String> getNotifications() {
		List<String> texts = new ArrayList<>();
		notifications.forEach(n -> texts.add(n[0] + ": " + n[1]));
		return texts;
	}

	/** The texts of the confirms shown, in order. */
	public List<String> getConfirms() {
		List<String> texts = new ArrayList<>();
		confirms.forEach(c -> texts.add((String) c[0]));
		return texts;
	}

	public List<FormShowParameter> getShownForms() {
		return shownForms;
	}

	public FormShowParameter getLastShownForm() {
		return shownForms.isEmpty() ? null : shownForms.get(shownForms.size() - 1);
	}

	public List<OperationResult> getOperationResults() {
		return operationResults;
	}

	public Boolean isVisible(String key) {
		return visible.get(key);
	}

	public Boolean isEnabled(String key) {
		return enabled.get(key);
	}

	public boolean isClosed() {
		return closed;
	}
}
