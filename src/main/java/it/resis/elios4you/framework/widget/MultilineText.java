/*
 * Draws a block of text split on newline characters onto a Canvas, positioned by an anchor point.
 * The lines are cached when the text is set, and width and height are measured line by line with
 * one shared Paint. draw paints every line twice, first as an outline in the border colour and
 * then as a fill, so the fill sits on top and the outline shows as a rim. Odd-numbered lines can
 * use a second fill colour.
 */
package it.resis.elios4you.framework.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;

import it.resis.elios4you.framework.utilities.Utilities;

public class MultilineText {
    public enum AnchorType {
        /**
         * Codes 1 to 9 run row by row, from top-left to bottom-right.
         */
        TOP_LEFT(1), TOP_CENTER(2), TOP_RIGHT(3),
        MIDDLE_LEFT(4), MIDDLE_CENTER(5), MIDDLE_RIGHT(6),
        BOTTOM_LEFT(7), BOTTOM_CENTER(8), BOTTOM_RIGHT(9);

        private int code;

        private AnchorType(int c) {
            code = c;
        }

        public int getCode() {
            return code;
        }
    }

    public boolean alternateColor = true;
    private float xScale = 1f;
    private float yScale = 1f;
    /**
     * Cached copy of getLines(), refreshed only by setText.
     */
    private String lines[] = new String[0];
    private String text = null;
    private float lineSpacing = 0.01f;
    private float textSize = 0.04f;
    private int textFillColor = 0xFFE2E2E2;
    private int textFillColor2 = 0xFF0088FF;
    private int textBorderColor = 0xDD222222;

    /**
     * Starts out null and must be set before draw or getDrawingRect is called.
     */
    private PointF anchorPoint;
    private AnchorType anchorType = AnchorType.MIDDLE_CENTER;
    private Paint.Align textAlignment = Paint.Align.CENTER;

    private Paint paintText = null;

    public MultilineText() {
        initialize();
    }

    public MultilineText(String text) {
        // setText runs before initialize here, which works because getLines does not touch the
        // Paint.
        setText(text);
        initialize();
    }

    public float getXScale() { return xScale; };
    public void setXScale(float xScale) {this.xScale = xScale; }
    public float getYScale() { return yScale; };
    public void setYScale(float yScale) {this.yScale = yScale; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; lines = getLines(); }
    public float getLineSpacing() { return lineSpacing; }
    public void setLineSpacing(float lineSpacing) { this.lineSpacing = lineSpacing; }
    public float getTextSize() { return textSize; }
    /**
     * These setters use paintText, which both constructors create, so they can be called on any
     * instance.
     */
    public void setTextSize(float textSize) { this.textSize = textSize; paintText.setTextSize(textSize); }
    public int getTextFillColor() { return textFillColor; }
    public void setTextFillColor(int textFillColor) { this.textFillColor = textFillColor; }
    public int getTextFillColor2() { return textFillColor2; }
    public void setTextFillColor2(int textFillColor2) { this.textFillColor2 = textFillColor2; }
    public int getTextBorderColor() { return textBorderColor; }
    public void setTextBorderColor(int textBorderColor) { this.textBorderColor = textBorderColor; }
    public PointF getAnchorPoint() { return anchorPoint; }
    public void setAnchorPoint(PointF anchorPoint) { this.anchorPoint = anchorPoint; }
    public AnchorType getAnchorType() { return anchorType; }
    public void setAnchorType(AnchorType anchorType) { this.anchorType = anchorType; }
    public Paint.Align getTextAlignment() { return textAlignment; }
    public void setTextAlignment(Paint.Align textAlignment) { this.textAlignment = textAlignment; paintText.setTextAlign(textAlignment); }

    private void initialize() {
        paintText = new Paint();
        paintText.setFlags(Paint.ANTI_ALIAS_FLAG);
        paintText.setColor(textFillColor);
        paintText.setAntiAlias(true);
        paintText.setTextAlign(textAlignment);
        paintText.setStyle(Paint.Style.FILL);
        paintText.setTextSize(textSize);
        paintText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
    }

    public String[] getLines() {
        // A null text gives no lines, and both width and height are then 0. An empty string splits
        // into one empty line.
        if (text == null) return new String[0];
        String l[] = text.split("\n");
        return l;
    }

    public float getWidth() {
        float w = 0f;
        for (String l : lines)
            w = Math.max(w, Utilities.getTextWidthByBounds(l, paintText, xScale));
        return w;
    }

    public float getHeight() {
        float h = 0f;
        for (String l : lines)
            h += Utilities.getTextHeightByBounds(l, paintText, yScale) + lineSpacing;
        return h;
    }

    public void draw(Canvas canvas) {

        RectF r = getDrawingRect();
        float y = r.top;

        // The outline pass runs first so that the fill pass drawn afterwards covers the inner half
        // of each stroke.
        paintText.setStyle(Paint.Style.STROKE);
        paintText.setColor(textBorderColor);
        paintText.setStrokeWidth(0.0065f);
        for (String l : lines) {
            // y advances before each draw, so each line is drawn with its baseline at the bottom
            // of its own slot. Every line is placed at the rectangle's horizontal centre.
            y += Utilities.getTextHeightByBounds(l, paintText, yScale) + lineSpacing;
            Utilities.drawTextOnCanvasWithMagnifier(canvas, l, r.centerX(), y, paintText);
        }

        y = r.top;
        int p = 0;
        paintText.setStyle(Paint.Style.FILL);
        // This colour is used for every line when alternateColor is false.
        paintText.setColor(textFillColor);
        for (String l : lines) {
            if (alternateColor) {
                // p is counted from 0, so the second, fourth and later even-positioned lines get
                // textFillColor2.
                if (p++ % 2 == 1)
                    paintText.setColor(textFillColor2);
                else
                    paintText.setColor(textFillColor);
            }
            y += Utilities.getTextHeightByBounds(l, paintText, yScale) + lineSpacing;
            Utilities.drawTextOnCanvasWithMagnifier(canvas, l, r.centerX(), y, paintText);
        }
    }

    public RectF getDrawingRect() {
        RectF r = new RectF();
        float tx = 0f, ty = 0f;
        float w = getWidth();
        float h = getHeight();

        switch (anchorType) {
            case MIDDLE_CENTER:
                // MIDDLE_CENTER centres the block on the anchor. For example, anchor (10, 5) with
                // w 4 and h 2 gives the rectangle (8, 4, 12, 6).
                ty = anchorPoint.y - h / 2f;
                tx = anchorPoint.x - w / 2f;
                break;

            case TOP_LEFT:  case TOP_CENTER:    case TOP_RIGHT:
            case MIDDLE_LEFT:   case MIDDLE_RIGHT:
            case BOTTOM_LEFT:   case BOTTOM_CENTER: case BOTTOM_RIGHT:
            default:
                break;
        }

        r.set(tx, ty, tx + w, ty + h);
        return r;
    }
}
