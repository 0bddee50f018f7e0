/*
 * Exercises the contract service against records stored through the example host's seed method,
 * then reloads them from the store to check the saved fields. The amount tests check that the
 * given deltas are added to running totals, and that an empty or null map is refused before
 * anything is saved. The invoice tests build feed payloads with payload() and send blue, red and
 * cancel messages in sequence. They then check the reply codes, the invoice statuses, the links
 * from an original to its red invoices and the contract's invoice totals. Shared reference data
 * with ids 900 to 906 is seeded once in the static block.
 */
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

    /**
     * One service instance serves every test; it holds no state of its own that the tests depend
     * on.
     */
    private final ContractServiceImpl service = new ContractServiceImpl();

    private static void seed(String records) {
        ExampleHost.seed(JSON.parseArray(records));
    }

    /**
     * Takes alternating keys and amounts: amounts("paidamt", 50, "x", 5) gives {paidamt=50, x=5}
     * in that order. An odd count of arguments fails on the missing amount, and a key that is not
     * a String fails the cast.
     */
    private static Map<String, BigDecimal> amounts(Object... keysAndAmounts) {
        Map<String, BigDecimal> amounts = new LinkedHashMap<>();
        for (int i = 0; i < keysAndAmounts.length; i += 2) {
            amounts.put((String) keysAndAmounts[i], new BigDecimal(keysAndAmounts[i + 1].toString()));
        }
        return amounts;
    }

    /**
     * Loads a record by primary key, for assertions on the fields that a call has saved.
     */
    private static DynamicObject load(String entity, Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    /**
     * Finds the invoice by its invoice number and loads only the listed fields. Each test uses
     * numbers of its own, so the filter matches one record.
     */
    private static DynamicObject invoice(String invoiceNo) {
        return BusinessDataServiceHelper.loadSingle("pmct_outinvoice", "billno,invoicestatus,billstatus,buyer,buyerphone,"
                + "buyeraccount,invoicetype,contract,project,currency,totaltax,entryentity,reverseinvoice",
                new QFilter[]{new QFilter("invoiceno", "=", invoiceNo)});
    }

    /** A feed payload for contract contractNo; original is "code/number" of the invoice a red one reverses. */
    private static JSONObject payload(String issueType, String status, String invoiceNo, String original,
            String contractNo, String amount, String total) {
        // A null original gives two null entries, so a blue invoice sends null original code and
        // number. "T-CODE/T-1401" splits into code T-CODE and number T-1401.
        String[] ori = original == null ? new String[2] : original.split("/");
        // The %s unit is filled with t-pcs for the first row and t-kg for the second. These match
        // units 904 (enable '1') and 905 (enable '0') seeded below.
        String item = "{goodsname:'Beam',specification:'std',unit:'%s',num:'1',taxunitprice:'1.13',taxrate:'0.13',"
                + "taxamount:'1.13',tax:'0.13',unitprice:'1',amount:'1'}";
        JSONObject invoiceData = new JSONObject();
        invoiceData.put("invoiceno", invoiceNo);
        invoiceData.put("invoicecode", "T-CODE");
        invoiceData.put("originalinvoicecode", ori[0]);
        invoiceData.put("originalinvoiceno", ori[1]);
        invoiceData.put("invoicestatus", status);
        // The tests send issuetype "0" for a blue invoice and "1" for a red one, and status "0"
        // for normal and "6" for a cancel.
        invoiceData.put("issuetype", issueType);
        invoiceData.put("issuetime", "2026-12-20 10:00:00");
        // The blue test expects this type code to be stored as invoicetype 3.
        invoiceData.put("invoicetype", "007");
        // Org 900 has account book 902 with base currency 901, which the blue test expects as the
        // invoice currency.
        invoiceData.put("orgid", JSON.parseObject("{id:'900'}"));
        invoiceData.put("buyername", "Test Buyer");
        // The address and the bank strings each end in a number; the blue test expects buyerphone
        // 010-88886666 and buyeraccount 6222000011112222, which are the trailing runs of digits
        // and '-'.
        invoiceData.put("buyeraddr", "1 Park Road 010-88886666");
        invoiceData.put("buyerbank", "City Bank 6222000011112222");
        invoiceData.put("salername", "Test Org");
        invoiceData.put("invoiceamount", amount);
        invoiceData.put("totalamount", total);
        invoiceData.put("items", JSON.parseArray("[" + String.format(item, "t-pcs") + "," + String.format(item, "t-kg") + "]"));
        JSONObject payload = new JSONObject();
        payload.put("invoiceData", invoiceData);
        // The contract is found by number, so contractNo must match the billno of a contract
        // seeded with seedContract or seedOriginalWithReds.
        payload.put("BillInfos", JSON.parseArray("[{contractno:'" + contractNo + "',systemsource:'X_Y_INCONTRACT'}]"));
        return payload;
    }

    static {
        // Runs once, when the class loads. The buyer name, the org name and both unit names here
        // must match the strings that payload() sends.
        seed("[{entity:'bos_org',id:900,name:'Test Org'},{entity:'bd_currency',id:901,name:'CNY'},"
                + "{entity:'bd_accountbooks',id:902,org:900,basecurrency:901},{entity:'bd_bizpartner',id:903,name:'Test Buyer'},"
                + "{entity:'bd_measureunits',id:904,name:'t-pcs',enable:'1'},{entity:'bd_measureunits',id:905,name:'t-kg',enable:'0'},"
                + "{entity:'bd_project',id:906,name:'Tower'}]");
    }

    /**
     * Each contract gets project 906, which the blue test expects to be copied onto the invoice.
     */
    private static void seedContract(long id, String contractNo) {
        seed("[{entity:'pmct_incontract',id:" + id + ",billno:'" + contractNo + "',project:906}]");
    }

    @Test
    void updateContractFieldAddsTheTwoKnownDeltas() {
        // The reimbursedamt delta goes to totalapplyoftaxamount and the paidamt delta to
        // totalrealoftaxamount, so 100 + 30 = 130 and 1000 − 200 = 800. The unknown key "other"
        // changes neither field.
        seed("[{entity:'pmct_outcontract',id:1101,totalapplyoftaxamount:100,totalrealoftaxamount:1000}]");
        service.updateContractField(1101L, amounts("reimbursedamt", 30, "paidamt", -200, "other", 5));
        DynamicObject contract = load("pmct_outcontract", 1101L);
        // compareTo ignores scale, so 130 and 130.00 both pass.
        assertEquals(0, new BigDecimal("130").compareTo(contract.getBigDecimal("totalapplyoftaxamount")));
        assertEquals(0, new BigDecimal("800").compareTo(contract.getBigDecimal("totalrealoftaxamount")));
    }

    @Test
    void anEmptyMapIsRefusedAndNothingIsSaved() {
        seed("[{entity:'pmct_outcontract',id:1102,totalapplyoftaxamount:100,totalrealoftaxamount:1000},"
                + "{entity:'pmbs_contractpayitem',id:1103,contract:1102,paidamt:7}]");
        // The empty map is refused with this exact message, and a null map for a pay item is
        // refused too. The stored 100 and 7 confirm that neither call saved anything.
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
        // The item becomes 200 + 50 = 250 and 10 + 5 = 15. The contract becomes 100 + 5 = 105
        // through reimbursed and 1000 + 50 = 1050 through paid, and its billno is kept.
        service.updateContractPayItemField(1202L, amounts("paidamt", 50, "reimbursedamt", 5));
        DynamicObject item = load("pmbs_contractpayitem", 1202L);
        DynamicObject contract = load("pmct_outcontract", 1201L);
        // This compares the text form, so the scale counts as well: "250" passes, but "250.00"
        // would not.
        assertEquals("250 15", item.getBigDecimal("paidamt") + " " + item.getBigDecimal("reimbursedamt"));
        assertEquals("105 1050 OC-T", contract.getBigDecimal("totalapplyoftaxamount") + " "
                + contract.getBigDecimal("totalrealoftaxamount") + " " + contract.get("billno"));
    }

    @Test
    void aBlueInvoiceIsStoredAuditedAndLinked() {
        seedContract(1301, "IC-T1");
        // The feed amounts are 100 before tax and 113 with tax; the invoice's totaltax is expected
        // to be 13, their difference.
        JSONObject reply = service.updateContractInvoiceInfo(payload("0", "0", "T-1301", null, "IC-T1", "100", "113"));
        assertEquals("{\"errorcode\":\"0000\",\"errormsg\":\"success\"}", reply.toJSONString());
        DynamicObject invoice = invoice("T-1301");
        assertTrue(invoice.get("billno").toString().startsWith("Output_"));
        // The stored status is normal ("0") and the bill is audited ("C").
        assertEquals("0 C 3 13", invoice.get("invoicestatus") + " " + invoice.get("billstatus") + " "
                + invoice.get("invoicetype") + " " + invoice.getBigDecimal("totaltax"));
        assertEquals("903 010-88886666 6222000011112222 1301 906 901", invoice.getDynamicObject("buyer").getPkValue() + " "
                + invoice.get("buyerphone") + " " + invoice.get("buyeraccount") + " " + invoice.getDynamicObject("contract").getPkValue()
                + " " + invoice.getDynamicObject("project").getPkValue() + " " + invoice.getDynamicObject("currency").getPkValue());
        DynamicObjectCollection rows = invoice.getDynamicObjectCollection("entryentity");
        assertEquals(904L, rows.get(0).getDynamicObject("unit").getPkValue());
        // The second row uses t-kg, whose unit is seeded with enable '0', and it is expected to
        // have no unit. The first row links to the enabled unit 904.
        assertEquals(null, rows.get(1).get("unit"));
        // The feed's rate of 0.13 is expected to be stored as 13.
        assertEquals(0, new BigDecimal("13").compareTo(rows.get(1).getBigDecimal("taxvalue")));
    }

    @Test
    void aRedInvoiceRefersToItsOriginal() {
        seedContract(1401, "IC-T2");
        service.updateContractInvoiceInfo(payload("0", "0", "T-1401", null, "IC-T2", "100", "113"));
        // The red invoice names T-1401 as its original, and its amounts are negative.
        JSONObject reply = service.updateContractInvoiceInfo(payload("1", "0", "T-1402", "T-CODE/T-1401", "IC-T2", "-100", "-113"));
        assertEquals("0000", reply.getString("errorcode"));
        DynamicObject red = invoice("T-1402");
        assertEquals("C", red.get("billstatus"));
        // The red invoice is expected to hold a reverseinvoice row whose fbasedataid is the blue
        // invoice's primary key.
        assertEquals(invoice("T-1401").getPkValue(),
                red.getDynamicObjectCollection("reverseinvoice").get(0).getDynamicObject("fbasedataid").getPkValue());
    }

    @Test
    void cancellingABlueInvoiceRebuildsTheContractTotals() {
        seedContract(1501, "IC-T3");
        service.updateContractInvoiceInfo(payload("0", "0", "T-1501", null, "IC-T3", "100", "113"));
        service.updateContractInvoiceInfo(payload("0", "0", "T-1502", null, "IC-T3", "200", "226"));
        // Status "6" cancels T-1501, which is then stored as "2". The contract totals then match
        // only the remaining invoice: 200 and 226.
        JSONObject reply = service.updateContractInvoiceInfo(payload("0", "6", "T-1501", null, "IC-T3", "100", "113"));
        assertEquals("0000", reply.getString("errorcode"));
        assertEquals("2", invoice("T-1501").get("invoicestatus"));
        DynamicObject contract = load("pmct_incontract", 1501L);
        assertEquals("200 226", contract.getBigDecimal("totalinvoiceamount") + " " + contract.getBigDecimal("totalinvoiceoftaxamount"));
        service.updateContractInvoiceInfo(payload("0", "6", "T-1502", null, "IC-T3", "200", "226"));
        // Once both are cancelled, the contract's total with tax falls to zero.
        assertEquals(0, BigDecimal.ZERO.compareTo(load("pmct_incontract", 1501L).getBigDecimal("totalinvoiceoftaxamount")));
    }

    /** Seeds contract id with an original of 1130 whose reverse rows hold red invoices of the given totals. */
    private static void seedOriginalWithReds(long id, String... redTotals) {
        // This contract has no project, and its billno is IC-<id>, which cancelRed uses to find
        // it.
        StringBuilder records = new StringBuilder("[{entity:'pmct_incontract',id:" + id + ",billno:'IC-" + id + "'}");
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < redTotals.length; i++) {
            // The red invoices take ids id+1, id+2 and so on; the original takes id+9, so at most
            // eight reds fit without an id clash.
            long redId = id + 1 + i;
            // Each red invoice is normal, audited and linked to the contract, and both of its
            // totals equal the given negative amount.
            records.append(",{entity:'pmct_outinvoice',id:").append(redId).append(",invoicecode:'T-CODE',invoiceno:'R-")
                    .append(redId).append("',invoicestatus:'0',billstatus:'C',contract:").append(id)
                    .append(",totalamount:").append(redTotals[i]).append(",totaloftaxamount:").append(redTotals[i]).append('}');
            // A comma goes before every row except the first, so the rows form a valid JSON array.
            rows.append(i == 0 ? "" : ",").append("{fbasedataid:").append(redId).append('}');
        }
        // The original has status "3" and lists every red invoice in its reverseinvoice rows.
        seed(records + ",{entity:'pmct_outinvoice',id:" + (id + 9) + ",invoicecode:'T-CODE',invoiceno:'O-" + id
                + "',invoicestatus:'3',billstatus:'C',contract:" + id + ",totalamount:1130,totaloftaxamount:1130,reverseinvoice:[" + rows + "]}]");
    }

    private JSONObject cancelRed(long contractId, long redId) {
        // This is a cancel ("6") of a red invoice ("1") that names O-<contractId> as its original;
        // the amounts are zero.
        return service.updateContractInvoiceInfo(payload("1", "6", "R-" + redId, "T-CODE/O-" + contractId, "IC-" + contractId, "0", "0"));
    }

    @Test
    void cancellingARedInvoiceDropsItFromTheOriginal() {
        // The two reds of −1130 each cover the original of 1130 twice.
        seedOriginalWithReds(1600, "-1130", "-1130");
        assertEquals("0000", cancelRed(1600, 1601).getString("errorcode"));
        assertEquals("2", invoice("R-1601").get("invoicestatus"));
        DynamicObject original = invoice("O-1600");
        // The remaining red still covers the original, so the original keeps status "3". Only red
        // 1602 stays in its rows.
        assertEquals("3", original.get("invoicestatus"));
        DynamicObjectCollection rows = original.getDynamicObjectCollection("reverseinvoice");
        assertEquals(1, rows.size());
        assertEquals(1602L, rows.get(0).getDynamicObject("fbasedataid").getPkValue());
        // The contract's total is 1130 from the original plus −1130 from the red still in force,
        // which gives 0; the cancelled red counts for nothing.
        assertEquals(0, BigDecimal.ZERO.compareTo(load("pmct_incontract", 1600L).getBigDecimal("totalinvoiceoftaxamount")));
        seedContract(1690, "IC-T6");
        // T-1699 was never stored, yet the red invoice that names it is accepted and can later be
        // cancelled.
        service.updateContractInvoiceInfo(payload("1", "0", "T-1691", "T-CODE/T-1699", "IC-T6", "-100", "-113"));
        assertEquals("0000", service.updateContractInvoiceInfo(payload("1", "6", "T-1691", "T-CODE/T-1699", "IC-T6", "0", "0")).getString("errorcode"));
        assertEquals("2", invoice("T-1691").get("invoicestatus"));
    }

    @Test
    void theOriginalGoesBackToNormalUnlessTheRemainingRedsCoverIt() {
        // After 1701 is cancelled, only −400 remains, which does not cover 1130, so the original
        // returns to "0".
        seedOriginalWithReds(1700, "-565", "-400");
        cancelRed(1700, 1701);
        assertEquals("0", invoice("O-1700").get("invoicestatus"));
        seedOriginalWithReds(1710, "-1130");
        // Cancelling the only red leaves no rows, so the original returns to "0" with an empty
        // reverseinvoice.
        cancelRed(1710, 1711);
        assertEquals("0", invoice("O-1710").get("invoicestatus"));
        assertEquals(0, invoice("O-1710").getDynamicObjectCollection("reverseinvoice").size());
    }

    @Test
    void cancellingAnUnknownOrCancelledInvoiceAnswersItsErrorCode() {
        seedContract(1801, "IC-T8");
        service.updateContractInvoiceInfo(payload("0", "0", "T-1801", null, "IC-T8", "100", "113"));
        service.updateContractInvoiceInfo(payload("0", "6", "T-1801", null, "IC-T8", "100", "113"));
        // A second cancel of a cancelled invoice answers 1001 and names the invoice in its
        // message.
        JSONObject again = service.updateContractInvoiceInfo(payload("0", "6", "T-1801", null, "IC-T8", "100", "113"));
        assertEquals("1001", again.getString("errorcode"));
        assertTrue(again.getString("errormsg").contains("T-1801"));
        // Cancelling a red invoice that was never stored answers 4040 and names its number. The
        // earlier cancel of T-1801 stands.
        JSONObject red = service.updateContractInvoiceInfo(payload("1", "6", "T-1899", "T-CODE/T-1801", "IC-T8", "0", "0"));
        assertEquals("4040", red.getString("errorcode"));
        assertTrue(red.getString("errormsg").contains("T-1899"));
        assertEquals("2", invoice("T-1801").get("invoicestatus"));
    }

    @Test
    void sendingAnAuditedInvoiceAgainAnswers2001AndChangesNothing() {
        seedContract(1901, "IC-T9");
        service.updateContractInvoiceInfo(payload("0", "0", "T-1901", null, "IC-T9", "100", "113"));
        // Resending an audited invoice with new amounts answers 2001, and the message holds the
        // bill status "C".
        JSONObject reply = service.updateContractInvoiceInfo(payload("0", "0", "T-1901", null, "IC-T9", "500", "565"));
        assertEquals("2001", reply.getString("errorcode"));
        assertTrue(reply.getString("errormsg").contains("C"));
        // The tax stays at 13 from the first send, not 65 from 565 − 500, and only one record
        // holds T-1901.
        assertEquals(0, new BigDecimal("13").compareTo(invoice("T-1901").getBigDecimal("totaltax")));
        assertEquals(1, BusinessDataServiceHelper.load("pmct_outinvoice", "id",
                new QFilter[]{new QFilter("invoiceno", "=", "T-1901")}).length);
    }
}
