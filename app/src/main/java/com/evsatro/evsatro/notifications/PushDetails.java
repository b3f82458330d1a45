/*
 * Holds one parsed push message and can travel as a Parcelable intent extra. fromPushData copies
 * known keys from the push data map, derives the numeric type from the action string and rejects
 * messages with no text or sent by the current user. Only type and the six string fields from
 * title to resource go through the parcel, in one fixed order shared by the parcel constructor and
 * writeToParcel.
 */
package com.evsatro.evsatro.notifications;

import android.os.Parcel;
import android.os.Parcelable;

import com.evsatro.evsatro.tool.AppUtils2;
import com.evsatro.evsatro.work.ConnectionManager;

import java.util.Map;

public class PushDetails implements Parcelable {
    /**
     * 0 means no known action; GmsPushService drops such pushes.
     */
    public int type = 0;

    public String title;
    public String body;
    public String action;
    public String event;
    public String url;
    public String resource;
    public Long fromTimestamp;
    public Long toTimestamp;

    public String gaEventCategory;
    public String gaEventLabel;

    protected PushDetails() {
    }

    /**
     * Reads fields in the exact order writeToParcel writes them; changing one without the other
     * shifts every later field. The two timestamps and the ga fields are not parcelled, so they
     * stay null here.
     */
    protected PushDetails(Parcel in) {
        type = in.readInt();
        title = in.readString();
        body = in.readString();
        action = in.readString();
        event = in.readString();
        url = in.readString();
        resource = in.readString();
    }

    public static final Creator<PushDetails> CREATOR = new Creator<PushDetails>() {
        @Override
        public PushDetails createFromParcel(Parcel in) {
            return new PushDetails(in);
        }

        @Override
        public PushDetails[] newArray(int size) {
            return new PushDetails[size];
        }
    };

    /**
     * Returns null for a null map, for a push whose body and title are both blank, or for one
     * whose sender_id equals the logged-in user's id. The action comes from the "execute" key. A
     * non-numeric timestamp string makes Long.valueOf throw NumberFormatException, which is not
     * caught here. An event of "legacy", in any letter case, is stored as null.
     */
    public static PushDetails fromPushData(Map<String, String> data) {
        if (data == null) return null;
        PushDetails pushDetails = new PushDetails();
        pushDetails.title = data.get("title");
        pushDetails.body = data.get("body");
        pushDetails.action = data.get("execute");
        pushDetails.event = data.get("event");
        pushDetails.url = data.containsKey("url") ? data.get("url") : null;
        pushDetails.resource = data.containsKey("resource") ? data.get("resource") : null;
        pushDetails.fromTimestamp = data.containsKey("from_timestamp") ? Long.valueOf(data.get("from_timestamp")) : null;
        pushDetails.toTimestamp = data.containsKey("to_timestamp") ? Long.valueOf(data.get("to_timestamp")) : null;
        pushDetails.type = typeFromAction(pushDetails.action);
        if(pushDetails.event != null && pushDetails.event.equalsIgnoreCase("legacy")) pushDetails.event = null;
        pushDetails.gaEventCategory = data.containsKey("ga_ec") ? data.get("ga_ec") : null;
        pushDetails.gaEventLabel = data.containsKey("ga_el") ? data.get("ga_el") : null;

        if (AppUtils2.isBlank(pushDetails.body) && AppUtils2.isBlank(pushDetails.title))
            return null;

        // Pushes caused by the current user's own actions are ignored
        if (data.containsKey("sender_id")) {
            // Needs a stored profile user id; the comparison is against its string form.
            if (data.get("sender_id").equals(ConnectionManager.getPrefs().getProfileUserId().toString()))
                return null;
        }
        return pushDetails;
    }

    /**
     * Case-insensitive match of the action to a type, e.g. "Family_Member_Left" gives 4; null or
     * any other string gives 0. Types 6 and 7 are tested in reverse order of their numbers, and 2
     * is never produced.
     */
    private static int typeFromAction(String action) {
        if (action != null) {
            if (action.equalsIgnoreCase("show_subsciptions_screen")) {
                return 1;
            } else if (action.equalsIgnoreCase("photos_album_created")) {
                return 3;
            } else if (action.equalsIgnoreCase("family_member_left")) {
                return 4;
            } else if (action.equalsIgnoreCase("photos_album_deleted")) {
                return 5;
            } else if (action.equalsIgnoreCase("family_user_joined")) {
                return 7;
            } else if (action.equalsIgnoreCase("family_photos_items_changed")) {
                return 6;
            }
        }
        return 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(title);
        dest.writeString(body);
        dest.writeString(action);
        dest.writeString(event);
        dest.writeString(url);
        dest.writeString(resource);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[ ");
        sb.append("type= ").append(type).append(" ");
        sb.append("title= ").append(title).append(" ");
        sb.append("body= ").append(body).append(" ");
        sb.append("action= ").append(action).append(" ");
        sb.append("event= ").append(event).append(" ");
        sb.append("url= ").append(url).append(" ");
        sb.append("resource= ").append(resource).append(" ");
        sb.append("]");
        return sb.toString();
    }
}
