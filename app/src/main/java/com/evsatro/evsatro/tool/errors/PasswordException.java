/*
 * ResponseErrorException subtype whose only state is the message passed to the parent.
 */
package com.evsatro.evsatro.tool.errors;

import com.evsatro.evsatro.tool.ResponseErrorException;

public class PasswordException extends ResponseErrorException {
    public PasswordException(String msg){
        super(msg);
    }
}
