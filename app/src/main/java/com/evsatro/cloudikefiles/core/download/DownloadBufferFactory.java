/*
 * Supplies a fresh zero-filled byte array of 51,200 bytes each time it is invoked, through one
 * shared no-argument Kotlin function instance.
 */
package com.evsatro.cloudikefiles.core.download;

import kotlin.jvm.internal.Lambda;

/**
 * Creates the 51,200-byte (1024 * 50) buffer used for each content read.
 */
final class DownloadBufferFactory extends Lambda<byte[]> implements kotlin.jvm.functions.Function0<byte[]> {
    public static final DownloadBufferFactory INSTANCE = new DownloadBufferFactory();

    DownloadBufferFactory() {
        // Arity 0 matches the Function0 interface this class implements.
        super(0);
    }

    @Override
    public final byte[] invoke() {
        return new byte[1024 * 50];
    }
}
