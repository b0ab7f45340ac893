package app.cloud.sync;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The cloud login answers the server's challenge with Base64(challenge + secret). */
@RunWith(RobolectricTestRunner.class)
public class Base64EncoderTest {

	@Test
	public void encodesChallengeAndSecretAsOneString() {
		assertEquals("Y2hhbGxlbmdlc2VjcmV0\n", new Base64Encoder("challenge").encodeWithPrefix("secret"));
	}
}
