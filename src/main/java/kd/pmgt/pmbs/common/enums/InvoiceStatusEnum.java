/*
 * Invoice status codes, each holding the text code that a stored invoice's status field keeps.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 发票状态
 */
public enum InvoiceStatusEnum {
    NORMAL_0("0"),
    CANCEL_2("2"),
    REDPUNCHING_3("3");

    private final String value;

    InvoiceStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
