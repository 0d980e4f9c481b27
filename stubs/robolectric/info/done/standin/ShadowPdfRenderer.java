package info.done.standin;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the native part of Android's PdfRenderer, which Robolectric lacks (a renderer is not
 * rebuilt): pages and their sizes come from the file's /Type /Page objects and /MediaBox, and a
 * page renders as plain white. Registered in src/test/resources/robolectric.properties.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
	private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?!s)");
	private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]");

	@RealObject private PdfRenderer realObject;
	private final List<int[]> sizes = new ArrayList<>();

	@Implementation
	protected void __constructor__(ParcelFileDescriptor input) throws IOException {
		String text;
		try (InputStream in = new FileInputStream(input.getFileDescriptor())) {
			text = IOUtils.toString(in, StandardCharsets.ISO_8859_1);
		}
		if (!text.startsWith("%PDF")) throw new IOException("not a PDF");
		Matcher box = MEDIA_BOX.matcher(text);
		// Every page gets the size of the first /MediaBox found in the file, or 595 by 842 when
		// there is none, whereas PdfRenderer reads each page's own box.
		int[] size = box.find() ? new int[]{Math.round(Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1))),
				Math.round(Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2)))} : new int[]{595, 842};
		for (Matcher page = PAGE.matcher(text); page.find(); ) sizes.add(size);
	}

	@Implementation
	protected int getPageCount() {
		return sizes.size();
	}

	@Implementation
	protected PdfRenderer.Page openPage(int index) {
		if (index < 0 || index >= sizes.size()) throw new IllegalArgumentException("Invalid page index");
		PdfRenderer.Page page = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
				ClassParameter.from(PdfRenderer.class, realObject), ClassParameter.from(int.class, index));
		ShadowPage shadow = Shadow.extract(page);
		shadow.size = sizes.get(index);
		return page;
	}

	@Implementation
	protected void close() {
	}

	@Implementation
	protected void finalize() {
	}

	@Implements(PdfRenderer.Page.class)
	public static class ShadowPage {
		int[] size;

		@Implementation
		protected void __constructor__(PdfRenderer renderer, int index) {
		}

		@Implementation
		protected int getWidth() {
			return size[0];
		}

		@Implementation
		protected int getHeight() {
			return size[1];
		}

		@Implementation
		protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
			// Fills the whole bitmap white and ignores clip, transform and render mode, where
			// PdfRenderer draws the page content.
			destination.eraseColor(Color.WHITE);
		}

		@Implementation
		protected void close() {
		}

		@Implementation
		protected void finalize() {
		}
	}
}
