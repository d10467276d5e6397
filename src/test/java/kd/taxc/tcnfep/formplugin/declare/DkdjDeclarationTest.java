/*
 * Covers the two dkdj declaration pages, from choosing a draft to saving and linking it:
 * tcnfep_dkdj_declare, opened from the draft list, and tcnfep_dkdj_declare_new. Saving writes the
 * declaration's base type and id back onto the draft: bdtaxr_nsrxx for the first page and
 * tpo_declare_base for the new one. The tests also check the save refusals in their order, the
 * draft picker's filter, a draft that already has a declaration, and a page opened from a
 * workflow. The org check rejects the test org with a licence error, so tests put the org straight
 * on the data entity.
 */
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
        // Route version 2.0 makes the draft list's dkdjbg open tcnfep_dkdj_declare, as the first
        // test asserts.
        data = TestData.create("2.0");
    }

    /**
     * Selects the draft in the withhold list, runs dkdjbg and opens the form that it shows.
     */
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
        // The licence error comes first. The draft, its skssqq, a number starting DDM- and two
        // report rows are still filled in.
        assertEquals(LICENCE, view.getNotifications().get(0));
        assertEquals(draft.getPkValue(), ((DynamicObject) view.getValue("daftnumber")).getPkValue());
        assertEquals(draft.getDate("skssqq"), view.getValue("skssqq"));
        String number = (String) view.getValue("declarenumber");
        assertTrue(number.startsWith("DDM-"));
        assertEquals(2, page(view).getReportRows().size());

        view.getModel().getDataEntity().set("org", data.org);
        view.clickItem("bar_save");
        // After bar_save the stored draft points to a dkdj declaration with base type
        // bdtaxr_nsrxx. That declaration carries the bill number the page showed.
        DynamicObject linked = Host.load("tcnfep_withhold_remit", draft.getPkValue());
        assertEquals("bdtaxr_nsrxx", linked.getString("dkdjbasetype"));
        assertEquals(number, linked.getDynamicObject("dkdjsbbid").getString("billno"));
        assertEquals("dkdj", linked.getDynamicObject("dkdjsbbid").getString("type"));
    }

    @Test
    public void linkedDraftShowsItsOwnWithholdingDeclaration() {
        DynamicObject draft = data.draft("billno", "WR-9");
        // Both declarations carry businessno WR-9. The page takes the one the draft links as
        // dkdjsbbid, shows its number and sets the inner page to read.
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

    @Test
    public void saveRefusesADraftOfAnotherDeclarationAndASubmittedDeclaration() {
        DynamicObject draft = data.draft();
        HostView view = fromDraftList(draft);
        // The draft is linked to another declaration only after the page opened, so the refusal
        // comes from a check made at save time against the stored draft.
        DynamicObject other = Host.create("tcvat_nsrxx", "billno", "SB-X", "type", "dkdj");
        draft.set("dkdjbasetype", "bdtaxr_nsrxx");
        draft.set("dkdjsbbid", other.getPkValue());
        kd.bos.servicehelper.operation.SaveServiceHelper.update(draft);
        view.getModel().getDataEntity().set("org", data.org);
        view.clickItem("bar_save");
        assertEquals("tip: 该底稿已生成申报表，不支持再次生成，请重新选择底稿。", view.getNotifications().get(1));

        // With sbbid in the page cache naming a declaration whose billstatus is B, save is refused
        // with the status tip.
        view.getPageCache().put("sbbid", String.valueOf(other.getPkValue()));
        other.set("billstatus", "B");
        kd.bos.servicehelper.operation.SaveServiceHelper.update(other);
        view.clickItem("bar_save");
        assertEquals("tip: 单据状态为“暂存”的申报表才支持保存。", view.getNotifications().get(2));
    }

    @Test
    public void clearedDraftEmptiesThePeriodAndSaveNeedsADraftUnlessDatatypeIs2() {
        HostView view = fromDraftList(data.draft());
        // Clearing the draft empties skssqq and drops businessno from the page cache. Save then
        // asks for a draft, unless the page cache holds datatype 2, in which case it saves without
        // one.
        view.setValue("daftnumber", null);
        assertEquals(null, view.getValue("skssqq"));
        assertEquals(null, view.getPageCache().get("businessno"));
        view.getModel().getDataEntity().set("org", data.org);
        view.clickItem("bar_save");
        assertEquals("error: 请先选择底稿编号。", view.getNotifications().get(1));
        view.getPageCache().put("datatype", "2");
        view.clickItem("bar_save");
        assertEquals("success: 保存成功。", view.getNotifications().get(2));
    }

    @Test
    public void draftPickerOffersUnlinkedVatDraftsAndViewDraftOpensIt() {
        DynamicObject draft = data.draft();
        // Only the first of these four drafts qualifies. The others have needpayzzs 0, an existing
        // dkdj link, or another org. Without an org the picker returns null.
        data.draft("needpayzzs", "0");
        data.draft("dkdjbasetype", "bdtaxr_nsrxx", "dkdjsbbid", Host.create("tcvat_nsrxx", "billno", "SB-1").getPkValue());
        data.draft("org", Host.create("bos_org", "name", "Org B", "number", "B01"));
        HostView view = Host.open("tcnfep_dkdj_declare");
        assertEquals(null, view.f7Rows("daftnumber"));
        view.getModel().getDataEntity().set("org", data.org);
        assertEquals(Collections.singletonList(draft.getPkValue()),
                view.f7Rows("daftnumber").stream().map(DynamicObject::getPkValue).collect(java.util.stream.Collectors.toList()));
        HostView newPage = Host.open("tcnfep_dkdj_declare_new");
        newPage.getModel().getDataEntity().set("org", data.org);
        assertEquals(Collections.singletonList(draft.getPkValue()),
                newPage.f7Rows("daftnumber").stream().map(DynamicObject::getPkValue).collect(java.util.stream.Collectors.toList()));
        // bar_viewdraft opens the withhold draft form for the chosen draft's id.
        view.setValue("daftnumber", draft.getPkValue());
        view.clickItem("bar_viewdraft");
        assertEquals("tcnfep_withhold_remit", view.getLastShownForm().getFormId());
        assertEquals(draft.getPkValue(), view.getLastShownForm().getPkId());
    }

    @Test
    public void newPageRefusesTheOrgAndSavesWithADraftAfterRecalc() {
        // The saved declaration's templatetype is expected to be this row numbered dkdj, as the
        // last assertion checks.
        Host.create("tpo_templatetype", "number", "dkdj");
        DynamicObject draft = data.draft();
        HostView view = Host.open("tcnfep_dkdj_declare_new");
        // Setting org through the view runs the licence check, which shows the error and clears
        // the field.
        view.setValue("org", data.org.getPkValue());
        assertEquals(LICENCE, view.getNotifications().get(0));
        assertEquals(null, view.getValue("org"));

        view.getModel().getDataEntity().set("org", data.org);
        // Choosing the draft fills skssqz and a DDM- number. recalc then needs a Yes before it
        // builds the two rows.
        view.setValue("daftnumber", draft.getPkValue());
        assertEquals(draft.getDate("skssqz"), view.getValue("skssqz"));
        assertTrue(((String) view.getValue("declarenumber")).startsWith("DDM-"));
        view.invokeOperation("recalc");
        view.answerConfirm(kd.bos.form.MessageBoxResult.Yes);
        kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportMultiPlugin page =
                (kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportMultiPlugin) view.getPlugins().get(0);
        assertEquals(2, page.getReportRows().size());

        // Saving the new page links the draft with base type tpo_declare_base and the page's
        // declaration number.
        view.clickItem("save");
        DynamicObject linked = Host.load("tcnfep_withhold_remit", draft.getPkValue());
        assertEquals("tpo_declare_base", linked.getString("dkdjbasetype"));
        assertEquals(view.getValue("declarenumber"), linked.getDynamicObject("dkdjsbbid").getString("billno"));
        assertEquals("dkdj", linked.getDynamicObject("dkdjsbbid").getString("templatetype.number"));
    }

    @Test
    public void newPageSaveRefusals() {
        DynamicObject draft = data.draft();
        HostView view = Host.open("tcnfep_dkdj_declare_new");
        // Save checks run in this order: org, then draft, then the status of the sbbid held in the
        // page cache, then whether the draft already links another declaration.
        view.clickItem("save");
        assertEquals("error: 请先选择税务组织。", view.getNotifications().get(0));
        view.getModel().getDataEntity().set("org", data.org);
        view.clickItem("save");
        assertEquals("tip: 请先选择底稿。", view.getNotifications().get(1));

        DynamicObject other = Host.create("tpo_declare_main_tsc", "billno", "SB-X", "billstatus", "B");
        view.setValue("daftnumber", draft.getPkValue());
        view.getPageCache().put("sbbid", String.valueOf(other.getPkValue()));
        view.clickItem("save");
        assertEquals("tip: 仅暂存状态的申报表支持保存。", view.getNotifications().get(2));
        draft.set("dkdjbasetype", "tpo_declare_base");
        draft.set("dkdjsbbid", Host.create("tpo_declare_main_tsc", "billno", "SB-Y").getPkValue());
        kd.bos.servicehelper.operation.SaveServiceHelper.update(draft);
        view.clickItem("save");
        assertEquals("tip: 该底稿已生成申报表，不支持再次生成，请重新选择底稿。", view.getNotifications().get(3));
    }

    @Test
    public void declarationOpenedFromWorkflowLocksOrgAndDraft() {
        // Opened with sbbid and checkisopenbyworkflow true, the page finds the draft linked to
        // that declaration and disables both org and daftnumber.
        DynamicObject main = Host.create("tpo_declare_main_tsc", "billno", "SB-1", "billstatus", "B");
        DynamicObject draft = data.draft("dkdjbasetype", "tpo_declare_base", "dkdjsbbid", main.getPkValue());
        java.util.Map<String, Object> params = new java.util.HashMap<>();
        params.put("sbbid", String.valueOf(main.getPkValue()));
        params.put("checkisopenbyworkflow", "true");
        HostView view = Host.open(Host.parameter("tcnfep_dkdj_declare_new", null, params));
        assertEquals(draft.getPkValue(), ((DynamicObject) view.getValue("daftnumber")).getPkValue());
        assertFalse(view.isEnabled("org"));
        assertFalse(view.isEnabled("daftnumber"));
    }
}
