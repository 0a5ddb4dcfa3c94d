/*
 * Moves Dordefen objects between byte-array and ready states through a queue, guarded by the
 * queue's own lock and served one step at a time by loop. setCurrentDordefen and setState record
 * target states and queue the Dordefens that differ. Each loop call releases ready Dordefens whose
 * target is byte arrays, then works on the head: it starts a background DecodeImageTask that
 * decodes into the one shared bitmap, and on a later call lends that bitmap to the Dordefen's
 * Create. prepareDordefen does the same decode and Create at once on the calling thread. setSweep
 * sizes the shared bitmap, and setState and setCurrentDordefen do nothing until a Sweep is set.
 */
package com.dordefen.sweep;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

/**
 * Loads Dordefen images through a queue, one shared bitmap and at most one background decode at a
 * time. While a decode task exists, the queue head is the Dordefen being decoded.
 */
class ResourceManager
{
	
	/**
	 * Draws on the shared bitmap, and is replaced whenever that bitmap is replaced, so both always
	 * refer to the same pixels.
	 */
	private Canvas m_oCanvas;
	/**
	 * A one-pixel transparent stroke in SRC mode, so the lines it draws clear pixels to
	 * transparent instead of blending over them.
	 */
	private Paint m_oPaint;
	
	
	
	/**
	 * Neighbours whose m_nDistance is at most this are asked to become ready; farther ones go back
	 * to byte arrays.
	 */
	int MAX_DISTANCE = 2;
	private ResourceManager m_oInstance = this;
	Sweep m_oSweep = null;
	/**
	 * While set, setCurrentDordefen leaves the queue alone so the awaited Dordefen is not dropped
	 * before it reaches its target.
	 */
	private Dordefen m_oWaitingForDordefen = null;
	private OnDordefenReadyListener m_oListener = null;
	/**
	 * Also serves as the lock for m_oDecodeImageTask and for the state changes the decode thread
	 * makes.
	 */
	private ArrayList<Dordefen> m_aQueue = new ArrayList<Dordefen>();
	/**
	 * Reused buffer that Sweep.getNeighbours fills on each setCurrentDordefen call.
	 */
	private ArrayList<Dordefen> m_aNeighbours;
	 
	public interface OnDordefenReadyListener
	{
		void onDordefenReady(ResourceManager oRM, Dordefen oDordefen);
	}

    /**
     * Set by loop when a decode starts, and cleared by the task when it finishes or is cleaned up;
     * loop reads a cleared task while the head is DECODING as a finished decode.
     */
    private DecodeImageTask m_oDecodeImageTask = null;
    /**
     * The single image buffer that every decode writes into and every Create reads, lent to a
     * Dordefen only for the length of its Create.
     */
    private Bitmap m_bmImage = null;
    private BitmapFactory.Options m_bmOpts = new BitmapFactory.Options();

    
    public ResourceManager()
    {
        m_bmOpts.inSampleSize = 1;
        // A mutable result is needed so later decodes can reuse it through inBitmap and the canvas
        // can draw on it.
        m_bmOpts.inMutable = true;
        
        m_oPaint = new Paint();
        m_oPaint.setStyle(Paint.Style.STROKE);
        m_oPaint.setStrokeWidth(1);
        m_oPaint.setColor(Color.TRANSPARENT);
        m_oPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        
        m_aNeighbours = new ArrayList<Dordefen>();
    }
    
    public void dispose()
    {
    	m_oInstance = null;
    	m_oSweep = null;
    	m_oWaitingForDordefen = null;
    	m_oListener = null;
    	
    	m_aNeighbours = null;

    	// A decode under way still writes into the shared bitmap, so it is freed only when no
    	// decode task is running; otherwise the cancelled task keeps it until it ends.
    	synchronized(m_aQueue)
    	{
    		if(m_oDecodeImageTask != null)
    		{
    			m_oDecodeImageTask.cancel(true);
    		}
    		else if(m_bmImage != null)
    		{
    			m_bmImage.recycle();
    			m_bmImage = null;
    		}
    		m_oDecodeImageTask = null;
    	}
    }
    
    public void setListener(OnDordefenReadyListener oListener)
    {
        m_oListener = oListener; 
    }
    
    /**
     * Clears the queue first so no pending work belongs to the previous sweep. The bitmap is kept
     * when its size already matches, otherwise it is recycled and reallocated; orientations 6 and
     * 8 swap width and height, so a 4000x3000 image with orientation 6 gets a 3000x4000 bitmap.
     */
    public void setSweep(Sweep oSweep)
    {
        ClearQueue();
        m_oSweep = oSweep;
        if(m_oSweep != null)
        {
           boolean bPortrait = (m_oSweep.m_nOrientation == 6 || m_oSweep.m_nOrientation == 8);
           int nWidth = bPortrait? m_oSweep.m_nImageHeight: m_oSweep.m_nImageWidth;
           int nHeight = bPortrait ? m_oSweep.m_nImageWidth: m_oSweep.m_nImageHeight;
           
           if(m_bmImage != null && (m_bmImage.getWidth() != nWidth || m_bmImage.getHeight() != nHeight))
           {
               m_bmImage.recycle();
               m_bmImage = null;
           }
        
    		if(m_bmImage == null)
    		{
    		    m_bmImage = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_8888);
        		m_oCanvas = new Canvas(m_bmImage); 
    		}
        }
    }
    
    /**
     * Rebuilds the queue around the current Dordefen: only a head that a live task is decoding
     * survives, then every neighbour gets a target by distance.
     */
    public void setCurrentDordefen(Dordefen oCurDordefen)
    {
        if(m_oSweep != null && m_oWaitingForDordefen == null) // if we're waiting for a dordefen to be at target state we shouldn't change m_aQueue
        {
            m_oSweep.getNeighbours(oCurDordefen, m_aNeighbours);
            int nCount;
            synchronized(m_aQueue)
            {
                // With a live task the queue head is that task's Dordefen, so nCount 1 keeps index
                // 0 and clears the rest; with no task or a cancelled one the whole queue is
                // cleared.
                nCount = ((m_oDecodeImageTask != null && !m_oDecodeImageTask.isCancelled()) ? 1 : 0);
                if (nCount < m_aQueue.size())
                    m_aQueue.subList(nCount, m_aQueue.size()).clear();
            }
            int nNumNeighbours = m_aNeighbours.size();
            for(int i=0; i<nNumNeighbours; i++)
            {
                Dordefen oDordefen = m_aNeighbours.get(i);
                if(oDordefen.m_nDistance <= MAX_DISTANCE)
                    setState(oDordefen, Dordefen.STATE_READY);
                else
                    setState(oDordefen, Dordefen.STATE_BYTEARRAY);
            }
        }
    }
    
    /**
     * The target is always recorded. A Dordefen not yet queued is added only if its state differs
     * from the target; one already queued is removed instead, whatever the new target, except the
     * head while a task exists.
     */
    public void setState(Dordefen oDordefen, int nTargetState)
    {
    	if(m_oSweep != null)
    	{
			synchronized(m_aQueue)
			{
				oDordefen.m_nTargetState = nTargetState;
				int nIndex = m_aQueue.indexOf(oDordefen);
				if(nIndex == -1 && oDordefen.m_nTargetState != oDordefen.m_nState)
					m_aQueue.add(oDordefen);
				else if(nIndex != -1 && (m_oDecodeImageTask == null || nIndex > 0))
					m_aQueue.remove(nIndex);
			}
    	}
    }
    
    /**
     * Only records the Dordefen; loop reports it to the listener through CheckWaitingForDordefen
     * once it is the head and has reached its target.
     */
    public void waitForReady(Dordefen oDordefen)
    {
            m_oWaitingForDordefen = oDordefen; 
    }
    
    public void ClearQueue()
    {
            // The cancelled task resets its own Dordefen to STATE_BYTEARRAY from its background
            // thread, or in onCancelled if it never ran.
            m_oWaitingForDordefen = null; 
        if(m_oDecodeImageTask != null)
            m_oDecodeImageTask.cancel(true);
        synchronized(m_aQueue)
        {
        	// Dropping the head too means loop never runs Create for the cancelled Dordefen.
        	m_aQueue.clear();
        }
    }
    
    /**
     * Fires the listener at most once per wait, since the waiting reference is cleared before the
     * call.
     */
    public void CheckWaitingForDordefen(Dordefen oDordefen)
    {
        {
            if(m_oWaitingForDordefen == oDordefen && oDordefen.m_nState == oDordefen.m_nTargetState)
            {
                m_oWaitingForDordefen = null;
                if(m_oListener != null)
                    m_oListener.onDordefenReady(m_oInstance, oDordefen);
            }
        }
    }
    
	/**
	 * Decodes one Dordefen's bytes into the shared bitmap off the main thread; on success it only
	 * clears m_oDecodeImageTask and leaves the Dordefen DECODING, so the Create step happens in
	 * loop.
	 */
	private class DecodeImageTask extends AsyncTask<Dordefen, Integer, Integer> 
    {
    	
    	private Dordefen m_oDordefen= null;

		@TargetApi(11)
		@Override
		protected Integer doInBackground(Dordefen... aVoovios) 
    	{
        	m_oDordefen = aVoovios[0];

            int nRet; 
            
        	// Cancelled before any work started: reset the Dordefen so it can be queued again, and
        	// skip the decode.
        	if(this.isCancelled())
        	{
            	cleanUpAfterCancel();
            	nRet = -1;
        	}
        	else
        	{
        		try{
            	 	// decode the image and apply frontal mapping
            		m_bmOpts.inBitmap = m_bmImage;
            	 	Bitmap bmImage = BitmapFactory.decodeByteArray(m_oDordefen.m_baImage, 0, m_oDordefen.m_baImage.length, m_bmOpts);
            	 	// When the decoder returned a different bitmap, the old one is recycled and
            	 	// the new one becomes the shared bitmap with a fresh canvas.
            	 	if(bmImage != m_bmImage)
            	 	{
            	 		m_bmImage.recycle();
            	 		Log.i("SweepView::ResourceManager","Bitmap was not reused in BitmapFactory.decodeByteArray() ");
            	 		m_bmImage = bmImage;
            	 		m_oCanvas = new Canvas(m_bmImage);
            	 	}
              
            	 	if(m_oDordefen.m_bUseFrontalTextureMapping)
            	 	{
            	 		boolean bPortrait = (m_oDordefen.m_oSweep.m_nOrientation == 6 || m_oDordefen.m_oSweep.m_nOrientation == 8);
            	 		int nX = m_bmImage.getWidth();
            	 		int nY = m_bmImage.getHeight();
            	 		if(!bPortrait && nY > nX) // if we're going to apply side lines we double check the size since the BitmapFactory can scale it...
            	 		{
            	 			// Clears the first and last columns to transparent.
            	 			m_oCanvas.drawLine(0,0,0,nY,m_oPaint);
            	 			m_oCanvas.drawLine(nX-1,0,nX-1,nY,m_oPaint);
            	 		}
            	 		else if(bPortrait && nY < nX) // if we're going to apply side lines we double check the size since the BitmapFactory can scale the image...
            	 		{
            	 			// Clears the first and last rows to transparent.
            	 			m_oCanvas.drawLine(0,0,nX,0,m_oPaint);
            	 			m_oCanvas.drawLine(0,nY-1,nX,nY-1,m_oPaint);
            	 		}
            	 	}
            	}catch(IllegalArgumentException e){
            		// Bytes that do not decode into the shared bitmap leave it blank for this Dordefen.
            		m_bmImage.eraseColor(Color.TRANSPARENT);
            	}catch(OutOfMemoryError e){
            		// Logs memory in KiB, then resets the Dordefen to byte-array state and frees
            		// the task slot so a later loop can try again; -2 distinguishes this from a
            		// cancel.
            		long nMemMax = Runtime.getRuntime().maxMemory()/1024;
                	long nMemTotal = Runtime.getRuntime().totalMemory()/1024;
                	long nMemFree = Runtime.getRuntime().freeMemory()/1024;
                	long nMemUsed = nMemTotal - nMemFree;
                	Log.e("Memory Log (SweepView::ResourceManager)","OutOfMemoryError decoding image " +m_oDordefen.m_nId);
                	Log.i("Memory Log (SweepView::ResourceManager)","Memory: Used ("+ String.valueOf(nMemUsed)+"K), Free ("+ String.valueOf(nMemFree)
                			+"K), Total ("+ String.valueOf(nMemTotal)+"K), Max (" + String.valueOf(nMemMax) +"K)");
                	System.gc();
                	cleanUpAfterCancel();
                	return -2; // Error flag
            	}
        		
            	// A cancel can arrive while decoding, so the result is discarded if one did.
            	if(this.isCancelled())
            	{
	            	cleanUpAfterCancel();
	            	nRet = -1;
            	}
            	else
            	{
	            	synchronized(m_aQueue)
	            	{
	            		// Clearing the task under the lock is what tells loop that the shared
	            		// bitmap now holds this Dordefen's image.
	            		m_oDecodeImageTask = null;
	            	}
	            	m_oDordefen = null;
	           		nRet = 0;
            	}
            }
    		return nRet;
    	}
    	
    	@Override
    	protected void onPostExecute(Integer nRet)
    	{
    		super.onPostExecute(nRet);
    	}
    	
    	@Override
        protected void onCancelled() 
        {
            super.onCancelled();
            // A task cancelled before it ran never reached doInBackground's clean-up.
            synchronized(m_aQueue)
            {
                // Only clean up if this task is still the current one, so a newer task's slot is
                // not cleared.
                if(m_oDecodeImageTask == this)
                    cleanUpAfterCancel();
            }
        }
    	
    	/**
    	 * Resetting the Dordefen to STATE_BYTEARRAY lets it be queued and decoded again.
    	 */
    	private void cleanUpAfterCancel() {
    		synchronized (m_aQueue) 
        	{
        		m_oDecodeImageTask = null;
            	if(m_oDordefen != null)
            	{
                	m_oDordefen.m_nState = Dordefen.STATE_BYTEARRAY; // Set the dordefen with failed image decoding back to STATE_BYTEARRAY
            	}
        	}
			m_oDordefen = null;
		}
    }
    
    /**
     * Decodes and creates synchronously, bypassing the queue and the task; a Dordefen already
     * ready is left untouched apart from its target.
     */
    @TargetApi(11)
    public void prepareDordefen(Dordefen oDordefen)
    {
		{
		  oDordefen.m_nTargetState = Dordefen.STATE_READY;
		  if(oDordefen.m_nState != oDordefen.m_nTargetState) {
       		 m_bmOpts.inBitmap = m_bmImage;
	       	 Bitmap bmImage = m_bmImage;
	       	 try {
	       		 bmImage = BitmapFactory.decodeByteArray(oDordefen.m_baImage, 0, oDordefen.m_baImage.length, m_bmOpts);
	       	 } catch(IllegalArgumentException e) {
	       		 // Bytes that do not decode leave the shared bitmap blank, and Create still runs
	       		 // on it.
	       		 m_bmImage.eraseColor(Color.TRANSPARENT);
	       	 }
	       	 if(bmImage != m_bmImage)
	       	 {
	       		 m_bmImage.recycle();
	       		 Log.i("SweepView::ResourceManager","Bitmap was not reused in BitmapFactory.decodeByteArray() ");
	       		 m_bmImage = bmImage;
	       		 m_oCanvas = new Canvas(m_bmImage);
	       	 }
		      
		      if(oDordefen.m_bUseFrontalTextureMapping)
		      {
		       boolean bPortrait = (oDordefen.m_oSweep.m_nOrientation == 6 || oDordefen.m_oSweep.m_nOrientation == 8);
		       int nX = m_bmImage.getWidth();
		       int nY = m_bmImage.getHeight();
		       if(!bPortrait && nY > nX)
		       {
		        m_oCanvas.drawLine(0,0,0,nY,m_oPaint);
		        m_oCanvas.drawLine(nX-1,0,nX-1,nY,m_oPaint);
		       }
		       else if(bPortrait && nY < nX)
		       {
		        m_oCanvas.drawLine(0,0,nX,0,m_oPaint);
		        m_oCanvas.drawLine(0,nY-1,nX,nY-1,m_oPaint);
		       }
		      }
		      
		      // The bitmap is lent only for Create and taken back at once, so the Dordefen never
		      // keeps the shared buffer.
		      oDordefen.m_bmImage = m_bmImage;
		      oDordefen.Create();
		      oDordefen.m_bmImage = null;
		   
		      oDordefen.m_nState = Dordefen.STATE_READY;
		  }
		}
    }
    
    /**
     * Call this repeatedly. Each call releases every queued Dordefen that should go back to byte
     * arrays, then advances the head by at most one step.
     */
    public void loop()
    {
        synchronized(m_aQueue)
        {
        	if(!m_aQueue.isEmpty())
        	{
            	// release voovios that should go back to byte array state
            	for(int i=m_aQueue.size()-1; i>=0; i--)
            	{
                	// Walking from the end keeps indices of unvisited entries valid as entries are
                	// removed.
                	Dordefen oDordefen = m_aQueue.get(i);
                    if(oDordefen.m_nState == Dordefen.STATE_READY && oDordefen.m_nTargetState == Dordefen.STATE_BYTEARRAY) 
                    {
                        oDordefen.Destroy();
                        oDordefen.m_nState = Dordefen.STATE_BYTEARRAY;
                        m_aQueue.remove(i);
                    }
                }
            	if(!m_aQueue.isEmpty())
            	{
            		Dordefen oDordefen = m_aQueue.get(0); 
                    if(oDordefen.m_nTargetState == Dordefen.STATE_READY)
                    {
                        // Starts a decode only when no task exists; the state moves to DECODING so
                        // the next branch can finish it.
                        if(oDordefen.m_nState == Dordefen.STATE_BYTEARRAY && m_oDecodeImageTask == null)
                        {
                        	m_oDecodeImageTask = new  DecodeImageTask();
                        	m_oDecodeImageTask.m_oDordefen = oDordefen;
                        	m_oDecodeImageTask.execute(oDordefen);
                        	oDordefen.m_nState = Dordefen.STATE_DECODING;
                        }
                        else if(oDordefen.m_nState == Dordefen.STATE_DECODING && m_oDecodeImageTask == null)
                        {
                      	  // The task has cleared itself, so the shared bitmap holds this head's
                      	  // image and Create can read it.
                      	  oDordefen.m_bmImage = m_bmImage;
                          oDordefen.Create();
                          oDordefen.m_bmImage = null;
                          oDordefen.m_nState = Dordefen.STATE_READY;
                          m_aQueue.remove(0);
                        }
                        // Runs on every pass for the head, whether or not this pass changed its
                        // state.
                        CheckWaitingForDordefen(oDordefen);
                    }
                    else if(oDordefen.m_nTargetState == Dordefen.STATE_BYTEARRAY && oDordefen.m_nState == Dordefen.STATE_DECODING)
                    {
                    	// The head is no longer wanted mid-decode: the task is cancelled and the
                    	// entry dropped, and the task's own clean-up resets the state again.
                    	if(m_oDecodeImageTask != null)
                    		m_oDecodeImageTask.cancel(true);
                    	oDordefen.m_nState = Dordefen.STATE_BYTEARRAY;
                    	m_aQueue.remove(0);
                    }
                }
			}
        }
    }

}
