// Stand-in for CameraX (androidx.camera:camera-view), which Maven Central does not serve: the opt-in
// marker of the transform API.
package androidx.camera.view;

import androidx.annotation.RequiresOptIn;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
@RequiresOptIn
public @interface TransformExperimental {
}
