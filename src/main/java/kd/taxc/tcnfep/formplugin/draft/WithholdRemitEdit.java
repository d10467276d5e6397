/*
 * Drives a bill edit form that derives VAT, income tax and stamp duty amounts from a contract, a
 * pay account and a treaty. registerListener hooks four base-data pickers and the pay account
 * field, afterCreateNewData and afterBindData seed the period and optional passed-in values, and
 * propertyChanged routes each field change to private recalculation steps. Because every setValue
 * can fire propertyChanged again, one edit often cascades: a contract change sets payee, which
 * triggers the treaty lookup, and a sqfkjewb change sets sqfkjermb, which reruns the tax steps.
 * Save stamps a base type from the app's declare route, submit checks the payee against the
 * contract, and recalc waits for a confirm reply.
 */
package kd.taxc.tcnfep.formplugin.draft;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.license.plugin.common.AbstractLicenseCheckBillPlugin;
import kd.taxc.bdtaxr.common.taxdeclare.route.TaxDeclareRouteHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcnfep.business.draft.ExtRecordServiceHelper;
import kd.taxc.tcnfep.business.draft.WithholdRemitHelper;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Serves as both the bill plugin and the F7 listener, so beforeF7Select here receives the picker
 * events of every field registered in registerListener.
 */
public class WithholdRemitEdit extends AbstractLicenseCheckBillPlugin implements BeforeF7SelectListener{
	/**
	 * Field keys used both as control keys and as model property names; other keys in this class
	 * appear as string literals.
	 */
	private static final String CONTRACT = "contract";
	private static final String SSYWFL = "ssywfl";
	private static final String TREATYNAME = "treatyname";
	private static final String TREATYAGREEMENT = "treatyagreement";
	private static final String COUNTRY = "country";
	private static final String NEEDPAYZZS = "needpayzzs";
	private static final String PAYQYSDS = "payqysds";
	private static final String NEEDPAYYHS = "needpayyhs";
	private static final String JSJCYHS = "jsjcyhs";
	private static final String JSYJYHS = "jsyjyhs";
	private static final String TAXITEM = "taxitem";
	private static final String SUBTAXITEM = "subtaxitem";
	private static final String YHSTAXRATE = "yhstaxrate";
	private static final String YHSZSPM = "yhszspm";
	private static final String ZZSZSPM = "zzszspm";
	private static final String YFYHSE = "yfyhse";
	/**
	 * Operation key and also the confirm callback id, so confirmCallBack can tell the recalc reply
	 * apart from other confirms.
	 */
	private static final String RECALC = "recalc";
	private static final String PAYACCOUNTNUMBER = "payaccountnumber";
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Attaching this plugin lets beforeF7Select add filters before each of these pickers opens
		// its list.
		BasedataEdit contract = this.getControl(CONTRACT);
		contract.addBeforeF7SelectListener(this);
		BasedataEdit ssywfl = this.getControl(SSYWFL);
		ssywfl.addBeforeF7SelectListener(this);
		BasedataEdit treatyname = this.getControl(TREATYNAME);
		treatyname.addBeforeF7SelectListener(this);
		BasedataEdit treatyagreement = this.getControl(TREATYAGREEMENT);
		treatyagreement.addBeforeF7SelectListener(this);
		// The pay account is chosen by a click, not an F7: click opens the account list and
		// closedCallBack writes the choice back under the same key.
		TextEdit payAccountNumberTextEdit = this.getControl(PAYACCOUNTNUMBER);
        payAccountNumberTextEdit.addClickListener(this);
	}
	
	@Override
	public void afterCreateNewData(final EventObject e) {
		// 设置默认期间
    	Date now = new Date();
    	// Both period bounds come from the same current date through the DateUtils month helpers,
    	// so skssqq and skssqz fall in one month.
    	this.getModel().setValue("skssqq", DateUtils.getFirstDateOfMonth(now));
    	this.getModel().setValue("skssqz", DateUtils.getLastDateOfMonth1(now));
    }
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// The app id picks the declare route; the version string returned decides which base type
		// is stored on save.
		String appId = this.getView().getFormShowParameter().getAppId();
		FormOperate operate = (FormOperate)args.getSource();
		if(StringUtil.equals(operate.getOperateKey(), "save")) {
			DynamicObject dataEntity = this.getModel().getDataEntity();
			String version = TaxDeclareRouteHelper.getDeclareRouteOfApp(appId);
			// The base-type fields are set before the save runs, so the saved record carries them;
			// any version other than 3.0, including null, falls to bdtaxr_nsrxx.
			if("3.0".equals(version)) {
				dataEntity.set("dkdjbasetype", "tpo_declare_base");
				dataEntity.set("qysdsbasetype", "tpo_declare_base");
			}else {
				dataEntity.set("dkdjbasetype", "bdtaxr_nsrxx");
				dataEntity.set("qysdsbasetype", "bdtaxr_nsrxx");
			}
		}
		// The payee check runs only when both payee and contract are set; if either is empty,
		// submit goes on unchecked.
		if (StringUtil.equals(operate.getOperateKey(), "submit")) {
			DynamicObject payee = (DynamicObject) this.getModel().getValue("payee");
			DynamicObject contract = (DynamicObject) this.getModel().getValue("contract");
			if (contract != null && payee != null) {
				// Compares the contract's peyeename id with the payee id as primitive longs; a
				// mismatch shows an error and cancels the submit.
				if (contract.getDynamicObject("peyeename").getLong("id") != payee.getLong("id")) {
					this.getView().showErrorNotification(
							ResManager.loadKDString("供应商名称与合同编号不符。", "WithholdRemitEdit_3", "taxc-tcnfep"));
					args.setCancel(true);
				}
			}
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		// The recalc operation only opens a confirm box; the recalculation itself waits for
		// confirmCallBack, so cancelling leaves every value as it was.
		if(RECALC.equals( afterDoOperationEventArgs.getOperateKey())) {
			// 重新计算前弹出确认提示
			ConfirmCallBackListener callBack = new ConfirmCallBackListener(RECALC);
			this.getView().showConfirm(ResManager.loadKDString("重新计算将导致原有数据（包括手工调整的数据）被清空且重新计算，确认要执行操作？",
					"WithholdRemitEdit_1", "taxc-tcnfep"),
					MessageBoxOptions.OKCancel, callBack);
		}
	}
	
	@Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		// Only a Yes result for the recalc callback id starts the work.
		if(RECALC.equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
			// Tax amounts and the stamp duty amount are refreshed first, so the later steps that
			// form sqfkjermb and the yfsjhj total read the new values.
			reSetYnse();
	        resetYfyhse();
	        setMustInput();
	        calcSqfkjermb();
	        calcYfsjhj();
		}
	}
	@Override
	public void afterBindData(EventObject e) {
        // Must-input flags are not kept with the data, so they are reapplied from the current
        // field values each time data is bound.
        setMustInput();
        setSsywflMustInput();
        setYhsZspmMustInput();
        this.getView().setVisible(Boolean.FALSE, "payeeaddress");
        
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Prefills the bill when the form is opened from the payment account list; order matters,
        // because setting contract fires propertyChanged and blanks payaccountnumber, sqfkjewb and
        // payrate, which the following lines then set again.
        if ("tcnfep_ext_payment_acc_createdraft".equals(customParams.get("source"))) {
        	this.getModel().setValue("org", customParams.get("org"));
        	this.getModel().setValue("contract", customParams.get("contract"));
        	// Setting payaccountnumber also fires the account lookup, whose sqfkjewb, currency and
        	// payrate are then replaced by the passed values below.
        	this.getModel().setValue("payaccountnumber", customParams.get("payaccountnumber"));
        	this.getModel().setValue("payee", customParams.get("payee"));
        	this.getModel().setValue("isrelatedparty", customParams.get("isrelatedparty"));
        	this.getModel().setValue("skssqq", customParams.get("skssqq"));
        	this.getModel().setValue("skssqz", customParams.get("skssqz"));
        	this.getModel().setValue("paymentcurrency", customParams.get("paymentcurrency"));
        	this.getModel().setValue("payrate", customParams.get("payrate"));
        	this.getModel().setValue("sqfkjewb", customParams.get("sqfkjewb"));
        	// Blanking source stops a later bind from prefilling again over the user's edits.
        	customParams.put("source", "");
        	// Clearing the changed flag marks the prefilled bill as unmodified.
        	this.getModel().setDataChanged(false);
        }
	}
	
	// 根据是否缴纳企业所得税设置企业所得税计税基础是否必录
    private void setMustInput() {
        // payqysds holds '1' or '0'; convertBoolean turns any other value, including null, into
        // false, which makes jsjc_qysds optional.
        String payqysds = (String) this.getModel().getValue("payqysds");
    	Boolean needpayqysds = convertBoolean(payqysds);
        DecimalEdit jsjc_qysds = this.getControl("jsjc_qysds");
        // The control and the model's field property get the same flag so the two stay in step.
        jsjc_qysds.setMustInput(needpayqysds);
        FieldProp jsjc_qysds_property = (FieldProp) this.getModel().getProperty("jsjc_qysds");
        jsjc_qysds_property.setMustInput(needpayqysds);
    }
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Two separate if-chains run on each change: the first handles amounts and rates, the
		// second below handles treaty lookup and tax-type flags, so a change to payqysds runs a
		// branch in both.
		String name = e.getProperty().getName();
		ChangeData[] changeData = e.getChangeSet();
		// A new sqfkjewb flows on to sqfkjermb, the tax amounts and the stamp duty fields, in that
		// order.
		if ("sqfkjewb".equals(name)) {
			calcSqfkjermb();
			reSetYnse();
        	setYhsTabPage();
		} else if ("payrate".equals(name)) {// 支付汇率
			calcSqfkjermb();
		}else if("yfse_qysds".equals(name) || "yfse_zzs".equals(name) || "yfyhse".equals(name)) {
            // Any change to one of the three tax amounts refreshes both the total yfsjhj and the
            // net amount sjfkjermb.
            calcYfsjhj();calcsjfkjermb();
        }else if ("sqfkjermb".equals(name)) {
        	// sqfkjermb is written by calcSqfkjermb, so edits to sqfkjewb or payrate reach this
        	// branch through a nested propertyChanged call.
        	calcsjfkjermb();
            reSetYnse();
            setMustInput();
        }else if("sfxsssxdyh".equals(name) || "hdlrl_qysds".equals(name) || "discountrate_qysds".equals(name) || "rate_zzs".equals(name)
				|| "rate_qysds".equals(name) || "payqysds".equals(name)) {
        	reSetYnse();
        	setMustInput();// 企业所得税计税基础是否必录
		}else if ("contract".equals(name)) {
			// A contract change first blanks the payment and derived fields so no value from the
			// old contract survives.
			getModel().setValue("payaccountnumber", null);
			getModel().setValue("sqfkjewb", null);
			getModel().setValue("payrate", null);
        	// 清空联动字段
            getModel().setValue("sbsrwb", null);
			getModel().setValue("yfsjhj", null);
			getModel().setValue("sjfkjermb", null);
			getModel().setValue("remark", null);
			// changeData[0] carries the new contract; when the contract is cleared, payee and
			// zzszspm keep their old values.
			DynamicObject contract = (DynamicObject) changeData[0].getNewValue();
			if (contract != null) {
				// Setting payee from the contract fires the treaty lookup below through a nested
				// event.
				getModel().setValue("payee", contract.get("peyeename"));
				getModel().setValue("zzszspm", contract.get("zzszspm"));
				
			}
			reSetYnse();
        	setMustInput();
        	setYhsTabPage();
		}else if("jsjctz_qysds".equals(name)) {
            reSetYnse();
        }else if ("payaccountnumber".equals(name)) {
			String payaccountnumber = (String) this.getModel().getValue("payaccountnumber");
			// Looks up the pay account by its number; a found account fills sqfkjewb and the
			// currency id, and payrate is set to 1 only for currency number CNY, otherwise it is
			// left null.
			DynamicObject account = ExtRecordServiceHelper.getAccount(payaccountnumber);
			if (ObjectUtils.isNotEmpty(account)) {
				getModel().setValue("sqfkjewb", account.getBigDecimal("currentpaymentamount"));
				DynamicObject paymentcurrency = account.getDynamicObject("paymentcurrency");
				getModel().setValue("paymentcurrency", paymentcurrency.getLong("id"));
				BigDecimal payrate = "CNY".equals(paymentcurrency.getString("number")) ? BigDecimal.ONE : null;
				getModel().setValue("payrate", payrate);
			} else {
				getModel().setValue("sqfkjewb", null);
				getModel().setValue("paymentcurrency", null);
				getModel().setValue("payrate", null);
			}
		}
		
		// 供应商、申报起止日期、是否缴纳企业所得税或者是否享受优惠发生变化后，将税收协定重新按规则拉取
		if ("payee".equals(name) || "skssqq".equals(name) || "skssqz".equals(name) || "payqysds".equals(name) || (
				"sfxsssxdyh".equals(name) && (Boolean) changeData[0].getNewValue())) {
			String payqysds = (String) this.getModel().getValue("payqysds");
			// Without a payee the treaty fields and country are cleared, the rate drops to zero,
			// and return skips the rest of the method.
			if (this.getModel().getValue("payee") == null) {
				this.getModel().setValue("treatyname", null);
				this.getModel().setValue("treatyagreement", null);
				this.getModel().setValue("country", null);
				this.getModel().setValue("discountrate_qysds", BigDecimal.ZERO);
				return;
			}

			DynamicObject payee = (DynamicObject) this.getModel().getValue("payee");
			if (payee != null) {
				this.getModel().setValue("country", payee.get("country.id"));
			}
			// 取申报止日期的当日时间为规则拉取截止日期
			Date skssqz = (Date) this.getModel().getValue("skssqz");
			List<DynamicObject> collect = WithholdRemitHelper.findFitTreaty((DynamicObject) this.getModel().getValue("payee"),
					(Date) this.getModel().getValue("skssqq"), skssqz == null ? null : DateUtils.getDayFirst(skssqz));
			// Only a single matching treaty is filled in; zero or several matches clear both
			// treaty fields and set the rate to zero, so a choice must be made through the
			// filtered pickers.
			if (collect.size() == 1) {
				this.getModel().setValue("treatyname", collect.get(0).get("treatyname"));
				this.getModel().setValue("treatyagreement", collect.get(0).get("treatyagreement"));
				// The treaty rate from changeRate is written in this branch only when payqysds is
				// '1'.
				if ("1".equals(payqysds)) {
					BigDecimal treatytaxrate = WithholdRemitHelper.changeRate(collect.get(0).getString("treatytaxrate"));
					this.getModel().setValue("discountrate_qysds", treatytaxrate);
				}
			} else {
				this.getModel().setValue("treatyname", null);
				this.getModel().setValue("treatyagreement", null);
				this.getModel().setValue("discountrate_qysds", BigDecimal.ZERO);
			}
			
		}else if ("treatyname".equals(name) || "treatyagreement".equals(name)) {// 税收协定条款和税收协定名称联动
			// Keeps treatyname and treatyagreement paired: the chosen id is matched against the
			// treaties found for the current payee and period, and the partner field and rate come
			// from the first match.
			Date skssqz = (Date) this.getModel().getValue("skssqz");
			List<DynamicObject> collect = WithholdRemitHelper.findFitTreaty((DynamicObject) this.getModel().getValue("payee"),
					(Date) this.getModel().getValue("skssqq"), skssqz == null ? null : DateUtils.getDayFirst(skssqz));
			if (changeData[0].getNewValue() != null && "treatyname".equals(name)) {
				DynamicObject first = collect.stream().filter(treaty -> treaty.get("treatyname.id")
						.equals(((DynamicObject) changeData[0].getNewValue()).get("id"))).findFirst().orElse(null);
				// A choice that matches none of the found treaties changes nothing else.
				if (first != null) {
					this.getModel().setValue("treatyagreement", first.get("treatyagreement"));
					BigDecimal treatytaxrate = WithholdRemitHelper.changeRate(first.getString("treatytaxrate"));
					this.getModel().setValue("discountrate_qysds", treatytaxrate);
				}
			}else if (changeData[0].getNewValue() != null){
				DynamicObject first = collect.stream().filter(treaty -> treaty.get("treatyagreement.id")
						.equals(((DynamicObject) changeData[0].getNewValue()).get("id"))).findFirst().orElse(null);
				if (first != null) {
					this.getModel().setValue("treatyname", first.get("treatyname"));
					BigDecimal treatytaxrate = WithholdRemitHelper.changeRate(first.getString("treatytaxrate"));
					this.getModel().setValue("discountrate_qysds", treatytaxrate);
				}
			}else if(changeData[0].getNewValue() == null) {
				this.getModel().setValue("discountrate_qysds", BigDecimal.ZERO);
			}
		} else if ("needpayzzs".equals(name)) {
            setSsywflMustInput();
        } else if ("needpayyhs".equals(name) || "yhstaxrate".equals(name) || "jsyj_zzs".equals(name)) {
        	// needpayyhs, yhstaxrate and jsyj_zzs all feed the stamp duty fields, so they are
        	// rebuilt as a whole.
        	setYhsTabPage();
        } else if ("jsyjyhs".equals(name)) {
            resetYfyhse();
        }
	}

	/**
	 * Rebuilds the stamp duty fields from needpayyhs: '1' copies sqfkjewb and jsyj_zzs into the
	 * two base fields, makes yhszspm required and takes the item, sub item, rate and yhszspm from
	 * the contract; any other value, including null, zeroes or clears them all and drops the
	 * required flag.
	 */
	private void setYhsTabPage() {
		String needpayyhs = (String) getModel().getValue("needpayyhs");
		if("1".equals(needpayyhs)) {
			// 设置计税金额、计税依据
			BigDecimal sqfkjewb = (BigDecimal) getModel().getValue("sqfkjewb");
			getModel().setValue(JSJCYHS, sqfkjewb);
			BigDecimal jsyj_zzs = (BigDecimal) getModel().getValue("jsyj_zzs");
			getModel().setValue(JSYJYHS, jsyj_zzs);
			// 设置印花税征收品目必录
			BasedataEdit yhszspm = this.getControl(YHSZSPM);
			yhszspm.setMustInput(true);
			// 取合同预设值
			DynamicObject contract = (DynamicObject) getModel().getValue("contract");
			if (contract != null) {
				getModel().setValue(TAXITEM, contract.get("taxitem"));
				getModel().setValue(SUBTAXITEM, contract.get("subtaxitem"));
				getModel().setValue(YHSTAXRATE, contract.getString("yhstaxrate"));
				getModel().setValue(YHSZSPM, contract.get("yhszspm"));
			}
			// Runs after the contract rate is copied so yfyhse is computed with the new
			// yhstaxrate.
			resetYfyhse();
		}else {
			getModel().setValue(JSJCYHS, BigDecimal.ZERO);
			getModel().setValue(JSYJYHS, BigDecimal.ZERO);
			getModel().setValue(TAXITEM, null);
			getModel().setValue(SUBTAXITEM, null);
			// yhstaxrate is a string field, so it is cleared with an empty string, which
			// resetYfyhse treats as no rate.
			getModel().setValue(YHSTAXRATE, "");
			getModel().setValue(YHSZSPM, null);
			getModel().setValue(YFYHSE, BigDecimal.ZERO);
			// 清除印花税征收品目必录
			BasedataEdit yhszspm = this.getControl(YHSZSPM);
			yhszspm.setMustInput(false);
		}
	}
	
	/**
	 * yfyhse is the rate from changeRate times jsyjyhs, with a null base counted as zero; an empty
	 * rate string gives zero outright.
	 */
	private void resetYfyhse() {
		BigDecimal jsyjyhs = (BigDecimal) getModel().getValue(JSYJYHS);
		String yhstaxrate = (String) getModel().getValue(YHSTAXRATE);
		if (StringUtil.isNotEmpty(yhstaxrate)) {
			BigDecimal bigDecimal = WithholdRemitHelper.changeRate(yhstaxrate);
	    	BigDecimal multiply = BigDecimalUtil.multiplyObject(bigDecimal, jsyjyhs == null ? BigDecimal.ZERO : jsyjyhs, 2);
	        getModel().setValue(YFYHSE, multiply);
		}else {
			getModel().setValue(YFYHSE, BigDecimal.ZERO);
		}
	}
	
	/**
	 * Starts from sqfkjermb and subtracts each tax whose contract flag is '0'; e.g. sqfkjermb 1000
	 * with only swzzcdzzs '0' and yfse_zzs 60 gives 940. With no contract, sjfkjermb simply equals
	 * sqfkjermb.
	 */
	private void calcsjfkjermb() {
		DynamicObject contract = (DynamicObject) getModel().getValue("contract");
		BigDecimal sjfkjermb = (BigDecimal) getModel().getValue("sqfkjermb");
		if (contract != null) {
			String swzzcdzzs = contract.getString("swzzcdzzs");
			if ("0".equals(swzzcdzzs)) {
				BigDecimal yfse_zzs = (BigDecimal) getModel().getValue("yfse_zzs");
				sjfkjermb = BigDecimalUtil.subtractObject(sjfkjermb, yfse_zzs);
			}
			String swzzcdqysds = contract.getString("swzzcdqysds");
			if ("0".equals(swzzcdqysds)) {
				BigDecimal yfse_qysds = (BigDecimal) getModel().getValue("yfse_qysds");
				sjfkjermb = BigDecimalUtil.subtractObject(sjfkjermb, yfse_qysds);
			}
			String swzzcdyhs = contract.getString("swzzcdyhs");
			if ("0".equals(swzzcdyhs)) {
				BigDecimal yfyhse = (BigDecimal) getModel().getValue("yfyhse");
				sjfkjermb = BigDecimalUtil.subtractObject(sjfkjermb, yfyhse);
			}
		}
		getModel().setValue("sjfkjermb", sjfkjermb);
	}

	/**
	 * 判断合同类型是否为“yqkj”，收入类型是否为“股息、红利所得”
	 *
	 * @return boolean（true：是， false：不是）
	 */
	private boolean isYqkjAndGxhlsd() {
		DynamicObject dataEntity = this.getModel().getDataEntity();
		String contracttype = dataEntity.getString("contracttype");
		// The income item value is read through the contract reference path and compared with the
		// text from getGxhlsd for the current language.
		String incomeitems = dataEntity.getString("contract.incomeitems.value");
		return "yqkj".equals(contracttype) && getGxhlsd().equals(incomeitems);
	}

	/**
	 * 多语言“股息、红利所得”
	 *
	 * @return String（“股息、红利所得”的多语言文本）
	 */
	private String getGxhlsd() {
		return ResManager.loadKDString("股息、红利所得", "WithholdRemitEdit_6", "taxc-tcnfep");
	}
	
	/**
	 * yfsjhj is the sum of yfse_qysds, yfse_zzs and yfyhse, e.g. 100 + 60 + 5 gives 165.
	 */
	private void calcYfsjhj() {
		BigDecimal amount = BigDecimalUtil.addObject(getModel().getValue("yfse_qysds"), getModel().getValue("yfse_zzs"));
		amount = BigDecimalUtil.addObject(amount, getModel().getValue(YFYHSE));
		getModel().setValue("yfsjhj", amount);
	}
	
	private void calcSqfkjermb() {
		// sqfkjermb is sqfkjewb times payrate, e.g. 1000 at a rate of 6.5 gives 6500.
		BigDecimal amount = BigDecimalUtil.multiplyObject(getModel().getValue("sqfkjewb"), getModel().getValue("payrate"), 2, 4);
		getModel().setValue("sqfkjermb", amount);
	}
	
	// 重新计算增值税、企业所得税的公式、计税依据、应缴税额及申报收入
	private void reSetYnse() {
		DynamicObject contract = (DynamicObject) getModel().getValue("contract");
		DynamicObject dataEntity = getModel().getDataEntity();
		// Nothing is recalculated without a contract, because its swzzcdzzs and swzzcdqysds flags
		// select the formulas.
		if (contract != null) {
        	Boolean sfxsssxdyh = (Boolean) getModel().getValue("sfxsssxdyh");// 是否享受税收协定优惠
        	String payqysds = (String) getModel().getValue("payqysds");		// 是否缴纳企业所得税
        	
        	String swzzcdzzs = contract.getString("swzzcdzzs");
        	String swzzcdqysds = contract.getString("swzzcdqysds");
        	
        	Boolean needpayqysds = convertBoolean(payqysds);// 是否缴纳企业所得税
        	Boolean sfswzzcdzzs = convertBoolean(swzzcdzzs);
        	Boolean sfswzzcdqysds = convertBoolean(swzzcdqysds);
        	
        	
        	BigDecimal hdlrl_qysds = dataEntity.getBigDecimal("hdlrl_qysds");
        	
        	BigDecimal jsjc_zzs = dataEntity.getBigDecimal("jsjc_zzs");// 增值税计税基础
        	// The income tax base passed on is read from jsjctz_qysds, which is why a jsjctz_qysds
        	// change reruns this method.
        	BigDecimal jsjc_qysds = dataEntity.getBigDecimal("jsjctz_qysds");// 企业所得税计税基础
        	
        	BigDecimal rate_zzs = dataEntity.getBigDecimal("rate_zzs");// 增值税税率
        	BigDecimal rate_qysds = dataEntity.getBigDecimal("rate_qysds");// 企业所得税税率
        	
        	BigDecimal discountrate_qysds = dataEntity.getBigDecimal("discountrate_qysds");// 协定税率
	        
        	// The same flags and rates select both the formula text from getExpression and the
        	// numbers from the calclate helpers, so text and values stay in step.
        	getModel().setValue("formula_zzs", WithholdRemitHelper.getExpression("zzs", sfxsssxdyh, needpayqysds, sfswzzcdzzs, sfswzzcdqysds, hdlrl_qysds, discountrate_qysds));
    		BigDecimal formulaValue = WithholdRemitHelper.calclateZss(sfxsssxdyh, needpayqysds, sfswzzcdzzs, sfswzzcdqysds, jsjc_zzs, rate_zzs, rate_qysds, hdlrl_qysds, discountrate_qysds);
    		// When calclateZss returns null, jsyj_zzs and yfse_zzs keep their previous values;
    		// otherwise yfse_zzs is jsyj_zzs times rate_zzs, e.g. 1000 × 0.06 gives 60.
    		if(formulaValue != null) {
    			getModel().setValue("jsyj_zzs", formulaValue);
        		getModel().setValue("yfse_zzs", formulaValue.multiply(rate_zzs));
    		}

    		// 合同类型为yqkj且收入类型为“股息、红利所得”时，应缴企业所得税为：计税基础 * 企业所得税税率
    		boolean isYqkjAndGxhlsd = isYqkjAndGxhlsd();

    		BigDecimal sqfkjewb = dataEntity.getBigDecimal("sqfkjewb");
    		if (isYqkjAndGxhlsd) {
    			getModel().setValue("formula_qysds", "jsjc*qysdsl");
    			getModel().setValue("yfse_qysds", BigDecimalUtil.multiplyObject(jsjc_qysds, rate_qysds, 2));
    			// In this case sbsrwb takes sqfkjewb unchanged, and e.g. a base of 1000 at rate
    			// 0.10 gives yfse_qysds 100.
    			getModel().setValue("sbsrwb", sqfkjewb);
    		} else {
    			getModel().setValue("formula_qysds", WithholdRemitHelper.getExpression("qysds", sfxsssxdyh, needpayqysds, sfswzzcdzzs, sfswzzcdqysds, hdlrl_qysds, discountrate_qysds));
        		getModel().setValue("yfse_qysds", WithholdRemitHelper.calclateQysds(sfxsssxdyh, needpayqysds, sfswzzcdzzs, sfswzzcdqysds, jsjc_qysds, rate_zzs, rate_qysds, hdlrl_qysds, discountrate_qysds));
        		getModel().setValue("sbsrwb", WithholdRemitHelper.calclateSbsr(sfxsssxdyh, needpayqysds, sfswzzcdzzs, sfswzzcdqysds, sqfkjewb, rate_zzs, rate_qysds, hdlrl_qysds, discountrate_qysds));
    		}
        }
	}
	
	// 取对应枚举字段值true，false
    private Boolean convertBoolean(String value) {
        if ("0".equals(value)) {
            return Boolean.FALSE;
        } else if ("1".equals(value)) {
            return Boolean.TRUE;
        }
        // Null and any value other than '0' or '1' also map to false.
        return Boolean.FALSE;
    }
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String name = beforeF7SelectEvent.getProperty().getName();
		// 申报止日期用于筛选适用的税收协定
		Date skssqz = (Date) this.getModel().getValue("skssqz");
		// The tip appears on every opening of the contract picker, because choosing a contract
		// clears the payment fields in propertyChanged.
		if (CONTRACT.equals(name)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("合同切换后，将清除“支付信息”，请谨慎选择切换。", "WithholdRemitEdit_2", "taxc-tcnfep"));
			DynamicObject org = (DynamicObject) this.getModel().getValue("org");
			// Contracts are limited to the chosen org and, when a payee is set, to that payee
			// through peyeename; without an org the picker is cancelled.
			if (org != null) {
				beforeF7SelectEvent.addCustomQFilter(new QFilter("org", "=", org.getLong("id")));
				if (this.getModel().getValue("payee") != null) {
					beforeF7SelectEvent.addCustomQFilter(new QFilter("peyeename", "=", ((DynamicObject) (this.getModel().getValue("payee"))).getLong("id")));
				}
			} else {
				beforeF7SelectEvent.setCancel(true);
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择税务组织。", "WithholdRemitEdit_0", "taxc-tcnfep"));
			}
		}else if(SSYWFL.equals(name)) {
			// ssywfl entries whose number starts with 1 are left out of the list.
			beforeF7SelectEvent.addCustomQFilter(new QFilter("number", "not like", "1%"));
		}else if(TREATYNAME.equals(name)) {// 按收款方和申报期间过滤可选的协定名称
			// Only treaty names from treaties that fit the current payee and period are offered.
			List<DynamicObject> collect = WithholdRemitHelper.findFitTreaty((DynamicObject) this.getModel().getValue("payee"),
					(Date) this.getModel().getValue("skssqq"), skssqz == null ? null : DateUtils.getDayFirst(skssqz));
			// 将协定名称过滤出来
			List<Long> idList = collect.stream().map(treaty -> treaty.getLong("treatyname.id")).collect(Collectors.toList());
			beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "in", idList));
			ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			formShowParameter.setCustomParam("source", "WithholdRemit");
			formShowParameter.setCaption(ResManager.loadKDString("税收协定名称", "WithholdRemitEdit_4", "taxc-tcnfep"));
		}else if(TREATYAGREEMENT.equals(name)) {// 按收款方和申报期间过滤可选的协定条款
			List<DynamicObject> collect = WithholdRemitHelper.findFitTreaty((DynamicObject) this.getModel().getValue("payee"),
					(Date) this.getModel().getValue("skssqq"), skssqz == null ? null : DateUtils.getDayFirst(skssqz));
			// Same lookup as for treaty names, but the offered ids are those of the treaty
			// agreements.
			List<Long> idList = collect.stream().map(treaty -> treaty.getLong("treatyagreement.id")).collect(Collectors.toList());
			beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "in", idList));
			ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			formShowParameter.setCustomParam("source", "WithholdRemit");
			formShowParameter.setCaption(ResManager.loadKDString("税收协定条款", "WithholdRemitEdit_5", "taxc-tcnfep"));
		}
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object source = evt.getSource();
        String key = ((Control) source).getKey();
        if (StringUtils.equalsIgnoreCase(key, PAYACCOUNTNUMBER)) {
        	DynamicObject contract = (DynamicObject) this.getModel().getValue(CONTRACT);
        	// A contract is required first because the account list is filtered by its id.
        	if(Objects.isNull(contract)) {
        		this.getView().showTipNotification(ResManager.loadKDString("请先选择“合同编号”。", "WithholdRemitEdit_7", "taxc-tcnfep"));
        		return;
        	}
        	String billno = (String) this.getModel().getValue("billno");
        	QFilter q1 = new QFilter("contractname", "=", contract.getLong("id"));
        	// Offers only accounts whose draftnumber is empty, a single space, null, or this
        	// bill's billno, so accounts held by another bill are hidden while this bill's own
        	// account stays selectable.
        	QFilter q2 = new QFilter("draftnumber", "=", "").or("draftnumber", "=", " ").or("draftnumber", "is null", "").or("draftnumber", "=", billno);
        	ListShowParameter listShowParameter = ExtRecordServiceHelper.getPayaccountListShowParameter(Arrays.asList(q1, q2));
            // The callback id equals the field key, which closedCallBack checks to recognise the
            // reply.
            CloseCallBack closeCallBack = new CloseCallBack(this,PAYACCOUNTNUMBER);
            listShowParameter.setCloseCallBack(closeCallBack);
        	listShowParameter.setCustomParam("ShowFilter", Arrays.asList("org.name", "billno", "paydate", "contractname.contractname", "contractname.incomeitems.value", "billstatus"));
            this.getView().showForm(listShowParameter);
        }
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (StringUtils.equalsIgnoreCase(actionId, PAYACCOUNTNUMBER)) {
            ListSelectedRowCollection listDatas = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            // Only the first selected row is used; writing its billno into payaccountnumber fires
            // propertyChanged, which loads the account amount, currency and rate.
            if (!ObjectUtils.isEmpty(listDatas) && listDatas.size() > 0) {
            	getModel().setValue("payaccountnumber", listDatas.get(0).getBillNo());
            }
        }
    }
	
	// 根据是否缴纳增值税设置归属业务大类、增值税征收品目是否必录
    private void setSsywflMustInput() {
    	BasedataEdit ssywfl = this.getControl(SSYWFL);
        BasedataEdit zzszspm = this.getControl(ZZSZSPM);
       // Only '0' makes the fields optional; null or any other value keeps them required.
       if ("0".equals(getModel().getValue(NEEDPAYZZS))) {
		   ssywfl.setMustInput(false);
		   zzszspm.setMustInput(false);
       } else {
		   ssywfl.setMustInput(true);
		   zzszspm.setMustInput(true);
       }
	}
    // 修改是否缴纳印花税后，印花税征收品目的是否必录
    private void setYhsZspmMustInput() {
    	BasedataEdit yhszspm = this.getControl(YHSZSPM);
       // Only '0' clears the required flag; null or any other value keeps yhszspm required.
       if ("0".equals(getModel().getValue(NEEDPAYYHS))) {
		   yhszspm.setMustInput(false);
       } else {
		   yhszspm.setMustInput(true);
       }
	}
    
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        DynamicObject dyo = this.getModel().getDataEntity();
        DynamicProperty textProp = dyo.getDynamicObjectType().getProperty("needpayqysds");
        dyo.getDataEntityState().setBizChanged(textProp.getOrdinal(), false);
    }
}
