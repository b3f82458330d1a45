/*
 * Maps each BaseFilesFrg.Mode ordinal to a case number. Table 0 gives SEARCH 1 and OFFLINE 2,
 * table 1 gives OFFLINE 1 and SEARCH 2, and every other mode stays 0.
 */
package com.evsatro.evsatro.ui.files.fragments;

// Ordinal lookup tables used by switches over BaseFilesFrg.Mode.
public final class FragmentSwitchMaps {
   public static final int[] $EnumSwitchMapping$0 = new int[BaseFilesFrg.Mode.values().length];
   public static final int[] $EnumSwitchMapping$1;

   static {
      $EnumSwitchMapping$0[BaseFilesFrg.Mode.SEARCH.ordinal()] = 1;
      $EnumSwitchMapping$0[BaseFilesFrg.Mode.OFFLINE.ordinal()] = 2;
      $EnumSwitchMapping$1 = new int[BaseFilesFrg.Mode.values().length];
      $EnumSwitchMapping$1[BaseFilesFrg.Mode.OFFLINE.ordinal()] = 1;
      $EnumSwitchMapping$1[BaseFilesFrg.Mode.SEARCH.ordinal()] = 2;
   }
}
