/*
 * A message-only ServerException, unrelated to java.io.FileNotFoundException.
 */
package com.evsatro.evsatro.tool.errors;

import com.evsatro.evsatro.tool.ServerException;

public class FileNotFoundException extends ServerException {
    public FileNotFoundException(String msg) {
        super(msg);
    }
}
