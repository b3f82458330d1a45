/*
 * A ServerException with only a message; ServerException handlers catch it too.
 */
package com.evsatro.evsatro.tool.errors;

import com.evsatro.evsatro.tool.ServerException;

public class FileAlreadyExistsException extends ServerException {
    public FileAlreadyExistsException(String msg) {
        super(msg);
    }
}
