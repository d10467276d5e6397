package kd.taxc.tcnfep.formplugin.declare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportPlugin;
import kd.taxc.tcnfep.TestData;

public class DkdjDeclarationTest {
    private static final String LICENCE = "error: 当前组织未获得应用（tcnfep）的许可，请联系管理员。";
    private TestData data;

    @BeforeEach
    public void createData() {
        data = TestData.create("2.0");
    }

    private HostView fromDraftList(DynamicObject draft) {
        HostView list = Host.openAfterPreOpen("tcnfep_withhold_remit_list");
        list.selectRows(draft.getPkValue());
        list.invokeOperation("dkdjbg");
        return Host.open(list.getLastShownForm());
    }

    private static AbstractDeclareReportPlugin page(HostView view) {
        return (AbstractDeclareReportPlugin) view.getPlugins().get(0);
    }

    @Test
    public void pageFromTheDraftListShowsTheReportAndSaveLinksTheDraft() {
        DynamicObject draft = data.draft();
        HostView view = fromDraftList(draft);
        assertEquals("tcnfep_dkdj_declare", view.getFormShowParameter().getFormId());
        assertEquals(LICENCE, view.getNotifications().get(0));
        assertEquals(draft.getPkValue(), ((DynamicObject) view.getValue("daftnumber")).getPkValue());
        assertEquals(draft.getDate("skssqq"), view.getValue("skssqq"));
        String number = (String) view.getValue("declarenumber");
        assertTrue(number.startsWith("DDM-"));
        assertEquals(2, page(view).getReportRows().size());

        view.getModel().getDataEntity().set("org", data.org);
        view.clickItem("bar_save");
        DynamicObject linked = Host.load("tcnfep_withhold_remit", draft.getPkValue());
        assertEquals("bdtaxr_nsrxx", linked.getString("dkdjbasetype"));
        assertEquals(number, linked.getDynamicObject("dkdjsbbid").getString("billno"));
        assertEquals("dkdj", linked.getDynamicObject("dkdjsbbid").getString("type"));
    }

    @Test
    public void linkedDraftShowsItsOwnWithholdingDeclaration() {
        DynamicObject draft = data.draft("billno", "WR-9");
        DynamicObject dkdj = Host.create("tcvat_nsrxx", "billno", "SB-D", "type", "dkdj", "businessno", "WR-9", "billstatus", "A");
        DynamicObject kj = Host.create("tcvat_nsrxx", "billno", "SB-K", "type", "kjqysds", "businessno", "WR-9", "billstatus", "A");
        draft.set("dkdjbasetype", "bdtaxr_nsrxx");
        draft.set("dkdjsbbid", dkdj.getPkValue());
        draft.set("qysdsbasetype", "bdtaxr_nsrxx");
        draft.set("qysdssbbid", kj.getPkValue());
        kd.bos.servicehelper.operation.SaveServiceHelper.update(draft);
        HostView view = Host.open("tcnfep_dkdj_declare");
        view.setValue("daftnumber", draft.getPkValue());
        assertEquals("SB-D", view.getValue("declarenumber"));
        assertEquals("read", page(view).getInnerPageStatus());
    }
}
