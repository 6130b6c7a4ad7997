/*
 * Checks the simulated quote source against its own snapshot texts, which are read by reflection
 * from its static nameMapping field, so the expectations follow whatever the snapshots hold. The
 * tests cover parsing every index, carrying previous prices over a repeated request, an empty CSV
 * field and an unknown index name.
 */
package de.evdevel.iwii.stockquotes.net.simulation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.evdevel.iwii.stockquotes.net.IStockQuotes;
import de.evdevel.iwii.stockquotes.net.StockData;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class StockQuotesSimulationTest {

	/**
	 * Group 1 is the first CSV field (the symbol) and group 2 is the third (the price), skipping a
	 * quoted name that may itself hold commas; for example XX,"X CORP",1.00, gives XX and 1.00.
	 */
	private static final Pattern SYMBOL_AND_PRICE = Pattern.compile("^([^,]+),\"[^\"]*\",([^,]+),");

	private static StockData find(List<StockData> list, String symbol) {
		// get() throws NoSuchElementException when the symbol is absent, and that fails the test.
		return list.stream().filter(sd -> sd.getCompanyShortName().equals(symbol)).findFirst().get();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, String> snapshots() throws Exception {
		// The field is static, hence get(null); the live map comes back, so a put made here adds
		// an index for every later test in the same JVM.
		Field field = StockQuotesSimulation.class.getDeclaredField("nameMapping");
		field.setAccessible(true);
		return (Map<String, String>) field.get(null);
	}

	@Test
	public void eachIndexGivesOneParsedEntryPerSnapshotLine() throws Exception {
		Map<String, String> snapshots = snapshots();
		StockQuotesSimulation simulation = new StockQuotesSimulation();
		for (String index : IStockQuotes.ALL_STOCK_INDEXES) {
			String[] lines = snapshots.get(index).split("\n");
			List<StockData> list = simulation.requestDataSync(index);
			assertEquals(index, lines.length, list.size());
			for (int i = 0; i < lines.length; i++) {
				Matcher m = SYMBOL_AND_PRICE.matcher(lines[i]);
				assertTrue(m.find());
				StockData sd = list.get(i);
				assertEquals(m.group(1), sd.getCompanyShortName());
				double snapshotPrice = Double.parseDouble(m.group(2));
				// The simulated price may stray 20 % from the snapshot, so a snapshot price of
				// 50.00 accepts anything from 40.00 to 60.00.
				assertEquals(sd.getCompanyShortName(), snapshotPrice, sd.getCurrentPrice(), snapshotPrice * 0.2);
				// another index was asked before, so nothing carries over
				assertNull(sd.getPreviousPrice());
				// 3600000 ms make an hour, and the integer division truncates, so a gap of 23.9
				// hours counts as 23.
				long hoursBack = (sd.getDate().getTime() - sd.getLastTradeTime().getTime()) / 3600000;
				assertTrue("last trade a day back", hoursBack >= 22 && hoursBack <= 25);
			}
			if (index.equals(IStockQuotes.NASDAQ)) {
				StockData abxa = find(list, "ABXA");
				assertTrue(abxa.getCompanyName(), abxa.getCompanyName().matches("ABX HOLDINGS, ?INC"));
				assertEquals(Long.valueOf(94959), abxa.getVolume());
				assertEquals(2.56, abxa.getLastClosePrice(), 0);
				StockData aaii = find(list, "AAII");
				assertNull(aaii.getDayHighPrice());
				assertNull(aaii.getDayLowPrice());
				assertEquals(Long.valueOf(0), aaii.getVolume());
			}
		}
	}

	@Test
	public void repeatedIndexCarriesPreviousPricesUntilReset() throws Exception {
		StockQuotesSimulation simulation = new StockQuotesSimulation();
		List<StockData> first = simulation.requestDataSync(IStockQuotes.DOW_JONES);
		List<StockData> second = simulation.requestDataSync(IStockQuotes.DOW_JONES);
		for (int i = 0; i < first.size(); i++) {
			assertEquals(first.get(i).getCurrentPrice(), second.get(i).getPreviousPrice());
		}
		simulation.reset();
		for (StockData sd : simulation.requestDataSync(IStockQuotes.DOW_JONES)) {
			assertNull(sd.getPreviousPrice());
		}
	}

	@Test
	public void emptyFieldGivesNoValueAndKeepsTheFieldsAfterIt() throws Exception {
		// The fourth field, volume, is empty; day high, close and the other later fields must
		// still reach their own setters.
		snapshots().put("EMPTY", "XX,\"X CORP\",1.00,,2.00,0.50,\"5/9/2008\",1.10,0.90,\"10:30am\"\n");
		StockData sd = new StockQuotesSimulation().requestDataSync("EMPTY").get(0);
		assertNull(sd.getVolume());
		assertEquals(2.00, sd.getDayHighPrice(), 0);
		assertEquals(0.90, sd.getLastClosePrice(), 0);
	}

	@Test
	public void unknownIndexGivesAnEmptyListAndTheSourceStaysUsable() throws Exception {
		StockQuotesSimulation simulation = new StockQuotesSimulation();
		assertTrue(simulation.requestDataSync("dji").isEmpty());
		// 28 is the number of DOW_JONES entries, the same count ExampleTest checks through the
		// event.
		assertEquals(28, simulation.requestDataSync(IStockQuotes.DOW_JONES).size());
	}
}
