/*
 * Wraps a named InteractionBean call in a Callable and submits it to the executor service held by
 * CoreApplication, so the caller gets a Future for the resulting DataSet instead of waiting.
 */
package fenlevex.data;

import fenlevex.CoreApplication;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Runs an InteractionBean call asynchronously on the application's executor service.
 */
public class AsyncInteractionBean {

    public Future<DataSet> execute(String bldName, DataSet input) {
        CallableInteractionBean cb = new CallableInteractionBean(bldName, input);

        // Each task builds its own InteractionBean inside call(), so separate submissions share no
        // bean instance; anything call() throws comes back from Future.get wrapped in an
        // ExecutionException.
        return CoreApplication.getInstance().getExecutorService().submit(cb);
    }

    private static class CallableInteractionBean implements Callable<DataSet> {

        private String bldName;
        private DataSet input;

        public CallableInteractionBean(String bldName, DataSet input) {
            this.bldName = bldName;
            this.input = input;
        }

        public DataSet call() throws Exception {
            InteractionBean interact = new InteractionBean();
            return interact.execute(bldName, input);
        }
    }

}
