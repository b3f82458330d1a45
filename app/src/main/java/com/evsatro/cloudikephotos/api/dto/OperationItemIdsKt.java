/*
 * Turns a parsed OperationDto into the item ids it produced, building a new ArrayList in the order
 * the outputs appear. The operation argument must be non-null.
 */
package com.evsatro.cloudikephotos.api.dto;

import java.util.ArrayList;
import java.util.List;

public final class OperationItemIdsKt {
   // Item ids of the outputs that finished with status 200 and carry a non-empty id
   public static final List<String> collectItemIds(OperationDto operation) {
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(operation, "$this$collectItemIds");
      ArrayList<String> itemIds = new ArrayList<>();
      List<OperationDto.OperationOutput> outputs = operation.getOutputs();
      // A missing output list is treated as empty, so such an operation yields an empty list
      // instead of failing.
      if (outputs == null) {
         outputs = kotlin.collections.CollectionsKt.emptyList();
      }

      for (OperationDto.OperationOutput output : outputs) {
         // For example, outputs (200, "a"), (500, "b") and (200, "") yield ["a"].
         if (output.getStatus() == 200 && output.getDetail() != null && output.getDetail().getItemId() != null && ((CharSequence)output.getDetail().getItemId()).length() > 0) {
            itemIds.add(output.getDetail().getItemId());
         }
      }

      return (List<String>)itemIds;
   }
}
