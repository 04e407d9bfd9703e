// Device stand-in (stubs/device, test path only): a phone's scaled video frame, which Robolectric lacks.
package device;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * Robolectric's MediaMetadataRetriever shadow, which answers a scaled-frame request as a phone does:
 * the frame that DeviceMedia gave, scaled to fit the asked size with its aspect ratio kept.
 * ThumbnailUtils asks for one for videos of 512x384 and larger. Named in robolectric.properties.
 */
@Implements(MediaMetadataRetriever.class)
public class DeviceMetadataRetriever extends ShadowMediaMetadataRetriever {
    @Implementation
    protected Bitmap getScaledFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight,
            MediaMetadataRetriever.BitmapParams params) {
        Bitmap frame = getFrameAtTime(timeUs, option);
        if (frame == null)
            return null;
        float scale = Math.min((float) dstWidth / frame.getWidth(), (float) dstHeight / frame.getHeight());
        return Bitmap.createScaledBitmap(frame, Math.round(frame.getWidth() * scale),
                Math.round(frame.getHeight() * scale), true);
    }
}
