package android.support.v4.media;

import app.agent.AgentResult;

import org.slf4j.Logger;

/**
 * Small helpers the command code calls.
 */
public class a_2 {

    /**
     * Logs msg at debug and returns an empty result.
     */
    public static AgentResult c(Logger logger, String msg) {
        logger.debug(msg);
        return new AgentResult();
    }


    /**
     * Joins the three strings.
     */
    public static String i(String a, String b, String c) {
        return a + b + c;
    }

}
