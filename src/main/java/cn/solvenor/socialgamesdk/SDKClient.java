/*
 * Wraps one shared asynchronous HTTP client that talks to a game backend. It registers the device
 * to get user, game and device ids, reports scores and challenge data, fetches rankings and share
 * channels, and uploads pictures. Methods that need ids take them as arguments, but when gameId or
 * userId is null they first call getUserIdandGameId. That method posts device details and, on a
 * successful response, stores the returned ids through ShakeSnapshot before passing them to a
 * callback. Responses are decoded with ParserJSON, except the challenge request, whose JSON body
 * is RSA-encrypted and posted to a separate URL.
 */
package cn.solvenor.socialgamesdk;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import cn.solvenor.socialgamesdk.model.PlayWithParameter;
import cn.solvenor.socialgamesdk.model.UserGameIds;
import cn.solvenor.socialgamesdk.response.BaseResponse;
import cn.solvenor.socialgamesdk.response.UserGameResponse;
import cn.solvenor.socialgamesdk.utils.DeviceConfig;
import cn.solvenor.socialgamesdk.utils.L;
import cn.solvenor.socialgamesdk.utils.RSAUtils;
import cn.solvenor.socialgamesdk.utils.SnapshotUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.http.entity.ByteArrayEntity;

public class SDKClient {

	/**
	 * Read once when the class loads. Every endpoint is appended to it, so the value must end with
	 * a slash; for example "game/score" is joined directly after it.
	 */
	private static String base_url = System.getProperty("sdk.base_url", "http://sdk-api.example:8080/my-sdk-api/");

	/**
	 * Every static method here uses this one client, so the timeout and retry settings below apply
	 * to all requests; the port arguments set both HTTP and HTTPS to 8080.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient(false, 8080, 8080);
	static {
		client.setTimeout(30000);
		// Allows up to five retries with 30000 ms between attempts, so a failing request may reach
		// its handler only after several such waits.
		client.setMaxRetriesAndTimeout(5, 30000);
	}

	// Encrypts the JSON body with the server's RSA public key.
	public static ByteArrayEntity getByteArrayEntity(String json) throws Exception {
		// Stays null when json is null, so that case returns a null entity rather than throwing.
		ByteArrayEntity entity = null;
		if (null != json) {
			// The body is encoded as UTF-8 before encryption, so the receiver must decode the
			// decrypted bytes with the same charset.
			byte[] before_data = json.getBytes("UTF-8");
			String key = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCHgoXsPxFN+NivTLwLH1qRWJNqaSd1+oNfuGAbOMWfR2Vo/0FDRQXtiD6S0dXn/GO6KilxJowt9Y/YZvaAhrYUw+gIquvdYIrw+bc++cFkeoUMy/Hin+ZeZeWJx9ywWYpsp4oGW//TpvO0xPYlVHJmDmjxwZLgTVzt9g8Sy3ZZYwIDAQAB";
			// The plaintext bytes are replaced by the RSAUtils output, and any failure there
			// propagates as the declared Exception.
			before_data = RSAUtils.encryptByPublicKey(before_data, key);
			entity = new ByteArrayEntity(before_data);
		}
		return entity;
	}

	public static void getShareChannel(String gameId, AsyncHttpResponseHandler responseHandler) {
		RequestParams param = new RequestParams();
		param.put("gameId", gameId);
		L.d("====== getShareChannel =================" + param.toString());
		// The caller's handler receives the raw response; nothing in this method parses it.
		client.post(base_url + "device/shareCh", param, responseHandler);
	}

	public static void sendPKDataToServer(String userid, String gameId, String destUserId) {
		RequestParams param = new RequestParams();
		param.put("relatedUserId", destUserId);
		param.put("gameId", gameId);
		param.put("userId", userid);

		L.d("====== sendPKDataToServer =================" + param.toString());
		client.post(base_url + "game/pk", param, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(Throwable error, String responseString) {
				L.d(responseString);
			}

			@Override
			public void onSuccess(int code, String json) {
				// The parsed result is not kept, and no caller is told whether the request
				// succeeded.
				ParserJSON(BaseResponse.class, json);
				L.d(json);
			}

		});
	}

	public static void sendPKAction(final Activity paramActivity, String destUserId, String st, String gameId) {
		PlayWithParameter parameter = new PlayWithParameter();
		// Long.parseLong throws NumberFormatException for a null or non-numeric id. This happens
		// before the try block, so the exception reaches the caller.
		parameter.gameUid = Long.parseLong(gameId);
		parameter.userUid = Long.parseLong(destUserId);
		parameter.mode = 3;
		parameter.sessionToken = st;
		try {
			ByteArrayEntity en = getByteArrayEntity(parameter.toJson());
			// Posts the encrypted bytes as the raw request body with a null content type. The URL
			// comes from the sdk.play_with_url system property or its default.
			client.post(paramActivity, System.getProperty("sdk.play_with_url", "http://game-service.example:20100/device/service/playWith"), en, null,
					new AsyncHttpResponseHandler() {
						@Override
						public void onFailure(Throwable error, String responseString) {
							L.d(responseString);
						}

						@Override
						public void onSuccess(int code, String json) {
							L.d("====== sendPKAction response ===========" + json);
							// Runs inside the response callback, which is why paramActivity is
							// final: the crouton is shown on the activity that started the
							// request.
							SnapshotUtils.buildHeadCrouton(paramActivity, "发起挑战成功", "您可以边游戏边等待对方接受", null)
									.show();
						}
					});
		} catch (Exception e) {
			// Catches failures from encryption and request setup; neither response callback runs
			// in that case.
			L.handleException(e);
		}

	}

	private static void sendGameScoreSafe(int scene, String sceneName, int level, String levelName, int score,
			String scoreName, String deviceId, String gameId, String userId) {
		RequestParams param = new RequestParams();
		try {
			// Numeric fields are sent as decimal strings, for example a score of 1500 becomes
			// "1500".
			param.put("scene", scene + "");
			param.put("sceneName", sceneName);
			param.put("level", level + "");
			param.put("levelName", levelName);
			param.put("score", score + "");
			param.put("scoreName", scoreName);
			param.put("deviceId", deviceId);
			param.put("gameId", gameId);
			param.put("userId", userId);

			L.d("====== sendGameScore =================" + param.toString());
			client.post(base_url + "game/score", param, new AsyncHttpResponseHandler() {
				@Override
				public void onFailure(Throwable error, String responseString) {
					L.d(responseString);
				}

				@Override
				public void onSuccess(int code, String json) {
					ParserJSON(BaseResponse.class, json);
					L.d(json);
				}

			});
		} catch (Exception e) {
			L.handleException(e);
		}

	}

	public static void sendGameScore(final Activity paramActivity, final int scene, final String sceneName,
			final int level, final String levelName, final int score, final String scoreName, final String deviceId,
			final String gameId, final String userId) {

		// A missing gameId or userId triggers a fresh registration. The supplied deviceId is then
		// ignored in favour of the one the server returns.
		if (gameId == null || userId == null) {
			getUserIdandGameId(paramActivity, new GetIdsSuccessedCallback() {
				public void onFailure(String responseString) {
				}

				public void onSuccess(UserGameIds code) {
					RequestParams param = new RequestParams();
					param.put("deviceId", code.deviceId);
					param.put("gameId", code.gameId);
					param.put("userId", code.userId);
					L.d("====== getGameRanking =================" + param.toString());
					// All three ids come from the registration response, not from the method
					// arguments.
					sendGameScoreSafe(scene, sceneName, level, levelName, score, scoreName, code.deviceId, code.gameId,
							code.userId);
				}
			});
		} else {
			sendGameScoreSafe(scene, sceneName, level, levelName, score, scoreName, deviceId, gameId, userId);
		}

	}

	public static void getGameRanking(final Activity paramActivity, String deviceId, String gameId, String userId,
			final AsyncHttpResponseHandler responseHandler) {

		// Same rule as sendGameScore: either id being null means registering first and using the
		// server's ids.
		if (gameId == null || userId == null) {
			getUserIdandGameId(paramActivity, new GetIdsSuccessedCallback() {
				public void onFailure(String responseString) {
				}

				public void onSuccess(UserGameIds code) {
					RequestParams param = new RequestParams();
					param.put("deviceId", code.deviceId);
					param.put("gameId", code.gameId);
					param.put("userId", code.userId);
					L.d("====== getGameRanking =================" + param.toString());
					// This runs only if registration succeeds; otherwise no ranking request is
					// sent and responseHandler is never called.
					client.post(base_url + "game/ranking", param, responseHandler);
				}
			});
		} else {
			RequestParams param = new RequestParams();
			param.put("deviceId", deviceId);
			param.put("gameId", gameId);
			param.put("userId", userId);
			L.d("====== getGameRanking =================" + param.toString());
			client.post(base_url + "game/ranking", param, responseHandler);
		}

	}

	public static void getUserIdandGameId(final Activity paramActivity, final GetIdsSuccessedCallback handler) {
		// Called before the try block, so an exception here reaches the caller. Index 0 is sent as
		// width and index 1 as height.
		int[] width_height = DeviceConfig.getScreenWidthAndHeight(paramActivity);
		try {
			RequestParams param = new RequestParams();

			param.put("brand", Build.BRAND);
			param.put("mac", DeviceConfig.getMac(paramActivity));
			param.put("imei", DeviceConfig.getDeviceId(paramActivity));
			param.put("model", Build.MODEL);
			param.put("osVersion", Build.VERSION.RELEASE);
			param.put("dpi", DeviceConfig.getDpi(paramActivity));
			param.put("width", width_height[0] + "");
			param.put("height", width_height[1] + "");

			// The app key from ShakeSnapshot is sent along with the device details.
			param.put("appKey", ShakeSnapshot.getAppKey());
			L.d("====== getUserIdandGameId ================= " + param.toString());
			client.post(base_url + "device/insert", param, new AsyncHttpResponseHandler() {
				public void onFailure(Throwable e, String responseString) {
					e.printStackTrace();
					L.d("getUserIdandGameId onFailure===" + responseString + "=================");
					Style croutonStyle = SnapshotUtils.getToastStyle();
					Crouton.makeText(paramActivity, "网络连接失败，请稍后重试", croutonStyle).show();

					// On a failure with a null response body, only the crouton is shown and the
					// handler is not called.
					if (handler != null && responseString != null) {
						handler.onFailure(responseString);
					}
				}

				public void onSuccess(int code, String json) {
					UserGameResponse tR = ParserJSON(UserGameResponse.class, json);
					L.d("getUserIdandGameId onSuccess===" + json + "=================");

					// tR is null when the body fails to parse. A parsed response with success
					// false is passed to onFailure together with the raw JSON.
					if (tR != null && tR.success) {
						// The ids are stored before the handler runs, so code reached from
						// handler.onSuccess sees them already set.
						ShakeSnapshot.setIds(tR.code);
						if (handler != null)
							handler.onSuccess(tR.code);
					} else if (handler != null && json != null) {
						handler.onFailure(json);
					}
				}
			});
		} catch (Exception e) {
			L.handleException(e);
		}

	}

	public static void uploadPic(final Activity paramActivity, final String filepath, final String channel,
			String deviceId, String gameId, String userId) {
		// Registers first when either id is missing, then uploads with the returned ids.
		if (gameId == null || userId == null) {
			getUserIdandGameId(paramActivity, new GetIdsSuccessedCallback() {
				public void onFailure(String responseString) {
				}

				public void onSuccess(UserGameIds code) {
					uploadPicSafe(filepath, channel, code.deviceId, code.gameId, code.userId);
				}
			});
		} else {
			uploadPicSafe(filepath, channel, deviceId, gameId, userId);
		}
	}

	private static void uploadPicSafe(String filepath, String channel, String deviceId, String gameId, String userId) {
		File myFile = new File(filepath);
		RequestParams params = new RequestParams();
		try {
			// If the file cannot be opened, the pic part is left out and the other fields are
			// still posted.
			params.put("pic", myFile);
		} catch (FileNotFoundException e) {
		}
		params.put("channel", channel);
		params.put("deviceId", deviceId);
		params.put("gameId", gameId);
		params.put("userId", userId);

		L.d("====== uploadPic ================= " + params.toString());
		client.post(base_url + "game/uploadPic", params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(Throwable error, String responseString) {
				L.d(responseString);
			}

			@Override
			public void onSuccess(int statusCode, String json) {
				ParserJSON(BaseResponse.class, json);
				L.d(json);
			}

		});
	}

	/**
	 * name is appended to base_url, so it must be a relative path without a leading slash, for
	 * example "game/ranking".
	 */
	public static void doGet(String name, RequestParams parameter, AsyncHttpResponseHandler requester) {
		client.get(base_url + name, parameter, requester);
	}

	/**
	 * Returns the shared instance itself, so any setting a caller changes affects every request
	 * this class makes.
	 */
	public static AsyncHttpClient getClient() {
		return client;
	}

	@SuppressWarnings("unchecked")
	public static <T extends BaseResponse> T ParserJSON(Class jsonclass, String json) {
		Log.i("ParserJSON", "yes");

		GsonBuilder gsonb = new GsonBuilder();

		// A new Gson is built on each call with no custom adapters, so JSON keys map to fields by
		// their declared names.
		Gson gson = gsonb.create();
		T t = null;
		try {
			Log.i("Class", jsonclass.toString());
			// Gson returns null for a null json string, in which case t stays null.
			t = (T) gson.fromJson(json, jsonclass);
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (Exception e) {
			Log.i("JSON", json);
			e.printStackTrace();
		}
		return t;
	}
}
