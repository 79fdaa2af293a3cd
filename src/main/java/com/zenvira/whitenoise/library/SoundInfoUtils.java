package com.zenvira.whitenoise.library;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.RemoteViews;

import androidx.palette.graphics.Palette;

import com.dd.plist.NSDictionary;
import com.squareup.picasso.Target;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.zenvira.library.Log;
import com.zenvira.library.utils.ImageUtils;
import com.zenvira.library.utils.ImageUtils.Size;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.common.DictionaryObject;
import com.zenvira.whitenoise.common.SoundInfo;
import com.zenvira.whitenoise.common.SoundScene;
import com.zenvira.whitenoise.common.WhiteNoiseData;
import com.zenvira.whitenoise.common.WhiteNoiseData.WNDFileHeader;
import com.zenvira.whitenoise.common.WhiteNoiseData.WNDSoundHeader;

import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SoundInfoUtils {
	// Constants
	private final static String LOG_TAG = "SoundInfoUtils";
	public static String SOUND_FILTER = "";
	public final static int PHOTO_LOW_WIDTH = 320;
	public final static int PHOTO_LOW_HEIGHT = 480;
	public final static int PHOTO_MED_WIDTH = 640;
	public final static int PHOTO_MED_HEIGHT = 960;
	public final static int PHOTO_HIGH_WIDTH = 576;
	public final static int PHOTO_HIGH_HEIGHT = 1024;
	public final static int THUMBNAIL_SIZE = 48;
	public static int DEFAULT_SAMPLE_RATE = 22050;
	private final static String[] SUPPORTED_SOUND_TYPES = new String[] {
		".wnd", ".caf", ".wav"
	};
	private final static String[] SUPPORTED_IMAGE_TYPES = new String[] {
		".jpg", ".jpeg", ".png"
	};
	

	/*
	 * Calculates the frame to crop an image down to an image at given size, The rect returned
	 * contains the coordinates for the crop rect required of the image. The crop rect returned
	 * always retains the aspect of the given image size.
	 * 
	 * Note: Rectangle coordinates are assumed to be a flat 2D rectangle and therefore no rotation
	 * of coordinates is handled
	 * 
	 * Crop coordinates relativity
	 * Focus points tX and tY refer to relative coordinates. It is assumed that 0,0 is the top-left corner
	 * of the rectangle passed in and 1,1 is the bottom right. The returned rect is relative to the
	 * top-left corner of the rectangle passed in.
	 * 
	 * @param bitmapRect Rectangle to crop (such as a bitmap rect)
	 * @param imageSize New image size calculated
	 * @param tX X coordinate to focus (0-1 range, otherwise defaults to 0.5)
	 * @param tY Y coordinate to focus (0-1 range, otherwise defaults to 0.5)
	 * @return New rectangle coordinates to crop bitmap
	 */
	static public Rect calculateCutFrame(RectF bitmapRect, Size imageSize, float tX, float tY) {
		// Example: a 1000x800 bitmap cut for a 576x1024 target at focus 0.5,0.5 gives scale
		// min(1.736, 0.781) = 0.781, a 450x800 frame and a focus point of 500,400. The frame is
		// offset to 275,0, which yields (275, 0, 725, 800).
		int bitmapWidth = (int) bitmapRect.width();
		int bitmapHeight = (int) bitmapRect.height();
		
		// Null is the failure result; every caller shown checks for it before cutting.
		if(bitmapWidth <= 0 || bitmapHeight <= 0 || imageSize == null || imageSize.width <= 0 || imageSize.height <= 0) {
			Log.e(LOG_TAG, "Failed to calculate image frame: invalid bitmap options or size parameters!");
			return null;
		}
		
		// Each axis is checked on its own, so one out-of-range focus value falls back to the
		// centre while the other is kept.
		if(tY > 1 || tY < 0) {
			tY = .5f;
		}
		
		if(tX > 1 || tX < 0) {
			tX = .5f;
		}
		
		// Turn the focus points into actual coordinates
		int centerX = Math.round((float) bitmapWidth * tX);
		int centerY = Math.round((float) bitmapHeight * tY);
		
		// Resize in cases where its too big
		float scaleX = (float) bitmapWidth / (float) imageSize.width;
		float scaleY = (float) bitmapHeight / (float) imageSize.height;
		// The smaller ratio gives the largest frame with the target's aspect that still fits
		// inside the bitmap on both axes.
		float scale = (scaleX < scaleY ? scaleX : scaleY); // smallest scale to fit
		
		// Scale the target size
		int scaledWidth = Math.round(((float) imageSize.width * scale));
		int scaledHeight = Math.round(((float) imageSize.height * scale));
		Rect nextRect = new Rect(0, 0, scaledWidth, scaledHeight);
		
		// Calculate coordinates for where to place the image
		int nextLeft = 0;
		int nextTop = 0;
		int sourceLeft = 0;
		int sourceTop = 0;
		int maxLeft = bitmapWidth - scaledWidth;
		int maxTop = bitmapHeight - scaledHeight;
		
		// Calculate coordinate for crop left
		int nextCenterX = nextRect.centerX();
		int nextCenterY = nextRect.centerY();
		int deltaLeft = centerX - nextCenterX;
		int deltaTop = centerY - nextCenterY;
		
		
		// The frame is centred on the focus point and then clamped to 0..maxLeft, so a focus near
		// an edge slides the frame inward rather than past the bitmap.
		nextLeft = sourceLeft + deltaLeft;
		if(nextLeft < 0) {
			nextLeft = 0;
		} else if(nextLeft > maxLeft) {
			nextLeft = maxLeft;
		}
		
		nextTop = sourceTop + deltaTop;
		if(nextTop < 0) {
			nextTop = 0;
		} else if(nextTop > maxTop) {
			nextTop = maxTop;
		}
		
		// Got left crop coord
		nextRect.offsetTo(nextLeft, nextTop);
		
		// These clamps keep every edge within 0..bitmapWidth and 0..bitmapHeight whatever the
		// arithmetic above produced.
		if(nextRect.left < 0) {
			nextRect.left = 0;
		}
		
		if(nextRect.top < 0) {
			nextRect.top = 0;
		}
		
		if(nextRect.right > bitmapWidth) {
			nextRect.right = bitmapWidth;
		}
		
		if(nextRect.bottom > bitmapHeight) {
			nextRect.bottom = bitmapHeight;
		}
		
		return nextRect;
	}

	// True if a sound can be removed from this installation
	static public boolean canDelete(Context context, SoundInfo info) {
		// Not deleteable if stock counterpart
		if(isAsset(context, info))
			return false;
		
		String path = findAudioFileWithName(context, info.getFilename());
		return canDeleteAudio(context, path);
	}
	
	static public boolean canDeleteAudio(Context context, String path) {
		if(context == null || path == null || path.length() == 0)
			return false;
		
		int type = getAudioType(path);
		// Only WND files can be detected as imports
		if(type == 2) {
			// The type check above closed its stream, so the file is opened again from the
			// start for parsing.
			try (InputStream is = createFileStream(path)) {
				WhiteNoiseData data = new WhiteNoiseData(context, is);
				if(!data.isValid())
					return false;
				
				// Flag 1 marks an imported sound
				int soundType = data.getFlags();
				return (soundType == 1);
			} catch(Exception e) {
				Log.logException(LOG_TAG, "Error reading file", e);
			}
		}
		
		return false;
	}
	
	static public boolean canDeleteOrShare(Context context, SoundScene scene) {
		// Mix can always be Share
		// Sound that is import can be deleted or shared
		// Content type 0 is a single sound, 1 is a mix
		
		if(scene.getContentType() == SoundScene.CONTENT_SOUND) {
			// A single-sound scene with other than exactly one sound falls through to the check
			// below and returns false.
			if(scene.getAllSounds().size() == 1) {
				SoundInfo info = scene.getAllSounds().get(0);
				return canDelete(context, info);
			}
		}
		
		// Only a mix gets true here; any other content type gets false.
		return (scene.getContentType() == SoundScene.CONTENT_MIX);
	}
	
	static public boolean canEdit(Context context, SoundScene scene) {
		if(scene == null)
			return false;
		
		if(scene.getContentType() == SoundScene.CONTENT_SOUND) {
			if(scene.getSoundCount() == 1) {
				SoundInfo info = scene.getSound(0);
				return canEdit(context, info);
			}
		}
		
		return (scene.getContentType() == SoundScene.CONTENT_MIX);
	}

	static public boolean canPlay(Context context, String path) {
		int audioType = getAudioType(path);
		
		if(audioType == 2) {
			// A fresh stream is needed because the type probe consumed and closed its own.
			try (InputStream is = createFileStream(path)) {
				WhiteNoiseData data = new WhiteNoiseData(context, is);
				if(!data.isValid())
					return false;
				
				// Play support only goes up to version 2
				int version = data.getVersion();
				if(version > 2)
					return false;
					
			} catch(Exception e) {
				Log.logException(LOG_TAG, "Error reading file", e);
				return false;
			}
		} else if(audioType == 3) {
			// Unknown types cannot be played
			return false;
		}
		
		return true;
	}
	
	public static boolean canUploadScene(Context context, SoundScene scene) {
		return (context != null && scene != null) && (scene.isMix() || scene.isSound()) && (!isStockSound(context, scene) && !isMarketSound(scene));
	}
	
	/*
	 * Safely closes an asset file descriptor
	 * @param fd Asset file descriptor to close
	 */
	static public void closeAssetFd(AssetFileDescriptor fd) {
		if(fd != null) {
			try {
				fd.close();
			} catch(Exception e) {
				Log.e(LOG_TAG, "Failed to close asset file descriptor: " + e.getMessage());
			}
		}
	}
	

	/*
	 * Creates an audio thread that streams the given sound
	 * @param context
	 * @param info
	 * @param loop
	 * @return Audio thread with its input set
	 */
	public static AudioThread createAudioThread(Context context, SoundInfo info, int loop) throws Exception {
		// The type probe opens and closes its own stream, so the stream opened next starts again
		// at byte 0.
		int audioType = getAudioType(context, info);
		if(audioType == 3)
			throw new Exception("Failed to get audio type");
			
		// Open the stream
		InputStream is = createFileStream(context, info);
		if(is == null)
			throw new Exception("Failed to get audio stream");
			
		// Create the thread to handle the audio
		int samplesPerSec = DEFAULT_SAMPLE_RATE;
		// The full stream size is the sound length unless a branch below replaces it. WND uses the
		// size from the sound header instead.
		int soundLength = is.available();
		double soundDuration = 0.0; // 0 if unknown
		
		if(audioType == 1) {
			// Skip the 44 byte WAV header
			is = new PartialStream(is, 44, soundLength-44);
			// A WAV file is taken to have exactly a 44-byte header. For example, an 88244-byte
			// file yields 88200 bytes of samples.
			soundLength -= 44;
		} else if(audioType == 0) {
			CAFStream cafStream = new CAFStream(is);
			samplesPerSec = cafStream.SamplesPerSec;
			is = cafStream;
		} else if(audioType == 2) {
			WhiteNoiseData data = new WhiteNoiseData(context, is);
			WNDSoundHeader sound = data.getSound(info.getSoundIndex());
			samplesPerSec = sound.rate;
			// For WND the length and duration come from the header of the info's sound, not from
			// the file size.
			soundLength = sound.soundSize;
			soundDuration = data.getDuration(info.getSoundIndex());
			// Format 2 holds CAF data, format 1 holds PCM data
			if(sound.format == 2) {
				is = new CAFStream(sound, is);
			} else if(sound.format == 1) {
				is = new PartialStream(is, sound.offset, sound.dataSize);
			} else {
				Log.e(LOG_TAG, "Attempted to play unknown format: " + sound.format);
				throw new Exception("Unknown audio format");
			}
		}
		
		AudioThread audio = new AudioThread(info, loop, samplesPerSec);
		int bufferSize = audio.getBufferSize();
		audio.setLength(soundLength);
		audio.setDuration(soundDuration);
		
		int newPriority = Thread.MAX_PRIORITY;
		
		// The input buffer holds four of the thread's buffers.
		TMBufferedInputStream input = new TMBufferedInputStream(is, bufferSize*4);
		int oldPriority = audio.getPriority();
		// Priority is raised before the input is attached. The thread is not started here; the
		// caller starts it.
		audio.setPriority(newPriority);
		audio.setInput(input);
		
		Log.d(LOG_TAG, "AudioThread priority changed from: " + oldPriority + " to: " + newPriority);
		
		return audio;
	}
	
	/**
	 * Rotating (0,0,w,h) about the origin by 90 degrees yields a rect of width h and height w at
	 * negative x. calculateCutFrame reads only width and height, so the offset does not matter.
	 */
	private static RectF createBitmapRectF(BitmapFactory.Options opts, int degrees) {
		RectF rect = new RectF(0, 0, opts.outWidth, opts.outHeight);
		Matrix m = new Matrix();
		m.setRotate(degrees);
		m.mapRect(rect);
		return rect;
	}
	
	/*
	 * Creates a cut bitmap img for some bitmap.
	 * 
	 * @param src Original source image to rescale to dstBmp
	 * @param dst Destination rect where to place the newly cropped image
	 * @param frame Rectangle to use as frame of src image. This represents the source rectangle to crop
	 * @return Converted bitmap for specified size
	 */
	static public Bitmap createCutBitmap(Bitmap src, Rect dst, Rect frame) {
		return createCutBitmap(src, dst, frame, null);
	}
	
	/*
	 * Create a new stream to an audio file on disk
	 * 
	 * @param path to audio file
	 * @return Open input stream to audio file
	 */
	static public InputStream createFileStream(String filePath) {
		try {
			// A null or empty path returns null without an exception. Open failures are logged and
			// also return null.
			if(filePath != null && filePath.length() != 0) {
				RandomAccessFile raf = new RandomAccessFile(filePath, "r");
				return new RAFStream(raf);
			}
		} catch (Exception e) {
			Log.logException(LOG_TAG, "Failed to open audio stream for: " + filePath, e);
		}
		
		return null;	
	}
	
	/* 
	 * Creates image for a scene of a given size
	 * Returns default generated image
	 */
	public static Bitmap createImageForSceneForSize(Context context, SoundScene scene, Size size) {
		List<SoundInfo> soundsList = scene.getUniqueSounds();
		if(soundsList.size() <= 0)
			return null;
		
		int width = size.width;
		int height = size.height;
		Log.d(LOG_TAG, "Creating image for " + scene.getLabel() + " of size " + width + "x" + height + " sounds: " + soundsList.size());
		float density = context.getResources().getDisplayMetrics().density;
		// One dp in pixels. At density 2.0 it is 2; at density 0.75 the cast truncates it to 0.
		int gap = (int) (1.0f * density); // 1dp in pixels
		
		List<Rect> croplist = new ArrayList<Rect>();
		// Four or more sounds give four quadrants plus a square centred over the middle, five
		// rects in all. Example at 576x1024 with a gap of 2: quadrants (0,0,288,512),
		// (290,0,578,512), (0,514,288,1026) and (290,514,578,1026), and the centre square
		// (144,368,432,656).
		if(soundsList.size() >= 4) {
			int w = width/2;
			int h = height/2;
			
			Rect cr = new Rect(0, 0, w, h);
			croplist.add(cr);
			
			cr = new Rect(cr.width() + gap, 0, cr.width() + w + gap, h);
			croplist.add(cr);
			
			cr = new Rect(0, cr.height() + gap, w, cr.height() + h + gap);
			croplist.add(cr);
			
			cr = new Rect(croplist.get(1).width() + gap, croplist.get(2).height() + gap, croplist.get(1).width() + w + gap, croplist.get(2).height() + h + gap);
			croplist.add(cr);
			
			// Add cut in the center
			int diameter = Math.min(w, h);
			int x = w - (diameter/2);
			int y = h - (diameter/2);
			cr = new Rect(x, y, x + diameter, y + diameter);
			croplist.add(cr);
			
		} else if(soundsList.size() == 3) {
			// Three sounds give full-width horizontal bands. With a height of 1024 and a gap of 2
			// each band is 341 tall, starting at 0, 343 and 686.
			int h = height / soundsList.size();
			
			Rect cr = new Rect(0, 0, width, h);
			croplist.add(cr);
			
			cr = new Rect(0, cr.height() + gap, width, cr.height() + h + gap);
			croplist.add(cr);
			
			cr = new Rect(0, (cr.height() + gap)*2, width, (cr.height() + gap)*2 + h);
			croplist.add(cr);
		} else if(soundsList.size() == 2) {
			// Two sounds give vertical columns. With a width of 576 and a gap of 2 each column is
			// 288 wide, starting at 0 and 290.
			int w = width / soundsList.size();
			
			Rect cr = new Rect(0, 0, w, height);
			croplist.add(cr);
			
			cr = new Rect(cr.width() + gap, 0, cr.width() + w + gap, height);
			croplist.add(cr);
			
			cr = new Rect((cr.width() + gap)*2, 0, (cr.width() + gap)*2 + w, height);
			croplist.add(cr);
		} else {
			Rect cr = new Rect(0, 0, width, height);
			croplist.add(cr);
		}
		
		Bitmap gen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		if(gen == null)
			return null;
		
		Canvas canvas = new Canvas(gen);
        // Black shows through the gaps and through any slot whose photo could not be loaded.
        canvas.drawColor(Color.BLACK);
        
        for(int i = 0; i < soundsList.size(); i++) {
    		SoundInfo info = soundsList.get(i);
    		Rect croprect = croplist.get(i);
    		Bitmap photo = null;
    		Size cropsize = new Size(croprect.width(), croprect.height());
    		float focusX = info.getFocusX();
    		float focusY = info.getFocusY();
    		
    		if(isAsset(context, info)) {
    			photo = createResizedImageFromAsset(context, info.getFilename(), cropsize, focusX, focusY);
    		} else {
    			String path = findImageForSound(context, info);
    			if(path != null) {
    				photo = createResizedImage(path, cropsize, focusX, focusY);
    			} else {
    				// Get default Photo
    				String name = (isSoundMissing(context, info) ? "missing_photo" : "default_photo");
    				// A sound whose audio is gone gets the missing placeholder; otherwise it gets
    				// the default one.
    				Bitmap def = getDefaultPhotoWithName(context, name, cropsize, null);
    				if(def != null) {
    					photo = createResizedImage(def, cropsize, 0.5f, 0.5f, 0);
    					// The resized result is a new bitmap, so the source placeholder can be
    					// recycled right away.
    					ImageUtils.recycleBitmapIfNeeded(def);
    				}
    			}
    		}
    		
    		if(photo != null) {
    			// The fifth rect is the centre square drawn over the quadrants. The stroke is
    			// 2*gap wide and centred on the rect edge. The bitmap drawn next covers the inner
    			// half, which leaves a black outline one gap wide around it.
    			if(i+1 == 5) {
    				// Draw black border around the center cut
    				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	    	    paint.setStyle(Paint.Style.STROKE);
    	    	    paint.setStrokeWidth(gap*2);
    	    	    paint.setColor(Color.BLACK);
    	    	    canvas.save();
    	    	    canvas.drawRect(croprect, paint);
    	    	    canvas.restore();
    			}
    			
    			canvas.save();
        		canvas.drawBitmap(photo, null, croprect, null);
        		canvas.restore();
    			ImageUtils.recycleBitmapIfNeeded(photo);
    		} else {
    			Log.w(LOG_TAG, "Failed to find photo for sound: " + info.getUUID() + "!");
    		}
    	}
		
		return gen;
		
		
	}
	
	public static SoundInfo createNewSoundInfo(Context context, String recordingVersion) {
		String uid = Utils.genUUID();
		// The stored filename is the new uid with a leading dot.
		String filename = "." +uid;
		SoundInfo sound = new SoundInfo();
		sound.getDictionary().put("uid", uid);
		sound.getDictionary().put("filename", filename);
		
		// Setup device ID
		sound.getDictionary().put("deviceid", Utils.getDeviceId(context));
		
		// Setup language
		String language = Utils.getCurrentLanguageId();
		// Language and source are only stored when they are non-empty.
		if(!language.isEmpty()) {
			sound.getDictionary().put("language", language);
		}
		
		// Setup the source
		if(recordingVersion != null && !recordingVersion.isEmpty()) {
			sound.getDictionary().put("source", recordingVersion);
		}
		
		return sound;
	}
	
	private static RequestCreator createPicassoRequestForImage(Context context, SoundScene scene, int viewWidth, int viewHeight, boolean placeholder) {
		String uuid = scene.getUUID();
		
		Uri.Builder builder = new Uri.Builder();
		builder.scheme("whitenoise").authority("image").appendPath(uuid)
			.appendQueryParameter("vw", String.valueOf(viewWidth))
			.appendQueryParameter("vh", String.valueOf(viewHeight));
		
		Uri uri = builder.build();
		RequestCreator creator = Picasso.get().load(uri);
		
		if(placeholder) {
			int color = getTintColorForScene(context, scene);
			// The placeholder is the tint at half brightness and opaque. For example, 0xff80a0c0
			// becomes RGB 64,80,96.
			color = Color.argb(255, Color.red(color)/2, Color.green(color)/2, Color.blue(color)/2);
			creator.placeholder(new ColorDrawable(color));
			creator.error(R.drawable.default_photo);
		} else {
			// Disable placeholders
			creator.noPlaceholder();
		}
		
		return creator;
	}
	
	private static RequestCreator createPicassoRequestForThumbnail(Context context, SoundScene scene, int viewSize, boolean rounded, boolean placeholder) {
		String uuid = scene.getUUID();
		
		Uri.Builder builder = new Uri.Builder();
		builder.scheme("whitenoise").authority("thumb").appendPath(uuid)
			.appendQueryParameter("s", String.valueOf(viewSize))
			.appendQueryParameter("rounded", String.valueOf(rounded ? 1 : 0));
		
		Uri uri = builder.build();
		RequestCreator creator = Picasso.get().load(uri);
		
		if(placeholder) {
			int color = getTintColorForScene(context, scene);
			color = Color.argb(255, Color.red(color)/2, Color.green(color)/2, Color.blue(color)/2);
			Drawable usePlaceholder = null;
			if(rounded) {
				OvalShape oval = new OvalShape();
				// The oval is sized to the view so the placeholder has the same shape as a rounded
				// thumbnail.
				oval.resize(viewSize, viewSize);
				usePlaceholder = new ShapeDrawable(oval);
				((ShapeDrawable) usePlaceholder).getPaint().setColor(color);
			} else {
				usePlaceholder = new ColorDrawable(color);
			}
			
			creator.placeholder(usePlaceholder);
			creator.error(R.drawable.default_thumb);
		} else {
			// Disable placeholders
			creator.noPlaceholder();
		}
		
		return creator;
	}
	
	/*
	 * Create a resized image from some source bitmap
	 * 
	 * @param bitmap Source source image to rescale to dstBmp
	 * @param dstSize Destination size to place the newly cropped image
	 * @param tX X coordinate to focus (some range between 0 and 1)
	 * @param tY Y coordinate to focus (some range between 0 and 1)
	 * @param rotation Number of degrees the image is currently rotated
	 * @return Converted bitmap for specified size
	 */
	public static Bitmap createResizedImage(Bitmap bitmap, Size dstSize, float tX, float tY, int rotation) {
		System.gc();
		
		if(bitmap == null)
			return null;
		
		// Create bitmap options from bitmap source
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.outWidth = bitmap.getWidth();
		opts.outHeight = bitmap.getHeight();
		
		// Caculate the destination cut frame
		RectF imageRect = createBitmapRectF(opts, rotation);
		Rect frame = calculateCutFrame(imageRect, dstSize, tX, tY);
		if(frame == null)
			return null;
		
		Rect targetRect = new Rect(0, 0, dstSize.width, dstSize.height);
		return createCutBitmap(bitmap, targetRect, frame);
	}
	
	/*
	 * Create an resized image from an asset at a specified dstSize. The cropped image focus will be taken by using
	 * the focus points tX and tY.
	 * 
	 * @param context Current context
	 * @param filename Name of asset file
	 * @param dstSize Size of the resulting bitmap to crop the asset image into
	 * @param tX Focus X coordinate of the asset
	 * @param tY Focus Y coordinate of the asset
	 * @return The newly cropped image fit to dstSize
	 */
	static public Bitmap createResizedImageFromAsset(Context context, String filename, Size dstSize, float tX, float tY) {
		return createResizedImageFromAsset(context, filename, dstSize, tX, tY, null);
	}
	
	public static Bitmap createResizedImage(Context context, int resId, Size dstSize, float tX, float tY) {
		System.gc();
		
		// Create bitmap options from bitmap source
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		opts.inScaled = false;
		BitmapFactory.decodeResource(context.getResources(), resId, opts);
		
		// Images smaller than 100 pixels on either side are rejected.
		if(opts.outWidth < 100 || opts.outHeight < 100)
			return null;
		
		opts.inSampleSize = ImageUtils.calculateInSampleSize(opts, dstSize.width, dstSize.height);
		// Refreshes outWidth and outHeight to the sampled size so the crop frame matches the
		// bitmap decoded next.
		BitmapFactory.decodeResource(context.getResources(), resId, opts);
		
		opts.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId, opts);
		if(bitmap == null)
			return null;
		
		Bitmap dst = createResizedImage(bitmap, dstSize, tX, tY, 0);
		ImageUtils.recycleBitmapIfNeeded(bitmap);    
        return dst;
	}
	
	private static Bitmap createThumbBitmap(Bitmap bitmap, Size dstSize, boolean rounded) {
		if(bitmap == null)
			return null;
		
		final int color = 0xff505050;
		Paint paint = new Paint();
		// Non-positive sizes are replaced with 80 on the caller's Size object itself.
		if(dstSize.width <= 0)
			dstSize.width = 80;
		if(dstSize.height <= 0)
			dstSize.height = 80;
		
		// The thumbnail is always square and uses the width for both sides. For example, a
		// 96-pixel target gives 96x96.
		Bitmap dst = Bitmap.createBitmap(dstSize.width, dstSize.width, Bitmap.Config.ARGB_8888);
        if(dst == null)
        	return null;
        
        Canvas canvas = new Canvas(dst);
        // Black at alpha 1 of 255, so the area outside the circle stays almost fully transparent.
        canvas.drawARGB(1, 0, 0, 0);
	    
	    if(rounded) {
		    paint.setColor(color);
		    paint.setAntiAlias(true);
		    paint.setFilterBitmap(true);
		    
		    float radius = ((float) dstSize.width)/2.f;
		    canvas.drawCircle(radius, radius, radius, paint);
		    // SRC_IN keeps bitmap pixels only where the circle was painted, which gives the round
		    // crop.
		    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	    }
	    
	    Rect imgRect = new Rect(0, 0, dstSize.width, dstSize.width);
	    canvas.drawBitmap(bitmap, null, imgRect, paint);
	    
	    // The input bitmap is recycled here. Callers must not use it afterwards, and that includes
	    // the bitmap passed to createThumbImageFromImage.
	    if(!bitmap.isRecycled())
	    	bitmap.recycle();
	    
	    return dst;
	}
	
	/*
	 * Create thumbnail icon for image
	 * 
	 * @param context Application context
	 * @param path Path to image on disk
	 * @param iconSize Size in dp
	 * @return Created thumbnail icon
	 */
	static public Bitmap createThumbImageFromFile(Context context, String path, int iconSize, float tX, float tY, boolean rounded) {
		int targetSize = (int) Utils.getPixelsForDensity(context, (iconSize > 0 ? iconSize : THUMBNAIL_SIZE));
		Size dstSize = new Size(targetSize, targetSize);
		Bitmap bitmap = createResizedImage(path, dstSize, tX, tY);
		if(bitmap == null)
			return null;
		
		return createThumbBitmap(bitmap, dstSize, rounded);
	}
	
	static public Bitmap createThumbImageFromImage(Context context, Bitmap bitmap, int iconSize, float tX, float tY, boolean rounded) {
		int targetSize = (int) Utils.getPixelsForDensity(context, (iconSize == 0 ? THUMBNAIL_SIZE : iconSize));
		Size dstSize = new Size(targetSize, targetSize);
		return createThumbBitmap(bitmap, dstSize, rounded);
	}
	
	static public Bitmap createThumbImageFromResource(Context context, int resId, int iconSize, float tX, float tY, boolean rounded) {
		if(resId == 0)
			return null;
		
		int targetSize = (int) Utils.getPixelsForDensity(context, (iconSize > 0 ? iconSize : THUMBNAIL_SIZE));
		Size dstSize = new Size(targetSize, targetSize);
		Bitmap bitmap = createResizedImage(context, resId, dstSize, tX, tY);
		if(bitmap == null)
			return null;
		
		return createThumbBitmap(bitmap, dstSize, rounded);
	}
	
	/**
	 * Only a .jpg under sounds/ counts as an asset image.
	 */
	public static String findAssetImagePath(Context context, SoundInfo info) {
		String baseName = info.getFilename();
		String filename = baseName + ".jpg";
		String fullPath = "sounds/" + filename;
		if(tryOpenAsset(context, fullPath))
			return fullPath;

		return null;
	}

	static public String findAssetSoundPath(Context context, SoundInfo info) {
		// The extension loop is the outer one, so the probe order is sounds/x.wnd, alarms/x.wnd,
		// sounds/x.caf and so on. That is up to six asset opens per call, and isAsset pays them
		// every time.
		for(int i = 0; i < SUPPORTED_SOUND_TYPES.length; i++) {
			String baseName = info.getFilename();
			String filename = baseName + SUPPORTED_SOUND_TYPES[i];
			String fullPath = "sounds/" + filename;
			String fullPathAlarm = "alarms/" + filename;
			
			if(tryOpenAsset(context, fullPath)) {
				return fullPath;
			} else if(tryOpenAsset(context, fullPathAlarm)) {
				return fullPathAlarm;
			}
		}

		return null;
	}
	
	/*
	 * Find the best matching audio file for some sound info, null if no audio path found
	 * @param context Application context
	 * @param info Some sound info object to lookup
	 * @return Path to sounds audio on disk
	 */
	static public String findAudioFile(Context context, SoundInfo info) {
		String assetPath = findAssetSoundPath(context, info);
		if(assetPath != null && assetPath.length() > 0)
			return assetPath;
		
		return findAudioFileWithName(context, info.getFilename());
	}
	
	public static String findAudioFileInDirectory(String directory, String baseName) {
		for(int i = 0; i < SUPPORTED_SOUND_TYPES.length; i++) {
			String filename = baseName + SUPPORTED_SOUND_TYPES[i];
			File f = new File(directory, filename);
			if(f.exists()) {
				return f.getAbsolutePath();
			}
		}
		
		return null;
	}
	
	static public String findAudioFileWithName(Context context, String baseName) {
		if(context == null || baseName == null || baseName.length() == 0)
			return null;
		
		String legacyDataPath = Utils.getLegacyDataDir(context);
		String dataPath = Utils.getDataDir(context);
		String publicPath = context.getFilesDir().getAbsolutePath();
		
		// The first match wins: data dir, then the files dir, then the legacy dir. Within each dir
		// .wnd is checked before .caf and before .wav.
		String file = findAudioFileInDirectory(dataPath, baseName);
		if(file != null)
			return file;
		
		file = findAudioFileInDirectory(publicPath, baseName);
		if(file != null)
			return file;
		
		file = findAudioFileInDirectory(legacyDataPath, baseName);
		if(file != null)
			return file;
		
		return null;
	}
	
	public static  String findGeneratedImageFile(Context context, String baseName) {
		if(context == null || baseName == null || baseName.length() == 0)
			return null;
		
		String legacyDataFile = Utils.getLegacyDataDirWithFile(context, baseName);
		String originalDataFile = Utils.getDataDirWithFile(context, baseName);
		String cacheFile = Utils.getCacheDirWithFile(context, "photos", baseName);
		
		// The extension order comes before the location, so a .jpg in the cache is found before a
		// .png in the data dir.
		for(int i = 0; i < SUPPORTED_IMAGE_TYPES.length; i++) {
			String filename = originalDataFile + SUPPORTED_IMAGE_TYPES[i];
			File f = new File(filename);
			if(f.exists()) {
				return filename;
			}
			
			filename = legacyDataFile + SUPPORTED_IMAGE_TYPES[i];
			f = new File(filename);
			if(f.exists()) {
				return filename;
			}
			
			
			filename = cacheFile + SUPPORTED_IMAGE_TYPES[i];
			f = new File(filename);
			if(f.exists()) {
				return filename;
			}
		}
		
		return null;
	}
	
	static private String findImageFile(Context context, String baseName) {
		if(context == null || baseName == null || baseName.length() == 0)
			return null;
		
		String legacyDataFile = Utils.getLegacyDataDirWithFile(context, baseName);
		String originalDataFile = Utils.getDataDirWithFile(context, baseName);
		
		for(int i = 0; i < SUPPORTED_IMAGE_TYPES.length; i++) {
			String filename = originalDataFile + SUPPORTED_IMAGE_TYPES[i];
			File f = new File(filename);
			if(f.exists()) {
				return filename;
			}
			
			filename = legacyDataFile + SUPPORTED_IMAGE_TYPES[i];
			f = new File(filename);
			if(f.exists()) {
				return filename;
			}
		}
		
		return null;
	}
	
	/*
	 * Find scene image on disk. This checks under both the data dir
	 * and the legacy data dir.
	 * 
	 * @param context
	 * @param scene
	 * @return Photo for the scene, null if not found
	 */
	static public String findImageForScene(Context context, SoundScene scene) {
		if(context == null || scene == null)
			return null;
		
		// Scenes have their own special images identified by
		// their filename
		String name = scene.getFilename();
		String legacyName = scene.getLegacyFilename();
		String filename = findImageFile(context, name);
		if(filename != null && filename.length() > 0) 
			return filename;
		
		filename = findImageFile(context, legacyName);
		if(filename != null && filename.length() > 0) 
			return filename;

		return null;
	}
	
	static public String findImageForSound(Context context, SoundInfo info) {
		if(context != null && info != null) {
			return findImageFile(context, info.getFilename());
		}
		
		return null;
	}
	
	public static List<File> findImportsForMissingSounds(Context context, SoundScene scene) {
		if(context == null || scene == null)
			return new ArrayList<File>();
		
		List<File> files = new ArrayList<File>();
		List<SoundInfo> missing = findMissingSoundsInScene(context, scene);
		for(SoundInfo info : missing) {
			// Imports are matched by the share name built from the label, ignoring case. Several
			// inbox files can match one sound.
			String targetName = WhiteNoiseShare.createShareNameFromLabel(info.getLabel(), "wna");
			List<File> inbox = WhiteNoiseShare.getImportAbsoluteFileList(context);
			for(File imported : inbox) {
				if(imported.getName().equalsIgnoreCase(targetName)) {
					files.add(imported);
				}
			}
		}
		
		return files;
	}
	
	public static List<SoundInfo> findMissingSoundsInScene(Context context, SoundScene scene) {
		List<SoundInfo> missing = new ArrayList<SoundInfo>();
		List<SoundInfo> sounds = scene.getAllSounds();
		for(int i = 0; i < sounds.size(); i++) {
			SoundInfo info = sounds.get(i);
			if(isSoundMissing(context, info)) {
				missing.add(info);
			}
		}
		
		return missing;
	}
	
	public static String findThumbImageFile(Context context, String baseName) {
		if(context == null || baseName == null || baseName.length() == 0)
			return null;
		
		String legacyDataFile = Utils.getLegacyDataDirWithFile(context, baseName);
		String originalDataFile = Utils.getDataDirWithFile(context, baseName);
		String cacheFile = Utils.getCacheDirWithFile(context, "thumbs", baseName);
		
		for(int i = 0; i < SUPPORTED_IMAGE_TYPES.length; i++) {
			String filename = originalDataFile + SUPPORTED_IMAGE_TYPES[i];
			File f = new File(filename);
			if(f.exists())
				return filename;
			
			filename = legacyDataFile + SUPPORTED_IMAGE_TYPES[i];
			f = new File(filename);
			if(f.exists())
				return filename;
			
			filename = cacheFile + SUPPORTED_IMAGE_TYPES[i];
			f = new File(filename);
			if(f.exists())
				return filename;
		}
		
		return null;
	}
	
	public static Bitmap generateImageFromImage(Context context, String generatedName, String srcImage, ColorFilter colorFilter) {
		Size photoSize = getDefaultPhotoSize(context);
		Bitmap pBitmap = createResizedImageFromAsset(context, srcImage, photoSize, 0.5f, 0.5f, colorFilter);
		if(pBitmap != null) {
			// Generated images go to the data directory, not the photos cache, so
			// removeCachedImages does not delete them.
			if(generatedName != null) {
				saveGeneratedImage(context, pBitmap, generatedName);
			}
		}
		return pBitmap;
	}
	
	
	public static Bitmap getAssetPhotoForScene(Context context, SoundScene scene, Size photoSize, Size scaleSize) {
		try {
			InputStream assetStream = openAssetPhotoStream(context, scene);
			if(assetStream == null)
				return null;
				
			// Determine sizing needs
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream  (assetStream, null, options);
			// Bounds decoding consumed the stream, so it is rewound before the real decode.
			assetStream.reset(); // Reset us back to beginning
			
			// Check that the asset photo is the correct size, if not then we need to regenerate the photo instead.
			if(options.outWidth != photoSize.width || options.outHeight != photoSize.height) {
				SoundInfo info = scene.getSound(0);
				if(info == null)
					return null;
				
				Log.d(LOG_TAG, "Regenerating asset photo for size: " + photoSize.width + "x" + photoSize.height + " from " + options.outWidth + "x" + options.outHeight);
				// The re-crop uses the first sound's focus point. The asset photo is used as is
				// only when its size matches the requested size exactly.
				Bitmap pBitmap = createResizedImageFromAsset(context, scene.getFilename(), photoSize, info.getFocusX(), info.getFocusY());
				assetStream.close();
				return pBitmap;
			}
			
			Log.d(LOG_TAG, "Found asset photo with correct size: " + photoSize.width + "x" + photoSize.height);
			// A scale size with a zero side falls back to the photo size.
			Size useSize = scaleSize;
			if(useSize == null || useSize.width == 0 || useSize.height == 0) {
				useSize = new Size(photoSize.width, photoSize.height);
			}
			
			Bitmap assetPhoto = ImageUtils.decodeBitmapStream(context, assetStream, useSize.width, useSize.height);
			assetStream.close();
			return assetPhoto;
			
		} catch(Exception e) {
			Log.e(LOG_TAG, "Failed to get asset photo: " + e.getMessage());
		}
		
		return null;
	}
	
	public static Bitmap getAssetPhotoWithName(Context context, String assetName, Size photoSize, Size scaleSize) {
		try {
			String filenameToDecode = "sounds/" + assetName + ".jpg";
			InputStream assetStream = openAsset(context, filenameToDecode);
			if(assetStream == null)
				return null;
				
			// Determine sizing needs
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream  (assetStream, null, options);
			assetStream.reset(); // Reset us back to beginning
			
			// Check that the asset photo is the correct size, if not then we need to regenerate the photo instead.
			if(options.outWidth != photoSize.width || options.outHeight != photoSize.height) {
				Log.d(LOG_TAG, "Regenerating asset photo for size: " + photoSize.width + "x" + photoSize.height + " from " + options.outWidth + "x" + options.outHeight);
				Bitmap pBitmap = createResizedImageFromAsset(context, assetName, photoSize, 0.5f, 0.5f);
				assetStream.close();
				return pBitmap;
			}
			
			Log.d(LOG_TAG, "Found asset photo with correct size: " + photoSize.width + "x" + photoSize.height);
			Size useSize = scaleSize;
			if(useSize == null || useSize.width == 0 || useSize.height == 0) {
				useSize = new Size(photoSize.width, photoSize.height);
			}
			
			Bitmap assetPhoto = ImageUtils.decodeBitmapStream(context, assetStream, useSize.width, useSize.height);
			assetStream.close();
			return assetPhoto;
			
		} catch(Exception e) {
			Log.e(LOG_TAG, "Failed to get asset photo: " + e.getMessage());
		}
		
		return null;
	}

	public static int getAudioType(String path) {
		// Returns 3 when the path cannot be opened.
		int type = 3;
		InputStream is = createFileStream(path);
		if(is != null) {
			type = getAudioType(is);
			Utils.tryCloseHandle(is);
		}
		
		return type;
	}
	
	public static String getAudioTypeName(Context context, SoundInfo info) {
		int type = getAudioType(context, info);
		// Codes outside 0..2 show their number, for example "UNKNOWN (3)".
		String typeName = "UNKNOWN (" + type + ")";
		switch(type) {
		case 1:
			typeName = "PCM";
			break;
		case 0:
			typeName = "IMA4";
			break;
		case 2:
			typeName = "WND";
			break;
		}
		
		return typeName;
	}

	public static Size getDefaultPhotoSize(Context context) {
		Size imageSize = new Size(PHOTO_HIGH_WIDTH, PHOTO_HIGH_HEIGHT); // Default to 576x1024
		if(context != null) {
			// Screens up to 160 dpi get the low size, up to 240 dpi the medium size; denser
			// screens keep 576x1024.
			float density	= context.getResources().getDisplayMetrics().densityDpi;
			if (density <= DisplayMetrics.DENSITY_MEDIUM) {
				// Low photo size
				imageSize.width = PHOTO_LOW_WIDTH;
				imageSize.height = PHOTO_LOW_HEIGHT;
			}
			 else if (density <= DisplayMetrics.DENSITY_HIGH) {
				// Medium photo size
				imageSize.width = PHOTO_MED_WIDTH;
				imageSize.height = PHOTO_MED_HEIGHT;
			}
		}
		
		return imageSize;
	}
	
	public static Bitmap getDefaultPhotoWithName(Context context, String name, Size photoSize, Size scaleSize) {
		Size defaultSize = getDefaultPhotoSize(context);
		if(photoSize == null) {
			photoSize = defaultSize;
		}
		
		// As in getPictureForScene, the passed Size is modified in place.
		if(photoSize.width <= 0) {
			photoSize.width = defaultSize.width;
		}
		
		if(photoSize.height <= 0) {
			photoSize.height = defaultSize.height;
		}
		
		if(scaleSize == null) {
			scaleSize =new Size(0, 0);
		}
		
		// Check if photo is already generated.
		String cachedName = getPhotoCacheName(name, photoSize.width, photoSize.height);
		String generated = findGeneratedImageFile(context, cachedName);
		if(generated != null) {
			return ImageUtils.decodeBitmapFile(context, generated, photoSize.width, photoSize.height);
		}
		
		// If no generated photo then we need to create one from the asset photo
		Bitmap assetPhoto = SoundInfoUtils.getAssetPhotoWithName(context, name, photoSize, scaleSize);
		if(assetPhoto != null) {
			// Save generated photo for reuse and scaling
			SoundInfoUtils.saveImage(context, assetPhoto, cachedName);
			return assetPhoto;
		}
		
		// Last case is to load the default photo fit to given width and height. This should not happen if
		// there is ever a need to load it, since we should always correctly generate the default image
		if(scaleSize.width > 0 && scaleSize.height > 0) {
			photoSize = scaleSize;
		}
		
		return ImageUtils.decodeBitmapResource(context, R.drawable.default_photo, photoSize.width, photoSize.height);
	}
	
	static public String getDisplayDescriptionForSound(Context context, SoundInfo info) {
		if(context == null || info == null)
			return "";
		// The key is built from the filename, not the label.
		String label = info.getFilename();
		return Utils.getStringByName(context, "sound_description_" + label);
	}
	
	static public String getDisplayLabelForAlarm(Context context, SoundInfo info) {
		if(context == null || info == null)
			return "";
		// The default locale is used here. For example, "Ocean Waves" gives the key
		// alarm_title_ocean_waves.
		String label = info.getLabel().toLowerCase();
		label = label.replace(" ", "_");
		return Utils.getStringByName(context, "alarm_title_" + label);
	}
	
	static public String getDisplayLabelForSound(Context context, SoundInfo info) {
		if(context == null || info == null)
			return "";
		String label = info.getFilename();
		return Utils.getStringByName(context, "sound_label_" + label);
	}

	static public String getDisplayTitleForSound(Context context, SoundInfo info) {
		if(context == null || info == null)
			return "";
		String label = info.getFilename();
		return Utils.getStringByName(context, "sound_title_" + label);
	}
	
	/**
	 * Example: "rain" at 576x1024 gives "rain-576w-1024h". A null base name gives "-576w-1024h".
	 */
	static public String getPhotoCacheName(String baseName, int width, int height) {
		StringBuilder sb = new StringBuilder();
		
		if(baseName == null)
			baseName = "";

		sb.append(baseName);
		sb.append("-");
		sb.append(width);
		sb.append("w-");
		sb.append(height);
		sb.append("h");
	
		return sb.toString();
	}
	
	public static BitmapDrawable getPictureDrawableForScene(Context context, SoundScene scene) {
		Bitmap picture = getPictureForScene(context, scene);
		return new BitmapDrawable(context.getResources(), picture);
	}
	
	public static BitmapDrawable getPictureDrawableForSceneForViewSize(Context context, SoundScene scene, int viewWidth, int viewHeight) {
		Bitmap picture = getPictureForSceneForViewSize(context, scene, viewWidth, viewHeight);
		return new BitmapDrawable(context.getResources(), picture);
	}
	
	static public Bitmap getPictureForScene(Context context, SoundScene scene) {
		return getPictureForScene(context, scene, null, null);
	}
	
	static public Bitmap getPictureForScene(Context context, SoundScene scene, Size photoSize, Size scaleSize) {
		Size defaultSize = getDefaultPhotoSize(context);
		if(photoSize == null) {
			photoSize = defaultSize;
		}
		
		// Non-positive sizes are replaced on the caller's Size object itself, so a caller reusing
		// that object sees the defaults afterwards.
		if(photoSize.width <= 0) {
			photoSize.width = defaultSize.width;
		}
		
		if(photoSize.height <= 0) {
			photoSize.height = defaultSize.height;
		}
		
		if(scaleSize == null) {
			scaleSize =new Size(0, 0);
		}
		
		// A scene without a filename returns null before any lookup, with no placeholder.
		String name = scene.getFilename();
		if(name == null || name.length() == 0) {
			Log.w(LOG_TAG, "Could not find photo for scene that has no filename: " + scene.getLabel() + "(" + scene.getUUID() + " )");
			return null;
		}
		
		// Check if photo is already generated.
		String cachedName = getPhotoCacheName(name, photoSize.width, photoSize.height);
		// Order: generated file on disk, then the asset photo, then the composite of the scene's
		// sounds, then a placeholder. The asset and composite results are saved as JPEG in the
		// photos cache under this name, so the next call is served by the first step.
		String generated = findGeneratedImageFile(context, cachedName);
		if(generated != null) {
			return ImageUtils.decodeBitmapFile(context, generated, photoSize.width, photoSize.height);
		}
		
		// If no generated photo then we need to create one from the asset photo
		Bitmap assetPhoto = getAssetPhotoForScene(context, scene, photoSize, scaleSize);
		if(assetPhoto != null) {
			// Save generated photo for reuse and scaling
			SoundInfoUtils.saveImage(context, assetPhoto, cachedName);
			return assetPhoto;
		}
		
		// If no asset photo then we need to generate a photo for the scene via its assets photo
		Bitmap generatedPhoto = createImageForSceneForSize(context, scene, photoSize);
		if(generatedPhoto != null) {
			// Save generated photo for reuse and scaling
			SoundInfoUtils.saveImage(context, generatedPhoto, cachedName);
			return generatedPhoto;
		}
		
		// Last case is to load the default photo fit to given width and height. This should not happen if
		// there is ever a need to load it, since we should always correctly generate the default image
		String placeholderName = (isSoundMissing(context, scene) ? "missing_photo" : "default_photo");
		return getDefaultPhotoWithName(context, placeholderName, photoSize, scaleSize);
    }

	public static Bitmap getPictureForSceneForViewSize(Context context, SoundScene scene, int viewWidth, int viewHeight) {
		return getPictureForScene(context, scene, null, new Size(viewWidth, viewHeight));
	}
	
	public static Bitmap getPictureForSceneWithSize(Context context, SoundScene scene, int width, int height) {
		return getPictureForScene(context, scene, new Size(width, height), null);
	}
	
	/*
	 * Get the photo used to represent some sound 
	 * @param context Application context
	 * @param info Some sound info object to lookup
	 * @param width Width of resulting image
	 * @param height Height of resulting image
	 * @return Bitmap resource for photo
	 */
	static public Bitmap getPictureForSoundWithSize(Context context, SoundInfo info, int width, int height) {
		SoundScene scene = new SoundScene(info);
		return getPictureForSceneWithSize(context, scene, width, height);
	}
	
	public static int getSoundChannels(Context context, SoundInfo info) {
		int channels = DictionaryObject.getIntForKey(info.getDictionary(), "channels", -1);
		// A stored positive count avoids opening the file. When the header cannot be read, mono is
		// assumed.
		if(channels > 0)
			return channels;
		
		WNDSoundHeader header = getSoundHeader(context, info);
		if(header != null) {
			// Save the channels now
			channels = header.channels;
			info.getDictionary().put("channels", channels);
		} else {
			channels = 1;
		}
		
		return channels;
	}
	
	static public double getSoundDuration(Context context, SoundInfo info) {
		WhiteNoiseData soundFile = openSoundDataFile(context, info);
		if(soundFile != null) {
			// Get the sound at this index
			double duration = soundFile.getDuration(info.getSoundIndex());
			soundFile.close();
			return duration;
		}
		
		// -1 means the sound is not a readable WND file.
		return -1;
	}
	
	static public WNDFileHeader getSoundFileHeader(Context context, SoundInfo info) {
		WhiteNoiseData soundFile = openSoundDataFile(context, info);
		if(soundFile != null) {
			// Get the file header
			WNDFileHeader header = soundFile.getFileHeader();
			soundFile.close();
			return header;
		}
		
		return null;
	}
	
	/*
	 * Attempts to get the wnd sound header for some sound info object.
	 * Returns null if:
	 * - Info path does not exist
	 * - Not an wnd file
	 * - Header is invalid
	 * - No sound at sound index
	 * @param context
	 * @param info
	 * @return Sound header, or null
	 */
	static public WNDSoundHeader getSoundHeader(Context context, SoundInfo info) {
		WhiteNoiseData soundFile = openSoundDataFile(context, info);
		if(soundFile != null) {
			// Get the sound at this index
			WNDSoundHeader soundHeader = soundFile.getSound(info.getSoundIndex());
			soundFile.close();
			return soundHeader;
		}
		
		return null;
	}
	
	static public int getSoundRate(Context context, SoundInfo info) {
		// Header is null if the sound data could not be read
		WNDSoundHeader header = getSoundHeader(context, info);
		if(header != null) {
			return header.rate;
		}
		
		return -1;
	}
	
	public static String getSoundSlug(SoundScene scene) {
		if(scene == null)
			return "";
		StringBuilder builder = new StringBuilder();
		List<SoundInfo> sounds = scene.getAllSounds();
		for(int index = 0; index < sounds.size(); index++) {
			SoundInfo info = sounds.get(index);
			String label = info.getLabel();
			// Labels are joined with no separator. For example, "Rain Storm" and "Ocean" give
			// "rain-stormocean".
			label = label.toLowerCase(Locale.US);
			label = label.replace(' ', '-');
			builder.append(label);
		}
		
		return builder.toString();
	}

	static public int getSoundVersion(Context context, SoundInfo info) {
		// A stored positive version avoids opening the file. When the header cannot be read,
		// version 1 is assumed.
		int version = DictionaryObject.getIntForKey(info.getDictionary(), "version", -1);
		if(version > 0)
			return version;
		
		WNDFileHeader fileHeader = getSoundFileHeader(context, info);
		if(fileHeader != null) {
			// Save the version now
			version = fileHeader.version;
			info.getDictionary().put("version", version);
		} else {
			version = 1;
		}
		
		return version;
	}
	
	public static BitmapDrawable getThumbnailDrawableForScene(Context context, SoundScene scene) {
		Bitmap thumbnail = getThumbnailForScene(context, scene);
		return new BitmapDrawable(context.getResources(), thumbnail);
	}
	
	static public Bitmap getThumbnailForScene(Context context, SoundScene scene) {
		return getThumbnailForScene(context, scene, THUMBNAIL_SIZE, false);
	}
	
	static public int getTintColorForScene(Context context, SoundScene scene) {
		if(scene == null)
			return Color.WHITE;
		
		int color = scene.getTintColor();
		
		// A color with all RGB bits zero counts as unset, whatever its alpha. A color taken from
		// the photo is stored on the scene so later calls skip decoding. If it is still zero,
		// white is used.
		if((color & 0x00ffffff) == 0) {
			Bitmap photo = getPictureForScene(context, scene);
			
			if(photo != null) {
				color = Palette.generate(photo).getDominantColor(Color.WHITE);
				scene.setTintColor(color);
				Log.d(LOG_TAG, "Generated color for scene: " + color);
			}
			
			if((color & 0x00ffffff) == 0) {
				return Color.WHITE;
			}
		}
		
		// Fully opaque!
		int tintColor = 0xff000000 | color;
		// Alpha is forced to full. For example, 0x0080a0c0 becomes 0xff80a0c0.
		return tintColor;
	}

	public static String getUpgradeUrl(SoundScene scene) {
		if(scene == null)
			return "";
		
		// Determine the upgrade url of the given scene. Mix scenes cannot
		// be upgradeable at this point.
		if(scene.getContentType() == SoundScene.CONTENT_SOUND && scene.getAllSounds().size() == 1) {
			return scene.getAllSounds().get(0).getStringForKey("upgrade");
		}
		
		return "";
	}
	
	public static boolean hasMissingSounds(Context context, SoundScene scene) {
		if(scene == null)
			return false;
		
		List<SoundInfo> sounds = scene.getAllSounds();
		for(SoundInfo info : sounds) {
			// Asset sounds never count as missing.
			if(!isAsset(context, info) && isSoundMissing(context, info)) {
				return true;
			}
		}
		
		return false;
	}
	
	public static boolean hasMissingSoundsInDirectory(Context context, SoundScene scene, String directory) {
		if(scene == null)
			return false;
		
		if(directory == null || directory.length() == 0)
			return false;
		
		List<SoundInfo> sounds = scene.getAllSounds();
		for(SoundInfo info : sounds) {
			if(!isAsset(context, info) && isSoundMissingFromDirectory(directory, info)) {
				return true;
			}
		}
		return false;
	}
	
	public static boolean isAsset(Context context, SoundScene scene) {
		// A mix is never an asset; otherwise the first sound decides.
		if(scene.getContentType() == SoundScene.CONTENT_MIX)
			return false;
		
		List<SoundInfo> sounds = scene.getAllSounds();
		if(sounds.size() > 0) {
			SoundInfo info = sounds.get(0);
			if(info != null) {
				return isAsset(context, info);
			}
		}
		
		return false;
	}
	
	public static boolean isAudioFileAvailable(Context context, SoundInfo info) {
		String path = findAudioFileWithName(context, info.getFilename());
		return (path != null && path.length() > 0);
	}
	
	/*
	 * Return true if the WND data at path is invalid or the audio type is unknown.
	 * Missing paths and WAV or CAF audio are not considered corrupt.
	 * 
	 * @param context App context
	 * @param path Path to validate audio data at
	 * @return True if audio at path cannot be read
	 */
	static public boolean isCorrupt(Context context, String path) {
		if(path == null || path.length() == 0)
			return false;
		
		int type = getAudioType(path);
		if(type == 2) {
			try (InputStream is = createFileStream(path)) {
				WhiteNoiseData data = new WhiteNoiseData(context, is);
				return !data.isValid();
					
			} catch(Exception e) {
				Log.logException(LOG_TAG, "Error reading file", e);
				return true;
			}
		} else if(type == 3) {
			return true;
		}
		
		return false;
	}
	
	/*
	 * Returns true if some sound is generated. This is done by
	 * checking the sound metadata for the source key and determine 
	 * if it is of value 'generator'
	 * 
	 * @param context
	 * @param info
	 * @return True if sound was generated in the sound editor
	 */
	public static boolean isGeneratedSound(Context context, SoundInfo info) {
		if(isAsset(context, info))
			return false;
		
		String source = info.getStringForKey("source");
		return (source != null && source.equalsIgnoreCase("generator"));
	}
	
	/*
	 * Returns true if sound is a market sound. This is done by checking the
	 * sound metadata for either the market or tags key.
	 * 
	 * @param info
	 * @return True if sound is considered from the market
	 */
	public static boolean isMarketSound(SoundInfo info) {
		if(info == null)
			return false;
		
		return isMarketSound(info.getDictionary());
	}
	
	public static boolean isRecording(Context context, SoundScene scene) {
		if(scene == null)
			return false;
		
		if(scene.getContentType() == SoundScene.CONTENT_MIX)
			return false;
		
		List<SoundInfo> sounds = scene.getAllSounds();
		if(sounds.size() > 0) {
			SoundInfo info = sounds.get(0);
			if(info != null) {
				return isRecording(context, info);
			}
		}
		
		return false;
	}
	
	public static boolean isSoundMissing(Context context, SoundScene scene) {
		if(scene.getContentType() == SoundScene.CONTENT_SOUND && scene.getSoundCount() == 1) {
			return isSoundMissing(context, scene.getSound(0));
		}
		
		return false;
	}
	
	public static boolean isSoundMissingFromDirectory(String directory, SoundScene scene) {
		if(scene.getContentType() == SoundScene.CONTENT_SOUND && scene.getSoundCount() == 1) {
			return isSoundMissingFromDirectory(directory, scene.getSound(0));
		}
		
		return false;
	}

	public static boolean isStereoSound(Context context, SoundScene scene, String path) {
		if(scene.getContentType() == SoundScene.CONTENT_SOUND && scene.getSoundCount() == 1) {
			return isStereoSound(context, scene.getSound(0), path);
		}
		
		return false;
	}
	
	public static boolean isStockSound(Context context, SoundScene scene) {
		if(scene == null)
			return false;

		if(scene.getContentType() == SoundScene.CONTENT_SOUND && scene.getAllSounds().size() == 1) {
			// Single sound, we can determine if this is a stock sound.
			return isStockSound(context, scene.getAllSounds().get(0));
		}
		
		// Mixes are never considered stock.
		return false;
	}
	
	/*
	 * Determines if this specific sound is a stock sound
	 * 
	 * @param context
	 * @param info
	 * @return True if a stock sound, false if not
	 */
	public static boolean isStockSound(Context context, SoundInfo info) {
		if(info == null)
			return false;
		
		// If a stock sound has a 'stock' flag the we will use that
		// to immeidately identify what we want, other than that we will
		// need to do the following testing.
		NSDictionary dict = info.getDictionary();
		// Order: an explicit stock key decides; then a non-empty upgrade URL; then equality with
		// the first sound of a stock scene; then being an asset.
		if(dict.containsKey("stock")) {
			return info.getBoolForKey("stock");
		}
		
		// Resource sound
		if(dict.containsKey("upgrade")) {
			String upgradeUrl = info.getStringForKey("upgrade");
			if(upgradeUrl != null && upgradeUrl.length() > 0) {
				return true;
			}
		}
		
		// Get just the stock scenes
		List<SoundScene> stockScenes = WhiteNoiseEngine.sharedInstance(context).getStockScenes();
		
		// Check all stock scenes for a sound that matches the given sound
		for(int i = 0; i < stockScenes.size(); i++) {
			SoundScene stockScene = stockScenes.get(i);
			// Only the first sound of each stock scene is compared.
			if(stockScene.getSoundCount() > 0) {
				SoundInfo stockInfo = stockScene.getSound(0);
				if(stockInfo.equals(info)) {
					// Exact match
					return true;
				}
			}
		}
		
		// Without the stock flag or upgrade url only assets are stock sounds.
		return isAsset(context, info);
	}
	
	public static boolean isValidScene(Context context, SoundScene scene) {
		return isValidScene(context, scene, null);
	}
	
	public static boolean isValidScene(Context context, SoundScene scene, String importDir) {
		if(scene.getContentType() == SoundScene.CONTENT_SOUND) {
			// Get all sounds of the scene
			List<SoundInfo> sounds = scene.getAllSounds();
			// A single-sound scene needs exactly one sound; a mix needs one to five.
			if(sounds.size() < 1 || sounds.size() > 1)
				return false;
			
			return isValidSound(context, sounds.get(0), importDir);
		} else if(scene.getContentType() == SoundScene.CONTENT_MIX) {
			List<SoundInfo> sounds = scene.getAllSounds();
			if(sounds.size() > 5 || sounds.size() < 1)
				return false;
			
			return true;
		}
		
		return false;
	}
	
	public static boolean isValidSound(Context context, SoundInfo info, String importDir) {
		if(isAsset(context, info))
			return true;
		
		String path = null;
		if(importDir != null) {
			path = SoundInfoUtils.findAudioFileInDirectory(importDir, info.getFilename());
		} else {
			path = SoundInfoUtils.findAudioFileWithName(context, info.getFilename());
		}
		
		if(path == null) {
			return false;
		}
		
		// An empty filter accepts everything. Otherwise the filter is matched as a substring,
		// against the filename, or against "import" for a deletable imported sound.
		if(SoundInfoUtils.SOUND_FILTER.length() > 0) {
			String filterWord = info.getFilename();
			if(canDeleteAudio(context, path)) {
				filterWord = "import";
			}
			
			if(!SoundInfoUtils.SOUND_FILTER.contains(filterWord)) {
				Log.d(LOG_TAG, "Failed to find " + filterWord + " in filter.");
				return false;
			}
		}
			
		return true;
	}
	
	public static void loadBitmapForSceneIntoImageViewOfSize(Context context, SoundScene scene, int width, int height, ImageView iView) {
		RequestCreator picasso = createPicassoRequestForImage(context, scene, width, height, true);
		picasso.into(iView);
	}

	public static void loadThumbnailOfSizeForSceneIntoImageView(Context context, SoundScene scene, int viewSize, boolean rounded, ImageView iView) {
		RequestCreator picasso = createPicassoRequestForThumbnail(context, scene, viewSize, rounded, true);
		picasso.into(iView);
	}
	
	public static void loadThumbnailOfSizeForSceneIntoRemoteViews(Context context, SoundScene scene, int viewSize, boolean rounded, RemoteViews remoteViews, int viewId, int[] widgetIds) {
		RequestCreator picasso = createPicassoRequestForThumbnail(context, scene, viewSize, rounded, false);
		picasso.into(remoteViews, viewId, widgetIds);
	}
	
	public static void loadThumbnailOfSizeForSceneIntoTarget(Context context, SoundScene scene, int viewSize, boolean rounded, Target target) {
		RequestCreator picasso = createPicassoRequestForThumbnail(context, scene, viewSize, rounded, true);
		picasso.into(target);
	}
	
	static public InputStream openAsset(Context context, String filename) {
		try {
			return context.getAssets().open(filename);
		} catch(Exception e) {
		}
		
		return null;
	}
	
	static public AssetFileDescriptor openAssetFd(Context context, String filename) {
		try {
			return context.getAssets().openFd(filename);
		} catch(Exception e) {
			Log.e(LOG_TAG, "Failed to open asset at path: " + filename + "\n" + e.getMessage());
		}
		
		return null;
	}
	
	/*
	 * Attempts to open an asset photo input stream for a single sound scene
	 * @param context Current context
	 * @param scene Some scene with a single asset sound
	 * @return New InputStream to the photo data, null if no asset file could be found
	 */
	static public InputStream openAssetPhotoStream(Context context, SoundScene scene) {
		if(scene == null)
			return null;
		
		try {
			if(scene.getContentType() != SoundScene.CONTENT_SOUND)
				return null;
			
			if(!isAsset(context, scene))
				return null;
			
			SoundInfo info = scene.getSound(0);
			if(info == null)
				return null;
			
			String foundPath = findAssetImagePath(context, info);
			if(foundPath != null && foundPath.length() > 0) {
				return openAsset(context, foundPath);
			}
		} catch(Exception e) {
			Log.e(LOG_TAG, "Failed to open asset photo: " + e.getMessage());
		}
		
		return null;
	}
	
	/**
	 * The caller owns the returned data and must close it. Invalid data is closed here before
	 * returning null.
	 */
	static public WhiteNoiseData openSoundDataFile(Context context, SoundInfo info) {
		try {
			// Make sure this is an WND file.
			int audioType = getAudioType(context, info);
			if(audioType != 2) {
				Log.e(LOG_TAG, "Failed to open wnd file header: not a wnd file.");
				return null;
			}
			
			InputStream is = createFileStream(context, info);
			if(is == null) {
				Log.e(LOG_TAG, "Failed to open wnd file header: failed to open stream.");
				return null;				
			}
			
			WhiteNoiseData data = new WhiteNoiseData(context, is);
			if(!data.isValid()) {
				Log.e(LOG_TAG, "Failed to open wnd file header: invalid data file.");
				data.close();
				return null;
			}
			
			return data;
		} catch(Exception e) {
			Log.e(LOG_TAG, "Failed to open wnd file header: " + e.getMessage());
		}
		
		return null;
	}
	
	public static void removeCachedImages(Context context, SoundInfo info) {
		removeCachedImages(context, new SoundScene(info));
	}
	
	private static void saveGeneratedImage(Context context, Bitmap bitmap, String baseName) {
		String filename = baseName + ".jpg";
		filename = Utils.getDataDirWithFile(context, filename);
		
		ImageUtils.saveBitmap(bitmap, filename, Bitmap.CompressFormat.JPEG);
	}
	
	private static void saveImage(Context context, Bitmap bitmap, String baseName) {
		String filename = baseName + ".jpg";
		filename = Utils.getCacheDirWithFile(context, "photos", filename);
		
		ImageUtils.saveBitmap(bitmap, filename, Bitmap.CompressFormat.JPEG);
	}
	
	private static void saveThumbnail(Context context, Bitmap bitmap, String baseName) {
		String filename = baseName + ".png";
		filename = Utils.getCacheDirWithFile(context, "thumbs", filename);

		ImageUtils.saveBitmap(bitmap, filename, Bitmap.CompressFormat.PNG);
	}
	
	private static boolean tryOpenAsset(Context context, String path) {
		try {
			InputStream is = openAsset(context, path);
			if(is != null) {
				is.close();
				return true;
			}
		} catch(Exception e) {
			Log.e(LOG_TAG, "Failed to open asset: " + e.getMessage());
		}
		
		return false;
	}
	
	public static void verifySoundMeta(Context context, SoundInfo info, String importPath) {
		if(context == null || info == null)
			return;
		
		NSDictionary dict = info.getDictionary();
		
		// Only verify meta that contains any of the critical keys
		if(!(dict.containsKey("version") || dict.containsKey("channels") || dict.containsKey("stock")))
			return;
		
		WhiteNoiseData data = null;
		
		// With an import path, the file is read from that directory and not from the installed
		// locations.
		if(importPath != null && importPath.length() > 0) {
			String audioPath = findAudioFileInDirectory(importPath, info.getFilename());
			if(audioPath != null && audioPath.length() > 0) {
				InputStream is = null;
				try {
					is = createFileStream(audioPath);
					data = new WhiteNoiseData(context, is);
				} catch(Exception e) {
					Utils.tryCloseHandle(is);
				}
			}
		} else {
			// Open a new sound data file so we can query the file header
			// and the sound header for the given sound index.
			data = openSoundDataFile(context, info);
		}
		
		if(data == null) {
			Log.w(LOG_TAG, "Failed to open data file for verification.");
			return;
		}
		
		WNDFileHeader fileHeader = data.getFileHeader();
		WNDSoundHeader soundHeader = data.getSound(info.getSoundIndex());
		// Both headers are read before closing, and the checks below use only those values.
		data.close();
		
		if(fileHeader == null || soundHeader == null)
			return;
		
		// Check that the required meta keys contain correct data
		int version = DictionaryObject.getIntForKey(dict, "version", -1);
		if(version != fileHeader.version) {
			Log.w(LOG_TAG, String.format(Locale.US, "WARNING: Meta has incorrect version (%d vs %d)", version, fileHeader.version));
			dict.put("version", fileHeader.version);
		}
		
		int channels = DictionaryObject.getIntForKey(dict, "channels", -1);
		if(channels != soundHeader.channels) {
			Log.w(LOG_TAG, String.format(Locale.US, "WARNING: Meta has incorrect channels (%d vs %d)", channels, soundHeader.channels));
			dict.put("channels", soundHeader.channels);
		}
		
		boolean stockTest = SoundInfoUtils.isStockSound(context, info);
		boolean stockSource = DictionaryObject.getBoolForKey(dict, "stock", false);
		if(stockTest != stockSource) {
			Log.w(LOG_TAG, String.format(Locale.US, "WARNING: Meta has incorrect stock flag (%b vs %b)", stockSource, stockTest));
			dict.put("stock", stockTest);
		}
	}
	
	public static void verifySoundSceneMeta(Context context, SoundScene scene, String importPath) {
		if(context == null || scene == null)
			return;
		
		for(int i = 0; i < scene.getSoundCount(); i++) {
			SoundInfo info = scene.getSound(i);
			verifySoundMeta(context, info, importPath);
		}
	}
	
	
	public static Bitmap createCutBitmap(Bitmap src, Rect dst, Rect frame, ColorFilter filter) {
		if(dst == null || frame == null)
			return null;
		
		Bitmap out = Bitmap.createBitmap(dst.width(), dst.height(), Bitmap.Config.ARGB_8888);
        if(out == null)
        	return null;

        Canvas canvas = new Canvas(out);
        // Gray shows wherever the source has transparent pixels.
        canvas.drawColor(Color.GRAY);
        
		Paint paint = new Paint();
		if(filter != null) {
			paint.setColorFilter(filter);
		}
		
		canvas.drawBitmap(src, frame, dst, paint);
		return out;
	}
	
	static public Bitmap createResizedImageFromAsset(Context context, String srcImage, Size dstSize, float tX, float tY, ColorFilter colorFilter) {
		try {
			System.gc();
			
			String filename = "sounds/" + srcImage + ".jpg";
			InputStream asset = openAsset(context, filename);
			if(asset == null) {
				return null;
			}
					
			// 'Load' image so we can get its dimensions
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			options.inScaled = false;
			BitmapFactory.decodeStream(asset, null, options);
			// Each decode consumes the asset stream, so it is rewound to byte 0 before the next
			// pass.
			asset.reset();
			
			// Images smaller than 100 pixels on either side are rejected.
			if(options.outWidth < 100 || options.outHeight < 100) {
				asset.close();
				return null; // Not valid asset
			}
			
			options.inSampleSize = ImageUtils.calculateInSampleSize(options, dstSize.width, dstSize.height);
			// The second pass keeps inJustDecodeBounds true with inSampleSize set, which only
			// updates outWidth and outHeight to the sampled size. The crop frame below is then in
			// the coordinates of the bitmap the final decode returns. For example, a 2000x1500
			// asset with inSampleSize 2 reports 1000x750.
			BitmapFactory.decodeStream(asset, null, options);
			asset.reset();
			
			Rect frame = calculateCutFrame(createBitmapRectF(options, 0), dstSize, tX, tY);
			if(frame == null) {
				asset.close();
				return null;
			}
			
			options.inJustDecodeBounds = false;
			options.inPurgeable = true;
			
			Bitmap assetBitmap = BitmapFactory.decodeStream(asset, null, options);
			asset.reset();
			
			Bitmap dst = createCutBitmap(assetBitmap, new Rect(0, 0, dstSize.width, dstSize.height), frame, colorFilter);
				
			ImageUtils.recycleBitmapIfNeeded(assetBitmap);
			
			asset.close();
			
			return dst;
		} catch(Exception e) {
			Log.e(LOG_TAG, "Failed to load asset image: " + e.getMessage());
			return null;
		}
		
		
	}
	
	static public Bitmap getThumbnailForScene(Context context, SoundScene scene, int thumbSize, boolean rounded) {
		if(scene == null)
			return null;
		
		String name = scene.getFilename();
		if(thumbSize <= 0)
			thumbSize = THUMBNAIL_SIZE;

		// Cache key example: filename "rain" at size 48 with rounding gives "rain-48-rounded",
		// saved as a .png in the thumbs cache.
		name += "-" + thumbSize;
		
		if(rounded) {
			name += "-rounded";
		}
		
		// Check if we already generated a thumbnail
		String thumbnail = findThumbImageFile(context, name);
		// Lookup order: cached thumbnail, then the scene image on disk, then a generated photo at
		// the default size, then one at the low size, then a newly built 320x480 picture, then the
		// default thumbnail resource. Each new thumbnail is saved so the next call stops at the
		// first step.
		if(thumbnail != null) {
			return BitmapFactory.decodeFile(thumbnail);
		}
		
		// See if a tX and tY exist for this scene
		float tX = 0.5f;
		float tY = 0.5f;
		// Only a single-sound scene with at least one sound takes its focus from the first sound;
		// mixes crop around the centre.
		if(scene.getContentType() == SoundScene.CONTENT_SOUND) {
			List<SoundInfo> sounds = scene.getAllSounds();
			if(sounds.size() > 0) {
				SoundInfo info = sounds.get(0);
				tX = info.getFocusX();
				tY = info.getFocusY();
			}
		}
		
		// We still need to create a thumbnail from the photo on disk
		String imagePath = findImageForScene(context, scene);
		if(imagePath != null) {
			// Crop the thumbnail from the image file
			Bitmap image = createThumbImageFromFile(context, imagePath, thumbSize, tX, tY, rounded);
			if(image != null) {
				saveThumbnail(context, image, name);
				return image;
			}
		}
		
		// Check if the scene has a photo in the cache to use
		Size scaleSize = SoundInfoUtils.getDefaultPhotoSize(context);
		String photoFile = findGeneratedImageFile(context, getPhotoCacheName(scene.getFilename(), scaleSize.width, scaleSize.height));
		if(photoFile != null) {
			// Crop the thumbnail from the already resized photo
			Bitmap image = createThumbImageFromFile(context, photoFile, thumbSize, tX, tY, rounded);
			if(image != null) {
				saveThumbnail(context, image, name);
				return image;
			}
		}
		
		// Check for a low resolution photo in the cache
		photoFile = findGeneratedImageFile(context, getPhotoCacheName(scene.getFilename(), PHOTO_LOW_WIDTH, PHOTO_LOW_HEIGHT));
		if(photoFile != null) {
			// Crop the thumbnail from the already resized photo
			Bitmap image = createThumbImageFromFile(context, photoFile, thumbSize, tX, tY, rounded);
			if(image != null) {
				saveThumbnail(context, image, name);
				return image;
			}
		}
		
		// If no photo found then we will need to create a thumbnail from SoundScene photo
		Bitmap pictureForScene = getPictureForSceneWithSize(context, scene, PHOTO_LOW_WIDTH, PHOTO_LOW_HEIGHT);
		if(pictureForScene != null) {
			Bitmap image = SoundInfoUtils.createThumbImageFromImage(context, pictureForScene, thumbSize, tX, tY, rounded);
			if(image != null) {
				saveThumbnail(context, image, name);
				return image;
			}
		}
		
		// If we got here we now need to return the default thumbnail
		return BitmapFactory.decodeResource(context.getResources(), R.drawable.default_thumb);
	}
	
	public static void removeCachedImages(Context context, final SoundScene scene) {
		if(context == null || scene == null)
			return;
		
		String photoFolder = Utils.getCacheDirWithFile(context, "photos", null);
		String thumbFolder = Utils.getCacheDirWithFile(context, "thumbs", null);
		
		// Delete the images in the photo cache
		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				// Any cached file whose name contains the filename or the legacy filename is
				// deleted, in both the photos and thumbs caches.
				String baseName = scene.getFilename();
				String legacyName = scene.getLegacyFilename();
			    return (filename.contains(baseName) || filename.contains(legacyName));
			}
		};
		
		File photos = new File(photoFolder);
		File[] photoFiles = photos.listFiles(filter);
		if(photoFiles != null) {
			for(File file : photoFiles) {
				boolean result = file.delete();
				Log.d(LOG_TAG, "Removing cached photo: " + file.getAbsolutePath() + " result: " + result);
			}
		}
		
		File thumbs = new File(thumbFolder);
		photoFiles = thumbs.listFiles(filter);
		if(photoFiles != null) {
			for(File file : photoFiles) {
				boolean result = file.delete();
				Log.d(LOG_TAG, "Removing cached thumbnail: " + file.getAbsolutePath() + " result: " + result);
			}
		}
	}

	public static boolean isMarketSound(SoundScene scene) {
		if(scene.getContentType() == SoundScene.CONTENT_SOUND) {
			if(scene.getAllSounds().size() == 1) {
				return isMarketSound(scene.getAllSounds().get(0));
			}
			
			return false;
		}
		
		return isMarketSound(scene.getDictionary());
	}
	
	static private boolean isMarketSound(NSDictionary dict) {
		if(dict == null)
			return false;
		
		// If a sound contains the market key, then it was purchased on market
		// or shared from some place. If it contains the tags, then it was created
		// within the app but keys are still set.
		
		boolean isMarketSceneOrSound = dict.containsKey("market");
		boolean hasTags = dict.containsKey("tags");
		return isMarketSceneOrSound || hasTags;
	}

	/*
	 * Determines channels in the sound file. This depends on if the sound file is a wnd file (which supports channels)
	 * or some other format which we assume only 1 channel.
	 * 
	 * @param context Application context
	 * @param info Some sound info object
	 * @param path Path to audio file on disk
	 * @return True if more than one channel, false if 1 (mono) or if file does not exist
	 */
	static public boolean isStereoSound(Context context, SoundInfo info, String path) {
		try {
			int channels = DictionaryObject.getIntForKey(info.getDictionary(), "channels", 0);
			// A positive stored channel count skips opening the file. Files other than WND give
			// false.
			if(channels > 0) {
				return channels >= 2;
			}
			
			int audioType = getAudioType(path);
			if(audioType == 2) {
				InputStream is = createFileStream(path);
				if(is == null)
					return false;
				
				WhiteNoiseData data = new WhiteNoiseData(context, is);
				if(data.isValid()) {
					// Get the sound for file and then determine
					// if two or more channels
					WNDSoundHeader sound = data.getSound(info.getSoundIndex());
					is.close();
					info.getDictionary().put("channels", sound.channels);
					return sound.channels >= 2;
				}
				is.close();
			}
		} catch(Exception e) {
			Log.e(LOG_TAG, "Failed to query channels for sound: " + e.getMessage());
		}
		
		return false;
	}
	
	/*
	 * Read the audio type of a stream
	 * @param is Input stream to audio data
	 * @return Audio type: 0 IMA4 (CAF), 1 PCM (WAV), 2 WND, 3 unknown
	 */
	static public int getAudioType(InputStream is) {
		byte[] buffer = new byte[4];
		String typeString = "";
		if(is != null) {
			try {
				// Reads at most four bytes, and trim() drops bytes at or below a space at either
				// end, so a three-letter tag followed by such a byte still matches "wnd". Matching
				// ignores case. An empty or unreadable stream leaves the string empty and gives 3.
				// The bytes read here are consumed, so callers open a new stream before parsing
				// the file.
				if(is.read(buffer) > 0) {
					typeString = new String(buffer);
					typeString = typeString.trim();
				}
			} catch(Exception e) {
				Log.e(LOG_TAG, "Failed to read audio type from stream: " + e.getMessage());
			}
		}
		
		if(typeString.equalsIgnoreCase("riff")) {
			return 1;
		} else if(typeString.equalsIgnoreCase("caff")) {
			return 0;
		} else if(typeString.equalsIgnoreCase("wnd")) {
			return 2;
		}
		
		return 3;
	}
	
	/*
	 * Returns the type of audio data within some sound info object
	 * @param context Application context
	 * @param info Some sound info object to lookup
	 * @return Audio type: 0 IMA4 (CAF), 1 PCM (WAV), 2 WND, 3 unknown
	 */
	static public int getAudioType(Context context, SoundInfo info) {
		InputStream is = createFileStream(context, info);
		int soundType = getAudioType(is);
		Utils.tryCloseHandle(is);
		return soundType;
	}
	
	static public boolean isSoundMissing(Context context, SoundInfo info) {
		// Check the the asset file for it for a sound
		if(isAsset(context, info))
			return false;
		
		return !isAudioFileAvailable(context, info);
	}
	
	public static boolean isSoundMissingFromDirectory(String path, SoundInfo info) {
		path = SoundInfoUtils.findAudioFileInDirectory(path, info.getFilename());
		return (path == null || path.length() == 0);
	}
	
	static public InputStream createFileStream(Context context, SoundInfo info) {
		try {
			// Assets are opened from the asset folders, other sounds from the installed files. The
			// result is null when neither is found.
			if(isAsset(context, info)) {
				String path = findAssetSoundPath(context, info);
				return context.getAssets().open(path);
			}
			
			String path = findAudioFileWithName(context, info.getFilename());
			return SoundInfoUtils.createFileStream(path);
		} catch (Exception e) {
			Log.logException(LOG_TAG, "Failed to open audio stream for: " + info.getLabel(), e);
		}
		
		return null;
	}
	
	static public boolean canEdit(Context context, SoundInfo info) {
		// Missing audio rules out editing before any metadata is checked.
		if(!isAudioFileAvailable(context, info))
			return false;
		
		if(isStockSound(context, info))
			return false;
		
		// Check if this is a market or tagged sound which cannot be edited.
		if(isMarketSound(info))
			return false;
		
		// Check that the sound was recorded from within this app, if so it
		// can be edited. If it was not recorded then it was probably an imported
		// sound. Those cannot be edited.
		
		String deviceId = DictionaryObject.getStringForKey(info.getDictionary(), "deviceid");
		// When a device id is present it decides on its own; otherwise only the recording marker
		// counts.
		if(deviceId != null && deviceId.length() > 0) {
			return Utils.getDeviceId(context).equalsIgnoreCase(deviceId);
		}
		
		return isRecording(context, info);
	}
	
	static public boolean isAsset(Context context, SoundInfo info) {
		return findAssetSoundPath(context, info) != null;
	}
	
	public static boolean isRecording(Context context, SoundInfo info) {
		// Not a recording if an asset
		if(isAsset(context, info))
			return false;
		
		// If the recordingVersion field is set then this is a recording
		String recordingVersion = info.getStringForKey("recordingVersion");
		return (recordingVersion != null && recordingVersion.length() > 0);
	}
	
	static public boolean canPlay(Context context, SoundInfo info) {
		if(isAsset(context, info))
			return true;
		
		String path = findAudioFileWithName(context, info.getFilename());
		if(path == null || path.length() == 0)
			return false;
		
		return canPlay(context, path);
	}
	
	static public boolean isCorrupt(Context context, SoundInfo info) {
		String path = findAudioFileWithName(context, info.getFilename());
		return isCorrupt(context, path);
	}
	
	public static Bitmap createResizedImage(String fileName, Size dstSize, float tX, float tY) {
		System.gc();
		
		// Create bitmap options from bitmap source
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		opts.inScaled = false;
		BitmapFactory.decodeFile(fileName, opts);
		
		if(opts.outWidth < 100 || opts.outHeight < 100)
			return null;
		
		opts.inSampleSize = ImageUtils.calculateInSampleSize(opts, dstSize.width, dstSize.height);
		// Same sampled bounds pass as for assets, so the frame below is computed on the sampled
		// dimensions.
		BitmapFactory.decodeFile(fileName, opts);
		
		int orientation = ImageUtils.getOrientation(fileName);
		int rotation = 0;
		switch(orientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			rotation = 90;
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			rotation = 180;
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			rotation = 270;
			break;
		}
		
		// Caculate the destination cut frame
		RectF imageRect = createBitmapRectF(opts, rotation);
		// The frame is computed on the rotated dimensions, because 90 or 270 degrees swaps width
		// and height. That is why the cut is taken from the rotated bitmap and not the decoded
		// one.
		Rect frame = calculateCutFrame(imageRect, dstSize, tX, tY);
		if(frame == null)
			return null;
		
		opts.inJustDecodeBounds = false;
		Bitmap pBitmap = BitmapFactory.decodeFile(fileName, opts);
		if(pBitmap == null)
			return null;
		
		Bitmap rotatedBitmap = ImageUtils.rotateBitmapIfNeeded(pBitmap, rotation);
		Rect targetRect = new Rect(0, 0, dstSize.width, dstSize.height);
		Bitmap dst = createCutBitmap(rotatedBitmap, targetRect, frame);
		// Only the decoded bitmap is recycled here; the cut bitmap is a new one drawn from the
		// rotated copy.
		ImageUtils.recycleBitmapIfNeeded(pBitmap);
        return dst;
	}
}
