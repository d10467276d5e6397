/*
 * Drives the withholding enterprise income tax declaration pages through the host test harness and
 * checks how a page links a draft to a declaration. Each test builds data for a route version,
 * then opens the page either from the draft list's kjqysds operation or directly. Version "2.0"
 * data leads to the tcnfep_kj_declare page and base type bdtaxr_nsrxx, while version "3.0" leads
 * to tcnfep_kj_declare_new and tpo_declare_base. The shared helper needs an existing draft,
 * because it selects that draft's row before invoking the operation.
 */
package kd.taxc.tcnfep.formplugin.declare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportPlugin;
import kd.taxc.tcnfep.TestData;

public class KjqysdsDeclarationTest {
    /**
     * Expected as the first notification on every page opened here. Later messages are therefore
     * read by their index or as the last entry.
     */
    private static final String LICENCE = "error: 当前组织未获得应用（tcnfep）的许可，请联系管理员。";

    /**
     * Selects only the given draft, runs kjqysds on the list and opens the form that operation
     * showed. The returned view is that form, not the list.
     */
    private static HostView fromDraftList(DynamicObject draft) {
        HostView list = Host.openAfterPreOpen("tcnfep_withhold_remit_list");
        list.selectRows(draft.getPkValue());
        list.invokeOperation("kjqysds");
        return Host.open(list.getLastShownForm());
    }

    @Test
    public void pageFromTheDraftListSavesAndLinksTheDraft() {
        TestData data = TestData.create("2.0");
        DynamicObject draft = data.draft();
        HostView view = fromDraftList(draft);
        assertEquals("tcnfep_kj_declare", view.getFormShowParameter().getFormId());
        assertEquals(LICENCE, view.getNotifications().get(0));
        assertEquals(draft.getPkValue(), ((DynamicObject) view.getValue("draft_number")).getPkValue());
        String number = (String) view.getValue("declarenumber");
        assertTrue(number.startsWith("KDM-"));

        // Sets org on the data entity instead of through setValue. Saving then writes the link
        // back onto the draft, which is reloaded from storage to check it.
        view.getModel().getDataEntity().set("org", data.org);
        view.clickItem("bar_save");
        DynamicObject linked = Host.load("tcnfep_withhold_remit", draft.getPkValue());
        assertEquals("bdtaxr_nsrxx", linked.getString("qysdsbasetype"));
        assertEquals(number, linked.getDynamicObject("qysdssbbid").getString("billno"));
        assertEquals("kjqysds", linked.getDynamicObject("qysdssbbid").getString("type"));

        // With the draft number cleared, the next save is refused, and the refusal is read as the
        // newest notification.
        view.setValue("draft_number", null);
        view.clickItem("bar_save");
        assertEquals("error: 请先选择底稿编号。", view.getNotifications().get(view.getNotifications().size() - 1));
    }

    @Test
    public void linkedDraftShowsItsDeclarationReadOnly() {
        TestData data = TestData.create("2.0");
        DynamicObject draft = data.draft("billno", "WR-9");
        // A declaration is stored with billstatus B and the draft's number as businessno. Linking
        // it on the draft before the page opens makes the page load it instead of creating a new
        // number.
        DynamicObject kj = Host.create("tcvat_nsrxx", "billno", "SB-K", "type", "kjqysds", "businessno", "WR-9", "billstatus", "B");
        draft.set("qysdsbasetype", "bdtaxr_nsrxx");
        draft.set("qysdssbbid", kj.getPkValue());
        SaveServiceHelper.update(draft);
        HostView view = Host.open("tcnfep_kj_declare");
        view.setValue("draft_number", draft.getPkValue());
        assertEquals("SB-K", view.getValue("declarenumber"));
        // The first plugin is cast to AbstractDeclareReportPlugin. A declaration that is already
        // linked is shown in read status.
        assertEquals("read", ((AbstractDeclareReportPlugin) view.getPlugins().get(0)).getInnerPageStatus());
    }

    @Test
    public void newPageFromTheDraftListSavesAndRecalcNeedsOrgAndDraft() {
        TestData data = TestData.create("3.0");
        // Template type kjqysds is created before the page opens, alongside the version 3.0 data.
        Host.create("tpo_templatetype", "number", "kjqysds");
        DynamicObject draft = data.draft();
        HostView view = fromDraftList(draft);
        assertEquals("tcnfep_kj_declare_new", view.getFormShowParameter().getFormId());
        assertEquals(LICENCE, view.getNotifications().get(0));
        String number = (String) view.getValue("declarenumber");
        assertTrue(number.startsWith("KDM-"));

        // Without an org, recalc returns null and adds its error right after the licence
        // notification, at index 1.
        assertEquals(null, view.invokeOperation("recalc"));
        assertEquals("error: 请先选择税务组织。", view.getNotifications().get(1));
        view.getModel().getDataEntity().set("org", data.org);
        view.invokeOperation("recalc");
        // Logs are cleared between invoking recalc and confirming it, so the first entry is the
        // one written by the Yes answer. Column 3 of that entry holds the message with the
        // declaration number.
        OperatorDialogUtils.getLogs().clear();
        view.answerConfirm(MessageBoxResult.Yes);
        List<String[]> logs = OperatorDialogUtils.getLogs();
        assertEquals("申报表(编码：" + number + ")重新计算成功。", logs.get(0)[3]);

        // The new page saves through the save item rather than bar_save, and it links the draft
        // with base type tpo_declare_base.
        view.clickItem("save");
        DynamicObject linked = Host.load("tcnfep_withhold_remit", draft.getPkValue());
        assertEquals("tpo_declare_base", linked.getString("qysdsbasetype"));
        assertEquals(number, linked.getDynamicObject("qysdssbbid").getString("billno"));

        view.setValue("draft_number", null);
        assertEquals(null, view.invokeOperation("recalc"));
        assertEquals("error: 请先选择底稿编号。", view.getNotifications().get(view.getNotifications().size() - 1));
    }
}
