/*
 * Translates between integer type ids and lowercase label strings for contact fields, with one
 * lookup table per ContactLabelScope. getLabel picks the table for a scope and resolveLabel turns
 * an id into its label, falling back to the caller's own type name. findLabelKey goes the other
 * way through findKeyByValue, returning the matching id, or a default id paired with the unmatched
 * name. The tables and INSTANCE are static and only read after class initialisation, so calls
 * share no changing state and need no order.
 */
package com.evsatro.cloudikecontacts.core.tools;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public final class ContactLabelMapper {

    /**
     * Sole instance; the private constructor keeps outside code from creating more, and the object
     * has no fields of its own, so every caller reads the same static tables.
     */
    public final static ContactLabelMapper INSTANCE = new ContactLabelMapper();

    // Maps contact data type ids to label names and back

    public static enum ContactLabelScope {
        /**
         * Selects which table getLabel and findLabelKey consult; ImType picks the home/work/other
         * table, while ImProtocol picks the separate service table.
         */
        phone
        ,email
        ,url
        ,event
        ,relation
        ,address
        ,ImType
        ,ImProtocol
        ,sip
    }

    // ----

    public static enum GenericLabelType {
        /**
         * Shared by several tables, but under different ids per table: work is 3 for phone, 2 for
         * email, address, IM type and SIP, and 5 for url.
         */
        home
        ,work
        ,other
    }

    public static enum PhoneLabelType {
        /**
         * Only name() of these constants is used as label text, so renaming a constant changes
         * what getLabel returns and what findLabelKey accepts.
         */
        mobile
        ,mobile_work
        ,pager_work
        ,fax_work
        ,fax_home
        ,fax_other
        ,pager
        ,callback
        ,car
        ,company_main
        ,assistant
        ,radio
        ,telex
        ,tty_tdd
        ,mms
        ,main
        ,isdn
    }

    public static enum EventLabelType {
        birthday
        ,anniversary
    }

    public static enum UrlLabelType {
        homepage
        ,blog
        ,profile
        ,ftp
    }

    public static enum RelationLabelType {
        assistant
        ,brother
        ,child
        ,domestic_partner
        ,father
        ,friend
        ,manager
        ,mother
        ,parent
        ,partner
        ,referred_by
        ,relative
        ,sister
        ,spouse
    }

    public static enum ImServiceType {
        aim
        ,msn
        ,yahoo
        ,skype
        ,tencent_qq
        ,google_talk
        ,icq
        ,jabber
        ,netmeeting
    }

    // ----

    private final static Map<Integer, String>PHONE_LABELS = MapsKt.mapOf(
            TuplesKt.to(2, PhoneLabelType.mobile.name()),
            TuplesKt.to(1,GenericLabelType.home.name()),
            TuplesKt.to(3,GenericLabelType.work.name()),
            TuplesKt.to(7,GenericLabelType.other.name()),
            TuplesKt.to(4,PhoneLabelType.fax_work.name()),
            TuplesKt.to(5,PhoneLabelType.fax_home.name()),
            TuplesKt.to(6,PhoneLabelType.pager.name()),
            TuplesKt.to(8,PhoneLabelType.callback.name()),
            TuplesKt.to(9,PhoneLabelType.car.name()),
            TuplesKt.to(10,PhoneLabelType.company_main.name()),
            TuplesKt.to(11,PhoneLabelType.isdn.name()),
            TuplesKt.to(12,PhoneLabelType.main.name()),
            TuplesKt.to(13,PhoneLabelType.fax_other.name()),
            TuplesKt.to(14,PhoneLabelType.radio.name()),
            TuplesKt.to(15,PhoneLabelType.telex.name()),
            TuplesKt.to(16,PhoneLabelType.tty_tdd.name()),
            TuplesKt.to(17,PhoneLabelType.mobile_work.name()),
            TuplesKt.to(18,PhoneLabelType.pager_work.name()),
            TuplesKt.to(19,PhoneLabelType.assistant.name()),
            TuplesKt.to(20,PhoneLabelType.mms.name())
    );

    /**
     * Id 4 reuses PhoneLabelType.mobile, so getLabel(4, null, email) yields "mobile" and
     * findLabelKey("mobile", email) yields (4, null).
     */
    private final static Map<Integer, String>EMAIL_LABELS = MapsKt.mapOf(
            TuplesKt.to(1,GenericLabelType.home.name()),
            TuplesKt.to(2,GenericLabelType.work.name()),
            TuplesKt.to(3,GenericLabelType.other.name()),
            TuplesKt.to(4,PhoneLabelType.mobile.name())
    );

    private final static Map<Integer, String>ADDRESS_LABELS = MapsKt.mapOf(
            TuplesKt.to(1,GenericLabelType.home.name()),
            TuplesKt.to(2,GenericLabelType.work.name()),
            TuplesKt.to(3,GenericLabelType.other.name())
    );

    /**
     * Ids are not in label order: 1 is anniversary, 2 is other, 3 is birthday.
     */
    private final static Map<Integer, String>EVENT_LABELS = MapsKt.mapOf(
            TuplesKt.to(2,GenericLabelType.other.name()),
            TuplesKt.to(1,EventLabelType.anniversary.name()),
            TuplesKt.to(3,EventLabelType.birthday.name())
    );

    /**
     * Generic and URL-specific labels are interleaved: 1 to 3 are homepage, blog and profile, 4
     * and 5 are home and work, 6 is ftp, 7 is other.
     */
    private final static Map<Integer, String>URL_LABELS = MapsKt.mapOf(
            TuplesKt.to(4,GenericLabelType.home.name()),
            TuplesKt.to(5,GenericLabelType.work.name()),
            TuplesKt.to(7,GenericLabelType.other.name()),
            TuplesKt.to(1,UrlLabelType.homepage.name()),
            TuplesKt.to(2,UrlLabelType.blog.name()),
            TuplesKt.to(6,UrlLabelType.ftp.name()),
            TuplesKt.to(3,UrlLabelType.profile.name())
    );

    /**
     * Each table holds every label once, so findKeyByValue can match at most one id per table.
     */
    private final static Map<Integer, String>RELATION_LABELS = MapsKt.mapOf(
            TuplesKt.to(1,RelationLabelType.assistant.name()),
            TuplesKt.to(2,RelationLabelType.brother.name()),
            TuplesKt.to(3,RelationLabelType.child.name()),
            TuplesKt.to(4,RelationLabelType.domestic_partner.name()),
            TuplesKt.to(5,RelationLabelType.father.name()),
            TuplesKt.to(6,RelationLabelType.friend.name()),
            TuplesKt.to(7,RelationLabelType.manager.name()),
            TuplesKt.to(8,RelationLabelType.mother.name()),
            TuplesKt.to(9,RelationLabelType.parent.name()),
            TuplesKt.to(10,RelationLabelType.partner.name()),
            TuplesKt.to(11,RelationLabelType.referred_by.name()),
            TuplesKt.to(12,RelationLabelType.relative.name()),
            TuplesKt.to(13,RelationLabelType.sister.name()),
            TuplesKt.to(14,RelationLabelType.spouse.name())
    );

    /**
     * The only table whose ids start at 0; they run 0 to 8, so 0 here means aim.
     */
    private final static Map<Integer, String>IM_SERVICE_LABELS = MapsKt.mapOf(
            TuplesKt.to(0,ImServiceType.aim.name()),
            TuplesKt.to(1,ImServiceType.msn.name()),
            TuplesKt.to(2,ImServiceType.yahoo.name()),
            TuplesKt.to(3,ImServiceType.skype.name()),
            TuplesKt.to(4,ImServiceType.tencent_qq.name()),
            TuplesKt.to(5,ImServiceType.google_talk.name()),
            TuplesKt.to(6,ImServiceType.icq.name()),
            TuplesKt.to(7,ImServiceType.jabber.name()),
            TuplesKt.to(8,ImServiceType.netmeeting.name())
    );

    /**
     * The IM type and SIP tables repeat the address table's three entries.
     */
    private final static Map<Integer, String>IM_TYPE_LABELS = MapsKt.mapOf(
            TuplesKt.to(1,GenericLabelType.home.name()),
            TuplesKt.to(2,GenericLabelType.work.name()),
            TuplesKt.to(3,GenericLabelType.other.name())
    );

    private final static Map<Integer, String>SIP_LABELS = MapsKt.mapOf(
            TuplesKt.to(1,GenericLabelType.home.name()),
            TuplesKt.to(2,GenericLabelType.work.name()),
            TuplesKt.to(3,GenericLabelType.other.name())
    );

    // ----

    private ContactLabelMapper() {

    }

    // ----

    public final String getLabel(int typeId, String typeName, ContactLabelScope scope) {
        // A null scope makes this switch throw NullPointerException before any table is read.
        switch (scope) {
            case phone:
                return resolveLabel(typeId, typeName, PHONE_LABELS);
            case email:
                return resolveLabel(typeId, typeName, EMAIL_LABELS);
            case address:
                return resolveLabel(typeId, typeName, ADDRESS_LABELS);
            case event:
                return resolveLabel(typeId, typeName, EVENT_LABELS);
            case url:
                return resolveLabel(typeId, typeName, URL_LABELS);
            case relation:
                return resolveLabel(typeId, typeName, RELATION_LABELS);
            case ImType:
                return resolveLabel(typeId, typeName, IM_TYPE_LABELS);
            case ImProtocol:
                return resolveLabel(typeId, typeName, IM_SERVICE_LABELS);
            case sip:
                return resolveLabel(typeId, typeName, SIP_LABELS);

        }
        // Reached only if ContactLabelScope gains a constant with no case above.
        throw new NoWhenBranchMatchedException();
    }

    // Map a type name to its type id

    public final Pair<Integer, String>findLabelKey(String cardType, ContactLabelScope scope) {

        // The first element is the id, and the second is null when the name matched or the
        // original cardType otherwise. For example, ("home", phone) gives (1, null), while
        // ("Home", phone) gives (0, "Home") because matching is case-sensitive.
        switch (scope) {
            case phone: return findKeyByValue(cardType, PHONE_LABELS, 0);
            case email: return findKeyByValue(cardType, EMAIL_LABELS, 0);
            case address: return findKeyByValue(cardType, ADDRESS_LABELS, 0);
            case event: return findKeyByValue(cardType, EVENT_LABELS, 0);
            case url: return findKeyByValue(cardType, URL_LABELS, 0);
            case relation: return findKeyByValue(cardType, RELATION_LABELS, 0);
            case ImType: return findKeyByValue(cardType, IM_TYPE_LABELS, 0);
            // Uses -1 as the no-match key, a value no service entry holds, whereas 0 would collide
            // with aim.
            case ImProtocol: return findKeyByValue(cardType, IM_SERVICE_LABELS, -1);
            case sip: return findKeyByValue(cardType, SIP_LABELS, 0);
        }

        throw new NoWhenBranchMatchedException();
    }

    // ----

    private final String resolveLabel(
            int typeId
            , String typeName
            , Map<Integer, String> map
    ) {
        // return mapped label or leave label unchanged
        String label = map.get(typeId);
        // A known id wins over the supplied name: id 2 with name "Custom" in phone scope gives
        // "mobile", while an unknown id such as 0 keeps "Custom".
        if (label != null) {
            typeName = label;
        }

        // Never returns null; an unknown id with a null name gives the empty string.
        return typeName != null ? typeName : "";
    }

    private final Pair<Integer, String> findKeyByValue(
            String cardType,
            Map<Integer, String> map,
            int defaultKey
    ) {
        // return the first found key that matches cardType and return only key or if nothing
        // is found just return cardType with default key

        Map<Integer, String> filtered = new LinkedHashMap<>();
        // Linear scan of the whole table using equals; a null cardType matches nothing, since no
        // table value is null.
        for (Map.Entry<Integer,String> entry : map.entrySet()) {
            if (Intrinsics.areEqual((Object)entry.getValue(),(Object)cardType)) {
                filtered.put(entry.getKey(), entry.getValue());
            }
        }
        // firstOrNull gives null for an empty set, which selects the default-key branch below.
        Integer key = CollectionsKt.firstOrNull(filtered.keySet());
        if (key == null) {
            return new Pair<>(defaultKey, cardType);
        } else {
            // On a match the name slot is null, which distinguishes a known label from a custom
            // name returned with the default key.
            return new Pair<>(key, null);
        }
    }
}
