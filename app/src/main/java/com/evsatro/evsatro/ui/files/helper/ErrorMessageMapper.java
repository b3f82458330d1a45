/*
 * Turns a failed file operation into a user-facing message. getErrorMessage logs the throwable and
 * handles only retrofit HttpException. For those, the status code is looked up first in the table
 * for the given operation, then in the COMMON table, and a match is resolved to a string through
 * the current activity. Any other throwable, or a code in neither table, gives null. One instance
 * created at class load holds the tables, which the constructor fills once.
 */
package com.evsatro.evsatro.ui.files.helper;

import android.util.Log;

import com.evsatro.evsatro.App;
import com.evsatro.evsatro.tool.UiUtils;
import com.telkomsel.cloudmax.R;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.HttpException;
import retrofit2.Response;

public final class ErrorMessageMapper {
   /**
    * Companion.getInstance returns the same INSTANCE as the static getInstance.
    */
   public static final ErrorMessageMapper.Companion companion = new ErrorMessageMapper.Companion();
   private static final ErrorMessageMapper INSTANCE = new ErrorMessageMapper();
   /**
    * Keyed by OperationType.name(), so lookups must use name() as well; the inner maps go from
    * HTTP status code to string resource id.
    */
   private Map<String, Map<Integer, Integer>> operationMessages;

   private ErrorMessageMapper() {
      this.initOperationsMap();
   }

   public static final ErrorMessageMapper getInstance() {
      return INSTANCE;
   }

   private final String getHttpErrorMessage(ErrorMessageMapper.OperationType operation, HttpException exception) {
      try {
         StringBuilder builder = new StringBuilder();
         builder.append("RenameError> code=");
         builder.append(exception.code());
         builder.append(" msg=");
         builder.append(exception.message());
         builder.append(" response=");
         builder.append(exception.response());
         builder.append("\nerrorBody=");
         Response<?> response = exception.response();
         ResponseBody errorBody;
         String errorText;
         if (response != null && (errorBody = response.errorBody()) != null) {
            // OkHttp's string() reads the whole body and can throw IOException, which the catch
            // below passes on.
            errorText = errorBody.string();
         } else {
            errorText = null;
         }

         Log.e("ASD_", builder.append(errorText).toString());
         Map<Integer, Integer> operationErrors = this.operationMessages.get(operation.name());
         Integer messageRes;
         if (operationErrors != null) {
            // Example: RENAME with 409 gives objectExists from the rename table.
            messageRes = operationErrors.get(exception.code());
         } else {
            messageRes = null;
         }

         // fall back to the messages shared by all operations
         if (messageRes == null) {
            // Example: DELETE with 401 has no delete entry, so the COMMON table gives
            // userNotLogined.
            Map<Integer, Integer> commonErrors = this.operationMessages.get(OperationType.COMMON.name());
            if (commonErrors != null) {
               messageRes = commonErrors.get(exception.code());
            } else {
               messageRes = null;
            }
         }

         if (messageRes != null) {
            App app = App.getInstance();
            // Resolving the string needs the current activity from App, and intValue unboxes the
            // resource id.
            return UiUtils.getString2(app.getCurrentActivity(), messageRes.intValue());
         }

         return null;
      } catch (Throwable thrown) {
         // rethrow throws the original throwable unchanged, so a checked IOException escapes
         // without being wrapped or declared.
         throw rethrow(thrown);
      }
   }

   /**
    * An operation entry overrides COMMON for the same code: DELETE 403 gives deleteDenied rather
    * than actionDenied, and CREATE_FOLDER 403 gives objectExists. Codes in neither table, such as
    * 429, give null.
    */
   private final void initOperationsMap() {
      Map<String, Map<Integer, Integer>> operations = new LinkedHashMap<>();
      Map<Integer, Integer> renameErrors = new LinkedHashMap<>();
      renameErrors.put(400, R.string.common__error__renamingError);
      renameErrors.put(403, R.string.common__error__objectExists);
      renameErrors.put(409, R.string.common__error__objectExists);
      renameErrors.put(404, R.string.common__error__objectNotFound);
      operations.put(ErrorMessageMapper.OperationType.RENAME.name(), renameErrors);
      Map<Integer, Integer> deleteErrors = new LinkedHashMap<>();
      deleteErrors.put(403, R.string.common__error__deleteDenied);
      deleteErrors.put(404, R.string.common__error__objectNotFound);
      operations.put(ErrorMessageMapper.OperationType.DELETE.name(), deleteErrors);
      Map<Integer, Integer> createFolderErrors = new LinkedHashMap<>();
      createFolderErrors.put(403, R.string.common__error__objectExists);
      operations.put(ErrorMessageMapper.OperationType.CREATE_FOLDER.name(), createFolderErrors);
      Map<Integer, Integer> copyErrors = new LinkedHashMap<>();
      copyErrors.put(400, R.string.common__error__paramUndefined);
      copyErrors.put(404, R.string.common__error__objectNotFound);
      copyErrors.put(405, R.string.common__error__pathNotFolder);
      copyErrors.put(409, R.string.common__error__moveToSameFolder);
      copyErrors.put(424, R.string.common__error__moveToChildFolder);
      operations.put(ErrorMessageMapper.OperationType.COPY.name(), copyErrors);
      Map<Integer, Integer> moveErrors = new LinkedHashMap<>();
      moveErrors.put(400, R.string.common__error__paramUndefined);
      moveErrors.put(404, R.string.common__error__objectNotFound);
      moveErrors.put(405, R.string.common__error__pathNotFolder);
      moveErrors.put(409, R.string.common__error__moveToSameFolder);
      moveErrors.put(424, R.string.common__error__moveToChildFolder);
      operations.put(ErrorMessageMapper.OperationType.MOVE.name(), moveErrors);
      Map<Integer, Integer> commonErrors = new LinkedHashMap<>();
      commonErrors.put(401, R.string.common__error__userNotLogined);
      commonErrors.put(402, R.string.common__error__quotaExceeded);
      commonErrors.put(403, R.string.common__error__actionDenied);
      commonErrors.put(404, R.string.common__error__objectNotFound);
      commonErrors.put(405, R.string.common__error__unknownMethod);
      commonErrors.put(415, R.string.common__error__networkError);
      commonErrors.put(426, R.string.common__error__accountNotApproved);
      commonErrors.put(500, R.string.common__error__serverError);
      operations.put(ErrorMessageMapper.OperationType.COMMON.name(), commonErrors);
      this.operationMessages = operations;
   }

   public final String getErrorMessage(ErrorMessageMapper.OperationType operation, Throwable exception) {
      // Every throwable is logged before the type check, even when no message results.
      Log.e("ASD_", "Error> " + exception);
      String message = null;
      if (exception instanceof HttpException) {
         message = this.getHttpErrorMessage(operation, (HttpException)exception);
      }

      return message;
   }

   // Rethrows any throwable, checked ones included, without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // At the call site T is inferred as RuntimeException and the cast is erased, so the compiler
      // accepts the throw while the real throwable is thrown. The return type only lets callers
      // write throw rethrow(...).
      throw (T) thrown;
   }

   public static final class Companion {
      private Companion() {
      }

      public final ErrorMessageMapper getInstance() {
         return ErrorMessageMapper.getInstance();
      }
   }

   /**
    * COMMON serves as the fallback table, and passing it as the operation looks up COMMON twice.
    */
   public static enum OperationType {
      COMMON,
      RENAME,
      DELETE,
      CREATE_FOLDER,
      MOVE,
      COPY
   }
}
