/*
 * An immutable pair of a folder name and path with value equality: two instances are equal when
 * both fields match, nulls included, and hashCode and toString use the same two fields.
 */
package com.evsatro.evsatro.ui.files.helper;

import kotlin.jvm.internal.Intrinsics;

public final class FolderData {
   private final String name;
   private final String path;

   public FolderData(String name, String path) {
      this.name = name;
      this.path = path;
   }

   public final String getName() {
      return this.name;
   }

   public final String getPath() {
      return this.path;
   }

   @Override
   public boolean equals(Object other) {
      if (this != other) {
         if (other instanceof FolderData) {
            FolderData folder = (FolderData)other;
            // Intrinsics.areEqual treats two nulls as equal and otherwise calls equals, so null
            // fields compare without throwing.
            if (Intrinsics.areEqual(this.name, folder.name) && Intrinsics.areEqual(this.path, folder.path)) {
               return true;
            }

            return false;
         }

         return false;
      }

      return true;
   }

   @Override
   public int hashCode() {
      String value = this.name;
      int pathHash = 0;
      int nameHash;
      if (value != null) {
         nameHash = value.hashCode();
      } else {
         nameHash = 0;
      }

      value = this.path;
      if (value != null) {
         pathHash = value.hashCode();
      }

      // Example: name "a" (hash 97) and a null path give 97 * 31 + 0 = 3007.
      return nameHash * 31 + pathHash;
   }

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("FolderData(name=");
      builder.append(this.name);
      builder.append(", path=");
      builder.append(this.path);
      builder.append(")");
      return builder.toString();
   }
}
