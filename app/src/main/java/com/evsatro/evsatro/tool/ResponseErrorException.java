/*
 * Server error built from a message alone, with no code or cause.
 */
package com.evsatro.evsatro.tool;

public class ResponseErrorException extends ServerException
{
    private String code = null, message = null;

    public ResponseErrorException(String message)
    {
        super(message);
    }
}
