// Stand-in for CameraX's camera implementation (camera-camera2). The real one starts on this host,
// finds no camera and then throws when a screen binds its use cases.
// The host is a device without a camera: CameraX starts with this configuration and reports that
// no camera can be opened, so the app's screens open without a preview.
package androidx.camera.camera2;

import androidx.annotation.NonNull;
import androidx.camera.core.CameraXConfig;
import androidx.camera.core.InitializationException;
import androidx.camera.core.RetryPolicy;

public final class Camera2Config {

    private Camera2Config() {
    }

    /** Named by the manifest's MetadataHolderService entry, as camera-camera2's manifest does. */
    public static final class DefaultProvider implements CameraXConfig.Provider {
        @NonNull
        @Override
        public CameraXConfig getCameraXConfig() {
            return new CameraXConfig.Builder()
                    .setCameraFactoryProvider((context, threads, selector, timeout, config, calculator) -> {
                        throw new InitializationException("no camera on this host");
                    })
                    .setDeviceSurfaceManagerProvider((context, manager, ids) -> null)
                    .setUseCaseConfigFactoryProvider(context -> {
                        throw new InitializationException("no camera on this host");
                    })
                    .setCameraProviderInitRetryPolicy(RetryPolicy.NEVER)
                    .build();
        }
    }
}
