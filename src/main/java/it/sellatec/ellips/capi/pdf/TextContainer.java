/*
 * Lays out text inside a fixed-size Swing panel with Java2D, wrapping it to the panel width and
 * breaking at newlines. paint first shrinks the font until measureTextHeight reports no overflow,
 * optionally grows it to the largest size that still fits, and then calls drawLines. Each font it
 * tries is written into the shared attributedText, which measureTextHeight and drawLines both walk
 * with the same LineBreakMeasurer steps, so what is measured matches what is drawn.
 */
package it.sellatec.ellips.capi.pdf;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;

import javax.swing.JPanel;

public class TextContainer extends JPanel {
	private int width;
	private int height;
	private String text;
	private AttributedString attributedText;
	private Font font;
	private int fontSize;
	private int fontStyle;
	private String fontName;
	/**
	 * This anchor value makes measureTextHeight count space upward from the bottom and makes paint
	 * start drawing at the leftover space; anchor 0 counts from the top.
	 */
	private final static int ALIGN_TOP = 1;

	public TextContainer(String text, int parentWidth, int parentHeight, String fontName, int fontStyle, int fontSize,
			int align) {
		this.text = text;
		this.width = parentWidth;
		this.height = parentHeight;
		this.attributedText = new AttributedString(text);
		this.fontName = fontName;
		this.fontSize = fontSize;
		this.fontStyle = fontStyle;
		this.font = new Font(fontName, fontStyle, fontSize);
		this.attributedText.addAttribute(TextAttribute.FONT, this.font);
		anchor = align;
	}

	public String getText() {
		return text;
	}

	@Override
	public Dimension getPreferredSize() {
		return new Dimension(width, height);
	}

	/**
	 * This is an overload, not the Swing paint(Graphics) callback, so a caller must invoke it
	 * directly. It changes fontSize and font, so a later call starts from the size the previous
	 * one chose.
	 */
	public void paint(Graphics g, boolean scaleFont) {
		super.paintComponent(g);
		Graphics2D graphics = (Graphics2D) g;
		graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		if (!System.getProperty("java.version").startsWith("1.5")) {
			// skipped on Java 1.5
			graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_GASP);
		}
		graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		graphics.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
		graphics.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
				RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);

		FontRenderContext frc = graphics.getFontRenderContext();
		graphics.setFont(font);
		graphics.setColor(Color.BLACK);

		float textHeight = measureTextHeight(frc, 5, 5);
		// A negative result means the wrapped text is taller than the panel, so the size drops one
		// step at a time, stopping at 1 even if it still overflows.
		while (textHeight < 0 && fontSize > 1) {
			fontSize--;
			font = new Font(fontName, fontStyle, fontSize);
			attributedText.addAttribute(TextAttribute.FONT, font);
			frc = graphics.getFontRenderContext();
			textHeight = measureTextHeight(frc, 5, 5);
		}
		// Grows the font while space remains, up to size 100. The loop stops at the first size
		// that leaves no space; if that size overflows, the last size that fit is taken back.
		if (scaleFont) {
			while (textHeight > 0 && fontSize < 100) {
				fontSize++;
				font = new Font(fontName, fontStyle, fontSize);
				attributedText.addAttribute(TextAttribute.FONT, font);
				frc = graphics.getFontRenderContext();
				textHeight = measureTextHeight(frc, 5, 5);
			}
			if (textHeight < 0 && fontSize > 1) {
				fontSize--;
				font = new Font(fontName, fontStyle, fontSize);
				attributedText.addAttribute(TextAttribute.FONT, font);
				textHeight = measureTextHeight(frc, 5, 5);
			}
		}
		float pos = 5.0f;
		// With ALIGN_TOP, drawing starts at the leftover height, so the last line ends about 5
		// units above the bottom; otherwise it starts 5 from the top.
		if (anchor == ALIGN_TOP)
			pos = Math.max(5.0f, textHeight);
		// Rebuilds the font from the final size so drawing uses exactly the size the loops settled
		// on.
		font = new Font(fontName, fontStyle, fontSize);
		attributedText.addAttribute(TextAttribute.FONT, font);
		drawLines(graphics, graphics.getFontRenderContext(), 5, pos);
	}

	private void drawLines(Graphics2D g, FontRenderContext frc, float tdWidth, float startY) {
		AttributedCharacterIterator paragraph = attributedText.getIterator();
		int paragraphStart = paragraph.getBeginIndex();
		int paragraphEnd = paragraph.getEndIndex();
		LineBreakMeasurer lineMeasurer = new LineBreakMeasurer(paragraph, frc);
		float para_n = startY;

		lineMeasurer.setPosition(paragraphStart);
		while (lineMeasurer.getPosition() < paragraphEnd) {

			// Cuts the line at a newline found before the measurer's own wrap point. Wrapping uses
			// the width minus 5, the same as in measureTextHeight.
			int limit = findNewlineIndex(lineMeasurer.nextOffset(this.width - 5), lineMeasurer.getPosition(), text);
			TextLayout layout = lineMeasurer.nextLayout(this.width - 5, limit, false);

			para_n += layout.getAscent();
			// Left-to-right lines are drawn at x 10; right-to-left lines are shifted so they end 5
			// past the panel width.
			float dx = layout.isLeftToRight() ? 5 : (this.width - layout.getAdvance());

			layout.draw(g, 5 + dx, para_n);
			para_n += layout.getDescent() + layout.getLeading();
		}
		return;
	}

	private static int findNewlineIndex(int end, int start, String text) {
		// Scanning begins one past start, so each line keeps at least one character, and a newline
		// sitting at start does not break it.
		for (int i = start + 1; i < end; i++) {
			if (text.charAt(i) == '\n')
				return i;
		}
		return end;
	}

	private int anchor;

	/**
	 * Returns the vertical space left after the wrapped text, negative on overflow. Anchors 0 and
	 * ALIGN_TOP both give height minus 5 minus the summed line heights, e.g. 100 - 5 - 3*20 = 35.
	 * For any other anchor no line is counted and the result is height minus 5.
	 */
	private float measureTextHeight(FontRenderContext frc, float tdWidth, float tdHeight) {
		AttributedCharacterIterator paragraph = attributedText.getIterator();
		int paragraphStart = paragraph.getBeginIndex();
		int paragraphEnd = paragraph.getEndIndex();
		LineBreakMeasurer lineMeasurer = new LineBreakMeasurer(paragraph, frc);
		float para_n = 5;
		if (anchor == ALIGN_TOP)
			para_n = height - 5;

		lineMeasurer.setPosition(paragraphStart);
		while (lineMeasurer.getPosition() < paragraphEnd) {

			int limit = findNewlineIndex(lineMeasurer.nextOffset(this.width - 5), lineMeasurer.getPosition(), text);
			TextLayout layout = lineMeasurer.nextLayout(this.width - 5, limit, false);

			if (anchor == 0) {
				para_n += layout.getAscent() + layout.getDescent() + layout.getLeading();
			} else if (anchor == ALIGN_TOP) {
				para_n -= layout.getAscent() + layout.getDescent() + layout.getLeading();
			}
		}
		if (anchor == ALIGN_TOP) {
			return para_n;
		} else {
			return height - para_n;
		}
	}
}
