/*
 * Shared helpers for the GitHub REST calls and UTC time handling used by the snapshot classes.
 * baseAPIConnection issues GET requests and can follow Link header pagination, returning one
 * parsed JSON element per page. The date methods produce UTC timestamps in yyyy-MM-dd HH:mm:ss
 * form, which inDateRange compares against API timestamps by fixed character positions.
 */
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.TimeZone;

public class Utils {
	
	final static String token = "access_token=YOUR_ACCESS_TOKEN";
	final static String apiURL = System.getProperty("github.api", "https://api.github.com");
	/**
	 * Defaults to a GithubData folder in the user's home; the trailing '/' lets callers append
	 * names directly.
	 */
	final static String dataFolder = System.getProperty("github.data", System.getProperty("user.home") + "/GithubData") + "/";
	
	public static ArrayList<JsonElement> baseAPIConnection(String urlString, boolean getAll)
	{
		try {
			
			String next = urlString;
			String last = null;
			ArrayList<JsonElement> jsonPages = new ArrayList<JsonElement>();
			boolean reachedEnd = false;
			do
			{
				// The page equal to last is still fetched before the loop stops: with next=p2 and
				// last=p3 on page 1, p2 and p3 are requested, and reaching p3 sets reachedEnd
				// first.
				if(last != null && next != null && next.equals(last))
				{
					reachedEnd = true;
				}
				
				URL url = new URL(next);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("GET");
				conn.connect();
				
				int responseCode = conn.getResponseCode();
				
				// Any status other than 200 aborts the whole fetch; the message carries the
				// starting URL, not the failing page.
				if(responseCode != 200)
					throw new RuntimeException("ResponseCode: " + responseCode + " " + urlString);
				else
				{
					Scanner responseScanner = new Scanner(url.openStream());
					StringBuilder jsonBuilder = new StringBuilder();
					while(responseScanner.hasNextLine())
					{
						String temp = responseScanner.nextLine();
						// Lines are joined with no separator; JSON escapes newlines inside
						// strings, so parsing is unaffected.
						jsonBuilder.append(temp);
					}
					responseScanner.close();
					JsonParser parser = new JsonParser();
					
					jsonPages.add(parser.parse(jsonBuilder.toString()));
				}
				
				Map<String, List<String>> map = conn.getHeaderFields();
				
				if(map.containsKey("Link"))
				{
					String[] links = map.get("Link").get(0).split(",");
					for(String link : links)
					{
						if(link.contains("\"next\""))
						{
							next = link.substring(link.indexOf("<") + 1, link.indexOf(">;"));
						}
						else if(last == null && link.contains("\"last\""))
						{
							last = link.substring(link.indexOf("<") + 1, link.indexOf(">;"));
						}
					}
				}
				else
				{
					// No Link header means a single page, which ends the loop.
					next = null;
					last = null;
				}
				
				conn.disconnect();
				
			}
			while(getAll && (next != null || last != null) && !reachedEnd);
			
			return jsonPages;
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// URL and I/O errors are printed, and null is returned instead of a list.
		return null;
	}
	
	/**
	 * True when date1 is at or after date2, compared from year to second; indexes 4, 7, 10, 13 and
	 * 16 are skipped, so a 'T' or a space separator and a trailing 'Z' do not matter.
	 */
	public static boolean inDateRange(String date1, String date2)
	{
		int year1 = Integer.parseInt(date1.substring(0, 4));
		int year2 = Integer.parseInt(date2.substring(0, 4));
		
		if(year1 < year2)
			return false;
		if(year1 > year2)
			return true;
		
		int month1 = Integer.parseInt(date1.substring(5, 7));
		int month2 = Integer.parseInt(date2.substring(5, 7));
		
		if(month1 < month2)
			return false;
		if(month1 > month2)
			return true;
 		
		int day1 = Integer.parseInt(date1.substring(8, 10));
		int day2 = Integer.parseInt(date2.substring(8, 10));
		
		if(day1 < day2)
			return false;
		if(day1 > day2)
			return true;
		
		int hour1 = Integer.parseInt(date1.substring(11, 13));
		int hour2 = Integer.parseInt(date2.substring(11, 13));
		
		if(hour1 < hour2)
			return false;
		if(hour1 > hour2)
			return true;
		
		int minute1 = Integer.parseInt(date1.substring(14, 16));
		int minute2 = Integer.parseInt(date2.substring(14, 16));
		
		if(minute1 < minute2)
			return false;
		if(minute1 > minute2)
			return true;
		
		int second1 = Integer.parseInt(date1.substring(17, 19));
		int second2 = Integer.parseInt(date2.substring(17, 19));
		
		if(second1 < second2)
			return false;
		
		return true;
	}
	
	public static String getAccessedDate(int hours)
	{
		TimeZone timeZone = TimeZone.getTimeZone("UTC");
		DateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		date.setTimeZone(timeZone);
		Calendar calendar = Calendar.getInstance();
		// A negative amount moves the calendar back, e.g. hours 24 gives the same clock time one
		// day earlier.
		calendar.add(Calendar.HOUR_OF_DAY,hours*-1);
		return date.format(calendar.getTime());
		
	}
	
	public static String getCurrentDate()
	{
		TimeZone timeZone = TimeZone.getTimeZone("UTC");
		DateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		date.setTimeZone(timeZone);
		Calendar calendar = Calendar.getInstance();
		return date.format(calendar.getTime());
	}
	
}
