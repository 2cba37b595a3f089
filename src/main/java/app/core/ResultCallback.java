package app.core;

import app.agent.AgentResult;

/**
 * Receives the results that go back to the page.
 */
public interface ResultCallback {

    void sendResult(AgentResult result);

}
