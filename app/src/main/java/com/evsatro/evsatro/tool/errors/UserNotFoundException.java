/*
 * A message-only ResponseErrorException subtype; its handlers catch this too.
 */
package com.evsatro.evsatro.tool.errors;

import com.evsatro.evsatro.tool.ResponseErrorException;

public class UserNotFoundException extends ResponseErrorException {
    public UserNotFoundException(String msg) {
        super(msg);
    }
}
