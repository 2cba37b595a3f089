package app.util;

import app.agent.AgentResult;

import org.slf4j.Logger;

/**
 * Small helpers the command code calls.
 */
public class CommandHelpers {

    /**
     * Logs msg at debug and returns an empty result.
     */
    public static AgentResult newResult(Logger logger, String msg) {
        logger.debug(msg);
        return new AgentResult();
    }


    /**
     * Joins the three strings.
     */
    public static String concat(String a, String b, String c) {
        return a + b + c;
    }

}
