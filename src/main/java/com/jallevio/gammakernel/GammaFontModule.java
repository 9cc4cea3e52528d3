/*
 * Draws one character at a time in the default typeface, white on black, into a square ARGB
 * bitmap, then copies its pixels into an int array the caller reads. SetTextSize must run before
 * LoadChar, since it creates the bitmap and canvas. Calling GetBuffer before SetTextSize fixes the
 * square at 48 pixels and makes SetTextSize return 0. Otherwise SetTextSize sizes the square from
 * the font metrics and allocates a new array, so GetBuffer is read after it.
 */
package com.jallevio.gammakernel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

public class GammaFontModule {
	public static GammaFontModule CreateFont() {
		return new GammaFontModule();
	}

	public GammaFontModule() {
		m_paint.setColor(Color.WHITE);
		m_paint.setTypeface(m_typeface);
		m_paint.setAntiAlias(true);
		m_paint.setFilterBitmap(true);
		m_textBuffer = new char[1];
		m_yDrawPos = 0;
		m_nRealFontSize = 0;

	}

	private static int MAX_FONT_SIZE = 48;

	public int[] GetBuffer() {
		if (m_buffer == null) {
			m_bNewVersion = false;
			m_nRealFontSize = MAX_FONT_SIZE;
			m_buffer = new int[m_nRealFontSize * m_nRealFontSize];
		}
		return m_buffer;
	}

	// nFontSize [in] 字体大小，单位像素
	// 返回值 位图大小，宽高相等；旧版本返回0
	public int SetTextSize(int nFontSize) {
		m_paint.setTextSize(nFontSize);
		Paint.FontMetrics fm = m_paint.getFontMetrics();
		float fDescent = Math.abs(fm.descent);
		float fAcent = Math.abs(fm.ascent);
		float fLeding = Math.abs(fm.leading);
		// Using the ascent as the baseline puts the tops of the tallest glyphs on the bitmap's
		// first row.
		m_yDrawPos = fAcent;
		if (m_bNewVersion){
			// The side is ascent + descent + leading, rounded, e.g. 37.1 + 9.8 + 0 + 0.5 = 47.4
			// gives 47.
			m_nRealFontSize = (int)(fAcent + fDescent + fLeding + 0.5f);
			m_buffer = new int[m_nRealFontSize * m_nRealFontSize];
		}
		m_bitmap = Bitmap.createBitmap(m_nRealFontSize, m_nRealFontSize, Bitmap.Config.ARGB_8888);
		m_canvas = new Canvas(m_bitmap);
		return m_bNewVersion ? m_nRealFontSize : 0;
	}

	// c [in] 现在只支持单个unicode字符输入
	// 返回值 文字宽度，以像素为单位
	public int LoadChar(int c) {
		// Clearing to black first keeps the previous glyph out of the copied pixels.
		m_canvas.drawColor(Color.BLACK);
		m_textBuffer[0] = (char) c;
		m_canvas.drawText(m_textBuffer, 0, 1, 0, m_yDrawPos, m_paint);
		m_bitmap.getPixels(m_buffer, 0, m_nRealFontSize, 0, 0, m_nRealFontSize, m_nRealFontSize);
		return (int) m_paint.measureText(m_textBuffer, 0, 1);
	}

	private Typeface m_typeface = Typeface.DEFAULT;
	private Paint m_paint = new Paint();
	private char[] m_textBuffer;
	private Bitmap m_bitmap;
	private Canvas m_canvas;
	private int m_nRealFontSize;
	private boolean m_bNewVersion = true;
	private int[] m_buffer;
	private float m_yDrawPos;
}
