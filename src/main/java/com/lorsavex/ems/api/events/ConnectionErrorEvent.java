package com.lorsavex.ems.api.events;

import android.content.Context;

import com.lorsavex.ems.R;

/**
 * Posted when a call finds no network; carries the message the screens toast.
 */
public class ConnectionErrorEvent {
    private String msgError;

    public ConnectionErrorEvent(Context context) {
        // The message is resolved here, so subscribers need no Context.
        this.msgError = context.getString(R.string.error_connection);
    }

    public String getMsgError() { return msgError; }
}
