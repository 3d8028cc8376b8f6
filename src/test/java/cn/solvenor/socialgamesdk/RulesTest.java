/*
 * Plain JUnit checks of the rules the SDK's jobs depend on. They cover how a ranking finds the
 * player's own row, how a rank line is built in each mode, the short-key JSON of
 * PlayWithParameter, RSA block splitting and the image MIME type. Each test builds its objects
 * directly. The RSA test decrypts with the matching private key, block by block, to prove the
 * blocks join back into the input.
 */
package cn.solvenor.socialgamesdk;

import static org.junit.Assert.*;

import android.util.Base64;

import cn.solvenor.socialgamesdk.model.PlayWithParameter;
import cn.solvenor.socialgamesdk.model.RankDetail;
import cn.solvenor.socialgamesdk.response.RankingResponse;
import cn.solvenor.socialgamesdk.utils.RSAUtils;
import cn.solvenor.socialgamesdk.utils.SnapshotUtils;

import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.junit.Test;

/** The rules that the jobs rest on. */
public class RulesTest {

	private static RankDetail row(String userId, String deviceId) {
		RankDetail detail = new RankDetail();
		detail.userId = userId;
		detail.deviceId = deviceId;
		return detail;
	}

	@Test
	public void ownRankMatchesAMemberByUserIdAndOthersByDevice() {
		RankingResponse ranking = new RankingResponse();
		ranking.code = new RankDetail[] { row("7", "d1"), row("0", "d2"), row("42", "d3") };
		// A member (userId 42) is found by userId at index 2, though its device d1 sits at index
		// 0. A userId of -1 is matched by device d2 at index 1. userId 0 with an unknown device
		// finds nothing.
		assertTrue(ranking.verifyMyRank("d1", "42"));
		assertEquals(2, ranking.myRankIndex);
		assertTrue(ranking.verifyMyRank("d2", "-1"));
		assertEquals(1, ranking.myRankIndex);
		assertFalse(ranking.verifyMyRank("d9", "0"));
		RankingResponse single = new RankingResponse();
		single.code = new RankDetail[] { row("42", "d3") };
		// A ranking of one row reports no own rank and gives an empty rank string, even with
		// myRankIndex set by hand.
		assertFalse(single.verifyMyRank("d3", "42"));
		assertEquals("", single.getMyRankString(1));
		single.myRankIndex = 1;
		assertEquals("", single.getMyRankString(1));
	}

	@Test
	public void rankStringFollowsTheRankMode() {
		RankDetail detail = new RankDetail();
		detail.sceneName = "forest";
		detail.levelName = "level 2";
		detail.scoreName = "300 points";
		// Mode 1 joins scene, level and score; mode 2 gives level and score; mode 3 gives level
		// alone; mode 0 gives the score alone.
		assertEquals("forest-level 2-300 points", detail.getRankString(1));
		assertEquals("level 2-300 points", detail.getRankString(2));
		assertEquals("level 2", detail.getRankString(3));
		assertEquals("300 points", detail.getRankString(0));
	}

	@Test
	public void playWithParameterRoundTripsWithShortKeysAndLeavesOutNulls() {
		PlayWithParameter parameter = new PlayWithParameter();
		parameter.sessionToken = "tk";
		parameter.gameUid = 501L;
		parameter.userUid = 7L;
		parameter.mode = 3;
		String json = parameter.toJson();
		// Keys are shortened to st, g, u and m, and the null dynamicUid is left out. Parsing back
		// gives boxed values, with dynamicUid still null.
		assertEquals("{\"st\":\"tk\",\"g\":501,\"u\":7,\"m\":3}", json);
		PlayWithParameter back = new PlayWithParameter();
		back.parseJson(json);
		assertEquals("tk", back.sessionToken);
		assertEquals(Long.valueOf(501), back.gameUid);
		assertEquals(Long.valueOf(7), back.userUid);
		assertNull(back.dynamicUid);
		assertEquals(Integer.valueOf(3), back.mode);
	}

	@Test
	public void rsaEncryptsABodyLongerThanOneBlock() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair pair = generator.generateKeyPair();
		byte[] body = new byte[300];
		Arrays.fill(body, (byte) 'x');
		byte[] sealed = RSAUtils.encryptByPublicKey(body,
				Base64.encodeToString(pair.getPublic().getEncoded(), Base64.DEFAULT));
		// A 1024-bit key takes 117 bytes per block, so 300 bytes need three blocks of 128
		// encrypted bytes each.
		assertEquals(3 * 128, sealed.length);
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
		ByteArrayOutputStream opened = new ByteArrayOutputStream();
		// Each 128-byte block is decrypted on its own, matching how it was encrypted.
		for (int i = 0; i < sealed.length; i += 128) {
			opened.write(cipher.doFinal(sealed, i, 128));
		}
		assertArrayEquals(body, opened.toByteArray());
	}

	@Test
	public void imageTypeIsJpegOnlyForJpg() {
		// Only the .jpg suffix maps to image/jpeg; .jpeg falls through to image/png, and a null
		// path gives null.
		assertEquals("image/jpeg", SnapshotUtils.getImageType("/a/b.jpg"));
		assertEquals("image/png", SnapshotUtils.getImageType("/a/b.jpeg"));
		assertNull(SnapshotUtils.getImageType(null));
	}
}
