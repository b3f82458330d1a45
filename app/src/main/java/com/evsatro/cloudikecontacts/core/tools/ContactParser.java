/*
 * Streams a JSON file of contact entries and pushes them to an RxJava subscriber as lists of up to
 * 500 BookContactCard objects. subscribe stores the emitter, walks the top-level array with
 * android.util.JsonReader, and passes each entry object to parseEntry. parseEntry hands the nested
 * card object to parseCard, which calls the list parsers for each multi-valued field. A local
 * flusher shares counters, timers and the chunk list with subscribe through Ref holders, then
 * emits and resets the chunk. Every parser skips null values and unknown keys, so those fields
 * keep their defaults. subscribe must set the emitter before any flush.
 */
package com.evsatro.cloudikecontacts.core.tools;

import android.util.JsonReader;
import android.util.JsonToken;

import com.evsatro.logging.Logger2;
import com.evsatro.cloudikecontacts.core.dto.BookContactCard;
import com.evsatro.cloudikecontacts.core.dto.ContactItem;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;
import kotlin.Unit;

public final class ContactParser
implements ObservableOnSubscribe
{
    /**
     * A companion instance with no members of its own, created once when the class loads.
     */
    public static final Companion Companion = new Companion(null);
    /**
     * Assigned at the start of subscribe and read by the flusher through getEmitter. It stays null
     * until subscribe runs, and reading it before then throws.
     */
    private ObservableEmitter<List<BookContactCard>> emitter;
    /**
     * Expected to hold one JSON array whose elements are two-item arrays: an id, then an entry
     * object.
     */
    private final File sourceFile;

    public ContactParser(File sourceFile)
    {
        // Fails fast on a null file, so the parser never holds a null source.
        Intrinsics.checkNotNullParameter(sourceFile, "sourceFile");
        this.sourceFile = sourceFile;
    }

    // Returns the emitter, failing if it has not been set yet.
    public static final ObservableEmitter getEmitter(ContactParser parser)
    {
        // Because the method is static, the local ChunkFlusher can reach the private field by
        // passing ContactParser.this.
        ObservableEmitter<List<BookContactCard>> emitter = parser.emitter;
        if (emitter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("emitter");
        }
        return emitter;
    }

    // Reads the source file and emits its contacts in chunks of 500.
    @Override
    public void subscribe(ObservableEmitter emitter)
            throws IOException
    {
        // Fails fast on a null emitter, before any file is opened.
        Intrinsics.checkNotNullParameter(emitter, "e");
        this.emitter = emitter;
        // The Ref holders give the local ChunkFlusher class mutable shared counters, because Java
        // locals captured by a local class must be effectively final. Times are in milliseconds.
        final Ref.LongRef totalTime = new Ref.LongRef();
        totalTime.element = 0L;
        final Ref.LongRef elapsed = new Ref.LongRef();
        final Ref.LongRef chunkStart = new Ref.LongRef();
        chunkStart.element = 0L;
        final Ref.IntRef chunkCount = new Ref.IntRef();
        chunkCount.element = 0;
        final Ref.IntRef totalCount = new Ref.IntRef();
        totalCount.element = 0;
        final Ref.IntRef chunkNumber = new Ref.IntRef();
        chunkNumber.element = 0;
        // The single list that collects cards between flushes. It is filled here and emptied by
        // flush.
        final ArrayList<BookContactCard> chunk = new ArrayList<>();
        // Emits the collected contacts and logs the chunk timing.
        final class ChunkFlusher extends Lambda
                implements Function0
        {
            /**
             * Function0 entry point: it runs the same flush and returns Unit.
             */
            @Override
            public Object invoke()
            {
                flush();
                return Unit.INSTANCE;
            }

            public final void flush()
            {
                // Skipping an empty chunk means a total that is a multiple of 500 does not produce
                // an extra empty emission. For example, with 1000 contacts the final flush after
                // parsing does nothing.
                if (chunk.size() == 0) {
                    return;
                }
                // Measures the time since the chunk's start mark. That mark is set before parsing
                // begins or at the end of the previous flush.
                elapsed.element = System.currentTimeMillis() - chunkStart.element;
                totalTime.element += elapsed.element;
                // This moves chunkStart up to the current flush; it is moved again once the chunk
                // has been emitted, so the next chunk is timed from the end of this flush.
                chunkStart.element += elapsed.element;
                // Chunk numbers begin at 1 in the log, because the counter is incremented before
                // it is printed.
                chunkNumber.element++;
                // Integer division logs whole seconds only, so 2500 ms is printed as 2 sec.
                Logger2.getLogger().log("ContactParserOnSub", "Processed chunk number - " + chunkNumber.element + "| Contact count - " + chunkCount.element + " from - 500| Time spent - " + elapsed.element / 1000 + " sec");
                ContactParser.getEmitter(ContactParser.this).onNext(chunk);
                chunk.clear();
                // chunkCount equals the chunk size here, so totalCount gains exactly the number of
                // cards just emitted.
                totalCount.element += chunkCount.element;
                chunkCount.element = 0;
                // The mark is reset after onNext returns, so time spent by downstream consumers is
                // not counted in the next chunk or in totalTime.
                chunkStart.element = System.currentTimeMillis();
            }

            ChunkFlusher()
            {
                // An arity of 0 matches the Function0 interface that the class implements.
                super(0);
            }
        }
        // A single flusher is shared by the in-loop flushes and the final flush, so all of them
        // update the same counters.
        ChunkFlusher flusher = new ChunkFlusher();
        File file = this.sourceFile;
        // The file is decoded as UTF-8 and read token by token, so at most the current chunk of up
        // to 500 cards is built up at once.
        InputStream stream = new FileInputStream(file);
        Reader streamReader = new InputStreamReader(stream, "UTF-8");
        JsonReader reader = new JsonReader(streamReader);
        // Closing the JsonReader also closes the InputStreamReader and FileInputStream beneath it.
        Closeable closeable = reader;
        try
        {
            // Starts the first chunk's timer just before reading begins, so opening the file is
            // not counted.
            chunkStart.element = System.currentTimeMillis();
            // The top level must be a JSON array, otherwise JsonReader throws and the error leaves
            // subscribe.
            reader.beginArray();
            while (reader.hasNext())
            {
                // Each element is itself an array of an id followed by the entry object.
                reader.beginArray();
                // JsonReader.nextString also accepts a numeric token and returns its text, so ids
                // written as numbers are read as strings.
                String id = reader.nextString();
                Intrinsics.checkNotNullExpressionValue(id, "reader.nextString()");
                BookContactCard.BookCard bookCard = parseEntry(reader);
                chunk.add(new BookContactCard(id, bookCard));
                // Throws if the entry array holds more than the id and one object.
                reader.endArray();
                chunkCount.element++;
                // flush resets chunkCount to 0, so a chunk never exceeds 500 cards.
                if (chunkCount.element == 500) {
                    flusher.flush();
                }
            }
            reader.endArray();
            Unit unit = Unit.INSTANCE;
        }
        catch (Throwable error)
        {
            // Rethrowing inside try-finally passes the error to CloseableKt.closeFinally first and then
            // lets it leave the method. A failed parse therefore emits no final partial chunk and
            // logs no summary.
            try
            {
                throw error;
            }
            finally
            {
                kotlin.io.CloseableKt.closeFinally(closeable, error);
            }
        }
        // On success the file is closed first, before the last partial chunk and onComplete are
        // delivered.
        kotlin.io.CloseableKt.closeFinally(closeable, null);
        // Emits the remainder. For example, 1234 contacts give chunks of 500, 500 and then 234
        // here.
        flusher.flush();
        ObservableEmitter<List<BookContactCard>> currentEmitter = this.emitter;
        if (currentEmitter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("emitter");
        }
        // onComplete is signalled only after the final onNext, so subscribers receive every chunk
        // before completion.
        currentEmitter.onComplete();
        // Average chunk time is totalTime divided by the rounded-up chunk count. For example, 1200
        // contacts make ceil(2.4) = 3 chunks, and 6000 ms gives 2.0 sec. With no contacts this is
        // 0 divided by 0.0, so NaN is logged.
        Logger2.getLogger().log("ContactParserOnSub", "Fetch chunk completed. Time spent - " + totalTime.element / 1000 + " sec. Total contacts - " + totalCount.element + ". Average chunk time - " + totalTime.element / Math.ceil((double) totalCount.element / 500) / 1000 + " sec");
    }

    /**
     * Reads one entry object into a BookCard. Missing or null fields keep their defaults: created
     * and updated are empty strings, version is 0 and deleted is null.
     */
    private final BookContactCard.BookCard parseEntry(JsonReader reader)
            throws IOException
    {
        String deleted = null;
        ContactItem contactItem = null;
        reader.beginObject();
        String created = "";
        String updated = "";
        int version = 0;
        while (reader.hasNext())
        {
            String name = reader.nextName();
            if (reader.peek() != JsonToken.NULL)
            {
                if (name != null)
                {
                    // Each matched case ends with continue, which jumps to the next iteration of
                    // the while loop. The skipValue below therefore runs only for unmatched names,
                    // and matching is exact and case-sensitive.
                    switch (name)
                    {
                        case "updated":
                            updated = reader.nextString();
                            Intrinsics.checkNotNullExpressionValue(updated, "reader.nextString()");
                            continue;
                        case "card":
                            contactItem = parseCard(reader);
                            continue;
                        case "version":
                            // JsonReader.nextInt also parses a numeric string such as "3". It
                            // throws for a fractional value or for non-numeric text.
                            version = reader.nextInt();
                            continue;
                        case "created":
                            created = reader.nextString();
                            Intrinsics.checkNotNullExpressionValue(created, "reader.nextString()");
                            continue;
                        case "deleted":
                            deleted = reader.nextString();
                            continue;
                        default:
                            break;
                    }
                }
                // Consumes the value of an unknown key, including whole nested objects or arrays,
                // so the reader stays aligned on the next name.
                reader.skipValue();
                continue;
            }
            // Consumes the JSON null so the field keeps its default value.
            reader.skipValue();
        }
        reader.endObject();
        // An entry whose card is missing or null throws here, which aborts the whole parse rather
        // than skipping that contact.
        Intrinsics.checkNotNull(contactItem);
        return new BookContactCard.BookCard(version, created, updated, deleted, contactItem);
    }

    /**
     * Reads the card object into a ContactItem. Scalar fields stay null when absent. A list field
     * is null when its key is absent or null, but an empty list when the JSON holds [].
     */
    private final ContactItem parseCard(JsonReader reader)
            throws IOException
    {
        reader.beginObject();
        List<ContactItem.TypedValue> phoneNumbers = null;
        List<ContactItem.TypedValue> emailAddresses = null;
        List<ContactItem.Address> postalAddresses = null;
        List<ContactItem.InstantMessage> instantMessages = null;
        List<ContactItem.Event> events = null;
        List<ContactItem.TypedValue> relatedNames = null;
        List<ContactItem.TypedValue> urls = null;
        List<ContactItem.TypedValue> sipAddresses = null;
        List<ContactItem.SocialProfile> socialProfiles = null;
        String id = null;
        String fullName = null;
        String givenName = null;
        String additionalName = null;
        String familyName = null;
        String yomiName = null;
        String yomiGivenName = null;
        String yomiAdditionalName = null;
        String yomiFamilyName = null;
        String yomiOrganization = null;
        String prefix = null;
        String suffix = null;
        String maidenName = null;
        String nickname = null;
        String gender = null;
        String initials = null;
        String shortName = null;
        String organization = null;
        String department = null;
        String jobTitle = null;
        String photo = null;
        String note = null;
        while (reader.hasNext())
        {
            String name = reader.nextName();
            if (reader.peek() != JsonToken.NULL)
            {
                if (name != null)
                {
                    switch (name)
                    {
                        case "phone_numbers":
                            // Phone numbers, email addresses, URLs, related names and SIP
                            // addresses all share the same type/value/primary shape, so each is
                            // read by parseTypedValues.
                            phoneNumbers = parseTypedValues(reader);
                            continue;
                        case "given_name":
                            givenName = reader.nextString();
                            continue;
                        case "full_name":
                            fullName = reader.nextString();
                            continue;
                        case "yomi_organization":
                            yomiOrganization = reader.nextString();
                            continue;
                        case "events":
                            events = parseEvents(reader);
                            continue;
                        case "gender":
                            gender = reader.nextString();
                            continue;
                        case "family_name":
                            familyName = reader.nextString();
                            continue;
                        case "prefix":
                            prefix = reader.nextString();
                            continue;
                        case "postal_addresses":
                            postalAddresses = parseAddresses(reader);
                            continue;
                        case "suffix":
                            suffix = reader.nextString();
                            continue;
                        case "email_addresses":
                            emailAddresses = parseTypedValues(reader);
                            continue;
                        case "social_profiles":
                            socialProfiles = parseSocialProfiles(reader);
                            continue;
                        case "additional_name":
                            additionalName = reader.nextString();
                            continue;
                        case "maiden_name":
                            maidenName = reader.nextString();
                            continue;
                        case "yomi_given_name":
                            yomiGivenName = reader.nextString();
                            continue;
                        case "id":
                            id = reader.nextString();
                            continue;
                        // Key names are matched exactly as written, so "URLs" and "IMPPs" must
                        // keep this capitalisation in the JSON.
                        case "URLs":
                            urls = parseTypedValues(reader);
                            continue;
                        case "note":
                            note = reader.nextString();
                            continue;
                        case "IMPPs":
                            instantMessages = parseInstantMessages(reader);
                            continue;
                        case "nickname":
                            nickname = reader.nextString();
                            continue;
                        case "photo":
                            photo = reader.nextString();
                            continue;
                        case "initials":
                            initials = reader.nextString();
                            continue;
                        case "related_names":
                            relatedNames = parseTypedValues(reader);
                            continue;
                        case "yomi_additional_name":
                            yomiAdditionalName = reader.nextString();
                            continue;
                        case "department":
                            department = reader.nextString();
                            continue;
                        case "yomi_family_name":
                            yomiFamilyName = reader.nextString();
                            continue;
                        case "organization":
                            organization = reader.nextString();
                            continue;
                        case "sip_addresses":
                            sipAddresses = parseTypedValues(reader);
                            continue;
                        case "job_title":
                            jobTitle = reader.nextString();
                            continue;
                        case "short_name":
                            shortName = reader.nextString();
                            continue;
                        case "yomi_name":
                            yomiName = reader.nextString();
                            continue;
                        default:
                            break;
                    }
                }
                reader.skipValue();
                continue;
            }
            reader.skipValue();
        }
        reader.endObject();
        // The arguments are positional, so a new field must go in the matching position of the
        // ContactItem constructor.
        return new ContactItem(id, fullName, givenName, additionalName, familyName, yomiName, yomiGivenName, yomiAdditionalName, yomiFamilyName, yomiOrganization, prefix, suffix, maidenName, nickname, gender, initials, shortName, organization, department, jobTitle, photo, note, phoneNumbers, emailAddresses, postalAddresses, instantMessages, events, relatedNames, urls, sipAddresses, socialProfiles);
    }

    /**
     * Reads an array of objects into TypedValue items. type defaults to an empty string, while
     * value and primary default to null, so an object without keys still yields one item.
     */
    private final List<ContactItem.TypedValue> parseTypedValues(JsonReader reader)
            throws IOException
    {
        List<ContactItem.TypedValue> values = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext())
        {
            String value = null;
            Boolean primary = null;
            String type = "";
            reader.beginObject();
            while (reader.hasNext())
            {
                String name = reader.nextName();
                if (reader.peek() != JsonToken.NULL)
                {
                    if (name != null)
                    {
                        switch (name)
                        {
                            case "value":
                                value = reader.nextString();
                                continue;
                            case "type":
                                type = reader.nextString();
                                Intrinsics.checkNotNullExpressionValue(type, "reader.nextString()");
                                continue;
                            case "primary":
                                // primary is a boxed Boolean so that "absent" (null) stays
                                // distinct from false. A non-boolean value throws.
                                primary = reader.nextBoolean();
                                continue;
                            default:
                                break;
                        }
                    }
                    reader.skipValue();
                    continue;
                }
                reader.skipValue();
            }
            reader.endObject();
            // Adds one item per array element, in file order, including duplicates.
            values.add(new ContactItem.TypedValue(type, value, primary));
        }
        reader.endArray();
        return values;
    }

    /**
     * Reads an array of address objects. type defaults to an empty string and every other part to
     * null.
     */
    private final List<ContactItem.Address> parseAddresses(JsonReader reader)
            throws IOException
    {
        List<ContactItem.Address> addresses = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext())
        {
            String value = null;
            String city = null;
            String subject = null;
            String country = null;
            String postal = null;
            String pobox = null;
            String neighborhood = null;
            String type = "";
            String street = null;
            reader.beginObject();
            while (reader.hasNext())
            {
                String name = reader.nextName();
                if (reader.peek() != JsonToken.NULL)
                {
                    if (name != null)
                    {
                        switch (name)
                        {
                            case "subject":
                                subject = reader.nextString();
                                continue;
                            case "postal":
                                postal = reader.nextString();
                                continue;
                            case "street":
                                street = reader.nextString();
                                continue;
                            case "city":
                                city = reader.nextString();
                                continue;
                            case "type":
                                type = reader.nextString();
                                Intrinsics.checkNotNullExpressionValue(type, "reader.nextString()");
                                continue;
                            case "pobox":
                                pobox = reader.nextString();
                                continue;
                            case "value":
                                value = reader.nextString();
                                continue;
                            case "neighborhood":
                                neighborhood = reader.nextString();
                                continue;
                            case "country":
                                country = reader.nextString();
                                continue;
                            default:
                                break;
                        }
                    }
                    reader.skipValue();
                    continue;
                }
                reader.skipValue();
            }
            // All values have been read at this point, so adding the address before endObject does
            // not change the result.
            addresses.add(new ContactItem.Address(type, value, street, city, subject, country, postal, pobox, neighborhood));
            reader.endObject();
        }
        reader.endArray();
        return addresses;
    }

    /**
     * Unlike the other list parsers, this one defaults value to an empty string and leaves type
     * null.
     */
    private final List<ContactItem.InstantMessage> parseInstantMessages(JsonReader reader)
            throws IOException
    {
        List<ContactItem.InstantMessage> messages = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext())
        {
            String type = null;
            String value = "";
            String label = null;
            reader.beginObject();
            while (reader.hasNext())
            {
                String name = reader.nextName();
                if (reader.peek() != JsonToken.NULL)
                {
                    if (name != null)
                    {
                        switch (name)
                        {
                            case "value":
                                value = reader.nextString();
                                Intrinsics.checkNotNullExpressionValue(value, "reader.nextString()");
                                continue;
                            case "label":
                                label = reader.nextString();
                                continue;
                            case "type":
                                type = reader.nextString();
                                continue;
                            default:
                                break;
                        }
                    }
                    reader.skipValue();
                    continue;
                }
                reader.skipValue();
            }
            messages.add(new ContactItem.InstantMessage(type, value, label));
            reader.endObject();
        }
        reader.endArray();
        return messages;
    }

    /**
     * Both type and value default to an empty string, so an event object with no fields still
     * yields an Event with two empty strings.
     */
    private final List<ContactItem.Event> parseEvents(JsonReader reader)
            throws IOException
    {
        List<ContactItem.Event> events = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext())
        {
            String type = "";
            String value = "";
            reader.beginObject();
            while (reader.hasNext())
            {
                String name = reader.nextName();
                if (reader.peek() != JsonToken.NULL)
                {
                    if (name != null)
                    {
                        switch (name)
                        {
                            case "value":
                                value = reader.nextString();
                                Intrinsics.checkNotNullExpressionValue(value, "reader.nextString()");
                                continue;
                            case "type":
                                type = reader.nextString();
                                Intrinsics.checkNotNullExpressionValue(type, "reader.nextString()");
                                continue;
                            default:
                                break;
                        }
                    }
                    reader.skipValue();
                    continue;
                }
                reader.skipValue();
            }
            events.add(new ContactItem.Event(type, value));
            reader.endObject();
        }
        reader.endArray();
        return events;
    }

    /**
     * Reads an array of profile objects. type defaults to an empty string and the other fields to
     * null, and keys are matched case-sensitively, for example "userId".
     */
    private final List<ContactItem.SocialProfile> parseSocialProfiles(JsonReader reader)
            throws IOException
    {
        List<ContactItem.SocialProfile> profiles = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext())
        {
            String label = null;
            String userId = null;
            String url = null;
            String type = "";
            String username = null;
            reader.beginObject();
            while (reader.hasNext())
            {
                String name = reader.nextName();
                if (reader.peek() != JsonToken.NULL)
                {
                    if (name != null)
                    {
                        switch (name)
                        {
                            case "userId":
                                userId = reader.nextString();
                                continue;
                            case "username":
                                username = reader.nextString();
                                continue;
                            case "url":
                                url = reader.nextString();
                                continue;
                            case "type":
                                type = reader.nextString();
                                Intrinsics.checkNotNullExpressionValue(type, "reader.nextString()");
                                continue;
                            case "label":
                                label = reader.nextString();
                                continue;
                            default:
                                break;
                        }
                    }
                    reader.skipValue();
                    continue;
                }
                reader.skipValue();
            }
            profiles.add(new ContactItem.SocialProfile(type, label, username, userId, url));
            reader.endObject();
        }
        reader.endArray();
        return profiles;
    }

    public static final class Companion
    {
        private Companion() {}

        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker)
        {
            this();
        }
    }
}
