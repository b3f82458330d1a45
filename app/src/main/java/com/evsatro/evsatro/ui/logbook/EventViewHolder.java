/*
 * Renders one logbook event as a list row and wires its tap to a navigation action. bind first
 * disposes the previous row's subscriptions, records the event, then picks a per-type binder by
 * the event's exact runtime class. Each binder switches the thumbnail, icon, multiline title,
 * single-line group, subtitle and chevron on or off, sets their content, and stores a click
 * subscription in pendingSubscription. Photo-count, album and memory rows also fetch a photo or
 * album asynchronously into lookupSubscription. For photo-count and album rows, a failed fetch can
 * start one reload per kind, tracked in static flags shared by every holder, and rebinds the row
 * afterwards if it still shows the same event.
 */
package com.evsatro.evsatro.ui.logbook;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.AppFlags;
import com.bumptech.glide.RequestBuilder;
import com.evsatro.evsatro.tool.CloudApiClient;
import com.evsatro.evsatro.ui.photos.helper.PhotosHelper;
import com.evsatro.evsatro.ui.utils.ViewUtilsKt;
import com.evsatro.evsatro.ui.view.FontTextView;
import com.evsatro.cloudikelogbook.events.AlbumEvent;
import com.evsatro.cloudikelogbook.events.AlbumMessageEvent;
import com.evsatro.cloudikelogbook.events.DurationEvent;
import com.evsatro.cloudikelogbook.events.FamilyEvent;
import com.evsatro.cloudikelogbook.events.LogbookEvent;
import com.evsatro.cloudikelogbook.events.MessageEvent;
import com.evsatro.cloudikelogbook.events.PhotoCountEvent;
import com.evsatro.cloudikelogbook.events.PhotoIdsEvent;
import com.evsatro.cloudikelogbook.events.ScheduleEvent;
import com.evsatro.cloudikelogbook.events.TypedEvent;
import com.evsatro.cloudikelogbook.model.CoreEvent;
import com.evsatro.cloudikephotos.core.PhotoManager;
import com.evsatro.cloudikephotos.core.albums.AlbumRepository;
import com.evsatro.cloudikephotos.core.data.dto.AlbumItem;
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem;
import com.evsatro.cloudikephotos.core.timeline.PhotoTimeline;
import com.telkomsel.cloudmax.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.Single;
import io.reactivex.rxkotlin.SubscribersKt;
import com.jakewharton.rxbinding2.view.RxView;

import java.util.Arrays;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KClass;

public final class EventViewHolder
  extends LogBookAdapter.ItemViewHolder
{
  /**
   * Shared instance of the Companion class, which has no members besides its private constructor.
   */
  public static final Companion Companion = new Companion();
  
  private final FrameLayout thumbContainer;
  private final AppCompatImageView thumbImage;
  private final AppCompatImageView icon;
  private final FontTextView titleMultiline;
  private final ConstraintLayout titleSingleGroup;
  private final FontTextView titleSingle;
  private final FontTextView titleSingleSub;
  private final AppCompatImageView chevron;
  /**
   * Click subscription of the current row. Every binder that makes the row tappable stores it
   * here, and unbind disposes it.
   */
  private Disposable pendingSubscription;
  /**
   * Asynchronous photo or album fetch of the current row, set by the photo-count, album and memory
   * binders. unbind disposes it so a result that arrives late no longer updates this holder.
   */
  private Disposable lookupSubscription;
  /**
   * Event currently shown. Reload callbacks compare it by identity with the event they were
   * started for, and rebind only when both are the same object, so a recycled row now showing
   * another event is left alone.
   */
  private LogbookEvent boundEvent;
  /**
   * Receives every tap action. Each click handler calls exactly one of its methods.
   */
  private final LogBookNavigator navigator;
  /**
   * Used for the created-album title string and passed on to openPhoto. The other strings come
   * from itemView's context.
   */
  private final Context context;
  
  /**
   * Looks up every row view once, so the binders only change visibility and content. findViewById
   * returns null for an id that the inflated layout lacks, and the binders would then fail on that
   * field.
   */
  public EventViewHolder(View view, LogBookNavigator navigator, Context context)
  {
    super(view);
    this.navigator = navigator;
    this.context = context;
    this.thumbContainer = ((FrameLayout)view.findViewById(R.id.eventThumbContainer));
    this.thumbImage = ((AppCompatImageView)view.findViewById(R.id.eventThumbImage));
    this.icon = ((AppCompatImageView)view.findViewById(R.id.eventIcon));
    this.titleMultiline = ((FontTextView)view.findViewById(R.id.eventTitleMultiline));
    this.titleSingleGroup = ((ConstraintLayout)view.findViewById(R.id.eventTitleSingleGroup));
    this.titleSingle = ((FontTextView)view.findViewById(R.id.eventTitleSingle));
    this.titleSingleSub = ((FontTextView)view.findViewById(R.id.eventSubTitle));
    this.chevron = ((AppCompatImageView)view.findViewById(R.id.eventChevron));
  }
  
  @Override
  public void bind(LogbookEvent event)
  {
    // Runs first, so the click and fetch subscriptions of the previously shown event are disposed
    // before the binder below stores new ones.
    unbind();
    super.bind(event);
    boundEvent = event;
    // Dispatch compares exact runtime classes, so a subclass of one of these event types matches
    // no branch. An event that matches none runs no binder here.
    KClass eventClass = Reflection.getOrCreateKotlinClass(event.getClass());
    if (Intrinsics.areEqual(eventClass, Reflection.getOrCreateKotlinClass(AlbumEvent.class))) {
      bindAlbumCreatedEvent((AlbumEvent)event);
    } else if (Intrinsics.areEqual(eventClass, Reflection.getOrCreateKotlinClass(PhotoCountEvent.class))) {
      bindPhotosUploadedEvent((PhotoCountEvent)event);
    } else if (Intrinsics.areEqual(eventClass, Reflection.getOrCreateKotlinClass(FamilyEvent.class))) {
      bindFamilyCloudCreated((FamilyEvent)event);
    } else if (Intrinsics.areEqual(eventClass, Reflection.getOrCreateKotlinClass(ScheduleEvent.class))) {
      bindBackupCompleted((ScheduleEvent)event);
    } else if (Intrinsics.areEqual(eventClass, Reflection.getOrCreateKotlinClass(DurationEvent.class))) {
      bindStorageCleaned((DurationEvent)event);
    } else if (Intrinsics.areEqual(eventClass, Reflection.getOrCreateKotlinClass(AlbumMessageEvent.class))) {
      bindFamilyInvited((AlbumMessageEvent)event);
    } else if (Intrinsics.areEqual(eventClass, Reflection.getOrCreateKotlinClass(MessageEvent.class))) {
      bindFamilyJoined((MessageEvent)event);
    } else if (Intrinsics.areEqual(eventClass, Reflection.getOrCreateKotlinClass(PhotoIdsEvent.class))) {
      bindMemory((PhotoIdsEvent)event);
    } else if (Intrinsics.areEqual(eventClass, Reflection.getOrCreateKotlinClass(TypedEvent.class)))
      bindBackupPrompt((TypedEvent)event);
  }
  
  /**
   * Shows the thumbnail container at once. It then fetches the event's last photo from the
   * personal or family timeline and finishes the row in PhotoLoadCallback.bindPhoto, passing the
   * photo on success and null on failure.
   */
  private final void bindPhotosUploadedEvent(final PhotoCountEvent event)
  {
    FrameLayout frameLayout = thumbContainer;
    ViewUtilsKt.setVisible(frameLayout, true);
    // Only the exact value "personal" selects the personal timeline. Any other value, null
    // included, selects the family timeline and the family strings.
    final boolean personal = Intrinsics.areEqual(event.getAlbumsInstanceUuid(), "personal");
    PhotoLoadCallback loadCallback = new PhotoLoadCallback(this, event, personal);
    PhotoTimeline timeline = personal ? PhotoManager.getTimeline() : PhotoManager.getFamilyTimeline();
    // observeOn delivers both success and failure on the main thread, where the handlers below
    // touch the views.
    Single photoSingle = timeline.getPhotoById(event.getLastPhotoId()).observeOn(AndroidSchedulers.mainThread());
    final class OnTimelineError extends Lambda implements Function1 {
      @Override
      public Object invoke(Object value) {
        onError((Throwable)value);
        return Unit.INSTANCE;
      }
      
      /**
       * Whether or not a reload starts, the row is finished at once with a null photo, which gives
       * the generic image and the count-based title. Without network no flag is set, so a later
       * failure of the same kind can still start the reload.
       */
      public final void onError(Throwable error) {
        // Reload the timeline only once per kind when the photo was not found
        if (CloudApiClient.isNetworkAvailable() && (personal && !personalPhotoShown || !personal && !familyPhotoShown)) {
          PhotosHelper.reloadLocalGallery();
          final class OnTimelineReload extends Lambda implements Function0 {
            @Override
            public Object invoke() {
              reload();
              return Unit.INSTANCE;
            }
            
            public final void reload() {
              // Identity check: if the holder was rebound to another event during the reload, that
              // event's row stays as it is.
              if (boundEvent == event) {
                bindPhotosUploadedEvent(event);
              }
            }
            
            OnTimelineReload() {
              super(0);
            }
          }
          // After the reload the same event is bound again if the row still shows it, which repeats
          // the lookup against the refreshed timeline.
          PhotosHelper.reloadTimeline(timeline, true, new OnTimelineReload());
          // The flag for this kind is set right after the reload is requested. The else-if leaves
          // the other kind's flag untouched. Because the flags are static, one personal row that
          // triggers the reload stops all other personal rows from doing so.
          if (personal && !personalPhotoShown) {
            personalPhotoShown = true;
          } else if (!personal && !familyPhotoShown) {
            familyPhotoShown = true;
          }
        }
        loadCallback.bindPhoto(null);
      }
      
      OnTimelineError() {
        super(1);
      }
    }
    // subscribeBy takes onError before onSuccess. OnTimelineError therefore handles failures, and
    // PhotoErrorHandler receives the photo that was found.
    lookupSubscription = SubscribersKt.subscribeBy(photoSingle, new OnTimelineError(), new PhotoErrorHandler(loadCallback));
  }
  
  /**
   * Same flow as the photo-count binder, but against the personal or family album repository. The
   * album is read from the database by id, and AlbumLoadCallback.bindAlbum finishes the row,
   * passing null on failure.
   */
  private final void bindAlbumCreatedEvent(final AlbumEvent event) {
    final boolean personal = Intrinsics.areEqual(event.getAlbumsInstanceUuid(), "personal");
    AlbumLoadCallback loadCallback = new AlbumLoadCallback(this, event, personal);
    AlbumRepository albums = personal ? PhotoManager.getAlbums() : PhotoManager.getFamilyAlbums();
    Single albumSingle = albums.loadAlbumFromDb(event.getAlbumId()).observeOn(AndroidSchedulers.mainThread());
    final class OnAlbumsError extends Lambda implements Function1 {
      @Override
      public Object invoke(Object value) {
        onError((Throwable)value);
        return Unit.INSTANCE;
      }
      
      /**
       * Unlike the photo path, no local gallery reload is requested here. Only the album
       * repository is reloaded.
       */
      public final void onError(Throwable error) {
        // Reload the albums only once per kind when the album was not found
        if (CloudApiClient.isNetworkAvailable() && (personal && !personalAlbumShown || !personal && !familyAlbumShown)) {
          final class OnAlbumsReload extends Lambda implements Function1 {
            @Override
            public Object invoke(Object value) {
              reload((Boolean)value);
              return Unit.INSTANCE;
            }
            
            /**
             * The Boolean from reloadAlbums is ignored. The rebind happens whenever this row still
             * shows the same event. If the fetch fails again, the flag is already set, so only the
             * fallback album row is shown.
             */
            public final void reload(boolean reloaded) {
              if (boundEvent == event) {
                bindAlbumCreatedEvent(event);
              }
            }
            
            OnAlbumsReload() {
              super(1);
            }
          }
          PhotosHelper.reloadAlbums(albums, new OnAlbumsReload());
          if (personal && !personalAlbumShown) {
            personalAlbumShown = true;
          } else if (!personal && !familyAlbumShown) {
            familyAlbumShown = true;
          }
        }
        loadCallback.bindAlbum(null);
      }
      
      OnAlbumsError() {
        super(1);
      }
    }
    // The arguments follow the same onError-then-onSuccess order as the photo fetch.
    // AlbumErrorHandler receives the loaded album.
    lookupSubscription = SubscribersKt.subscribeBy(albumSingle, new OnAlbumsError(), new AlbumErrorHandler(loadCallback));
  }
  
  /**
   * Text-only family row: the event message appears beside the family icon, and the thumbnail,
   * single-line group, chevron and subtitle are hidden.
   */
  private final void bindFamilyInvited(AlbumMessageEvent event) {
    FrameLayout frameLayout;
    frameLayout = thumbContainer;
    ViewUtilsKt.setVisible(frameLayout, false);
    AppCompatImageView appCompatImageView = icon;
    ViewUtilsKt.setVisible(appCompatImageView, true);
    icon.setImageResource(R.drawable.ic_family);
    FontTextView fontTextView = titleMultiline;
    ViewUtilsKt.setVisible(fontTextView, true);
    fontTextView = titleMultiline;
    fontTextView.setText(event.getMessage());
    ConstraintLayout constraintLayout = titleSingleGroup;
    ViewUtilsKt.setVisible(constraintLayout, false);
    appCompatImageView = chevron;
    ViewUtilsKt.setVisible(appCompatImageView, false);
    fontTextView = titleSingleSub;
    ViewUtilsKt.setVisible(fontTextView, false);
  }
  
  /**
   * Same layout as the invited row, except that the chevron is shown and the row is tappable.
   */
  private final void bindFamilyJoined(MessageEvent event)
  {
    FrameLayout frameLayout;
    frameLayout = thumbContainer;
    ViewUtilsKt.setVisible(frameLayout, false);
    AppCompatImageView appCompatImageView = icon;
    ViewUtilsKt.setVisible(appCompatImageView, true);
    icon.setImageResource(R.drawable.ic_family);
    FontTextView fontTextView = titleMultiline;
    ViewUtilsKt.setVisible(fontTextView, true);
    fontTextView = titleMultiline;
    fontTextView.setText(event.getMessage());
    ConstraintLayout constraintLayout = titleSingleGroup;
    ViewUtilsKt.setVisible(constraintLayout, false);
    fontTextView = titleSingleSub;
    ViewUtilsKt.setVisible(fontTextView, false);
    appCompatImageView = chevron;
    ViewUtilsKt.setVisible(appCompatImageView, true);
    // Tapping a joined-family row always goes to openFamilyCloud. The invited row above binds no
    // tap subscription and hides the chevron.
    pendingSubscription = RxView.clicks(itemView).subscribe(new Consumer<Object>() {
      @Override
      public final void accept(Object item) {
        navigator.openFamilyCloud();
      }
    });
  }
  
  /**
   * Prompt row with fixed strings in the single-line title and subtitle. The event type chooses
   * both the text and where a tap leads.
   */
  private final void bindBackupPrompt(final TypedEvent event) {
    FrameLayout frameLayout;
    frameLayout = thumbContainer;
    ViewUtilsKt.setVisible(frameLayout, false);
    AppCompatImageView appCompatImageView = icon;
    ViewUtilsKt.setVisible(appCompatImageView, true);
    // The icon follows the global notificationsEnabled flag as read at bind time. Changing the
    // flag later does not update rows that are already bound.
    if (AppFlags.notificationsEnabled) {
      icon.setImageResource(R.drawable.ic_logbook_notification);
    } else {
      icon.setImageResource(R.drawable.ic_launcher);
    }
    FontTextView fontTextView = titleMultiline;
    ViewUtilsKt.setVisible(fontTextView, false);
    ConstraintLayout constraintLayout = titleSingleGroup;
    ViewUtilsKt.setVisible(constraintLayout, true);
    fontTextView = titleSingleSub;
    ViewUtilsKt.setVisible(fontTextView, true);
    // Only the ENABLE_AUTOUPLOAD value gets the upload-media strings. Every other type value, null
    // included, gets the backup strings.
    if (Intrinsics.areEqual(event.getType(), CoreEvent.EventType.ENABLE_AUTOUPLOAD.getValue())) {
      titleSingle.setText(R.string.logbook__event__enableUploadMedia__title);
      titleSingleSub.setText(R.string.logbook__event__enableUploadMedia__message);
    } else {
      titleSingle.setText(R.string.logbook__event__enableBackup__title);
      titleSingleSub.setText(R.string.logbook__event__enableBackup__message);
    }
    appCompatImageView = chevron;
    ViewUtilsKt.setVisible(appCompatImageView, true);
    pendingSubscription = RxView.clicks(itemView).subscribe(new Consumer<Object>() {
      @Override
      public final void accept(Object item) {
        // The type is checked again when the row is tapped. ENABLE_AUTOUPLOAD opens settings, and
        // any other type calls goBack.
        if (Intrinsics.areEqual(event.getType(), CoreEvent.EventType.ENABLE_AUTOUPLOAD.getValue())) {
          navigator.navigateToSettings();
        } else {
          navigator.goBack();
        }
      }
    });
  }
  
  /**
   * The layout depends on whether the ids text is empty. Empty shows the family icon without a
   * thumbnail. Non-empty hides the icon and loads the last photo into the thumbnail. Either way
   * the message becomes the multiline title.
   */
  private final void bindMemory(final PhotoIdsEvent event) {
    AppCompatImageView appCompatImageView;
    appCompatImageView = icon;
    ViewUtilsKt.setVisible(appCompatImageView, ((CharSequence)event.getIds()).length() == 0);
    if (((CharSequence)event.getIds()).length() > 0 ? true : false) {
      FrameLayout frameLayout = thumbContainer;
      ViewUtilsKt.setVisible(frameLayout, true);
      // Always fetches from the family timeline, unlike the photo-count binder. No reload is
      // attempted when this fetch fails.
      Single photoSingle = PhotoManager.getFamilyTimeline().getPhotoById(event.getLastPhotoId()).observeOn(AndroidSchedulers.mainThread());
      final class OnPhotoLoaded extends Lambda implements Function1 {
        @Override
        public Object invoke(Object value) {
          onLoaded((PhotoItem)value);
          return Unit.INSTANCE;
        }
        
        public final void onLoaded(PhotoItem it) {
          EventViewHolder viewHolder = EventViewHolder.this;
          AppCompatImageView appCompatImageView = thumbImage;
          viewHolder.applyThumbnail(it, (ImageView)appCompatImageView);
        }
        
        OnPhotoLoaded() {
          super(1);
        }
      }
      final class OnPhotoLoadError extends Lambda implements Function1 {
        @Override
        public Object invoke(Object value) {
          onError((Throwable)value);
          return Unit.INSTANCE;
        }
        
        public final void onError(Throwable it) {
          // A failure only swaps in the generic image. The title and the click were already set
          // when the row was bound.
          thumbImage.setImageResource(R.drawable.icon_grid_image);
        }
        
        OnPhotoLoadError() {
          super(1);
        }
      }
      lookupSubscription = SubscribersKt.subscribeBy(photoSingle, new OnPhotoLoadError(), new OnPhotoLoaded());
      pendingSubscription = RxView.clicks(itemView).subscribe(new Consumer<Object>() {
        @Override
        public final void accept(Object item) {
          // Both branches open the section with false, the value that the photo-count and album
          // rows pass when the event is not personal.
          navigator.openSection(false);
        }
      });
    } else {
      FrameLayout frameLayout = thumbContainer;
      ViewUtilsKt.setVisible(frameLayout, false);
      icon.setImageResource(R.drawable.ic_family);
      pendingSubscription = RxView.clicks(itemView).subscribe(new Consumer<Object>() {
        @Override
        public final void accept(Object item) {
          navigator.openSection(false);
        }
      });
    }
    FontTextView fontTextView = titleMultiline;
    ViewUtilsKt.setVisible(fontTextView, true);
    fontTextView = titleMultiline;
    fontTextView.setText(event.getMessage());
    ConstraintLayout constraintLayout = titleSingleGroup;
    ViewUtilsKt.setVisible(constraintLayout, false);
    appCompatImageView = chevron;
    ViewUtilsKt.setVisible(appCompatImageView, false);
    fontTextView = titleSingleSub;
    ViewUtilsKt.setVisible(fontTextView, false);
    appCompatImageView = chevron;
    ViewUtilsKt.setVisible(appCompatImageView, true);
  }
  
  /**
   * Fixed-title row for a created family cloud. It sets visibility directly, leaves the subtitle
   * view untouched, and a tap opens the family cloud.
   */
  private final void bindFamilyCloudCreated(FamilyEvent event)
  {
    AppCompatImageView appCompatImageView;
    appCompatImageView = icon;
    appCompatImageView.setVisibility(android.view.View.VISIBLE);
    if (AppFlags.notificationsEnabled) {
      icon.setImageResource(R.drawable.ic_logbook_notification);
    } else {
      icon.setImageResource(R.drawable.ic_launcher);
    }
    FrameLayout frameLayout = thumbContainer;
    frameLayout.setVisibility(android.view.View.GONE);
    FontTextView fontTextView = titleMultiline;
    fontTextView.setVisibility(android.view.View.VISIBLE);
    titleMultiline.setText(R.string.logbook__event__createdFamilyCloud__title);
    ConstraintLayout constraintLayout = titleSingleGroup;
    constraintLayout.setVisibility(android.view.View.GONE);
    appCompatImageView = chevron;
    appCompatImageView.setVisibility(android.view.View.VISIBLE);
    pendingSubscription = RxView.clicks(itemView).subscribe(new Consumer<Object>() {
      @Override
      public final void accept(Object item) {
        navigator.openFamilyCloud();
      }
    });
  }
  
  /**
   * The title follows the schedule type, and a tap calls goBack.
   */
  private final void bindBackupCompleted(ScheduleEvent event) {
    AppCompatImageView appCompatImageView;
    appCompatImageView = icon;
    appCompatImageView.setVisibility(android.view.View.VISIBLE);
    icon.setImageResource(R.drawable.ico_contacts_big);
    FrameLayout frameLayout = thumbContainer;
    frameLayout.setVisibility(android.view.View.GONE);
    FontTextView fontTextView = titleMultiline;
    fontTextView.setVisibility(android.view.View.VISIBLE);
    FontTextView it = titleMultiline;
    // Only MANUAL, DAILY, WEEKLY and MONTHLY are handled. Any other constant throws
    // NoWhenBranchMatchedException out of bind, and a null type throws NullPointerException at the
    // switch.
    switch (event.getScheduleType()) {
      case MANUAL:
        it.setText(R.string.logbook__event__backupCompleted__title_manual);
        break;
      case DAILY:
        it.setText(R.string.logbook__event__backupCompleted__title_daily);
        break;
      case WEEKLY:
        it.setText(R.string.logbook__event__backupCompleted__title_weekly);
        break;
      case MONTHLY:
        it.setText(R.string.logbook__event__backupCompleted__title_monthly);
        break;
      default:
        throw new NoWhenBranchMatchedException();
    } 
    ConstraintLayout constraintLayout = titleSingleGroup;
    constraintLayout.setVisibility(android.view.View.GONE);
    appCompatImageView = chevron;
    appCompatImageView.setVisibility(android.view.View.VISIBLE);
    pendingSubscription = RxView.clicks(itemView).subscribe(new Consumer<Object>() {
      @Override
      public final void accept(Object item) {
        navigator.goBack();
      }
    });
  }
  
  /**
   * Storage-cleaned row with a formatted size in the single-line title and a formatted count in
   * the subtitle. A tap opens the cleaner.
   */
  private final void bindStorageCleaned(final DurationEvent event) {
    AppCompatImageView appCompatImageView;
    appCompatImageView = icon;
    appCompatImageView.setVisibility(android.view.View.VISIBLE);
    if (AppFlags.notificationsEnabled) {
      icon.setImageResource(R.drawable.ic_logbook_notification);
    } else {
      icon.setImageResource(R.drawable.ic_launcher);
    }
    FrameLayout frameLayout = thumbContainer;
    frameLayout.setVisibility(android.view.View.GONE);
    ConstraintLayout constraintLayout = titleSingleGroup;
    constraintLayout.setVisibility(android.view.View.VISIBLE);
    FontTextView fontTextView = titleSingle;
    View view = itemView;
    // The title format receives one Float, so its placeholder must accept a floating value such as
    // %f. A %d would throw at format time. Example: getDuration 5242880 divided by 1048576 gives
    // 5.0.
    String string = view.getContext().getString(R.string.logbook__event__localStorageCleaned__title);
    // Cleaned size is shown in megabytes
    String formatted = String.format(string, Arrays.copyOf(new Object[] { Float.valueOf((float)event.getDuration() / (float)1048576) }, 1));
    fontTextView.setText(formatted);
    fontTextView = titleSingleSub;
    View itemView = this.itemView;
    String subtitleFormat = itemView.getContext().getString(R.string.logbook__event__localStorageCleaned__subtitle);
    // The count is passed as an Integer, so the subtitle format needs an integer-compatible
    // placeholder. Example: getCount 12 fills it with 12.
    string = String.format(subtitleFormat, Arrays.copyOf(new Object[] { Integer.valueOf(event.getCount()) }, 1));
    fontTextView.setText(string);
    fontTextView.setVisibility(android.view.View.VISIBLE);
    fontTextView = titleMultiline;
    fontTextView.setVisibility(android.view.View.GONE);
    appCompatImageView = chevron;
    appCompatImageView.setVisibility(android.view.View.VISIBLE);
    pendingSubscription = RxView.clicks(itemView).subscribe(new Consumer<Object>() {
      @Override
      public final void accept(Object item) {
        navigator.openCleaner();
      }
    });
  }
  
  /**
   * Loads the photo's thumbnail into thumbImage through PhotosHelper. The video or image grid icon
   * serves as both placeholder and error image, and is set directly when no request builder comes
   * back. Every caller passes thumbImage as imageView.
   */
  private final void applyThumbnail(PhotoItem photo, ImageView imageView) {
    int errorRes;
    // VIDEO gets the video icon. Every other media type gets the image icon.
    if (photo.getMediaType() == PhotoItem.MediaType.VIDEO) {
      errorRes = R.drawable.icon_grid_video;
    } else {
      errorRes = R.drawable.icon_grid_image;
    }
    PhotosHelper helper = PhotosHelper.instance;
    AppCompatImageView appCompatImageView = thumbImage;
    // A null result means no load was started for this photo, so the icon is set directly below.
    RequestBuilder<Drawable> request = helper.loadThumbnail((View)appCompatImageView, photo, "EventVH", true, true);
    if (request != null) {
      // These options go onto the builder before into(), which starts the Glide load with them
      // applied.
      request.centerCrop();
      request.placeholder(errorRes);
      request.error(errorRes);
      request.into((ImageView)thumbImage);
      if (request != null) {
        return;
      }
    }
    thumbImage.setImageResource(errorRes);
  }
  
  @Override
  public void unbind() {
    Disposable subscription = pendingSubscription;
    // Disposing twice is avoided, and the field keeps the disposed reference until the next bind
    // replaces it. The photo and album lookup goes too, so a late result can't land in a reused row.
    if (subscription != null) {
      if (!subscription.isDisposed()) {
        subscription.dispose();
      }
    }
    if (lookupSubscription != null) lookupSubscription.dispose();
  }
  
  // Whether a reload was already started after a lookup failed, per photo/album and personal/family
  private static boolean personalPhotoShown;
  /**
   * In this class these flags are only ever set to true, so each kind's reload can start at most
   * once while the class is loaded.
   */
  private static boolean familyPhotoShown;
  private static boolean personalAlbumShown;
  private static boolean familyAlbumShown;
  
  public static final class Companion {
    private Companion() {
    }
    
  }
  
  /**
   * Success handler for the timeline fetch. It forwards the photo to the shared PhotoLoadCallback,
   * which the failure path calls with null.
   */
  private final class PhotoErrorHandler extends Lambda implements Function1 {
    
    final PhotoLoadCallback loadCallback;
    
    @Override
    public Object invoke(Object object) {
      bindPhoto((PhotoItem)object);
      return Unit.INSTANCE;
    }
    
    public final void bindPhoto(PhotoItem photo) {
      loadCallback.bindPhoto(photo);
    }
    
    PhotoErrorHandler(final EventViewHolder.PhotoLoadCallback loadCallback) {
      super(1);
      this.loadCallback = loadCallback;
    }
  }
  
  /**
   * Finishes a photo-count row for both fetch outcomes. It shows the thumbnail or the generic
   * image, sets the count-based title, shows the chevron, and adds a tap that opens the personal
   * or family section.
   */
  private final class PhotoLoadCallback extends Lambda implements Function1 {
    
    final EventViewHolder holder;
    final PhotoCountEvent event;
    final boolean personal;
    
    @Override
    public Object invoke(Object object) {
      bindPhoto((PhotoItem)object);
      return Unit.INSTANCE;
    }
    
    public final void bindPhoto(PhotoItem photo) {
      if (photo != null) {
        holder.applyThumbnail(photo, (ImageView)thumbImage);
      }
    else {
        thumbImage.setImageResource(R.drawable.icon_grid_image);
      }
      AppCompatImageView appCompatImageView = holder.icon;
      ViewUtilsKt.setVisible((View)appCompatImageView, false);
      FontTextView fontTextView = holder.titleMultiline;
      ViewUtilsKt.setVisible(fontTextView, true);
      // The cases are checked in order. Both counts positive shows both numbers. Otherwise a
      // fileCount above 1 shows fileCount minus 1, and a fileCount of exactly 1 uses the
      // single-photo string. The same pattern then applies to albumCount with the video strings.
      // Example: fileCount 3 and albumCount 0 gives the more-photos string with 2, and fileCount 0
      // with albumCount 1 gives the single-video string. When both counts are 0 or below, no text
      // is set and the title keeps its earlier text.
      if (event.getFileCount() > 0 && event.getAlbumCount() > 0) {
        FontTextView fontTextView2 = holder.titleMultiline;
        View itemView = holder.itemView;
        String string = itemView.getContext().getString(personal ? R.string.logbook__event__uploadedPhotosAndVideos__title : R.string.logbook__event__uploadedPhotosAndVideos__title_family);
        String format = String.format(string, Arrays.copyOf(new Object[] { Integer.valueOf(event.getFileCount()), Integer.valueOf(event.getAlbumCount()) }, 2));
        fontTextView2.setText(format);
      } else if (event.getFileCount() > 1) {
        FontTextView fontTextView3 = holder.titleMultiline;
        View itemView = holder.itemView;
        String string = itemView.getContext().getString(personal ? R.string.logbook__event__uploadedMorePhotos__title : R.string.logbook__event__uploadedMorePhotos__title_family);
        String format = String.format(string, Arrays.copyOf(new Object[] { Integer.valueOf(event.getFileCount() - 1) }, 1));
        fontTextView3.setText(format);
      } else if (event.getFileCount() > 0) {
        holder.titleMultiline.setText(personal ? R.string.logbook__event__uploadedPhoto__title : R.string.logbook__event__uploadedPhoto__title_family);
      } else if (event.getAlbumCount() > 1) {
        FontTextView fontTextView4 = holder.titleMultiline;
        View itemView = holder.itemView;
        String string = itemView.getContext().getString(personal ? R.string.logbook__event__uploadedMoreVideos__title : R.string.logbook__event__uploadedMoreVideos__title_family);
        String format = String.format(string, Arrays.copyOf(new Object[] { Integer.valueOf(event.getAlbumCount() - 1) }, 1));
        fontTextView4.setText(format);
      } else if (event.getAlbumCount() > 0) {
        holder.titleMultiline.setText(personal ? R.string.logbook__event__uploadedVideo__title : R.string.logbook__event__uploadedVideo__title_family);
      }
      ConstraintLayout constraintLayout = holder.titleSingleGroup;
      ViewUtilsKt.setVisible((View)constraintLayout, false);
      AppCompatImageView appCompatImageView2 = holder.chevron;
      ViewUtilsKt.setVisible((View)appCompatImageView2, true);
      EventViewHolder eventViewHolder = holder;
      // Stored in the holder's pendingSubscription, so the next unbind or bind disposes this tap
      // handler.
      eventViewHolder.pendingSubscription = RxView.clicks(eventViewHolder.itemView).subscribe(new Consumer<Object>() {
        @Override
        public final void accept(Object item) {
          holder.navigator.openSection(personal);
        }
      });
    }
    
    PhotoLoadCallback(EventViewHolder holder, PhotoCountEvent event, boolean personal) {
      super(1);
      this.holder = holder;
      this.event = event;
      this.personal = personal;
    }
  }
  
  /**
   * Success handler for the album fetch. It forwards the album to AlbumLoadCallback, which the
   * failure path calls with null.
   */
  private final class AlbumErrorHandler extends Lambda implements Function1 {
    
    final AlbumLoadCallback loadCallback;
    
    @Override
    public Object invoke(Object object) {
      bindAlbum((AlbumItem)object);
      return Unit.INSTANCE;
    }
    
    public final void bindAlbum(AlbumItem album) {
      loadCallback.bindAlbum(album);
    }
    
    AlbumErrorHandler(final EventViewHolder.AlbumLoadCallback loadCallback) {
      super(1);
      this.loadCallback = loadCallback;
    }
  }
  
  /**
   * Finishes an album-created row for both fetch outcomes. It shows the cover or the generic
   * image, picks a title from the album description or the event's extra text, and adds a tap that
   * opens the album or the section.
   */
  private final class AlbumLoadCallback extends Lambda implements Function1 {
    
    final EventViewHolder holder;
    final AlbumEvent event;
    final boolean personal;
    
    @Override
    public Object invoke(Object object) {
      bindAlbum((AlbumItem)object);
      return Unit.INSTANCE;
    }
    
    public final void bindAlbum(final AlbumItem album) {
      FrameLayout frameLayout = holder.thumbContainer;
      ViewUtilsKt.setVisible((View)frameLayout, true);
      // A missing album or a null description becomes an empty name, which selects the
      // without-name title below.
      String name = album != null ? album.getDescription() : null;
      if (name == null) {
        name = "";
      }
      // The album cover becomes the thumbnail. Without an album or without a cover, the generic
      // image is shown.
      PhotoItem cover = album != null ? album.getCover() : null;
      if (cover != null) {
        holder.applyThumbnail(cover, (ImageView)thumbImage);
      }
    else {
        thumbImage.setImageResource(R.drawable.icon_grid_image);
      }
      holder.icon.setVisibility(android.view.View.GONE);
      FontTextView fontTextView = holder.titleMultiline;
      ViewUtilsKt.setVisible(fontTextView, true);
      if ((((CharSequence)name).length() == 0 ? 1 : 0) != 0) {
        holder.titleMultiline.setText(R.string.logbook__event__createdAlbumWithoutName__title);
      }
    else {
        FontTextView fontTextView2 = holder.titleMultiline;
        // The description fills the format argument of the created-album string. Example: a
        // description of "Trip" is inserted into that string as its single argument.
        fontTextView2.setText(holder.context.getString(R.string.logbook__event__createdAlbum__title, name));
      }
      // A text supplied with the event replaces the generated title
      FontTextView fontTextView3 = holder.titleMultiline;
      String extra = event.getExtra();
      CharSequence text;
      if (extra != null) {
        text = extra;
      } else {
        FontTextView currentTitle = holder.titleMultiline;
        // With no extra text, the title is set again to the text just generated, so it stays
        // unchanged.
        text = currentTitle.getText();
      }
      fontTextView3.setText(text);
      ConstraintLayout constraintLayout = holder.titleSingleGroup;
      ViewUtilsKt.setVisible((View)constraintLayout, false);
      AppCompatImageView appCompatImageView = holder.chevron;
      ViewUtilsKt.setVisible((View)appCompatImageView, true);
      FontTextView fontTextView4 = holder.titleSingleSub;
      ViewUtilsKt.setVisible(fontTextView4, false);
      EventViewHolder eventViewHolder = holder;
      eventViewHolder.pendingSubscription = RxView.clicks(eventViewHolder.itemView).subscribe(new Consumer<Object>() {
        @Override
        public final void accept(Object item) {
          // On the error path album is null here: the row then opens the section without an album.
          if (album != null) holder.navigator.openPhoto(album, personal, holder.context); else holder.navigator.openSection(personal);
        }
      });
    }
    
    AlbumLoadCallback(EventViewHolder holder, AlbumEvent event, boolean personal) {
      super(1);
      this.holder = holder;
      this.event = event;
      this.personal = personal;
    }
  }
}
