package de.evdevel.iwii.stockquotes.net;

import java.io.IOException;
import java.util.List;

/**
 * Fetches stock quotes for an index, synchronously or asynchronously.
 */
public interface IStockQuotes {
	
	/**
	 * Delay in milliseconds
	 */
	public static final int DELAY = 2000;
	
	/**
	 * Event-object: stock data
	 */
	public static final String EVENT_TOPIC = "de/evdevel/iwii/stockdata"; //$NON-NLS-1$
	
	/**
	 * Event-property: stock data
	 */
	public static final String EVENT_STOCK_DATA = "stockdata"; //$NON-NLS-1$
	
	/**
	 * Event-property: exception
	 */
	public static final String EVENT_STOCK_FETCH_EXCEPTION = "fetch_exception";
	
	/**
	 * Short index symbols passed to requestDataSync and requestDataAsync.
	 */
	public static final String NASDAQ = "IXIC"; //$NON-NLS-1$
	public static final String DOW_JONES = "DJI"; //$NON-NLS-1$
	public static final String FTSE100 = "FTSE"; //$NON-NLS-1$
	
	/**
	 * Lists every supported index.
	 */
	public static final String[] ALL_STOCK_INDEXES = { NASDAQ, DOW_JONES, FTSE100 };
	
	/**
	 * Set the proxy used for the request
	 * @param inetAddress	The address of the proxy
	 * @param port			The port of the proxy
	 */
	public void setProxy(String inetAddress, int port);
	
	/**
	 * Set the user credentials to be used when authenticating at the proxy
	 * @param userName	The user name
	 * @param passwd	The password
	 */
	public void setProxyAuthentication(String userName, String passwd);
	
	
	/**
	 * See concrete implementation
	 * @param stockIndex The Stock-Index
	 * @return The StockData-Elements for the chosen Index
	 * @throws IOException If the data cannot be fetched
	 */
	public List<StockData> requestDataSync(String stockIndex) throws IOException;
	
	/**
	 * See concrete implementation
	 * @param stockIndex The Stock-Index
	 */
	public void requestDataAsync(String stockIndex);

	/**
	 * Gets the name of the connecting class
	 * @return The name
	 */
	public String getName();
	
	/**
	 * Resets the connection
	 */
	public void reset();
	
}
