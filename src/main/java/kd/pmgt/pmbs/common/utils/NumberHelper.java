package kd.pmgt.pmbs.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Decimal arithmetic in which a null argument counts as zero.
 */
public class NumberHelper {

    public static final BigDecimal ONE_HUNDRED = new BigDecimal("100");

    public static BigDecimal subtract(BigDecimal a, BigDecimal b) {
        return orZero(a).subtract(orZero(b));
    }

    /** Multiplies and rounds half-up to the given scale. */
    public static BigDecimal multiply(BigDecimal a, BigDecimal b, int scale) {
        return orZero(a).multiply(orZero(b)).setScale(scale, RoundingMode.HALF_UP);
    }

    private static BigDecimal orZero(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
