/*
 * Copies Android Address results into a GeoDto. The coordinates are stored as given, and each
 * address becomes one GeoAddress holding a language, a city and a single comma-joined address
 * string.
 */
package com.evsatro.cloudikephotos.core.upload.legacy;

import android.location.Address;
import android.text.TextUtils;

import com.evsatro.cloudikephotos.api.dto.GeoDto;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kotlin.collections.CollectionsKt;

public final class LocationMapper {

    public static final LocationMapper INSTANCE = new LocationMapper();

    private LocationMapper() {
    }

    /**
     * Builds a new list in input order with one entry per address; an empty input gives an empty
     * list.
     */
    public final void fillGeoAddresses(
            final GeoDto outputGeo,
            final double latitude,
            final double longitude,
            final List<? extends Address> locationAddresses
    ) {
        final List<GeoDto.GeoAddress> addresses = new ArrayList<>();
        outputGeo.setAddresses(addresses);
        outputGeo.setLatitude(latitude);
        outputGeo.setLongitude(longitude);

        for (final Address address : locationAddresses) {
            final GeoDto.GeoAddress geoAddress = new GeoDto.GeoAddress();
            fillAddress(geoAddress, address);
            addresses.add(geoAddress);
        }
    }

    private void fillAddress(
            final GeoDto.GeoAddress geoAddress,
            final Address address
    ) {
        // The locale is dereferenced without a check, so each Address must carry one.
        final Locale locale = address.getLocale();
        geoAddress.setLanguage(locale.getLanguage());

        geoAddress.setCity(address.getLocality());

        // getMaxAddressLineIndex returns -1 when there are no lines, which gives a count of 0 and
        // the empty-string branch; a max index of 1 gives two lines joined as "line0, line1".
        final int linesCount = address.getMaxAddressLineIndex() + 1;
        if (linesCount > 0) {
            // get address
            final String[] lines = new String[linesCount];
            for (int i = 0; i < linesCount; i++) {
                lines[i] = address.getAddressLine(i);
            }
            geoAddress.setAddress(TextUtils.join(", ", lines));
        } else {
            // in case of no lines, set empty address
            geoAddress.setAddress("");
        }

        // Individual lines are never kept; only the joined string carries them.
        geoAddress.setLines(CollectionsKt.emptyList());
    }
}
