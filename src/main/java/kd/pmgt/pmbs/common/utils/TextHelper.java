package kd.pmgt.pmbs.common.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits the feed's combined strings: an address followed by its phone number
 * ("1 Park Road 010-88886666") and a bank name followed by its account ("City Bank 6222000011112222").
 * The number is the trailing run of digits and '-'; the text is what stands before it, trimmed.
 */
public class TextHelper {

    private static final Pattern TRAILING_NUMBER = Pattern.compile("[0-9-]*$");

    public static String getAddress(String text) {
        return text == null ? null : text.trim().substring(0, numberStart(text.trim())).trim();
    }

    public static String getPhoneNum(String text) {
        return text == null ? null : text.trim().substring(numberStart(text.trim()));
    }

    public static String getBankName(String text) {
        return getAddress(text);
    }

    public static String getBankNum(String text) {
        return getPhoneNum(text);
    }

    private static int numberStart(String text) {
        Matcher matcher = TRAILING_NUMBER.matcher(text);
        matcher.find();
        return matcher.start();
    }
}
