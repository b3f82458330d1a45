/*
 * A ResponseErrorException subtype built from a message alone.
 */
package com.evsatro.evsatro.tool.errors;

import com.evsatro.evsatro.tool.ResponseErrorException;

public class LoginException extends ResponseErrorException {
    public LoginException(String msg) {
        super(msg);
    }
}
