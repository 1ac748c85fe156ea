package app.util;

import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Response;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.model.JsonResponse;
import testsupport.Camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Sends three commands to the test camera and checks that replies come back in send order and
 * parse into the expected fields. Also checks how ResponseParser handles a truncated reply and
 * null input, and that it compares version strings part by part as numbers.
 */
@RunWith(RobolectricTestRunner.class)
public class ResponseParserTest {

    @BeforeClass
    public static void camera() throws Exception {
        Camera.start();
    }

    @Test
    public void repliesReachTheListenerInSendOrderAndParse() throws Exception {
        final List<Integer> order = new ArrayList<>();
        final List<JsonResponse> replies = new ArrayList<>();
        OnResponseListener<String> listener = new OnResponseListener<String>() {
            public void onStart(int what) {
            }

            public void onSucceed(int what, Response<String> response) {
                // Successes record the what code and failures its negative, so one order list
                // shows both arrival order and outcome.
                order.add(what);
                replies.add(ResponseParser.parse(response.get()));
            }

            public void onFailed(int what, Response<String> response) {
                order.add(-what);
            }

            public void onFinish(int what) {
            }
        };
        RequestSender.sendCommand(3012, 3012, listener);
        RequestSender.sendCommand(8015, 8015, listener);
        RequestSender.sendCommandWithString(8099, 8099, "abcd", listener);
        // Waits until all three commands have reported, either way.
        Camera.until(() -> order.size() == 3);

        // "[3012, 8015, 8099]" proves all three succeeded and arrived in send order, so replies
        // index i belongs to the i-th command.
        assertEquals("[3012, 8015, 8099]", order.toString());
        assertEquals("0", replies.get(0).status);
        assertTrue(replies.get(0).getVersion().startsWith("1.0.30."));
        assertEquals(20, replies.get(1).getSn().length());
        // 17 characters fits six two-digit hex pairs with five separators.
        assertEquals(17, replies.get(1).getMacAddr().length());
        // The third command arrives as a success at the HTTP level yet carries status "-1" in its
        // body.
        assertEquals("-1", replies.get(2).status);
    }

    @Test
    public void brokenReplyHasNoStatus() {
        // A truncated reply still yields an object, with a null status; only null input gives
        // null.
        assertNull(ResponseParser.parse("<Function><Cmd>3012</Cm").status);
        assertNull(ResponseParser.parse(null));
    }

    @Test
    public void versionsCompareByNumber() {
        assertTrue(ResponseParser.compareVersion("1.0.30.230", "1.0.30.225") > 0);
        // Part by part as numbers, 9 < 10, although "1.0.9" is greater than "1.0.10" as text.
        assertTrue(ResponseParser.compareVersion("1.0.9", "1.0.10") < 0);
        assertEquals(0, ResponseParser.compareVersion("1.0.31", "1.0.31"));
    }
}
