/*
 * Downloads the image whose URL is the ImageView's tag on a background thread. It keeps the raw
 * bytes on external storage under RechargeApp/DownloadImages, named after the URL's last path
 * segment, and sets the decoded bitmap on the view back on the main thread.
 */
package com.melreren.recharge;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadImageTask extends AsyncTask<ImageView, Void, Bitmap> {
    private ImageView imageView;

    @Override
    protected Bitmap doInBackground(ImageView... imageViews) {
        // Only the first view is used; the field carries it over to onPostExecute.
        imageView = imageViews[0];
        String url = (String) imageView.getTag();
        try {
            byte[] bytes = CustomHttpClient.readBytes(
                    (HttpURLConnection) new URL(url).openConnection());
            Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            // Bytes that don't decode as an image are neither saved nor shown.
            if (bmp != null) {
                File dir = new File(Environment.getExternalStorageDirectory().toString()
                        + "/RechargeApp/DownloadImages");
                dir.mkdirs();
                FileOutputStream out = new FileOutputStream(
                        new File(dir, url.substring(url.lastIndexOf("/") + 1).trim()));
                out.write(bytes);
                out.close();
            }
            return bmp;
        } catch (Exception e) {
            // Any failure, whether network or storage, yields null, and onPostExecute then leaves
            // the view unchanged.
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        if (result != null) {
            imageView.setImageBitmap(result);
        }
    }
}
