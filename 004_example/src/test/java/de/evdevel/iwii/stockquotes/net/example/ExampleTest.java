/*
 * Integration tests on one Felix instance that every test in the class shares; it starts once
 * before the tests and stops after them. They check that each source bundle registers one object
 * under both its class name and IStockQuotes, that stopping the bundle removes both registrations,
 * and that the simulation delivers its DOW_JONES data through EventAdmin.
 */
package de.evdevel.iwii.stockquotes.net.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import de.evdevel.iwii.stockquotes.net.IStockQuotes;
import de.evdevel.iwii.stockquotes.net.StockData;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.service.event.Event;

public class ExampleTest {

	private static Framework framework;
	private static BundleContext context;

	@BeforeClass
	public static void startFramework() throws Exception {
		framework = Example.startFramework();
		context = framework.getBundleContext();
	}

	@AfterClass
	public static void stopFramework() throws Exception {
		framework.stop();
		framework.waitForStop(10000);
	}

	/** By class name, whatever class of that name the caller sees. */
	static ServiceReference<?> byClassName(BundleContext context, String className) throws Exception {
		// Gives null when nothing is registered under the name, otherwise the first reference.
		ServiceReference<?>[] references = context.getAllServiceReferences(className, null);
		return references == null ? null : references[0];
	}

	@Test
	public void activatorsRegisterOneSourceUnderBothNamesUntilStopped() throws Exception {
		String[][] sources = { { "de.evdevel.iwii.stockquotes.simulation", "de.evdevel.iwii.stockquotes.net.simulation.StockQuotesSimulation" },
				{ "de.evdevel.iwii.stockquotes.yahoo", "de.evdevel.iwii.stockquotes.net.yahoo.StockQuotesYahoo" } };
		for (String[] source : sources) {
			ServiceReference<?> byClass = byClassName(context, source[1]);
			Object quotes = context.getService(byClass);
			assertEquals(source[1], quotes.getClass().getName());
			Bundle bundle = byClass.getBundle();
			assertEquals(source[0], bundle.getSymbolicName());
			ServiceReference<?>[] byInterface = context.getServiceReferences(IStockQuotes.class.getName(), null);
			int registered = byInterface.length;
			int same = 0;
			for (ServiceReference<?> reference : byInterface) {
				// Compares object identity, so exactly one match shows the same instance is
				// registered once under the interface, and by the same bundle.
				if (context.getService(reference) == quotes) {
					same++;
					assertSame(bundle, reference.getBundle());
				}
			}
			assertEquals(1, same);

			// Stopping the bundle must remove both registrations: the class-name lookup turns null
			// and the interface count drops by one.
			bundle.stop();
			assertNull(byClassName(context, source[1]));
			ServiceReference<?>[] left = context.getServiceReferences(IStockQuotes.class.getName(), null);
			assertEquals(registered - 1, left == null ? 0 : left.length);
			// Restarted so that later tests in the shared framework find the source again.
			bundle.start();
		}
	}

	@Test
	public void simulationPostsTheIndexEntriesAsEvent() throws Exception {
		BlockingQueue<Event> events = Example.collectEvents(context);
		IStockQuotes simulation = (IStockQuotes) context.getService(
				byClassName(context, "de.evdevel.iwii.stockquotes.net.simulation.StockQuotesSimulation"));

		simulation.requestDataAsync(IStockQuotes.DOW_JONES);
		// Waits up to the source's DELAY plus ten seconds.
		Event event = events.poll(IStockQuotes.DELAY + 10000, TimeUnit.MILLISECONDS);
		assertNotNull(event);
		@SuppressWarnings("unchecked")
		List<StockData> data = (List<StockData>) event.getProperty(IStockQuotes.EVENT_STOCK_DATA);
		assertEquals(28, data.size());
		// The first and the last symbols, in the order the simulation lists them.
		assertEquals("AA", data.get(0).getCompanyShortName());
		assertEquals("XOM", data.get(27).getCompanyShortName());
	}
}
