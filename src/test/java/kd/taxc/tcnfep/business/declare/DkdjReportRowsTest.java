/*
 * Checks the rows that the dkdj report builds from draft WR-9, which has the needpayzzs and
 * needpayyhs flags set and a sub tax item. One test opens the report both ways: from the draft
 * list's dkdjbg operation under route version 2.0, and on tcnfep_dkdj_declare_new after recalc
 * under 3.0. Another test calls each row plugin's query directly with hand-built params. A third
 * builds the init params from the draft number. Every test starts from TestData.create(null), so
 * no route row exists until a test adds one.
 */
package kd.taxc.tcnfep.business.declare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.host.Metadata;
import kd.taxc.bdtaxr.common.declare.initparam.DefaultInitParams;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportMultiPlugin;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportPlugin;
import kd.taxc.tcnfep.TestData;

public class DkdjReportRowsTest {
    /**
     * The dkdj template names a row plugin class for each row key under "rows" and the init params
     * class under "initparams". The tests create those classes by name through
     * Metadata.newInstance.
     */
    private static final JSONObject TEMPLATE = Metadata.template("dkdj");
    private TestData data;
    private DynamicObject draft;

    @BeforeEach
    public void createData() {
        // A null route version stores no tpo_sbmodel_route_conf row, so each test creates its own
        // when it needs a version.
        data = TestData.create(null);
        DynamicObject sub = Host.create("bd_subtaxitem", "projectname", "借款合同");
        // The bill number WR-9 is the value the rows helper and the init params test pass as
        // daftnumber, which is how the plugins find this draft.
        draft = data.draft("billno", "WR-9", "subtaxitem", sub);
    }

    /**
     * Builds the row plugin for rowKey and runs query with daftnumber WR-9, the asked dynamic row
     * number and the model version. The version may be null.
     */
    private static List<Map<String, Object>> rows(String rowKey, String dynRowNo, String modelversion) {
        AbstractDynamicListBasePlugin plugin = Metadata.newInstance(TEMPLATE.getJSONObject("rows").getString(rowKey));
        Map<String, Object> params = new HashMap<>();
        params.put("daftnumber", "WR-9");
        params.put("dynRowNo", dynRowNo);
        params.put("modelversion", modelversion);
        return plugin.query(new BussinessParamsVo(params));
    }

    @Test
    public void vatAndStampDutyRowsUnderBothVersions() {
        // With the route at 2.0, dkdjbg opens a page whose first plugin is an
        // AbstractDeclareReportPlugin. Its cells are keyed as entry#row#field.
        DynamicObject route = Host.create("tpo_sbmodel_route_conf", "taxappid", "tcnfep", "version", "2.0");
        HostView list = Host.openAfterPreOpen("tcnfep_withhold_remit_list");
        list.selectRows(draft.getPkValue());
        list.invokeOperation("dkdjbg");
        HostView old = Host.open(list.getLastShownForm());
        List<Map<String, Object>> rows = ((AbstractDeclareReportPlugin) old.getPlugins().get(0)).getReportRows();
        assertEquals(2, rows.size());
        assertEquals("增值税", rows.get(0).get("tcnfep_declare_entry#1#zsxm"));
        assertEquals("Payee GmbH", rows.get(0).get("tcnfep_declare_entry#1#bdkdjnsrmc"));
        // compareTo is used instead of equals because BigDecimal equals also compares scale, so 60
        // and 60.00 would differ.
        assertEquals(0, new BigDecimal("60").compareTo((BigDecimal) rows.get(0).get("tcnfep_declare_entry#1#yfsezzs")));
        assertEquals("印花税", rows.get(1).get("tcnfep_declare_entry#1#zsxm"));
        assertEquals("借款合同", rows.get(1).get("tcnfep_declare_entry#1#zszm"));
        // The draft's yhstaxrate text 0.5‰ reaches the ratezzs cell as 0.0005, that is 0.5 divided
        // by 1000.
        assertEquals(0, new BigDecimal("0.0005").compareTo((BigDecimal) rows.get(1).get("tcnfep_declare_entry#1#ratezzs")));

        // Under 3.0 the new page is opened directly. Its cell keys use the tcnfep_declare_entry_1
        // prefix with a field suffix, not a row number.
        route.set("version", "3.0");
        kd.bos.servicehelper.operation.SaveServiceHelper.update(route);
        HostView page = Host.open("tcnfep_dkdj_declare_new");
        page.getModel().getDataEntity().set("org", data.org);
        page.setValue("daftnumber", draft.getPkValue());
        // recalc asks for confirmation first. Only the Yes answer fills the report rows.
        page.invokeOperation("recalc");
        page.answerConfirm(MessageBoxResult.Yes);
        rows = ((AbstractDeclareReportMultiPlugin) page.getPlugins().get(0)).getReportRows();
        assertEquals(2, rows.size());
        // The draft's skssqq lands in the first row's startdate cell. The supplier's taxno DE123
        // lands in the second row's bdkdjnsrsbh cell.
        assertEquals("2026-11-01", rows.get(0).get("tcnfep_declare_entry_1#tcnfep_declare_entry_startdate"));
        assertEquals("DE123", rows.get(1).get("tcnfep_declare_entry_1#tcnfep_declare_entry_bdkdjnsrsbh"));
    }

    @Test
    public void rowsOnlyForTheFirstRowTheFlaggedTaxesAndTheirOwnVersion() {
        // The older row key answers only when the version is not 3.0, and the _1 key only under
        // 3.0. Either key gives rows only for a dynamic row number ending in #1 and none for #2.
        assertEquals(2, rows("tcnfep_declare_entry#1", "tcnfep_declare_dkdjde#1", null).size());
        assertTrue(rows("tcnfep_declare_entry#1", "tcnfep_declare_entry#2", null).isEmpty());
        assertTrue(rows("tcnfep_declare_entry#1", "tcnfep_declare_entry#1", "3.0").isEmpty());
        assertEquals(2, rows("tcnfep_declare_entry_1#1", "tcnfep_declare_entry_1#1", "3.0").size());
        assertTrue(rows("tcnfep_declare_entry_1#1", "tcnfep_declare_entry_1#2", "3.0").isEmpty());
        assertTrue(rows("tcnfep_declare_entry_1#1", "tcnfep_declare_entry_1#1", "2.0").isEmpty());
        // With both flags cleared no row remains, even though payqysds stays 1 from the draft
        // defaults.
        draft.set("needpayzzs", "0");
        draft.set("needpayyhs", "0");
        kd.bos.servicehelper.operation.SaveServiceHelper.update(draft);
        assertTrue(rows("tcnfep_declare_entry#1", "tcnfep_declare_entry#1", null).isEmpty());
    }

    @Test
    public void initParamsCarryTheDraftAndTheRouteVersion() {
        DefaultInitParams init = Metadata.newInstance(TEMPLATE.getString("initparams"));
        DeclareRequestModel request = new DeclareRequestModel();
        request.addBusinessValue("daftnumber", "WR-9");
        request.addBusinessValue("declaredatedkdj", "2026-12-18");
        // buildBizParam finds draft WR-9 and copies its contract and supplier ids as strings. It
        // passes declaredatedkdj through unchanged and adds modelversion only when a route row
        // exists.
        Map<String, String> params = init.buildBizParam(request);
        assertEquals(String.valueOf(data.contract.getPkValue()), params.get("contractid"));
        assertEquals(String.valueOf(data.supplier.getPkValue()), params.get("supplierid"));
        assertEquals("2026-12-18", params.get("declaredatedkdj"));
        assertFalse(params.containsKey("modelversion"));
        // The route row is created after the first call and still shows up, so the version is read
        // on each call.
        Host.create("tpo_sbmodel_route_conf", "taxappid", "tcnfep", "version", "3.0");
        assertEquals("3.0", init.buildBizParam(request).get("modelversion"));
    }
}
