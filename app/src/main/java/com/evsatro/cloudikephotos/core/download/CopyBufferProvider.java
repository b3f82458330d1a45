/*
 * Supplies a new 51,200-byte array each time it is invoked; the downloader passes this singleton
 * to a Kotlin lazy, so its copy buffer is made once.
 */
package com.evsatro.cloudikephotos.core.download;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/** Creates the copy buffer on first use */
final class CopyBufferProvider extends Lambda<byte[]> implements Function0<byte[]> {
  public static final CopyBufferProvider INSTANCE = new CopyBufferProvider();

  @Override
  public byte[] invoke() {
    return createBuffer();
  }

  public final byte[] createBuffer() {
    return new byte[50 * 1024];
  }

  CopyBufferProvider() {
    super(0);
  }
}
