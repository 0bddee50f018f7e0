/*
 * Contract operations the host calls: adding amount deltas to a contract or pay item, and storing
 * feed invoices sent as JSON, answering with a JSON reply.
 */
package kd.pmgt.pmct.api;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Map;

/**
 * @description : 合同通用接口
 */
public interface ContractService {

    void updateContractField(long contractPk, Map<String, BigDecimal> fieldToAmtMap);

    void updateContractPayItemField(long payItemId, Map<String, BigDecimal> fieldToAmtMap);

    JSONObject updateContractInvoiceInfo(JSONObject jsonObject);
}
