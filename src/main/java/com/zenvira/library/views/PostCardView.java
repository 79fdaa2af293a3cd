/*
 * Draws a postcard bitmap centred in the view and shifted by the current drag, with an optional
 * photo on the card's left half, body text, and action and sub-action lines stacked at the bottom
 * of the text area. Asset, sizes, padding and swipe threshold are chosen once at construction from
 * the display's pixel width. Each touch goes to a GestureDetector first: a tap on the card plays a
 * scale-out and reports true, while a tap elsewhere slides out and reports false. Dragging the
 * card moves it; on release, a drag past mSwipeOffset on either axis slides it out, and otherwise
 * it snaps back. Setters only store values, and text layouts are built and cached on the first
 * draw, so text set afterwards is not laid out again.
 */
package com.zenvira.library.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;

import com.zenvira.library.Log;
import com.zenvira.library.R;

import java.io.IOException;
import java.io.InputStream;

public class PostCardView extends View {

    /**
     * Called once, when an exit animation ends; performAction is true only for the scale-out after
     * a tap on the card.
     */
    public interface DismissListener {
        void dismissView(boolean performAction);
    }

    public static final String TAG = "PostCardView";

    private Context mAppContext;
    private DismissListener mDismissListener;
    private Typeface mHandwritingType;

    private Bitmap mPostcardImage;
    private Bitmap mPostImage;
    private TextPaint mTextPaint;
    private TextPaint mActionTextPaint;
    private TextPaint mSubActionTextPaint;
    private Paint mDebugPaint;

    private DisplayMetrics mDisplayMetrics;

    private Rect mTextRect;
    private Rect mActionTextRect;
    private Rect mSubActionTextRect;
    private Rect mDstImageRect;

    private Rect mCardRect;

    private StaticLayout mTextLayout;
    private StaticLayout mActionTextLayout;
    private StaticLayout mSubActionTextLayout;


    /**
     * mRightTopPadding is the gap from the card's top edge to the text area; mSwipeOffset is the
     * drag distance, in pixels, at which a release dismisses the card.
     */
    private int mRightTopPadding;
    private int mPadding;
    private int mSwipeOffset;

    private String mPostUrl;
    private String mPostText;
    private String mActionText;
    private String mSubActionText;
    private String mContentTag;

    private GestureDetector mDetector;

    private float mDownX = 0.0f;
    private float mDownY = 0.0f;

    /**
     * Computed as press position minus current position, so they are positive when the finger
     * moves left or up; onDraw subtracts them from the card's position so the card follows the
     * finger.
     */
    private int mOffsetX;
    private int mOffsetY;

    private boolean mIsTouchingCard = false;
    private boolean mIsAnimating;

    public PostCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initCommon(context);
    }

    private void initCommon(Context context) {
        mAppContext = context.getApplicationContext();
        WindowManager wm = (WindowManager) mAppContext.getSystemService(Context.WINDOW_SERVICE);

        mDisplayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(mDisplayMetrics);

        // Defaults are for the smallest screens; larger screens use bigger assets and sizes
        String postCardBackground = "postcard-small.png";

        mRightTopPadding = 80;
        mPadding = 15;
        int textSize = 15;
        mSwipeOffset = 75;
        int actionTextSize = 14;
        int subactionSize = 13;

        // Thresholds are raw pixel widths, not density-independent units; for example, a
        // 1080-pixel-wide display fails the first test and takes the 960 branch.
        if (mDisplayMetrics.widthPixels >= 1280) {
            postCardBackground = "postcard-xlarge.png";
            mRightTopPadding = 286;
            mPadding = 52;
            textSize = 42;
            actionTextSize = 40;
            subactionSize = 36;
            mSwipeOffset = 260;
        } else if (mDisplayMetrics.widthPixels >= 960) {
            postCardBackground = "postcard-large.png";
            mRightTopPadding = 220;
            mPadding = 40;
            textSize = 32;
            actionTextSize = 30;
            subactionSize = 26;
            mSwipeOffset = 200;
        } else if (mDisplayMetrics.widthPixels >= 640) {
            postCardBackground = "postcard-medium.png";
            mRightTopPadding = 110;
            mPadding = 20;
            textSize = 22;
            actionTextSize = 20;
            subactionSize = 16;
            mSwipeOffset = 100;
        }

        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Keeps the bitmap at its stored pixel size, since onDraw uses its width and height
            // directly as the card's size.
            opts.inScaled = false;
            InputStream stream = mAppContext.getResources().getAssets().open("images/" + postCardBackground);
            mPostcardImage = BitmapFactory.decodeStream(stream, null, opts);
            stream.close();
        } catch (IOException e) {
            Log.e(TAG, "Error opening image: " + e.getMessage());
        }

        mHandwritingType = Typeface.createFromAsset(mAppContext.getAssets(), "fonts/handwriting.ttf");

        mTextPaint = new TextPaint();
        mTextPaint.setTypeface(mHandwritingType);
        mTextPaint.setColor(Color.DKGRAY);
        mTextPaint.setTextSize(textSize);
        mTextPaint.setAntiAlias(true);

        mActionTextPaint = new TextPaint();
        mActionTextPaint.setTypeface(mHandwritingType);
        mActionTextPaint.setColor(Color.BLUE);
        mActionTextPaint.setTextSize(actionTextSize);
        mActionTextPaint.setAntiAlias(true);

        mSubActionTextPaint = new TextPaint();
        mSubActionTextPaint.setTypeface(mHandwritingType);
        mSubActionTextPaint.setColor(Color.BLUE);
        mSubActionTextPaint.setTextSize(subactionSize);
        mSubActionTextPaint.setAntiAlias(true);

        mDebugPaint = new Paint();
        mDebugPaint.setColor(Color.RED);

        mTextRect = new Rect();
        mActionTextRect = new Rect();
        mSubActionTextRect = new Rect();
        mDstImageRect = new Rect();
        mCardRect = new Rect();

        // Runs before the drag logic in onTouchEvent; returning true from onSingleTapUp makes
        // onTouchEvent return early for that event.
        mDetector = new GestureDetector(mAppContext, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                int tapX = (int) e.getX();
                int tapY = (int) e.getY();
                // mCardRect holds the card's position from the most recent draw.
                if (mCardRect.contains(tapX, tapY)) {
                    Log.d(TAG, "Tapped card, performing action.");
                    animateOutScale(true);
                } else {
                    Log.d(TAG, "Dismissing from tap outside of card.");
                    // Only the horizontal slide is used; after a snap-back mOffsetX is 0, so the
                    // card leaves to the right.
                    animateOutSlide(true, false);
                }
                return true;
            }
        });

    }

    private void animateOutScale(final boolean performAction) {
        Animation a = AnimationUtils.loadAnimation(mAppContext, R.anim.pc_out_scale);
        // Holds the final animated state until the listener closes the screen, so the card does
        // not reappear in between; mIsAnimating blocks touches meanwhile.
        a.setFillAfter(true);
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation anim) {
                mIsAnimating = true;
            }

            @Override
            public void onAnimationRepeat(Animation anim) {

            }

            @Override
            public void onAnimationEnd(Animation anim) {
                mIsAnimating = false;
                if (mDismissListener != null) {
                    mDismissListener.dismissView(performAction);
                }
            }
        });

        startAnimation(a);
    }

    private void animateOutSlide(boolean dismissHoriz, boolean dismissVert) {
        Animation horizontalAnim = null;
        Animation verticalAnim = null;
        if (dismissHoriz) {
            // A zero or negative offset means the finger moved right or not at all; for example, a
            // press at x=100 dragged to x=300 gives -200 and uses pc_out_right.
            if (mOffsetX <= 0) {
                horizontalAnim = AnimationUtils.loadAnimation(mAppContext, R.anim.pc_out_right);
            } else {
                horizontalAnim = AnimationUtils.loadAnimation(mAppContext, R.anim.pc_out_left);
            }
        }

        if (dismissVert) {
            // A zero or positive offset means the finger moved up or not at all, so the card
            // leaves through the top.
            if (mOffsetY >= 0) {
                verticalAnim = AnimationUtils.loadAnimation(mAppContext, R.anim.pc_out_top);
            } else {
                verticalAnim = AnimationUtils.loadAnimation(mAppContext, R.anim.pc_out_bottom);
            }
        }

        Animation.AnimationListener listener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation anim) {
                mIsAnimating = true;
            }

            @Override
            public void onAnimationRepeat(Animation anim) {

            }

            @Override
            public void onAnimationEnd(Animation anim) {
                mIsAnimating = false;
                if (mDismissListener != null) {
                    mDismissListener.dismissView(false);
                }
            }
        };

        // Passing false lets each child keep its own interpolator; the two axes combine into a
        // diagonal exit, and the listener sits on the set so dismissView runs once.
        AnimationSet aSet = new AnimationSet(false);
        aSet.setFillAfter(true);
        aSet.setAnimationListener(listener);
        if (horizontalAnim != null) {
            aSet.addAnimation(horizontalAnim);
        }
        if (verticalAnim != null) {
            aSet.addAnimation(verticalAnim);
        }
        startAnimation(aSet);
    }

    private void animateSnapBack() {
        // Resets the offsets without animating, so the card jumps back to centre on the next draw.
        mOffsetX = 0;
        mOffsetY = 0;
        postInvalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int viewWidth = getWidth();
        int viewHeight = getHeight();
        int centerX = viewWidth / 2;
        int centerY = viewHeight / 2;

        int imageW = mPostcardImage.getWidth();
        int imageH = mPostcardImage.getHeight();
        int imageCenterW = imageW / 2;
        int imageCenterH = imageH / 2;

        // Centres the card, then shifts it by the drag; for example, a 1080-wide view, an 800-wide
        // card and mOffsetX of -100 give left = 540 - 400 + 100 = 240.
        mCardRect.left = centerX - imageCenterW - mOffsetX;
        mCardRect.top = centerY - imageCenterH - mOffsetY;
        mCardRect.right = mCardRect.left + imageW;
        mCardRect.bottom = mCardRect.top + imageH;

        canvas.drawBitmap(mPostcardImage, null, mCardRect, null);

        // The photo fills the card's left half inside mPadding, with its right edge mPadding short
        // of the card's centre line.
        mDstImageRect.left = mCardRect.left + mPadding;
        mDstImageRect.top = mCardRect.top + mPadding;
        mDstImageRect.right = mCardRect.left + imageCenterW - mPadding;
        mDstImageRect.bottom = mCardRect.top + imageH - mPadding;

        int textLeft = mCardRect.left + mPadding;
        int textRight = (mCardRect.left + imageW) - mPadding;
        int textTop = mCardRect.top + mRightTopPadding;
        int textBottom = (mCardRect.top + imageH) - mPadding;

        if (mPostImage != null) {
            // With a photo, text starts exactly at the card's centre line with no extra padding;
            // without one, it spans the card minus mPadding on each side.
            textLeft = mCardRect.left + imageCenterW;
            textRight = (mCardRect.left + imageW) - mPadding;
            canvas.drawBitmap(mPostImage, null, mDstImageRect, null);
        }

        mTextRect.left = textLeft;
        mTextRect.top = textTop;
        // Rebuilt on every draw, then shortened below for each action line so the body text stops
        // above them.
        mTextRect.right = mTextRect.left + (textRight - textLeft);
        mTextRect.bottom = mTextRect.top + (textBottom - textTop);

        if (mSubActionText != null) {
            if (mSubActionTextLayout == null) {
                // Wrapped to the text area's width at the first draw; later changes of width or
                // text do not rebuild it.
                mSubActionTextLayout = new StaticLayout(mSubActionText, mSubActionTextPaint, mTextRect.width(), Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, true);
            }
            // Sub-action text sits flush with the bottom of the text area.
            int oy = textBottom - mSubActionTextLayout.getHeight();

            mSubActionTextRect.left = textLeft;
            mSubActionTextRect.top = oy;
            mSubActionTextRect.right = mSubActionTextRect.left + mSubActionTextLayout.getWidth();
            mSubActionTextRect.bottom = mSubActionTextRect.top + mSubActionTextLayout.getHeight();
            mTextRect.bottom -= mSubActionTextLayout.getHeight();

            canvas.save();
            canvas.translate(textLeft, oy);
            mSubActionTextLayout.draw(canvas);
            canvas.restore();
        }

        if (mActionText != null) {
            if (mActionTextLayout == null) {
                mActionTextLayout = new StaticLayout(mActionText, mActionTextPaint, mTextRect.width(), Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, true);
            }
            // Action text sits directly above the sub-action text, or at the bottom when there is
            // none.
            int oy = textBottom - mActionTextLayout.getHeight();
            if (mSubActionTextLayout != null) {
                oy -= mSubActionTextLayout.getHeight();
            }

            mActionTextRect.left = textLeft;
            mActionTextRect.top = oy;
            mActionTextRect.right = mActionTextRect.left + mActionTextLayout.getWidth();
            mActionTextRect.bottom = mActionTextRect.top + mActionTextLayout.getHeight();
            mTextRect.bottom -= mActionTextLayout.getHeight();

            canvas.save();
            canvas.translate(textLeft, oy);
            mActionTextLayout.draw(canvas);
            canvas.restore();
        }

        if (mPostText != null) {
            if (mTextLayout == null) {
                String tText = mPostText;

                // Drop trailing words and append an ellipsis until the text fits the text area
                while (true) {
                    mTextLayout = new StaticLayout(tText, mTextPaint, mTextRect.width(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, true);
                    // A height equal to the area's height also counts as too tall. For example, "a
                    // b c" that overflows becomes "a b...", then "a..."; when no space remains the
                    // loop stops, even if that layout still overflows.
                    if (mTextLayout.getHeight() >= mTextRect.height()) {
                        int spaceLoc = tText.lastIndexOf(" ");
                        if (spaceLoc < 0) {
                            break;
                        }
                        tText = tText.substring(0, spaceLoc) + "...";
                    } else {
                        break;
                    }
                }

            }
            canvas.save();

            // Drawn from the text area's top edge; mTextRect's shortened bottom only shapes the
            // fitting loop.
            canvas.translate(textLeft, textTop);
            mTextLayout.draw(canvas);
            canvas.restore();
        }
    }

    private void clearTouch() {
        // Offsets are left unchanged here, since animateOutSlide reads them for the exit direction
        // before this runs.
        mIsTouchingCard = false;
        mDownX = 0.0f;
        mDownY = 0.0f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mIsAnimating) {
            // Input is consumed but ignored while an exit animation plays, so a second dismissal
            // cannot start.
            return true;
        }

        if (mDetector.onTouchEvent(event)) {
            return true;
        }

        int action = event.getAction();
        float x = event.getX();
        float y = event.getY();

        if (action == MotionEvent.ACTION_DOWN) {
            // A drag starts only when the press lands on the card; presses elsewhere leave offsets
            // untouched.
            if (mCardRect.contains((int) x, (int) y)) {
                mIsTouchingCard = true;
                mDownX = x;
                mDownY = y;
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (mIsTouchingCard) {
                mOffsetX = (int) (mDownX - x);
                mOffsetY = (int) (mDownY - y);
                postInvalidate();
            }
        } else if (action == MotionEvent.ACTION_UP) {
            if (mIsTouchingCard) {
                // Dismisses on an axis when the absolute offset reaches mSwipeOffset; for example,
                // with 75 an offset of -80 dismisses and 74 snaps back.
                boolean dismissHoriz = !(mOffsetX < mSwipeOffset && mOffsetX > -mSwipeOffset);
                boolean dismissVert = !(mOffsetY < mSwipeOffset && mOffsetY > -mSwipeOffset);
                if (dismissHoriz || dismissVert) {
                    animateOutSlide(dismissHoriz, dismissVert);
                } else {
                    animateSnapBack();
                }
                clearTouch();
            }
        } else if (action == MotionEvent.ACTION_CANCEL) {
            if (mIsTouchingCard) {
                // A cancelled gesture always snaps back rather than dismissing.
                animateSnapBack();
                clearTouch();
            }
        }

        return true;
    }

    /**
     * Stored by setContentTag and not used in drawing or touch handling.
     */
    public String getContentTag() {
        return mContentTag;
    }

    /**
     * Every constructor goes through initCommon, so the assets, paints and gesture detector exist
     * whichever one is used.
     */
    public PostCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCommon(context);
    }

    public PostCardView(Context context) {
        super(context);
        initCommon(context);
    }

    public void setActionText(String actionText) {
        mActionText = actionText;
    }

    public void setDismissListener(DismissListener listener) {
        mDismissListener = listener;
    }

    public void setPostImageBitmap(Bitmap bitmap) {
        mPostImage = bitmap;
    }

    public void setPostText(String postText) {
        mPostText = postText;
    }

    public void setPostURL(String postURL) {
        mPostUrl = postURL;
    }

    public void setSubActionText(String subActionText) {
        mSubActionText = subActionText;
    }

    public void setContentTag(String contentTag) {
        mContentTag = contentTag;
    }
}
