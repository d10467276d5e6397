package kd.taxc.tcnfep.formplugin.draft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcnfep.TestData;

public class WithholdRemitEditTest {
    private TestData data;
    private HostView view;

    @BeforeEach
    public void openNewDraft() {
        data = TestData.create("2.0");
        view = Host.openAfterPreOpen("tcnfep_withhold_remit");
        view.setValue("org", data.org.getPkValue());
    }

    private BigDecimal decimal(String key) {
        return ((BigDecimal) view.getValue(key)).setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    private void typeTaxBases() {
        view.setValue("payqysds", "1");
        view.setValue("jsjc_zzs", new BigDecimal("1060"));
        view.setValue("rate_zzs", new BigDecimal("0.06"));
        view.setValue("jsjctz_qysds", new BigDecimal("1060"));
        view.setValue("rate_qysds", new BigDecimal("0.1"));
    }

    @Test
    public void draftFromAPaymentAccountComputesItsTaxesOnRecalc() {
        HostView list = Host.openAfterPreOpen("tcnfep_ext_payment_acc_list");
        list.selectRows(data.account.getPkValue());
        list.invokeOperation("createdraft");
        view = Host.openAfterPreOpen(list.getLastShownForm());
        assertFalse(view.getModel().isDataChanged());
        assertEquals("ZF-001", view.getValue("payaccountnumber"));
        assertEquals(DateUtils.stringToDate("2026-11-01"), view.getValue("skssqq"));
        assertEquals(new BigDecimal("1060.00"), decimal("sqfkjermb"));

        typeTaxBases();
        view.invokeOperation("recalc");
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("jsjc/(1+zzsl)", view.getValue("formula_zzs"));
        assertEquals(new BigDecimal("1000.00"), decimal("jsyj_zzs"));
        assertEquals(new BigDecimal("60.00"), decimal("yfse_zzs"));
        assertEquals(new BigDecimal("100.00"), decimal("yfse_qysds"));
        assertEquals(new BigDecimal("160.00"), decimal("yfsjhj"));
        assertEquals(new BigDecimal("900.00"), decimal("sjfkjermb"));
    }
}
