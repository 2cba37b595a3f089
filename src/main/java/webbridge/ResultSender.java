package webbridge;

import com.pearson.testnav.MainActivity;

import app.agent.AgentResult;
import app.core.ResultCallback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Object responsible for returning results to main activity.
 */
public class ResultSender implements ResultCallback {

  public static final Logger log = LoggerFactory.getLogger(ResultSender.class);

  public MainActivity mainActivity;

  public ResultSender(MainActivity mainActivity) {
    this.mainActivity = mainActivity;
  }

  /**
   * Return the result back to main activity.
   *
   * @param result Result to return
   */
  @Override
  public void sendResult(AgentResult result) {
    log.trace("Sending result back to client. Result : {}, CallbackId : {}, Message : {}",
      result.success, result.callbackId, result.data);
    // Delivery to the page is left entirely to the activity; this class adds only the trace log
    // and keeps no other state.
    mainActivity.sendCallbackToWeb(result);
  }
}
