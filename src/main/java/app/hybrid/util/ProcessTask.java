/*
 * Uploads one file in the background as a multipart POST. On the main thread it hands the server's
 * reply to the page's fileUploadResult function in WebActivity's shared webview. The reply is
 * spliced in as raw script text, so it must already be a valid JavaScript expression.
 */
package app.hybrid.util;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.NameValuePair;

import kr.or.zenlenia.Utils;
import kr.or.zenlenia.WebActivity;

// 페이지에서 고른 파일을 올리고, 서버의 응답을 페이지의 fileUploadResult 로 넘긴다
public class ProcessTask extends AsyncTask<String, Void, String> {

	Context mContext;
	String file;

	public ProcessTask(Context con, String file) {
		mContext = con;
		this.file = file;
	}

	@Override
	protected String doInBackground(String... params) {
		ArrayList<File> files = new ArrayList<File>();
		files.add(new File(file));
		// No text parameters are sent. requestUploadPost adds its counter to the field name
		// starting at 1, so the single part is named userfile1.
		return Utils.requestUploadPost("http://app-host.example/apps/conf/file_upload.php",
				new ArrayList<NameValuePair>(), files, "userfile", 1);
	}

	@Override
	protected void onPostExecute(String result) {
		// A null result means requestUploadPost caught an error, so the page is not called back at
		// all.
		if (result != null) WebActivity.webview.loadUrl("javascript:fileUploadResult(" + result + ")");
	}
}
