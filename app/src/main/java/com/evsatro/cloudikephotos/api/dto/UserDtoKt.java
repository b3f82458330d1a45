/*
 * Converts a UserDto into the app's UserItem by passing sixteen of its values, in order, to the
 * UserItem constructor.
 */
package com.evsatro.cloudikephotos.api.dto;

import com.evsatro.cloudikephotos.core.data.dto.UserItem;

public final class UserDtoKt {
    public static final UserItem toUserItem(UserDto userDto) {
        // Throws on a null argument before any getter runs; the name in the message is this
        // function's receiver label.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(userDto, "$this$toUserItem");
        // The arguments are positional, so their order must match UserItem's constructor exactly;
        // two values of the same type could be swapped and the code would still compile.
        return new UserItem(userDto.getId(), userDto.getName(), userDto.getRole(), userDto.getCreatedAt(), userDto.getUpdatedAt(), userDto.getLanguage(), userDto.getTimeZone(), userDto.getRegion(), userDto.isActive(), userDto.getLastLoginAt(), userDto.getLastActivityAt(), userDto.getDeletedAt(), userDto.getContentDeletedAt(), userDto.getTenantId(), userDto.getQuotaSize(), userDto.getStorageSize());
    }
}
