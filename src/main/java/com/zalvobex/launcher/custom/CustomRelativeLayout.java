/*
 * A RelativeLayout whose background can be loaded from an image file, optionally turned 90
 * degrees, or from a stream. The decoded bitmap is kept in backgroundBitmap so it can be recycled
 * once it is replaced. Any background change through setBackgroundDrawable or
 * setBackgroundResource recycles the kept bitmap and clears the field. The loaders therefore set
 * the new drawable first and record their own bitmap only afterwards.
 */
package com.zalvobex.launcher.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class CustomRelativeLayout extends RelativeLayout {
    private Matrix rotateMatrix;
    private Bitmap backgroundBitmap;
    
    public CustomRelativeLayout(Context context) {
        super(context);
        rotateMatrix = new Matrix();
    }

    public CustomRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        rotateMatrix = new Matrix();
    }

    public CustomRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        rotateMatrix = new Matrix();
    }
    
    /**
     * Decodes through the file descriptor. A missing file or undecodable data is logged and
     * returns without changing the current background. The input stream is closed in the finally
     * block on every path.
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
                // setRotate replaces the matrix's previous transform, so repeated loads do not add
                // up their rotations. For example, an 800x600 image becomes a 600x800 bitmap, with
                // filtering on.
                rotateMatrix.setRotate(90);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), rotateMatrix, true);
            }
            
            // This call recycles the previously held bitmap through the override, so the field
            // must be assigned only after it. Assigning first would recycle the bitmap that was
            // just decoded.
            setBackgroundDrawable(new BitmapDrawable(bitmap));
            if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
                backgroundBitmap.recycle();
                backgroundBitmap  = null;
            }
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
        // Any exception thrown while drawing is logged and swallowed instead of propagating out of
        // the draw pass.
        try {
            super.onDraw(canvas);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the new background first and then releases the bitmap this view loaded itself. The
     * loaders call this too, which is how an old loaded bitmap gets freed.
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
     * Closes the given stream after decoding. A null stream or undecodable data yields a null
     * bitmap, which is still wrapped in a drawable and set as the background.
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
        if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
            backgroundBitmap.recycle();
            backgroundBitmap = null;
        }
        
        backgroundBitmap = bitmap;
    }
}
