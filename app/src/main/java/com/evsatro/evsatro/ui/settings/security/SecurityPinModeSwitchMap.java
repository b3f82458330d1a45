/*
 * Lookup tables that map each SecurityPinFrg.Mode ordinal to a switch case number: SETUP_PIN 1,
 * CONFIRM_PIN 2, ERASE_PIN 3, VERIFY_PIN 4. A switch over the mode can then branch on an int.
 */
package com.evsatro.evsatro.ui.settings.security;

public final class SecurityPinModeSwitchMap {
    public static final int[] $SwitchMap$com$evsatro$evsatro$ui$settings$security$SecurityPinFrg$Mode = new int[SecurityPinFrg.Mode.values().length];
    public static final int[] $SwitchMap$com$evsatro$evsatro$ui$settings$security$SecurityPinFrg$Mode$;

    static {
        $SwitchMap$com$evsatro$evsatro$ui$settings$security$SecurityPinFrg$Mode[SecurityPinFrg.Mode.SETUP_PIN.ordinal()] = 1;
        $SwitchMap$com$evsatro$evsatro$ui$settings$security$SecurityPinFrg$Mode[SecurityPinFrg.Mode.CONFIRM_PIN.ordinal()] = 2;
        $SwitchMap$com$evsatro$evsatro$ui$settings$security$SecurityPinFrg$Mode[SecurityPinFrg.Mode.ERASE_PIN.ordinal()] = 3;
        $SwitchMap$com$evsatro$evsatro$ui$settings$security$SecurityPinFrg$Mode[SecurityPinFrg.Mode.VERIFY_PIN.ordinal()] = 4;
        // The second table is sized and filled only here, after the first, with the same numbers.
        // Any mode not listed keeps 0 in both tables.
        $SwitchMap$com$evsatro$evsatro$ui$settings$security$SecurityPinFrg$Mode$ = new int[SecurityPinFrg.Mode.values().length];
        $SwitchMap$com$evsatro$evsatro$ui$settings$security$SecurityPinFrg$Mode$[SecurityPinFrg.Mode.SETUP_PIN.ordinal()] = 1;
        $SwitchMap$com$evsatro$evsatro$ui$settings$security$SecurityPinFrg$Mode$[SecurityPinFrg.Mode.CONFIRM_PIN.ordinal()] = 2;
        $SwitchMap$com$evsatro$evsatro$ui$settings$security$SecurityPinFrg$Mode$[SecurityPinFrg.Mode.ERASE_PIN.ordinal()] = 3;
        $SwitchMap$com$evsatro$evsatro$ui$settings$security$SecurityPinFrg$Mode$[SecurityPinFrg.Mode.VERIFY_PIN.ordinal()] = 4;
    }
}
