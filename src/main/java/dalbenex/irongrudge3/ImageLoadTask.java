/*
 * Decodes an image file off the UI thread and shows it in an ImageView, optionally with rounded
 * corners, and hides the view when the file is missing or cannot be decoded. The path is the
 * view's tag at construction time. The task drops its result if the tag has changed by the time
 * decoding ends, which keeps a reused view from showing a stale image.
 */
package dalbenex.irongrudge3;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

public class ImageLoadTask extends AsyncTask<Object, Void, Bitmap> {
	private float cornerRadius = 0;
	
	private final ImageView imageView;
	private final String path;
	
	public ImageLoadTask(ImageView imageView) {
		this.imageView = imageView;
		// The view must already carry a tag; its string form is taken as the file path.
		path = imageView.getTag().toString();
	}

	private Bitmap roundCorners(Bitmap bmp) {
		int dstWidth = bmp.getWidth();
		int dstHeight = bmp.getHeight();

		Bitmap roundBmp = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(roundBmp);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.RED);

		RectF rectF = new RectF(0, 0, dstWidth, dstHeight);
		canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);

		// DST_IN keeps the already drawn image only where the mask is opaque, so the mask's red
		// color plays no part and only its alpha shapes the corners.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		Bitmap output = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(output);
		canvas.drawBitmap(bmp, 0, 0, null);
		canvas.drawBitmap(roundBmp, 0, 0, paint);
		return output;
	}
	
	public ImageLoadTask setCornerRadius(float cornerRadius) {
		this.cornerRadius = cornerRadius;
		// Returns this, so the radius can be set in a chain before execute.
		return this;
	}
	
	@Override
	protected Bitmap doInBackground(Object... params) {
		File file = new File(path);
		return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
	}
	@Override
	protected void onPostExecute(Bitmap result) {
		// Only show when the view still expects the same image
		if (!imageView.getTag().toString().equals(path))
			return;
		
		if (result != null) {
			if (cornerRadius > 0)
				result = roundCorners(result);
			
			imageView.setVisibility(View.VISIBLE);
			imageView.setImageBitmap(result);
		} else {
			imageView.setVisibility(View.GONE);
		}
	}
}
