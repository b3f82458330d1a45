/*
 * Maps an already filtered phone list into ContactItem.TypedValue entries and stores the result in
 * a Ref holder owned by the caller, because the callback itself returns Unit. Each entry pairs the
 * label resolved in the phone scope with the number and a primary flag.
 */
package com.evsatro.cloudikecontacts.core.tools;

import com.evsatro.cloudikecontacts.core.dto.ContactItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

final class PhoneListMapper extends Lambda<Unit> implements Function1<List<? extends RawContact.Phone>, Unit> {
    final Ref.ObjectRef phoneHolder;

    public Unit invoke(List phoneList) {
        this.fillPhones(phoneList);
        return Unit.INSTANCE;
    }

    /**
     * Overwrites the holder on each call and keeps the input order. An empty input stores an empty
     * list, not null, and a null input fails the parameter check.
     */
    public final void fillPhones(List it) {
        Intrinsics.checkParameterIsNotNull(it, "it");
        Ref.ObjectRef holder = this.phoneHolder;
        Iterable phoneItems = (Iterable)it;
        Collection mapped = (Collection)(new ArrayList(CollectionsKt.collectionSizeOrDefault(phoneItems, 10)));
        Iterator iterator = phoneItems.iterator();

        while(iterator.hasNext()) {
            Object item = iterator.next();
            RawContact.Phone phone = (RawContact.Phone)item;
            // The third argument is true for a primary phone and null otherwise, never false; a
            // primary and a secondary number give true and null.
            mapped.add(new ContactItem.TypedValue(ContactLabelMapper.INSTANCE.getLabel(phone.getType(), phone.getLabel(), ContactLabelMapper.ContactLabelScope.phone), phone.getNumber(), phone.isPrimary() ? true : null));
        }

        holder.element = (List)mapped;
    }

    /**
     * The holder belongs to ContactConverter, which reads element after this callback has run.
     */
    PhoneListMapper(Ref.ObjectRef holder) {
        super(1);
        this.phoneHolder = holder;
    }
}
