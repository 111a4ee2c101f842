/*
 * Maps each image URL to a file path by joining the cache directory from directoryForURL with the
 * name from hashForURL. The lookup methods check or decode that file. downloadImageWithURL either
 * reports a cache hit at once or asks the shared optimize manager to fetch the image, then writes
 * it as PNG and calls the caller's callback. The directory depends only on the context, never on
 * the URL.
 */
package com.calnenix.mobile.analytics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Disk cache for factor images in the app cache directory. Each file is named after a hash of the
 * URL.
 */
class WTOptImageCache {

    /**
     * Returns null for a null URL or an empty digest. Each digest byte is masked to 0..255 and
     * written with Integer.toHexString, so 0xFF becomes "ff" and 0x0A becomes "a".
     */
    protected static String hashForURL(URL url) {
        if(url == null) {
            return null;
        }
        String urlstring = url.toString();
        String lastPath = null;
        // The last path segment is kept as a fallback name; for a URL ending in /img/logo.png it
        // is "logo.png".
        String [] url_path = urlstring.split("/");
        if(url_path.length > 0) {
            lastPath = url_path[url_path.length-1];
        }
        // The whole URL is hashed, so images whose paths end in the same name keep separate files.
        // The last path segment is used only when no hash can be made.
        {
            byte [] url_byte = urlstring.getBytes();
            try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            m.update(url_byte);
            byte[] digest = m.digest();
            if(digest.length == 0) {
                return null;
            }
           StringBuilder hexString = new StringBuilder();
            for (byte aDigest : digest)
                hexString.append(Integer.toHexString(0xFF & aDigest));
            return hexString.toString();
            } catch (NoSuchAlgorithmException e) {
               WTCoreLog.e("hashForURL exception:" + e.getMessage());
            }
            catch (NullPointerException e) {
                WTCoreLog.e("hashForURL exception:" + e.getMessage());
            }
        }
        return lastPath;
    }

    protected static String directoryForURL(URL url, Context ctx) {
        File cacheDir = ctx.getCacheDir();
        String raw = cacheDir.getAbsolutePath();
        return raw;
    }

    protected static String pathForURL(URL url) {
        String directory = directoryForURL(url, WTOptimizeManager.getContext());
        String hash = hashForURL(url);
        return directory + "/" + hash;
    }

    /**
     * A hit needs an existing entry at the path that is not a directory; a directory with the hash
     * name does not count.
     */
    protected static boolean cacheHitForURL(URL url) {
        String filePath = pathForURL(url);
        File dir = new File(filePath);
        return !dir.isDirectory() && dir.exists();
    }

    /**
     * Decodes with default options; BitmapFactory.decodeFile yields null when the file is missing
     * or cannot be decoded.
     */
    protected static Bitmap imageForURL(URL url) {
        String filePath = pathForURL(url);
        File file = new File(filePath);
        BitmapFactory.Options options = new BitmapFactory.Options();
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    protected static Bitmap imageWithURL(URL url) {
        Bitmap bitmap = null;
        String directory = directoryForURL(url, WTOptimizeManager.getContext());
        File dir = new File(directory);
        String filePath = pathForURL(url);
        File file = new File(filePath);
        // Checks both the directory and the file before decoding, so a miss returns null without
        // calling BitmapFactory.
        if(dir.exists() && file.exists()) {
            bitmap = imageForURL(url);
        }
        return bitmap;
    }

    /**
     * Carries the target path and the caller's callback through the download task, which hands
     * them back as _userParams.
     */
    private static final class MyParams {
        String fullPath;
        IDownloadCompletionCallback completionBlock;
    }


    protected static void downloadImageWithURL(URL url, final IDownloadCompletionCallback completionBlock) {
        String directory = directoryForURL(url, WTOptimizeManager.getContext());
        File dir = new File(directory);
        String filePath = pathForURL(url);
        File file = new File(filePath);
        boolean doDownload = true;
        // A missing cache directory is created and always leads to a download, without checking
        // the file.
        if(!dir.exists()) {
            dir.mkdir();
        }
        else if (file.exists()){
            //cache hit
            doDownload = false;
            // On a hit the callback runs synchronously, before this method returns.
            completionBlock.completeBlock(true);
        }

        if(doDownload) {
            MyParams params = new MyParams();
            params.fullPath = filePath;
            params.completionBlock = completionBlock;
            WTOptimizeManager.sharedManager().downloadImageURL(url, new WTOptTaskDownloadImage().new ICompletionCallback(params) {
                @Override
                protected void completeBlock(Bitmap image) {
                    if(image != null) {
                        FileOutputStream out = null;
                        try {
                            out = new FileOutputStream(((MyParams) _userParams).fullPath);
                            // PNG is lossless, so the quality argument of 100 does not change the
                            // output.
                            image.compress(Bitmap.CompressFormat.PNG, 100, out);
                        } catch (Exception e) {
                            WTCoreLog.e("downloadImageWithURL exception:" + e.getMessage());
                        } finally {
                            try{
                                if (out != null) {
                                    out.close();
                                }
                            } catch(IOException e) {
                            }
                        }
                    }
                    ((MyParams)_userParams).completionBlock.completeBlock(image != null);
                }
            });
        }
    }

    /**
     * Inner rather than static, so each instance needs an enclosing WTOptImageCache, as in new
     * WTOptImageCache().new IDownloadCompletionCallback(...).
     */
    protected abstract class IDownloadCompletionCallback {
        protected Object _userParams;
        protected IDownloadCompletionCallback(Object userParams) {
            _userParams = userParams;
        }
        public abstract void completeBlock(boolean success);
    }
    protected interface ICompletionCallback {
        void completeBlock(Bitmap data);
    }
}
