/*
 * Shows an image cached on external storage, found under imagePath plus the type folder by the
 * URL's last segment. When storage is not mounted nothing happens. A missing file or a decoding
 * exception sets needToDownload, and for club images the layout size is then read, but this class
 * starts no download itself.
 */
package com.dradetia.classes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;

public class ImageLoader extends ImageView {
	public ImageLoader(Context context) {
		super(context);
	}
	public void downLoadImage(String imageURL, String type) {
		String[] array = imageURL.split("/");
		String imageName = array[array.length-1];
		String sdCard = Environment.getExternalStorageState();
		boolean needToDownload = false;
		if(Environment.MEDIA_MOUNTED.equals(sdCard)){
			String sdCardPath = Environment.getExternalStorageDirectory().getPath();
			String imagePath = sdCardPath + CommonInfo.imagePath + type;
			File f = new File(imagePath,imageName);
			if (f.exists()) {
				try {
					Bitmap bitmap = BitmapFactory.decodeFile(imagePath+imageName);
					setImageBitmap(bitmap);
				} catch (Exception e) {
					needToDownload = true;
				}
			} else {
				needToDownload = true;
			}
		}
		if (needToDownload) {
			if (type.equals(CommonInfo.imagePathClub)) {
				ViewGroup.LayoutParams layoutParams = getLayoutParams();
				int width = layoutParams.width;
				int height = layoutParams.height;
			} else if (type.equals(CommonInfo.imagePathNews)) {
			}
		}
	}

}
