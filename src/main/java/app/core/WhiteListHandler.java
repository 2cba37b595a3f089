package app.core;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the bridge and the logger for the whitelist calls.
 */
public class WhiteListHandler {

    public static final Logger LOG = LoggerFactory.getLogger(WhiteListHandler.class);

    public TestNavBridge bridge;


    public WhiteListHandler(TestNavBridge bridge) {
        this.bridge = bridge;
    }

}
