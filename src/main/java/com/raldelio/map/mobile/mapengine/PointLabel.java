/*
 * Draws a labelled map point. draw puts a density-scaled icon, or a circle of radius 10 pixels
 * when the style has none, on the point's screen position, and drawAfter writes its name beside
 * it. The name is split on spaces into lines and placed by anchor relative to the icon. The layout
 * draws those lines as stacked rows or as vertical columns, with an optional rounded background
 * and border from the style's text settings. Both passes consult shouldShowAtScale and skip points
 * whose screen position falls outside the view.
 */
package com.raldelio.map.mobile.mapengine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.raldelio.map.mobile.mapengine.projection.DisplayUtil;
import com.raldelio.map.mobile.mapengine.style.MapLayer;
import com.raldelio.map.mobile.mapengine.style.TextStyle;
import com.raldelio.map.mobile.mapengine.widget.MapView;

public class PointLabel extends MapElement {
    private float longitude;
    private float latitude;

    // position of the text relative to the point
    private byte anchor = 0x06;
    // text layout; values above 3 draw every line vertically
    private byte layout = 0x01;
    /**
     * -1 and 1 show the point at every scale; any other value hides it at scales up to 7999.9995.
     */
    private byte scaleMode = -1;

    /**
     * Anchors 1, 4 and 7 right-align, so the text ends at the anchor x; 2 and 8 center; 3, 6, 9
     * and any unlisted value left-align.
     */
    private Paint.Align getAlign() {
        Paint.Align align = Paint.Align.LEFT;
        switch (this.anchor) {
            case 1:
                align = Paint.Align.RIGHT;
                break;

            case 2:
                align = Paint.Align.CENTER;
                break;

            case 3:
                align = Paint.Align.LEFT;
                break;

            case 4:
                align = Paint.Align.RIGHT;
                break;

            case 6:
                align = Paint.Align.LEFT;
                break;

            case 7:
                align = Paint.Align.RIGHT;
                break;

            case 8:
                align = Paint.Align.CENTER;
                break;

            case 9:
                align = Paint.Align.LEFT;
                break;
        }

        return align;
    }

    /**
     * Shifts the text clear of the icon by multiples of its half drawn size. Anchors 1 to 3 move
     * up and the other listed anchors move down; 1, 4 and 7 move left and 3, 6 and 9 move right,
     * while unlisted anchors get no shift. Example: a 32 by 32 icon at density 2 gives half-sizes
     * of 32, so anchor 6 yields (40, 16) and anchor 2 yields (0, -40).
     */
    private Point computeOffset(Context context, MapLayer style) {
        Point offset = new Point(0, 0);
        // Without an icon the text starts at the point itself.
        Bitmap bitmap = style.getIcon();
        if (bitmap == null) {
            return offset;
        }
        float density = DisplayUtil.getDensity(context);
        // These are half the icon's drawn size, since draw centers the icon on the point.
        int width = (int) ((float) bitmap.getWidth() * density * 0.5F);
        int height = (int) ((float) bitmap.getHeight() * density * 0.5F);
        switch (this.anchor) {
            case 1:
                offset.x = -(int) ((float) width * 1.0F);
                offset.y = -(int) ((float) height * 1.0F);
                break;

            case 2:
                offset.x = 0;
                offset.y = -(int) ((float) height * 1.25F);
                break;

            case 3:
                offset.x = (int) ((float) width * 1.0F);
                offset.y = -(int) ((float) height * 1.0F);
                break;

            case 4:
                offset.x = -(int) ((float) width * 1.25F);
                offset.y = (int) ((float) height * 0.5F);
                break;

            case 6:
                offset.x = (int) ((float) width * 1.25F);
                offset.y = (int) ((float) height * 0.5F);
                break;

            case 7:
                offset.x = -(int) ((float) width * 1.25F);
                offset.y = (int) ((float) height * 1.5F);
                break;

            case 8:
                offset.x = 0;
                offset.y = (int) ((float) height * 2.0F);
                break;

            case 9:
                offset.x = (int) ((float) width * 1.25F);
                offset.y = (int) ((float) height * 1.5F);
                break;
        }

        return offset;
    }

    public void setAnchor(byte anchor) {
        this.anchor = anchor;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    @Override
    public void draw(MapView map, MapLayer style) {
        float scale = map.getMapScale();
        Paint paint = map.getPaint();
        Canvas canvas = map.getCanvas();

        if (this.shouldShowAtScale(scale)) {
            float x = map.toScreenX(this.longitude);
            float y = map.toScreenY(this.latitude);
            // Only the point itself is tested, so an icon centered just off screen is not drawn
            // even when part of it would show.
            if (x > (float) map.getWidth() || x < 0.0F) {
                return;
            }

            if (y > (float) map.getHeight() || y < 0.0F) {
                return;
            }

            Bitmap icon = style.getIcon();
            if (icon != null) {
                float density = DisplayUtil.getDensity(map.getContext());
                // Draws the whole bitmap scaled by the density. Example: a 24-pixel icon at
                // density 1.5 becomes 36 pixels wide with its left edge at x - 18.
                Rect from = new Rect(0, 0, icon.getWidth(), icon.getHeight());
                float width = (float) icon.getWidth() * density;
                float height = (float) icon.getHeight() * density;
                float left = x - width * 0.5F;
                float top = y - height * 0.5F;
                canvas.drawBitmap(icon, from, new RectF(left, top, left + width, top + height), paint);
            } else {
                // The circle uses the map's paint as the caller left it.
                canvas.drawCircle(x, y, 10.0F, paint);
            }
        }
    }

    public void setLayout(byte layout) {
        this.layout = layout;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    @Override
    public void drawAfter(MapView map, MapLayer style) {
        super.drawAfter(map, style);

        float scale = map.getMapScale();
        Paint paint = map.getPaint();
        Canvas canvas = map.getCanvas();

        // A blank or whitespace-only name draws nothing.
        if (this.shouldShowAtScale(scale) && this.name != null && !this.name.trim().equals("")) {
            float x = map.toScreenX(this.longitude);
            float y = map.toScreenY(this.latitude);
            if (x > (float) map.getWidth() || x < 0.0F) {
                return;
            }

            if (y > (float) map.getHeight() || y < 0.0F) {
                return;
            }

            // These settings stay on the map's shared paint after the call.
            paint.setStyle(Paint.Style.FILL);
            paint.setTypeface(Typeface.SANS_SERIF);
            TextStyle text = style.getScaleLimit();
            paint.setTextSize(text.getTextSize());
            paint.setTextSkewX(text.getTextSkew());
            float scaleX = text.getTextScaleX();
            paint.setTextScaleX(scaleX);
            Paint.Align align = this.getAlign();
            paint.setTextAlign(align);
            int textColor = text.getTextColor();
            int outlineColor = text.getOutlineColor();
            Point offset = this.computeOffset(map.getContext(), style);
            Paint.FontMetrics fm = paint.getFontMetrics();
            // Line height comes from the font metrics. width estimates one glyph as 0.75 of that
            // height times scaleX, and step is the row spacing, 3 pixels under the height.
            // Example: a height of 20 and scaleX 1 give width 15 and step 17.
            float height = fm.bottom - fm.top;
            float width = height * 0.75F * scaleX;
            float step = height - 3.0F;
            float top = y + offset.y;
            float left = x + offset.x;
            // Each single space starts a new line, so two spaces in a row leave an empty line
            // between.
            String[] lines = this.name.split(" ");
            int maxLength = lines[0].length();

            int row;
            for (row = 1; row < lines.length; ++row) {
                if (lines[row].length() > maxLength) {
                    maxLength = lines[row].length();
                }
            }

            // Layouts 1 to 3 behave alike: for anchors 1 to 3, top rises by (lines - 1) * step so
            // the block grows upward, and 3 lines with step 17 raise it 34. Layouts 4 to 6 draw
            // columns; anchors 1, 4 and 7 move left by (lines - 1) * width so the columns end at
            // the anchor. Then layout 4 raises top by (maxLength - 1) * step for every anchor, and
            // layout 5 by half the column height. Other layouts keep top and left.
            switch (this.layout) {
                case 1:
                    switch (this.anchor) {
                        case 1:
                        case 2:
                        case 3:
                            top -= (float) (lines.length - 1) * step;
                        default:
                            break;
                    }
                    break;

                case 2:
                    switch (this.anchor) {
                        case 1:
                        case 2:
                        case 3:
                            top -= (float) (lines.length - 1) * step;
                        default:
                            break;
                    }
                    break;

                case 3:
                    switch (this.anchor) {
                        case 1:
                        case 2:
                        case 3:
                            top -= (float) (lines.length - 1) * step;
                        default:
                            break;
                    }
                    break;

                case 4:
                    switch (this.anchor) {
                        case 1:
                        case 4:
                        case 7:
                            left -= (float) (lines.length - 1) * width;
                        default:
                            top -= (float) (maxLength - 1) * step;
                            break;
                    }
                    break;

                case 5:
                    switch (this.anchor) {
                        case 1:
                        case 4:
                        case 7:
                            left -= (float) (lines.length - 1) * width;
                        default:
                            top -= (float) maxLength * step / 2.0F;
                            break;
                    }
                    break;

                case 6:
                    switch (this.anchor) {
                        case 1:
                        case 4:
                        case 7:
                            left -= (float) (lines.length - 1) * width;
                        default:
                            break;
                    }
                    break;
            }

            int color = text.getBackgroundColor();
            // A background color of 0 means no box.
            if (color != 0) {
                // background box around the text
                float boxTop = top - 0.75F * step - 1.0F;
                float bw = width * (float) maxLength;
                float bh = (float) lines.length * step;
                // Column layouts swap the box sides: one glyph width per column and one step per
                // character.
                if (this.layout > 3) {
                    bw = width * (float) lines.length;
                    bh = (float) maxLength * step;
                }

                // Moves the box left by all or half its width for right or center alignment, then
                // pads width / 4 on each side. Example: width 15, maxLength 4 and center alignment
                // give bw 60, boxLeft = left - 30 - 3.75, and a box 67.5 wide.
                float boxLeft = left;
                if (align == Paint.Align.CENTER) {
                    boxLeft -= bw / 2.0F;
                } else if (align == Paint.Align.RIGHT) {
                    boxLeft -= bw;
                }

                boxLeft -= width / 4.0F;
                RectF rect = new RectF(boxLeft, boxTop, bw + width / 2.0F + boxLeft, bh + boxTop);
                paint.setColor(color);
                int radius = DisplayUtil.dpToPx(map.getContext(), 3.0F);
                canvas.drawRoundRect(rect, (float) radius, (float) radius, paint);
                int borderColor = text.getBorderColor();
                if (borderColor != 0) {
                    // The border is stroked on the same rectangle in the style's border color and
                    // width.
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(borderColor);
                    paint.setStrokeWidth(text.getBorderWidth());
                    canvas.drawRoundRect(rect, (float) radius, (float) radius, paint);
                }
            }

            // Column layouts draw one character at a time: each line gets its own column, one
            // glyph width apart, with each character one step below the last. Row layouts draw
            // each line one step below the previous.
            for (row = 0; row < lines.length; ++row) {
                String line = lines[row];
                if (this.layout > 3) {
                    float columnLeft = left + (float) row * width;
                    for (int k = 0; k < line.length(); ++k) {
                        TextRenderer.drawText(line.substring(k, k + 1), canvas, paint, columnLeft, top + (float) k * step, textColor, outlineColor);
                    }
                } else {
                    TextRenderer.drawText(line, canvas, paint, left, top + (float) row * step, textColor, outlineColor);
                }
            }

        }
    }

    /**
     * Example: with scaleMode 0, a scale of 8000 shows the point and 5000 hides it.
     */
    public boolean shouldShowAtScale(float scale) {
        if (this.scaleMode == -1) {
            return true;
        } else if (this.scaleMode == 1) {
            return true;
        } else {
            return !(scale <= 7999.9995F);
        }
    }
}
