/*
 * Handles a tap on a family member's remove button. It first asks for confirmation; on yes it
 * shows a progress dialog and calls removeMembers with a one-item list holding the member captured
 * at construction. Results are delivered on the main thread: a failure closes the dialog, shows an
 * error message dialog and logs the throwable, while a success closes the dialog and logs at debug
 * level. Choosing no does nothing.
 */
package com.evsatro.evsatro.ui.photos.family;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.evsatro.evsatro.ui.DialogUtils;
import com.evsatro.cloudikephotos.core.PhotoManager;
import com.evsatro.cloudikephotos.core.data.dto.FamilyMemberItem;
import com.evsatro.logging.Logger2;
import com.telkomsel.cloudmax.R;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.rxkotlin.SubscribersKt;

import kotlin.collections.CollectionsKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class RemoveMemberClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
        // The removal request only starts from onConfirm, so the member stays unless the user
        // chooses yes.
        DialogUtils.factory.showConfirmDialog(
                v.getContext(),
                v.getContext().getString(R.string.family__dialogRemoveMember__message),
                null,
                R.string.common__action__yes,
                R.string.common__action__no,
                new DialogUtils.DialogCallback() {
                    @Override
                    public void onConfirm() {
                        // This dialog is captured by both result callbacks, which close it
                        // whichever way the request ends.
                        final AlertDialog dialog = DialogUtils.factory.showProgressDialog(
                                v.getContext(),
                                v.getContext().getString(R.string.common__progress__deleting),
                                R.string.common__action__cancel,
                                true,
                                null
                        );

                        PhotoManager.getFamilyManager().getOperations();
                        // Only the delivery thread is set here; which thread does the removal
                        // itself is left to removeMembers. Passing listOf(item) makes this a
                        // one-member call.
                        Completable completable = PhotoManager.getFamilyManager().getOperations().removeMembers(CollectionsKt.listOf(item))
                                .observeOn(AndroidSchedulers.mainThread());
                        Intrinsics.checkNotNullExpressionValue(completable, "PhotoManager.familyManag…dSchedulers.mainThread())");

                        // Runs on the main thread, so it can dismiss the dialog and open a message
                        // dialog using the tapped view's context.
                        final class OnRemoveError extends Lambda<Unit> implements Function1<Throwable, Unit> {
                            public void onError(@NonNull Throwable it) {
                                Intrinsics.checkNotNullParameter(it, "it");
                                if (dialog != null) {
                                    dialog.dismiss();
                                }

                                DialogUtils.factory.showMessageDialog(
                                        v.getContext(),
                                        v.getContext().getString(R.string.family__error__removeMember),
                                        null,
                                        R.string.common__action__ok
                                );
                                // The member's name goes into the log line so a failure can be
                                // traced to the member that was tapped.
                                Logger2.getLogger().error("ManageFamilyAdapter", "Remove member " + item.getName() + " failed.", it);
                            }

                            @Override
                            public Unit invoke(Throwable throwable) {
                                onError(throwable);
                                return Unit.INSTANCE;
                            }

                            OnRemoveError() {
                                super(1);
                            }
                        }
                        // Only closes the dialog and logs; the adapter's list is not changed here.
                        final class OnRemoveSuccess extends Lambda<Unit> implements Function0<Unit> {
                            public void onSuccess() {

                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                                Logger2.getLogger().debug("ManageFamilyAdapter", "Remove member " + item.getName() + " success.");
                            }

                            @Override
                            public Unit invoke() {
                                onSuccess();
                                return Unit.INSTANCE;
                            }

                            OnRemoveSuccess() {
                                super(0);
                            }
                        }
                        // As in creation, subscribeBy takes the error callback first and the
                        // completion callback second; exactly one runs per confirmed removal.
                        SubscribersKt.subscribeBy(completable, new OnRemoveError(), new OnRemoveSuccess());
                    }

                    // Choosing no sends no request and shows no dialog.
                    @Override
                    public void onCancel() {
                    }
                },
                true
        );
    }

    /**
     * The member is fixed per listener; ManageFamilyAdapter sets a new listener on each bind, so a
     * reused row removes the member it currently shows.
     */
    RemoveMemberClickListener(FamilyMemberItem item) {
        this.item = item;
    }

    final FamilyMemberItem item;
}
