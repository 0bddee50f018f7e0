package kd.pmgt.pmct.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import host.ExampleHost;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import org.junit.jupiter.api.Test;

/** Each test seeds records with ids and numbers of its own, as the store is shared by all tests. */
class ContractServiceImplTest {

    private final ContractServiceImpl service = new ContractServiceImpl();

    private static void seed(String records) {
        ExampleHost.seed(JSON.parseArray(records));
    }

    private static Map<String, BigDecimal> amounts(Object... keysAndAmounts) {
        Map<String, BigDecimal> amounts = new LinkedHashMap<>();
        for (int i = 0; i < keysAndAmounts.length; i += 2) {
            amounts.put((String) keysAndAmounts[i], new BigDecimal(keysAndAmounts[i + 1].toString()));
        }
        return amounts;
    }

    private static DynamicObject load(String entity, Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    private static DynamicObject invoice(String invoiceNo) {
        return BusinessDataServiceHelper.loadSingle("pmct_outinvoice", "billno,invoicestatus,billstatus,buyer,buyerphone,"
                + "buyeraccount,invoicetype,contract,project,currency,totaltax,entryentity,reverseinvoice",
                new QFilter[]{new QFilter("invoiceno", "=", invoiceNo)});
    }

    /** A feed payload for contract contractNo; original is "code/number" of the invoice a red one reverses. */
    private static JSONObject payload(String issueType, String status, String invoiceNo, String original,
            String contractNo, String amount, String total) {
        String[] ori = original == null ? new String[2] : original.split("/");
        String item = "{goodsname:'Beam',specification:'std',unit:'%s',num:'1',taxunitprice:'1.13',taxrate:'0.13',"
                + "taxamount:'1.13',tax:'0.13',unitprice:'1',amount:'1'}";
        JSONObject invoiceData = new JSONObject();
        invoiceData.put("invoiceno", invoiceNo);
        invoiceData.put("invoicecode", "T-CODE");
        invoiceData.put("originalinvoicecode", ori[0]);
        invoiceData.put("originalinvoiceno", ori[1]);
        invoiceData.put("invoicestatus", status);
        invoiceData.put("issuetype", issueType);
        invoiceData.put("issuetime", "2026-12-20 10:00:00");
        invoiceData.put("invoicetype", "007");
        invoiceData.put("orgid", JSON.parseObject("{id:'900'}"));
        invoiceData.put("buyername", "Test Buyer");
        invoiceData.put("buyeraddr", "1 Park Road 010-88886666");
        invoiceData.put("buyerbank", "City Bank 6222000011112222");
        invoiceData.put("salername", "Test Org");
        invoiceData.put("invoiceamount", amount);
        invoiceData.put("totalamount", total);
        invoiceData.put("items", JSON.parseArray("[" + String.format(item, "t-pcs") + "," + String.format(item, "t-kg") + "]"));
        JSONObject payload = new JSONObject();
        payload.put("invoiceData", invoiceData);
        payload.put("BillInfos", JSON.parseArray("[{contractno:'" + contractNo + "',systemsource:'X_Y_INCONTRACT'}]"));
        return payload;
    }

    static {
        seed("[{entity:'bos_org',id:900,name:'Test Org'},{entity:'bd_currency',id:901,name:'CNY'},"
                + "{entity:'bd_accountbooks',id:902,org:900,basecurrency:901},{entity:'bd_bizpartner',id:903,name:'Test Buyer'},"
                + "{entity:'bd_measureunits',id:904,name:'t-pcs',enable:'1'},{entity:'bd_measureunits',id:905,name:'t-kg',enable:'0'},"
                + "{entity:'bd_project',id:906,name:'Tower'}]");
    }

    private static void seedContract(long id, String contractNo) {
        seed("[{entity:'pmct_incontract',id:" + id + ",billno:'" + contractNo + "',project:906}]");
    }

    @Test
    void updateContractFieldAddsTheTwoKnownDeltas() {
        seed("[{entity:'pmct_outcontract',id:1101,totalapplyoftaxamount:100,totalrealoftaxamount:1000}]");
        service.updateContractField(1101L, amounts("reimbursedamt", 30, "paidamt", -200, "other", 5));
        DynamicObject contract = load("pmct_outcontract", 1101L);
        assertEquals(0, new BigDecimal("130").compareTo(contract.getBigDecimal("totalapplyoftaxamount")));
        assertEquals(0, new BigDecimal("800").compareTo(contract.getBigDecimal("totalrealoftaxamount")));
    }

    @Test
    void anEmptyMapIsRefusedAndNothingIsSaved() {
        seed("[{entity:'pmct_outcontract',id:1102,totalapplyoftaxamount:100,totalrealoftaxamount:1000},"
                + "{entity:'pmbs_contractpayitem',id:1103,contract:1102,paidamt:7}]");
        KDBizException error = assertThrows(KDBizException.class,
                () -> service.updateContractField(1102L, Collections.emptyMap()));
        assertEquals("更新字段集为空，请填写要更新的字段。", error.getMessage());
        assertThrows(KDBizException.class, () -> service.updateContractPayItemField(1103L, null));
        assertEquals(0, new BigDecimal("100").compareTo(load("pmct_outcontract", 1102L).getBigDecimal("totalapplyoftaxamount")));
        assertEquals(0, new BigDecimal("7").compareTo(load("pmbs_contractpayitem", 1103L).getBigDecimal("paidamt")));
    }

    @Test
    void updateContractPayItemFieldRollsPaidAndReimbursedIntoTheContract() {
        seed("[{entity:'pmct_outcontract',id:1201,billno:'OC-T',totalapplyoftaxamount:100,totalrealoftaxamount:1000},"
                + "{entity:'pmbs_contractpayitem',id:1202,contract:1201,paidamt:200,reimbursedamt:10}]");
        service.updateContractPayItemField(1202L, amounts("paidamt", 50, "reimbursedamt", 5));
        DynamicObject item = load("pmbs_contractpayitem", 1202L);
        DynamicObject contract = load("pmct_outcontract", 1201L);
        assertEquals("250 15", item.getBigDecimal("paidamt") + " " + item.getBigDecimal("reimbursedamt"));
        assertEquals("105 1050 OC-T", contract.getBigDecimal("totalapplyoftaxamount") + " "
                + contract.getBigDecimal("totalrealoftaxamount") + " " + contract.get("billno"));
    }
}
