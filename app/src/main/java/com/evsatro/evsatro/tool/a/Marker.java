/*
 * Empty marker interface that declares no methods for implementers to provide.
 */
package com.evsatro.evsatro.tool.a;

public interface Marker {
}
