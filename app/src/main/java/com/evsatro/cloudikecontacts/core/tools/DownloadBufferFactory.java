/*
 * Supplies a new 51200-byte array through Kotlin's Function0, so LazyKt.lazy can create the
 * download buffer only when it is first needed.
 */
package com.evsatro.cloudikecontacts.core.tools;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class DownloadBufferFactory extends Lambda<byte[]> implements Function0<byte[]> {

    public static final DownloadBufferFactory INSTANCE = new DownloadBufferFactory();


    DownloadBufferFactory() {
        super(0);
    }

    public final byte[] createBuffer() {
        return new byte[51200]; // 50kb
    }

    @Override
    public byte[] invoke() {
        return this.createBuffer();
    }
}
