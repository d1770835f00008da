/*
 * Holds the server endpoint addresses and one blocking helper that posts form fields to one of
 * them and returns the reply body as text. Each address is a plain string join of a path onto one
 * of two base constants, and a few image prefixes stand on their own. A caller picks a constant,
 * builds name/value pairs and passes both to PostUrl. Each call makes and shuts down its own
 * client, so calls share no connection or state. SUCCESS and FAIL are status values for callers to
 * use; PostUrl never returns them.
 */
package com.welvivel.ilvb.avsdk;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HttpUtil {
	private static String TAG = "HttpUtil";

	/**
	 * Base for the .php script endpoints; the joins below add no separator, so this trailing slash
	 * is what splits host from script name.
	 */
	public static final String tencent_server = "http://203.0.113.10/";

	/**
	 * Base for the route-style endpoints (live/, gift/, atten/ and so on). It is joined the same
	 * way, so SERVER_URL + "live/begin" is this base followed directly by live/begin.
	 */
	public static final String SERVER_URL = "http://phone.liveserver.example/";

	public static final String rootUrl = tencent_server + "image_get.php";
	/**
	 * Image prefixes are not built from either base, so changing a base leaves them untouched.
	 */
	public static final String IMAGE_ROOT_URL = "http://img.liveserver.example/face/";
	public static final String IMAGE_ROOT_URL2 = "http://img.liveserver.example/";
	public static final String requestUrl = tencent_server + "image_post.php";
	public static final String liveImageUrl = tencent_server + "live_create.php";

	public static final String liveAddPraiseUrl = SERVER_URL + "live/barrage";// 点亮功能

	public static final String testliveImageUrl = tencent_server
			+ "test_live_create.php";

	// 请求成功
	public final static int SUCCESS = 200;
	// 请求失败
	public final static int FAIL = 500;

	/**
	 * Encodes pairlist as a UTF-8 form body, sends it, and returns the body decoded as UTF-8. An
	 * error status or any caught exception is only logged, and the method returns an empty string.
	 * A caller therefore cannot tell a failure from a genuinely empty reply. The call blocks the
	 * calling thread until the exchange finishes.
	 */
	public static String PostUrl(String Url, List<NameValuePair> pairlist) {

		String result = "";
		HttpClient httpClient = new DefaultHttpClient();

		HttpPost httpPost = new HttpPost(Url);

		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(pairlist,
					"utf-8");

			httpPost.setEntity(entity);

			HttpResponse httpResponse = httpClient.execute(httpPost);

			// Any status below 400 counts as success, so both 200 and 302 return the body, while
			// 404 and 500 leave result empty.
			if (httpResponse.getStatusLine().getStatusCode() < 400)
				result = EntityUtils.toString(httpResponse.getEntity(),"utf-8");
			else
				Log.e("error", "Httpresponse error");

		} catch (UnsupportedEncodingException e) {
			Log.e("error", e.toString());
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			Log.e("error", e.toString());
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("error", e.toString());
			e.printStackTrace();
		} finally {
			// Runs on every path, including after an exception. It frees the connection manager
			// this call created. The body has already been read inside the try, so shutting down
			// here loses nothing.
			httpClient.getConnectionManager().shutdown();
		}

		return result;

	}

	/**
	 * Script endpoints join onto the first base and route endpoints onto SERVER_URL.
	 */
	public static final String registerUrl = tencent_server + "register.php";
	public static final String loginUrl = tencent_server + "login.php";
	public static final String modifyFieldUrl = tencent_server
			+ "user_modifyfields.php";
	public static final String saveUserInfoUrl = tencent_server
			+ "saveuserinfo.php";
	public static final String UserInfoUrl = tencent_server
			+ "user_getinfo.php";
	public static final String replaycreateUrl = tencent_server
			+ "replay_create.php";
	public static final String getRecordListUrl = tencent_server
			+ "replay_getbytime.php";
	public static final String heartClickUrl = tencent_server
			+ "update_heart.php";
	public static final String createRoom = SERVER_URL + "live/begin";
	public static final String createRoomNumUrl = SERVER_URL
			+ "live/createroomid";
	public static final String closeLiveUrl = SERVER_URL + "live/quit";
	public static final String enterRoomUrl = SERVER_URL + "live/enter";
	public static final String getLiveListUrl = SERVER_URL + "live/hot";
	public static final String liveCloseUrl = SERVER_URL + "live/close";
	public static final String getLiveNewListUrl = SERVER_URL + "live/news";
	public static final String getUserListUrl = SERVER_URL + "live/userlist";
	public static final String getLiveAttenListUrl = SERVER_URL + "live/atten";
	public static final String getSendGiftUrl = SERVER_URL + "gift/send";
	public static final String getSendRedBag = SERVER_URL + "gift/sendredbag";
	public static final String getRedbaglist = SERVER_URL + "gift/redbaglist";
	public static final String getGrabRedBag = SERVER_URL + "gift/grabredbag";
	public static final String getGiftUrl = SERVER_URL + "gift/mall";
	public static final String SET_MANAGER_ROOM = SERVER_URL + "live/manage";
	public static final String SET_MANAGER_LIST_ROOM = SERVER_URL
			+ "live/managelist";
	public static final String SET_GAG_ROOM = SERVER_URL + "live/gag";
	public static final String  user_home_Url=SERVER_URL + "home";
	public static final String GIFT_ROOT_URL =  "http://img.liveserver.example/gift/";
	public static final String SEARCH_USER = SERVER_URL + "live/search";
	
	public static final String ROOM_IN_GOLD_TOPS=SERVER_URL + "live/tops";	
	public static final String ROOM_FANS_LIST=SERVER_URL + "fans";	
	public static final String ROOM_ATTEN = SERVER_URL + "atten";
	public static final String ROOM_ATTEN_UID_LIST = SERVER_URL + "atten/sync";
	public static final String ROOM_ADD_ATTEN = SERVER_URL + "atten/add";
	public static final String ROOM_DEL_ATTEN = SERVER_URL + "atten/del";
}
