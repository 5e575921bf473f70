/*
 * Runs on the AsyncTask background thread. It fetches the status page, strips it down to plain
 * text, splits the comma-separated fields and fills a TrackMetadata; the base class then passes
 * either the result or errorHtml to the listener. Any failure, from a failed connection to a page
 * that is too short or not numeric, returns null, and errorHtml keeps whatever page text was read.
 */
package com.evretec.churchbells.sounds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's status page /7.html; executed with the stream's
 * URL. The page's body is CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
 * UNIQUELISTENERS,BITRATE,SONGTITLE, for example 5,1,12,100,4,128,Evening Peal.
 */
public class StreamMetadataTask extends TrackInfoTask<String> {

	public StreamMetadataTask(TrackInfoListener listener) {
		super(listener);
	}

	@Override
	protected TrackMetadata doInBackground(String... params) {
		String page = null;
		try {
			URL url = new URL(new URL(params[0]), "/7.html");
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			// The server sends the stream itself, not the page, to clients other than browsers
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			int code;
			try {
				code = connection.getResponseCode();
				// For error codes the body comes from getErrorStream, which can be null, and a
				// null stream leaves page null.
				InputStream in = code < 400 ? connection.getInputStream()
						: connection.getErrorStream();
				if (in != null)
					page = read(in);
			} finally {
				connection.disconnect();
			}
			if (code >= 400 || page == null) {
				// An error status still keeps its body here, so the listener can show it.
				errorHtml = page;
				return null;
			}
			// The text between the body tags, without any tags
			String text = page.replaceAll("(?is)^.*<body[^>]*>|</body>.*$", "")
					.replaceAll("<[^>]*>", "").trim();
			// The song title is last and may hold commas
			String[] fields = text.split(",", 7);
			// A limit of 7 gives at most seven fields, so a title such as "Bells, Evening" stays
			// whole; in the example 5,1,12,100,4,128,Evening Peal, field 6 is "Evening Peal". With
			// fewer than seven fields this throws ArrayIndexOutOfBoundsException, which is caught
			// below as a page that is not a status page.
			TrackMetadata metadata = new TrackMetadata(fields[6].trim());
			metadata.currentListeners = Integer.parseInt(fields[0].trim());
			metadata.serverStatus = Integer.parseInt(fields[1].trim());
			metadata.peakListeners = Integer.parseInt(fields[2].trim());
			// MAXLISTENERS is the number of listener slots; the page has no other maximum.
			// UNIQUELISTENERS has no place in the dialog.
			metadata.maxListeners = Integer.parseInt(fields[3].trim());
			metadata.listenerSlots = metadata.maxListeners;
			metadata.bitrate = Integer.parseInt(fields[5].trim());
			return metadata;
		} catch (IOException | RuntimeException e) {
			// No page, or one that is not a status page
			e.printStackTrace();
			errorHtml = page;
			return null;
		}
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1)
				out.write(buffer, 0, count);
			// The body is always decoded as UTF-8, whatever charset the server declares.
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
