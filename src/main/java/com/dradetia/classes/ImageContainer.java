/*
 * Shows a remote image in an ImageView, reading a copy cached on external storage when one exists
 * and otherwise handing the URL to an ImageDownLoader. The cache file is named by the URL's last
 * path segment and lives under imagePath plus subTypePath, with a thumbnail folder for thumbnail
 * views. Bitmaps from either source go through checkBitmap, which scales thumbnails, and then
 * reach imageAdded, but only imageLoaded writes them to the cache. downLoadImage sets imageName
 * and subTypePath, so cacheImage relies on it having run for the same request.
 */
package com.dradetia.classes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class ImageContainer extends ImageView {
	private String imageName;
	private String subTypePath;
	/**
	 * Created together with the view, so cancel never meets null. downLoadImage replaces it with a
	 * new instance for each download.
	 */
	private ImageDownLoader imageDownLoader = new ImageDownLoader(this);
	private boolean isThumbnail;

	public ImageContainer(Context context, boolean isThumbnail) {
		super(context);
		this.isThumbnail = isThumbnail;
	}

	public void downLoadImage(String imageURL, String subTypePath) {
		// An earlier download still running would hand its image to this request's slot and name.
		imageDownLoader.cancel(true);
		// The name is the text after the last slash, so "img/a.png" gives "a.png", and any query
		// string stays in the name.
		String[] array = imageURL.split("/");
		imageName = array[array.length-1];

		String sdCard = Environment.getExternalStorageState();
		this.subTypePath = subTypePath;
		// Without a mounted card there is no cached copy to read, so the image is downloaded.
		boolean needToDownload = !Environment.MEDIA_MOUNTED.equals(sdCard);
		if(Environment.MEDIA_MOUNTED.equals(sdCard)) {
			String sdCardPath = Environment.getExternalStorageDirectory().getPath();
			String imagePath = sdCardPath + CommonInfo.imagePath + this.subTypePath;
			if (isThumbnail) {
				imagePath += "thumbnail/";
			}
			File file = new File(imagePath,imageName);
			if (file.exists()) {
				try {
					FileInputStream stream = new FileInputStream(file);
					Bitmap bitmap = BitmapFactory.decodeStream(stream);
					stream.close();
					imageMounted(bitmap);
					// A truncated or corrupt copy decodes to null and is downloaded again.
					needToDownload = bitmap == null;
				} catch (Exception e) {
					needToDownload = true;
				}
			} else {
				needToDownload = true;
			}
		}
		if (needToDownload) {
			imageDownLoader = new ImageDownLoader(this);
			imageDownLoader.execute(imageURL);
		}
	} 

	/**
	 * Recycles the shown bitmap to free its pixels. The cast relies on the drawable being the
	 * BitmapDrawable that setImageBitmap installs.
	 */
	public void clearImage() {
		BitmapDrawable b = (BitmapDrawable) getDrawable();
		if (b != null) {
			// The view lets go of the bitmap first, so it never draws a recycled one.
			setImageDrawable(null);
			Bitmap bitmap = b.getBitmap();
			if (!bitmap.isRecycled())
				bitmap.recycle();
		}
	}

	public void cancelImageLoading() {
		imageDownLoader.cancel(true);
	}
	
	/**
	 * Takes a bitmap obtained by download, shows it, writes it to the cache, and then calls
	 * imageAdded. A null bitmap is ignored.
	 */
	public void imageLoaded(Bitmap bitmap) {
		if (bitmap != null) {
			checkBitmap(bitmap);
			cacheImage(bitmap);
			imageAdded(bitmap);
		}
	}

	private void imageMounted(Bitmap bitmap) {
		if (bitmap != null) {
			checkBitmap(bitmap);
			imageAdded(bitmap);
		}
	}
	
	/**
	 * Empty hook called after a bitmap is shown, for subclasses to override.
	 */
	public void imageAdded(Bitmap bitmap) {}

	private void checkBitmap(Bitmap bitmap) {
		if (bitmap != null) {
			if (isThumbnail) {
				// Scale down to fit the layout size, never scale up
				ViewGroup.LayoutParams layoutParams = getLayoutParams();
				// Thumbnails need layout params with fixed sizes. For a 100x100 layout and a
				// 400x200 bitmap the ratios are 0.25 and 0.5, and the smaller, 0.25, scales both
				// sides to give 100x50. A 50x40 bitmap gives ratios of at least 1 and keeps its
				// size.
				float ratioWidth =  layoutParams.width*1f / bitmap.getWidth();
				float ratioHeight =  layoutParams.height*1f / bitmap.getHeight();
				if (ratioWidth<1f || ratioHeight<1f) {
					if (ratioWidth>ratioHeight)
						ratioWidth = ratioHeight;
				} else {
					ratioWidth = 1f;
				}
				Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap,  Math.round(ratioWidth * bitmap.getWidth()), Math.round(ratioWidth * bitmap.getHeight()), false);
				setImageBitmap(scaledBitmap);
			} else {
				setImageBitmap(bitmap);
			}
		}

	}

	/**
	 * Writes only when storage is mounted writable, creating the folders as needed and overwriting
	 * any earlier file of the same name. PNG is lossless, so the quality value 100 has no effect,
	 * and any failure is ignored.
	 */
	private void cacheImage(Bitmap bitmap) {
		boolean media_ok = true;
		String sdCard = Environment.getExternalStorageState();
		if(!Environment.MEDIA_MOUNTED.equals(sdCard))
			media_ok = false;
		if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(sdCard))
			media_ok =  false;
		if (media_ok) {
			String sdCardPath = Environment.getExternalStorageDirectory().getPath();
			String imagePath = sdCardPath + CommonInfo.imagePath + this.subTypePath;
			if (isThumbnail) {
				// new File joins the parent and name with a separator, so "thumbnail" here and
				// "thumbnail/" in downLoadImage name the same folder.
				imagePath += "thumbnail";
			}
			try {
				File pathFile = new File(imagePath);
				if(!pathFile.exists()){  
					pathFile.mkdirs();  
				}

				File file = new File(imagePath,imageName);
				file.createNewFile();
				FileOutputStream stream = new FileOutputStream(file);
				boolean saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
				stream.flush();
				stream.close();
				// a failed write leaves no partial copy to be read later
				if (!saved)
					file.delete();
			}catch(Exception e){
			}
		}
	}
}
