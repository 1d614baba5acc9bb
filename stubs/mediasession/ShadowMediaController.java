/* Stand-in: replaces Robolectric's own MediaController shadow, so that the real code asks the session. */
package mediasession;

import android.media.session.MediaController;

import org.robolectric.annotation.Implements;

/**
 * Empty, so calls run the real MediaController, unlike Robolectric's shadow, which returns values
 * stored on itself.
 */
@Implements(MediaController.class)
public class ShadowMediaController {
}
