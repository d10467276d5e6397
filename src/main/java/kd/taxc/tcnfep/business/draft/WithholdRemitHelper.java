/*
 * Builds and evaluates tax formulas for withholding drafts: VAT (zzs), enterprise income tax
 * (qysds) and a third amount computed from sqfkje (sbsr), plus lookups of draft records and
 * supplier treaty entries. The three calclate methods each pass a fixed tax type to getExpression,
 * which turns flags and rates into a key into the static formulaMap. calculateAmount then writes
 * the numbers into the chosen formula text and hands it to FelService for evaluation. Helpers also
 * query tcnfep_withhold_remit records, pick treaty entries whose dates cover a period, and parse
 * percent or per-mille rate strings.
 */
package kd.taxc.tcnfep.business.draft;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxsupplier.TaxSupplierDataServiceHelper;
import kd.taxc.bdtaxr.common.refactor.formula.cal.FelService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class WithholdRemitHelper {
    /**
     * Formula templates in which jsjc, sqfkje, zzsl, qysdsl, hdlrl and discountrate are
     * placeholder names that calculateAmount replaces with numbers before evaluation.
     */
    private static final String EXP_ZZS_1 = "jsjc/(1-qysdsl)";
    private static final String EXP_ZZS_2 = "jsjc/(1+zzsl)";
    private static final String EXP_ZZS_11 = "jsjc*zzsl";
    private static final String EXP_ZZS_3 = "jsjc";
    private static final String EXP_ZZS_4 = "jsjc/(1-zzsl)*zzsl";
    private static final String EXP_ZZS_5 = "jsjc/(1-hdlrl*qysdsl)";
    private static final String EXP_ZZS_6 = "jsjc/(1-discountrate)";
    private static final String EXP_ZZS_9 = "jsjc/(1+zzsl-qysdsl)";
    private static final String EXP_ZZS_10 = "jsjc/(1+zzsl-hdlrl*qysdsl)";
    private static final String EXP_QYSDS_1 = "jsjc/(1-qysdsl)*qysdsl";
    private static final String EXP_QYSDS_2 = "jsjc/(1+zzsl)*qysdsl";
    private static final String EXP_QYSDS_3 = "jsjc*qysdsl";
    private static final String EXP_QYSDS_4 = "jsjc/(1+zzsl-qysdsl)*qysdsl";
    private static final String EXP_QYSDS_5 = "jsjc/(1-hdlrl*qysdsl)*hdlrl*qysdsl";
    private static final String EXP_QYSDS_6 = "jsjc/(1+zzsl)*qysdsl*hdlrl";
    private static final String EXP_QYSDS_7 = "jsjc/(1-discountrate)*discountrate";
    private static final String EXP_QYSDS_8 = "jsjc/(1+zzsl)*discountrate";
    private static final String EXP_QYSDS_9 = "jsjc*discountrate";
    private static final String EXP_QYSDS_10 = "jsjc/(1-qysdsl)/(1+zzsl)*discountrate";
    private static final String EXP_QYSDS_12 = "jsjc*hdlrl*qysdsl";
    private static final String EXP_QYSDS_13 = "jsjc/(1+zzsl-hdlrl*qysdsl)*qysdsl*hdlrl";
    private static final String EXP_QYSDS_14 = "";
    private static final String EXP_QYSDS_15 = "jsjc/(1+zzsl)*qysdsl*hdlrl*discountrate";
    private static final String EXP_QYSDS_16 = "jsjc*hdlrl*qysdsl*discountrate";
    private static final String EXP_QYSDS_17 = "";

    /**
     * Formulas keyed under sbsr take sqfkje as their base amount instead of jsjc.
     */
    private static final String EXP_SBSR_1 = "sqfkje";
    private static final String EXP_SBSR_2 = "sqfkje/(1-qysdsl)";
    private static final String EXP_SBSR_3 = "sqfkje/(1+zzsl)";
    private static final String EXP_SBSR_4 = "sqfkje/(1-qysdsl)/(1+zzsl)";
    private static final String EXP_SBSR_5 = "sqfkje/(1-discountrate)";
    /**
     * Keys have the form [prefix-]taxtype-needpayqysds-sfswzzcdzzs-sfswzzcdqysds, with each
     * Boolean written as true or false. The prefix is hd-discount, hd, discount or nothing. The
     * qysds groups only have keys with needpayqysds true. No sbsr key carries the hd prefix.
     */
    private static final Map<String, String> formulaMap = new HashMap<>();
    static {
        //增值税
        formulaMap.put("zzs-true-true-true", EXP_ZZS_1);
        formulaMap.put("zzs-true-false-false", EXP_ZZS_2);
        formulaMap.put("zzs-true-true-false", EXP_ZZS_3);
        formulaMap.put("zzs-true-false-true", EXP_ZZS_9);
        formulaMap.put("zzs-false-true-true", EXP_ZZS_3);
        formulaMap.put("zzs-false-true-false", EXP_ZZS_3);
        formulaMap.put("zzs-false-false-true", EXP_ZZS_2);
        formulaMap.put("zzs-false-false-false", EXP_ZZS_2);
        //增值税（核定征收）
        formulaMap.put("hd-zzs-true-true-true", EXP_ZZS_5);
        formulaMap.put("hd-zzs-true-false-false", EXP_ZZS_2);
        formulaMap.put("hd-zzs-true-true-false", EXP_ZZS_3);
        formulaMap.put("hd-zzs-true-false-true", EXP_ZZS_10);
        formulaMap.put("hd-zzs-false-true-true", EXP_ZZS_3);
        formulaMap.put("hd-zzs-false-true-false", EXP_ZZS_3);
        formulaMap.put("hd-zzs-false-false-true", EXP_ZZS_2);
        formulaMap.put("hd-zzs-false-false-false", EXP_ZZS_2);
        //增值稅（折扣率）
        formulaMap.put("discount-zzs-true-true-true", EXP_ZZS_6);
        formulaMap.put("discount-zzs-true-false-false", EXP_ZZS_2);
        formulaMap.put("discount-zzs-true-true-false", EXP_ZZS_3);
        formulaMap.put("discount-zzs-true-false-true", EXP_ZZS_9);
        formulaMap.put("discount-zzs-false-true-true", EXP_ZZS_3);
        formulaMap.put("discount-zzs-false-true-false", EXP_ZZS_3);
        formulaMap.put("discount-zzs-false-false-true", EXP_ZZS_2);
        formulaMap.put("discount-zzs-false-false-false", EXP_ZZS_2);
        //企业所得税
        formulaMap.put("qysds-true-true-true", EXP_QYSDS_1);
        formulaMap.put("qysds-true-false-false", EXP_QYSDS_2);
        formulaMap.put("qysds-true-true-false", EXP_QYSDS_3);
        formulaMap.put("qysds-true-false-true", EXP_QYSDS_4);
        //企业所得税（核定征收）
        formulaMap.put("hd-qysds-true-true-true", EXP_QYSDS_5);
        formulaMap.put("hd-qysds-true-false-false", EXP_QYSDS_6);
        formulaMap.put("hd-qysds-true-true-false", EXP_QYSDS_12);
        formulaMap.put("hd-qysds-true-false-true", EXP_QYSDS_13);
        //企业所得税（核定征收、折扣率）
        formulaMap.put("hd-discount-qysds-true-true-true", EXP_QYSDS_14);
        formulaMap.put("hd-discount-qysds-true-false-false", EXP_QYSDS_15);
        formulaMap.put("hd-discount-qysds-true-true-false", EXP_QYSDS_16);
        formulaMap.put("hd-discount-qysds-true-false-true", EXP_QYSDS_17);
        //企业所得税（折扣率）
        formulaMap.put("discount-qysds-true-true-true", EXP_QYSDS_7);
        formulaMap.put("discount-qysds-true-false-false", EXP_QYSDS_8);
        formulaMap.put("discount-qysds-true-true-false", EXP_QYSDS_9);
        formulaMap.put("discount-qysds-true-false-true", EXP_QYSDS_10);
        //实发收入
        formulaMap.put("sbsr-true-true-true", EXP_SBSR_2);
        formulaMap.put("sbsr-true-false-false", EXP_SBSR_3);
        formulaMap.put("sbsr-true-true-false", EXP_SBSR_1);
        formulaMap.put("sbsr-true-false-true", EXP_SBSR_4);
        formulaMap.put("sbsr-false-true-false", EXP_SBSR_1);
        formulaMap.put("sbsr-false-false-false", EXP_SBSR_3);
        formulaMap.put("discount-sbsr-false-false-false", EXP_SBSR_3);
        formulaMap.put("discount-sbsr-false-true-false", EXP_SBSR_1);
        //实发收入（折扣率）
        formulaMap.put("discount-sbsr-true-true-true", EXP_SBSR_5);
        formulaMap.put("discount-sbsr-true-false-false", EXP_SBSR_3);
        formulaMap.put("discount-sbsr-true-true-false", EXP_SBSR_1);
        formulaMap.put("discount-sbsr-true-false-true", EXP_SBSR_4);
    }
    /**
     * The prefixes are tried in order: hd-discount, then hd, then discount, then none. hd-discount
     * needs hdlrl > 0, discountrate > 0 (zero means no discount), sfxsssxdyh true and taxtype
     * "qysds". sfxsssxdyh is unboxed only in that case, so it must be non-null whenever hdlrl and
     * discountrate are both > 0. A null flag is formatted as "null", which matches no key.
     */
    public static String getExpression(String taxtype,Boolean sfxsssxdyh,Boolean needpayqysds,Boolean sfswzzcdzzs,Boolean sfswzzcdqysds,BigDecimal hdlrl,BigDecimal discountrate) {
        String key;
        // The rate checks come first, so sfxsssxdyh is only unboxed once both rates are positive.
        // For a non-qysds tax type with both rates positive, the test still fails and the hd
        // branch is taken.
        if(hdlrl != null && hdlrl.compareTo(BigDecimal.ZERO) > 0 && discountrate != null && discountrate.compareTo(BigDecimal.ZERO) > 0 && sfxsssxdyh && "qysds".equals(taxtype)) {
            key = String.format("hd-discount-%s-%s-%s-%s", taxtype, needpayqysds, sfswzzcdzzs, sfswzzcdqysds);
        }
        else if(hdlrl != null && hdlrl.compareTo(BigDecimal.ZERO) > 0) {
            // Example: qysds, flags true/true/true, hdlrl 0.1 and discountrate 0 give
            // "hd-qysds-true-true-true", which selects jsjc/(1-hdlrl*qysdsl)*hdlrl*qysdsl.
            key = String.format("hd-%s-%s-%s-%s", taxtype, needpayqysds, sfswzzcdzzs, sfswzzcdqysds);
        }
        else if(discountrate != null && discountrate.compareTo(BigDecimal.ZERO) > 0) {
            key = String.format("discount-%s-%s-%s-%s", taxtype, needpayqysds, sfswzzcdzzs, sfswzzcdqysds);
        }
        else {
            key = String.format("%s-%s-%s-%s", taxtype, needpayqysds, sfswzzcdzzs, sfswzzcdqysds);
        }
        // A combination with no entry gets the map's default instead of a formula, for example any
        // qysds key with needpayqysds false.
        return formulaMap.getOrDefault(key,"");
    }

    /**
     * Example: no rates and flags true/false/false give key "zzs-true-false-false" and formula
     * jsjc/(1+zzsl). With jsjc 1130 and zzsl 0.13, this evaluates 1130/(1+0.13) = 1000.
     */
    public static BigDecimal calclateZss(Boolean sfxsssxdyh,Boolean needpayqysds,Boolean sfswzzcdzzs,Boolean sfswzzcdqysds,BigDecimal jsjc,BigDecimal zzsl,BigDecimal qysdsl,BigDecimal hdlrl,BigDecimal discountrate) {
        String expression = getExpression("zzs",sfxsssxdyh,needpayqysds,sfswzzcdzzs,sfswzzcdqysds,hdlrl,discountrate);
        return calculateAmount(jsjc, zzsl, qysdsl, hdlrl, discountrate, expression);
    }
    public static BigDecimal calclateQysds(Boolean sfxsssxdyh,Boolean needpayqysds,Boolean sfswzzcdzzs,Boolean sfswzzcdqysds,BigDecimal jsjc,BigDecimal zzsl,BigDecimal qysdsl,BigDecimal hdlrl,BigDecimal discountrate) {
        String expression = getExpression("qysds",sfxsssxdyh,needpayqysds,sfswzzcdzzs,sfswzzcdqysds,hdlrl,discountrate);
        return calculateAmount(jsjc, zzsl, qysdsl, hdlrl, discountrate, expression);
    }
    /**
     * sqfkje goes into the jsjc parameter of calculateAmount, which binds it under both names.
     */
    public static BigDecimal calclateSbsr(Boolean sfxsssxdyh,Boolean needpayqysds,Boolean sfswzzcdzzs,Boolean sfswzzcdqysds,BigDecimal sqfkje,BigDecimal zzsl,BigDecimal qysdsl,BigDecimal hdlrl,BigDecimal discountrate) {
        String expression = getExpression("sbsr",sfxsssxdyh,needpayqysds,sfswzzcdzzs,sfswzzcdqysds,hdlrl,discountrate);
        return calculateAmount(sqfkje, zzsl, qysdsl, hdlrl, discountrate, expression);
    }

    /**
     * The first amount is bound to both jsjc and sqfkje, so one method serves formulas written
     * with either base name.
     */
    private static BigDecimal calculateAmount(BigDecimal jsjc, BigDecimal zzsl, BigDecimal qysdsl, BigDecimal hdlrl, BigDecimal discountrate, String expression) {
        Map<String, String> amountMap = new HashMap<>();
        amountMap.put("jsjc", formatBigDecimal(jsjc));
        amountMap.put("sqfkje", formatBigDecimal(jsjc));
        amountMap.put("zzsl", formatBigDecimal(zzsl));
        amountMap.put("qysdsl", formatBigDecimal(qysdsl));
        amountMap.put("hdlrl", formatBigDecimal(hdlrl));
        amountMap.put("discountrate", formatBigDecimal(discountrate));
        // Evaluation only happens when a formula was found; otherwise the method returns null.
        if(StringUtil.isNotBlank(expression)) {
            for(Map.Entry<String, String> entry:amountMap.entrySet()) {
                // replaceAll substitutes textual matches of each name, in HashMap iteration order.
                // This works because none of the six names occurs inside another or inside a
                // decimal string.
                expression = expression.replaceAll(entry.getKey(),entry.getValue());
            }
            // The expression now holds only numbers and operators, for example "1130/(1+0.13)".
            // FelService evaluates it and BigDecimalUtil converts the result.
            return BigDecimalUtil.toBigDecimal(FelService.eval(expression));
        }
        return null;
    }

    /**
     * Loads a single withholding draft with every field of the entity, matched by bill number.
     */
    public static DynamicObject queryDraftByBillno(String billno) {
        return QueryServiceHelper.queryOne("tcnfep_withhold_remit",
            MetadataUtil.getAllFieldToQuery("tcnfep_withhold_remit"), new QFilter[] {new QFilter("billno", "=", billno)});
    }

    /**
     * A null becomes "0", so every placeholder still turns into a number. For example, a missing
     * hdlrl makes hdlrl*qysdsl evaluate to zero.
     */
    private static String formatBigDecimal(BigDecimal jsjc) {
        if(jsjc != null) {
            return jsjc.toString();
        }
        return "0";
    }
    /**
     * Returns only id, billno and needpayzzs for drafts whose needpayzzs field equals "1".
     */
    public static DynamicObjectCollection queryDraftByNeedpayzzs(){
        return  QueryServiceHelper.query("tcnfep_withhold_remit","id,billno,needpayzzs",new QFilter[] {new QFilter("needpayzzs", "=", "1")});

    }

    /**
     * Returns the treaty entries of the payee's tax-supplier record. Both dates are needed to
     * filter; without them every entry is returned. A null payee, or no supplier data, gives an
     * empty list.
     */
    public static List<DynamicObject> findFitTreaty(DynamicObject payee, Date skssqq, Date skssqz){
        List<DynamicObject> collect=new ArrayList<>();
        if(payee!=null){
            DynamicObject object = TaxSupplierDataServiceHelper.queryTaxSupplierBySupplierId(payee.getLong("id")).getData();
            if(object!=null){
                DynamicObjectCollection collection = object.getDynamicObjectCollection("entry_treaty");
                // When the entry list is empty, or either period date is null, the else branch
                // returns a copy of all entries unfiltered.
                if(collection.size()>0&&null!=skssqq&&null!=skssqz){
                    // Treaty start and end dates are stored as strings and parsed before
                    // comparison. An entry is kept only if the whole period skssqq..skssqz falls
                    // inside its term.
                    collect = collection.stream().filter(treaty -> isEffectiveDate(skssqq, skssqz, DateUtils.stringToDate(treaty.getString("startdate")), DateUtils.stringToDate(treaty.getString("enddate")))).collect(Collectors.toList());
                    return collect;
                } else {
                    return new ArrayList<>(collection);
                }
            }else{
                return collect;
            }
        }else{
            return collect;
        }
    }

    /**
     * Checks whether date1..date2 lies within start..end, with a day equal to the boundary also
     * counting. start must be non-null, because equals is called on it.
     */
    public static boolean isEffectiveDate(Date date1,Date date2, Date start, Date end) {
        if(null==end){
            // With no end date, only date1 is tested; date2 is ignored and may be null.
            return start.equals(date1) || DateUtils.isEffectiveDate(date1, start, end);
        }else{
            // date2 must be non-null here, since equals is called on it.
            return (start.equals(date1) || DateUtils.isEffectiveDate(date1, start, end))&&(date2.equals(end) || DateUtils.isEffectiveDate(date2,start,end));
        }
    }
    /**
     * Converts a rate string to a fraction. For example, "5%" becomes 5/100 = 0.05 and "3‰"
     * becomes 0.003. The per-mille sign is checked before the percent sign.
     */
    public static BigDecimal changeRate(String taxRate){
        if(StringUtil.isNotEmpty(taxRate)){
            if (taxRate.contains("‰")) {
                String replace = taxRate.replace("‰", "");
                // The pattern needs a leading digit with an optional sign, and allows at most one
                // decimal point: "12.5" passes but ".5" and "1.2.3" do not. Anything that fails,
                // or has neither sign, returns zero.
                if(replace.matches("^[+-]?\\d+[\\.\\d]?\\d*+$")){
                    BigDecimal bigDecimal = new BigDecimal(replace);
                    // Dividing by 1000 or 100 always gives a terminating decimal, so divide
                    // without a scale cannot throw here.
                    bigDecimal = bigDecimal.divide(BigDecimal.valueOf(1000));
                    return bigDecimal;
                }
            }else if(taxRate.contains("%")){
                String replace = taxRate.replace("%", "");
                if(replace.matches("^[+-]?\\d+[\\.\\d]?\\d*+$")) {
                    BigDecimal bigDecimal = new BigDecimal(replace);
                    bigDecimal = bigDecimal.divide(BigDecimal.valueOf(100));
                    return bigDecimal;
                }
            }
        }
        return BigDecimal.ZERO;
    }
}
