/*
 * Starts and stops the Yahoo bundle: start creates one StockQuotesYahoo and registers that same
 * instance under both IStockQuotes and its own class name. It also keeps the BundleContext
 * statically, so the service can look up the EventAdmin later.
 */
package de.evdevel.iwii.stockquotes.net.yahoo.impl;

import de.evdevel.iwii.stockquotes.net.IStockQuotes;
import de.evdevel.iwii.stockquotes.net.yahoo.StockQuotesYahoo;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.EventAdmin;

/**
 * Der BundleActivator fuer das Bundle StockQuotesYahoo
 * 
 */
public class Activator implements BundleActivator {

	/**
	 * Static so that StockQuotesYahoo can reach it through getEventAdmin without holding the
	 * activator.
	 */
	private static EventAdmin eventAdmin;

	private ServiceRegistration<?> registration;
	private ServiceRegistration<?> registrationBase;
	private static BundleContext bundleContext;

	@Override
	public void start(BundleContext context) throws Exception {
		bundleContext = context;
		StockQuotesYahoo yahoo = new StockQuotesYahoo();
		registrationBase = context.registerService(IStockQuotes.class.getName(), yahoo, null);
		registration = context.registerService(StockQuotesYahoo.class.getName(), yahoo, null);
	}

	/**
	 * @return der EventAdmin
	 */
	public static EventAdmin getEventAdmin() {
		// This depends on start having stored bundleContext first.
		if (eventAdmin == null) {
			// Looked up once and cached for later calls until stop.
			eventAdmin = bundleContext.getService(bundleContext.getServiceReference(EventAdmin.class));
		}
		return eventAdmin;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		registration.unregister();
		registrationBase.unregister();
		// Clearing the cache forces a fresh lookup if the bundle is started again.
		eventAdmin = null;
	}

}
