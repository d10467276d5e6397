/*
 * Exercises the static parts of WithholdRemitHelper. These are choosing a formula text for a tax
 * from four flags and the optional hdlrl and discount rates, evaluating it with null values bound
 * as zero, reading percent and permille rate text, and matching a supplier's treaty rows against a
 * period. Only the treaty test needs stored rows, which it builds with TestData.create(null) and
 * addTreaty.
 */
package kd.taxc.tcnfep.business.draft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcnfep.TestData;

public class WithholdRemitHelperTest {
    /**
     * Both constants are non-zero, so replacing one with null or zero in a call shows which branch
     * drops that factor.
     */
    private static final BigDecimal HDLRL = new BigDecimal("0.3");
    private static final BigDecimal RATE = new BigDecimal("0.1");

    @Test
    public void formulaKeyPrefersHdDiscountThenHdThenDiscount() {
        // For qysds with hdlrl and a non-zero discount and the first two flags true, both factors
        // appear. A zero discount or a false first flag drops discountrate. A null hdlrl keeps
        // only discountrate, and both null leave qysdsl alone. All flags false give an empty
        // expression, and calclateQysds then returns null.
        assertEquals("jsjc/(1+zzsl)*qysdsl*hdlrl*discountrate", WithholdRemitHelper.getExpression("qysds", true, true, false, false, HDLRL, RATE));
        assertEquals("jsjc/(1+zzsl)*qysdsl*hdlrl", WithholdRemitHelper.getExpression("qysds", true, true, false, false, HDLRL, BigDecimal.ZERO));
        assertEquals("jsjc/(1+zzsl)*qysdsl*hdlrl", WithholdRemitHelper.getExpression("qysds", false, true, false, false, HDLRL, RATE));
        assertEquals("jsjc/(1+zzsl)*discountrate", WithholdRemitHelper.getExpression("qysds", true, true, false, false, null, RATE));
        assertEquals("jsjc/(1+zzsl)*qysdsl", WithholdRemitHelper.getExpression("qysds", true, true, false, false, null, null));
        assertEquals("", WithholdRemitHelper.getExpression("qysds", false, false, false, false, null, null));
        assertNull(WithholdRemitHelper.calclateQysds(false, false, false, false, new BigDecimal("100"), null, RATE, null, null));
        // For zzs neither rate adds a factor, so the expression stays jsjc/(1+zzsl).
        assertEquals("jsjc/(1+zzsl)", WithholdRemitHelper.getExpression("zzs", false, false, false, false, null, RATE));
        assertEquals("jsjc/(1+zzsl)", WithholdRemitHelper.getExpression("zzs", false, false, false, false, HDLRL, null));
    }

    @Test
    public void nullRateIsBoundAsZero() {
        // With every rate null, zzsl is bound as zero: 106/(1+0) gives 106.
        assertEquals(0, new BigDecimal("106").compareTo(
                WithholdRemitHelper.calclateZss(false, false, false, false, new BigDecimal("106"), null, null, null, null)));
    }

    @Test
    public void changeRateReadsPercentAndPermille() {
        // Percent text is divided by 100 and permille text by 1000, so 6% gives 0.06 and 5‰ gives
        // 0.005. Text without a leading digit, such as .5%, and empty text return BigDecimal.ZERO
        // itself. assertEquals checks scale as well as value.
        assertEquals(0, new BigDecimal("0.06").compareTo(WithholdRemitHelper.changeRate("6%")));
        assertEquals(0, new BigDecimal("0.005").compareTo(WithholdRemitHelper.changeRate("5‰")));
        assertEquals(BigDecimal.ZERO, WithholdRemitHelper.changeRate(".5%"));
        assertEquals(BigDecimal.ZERO, WithholdRemitHelper.changeRate(""));
    }

    @Test
    public void fitTreatiesCoverThePeriod() {
        TestData data = TestData.create(null);
        data.addTreaty("2026-01-01", "2026-06-30", "6%");
        // A period inside the treaty row matches. A period that runs past the row's end date does
        // not. Null period dates match the row. A null supplier gives an empty list rather than
        // failing.
        assertEquals(1, WithholdRemitHelper.findFitTreaty(data.supplier, DateUtils.stringToDate("2026-03-01"),
                DateUtils.stringToDate("2026-03-31")).size());
        assertEquals(0, WithholdRemitHelper.findFitTreaty(data.supplier, DateUtils.stringToDate("2026-06-01"),
                DateUtils.stringToDate("2026-07-31")).size());
        assertEquals(1, WithholdRemitHelper.findFitTreaty(data.supplier, null, null).size());
        assertEquals(0, WithholdRemitHelper.findFitTreaty(null, null, null).size());
    }

    @Test
    public void effectiveDateIncludesBothBounds() {
        // Both bounds are inclusive, so a period equal to the treaty range matches. A period
        // ending one day after the range fails. A null period end checked against a null treaty
        // end matches.
        assertTrue(WithholdRemitHelper.isEffectiveDate(DateUtils.stringToDate("2026-01-01"), DateUtils.stringToDate("2026-06-30"),
                DateUtils.stringToDate("2026-01-01"), DateUtils.stringToDate("2026-06-30")));
        assertFalse(WithholdRemitHelper.isEffectiveDate(DateUtils.stringToDate("2026-01-01"), DateUtils.stringToDate("2026-07-01"),
                DateUtils.stringToDate("2026-01-01"), DateUtils.stringToDate("2026-06-30")));
        assertTrue(WithholdRemitHelper.isEffectiveDate(DateUtils.stringToDate("2026-02-01"), null,
                DateUtils.stringToDate("2026-01-01"), null));
    }
}
