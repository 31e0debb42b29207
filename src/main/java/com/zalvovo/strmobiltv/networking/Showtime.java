/*
 * One programme airing built around the server date string. Each time method reparses date through
 * Utils.ParseServerDate and adds runTime as seconds to find the end. The class is Serializable, so
 * its nested Picture is too.
 */
package com.zalvovo.strmobiltv.networking;

import com.zalvovo.strmobiltv.Utils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public class Showtime implements Serializable {

	public String title;
	public String shortHighlight;
	public String description;
	public String filmHighlight;
	public String shortDescription;
	public String date;
	public int runTime;
	public int catchupShowId;
	public Picture picture;
	public int id;


	public static class Picture implements Serializable {
		public String link;
	}

	public Date getStartDate() {
		return Utils.ParseServerDate(date);
	}

	public Date getEndDate() {
		Calendar cal = Calendar.getInstance();
		cal.setTime(Utils.ParseServerDate(date));
		// Example: a 20:00 start with runTime 5400 adds 90 minutes and ends at 21:30.
		cal.add(Calendar.SECOND, runTime);
		return cal.getTime();
	}

	public String getTimeRange() {
		Date start = Utils.ParseServerDate(date);
		Calendar cal = Calendar.getInstance();
		cal.setTime(start);
		cal.add(Calendar.SECOND, runTime);
		Date end = cal.getTime();

		return Utils.HHmmFormat.format(start) + " - " + Utils.HHmmFormat.format(end);
	}

	public boolean hasCatchup() {
		// Zero means no catchup; any other id, even a negative one, counts as having catchup.
		return catchupShowId != 0;
	}

	public boolean canAlarm() {
		// True only strictly before the start; at or after the start it returns false.
		return Utils.ParseServerDate(date).after(new Date());
	}

	public boolean isCurrent() {
		Date now = new Date();
		Date start = Utils.ParseServerDate(date);
		Calendar cal = Calendar.getInstance();
		cal.setTime(start);
		cal.add(Calendar.SECOND, runTime);
		Date end = cal.getTime();

		// Start is inclusive and end exclusive, so at the exact end moment the show is no longer
		// current.
		return start.getTime() <= now.getTime() && now.getTime() < end.getTime();
	}
}
