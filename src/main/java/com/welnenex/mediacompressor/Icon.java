/*
 * A Drawable that strokes one of sixteen line icons, chosen by the type constant, on a 24-unit
 * grid that is scaled and centered into its bounds. One shared Paint is reset at the start of
 * every draw, then the switch changes its style or stroke width for the chosen shape. fill()
 * switches to solid fill for dots and filled discs. setAlpha and setColorFilter feed that Paint
 * and take effect on the next draw.
 */
package com.welnenex.mediacompressor;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/** 24x24 격자 위에 선으로 그리는 아이콘 16종 */
final class Icon extends Drawable{
  static final int HISTORY=0,SLIDERS=1,FILTER=2,FILTER_ON=3,INFO=4,BACK=5,CLOSE=6,SHARE=7,CALENDAR=8;
  static final int DOWN=9,CHEVRON_DOWN=10,CHECK=11,WARN=12,CLOCK=13,PHOTOS=14,RIGHT=15;

  final int type,size;
  int color,alpha=255;
  final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);

  /**
   * The dp argument is used as given, both as the intrinsic size and as the initial bounds; no
   * density conversion happens here.
   */
  Icon(int type,int dp,int color){
    this.type=type;this.size=dp;this.color=color;
    setBounds(0,0,dp,dp);
  }

  @Override public int getIntrinsicWidth(){return size;}
  @Override public int getIntrinsicHeight(){return size;}
  @Override public int getOpacity(){return PixelFormat.TRANSLUCENT;}

  @Override public void draw(Canvas canvas){
    Rect b=getBounds();
    // The scale comes from the shorter side, so the icon stays square: bounds of 48x32 give a
    // scale of 32/24≈1.33, and the translate below shifts x by (48-32)/2=8 to center it.
    float scale=Math.min(b.width(),b.height())/24f;
    canvas.save();
    canvas.translate(b.left+(b.width()-24*scale)/2,b.top+(b.height()-24*scale)/2);
    canvas.scale(scale,scale);
    // setColor resets the alpha to the color's own alpha, so the result is color alpha times
    // alpha/255 and never compounds across draws; for example, color alpha 128 with alpha 255
    // stays 128.
    paint.setColor(color);paint.setAlpha(paint.getAlpha()*alpha/255);
    // Style, width, cap and join are reset on each draw because an earlier branch may have left
    // the shared Paint in FILL or with a wider stroke.
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(1.8f);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeJoin(Paint.Join.ROUND);
    Path path=new Path();
    switch(type){
      case HISTORY:
        canvas.drawRoundRect(5,3,19,21,2.5f,2.5f,paint);
        // Three rows at y = 8, 12 and 16, each a line with a bullet point at its left.
        for(int i=8;i<=16;i+=4){canvas.drawLine(10,i,16,i,paint);canvas.drawPoint(7.8f,i,paint);}
        break;
      case SLIDERS:
        canvas.drawLine(4,7,20,7,paint);canvas.drawLine(4,12,20,12,paint);canvas.drawLine(4,17,20,17,paint);
        fill(canvas);
        canvas.drawCircle(9,7,2.2f,paint);canvas.drawCircle(15,12,2.2f,paint);canvas.drawCircle(8,17,2.2f,paint);
        break;
      case FILTER:case FILTER_ON:
        // The filled variant paints a solid disc in the icon color, then draws the three bars in
        // white at the drawable's alpha so they show on top of the disc.
        if(type==FILTER_ON){fill(canvas);canvas.drawCircle(12,12,9.5f,paint);paint.setColor(0xFFFFFFFF);paint.setAlpha(alpha);paint.setStyle(Paint.Style.STROKE);}
        else canvas.drawCircle(12,12,9.5f,paint);
        canvas.drawLine(7,9,17,9,paint);canvas.drawLine(8.8f,12.5f,15.2f,12.5f,paint);canvas.drawLine(10.6f,16,13.4f,16,paint);
        break;
      case INFO:
        canvas.drawCircle(12,12,9.5f,paint);canvas.drawLine(12,11,12,16.5f,paint);
        fill(canvas);canvas.drawCircle(12,7.6f,1.2f,paint);
        break;
      case BACK:
        path.moveTo(15,4.5f);path.lineTo(7.5f,12);path.lineTo(15,19.5f);
        paint.setStrokeWidth(2.2f);canvas.drawPath(path,paint);
        break;
      case CLOSE:
        paint.setStrokeWidth(2.2f);
        canvas.drawLine(6,6,18,18,paint);canvas.drawLine(18,6,6,18,paint);
        break;
      case SHARE:
        path.moveTo(8,8);path.lineTo(12,4);path.lineTo(16,8);canvas.drawPath(path,paint);
        canvas.drawLine(12,4,12,15,paint);
        path.reset();path.moveTo(8,11);path.lineTo(5.5f,11);path.lineTo(5.5f,20);path.lineTo(18.5f,20);path.lineTo(18.5f,11);path.lineTo(16,11);canvas.drawPath(path,paint);
        break;
      case CALENDAR:
        canvas.drawRoundRect(4,5,20,20,2.5f,2.5f,paint);
        canvas.drawLine(4,9.5f,20,9.5f,paint);canvas.drawLine(8.5f,3,8.5f,6.5f,paint);canvas.drawLine(15.5f,3,15.5f,6.5f,paint);
        path.moveTo(9,14.5f);path.lineTo(11.2f,16.7f);path.lineTo(15.2f,12.5f);canvas.drawPath(path,paint);
        break;
      case DOWN:
        canvas.drawCircle(12,12,9.5f,paint);canvas.drawLine(12,7,12,16.5f,paint);
        path.moveTo(8,12.8f);path.lineTo(12,16.8f);path.lineTo(16,12.8f);canvas.drawPath(path,paint);
        break;
      case CHEVRON_DOWN:
        path.moveTo(6,9);path.lineTo(12,15);path.lineTo(18,9);canvas.drawPath(path,paint);
        break;
      case CHECK:
        paint.setStrokeWidth(2.6f);
        path.moveTo(5.5f,12.5f);path.lineTo(10,17);path.lineTo(18.5f,7.5f);canvas.drawPath(path,paint);
        break;
      case WARN:
        path.moveTo(12,3.5f);path.lineTo(21,19.5f);path.lineTo(3,19.5f);path.close();canvas.drawPath(path,paint);
        canvas.drawLine(12,9.5f,12,13.8f,paint);
        fill(canvas);canvas.drawCircle(12,16.6f,1.1f,paint);
        break;
      case CLOCK:
        canvas.drawCircle(12,12,9.5f,paint);
        path.moveTo(12,7);path.lineTo(12,12);path.lineTo(15.5f,14);canvas.drawPath(path,paint);
        break;
      case PHOTOS:
        canvas.drawRoundRect(3,6,18,19,2,2,paint);canvas.drawLine(6,3.5f,21,3.5f,paint);canvas.drawLine(21,3.5f,21,15,paint);
        path.moveTo(3.5f,16);path.lineTo(8,11.5f);path.lineTo(12,15);path.lineTo(14.5f,13);path.lineTo(17.5f,16);canvas.drawPath(path,paint);
        break;
      case RIGHT:
        path.moveTo(9,5);path.lineTo(16,12);path.lineTo(9,19);canvas.drawPath(path,paint);
        break;
    }
    canvas.restore();
  }

  /**
   * Only changes the Paint style, so later draw calls in the same branch render as solid shapes.
   */
  private void fill(Canvas c){paint.setStyle(Paint.Style.FILL);}

  @Override public void setAlpha(int alpha){this.alpha=alpha;}
  @Override public void setColorFilter(ColorFilter filter){paint.setColorFilter(filter);}
}
