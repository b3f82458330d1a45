/*
 * Checked exception with only the default constructor and no extra state.
 */
package com.evsatro.evsatro.tool.billing;

public class Base64DecoderException extends Exception {
}
