package com.taltevik.stockmanager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

// Item and shop images, kept in the one cache folder under their file names
public class ImageManager {
    public interface Listener {
        void onComplete(String result);
    }

    private static final int SMALL_IMAGE_SIZE = 200;

    private static ImageManager instance;

    private String cacheDir;
    private final Map<String, Bitmap> smallImageCache = new HashMap<>();
    // downloads on their way, by file name, with everyone waiting for them
    private final Map<String, ArrayList<Listener>> pendingDownloads = new HashMap<>();

    private ImageManager() {

    }

    public static synchronized ImageManager getInstance() {
        if (instance == null) {
            instance = new ImageManager();
        }
        return instance;
    }

    public void init(String cacheDir) {
        this.cacheDir = cacheDir;
    }

    public void downloadItemImage(String fileName, Listener listener) {
        download(AppGlobal.getInstance().getItemResURL(), fileName, listener);
    }

    public void downloadShopImage(String fileName, Listener listener) {
        download(AppGlobal.getInstance().getShopResURL(), fileName, listener);
    }

    public Bitmap localItemImageBitmap(String fileName) {
        return decodeLocalImage(fileName, 1);
    }

    public Bitmap localShopImageBitmap(String fileName) {
        return decodeLocalImage(fileName, 1);
    }

    public Bitmap localShopImageBitmapSmallWithCache(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }
        Bitmap bitmap = smallImageCache.get(fileName);
        if (bitmap != null) {
            return bitmap;
        }

        File file = localFile(fileName);
        if (file == null || !file.isFile()) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        int sampleSize = 1;
        while (bounds.outWidth / (sampleSize * 2) >= SMALL_IMAGE_SIZE && bounds.outHeight / (sampleSize * 2) >= SMALL_IMAGE_SIZE) {
            sampleSize *= 2;
        }

        bitmap = decodeLocalImage(fileName, sampleSize);
        if (bitmap != null) {
            smallImageCache.put(fileName, bitmap);
        }
        return bitmap;
    }

    public void clearImageCache() {
        smallImageCache.clear();
    }

    private Bitmap decodeLocalImage(String fileName, int sampleSize) {
        File file = localFile(fileName);
        if (file == null || !file.isFile()) {
            return null;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        } catch (Throwable e) {
            return null;
        }
    }

    private File localFile(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }
        String dir = cacheDir != null ? cacheDir : System.getProperty("java.io.tmpdir");
        if (dir == null) {
            return null;
        }
        // a name holding a path is kept flat in the cache folder
        String localName = fileName.replace('/', '_').replace('\\', '_');
        if (localName.equals(".") || localName.equals("..")) {
            localName = "_" + localName;
        }
        return new File(dir, localName);
    }

    private void download(String resURL, final String fileName, Listener listener) {
        final File file = localFile(fileName);
        if (file == null || TextUtils.isEmpty(resURL)) {
            answerLater(listener, "ERROR");
            return;
        }

        ArrayList<Listener> waiting = pendingDownloads.get(fileName);
        if (waiting != null) {
            waiting.add(listener);
            return;
        }
        waiting = new ArrayList<>();
        waiting.add(listener);
        pendingDownloads.put(fileName, waiting);

        new DownloadTask(resURL + fileName, file, fileName).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void answerLater(final Listener listener, final String result) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onComplete(result);
                }
            }
        });
    }

    private void downloadFinished(String fileName, String result) {
        if (result.equals("SUCCESS")) {
            smallImageCache.remove(fileName);
        }
        ArrayList<Listener> waiting = pendingDownloads.remove(fileName);
        if (waiting != null) {
            for (Listener listener : waiting) {
                if (listener != null) {
                    listener.onComplete(result);
                }
            }
        }
    }

    private class DownloadTask extends AsyncTask<Void, Void, String> {
        private String imageURL;
        private File file;
        private String fileName;

        DownloadTask(String imageURL, File file, String fileName) {
            this.imageURL = imageURL;
            this.file = file;
            this.fileName = fileName;
        }

        @Override
        protected String doInBackground(Void... voids) {
            HttpURLConnection connection = null;
            File partFile = new File(file.getAbsolutePath() + ".part");
            try {
                if (AppGlobal.SHOW_LOG) {
                    Log.d("imageURL", imageURL);
                }
                URL url = new URL(imageURL);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setUseCaches(false);
                connection.setConnectTimeout(60000);
                connection.setReadTimeout(60000);
                connection.connect();

                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "ERROR";
                }

                File dir = file.getParentFile();
                if (dir != null && !dir.exists()) {
                    dir.mkdirs();
                }
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(partFile);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                    in.close();
                }

                // keep only what decodes as an image, so a failed file is never asked for again and again
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(partFile.getAbsolutePath(), bounds);
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                    return "ERROR";
                }

                if (file.exists()) {
                    file.delete();
                }
                if (!partFile.renameTo(file)) {
                    return "ERROR";
                }
                return "SUCCESS";
            } catch (Exception e) {
                return "ERROR";
            } finally {
                if (partFile.exists()) {
                    partFile.delete();
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(String result) {
            downloadFinished(fileName, result);
        }
    }
}
