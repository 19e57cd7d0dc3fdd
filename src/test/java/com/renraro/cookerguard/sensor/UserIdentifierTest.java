package com.renraro.cookerguard.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

/** UserIdentifier's truncation and AlignmentState's stream. */
@RunWith(RobolectricTestRunner.class)
public class UserIdentifierTest {
    private Context context;
    private TelephonyManager telephony;

    /** The identifier is read once and kept; each test reads it afresh. */
    public static void forgetCachedIdentifier() throws Exception {
        Field cached = UserIdentifier.class.getDeclaredField("cachedIdentifier");
        cached.setAccessible(true);
        cached.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        forgetCachedIdentifier();
        context = RuntimeEnvironment.getApplication();
        telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static byte[] stream(AlignmentState state) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        state.writeToStream(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    @Test
    public void aPhoneNumberKeepsItsFirst13Bytes() {
        shadowOf(telephony).setLine1Number("+46 70 123 45 67 89");
        UserIdentifier identifier = UserIdentifier.getIdentifier(context);
        assertEquals(UserIdentifier.UserIdentifierType.PHONE_NO, identifier.getType());
        assertEquals("+46 70 123 45", identifier.getIdString());
    }

    @Test
    public void anImeiKeepsItsLast13Bytes() {
        shadowOf(telephony).setLine1Number(null);
        shadowOf(telephony).setDeviceId("123456789012345");
        UserIdentifier identifier = UserIdentifier.getIdentifier(context);
        assertEquals(UserIdentifier.UserIdentifierType.IMEI, identifier.getType());
        assertEquals("3456789012345", identifier.getIdString());
    }

    @Test
    public void alignmentStateStreamsItsFlagThenTheIdentifier() throws Exception {
        shadowOf(telephony).setLine1Number("5551234");
        byte[] bytes = stream(AlignmentState.Create(true, context));
        assertEquals("[1, 30, 1, 53, 53, 53, 49, 50, 51, 52]", java.util.Arrays.toString(bytes));
        AlignmentState read = AlignmentState.readFromStream(new DataInputStream(new ByteArrayInputStream(bytes)));
        assertEquals(true, read.isAlignmentAccepted());
        assertEquals("5551234", read.getUserIdentifier().getIdString());

        AlignmentState none = AlignmentState.readFromStream(new DataInputStream(new ByteArrayInputStream(new byte[]{0})));
        assertEquals(false, none.isAlignmentAccepted());
        assertNull(none.getUserIdentifier());
    }
}
