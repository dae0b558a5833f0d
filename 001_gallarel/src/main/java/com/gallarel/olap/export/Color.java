/*
 * Holds a colour as an eight-digit hex string with the alpha pair first, built from numeric
 * channels or from colour text. It renders the string with a leading #, without one, or without
 * its alpha pair. A null or empty string marks the colour as empty, and every output method then
 * returns an empty string.
 */
package com.gallarel.olap.export;

import com.gallarel.olap.data.Utility;

public class Color {
	/**
	 * Rgba颜色,只要没有加入color里，就是透明的
	 */
	private String mRgbColor;

	public Color() {
	}

	/**
	 * Alpha in 0–1 is scaled to 0–255 and truncated: (255, 0, 0, 0.5) becomes 7fff0000.
	 */
	public Color(int r, int g, int b, double a) {
		this.mRgbColor = "";
		this.mRgbColor += String.format("%02x", (int) (255 * (a)));
		this.mRgbColor += String.format("%02x%02x%02x", r, g, b);
	}

	public Color(String color) {
		if (Utility.IsNullOrEmpty(color)) {
			this.mRgbColor = color;
		} else {
			if (color.startsWith("#")) {
				color = color.substring(1);
			}

			// After the wrapper is stripped, rgba text is split on commas; with four parts each
			// channel becomes two hex digits and alpha is scaled as in the numeric constructor, so
			// rgba(0,128,255,1) gives ff0080ff.
			if (color.toLowerCase().indexOf("rgba(") >= 0) {
				String colors[] = color.toLowerCase().replace("rgba", "").replace("(", "").replace(")", "").split(",");
				if (colors.length == 4) {
					int alpha = (int) (255 * (Utility.ToDouble(colors[3], 1)));
					this.mRgbColor = "";
					String tmp = Integer.toString(alpha, 16);
					if (tmp.length() == 1)
						this.mRgbColor += "0" + tmp;
					else
						this.mRgbColor += tmp;
					tmp = Integer.toString(Utility.ToInteger(colors[0], 0), 16);
					if (tmp.length() == 1)
						this.mRgbColor += "0" + tmp;
					else
						this.mRgbColor += tmp;
					tmp = Integer.toString(Utility.ToInteger(colors[1], 0), 16);
					if (tmp.length() == 1)
						this.mRgbColor += "0" + tmp;
					else
						this.mRgbColor += tmp;
					tmp = Integer.toString(Utility.ToInteger(colors[2], 0), 16);
					if (tmp.length() == 1)
						this.mRgbColor += "0" + tmp;
					else
						this.mRgbColor += tmp;
				}
			} else if (color.length() == 3) {
				this.mRgbColor = "FF";
				this.mRgbColor += color.charAt(0) + "" + color.charAt(0) + "" + color.charAt(1) + "" + color.charAt(1) + ""
						+ color.charAt(2) + "" + color.charAt(2);
			}

			// Six digits get FF prepended and eight are kept as given; text matching none of these
			// forms leaves the colour empty.
			if (color.length() == 6)
				this.mRgbColor = "FF" + color;
			else if (color.length() == 8)
				this.mRgbColor = color;
		}
	}

	public String ToString() {
		if (IsEmpty()) {
			return "";
		} else {
			return "#" + mRgbColor;
		}
	}

	public boolean IsEmpty() {
		return Utility.IsNullOrEmpty(mRgbColor);
	}

	@Override
	public String toString() {
		return IsEmpty() ? "" : mRgbColor;
	}

	public String toHex6String() {
		// Drops the first two characters, the alpha pair, leaving rrggbb.
		return IsEmpty() ? "" : mRgbColor.substring(2);
	}

}
