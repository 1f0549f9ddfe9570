/*
 * Writes tracks as pipe-separated text with one line per point and no header, footer, track or
 * segment markers, since only startPoint and endPoint produce output. Each line holds fixed tags,
 * then projected linX and linY, speed, altitude, course, signal, a constant 1, break flags, color,
 * a day-based time and the negated bias.
 */
package briveto.gpsplot.tools.importexport.tracks;

import android.app.Activity;

import java.io.IOException;

import briveto.gpsplot.gps.GPSTrackPoint;
import briveto.gpsplot.units.Units;

/**
 * This class writes tracks to NGT file
 */
public class WriterNGT extends MyTrackWriter {

	public WriterNGT(String toFile, int option, String sqlWhere, Activity context) {
		super(toFile, option, sqlWhere, context);
	}

	@Override
	public void startFile() throws IOException {
	}

	@Override
	public void startLoop() throws IOException {
	}

	@Override
	public void startTrack() throws IOException {
	}

	@Override
	public void startSegment() throws IOException {
	}

	@Override
	public void startPoint() throws IOException {
		writer.write("GPSMap|Trace|" + "Trc5" + "|"
				+ Units.intdec12.format(track.linX) + "|"
				+ Units.intdec12.format(track.linY) + "|");
		// Invalid speed, altitude or course is written as zero, so every line keeps the same
		// number of fields.
		if (Units.isSpeedValid(track.speed))
			writer.write(Units.intdec2.format(track.speed) + "|");
		else
			writer.write("0.00|");
		if (Units.isAltitudeValid(track.altitude)) {
			writer.write(Units.intdec2.format(track.altitude) + "|");
		} else {
			writer.write("0.00|");
		}
		if (Units.isDirectionValid(track.direction)) {
			int dir = (int) track.direction;
			writer.write(dir + "|");
		} else {
			writer.write("0|");
		}
		writer.write(Units.intdec1.format(track.signalLevel) + "|");
		writer.write("1|");
		// status flags 0x1000 and 0x2000 are exported as bits 1 and 2
		int nb = 0;
		if ((track.status & GPSTrackPoint.BREAK_START) != 0)
			nb += ParserNGT.BREAK_START;
		if ((track.status & GPSTrackPoint.BREAK_END) != 0)
			nb += ParserNGT.BREAK_END;
		writer.write(nb + "|");
		writer.write(track.color + "|");
		// Milliseconds are turned into fractional days and shifted by fixed offsets, e.g. time 0
		// gives 0 - 146000 + 134774 = -11226.000000.
		writer.write(Units.intdec6.format((track.time / (24 * 3600000D))
				- (365 * 400) + 134774) + "|");
		writer.write(-track.bias + "|");

	}

	@Override
	public void endPoint() throws IOException {
		// Ends the line; the last field already ends with a pipe.
		writer.write("\n");
	}

	@Override
	public void endSegment() throws IOException {
	}

	@Override
	public void endTrack() throws IOException {
	}

	@Override
	public void endLoop() throws IOException {
	}

	@Override
	public void endFile() throws IOException {
	}

	@Override
	public String getCharset() {
		return "UTF-8";
	}
}
