/*
 * Converts a server BookDto into the app's BookItem. It copies the id, name and counts, and turns
 * the three timestamp strings into millisecond values through DateParser. Of the links, it keeps
 * only the self and uncompleted-updates hrefs.
 */
package com.evsatro.cloudikecontacts.api.dto;

import com.evsatro.cloudikecontacts.core.dto.BookItem;
import com.evsatro.cloudikecontacts.core.tools.DateParser;

public final class BookMappingKt {

    public static final BookItem toBookItem(BookDto $receiver) {
        String id = $receiver.getId();
        String name = $receiver.getName();
        int cardsCount = $receiver.getCardsCount();
        int deletedCardsCount = $receiver.getDeletedCardsCount();
        Long createdAt = DateParser.INSTANCE.parseToMillis($receiver.getCreatedAt());
        Long updatedAt = DateParser.INSTANCE.parseToMillis($receiver.getUpdatedAt());
        Long cardsUpdatedAt = DateParser.INSTANCE.parseToMillis($receiver.getCardsUpdatedAt());
        BookDto.Links links = $receiver.getLinks();
        String uncompletedUpdatesHref = null;
        LinkDto self;
        String selfHref;
        // A missing links object and a missing self link both give a null href rather than an
        // exception.
        if (links != null && (self = links.getSelf()) != null) {
            selfHref = self.getHref();
        } else {
            selfHref = null;
        }
        // The uncompleted-updates link is read with the same null-safe walk. If any step is
        // missing, uncompletedUpdatesHref keeps its starting null.
        BookDto.Links links1 = $receiver.getLinks();
        if (links1 != null) {
            LinkDto uncompletedUpdates = links1.getUncompletedUpdates();
            if (uncompletedUpdates != null) {
                uncompletedUpdatesHref = uncompletedUpdates.getHref();
            }
        }
        BookItem.Links links2 = new BookItem.Links(selfHref, uncompletedUpdatesHref);
        return new BookItem(id, name, cardsCount, deletedCardsCount, createdAt, updatedAt, cardsUpdatedAt, links2);
    }

}
