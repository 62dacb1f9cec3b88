/*
 * Flattens an exception and its cause chain into one message no longer than maxLen.
 */
package kd.scmc.im.business.util;

/**
 * 异常信息工具
 */
public class ExceptionUtil {

    /**
     * 异常及其各层原因的信息，超过maxLen时截断
     */
    public static String parseMsg(Exception e, int maxLen) {
        StringBuilder msg = new StringBuilder();
        // Walks the cause chain and stops when a throwable reports itself as its own cause, so
        // such a self-reference does not loop forever.
        for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (msg.length() > 0) {
                msg.append(" <- ");
            }
            // Example: "save failed" wrapping a cause without a message gives "save failed <-
            // java.lang.IllegalStateException".
            msg.append(t.getMessage() == null ? t.getClass().getName() : t.getMessage());
        }
        return msg.length() > maxLen ? msg.substring(0, maxLen) : msg.toString();
    }
}
