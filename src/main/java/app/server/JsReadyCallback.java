/*
 * Polls the loaded page until its script engine object exists, then asks the native component to
 * initialize once. Each answer other than ready sleeps 200 ms and evaluates the probe again with a
 * fresh callback, until the engine's shared pageReady flag is set.
 */
package app.server;

import android.webkit.ValueCallback;

public class JsReadyCallback implements ValueCallback {
    public final WhiteListServer engine;

    public JsReadyCallback(WhiteListServer engine) {
        this.engine = engine;
    }

    @Override
    public void onReceiveValue(final Object value) {
        String result = (String) value;
        // The evaluated result arrives JSON-encoded, so the string ready comes back wrapped in
        // double quotes.
        if (result.equals("\"ready\"")) {
            if (!engine.initialized) {
                engine.activity.evaluateScript("TestEngine.getNativeComponent().initialize();", null);
                engine.initialized = true;
            }
            engine.pageReady = true;
        } else {
            try {
                Thread.sleep(200);
                if (!engine.pageReady) {
                    final String script = "(function() { try {if(TestEngine) {return 'ready'} else {return 'not ready'};} catch (error) {}})();";
                    engine.activity.evaluateScript(script, new JsReadyCallback(engine));
                }
            } catch (final InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
