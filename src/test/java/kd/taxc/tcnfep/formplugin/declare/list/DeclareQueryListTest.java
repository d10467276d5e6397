/*
 * Tests the declaration query lists in four areas: the licence refusal of the three main lists,
 * the view_draft action that opens the draft linked to a declaration, the taxtype filter of the
 * multi-type list, and how the list plugin reports operation messages. A fresh version "3.0" data
 * set is built before each test. The list plugin is taken from plugin index 1 of the opened view.
 */
package kd.taxc.tcnfep.formplugin.declare.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportMultiQueryListPlugin;
import kd.taxc.tcnfep.TestData;

public class DeclareQueryListTest {
    /**
     * Rebuilt by createData before each test, so declarations and drafts do not carry over between
     * tests.
     */
    private TestData data;

    @BeforeEach
    public void createData() {
        data = TestData.create("3.0");
    }

    /**
     * Returns the newest notification of the view. On a view with no notifications, get(size - 1)
     * throws IndexOutOfBoundsException.
     */
    private String lastNotification(HostView view) {
        return view.getNotifications().get(view.getNotifications().size() - 1);
    }

    @Test
    public void listsAreRefusedByTheLicence() {
        // Each list opened with Host.open is closed at once and shows the licence error as its
        // first notification.
        for (String list : new String[] {"tcnfep_dkdj_declare_main", "tcnfep_kj_declare_main", "tcnfep_kj_decl_main_new"}) {
            HostView view = Host.open(list);
            assertTrue(view.isClosed());
            assertEquals("error: 当前组织未获得应用（tcnfep）的许可，请联系管理员。", view.getNotifications().get(0));
        }
    }

    @Test
    public void viewDraftOpensTheDraftOfOneSystemGeneratedDeclaration() {
        // datatype "1" marks a system-generated declaration; the tips test below contrasts it with
        // the manual value "2".
        DynamicObject declaration = Host.create("tcvat_nsrxx", "billno", "SB-1", "datatype", "1");
        DynamicObject draft = data.draft("qysdsbasetype", "bdtaxr_nsrxx", "qysdssbbid", declaration.getPkValue());
        HostView list = Host.openAfterPreOpen("tcnfep_kj_declare_main");
        list.selectRows(declaration.getPkValue());
        list.clickItem("view_draft");
        // The draft is found through its qysdssbbid pointing at the selected declaration, so the
        // shown form's pk is the draft's.
        assertEquals(draft.getPkValue(), list.getLastShownForm().getPkId());
    }

    @Test
    public void viewDraftTipsWithoutOneSystemGeneratedDeclaration() {
        HostView list = Host.openAfterPreOpen("tcnfep_dkdj_declare_main");
        // With no row selected the one-row tip appears, and selecting two rows gives the same tip.
        list.clickItem("view_draft");
        assertEquals("tip: 请选中一条数据查看对应的底稿。", lastNotification(list));
        DynamicObject manual = Host.create("tcvat_nsrxx", "billno", "SB-1", "datatype", "2");
        DynamicObject unlinked = Host.create("tcvat_nsrxx", "billno", "SB-2", "datatype", "1");
        list.selectRows(manual.getPkValue(), unlinked.getPkValue());
        list.clickItem("view_draft");
        assertEquals("tip: 请选中一条数据查看对应的底稿。", lastNotification(list));
        list.selectRows(manual.getPkValue());
        list.clickItem("view_draft");
        assertEquals("tip: 只有系统生成的数据才允许查看底稿。", lastNotification(list));
        list.selectRows(unlinked.getPkValue());
        list.clickItem("view_draft");
        // Three tips have been raised so far: no row, two rows, and the manual declaration. The
        // system declaration that no draft links to adds no notification and opens no form.
        assertEquals(3, list.getNotifications().size());
        assertNull(list.getLastShownForm());
    }

    @Test
    public void newListOpensDraftsAndDeclarationsOfItsTaxType() {
        DynamicObject dkdj = Host.create("tpo_templatetype", "number", "dkdj");
        DynamicObject declaration = Host.create("tpo_declare_main_tsc", "billno", "SB-1", "datatype", "1", "templatetype", dkdj);
        Host.create("tpo_declare_main_tsc", "billno", "SB-2", "templatetype", Host.create("tpo_templatetype", "number", "kjqysds"));
        DynamicObject draft = data.draft("dkdjbasetype", "tpo_declare_base", "dkdjsbbid", declaration.getPkValue());
        // The taxtype custom parameter "dkdj" becomes the query type. queryDeclareMains keeps only
        // declarations whose template type number matches it, so SB-1 is listed and SB-2, with
        // kjqysds, is not.
        HostView list = Host.openAfterPreOpen(Host.parameter("tcnfep_kj_decl_main_new", null, Collections.singletonMap("taxtype", "dkdj")));
        AbstractDeclareReportMultiQueryListPlugin plugin = (AbstractDeclareReportMultiQueryListPlugin) list.getPlugins().get(1);
        assertEquals("dkdj", plugin.getQuerytype("query"));
        assertEquals(Collections.singletonList("SB-1"),
                plugin.queryDeclareMains().stream().map(d -> d.getString("billno")).collect(Collectors.toList()));

        list.selectRows(declaration.getPkValue());
        list.clickItem("view_draft");
        assertEquals(draft.getPkValue(), list.getLastShownForm().getPkId());
        // Clicking the billno hyperlink opens the dkdj new declaration page and passes the
        // declaration's pk as the string parameter sbbid.
        list.clickHyperlink("billno", declaration.getPkValue());
        assertEquals("tcnfep_dkdj_declare_new", list.getLastShownForm().getFormId());
        assertEquals(String.valueOf(declaration.getPkValue()), list.getLastShownForm().getCustomParam("sbbid"));

        // Without a taxtype parameter the query type is null and no declarations are returned.
        HostView none = Host.openAfterPreOpen("tcnfep_kj_decl_main_new");
        AbstractDeclareReportMultiQueryListPlugin other = (AbstractDeclareReportMultiQueryListPlugin) none.getPlugins().get(1);
        assertNull(other.getQuerytype("query"));
        assertTrue(other.queryDeclareMains().isEmpty());
    }

    @Test
    public void operationMessagesOfOneLineAreNotificationsAndOfSeveralAResult() {
        HostView list = Host.openAfterPreOpen("tcnfep_kj_decl_main_new");
        AbstractDeclareReportMultiQueryListPlugin plugin = (AbstractDeclareReportMultiQueryListPlugin) list.getPlugins().get(1);
        // A result that carries an error adds neither a notification nor an operation result.
        OperationResult failed = new OperationResult();
        failed.addError("invalid");
        plugin.afterDoOperation(new AfterDoOperationEventArgs(list, "submit", failed));
        assertTrue(list.getNotifications().isEmpty() && list.getOperationResults().isEmpty());

        OperationResult oneLine = new OperationResult();
        // A single-line message appears as an error notification.
        oneLine.setMessage("one");
        plugin.afterDoOperation(new AfterDoOperationEventArgs(list, "submit", oneLine));
        assertEquals("error: one", lastNotification(list));

        OperationResult lines = new OperationResult();
        // A message spread over two lines, joined by the platform line separator, is kept whole as
        // an operation result.
        lines.setMessage("one" + System.getProperty("line.separator") + "two");
        plugin.afterDoOperation(new AfterDoOperationEventArgs(list, "submit", lines));
        assertEquals(lines.getMessage(), list.getOperationResults().get(0).getMessage());

        // An empty result adds a second operation result, so the count rises from 1 to 2.
        plugin.afterDoOperation(new AfterDoOperationEventArgs(list, "submit", new OperationResult()));
        assertEquals(2, list.getOperationResults().size());
    }
}
