/*
 * Records invoices pushed in from an outside invoicing feed as output invoices, and keeps contract
 * and payment-item amount totals current. The JSON entry point updateContractInvoiceInfo hands the
 * payload to updateInvoiceInfo, which branches on issuetype (red or blue) and invoicestatus. A
 * cancel request marks an existing invoice cancelled; any other status builds a new invoice
 * through createInvoiceInfo, then submits and audits it in doInvoiceAuditOP. After a successful
 * cancel, updateContractInfo recalculates the income contract's invoiced totals from its checked,
 * non-cancelled invoices. Throughout, an empty result JSONObject means success, and a reply with
 * errorcode and errormsg means failure.
 */
package kd.pmgt.pmct.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.InvoiceStatusEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;
import kd.pmgt.pmbs.common.utils.NumberHelper;
import kd.pmgt.pmbs.common.utils.TextHelper;
import kd.pmgt.pmct.api.ContractService;

/**
 * @description : 合同通用接口
 */
public class ContractServiceImpl implements ContractService {

    /**
     * Compared with the payload's issuetype: "0" takes the blue-invoice branch and "1" the
     * red-invoice branch in updateInvoiceInfo.
     */
    public static final String BILLPROPERTY_BLUE="0";
    public static final String BILLPROPERTY_RED="1";
    public static final String INVOICESTATUS_3="3";
    /**
     * Compared with the payload's invoicestatus; a match sends both branches to the cancel path
     * instead of creating an invoice.
     */
    public static final String INVOICESTATUS_6="6";
    private static final Log log = LogFactory.getLog(ContractServiceImpl.class);

    /**
     * Each map value is a delta added to a stored total, so a negative value lowers it. Only the
     * keys "reimbursedamt" (added to totalapplyoftaxamount) and "paidamt" (added to
     * totalrealoftaxamount) change anything; other keys are skipped. Example: a stored
     * totalapplyoftaxamount of 100 with {reimbursedamt: 30} is saved as 130.
     */
    @Override
    public void updateContractField(long contractPk, Map<String, BigDecimal> fieldToAmtMap) {
        // Rejects a null or empty map before anything is loaded, so no save happens for a call
        // with nothing to change.
        if(fieldToAmtMap == null || fieldToAmtMap.isEmpty()){
            throw new KDBizException(ResManager.loadKDString(
                    "更新字段集为空，请填写要更新的字段。", "ContractServiceImpl_0", "pmgt-pmct-mservice"));
        }
        DynamicObject contract =
                BusinessDataServiceHelper.loadSingle(contractPk, "pmct_outcontract");
        for(Map.Entry<String, BigDecimal> entry: fieldToAmtMap.entrySet()){
            String fieldName = entry.getKey();
            BigDecimal amount = entry.getValue();
            if(StringUtils.equals(fieldName, "reimbursedamt")){
                BigDecimal totalApplyOfTaxAmount = (BigDecimal) contract.get("totalapplyoftaxamount");
                contract.set("totalapplyoftaxamount", totalApplyOfTaxAmount.add(amount));
            } else if(StringUtils.equals(fieldName, "paidamt")){
                BigDecimal totalRealOfTaxAmount = (BigDecimal) contract.get("totalrealoftaxamount");
                contract.set("totalrealoftaxamount", totalRealOfTaxAmount.add(amount));
            }
        }
        // All increments are collected on the one loaded object and written with a single update.
        SaveServiceHelper.update(contract);
    }

    /**
     * Every key in the map is applied to the payment item itself, as field = stored value + delta.
     * The two known keys also roll the same delta into the linked outgoing contract. Example:
     * paidamt 50 on an item holding 200, whose contract holds totalrealoftaxamount 1000, saves the
     * item as 250 and the contract as 1050. Because stored values are read and added to, each key
     * must name a decimal field on the item.
     */
    @Override
    public void updateContractPayItemField(long payItemId, Map<String, BigDecimal> fieldToAmtMap) {
        if(fieldToAmtMap == null || fieldToAmtMap.isEmpty()){
            throw new KDBizException(ResManager.loadKDString( "更新字段集为空，请填写要更新的字段。", "ContractServiceImpl_0", "pmgt-pmct-mservice"));
        }
        DynamicObject payItemObj = BusinessDataServiceHelper.loadSingle(payItemId,"pmbs_contractpayitem");
        DynamicObject contract = (DynamicObject) payItemObj.get("contract");
        QFilter idFilter = new QFilter("id", "=", contract.getPkValue());
        // Reloads the contract with only the two total fields, so the later update touches just
        // those columns and not the reference object held by the payment item.
        contract = BusinessDataServiceHelper.loadSingle("pmct_outcontract", "totalapplyoftaxamount,totalrealoftaxamount", new QFilter[]{idFilter});
        for(Map.Entry<String, BigDecimal> entry: fieldToAmtMap.entrySet()){
            String fieldName = entry.getKey();
            BigDecimal amount = entry.getValue();
            BigDecimal oldAmount = (BigDecimal) payItemObj.get(fieldName);
            payItemObj.set(fieldName, oldAmount.add(amount));
            if(StringUtils.equals(fieldName, "reimbursedamt")){
                BigDecimal totalApplyOfTaxAmount = (BigDecimal) contract.get("totalapplyoftaxamount");
                contract.set("totalapplyoftaxamount", totalApplyOfTaxAmount.add(amount));
            } else if(StringUtils.equals(fieldName, "paidamt")){
                BigDecimal totalRealOfTaxAmount = (BigDecimal) contract.get("totalrealoftaxamount");
                contract.set("totalrealoftaxamount", totalRealOfTaxAmount.add(amount));
            }
        }
        // The item and the contract are saved by two separate update calls, item first.
        SaveServiceHelper.update(payItemObj);
        SaveServiceHelper.update(contract);
    }

    @Override
    public JSONObject updateContractInvoiceInfo(JSONObject jsonObject) {
        // Logs the whole incoming payload before it is processed.
        log.info("doCustomService params:{}",jsonObject);
        return updateInvoiceInfo(jsonObject);
    }

    /**
     * 计算合计金额
     * @param singleContract 合同对象
     */
    private void  calAmount(DynamicObject singleContract){
        // Selects this contract's output invoices that are checked and not cancelled; only those
        // count toward the invoiced totals.
        QFilter filter = new QFilter("contract", "=", Long.parseLong(singleContract.getPkValue().toString()));
        filter.and(new QFilter("invoicestatus", "!=",InvoiceStatusEnum.CANCEL_2.getValue()));
        filter.and(new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue()));
        // Totals start at zero and are rebuilt from all matching invoices rather than adjusted.
        // With no matching invoice both fields are therefore reset to zero.
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalOfTaxAmount = BigDecimal.ZERO;
        DynamicObject[] outInvoices = BusinessDataServiceHelper.load("pmct_outinvoice", "totaloftaxamount,totalamount",
                new QFilter[]{filter});
        if(outInvoices!=null&&outInvoices.length>0){
            for(DynamicObject outInvoice:outInvoices){
                totalAmount =  totalAmount.add(outInvoice.getBigDecimal("totalamount"));
                totalOfTaxAmount =  totalOfTaxAmount.add(outInvoice.getBigDecimal("totaloftaxamount"));
            }
        }
        // Only sets the fields in memory; the caller must save the contract.
        singleContract.set("totalinvoiceamount",totalAmount);
        singleContract.set("totalinvoiceoftaxamount",totalOfTaxAmount);
    }

    /**
     * 更新发票状态、发票主表信息
     * @param jsonObject 参数
     * @return JSONObject
     */
    protected JSONObject updateInvoiceInfo(JSONObject jsonObject) {
        JSONObject invoiceData = jsonObject.getJSONObject("invoiceData");
        JSONArray billInfo = jsonObject.getJSONArray("BillInfos");
        String invoiceNo = invoiceData.getString("invoiceno");
        String oriInvoiceCode = invoiceData.getString("originalinvoicecode");
        String oriInvoiceNo = invoiceData.getString("originalinvoiceno");
        // Only the first BillInfos entry is used; any further entries are not read.
        String billNo = billInfo.getJSONObject(0).getString("contractno");
        String resultStatus = invoiceData.getString("invoicestatus");
        String formType = invoiceData.getString("issuetype");
        // The source type is the third "_"-separated segment of systemsource, e.g.
        // "X_Y_INCONTRACT" gives "INCONTRACT". A value with fewer than three segments throws
        // ArrayIndexOutOfBoundsException.
        String sourceType = billInfo.getJSONObject(0).getString("systemsource").split("_")[2];
        JSONObject result = new JSONObject();
        //根据发票开票状态做不同操作
        if (StringUtils.equals(formType,BILLPROPERTY_RED)) {

            //发票作废
            if(StringUtils.equals(resultStatus, INVOICESTATUS_6)){
                result = updateOutInvoiceInfo(BILLPROPERTY_RED, invoiceNo, oriInvoiceCode, oriInvoiceNo);
                //更新合同金额
                if(result.isEmpty()){
                    updateContractInfo(sourceType,billNo);
                }
            } else {
                result = createRedInvoice(jsonObject);
            }
        }else if(StringUtils.equals(formType,BILLPROPERTY_BLUE)) {
            //发票作废
            if(StringUtils.equals(resultStatus, INVOICESTATUS_6)){
                result = updateOutInvoiceInfo(BILLPROPERTY_BLUE, invoiceNo, oriInvoiceCode, oriInvoiceNo);
                //更新合同金额
                if(result.isEmpty()){
                    updateContractInfo(sourceType,billNo);
                }
            } else {
                result = createBlueInvoice(jsonObject);
            }
        }
        //组装成功错误信息返回
        if(result.isEmpty()){
            result.put("errorcode", "0000");
            result.put("errormsg", "success");
        }
        return result;
    }

    //蓝字发票
    private JSONObject createBlueInvoice(JSONObject jsonObject) {
        JSONObject invoiceData = jsonObject.getJSONObject("invoiceData");
        // Can return an already stored invoice with the same number and code, in which case the
        // fields below overwrite it before it is submitted again.
        DynamicObject outInvoiceDynamicObj = createInvoiceInfo(jsonObject);
        //设置属性
        outInvoiceDynamicObj.set("invoicestatus",InvoiceStatusEnum.NORMAL_0.getValue());
        BigDecimal totalAmount = invoiceData.getBigDecimal("invoiceamount");
        outInvoiceDynamicObj.set("totalamount",totalAmount);
        BigDecimal totalOfTaxAmount = invoiceData.getBigDecimal("totalamount");
        outInvoiceDynamicObj.set("totaloftaxamount",totalOfTaxAmount);
        outInvoiceDynamicObj.set("totaltax",NumberHelper.subtract(totalOfTaxAmount,totalAmount));
        OperationResult operationResultSubmit = OperationServiceHelper.executeOperate("submit", "pmct_outinvoice", new DynamicObject[]{outInvoiceDynamicObj},
                create(OperateOption.create(), true));
        //返回异常信息
        return doInvoiceAuditOP(outInvoiceDynamicObj, operationResultSubmit);
    }

    //红字发票
    private JSONObject createRedInvoice(JSONObject jsonObject) {
        JSONObject invoiceData = jsonObject.getJSONObject("invoiceData");
        DynamicObject outInvoiceDynamicObj = createInvoiceInfo(jsonObject);
        //设置属性

        outInvoiceDynamicObj.set("invoicestatus",InvoiceStatusEnum.NORMAL_0.getValue());
        BigDecimal totalAmount = invoiceData.getBigDecimal("invoiceamount");
        outInvoiceDynamicObj.set("totalamount",totalAmount);
        BigDecimal totalOfTaxAmount = invoiceData.getBigDecimal("totalamount");
        outInvoiceDynamicObj.set("totaloftaxamount",totalOfTaxAmount);
        // For red invoices the amounts arrive as given in the payload; updateOutInvoiceInfo later
        // negates stored red totals when comparing them with the original.
        outInvoiceDynamicObj.set("totaltax",NumberHelper.subtract(totalOfTaxAmount,totalAmount));
        //进行反关联原发票
        String oriInvoiceCode = invoiceData.getString("originalinvoicecode");
        String oriInvoiceNo = invoiceData.getString("originalinvoiceno");
        DynamicObject oriInvoiceDynamicObj = BusinessDataServiceHelper.loadSingle("pmct_outinvoice",
                "billno, billstatus, creator, auditor, org, auditdate, createtime, modifytime, modifier, invoicetype, connecttype, invoicecode, invoiceno, invoicedate, contract, project, source, invoicestatus, totalamount, totaltax, totaloftaxamount, currency, isclaimed, isprepay, isstate, buyer, buyertaxno, buyerbank, buyeraccount, buyeraddress, buyerphone, seller, sellertaxno, sellerbank, selleraccount, selleraddress, sellerphone, reverseinvoice",
                new QFilter[]{new QFilter("invoicecode", "=", oriInvoiceCode), new QFilter("invoiceno", "=", oriInvoiceNo)});

        if (oriInvoiceDynamicObj != null) {
            String reverseInvoiceId = oriInvoiceDynamicObj.getPkValue().toString();
            // Loads the original again with the full entity type, so the reverse-invoice row
            // refers to a complete invoice object.
            DynamicObjectType dt = EntityMetadataCache.getDataEntityType("pmct_outinvoice");
            DynamicObject invoiceF7 = BusinessDataServiceHelper.loadSingle(reverseInvoiceId, dt);
            DynamicObjectCollection reverseInvoiceCollection = outInvoiceDynamicObj.getDynamicObjectCollection("reverseinvoice");
            // Each reverse-invoice row holds its referenced invoice in fbasedataid, the field
            // updateOutInvoiceInfo matches on.
            DynamicObject reverseInvoice = reverseInvoiceCollection.addNew();
            reverseInvoice.set("fbasedataid",invoiceF7);

        }
        OperationResult operationResultSubmit = OperationServiceHelper.executeOperate("submit", "pmct_outinvoice", new DynamicObject[]{outInvoiceDynamicObj},
                create(OperateOption.create(), true));
        //返回异常信息
        return doInvoiceAuditOP(outInvoiceDynamicObj, operationResultSubmit);
    }

    /**
     * Audit runs only after submit succeeded, so a failed submit never reaches audit. On success
     * of both the result stays empty. On either failure, the messages of every validation error
     * are joined with no separator into errormsg, with errorcode "2001".
     */
    private JSONObject doInvoiceAuditOP(DynamicObject outInvoiceDynamicObj,
            OperationResult operationResultSubmit) {
        JSONObject result = new JSONObject();
        StringBuilder errors = new StringBuilder();
        if (operationResultSubmit.isSuccess()) {
            OperationResult operationResultAudit = OperationServiceHelper.executeOperate("audit", "pmct_outinvoice", new DynamicObject[]{outInvoiceDynamicObj},
                    create(OperateOption.create(), true));
            if(!operationResultAudit.isSuccess()){
                ValidateResultCollection validateResult = operationResultAudit.getValidateResult();
                List<ValidateResult> validateErrors = validateResult.getValidateErrors();
                for (ValidateResult errorInfo : validateErrors) {
                    errorInfo.getAllErrorInfo().forEach(item -> {
                        errors.append(item.getMessage());
                    });
                }
                result.put("errorcode", "2001");
                result.put("errormsg", errors.toString());
                return result;
            }
         return result;
        }
        // Reached only when submit failed; the same error collection is built from the submit
        // result.
        ValidateResultCollection validateResult = operationResultSubmit.getValidateResult();
        List<ValidateResult> validateErrors = validateResult.getValidateErrors();
        for (ValidateResult errorInfo : validateErrors) {
            errorInfo.getAllErrorInfo().forEach(item -> {
                errors.append(item.getMessage());
            });
        }
        result.put("errorcode", "2001");
        result.put("errormsg", errors.toString());
        return result;
    }

    /**
     * 更新发票状态
     * */
    private JSONObject updateOutInvoiceInfo(String formType, String invoiceNo, String oriInvoiceCode, String oriInvoiceNo) {
        JSONObject result = new JSONObject();
        DynamicObject outInvoiceObj = BusinessDataServiceHelper.loadSingle("pmct_outinvoice",
                "billno, billstatus, creator, auditor, org, auditdate, createtime, modifytime, modifier, invoicetype, connecttype, invoicecode, invoiceno, invoicedate, contract, project, source, invoicestatus, totalamount, totaltax, totaloftaxamount, currency, isclaimed, isprepay, isstate, buyer, buyertaxno, buyerbank, buyeraccount, buyeraddress, buyerphone, seller, sellertaxno, sellerbank, selleraccount, selleraddress, sellerphone, reverseinvoice",
                new QFilter[]{new QFilter("invoiceno", "=", invoiceNo),
                        new QFilter("invoicestatus", "<>", InvoiceStatusEnum.CANCEL_2.getValue())});
        if (outInvoiceObj == null) {
            // The error text is built with String.format before being passed as the resource text,
            // so the invoice number is part of it.
            String errorCode = formType.equals(BILLPROPERTY_RED) ? "4040" : "1001";
            result.put("errorcode", errorCode);
            result.put("errormsg", ResManager.loadKDString(String.format("需要作废的发票为空，发票编码【%s】。", invoiceNo), "ContractServiceImpl_3", "pmgt-pmct-mservice"));
            return result;
        }
        outInvoiceObj.set("invoicestatus", InvoiceStatusEnum.CANCEL_2.getValue());
        // formType is compared with equals on the constant's string, so it must be non-null here;
        // updateInvoiceInfo only calls with one of the two constants.
        if (formType.equals(BILLPROPERTY_BLUE)) { // 蓝字发票另外处理
            SaveServiceHelper.update(outInvoiceObj);
        } else {
            DynamicObject oriInvoiceDynamicObj = BusinessDataServiceHelper.loadSingle("pmct_outinvoice",
                    "billno, billstatus, creator, auditor, org, auditdate, createtime, modifytime, modifier, invoicetype, connecttype, invoicecode, invoiceno, invoicedate, contract, project, source, invoicestatus, totalamount, totaltax, totaloftaxamount, currency, isclaimed, isprepay, isstate, buyer, buyertaxno, buyerbank, buyeraccount, buyeraddress, buyerphone, seller, sellertaxno, sellerbank, selleraccount, selleraddress, sellerphone, reverseinvoice",
                    new QFilter[]{new QFilter("invoicecode", "=", oriInvoiceCode), new QFilter("invoiceno", "=", oriInvoiceNo)});
            // The original is found by its own code and number, not through the red invoice; a red
            // invoice may have been created without a stored original, and then only it is saved.
            DynamicObjectCollection reverseInvoices = oriInvoiceDynamicObj == null ? null : oriInvoiceDynamicObj.getDynamicObjectCollection("reverseinvoice");
            if (reverseInvoices != null && reverseInvoices.size() > 0) {
                // Drops the row that points to the red invoice being cancelled, so only the
                // remaining red invoices are counted.
                reverseInvoices.removeIf(reverseInvoice -> reverseInvoice.getDynamicObject("fbasedataid").get("id").equals(outInvoiceObj.getPkValue()));

                if (reverseInvoices.size() > 0) {
                    Set<Long> reverseIds = reverseInvoices.stream()
                            .map(reverse -> Long.parseLong(reverse.getDynamicObject("fbasedataid").get("id").toString()))
                            .collect(Collectors.toSet());
                    DynamicObject[] redInvoices = BusinessDataServiceHelper.load("pmct_outinvoice", "totaloftaxamount",
                            new QFilter[]{new QFilter("id", "in", reverseIds)});
                    // Red totals are negated before summing, so the comparison is against a
                    // positive figure. Example: an original of 1000 with one remaining red invoice
                    // of -1000 sums to 1000 and is marked red-punched; with only -400 left it sums
                    // to 400 and goes back to normal.
                    BigDecimal totalOfTaxAmount = BigDecimal.ZERO;
                    for (DynamicObject redInvoice : redInvoices) {
                        totalOfTaxAmount = totalOfTaxAmount.add(BigDecimal.ZERO.subtract(redInvoice.getBigDecimal("totaloftaxamount")));
                    }
                    if (oriInvoiceDynamicObj.getBigDecimal("totaloftaxamount").compareTo(totalOfTaxAmount) == 0) {
                        oriInvoiceDynamicObj.set("invoicestatus", InvoiceStatusEnum.REDPUNCHING_3.getValue());
                    } else {
                        oriInvoiceDynamicObj.set("invoicestatus", InvoiceStatusEnum.NORMAL_0.getValue());
                    }
                } else {
                    // With no red invoice left, the original returns to normal status.
                    oriInvoiceDynamicObj.set("invoicestatus", InvoiceStatusEnum.NORMAL_0.getValue());
                }
            }
            // Saves the cancelled red invoice and the original, if stored, together in one save call.
            SaveServiceHelper.save(oriInvoiceDynamicObj == null ? new DynamicObject[]{outInvoiceObj} : new DynamicObject[]{outInvoiceObj, oriInvoiceDynamicObj});
        }
        return result;
    }
    /**
     * 更新合同金额
     * @param sourceType          来源类型
     * @param billNo  合同编号
     */
    private void updateContractInfo(String sourceType, String billNo) {
        switch (sourceType) {
            case "INCONTRACT":
            case "INCOMEAPPLY":
            case "CONSETTLE":
                updateInContractInvoiceAmount(billNo);
                break;
            default:
                break;
        }
    }

    /**
     * 更新合同请款单对应合同发票金额
     * @param contractNo 参数
     */
    private void updateInContractInvoiceAmount(String contractNo) {
        DynamicObject contractObj = BusinessDataServiceHelper.loadSingle("pmct_incontract", "billno, billstatus, creator, auditor, modifier, auditdate, createtime, modifytime, contracttype, org, fiaccountorg, bizaccountorg, ismulticontract, otherpart, ismulticurrency, stdcurrency, currency, exratetable, exchangedate, exchangerate, signamount, stdtaxamount, stdoriginalamount, ismultirate, originaloftaxamount, taxrate, avgtaxrate, taxamount, originalamount, signdate, project, isonlist, contstatus, versionnumber, lastversionnumber, hasconttext, billname, description, totalsettleamount, totalsettleoftaxamount, totalapplyamount, totalapplyoftaxamount, totalrevisionamount, totalrevisionoftaxamount, totalclaimamount, totalclaimoftaxamount, totalamount, totalinvoiceamount, totalinvoiceoftaxamount, totalrealamount, totalrealoftaxamount, performtaxamount, appamount, apptaxamount, totaloftaxamount, totalcalofamt, totalcaloftaxamt, totalnotcalofamt, totalnotcaloftaxamt, paydirection, imageno, refcontract, contractstatus, signaddressdetail, signaddress, auditassign, partaperson, partaphone, partbperson, partbphone, partotherperson, partotherphone, electronicsign, signtype, usersign, customersign, thirdpartysign, totaladditionamount, totaladditionoftaxamt, parta, partb, multipartsettlement, multipaytype, radiofield, radiofield1, openedcontract, budgetitem",
                new QFilter[]{new QFilter("billno", "=", contractNo)});
        if(contractObj !=null){
            calAmount(contractObj);
            SaveServiceHelper.update(contractObj);
        }
    }
    /**
     * 创建发票
     * @param jsonObject 发票参数
     */
    private DynamicObject createInvoiceInfo(JSONObject jsonObject) {

        JSONObject invoiceData = jsonObject.getJSONObject("invoiceData");
        Date invoiceDate = invoiceData.getDate("issuetime");
        String invoiceNo = invoiceData.getString("invoiceno");
        String invoiceCode = invoiceData.getString("invoicecode");
        String invoiceType = invoiceData.getString("invoicetype");
        JSONArray billInfo = jsonObject.getJSONArray("BillInfos");
        String billNo =billInfo.getJSONObject(0).getString("contractno");
        String sourceType = billInfo.getJSONObject(0).getString("systemsource").split("_")[2];
        JSONObject billOrg = invoiceData.getJSONObject("orgid");
        JSONArray entries = invoiceData.getJSONArray("items");

        //已存在则不在生成，校验唯一性
        if (QueryServiceHelper.exists("pmct_outinvoice",
                new QFilter[]{new QFilter("invoiceno", "=", invoiceNo),
                        new QFilter("invoicecode", "=", invoiceCode)})) {
            return BusinessDataServiceHelper.loadSingle("pmct_outinvoice",
                    "billno, billstatus, creator, auditor, org, auditdate, createtime, modifytime, modifier, invoicetype, connecttype, invoicecode, invoiceno, invoicedate, contract, project, source, invoicestatus, totalamount, totaltax, totaloftaxamount, currency, isclaimed, isprepay, isstate, buyer, buyertaxno, buyerbank, buyeraccount, buyeraddress, buyerphone, seller, sellertaxno, sellerbank, selleraccount, selleraddress, sellerphone, reverseinvoice",
                    new QFilter[]{new QFilter("invoiceno", "=", invoiceNo),
                            new QFilter("invoicecode", "=", invoiceCode)});
        }

        MainEntityType outInvoiceType = EntityMetadataCache.getDataEntityType("pmct_outinvoice");
        // The id is generated before any field is set, so the bill-number rule below sees an
        // object that already has its key.
        DynamicObject outInvoiceDynamicObj = new DynamicObject(outInvoiceType, ORM.create().genLongId(outInvoiceType));
        //设置基础属性
        outInvoiceDynamicObj.set("source", "05");
        outInvoiceDynamicObj.set("isclaimed", true);
        outInvoiceDynamicObj.set("isused", false);

        //设置单据编码
        Long orgId = Long.parseLong(billOrg.getString("id"));
        boolean existCodeRule = CodeRuleServiceHelper.isExist("pmct_outinvoice", outInvoiceDynamicObj, orgId+"");
        if (existCodeRule) {
            String billNumber = CodeRuleServiceHelper.getNumber("pmct_outinvoice", outInvoiceDynamicObj, orgId+"");
            outInvoiceDynamicObj.set("billno", billNumber);
        } else {
            // Without a code rule, the number is "Output_" followed by the time to the millisecond
            // and a four-digit random suffix. nextInt(9999) gives 0 to 9998, and %04d pads it, so
            // 42 becomes "0042".
            String nowTime = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
            SecureRandom secureRandom = new SecureRandom();
            String randomNum = String.format("%04d", secureRandom.nextInt(9999));
            outInvoiceDynamicObj.set("billno", "Output_" + nowTime + "_" + randomNum);
        }

        //设置发票属性
        outInvoiceDynamicObj.set("invoicecode", invoiceCode);

        //按购方名称匹配往来单位,设置购方信息
        String buyerName = invoiceData.getString("buyername");
        if (buyerName != null && !buyerName.isEmpty()) {
            QFilter buyerFilter = new QFilter("name", "=", buyerName);
            DynamicObject buyer = BusinessDataServiceHelper.loadSingle("bd_bizpartner", "name", new QFilter[]{buyerFilter});
            if (buyer != null) {
                outInvoiceDynamicObj.set("buyer", buyer);
            }
        }
        outInvoiceDynamicObj.set("buyertaxno", invoiceData.getString("buyertaxno"));
        String buyerAddress = invoiceData.getString("buyeraddr");
        // One address string feeds two fields: TextHelper takes the address part for buyeraddress
        // and the phone number part for buyerphone. The bank string is split the same way into
        // bank name and account.
        outInvoiceDynamicObj.set("buyeraddress", TextHelper.getAddress(buyerAddress));
        outInvoiceDynamicObj.set("buyerphone", TextHelper.getPhoneNum(buyerAddress));
        String buyerBank = invoiceData.getString("buyerbank");
        outInvoiceDynamicObj.set("buyerbank", TextHelper.getBankName(buyerBank));
        outInvoiceDynamicObj.set("buyeraccount", TextHelper.getBankNum(buyerBank));
        //设置销方信息
        String sellerName = invoiceData.getString("salername");
        if (sellerName != null && !sellerName.isEmpty()) {
            QFilter saleFilter = new QFilter("name", "=", sellerName);
            // The seller is looked up among organizations, not business partners, by exact name.
            DynamicObject seller = BusinessDataServiceHelper.loadSingle("bos_org", "name", new QFilter[]{saleFilter});
            if (seller != null) {
                outInvoiceDynamicObj.set("seller", seller);
            }
        }

        outInvoiceDynamicObj.set("sellertaxno", invoiceData.getString("salertaxno"));
        String sellerAddress = invoiceData.getString("saleraddr");
        outInvoiceDynamicObj.set("selleraddress", TextHelper.getAddress(sellerAddress));
        outInvoiceDynamicObj.set("sellerphone", TextHelper.getPhoneNum(sellerAddress));
        String sellerBank = invoiceData.getString("salerbank");
        outInvoiceDynamicObj.set("sellerbank", TextHelper.getBankName(sellerBank));
        outInvoiceDynamicObj.set("selleraccount", TextHelper.getBankNum(sellerBank));

        //设置明细信息
        DynamicObjectCollection entityEntries = outInvoiceDynamicObj.getDynamicObjectCollection("entryentity");
        // Adds one entry row per item in the payload, in payload order. A missing items array
        // makes this loop throw.
        for (Object json : entries) {
            JSONObject jsonEntry = (JSONObject) json;
            DynamicObject entity = entityEntries.addNew();

            entity.set("name", jsonEntry.getString("goodsname"));
            entity.set("model", jsonEntry.getString("specification"));
            // Resolved through getUnit, so an unknown or disabled unit name leaves the row's unit
            // empty.
            entity.set("unit", getUnit(jsonEntry.getString("unit")));
            entity.set("qty", jsonEntry.getString("num"));
            entity.set("oftaxprice", jsonEntry.getString("taxunitprice"));
            // The payload rate is multiplied by one hundred, so a fraction such as 0.13 is stored
            // as 13; the last argument is passed as 4.
            entity.set("taxvalue", NumberHelper.multiply(NumberHelper.ONE_HUNDRED, jsonEntry.getBigDecimal("taxrate"), 4));
            entity.set("oftaxamount", jsonEntry.getString("taxamount"));
            entity.set("tax", jsonEntry.getString("tax"));
            entity.set("price", jsonEntry.getString("unitprice"));
            entity.set("amount", jsonEntry.getString("amount"));
        }

        //设置table输入属性
        outInvoiceDynamicObj.set("entryentity", entityEntries);
        outInvoiceDynamicObj.set("invoiceno", invoiceNo);
        outInvoiceDynamicObj.set("invoicetype", switchInvoiceType(invoiceType));
        outInvoiceDynamicObj.set("invoicedate", invoiceDate);
        //组织存在时设置组织及币种
        boolean exist = QueryServiceHelper.exists("bos_org", orgId);
        if(exist){
            DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
            outInvoiceDynamicObj.set("org", org);
            outInvoiceDynamicObj.set("createorg", org);

            //默认组织默认币种
            DynamicObject currencyObj = CurrencyHelper.getCurrency(org.getLong("id"));
            outInvoiceDynamicObj.set("currency",  currencyObj);
        }
        outInvoiceDynamicObj.set("billstatus", "A");

        // The contract and its project are linked only when a contract with the BillInfos number
        // exists and the source type is one of the three listed; otherwise both stay empty. All
        // three branches set the same two fields.
        if (QueryServiceHelper.exists("pmct_contractf7", new QFilter[]{new QFilter("billno", "=", billNo)})) {
            DynamicObject contractF7 = BusinessDataServiceHelper.loadSingle("pmct_contractf7", "id,project", new QFilter[]{new QFilter("billno", "=", billNo)});
            if (StringUtils.equals("INCONTRACT", sourceType)) {
                outInvoiceDynamicObj.set("contract", contractF7);
                outInvoiceDynamicObj.set("project", contractF7.getDynamicObject("project"));
            } else if (StringUtils.equals("INCOMEAPPLY", sourceType)) {
                outInvoiceDynamicObj.set("contract", contractF7);
                outInvoiceDynamicObj.set("project", contractF7.getDynamicObject("project"));
            } else if (StringUtils.equals("CONSETTLE", sourceType)) {
                outInvoiceDynamicObj.set("contract", contractF7);
                outInvoiceDynamicObj.set("project", contractF7.getDynamicObject("project"));
            }
        }
        return outInvoiceDynamicObj;
    }

    /**
     * 置换发票类型
     * @param invoiceType 类型
     * @return
     */
    private Object switchInvoiceType(String invoiceType) {
        String type = "1";
        switch (invoiceType) {
            case "007":
                type = "3";
                break;
            case "026":
                type = "1";
                break;
            case "004":
                type = "4";
                break;
            case "028":
                type = "2";
                break;
            default:
                break;
        }
        return type;
    }

    /**
     * 置换单位
     * @param unitName 单位
     * @return
     */
    protected Object getUnit(String unitName) {
        DynamicObject unitObject = null;
        if (StringUtils.isEmpty(unitName)) {
            return null;
        }
        // The exists check only guards the load; the load repeats the same filters.
        boolean unitExists = QueryServiceHelper.exists("bd_measureunits",
                new QFilter[]{new QFilter("name", "=", unitName),
                        new QFilter("enable", "=", "1")});
        if (unitExists) {
            DynamicObject[] unitObjects = BusinessDataServiceHelper.load("bd_measureunits", "name,number",
                    new QFilter[]{new QFilter("name", "=", unitName),
                            new QFilter("enable", "=", "1")});
            if (ArrayUtils.isNotEmpty(unitObjects)) {
                unitObject = unitObjects[0];
            }

        }
        return unitObject;
    }

    /**
     * Sets the ishasright variable to "true" on the option when the flag is set. Every call in
     * this class passes true, so each submit and audit here carries that variable.
     */
    private OperateOption create(OperateOption option, boolean isHasRight) {
        if (isHasRight) {
            option.setVariableValue("ishasright", Boolean.TRUE.toString());
        }
        return option;
    }
}
