/*
 * Represents a point in time as a mutable java.util.Date that can be parsed from several fixed
 * text layouts, shifted by calendar fields, truncated to midnight and read or set one field at a
 * time. Every calendar step goes through a fresh Calendar.getInstance() and every text step
 * through SimpleDateFormat, so all results follow the JVM's default time zone and locale. Its
 * getters and setters replace Date's deprecated ones with one-based months and four-digit years.
 */
package app.core;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CalendarDate extends java.util.Date
{
	/**
	 * Picks a pattern by the exact shape of the text; each regex is anchored, so only the one
	 * whose length and separators match applies. With setLenient(false), field values out of
	 * range, such as a month of 13, raise ParseException, which becomes IllegalArgumentException,
	 * as does any unmatched shape. A null source throws NullPointerException from matches.
	 */
	public CalendarDate(String source) throws IllegalArgumentException
	{
		SimpleDateFormat sdf = new SimpleDateFormat();
		sdf.setLenient(false);
		try {
			if (source.matches("^[0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}$")) {
				sdf.applyPattern("yyyy-MM-dd HH:mm:ss");
				setTime(sdf.parse(source).getTime());
			} else if (source.matches("^[0-9]{4}/[0-9]{2}/[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}$")) {
				sdf.applyPattern("yyyy/MM/dd HH:mm:ss");
				setTime(sdf.parse(source).getTime());
			} else if (source.matches("^[0-9]{14}$")) {
				sdf.applyPattern("yyyyMMddHHmmss");
				setTime(sdf.parse(source).getTime());
			} else if (source.matches("^[0-9]{12}$")) {
				sdf.applyPattern("yyyyMMddHHmm");
				setTime(sdf.parse(source).getTime());
			} else if (source.matches("^[0-9]{4}-[0-9]{2}-[0-9]{2}$")) {
				sdf.applyPattern("yyyy-MM-dd");
				setTime(sdf.parse(source).getTime());
			} else if (source.matches("^[0-9]{4}/[0-9]{2}/[0-9]{2}$")) {
				sdf.applyPattern("yyyy/MM/dd");
				setTime(sdf.parse(source).getTime());
			} else if (source.matches("^[0-9]{4}/[0-9]{2}/[0-9]{2}$")) {
				sdf.applyPattern("yyyy/MM/dd");
				setTime(sdf.parse(source).getTime());
			} else if (source.matches("^[0-9]{8}$")) {
				sdf.applyPattern("yyyyMMdd");
				setTime(sdf.parse(source).getTime());
			} else if (source.matches("^[0-9]{10}$")) {
				sdf.applyPattern("yyMMddHHmm");
				setTime(sdf.parse(source).getTime());
			} else if (source.matches("^[0-9]{6}$")) {
				sdf.applyPattern("yyMMdd");
				setTime(sdf.parse(source).getTime());
			} else {
				throw new IllegalArgumentException("Invalid source=" + source);
			}
		} catch (ParseException exc) {
			throw new IllegalArgumentException("Invalid source=" + source);
		}
	}
	public CalendarDate(Date source)
	{
		setTime(source.getTime());
	}
	/**
	 * Field is a Calendar constant; Calendar.add carries overflow into larger fields. For example,
	 * adding 1 to MONTH from the 31st lands on the last day of the next month.
	 */
	public void addField(int field, int addend)
	{
		Calendar cl = Calendar.getInstance();
		cl.setTime(this);
		cl.add(field, addend);
		setTime(cl.getTimeInMillis());
	}
	/**
	 * Truncates a clone, so this instance keeps its time of day.
	 */
	public CalendarDate truncatedCopy()
	{
		CalendarDate cl = (CalendarDate)clone();
		cl.truncateToDay();
		return cl;
	}
	/**
	 * Both sides are copied before truncation, so neither this nor dt is changed; a null dt throws
	 * NullPointerException.
	 */
	public boolean isSameDay(Date dt)
	{
		CalendarDate first = new CalendarDate(this);
		first.truncateToDay();

		CalendarDate second = new CalendarDate(dt);
		second.truncateToDay();

		return (first.equals(second));
	}
	/**
	 * Builds a copy through the Date constructor instead of Object.clone.
	 */
	public Object clone()
	{
		return new CalendarDate(this);
	}
	public void truncateToDay()
	{
		Calendar cl = Calendar.getInstance();
		cl.setTime(this);
		cl.set(Calendar.HOUR_OF_DAY, 0);
		cl.set(Calendar.MINUTE, 0);
		cl.set(Calendar.SECOND, 0);
		cl.set(Calendar.MILLISECOND, 0);
		setTime(cl.getTimeInMillis());
	}
	/**
	 * Calendar is lenient by default, so 0 or 32 rolls into the neighbouring month instead of
	 * failing.
	 */
	public void setDayOfMonth(int dom)
	{
		Calendar cl = Calendar.getInstance();
		cl.setTime((Date)this);
		cl.set(Calendar.DAY_OF_MONTH, dom);
		super.setTime(cl.getTimeInMillis());
	}
	public String formatWith(String format)
	{
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(this);
	}
	/**
	 * Unlike Date.getDay, which gives the weekday, this parses the day of the month from the
	 * formatted text.
	 */
	public int getDay() // 1-31
	{
		return Integer.parseInt(formatWith("dd"));
	}
	public int getMinutes() // 0-59
	{
		return Integer.parseInt(formatWith("mm"));
	}
	/**
	 * Date.getMonth is zero-based; this override is one-based.
	 */
	public int getMonth() // 1-12
	{
		return Integer.parseInt(formatWith("MM"));
	}
	public int getSeconds() // 0-59
	{
		return Integer.parseInt(formatWith("ss"));
	}
	/**
	 * Date.getYear subtracts 1900; this returns the full year.
	 */
	public int getYear() // four-digit year
	{
		return Integer.parseInt(formatWith("yyyy"));
	}
	public void setMinutes(int minutes) // 0-59
	{
		Calendar cl = Calendar.getInstance();
		cl.setTime((Date)this);
		cl.set(Calendar.MINUTE, minutes);
		super.setTime(cl.getTimeInMillis());
	}
	/**
	 * Takes 1-12 and subtracts 1 for Calendar; 13 rolls into January of the next year.
	 */
	public void setMonth(int month) // 1-12
	{
		Calendar cl = Calendar.getInstance();
		cl.setTime((Date)this);
		cl.set(Calendar.MONTH, month - 1);
		super.setTime(cl.getTimeInMillis());
	}
	public void setSeconds(int seconds) // 0-59
	{
		Calendar cl = Calendar.getInstance();
		cl.setTime((Date)this);
		cl.set(Calendar.SECOND, seconds);
		super.setTime(cl.getTimeInMillis());
	}
	/**
	 * Takes the full year, unlike Date.setYear, which adds 1900.
	 */
	public void setYear(int year)
	{
		Calendar cl = Calendar.getInstance();
		cl.setTime((Date)this);
		cl.set(Calendar.YEAR, year);
		super.setTime(cl.getTimeInMillis());
	}
	/**
	 * Uses a fixed layout that the first branch of the String constructor parses back.
	 */
	public String toString()
	{
		return formatWith("yyyy-MM-dd HH:mm:ss");
	}
}
