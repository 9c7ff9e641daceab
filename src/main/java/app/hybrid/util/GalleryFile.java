/*
 * Starts gallery picks and camera captures for a web page and an activity, sending each result
 * back to that activity's onActivityResult. Gallery picks use the caller's requestCode, and camera
 * captures always use 200. cameraFile hands its output Uri to WebActivity through a static field.
 * fileSelect shows the same two choices as a native dialog, built from fileArr.
 */
package app.hybrid.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.io.File;

import kr.or.zenlenia.WebActivity;

public class GalleryFile {
	
     private Activity act;
     Context mContext;
     String [] fileArr;
	 /**
	  * Comes from the constructor; if a caller also passes 200, gallery and camera results cannot
	  * be told apart.
	  */
	 int requestCode = 0;
	 /**
	  * Fixed for every camera launch, from both cameraFile and fileSelect.
	  */
	 int cameraCode = 200;
     /**
      * Leaves act null, so every launch method needs one of the other constructors.
      */
     public GalleryFile() {
    	 
	 }
	 public GalleryFile(Activity act, int requestCode, Context con) {
	   this.act = act;
	   this.requestCode = requestCode;
	   mContext = con;
	 }
	 public GalleryFile(Activity act, int requestCode, Context con, String[] str) {
		   this.act = act;
		   this.requestCode = requestCode;
		   mContext = con;
		   fileArr = str;
	 }
	 
	 @JavascriptInterface
	 public void galleryFile() {
		 Log.d("files", "돼라");
		 Intent intent = new Intent();
		 intent.setAction(Intent.ACTION_PICK);
		 intent.setType("image/*");
	
		 // Wrapping the pick in a chooser lets the user choose among all gallery apps, and the
		 // result still returns under requestCode.
		 act.startActivityForResult(Intent.createChooser(intent, "이미지첨부"), requestCode);
	  }
	 
	  @JavascriptInterface
	 public void cameraFile(){
         Intent intent  = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
         // The millisecond timestamp gives each capture its own file name, for example 12345 gives
         // tmp_12345.jpg in the external storage root.
         String url = "tmp_"+String.valueOf(System.currentTimeMillis())+".jpg";
         Uri mImageCaptureUri = Uri.fromFile(new File(Environment .getExternalStorageDirectory(),url));
         // WebActivity's static field is the only place this class leaves the Uri, so code there
         // can find the saved photo once the camera returns.
         WebActivity.mImageCaptureUri = mImageCaptureUri;
         intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
         act.startActivityForResult(intent, cameraCode);
	 }
	  
	  public void FileUpload(String file) {
		  // Runs ProcessTask on the given file with three null arguments.
		  new ProcessTask(mContext, file).execute(new String[] {
		          null, null, null });
	  }
	  public void fileSelect() {
		  // The later setCancelable(true) overrides this one, so the dialog can still be
		  // dismissed.
		  new AlertDialog.Builder(mContext).setCancelable(false)
		    .setIcon(android.R.drawable.ic_dialog_alert)
		    .setTitle("이미지선택")
		    .setItems(fileArr, new DialogInterface.OnClickListener() {
		     public void onClick(DialogInterface dialog, int which) {
		      // Only the first two items act: item 0 picks from the gallery and item 1 opens the
		      // camera, so fileArr must list them in that order; other items do nothing.
		      switch (which) {
		      case 0:
		       Intent i = new Intent(Intent.ACTION_PICK);
		       i.setType("image/*");
		       act.startActivityForResult(i, requestCode);
		       break;
		      case 1:
		       Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		       // Unlike cameraFile, this passes no output Uri, so WebActivity's stored Uri is not
		       // refreshed.
		       act.startActivityForResult(cameraIntent, cameraCode);
		       break;
		      }
		     };
		    }).setCancelable(true).show();
	  }  
}
