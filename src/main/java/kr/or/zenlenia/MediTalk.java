/*
 * Lets a signed-in user write a post with a title, a body and up to three photos, then uploads it
 * as a multipart request. On the first resume, a background thread fetches the board parameters
 * (mode, tname, page, fno, idx, name) from the URL in the launching intent, and the submit request
 * copies those fields into its form. Tapping an image slot records the slot's index and view. The
 * gallery or camera result is then downsampled, re-encoded as a JPEG on external storage, and its
 * path is stored for that slot. Saving runs the upload on a worker thread, and its outcome reaches
 * the UI through handlerSubmit.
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

public class MediTalk extends Activity implements View.OnClickListener{
	/**
	 * Both entries name the same data column, and the camera branch reads only column 0 of the
	 * query result.
	 */
	static final String[] IMAGE_PROJECTION = new String[] {
    	MediaStore.Images.Media.DATA,
    	MediaStore.Images.ImageColumns.DATA
	};    
    private SharedData sd;
    private Menu menu;
    private ImageView uploadImage01, uploadImage02, uploadImage03;
    private Button back;
    private EditText memo, title;
    private Button saveButton;
    /**
     * This index and currentImageView are set together before any picker opens, so
     * onActivityResult writes into whichever slot was tapped last.
     */
    private int currentImageIdx;
    private ImageView currentImageView;
    /**
     * Holds the path of the resized JPEG for each slot, where an empty string means no image;
     * submit skips the empty entries, so the files go up in slot order with the gaps closed.
     */
    private String[] sImage = {"","",""};
    /**
     * Each entry becomes "1" when its slot's image is deleted and is reset to "0" whenever that
     * slot's chooser opens.
     */
    private String[] sDel = {"0","0","0"};
    /**
     * The upload thread writes r_code and r_msg, and handlerSubmit reads them; "00" means success
     * and an empty code means no usable reply.
     */
    private String r_code = "";
    private String r_msg = "";
    private String url = "";
    public MyProgressDialog progressDialog;
    /**
     * Ensures the parameter load runs once per activity instance rather than on every resume.
     */
    private boolean isFirst = true;
    
    /**
     * These stay null until xmlDataLoad parses them from the server reply.
     */
    private String mode;
    private String tname;
    private String page;
    private String idx;
    private String fno;
    private String name;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.setContentView(R.layout.medi_talk);
        this.sd = new SharedData(this);
        
        // parsing parameters
        Bundle extras = getIntent().getExtras();
		// Missing extras make getString throw, which schedules finish(); onCreate still goes on to
		// wire the views.
		try {
			this.url = extras.getString("url");
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}

        this.back = (Button) findViewById(R.id.backButton);
        this.back.setOnClickListener(this);    
        
        this.title = (EditText) findViewById(R.id.edTitle);
        this.memo = (EditText) findViewById(R.id.edMemo);
        this.uploadImage01 = (ImageView) findViewById(R.id.expertImage1);
        this.uploadImage02 = (ImageView) findViewById(R.id.expertImage2);
        this.uploadImage03 = (ImageView) findViewById(R.id.expertImage3);
        this.uploadImage01.setOnClickListener(this);
        this.uploadImage02.setOnClickListener(this); 
        this.uploadImage03.setOnClickListener(this);
        
        this.menuSetting();        
 
        this.saveButton = (Button) findViewById(R.id.saveButton);
        this.saveButton.setOnClickListener(this);
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backButton:
			onBackPressed();
			break;
		case R.id.saveButton:
			// The title is checked before the body, and either empty field shows a dialog and
			// stops the submit.
			if(this.title.getText() == null || this.title.getText().toString().equals("")){
				new AlertDialog.Builder(this).setMessage("제목을 입력하세요").
				setCancelable(false).
				setPositiveButton("닫기", null).show();
			}else if(this.memo.getText() == null || this.memo.getText().toString().equals("")){
				new AlertDialog.Builder(this).setMessage("내용을 입력하세요").
				setCancelable(false).
				setPositiveButton("닫기", null).show();				
			} else{
				this.progressDialog = MyProgressDialog.show(this, "", "", true, false, null);
				// Disabling the button blocks a second upload until handlerSubmit re-enables it,
				// whatever the outcome.
				this.saveButton.setEnabled(false);
				productSubmit();				
			}
			break;
		case R.id.expertImage1:
			this.currentImageIdx = 0;
			imageSelect(this.uploadImage01);
			break;
		case R.id.expertImage2:
			this.currentImageIdx = 1;
			imageSelect(this.uploadImage02);
			break;
		case R.id.expertImage3:
			this.currentImageIdx = 2;
			imageSelect(this.uploadImage03);
			break;
		}
	}

	@Override
	public void onBackPressed() {
        finish();
	}
	
	/**
	 * This handler is created in a field initializer on the UI thread, so handleMessage runs there
	 * and can touch views that the upload thread cannot. "00" shows a success dialog whose button
	 * closes the activity. An empty code (no reply, or unparseable JSON) shows a generic error,
	 * and any other code shows the server's r_msg.
	 */
	final Handler handlerSubmit = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		
    		if(progressDialog != null)
    			progressDialog.dismiss();
    		
    		saveButton.setEnabled(true);
    		if(r_code.equals("00")){
				new AlertDialog.Builder(MediTalk.this).setMessage("등록되었습니다.").
				setCancelable(false).
				setPositiveButton("닫기", new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                    	finish();
	                    }
	                }).show(); 
			} else if(r_code.equals("")){
				new AlertDialog.Builder(MediTalk.this).setMessage("등록 오류입니다.\n문의바람").
				setCancelable(false).
				setPositiveButton("닫기", null).show();
			} else {
				new AlertDialog.Builder(MediTalk.this).setMessage(r_msg).
				setCancelable(false).
				setPositiveButton("닫기", null).show();								
			}
    		
    	}
	};	

	private void productSubmit() {
        // Fire off a thread to do some work that we shouldn't do directly in the UI thread
        final Runnable viewLists = new Runnable() {
            public void run() {
            	productSubmitRequest();  
            }
        };
        final Thread thread = new Thread(null, viewLists, "MagenttoBackground");
        thread.start();
    } 	
	
	private void productSubmitRequest() {
		// Clearing these first keeps a previous attempt's result from being mistaken for this
		// one's.
		this.r_code = "";
		this.r_msg = "";
		
		String subject = this.title.getText().toString();
		String desc = this.memo.getText().toString();
		String userid = sd.getUserId();
		
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("mode", this.mode));
        params.add(new BasicNameValuePair("tname", this.tname));
        params.add(new BasicNameValuePair("page", this.page));
        params.add(new BasicNameValuePair("idx", this.idx));
        params.add(new BasicNameValuePair("fno", this.fno));
        // Only name, subject and content are URL-encoded with the one-argument URLEncoder.encode
        // (for example, a space becomes "+"); the other values are sent as they are.
        params.add(new BasicNameValuePair("name", URLEncoder.encode(this.name)));
        params.add(new BasicNameValuePair("id", userid));
        params.add(new BasicNameValuePair("subject", URLEncoder.encode(subject)));
        params.add(new BasicNameValuePair("content", URLEncoder.encode(desc)));
        params.add(new BasicNameValuePair("user_id", userid));
  	
   	
        // Only slots that hold a path contribute a file, so zero to three files are attached under
        // the field name "userfile".
        ArrayList<File> myArr = new ArrayList<File>();
        for(int i=0;i<this.sImage.length;i++) {
        	if(!this.sImage[i].equals("")){
        	    myArr.add(new File(this.sImage[i]));
        	}
        } 
        
    	String data = Utils.requestUploadPost("http://medinfo.example/apps/conf/nboard_query.php", params, myArr, "userfile", 1);
    	
    	Log.i("fred", "requestUploadPost:return:" + data);
    
	    // A null reply leaves r_code empty, which the handler reports as the generic error.
	    if (data != null) {
	        try {
	            JSONObject jsonObject = new JSONObject(data);
	            this.r_code = jsonObject.getString("r_code");
	            this.r_msg = jsonObject.getString("r_msg");
	        } catch (JSONException je) {
	            Log.i("fred", "Failed in parsing JSON", je);
	        } catch(Exception e) {
	            Log.i("fred", "Failed in parsing JSON", e);
	        }
	    }
	    
 
	    
        // The message carries no payload; the handler reads r_code and r_msg from the activity's
        // fields.
        final Message msg = handlerSubmit.obtainMessage();
        handlerSubmit.sendMessage(msg);    	
	}
       
	private void menuSetting(){
       // Builds the menu with the event and notice counts stored in SharedData.
       this.menu = new Menu(this, 1);
       this.menu.setEventCount(this.sd.getEventCount());
       this.menu.setMyCount(this.sd.getNoticeCount());

	}
	
    @Override
    protected void onResume() {
        super.onResume();
    	
    	// initial loading
    	if(this.isFirst){
    		// This dialog stays up until xmlDataLoad finishes, whether or not parsing succeeded.
    		this.progressDialog = MyProgressDialog.show(this, "", "", true, true, null);
    		dataLoading();
    		this.isFirst = false;
    	}
    }	
    
    @Override
    protected void onPause() {
        super.onPause();

    }	
    
	private void imageSelect(ImageView srcView) {
		this.currentImageView = srcView;
		// The item positions map to the switch below: 0 opens the gallery (request 1), 1 opens the
		// camera (request 3), 2 restores the placeholder and clears the slot, and 3 closes the
		// dialog.
		final String[] sels = {"앨범에서 선택", "카메라 촬영", "삭제", "취소"};
		
		// Any earlier deletion mark is cleared as soon as the chooser opens, even if the user then
		// cancels.
		this.sDel[this.currentImageIdx] = "0";
		new AlertDialog.Builder(this).
				setCancelable(false).
				setIcon(android.R.drawable.ic_dialog_alert).
				setTitle("이미지선택").
				setItems(sels, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch(which){
						case 0:	// album
							Intent i = new Intent(Intent.ACTION_PICK);
							i.setType("image/*");
							startActivityForResult(i, 1);
							break;
						case 1: // camera
							Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							startActivityForResult(cameraIntent, 3);	
							break;
						case 2:	// delete image
							// Deleting empties the path, so submit no longer attaches a file for
							// this slot.
							currentImageView.setImageDrawable(getResources().getDrawable(R.drawable.expert_write_image));
							sImage[currentImageIdx] = "";
							sDel[currentImageIdx] = "1";
							break;
						case 3: // cancel	
							dialog.cancel();
							break;
						}
					}
				}).show();		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		// The gallery branch checks only for a non-null intent and not resultCode. The upload copy
		// is made from the media store path, while the view shows the picked URI directly.
		if (requestCode == 1 && intent != null) {
            try{
                this.sImage[this.currentImageIdx] = this.resizeBitmap(getRealPathFromURI(intent.getData()));
     
                this.currentImageView.setImageURI(intent.getData());
     
        		this.currentImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            }catch(Exception e){
                e.printStackTrace();
            }
        } else if (requestCode == 3  && resultCode == RESULT_OK && intent != null) {           
        	// the captured photo is the one the camera hands back, else the newest image in the media store
        	String image_url = "";
            try {
                // With no returned URI, the query covers the whole external images table, and
                // moveToLast takes its final row.
                Uri uriImages = intent.getData() != null ? intent.getData() : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;  
                
                try {
            		Cursor cursorImages = getContentResolver().query(uriImages, IMAGE_PROJECTION,null, null, null);
            		// The cursor is closed only if it is non-null, and an empty result leaves
            		// image_url empty for the decode and resize steps below.
            		if(cursorImages != null && cursorImages.moveToLast()) {
            			image_url = cursorImages.getString(0);
            		}
            		if(cursorImages != null) cursorImages.close();
                } catch(Exception e) {
                	Log.i("fred", "last image query:", e);
                }
                Log.i("fred", "last image string:" + image_url);
                
                Bitmap bm;
                try {
            		// downsample to save memory
            		BitmapFactory.Options options = new BitmapFactory.Options();
            		// A sample size of 4 decodes a quarter of the width and height, so a 4000x3000
            		// photo becomes 1000x750 (one sixteenth of the pixels).
            		options.inSampleSize = 4;
            		
            		// display bitmap
            		bm = BitmapFactory.decodeFile(image_url, options);
            		this.currentImageView.setImageBitmap(bm);
            		this.currentImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            		
                } catch(Exception e) {
                	Log.i("fred", "image read:", e);
                }
                
                // set up upload image
                try {
                	// The slot's path is replaced only if resizing returns without throwing;
                	// otherwise the previous path stays.
                	this.sImage[this.currentImageIdx] = this.resizeBitmap(image_url);
                } catch(Exception e) {
                	Log.i("fred", "problem setting up the image", e);
                }
            } catch(Exception e) {
            	Log.i("fred", "camera process:", e);
            }
            
		} 	
	}	
    
   /**
    * Decodes the file at a quarter of its width and height, then writes it as a JPEG at quality 75
    * to the external storage root, under a name made from the current time in milliseconds. It
    * returns the new file's path, which becomes the upload source in place of the original.
    */
   private String resizeBitmap(String path){    	
       	BitmapFactory.Options options = new BitmapFactory.Options();
       	options.inSampleSize = 4;
       	Bitmap src = BitmapFactory.decodeFile(path, options);
       	
       	final File file = new File(Environment.getExternalStorageDirectory(), String.valueOf(System.currentTimeMillis()) + ".jpg");
       	final Uri outputFileUri = Uri.fromFile(file);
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
    	return outputFileUri.getPath() ;
    }	   
	
    public String getRealPathFromURI(Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        // managedQuery lets the activity manage the cursor's lifecycle; the path comes from the
        // first row's data column.
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }	
  
	private void dataLoading() {
        // Fire off a thread to do some work that we shouldn't do directly in the UI thread
        final Runnable viewLists = new Runnable() {
            public void run() {
			try {
				xmlDataLoad();
			} catch (Exception e) {
				Log.i("fred", "URL Request ... ", e);
			}            	
            }
        };
        // The worker catches every exception, so a failed load only logs it and leaves the board
        // parameters null.
        final Thread thread = new Thread(null, viewLists, "MagenttoBackground");
        thread.start();
	}	
	
	public void xmlDataLoad() throws InterruptedException {
		// The user id is appended with "&", so the URL from the intent must already contain a
		// query string.
		String request_url = this.url + "&user_id=" + this.sd.getUserId();
		Log.i("fred", "URL:" + request_url);
		try {
			// load the posting parameters
			String jString = Utils.httpGetData(request_url);
			Log.i("fred", "writePage:return:" + jString);
			// Keys are read in this order, and a missing key throws at that point, keeping the
			// fields already assigned and leaving the rest unchanged.
			JSONObject jsonObject = new JSONObject(jString);
			this.mode = jsonObject.getString("mode");	
			this.tname = jsonObject.getString("tname");
			this.page = jsonObject.getString("page");
			this.fno = jsonObject.getString("fno");
			this.idx = jsonObject.getString("idx");
			this.name = jsonObject.getString("name");
		} catch (JSONException je) {
            Log.i("fred", "Failed in parsing JSON", je);
		} catch(Exception e) {
            Log.i("fred", "Failed in parsing JSON", e);
		}
		
		// This runs after both the success and the failure paths, so the loading dialog closes
		// either way.
		if(this.progressDialog != null)
    		this.progressDialog.dismiss();		
	}   
}
