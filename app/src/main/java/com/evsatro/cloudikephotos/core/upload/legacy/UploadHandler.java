/*
 * Declares a handler that takes one UploaderItem at a time, together with the item type itself.
 * UploaderItem bundles a photo's master record, attributes, upload record and local file, plus a
 * separately kept status. Its fields are mutable and it has value-based equality.
 */
package com.evsatro.cloudikephotos.core.upload.legacy;

import com.evsatro.cloudikephotos.core.data.entity.LocalFileEntity;
import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity;
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity;
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity.UploadStatus2;
import com.evsatro.cloudikephotos.core.data.entity.UploadEntity;

import kotlin.jvm.internal.Intrinsics;

public interface UploadHandler {

    final class UploaderItem {
        private PhotoMasterEntity photo;
        private PhotoAttrEntity attr;
        private UploadEntity upload;
        private LocalFileEntity file;
        private UploadStatus2 originalStatus;

        /**
         * Any argument may be null; equals, hashCode and toString all handle null fields.
         */
        public UploaderItem(PhotoMasterEntity photo, PhotoAttrEntity attr,
                            UploadEntity upload, LocalFileEntity file,
                            UploadStatus2 originalStatus) {
            this.photo = photo;
            this.attr = attr;
            this.upload = upload;
            this.file = file;
            this.originalStatus = originalStatus;
        }

        public final PhotoMasterEntity getPhoto() {
            return photo;
        }

        /**
         * The setters change fields that take part in equals and hashCode, so mutating an item
         * held in a hash-based collection leaves it unfindable there.
         */
        public final void setPhoto(PhotoMasterEntity photoMasterEntity) {
            this.photo = photoMasterEntity;
        }

        public final void setAttr(PhotoAttrEntity photoAttrEntity) {
            this.attr = photoAttrEntity;
        }

        public final PhotoAttrEntity getAttr() {
            return this.attr;
        }

        public final void setUpload(UploadEntity uploadEntity) {
            this.upload = uploadEntity;
        }

        public final UploadEntity getUpload() {
            return this.upload;
        }

        public final void setFile(LocalFileEntity localFileEntity) {
            this.file = localFileEntity;
        }

        public final LocalFileEntity getFile() {
            return this.file;
        }

        public final void setOriginalStatus(UploadStatus2 uploadStatus) {
            this.originalStatus = uploadStatus;
        }

        public final UploadStatus2 getOriginalStatus() {
            return this.originalStatus;
        }

        /**
         * Two items are equal when all five fields are pairwise equal, with two nulls counting as
         * equal; the same reference gives true at once, and null or another type gives false.
         */
        public boolean equals(Object other) {
            if (this != other) {
                if (other instanceof UploaderItem) {
                    UploaderItem item = (UploaderItem) other;
                    if (Intrinsics.areEqual(this.photo, item.photo) && Intrinsics.areEqual(this.attr, item.attr) && Intrinsics.areEqual(this.upload, item.upload) && Intrinsics.areEqual(this.file, item.file) && Intrinsics.areEqual(this.originalStatus, item.originalStatus)) {
                        return true;
                    }

                    return false;
                }

                return false;
            } else {
                return true;
            }
        }

        /**
         * Folds the five field hashes in declaration order with multiplier 31, counting a null
         * field as 0 and letting int overflow wrap. Example: with only photo set and its hash 1,
         * the result is 31^4 = 923521; with every field null it is 0.
         */
        public int hashCode() {
            PhotoMasterEntity photoValue = this.photo;
            int statusHash = 0;
            int result = ((photoValue != null ? photoValue.hashCode() : 0) * 31 + (this.attr != null ? this.attr.hashCode() : 0)) * 31;
            UploadEntity uploadValue = this.upload;
            int partial = (result + (uploadValue != null ? uploadValue.hashCode() : 0)) * 31;
            LocalFileEntity fileValue = this.file;
            result = (partial + (fileValue != null ? fileValue.hashCode() : 0)) * 31;
            UploadStatus2 statusValue = this.originalStatus;
            if (statusValue != null) {
                statusHash = statusValue.hashCode();
            }

            return result + statusHash;
        }

        /**
         * Prints each field through its own toString and shows absent ones as null.
         */
        public String toString() {
            return "UploaderItem(photo=" + this.photo + ", attr=" + this.attr + ", upload=" + this.upload + ", file=" + this.file + ", originalStatus=" + this.originalStatus + ")";
        }
    }

    /**
     * The item is passed by reference, so changes made through its setters are visible to whoever
     * holds the same item.
     */
    void handleItem(UploaderItem item);
}
