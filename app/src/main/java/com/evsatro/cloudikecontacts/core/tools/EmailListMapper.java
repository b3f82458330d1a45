/*
 * Maps an already filtered email list into ContactItem.TypedValue entries and stores the result in
 * a Ref holder owned by the caller, because the callback itself returns Unit. Each entry pairs the
 * label resolved in the email scope with the address and a null third argument.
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

final class EmailListMapper extends Lambda<Unit> implements Function1<List<? extends RawContact.Email>, Unit> {
    final Ref.ObjectRef emailHolder;

    public Unit invoke(List emailList) {
        this.fillEmails(emailList);
        return Unit.INSTANCE;
    }

    /**
     * Overwrites the holder on each call and keeps the input order. An empty input stores an empty
     * list, not null, and a null input fails the parameter check.
     */
    public final void fillEmails(List it) {
        Intrinsics.checkParameterIsNotNull(it, "it");
        Ref.ObjectRef holder = this.emailHolder;
        Iterable emailItems = (Iterable)it;
        Collection mapped = (Collection)(new ArrayList(CollectionsKt.collectionSizeOrDefault(emailItems, 10)));
        Iterator iterator = emailItems.iterator();

        while(iterator.hasNext()) {
            Object item = iterator.next();
            RawContact.Email email = (RawContact.Email)item;
            mapped.add(new ContactItem.TypedValue(ContactLabelMapper.INSTANCE.getLabel(email.getType(), email.getLabel(), ContactLabelMapper.ContactLabelScope.email), email.getAddress(), null));
        }

        holder.element = (List)mapped;
    }

    /**
     * The holder belongs to ContactConverter, which reads element only after this callback has had
     * its chance to run.
     */
    EmailListMapper(Ref.ObjectRef holder) {
        super(1);
        this.emailHolder = holder;
    }
}
