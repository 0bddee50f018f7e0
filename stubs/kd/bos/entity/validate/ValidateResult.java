/* Stand-in for the host business platform: a validation error with its messages. */
package kd.bos.entity.validate;

import java.util.Collections;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResult {

    private final List<OperateErrorInfo> allErrorInfo;

    public ValidateResult(String message) {
        allErrorInfo = Collections.singletonList(new OperateErrorInfo(message));
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }
}
