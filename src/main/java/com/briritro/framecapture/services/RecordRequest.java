/*
 * Carries the result of a screen-capture permission request (result code and data Intent) plus a
 * recording duration. As a Parcelable it can be passed between components and later turned into a
 * MediaProjection. Instances are built through Builder and restored through CREATOR, which reads
 * the fields in the same order that writeToParcel writes them.
 */
package com.briritro.framecapture.services;

import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Parcel;
import android.os.Parcelable;

public final class RecordRequest implements Parcelable {
    private final int mResultCode;
    private final Intent mData;
    private final long mDurationMs;

    private RecordRequest(int resultCode, Intent data, long durationMs) {
        mResultCode = resultCode;
        mData = data;
        mDurationMs = durationMs;
    }

    public MediaProjection getProjection(MediaProjectionManager manager) {
        // Each call asks the manager for a projection from the stored code and Intent; nothing is
        // cached here.
        return manager.getMediaProjection(mResultCode, mData);
    }

    public long getDurationMs() {
        return mDurationMs;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mResultCode);
        dest.writeParcelable(mData, flags);
        dest.writeLong(mDurationMs);
    }

    public static final Creator<RecordRequest> CREATOR = new Creator<RecordRequest>() {
        @Override
        public RecordRequest createFromParcel(Parcel in) {
            // Reads must follow the write order of int, Intent, long; reordering either side
            // corrupts the values.
            return new RecordRequest(in.readInt(), in.readParcelable(Intent.class.getClassLoader()), in.readLong());
        }

        @Override
        public RecordRequest[] newArray(int size) {
            return new RecordRequest[size];
        }
    };

    public static class Builder {
        private final int mResultCode;
        private final Intent mData;
        /**
         * Left unset, the duration stays at the default of 0.
         */
        private long mDurationMs;

        public Builder(int resultCode, Intent data) {
            mResultCode = resultCode;
            mData = data;
        }

        public Builder durationMs(long durationMs) {
            mDurationMs = durationMs;
            return this;
        }

        public RecordRequest build() {
            return new RecordRequest(mResultCode, mData, mDurationMs);
        }
    }
}
