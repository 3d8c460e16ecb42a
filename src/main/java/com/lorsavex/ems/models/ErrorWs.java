package com.lorsavex.ems.models;

import com.google.gson.annotations.SerializedName;

/**
 * The body the API answers an error with: {"message": "..."}.
 */
public class ErrorWs {
    @SerializedName("message")
    private String messageError;

    /**
     * Also built locally, e.g. with an empty message in DefaultEvent.
     */
    public ErrorWs(String messageError) {
        this.messageError = messageError;
    }

    public String getMessageError() { return messageError; }
}
