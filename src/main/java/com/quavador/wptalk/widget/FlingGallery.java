/*
 * Shows the adapter's pages in a ViewFlipper and lets the user drag between them, wrapping at both
 * ends. setBaseAdapter fills the flipper with one child per adapter item. During a drag,
 * onTouchEvent scrolls the shown child and a freshly built copy of the neighbour page placed in a
 * frame layer underneath. On release it either hands over to showNext/showPrevious, with
 * animations that start from the dragged offsets, or animates both views back. Subclasses receive
 * each page change through setCurrentPageNumber, and a delayed task resumes auto flipping after a
 * drag when auto start is set.
 */
package com.quavador.wptalk.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

/**
 * Touch handling and page changes read the adapter, so setBaseAdapter is expected before the view
 * receives touches or flips.
 */
public abstract class FlingGallery extends RelativeLayout {

    private ViewFlipper vf;
    /**
     * Kept beside the flipper's own interval so the resume delay after a drag can be computed;
     * setFlipInterval updates both.
     */
    private int mViewFlipInterval = 3000;  // milliseconds
    
    /**
     * Gap between neighbouring pages as a fraction of the width: at 0.005 and a 1000 px wide view,
     * the preview sits 5 px beyond the edge of the current page.
     */
    private float viewOffset = 0.005f;
    // touch-down x position
    private float rawX;
    // current view
    private View currentView;
    // next view
    private View nextView;
    // base adapter
    private BaseAdapter baseAdapter;
    /**
     * Holds only the neighbour preview during a drag; it is emptied whenever the drag is
     * recomputed or an animation finishes.
     */
    private FrameLayout bottomFrameLayout;
    /**
     * Kept in 0..count-1 by wrapping and passed to the subclass on each change.
     */
    private int currentPageNumber;
    /**
     * When true, a drag toward smaller x brings the next page and default animations enter from
     * the right; when false the directions reverse.
     */
    private boolean leftMove = false;
    private long durationMillis = 200;  // swiping duration: milliseconds
    /**
     * Touch-down x minus current x, so a positive value means the finger moved left.
     */
    private float currentMoveDistance;
    /**
     * Release distance in pixels needed to change page; a preview already starts at a twenty-fifth
     * of it (2 px at the default 50).
     */
    private float minMoveDistance = 50;
    
    /**
     * Created on the first release that needs to resume flipping; fRunnable holds the pending
     * resume task so a later release can cancel it.
     */
    private Handler fHandler;
    private Runnable fRunnable;

	public FlingGallery(Context context) {
        super(context);
        layout(context);
    }
    
	public FlingGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        layout(context);
    }
    
    public FlingGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        layout(context);
    }
    
	/**
	 * The preview frame is added first so the flipper, added second, is drawn above it; both fill
	 * the parent.
	 */
	private void layout(Context context) {
		bottomFrameLayout = new FrameLayout(context);
        LayoutParams bottomFrameLayoutParam = new LayoutParams(
        		LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        bottomFrameLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        bottomFrameLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        addView(bottomFrameLayout, bottomFrameLayoutParam);
        
    	vf = new ViewFlipper(context) {
			@Override
			public void onDetachedFromWindow() {
				// An exception from the detach is swallowed and flipping is stopped instead.
				try {
					super.onDetachedFromWindow();
				} catch(Exception e) {
					stopFlipping();
				}
			};

			@Override
			public void setDisplayedChild(int whichChild) {
				// showNext, showPrevious and auto flipping arrive here with an index that may be
				// one past either end, so the page number is wrapped before notifying the
				// subclass: -1 with 5 items gives 4, and 5 gives 0.
				super.setDisplayedChild(whichChild);
				currentPageNumber = 
						(whichChild >= baseAdapter.getCount()) ? 0 :
						((whichChild < 0) ? baseAdapter.getCount() - 1 : whichChild);
				setCurrentPageNumber(currentPageNumber);
			};
		};
		// Default animations for auto flipping and programmatic moves; they capture leftMove and
		// durationMillis now, so later changes apply only once these are rebuilt.
		vf.setInAnimation(getInMoveAnimation(0));
		vf.setOutAnimation(getOutMoveAnimation(0));
	    LayoutParams vfParam = new LayoutParams(
	    		LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	    vfParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	    vfParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	    addView(vf, vfParam);
    }
    
    /**
     * With exactly 0 the page slides in from a full width plus the gap on the side chosen by
     * leftMove; otherwise it starts where the dragged preview was: a preview scrollX of -705 in a
     * 1000 px frame gives -0.705, so fromX is 0.705 of its own width, ending at 0.
     */
    private Animation getInMoveAnimation(float scrollXRelativePersent) {
        AnimationSet animationSet = new AnimationSet(true);           
        animationSet.setInterpolator(new AccelerateInterpolator());
        TranslateAnimation translateAnimation;
        if(scrollXRelativePersent == 0f) {
            translateAnimation = 
            		new TranslateAnimation(Animation.RELATIVE_TO_SELF, (leftMove ? (1.0f + viewOffset) : (-1.0f - viewOffset)), Animation.RELATIVE_TO_SELF, 0.0f, 
            				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        } else {
            translateAnimation = 
            		new TranslateAnimation(Animation.RELATIVE_TO_SELF, (-scrollXRelativePersent), Animation.RELATIVE_TO_SELF, 0, 
            				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
            // The preview is a separate view from the flipper child, so once the real child has
            // slid into place the preview is removed.
            translateAnimation.setAnimationListener(new Animation.AnimationListener(){
				@Override
				public void onAnimationEnd(Animation animation) {
					if(bottomFrameLayout.getChildCount() > 0) {
                		bottomFrameLayout.removeAllViews();
                	}
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationStart(Animation animation) {
				} 
            });
        }
        translateAnimation.setDuration(durationMillis);
        animationSet.addAnimation(translateAnimation);
        return animationSet;
    }
    
    /**
     * With exactly 0 the page slides a full width out, opposite the entering side; otherwise it
     * starts at the dragged position (scrollX 300 of 1000 gives fromX -0.3) and ends a full width
     * out on the side the content was dragged toward (-1 here).
     */
    private Animation getOutMoveAnimation(float scrollXRelativePersent) {
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setInterpolator(new AccelerateInterpolator());        
        TranslateAnimation translateAnimation;
        if(scrollXRelativePersent == 0f) {
            translateAnimation = 
            		new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, (leftMove? -1.0f : 1.0f), 
            				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        } else {
            translateAnimation = 
            		new TranslateAnimation(Animation.RELATIVE_TO_SELF, (-scrollXRelativePersent), Animation.RELATIVE_TO_SELF, 
            				(scrollXRelativePersent > 0 ? -1f : 1f), 
            				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
            translateAnimation.setAnimationListener(new Animation.AnimationListener(){
				@Override
				public void onAnimationEnd(Animation animation) {
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationStart(Animation animation) {
					// Dropping the drag scroll as the translation starts keeps the offset from
					// being applied twice.
					if(currentView != null) {
						currentView.scrollTo(0, 0);
					}
				} 
            });
        }
        translateAnimation.setDuration(durationMillis);
        animationSet.addAnimation(translateAnimation);
        return animationSet;
    }
    
    /**
     * Returns the current page to rest after a drag too short to change page, decelerating from
     * its dragged offset to zero.
     */
    private Animation getBackInAnimation(float scrollXRelativePersent) {
        AnimationSet animationSet = new AnimationSet(true);           
        animationSet.setInterpolator(new DecelerateInterpolator());
        TranslateAnimation translateAnimation;
        translateAnimation = 
        		new TranslateAnimation(Animation.RELATIVE_TO_SELF, (-scrollXRelativePersent), Animation.RELATIVE_TO_SELF, 0f, 
        				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        translateAnimation.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationEnd(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationStart(Animation animation) {
				if(currentView != null) {
					currentView.scrollTo(0, 0);
				}
			} 
        });
        translateAnimation.setDuration(durationMillis);
        animationSet.addAnimation(translateAnimation);
        return animationSet;
    }
    
    /**
     * Sends the preview back off the edge it came from: scrollX -975 of 1000 gives fromX 0.975
     * ending at 1, after which the frame layer is emptied.
     */
    private Animation getBackOutAnimation(float scrollXRelativePersent) {
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setInterpolator(new DecelerateInterpolator());
        TranslateAnimation translateAnimation;
        translateAnimation = 
        		new TranslateAnimation(Animation.RELATIVE_TO_SELF, (-scrollXRelativePersent), Animation.RELATIVE_TO_SELF, 
        				(scrollXRelativePersent > 0 ? -1f : 1f), 
        				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        translateAnimation.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationEnd(Animation animation) {
				if(bottomFrameLayout.getChildCount() > 0) {
            		bottomFrameLayout.removeAllViews();
            	} 
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationStart(Animation animation) {
				// Clears the preview's drag scroll so only the translation moves it.
				if(nextView != null) {
					nextView.scrollTo(0, 0);
				}
			} 
        });
        translateAnimation.setDuration(durationMillis);
        animationSet.addAnimation(translateAnimation);
        return animationSet;
    }
	
    /**
     * Builds every child fresh from the adapter with no view reuse, stopping flipping first. The
     * page number comes from the flipper's displayed child, wrapped into range; with an empty
     * adapter nothing is reported and the old number stays.
     */
    public void setBaseAdapter(BaseAdapter baseAdapter) {
    	this.baseAdapter = baseAdapter;
    	if(vf.isFlipping()) {
        	vf.stopFlipping();
    	}
    	if(vf.getChildCount() > 0) {
    		vf.removeAllViews();
    	}
		for(int i = 0; i < baseAdapter.getCount(); i++) {
			View baseChildView = baseAdapter.getView(i, null, null);
			vf.addView(baseChildView, new FrameLayout.LayoutParams(
		    		FrameLayout.LayoutParams.FILL_PARENT,
		    		FrameLayout.LayoutParams.FILL_PARENT));
		}
		if(baseAdapter.getCount() > 0) {
			currentPageNumber = 
					(vf.getDisplayedChild() >= baseAdapter.getCount()) ? 0 : 
						((vf.getDisplayedChild() < 0) ? (baseAdapter.getCount() - 1) : vf.getDisplayedChild());
			setCurrentPageNumber(currentPageNumber);
		}
    }
    
    public BaseAdapter getBaseAdapter() {
    	return baseAdapter;
    }
    
    /**
     * Receives a page index already wrapped into the adapter's range.
     */
    protected abstract void setCurrentPageNumber(int currentPageNumber);
    
    public int getCurrentPageNumber() {
    	return currentPageNumber; 
    }
    
    public float getCurrentMoveDistance() {
    	return currentMoveDistance;
    }
    
    /**
     * Applies to animations built after the call; the defaults are rebuilt only by setLeftMove or
     * the resume task.
     */
    public void setDurationMillis(long durationMillis) {
    	this.durationMillis = durationMillis;
    }
    
    public void setViewOffset(float viewOffset) {
    	this.viewOffset = viewOffset;
    }
    
    /**
     * The default animations capture the direction, so they are rebuilt here.
     */
    public void setLeftMove(boolean leftMove) {
    	this.leftMove = leftMove;
    	vf.setInAnimation(getInMoveAnimation(0));
		vf.setOutAnimation(getOutMoveAnimation(0));
    }
    
    public void setMinMoveDistance(float minMoveDistance) {
    	this.minMoveDistance = minMoveDistance;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// With zero or one page there is nothing to drag to, so events fall through to
    	// RelativeLayout.
    	if(baseAdapter.getCount() > 1) {
	    	switch(event.getAction()) {
		        case MotionEvent.ACTION_DOWN:
		            // Stopping keeps the flipper from switching pages under the finger; release
		            // restarts it only when auto start is set.
		            rawX = event.getRawX();
		            if(vf.isFlipping()) {
		            	vf.stopFlipping();
		            }
		            return true;
		        case MotionEvent.ACTION_MOVE:
		            currentMoveDistance = rawX - event.getRawX();
	                // While the distance is at most one flipper width, the preview is discarded
	                // and rebuilt on each move event; beyond that the last positions stay.
	                if(currentMoveDistance <= vf.getWidth()) {
	                	if(currentView != null) {
		                    currentView.scrollTo(0, 0);
		                }
	                	if(bottomFrameLayout.getChildCount() > 0) {
	                		bottomFrameLayout.removeAllViews();
	                	}
	                    // Below the threshold the current view stays unscrolled and no preview
	                    // exists.
	                    if (Math.abs(currentMoveDistance) >= minMoveDistance / 25f) {	 
	                    	currentView = vf.getChildAt(currentPageNumber);
	                    	// With 5 pages, current 0, leftMove true and the finger moved right,
	                    	// this gives -1, which wraps to 4.
	                    	int nextPageNumber = currentPageNumber + 
	                    			(currentMoveDistance > 0 ? 
	                    					(leftMove ? 1 : -1) :
	                    						(leftMove ? -1 : 1));
	                    	if (nextPageNumber < 0) {
								nextPageNumber = baseAdapter.getCount() - 1;
							} else if (nextPageNumber >= baseAdapter.getCount()) {
								nextPageNumber = 0;
							}
	                    	nextView = baseAdapter.getView(nextPageNumber, null, null);
	                    	bottomFrameLayout.addView(nextView, new FrameLayout.LayoutParams(
				    		FrameLayout.LayoutParams.FILL_PARENT,
				    		FrameLayout.LayoutParams.FILL_PARENT));
	                    	// Width 1000 and distance 300: the current page's content now spans
	                    	// -300..700 and the preview scrolls to 300-1000-5 = -705, so it begins
	                    	// at 705, just past the 5 px gap.
	                    	currentView.scrollTo((int) currentMoveDistance, 0);
	                        if (currentMoveDistance > 0) {
	                        	nextView.scrollTo((int) (currentMoveDistance - bottomFrameLayout.getWidth() - viewOffset * bottomFrameLayout.getWidth()), 0);
	                        } else {
	                            nextView.scrollTo((int) (currentMoveDistance + bottomFrameLayout.getWidth() + viewOffset * bottomFrameLayout.getWidth()), 0);
	                        }
	                    }
                    }
		            return true;
		        case MotionEvent.ACTION_UP:
		        	currentMoveDistance = rawX - event.getRawX();
		        	// A preview must exist and the release must reach minMoveDistance; the
		        	// animations start from both views' scroll offsets so the switch continues
		        	// from where the finger left it.
		        	if (currentView != null && nextView != null && Math.abs(currentMoveDistance) >= minMoveDistance) {
		        		vf.setInAnimation(getInMoveAnimation((float) nextView.getScrollX() / bottomFrameLayout.getWidth()));
                    	vf.setOutAnimation(getOutMoveAnimation((float) currentView.getScrollX() / vf.getWidth()));
                    	if(currentMoveDistance > 0) { 
                    		if(leftMove) { // next
                    			vf.showNext();
                    		} else { // previous
                    			vf.showPrevious();
                    		}
                        } else { 
                        	if(leftMove) { // previous
                        		vf.showPrevious();
                    		} else { // next
                    			vf.showNext();
                    		}
                        }
                    } else {
                    	if(currentView != null && nextView != null) {
	                    	if(currentView != null) {
		                        currentView.startAnimation(getBackInAnimation((float) currentView.getScrollX() / vf.getWidth()));
		                    }
	                    	if(nextView != null) {
	                    		nextView.startAnimation(getBackOutAnimation((float) nextView.getScrollX() / bottomFrameLayout.getWidth()));
		                    }
                    	}
                    }
		        	
		        	// At defaults the resume runs 3000 + 200 = 3200 ms after release; an earlier
		        	// pending resume is cancelled so only the latest release restarts flipping.
		        	if(vf.isAutoStart() && !vf.isFlipping()) {
		        		if(fHandler == null) {
		        			fHandler = new Handler();
		        		}
		        		if(fRunnable != null) {
		        			fHandler.removeCallbacks(fRunnable);
		                }
		        		fRunnable = new Runnable() {
							
							@Override
							public void run() {
								// Rebuilds all children, advances one page with wrap, restores the
								// default animations and restarts flipping.
								if(vf.getChildCount() > 0) {
						    		vf.removeAllViews();
						    	}
								for(int i = 0; i < baseAdapter.getCount(); i++) {
									View baseChildView = baseAdapter.getView(i, null, null);
									vf.addView(baseChildView, new FrameLayout.LayoutParams(
								    		FrameLayout.LayoutParams.FILL_PARENT,
								    		FrameLayout.LayoutParams.FILL_PARENT));
								}
								currentPageNumber++;
								currentPageNumber = 
										(currentPageNumber >= baseAdapter.getCount()) ? 0 : currentPageNumber;
								vf.setInAnimation(getInMoveAnimation(0));
						    	vf.setOutAnimation(getOutMoveAnimation(0));
								vf.setDisplayedChild(currentPageNumber);
								vf.startFlipping();
								// A null fRunnable marks that no resume is pending.
								fRunnable = null;
							}
						};
						fHandler.postDelayed(fRunnable, mViewFlipInterval + durationMillis);
		        	}
		        	return true;
	    	}
    	}
    	return super.onTouchEvent(event);
    }
    
    public void setAutoStart(boolean autoStart) {
    	vf.setAutoStart(autoStart);
	}
    
	public void setFlipInterval(int milliseconds) {
		mViewFlipInterval = milliseconds;
		vf.setFlipInterval(mViewFlipInterval);
	}
	
	public void startFlipping() {
        vf.startFlipping();
    }
	
    public void stopFlipping() {
        vf.stopFlipping();
    }
    
    public void showNext() {
        vf.showNext();
    }
    
    public void showPrevious() {
        vf.showPrevious();
    }
    
    public void moveToPosition(int page) {
    	// Clamps rather than wraps: -3 becomes 0, and 9 with 5 pages becomes 4; the flipper
    	// override then reports the page.
    	int whichChild = 
    			(page < 0) ? 0 :
				((page >= baseAdapter.getCount()) ? (baseAdapter.getCount() - 1) : page);
    	vf.setDisplayedChild(whichChild);
    }
    
    public boolean isAutoStart() {
    	return vf.isAutoStart();
    }
    
    public boolean isFlipping() {
    	return vf.isFlipping();
    }
}
