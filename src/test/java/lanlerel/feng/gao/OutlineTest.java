/*
 * Calls the public static helpers of two library classes and checks what comes back: objects that
 * are not null, or fields that carry the values the test passed in.
 */
package lanlerel.feng.gao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.net.Uri;
import android.view.WindowManager;

import androidx.work.impl.utils.NetworkApi23$$ExternalSyntheticApiModelOutline0;
import com.google.android.gms.internal.ads.zzf$$ExternalSyntheticApiModelOutline0;

import org.junit.Test;

/** The two API outline classes build the platform types they name. */
public class OutlineTest extends UserActions {

    @Test
    public void adsOutlineBuildsPlatformTypes() {
        assertNotNull(zzf$$ExternalSyntheticApiModelOutline0.m(1, 9));
        assertNotNull(zzf$$ExternalSyntheticApiModelOutline0.m().setNetworkType(1).build());
        assertNotNull(zzf$$ExternalSyntheticApiModelOutline0.m_2().build());
        assertNotNull(zzf$$ExternalSyntheticApiModelOutline0.m_3().setState(2).build());
        // The test expects the built object's track type to equal the first argument, 2, not the
        // track state 1.
        assertEquals(2, zzf$$ExternalSyntheticApiModelOutline0.m(2).setTrackState(1).build().getTrackType());
        ClassLoader parent = getClass().getClassLoader();
        // The test's own class loader serves as a known parent, which the returned loader must
        // report.
        assertEquals(parent, zzf$$ExternalSyntheticApiModelOutline0.m("", parent).getParent());
    }

    @Test
    public void workOutlineBuildsPlatformTypes() {
        assertEquals("hi", NetworkApi23$$ExternalSyntheticApiModelOutline0.m("hi", null).getData());
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        NetworkApi23$$ExternalSyntheticApiModelOutline0.m(params, 1);
        // A fresh LayoutParams is passed in, so a mode of 1 afterwards can only come from the
        // call.
        assertEquals(1, params.layoutInDisplayCutoutMode);
        assertNotNull(NetworkApi23$$ExternalSyntheticApiModelOutline0.m().build());
        Uri uri = Uri.parse("content://media/x");
        assertEquals(uri, NetworkApi23$$ExternalSyntheticApiModelOutline0.m(uri, 1).getUri());
    }
}
