package app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules the jobs rest on that the end-to-end tests don't reach: the points period rule, the ic_info Base64 and the login's session info. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private static Date day(int y, int m, int d, int h) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(y, m - 1, d, h, 0, 0);
        return c.getTime();
    }

    @After
    public void tearDown() {
        InputValidator.setServerTime(Long.toString(System.currentTimeMillis() / 1000L));   // as App's start does
        FelicaCardManager.issueDate = null;
        FelicaCardManager.expiryDate = null;
    }

    /** Both forms of the rule (chip/card screens and point menu) give the same pair, today 2025-06-15, R 100, S 50. */
    private static void period(Date issue, Date expiry, int p1, int p2) {
        String at = issue + " / " + expiry;
        assertArrayEquals(at, new int[] { p1, p2 }, InputValidator.computePeriodRange(issue, expiry, 100, 50));
        FelicaCardManager.issueDate = issue;
        FelicaCardManager.expiryDate = expiry;
        FelicaCardManager.limitR = 100;
        FelicaCardManager.limitS = 50;
        assertArrayEquals(at, new int[] { p1, p2 }, InputValidator.computeCurrentPeriod());
    }

    @Test
    public void pointsPeriodRule() {
        InputValidator.setServerTime(Long.toString(day(2025, 6, 15, 12).getTime() / 1000L));
        // start = first of the month after issue; within its first year nothing moves
        period(day(2024, 6, 20, 0), day(2024, 7, 1, 0), 100, 50);
        // start 2022-09-01: latest anniversary A = 2024-09-01 (this year's lies ahead)
        period(day(2022, 8, 10, 0), day(2024, 9, 1, 0), 100, 50);   // expiry on A
        period(day(2022, 8, 10, 0), day(2024, 8, 31, 0), 0, 100);   // expiry within the past year, before A
        period(day(2022, 8, 10, 0), day(2024, 1, 1, 0), 0, 100);    // older, but not before A - 1 year
        period(day(2022, 8, 10, 0), day(2023, 8, 31, 0), 0, 0);     // before A - 1 year
        period(day(2023, 3, 10, 0), day(2025, 3, 31, 0), 0, 100);   // start 2023-04-01: A = 2025-04-01, this year's
        period(day(2022, 12, 5, 0), day(2025, 1, 1, 0), 100, 50);   // December issue: start 2023-01-01, expiry on A
    }

    /** The chip image sent as ic_info (640 bytes) and read back from expect_ic_info, against the JDK's MIME Base64. */
    @Test
    public void base64MatchesMimeWithLineBreaks() {
        Random r = new Random(7);
        for (int n = 640; n <= 642; n++) {          // '==', '=' and no padding
            byte[] b = new byte[n];
            r.nextBytes(b);
            String mime = Base64.getMimeEncoder().encodeToString(b);
            assertEquals(mime, Base64Codec.encodeBase64(b));
            assertArrayEquals(b, Base64Codec.decodeBase64(mime));
        }
    }

    /** Login reads its session info from "key=value;..." in quotes; a segment with no "=" is skipped. */
    @Test
    public void sessionInfoSkipsASegmentWithoutValue() {
        assertTrue(LoginActivity.parseCookie("\"CLIENT_AUTH_STR=AB;NOTICE;SRV_SYSTEM_TIME=1000\""));
        assertEquals("AB", LoginActivity.getResponseValue("CLIENT_AUTH_STR"));
        assertEquals("1000", LoginActivity.getResponseValue("SRV_SYSTEM_TIME"));
    }
}
