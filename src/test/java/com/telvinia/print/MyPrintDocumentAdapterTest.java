/*
 * Exercises MyPrintDocumentAdapter on a temp file. onLayout reports the file path as the document
 * name and a document content type, onWrite copies the file's bytes into the print descriptor and
 * reports all pages, a cancelled signal makes layout call onLayoutCancelled, and a file that
 * doesn't exist makes onWrite report one failure. Callbacks record into a list whose positions the
 * assertions read in order.
 */
package com.telvinia.print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter.LayoutResultCallback;
import android.print.PrintDocumentAdapter.WriteResultCallback;
import android.print.PrintDocumentInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyPrintDocumentAdapterTest {

	@Test
	public void laysOutAndWritesTheGivenFileToThePrintOutput() throws Exception {
		File file = File.createTempFile("po42", ".pdf");
		Files.write(file.toPath(), "%PDF-1.4 purchase order 42".getBytes());
		File output = File.createTempFile("print", ".pdf");
		MyPrintDocumentAdapter adapter = new MyPrintDocumentAdapter(null, file.getPath());
		List<Object> results = new ArrayList<>();
		LayoutResultCallback layout = new LayoutResultCallback() {
			@Override
			public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
				results.add(info);
			}

			@Override
			public void onLayoutCancelled() {
				results.add("cancelled");
			}
		};
		// The result is read right after this call, so the callback must run before onLayout
		// returns.
		adapter.onLayout(null, new PrintAttributes.Builder().build(), new CancellationSignal(), layout, null);
		PrintDocumentInfo info = (PrintDocumentInfo) results.get(0);
		assertEquals(file.getPath(), info.getName());
		assertEquals(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT, info.getContentType());

		// A second temp file receives the copy, so it can be compared byte for byte with the
		// source.
		ParcelFileDescriptor fd = ParcelFileDescriptor.open(output, ParcelFileDescriptor.MODE_WRITE_ONLY);
		adapter.onWrite(new PageRange[] { PageRange.ALL_PAGES }, fd, new CancellationSignal(), new WriteResultCallback() {
			@Override
			public void onWriteFinished(PageRange[] pages) {
				results.add(pages[0]);
			}
		});
		assertEquals(PageRange.ALL_PAGES, results.get(1));
		assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(output.toPath()));

		CancellationSignal cancelled = new CancellationSignal();
		cancelled.cancel();
		adapter.onLayout(null, new PrintAttributes.Builder().build(), cancelled, layout, null);
		// The cancelled layout lands at index 2 after the info and the page range; a size of
		// exactly 3 shows nothing else was reported.
		assertTrue(results.size() == 3 && "cancelled".equals(results.get(2)));
	}

	@Test
	public void aMissingFileFailsTheWrite() throws Exception {
		ParcelFileDescriptor fd = ParcelFileDescriptor.open(File.createTempFile("print", ".pdf"),
				ParcelFileDescriptor.MODE_WRITE_ONLY);
		List<Object> failures = new ArrayList<>();
		// A relative file that the test never creates.
		new MyPrintDocumentAdapter(null, new File("po43.pdf").getAbsolutePath()).onWrite(
				new PageRange[] { PageRange.ALL_PAGES }, fd, new CancellationSignal(), new WriteResultCallback() {
					@Override
					public void onWriteFailed(CharSequence error) {
						failures.add(error);
					}
				});
		// Exactly one failure callback, with no success reported.
		assertEquals(1, failures.size());
	}
}
