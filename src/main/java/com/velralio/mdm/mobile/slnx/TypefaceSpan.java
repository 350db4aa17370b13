package com.velralio.mdm.mobile.slnx;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.LruCache;

public class TypefaceSpan extends MetricAffectingSpan {
	/** An <code>LruCache</code> for previously loaded typefaces. */
	private static LruCache<String, Typeface> sTypefaceCache =
			new LruCache<String, Typeface>(12);

	private Typeface mTypeface;
	private int textHeight;

	/**
	 * Looks up the cached {@link Typeface} for the name, creating a sans-serif one if none is cached.
	 */
	public TypefaceSpan(String typefaceName, int textHeight) {
		this.textHeight = textHeight;
		mTypeface = sTypefaceCache.get(typefaceName);

		if (mTypeface == null) {
			mTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
			// Cache the loaded Typeface
			sTypefaceCache.put(typefaceName, mTypeface);
		}
	}

	@Override
	public void updateMeasureState(TextPaint p) {
		p.setTypeface(mTypeface);

		p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		p.setTextSize(textHeight);
	}

	@Override
	public void updateDrawState(TextPaint tp) {
		tp.setTypeface(mTypeface);
		tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		tp.setTextSize(textHeight);
	}
}
