package com.evsatro.cloudikecontacts.core.backup;

import com.evsatro.cloudikecontacts.api.dto.BookDto;
import com.evsatro.cloudikecontacts.core.tools.DateParser;

import io.reactivex.functions.Function;

final class BookTimestampMapper implements Function<BookDto, Long> {
   public static final BookTimestampMapper instance = new BookTimestampMapper();

   @Override
   public Long apply(BookDto book) {
      // Falls back to the book's own update date when the cards date is missing
      String dateText = book.getCardsUpdatedAt();
      if (dateText == null) {
         dateText = book.getUpdatedAt();
      }

      // A date that is missing, or that the parser returns null for, yields 0. The scheduler reads
      // 0 as never backed up.
      Long millis = DateParser.INSTANCE.parseToMillis(dateText);
      return millis != null ? millis : 0L;
   }
}
