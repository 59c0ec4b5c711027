/*
 * Builds URLs for an event web service and sends GET and POST requests to them. Each getter joins
 * the static base WEB with an optional prefix (PATH or PATH2) and an endpoint suffix. Because WEB
 * is read each time a getter runs, reassigning it sends every later request to the new base.
 * Callers pass the built URL to doGet or to one of the POST methods, which return the response
 * body as a String. None of these throw on failure: doGet returns null and the POST methods return
 * an empty string.
 */
package tw.com.ralvavel.its.android.eventlite.http.client;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpClient {

	/**
	 * Used only by doGet; the POST methods use 10000 ms instead. No read timeout is set anywhere,
	 * so only connecting is time-limited.
	 */
	private static final int TIMEOUT_IN_MILLIS = 5000;
	private static final String PATH = "/event/phone";
	private static final String PATH2 = "/event/phone2";
	private static final String PATH_event = "/event/list";
	private static final String PATH_eventUnlock = "/event/unlock";
	private static final String PATH_device = "/device";
	private static final String PATH_device_register = "/device/register";
	private static final String PATH_member_change = "/member/change";

	private static final String PATH_member_search = "/event/util/member/search";
	private static final String PATH_member_update = "/event/util/member/update";
	private static final String PATH_agenda = "/agenda/list";
	private static final String PATH_attendee = "/attendee/list";
	private static final String PATH_doc = "/doc/list";
	private static final String PATH_info = "/info/list";
	private static final String PATH_signup = "/signup";
	private static final String PATH_question_add = "/question/add";
	private static final String PATH_oneVerification = "/device/background/enable";
	/**
	 * These two end in "type=", so the caller appends the type value to the returned URL.
	 */
	private static final String PATH_search_parm = "/event/util/search/parm?id=server&type=";
	private static final String PATH_PushServer = "/event/util/search/parm?id=push&type=";
	private static final String PATH_push = "/event/push/phone";
	private static final String PATH_policy = "/event/policy";
	private static final String PATH_download = "/event/download";
	private static final String PATH_vote = "/vote";
	private static final String PATH_vote_answer = "/vote/answer";
	private static final String PATH_signup_question = "/signup/question";

	private static final int PORT = 8080;
	/**
	 * Every path constant begins with "/", so the base must not end with a slash or the URL will
	 * contain "//".
	 */
	public static String WEB = "http://eventhost.example:8080";//Default
	public static String IP_vote = "eventhost.example";

	public static String getPATH_event() {
		return String.format("%s" + PATH2 + PATH_event, WEB);
	}

	public static String getPATH_eventUnlock() {
		return String.format("%s" + PATH + PATH_eventUnlock, WEB);
	}

	public static String getPATH_device(String deviceId) {
		// deviceId is inserted as given, with no URL encoding. For example, "abc" produces WEB +
		// "/event/phone2/device/abc".
		return String.format("%s" + PATH2 + PATH_device + "/%s", WEB, deviceId);
	}

	public static String getPATH_device_register() {
		return String.format("%s" + PATH2 + PATH_device_register, WEB);
	}

	public static String getPATH_member_change() {
		return String.format("%s" + PATH2 + PATH_member_change, WEB);
	}


	/**
	 * The two member utility endpoints use neither the PATH nor the PATH2 prefix.
	 */
	public static String getPATH_member_search() {
		return String.format("%s" + PATH_member_search, WEB);
	}

	public static String getPATH_member_update() {
		return String.format("%s" + PATH_member_update, WEB);
	}

	public static String getPATH_agenda() {
		return String.format("%s" + PATH + PATH_agenda, WEB);
	}

	public static String getPATH_attendee() {
		return String.format("%s" + PATH + PATH_attendee, WEB);
	}

	public static String getPATH_doc() {
		return String.format("%s" + PATH + PATH_doc, WEB);
	}

	public static String getPATH_info() {
		return String.format("%s" + PATH + PATH_info, WEB);
	}

	public static String getPATH_signup() {
		return String.format("%s" + PATH + PATH_signup, WEB);
	}

	public static String getPATH_question_add() {
		return String.format("%s" + PATH + PATH_question_add, WEB);
	}

	public static String getPath_oneVerification() {
		return String.format("%s" + PATH2 + PATH_oneVerification, WEB);
	}

	public static String getPATH_push(String id) {
		// The push endpoint also has no prefix; the id is added as the last path segment.
		return String.format("%s" + PATH_push + "/%s", WEB, id);
	}

	public static String getPATH_vote(String vote_id) {
		return String.format("%s" + PATH + PATH_vote + "/%s", WEB, vote_id);
	}

	public static String getPATH_vote_answer() {
		return String.format("%s" + PATH + PATH_vote_answer, WEB);
	}

	public static String getPATH_signup_question(String event_id, String iid) {
		// Adds two path segments in order: event_id first, then iid.
		return String.format("%s" + PATH + PATH_signup_question + "/%s/%s", WEB, event_id, iid);
	}

	// The returned URL keeps a "%s" placeholder to be filled in by the caller
	public static String getEventImgUrl(String filename) {
		// For example, filename "logo" gives WEB + "/event/download/image/logo/%s/png". Any "%"
		// inside filename would be read as a format spec when the caller formats this result.
		return String.format("%s%s%s", WEB, PATH_download, "/image/" + filename + "/%s/png");
	}

	// The returned URL keeps "%d" and "%s" placeholders to be filled in by the caller
	public static String getEventDocUrl() {
		return String.format("%s%s%s", WEB, PATH_download, "/doc/doc/%d/%s");
	}

	public static String getPolicyUrl() {
		return String.format("%s" + PATH_policy, WEB);
	}

	public static String getPATH_search_parm() {
		return String.format("%s" + PATH_search_parm, WEB);
	}

	public static String getPATH_PushServer() {
		return String.format("%s" + PATH_PushServer, WEB);
	}

	public static String doGet(String wspath) {
		// Logs the URL, then reads and returns the body decoded as UTF-8 only for status 200. Any
		// other status, or any exception, ends in a null return.
		Log.e("doGet" ,""+wspath );
		try {
			URL url = new URL(wspath);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(TIMEOUT_IN_MILLIS);
			conn.setRequestMethod("GET");
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream inputStream = conn.getInputStream();
				// read() reads the stream to its end and closes it.
				byte[] data = read(inputStream);
				String response = new String(data, "UTF-8");
				return response;
			} else {
				Log.e("HttpClient", "code is not 200");
			}
			// Reached only when the status is not 200.
			Log.e("HttpClient", "response " + null);
		} catch (Exception e) {
			e.getStackTrace();
			Log.e("HttpClient", "error  " + e.getMessage());

		}
		return null;
	}

	/**
	 * Copies the stream in 1024-byte chunks until read returns -1, then closes it. If a read
	 * throws, the exception goes to the caller before close runs, so the stream is left open.
	 */
	public static byte[] read(InputStream inputStream) throws Exception {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		while ((len = inputStream.read(buffer)) != -1) {
			outputStream.write(buffer, 0, len);
		}
		inputStream.close();
		return outputStream.toByteArray();
	}


	/**
	 * 使用Post方式以JSON請求數據服務端
	 * @param path
	 * @param params
	 * @return
	 */
	public static String doPost(String path, String params) {

		Log.e("doPost" ,""+path );
		HttpURLConnection connection = null;
		try {
			URL url = new URL(path);
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(10000);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setUseCaches(false);
			connection.setRequestProperty("accept", "*/*");
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty("user-agent", "Mozilla/4.0(compatible; MSIE 6.0; Windows NT 5.1; SV1)");

			// The params string is sent as the raw request body, encoded with the platform default
			// charset. getResponseCode then finishes the exchange and reads the status.
			connection.getOutputStream().write(params.getBytes());

			// A status other than 200, or any exception, falls through to an empty string, which
			// is the same value an empty body gives.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				return dealResponseResult(connection.getInputStream());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// Runs after the return on the success path, and that return has already read the
			// whole body, so disconnecting does not cut off the response.
			if (connection != null) connection.disconnect();
		}

		return "";
	}

	/**
	 * Decodes with the platform default charset, unlike doGet, which uses UTF-8. If reading fails
	 * partway, the partial data is dropped and an empty string is returned.
	 */
	private static String dealResponseResult(InputStream inputStream) {

		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		byte[] data = new byte[1024];
		int len = 0;
		try {
			while ((len = inputStream.read(data)) != -1) {
				byteArrayOutputStream.write(data, 0, len);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}

		return new String(byteArrayOutputStream.toByteArray());
	}

	public static String doPost_pushServer(String path, String params) {

		// Repeats doPost step by step but does not log the URL, so a change to the timeout or
		// headers must be made in both methods.
		HttpURLConnection connection = null;
		try {
			URL url = new URL(path);

			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(10000);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setUseCaches(false);
			connection.setRequestProperty("accept", "*/*");
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty("user-agent", "Mozilla/4.0(compatible; MSIE 6.0; Windows NT 5.1; SV1)");

			connection.getOutputStream().write(params.getBytes());

			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				return dealResponseResult(connection.getInputStream());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (connection != null) connection.disconnect();
		}

		return "";
	}

}
