/*
 * Downloads a property database update over GET and applies it to a GeocodeCache. The base request
 * flow calls buildParams, then beforeExecute, which opens the cache, then checkResponseCode,
 * readResponse and parseResponse, in that order. readResponse buffers the whole body and checks it
 * against an MD5 header. parseResponse decodes the body with a BitReader as a stream of 8-bit
 * commands that add, remove or clear records and verify checksums, then saves the cache. One
 * ProgressState is shared throughout: downloading fills 0 to 0.5 and processing 0.5 to 1.0.
 * Results, errors and progress go to the listener when one is set.
 */
package com.aldevex.http;

import android.content.Context;

import com.aldevex.StringIds;
import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.PropertyDatabaseValidationException;
import com.aldevex.search.GeocodeCache;
import com.aldevex.util.BitReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import timber.log.Timber;

public class PropertyDbUpdateWebService extends BaseWebService<Void,byte[],PropertyDbUpdateWebService.ProgressState,PropertyDbUpdateWebService.UpdateStatus> {
	public enum UpdateStatus { SUCCESS, ERROR, CHECKSUM_MISMATCH };

	private String downloadingMessage;
	private GeocodeCache propertyDatabase;
	private DbUpdateListener listener;
	private String processingMessage;
	/**
	 * The single ProgressState instance that is changed in place and passed to every
	 * publishProgress call.
	 */
	private ProgressState progress;
	private enum Stage { DOWNLOADING, PROCESSING };

	public PropertyDbUpdateWebService(Context context, GeocodeCache propertyDatabase) {
		setMethod(HttpMethod.GET);
		this.propertyDatabase = propertyDatabase;
		this.downloadingMessage = context.getString(StringIds.property_db_downloading);
		this.processingMessage = context.getString(StringIds.property_db_processing);
		this.progress = new ProgressState();

		BrandConfig brandConfig = BrandConfig.getInstance();
		// When the detail-append flag is set, the current serial number is concatenated straight
		// onto the base URL, so a base ending in "update/" with serial 42 ends in "update/42".
		String url = brandConfig.getString("mraGeocodeUpdateUrlBase");
		if (brandConfig.getBoolean("mraGeocodesDetailAppendSerial")) {
			url += this.propertyDatabase.getSerialNumber();
		}
		setUrl(url);
	}

	/**
	 * Maps a stage fraction into overall progress: downloading at 0.4 reports 0.2, and processing
	 * at 0.4 reports 0.7. The value is published only when it has risen at least 0.01 above the
	 * last published value, so a lower value is never published.
	 */
	private void reportProgress(Stage stage, double currentProgress) {
		String message;
		double progress = currentProgress / 2.0;
		switch(stage) {
			case DOWNLOADING:
				message = downloadingMessage;
				break;
			case PROCESSING:
				message = processingMessage;
				progress += 0.5;
				break;
			default:
				message = "";
				break;
		}
		if(progress - this.progress.progress >= 0.01) { // limit time spent in publishProgress()/onProgressUpdate()
			this.progress.progress = progress;
			this.progress.message = message;
			publishProgress(this.progress);
		}
	}

	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
	/**
	 * Converts bytes to lowercase hex, two characters per byte with the high nibble first; byte -1
	 * masks to 0xff and becomes "ff".
	 */
	protected static String toHex(byte[] bytes) {
		char[] chars = new char[2 * bytes.length];
		for(int j = 0; j < bytes.length; j++) {
			int value = bytes[j] & 0xff;
			chars[2 * j] = HEX_DIGITS[value >>> 4];
			chars[2 * j + 1] = HEX_DIGITS[value & 0x0f];
		}
		return new String(chars);
	}

	@Override
	protected void handleCancelled(UpdateStatus result) {
		// Cancellation is reported to the listener through onStarted.
		if(listener != null) {
			listener.onStarted();
		}
	}

	@Override
	protected void handleError(Exception e) {
		if(listener != null) {
			listener.onError(e);
		}
	}
	@Override
	protected void handleResult(UpdateStatus status) {
		if(listener != null) {
			listener.onStatusChanged(status);
		}
	}

	@Override
	protected void onProgressUpdate(ProgressState... values) {
		if(listener != null) {
			// Only the first value is read; every publish passes the same shared object.
			listener.onProgress(values[0].message, values[0].progress);
		}
	}

	/**
	 * Processes the supplied property database data
	 * @param rawData
	 * @return
	 * @throws Exception
	 */
	@Override
	protected UpdateStatus parseResponse(byte[] rawData) throws Exception {
		// When this method returns, the status is SUCCESS; failures leave by exception, which the
		// base task stores and later passes to handleError.
		UpdateStatus status = UpdateStatus.SUCCESS;
		InputStream in = new ByteArrayInputStream(rawData);
		BitReader reader = new BitReader(in, rawData.length);
		// Each step is skipped once the task is cancelled, and a cancel between steps still
		// returns SUCCESS without saving.
		if(!isTaskCancelled() && !processData(reader)) {
			throw new PropertyDatabaseValidationException("Error processing property data");
		}
		if(!isTaskCancelled() && !propertyDatabase.save()) {
			throw new Exception("Error saving property data");
		}
		if(!isTaskCancelled()) {
			progress.update("", 1.0);
			publishProgress(progress);
		}
		return status;
	}

	/**
	 * The stream holds a 32-bit serial number, then repeated 8-bit command codes, each followed by
	 * its operands. Returns false when a checksum command does not match the cache's computed
	 * stats, and processing continues past that mismatch.
	 */
	protected boolean processData(BitReader reader) throws IOException {
		reportProgress(Stage.PROCESSING, 0);
		int serialNumber = reader.readBits(32);
		boolean result = true;
		try {
			while(!isTaskCancelled() && reader.hasMore()) {
				int command = reader.readBits(8);
				switch(command) {
				case 1: // add
					Timber.d("ADD_COMMAND");
					int regionIndex = reader.readBits(16);
					int segmentCount = reader.readBits(16);
					// Each segment record is an id of getIdBits width, a 16-bit start and stop,
					// and an index of getRangesEncodedBits width; progress is reported on segments
					// 0, 200, 400 and so on.
					for(int j = 0; j < segmentCount; j++) {
						if(j % 200 == 0) {
							reportProgress(Stage.PROCESSING, reader.getProgress());
						}
						int id = reader.readBits(propertyDatabase.getIdBits());
						int start = reader.readBits(16);
						int stop = reader.readBits(16);
						int index = reader.readBits(propertyDatabase.getRangesEncodedBits());
						int cacheId = GeocodeCache.packId(regionIndex, start, stop);
						propertyDatabase.addRecord(id, cacheId, start, stop, index);
					}
					reader.reset();
					break;
				case 2: // remove
					Timber.d("REMOVE_COMMAND");
					int countToRemove = reader.readBits(16);
					for(int j = 0; j < countToRemove; j++) {
						if(j % 200 == 0) {
							reportProgress(Stage.PROCESSING, reader.getProgress());
						}
						int id = reader.readBits(propertyDatabase.getIdBits());
						// Each id is removed from both the record set and the detail cache.
						propertyDatabase.removeId(id);
						propertyDatabase.removeDetail(id);
					}
					reader.reset();
					break;
				case 4: // remove all
					Timber.d("REMOVE_ALL_COMMAND");
					propertyDatabase.clear();
					propertyDatabase.clearDetailCache();
					break;
				case 3: // checksum
					// A 24-bit checksum and a 32-bit sum are compared with stats[0] and stats[1]
					// from computeStats over the data applied so far.
					int calculatedChecksum = reader.readBits(24);
					int calculatedPriceSum = reader.readBits(32);
					int[] stats = propertyDatabase.computeStats();
					Timber.d("CHECKSUM_COMMAND: " + calculatedChecksum + " " + stats[0]);
					Timber.d("CHECKSUM_COMMAND: " + calculatedPriceSum + " " + stats[1]);
					if(calculatedChecksum != stats[0] || calculatedPriceSum != stats[1]) {
						result = false;
					}
					break;
				case 5: // remove all details
					Timber.d("REMOVE_ALL_DETAILS_COMMAND");
					propertyDatabase.clearDetailCache();
					break;
				}
				reportProgress(Stage.PROCESSING, reader.getProgress());
			}
			// The new serial number is stored even when a checksum failed or the loop stopped on
			// cancel.
			propertyDatabase.setSerialNumber(serialNumber);
		} finally {
			reader.close();
		}
		return result;
	}
	/**
	 * Reads the whole response into memory, reporting download progress, and
	 * verifies it against the checksum header provided by the server.
	 * @param in
	 * @return The response bytes, or null if cancelled or empty.
	 * @throws java.io.IOException on I/O errors or a checksum mismatch
	 */
	@Override
	protected byte[] readResponse(HttpURLConnection connection, InputStream in) throws IOException {
		byte[] result = null;
		// getContentLength returns -1 when the length is unknown, so the output buffer is presized
		// only for a known positive length.
		int limit = connection.getContentLength();
		ByteArrayOutputStream out;
		if(limit > 0) {
			out = new ByteArrayOutputStream(limit);
		} else {
			out = new ByteArrayOutputStream();
		}
		byte[] buffer = new byte[4096];
		int count = 0;
		int bytesRead = 0;
		progress.message = downloadingMessage;
		while(!isTaskCancelled()) {
			count = in.read(buffer);
			if(count <= 0) {
				break;
			}
			if(limit >= 0) {
				// The fraction uses bytesRead from before this chunk, so it lags by one read; an
				// unknown length of -1 skips download progress.
				reportProgress(Stage.DOWNLOADING, (double)bytesRead / (double)limit);
			}
			out.write(buffer, 0, count);
			bytesRead += count;
		}
		// A cancelled or empty download returns null, and the base request then skips
		// parseResponse and passes null on as the result.
		if(!isTaskCancelled() && out.size() > 0) {
			result = out.toByteArray();
			if(!verifyChecksum(connection, result)) {
				throw new IOException("Property data checksum mismatch");
			}
		}
		// This header is checked whether or not any data was kept.
		if(shouldClearDetailCache(connection)) {
			propertyDatabase.clearDetailCache();
		}
		return result;
	}

	public void setListener(DbUpdateListener listener) {
		this.listener = listener;
	}
	@Override
	protected void applyHeaders(HttpURLConnection connection) {
		super.applyHeaders(connection);
		// Ensure the server does not return us a compressed stream,
		// since we will treat the returned stream as a DB and not
		// unzip it
		connection.addRequestProperty("Accept-Encoding", "");
	}

	@Override
	protected boolean checkResponseCode(HttpURLConnection connection) throws Exception {
		// On 304 Not Modified, progress jumps to 1.0 and the false return makes the base request
		// skip reading, so the result is null.
		if(connection.getResponseCode() == 304) {
			Timber.d("Server response: No update needed");
			progress.update("", 1.0);
			publishProgress(progress);
			return false;
		}
		return super.checkResponseCode(connection);
	}

	protected boolean shouldClearDetailCache(HttpURLConnection connection) {
		// Only the presence of the header counts; its value is ignored.
		return connection.getHeaderField("X-Clear-Detail-Cache") != null;
	}

	/**
	 * Calculates the MD5 checksum of the data block and compares it to the
	 * header value provided by the server, if any.
	 * @param connection
	 * @param data
	 * @return
	 */
	protected boolean verifyChecksum(HttpURLConnection connection, byte[] data) {
		String expectedChecksum = connection.getHeaderField("X-Md5");
		// A missing header or an unavailable MD5 algorithm both count as a pass; only a present
		// value that differs, compared case-insensitively, fails.
		if(expectedChecksum != null) {
			try {
				MessageDigest digest = MessageDigest.getInstance("MD5");
				digest.update(data);
				String actualChecksum = toHex(digest.digest());
				if(!expectedChecksum.equalsIgnoreCase(actualChecksum)) {
					Timber.w("Mismatched checksum received from server: " + expectedChecksum + "!=" + actualChecksum);
					return false;
				}
			} catch (NoSuchAlgorithmException e) {
				Timber.e("Could not compute MD5 hash of downloaded property data", e);
			}
		}
		return true;
	}
	@Override
	protected void beforeExecute(Void... params) throws Exception {
		if(!propertyDatabase.isOpen()) {
			propertyDatabase.open();
		}
	}

	@Override
	protected String buildParams(Void param) {
		// For example, market 12, serial 345 and database version 3 give
		// "market=12&current=345&dbv=3&protocol=2".
		StringBuilder str = new StringBuilder();
		BrandConfig brandConfig = BrandConfig.getInstance();

		if (brandConfig.getBoolean("mraUseMarketIdQualifier")) {
			appendParam(str, "market", String.valueOf(brandConfig.getInt("mraMarketNumber")));
		}

		// The serial goes into the query only when the update-append flag is off.
		if (!brandConfig.getBoolean("mraGeocodesUpdateAppendSerial")) {
			appendParam(str, "current", String.valueOf(propertyDatabase.getSerialNumber()));
		}

		int dbVersion = BrandConfig.getInstance().getInt("mraDatabaseVersion");
		// Database versions of zero or below are left out of the query.
		if(dbVersion > 0) {
			appendParam(str, "dbv", Integer.toString(dbVersion));
		}
		appendParam(str, "protocol", "2");
		return str.toString();
	}

	/**
	 * Mutable holder for a progress fraction between 0 and 1 and its message, written on the
	 * background thread and read in onProgressUpdate.
	 */
	protected static class ProgressState {
		public double progress;
		public String message;

		public void update(String message, double progress) {
			this.message = message;
			this.progress = progress;
		}
	}
}
