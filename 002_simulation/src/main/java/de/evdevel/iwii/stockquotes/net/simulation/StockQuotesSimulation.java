/*
 * Produces stock quote lists from fixed CSV snapshots kept in one string per index, then
 * randomises each entry so repeated requests differ. A static map ties the inherited index keys to
 * those strings. Both request methods look the key up there, pass the text to the inherited
 * buildSummaryList, and then call manipulateList to shift prices and restamp dates on the
 * inherited data list. requestDataSync does this on the caller's thread and returns the list.
 * requestDataAsync queues the same steps on the inherited executor and later posts the list as an
 * OSGi event; both do nothing while isRequestPending reports true.
 */
package de.evdevel.iwii.stockquotes.net.simulation;

import de.evdevel.iwii.stockquotes.net.AbstractStockQuotes;
import de.evdevel.iwii.stockquotes.net.StockData;
import de.evdevel.iwii.stockquotes.net.simulation.impl.Activator;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.osgi.service.event.Event;

/**
 * Relies on the superclass for the data list, the pending check, the executor, the event admin
 * reference and buildSummaryList; this class supplies only the source text and the randomisation
 * applied after each build.
 */
public class StockQuotesSimulation extends AbstractStockQuotes {
	/**
	 * FTSE 100 snapshot as one constant string built at class load, one record per line, each
	 * ended by \n, with text fields wrapped in double quotes.
	 */
	private static String ftse = "AAL.L,\"ANGLO AMERICAN\",3373.00,2628599,3488.00,3368.00,\"5/9/2008\",3089.1101,3471.00,\"10:30am\"\n" +
			"ABF.L,\"ASSOCIAT BRIT FOO\",890.50,1213323,891.00,882.00,\"5/9/2008\",869.039,888.50,\"10:30am\"\n" +
			"ADM.L,\"ADMIRAL GROUP\",864.0001,1040755,871.50,859.00,\"5/9/2008\",941.25,871.50,\"10:30am\"\n" +
			"AL.L,\"ALL & LEICS\",514.00,2020859,523.00,502.00,\"5/9/2008\",619.259,524.00,\"10:30am\"\n" +
			"AMEC.L,\"AMEC\",832.00,673876,839.5001,825.00,\"5/9/2008\",759.25,843.5001,\"10:30am\"\n" +
			"ANTO.L,\"ANTOFAGASTA\",775.50,2251577,807.50,772.50,\"5/9/2008\",734.856,809.50,\"10:30am\"\n" +
			"AV.L,\"AVIVA\",635.50,3318346,640.50,627.00,\"5/9/2008\",637.433,647.00,\"10:30am\"\n" +
			"AZN.L,\"ASTRAZENECA\",2073.00,3414807,2114.00,2064.00,\"5/9/2008\",2119.5801,2110.00,\"10:30am\"\n" +
			"BA.L,\"BAE SYSTEMS\",477.00,9527036,479.50,469.75,\"5/9/2008\",479.952,472.00,\"10:30am\"\n" +
			"BARC.L,\"BARCLAYS\",447.75,29754832,461.25,445.50,\"5/9/2008\",489.144,463.00,\"10:30am\"\n" +
			"BATS.L,\"BRIT AMER TOBACCO\",2017.00,2906218,2024.00,1983.00,\"5/9/2008\",1877.14,2016.00,\"10:30am\"\n" +
			"BAY.L,\"BRITISH AIRWAYS\",228.25,14214446,236.00,228.00,\"5/9/2008\",295.032,238.50,\"10:30am\"\n" +
			"BG.L,\"BG GROUP\",1344.00,6178326,1389.00,1336.00,\"5/9/2008\",1096.5699,1383.00,\"10:30am\"\n" +
			"BGY.L,\"BRITISH ENERGY\",705.50,10034644,710.00,685.00,\"5/9/2008\",576.139,715.00,\"10:30am\"\n" +
			"BLND.L,\"BRIT LAND CO REIT\",820.50,2569563,831.0001,808.00,\"5/9/2008\",928.948,833.00,\"10:30am\"\n" +
			"BLT.L,\"BHP BILLITON\",1975.00,10201755,2003.0001,1943.00,\"5/9/2008\",1604.72,1996.9999,\"10:30am\"\n" +
			"BNZL.L,\"BUNZL\",730.50,387244,733.50,719.50,\"5/9/2008\",686.183,732.50,\"10:30am\"\n" +
			"BP.L,\"BP\",614.00,27738584,621.00,612.50,\"5/9/2008\",572.764,617.50,\"10:30am\"\n" +
			"BSY.L,\"B SKY B GROUP\",525.00,5242601,529.50,517.50,\"5/9/2008\",581.352,530.00,\"10:30am\"\n" +
			"BT-A.L,\"BT GROUP\",221.25,15086726,225.50,219.25,\"5/9/2008\",256.293,225.50,\"10:30am\"\n" +
			"CBRY.L,\"CADBURY ADR\",649.50,4273606,652.00,646.00,\"5/9/2008\",509.509,654.50,\"10:30am\"\n" +
			"CCL.L,\"CARNIVAL\",2017.00,655656,2035.00,1986.00,\"5/9/2008\",2076.78,2042.00,\"10:30am\"\n" +
			"CNA.L,\"CENTRICA\",286.50,8295137,291.00,284.50,\"5/9/2008\",333.481,292.75,\"10:30am\"\n" +
			"CNE.L,\"CAIRN ENERGY\",3340.0002,566552,3381.0002,3257.00,\"5/9/2008\",2651.3701,3341.9998,\"10:30am\"\n" +
			"COB.L,\"COBHAM\",220.25,1507644,221.00,218.50,\"5/9/2008\",200.445,220.75,\"10:30am\"\n" +
			"CPG.L,\"COMPASS GROUP\",356.25,5012060,356.50,347.75,\"5/9/2008\",321.407,358.00,\"10:30am\"\n" +
			"CPI.L,\"CAPITA GRP\",684.50,1350003,687.00,681.50,\"5/9/2008\",679.866,685.50,\"10:30am\"\n" +
			"CPW.L,\"CARPHONE WAREHOUS\",267.50,10417308,287.25,266.75,\"5/9/2008\",312.282,289.00,\"10:31am\"\n" +
			"CW.L,\"CABLE & WIRELESS\",151.00,6918068,151.70,148.90,\"5/9/2008\",168.673,151.60,\"10:30am\"\n" +
			"DGE.L,\"DIAGEO\",1036.00,7219334,1042.00,1018.9999,\"5/9/2008\",1050.10,1028.00,\"10:30am\"\n" +
			"EMG.L,\"MAN GROUP\",585.00,3093868,590.00,581.00,\"5/9/2008\",567.199,592.00,\"10:30am\"\n" +
			"ENRC.L,\"EURASIAN NATURAL\",1299.00,1210576,1325.00,1264.00,\"5/9/2008\",907.356,1288.00,\"10:30am\"\n" +
			"ETI.L,\"ENTERPRISE INNS\",481.25,3472776,499.00,474.25,\"5/9/2008\",457.243,499.00,\"10:30am\"\n" +
			"EXPN.L,\"EXPERIAN\",417.75,3337784,417.75,406.00,\"5/9/2008\",410.302,407.00,\"10:30am\"\n" +
			"FGP.L,\"FIRSTGROUP\",596.00,1112572,597.00,583.00,\"5/9/2008\",653.317,599.50,\"10:30am\"\n" +
			"FP.L,\"FRIENDS PROVIDENT\",117.20,6614180,118.20,115.50,\"5/9/2008\",144.581,119.00,\"10:30am\"\n" +
			"GFS.L,\"G4S\",232.75,2406908,235.50,229.75,\"5/9/2008\",219.81,235.50,\"10:30am\"\n" +
			"GSK.L,\"GLAXOSMITHKLINE\",1130.00,7993937,1147.00,1124.00,\"5/9/2008\",1181.49,1134.00,\"10:30am\"\n" +
			"HBOS.L,\"HBOS\",502.50,14964564,508.50,491.25,\"5/9/2008\",664.237,513.50,\"10:30am\"\n" +
			"HMSO.L,\"HAMMERSON REIT\",958.50,1282572,1004.00,954.00,\"5/9/2008\",1047.12,1001.00,\"10:30am\"\n" +
			"HOME.L,\"HOME RETAIL GROUP\",267.50,6200513,280.50,265.25,\"5/9/2008\",302.634,280.75,\"10:30am\"\n" +
			"HSBA.L,\"HSBC HLDG\",864.5001,40444424,872.5001,859.50,\"5/9/2008\",822.437,881.4999,\"10:30am\"\n" +
			"IAP.L,\"ICAP\",598.00,1659816,602.00,587.50,\"5/9/2008\",632.224,600.50,\"10:30am\"\n" +
			"IHG.L,\"INTERCONT HOTELS\",847.00,1614675,860.9999,832.00,\"5/9/2008\",847.269,846.00,\"10:30am\"\n" +
			"III.L,\"3I GROUP\",878.00,948090,908.00,875.50,\"5/9/2008\",936.88,900.00,\"10:30am\"\n" +
			"IMT.L,\"IMPERIAL TOBACCO\",2504.00,1479172,2512.00,2476.00,\"5/9/2008\",2454.3401,2484.00,\"10:31am\"\n" +
			"IPR.L,\"INTERNATIONAL POW\",421.75,4442253,425.75,418.00,\"5/9/2008\",433.183,427.00,\"10:30am\"\n" +
			"ITV.L,\"ITV\",67.30,8866070,67.90,66.30,\"5/9/2008\",75.8045,67.70,\"10:30am\"\n" +
			"JMAT.L,\"JOHNSON MATTHEY P\",1909.00,872788,1950.00,1904.0001,\"5/9/2008\",1860.28,1957.00,\"10:30am\"\n" +
			"KAZ.L,\"KAZAKHMYS\",1874.00,1386773,1924.00,1829.9999,\"5/9/2008\",1440.01,1914.00,\"10:30am\"\n" +
			"KGF.L,\"KINGFISHER\",145.20,34500092,149.40,143.90,\"5/9/2008\",144.108,145.20,\"10:30am\"\n";
	/**
	 * Nasdaq snapshot in the same layout, but some rows hold N/A in numeric positions and some
	 * quoted names contain commas, as in "ABX HOLDINGS, INC", so splitting on commas alone would
	 * cut those names; any edit must keep one record per line ending in \n.
	 */
	private static String nasdaq = "AACC,\"ASSETACCEPTANCECA\",12.20,14138,12.26,12.00,\"5/9/2008\",10.3598,12.25,\"10:45am\"\n" +
			"AAII,\"ALABAMA AIRCRAFT \",2.36,0,N/A,N/A,\"5/8/2008\",3.4899,2.36,\"1:48pm\"\n" +
			"AAME,\"ATLANTIC AMER CP\",2.30,1200,2.30,2.13,\"5/9/2008\",1.731,2.05,\"10:23am\"\n" +
			"AANB,\"ABIGAIL ADAMS NAT\",10.35,0,N/A,N/A,\"5/6/2008\",10.9937,10.35,\"12:03pm\"\n" +
			"AAON,\"AAON INC\",19.63,16187,19.66,18.96,\"5/9/2008\",18.2105,19.02,\"10:44am\"\n" +
			"AAPL,\"APPLE INC\",183.67,8057767,184.25,182.70,\"5/9/2008\",159.576,185.06,\"10:45am\"\n" +
			"AATI,\"ADVANCED ANALOGIC\",6.61,73455,N/A,6.55,\"5/9/2008\",8.4216,6.73,\"10:44am\"\n" +
			"AAUK,\"ANGLO AM PLC ADR\",33.02,148889,33.25,32.93,\"5/9/2008\",31.1541,34.34,\"10:45am\"\n" +
			"AAWW,\"ATLAS AIR WW\",61.05,34361,N/A,59.62,\"5/9/2008\",53.9567,61.38,\"10:45am\"\n" +
			"ABAT,\"ADVANCED BATTERY \",3.06,31560,N/A,3.06,\"5/9/2008\",4.5118,3.09,\"10:35am\"\n" +
			"ABAX,\"ABAXIS INC\",25.03,38965,25.1465,24.93,\"5/9/2008\",29.5972,25.19,\"10:44am\"\n" +
			"ABBC,\"ABINGTON BANCORP \",10.73,8458,10.78,10.59,\"5/9/2008\",9.6397,10.70,\"10:44am\"\n" +
			"ABCB,\"AMERIS BANCORP\",14.15,4429,14.47,14.00,\"5/9/2008\",15.4345,14.20,\"10:40am\"\n" +
			"ABCO,\"ADVISORY BOARD CO\",44.25,501253,44.37,43.55,\"5/9/2008\",58.3083,47.27,\"10:45am\"\n" +
			"ABCW,\"ANCHOR BANCORP WI\",14.31,20994,14.34,14.12,\"5/9/2008\",21.1526,14.36,\"10:45am\"\n" +
			"ABII,\"ABRAXIS BIO NEW\",61.40,0,N/A,N/A,\"5/8/2008\",61.4299,61.40,\"4:00pm\"\n" +
			"ABMC,\"AMER BIO MEDICA\",0.60,10100,0.60,0.60,\"5/9/2008\",0.7117,0.62,\"9:57am\"\n" +
			"ABMD,\"ABIOMED INC\",14.31,7620,14.31,N/A,\"5/9/2008\",14.0209,14.33,\"10:43am\"\n" +
			"ABNJ,\"AMERICAN BANCORP \",10.47,0,N/A,N/A,\"5/8/2008\",10.4082,10.47,\"3:45pm\"\n" +
			"ABPI,\"ACCENTIA BIOPHARM\",1.05,16610,N/A,1.03,\"5/9/2008\",2.185,1.05,\"10:33am\"\n" +
			"ABTL,\"AUTOBYTEL INC\",1.98,10160,1.99,1.87,\"5/9/2008\",2.4973,2.00,\"10:45am\"\n" +
			"ABVA,\"ALLIANCE BANKSHS \",4.93,4102,5.92,4.93,\"5/9/2008\",6.4728,5.03,\"10:44am\"\n" +
			"ABXA,\"ABX HOLDINGS, INC\",2.54,94959,2.56,2.47,\"5/9/2008\",3.7617,2.56,\"10:44am\"\n" +
			"ACAD,\"ACADIA PHARMACEUT\",8.04,15281,8.13,8.02,\"5/9/2008\",10.6622,8.12,\"10:45am\"\n" +
			"ACAP,\"AMER PHYSICIANS C\",48.09,8340,48.2983,N/A,\"5/9/2008\",43.4583,48.28,\"10:41am\"\n" +
			"ACAS,\"AMER CAP STRATEGI\",31.60,397041,31.62,30.97,\"5/9/2008\",35.0857,31.11,\"10:45am\"\n" +
			"ACAT,\"ARCTIC CAT INC\",7.25,10655,7.25,7.05,\"5/9/2008\",9.6385,7.15,\"10:45am\"\n" +
			"ACBA,\"AMER CMMNTY BANCS\",8.15,100,8.15,8.15,\"5/9/2008\",9.583,8.00,\"9:30am\"\n" +
			"ACCL,\"ACCELRYS INC\",5.69,29362,5.71,5.58,\"5/9/2008\",6.5609,5.77,\"10:44am\"\n" +
			"ACEL,\"ALFACELL CORP\",2.06,3200,N/A,N/A,\"5/9/2008\",2.0199,2.12,\"10:44am\"\n" +
			"ACET,\"ACETO CP\",7.98,49926,8.49,7.5924,\"5/9/2008\",7.396,6.90,\"10:43am\"\n" +
			"ACFC,\"ATLANTIC COAST FE\",8.99,428,8.99,8.79,\"5/9/2008\",10.7121,8.81,\"10:20am\"\n" +
			"ACFN,\"ACORN ENERGY INC\",5.5967,18625,5.80,5.4101,\"5/9/2008\",4.918,5.70,\"10:25am\"\n" +
			"ACGL,\"ARCH CAPITAL GRP \",68.99,87724,69.25,N/A,\"5/9/2008\",69.7024,68.90,\"10:45am\"\n" +
			"ACGY,\"ACERGY SA\",25.17,127205,25.53,25.17,\"5/9/2008\",22.5462,26.21,\"10:45am\"\n" +
			"ACHN,\"ACHILLION PHARMAC\",3.95,0,N/A,N/A,\"5/8/2008\",4.5764,3.95,\"2:42pm\"\n" +
			"ACIW,\"ACI WORLDWIDE, IN\",17.51,153667,17.51,16.97,\"5/9/2008\",19.4891,17.40,\"10:45am\"\n" +
			"ACLI,\"AMERICAN COMML LN\",16.10,249337,16.39,15.78,\"5/9/2008\",16.4759,16.19,\"10:45am\"\n" +
			"ACMR,\"AC MOORE ARTS & C\",6.83,46104,6.87,6.66,\"5/9/2008\",10.9711,6.81,\"10:45am\"\n" +
			"ACOR,\"ACORDA THERAPEUTI\",19.15,143934,19.295,18.78,\"5/9/2008\",20.7807,19.76,\"10:45am\"\n" +
			"ACPW,\"ACTIVE POWER INC\",1.36,97490,1.37,1.27,\"5/9/2008\",1.9596,1.30,\"10:43am\"\n" +
			"ACSEF,\"ACS MOTION CONTRO\",3.50,0,N/A,N/A,\"5/8/2008\",3.3825,3.50,\"3:02pm\"\n" +
			"ACTG,\"ACACIA RES-ACACIA\",5.40,13922,N/A,5.38,\"5/9/2008\",8.457,5.45,\"10:42am\"\n" +
			"ACTI,\"ACTIVIDENTITY COR\",2.42,16450,N/A,N/A,\"5/9/2008\",3.2517,2.40,\"10:41am\"\n" +
			"ACTL,\"ACTEL CP\",16.81,82759,16.86,N/A,\"5/9/2008\",12.8405,16.54,\"10:45am\"\n" +
			"ACTS,\"ACTIONS SEMICONDU\",3.73,9610,3.77,3.69,\"5/9/2008\",3.8312,3.75,\"10:37am\"\n" +
			"ACTU,\"ACTUATE CORP\",4.13,81366,4.15,4.02,\"5/9/2008\",5.9036,4.10,\"10:45am\"\n" +
			"ACUR,\"ACURA PHARMACEUTI\",9.08,100,9.08,9.08,\"5/9/2008\",1.4304,9.05,\"10:01am\"\n" +
			"ACUS,\"ACUSPHERE INC\",0.7281,207170,0.77,0.68,\"5/9/2008\",0.7249,0.79,\"10:45am\"\n" +
			"ACXM,\"ACXIOM CP\",12.24,36910,12.25,11.87,\"5/9/2008\",11.7344,11.96,\"10:45am\"\n" +
			"ADAM,\"ADAM INC\",6.78,1495,6.77,6.77,\"5/9/2008\",7.7642,6.85,\"10:43am\"\n";
	/**
	 * Dow Jones snapshot in the same record layout as the other two, so the one inherited builder
	 * handles all three strings.
	 */
	private static String dowJones = "AA,\"ALCOA INC\",39.01,5114498,39.69,38.7636,\"5/9/2008\",35.7545,39.65,\"10:51am\"\n" +
			"AXP,\"AMER EXPRESS INC\",49.96,2740676,50.08,47.80,\"5/9/2008\",49.4211,48.85,\"10:51am\"\n" +
			"BAC,\"BK OF AMERICA CP\",37.35,12178136,37.46,36.90,\"5/9/2008\",41.2388,37.33,\"10:51am\"\n" +
			"C,\"CITIGROUP INC\",24.53,27544054,24.65,24.11,\"5/9/2008\",28.1621,24.30,\"10:51am\"\n" +
			"CAT,\"CATERPILLAR INC\",81.95,686375,82.39,81.53,\"5/9/2008\",73.1211,82.42,\"10:51am\"\n" +
			"CVX,\"CHEVRON CORP\",96.58,2930182,97.51,96.20,\"5/9/2008\",88.2063,97.44,\"10:51am\"\n" +
			"DD,\"DU PONT E I DE NE\",48.51,1989291,49.26,48.40,\"5/9/2008\",46.5929,49.33,\"10:51am\"\n" +
			"DIS,\"WALT DISNEY-DISNE\",34.35,3361906,34.43,34.03,\"5/9/2008\",31.9203,34.56,\"10:51am\"\n" +
			"GE,\"GEN ELECTRIC CO\",32.34,7976662,32.46,32.25,\"5/9/2008\",35.8564,32.59,\"10:51am\"\n" +
			"GM,\"GEN MOTORS\",20.91,2830619,21.16,20.68,\"5/9/2008\",25.506,21.15,\"10:51am\"\n" +
			"HD,\"HOME DEPOT INC\",28.29,4298871,28.44,27.63,\"5/9/2008\",28.1195,27.92,\"10:51am\"\n" +
			"HPQ,\"HEWLETT PACKARD C\",49.23,2473764,49.26,48.60,\"5/9/2008\",47.8828,49.06,\"10:51am\"\n" +
			"IBM,\"INTL BUSINESS MAC\",124.62,1578315,124.65,123.63,\"5/9/2008\",111.018,124.92,\"10:51am\"\n" +
			"INTC,\"INTEL CP\",23.5024,11884273,23.55,23.13,\"5/9/2008\",23.1412,23.40,\"10:56am\"\n" +
			"JNJ,\"JOHNSON AND JOHNS\",66.61,1758023,66.97,66.48,\"5/9/2008\",65.521,66.90,\"10:51am\"\n" +
			"JPM,\"JP MORGAN CHASE C\",46.79,5876577,46.92,45.52,\"5/9/2008\",43.7885,46.05,\"10:51am\"\n" +
			"KO,\"COCA COLA CO THE\",56.126,2473133,56.34,55.83,\"5/9/2008\",60.6786,56.29,\"10:51am\"\n" +
			"MCD,\"MCDONALDS CP\",59.37,1177140,59.58,59.06,\"5/9/2008\",56.9128,59.77,\"10:51am\"\n" +
			"MMM,\"3M COMPANY\",76.37,808402,76.45,75.82,\"5/9/2008\",80.7976,76.95,\"10:51am\"\n" +
			"MRK,\"MERCK CO INC\",38.99,3322590,39.14,38.50,\"5/9/2008\",49.8552,39.09,\"10:51am\"\n" +
			"MSFT,\"MICROSOFT CP\",29.46,18609418,29.55,28.95,\"5/9/2008\",31.5357,29.27,\"10:56am\"\n" +
			"PFE,\"PFIZER INC\",19.88,10128796,19.93,19.70,\"5/9/2008\",22.3983,19.97,\"10:51am\"\n" +
			"PG,\"PROCTER   GAMBLE \",65.37,1960669,65.79,65.29,\"5/9/2008\",69.4807,65.92,\"10:51am\"\n" +
			"T,\"AT&T INC.\",38.742,2784045,38.82,38.30,\"5/9/2008\",38.296,38.86,\"10:51am\"\n" +
			"UTX,\"UNITED TECH\",72.70,928756,73.63,72.50,\"5/9/2008\",72.9712,74.06,\"10:51am\"\n" +
			"VZ,\"VERIZON COMMUN\",37.96,2183365,38.25,37.50,\"5/9/2008\",39.8322,38.25,\"10:51am\"\n" +
			"WMT,\"WAL MART STORES\",57.20,3885740,57.30,56.61,\"5/9/2008\",49.817,57.16,\"10:51am\"\n" +
			"XOM,\"EXXON MOBIL CP\",88.33,7457853,89.59,87.97,\"5/9/2008\",88.5635,89.93,\"10:51am\"\n";
	/**
	 * Index key to snapshot text. It is filled once by the static block when the class loads, and
	 * both request methods only read it after that, from the caller's thread or from executor
	 * threads.
	 */
	private static HashMap<String, String> nameMapping;
	static {
		nameMapping = new HashMap<String, String>();
		// The keys are constants inherited from AbstractStockQuotes; a request must pass a string
		// equal to one of them, since HashMap lookup uses equals and is case-sensitive.
		nameMapping.put(DOW_JONES, dowJones);
		nameMapping.put(FTSE100, ftse);
		nameMapping.put(NASDAQ, nasdaq);
	}
	
	/**
	 * Synchronised on this instance, so concurrent synchronous calls run one after another. It
	 * returns at once with null, rather than waiting, when isRequestPending reports true. The list
	 * returned is the inherited data field itself, not a copy.
	 */
	public synchronized List<StockData> requestDataSync(String stockIndex) throws IOException {
		if (!isRequestPending()) {
			// Set before the delay and cleared just before the return, so it spans the delay, the
			// build and the randomisation.
			syncRequestPending = true;
			delay();
			// Set before buildSummaryList, so the index is in place by the time the list is built
			// from its text.
			setStockIndex(stockIndex);
			// An index key outside DJI, FTSE and IXIC finds no snapshot and gives an empty list.
			buildSummaryList(nameMapping.getOrDefault(stockIndex, ""));
			// Runs on the list just built, so two calls with the same key give different prices.
			manipulateList();
			syncRequestPending = false;
			return data;
		} else {
			// Null, not an empty list, is what a caller gets when a request is already in
			// progress; callers must check for it.
			return null;
		}
	}

	/**
	 * Returns at once. The result is delivered later as an event on the topic
	 * "de/evdevel/iwii/stockdata" with the list under the key "stockdata". If a request is pending,
	 * nothing is scheduled and no event is ever posted. The lock covers only this scheduling step,
	 * not the worker's run.
	 */
	public synchronized void requestDataAsync(final String stockIndex) {
		if (!isRequestPending()) {
			// The worker repeats the synchronous steps, but it never touches syncRequestPending
			// and returns nothing; its only output is the posted event.
			Runnable requestRunnable = new Runnable() {
				public void run() {
					delay();
					setStockIndex(stockIndex);
					// An unknown key falls back exactly as in requestDataSync.
					buildSummaryList(nameMapping.getOrDefault(stockIndex, ""));
					manipulateList();
					Dictionary<String, Object> properties = new Hashtable<String, Object>();
					// The event carries a reference to the inherited data list, not a copy, so
					// subscribers receive the same object this instance keeps.
					properties.put(EVENT_STOCK_DATA, data);


					// Looked up from the Activator on the first post that finds the field empty,
					// then kept in the inherited field for later requests.
					if ( eventAdmin == null )
					{
						eventAdmin = Activator.getEventAdmin();
					}

					// postEvent hands the event to the OSGi Event Admin for asynchronous delivery,
					// so this worker does not wait for handlers to run.
					eventAdmin.postEvent(new Event(EVENT_TOPIC, properties));
				}
			};
			// Only the hand-off happens under the lock; the delay, the build and the post run
			// later on a thread supplied by the executor.
			executorService.execute(requestRunnable);
		}
	}
	
	// Shifts each price randomly by up to 20% and stamps the entries with fresh dates.
	private void manipulateList() {
		for (StockData sd : data) {
			// The offset is a random fraction in [0, 1) of 20% of the price. For a price of 100.00
			// and a draw of 0.5 it is 10.00, giving 110.00 or 90.00 depending on the sign below,
			// so results stay between 80% and 120% of the starting price. A price of 0 stays 0.
			double offset = Math.random() * sd.getCurrentPrice() * 0.2;
			// A second, independent draw picks the sign: above 0.5 adds the offset, 0.5 or below
			// subtracts it.
			sd.setCurrentPrice(sd.getCurrentPrice() + offset * (Math.random() > 0.5 ? 1 : -1));
			// Each entry gets its own new Date inside the loop, so entries in one list can differ
			// by a few milliseconds.
			sd.setDate(new Date());
			// Uses the default time zone and locale, so the day subtraction follows local calendar
			// dates.
			Calendar yesterday = Calendar.getInstance();
			// One day back, across month and year ends. The time of day stays the current one.
			yesterday.add(Calendar.DAY_OF_MONTH, -1);
			// The last trade time therefore lies one calendar day before the entry's date.
			sd.setLastTradeTime(yesterday.getTime());
		}
	}

	/**
	 * Constant label, the same for every index and every request.
	 */
	public String getName() {
		return "Simulation";
	}

}
