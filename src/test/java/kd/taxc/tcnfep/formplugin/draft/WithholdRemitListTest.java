/*
 * Tests the withholding draft list on version "3.0" data: its two generate operations, dkdjbg and
 * kjqysds, and its period, status and hyperlink columns. Drafts are stored directly with audited
 * defaults, so each test names only the fields it varies. The list is opened before each test, and
 * drafts created afterwards are selected by their pk.
 */
package kd.taxc.tcnfep.formplugin.draft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.taxc.tcnfep.TestData;

public class WithholdRemitListTest {
    private TestData data;
    private HostView list;

    @BeforeEach
    public void openList() {
        data = TestData.create("3.0");
        list = Host.openAfterPreOpen("tcnfep_withhold_remit_list");
    }

    /**
     * Builds a stored draft. Five default pairs fill the first ten slots: billstatus C, the test
     * org, needpayzzs and payqysds on, and skssqq 2026-11-01. The caller's key-value pairs follow,
     * and the refusal test relies on a later pair such as billstatus B replacing the default.
     */
    private DynamicObject draft(Object... keyValues) {
        Object[] all = new Object[keyValues.length + 10];
        System.arraycopy(new Object[] {"billstatus", "C", "org", data.org, "needpayzzs", "1", "payqysds", "1",
                "skssqq", "2026-11-01"}, 0, all, 0, 10);
        System.arraycopy(keyValues, 0, all, 10, keyValues.length);
        return Host.create("tcnfep_withhold_remit", all);
    }

    private String lastNotification() {
        return list.getNotifications().get(list.getNotifications().size() - 1);
    }

    @Test
    public void auditedDraftOpensTheRoutesDeclarationPage() {
        DynamicObject draft = draft("skssqz", "2026-11-30");
        list.selectRows(draft.getPkValue());
        // Running dkdjbg on an audited draft opens the new dkdj page. It passes the draft pk, the
        // org pk as a string, createsbb as true, and both period dates as yyyy-MM-dd strings.
        list.invokeOperation("dkdjbg");
        FormShowParameter page = list.getLastShownForm();
        assertEquals("tcnfep_dkdj_declare_new", page.getFormId());
        assertEquals(draft.getPkValue(), page.getCustomParam("draftid"));
        assertEquals(String.valueOf(data.org.getPkValue()), page.getCustomParam("orgid"));
        assertEquals(true, page.getCustomParam("createsbb"));
        assertEquals("2026-11-01", page.getCustomParam("skssqq"));
        assertEquals("2026-11-30", page.getCustomParam("skssqz"));
        // kjqysds on the same selection opens the new kj page.
        list.invokeOperation("kjqysds");
        assertEquals("tcnfep_kj_declare_new", list.getLastShownForm().getFormId());
    }

    @Test
    public void generationRefusals() {
        // The blocks test four refusals in turn: more than one row, an existing link, an unaudited
        // status, and nothing to withhold. Each refusal is a tip that names the report of its
        // operation.
        list.selectRows(draft().getPkValue(), draft().getPkValue());
        list.invokeOperation("dkdjbg");
        assertEquals("tip: 请选择一条底稿数据。", lastNotification());
        list.invokeOperation("kjqysds");
        assertEquals("tip: 请选择一条底稿数据。", lastNotification());

        DynamicObject declaration = Host.create("tcvat_nsrxx", "billno", "SB-1");
        // A stored link on each side of the draft refuses both operations as already generated.
        list.selectRows(draft("dkdjbasetype", "bdtaxr_nsrxx", "dkdjsbbid", declaration.getPkValue(),
                "qysdsbasetype", "bdtaxr_nsrxx", "qysdssbbid", declaration.getPkValue()).getPkValue());
        list.invokeOperation("dkdjbg");
        assertEquals("tip: 已生成代扣代缴报告表。", lastNotification());
        list.invokeOperation("kjqysds");
        assertEquals("tip: 已生成扣缴企业所得税报告表。", lastNotification());

        list.selectRows(draft("billstatus", "B").getPkValue());
        list.invokeOperation("dkdjbg");
        assertEquals("tip: 未审核底稿不能生成代扣代缴报告表。", lastNotification());
        list.invokeOperation("kjqysds");
        assertEquals("tip: 未审核底稿不能生成扣缴企业所得税报告表。", lastNotification());

        // With needpayzzs and payqysds both "0", both operations are refused. Across the whole
        // test, no form is ever shown.
        list.selectRows(draft("needpayzzs", "0", "payqysds", "0").getPkValue());
        list.invokeOperation("dkdjbg");
        assertEquals("tip: 无需代扣代缴增值税和印花税，不支持生成代扣代缴报告。", lastNotification());
        list.invokeOperation("kjqysds");
        assertEquals("tip: 无需代扣代缴企业所得税，不支持生成扣缴所得税报告。", lastNotification());
        assertNull(list.getLastShownForm());
    }

    @Test
    public void periodAndDeclarationStatusColumns() {
        DynamicObject declaration = Host.create("tpo_declare_main_tsc", "billno", "SB-1", "declarestatus", "declared");
        DynamicObject draft = draft("skssqz", "2026-11-30", "dkdjbasetype", "tpo_declare_base", "dkdjsbbid", declaration.getPkValue());
        // The period column joins skssqq and skssqz with "~".
        assertEquals("2026-11-01~2026-11-30", list.formatCell("skssqq", draft.getPkValue()));
        // Each status column follows its linked declaration: a declared status shows its label,
        // and the side with no link shows null.
        assertEquals("已申报", list.formatCell("dkdjsbbid.declarestatus", draft.getPkValue()));
        assertNull(list.formatCell("qysdssbbid.declarestatus", draft.getPkValue()));
    }

    @Test
    public void declarationHyperlinksOpenTheLinkedDeclaration() {
        DynamicObject type = Host.create("tpo_templatetype", "number", "dkdj");
        DynamicObject multi = Host.create("tpo_declare_main_tsc", "billno", "SB-1", "templatetype", type, "declarestatus", "undeclared");
        DynamicObject old = Host.create("tcvat_nsrxx", "billno", "SB-2", "type", "kjqysds");
        DynamicObject draft = draft("dkdjbasetype", "tpo_declare_base", "dkdjsbbid", multi.getPkValue(),
                "qysdsbasetype", "bdtaxr_nsrxx", "qysdssbbid", old.getPkValue());
        // A dkdjsbbid_billno link through tpo_declare_base opens tcnfep_dkdj_declare_new. A
        // qysdssbbid_billno link through bdtaxr_nsrxx opens tcnfep_kj_declare. Both pass the
        // declaration pk as the string parameter sbbid.
        list.clickHyperlink("dkdjsbbid_billno", draft.getPkValue());
        assertEquals("tcnfep_dkdj_declare_new", list.getLastShownForm().getFormId());
        assertEquals(String.valueOf(multi.getPkValue()), list.getLastShownForm().getCustomParam("sbbid"));
        list.clickHyperlink("qysdssbbid_billno", draft.getPkValue());
        assertEquals("tcnfep_kj_declare", list.getLastShownForm().getFormId());
        assertEquals(String.valueOf(old.getPkValue()), list.getLastShownForm().getCustomParam("sbbid"));
    }
}
