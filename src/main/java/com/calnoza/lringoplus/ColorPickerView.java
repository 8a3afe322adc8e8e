package com.calnoza.lringoplus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Colour picker: a saturation/value square for the current hue, a hue bar at its right and, when
 * shown, an alpha bar below. A touch sets the part of the colour that the area it starts in
 * holds, and each change goes to the listener.
 */
public class ColorPickerView extends View {

	public interface OnColorChangedListener {
		void onColorChanged(int color);
	}

	private final float density = getResources().getDisplayMetrics().density;
	private final float offset = 2 * density;
	private final float barSize = 30 * density;
	private final float spacing = 10 * density;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float[] hsv = {0, 0, 0};
	private int alpha = 0xff;
	private boolean alphaSliderVisible;
	private RectF touchedArea;
	private OnColorChangedListener listener;

	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		this.listener = listener;
	}

	public void setAlphaSliderVisible(boolean visible) {
		alphaSliderVisible = visible;
		invalidate();
	}

	/** The margin around the drawn areas, so that panels beside the picker can line up with them. */
	public float getDrawingOffset() {
		return offset;
	}

	public int getColor() {
		return Color.HSVToColor(alpha, hsv);
	}

	public void setColor(int color, boolean callback) {
		Color.colorToHSV(color, hsv);
		alpha = Color.alpha(color);
		if (callback && listener != null) {
			listener.onColorChanged(getColor());
		}
		invalidate();
	}

	private float alphaBarHeight() {
		return alphaSliderVisible ? barSize + spacing : 0;
	}

	private RectF square() {
		return new RectF(offset, offset, getWidth() - offset - barSize - spacing, getHeight() - offset - alphaBarHeight());
	}

	private RectF hueBar() {
		return new RectF(getWidth() - offset - barSize, offset, getWidth() - offset, getHeight() - offset - alphaBarHeight());
	}

	private RectF alphaBar() {
		return new RectF(offset, getHeight() - offset - barSize, getWidth() - offset, getHeight() - offset);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		RectF square = square();
		RectF hueBar = hueBar();
		Shader saturation = new LinearGradient(square.left, 0, square.right, 0, Color.WHITE,
				Color.HSVToColor(new float[]{hsv[0], 1, 1}), Shader.TileMode.CLAMP);
		Shader value = new LinearGradient(0, square.top, 0, square.bottom, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
		paint.setShader(new ComposeShader(value, saturation, PorterDuff.Mode.MULTIPLY));
		canvas.drawRect(square, paint);
		int[] hues = new int[7];
		for (int i = 0; i < hues.length; i++) {
			hues[i] = Color.HSVToColor(new float[]{360 - i * 60, 1, 1});
		}
		paint.setShader(new LinearGradient(0, hueBar.top, 0, hueBar.bottom, hues, null, Shader.TileMode.CLAMP));
		canvas.drawRect(hueBar, paint);
		if (alphaSliderVisible) {
			RectF alphaBar = alphaBar();
			int opaque = Color.HSVToColor(hsv);
			paint.setShader(new LinearGradient(alphaBar.left, 0, alphaBar.right, 0, opaque & 0x00ffffff, opaque, Shader.TileMode.CLAMP));
			canvas.drawRect(alphaBar, paint);
		}
		paint.setShader(null);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.GRAY);
		canvas.drawCircle(square.left + hsv[1] * square.width(), square.top + (1 - hsv[2]) * square.height(), 3 * offset, paint);
		float hueY = hueBar.top + (1 - hsv[0] / 360) * hueBar.height();
		canvas.drawRect(hueBar.left, hueY - offset, hueBar.right, hueY + offset, paint);
		paint.setStyle(Paint.Style.FILL);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touchedArea = null;
			for (RectF area : alphaSliderVisible ? new RectF[]{square(), hueBar(), alphaBar()} : new RectF[]{square(), hueBar()}) {
				if (area.contains(x, y)) {
					touchedArea = area;
				}
			}
		}
		if (touchedArea == null) {
			return false;
		}
		float across = Math.max(0, Math.min(1, (x - touchedArea.left) / touchedArea.width()));
		float down = Math.max(0, Math.min(1, (y - touchedArea.top) / touchedArea.height()));
		if (touchedArea.equals(square())) {
			hsv[1] = across;
			hsv[2] = 1 - down;
		} else if (touchedArea.equals(hueBar())) {
			hsv[0] = 360 * (1 - down);
		} else {
			alpha = Math.round(255 * across);
		}
		if (listener != null) {
			listener.onColorChanged(getColor());
		}
		invalidate();
		return true;
	}
}
