/*
 * Screen for writing a post addressed to one expert, with a title, a body, a private toggle and up
 * to three attached photos. On the first resume it fetches the expert's profile as JSON from the
 * "url" extra on a background thread and keeps it in item. expertHandler then fills the header
 * views on the UI thread. Tapping an image slot records its index in currentImageIdx, and a
 * gallery or camera photo is then shrunk into a new JPEG whose path is stored in sImage at that
 * index. Saving checks the fields, productSubmitRequest posts the form and files off the UI
 * thread, and handlerSubmit reports the server's r_code and r_msg.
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
import android.widget.ImageView.ScaleType;
import android.widget.TextView;
import android.widget.ToggleButton;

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

public class ExpertWrite extends Activity implements View.OnClickListener  {
    /**
     * Projection used to query the camera result; only column 0 is read from it.
     */
    static final String[] IMAGE_PROJECTION = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATA };
    private Button back;
    private Button saveButton;
    private Menu menu;

	private ImageView face;
	private TextView expertTitle1;
	private TextView expertTitle2;
	private TextView expertTitle3;
	private ToggleButton docSecure;

	private EditText title;
    private EditText memo;
    private SharedData sd;
    private ImageView currentImageView;
    private int currentImageIdx;
    private ImageView uploadImage01;
    private ImageView uploadImage02;
    private ImageView uploadImage03;
    /**
     * Paths of the shrunk JPEGs for slots 0 to 2. An empty string means the slot has no image, and
     * that slot is skipped when uploading.
     */
    private String[] sImage = {"", "", ""};
    /**
     * Per-slot delete flags. A slot's flag is set to "1" when the user chooses delete, and reset
     * to "0" whenever that slot's chooser opens.
     */
    private String[] sDel = {"0", "0", "0"};
    
    /**
     * Result of the last submit. The worker thread writes these before posting to handlerSubmit,
     * which reads them on the UI thread; an empty r_code means no usable reply arrived.
     */
    private String r_code = "";
    private String r_msg = "";
	private String url = "";
	/**
	 * Makes onResume load the profile only once per activity instance, not again on every return
	 * from the gallery or camera.
	 */
	private boolean isFirst = true;
	/**
	 * Expert profile filled by xmlDataLoad; productSubmitRequest takes tname, the expert index and
	 * the name from it.
	 */
	private DataExpert item;

    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.expert_write);

        sd = new SharedData(this);
        
        Bundle extras = getIntent().getExtras();
		try
		{
			// A missing extras bundle makes this throw, so the activity is finished, though the
			// rest of onCreate still runs.
			url = extras.getString("url");
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			finish();
		}

        back = (Button) findViewById(R.id.backButton);
        back.setOnClickListener(this);
        
        face = (ImageView) findViewById(R.id.expertFace);

		expertTitle1 = (TextView) findViewById(R.id.expertTitle1);
		expertTitle2 = (TextView) findViewById(R.id.expertTitle2);
		expertTitle3 = (TextView) findViewById(R.id.expertTitle3);
		
        title = (EditText) findViewById(R.id.edTitle);
        memo = (EditText) findViewById(R.id.edMemo);
        
        docSecure = (ToggleButton) findViewById(R.id.expertSecure);
        docSecure.setButtonDrawable(R.drawable.toggle_button_motion);
        
        uploadImage01 = (ImageView) findViewById(R.id.expertImage1);
        uploadImage02 = (ImageView) findViewById(R.id.expertImage2);
        uploadImage03 = (ImageView) findViewById(R.id.expertImage3);
        
        uploadImage01 .setOnClickListener(this);
        uploadImage02 .setOnClickListener(this);
        uploadImage03 .setOnClickListener(this);

        menuSetting();
        
        saveButton = (Button) findViewById(R.id.saveButton);
        saveButton.setOnClickListener(this);
    }
    
	@Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.backButton:
        	onBackPressed();
        	break;
        case R.id.saveButton:
        	// A blank title or body shows a one-button alert and stops here; the form is sent only
        	// when both are filled.
        	if (title.getText() == null || title.getText().toString().equals("")) {
    			new AlertDialog.Builder(this)
    			.setMessage("제목을 입력하세요")
    			.setCancelable(false)
    			.setPositiveButton("닫기", null)
    			.show();
    		}
    		else if (memo.getText() == null || memo.getText().toString().equals("")) {
    			new AlertDialog.Builder(this)
    			.setMessage("내용을 입력하세요")
    			.setCancelable(false)
    			.setPositiveButton("닫기", null)
    			.show();
    		}
    		else {
        		progressDialog = MyProgressDialog.show(ExpertWrite.this, "", "", true, false, null);
        		// Stays disabled until handlerSubmit runs, so a second tap cannot start a parallel
        		// upload.
        		saveButton.setEnabled(false);
        		productSubmit();
    		}
    		break;
        case R.id.expertImage1:
        	// The index is set before imageSelect because imageSelect uses it to reset sDel, and
        	// onActivityResult uses it to choose the sImage slot.
        	currentImageIdx = 0;
        	imageSelect(uploadImage01);
        	break;
        case R.id.expertImage2:
        	currentImageIdx = 1;
            imageSelect(uploadImage02);
        	break;
        case R.id.expertImage3:
        	currentImageIdx = 2;
            imageSelect(uploadImage03);
        	break;
        }
    }
    
    @Override
    public void onBackPressed()
    {
        finish();
    }
    
	private void productSubmit() {

		Runnable viewLists = new Runnable() {

			@Override
			public void run() {
				productSubmitRequest();
			}
		};

		// The network request runs on its own thread, and its result comes back through
		// handlerSubmit.
		Thread thread = new Thread(null, viewLists, "MagenttoBackground");
		thread.start();
	}
	
	/**
	 * Created on the UI thread, so handleMessage runs there and may touch views. It always
	 * re-enables save, then finishes the screen on r_code "00". An empty r_code shows r_msg after
	 * a generic error line, and any other code shows r_msg alone.
	 */
	final Handler handlerSubmit = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (progressDialog != null) progressDialog.dismiss();
			saveButton.setEnabled(true);
			if (r_code.equals("00")) {
	        	new AlertDialog.Builder(ExpertWrite.this)
	        	.setMessage("등록되었습니다.")
	        	.setCancelable(false)
	        	.setPositiveButton("닫기", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
				    	finish();
					}

				})
	        	.show();
			}
			else if (r_code.equals("")) {
	        	new AlertDialog.Builder(ExpertWrite.this)
	        	.setMessage("등록 오류입니다.\n" + r_msg)
	        	.setCancelable(false)
	        	.setPositiveButton("닫기", null)
	        	.show();
			}
			else {
	        	new AlertDialog.Builder(ExpertWrite.this)
	        	.setMessage(r_msg)
	        	.setCancelable(false)
	        	.setPositiveButton("닫기", null)
	        	.show();
			}
		}
	};

	private void productSubmitRequest()
	{        
    	// Cleared first so that a failed request or an unparsable reply leaves r_code empty, which
    	// sends handlerSubmit into its error branch.
    	r_code = "";
    	r_msg = "";
    	
    	String subject = title.getText().toString();
    	String desc = memo.getText().toString();
        String userid = sd.getUserId();

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		params.add(new BasicNameValuePair("mode", "write"));
		// Free-text values are URL-encoded here with the platform default charset before they are
		// added; ids and flags go in unchanged.
		params.add(new BasicNameValuePair("tname", URLEncoder.encode(item.getTname())));
		params.add(new BasicNameValuePair("page", "1"));
		params.add(new BasicNameValuePair("expert_idx", item.getExpertIdx()));
		params.add(new BasicNameValuePair("name", URLEncoder.encode(item.getName())));
		params.add(new BasicNameValuePair("id", userid));
		params.add(new BasicNameValuePair("subject", URLEncoder.encode(subject)));
		params.add(new BasicNameValuePair("content", URLEncoder.encode(desc)));
		// The private toggle is sent as "1" when checked and "0" otherwise.
		params.add(new BasicNameValuePair("bimil", docSecure.isChecked() ? "1" : "0"));
		params.add(new BasicNameValuePair("user_id", userid));

        ArrayList<File> myArr = new ArrayList<File>();
        // Only filled slots become upload files, so gaps collapse: images in slots 0 and 2 give a
        // two-file list.
        for (int i = 0; i < sImage.length; i++) {
        	if (!sImage[i].equals(""))
        		myArr.add(new File(sImage[i]));
        }

		String data = Utils.requestUploadPost("http://medapp.example/apps/conf/nboard_query.php",
				params, myArr, "userfile", 1);

		Log.i("applog", "requestUploadPost:return:" + data);
		
		// A null reply or a missing key leaves r_code empty. The handler is notified in every case
		// so that the progress dialog closes.
		if (data != null) {
			try {
				JSONObject jsonObject = new JSONObject(data);
				r_code = jsonObject.getString("r_code");
				r_msg = jsonObject.getString("r_msg");
	        } catch (JSONException je) {
			   Log.i("applog", "Failed in parsing JSON", je);
	        } catch (Exception e) {
			   Log.i("applog", "Failed in parsing JSON", e);
			   }
		}
		
		Message msg = handlerSubmit.obtainMessage();
		handlerSubmit.sendMessage(msg);
	}
    
    
    private void menuSetting() {
        menu = new Menu(this, 2); 
        menu.setEventCount(sd.getEventCount());
        menu.setMyCount(sd.getNoticeCount());
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
		// The dialog opened here is closed by expertHandler after a successful load, or by
		// xmlDataLoad when loading fails.
		if (isFirst) {
			progressDialog = MyProgressDialog.show(this, "", "", true, true, null);
			dataLoading();
			isFirst = false;
		}
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
    }

	private void imageSelect(ImageView srcView) {
		currentImageView = srcView;
		final CharSequence[] sels = { "앨범에서 선택", "카메라 촬영", "삭제", "취소" };
		// The slot's delete flag is cleared each time the chooser opens, so a delete counts only
		// if it was the last action on that slot.
		sDel[currentImageIdx] = "0";

		new AlertDialog.Builder(this)
		.setCancelable(false)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle("이미지선택")
		.setItems(sels,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent i;
						// which is the list position: 0 is the gallery (request 1), 1 is the
						// camera (request 3), 2 is delete and 3 is cancel.
						switch (which) {
						case 0:
							i = new Intent(Intent.ACTION_PICK);
							i.setType("image/*");
							startActivityForResult(i, 1);
							break;
						case 1:
							i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							startActivityForResult(i, 3);
							break;
						case 3:
							dialog.cancel();
							break;
						case 2:
							// Delete restores the placeholder and empties the path, so the slot is
							// left out of the upload.
							currentImageView.setImageDrawable(getResources().getDrawable(R.drawable.expert_write_image));
							sImage[currentImageIdx] = "";
							sDel[currentImageIdx] = "1";
							break;
						}
					}
				}).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);

		// For a gallery result, any result code is accepted as long as data came back. If the path
		// lookup or the resize fails, the error is printed and the slot is left unchanged.
		if(requestCode == 1 && intent != null)
		{
			
			try
			{
				sImage[currentImageIdx] = resizeBitmap(getRealPathFromURI(intent.getData()));
				currentImageView.setImageURI(intent.getData());
				currentImageView.setScaleType(ScaleType.FIT_XY);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		else if (requestCode == 3 && resultCode == RESULT_OK && intent != null)
		{
			String image_url = "";
			try {
				// the shot the camera hands back, else the newest entry in the media store
				Uri uriImages = intent.getData() != null ? intent.getData() : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				try {
					Cursor cursorImages = getContentResolver().query(uriImages, IMAGE_PROJECTION, null, null, null);

					// moveToLast takes the final row: the returned shot when the uri names a
					// single item, otherwise the last row of the whole media table.
					if (cursorImages != null && cursorImages.moveToLast()) {
						image_url = cursorImages.getString(0);
					}
					if (cursorImages != null) cursorImages.close();
				} catch (Exception e) {
					Log.i("applog", "last image query:", e);
				}

				Log.i("applog", "last image string:" + image_url);

				try {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// An inSampleSize of 4 decodes at a quarter of each dimension, so a 2048x1536
					// photo becomes 512x384 and the preview uses less memory.
					options.inSampleSize = 4;
					Bitmap bm = BitmapFactory.decodeFile(image_url, options);
					currentImageView.setImageBitmap(bm);
					currentImageView.setScaleType(ScaleType.FIT_XY);
				} catch (Exception e) {
					Log.i("applog", "image read:", e);
				}
				
				try {
					// The preview and the upload copy sit in separate try blocks, so a failed
					// preview does not prevent the upload copy from being made, and vice versa.
					sImage[currentImageIdx] = resizeBitmap(image_url);
				}
				catch (Exception e) {
					Log.i("applog", "problem setting up the image",e);
				}
			} catch (Exception e) {
				Log.i("applog", "camera process:", e);
			}
		}
	}
	
	
	/**
	 * Decodes path at a quarter size and writes it as a quality-75 JPEG to the external storage
	 * root. The file is named after the current milliseconds, and its path is returned; the source
	 * file is only read.
	 */
	private String resizeBitmap(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 4;
		Bitmap src = BitmapFactory.decodeFile(path, options);	        		
		File file = new File(Environment.getExternalStorageDirectory(),
				String.valueOf(System.currentTimeMillis()) + ".jpg");
		Uri outputFileUri = Uri.fromFile(file);
		FileOutputStream out = null;
		
		try {
			out = new FileOutputStream(outputFileUri.getPath());
		} catch (FileNotFoundException e) {
			Log.i("applog", "resizeBitmap:", e);
		}
		src.compress(Bitmap.CompressFormat.JPEG, 75, out);
		try {
			out.close();
		} catch (IOException e) {
			Log.i("applog", "resizeBitmap:", e);
		}
		
		return outputFileUri.getPath();
	}
	

    /**
     * Resolves a content uri to a file path through the DATA column of the first row. managedQuery
     * ties the cursor to this activity's lifecycle.
     */
    public String getRealPathFromURI(Uri contentUri)
    {
       String[] proj = { MediaStore.Images.Media.DATA };
       Cursor cursor = managedQuery(contentUri, proj, null, null, null);
       int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
       cursor.moveToFirst();
       return cursor.getString(column_index);
    }
    

	private void dataLoading() {

		Runnable viewLists = new Runnable() {
			@Override
			public void run() {
				try {
					xmlDataLoad();
				} catch (Exception e) {
					Log.i("applog", "URL Request ... ", e);
				}
			}
		};

		Thread thread = new Thread(null, viewLists, "MagenttoBackground");
		thread.start();
	}

	/**
	 * Runs on the worker thread. It fetches url, copies the JSON fields into a new item and posts
	 * to expertHandler. Any failure closes the progress dialog and returns without posting, so the
	 * header views stay unfilled.
	 */
	public void xmlDataLoad() throws InterruptedException {

		Log.i("applog", "URL:" + url);
		String request_url = url;
		// item is replaced before the request is made, so a failed load leaves an empty DataExpert
		// rather than null.
		item = new DataExpert();
		
		try {
			String jString = Utils.httpGetData(request_url);
			JSONObject jsonObject = new JSONObject(jString);
			
			item.setMode(jsonObject.getString("mode"));
			item.setTname(jsonObject.getString("tname"));
			item.setExpertIdx(jsonObject.getString("expert_idx"));
			item.setName(jsonObject.getString("name"));
			item.setExpertImg(jsonObject.getString("expert_img"));
			item.setGenre(jsonObject.getString("genre"));
			item.setHospitalName(jsonObject.getString("hospital_name"));
			item.setClerk(jsonObject.getString("clerk"));
			item.setAddr(jsonObject.getString("addr"));
			item.setCousult(jsonObject.getString("cousult_count"));
		} catch (JSONException je) {
			Log.i("applog", "Failed in parsing JSON", je);
			if (progressDialog != null) progressDialog.dismiss();
			return;
		} catch (Exception e) {
			Log.i("applog", "Failed in parsing JSON", e);
			if (progressDialog != null) progressDialog.dismiss();
			return;
		}

		Message msg = expertHandler.obtainMessage();
		expertHandler.sendMessage(msg);
	}

	/** progress box */
	public MyProgressDialog progressDialog;

	/**
	 * Runs on the UI thread after a successful load. It starts fetching the photo into face and
	 * builds the three header lines from item, the last one being the address followed by the
	 * consultation count.
	 */
	final Handler expertHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (progressDialog != null) progressDialog.dismiss();
			imageDownloader.download(item.getExpertImg(), face);
			expertTitle1.setText(item.getGenre());
			expertTitle2.setText(item.getHospitalName() + " " + item.getClerk());
			expertTitle3.setText(item.getAddr() + " | 상담 " + item.getCousult() + " 건");
		}
	};

	private final ImageDownloader imageDownloader = new ImageDownloader();
}
