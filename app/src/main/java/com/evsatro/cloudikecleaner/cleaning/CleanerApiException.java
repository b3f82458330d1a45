package com.evsatro.cloudikecleaner.cleaning;

import java.io.IOException;

import retrofit2.Response;

/**
 * Extends Throwable rather than Exception, so catch (Exception) does not catch it. Callers must
 * catch CleanerApiException or Throwable.
 */
public class CleanerApiException extends Throwable {
    private final Response response;
    private final String message;

    public CleanerApiException(Response response) {
        super(response == null ? "(null)" : response.message());
        this.response = response;
        // The "(null)" text keeps the message non-null when no response is given.
        this.message = response == null ? "(null)" : response.message();

        if (this.response != null) {
            String errorBody = response.code() + ", " + response.message();
            if (response.errorBody() != null) {
                try {
                    // peek() leaves the body unread for the service, which sends it to the client.
                    response.errorBody().source().peek().readUtf8();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Used for failures found before any request is sent.
     */
    public CleanerApiException(String message) {
        super(message);
        this.response = null;
        this.message = message;
    }

    public Response getResponse() {
        return response;
    }
}
