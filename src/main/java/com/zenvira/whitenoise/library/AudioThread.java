/*
 * Plays one looping sound on its own thread by copying 16-bit PCM bytes from an InputStream into a
 * streaming AudioTrack. run loops get, fill and stream. get hands out the current input or else
 * pauses the track and waits on the thread's monitor; fill reads one full buffer and rewinds the
 * stream with reset at its end; stream writes the buffer and starts playback. Other threads steer
 * it with setInput, which swaps streams and wakes the loop, and with quit, which clears running so
 * the loop ends and shutdown releases the track. Volume, balance, fade and pitch are combined in
 * setStereoVolume and applySoundSettings whenever any of them changes.
 */
package com.zenvira.whitenoise.library;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.zenvira.library.Log;
import com.zenvira.whitenoise.common.SoundInfo;

import java.io.InputStream;

public class AudioThread extends Thread
{
    private static final String LOG_TAG = "AudioThread";
    /**
     * Output rate of the AudioTrack, taken from the constructor; applySoundSettings also scales it
     * for pitch.
     */
    public int sampleRateInHz = 22050;
    public int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
    static final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    
    /**
     * Created in startup, then released and nulled in shutdown.
     */
    private AudioTrack at;
    
    private InputStream input;
    private byte[] buffer;
    
    private int mBufferSize;
    
    private String mThreadId = "";
    private String mSoundLabel = "";
    
    /**
     * Loop flag for run; quit and shutdown clear it.
     */
    private boolean running = true;
    
    /**
     * Fade multiplier kept between 0 and mMaxFadeFactor, which in turn stays between 0 and 1.
     */
    private float mFadeFactor = 1.0f;
    private float mMaxFadeFactor = 1.0f;
    
    private float mVolumeLeft = 1.0f;
    private float mVolumeRight = 1.0f;
    private float mPitch = 0.0f;
    private float mSoundVolume = 1.0f;
    private float mSoundBalance = 0.0f;
    private float mSoundPitch = 0.0f;
    
    private double mDuration = 0.0;
    /**
     * mPos counts bytes read since the last rewind; the owner sets mLength, and getCurrentTime
     * compares the two.
     */
    private long mPos = 0;
    private long mLength = 0;

    // input sample rate
    public AudioThread(SoundInfo info, int bufferMultiplier, int sampleRate) throws Exception
    {
        if (info != null)
        {
            mThreadId = info.getUUID();

            mSoundLabel = info.getLabel();

            mSoundVolume = info.getVolume();
            mSoundBalance = info.getXPos();
            mSoundPitch = info.getPitch();
        }

        sampleRateInHz = sampleRate;

        // startup throws if the AudioTrack cannot be initialized, so a constructed thread starts
        // with a working track.
        startup(bufferMultiplier);
        
        // Runs after startup, so the playback rate and volume reach the new track.
        applySoundSettings();
    }
    
    // Calculate the levels for the LEFT and RIGHT volumes
    public static float[] calculateVolumeLevels(float volume, float pan)
    {
        // Pan 50 is centre, and pan 0 and 100 give balance -1 and 1; volume is a percentage of
        // AudioTrack's maximum gain. Example with volume 80, pan 75 and a maximum of 1.0: balance
        // 0.5, right 0.8, left 0.8 - 0.4 = 0.4. Returns left, right and the balance.
        final float maxVolume = AudioTrack.getMaxVolume();
        final float balance = ((pan - 50.0f) / 100.0f) * 2.0f;
        float volumeLeft = (volume / 100.0f) * maxVolume;
        float volumeRight = volumeLeft;

        if (balance < 0)
        {
            // lower right channel
            volumeRight = volumeRight - Math.abs(volumeRight * balance);
        }
        else if (balance > 0)
        {
            // lower left channel
            volumeLeft = volumeLeft - Math.abs(volumeLeft * balance);
        }

        return new float[] { volumeLeft, volumeRight, balance };

    }
    
    private boolean fill(InputStream source)
    {
        // The whole buffer is filled before anything is written, looping across the stream's end:
        // a read of -1 rewinds with reset and restarts the byte count, so a sound shorter than the
        // buffer repeats inside one write. If reset throws, the catch below handles it.
        if(source == null || buffer == null)
        {
            return false;
        }
        
        try
        {
            int remaining = buffer.length;
            int len = 0, readcount = 0;
            while(remaining > 0)
            {
                len = source.read(buffer, readcount, remaining);
                if(len < 0)
                {
                    // reset stream
                    mPos = 0;
                    source.reset();
                }
                else
                {
                    mPos += len;
                    readcount += len;
                    remaining -= len;
                }
            }
        }catch(Exception ex)
        {
            Log.e(LOG_TAG, "Input exception: " + ex.getMessage());
            // The buffer is only partly filled and the stream cannot be read or looped again, so
            // nothing is written and the stream is dropped, unless setInput has already replaced
            // it. get() then waits for new input.
            synchronized(this)
            {
                if(input == source)
                {
                    setInput(null);
                }
            }
            return false;
        }
        
        return true;
    }
    
    private synchronized InputStream get()
    {
        // Called with the monitor held; wait() releases it so setInput and quit can run, and the
        // notify in either of them wakes this thread.
        InputStream source = input;
        
        // anything to read? After quit nothing will come, so there is no waiting.
        if(source == null && running)
        {
            try{
                
                // if the audiotrack is running stop the playback
                if(at.getState() == AudioTrack.STATE_INITIALIZED)
                {
                    // Pausing and flushing silences the track and discards queued audio while no
                    // input is set.
                    at.pause();
                    at.flush();
                }
                
                // wait for new stream.
                Log.d(LOG_TAG, "Waiting for Input");
                wait();
                Log.d(LOG_TAG, "Input Received");
                source = input;
                
            }catch(Exception ex)
            {
                // An interrupt or any other failure returns null, and run calls get again as long
                // as running holds.
                Log.d(LOG_TAG, "Get exception: " + ex.getMessage());
            }
        }
        
        return source;
    }
    
    private void shutdown()
    {
        Log.d(LOG_TAG, "Thread Exiting");
        
        // Runs on this thread once the loop has ended, so the track is released only after the
        // loop can no longer write to it.
        running = false;
        input = null;
        buffer = null;
        
        if(at.getState() == AudioTrack.STATE_INITIALIZED)
        {
            Log.d(LOG_TAG, "Stopping sound " + mSoundLabel);
            at.pause();
            at.flush();
        }
        
        at.release();
        at = null;
    }
    
    private void startup(int minBufferMultiplier) throws Exception
    {
        Log.d(LOG_TAG, "Creating AudioTrack");

        if (minBufferMultiplier < 1)
        {
            minBufferMultiplier = 1;
        }

        // Example: a minimum of 4000 bytes with multiplier 4 gives 16000; a minimum of 20000 with
        // multiplier 4 gives 80000, which is capped to 65536.
        int minBufSize = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
        if (minBufSize <= 0)
        {
            // fall back to a default size when the minimum is unknown
            minBufSize = 1024;
        }

        int bufSize = minBufSize * minBufferMultiplier;

        mBufferSize = bufSize;
        if (mBufferSize > (64 * 1024))
        {
            // cap at 64k
            Log.d(LOG_TAG, "Capping buffer size to 64k");
            mBufferSize = 64 * 1024;
        }
        else if (mBufferSize < minBufSize)
        {
            // floor at the min size
            mBufferSize = minBufSize;
        }

        Log.d(LOG_TAG, "Allocating sound buffer size of " + mBufferSize + " Minimum: " + minBufSize);

        // allocate memory
        buffer = new byte[mBufferSize];
        // The track's own buffer has the same size as the byte buffer, so each stream() call hands
        // over one full track buffer.
        at = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRateInHz, channelConfig, audioFormat, mBufferSize, AudioTrack.MODE_STREAM);

        if (!isInitialized())
        {
            // Fields are cleared before throwing, so isInitialized reports false afterwards.
            buffer = null;
            at = null;
            throw new Exception("AudioTrack failed to initialize");
        }
    }
    
    private void stream(InputStream source)
    {
        if (source == null)
        {
            return;
        }

        // In MODE_STREAM, write blocks until the data is queued, which paces the loop to the
        // playback rate; a short count only leads to a yield.
        if (at.write(buffer, 0, buffer.length) != buffer.length)
        {
            Log.w(LOG_TAG, "Failed to write everything, yielding");
            Thread.yield();
        }

        // Resumes playback after the pause in get or setInput; the data is queued before play is
        // called.
        if (at.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
        {
            at.play();
        }
    }
    
    public void applySoundSettings()
    {
        setStereoVolume(mVolumeLeft, mVolumeRight);
        if (at != null)
        {
            // Rate = sample rate * (1 + 0.25 * sound pitch + 0.25 * pitch); at 22050 Hz, a sound
            // pitch of 1 and a pitch of 0 give 27562 Hz, which raises both speed and pitch.
            at.setPlaybackRate((int) (sampleRateInHz * (mSoundPitch * 0.25f + 1.0f + mPitch * 0.25f)));
        }
    }
    
    public int getBufferSize()
    {
        return mBufferSize;
    }
    
    public InputStream getCurrentStream()
    {
        return input;
    }
    
    public double getCurrentTime()
    {
        // Example: mPos 50000, mLength 200000 and a duration of 8 s give 0.25 * 8 = 2.0 s; the
        // fraction is clamped to 0..1, and a zero length gives 0.
        if (mDuration > 0.0)
        {
            double time = 0.0;
            if (mLength != 0)
            {
                time = (double) mPos / mLength;

                if (time < 0.0)
                {
                    time = 0.0;
                }
                else if (time > 1.0)
                {
                    time = 1.0;
                }

                time *= mDuration;
            }
            return time;
        }

        return 0.0;
    }
    
    public double getDuration()
    {
        return mDuration;
    }
    
    public float getFadeFactor()
    {
        return mFadeFactor;
    }
    
    public float getMaxFadeFactor()
    {
        return mMaxFadeFactor;
    }
    
    public String getThreadId()
    {
        return mThreadId;
    }
    
    public synchronized boolean hasInput()
    {
        return (input != null);
    }
    
    public boolean isInitialized()
    {
        if(at == null)
        {
            return false;
        }
        
        return at.getState() == AudioTrack.STATE_INITIALIZED;
    }
    
    public synchronized void quit()
    {
        Log.d(LOG_TAG, "AudioTrack Quitting");
        
        try{
            
            // Clearing running before notify makes the woken get return without waiting again, so
            // the loop exits. Closing the input can also make a read blocked in fill throw, which
            // ends that fill.
            running = false;
            notify();
            if (input != null)
            {
                input.close();
            }
            input = null;
            
        }catch(Exception ex)
        {
            Log.e(LOG_TAG, "Quit error: " + ex.getMessage());
        }
        
    }
    
    @Override
    public void run()
    {
        Log.d(LOG_TAG, "Thread Starting");
        
        try{
            
            while(running)
            {
                // read stream into memory 
                InputStream source = get();
                if(source != null)
                {
                    if(fill(source))
                    {
                        stream(source);
                    }
                }
            }
        }catch(Exception ex)
        {
            Log.d(LOG_TAG, "Run exception: " + ex.getMessage());
        }
        
        // Reached after a normal stop and after any exception in the loop, so the track is
        // released either way.
        shutdown();
    }
    
    public void setDuration(double seconds)
    {
        mDuration = seconds;
    }
    
    public void setFadeFactor(float fade)
    {
        // Check floor
        if(fade < 0.0f)
        {
            fade = 0.0f;
        }
        
        // Check ceiling
        if(fade > mMaxFadeFactor)
        {
            fade = mMaxFadeFactor;
        }
        
        // Example: with a maximum of 0.5, a fade of 0.8 becomes 0.5 and -0.1 becomes 0; the new
        // level reaches the track right away.
        mFadeFactor = fade;
        setStereoVolume(mVolumeLeft, mVolumeRight);
    }

    public synchronized void setInput(InputStream source)
    {
        try
        {
            if (at != null)
            {
                // The old audio is paused and flushed first, so none of it plays after the switch.
                at.pause();
                at.flush();
            }

            // Make sure to close any previous streams left open.
            if (input != null)
            {
                input.close();
            }
            
            input = source;
            
            if(input != null)
            {
                mPos = 0;
                // if we have input then release, otherwise wait...
                notify();
                // notify only takes effect once this synchronized method returns, so this reset
                // still runs before the waiting loop reads the new stream.
                input.reset();
                
                Log.d(LOG_TAG, "Playing sound " + mSoundLabel);
            }
            else
            {
                Log.d(LOG_TAG, "Stopping sound " + mSoundLabel);
            }
            
        }catch(Exception ex)
        {
            Log.e(LOG_TAG, "Set Input Error: " + ex.getMessage());
        }
    }
    
    public void setLength(long length)
    {
        mLength = length;
    }
    
    public void setMaxFadeFactor(float fadeFactor)
    {
        // A current mFadeFactor above the new ceiling is not lowered until setFadeFactor is next
        // called.
        mMaxFadeFactor = fadeFactor;
        
        // Check ceiling
        if(mMaxFadeFactor > 1.0f)
        {
            mMaxFadeFactor = 1.0f;
        }
        
        // Check floor
        if(mMaxFadeFactor < 0.0f)
        {
            mMaxFadeFactor = 0.0f;
        }
    }
    
    public void setPitch(float p)
    {
        mPitch = p;
        applySoundSettings();
    }

    public void setSampleRate(int sampleRate)
    {
        // Only the playback rate changes; the track keeps the sample rate it was created with.
        sampleRateInHz = sampleRate;
        applySoundSettings();
    }
    
    public void setStereoVolume(float left, float right)
    {
        // Left and right are stored so fade and setting changes can recompute from them. Example:
        // left and right 1.0, fade 1.0, sound volume 0.5 and balance -0.4 give left 0.5 and right
        // 0.5 - 0.2 = 0.3; a positive balance lowers the left side instead.
        mVolumeLeft = left;
        mVolumeRight = right;
        
        // Calculate new volume settings, in percent. 0-1.0
        final float levelLeft = mVolumeLeft * mFadeFactor * mSoundVolume;
        final float levelRight = mVolumeRight * mFadeFactor * mSoundVolume;
        
        float newLevelLeft = levelLeft;
        float newLevelRight = levelRight;
        
        // Adjust Balance
        if(mSoundBalance < 0.0f)
        {
            newLevelRight -= Math.abs(newLevelRight * mSoundBalance);
        }
        else if(mSoundBalance > 0.0f)
        {
            newLevelLeft -= Math.abs(newLevelLeft * mSoundBalance);
        }
        
        if(at != null)
        {
            at.setStereoVolume(newLevelLeft, newLevelRight);
        }
    }
    
    public void updateSoundSettings(SoundInfo info)
    {
        // A null info keeps the stored settings and just reapplies them.
        if (info != null)
        {
            mThreadId = info.getUUID();

            mSoundLabel = info.getLabel();

            mSoundVolume = info.getVolume();
            mSoundBalance = info.getXPos();
            mSoundPitch = info.getPitch();
        }

        applySoundSettings();
    }
}
