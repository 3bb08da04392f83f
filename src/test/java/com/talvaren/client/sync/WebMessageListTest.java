package com.talvaren.client.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talvaren.client.sync.utils.WebMessageList;
import com.talvaren.client.telephony.TelephonyWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

/**
 * The phone's messages that a sync compares with the server's are held once each by their device
 * and server ids, whichever way they join or leave the list.
 */
@RunWith(RobolectricTestRunner.class)
public class WebMessageListTest {

    @Test
    public void idsFollowTheMessagesTheListHolds() {
        WebMessageList list = new WebMessageList();
        WebMessage first = message(1, 10), second = message(2, 11);
        assertTrue(list.add(first));
        // A message whose device id is taken is refused and leaves its server id free.
        assertFalse(list.add(message(1, 11)));
        assertNull(list.getServerID(11));
        assertTrue(list.add(second));

        list.clear();
        assertNull(list.getServerID(10));
        assertTrue(list.addAll(Arrays.asList(first, second)));
        assertSame(first, list.getDeviceID(1));
        assertTrue(list.removeAll(Collections.singleton(first)));
        assertNull(list.getServerID(10));

        WebMessage third = message(3, 12), fourth = message(4, 13);
        assertSame(second, list.set(0, third));
        assertNull(list.getDeviceID(2));
        assertSame(third, list.getServerID(12));
        // A message whose server id another holds does not replace one.
        list.add(fourth);
        try {
            list.set(0, message(5, 13));
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals(Arrays.asList(third, fourth), list);
            assertSame(third, list.getServerID(12));
        }
    }

    private static WebMessage message(long deviceID, long serverID) {
        WebMessage message = WebMessage.buildDeviceMessage(RuntimeEnvironment.getApplication(), deviceID, 1, 1000,
                "+306900000002", "Hello", TelephonyWrapper.Sms.MESSAGE_TYPE_INBOX, 0, 0);
        message.setWebSMSID(serverID);
        return message;
    }
}
