/*
 * Lets a SurveyApi call be scheduled as a Runnable, so it executes on whatever thread runs the
 * task and again on each further run.
 */
package app.sync;

import app.auth.ResponseListener;

/**
 * Captures the arguments for owner.submitSurvey and forwards them in constructor order when run.
 */
public final class OwnerResizeTask implements Runnable {

    public final SurveyApi owner;

    public final int width;

    public final int height;

    public final String name;

    public final ResponseListener callback;

    @Override
    public final void run() {
        SurveyApi loader = owner;
        int w = width;
        int h = height;
        String s = name;
        ResponseListener cb = callback;
        // width and height are primitive values fixed at construction, while name and callback are
        // passed as the same references.
        loader.submitSurvey(w, h, s, cb);
    }

    public OwnerResizeTask(SurveyApi owner, int width, int height, String name,
                    ResponseListener callback) {
        this.owner = owner;
        this.width = width;
        this.height = height;
        this.name = name;
        this.callback = callback;
    }
}
