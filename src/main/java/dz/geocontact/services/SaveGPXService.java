/*
 * Writes each tracked location into a GPX file named after its day under tracks/, rewriting the
 * whole file from an in-memory list of that day's points on every new point.
 */
package dz.geocontact.services;

import android.location.Location;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.norlalix.plus.OsmandApplication;

/**
 * Keeps the track recorded by TrackingService as a GPX file under the app folder, one file a day.
 */
public class SaveGPXService {

	public static final String GPX_DIR = "tracks/";
	private static File dir;
	private static File file;
	/**
	 * Holds the points of the current day's file only; cleared when the day's file changes.
	 */
	private static final List<String> points = new ArrayList<>();

	/**
	 * Must run before addPoint; until then locations are dropped.
	 */
	public static void init(OsmandApplication app) {
		dir = app.getAppPath(GPX_DIR);
		dir.mkdirs();
	}

	public static synchronized void addPoint(Location location) {
		if (dir == null) {
			return;
		}
		// Point times are in UTC, while the day file name uses the default time zone: at UTC+1, a
		// fix at 00:30 local on the 2nd goes to the 2nd's file with time 23:30Z on the 1st.
		SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		time.setTimeZone(TimeZone.getTimeZone("UTC"));
		File today = new File(dir, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(location.getTime())) + ".gpx");
		if (!today.equals(file)) {
			file = today;
			points.clear();
			// A restart on the same day goes on with the points already in the file.
			try {
				if (file.exists()) {
					BufferedReader reader = new BufferedReader(new FileReader(file));
					for (String line = reader.readLine(); line != null; line = reader.readLine()) {
						// Works because every point is written on a line of its own.
						if (line.startsWith("<trkpt")) {
							points.add(line);
						}
					}
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		points.add(String.format(Locale.US, "<trkpt lat=\"%f\" lon=\"%f\"><ele>%f</ele><time>%s</time></trkpt>",
				location.getLatitude(), location.getLongitude(), location.getAltitude(), time.format(new Date(location.getTime()))));
		try {
			// The file is rewritten in full, header and closing tags included, so after each write
			// it holds a complete GPX document.
			FileWriter writer = new FileWriter(file);
			writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator=\"GeoContact\"><trk><trkseg>\n");
			for (String point : points) {
				writer.write(point + "\n");
			}
			writer.write("</trkseg></trk></gpx>\n");
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
