/*
 * Turns comma-separated quote text into a list of StockData entries and exposes them through an
 * iterator. Subclasses pass a stream to downloadContents, which reads all of it and hands the text
 * to buildSummaryList. That method splits each line into fields, and addDataToList converts the
 * fields into one entry. When the index set by setStockIndex is unchanged since the previous
 * parse, each new entry takes as its previous price the current price of the same-named entry from
 * the prior list. The one-thread executor and the syncRequestPending flag together tell
 * isRequestPending whether a fetch is still running.
 */
package de.evdevel.iwii.stockquotes.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.osgi.service.event.EventAdmin;
import org.osgi.service.log.LogService;

public abstract class AbstractStockQuotes implements IStockQuotes {

	/**
	 * Each parse and each reset replace this list rather than clearing it.
	 */
	protected ArrayList<StockData> data = new ArrayList<StockData>();
	/**
	 * The two start values differ, so the first parse sees an index change and copies no previous
	 * prices.
	 */
	private String stockIndex = "####";
	private String oldStockIndex = "----";

	private LogService logService;
	
	protected ExecutorService executorService = Executors.newFixedThreadPool(1);
	protected boolean syncRequestPending = false;
	
	protected static EventAdmin eventAdmin;
	
	public void setLogService(LogService logService){
		this.logService = logService;
	}
	
	public void unsetLogService(LogService logService){
		this.logService = null;
	}
	
	protected void buildSummaryList(String response){
		ArrayList<StockData> oldData;
		oldData = data;
		data = new ArrayList<StockData>();
		
		// A response with this prefix leaves data as an empty list.
		if(!response.startsWith("Missing Symbols List.")){
			LineNumberReader reader = new LineNumberReader(new StringReader(response));
			String line = null;
			
			do{
				try{
					line = reader.readLine();
					String token = ""; //$NON-NLS-1$
					ArrayList<String> tokens = new ArrayList<String>();
					
					while(line != null && line.length() > 0){
						int commaIndex = line.indexOf(',');
						
						if(commaIndex >= 0){
							// A quoted field that contains a comma is rebuilt piece by piece. For
							// example, "Foo, Inc" yields "Foo, then gains a comma, then takes the
							// trimmed piece Inc", giving "Foo,Inc". The space after the comma is
							// lost.
							token += line.substring(0,commaIndex).trim();
							if(token.startsWith("\"") && !token.endsWith("\"")) //$NON-NLS-1$ //$NON-NLS-2$
								token += ","; //$NON-NLS-1$
							else{
								tokens.add(token);
								token = ""; //$NON-NLS-1$
							}
							line = line.substring(commaIndex+1);
						}
						else{
							// The last field of a line is added without trimming.
							tokens.add(line);
							line = ""; //$NON-NLS-1$
						}
					}
					if(tokens.size()>0){
						addDataToList(tokens.toArray(new String[0]));
						
						//Get previous prices for index values
						if(stockIndex.equals(oldStockIndex)){
							// Only the entry just added is matched, by short name, against every
							// entry of the old list.
							for(StockData sd : oldData){
								StockData newSD = data.get(data.size()-1);
								if(sd.getCompanyShortName().equals(newSD.getCompanyShortName())){
									newSD.setPreviousPrice(sd.getCurrentPrice());
								}
							}
						}
					}
				}
				catch(IOException ex){
					logService.log(LogService.LOG_ERROR, "Error reading date", ex);
				}
			}while(line != null);
			
			try{
				reader.close();
			}
			catch(IOException ex){
				logService.log(LogService.LOG_ERROR, "Error while closing the stream", ex);
			}
		}
	}
	
	private Date toDate(String date, String time){
		try{
			String[] dateTokens = date.substring(1, date.length()-1).split("/"); //$NON-NLS-1$
			// Dropping the last three characters removes am" or pm", so "4:00pm" yields 4 and 00.
			String[] timeTokens = time.substring(1, time.length()-3).split(":"); //$NON-NLS-1$
			if(dateTokens.length!=3 || timeTokens.length!=2)
				return null;
			Calendar cal = Calendar.getInstance();
			// 12 o'clock maps to hour 0 before the pm shift
			cal.set(Integer.valueOf(dateTokens[2]).intValue(), Integer.valueOf(dateTokens[0]).intValue()-1, Integer.valueOf(dateTokens[1]).intValue(), Integer.valueOf(timeTokens[0]).intValue() % 12, Integer.valueOf(timeTokens[1]).intValue());
			// For "4:00pm" the hour 4 becomes 16.
			if(time.endsWith("pm\"")) //$NON-NLS-1$
				cal.set(Calendar.HOUR, cal.get(Calendar.HOUR) + 12);
			return cal.getTime();
		}
		catch(Exception ex){
			return null;
		}
	}
	
	private Double toDouble(String value){
		try{
			return Double.valueOf(value);
		}
		catch(NumberFormatException nfe){
			return null;
		}
	}
	
	private Long toLong(String value){
		try{
			return Long.valueOf(value);
		}
		catch(NumberFormatException nfe){
			return null;
		}
	}
	
	/**
	 * At least ten fields are required. Field 7 is never read, and the date is built from fields 6
	 * and 9.
	 */
	private void addDataToList(String[] tokens){
		StockData entry = new StockData();
		if(tokens[0].startsWith("\"") && tokens[0].endsWith("\"")) //$NON-NLS-1$ //$NON-NLS-2$
			tokens[0] = tokens[0].substring(1, tokens[0].length()-1);
		entry.setCompanyShortName(tokens[0]);
		entry.setCompanyName(tokens[1].substring(1, tokens[1].length()-1));
		entry.setCurrentPrice(toDouble(tokens[2]));
		entry.setVolume(toLong(tokens[3]));
		entry.setDayHighPrice(toDouble(tokens[4]));
		entry.setDayLowPrice(toDouble(tokens[5]));
		entry.setDate(toDate(tokens[6], tokens[9]));
		entry.setLastClosePrice(toDouble(tokens[8]));
		
		data.add(entry);
	}
	
	public Iterator<StockData> iterator() {
		return data.iterator();
	}

	protected void downloadContents(InputStream is) throws IOException {
		StringBuilder content = new StringBuilder();
		int contentChar;
		do{
			// Each byte becomes one char, so multi-byte characters are not decoded.
			contentChar = is.read();
			if(contentChar != -1){
				content.append((char) contentChar);
			}
		}while (contentChar != -1);
		
		buildSummaryList(content.toString());
	}

	@Override
	public void setProxy(String inetAddress, int port) {
		// Default implementation does not work with proxy
	}

	@Override
	public void setProxyAuthentication(String userName, String passwd) {
		// Default implementation does not work with proxy authentication
	}
	
	protected void delay() {
		// DELAY is 2000 ms.
		long endTime = System.currentTimeMillis() + DELAY;
		while(endTime > System.currentTimeMillis()){
			try{
				// An interrupt is swallowed, and the loop sleeps again for whatever time is left,
				// so the full delay always passes.
				Thread.sleep(endTime-System.currentTimeMillis());
			}
			catch(InterruptedException ex){}
		}
	}
	
	protected synchronized void setStockIndex(String stockIndex){
		// The previous index is kept so that buildSummaryList can tell whether the index changed.
		oldStockIndex = this.stockIndex;
		this.stockIndex = stockIndex;
	}
	
	@Override
	public void reset(){
		data = new ArrayList<StockData>();
	}
	
	protected synchronized boolean isRequestPending() {
		// The executor comes from newFixedThreadPool, which returns a ThreadPoolExecutor, so this
		// cast holds.
		if(((ThreadPoolExecutor)executorService).getActiveCount()==0 && !syncRequestPending)
			return false;
		else
			return true;
	}

}
