/*
 * Checks that a screen-capture request and the service state built from it survive being written
 * to and read back from a Parcel. consent() fakes the system's consent result, and copy() stands
 * in for the parcel hop between processes. Each test builds a value, copies it, and asserts on the
 * copy, so a field that the writer or the creator drops shows up as a failure.
 */
package com.briritro.framecapture.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class RecordRequestTest {

    /** The consent dialog's result as the system hands it back: a projection token in the extras. */
    public static Intent consent() {
        // The binder answers queryLocalInterface with a local proxy, so code that turns the token
        // into an IMediaProjection gets an object without any system service behind it.
        final Binder token = new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return (IInterface) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                        new Class<?>[] {IMediaProjection.class}, (proxy, method, args) -> {
                            Class<?> type = method.getReturnType();
                            // Boolean methods answer true, int methods 0, asBinder returns the
                            // token itself (the lambda's this is the enclosing Binder), and every
                            // other method returns null.
                            return type == boolean.class ? Boolean.TRUE : type == int.class ? 0 : method.getName().equals("asBinder") ? this : null;
                        });
            }
        };
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return new Intent().putExtras(extras);
    }

    private static <T extends Parcelable> T copy(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Writing leaves the position at the end of the data, so without this rewind the creator
        // would read nothing.
        parcel.setDataPosition(0);
        T result = creator.createFromParcel(parcel);
        parcel.recycle();
        return result;
    }

    @Test
    public void requestKeepsConsentAndDurationThroughParcel() {
        MediaProjectionManager manager = (MediaProjectionManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // A negative duration is used so the check fails if the value is lost or clamped on the
        // way through the parcel.
        RecordRequest request = copy(new RecordRequest.Builder(Activity.RESULT_OK, consent()).durationMs(-1).build(), RecordRequest.CREATOR);
        assertEquals(-1, request.getDurationMs());
        assertNotNull(request.getProjection(manager));

        RecordRequest refused = copy(new RecordRequest.Builder(Activity.RESULT_CANCELED, consent()).build(), RecordRequest.CREATOR);
        // Same token, but a cancelled result code, so no projection is returned after parceling.
        assertNull(refused.getProjection(manager));
    }

    @Test
    public void stateChanges() {
        RecordRequest request = new RecordRequest.Builder(Activity.RESULT_OK, consent()).durationMs(-1).build();
        ServiceState idle = new ServiceState.Builder().build();
        // The copy constructor starts from the earlier state, so only the field set here changes.
        ServiceState recording = new ServiceState.Builder(idle).recording(request).build();
        assertTrue(recording.isRecording());
        assertTrue(copy(recording, ServiceState.CREATOR).isRecording());

        // As the assertions show, recording(null) ends recording without marking the state
        // cancelled, while cancelled() both marks it cancelled and ends recording.
        ServiceState stopped = new ServiceState.Builder(recording).recording(null).build();
        assertFalse(stopped.isRecording());
        assertFalse(stopped.isCancelled());

        ServiceState cancelled = new ServiceState.Builder(recording).cancelled(null).build();
        assertTrue(cancelled.isCancelled());
        assertTrue(copy(cancelled, ServiceState.CREATOR).isCancelled());
        assertFalse(cancelled.isRecording());
    }
}
