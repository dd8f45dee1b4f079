/*
 * Stand-in for the platform's log: hands each message on to SLF4J.
 */
package kd.bos.logging;

import org.slf4j.Logger;

public class Log {

    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    /** The format takes {} placeholders. */
    public void info(String format, Object... arguments) {
        logger.info(format, arguments);
    }
}
