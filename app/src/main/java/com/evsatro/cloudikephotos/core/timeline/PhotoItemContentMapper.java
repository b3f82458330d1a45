/*
 * Turns a backend API response into photo item content so that getStreamLink can map its single
 * result; apply forwards to mapToContent, which hands the conversion to toPhotoItemContent.
 */
package com.evsatro.cloudikephotos.core.timeline;

import com.evsatro.cloudikephotos.api.dto.ApiResponse;
import com.evsatro.cloudikephotos.api.dto.ApiResponseKt;
import com.evsatro.cloudikephotos.core.data.dto.PhotoItemContent;

import io.reactivex.functions.Function;

final class PhotoItemContentMapper implements Function<ApiResponse, PhotoItemContent> {
    public static final PhotoItemContentMapper INSTANCE = new PhotoItemContentMapper();

    @Override
    public PhotoItemContent apply(ApiResponse response) {
        return mapToContent(response);
    }

    public final PhotoItemContent mapToContent(ApiResponse it) {
        return ApiResponseKt.toPhotoItemContent(it);
    }

}
