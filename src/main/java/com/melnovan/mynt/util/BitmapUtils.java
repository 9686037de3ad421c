/*
 * Pixel-level bitmap helpers plus a pipeline that turns an image file into a smaller JPEG file.
 * compressImage decodes the file at a reduced sample size with decodeSampledBitmap, re-encodes it
 * with compressToSize until it fits a limit in kilobytes, and writes the bytes next to the
 * original with saveBytesToFile. The pixel helpers return a new ARGB_8888 bitmap and only read the
 * input.
 */
package com.melnovan.mynt.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {

    private static final String tag = BitmapUtils.class.getSimpleName();

    /**
     * Replaces only pixels exactly equal to Color.TRANSPARENT, zero in all four channels; a partly
     * transparent edge pixel is kept as is. Reads one pixel at a time with getPixel, so cost grows
     * with width times height.
     */
    public static Bitmap fillTransparentPixels(Bitmap bitmap, int color) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] colors = new int[w * h];
        int i = 0;
        for (int y = 0; y < h; ++y) {
            for (int x = 0; x < w; ++x) {
                int pixel = bitmap.getPixel(x, y);
                if (pixel == Color.TRANSPARENT) {
                    colors[i] = color;
                } else {
                    colors[i] = pixel;
                }
                ++i;
            }
        }

        // The array was filled row by row, the order createBitmap reads it with a stride of w.
        return Bitmap.createBitmap(colors, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * Paints the whole result with the color, then draws the source bitmap on top, so the color
     * shows only through the source's transparent or translucent pixels. hexColor is hex digits
     * without '#', or two such values joined by '-' for a gradient; text Color.parseColor cannot
     * read throws IllegalArgumentException.
     */
    public static Bitmap tintBitmap(Context context, Bitmap bitmap, String hexColor) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();

        Bitmap bmpColor = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas();
        canvas.setBitmap(bmpColor);

        // Fill the canvas with the specified color.
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        if (hexColor.indexOf('-') != -1) {
            // Only the first two parts are used: "aaaaaa-bbbbbb" runs from the first color at x=0
            // to the second at x=w, clamped beyond.
            String[] colorStr = hexColor.split("-");
            int clr1 = Color.parseColor("#" + colorStr[0]);
            int clr2 = Color.parseColor("#" + colorStr[1]);
            LinearGradient gradient = new LinearGradient(0, 0, w, 0, clr1, clr2, Shader.TileMode.CLAMP);
            paint.setShader(gradient);
        } else {
            paint.setColor(Color.parseColor("#" + hexColor));
        }
        canvas.drawPaint(paint);

        // Apply the image to the canvas and get the proper color in pixels.
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);

        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);

        return bmpColor;
    }

    /**
     * Every pixel with any alpha becomes opaque light gray, so antialiased edges turn solid while
     * fully transparent pixels stay transparent, leaving a flat gray silhouette.
     */
    public static Bitmap grayOutBitmap(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] colors = new int[w * h];
        int i = 0;
        for (int y = 0; y < h; ++y) {
            for (int x = 0; x < w; ++x) {
                int pixel = bitmap.getPixel(x, y);
                if (Color.alpha(pixel) != 0) {
                    pixel = Color.LTGRAY;
                }
                colors[i] = pixel;
                ++i;
            }
        }

        return Bitmap.createBitmap(colors, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * Decode local file into bitmap, prevent OOM for large image file.
     */
    public static Bitmap decodeSampledBitmap(String filePath, int w, int h) {
        Bitmap bitmap = null;

        File file = new File(filePath);
        if (!file.exists()) {
            return null;
        }
        InputStream stream= null;
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            /**
             * If set to true, the decoder will return null (no bitmap), but
             * the out... fields will still be set, allowing the caller to query
             * the bitmap without having to allocate the memory for its pixels.
             */
            options.inJustDecodeBounds = true;

            // The first pass reads only the header to learn the full size; the stream is closed
            // and reopened because that decode has consumed it.
            stream = new FileInputStream(filePath);
            BitmapFactory.decodeStream(stream, null, options);
            stream.close();

            int width = options.outWidth;
            int height = options.outHeight;

            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Integer ratio of source to target on the worse axis: a 3000x2000 file with 800x800
            // gives max(3, 2) = 3. A source smaller than the target gives 0, which the decoder
            // treats as 1; a target of 0 throws ArithmeticException, which the catch turns into a
            // null result. The decoder may round the value down to a power of two.
            int sampleSize = Math.max(width / w, height / h);
            opts.inSampleSize = sampleSize;
            // RGB_565 halves memory against ARGB_8888 but drops alpha.
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            opts.inJustDecodeBounds = false;

            stream = new FileInputStream(filePath);
            bitmap = BitmapFactory.decodeStream(stream, null, opts);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null){
                try {
                    stream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    /**
     * 压缩图片，压缩后文件大小在参数里可控制
     * @return 新的文件路径
     */
    public static String compressImage(@NonNull String filePath, int maxSize){
        // Returns the new file's path, or null when the source is missing, cannot be decoded,
        // compresses to nothing or cannot be written; the decode is capped near 800x800 before
        // compressing.
        File originalFile = new File(filePath);
        if(!originalFile.exists()) {
            Log.e(tag, "Original file do not exist: " + filePath);
            return null;
        }

        // Get scaled bitmap.
        Bitmap originalBitmap = decodeSampledBitmap(filePath, 800, 800);
        if(originalBitmap == null){
            Log.e(tag, "Get bitmap by size fail.");
            return null;
        }

        // Compress bitmap.
        byte[] bytes = compressToSize(originalBitmap, maxSize);
        if(bytes.length == 0){
            Log.e(tag, "Compress by quality fail.");
            return null;
        }

        // Build path for it.
        String parent = originalFile.getParent();
        // Written beside the original as "compressed_" plus its name, so "a/photo.jpg" becomes
        // "a/compressed_photo.jpg"; an existing file of that name is overwritten.
        String compressedFileName = "compressed_"+originalFile.getName();
        String compressedFilePath = parent + File.separator + compressedFileName;
        Log.e(tag, "Compressed file path: " + compressedFilePath);
        File compressedFile = new File(compressedFilePath);
        boolean saveFileSuccess = saveBytesToFile(bytes, compressedFilePath);
        if(saveFileSuccess){
            return compressedFilePath;
        }else{
            Log.e(tag, "Write bytes into file fail.");
            return null;
        }
    }

    /**
     * 压缩图片，并返回压缩后的字节数组
     * @return 返回压缩后的字节数组
     */
    public static byte[] compressToSize(@NonNull Bitmap originalBitmap, int maxSize){
        // maxSize is in kilobytes and the test uses integer division, so up to 1023 extra bytes
        // pass: with maxSize 100, 103423 bytes gives 100 and stops. The first loop pass repeats
        // quality 100 before stepping down by 10; once quality reaches 0 the last output, made at
        // quality 10, is decoded as the new source and quality restarts at 90, compressing an
        // already compressed image further.
        int quality = 100;
        Bitmap bitmap = originalBitmap;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        while(baos.toByteArray().length / 1024 > maxSize){
            // 重置baos即让下一次的写入覆盖之前的内容
            baos.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            quality -= 10;
            if(quality <= 0){
                bitmap = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.toByteArray().length);
                quality = 90;
            }
        }
        return baos.toByteArray();
    }

    /**
     * 将字节数组存储为指定文件名的文件
     * @param bytes         字节数组
     * @param filePath      文件名
     */
    public static boolean saveBytesToFile(byte[] bytes, @NonNull String filePath){
        // Returns false for an empty path, when a missing file cannot be created, or when opening,
        // writing or closing fails. An existing file is truncated and overwritten, not appended
        // to.
        boolean success = false;
        if(TextUtils.isEmpty(filePath)) return success;

        File file = new File(filePath);
        if(!file.exists()){
            File parent = file.getParentFile();
            if(!parent.exists()){
                // If the directories cannot be made, createNewFile below fails and the method
                // returns false.
                parent.mkdirs();
            }
            boolean ret = false;
            try {
                ret = file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if(!ret) return success;
        }

        FileOutputStream fos;

        try {
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return success;
        }

        try {
            fos.write(bytes);
            fos.flush();
            success = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
                // A close failure reports failure even though the write and flush succeeded.
                success = false;
            }
        }
        return success;
    }

}
