/*
 * Stand-in for the host business platform: the submit and audit operations. Submit takes a bill in
 * status A (or none) to B, audit takes B to C; each saves the bill. Anything else fails with a reason.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operation, String entityName, DynamicObject[] records, OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject record : records) {
            Object status = record.get("billstatus");
            boolean submit = "submit".equals(operation) && (status == null || "".equals(status) || "A".equals(status));
            boolean audit = "audit".equals(operation) && "B".equals(status);
            if (submit || audit) {
                record.set("billstatus", submit ? "B" : "C");
                SaveServiceHelper.save(new DynamicObject[]{record});
            } else {
                result.getValidateResult().getValidateErrors().add(new ValidateResult(String.format(
                        "Cannot %s %s %s: its bill status is %s.", operation, entityName, record.get("billno"), status)));
            }
        }
        return result;
    }
}
