// Plain stand-in for the handheld's printer of the vendor SDK (a device, not rebuilt here).
package android.device;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps each printed page as its text lines, top to bottom, texts of one row joined left to
 * right and horizontal rules as dashes, so that a run can read the tickets back.
 */
public class PrinterManager {

	private static final List<List<String>> pages = Collections.synchronizedList(new ArrayList<List<String>>());
	private final List<int[]> positions = new ArrayList<>();
	private final List<String> texts = new ArrayList<>();

	public static List<List<String>> getPrintedPages() {
		return pages;
	}

	public int setupPage(int width, int height) {
		positions.clear();
		texts.clear();
		return 0;
	}

	/** Returns the height in dots of the drawn block, as the device does. */
	public int drawTextEx(String data, int x, int y, int width, int height, String fontname, int fontsize, int rotate,
			int style, int format) {
		positions.add(new int[] { y, x, texts.size() });
		texts.add(data);
		int charsPerLine = Math.max(1, width / Math.max(1, fontsize / 2));
		int lines = Math.max(1, (data.length() + charsPerLine - 1) / charsPerLine);
		return lines * (fontsize + fontsize / 2);
	}

	public int drawLine(int x0, int y0, int x1, int y1, int lineWidth) {
		if (y0 == y1) {
			positions.add(new int[] { y0, x0, texts.size() });
			texts.add("--------------------------------");
		}
		return 0;
	}

	public int printPage(int rotate) {
		Collections.sort(positions, (a, b) -> a[0] != b[0] ? Integer.compare(a[0], b[0]) : Integer.compare(a[1], b[1]));
		List<String> page = new ArrayList<>();
		int row = Integer.MIN_VALUE;
		for (int[] p : positions) {
			String text = texts.get(p[2]);
			if (p[0] == row) {
				page.set(page.size() - 1, page.get(page.size() - 1) + " " + text);
			} else {
				page.add(text);
				row = p[0];
			}
		}
		pages.add(page);
		return 0;
	}
}
