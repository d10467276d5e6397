// A withholding draft from a payment account, run through the host stand-in as a user of the host would.
import java.math.BigDecimal;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.host.HostView;

// The host's part: base rows in the store.
Host.reset();
DynamicObject org = Host.create("bos_org", "name", "Org A", "number", "A01");
Host.create("tctb_taxc_main", "org", org, "enable", true);
DynamicObject supplier = Host.create("bd_supplier", "name", "Payee GmbH", "number", "S01", "taxno", "DE123");
Host.create("tctb_tax_supplier", "supplier", supplier);
DynamicObject cny = Host.create("bd_currency", "name", "人民币", "number", "CNY");
DynamicObject contract = Host.create("tcnfep_contract_info", "billno", "HT-001", "billstatus", "C", "org", org,
        "peyeename", supplier, "swzzcdzzs", "0", "swzzcdqysds", "0", "swzzcdyhs", "0");
DynamicObject account = Host.create("tcnfep_ext_payment_acc", "billno", "ZF-001", "billstatus", "C", "org", org,
        "contractname", contract, "paymentcurrency", cny, "currentpaymentamount", new BigDecimal("1060"));
Host.create("tpo_sbmodel_route_conf", "taxappid", "tcnfep", "version", "2.0");

HostView list = Host.open("tcnfep_ext_payment_acc_list");
System.out.println("Payment account list: " + list.getNotifications());

// Behind the licence check: the draft form, as a user fills it.
HostView draft = Host.openAfterPreOpen("tcnfep_withhold_remit");
draft.setValue("org", org.getPkValue());
draft.setValue("contract", contract.getPkValue());
draft.setValue("payaccountnumber", "ZF-001");
draft.setValue("payqysds", "1");
draft.setValue("jsjc_zzs", new BigDecimal("1060"));
draft.setValue("rate_zzs", new BigDecimal("0.06"));
draft.setValue("jsjctz_qysds", new BigDecimal("1060"));
draft.setValue("rate_qysds", new BigDecimal("0.1"));
draft.invokeOperation("recalc");
draft.answerConfirm(MessageBoxResult.Yes);
for (String field : new String[] {"formula_zzs", "jsyj_zzs", "yfse_zzs", "formula_qysds", "yfse_qysds", "yfsjhj", "sjfkjermb"}) {
    System.out.println(field + " = " + draft.getValue(field));
}

System.out.println("save: " + draft.invokeOperation("save").isSuccess() + ", bill " + draft.getValue("billno"));
System.out.println("audit: " + draft.invokeOperation("audit").isSuccess());
DynamicObject saved = Host.load("tcnfep_ext_payment_acc", account.getPkValue());
for (String field : new String[] {"draftnumber", "yfzzsermb", "yfqysdsermb", "yfyhsermb", "sjfkjermb"}) {
    System.out.println("account " + field + " = " + saved.get(field));
}
/exit
