/*
 * Fetches quote data for a fixed set of stock indexes from Yahoo's CSV quote service, either
 * blocking the caller or on the inherited executor with the result posted as an OSGi event. Both
 * request paths follow the same steps: create a "+"-joined symbol selector from the static index
 * table, open an HTTP connection with a 30 s limit, pass the stream to the inherited
 * downloadContents, then close and disconnect. The two paths share the url and connection fields.
 * Proxy and proxy-login settings are installed as JVM-wide defaults, so they affect every URL
 * connection in the process.
 */
package de.evdevel.iwii.stockquotes.net.yahoo;

import de.evdevel.iwii.stockquotes.net.AbstractStockQuotes;
import de.evdevel.iwii.stockquotes.net.StockData;
import de.evdevel.iwii.stockquotes.net.yahoo.impl.Activator;

import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import org.osgi.service.event.Event;

/**
 * Aktienkursserver von Yahoo
 * 
 */
public class StockQuotesYahoo extends AbstractStockQuotes {
	/**
	 * The full request URL is urlPrefix, then the selector from createQuotesSelector, then
	 * urlSuffix.
	 */
	private String urlPrefix = "http://finance.yahoo.com/d/quotes.csv?s=";
	private String urlSuffix = "&f=snl1vhgd1m4pt1";

	/**
	 * Both fields are overwritten by every sync and async request, so they only describe the most
	 * recent one.
	 */
	private URL url;
	private URLConnection connection;

	/**
	 * Hier wird im static Block eine HashMap mit Aktienwerten fuer verschiedene
	 * Aktienindizes angelegt.
	 */
	private static final HashMap<String, String[]> stockIndexToNameMap = new HashMap<>();

	/**
	 * Milliseconds, applied to both the connect and the read timeout.
	 */
	public static final int CONNECTION_TIMEOUT = 30000;

	static {
		// Each index key maps to the ticker symbols requested for it; an index without an entry
		// yields no request.
		stockIndexToNameMap.put(NASDAQ, new String[] { "AAL", "AAME", "AAOI",
				"AAON", "AAPL", "AAWW", "ABAX", "ABCB", "ABCD", "ABCO", "ABFS",
				"ABGB", "ABIO", "ABMD", "ABTL", "ACAD", "ACAT", "ACCL", "ACET",
				"ACFC", "ACFN", "ACGL", "ACHC", "ACHN", "ACHN", "ACLS", "ACNB",
				"ACOR", "ACPW", "ACRX", "ACSF", "ACST", "ACTG", "ACTS", "ACUR",
				"ACXM", "ADAT", "ADBE", "ADEP", "ADES" });
		stockIndexToNameMap.put(FTSE100, new String[] { "AAL.L", "ABF.L",
				"ADM.L", "ADN.L", "AGK.L", "AHT.L", "ANTO.L", "ARM.L", "AV.L",
				"AZN.L", "BA.L", "BAB.L", "BARC.L", "BATS.L", "BDEV.L", "BG.L",
				"BLND.L", "BLT.L", "BNZL.L", "BP.L", "BRBY.L", "BSY.L",
				"BT-A.L", "CCH.L", "CCL.L", "CNA.L", "CPG.L", "CPI.L",
				"CRH.L", "DGE.L", "EXPN.L", "EZJ.L", "FRES.L", "GFS.L",
				"GKN.L" });
		stockIndexToNameMap.put(DOW_JONES, new String[] { "AXP", "BA", "CAT",
				"CSCO", "CVX", "DD", "DIS", "GE", "GS", "HD", "IBM", "INTC",
				"JNJ", "JPM", "KO", "MCD", "MMM", "MRK", "MSFT", "NKE", "PFE",
				"PG", "T", "TRV", "UNH", "UTX", "V", "VZ", "WMT", "XOM" });
	}

	/**
	 * Klasse fuer einen eigenen ProxySelector
	 * 
	 */
	private class StockProxySelector extends ProxySelector {
		/**
		 * Always holds exactly the one proxy built in the constructor.
		 */
		private List<Proxy> proxies = new LinkedList<>();

		public StockProxySelector(String inetAddress, int port) {
			Proxy stockProxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
					inetAddress, port));
			proxies.add(stockProxy);
		}

		@Override
		public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
			// Only logs the failure, so there is no fallback to a direct connection.
			System.err
					.println("Proxy-Connection fehlgeschlagen: " + uri);
		}

		@Override
		public List<Proxy> select(URI uri) {
			// The same single HTTP proxy is used for every URI.
			return proxies;
		}
	}

	/**
	 * Klasse fuer einen Authenticator am Proxy-Server
	 * 
	 */
	private class ProxyAuthenticator extends Authenticator {

		private PasswordAuthentication pwdAuth;

		public ProxyAuthenticator(String userName, String passwd) {
			// passwd must be non-null whenever a user name is given, because it is converted with
			// toCharArray here.
			pwdAuth = new PasswordAuthentication(userName, passwd.toCharArray());
		}

		@Override
		protected PasswordAuthentication getPasswordAuthentication() {
			return pwdAuth;
		}
	}

	/**
	 * Proxy-Server Parameter setzen
	 * 
	 * @param inetAddress
	 *            Netzwerk-Adresse des Proxy-Servers oder null
	 * @param port
	 *            Port des Proxy-Server oder 0, falls keine Daten fuer den
	 *            Proxy-Server angegeben werden
	 */
	public void setProxy(String inetAddress, int port) {
		// Both a host and a positive port are required; anything else removes the proxy and any
		// stored login.
		if (inetAddress != null && port > 0) {
			ProxySelector.setDefault(new StockProxySelector(inetAddress, port));
		} else {
			ProxySelector.setDefault(null);
			Authenticator.setDefault(null);
		}
		// Called after either branch so that the inherited state starts fresh under the new
		// network settings.
		reset();
	}

	/**
	 * Authentifizerung am Proxy-Server setzen
	 * 
	 * @param userName
	 *            Username oder null
	 * @param passwd
	 *            Passwort des Users oder null
	 */
	public void setProxyAuthentication(String userName, String passwd) {
		Authenticator.setDefault(userName != null ? new ProxyAuthenticator(
				userName, passwd) : null);
	}

	@Override
	public synchronized List<StockData> requestDataSync(final String stockIndex)
			throws IOException {
		InputStream is = null;
		try {
			// A request that is already pending makes this return null, which is different from
			// the empty list returned for an unknown index.
			if (isRequestPending()) {
				return null;
			}

			// The flag is cleared again on every exit path: success, unknown index and
			// IOException.
			syncRequestPending = true;

			delay();

			setStockIndex(stockIndex);

			String quotesSelector = createQuotesSelector(stockIndex);
			if (quotesSelector != null) {
				url = new URL(urlPrefix + quotesSelector + urlSuffix);
				connection = url.openConnection();
				connection.setConnectTimeout(CONNECTION_TIMEOUT);
				connection.setReadTimeout(CONNECTION_TIMEOUT);
				connection.connect();
				is = connection.getInputStream();
				downloadContents(is);
				syncRequestPending = false;
				return data;
			} else {
				syncRequestPending = false;
				// An unknown index gives an empty list without any network access.
				return new ArrayList<StockData>();

			}
		} catch (IOException ex) {
			syncRequestPending = false;
			throw ex;

		} finally {
			if (is != null) {
				is.close();
			}
			// The cast assumes an HTTP connection, which holds for the http URL built above.
			if (connection != null) {
				((HttpURLConnection) connection).disconnect();
			}
		}
	}

	@Override
	public synchronized void requestDataAsync(final String stockIndex) {
		// If a request is already pending, the call does nothing and no event is posted.
		if (!isRequestPending()) {
			Runnable requestRunnable = new Runnable() {
				@Override
				public void run() {
					InputStream is = null;
					delay();
					setStockIndex(stockIndex);
					Dictionary<String, Object> properties = new Hashtable<String, Object>();
					// The EventAdmin is fetched lazily so it is available once the bundle is
					// active.
					if (eventAdmin == null) {
						eventAdmin = Activator.getEventAdmin();
					}
					try {
						String quotesSelector = createQuotesSelector(stockIndex);
						if (quotesSelector != null) {
							url = new URL(urlPrefix + quotesSelector + urlSuffix);
							connection = url.openConnection();
							connection.setConnectTimeout(CONNECTION_TIMEOUT);
							connection.setReadTimeout(CONNECTION_TIMEOUT);
							connection.connect();
							is = connection.getInputStream();
							downloadContents(is);
							// The event carries either the data or the IOException under separate
							// keys; for an unknown index it carries neither.
							properties.put(EVENT_STOCK_DATA, data);
						}
					} catch (IOException e) {
						properties.put(EVENT_STOCK_FETCH_EXCEPTION, e);
					} finally {
						if (is != null) {
							try {
								is.close();
							} catch (IOException e) {
								//we don't care, if that fails
							}
						}
						if (connection != null) {
							((HttpURLConnection) connection)
									.disconnect();
						}
					}
					// Posting happens after the finally block, so listeners get an event even when
					// the download failed.
					eventAdmin.postEvent(new Event(EVENT_TOPIC,
							properties));
				}
			};
			executorService.execute(requestRunnable);
		}
	}

	/**
	 * The symbols are joined with "+", for example {"AXP","BA","CAT"} becomes "AXP+BA+CAT"; this
	 * returns null if the index is not in the table or its array is empty.
	 */
	private String createQuotesSelector(String stockIndex) {
		String quotesSelector = "";
		String[] quotes = stockIndexToNameMap.get(stockIndex);
		if (quotes != null && quotes.length > 0) {
			for (String quote : quotes) {
				if (quotesSelector.length() > 0) {
					quotesSelector += "+";
				}
				quotesSelector += quote;
			}

			return quotesSelector;
		} else {
			return null;
		}
	}

	@Override
	public String getName() {
		return "Yahoo-Server";
	}

}
