package waon.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void centerUrl() {
        assertEquals("http://127.0.0.1:18080/center", RuntimeEnvironment.getApplication().getString(0x7f090000));
    }
}
