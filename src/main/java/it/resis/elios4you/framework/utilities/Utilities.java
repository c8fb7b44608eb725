package it.resis.elios4you.framework.utilities;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Random;

/**
 * Contiene alcune funzioni statiche di use generico
 */
public class Utilities {
	
	/**
	 * Ottiene l'altezza di un testo dal Paint
	 * @param paint paint del testo
	 * @return altezza del testo in pixel
	 */
	public static float getTextHeight(Paint paint) {
		
		FontMetrics metrics = paint.getFontMetrics();
			
		// ascent is negative and descent positive, so this gives |ascent| minus descent. For
		// example, ascent -28 and descent 7 give 21.
		return Math.abs(metrics.descent + metrics.ascent);
			
	}
	
	/**
	 * Ottiene a altezza di un testo sulla base dei bounds disegnabili
	 * @param text
	 * @param textPaint
	 * @return
	 */
	public static float getTextHeightByBounds(String text, Paint textPaint, float magnifier) {	
		
		// getTextBounds returns whole pixels. Measuring at magnifier times the size and dividing
		// back keeps fractions: bounds of 1234 px at magnifier 100 give 12.34 rather than 12. The
		// paint is resized during the call and restored afterwards, so it must not be used
		// elsewhere meanwhile.
		Rect textBoundsRect = new Rect();
		
        float initialTextSize = textPaint.getTextSize();
        textPaint.setTextSize(textPaint.getTextSize() * magnifier);
		
		textPaint.getTextBounds(text, 0, text.length(), textBoundsRect);		
		float height = (textBoundsRect.bottom - textBoundsRect.top) / magnifier;
		
		textPaint.setTextSize(initialTextSize);
		
		return height;
	}
	
	/**
	 * Ottiene a larghezza di un testo sulla base dei bounds disegnabili
	 * @param text
	 * @param textPaint
	 * @return
	 */
	public static float getTextWidthByBounds(String text, Paint textPaint, float magnifier) {	
		
		// Same scaling as getTextHeightByBounds, applied to width.
		Rect textBoundsRect = new Rect();
		
        float initialTextSize = textPaint.getTextSize();
        textPaint.setTextSize(textPaint.getTextSize() * magnifier);
		
		textPaint.getTextBounds(text, 0, text.length(), textBoundsRect);		
		float width = (textBoundsRect.right - textBoundsRect.left) / magnifier;
		
		textPaint.setTextSize(initialTextSize);
		
		return width;
	}
	
	/**
	 * Disegna un testo sul canvas; da API 16 in poi scala il canvas di 1/1000 e ingrandisce il Paint di 1000 volte
	 * @param canvas
	 * @param text
	 * @param x
	 * @param y
	 * @param textPaint
	 */
	public static void drawTextOnCanvasWithMagnifier(Canvas canvas, String text, float x, float y, Paint textPaint) {
		// API 15 and below draw at the given size directly.
		if (Build.VERSION.SDK_INT <= 15) {
			canvas.drawText(text, x, y, textPaint);
		}
		else {
			float initialTextSize = textPaint.getTextSize();
			float initialStrokeWidth = textPaint.getStrokeWidth();
			
            canvas.save();
            	canvas.scale(0.001f, 0.001f);
            	textPaint.setTextSize(initialTextSize * 1000);
            	textPaint.setStrokeWidth(initialStrokeWidth * 1000);
            	// Coordinates and sizes are multiplied by 1000 to cancel the 0.001 scale. For
            	// example, x 12.5 is drawn at 12500 and lands back at 12.5.
            	canvas.drawText(text, x * 1000, y * 1000, textPaint);
            // restore undoes only the canvas scale. The paint is reset separately below.
            canvas.restore();
            
            textPaint.setTextSize(initialTextSize);
            textPaint.setStrokeWidth(initialStrokeWidth);
		}
	}
	
	public Bitmap getScreenShot(View view){
	    View screenView = view.getRootView();
	    screenView.setDrawingCacheEnabled(true);
	    // The copy is taken before the cache is disabled, since disabling it may free the cached
	    // bitmap.
	    Bitmap bitmap = Bitmap.createBitmap(screenView.getDrawingCache());
	    screenView.setDrawingCacheEnabled(false);
	    return bitmap;
	}

	public void saveScreenShoot(View v, String file){
	     OutputStream fOut = null;
	     Bitmap bitmap = null;
	     
	     try {
	         File imgFile = new  File(file);

	         bitmap = getScreenShot(v);	         

	         fOut = new FileOutputStream(imgFile);  
	         
	         // PNG is lossless, so the quality value 90 has no effect.
	         bitmap.compress(Bitmap.CompressFormat.PNG, 90, fOut);
	         
	         fOut.flush();


	         } 
	         catch (FileNotFoundException e) {
	             e.printStackTrace();
	         } 
	         catch (IOException e) {
	             e.printStackTrace();
	         }
	         finally {
	             // The bitmap is recycled here and never reaches the caller. Failures are only
	             // printed.
	             if (bitmap != null) {
	                 bitmap.recycle();
	             }
	             
	             if (fOut != null) {
	                 try {
	                     fOut.close();
	                 } catch (IOException e) {
	                     e.printStackTrace();
	                 }
	             }
	         }
	}
	
	/**
	 * Picks size characters uniformly from the 62 letters and digits using SecureRandom. Size 0
	 * gives an empty string; a negative size throws NegativeArraySizeException.
	 */
	public static String getRandomString(int size){
		char[] chars = {'a','b','c','d','e','f','g','h','i','j','k','l','m','n','o','p','q','r','s','t','u','v','w','x','y','z',
				'A','B','C','D','E','F','G','H','I','J','K','L','M','N','O','P','Q','R','S','T','U','V','W','X','Y','Z',
				'0','1','2','3','4','5','6','7','8','9'};
		
		Random r = new SecureRandom();
		char[] randomString = new char[size];
		
		for(int i=0;i<randomString.length;i++)
			randomString[i]= chars[r.nextInt(chars.length)];
		
		return new String(randomString);	
	}
	
	/**
	 * Both ends are inclusive. For 1 to 6, range is 6, fraction runs from 0 to 5, and the result
	 * from 1 to 6.
	 */
	public static int getRandomInteger(int aStart, int aEnd){
	    Random aRandom = new Random();
	    if ( aStart > aEnd ) {
	      throw new IllegalArgumentException("Start cannot exceed End.");
	    }
	    //get the range, casting to long to avoid overflow problems
	    long range = (long)aEnd - (long)aStart + 1;
	    // compute a fraction of the range, 0 <= frac < range
	    long fraction = (long)(range * aRandom.nextDouble());
	    int randomNumber =  (int)(fraction + aStart);    
	    return randomNumber;
	}

}
