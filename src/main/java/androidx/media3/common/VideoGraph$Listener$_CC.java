/*
 * Holds static do-nothing bodies for the four VideoGraph.Listener callbacks; each takes the
 * listener as its first argument and ignores every argument.
 */
package androidx.media3.common;

public final class VideoGraph$Listener$_CC {
    public static void $default$onOutputSizeChanged(VideoGraph.Listener _this, int width, int height) {
    }

    /**
     * Calling this has no effect, so a frame-available notification is silently dropped.
     */
    public static void $default$onOutputFrameAvailableForRendering(VideoGraph.Listener listener, long presentationTimeUs) {
    }

    public static void $default$onError(VideoGraph.Listener _this, VideoFrameProcessingException exception) {
    }

    public static void $default$onEnded(VideoGraph.Listener _this, long finalFramePresentationTimeUs) {
    }
}
