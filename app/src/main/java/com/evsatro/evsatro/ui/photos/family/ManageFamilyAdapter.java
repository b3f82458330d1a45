/*
 * Binds a list of family members to item_family_member rows, each showing the member's name and a
 * role label. The constructor checks stored preferences once to decide whether the current user
 * owns the family, and every row receives that flag. Only when it is true do rows of non-owner
 * members show a remove button wired to RemoveMemberClickListener. A null list gives zero rows,
 * and binding then does nothing.
 */
package com.evsatro.evsatro.ui.photos.family;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.evsatro.evsatro.ui.utils.ViewUtilsKt;
import com.evsatro.evsatro.ui.view.FontTextView;
import com.evsatro.evsatro.work.ConnectionManager;
import com.evsatro.evsatro.work.PreferencesStore;
import com.evsatro.cloudikephotos.core.data.dto.FamilyMemberItem;
import com.telkomsel.cloudmax.R;

import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ManageFamilyAdapter extends RecyclerView.Adapter {
    @Nullable
    private List<FamilyMemberItem> items;
    /**
     * Fixed when the adapter is built, so a later change to the stored owner or user id is not
     * seen until a new adapter is created.
     */
    private final boolean isSelf;

    /**
     * Stores the given list reference; null is accepted and treated as an empty list by
     * getItemCount and bindMember.
     */
    public final void setItems(List<FamilyMemberItem> value) {
        this.items = value;
    }

    @NonNull
    public MemberViewHolder createMemberHolder(@NonNull ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the row's layout params are resolved.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_family_member, parent, false);
        Intrinsics.checkNotNullExpressionValue(view, "LayoutInflater.from(pare…ly_member, parent, false)");
        return new MemberViewHolder(view);
    }

    @Override
    public int getItemCount() {
        List<FamilyMemberItem> currentItems = this.items;
        // With no list set, the adapter reports 0 rows, so onBindViewHolder is not asked to bind
        // anything.
        return currentItems != null ? currentItems.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // There is one view type, so every holder is a MemberViewHolder whatever viewType is.
        return (RecyclerView.ViewHolder) this.createMemberHolder(parent, viewType);
    }

    public void bindMember(@NonNull MemberViewHolder holder, int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        // Guards against binding after the list was set to null; the row is then left with
        // whatever it showed before.
        if (this.items != null) {
            List<FamilyMemberItem> memberItems = this.items;
            Intrinsics.checkNotNull(memberItems);
            FamilyMemberItem item = memberItems.get(position);
            holder.bind(item, this.isSelf);
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because every holder this adapter creates comes from createMemberHolder.
        this.bindMember((MemberViewHolder) holder, position);
    }

    public ManageFamilyAdapter() {
        // Preferences are fetched twice, once for the owner id and once for the user id; both
        // reads come from ConnectionManager.
        PreferencesStore prefs = ConnectionManager.getPrefs();
        Intrinsics.checkNotNullExpressionValue(prefs, "Connection.getPrefs()");
        Long familyOwnerId = prefs.getProfileFamilyOwnerId();
        prefs = ConnectionManager.getPrefs();
        Intrinsics.checkNotNullExpressionValue(prefs, "Connection.getPrefs()");
        // Compared with equals, not reference identity, so boxed IDs such as 1000 and 1000 match;
        // with no stored owner id, nobody is the owner.
        this.isSelf = familyOwnerId != null && familyOwnerId.equals(prefs.getProfileUserId());
    }

    public static final class MemberViewHolder extends RecyclerView.ViewHolder {
        /**
         * Holds the same view that was passed to the base ViewHolder; bind looks up the child
         * views from it on every call.
         */
        @NonNull
        private View itemView;

        public MemberViewHolder(@NonNull View view) {
            super(view);
            Intrinsics.checkNotNullParameter(view, "view");
            itemView = view;
        }

        /**
         * Sets name, role label and remove-button state on each call, because RecyclerView reuses
         * holders and a row must not keep values from the member it showed before.
         */
        public final void bind(FamilyMemberItem item, boolean isSelf) {

            Intrinsics.checkNotNullParameter(item, "item");
            FontTextView textView = (FontTextView) itemView.findViewById(R.id.memberName);
            Intrinsics.checkNotNullExpressionValue(textView, "view.memberName");
            textView.setText((CharSequence) item.getName());
            textView = (FontTextView) itemView.findViewById(R.id.memberRole);
            Intrinsics.checkNotNullExpressionValue(textView, "view.memberRole");
            CharSequence roleText;
            // Any role other than OWNER is shown with the plain member label.
            switch (item.getRole()) {
                case OWNER:
                    roleText = (CharSequence) itemView.getContext().getString(R.string.family__member__role__owner);
                    break;
                default:
                    roleText = (CharSequence) itemView.getContext().getString(R.string.family__member__role__member);
                    break;
            }

            textView.setText(roleText);
            // The button appears only when the viewer owns the family and this row is not the
            // owner: an owner sees it on member rows but not on their own row, and a non-owner
            // sees it on no row. Both branches set visibility, so a reused row cannot keep a stale
            // button.
            if (item.getRole() != FamilyMemberItem.Role.OWNER && isSelf) {
                AppCompatImageView removeButton = (AppCompatImageView) itemView.findViewById(R.id.removeMember);
                Intrinsics.checkNotNullExpressionValue(removeButton, "view.removeMember");
                ViewUtilsKt.setVisible((View) removeButton, true);
                ((AppCompatImageView) itemView.findViewById(R.id.removeMember)).setOnClickListener((View.OnClickListener) (new RemoveMemberClickListener(item)));
            } else {
                AppCompatImageView removeButton = (AppCompatImageView) itemView.findViewById(R.id.removeMember);
                Intrinsics.checkNotNullExpressionValue(removeButton, "view.removeMember");
                ViewUtilsKt.setVisible((View) removeButton, false);
            }

        }
    }

    /**
     * Companion holds no members; it only exists as a static instance.
     */
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}
