/*
 * Maps a list response whose operations sit inside an "_embedded" object, so callers reach them
 * through getEmbedded() and then getOperations(), and either call can return null. Both classes
 * keep their single field final and offer a no-argument constructor that passes null, which gives
 * Gson an instance to fill. Equality, hashing and toString each delegate to the one wrapped value.
 */
package com.evsatro.cloudikephotos.api.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class OperationListDto {
   @SerializedName("_embedded")
   private final OperationListDto.OperationListEmbedded embedded;

   public OperationListDto(OperationListDto.OperationListEmbedded embedded) {
      this.embedded = embedded;
   }

   /**
    * An instance built through this constructor reports no embedded section unless deserialization
    * sets one.
    */
   public OperationListDto() {
      this(null);
   }

   public final OperationListDto.OperationListEmbedded getEmbedded() {
      return this.embedded;
   }

   @Override
   public boolean equals(Object other) {
      if (this != other) {
         if (other instanceof OperationListDto) {
            OperationListDto that = (OperationListDto)other;
            if (kotlin.jvm.internal.Intrinsics.areEqual(this.embedded, that.embedded)) {
               return true;
            }
         }

         return false;
      } else {
         return true;
      }
   }

   @Override
   public int hashCode() {
      OperationListDto.OperationListEmbedded embedded = this.embedded;
      int embeddedHash;
      if (embedded != null) {
         embeddedHash = embedded.hashCode();
      } else {
         embeddedHash = 0;
      }

      return embeddedHash;
   }

   @Override
   public String toString() {
      return "OperationListDto(embedded=" + this.embedded + ")";
   }

   /**
    * Holds the operations array under the "operations" key.
    */
   public static final class OperationListEmbedded {
      @SerializedName("operations")
      private final List<OperationDto> operations;

      public OperationListEmbedded(List<OperationDto> operations) {
         this.operations = operations;
      }

      public OperationListEmbedded() {
         this(null);
      }

      public final List<OperationDto> getOperations() {
         return this.operations;
      }

      @Override
      public boolean equals(Object other) {
         if (this != other) {
            if (other instanceof OperationListDto.OperationListEmbedded) {
               OperationListDto.OperationListEmbedded that = (OperationListDto.OperationListEmbedded)other;
               if (kotlin.jvm.internal.Intrinsics.areEqual(this.operations, that.operations)) {
                  return true;
               }
            }

            return false;
         } else {
            return true;
         }
      }

      @Override
      public int hashCode() {
         List<OperationDto> operations = this.operations;
         int operationsHash;
         if (operations != null) {
            // List.hashCode and List.equals depend on element order, so two lists with the same
            // operations in a different order are neither equal nor guaranteed to hash alike.
            operationsHash = operations.hashCode();
         } else {
            operationsHash = 0;
         }

         return operationsHash;
      }

      @Override
      public String toString() {
         return "Embedded(operations=" + this.operations + ")";
      }
   }
}
