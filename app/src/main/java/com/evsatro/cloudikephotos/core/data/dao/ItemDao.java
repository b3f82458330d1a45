/*
 * Declares the abstract operations on stored BucketEntity items: inserting, looking up by id,
 * checking existence, deleting by ids or all at once, clearing, resetting, and setting a per-item
 * flag or selection. observeItems returns an RxJava Observable of the item list, so callers
 * subscribe to it instead of querying again.
 */
package com.evsatro.cloudikephotos.core.data.dao;

import com.evsatro.cloudikephotos.core.data.entity.BucketEntity;

import io.reactivex.Observable;

import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class ItemDao {
  public static final Companion Companion = new Companion(null);
  
  public abstract void clearItems();
  
  public abstract void clearSelectedItems();
  
  public abstract void deleteAllItems();
  
  public abstract void deleteItemsByIds(List<String> ids);
  
  public abstract BucketEntity getItem(String id);
  
  public abstract boolean hasItem(String id);
  
  public abstract void insertItems(List<BucketEntity> items);
  
  public abstract Observable<List<BucketEntity>> observeItems();
  
  public abstract void resetItems();
  
  public abstract void setItemFlag(String id, boolean flag);
  
  public abstract void setItemSelected(String id, boolean selected);
  
  public static final class Companion {
    private Companion() {}
    
    public Companion(DefaultConstructorMarker marker) { this(); }
  }
}
