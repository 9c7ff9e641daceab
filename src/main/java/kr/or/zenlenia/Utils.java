/*
 * Static HTTP helpers built on HttpURLConnection, plus a login prompt. get and readAll underlie
 * the GET and download helpers. requestPostString sends a UTF-8 form body and throws on failure,
 * while requestUploadPost and HttpDown catch and log errors, returning null or writing nothing.
 * Every connection is disconnected in a finally block, and each reply body is read whole into
 * memory.
 */
package kr.or.zenlenia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class Utils {

	// GET 요청의 본문
	public static String httpGetData(String url) throws Exception {
		return new String(get(url), "UTF-8");
	}

	// UTF-8 form POST 의 본문
	public static String requestPostString(String url, List<NameValuePair> params) throws Exception {
		// Builds name=value pairs joined by an ampersand, with both sides URL-encoded as UTF-8. A
		// null value becomes empty, so user_id with kim gives user_id=kim.
		StringBuilder body = new StringBuilder();
		for (NameValuePair p : params) {
			if (body.length() > 0) body.append('&');
			body.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=')
				.append(p.getValue() == null ? "" : URLEncoder.encode(p.getValue(), "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Setting doOutput before getOutputStream makes the connection send a POST.
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// Reading the input stream completes the request and waits for the reply. An HTTP
			// error status makes it throw, and the exception reaches the caller.
			return new String(readAll(conn.getInputStream()), "UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	// multipart POST: 각 파라미터는 텍스트 파트, 각 파일은 field + 번호(first 부터) 파트. 실패하면 null
	public static String requestUploadPost(String url, List<NameValuePair> params, ArrayList<File> files, String field, int first) {
		// The boundary varies with the current time in milliseconds.
		String boundary = "----Boundary" + System.currentTimeMillis();
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			OutputStream out = conn.getOutputStream();
			for (NameValuePair p : params) {
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p.getName()
						+ "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n").getBytes("UTF-8"));
				out.write((p.getValue() == null ? "" : p.getValue()).getBytes("UTF-8"));
				out.write("\r\n".getBytes("UTF-8"));
			}
			// Files are numbered from first upward. With field userfile and first 1, two files go
			// up as userfile1 and userfile2.
			int n = first;
			for (File f : files) {
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field + n++
						+ "\"; filename=\"" + f.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
				InputStream in = new FileInputStream(f);
				out.write(readAll(in));
				out.write("\r\n".getBytes("UTF-8"));
			}
			// The closing delimiter is the boundary followed by two dashes, which ends the form.
			out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
			out.close();
			return new String(readAll(conn.getInputStream()), "UTF-8");
		} catch (Exception e) {
			Log.i("applog", "requestUploadPost:", e);
			// Any failure, including a missing file or an error status, is logged and reported as
			// null rather than thrown.
			return null;
		} finally {
			if (conn != null) conn.disconnect();
		}
	}

	// url 의 내용을 path 에 저장
	public static void HttpDown(String url, String path) {
		try {
			// The whole body is fetched before the file is opened, so a failed request creates no
			// file. Errors are logged and swallowed.
			byte[] data = get(url);
			FileOutputStream out = new FileOutputStream(path);
			out.write(data);
			out.close();
		} catch (Exception e) {
			Log.i("applog", "HttpDown:", e);
		}
	}

	// 로그인 여부를 묻고, 예 이면 로그인 화면을 requestCode 로 띄운다
	public static void LoginConfirm(final Activity activity, final int requestCode) {
		new AlertDialog.Builder(activity)
			.setMessage("로그인이 필요합니다.\n로그인 하시겠습니까?")
			.setCancelable(false)
			.setPositiveButton("예", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// The login screen's result comes back to the activity's onActivityResult with
					// this requestCode. Login finishes with RESULT_OK only after a successful
					// login.
					activity.startActivityForResult(new Intent(activity, Login.class), requestCode);
				}
			})
			.setNegativeButton("아니오", null)
			.show();
	}

	private static byte[] get(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			return readAll(conn.getInputStream());
		} finally {
			conn.disconnect();
		}
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = in.read(b)) > 0) buf.write(b, 0, n);
		in.close();
		return buf.toByteArray();
	}
}
