/*
 * Text view that shrinks its font one pixel at a time until the whole text fits on one line of the
 * view's width, stopping at 10 px. The base size comes from the XML attribute, then the view's own
 * size, then 18 dip. A later setTextSize(float) replaces that base. Because scaleText always
 * restarts from the base, the label grows again when the text gets shorter. Fitting runs after
 * each layout pass and each setText, and the optional SizeListener receives the chosen size.
 */
package com.obmelio.jp.bleapp.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.obmelio.jp.onkyodapcontroller.R;

public class AutoScaleTextLabel extends android.support.v7.widget.AppCompatTextView
{
  public interface SizeListener
  {
    void onTextSizeChanged(float newTextSize);
  }
  /**
   * Zero means the base is not yet known, and scaleText then takes the current text size.
   */
  public float baseTextSize = 0;
  SizeListener delegate;
  /**
   * コンストラクタ
   */
  public AutoScaleTextLabel(Context context)
  {
    super(context);
  }
  /**
   * コンストラクタ
   */
  public AutoScaleTextLabel(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    readStyle(context, attrs);
  }
  /**
   * コンストラクタ
   */
  public AutoScaleTextLabel(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    readStyle(context, attrs);
  }
  /**
   * DiP値からPixel値に変換する
   */
  private float dipToPx(float value)
  {
    DisplayMetrics metrics = getResources().getDisplayMetrics();
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, metrics);
  }
  /**
   * 現在の文字列と幅に基づいてテキストスケールを調整する
   */
  private void scaleText()
  {
    if (baseTextSize == 0) {
      baseTextSize = getTextSize();
    }
    CharSequence text = getText();
    int viewWidth = getWidth();
    // Before layout the width is zero, so the size is left unchanged until onLayout runs.
    if (text == null || text.length() == 0 || viewWidth == 0) return;
    // Trial sizes go to a copy of the paint, so the view's own paint keeps its size while
    // measuring.
    Paint paint = new Paint(getPaint());
    float min = 10.0f;
    float size = baseTextSize;
    while (true)
    {
      paint.setTextSize(size);
      float width = paint.measureText(text, 0, text.length());
      // E.g. with base 40 px, a 200 px view and text measuring 300 px at 40, the size drops by 1
      // until the text measures under 200. If the text still overflows at 10, 10 is used anyway.
      if (size <= min || width < viewWidth) break;
      size -= 1.0f;
    }
    // The unit-taking overload is TextView's own, so this call does not overwrite baseTextSize.
    setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    if (this.delegate != null) {
      this.delegate.onTextSizeChanged(size);
    }
  }

  /**
   * XMLで設定されている属性値を取り出す
   */
  private void readStyle(Context context, AttributeSet attrs)
  {
    TypedArray typed = context.obtainStyledAttributes(attrs, R.styleable.AutoScaleTextLabel);
    // The styleable's textSize holds the base size; when it is absent or zero, the
    // view's own size is used, then 18 dip.
    this.baseTextSize = typed.getDimension(R.styleable.AutoScaleTextLabel_android_textSize, 0.0f);
    if (this.baseTextSize == 0.0f) {
      this.baseTextSize = getTextSize();
    }
    if (this.baseTextSize == 0.0f) {
      this.baseTextSize = dipToPx(18.0f);
    }
    typed.recycle();
  }
  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom)
  {
    super.onLayout(changed, left, top, right, bottom);
    // The width is only known after layout, so the fit is redone on every pass.
    scaleText();
  }
  /**
   * 通知先のインターフェイスを設定する
   */
  public void setDelegate(SizeListener listener)
  {
    this.delegate = listener;
  }
  /**
   * 表示テキストを変更する
   */
  @Override
  public void setText(CharSequence text, BufferType type)
  {
    super.setText(text, type);
    scaleText();
  }
  /**
   * テキストサイズを設定し、DiP値から変換した値をBase値として保持する
   */
  @Override
  public void setTextSize(float size)
  {
    super.setTextSize(size);
    // This pixel value becomes the starting point for every later scaleText fit.
    this.baseTextSize = dipToPx(size);
  }
}
