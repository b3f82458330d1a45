/*
 * Server error that holds an HTTP status code and a message, where localize can swap the message
 * for a string resource. One static resolver, filled once when the class loads, looks up the
 * request name's own codes first, then the exact server message text, then the common status
 * codes. localize hands the request name, code and current message to it and keeps the old message
 * when nothing matches. Resolving reads resources through ConnectionManager's context, so that
 * context must be set before localize runs with a non-null code.
 */
package com.evsatro.evsatro.tool;

import android.content.res.Resources;

import com.evsatro.evsatro.work.Api;
import com.evsatro.evsatro.work.ConnectionManager;
import com.telkomsel.cloudmax.R;

import java.util.HashMap;
import java.util.Map;

public class HttpException extends ServerException
{
    private String code, message;
    /**
     * Shared by all instances, so the lookup tables are built once rather than per exception.
     */
    private static ErrorMessageResolver resolver = new ErrorMessageResolver();

    public String getCode()
    {
        return code;
    }

    public String getErrorMessage()
    {
        return message;
    }

    /**
     * Only the field returned by getErrorMessage changes; the Throwable message passed to super
     * keeps the server text.
     */
    public void localize(String requestName)
    {
        if (requestName == null)
            return;

        String localized = resolver.resolve(requestName, code, message);

        if (localized != null)
            message = localized;
    }

    /**
     * Leaves code and message null, so getCode and getErrorMessage return null, and localize
     * changes nothing because resolve returns null for a null code.
     */
    protected HttpException()
    {
        super(null);
    }

    public HttpException(String code, String message)
    {
        super(message);
        this.code = code;
        this.message = message;
    }

    private static class ErrorMessageResolver
    {
        /**
         * Keyed by the endpoint's toString value; the "" key holds the common status codes used as
         * the last fallback.
         */
        private Map<String, Map<String, Integer>> requestMessages = new HashMap<String, Map<String, Integer>>();
        /**
         * Keyed by the exact message text from the server rather than by status code, and used for
         * any request.
         */
        private Map<String, Integer> defaultMessages = new HashMap<String, Integer>();

        ErrorMessageResolver()
        {
            fill();
        }

        /**
         * Example: code "403" for REMOVE gives deleteDenied; for a request with no entry of its
         * own, message "Invalid path" gives invalidNameOrPath, and any other message falls back to
         * actionDenied.
         */
        public String resolve(String requestName, String errorCode, String errorMessage)
        {
            if (requestName == null || errorCode == null)
                return null;

            // The context is needed only once the null checks pass, so a null request name or code
            // never touches it.
            Resources resources = ConnectionManager.getContext().getResources();

            Map<String, Integer> requestErrors = requestMessages.get(requestName);
            Integer messageId = requestErrors != null ? requestErrors.get(errorCode) : null;

            if (messageId == null && errorMessage != null)
                messageId = defaultMessages.get(errorMessage);

            // fill always stores the "" entry, so this get never hits a null map.
            if (messageId == null)
                messageId = requestMessages.get("").get(errorCode);

            // Returns null when no table matches, for example code "418", and localize then keeps
            // the original text.
            return messageId != null ? resources.getString(messageId) : null;
        }

        private void fill()
        {
            Map<String, Integer> common = new HashMap<String, Integer>();
            common.put("401", R.string.common__error__userNotLogined);
            common.put("402", R.string.common__error__quotaExceeded);
            common.put("403", R.string.common__error__actionDenied);
            common.put("404", R.string.common__error__objectNotFound);
            common.put("405", R.string.common__error__unknownMethod);
            common.put(String.valueOf(415), R.string.common__error__networkError);
            common.put("426", R.string.common__error__accountNotApproved);
            common.put("500", R.string.common__error__serverError);
            requestMessages.put("", common);

            Map<String, Integer> errors;

            errors = new HashMap<String, Integer>();
            errors.put("400", R.string.common__error__userWithEmailNotRegistered);
            requestMessages.put(Api.ApiEndpoint.RECOVER_PASSWORD.toString(), errors);

            errors = new HashMap<String, Integer>();
            errors.put("403", R.string.common__error__userAlreadyExists);
            requestMessages.put(Api.ApiEndpoint.REGISTER.toString(), errors);

            errors = new HashMap<String, Integer>();
            errors.put("424", R.string.common__error__noInvite);
            requestMessages.put(Api.ApiEndpoint.OAUTH_CONFIRM.toString(), errors);

            errors = new HashMap<String, Integer>();
            errors.put("403", R.string.common__error__objectExists);
            requestMessages.put(Api.ApiEndpoint.CREATE_FOLDER.toString(), errors);

            errors = new HashMap<String, Integer>();
            errors.put("403", R.string.common__error__deleteDenied);
            errors.put("404", R.string.common__error__objectNotFound);
            requestMessages.put(Api.ApiEndpoint.REMOVE.toString(), errors);
            // Both endpoints share one map instance, so a code added for one also applies to the
            // other.
            requestMessages.put(Api.ApiEndpoint.REMOVE_MULTI.toString(), errors);

            errors = new HashMap<String, Integer>();
            errors.put("400", R.string.common__error__renamingError);
            errors.put("403", R.string.common__error__objectExists);
            errors.put("409", R.string.common__error__objectExists);
            errors.put("404", R.string.common__error__objectNotFound);
            requestMessages.put(Api.ApiEndpoint.RENAME_FILE.toString(), errors);

            errors = new HashMap<String, Integer>();
            errors.put("400", R.string.common__error__paramUndefined);
            errors.put("404", R.string.common__error__objectNotFound);
            errors.put("405", R.string.common__error__pathNotFolder);
            errors.put("409", R.string.common__error__moveToSameFolder);
            errors.put("424", R.string.common__error__moveToChildFolder);
            requestMessages.put(Api.ApiEndpoint.MOVE.toString(), errors);
            // MOVE and COPY share this map in the same way.
            requestMessages.put(Api.ApiEndpoint.COPY.toString(), errors);

            errors = new HashMap<String, Integer>();
            errors.put("404", R.string.common__error__objectNotFound);
            errors.put("403", R.string.common__error__objectNotModified);
            requestMessages.put(Api.ApiEndpoint.LIST_CHANNEL.toString(), errors);


            errors = new HashMap<String, Integer>();
            // These keys must match the server text exactly, including case and the apostrophe.
            defaultMessages.put("Invalid path", R.string.common__error__invalidNameOrPath);
            defaultMessages.put("File can't be renamed", R.string.common__error__renamingError);
            defaultMessages.put("Folder already created", R.string.common__error__objectExists);
            defaultMessages.put("Invalid symbols in name", R.string.common__error__invalidNameOrPath);
        }
    }
}
