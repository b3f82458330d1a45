/*
 * Server error that carries the underlying cause along with its message.
 */
package com.evsatro.evsatro.tool;

public class AnswerException extends ServerException
{
    public AnswerException(String message, Throwable throwable)
    {
        super(message, throwable);
    }
}
