package kd.taxc.tcnfep.business.draft;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Reads and links payment accounts (tcnfep_ext_payment_acc) and payment records (tcnfep_ext_record).
 */
public class ExtRecordServiceHelper {
    private static final String PAYMENT_ACCOUNT = "tcnfep_ext_payment_acc";
    private static final String PAYMENT_RECORD = "tcnfep_ext_record";
    private static final String PAYMENT_ACCOUNT_LIST = "tcnfep_ext_payment_acc_list";

    /**
     * The whole payment account with this id, or null.
     */
    public static DynamicObject queryAccount(Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, PAYMENT_ACCOUNT);
    }

    /**
     * The payment account with this bill number, or null.
     */
    public static DynamicObject getAccount(String billno) {
        return BusinessDataServiceHelper.loadSingle(PAYMENT_ACCOUNT, "id,billno,draftnumber,currentpaymentamount,paymentcurrency",
                new QFilter[] {new QFilter("billno", "=", billno)});
    }

    /**
     * The payment record whose bill number is the account's record number, or null when there is none.
     */
    public static DynamicObject getRecord(DynamicObject account) {
        String recordnumber = account.getString("recordnumber");
        if (recordnumber == null || recordnumber.isEmpty()) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(PAYMENT_RECORD, "id,billno",
                new QFilter[] {new QFilter("billno", "=", recordnumber)});
    }

    /**
     * Writes the record's bill number into the account's record number unless one is already there, and saves
     * the account.
     */
    public static void updateRecord(DynamicObject account, DynamicObject record) {
        String recordnumber = account.getString("recordnumber");
        if (record != null && (recordnumber == null || recordnumber.isEmpty())) {
            account.set("recordnumber", record.getString("billno"));
            SaveServiceHelper.save(new DynamicObject[] {account});
        }
    }

    /**
     * The payment account list, shown modal to pick one account, limited by the filters.
     */
    public static ListShowParameter getPayaccountListShowParameter(List<QFilter> filters) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId(PAYMENT_ACCOUNT_LIST);
        listShowParameter.setLookUp(true);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.getListFilterParameter().getQFilters().addAll(filters);
        return listShowParameter;
    }

    /**
     * Empties the draft number of every account linked to one of these drafts, and saves them.
     */
    public static void clearPayaccountDraftnumber(List<String> billnos) {
        DynamicObject[] accounts = BusinessDataServiceHelper.load(PAYMENT_ACCOUNT, "id,draftnumber",
                new QFilter[] {new QFilter("draftnumber", "in", billnos)});
        for (DynamicObject account : accounts) {
            account.set("draftnumber", "");
        }
        SaveServiceHelper.save(accounts);
    }

    /**
     * Contract bill number to tax record number, over the payment records whose tax record number is in the list.
     */
    public static Map<String, String> getTaxRecordNumbers(List<String> taxrecordnumbers) {
        DynamicObjectCollection records = QueryServiceHelper.query(PAYMENT_RECORD, "contract.billno,taxrecordnumber",
                new QFilter[] {new QFilter("taxrecordnumber", "in", taxrecordnumbers)});
        Map<String, String> numbers = new HashMap<>(records.size());
        for (DynamicObject record : records) {
            numbers.put(record.getString("contract.billno"), record.getString("taxrecordnumber"));
        }
        return numbers;
    }
}
