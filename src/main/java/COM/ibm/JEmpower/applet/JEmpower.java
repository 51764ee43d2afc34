/*
 * Prints any throwable's stack trace to the standard error stream.
 */
package COM.ibm.JEmpower.applet;

/**
 * Runtime-wide helpers.
 */
class JEmpower {

    static void printStackTrace(Throwable t) {
        t.printStackTrace(System.err);
    }
}
