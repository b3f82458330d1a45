/*
 * Saves each value it receives as the last backup date in preferences; refreshLastBackupDate uses
 * it as its success callback.
 */
package com.evsatro.cloudikecontacts.core.backup;

import com.evsatro.cloudikecontacts.core.ContactManager;

import io.reactivex.functions.Consumer;

final class LastBackupDateSaver implements Consumer<Long> {
   public static final LastBackupDateSaver instance = new LastBackupDateSaver();

   public void save(long it) {
      ContactManager.getPrefs().setLastBackupDate(it);
   }

   @Override
   public void accept(Long value) {
      this.save(value.longValue());
   }
}
