/*
 * Loads album artwork as bitmaps or drawables, either from the MediaStore album art provider by
 * album id or from the album meta file that MusicMetaManager names, and can write a bitmap out as
 * a PNG. Each sized load goes through a BitmapDecoder. The decoder first reads the image bounds
 * into the shared RGB_565 options, then getSampleOpt picks a power-of-two sample size from them.
 * getCompressBitmap then crops the result to the requested aspect ratio and scales it down.
 * Because the decoders write into the static sBitmapOptionsCache, the bounds pass and the sampled
 * decode must run in that order on the same options object.
 */
package com.dradalia.android.phone.helper;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class AlbumManager {
    // bitmap RGB_565
    private static final BitmapFactory.Options sBitmapOptionsCache=new BitmapFactory.Options();
    // bitmap ARGB
    private static final BitmapFactory.Options sBitmapOptions=new BitmapFactory.Options();
    /**
     * Base content URI; appending an album id gives that album's art entry.
     */
    private static final Uri sArtworkUri=Uri.parse("content://media/external/audio/albumart");

    static {
        sBitmapOptionsCache.inPreferredConfig=Bitmap.Config.RGB_565;
        // do not compute dither
        sBitmapOptionsCache.inDither=false;
        sBitmapOptions.inPreferredConfig=Bitmap.Config.ARGB_8888;
        sBitmapOptions.inDither=false;
    }

    /**
     * Draws its bitmap unscaled at the canvas origin and always reports itself opaque; alpha and
     * colour filters have no effect.
     */
    public static class FastBitmapDrawable extends Drawable {
        private Bitmap mBitmap;

        public FastBitmapDrawable(Bitmap bitmap) {
            mBitmap=bitmap;
        }

        @Override
        public void draw(Canvas canvas) {
            canvas.drawBitmap(mBitmap, 0, 0, null);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.OPAQUE;
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter (ColorFilter cf) {
        }

        public Bitmap getBitmap() {
            return mBitmap;
        }
    }

    public interface BitmapDecoder {
        public Bitmap decode(int width, int height);
    }

    public static class FileBitmapDecoder implements BitmapDecoder{
        private final String mPath;

        public FileBitmapDecoder(String path) {
            mPath=path;
        }

        @Override
        public Bitmap decode(int width, int height) {
            // The first decode reads only the dimensions into the shared options; getSampleOpt
            // then turns that flag off, so the second decode returns pixels at the chosen sample
            // size.
            sBitmapOptionsCache.inJustDecodeBounds=true;
            BitmapFactory.decodeFile(mPath, AlbumManager.sBitmapOptionsCache);
            return BitmapFactory.decodeFile(mPath, AlbumManager.getSampleOpt(sBitmapOptionsCache, width, height));
        }
    }

    public static class FileDescriptorBitmapDecoder implements BitmapDecoder {
        private final FileDescriptor mFd;

        public FileDescriptorBitmapDecoder(FileDescriptor fd) {
            mFd=fd;
        }

        @Override
        public Bitmap decode(int width, int height) {
            // Same two-pass decode as the file decoder, here on an open descriptor that the caller
            // owns and closes.
            sBitmapOptionsCache.inJustDecodeBounds=true;
            BitmapFactory.decodeFileDescriptor(mFd, null, sBitmapOptionsCache);
            return BitmapFactory.decodeFileDescriptor(mFd, null
                    , AlbumManager.getSampleOpt(sBitmapOptionsCache, width, height));
        }
    }

    /**
     * Returns null for a null uri or when the resolver cannot open it; otherwise the descriptor is
     * closed after decoding, even when the decode gave null.
     */
    public static Bitmap getAlbumBitmap(final Context ctx,final Uri uri,final int w,final int h) {
        Bitmap artwork=null;
        ContentResolver resolver=ctx.getContentResolver();
        if (uri!=null) {
            ParcelFileDescriptor pfd=null;
            try {
                pfd=resolver.openFileDescriptor(uri,"r");
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
                return artwork;
            }
            FileDescriptor fd=pfd.getFileDescriptor();
            FileDescriptorBitmapDecoder decoder=new FileDescriptorBitmapDecoder(fd);
            artwork=getCompressBitmap(decoder, w, h);
            if (pfd!=null) {
                try {
                    pfd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return artwork;
    }

    /**
     * Creates the file if needed and writes the bitmap as a PNG, where the quality value of 100
     * has no effect because PNG is lossless; if creating or opening the file throws, nothing is
     * written.
     */
    public static void saveBitmap(final Bitmap bitmap,final String name) {
        File f=new File(name);
        FileOutputStream fOut=null;
        try {
            f.createNewFile();
            fOut=new FileOutputStream(f);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
        try {
            fOut.flush();
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes at a sampled size, crops to the w:h ratio from the top-left corner, then scales down
     * only when both sides exceed the target. For example, a 400x300 source for 100x100 has a
     * ratio gap of 0.33, so width becomes 300 and a 300x300 crop is taken, which then scales to
     * 100x100.
     */
    public static Bitmap getCompressBitmap(final BitmapDecoder bpDec,final int w,final int h) {
        Bitmap artwork=null;
        Bitmap source=bpDec.decode(w,h);
        if (source!=null) {
            // crop to the requested aspect ratio
            int width=source.getWidth();
            int height=source.getHeight();
            boolean needsCrop=false;
            // Ratios within 0.01 of the target count as equal and are not cropped; a wider source
            // loses width, a taller one loses height.
            if ((float)width/height-(float)w/h>0.01f) {
                width=(int)(height*((float)w/h));
                needsCrop=true;
            } else if ((float)width/height-(float)w/h<-0.01f) {
                height=(int)(width/((float)w/h));
                needsCrop=true;
            }
            if (needsCrop) {
                Bitmap cropped=Bitmap.createBitmap(source,0, 0, width, height, null, true);
                // The old bitmap is recycled only when createBitmap returned a new one, because it
                // may return the source itself.
                if (cropped!=source)
                 source.recycle();
                source=cropped;
            }
            // If either side is not larger than the target, no scaling happens, so small art is
            // never enlarged.
            if (width>w&&height>h) {
                Bitmap scaled=Bitmap.createScaledBitmap(source, w, h, true);
                if (scaled!=source)
                    source.recycle();
                source=scaled;
            }
            artwork=source;
        }
        return artwork;
    }

    public static Drawable getCompressDrawable(final BitmapDecoder bitmapdecoder, final int width, final int height) {
        Drawable drawable=null;
        Bitmap artwork=getCompressBitmap(bitmapdecoder, width, height);
        if (artwork!=null) {
            drawable=new FastBitmapDrawable(artwork);
        }
        return drawable;
    }

    /**
     * For example, a 2000x1500 image requested at 200x200 halves to 1000x750 and then 500x375,
     * both above the target, giving 4; the next halving, to 250x187, stops the loop. A zero or
     * negative request keeps 1.
     */
    private static BitmapFactory.Options getSampleOpt(BitmapFactory.Options opt,final int reqWidth, final int reqHeight) {
        // Calculate inSampleSize
        // Raw height and width of image
        final int height=opt.outHeight;
        final int width=opt.outWidth;
        int inSampleSize=1;
        if (reqWidth>0&&reqHeight>0) {
            int halfHeight=height>>1;
            int halfWidth=width>>1;
            // Calculate the largest inSampleSize value that is a power of 2
            // and keeps both
            // height and width larger than the requested height and width.
            while (halfWidth>reqWidth&&halfHeight>reqHeight) {
                inSampleSize<<=1;
                halfHeight>>=1;
                halfWidth>>=1;
            }
        }
        // Clearing the bounds-only flag here is what makes the caller's next decode produce a
        // bitmap.
        opt.inJustDecodeBounds=false;
        opt.inSampleSize=inSampleSize;
        return opt;
    }

    // compressed pic from a file
    public static Bitmap getXShareArtworkQuick(final File file,final int w,final int h) {
        Bitmap xsharePhoto=null;
        if (file!=null) {
            FileBitmapDecoder fileDecoder=new FileBitmapDecoder(file.getAbsolutePath());
            xsharePhoto=getCompressBitmap(fileDecoder, w, h);
        }
        return xsharePhoto;
    }

    // use the album meta file
    private static Bitmap getXShareArtworkQuick(final String album,final String artist,final int w,final int h) {
        return getXShareArtworkQuick(MusicMetaManager.getFile(album, artist, "album"),w,h);
    }

    /**
     * True only when the provider opens an entry for this album and its header reports a positive
     * width and height; no pixels are decoded.
     */
    public static boolean isArtworkQuickExist(Context ctx,long albumid){
        boolean bRet=false;
        ContentResolver resolver=ctx.getContentResolver();
        Uri uri=ContentUris.withAppendedId(sArtworkUri, albumid);
        if (uri!=null) {
            ParcelFileDescriptor pfd=null;
            try {
                pfd=resolver.openFileDescriptor(uri,"r");
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
                return bRet;
            }
            // Options of this call alone, as other threads decode with the shared ones; their sizes
            // start at zero, so a failed decode is not read as success.
            BitmapFactory.Options options=new BitmapFactory.Options();
            options.inJustDecodeBounds=true;
            FileDescriptor fd=pfd.getFileDescriptor();
            BitmapFactory.decodeFileDescriptor(fd,null, options);
            if(options.outHeight>0&&options.outWidth>0){
                bRet=true;
            }
            if (null!=pfd) {
                try {
                    pfd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        return bRet;
    }

    /**
     * Same flow as getAlbumBitmap, for the provider entry of the given album id; errors while
     * closing are ignored.
     */
    private static Bitmap getArtworkQuick(final Context ctx,long albumid,final int w,final int h) {
        Bitmap artwork=null;
        ContentResolver resolver=ctx.getContentResolver();
        Uri uri=ContentUris.withAppendedId(sArtworkUri, albumid);
        if (uri!=null) {
            ParcelFileDescriptor pfd=null;
            try {
                pfd=resolver.openFileDescriptor(uri,"r");
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
                return artwork;
            }
            FileDescriptor fd=pfd.getFileDescriptor();
            FileDescriptorBitmapDecoder decoder=new FileDescriptorBitmapDecoder(fd);
            artwork=getCompressBitmap(decoder, w, h);
            if (null!=pfd) {
                try {
                    pfd.close();
                } catch (IOException e) {
                }
            }
        }

        return artwork;
    }

    /**
     * bQueryImageMeta chooses the album meta file, found by album and artist name; otherwise the
     * MediaStore art for albumid is used. Either way, null is returned when no bitmap loads.
     */
    public static Drawable getCachedArtwork(Context ctx,long albumid,final String album,final String artist,final int w,final int h
            ,boolean bQueryImageMeta){
        Bitmap bitmap=null;
        Drawable drawable=null;
        if(bQueryImageMeta){
           bitmap=getXShareArtworkQuick(album,artist,w,h);
        }else{
            bitmap=getArtworkQuick(ctx,albumid,w,h);
        }
        if(bitmap!=null)
           drawable=new BitmapDrawable(bitmap);
        return drawable;
     }

    /**
     * Decodes the meta file at full size as ARGB_8888 with no sampling or cropping; it is skipped
     * only when both album and artist are empty.
     */
    public static Bitmap getXShareArtwork(final String album,final String artist) {
        Bitmap bp=null;
        if (!TextUtils.isEmpty(album)||!TextUtils.isEmpty(artist)) {
            bp=BitmapFactory.decodeFile(MusicMetaManager.getFileName(album, artist,"album"), sBitmapOptions);
        }
        return bp;
    }
}
