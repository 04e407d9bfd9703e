/*
 * Holds a capture service's state, meaning the active record request (if any) and a cancelled
 * flag, and carries it across a Parcel. Instances come from the Builder or from CREATOR, which
 * reads the fields in the same order writeToParcel writes them.
 */
package com.briritro.framecapture.services;

import android.os.Parcel;
import android.os.Parcelable;

public final class ServiceState implements Parcelable {
    private RecordRequest recordRequest;
    private boolean mCancelled = false;

    private ServiceState() {
    }

    public boolean isRecording() {
        // Recording is inferred only from a non-null request; there is no separate flag for it.
        return recordRequest != null;
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    @Override
    public int describeContents() {
        // Passes on the request's content flags so that any file descriptors inside it are
        // reported; zero when idle.
        return recordRequest != null ? recordRequest.describeContents() : 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(recordRequest, flags);
        // Written after the request, so createFromParcel must read the request first and then this
        // int.
        dest.writeInt(mCancelled ? 1 : 0);
    }

    public static final Parcelable.Creator<ServiceState> CREATOR
            = new Parcelable.Creator<ServiceState>() {
        @Override
        public ServiceState createFromParcel(Parcel in) {
            ServiceState serviceState = new ServiceState();
            serviceState.recordRequest = in.readParcelable(RecordRequest.class.getClassLoader());
            serviceState.mCancelled = in.readInt() != 0;
            return serviceState;
        }

        @Override
        public ServiceState[] newArray(int size) {
            // A negative size yields an empty array instead of throwing
            // NegativeArraySizeException.
            return new ServiceState[Math.max(size, 0)];
        }
    };

    public static class Builder {
        private RecordRequest recordRequest;
        private boolean mCancelled = false;

        public Builder() {
        }

        public Builder(ServiceState state) {
        }

        public Builder recording(RecordRequest request) {
            this.recordRequest = request;
            return this;
        }

        public Builder cancelled(RecordRequest request) {
            mCancelled = true;
            return this;
        }

        public ServiceState build() {
            ServiceState serviceState = new ServiceState();
            serviceState.recordRequest = this.recordRequest;
            serviceState.mCancelled = this.mCancelled;
            return serviceState;
        }
    }
}
