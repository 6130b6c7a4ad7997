/*
 * A plain mutable holder for one quote, filled by a quote source and read by callers such as
 * Example.print; each setter stores its argument as given and each getter returns it, with no
 * checks and no copying of the Date objects.
 */
package de.evdevel.iwii.stockquotes.net;

import java.util.Date;

/**
 * One quote of a stock index. Prices and volume are null where the source gave no number.
 */
public class StockData {

	/**
	 * The symbol; the tests use it as the key to find an entry in a returned list.
	 */
	private String companyShortName;
	private String companyName;
	private Double currentPrice;
	private Long volume;
	private Double dayHighPrice;
	private Double dayLowPrice;
	/**
	 * In the Yahoo test this holds the trade date together with the trade time (5/9/2008 and
	 * 4:00pm give 16:00 that day); the simulation test expects it to be about a day after
	 * lastTradeTime.
	 */
	private Date date;
	private Double lastClosePrice;
	/**
	 * Per the tests, this is the current price from the same source's previous request for the
	 * same index, and it is null on a first request, after another index or after a reset.
	 */
	private Double previousPrice;
	private Date lastTradeTime;

	public String getCompanyShortName() {
		return companyShortName;
	}

	public void setCompanyShortName(String companyShortName) {
		this.companyShortName = companyShortName;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public Double getCurrentPrice() {
		return currentPrice;
	}

	public void setCurrentPrice(Double currentPrice) {
		this.currentPrice = currentPrice;
	}

	public Long getVolume() {
		return volume;
	}

	public void setVolume(Long volume) {
		this.volume = volume;
	}

	public Double getDayHighPrice() {
		return dayHighPrice;
	}

	public void setDayHighPrice(Double dayHighPrice) {
		this.dayHighPrice = dayHighPrice;
	}

	public Double getDayLowPrice() {
		return dayLowPrice;
	}

	public void setDayLowPrice(Double dayLowPrice) {
		this.dayLowPrice = dayLowPrice;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public Double getLastClosePrice() {
		return lastClosePrice;
	}

	public void setLastClosePrice(Double lastClosePrice) {
		this.lastClosePrice = lastClosePrice;
	}

	public Double getPreviousPrice() {
		return previousPrice;
	}

	public void setPreviousPrice(Double previousPrice) {
		this.previousPrice = previousPrice;
	}

	public Date getLastTradeTime() {
		return lastTradeTime;
	}

	public void setLastTradeTime(Date lastTradeTime) {
		this.lastTradeTime = lastTradeTime;
	}

}
