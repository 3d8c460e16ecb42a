package com.lorsavex.ems.api.events;

import com.lorsavex.ems.models.ErrorWs;

/**
 * The end of a call: the task code with the server's error, or only whether it went through.
 */
public class DefaultEvent {
    private int task;
    private ErrorWs error;
    private boolean result;

    /**
     * Here result stays false, so subscribers of this form read the task and error instead.
     */
    public DefaultEvent(int task, ErrorWs error) {
        this.task = task;
        this.error = error;
    }

    /**
     * Carries an empty error too, so a screen that shows getError() never reads null.
     */
    public DefaultEvent(boolean result) {
        this.result = result;
        this.error = new ErrorWs("");
    }

    public int getTask() { return task; }
    public ErrorWs getError() { return error; }
    public boolean isResult() { return result; }
}
