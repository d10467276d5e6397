// Stand-in for the host platform's form plug-in base: every hook the host calls, empty here.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;

public abstract class AbstractFormPlugin implements ClickListener {
	private IFormView view;

	/** Called by the host when it creates the plug-in for a view. */
	public void setView(IFormView view) {
		this.view = view;
	}

	public IFormView getView() {
		return view;
	}

	public IDataModel getModel() {
		return view.getModel();
	}

	public IPageCache getPageCache() {
		return view.getPageCache();
	}

	public <T> T getControl(String key) {
		return view.getControl(key);
	}

	/**
	 * Does nothing in this stub, while the platform's method adds the plug-in as the item-click
	 * listener of the toolbars with the given keys.
	 */
	public void addItemClickListeners(String... keys) {
	}

	public void initialize() {
	}

	public void registerListener(EventObject e) {
	}

	public void preOpenForm(PreOpenFormEventArgs e) {
	}

	public void afterCreateNewData(EventObject e) {
	}

	public void afterLoadData(EventObject e) {
	}

	public void beforeBindData(EventObject e) {
	}

	public void afterBindData(EventObject e) {
	}

	public void propertyChanged(PropertyChangedArgs e) {
	}

	public void beforeItemClick(BeforeItemClickEvent evt) {
	}

	public void itemClick(ItemClickEvent evt) {
	}

	@Override
	public void click(EventObject evt) {
	}

	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
	}

	public void afterDoOperation(AfterDoOperationEventArgs e) {
	}

	public void confirmCallBack(MessageBoxClosedEvent e) {
	}

	public void closedCallBack(ClosedCallBackEvent e) {
	}

	public void beforeClosed(BeforeClosedEvent e) {
	}

	public void billListHyperLinkClick(HyperLinkClickArgs args) {
	}

	public void packageData(PackageDataEvent e) {
	}

	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
	}
}
