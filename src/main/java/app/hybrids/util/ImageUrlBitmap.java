/*
 * Downloads one image in the background and shows it in an ImageView. doInBackground fetches the
 * address in img over HTTP and decodes the body into imgBitmap, and onPostExecute then sets that
 * result on iv on the UI thread. Values passed to execute are ignored, so the three-argument
 * constructor has to supply img and iv.
 */
package app.hybrids.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageUrlBitmap extends AsyncTask<Bitmap, Void, Bitmap> {

	Bitmap imgBitmap = null;
	
	String img;  
	Context mContext;
	ImageView iv;
	
	public ImageUrlBitmap(){
		
	}
      
    public ImageUrlBitmap(Context con,String image,ImageView iv){ 
    	this.img = image;   
    	this.mContext = con;   
    	this.iv = iv;   
    }
 
    @Override
    protected Bitmap doInBackground(Bitmap... params) {   
        try {
            URL imgUrl = new URL(img);

            // Web에서 이미지를 가져온 뒤
            // ImageView에 지정할 Bitmap을 생성 한다
            HttpURLConnection conn= (HttpURLConnection)imgUrl.openConnection();
            conn.connect();
            int nSize = conn.getContentLength();
            // 길이를 알 수 없으면 기본 버퍼 크기 사용
            BufferedInputStream bis = nSize > 0
                    ? new BufferedInputStream(conn.getInputStream(), nSize)
                    : new BufferedInputStream(conn.getInputStream());
            imgBitmap = BitmapFactory.decodeStream(bis);  
            bis.close();
            conn.disconnect();
            
        } catch(Exception e) {
            Log.e("error", e.toString());
        }
        // Any failure is caught above, so this returns null, and onPostExecute then sets that null
        // on the ImageView.
        return imgBitmap;
    }
 
    /**
     * Holds a value only after doInBackground has finished; before that it is null.
     */
    public Bitmap getImgBitmap(){
        return imgBitmap;
    }
 
    // AsyncTask가 종료되면 이미지를 표시할 ImageView에
    // 이미지 지정
    protected void onPostExecute(Bitmap result){
    	super.onPostExecute(result); 
    
    	iv.setImageBitmap(result); 
    	
    }
}
