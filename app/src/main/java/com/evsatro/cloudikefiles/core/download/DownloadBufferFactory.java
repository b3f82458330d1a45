package com.evsatro.cloudikefiles.core.download;

import kotlin.e.b.l;

/**
 * Creates the 51,200-byte (1024 * 50) buffer used for each content read.
 */
final class DownloadBufferFactory extends l<byte[]> implements kotlin.jvm.functions.Function0<byte[]> {
    public static final DownloadBufferFactory INSTANCE = new DownloadBufferFactory();

    DownloadBufferFactory() {
        super(0);
    }

    @Override
    public final byte[] a() {
        return new byte[1024 * 50];
    }
}
