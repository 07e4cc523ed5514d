/*
 * Splits each line into pieces whose drawn width in a PDFBox font fits a limit, breaking
 * preferably at weighted characters. performWrap loops over one line at a time, and findBreakIndex
 * picks each break.
 */
package it.sellatec.ellips.capi.pdf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.pdfbox.pdmodel.font.PDFont;

public class StringWrap 
{
	public HashMap<String, Integer> breakable;

	public StringWrap()
	{
		breakable = new HashMap<String, Integer>();
		breakable.put(" ", Integer.valueOf(40));
		breakable.put(",", Integer.valueOf(30));
		breakable.put(";", Integer.valueOf(20));
		breakable.put(".", Integer.valueOf(10));
		breakable.put("/", Integer.valueOf(10));
		breakable.put("\\", Integer.valueOf(10));
		breakable.put("_", Integer.valueOf(10));
		breakable.put("-", Integer.valueOf(5));
	}

	public List<String> performWrap(List<String> textLines, float width, PDFont font, int fontSize) throws IOException
	{
		List<String> result = new ArrayList<String>();

		for (String line : textLines) 
		{
			if (!line.isEmpty()) 
			{
				int pos_start = 0;
				int pos_end = 0;
				int linesize = line.length();

				float widthstring = font.getStringWidth(line);

				// Widths come in thousandths of the font size: 2500 units at size 10 draw 25 wide,
				// so with width 10 this gives 3 lines, and a 30-character line gets a 10-character
				// estimate and a 20-character search window.
				int nboflines = (int)Math.ceil(widthstring / 1000.0F * fontSize / width);
				int linebreakstringsize = linesize / nboflines;

				while (font.getStringWidth(line.substring(pos_start)) / 1000.0F * fontSize > width)
				{
					int pos_last = pos_end;
					pos_end = findBreakIndex(line, pos_start, linebreakstringsize << 1, font, fontSize, width);
					// No candidate fit, so the remainder is added whole after the loop.
					if (pos_end == pos_start)
					{
						break;
					}
					result.add(line.substring(pos_last, pos_end).trim());

					pos_start = pos_end;
				}

				result.add(line.substring(pos_end).trim());
			}
			else
			{
				result.add(line);
			}
		}

		return result;
	}

	private int findBreakIndex(String line, int pos_start, int linebreakstringsize, PDFont font, int fontSize, float width) throws IOException
	{
		int i = pos_start + 1;
		float bestf = 0.0F;
		int posi = pos_start;
		while (i <= pos_start + linebreakstringsize)
		{
			if (i > line.length() - 1) {
				break;
			}
			Integer c = null;
			try {
				c = this.breakable.get(line.substring(i, i + 1));
			} catch (IndexOutOfBoundsException e) {
				
			}

			if (c != null)
			{

				if (font.getStringWidth(line.substring(pos_start, i)) / 1000.0F * fontSize > width) {
					break;
				}
    				// The score is the weight divided by the distance from just past the window.
    				// With window end 20 and start 0, a comma at 19 scores 30/2 = 15 and beats a
    				// space at 18, which scores 40/3.
    				float f = (float) c.intValue() / Math.abs(pos_start + linebreakstringsize + 1 - i);
    				if (f > bestf) {
    					bestf = f;
    					posi = i;
    				}
			}
			i++;
		}
		if (posi > line.length() - 1)
		{
			posi = line.length() - 1;
		}
		return posi;
	}
}
