package de.evdevel.iwii.stockquotes.net.simulation.impl;

import de.evdevel.iwii.stockquotes.net.IStockQuotes;
import de.evdevel.iwii.stockquotes.net.simulation.StockQuotesSimulation;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.EventAdmin;

/**
 * This class is used by the framework to start, stop the service. 
 *
 */
public class Activator implements BundleActivator {

	private static EventAdmin eventAdmin;
	private ServiceRegistration<?> registrationBase, registration;
	private static BundleContext bundleContext;

	@Override
	public void start(final BundleContext context) throws Exception {
		bundleContext = context;
		final StockQuotesSimulation simulation = new StockQuotesSimulation();
		// One simulation instance is registered under both names, so lookups by either share its
		// state.
		this.registration = context.registerService(
				StockQuotesSimulation.class.getName(), simulation, null);
		this.registrationBase = context.registerService(
				IStockQuotes.class.getName(), simulation, null);

	}

	public static EventAdmin getEventAdmin() {
		if (eventAdmin == null) {
			// Looked up on first call and cached statically until stop; start must have stored
			// the context first.
			eventAdmin = bundleContext
					.getService(bundleContext
							.getServiceReference(EventAdmin.class));
		}
		return eventAdmin;
	}
	
	@Override
	public void stop(final BundleContext context) throws Exception {
		// Assumes start completed; both registrations are set there.
		this.registration.unregister();
		this.registrationBase.unregister();
		eventAdmin = null;
	}

}
