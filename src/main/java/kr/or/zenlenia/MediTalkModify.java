/*
 * Loads an existing post from a server URL passed in the launching intent, shows it for editing
 * with three image slots, and sends the edited text and images back as a multipart upload. Both
 * network steps run on background threads: loading starts from onResume and submitting starts from
 * the save button. Each thread stores its results in fields and then posts an empty message to a
 * main-thread Handler, which dismisses the progress dialog and updates the UI. Submitting depends
 * on an earlier load, because mode, tname, page, idx, fno and name are sent back exactly as the
 * loaded JSON gave them.
 */
package kr.or.zenlenia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MediTalkModify extends Activity implements View.OnClickListener {

	public MyProgressDialog progressDialog;
	private Menu menu;
	private Button back;
	private ImageView uploadImage01;
	private ImageView uploadImage02;
	private ImageView uploadImage03;
	private Button saveButton;
	/**
	 * Slot index 0–2 that the image picker was opened for; onActivityResult writes into sImage at
	 * this index, so it must keep its value from imageSelect until the result arrives.
	 */
	private int currentImageIdx;
	private ImageView currentImageView;
	private EditText title;
	private EditText memo;
	private SharedData sd;
	/**
	 * Written by the submit thread and read by handlerSubmit: "00" means success, an empty code
	 * means no usable reply arrived, and any other code shows r_msg.
	 */
	private String r_code = "";
	private String r_msg = "";
	private String url = "";
	/**
	 * Makes onResume load the post only once per instance, so coming back from the gallery or
	 * camera does not reload the post and overwrite edits.
	 */
	private boolean isFirst = true;

	/**
	 * Filled by xmlDataLoad from the server JSON and echoed back by productSubmitRequest; they
	 * stay null if loading failed before reaching them.
	 */
	private String mode;
	private String tname;
	private String page;
	private String idx;
	private String fno;
	private String subject;
	private String name;
	private String content;
	private String userfile1;

	/**
	 * sImage holds a local file path per slot, and an empty entry means nothing is uploaded for
	 * that slot; sDel is set to "1" when a slot is cleared with the delete choice.
	 */
	private String[] sImage = { "", "", "" };
	private String[] sDel = { "0", "0", "0" };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.medi_talk_modify);

		sd = new SharedData(this);
		Bundle extras = getIntent().getExtras();
		// A missing extras bundle makes getString throw, which is caught and calls finish();
		// finish only schedules closing, so the rest of onCreate still runs.
		try {
			url = extras.getString("url");
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}

		back = (Button) findViewById(R.id.backButton);
		back.setOnClickListener(this);
		title = (EditText) findViewById(R.id.edTitle);
		memo = (EditText) findViewById(R.id.edMemo);
		uploadImage01 = (ImageView) findViewById(R.id.expertImage1);
		uploadImage02 = (ImageView) findViewById(R.id.expertImage2);
		uploadImage03 = (ImageView) findViewById(R.id.expertImage3);
		uploadImage01.setOnClickListener(this);
		uploadImage02.setOnClickListener(this);
		uploadImage03.setOnClickListener(this);
		// The tab bar is looked up in this layout, so this call must come after setContentView.
		menuSetting();

		saveButton = (Button) findViewById(R.id.saveButton);
		saveButton.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backButton: {
			onBackPressed();
			break;
		}
		case R.id.saveButton: {
			// An empty title or content only shows an alert; the progress dialog and the upload
			// start only when both fields have text.
			if (title.getText() == null || title.getText().toString().equals("")) {
				new AlertDialog.Builder(this).setMessage("제목을 입력하세요").setCancelable(false)
						.setPositiveButton("닫기", null).show();
			} else if (memo.getText() == null || memo.getText().toString().equals("")) {
				new AlertDialog.Builder(this).setMessage("내용을 입력하세요").setCancelable(false)
						.setPositiveButton("닫기", null).show();
			} else {
				progressDialog = MyProgressDialog.show(this, "", "", true, false, null);
				productSubmit();
			}
			break;
		}
		case R.id.expertImage1: {
			currentImageIdx = 0;
			imageSelect(uploadImage01);
			break;
		}
		case R.id.expertImage2: {
			currentImageIdx = 1;
			imageSelect(uploadImage02);
			break;
		}
		case R.id.expertImage3: {
			currentImageIdx = 2;
			imageSelect(uploadImage03);
			break;
		}
		default:
			break;
		}
	}

	public void onBackPressed() {
		finish();
	}

	/**
	 * The request runs off the main thread because Android does not allow network calls on it; the
	 * result returns through handlerSubmit.
	 */
	private void productSubmit() {
		Runnable viewLists = new Runnable() {
			public void run() {
				productSubmitRequest();
			}
		};
		Thread thread = new Thread(null, viewLists, "MagenttoBackground");
		thread.start();
	}

	private void productSubmitRequest() {

		// Cleared first so that a code from an earlier attempt cannot be shown if this request
		// fails.
		r_code = "";
		r_msg = "";
		String subject = title.getText().toString();
		String desc = memo.getText().toString();
		String userid = sd.getUserId();

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("mode", mode));
		params.add(new BasicNameValuePair("tname", tname));
		params.add(new BasicNameValuePair("page", page));
		params.add(new BasicNameValuePair("idx", idx));
		params.add(new BasicNameValuePair("fno", fno));
		// Only name, subject and content are URL-encoded before sending, so, for example, a space
		// in the title becomes "+"; the other values are sent as they are.
		params.add(new BasicNameValuePair("name", URLEncoder.encode(name)));
		params.add(new BasicNameValuePair("id", userid));
		params.add(new BasicNameValuePair("subject", URLEncoder.encode(subject)));
		params.add(new BasicNameValuePair("content", URLEncoder.encode(desc)));
		params.add(new BasicNameValuePair("user_id", userid));

		// Empty slots are skipped, so the file list keeps slot order without gaps; for example, if
		// slots 0 and 2 are filled, two files are sent in that order.
		ArrayList<File> myArr = new ArrayList<File>();
		for (int i = 0; i < sImage.length; i++) {
			if (!sImage[i].equals("")) {
				myArr.add(new File(sImage[i]));
			}
		}

		String data = Utils.requestUploadPost("http://talk-server.example/apps/conf/nboard_query.php", params, myArr,
				"userfile", 1);
		Log.i("fred", "requestUploadPost:return:" + data);
		// A null reply skips parsing and leaves r_code empty, which handlerSubmit reports as a
		// general error.
		if (data != null) {
			try {
				JSONObject jsonObject = new JSONObject(data);
				r_code = jsonObject.getString("r_code");
				r_msg = jsonObject.getString("r_msg");
			} catch (JSONException je) {
				Log.i("fred", "Failed in parsing JSON", je);
			} catch (Exception e) {
				Log.i("fred", "Failed in parsing JSON", e);
			}
		}

		// Sent on every outcome, so the progress dialog is always dismissed.
		Message msg = handlerSubmit.obtainMessage();
		handlerSubmit.sendMessage(msg);
	}

	final Handler handlerSubmit = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// On success the dialog's button closes the screen; on failure the screen stays open
			// so the user can retry.
			if (r_code.equals("00")) {
				new AlertDialog.Builder(MediTalkModify.this).setMessage("변경되었습니다.").setCancelable(false)
						.setPositiveButton("닫기", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								finish();
							}
						}).show();
			} else if (r_code.equals("")) {
				new AlertDialog.Builder(MediTalkModify.this).setMessage("변경 오류입니다.\n문의바람").setCancelable(false)
						.setPositiveButton("닫기", null).show();
			} else {
				new AlertDialog.Builder(MediTalkModify.this).setMessage(r_msg).setCancelable(false)
						.setPositiveButton("닫기", null).show();
			}
		}
	};

	private void menuSetting() {
		// Menu id 1 marks the first tab as the current one.
		menu = new Menu(this, 1);
		menu.setEventCount(sd.getEventCount());
		menu.setMyCount(sd.getNoticeCount());
	}

	protected void onResume() {
		super.onResume();
		if (isFirst) {
			progressDialog = MyProgressDialog.show(this, "", "", true, true, null);
			dataLoading();
			isFirst = false;
		}
	}

	protected void onPause() {
		super.onPause();
	}

	private void imageSelect(ImageView srcView) {
		currentImageView = srcView;
		final String[] sels = { "앨범에서 선택", "카메라 촬영", "삭제", "취소" };
		// Opening a slot clears its delete flag, and choosing delete sets it again, so the flag
		// reflects the last choice made for that slot.
		sDel[currentImageIdx] = "0";
		new AlertDialog.Builder(this).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).setTitle("이미지선택")
				.setItems(sels, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							Intent i = new Intent(Intent.ACTION_PICK);
							i.setType("image/*");
							// Request codes 1 (gallery) and 3 (camera) tell the two results apart
							// in onActivityResult.
							startActivityForResult(i, 1);
							break;
						case 1:
							Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							startActivityForResult(cameraIntent, 3);
							break;
						case 2:
							// Deleting restores the placeholder and empties the path, so this slot
							// is left out of the next upload.
							currentImageView.setImageDrawable(getResources().getDrawable(R.drawable.expert_write_image));
							sImage[currentImageIdx] = "";
							sDel[currentImageIdx] = "1";
							break;
						case 3:
							dialog.cancel();
							break;
						}
					}
				}).show();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// For a gallery pick the chosen image is resolved to a file path and recompressed, and the
		// copy's path is stored; any failure is caught and leaves the slot as it was.
		if (requestCode == 1 && intent != null) { // select image
			try {
				sImage[currentImageIdx] = resizeBitmap(getRealPathFromURI(intent.getData()));
				currentImageView.setImageURI(intent.getData());
				currentImageView.setScaleType(ImageView.ScaleType.FIT_XY);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (requestCode == 3 && resultCode == RESULT_OK && intent != null) {
			// take the photo the camera hands back, else the most recent image in the media store
			String image_url = "";
			try {
				Uri uriImages = intent.getData() != null ? intent.getData() : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				try {
					// Column 0 of IMAGE_PROJECTION is the file path, and moveToLast takes the
					// final row, which with the whole image table is treated as the newest photo.
					Cursor cursorImages = getContentResolver().query(uriImages, IMAGE_PROJECTION, null, null, null);
					if (cursorImages != null) {
						if (cursorImages.moveToLast()) {
							image_url = cursorImages.getString(0);
						}
						cursorImages.close();
					}
				} catch (Exception e) {
					Log.i("fred", "last image query:", e);
				}

				Log.i("fred", "last image string:" + image_url);

				try {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// A sample size of 4 decodes at a quarter of the width and height, so
					// 4000x3000 becomes 1000x750, one sixteenth of the pixels.
					options.inSampleSize = 4;
					Bitmap bm = BitmapFactory.decodeFile(image_url, options);
					currentImageView.setImageBitmap(bm);
					currentImageView.setScaleType(ImageView.ScaleType.FIT_XY);
				} catch (Exception e) {
					Log.i("fred", "image read:", e);
				}

				try {
					// The slot gets the recompressed copy's path, not the camera file's own path.
					sImage[currentImageIdx] = resizeBitmap(image_url);
				} catch (Exception e) {
					Log.i("fred", "problem setting up the image", e);
				}
			} catch (Exception e) {
				Log.i("fred", "camera process:", e);
			}
		}
	}

	/**
	 * Decodes the image at quarter size, writes it as JPEG at quality 75 to a new file in the
	 * external storage root named after the current millisecond time, and returns that path. Each
	 * call creates a new file, and nothing here deletes it.
	 */
	private String resizeBitmap(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 4;
		Bitmap src = BitmapFactory.decodeFile(path, options); // 경로를 통해 비트맵
																// 생성
		File file = new File(Environment.getExternalStorageDirectory(),
				String.valueOf(System.currentTimeMillis()) + ".jpg");
		Uri outputFileUri = Uri.fromFile(file);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(outputFileUri.getPath());
		} catch (FileNotFoundException e) {
			Log.i("fred", "resizeBitmap:", e);
		}
		src.compress(Bitmap.CompressFormat.JPEG, 75, out);
		try {
			out.close();
		} catch (IOException e) {
			Log.i("fred", "resizeBitmap:", e);
		}

		return outputFileUri.getPath();
	}

	/**
	 * Both entries name the same column, and only index 0 is read.
	 */
	static final String[] IMAGE_PROJECTION = { MediaStore.Images.Media.DATA,
			MediaStore.Images.Media.DATA };

	/**
	 * Returns the file path from the DATA column of the first row; managedQuery lets the activity
	 * manage the cursor's lifecycle.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	private void dataLoading() {
		Runnable viewLists = new Runnable() {
			public void run() {
				try {
					xmlDataLoad();
				} catch (Exception e) {
					Log.i("fred", "URL Request ... ", e);
				}
			}

		};
		Thread thread = new Thread(null, viewLists, "MagenttoBackground");
		thread.start();
	}

	/**
	 * Runs on the main thread after loading. It fills the text fields and, if the post has an
	 * image, shows it in the first slot and downloads it to a new local file stored as sImage[0],
	 * so an unchanged image is sent again on save.
	 */
	final Handler postHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			title.setText(subject);
			memo.setText(content);
			if (userfile1 != null && !userfile1.equals("")) {
				imageDownloader.download(userfile1, uploadImage01);
				File file = new File(Environment.getExternalStorageDirectory(),
						String.valueOf(System.currentTimeMillis()) + ".jpg");
				Uri outputFileUri = Uri.fromFile(file);
				String path = outputFileUri.getPath();

				Utils.HttpDown(userfile1, path);

				sImage[0] = path;

			}
		}
	};

	public void xmlDataLoad() throws InterruptedException {

		// The user id is appended with "&", so the passed url must already contain a query string.
		String request_url = url + "&user_id=" + sd.getUserId();
		Log.i("fred", "URL:" + request_url);

		try {
			String jString = Utils.httpGetData(request_url);

			Log.i("fred", "writePage:return:" + jString);

			// A missing key throws and stops parsing, leaving that field and the later ones unset;
			// the message is still sent below, so the UI shows whatever was parsed.
			JSONObject jsonObject = new JSONObject(jString);
			mode = jsonObject.getString("mode");
			tname = jsonObject.getString("tname");
			page = jsonObject.getString("page");
			fno = jsonObject.getString("fno");
			idx = jsonObject.getString("idx");
			name = jsonObject.getString("name");
			subject = jsonObject.getString("subject");
			content = jsonObject.getString("content");
			userfile1 = jsonObject.getString("userfile1");

		} catch (JSONException je) {
			Log.i("fred", "Failed in parsing JSON", je);
		} catch (Exception e) {
			Log.i("fred", "Failed in parsing JSON", e);
		}

		Message msg = postHandler.obtainMessage();
		postHandler.sendMessage(msg);
	}

	/**
	 * Initialized when the object is constructed, so it is ready before onCreate and postHandler
	 * run.
	 */
	private final ImageDownloader imageDownloader = new ImageDownloader();
}
