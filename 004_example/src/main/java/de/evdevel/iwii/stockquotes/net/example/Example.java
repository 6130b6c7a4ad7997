/*
 * Command-line demo that boots an OSGi framework, queues quote events from EventAdmin, and for
 * each registered IStockQuotes sets the optional proxy, prints a synchronous request, then starts
 * an asynchronous one and waits for its event. The tests reuse startFramework and collectEvents,
 * relying on a started framework and on a queue that receives every event on the quote topic. The
 * queue is registered before any request, so an early event is not lost.
 */
package de.evdevel.iwii.stockquotes.net.example;

import de.evdevel.iwii.stockquotes.net.IStockQuotes;
import de.evdevel.iwii.stockquotes.net.StockData;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * Starts an embedded Felix with EventAdmin and the quote source bundles, then asks every
 * registered IStockQuotes for an index, synchronously and asynchronously.
 * Arguments: INDEX [PROXY_HOST PROXY_PORT [PROXY_USER PROXY_PASSWORD]]
 */
public class Example {

	/**
	 * Starts the framework and the bundles in target/bundles (EventAdmin, simulation, yahoo). The
	 * API and the event and log services are shared from the class path through the system bundle.
	 */
	public static Framework startFramework() throws Exception {
		// This is the parent of the directory or jar that holds this class; the cache and the
		// bundles directory are resolved under it.
		File target = new File(Example.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
		Map<String, String> config = new HashMap<String, String>();
		// One copy of these packages then serves both this class and the bundles, which the
		// IStockQuotes references and the cast of the event data to List<StockData> below depend
		// on.
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "de.evdevel.iwii.stockquotes.net;version=1.0.0,"
				+ "org.osgi.service.event;version=1.4.1,org.osgi.service.log;version=1.3.0");
		config.put(Constants.FRAMEWORK_STORAGE, new File(target, "felix-cache").getPath());
		// The cache is wiped when the framework first initializes, so bundles from an earlier run
		// do not stay installed.
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		Framework framework = new Felix(config);
		framework.start();
		for (File jar : new File(target, "bundles").listFiles()) {
			framework.getBundleContext().installBundle(jar.toURI().toString()).start();
		}
		return framework;
	}

	/** Registers an EventHandler on IStockQuotes.EVENT_TOPIC that queues what it receives. */
	public static BlockingQueue<Event> collectEvents(BundleContext context) {
		BlockingQueue<Event> events = new LinkedBlockingQueue<Event>();
		Hashtable<String, Object> topic = new Hashtable<String, Object>();
		topic.put(EventConstants.EVENT_TOPIC, IStockQuotes.EVENT_TOPIC);
		// events::add stands in for handleEvent, so each event on the topic is queued in arrival
		// order.
		context.registerService(EventHandler.class, events::add, topic);
		return events;
	}

	public static void main(String[] args) throws Exception {
		// One, three or five arguments mean the index alone, then host and port, then user and
		// password; any other count exits with code 2.
		if (args.length != 1 && args.length != 3 && args.length != 5) {
			System.err.println("Arguments: INDEX [PROXY_HOST PROXY_PORT [PROXY_USER PROXY_PASSWORD]]");
			System.exit(2);
		}
		String index = args[0];
		Framework framework = startFramework();
		BundleContext context = framework.getBundleContext();

		BlockingQueue<Event> events = collectEvents(context);

		Collection<ServiceReference<IStockQuotes>> references = context.getServiceReferences(IStockQuotes.class, null);
		for (ServiceReference<IStockQuotes> reference : references) {
			IStockQuotes quotes = context.getService(reference);
			System.out.println("== " + quotes.getName());
			if (args.length >= 3) {
				// A port that is not a number throws NumberFormatException and ends main.
				quotes.setProxy(args[1], Integer.parseInt(args[2]));
			}
			if (args.length == 5) {
				quotes.setProxyAuthentication(args[3], args[4]);
			}
			System.out.println("-- requestDataSync(" + index + ")");
			try {
				print(quotes.requestDataSync(index));
			} catch (IOException ex) {
				System.out.println(ex);
			}
			System.out.println("-- requestDataAsync(" + index + ")");
			quotes.requestDataAsync(index);
			// Waits up to DELAY plus 70000 ms; null means that no event came in time.
			Event event = events.poll(IStockQuotes.DELAY + 70000, TimeUnit.MILLISECONDS);
			if (event == null) {
				System.out.println("no event");
			} else if (event.containsProperty(IStockQuotes.EVENT_STOCK_FETCH_EXCEPTION)) {
				System.out.println(event.getProperty(IStockQuotes.EVENT_STOCK_FETCH_EXCEPTION));
			} else {
				@SuppressWarnings("unchecked")
				List<StockData> data = (List<StockData>) event.getProperty(IStockQuotes.EVENT_STOCK_DATA);
				print(data);
			}
		}
		framework.stop();
		// Waits at most 10000 ms for the stop to finish.
		framework.waitForStop(10000);
		// the sources' executor threads would keep the JVM alive
		System.exit(0);
	}

	private static void print(List<StockData> data) {
		// Covers an event that has no data property.
		if (data == null) {
			System.out.println("no data");
			return;
		}
		for (StockData sd : data) {
			System.out.println(String.format("%-7s %-20s current %s high %s low %s close %s previous %s volume %s date %s last trade %s",
					sd.getCompanyShortName(), sd.getCompanyName(), sd.getCurrentPrice(), sd.getDayHighPrice(),
					sd.getDayLowPrice(), sd.getLastClosePrice(), sd.getPreviousPrice(), sd.getVolume(),
					sd.getDate(), sd.getLastTradeTime()));
		}
	}
}
