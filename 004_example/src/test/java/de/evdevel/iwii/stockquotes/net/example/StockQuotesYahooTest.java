package de.evdevel.iwii.stockquotes.net.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.evdevel.iwii.stockquotes.net.IStockQuotes;
import de.evdevel.iwii.stockquotes.net.StockData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;
import org.osgi.service.event.Event;

/** The Yahoo source in Felix, pointed with its own proxy setting at the stand-in in stubs/. */
public class StockQuotesYahooTest {

	/**
	 * Every started stub is kept here so that stopAll can destroy it.
	 */
	private static final List<Process> stubs = new ArrayList<Process>();
	private static Framework framework;
	private static BundleContext context;
	private static IStockQuotes yahoo;

	@BeforeClass
	public static void startFramework() throws Exception {
		framework = Example.startFramework();
		context = framework.getBundleContext();
		yahoo = (IStockQuotes) context.getService(
				ExampleTest.byClassName(context, "de.evdevel.iwii.stockquotes.net.yahoo.StockQuotesYahoo"));
	}

	@AfterClass
	public static void stopAll() throws Exception {
		stubs.forEach(Process::destroy);
		framework.stop();
		framework.waitForStop(10000);
	}

	/** Starts the stand-in on a free loopback port and returns the port. */
	private static int startStub(String... credentials) throws IOException {
		// Runs the single source file with the current JVM's java binary; the relative path means
		// the working directory must sit beside stubs, and port 0 asks for a free port.
		List<String> command = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java",
				"../stubs/QuoteServer.java", "0"));
		command.addAll(List.of(credentials));
		Process stub = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		stubs.add(stub);
		// The first output line ends in ":PORT", so the digits after the last colon are the port
		// (":54321" gives 54321); readLine blocks until the stub prints it after binding.
		String line = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
		return Integer.parseInt(line.substring(line.lastIndexOf(':') + 1));
	}

	private static StockData find(List<StockData> list, String symbol) {
		return list.stream().filter(sd -> sd.getCompanyShortName().equals(symbol)).findFirst().get();
	}

	@Test
	public void syncThroughTheProxyParsesTheQuotes() throws Exception {
		yahoo.setProxy("127.0.0.1", startStub());
		List<StockData> list = yahoo.requestDataSync(IStockQuotes.NASDAQ);
		// The stub answers every requested symbol with a line of its own, giving N/A fields for
		// symbols missing from its table.
		assertEquals(40, list.size());
		StockData apple = find(list, "AAPL");
		assertEquals("APPLE INC", apple.getCompanyName());
		// These values come from the AAPL row of the stub's table.
		assertEquals(183.67, apple.getCurrentPrice(), 0);
		assertEquals(Long.valueOf(8057767), apple.getVolume());
		assertEquals(182.70, apple.getDayLowPrice(), 0);
		assertEquals(185.06, apple.getLastClosePrice(), 0);
		Calendar date = Calendar.getInstance();
		date.setTime(apple.getDate());
		// 5/9/2008 and 4:00pm combine into one Date of 9 May 2008 at 16:00.
		assertEquals(2008, date.get(Calendar.YEAR));
		assertEquals(Calendar.MAY, date.get(Calendar.MONTH));
		assertEquals(9, date.get(Calendar.DAY_OF_MONTH));
		assertEquals(16, date.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, date.get(Calendar.MINUTE));
		StockData abaxis = find(list, "ABAX");
		assertTrue(abaxis.getCompanyName(), abaxis.getCompanyName().matches("ABAXIS, ?INC"));
		assertEquals(25.03, abaxis.getCurrentPrice(), 0);
		// AAME is not in the stub table, so each field but the symbol comes back as N/A and is
		// parsed to null.
		StockData unknown = find(list, "AAME");
		assertNull(unknown.getCurrentPrice());
		assertNull(unknown.getVolume());
		assertNull(unknown.getDate());
		assertNull(apple.getPreviousPrice());

		// The second NASDAQ request carries the first one's current price, 183.67, as its previous
		// price.
		assertEquals(183.67, find(yahoo.requestDataSync(IStockQuotes.NASDAQ), "AAPL").getPreviousPrice(), 0);
		assertTrue(yahoo.requestDataSync("UNKNOWN").isEmpty());
	}

	@Test
	public void asyncPostsTheFetchExceptionOrTheQuotes() throws Exception {
		BlockingQueue<Event> events = Example.collectEvents(context);
		int closedPort;
		// Binds a free loopback port and closes it at once, so a connection to it is most likely
		// refused.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = socket.getLocalPort();
		}

		yahoo.setProxy("127.0.0.1", closedPort);
		try {
			yahoo.requestDataSync(IStockQuotes.DOW_JONES);
			fail("no proxy listens");
		} catch (IOException expected) {
		}
		// The asynchronous path reports the same failure as an event property instead of throwing
		// it.
		yahoo.requestDataAsync(IStockQuotes.DOW_JONES);
		Event event = events.poll(IStockQuotes.DELAY + 10000, TimeUnit.MILLISECONDS);
		assertTrue(event.getProperty(IStockQuotes.EVENT_STOCK_FETCH_EXCEPTION) instanceof IOException);
		assertNull(event.getProperty(IStockQuotes.EVENT_STOCK_DATA));

		// the worker posts before it ends; a request while it still runs is dropped
		Thread.sleep(500);
		yahoo.setProxy("127.0.0.1", startStub());
		yahoo.requestDataAsync(IStockQuotes.DOW_JONES);
		event = events.poll(IStockQuotes.DELAY + 10000, TimeUnit.MILLISECONDS);
		@SuppressWarnings("unchecked")
		List<StockData> data = (List<StockData>) event.getProperty(IStockQuotes.EVENT_STOCK_DATA);
		// 30 DOW_JONES symbols come back, and IBM's 124.62 comes from the stub table.
		assertEquals(30, data.size());
		assertEquals(124.62, find(data, "IBM").getCurrentPrice(), 0);
	}

	@Test
	public void proxyCredentialsAreSentWhenSet() throws Exception {
		// Given a user and a password, the stub answers 407 until Proxy-Authorization equals Basic
		// of quotes:secret.
		yahoo.setProxy("127.0.0.1", startStub("quotes", "secret"));
		try {
			yahoo.requestDataSync(IStockQuotes.FTSE100);
			fail("the proxy asks for credentials");
		} catch (IOException expected) {
		}
		yahoo.setProxyAuthentication("quotes", "secret");
		// 2073.00 is the AZN.L price in the stub table, reached only now that the credentials are
		// sent.
		assertEquals(2073.00, find(yahoo.requestDataSync(IStockQuotes.FTSE100), "AZN.L").getCurrentPrice(), 0);
	}
}
