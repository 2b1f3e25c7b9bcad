/*
 * Downloads item and shop images from their resource addresses into a local folder and decodes
 * them back into bitmaps. init must set the folder first; until then every local lookup answers
 * null and every download reports "ERROR" without going to the network. Each download runs as a
 * DownloadTask on the AsyncTask thread pool and hands "SUCCESS" or "ERROR" to its listener on the
 * main thread. Shop thumbnails are decoded at a quarter of the size in each direction and kept in
 * memory until clearImageCache.
 */
package com.taltevik.stockmanager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

// Item and shop images, kept in the one cache folder under their file names
public class ImageManager {
    /**
     * Called once per download with "SUCCESS" or "ERROR", from onPostExecute on the main thread.
     */
    public interface Listener {
        void onComplete(String result);
    }

    private static ImageManager instance;

    /**
     * Null until init; localFile then answers null, which makes every lookup and download fail
     * early.
     */
    private String cacheDir;
    /**
     * Keyed by the file name as the caller passes it. Only decoded bitmaps are stored, so a file
     * that is missing is looked up again on every call and is found once a download has written
     * it.
     */
    private HashMap<String, Bitmap> smallImageCache = new HashMap<String, Bitmap>();

    private ImageManager() {

    }

    /**
     * Synchronized on the class, so two threads making the first call still share one instance.
     */
    public static synchronized ImageManager getInstance() {
        if (instance == null) {
            instance = new ImageManager();
        }
        return instance;
    }

    public void init(String cacheDir) {
        this.cacheDir = cacheDir;
    }

    /**
     * The address is the resource base followed directly by the unchanged file name, while the
     * local copy uses the flattened name from localFile.
     */
    public void downloadItemImage(String fileName, Listener listener) {
        new DownloadTask(AppGlobal.getInstance().getItemResURL(), fileName, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void downloadShopImage(String fileName, Listener listener) {
        new DownloadTask(AppGlobal.getInstance().getShopResURL(), fileName, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public Bitmap localItemImageBitmap(String fileName) {
        return decodeLocalImage(fileName, 1);
    }

    public Bitmap localShopImageBitmap(String fileName) {
        return decodeLocalImage(fileName, 1);
    }

    /**
     * Sample size 4 makes BitmapFactory keep one pixel in four in each direction: a 1200x800 image
     * decodes to 300x200, a sixteenth of the memory.
     */
    public Bitmap localShopImageBitmapSmallWithCache(String fileName) {
        Bitmap bitmap = smallImageCache.get(fileName);
        if (bitmap == null) {
            bitmap = decodeLocalImage(fileName, 4);
            if (bitmap != null) {
                smallImageCache.put(fileName, bitmap);
            }
        }
        return bitmap;
    }

    public void clearImageCache() {
        smallImageCache.clear();
    }

    /**
     * Slashes become underscores so a name with a path, such as "shop/1.png", lands as the single
     * file "shop_1.png" directly in the folder.
     */
    private File localFile(String fileName) {
        if (fileName == null || fileName.equals("") || cacheDir == null) {
            return null;
        }
        return new File(cacheDir, fileName.replace('/', '_'));
    }

    private Bitmap decodeLocalImage(String fileName, int sampleSize) {
        File file = localFile(fileName);
        // A missing file answers null here; a file that exists but can't be decoded makes
        // decodeFile answer null too.
        if (file == null || !file.isFile()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    private class DownloadTask extends AsyncTask<Void, Void, String> {
        private String imageURL;
        private File file;
        private Listener listener;

        /**
         * The address and target file are fixed on the calling thread, so a later init does not
         * move a download already queued.
         */
        DownloadTask(String resURL, String fileName, Listener listener) {
            this.imageURL = resURL + fileName;
            this.file = localFile(fileName);
            this.listener = listener;
        }

        @Override
        protected String doInBackground(Void... voids) {
            // No folder or no name: nothing is fetched.
            if (file == null) {
                return "ERROR";
            }
            // written aside and kept only when it decodes, so a bad file is never asked for again and again
            File partFile = new File(file.getAbsolutePath() + "." + Thread.currentThread().getId());
            HttpURLConnection connection = null;
            try {
                if (AppGlobal.SHOW_LOG) {
                    Log.d("imageURL", imageURL);
                }
                connection = (HttpURLConnection) new URL(imageURL).openConnection();
                connection.setConnectTimeout(60000);
                connection.setReadTimeout(60000);
                // Any status other than 200 ends as ERROR; the finally below still removes
                // whatever part file exists.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "ERROR";
                }
                // The part file name ends in the thread id, so two downloads of one name on
                // different pool threads write separate files.
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                }

                // A bounds-only decode reads the header without allocating pixels; a file that is
                // not a decodable image leaves no positive width.
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(partFile.getAbsolutePath(), bounds);
                // The part file replaces the cache file only after it decoded; a rename that fails
                // is also an ERROR.
                if (bounds.outWidth <= 0 || !partFile.renameTo(file)) {
                    return "ERROR";
                }
                return "SUCCESS";
            } catch (Exception e) {
                return "ERROR";
            } finally {
                // After a successful rename the part file no longer exists, so this only removes
                // leftovers of a failed download.
                partFile.delete();
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(String result) {
            listener.onComplete(result);
        }
    }
}
