/*
 * A ViewPager with the same background handling as the custom RelativeLayout: it loads an image
 * from a file, optionally rotated 90 degrees, or from a stream. It keeps the decoded bitmap in
 * backgroundBitmap. Both background setters recycle that bitmap and clear the field, so each
 * loader sets the drawable before recording its new bitmap.
 */
package com.zalvobex.launcher.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class CustomViewPager extends ViewPager {
    private Matrix rotateMatrix;
    private Bitmap backgroundBitmap;

    public CustomViewPager(Context context) {
        super(context);
        rotateMatrix = new Matrix();
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        rotateMatrix = new Matrix();
    }
    
    /**
     * A missing or undecodable file is logged and leaves the background unchanged. The stream is
     * always closed in finally.
     */
    public void loadBackground(String path, boolean rotate) {
        FileInputStream fis = null;
        Bitmap bitmap = null;
        try {
            fis = new FileInputStream(path);  
            bitmap  = BitmapFactory.decodeFileDescriptor(fis.getFD());
            if (bitmap == null) {
                throw new IOException("cannot decode " + path);
            }
            
            if (rotate) {
                // setRotate resets the matrix each time, so a rotation is never applied twice. A
                // 1024x768 image comes out as 768x1024.
                rotateMatrix.setRotate(90);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), rotateMatrix, true);
            }
            
            // The override frees the bitmap loaded earlier and nulls the field, so the assignment
            // right after it stores only the new bitmap.
            setBackgroundDrawable(new BitmapDrawable(bitmap));
            backgroundBitmap = bitmap;
        } catch (FileNotFoundException e) {
            e.printStackTrace();            
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the background and then recycles the bitmap loaded by this view. Both loaders rely on
     * this to free their previous bitmap.
     */
    @Override
    @Deprecated
    public void setBackgroundDrawable(Drawable d) {
        super.setBackgroundDrawable(d);
        if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
            backgroundBitmap.recycle();
        }
        backgroundBitmap = null;
    }

    @Override
    public void setBackgroundResource(int resid) {
        super.setBackgroundResource(resid);
        if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
            backgroundBitmap.recycle();
        }
        backgroundBitmap = null;
    }

    /**
     * The stream is closed here once decoding ends. A null stream or undecodable data leaves a
     * null bitmap, which is still set as the background.
     */
    public void setBackgroundStream(InputStream is) {
        Bitmap bitmap = BitmapFactory.decodeStream(is);
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        setBackgroundDrawable(new BitmapDrawable(bitmap));
        backgroundBitmap = bitmap;
    }
}
