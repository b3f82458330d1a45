package com.evsatro.cloudikecontacts.core.uploader;

import java.io.IOException;

import kotlin.jvm.internal.Intrinsics;

/**
 * Обертка над ошибками чтения файла
 */
public final class LoadFileException extends IOException {

    /**
     * Marks failures of skipping or reading the local file, so callers can tell them apart from
     * sink IOExceptions, which UpdateRequest passes on unwrapped.
     */
    public LoadFileException(Throwable cause) {
        super(checkCause(cause));
    }

    // Проверка аргумента до вызова конструктора родителя
    private static Throwable checkCause(Throwable cause) {
        Intrinsics.checkNotNullParameter(cause, "cause");
        return cause;
    }
}
