/*
 * Holds one server-side operation parsed from JSON through Gson's @SerializedName keys: an id,
 * created and updated timestamps, an action, a state, an overall result and a list of per-item
 * outputs. Each output can carry a detail that names an item id, and collectItemIds in
 * OperationItemIdsKt walks getOutputs() to gather those ids. The fields are private and have no
 * setters, so deserialization fills them and the rest of the code only reads them. Value equality,
 * hashing and toString cover every field at each nesting level, so two operations parsed from
 * identical JSON compare equal.
 */
package com.evsatro.cloudikephotos.api.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class OperationDto {
   @SerializedName("id")
   private String id;
   @SerializedName("created")
   private long createdAt;
   /**
    * updatedAt has no getter; it reaches callers only through equals, hashCode and toString.
    */
   @SerializedName("updated")
   private long updatedAt;
   @SerializedName("action")
   private String action;
   @SerializedName("state")
   private String state;
   @SerializedName("result")
   private OperationDto.OperationResult result;
   @SerializedName("output")
   private List<OperationDto.OperationOutput> output;

   public final String getId() {
      return this.id;
   }

   public final long getCreatedAt() {
      return this.createdAt;
   }

   public final String getAction() {
      return this.action;
   }

   /**
    * The state is kept as raw text; nothing in this class limits it to particular values.
    */
   public final String getState() {
      return this.state;
   }

   public final OperationDto.OperationResult getResult() {
      return this.result;
   }

   /**
    * Returns the stored list itself, or null if nothing was deserialized into it. collectItemIds
    * substitutes an empty list for null.
    */
   public final List<OperationDto.OperationOutput> getOutputs() {
      return this.output;
   }

   @Override
   public boolean equals(Object other) {
      // The same instance short-circuits to true. Otherwise the other object must be an
      // OperationDto whose seven fields all match.
      if (this != other) {
         if (other instanceof OperationDto) {
            OperationDto that = (OperationDto)other;
            // Intrinsics.areEqual is a null-safe equals, so two null fields count as equal. The
            // output lists are compared element by element in order through List.equals.
            if (kotlin.jvm.internal.Intrinsics.areEqual(this.id, that.id) && this.createdAt == that.createdAt && this.updatedAt == that.updatedAt && kotlin.jvm.internal.Intrinsics.areEqual(this.action, that.action) && kotlin.jvm.internal.Intrinsics.areEqual(this.state, that.state) && kotlin.jvm.internal.Intrinsics.areEqual(this.result, that.result) && kotlin.jvm.internal.Intrinsics.areEqual(this.output, that.output)) {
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
      // The hash is the usual 31-multiplier chain over the fields in declaration order, with a
      // null field contributing 0, so objects that are equal always hash alike.
      String id = this.id;
      int hash;
      if (id != null) {
         hash = id.hashCode();
      } else {
         hash = 0;
      }

      hash *= 31;
      long createdAt = this.createdAt;
      // A long is folded to an int by XORing its high and low 32 bits. For example, createdAt =
      // 4294967296 (2^32) becomes 4294967297 after the XOR, which casts to 1, the same value that
      // createdAt = 1 gives.
      hash = (hash + (int)(createdAt ^ createdAt >>> 32)) * 31;
      long updatedAt = this.updatedAt;
      hash = (hash + (int)(updatedAt ^ updatedAt >>> 32)) * 31;
      String action = this.action;
      int actionHash;
      if (action != null) {
         actionHash = action.hashCode();
      } else {
         actionHash = 0;
      }

      hash = (hash + actionHash) * 31;
      String state = this.state;
      int stateHash;
      if (state != null) {
         stateHash = state.hashCode();
      } else {
         stateHash = 0;
      }

      hash = (hash + stateHash) * 31;
      OperationDto.OperationResult result = this.result;
      int resultHash;
      if (result != null) {
         resultHash = result.hashCode();
      } else {
         resultHash = 0;
      }

      hash = (hash + resultHash) * 31;
      // A list's hash depends on its elements and their order, so reordering the outputs changes
      // the hash, just as it changes equals.
      List<OperationDto.OperationOutput> output = this.output;
      int outputHash = 0;
      if (output != null) {
         outputHash = output.hashCode();
      }

      return hash + outputHash;
   }

   @Override
   public String toString() {
      return "OperationDto(id=" + this.id + ", createdAt=" + this.createdAt + ", updatedAt=" + this.updatedAt + ", action=" + this.action + ", state=" + this.state + ", result=" + this.result + ", outputs=" + this.output + ")";
   }

   /**
    * Overall outcome of the operation. Only status has a getter; code shows up only in equals,
    * hashCode and toString.
    */
   public static final class OperationResult {
      @SerializedName("code")
      private String code;
      @SerializedName("status")
      private int status;

      public final int getStatus() {
         return this.status;
      }

      @Override
      public boolean equals(Object other) {
         if (this != other) {
            if (other instanceof OperationDto.OperationResult) {
               OperationDto.OperationResult that = (OperationDto.OperationResult)other;
               if (kotlin.jvm.internal.Intrinsics.areEqual(this.code, that.code) && this.status == that.status) {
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
         String code = this.code;
         int codeHash = 0;
         if (code != null) {
            codeHash = code.hashCode();
         }

         // For example, code null and status 200 hash to 0 * 31 + 200 = 200.
         return codeHash * 31 + this.status;
      }

      @Override
      public String toString() {
         return "Result(code=" + this.code + ", status=" + this.status + ")";
      }
   }

   /**
    * One per-item entry of the operation's output. collectItemIds reads its status and detail,
    * while code is reachable only through equals, hashCode and toString.
    */
   public static final class OperationOutput {
      @SerializedName("code")
      private String code;
      @SerializedName("status")
      private int status;
      @SerializedName("detail")
      private OperationDto.OperationOutput.OperationOutputDetail detail;

      public final int getStatus() {
         return this.status;
      }

      public final OperationDto.OperationOutput.OperationOutputDetail getDetail() {
         return this.detail;
      }

      @Override
      public boolean equals(Object other) {
         if (this != other) {
            if (other instanceof OperationDto.OperationOutput) {
               OperationDto.OperationOutput that = (OperationDto.OperationOutput)other;
               if (kotlin.jvm.internal.Intrinsics.areEqual(this.code, that.code) && this.status == that.status && kotlin.jvm.internal.Intrinsics.areEqual(this.detail, that.detail)) {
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
         String code = this.code;
         int detailHash = 0;
         int codeHash;
         if (code != null) {
            codeHash = code.hashCode();
         } else {
            codeHash = 0;
         }

         int status = this.status;
         OperationDto.OperationOutput.OperationOutputDetail detail = this.detail;
         if (detail != null) {
            detailHash = detail.hashCode();
         }

         // With code null, status 200 and detail null, this gives (0 * 31 + 200) * 31 + 0 = 6200.
         return (codeHash * 31 + status) * 31 + detailHash;
      }

      @Override
      public String toString() {
         return "Output(code=" + this.code + ", status=" + this.status + ", detail=" + this.detail + ")";
      }

      /**
       * Wraps the "item_id" key of an output's detail. Equality and the hash depend on itemId
       * alone, and a null itemId hashes as 0.
       */
      public static final class OperationOutputDetail {
         @SerializedName("item_id")
         private String itemId;

         public final String getItemId() {
            return this.itemId;
         }

         @Override
         public boolean equals(Object other) {
            if (this != other) {
               if (other instanceof OperationDto.OperationOutput.OperationOutputDetail) {
                  OperationDto.OperationOutput.OperationOutputDetail that = (OperationDto.OperationOutput.OperationOutputDetail)other;
                  if (kotlin.jvm.internal.Intrinsics.areEqual(this.itemId, that.itemId)) {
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
            String itemId = this.itemId;
            int itemIdHash;
            if (itemId != null) {
               itemIdHash = itemId.hashCode();
            } else {
               itemIdHash = 0;
            }

            return itemIdHash;
         }

         @Override
         public String toString() {
            return "Detail(itemId=" + this.itemId + ")";
         }
      }
   }
}
