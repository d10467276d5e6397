package kd.taxc.tcnfep;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Base rows the jobs read: an org with its tax main record, a supplier with its tax supplier record, CNY, an
 * audited contract, an audited payment account and the route row.
 */
public class TestData {
    public DynamicObject org;
    public DynamicObject country;
    public DynamicObject supplier;
    public DynamicObject taxSupplier;
    public DynamicObject cny;
    public DynamicObject contract;
    public DynamicObject account;

    public static TestData create(String routeVersion) {
        Host.reset();
        TestData data = new TestData();
        data.org = Host.create("bos_org", "name", "Org A", "number", "A01");
        Host.create("tctb_taxc_main", "org", data.org, "enable", true, "actualaddress", "310000");
        data.country = Host.create("bd_country", "name", "Germany", "number", "DE");
        data.supplier = Host.create("bd_supplier", "name", "Payee GmbH", "number", "S01", "taxno", "DE123", "country", data.country);
        data.taxSupplier = Host.create("tctb_tax_supplier", "supplier", data.supplier);
        data.cny = Host.create("bd_currency", "name", "人民币", "number", "CNY");
        data.contract = Host.create("tcnfep_contract_info", "billno", "HT-001", "billstatus", "C", "org", data.org,
                "peyeename", data.supplier, "contracttype", "fwmy", "swzzcdzzs", "0", "swzzcdqysds", "0", "swzzcdyhs", "0");
        data.account = Host.create("tcnfep_ext_payment_acc", "billno", "ZF-001", "billstatus", "C", "org", data.org,
                "contractname", data.contract, "paymentcurrency", data.cny, "currentpaymentamount", new BigDecimal("1060"),
                "startdate", "2026-11-01", "enddate", "2026-11-30");
        if (routeVersion != null) {
            Host.create("tpo_sbmodel_route_conf", "taxappid", "tcnfep", "version", routeVersion);
        }
        return data;
    }

    /** An audited draft of the contract for November 2026 with VAT and stamp duty to withhold, and the given values. */
    public DynamicObject draft(Object... keyValues) {
        DynamicObject draft = Host.create("tcnfep_withhold_remit", "billstatus", "C", "org", org, "contract", contract,
                "payee", supplier, "country", country, "skssqq", "2026-11-01", "skssqz", "2026-11-30",
                "needpayzzs", "1", "needpayyhs", "1", "payqysds", "1", "jsyj_zzs", 1000, "rate_zzs", "0.06", "yfse_zzs", 60,
                "jsyjyhs", 200000, "yhstaxrate", "0.5‰", "yfyhse", 100);
        for (int i = 0; i < keyValues.length; i += 2) {
            draft.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.update(draft);
        return draft;
    }

    /** Adds a treaty row to the supplier's tax supplier record and returns the treaty. */
    public DynamicObject addTreaty(String start, String end, String rate) {
        DynamicObject treaty = Host.create("bd_treaty", "name", "Treaty " + start);
        DynamicObject row = taxSupplier.getDynamicObjectCollection("entry_treaty").addNew();
        row.set("startdate", start);
        row.set("enddate", end);
        row.set("treatyname", treaty);
        row.set("treatyagreement", Host.create("bd_treatyagreement", "name", "Article " + start));
        row.set("treatytaxrate", rate);
        SaveServiceHelper.update(taxSupplier);
        return treaty;
    }
}
