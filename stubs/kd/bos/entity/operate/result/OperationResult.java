/* Stand-in for the host business platform: the outcome of an operation; it succeeds when no error is held. */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {

    private final ValidateResultCollection validateResult = new ValidateResultCollection();

    public boolean isSuccess() {
        return validateResult.getValidateErrors().isEmpty();
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }
}
