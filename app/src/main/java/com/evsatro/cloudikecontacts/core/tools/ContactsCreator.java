/*
 * Writes a list of ContactItem records into the Android contacts provider, one ContentResolver
 * batch per contact. saveCards walks the list, calls saveCard for each item, checks the
 * InterruptController after each save and pushes a completed-fraction value to the progress
 * subject. saveCard puts the raw-contact insert at index 0 of its operation list. Every data-row
 * builder links to that row through a back reference to index 0, so the order of the list matters.
 * Type labels go through ContactLabelMapper, which returns a provider type code plus a custom
 * label; the label is written only for the custom code. After the batch succeeds, an optional
 * base64 photo is written into the new raw contact's display photo.
 */
package com.evsatro.cloudikecontacts.core.tools;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.text.TextUtils;
import android.util.Base64;

import com.evsatro.cloudikecontacts.core.ContactManager;
import com.evsatro.cloudikecontacts.core.dto.ContactItem;
import com.evsatro.logging.Logger2;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Holds no per-contact state between calls. The only shared members are the interrupt controller
 * and the progress subject, so one instance can import several lists in turn.
 */
public final class ContactsCreator {

    /**
     * Polled after each saved contact so a caller can stop a long import between contacts. A
     * contact that is already being saved is still finished.
     */
    private final InterruptController controller;
    /**
     * A PublishSubject replays nothing, so a subscriber sees only the fractions emitted after it
     * subscribes. Nothing in this class calls onComplete or onError; a finished or failed import
     * is reported only through the return value of saveCards.
     */
    private final Subject<Float> progressSubject = PublishSubject.create();
    /**
     * The same subject, typed as a plain Observable so that code reading progress cannot push
     * values into it.
     */
    private final Observable<Float> progress = progressSubject;

    /**
     * The controller is stored as given and is queried once per saved contact in saveCards.
     */
    public ContactsCreator(InterruptController interruptedController) {
        controller = interruptedController;
    }

    /**
     * Emits values in the range (0, 1] while saveCards runs, for example 0.25, 0.5, 0.75 and 1.0
     * for four contacts imported without interruption.
     */
    public final Observable<Float> getProgress() {
        return progress;
    }

    /**
     * Returns true only if every card was saved and no interrupt was seen. It stops at the first
     * failed save or the first interrupt. Contacts saved before that point stay in the provider,
     * because each one was committed by its own batch. An empty list returns true and emits no
     * progress.
     */
    public final boolean saveCards(List<ContactItem> cards) {
        int count = 0;
        // Read once before the loop. The loop body runs only when the list is non-empty, so the
        // division in publishProgress never sees a zero total.
        int total = cards.size();
        for (ContactItem card : cards) {
            // A failed save ends the whole import at once. No progress value is emitted for the
            // failed card.
            if (!saveCard(card)) return false;
            count++;
            // Checked after the save and the count increment. An interrupt therefore leaves the
            // current card stored, but its progress step is never published.
            if (controller.isInterrupted()) return false;
            // Published only after the interrupt check passes. With three cards, the values 1/3,
            // 2/3 and 1.0 arrive in order.
            publishProgress(count, total);
        }
        return true;
    }

    private void publishProgress(int count, int total) {
        // Both operands are cast to float so that the division is not integer division. Otherwise
        // 1/4 would give 0 instead of 0.25.
        progressSubject.onNext((float) count / (float) total);
    }

    /**
     * Collects every insert for one contact into a single list and applies it as one batch.
     * Returns false if building or applying the batch throws. A photo that fails to write is only
     * logged, so the result stays true.
     */
    private boolean saveCard(ContactItem item) {
        // Order matters here: the raw-contact insert must stay first, because every data-row
        // builder below uses withValueBackReference(RAW_CONTACT_ID, 0) to pick up the id produced
        // by operation 0.
        final ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        // Inserts the raw contact with a null account type and name and the default aggregation
        // mode. The provider returns the new row's URI in result slot 0, which writeContactPhoto
        // later reads.
        operations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .withValue(ContactsContract.RawContacts.AGGREGATION_MODE, ContactsContract.RawContacts.AGGREGATION_MODE_DEFAULT)
                .build());

        // A structured-name row is always added, even when every name field is empty. In that case
        // the row carries only its raw contact link and MIME type.
        operations.add(buildNameOperation(item).build());

        // Phone entries with an empty value are dropped before building. If all entries are empty,
        // the filtered list is empty and applyIfNotEmpty adds nothing. A null phone list also adds
        // nothing.
        applyIfNotEmpty(
                item.getPhones() == null ? null : item.getPhones().stream().filter(i -> !TextUtils.isEmpty(i.getValue())).collect(Collectors.toList()),
                it -> {
                    operations.addAll(it.stream().map(i -> buildPhoneOperation(i).build()).collect(Collectors.toList()));
                    return Unit.INSTANCE;
                }
        );

        // Email entries go through the same empty-value filter as phones, one insert per remaining
        // address.
        applyIfNotEmpty(
                item.getEmails() == null ? null : item.getEmails().stream().filter(i -> !TextUtils.isEmpty(i.getValue())).collect(Collectors.toList()),
                it -> {
                    operations.addAll(it.stream().map(i -> buildEmailOperation(i).build()).collect(Collectors.toList()));
                    return Unit.INSTANCE;
                }
        );

        // Returns null when all four organization fields are empty, so no empty organization row
        // is written.
        ContentProviderOperation.Builder organizationOperationBuilder = buildOrganizationOperation(item);
        if (organizationOperationBuilder != null) operations.add(organizationOperationBuilder.build());

        // Null means none of the four nickname-style fields was set. Otherwise the list holds one
        // builder for each non-empty field.
        List<ContentProviderOperation.Builder> nicknameOperationBuilders = buildNicknameOperations(item);
        if (nicknameOperationBuilders != null) operations.addAll(nicknameOperationBuilders.stream()
                .map(ContentProviderOperation.Builder::build).collect(Collectors.toList()));

        // The note is a single string. It produces at most one note row, and only when the note
        // text is non-empty.
        applyIfNotEmpty(
                item.getNote(),
                it -> {
                    operations.add(buildNoteOperation(it).build());
                    return Unit.INSTANCE;
                }
        );

        // Null for a missing or empty message list. Entries without a protocol are dropped inside
        // buildImOperations, so the list can also come back empty, which adds nothing.
        List<ContentProviderOperation.Builder> imOperationBuilders = buildImOperations(item);
        if (imOperationBuilders != null) operations.addAll(imOperationBuilders.stream()
                .map(ContentProviderOperation.Builder::build).collect(Collectors.toList()));

        // Unlike phones and emails, addresses, events, SIP addresses, relations and websites are
        // not filtered per entry. Every element of a non-empty list becomes one insert.
        applyIfNotEmpty(
                item.getAddresses(),
                it -> {
                    operations.addAll(it.stream().map(i -> buildAddressOperation(i).build()).collect(Collectors.toList()));
                    return Unit.INSTANCE;
                }
        );

        applyIfNotEmpty(
                item.getEvents(),
                it -> {
                    operations.addAll(it.stream().map(i -> buildEventOperation(i).build()).collect(Collectors.toList()));
                    return Unit.INSTANCE;
                }
        );

        applyIfNotEmpty(
                item.getSipAddresses(),
                it -> {
                    operations.addAll(it.stream().map(i -> buildSipOperation(i).build()).collect(Collectors.toList()));
                    return Unit.INSTANCE;
                }
        );

        applyIfNotEmpty(
                item.getRelations(),
                it -> {
                    operations.addAll(it.stream().map(i -> buildRelationOperation(i).build()).collect(Collectors.toList()));
                    return Unit.INSTANCE;
                }
        );

        applyIfNotEmpty(
                item.getWebsites(),
                it -> {
                    operations.addAll(it.stream().map(i -> buildWebsiteOperation(i).build()).collect(Collectors.toList()));
                    return Unit.INSTANCE;
                }
        );

        // A failure anywhere in the batch is caught here, logged and reported as false, which
        // makes saveCards stop.
        try {
            // All rows for this contact are sent in one applyBatch call, so the back references to
            // index 0 resolve within this single batch.
            ContentProviderResult[] result = ContactManager.instance.getContext().getContentResolver()
                    .applyBatch(ContactsContract.AUTHORITY, operations);
            // Runs only after the batch has returned results, because the photo URI is built from
            // the id of the raw contact that was just inserted.
            writeContactPhoto(result, item.getPhoto());
        } catch (Exception e) {
            Logger2.getLogger().error("ContactsCreator", "error saving contacts", e);
            return false;
        }
        return true;
    }

    /**
     * Writes the photo into the raw contact's display_photo directory. It returns quietly for a
     * null or empty photo. Any failure while decoding or writing is logged but not rethrown, so
     * saveCard still reports success.
     */
    private void writeContactPhoto(ContentProviderResult[] result, String photo) {
        if (TextUtils.isEmpty(photo)) return;

        // result[0] belongs to the RawContacts insert, which is always the first operation.
        // parseId reads the numeric id from the end of that URI.
        long rawContactId = ContentUris.parseId(result[0].uri);
        Uri rawContactUri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId);
        // Appends the display_photo path segment to the raw contact URI, giving a URI that can be
        // opened as a writable file.
        Uri contactPhotoUri = Uri.withAppendedPath(rawContactUri, "display_photo");

        try {
            // The photo arrives as base64 text. Malformed input makes decode throw
            // IllegalArgumentException, which the catch below logs.
            byte[] photoBytes = Base64.decode(photo, Base64.NO_WRAP);
            // Opened in "rw" mode so the provider hands back a writable descriptor. The decoded
            // bytes are written unchanged through an output stream on that descriptor.
            AssetFileDescriptor fileDescriptor = ContactManager.instance.getContext().getContentResolver()
                    .openAssetFileDescriptor(contactPhotoUri, "rw");
            FileOutputStream fd = fileDescriptor.createOutputStream();
            fd.write(photoBytes);
            fd.close();
            fileDescriptor.close();
        } catch (Exception e) {
            Logger2.getLogger().error("ContactsCreator", "writeContactPhoto> error write contact photo", e);
        }
    }

    /**
     * Builds the single structured-name row. Each setter is applied only for a non-empty field, so
     * empty name parts leave their columns out of the insert instead of writing empty strings.
     */
    private ContentProviderOperation.Builder buildNameOperation(ContactItem item) {
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);

        applyIfNotEmpty(item.getDisplayName(), new DisplayNameSetter(builder));
        applyIfNotEmpty(item.getGivenName(), new GivenNameSetter(builder));
        applyIfNotEmpty(item.getMiddleName(), new MiddleNameSetter(builder));
        applyIfNotEmpty(item.getFamilyName(), new FamilyNameSetter(builder));
        applyIfNotEmpty(item.getPhoneticGivenName(), new PhoneticGivenNameSetter(builder));
        applyIfNotEmpty(item.getPhoneticMiddleName(), new PhoneticMiddleNameSetter(builder));
        applyIfNotEmpty(item.getPhoneticFamilyName(), new PhoneticFamilyNameSetter(builder));
        // The prefix goes through NamePrefixSetter, which writes the generic DATA4 column. For
        // structured names, DATA4 is the prefix column.
        applyIfNotEmpty(item.getPrefix(), new NamePrefixSetter(builder));
        applyIfNotEmpty(item.getSuffix(), new NameSuffixSetter(builder));

        return builder;
    }

    /**
     * One phone row per typed value. The type text is mapped to a provider code, and the custom
     * label is stored only when that code is zero, the custom type.
     */
    private ContentProviderOperation.Builder buildPhoneOperation(ContactItem.TypedValue value) {
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);

        // For a type string that the mapper resolves to the custom code, the pair is (0, label
        // text). For a known type, the first element is the matching nonzero code.
        Pair<Integer, String> labelPair = ContactLabelMapper.INSTANCE.findLabelKey(value.getType(), ContactLabelMapper.ContactLabelScope.phone);

        // A null primary flag counts as not primary. Only an explicit true gives IS_PRIMARY = 1.
        int isPrimary = value.getPrimary() != null && value.getPrimary() ? 1 : 0;

        builder.withValue(ContactsContract.Data.DATA1, value.getValue())
                .withValue(ContactsContract.Data.DATA2, labelPair.getFirst())
                .withValue(ContactsContract.Data.IS_PRIMARY, isPrimary);

        // Only a custom type (code 0) needs its text in DATA3. A known type keeps DATA3 unset.
        if (isZero(labelPair.getFirst())) builder.withValue(ContactsContract.Data.DATA3, labelPair.getSecond());

        return builder;
    }

    /**
     * Builds an email row the same way as a phone row, except that no primary flag is set.
     */
    private ContentProviderOperation.Builder buildEmailOperation(ContactItem.TypedValue value) {
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);

        Pair<Integer, String> labelPair = ContactLabelMapper.INSTANCE.findLabelKey(value.getType(), ContactLabelMapper.ContactLabelScope.email);

        builder.withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, value.getValue())
                .withValue(ContactsContract.CommonDataKinds.Email.TYPE, labelPair.getFirst());

        // The custom label is written through the Phone.LABEL constant. That constant names the
        // same DATA3 column that email rows use for labels.
        if (isZero(labelPair.getFirst())) {
            builder.withValue(ContactsContract.CommonDataKinds.Phone.LABEL, labelPair.getSecond());
        }

        return builder;
    }

    /**
     * Any one non-empty field out of company, department, job title and phonetic company name is
     * enough to create the row. Only the non-empty ones are written into it.
     */
    private ContentProviderOperation.Builder buildOrganizationOperation(ContactItem item) {
        if (TextUtils.isEmpty(item.getCompany())
                && TextUtils.isEmpty(item.getDepartment())
                && TextUtils.isEmpty(item.getJobTitle())
                && TextUtils.isEmpty(item.getPhoneticCompanyName())
                ) {
            return null;
        }
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);

        applyIfNotEmpty(item.getCompany(), new OrganizationNameSetter(builder));
        applyIfNotEmpty(item.getDepartment(), new OrganizationDepartmentSetter(builder));
        applyIfNotEmpty(item.getJobTitle(), new OrganizationTitleSetter(builder));
        applyIfNotEmpty(item.getPhoneticCompanyName(), new OrganizationPhoneticSetter(builder));

        return builder;
    }

    /**
     * Stores nickname, maiden name, short name and initials as separate nickname rows, told apart
     * by their TYPE values. Returns null when all four are empty, so the caller can skip the step.
     */
    private List<ContentProviderOperation.Builder> buildNicknameOperations(ContactItem item) {
        if (TextUtils.isEmpty(item.getNickname())
                && TextUtils.isEmpty(item.getMaidenName())
                && TextUtils.isEmpty(item.getInitials())
                && TextUtils.isEmpty(item.getShortName())
                ) {
            return null;
        }
        // The list is filled in a fixed order: nickname, maiden name, short name, then initials. A
        // field that is empty is skipped without leaving a gap.
        List<ContentProviderOperation.Builder> operations = new ArrayList<>();
        applyIfNotEmpty(item.getNickname(), it -> {
            operations.add(buildNicknameOperation(it,
                    ContactsContract.CommonDataKinds.Nickname.TYPE_DEFAULT));
            return Unit.INSTANCE;
        });
        applyIfNotEmpty(item.getMaidenName(), it -> {
            operations.add(buildNicknameOperation(it,
                    ContactsContract.CommonDataKinds.Nickname.TYPE_MAIDEN_NAME));
            return Unit.INSTANCE;
        });
        applyIfNotEmpty(item.getShortName(), it -> {
            operations.add(buildNicknameOperation(it,
                    ContactsContract.CommonDataKinds.Nickname.TYPE_SHORT_NAME));
            return Unit.INSTANCE;
        });
        applyIfNotEmpty(item.getInitials(), it -> {
            operations.add(buildNicknameOperation(it,
                    ContactsContract.CommonDataKinds.Nickname.TYPE_INITIALS));
            return Unit.INSTANCE;
        });
        return operations;
    }

    /**
     * Each call makes one nickname row holding the text and the supplied Nickname type constant.
     */
    private ContentProviderOperation.Builder buildNicknameOperation(String value, int type) {
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);

        builder.withValue(ContactsContract.CommonDataKinds.Nickname.NAME, value)
                .withValue(ContactsContract.CommonDataKinds.Nickname.TYPE, type);

        return builder;
    }

    /**
     * Builds the single note row with the text already checked non-empty by the caller.
     */
    private ContentProviderOperation.Builder buildNoteOperation(String value) {
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Note.NOTE, value);
        return builder;
    }

    /**
     * Maps each instant-message entry to a builder and drops the nulls returned for entries
     * without a protocol.
     */
    private List<ContentProviderOperation.Builder> buildImOperations(ContactItem item) {
        if (item.getInstantMessages() == null || item.getInstantMessages().isEmpty()) return null;
        return item.getInstantMessages().stream()
                .map(this::buildImOperation)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    private ContentProviderOperation.Builder buildImOperation(ContactItem.InstantMessage value) {
        // entries without a protocol are skipped
        if (TextUtils.isEmpty(value.getProtocol())) {
            return null;
        }
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);

        // The protocol is mapped in the ImProtocol scope and stored in DATA5. The first element of
        // the pair is the protocol code, and the second is the custom protocol name.
        Pair<Integer, String> labelPair = ContactLabelMapper.INSTANCE.findLabelKey(value.getProtocol(), ContactLabelMapper.ContactLabelScope.ImProtocol);
        builder.withValue(ContactsContract.Data.DATA1, value.getValue())
                .withValue(ContactsContract.Data.DATA5, labelPair.getFirst());

        // A missing or empty type falls back to TYPE_OTHER without asking the mapper. Otherwise
        // the type is mapped in its own ImType scope, separate from the protocol.
        if (value.getType() == null || value.getType().isEmpty()) {
            builder.withValue(ContactsContract.CommonDataKinds.Im.TYPE, ContactsContract.CommonDataKinds.Im.TYPE_OTHER);
        } else {
            Pair<Integer, String> typeLabelPair = ContactLabelMapper.INSTANCE.findLabelKey(value.getType(), ContactLabelMapper.ContactLabelScope.ImType);
            builder.withValue(ContactsContract.CommonDataKinds.Im.TYPE, typeLabelPair.getFirst());
            if (isZero(typeLabelPair.getFirst()))
                builder.withValue(ContactsContract.CommonDataKinds.Im.LABEL, typeLabelPair.getSecond());
        }

        // Custom protocols are marked by PROTOCOL_CUSTOM rather than by zero, which is why this
        // check compares against that constant and not through isZero. Only in that case is the
        // protocol name written into DATA6.
        if (labelPair.getFirst() == ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM)
            builder.withValue(ContactsContract.Data.DATA6, labelPair.getSecond());

        return builder;
    }

    /**
     * Builds one postal-address row. The type is always written, and each address part is set only
     * if it is non-empty.
     */
    private ContentProviderOperation.Builder buildAddressOperation(ContactItem.Address address) {
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);

        Pair<Integer, String> labelPair = ContactLabelMapper.INSTANCE.findLabelKey(address.getType(), ContactLabelMapper.ContactLabelScope.address);
        builder.withValue(StructuredPostal.TYPE, labelPair.getFirst());

        applyIfNotEmpty(address.getStreet(), new PostalStreetSetter(builder));
        applyIfNotEmpty(address.getCity(), new PostalCitySetter(builder));
        applyIfNotEmpty(address.getRegion(), new PostalRegionSetter(builder));
        applyIfNotEmpty(address.getCountry(), new PostalCountrySetter(builder));
        applyIfNotEmpty(address.getPostcode(), new PostalPostcodeSetter(builder));
        applyIfNotEmpty(address.getPobox(), new PostalPoboxSetter(builder));
        applyIfNotEmpty(address.getNeighborhood(), new PostalNeighborhoodSetter(builder));

        // Only a custom type code of 0 carries its label text. Known address types leave LABEL
        // unset.
        if (isZero(labelPair.getFirst())) builder.withValue(StructuredPostal.LABEL, labelPair.getSecond());

        return builder;
    }

    /**
     * Builds one event row. The date string is stored unchanged as START_DATE, with no parsing or
     * checking here.
     */
    private ContentProviderOperation.Builder buildEventOperation(ContactItem.Event event) {
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);

        Pair<Integer, String> labelPair = ContactLabelMapper.INSTANCE.findLabelKey(event.getType(), ContactLabelMapper.ContactLabelScope.event);

        builder.withValue(ContactsContract.CommonDataKinds.Event.START_DATE, event.getDate())
                .withValue(ContactsContract.CommonDataKinds.Event.TYPE, labelPair.getFirst());

        // A custom event type stores its label text in DATA3, which is the label column for
        // events.
        if (isZero(labelPair.getFirst())) builder.withValue(ContactsContract.Data.DATA3, labelPair.getSecond());

        return builder;
    }

    /**
     * Builds a SIP address row: the address in DATA1, the mapped type code, and DATA3 for a custom
     * label.
     */
    private ContentProviderOperation.Builder buildSipOperation(ContactItem.TypedValue value) {
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE);

        Pair<Integer, String> labelPair = ContactLabelMapper.INSTANCE.findLabelKey(value.getType(), ContactLabelMapper.ContactLabelScope.sip);
        builder.withValue(ContactsContract.Data.DATA1, value.getValue())
                .withValue(ContactsContract.CommonDataKinds.SipAddress.TYPE, labelPair.getFirst());

        if (isZero(labelPair.getFirst()))
            builder.withValue(ContactsContract.Data.DATA3, labelPair.getSecond());

        return builder;
    }

    /**
     * Builds a relation row: the related name in DATA1, the mapped relation type, and the label
     * only for the custom code.
     */
    private ContentProviderOperation.Builder buildRelationOperation(ContactItem.TypedValue value) {
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE);

        Pair<Integer, String> labelPair = ContactLabelMapper.INSTANCE.findLabelKey(value.getType(), ContactLabelMapper.ContactLabelScope.relation);
        builder.withValue(ContactsContract.Data.DATA1, value.getValue())
                .withValue(ContactsContract.CommonDataKinds.Relation.TYPE, labelPair.getFirst());

        if (isZero(labelPair.getFirst()))
            builder.withValue(ContactsContract.CommonDataKinds.Relation.LABEL, labelPair.getSecond());

        return builder;
    }

    /**
     * Builds a website row: the URL as given, plus a type mapped in the url scope of the mapper.
     */
    private ContentProviderOperation.Builder buildWebsiteOperation(ContactItem.TypedValue value) {
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);

        Pair<Integer, String> labelPair = ContactLabelMapper.INSTANCE.findLabelKey(value.getType(), ContactLabelMapper.ContactLabelScope.url);
        builder.withValue(ContactsContract.CommonDataKinds.Website.URL, value.getValue())
                .withValue(ContactsContract.CommonDataKinds.Website.TYPE, labelPair.getFirst());

        if (isZero(labelPair.getFirst()))
            builder.withValue(ContactsContract.CommonDataKinds.Website.LABEL, labelPair.getSecond());

        return builder;
    }

    /**
     * Each setter class below holds the builder of one row and writes one column when invoked.
     * They are passed to applyIfNotEmpty, so invoke only ever receives non-empty text. Each
     * returns Unit.INSTANCE to satisfy the Kotlin Function1 contract.
     */
    private class DisplayNameSetter implements Function1<String, Unit> {
        private final ContentProviderOperation.Builder builder;

        private DisplayNameSetter(ContentProviderOperation.Builder builder) {
            this.builder = builder;
        }

        @Override
        public Unit invoke(String it) {

            builder.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, it);

            return Unit.INSTANCE;
        }
    }

    private class GivenNameSetter implements Function1<String, Unit> {
        private final ContentProviderOperation.Builder builder;

        private GivenNameSetter(ContentProviderOperation.Builder builder) {
            this.builder = builder;
        }

        @Override
        public Unit invoke(String it) {

            builder.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, it);

            return Unit.INSTANCE;
        }
    }

    private class MiddleNameSetter implements Function1<String, Unit> {
        private final ContentProviderOperation.Builder builder;

        private MiddleNameSetter(ContentProviderOperation.Builder builder) {
            this.builder = builder;
        }

        @Override
        public Unit invoke(String it) {

            builder.withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, it);

            return Unit.INSTANCE;
        }
    }

    private class FamilyNameSetter implements Function1<String, Unit> {
        private final ContentProviderOperation.Builder builder;

        private FamilyNameSetter(ContentProviderOperation.Builder builder) {
            this.builder = builder;
        }

        @Override
        public Unit invoke(String it) {

            builder.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, it);

            return Unit.INSTANCE;
        }
    }

    private class PhoneticGivenNameSetter implements Function1<String, Unit> {
        private final ContentProviderOperation.Builder builder;

        private PhoneticGivenNameSetter(ContentProviderOperation.Builder builder) {
            this.builder = builder;
        }

        @Override
        public Unit invoke(String it) {

            builder.withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME, it);

            return Unit.INSTANCE;
        }
    }

    private class PhoneticMiddleNameSetter implements Function1<String, Unit> {
        private final ContentProviderOperation.Builder builder;

        private PhoneticMiddleNameSetter(ContentProviderOperation.Builder builder) {
            this.builder = builder;
        }

        @Override
        public Unit invoke(String it) {

            builder.withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME, it);

            return Unit.INSTANCE;
        }
    }

    private class PhoneticFamilyNameSetter implements Function1<String, Unit> {
        private final ContentProviderOperation.Builder builder;

        private PhoneticFamilyNameSetter(ContentProviderOperation.Builder builder) {
            this.builder = builder;
        }

        @Override
        public Unit invoke(String it) {

            builder.withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME, it);

            return Unit.INSTANCE;
        }
    }

    private class NamePrefixSetter implements Function1<String, Unit> {
        private final ContentProviderOperation.Builder builder;

        private NamePrefixSetter(ContentProviderOperation.Builder builder) {
            this.builder = builder;
        }

        @Override
        public Unit invoke(String it) {

            builder.withValue(ContactsContract.Data.DATA4, it);

            return Unit.INSTANCE;
        }
    }

    /**
     * Writes the suffix through the named StructuredName.SUFFIX constant, unlike the prefix
     * setter, which uses the raw DATA4 column.
     */
    private class NameSuffixSetter implements Function1<String, Unit> {
        private final ContentProviderOperation.Builder builder;

        private NameSuffixSetter(ContentProviderOperation.Builder builder) {
            this.builder = builder;
        }

        @Override
        public Unit invoke(String it) {

            builder.withValue(ContactsContract.CommonDataKinds.StructuredName.SUFFIX, it);

            return Unit.INSTANCE;
        }
    }

    /**
     * Organization setters write into the builder created by buildOrganizationOperation, after
     * that method has confirmed that at least one field is non-empty.
     */
    private class OrganizationNameSetter implements Function1<String, Unit> {
        private final ContentProviderOperation.Builder builder;

        private OrganizationNameSetter(ContentProviderOperation.Builder builder) {
            this.builder = builder;
        }

        @Override
        public Unit invoke(String it) {

            builder.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, it);

            return Unit.INSTANCE;
        }
    }

    private class OrganizationPhoneticSetter implements Function1<String, Unit> {
        private final ContentProviderOperation.Builder builder;

        private OrganizationPhoneticSetter(ContentProviderOperation.Builder builder) {
            this.builder = builder;
        }

        @Override
        public Unit invoke(String it) {

            builder.withValue(ContactsContract.CommonDataKinds.Organization.PHONETIC_NAME, it);

            return Unit.INSTANCE;
        }
    }

    private class OrganizationTitleSetter implements Function1<String, Unit> {
        private final ContentProviderOperation.Builder builder;

        private OrganizationTitleSetter(ContentProviderOperation.Builder builder) {
            this.builder = builder;
        }

        @Override
        public Unit invoke(String it) {

            builder.withValue(ContactsContract.CommonDataKinds.Organization.TITLE, it);

            return Unit.INSTANCE;
        }
    }

    private class OrganizationDepartmentSetter implements Function1<String, Unit> {
        private final ContentProviderOperation.Builder builder;

        private OrganizationDepartmentSetter(ContentProviderOperation.Builder builder) {
            this.builder = builder;
        }

        @Override
        public Unit invoke(String it) {

            builder.withValue(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, it);

            return Unit.INSTANCE;
        }
    }

    /**
     * Postal setters all target the same address builder, so the order of calls in
     * buildAddressOperation does not change the resulting row.
     */
    private class PostalPoboxSetter implements Function1<String, Unit> {
        private final ContentProviderOperation.Builder builder;

        private PostalPoboxSetter(ContentProviderOperation.Builder builder) {
            this.builder = builder;
        }

        @Override
        public Unit invoke(String it) {

            builder.withValue(StructuredPostal.POBOX, it);

            return Unit.INSTANCE;
        }
    }

    private class PostalNeighborhoodSetter implements Function1<String, Unit> {
        private final ContentProviderOperation.Builder builder;

        private PostalNeighborhoodSetter(ContentProviderOperation.Builder builder) {
            this.builder = builder;
        }

        @Override
        public Unit invoke(String it) {

            builder.withValue(StructuredPostal.NEIGHBORHOOD, it);

            return Unit.INSTANCE;
        }
    }


    private class PostalRegionSetter implements Function1<String, Unit> {
        private final ContentProviderOperation.Builder builder;

        private PostalRegionSetter(ContentProviderOperation.Builder builder) {
            this.builder = builder;
        }

        @Override
        public Unit invoke(String it) {

            builder.withValue(StructuredPostal.REGION, it);

            return Unit.INSTANCE;
        }
    }

    private class PostalCountrySetter implements Function1<String, Unit> {
        private final ContentProviderOperation.Builder builder;

        private PostalCountrySetter(ContentProviderOperation.Builder builder) {
            this.builder = builder;
        }

        @Override
        public Unit invoke(String it) {

            builder.withValue(StructuredPostal.COUNTRY, it);

            return Unit.INSTANCE;
        }
    }

    private class PostalPostcodeSetter implements Function1<String, Unit> {
        private final ContentProviderOperation.Builder builder;

        private PostalPostcodeSetter(ContentProviderOperation.Builder builder) {
            this.builder = builder;
        }

        @Override
        public Unit invoke(String it) {

            builder.withValue(StructuredPostal.POSTCODE, it);

            return Unit.INSTANCE;
        }
    }

    private class PostalStreetSetter implements Function1<String, Unit> {
        private final ContentProviderOperation.Builder builder;

        private PostalStreetSetter(ContentProviderOperation.Builder builder) {
            this.builder = builder;
        }

        @Override
        public Unit invoke(String it) {

            builder.withValue(StructuredPostal.STREET, it);

            return Unit.INSTANCE;
        }
    }

    private class PostalCitySetter implements Function1<String, Unit> {
        private final ContentProviderOperation.Builder builder;

        private PostalCitySetter(ContentProviderOperation.Builder builder) {
            this.builder = builder;
        }

        @Override
        public Unit invoke(String it) {

            builder.withValue(StructuredPostal.CITY, it);

            return Unit.INSTANCE;
        }
    }

    /**
     * TextUtils.isEmpty treats both null and "" as empty, so the action never runs with either of
     * them.
     */
    private void applyIfNotEmpty(String value, Function1<? super String, Unit> action) {
        if (!TextUtils.isEmpty(value)) action.invoke(value);
    }

    /**
     * A list overload for the same pattern. The action runs only for a non-null list with at least
     * one element, and it receives the whole list at once.
     */
    private <T> void applyIfNotEmpty(List<T> list, Function1<? super List<T>, Unit> action) {
        if (list != null && !list.isEmpty()) action.invoke(list);
    }

    /**
     * Zero is the provider's custom type code for these data kinds, which is why a zero code means
     * the label text must be stored as well.
     */
    private boolean isZero(int i) {
        return i == 0;
    }
}
