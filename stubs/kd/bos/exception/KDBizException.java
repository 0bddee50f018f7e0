/* Stand-in for the host business platform: the exception for a business rule broken by a caller. */
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    public KDBizException(String message) {
        super(message);
    }
}
