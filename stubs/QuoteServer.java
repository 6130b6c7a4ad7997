// Stand-in for the quotes CSV service (http://finance.yahoo.com/d/quotes.csv) that the Yahoo quote
// source fetches, which can't be reached from here. The source reaches it as its HTTP proxy
// (setProxy), so the request line carries the absolute URL. It answers from its own small quote
// table below and listens on 127.0.0.1 only. Started with a user and a password, it asks for them as
// proxy credentials (Basic).
//
// Start: java stubs/QuoteServer.java PORT [USER PASSWORD]   (PORT 0 takes a free port; the port is printed)

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QuoteServer {

	/** The field codes served, in the order of the table's columns. */
	private static final List<String> CODES = List.of("s", "n", "l1", "v", "h", "g", "d1", "m4", "p", "t1");
	private static final List<String> QUOTED = List.of("s", "n", "d1", "t1");

	/** symbol | name | last price | volume | day high | day low | last trade date | 200-day average | previous close | last trade time */
	private static final String TABLE = """
			AAPL|APPLE INC|183.67|8057767|184.25|182.70|5/9/2008|159.576|185.06|4:00pm
			AAL|AMERICAN AIRLINES|12.48|1520400|12.77|12.31|5/9/2008|14.902|12.65|3:59pm
			ABAX|ABAXIS, INC|25.03|38965|25.15|24.93|5/9/2008|29.597|25.19|10:44am
			ACXM|ACXIOM CP|12.24|36910|12.25|11.87|5/9/2008|11.734|11.96|10:45am
			ADBE|ADOBE SYSTEMS|37.52|2841633|37.90|37.11|5/9/2008|38.211|37.64|12:15pm
			IBM|INTL BUSINESS MAC|124.62|1578315|124.65|123.63|5/9/2008|111.018|124.92|10:51am
			KO|COCA COLA CO THE|56.13|2473133|56.34|55.83|5/9/2008|60.679|56.29|1:30pm
			MSFT|MICROSOFT CP|29.46|18609418|29.55|28.95|5/9/2008|31.536|29.27|10:56am
			XOM|EXXON MOBIL CP|88.33|7457853|89.59|87.97|5/9/2008|88.564|89.93|11:02am
			AZN.L|ASTRAZENECA|2073.00|3414807|2114.00|2064.00|5/9/2008|2119.580|2110.00|10:30am
			BARC.L|BARCLAYS|447.75|29754832|461.25|445.50|5/9/2008|489.144|463.00|2:10pm
			BP.L|BP|614.00|27738584|621.00|612.50|5/9/2008|572.764|617.50|10:30am
			""";

	private static final Pattern CODE = Pattern.compile("[a-z][0-9]*");

	public static void main(String[] args) throws Exception {
		Map<String, String[]> quotes = new HashMap<>();
		for (String line : TABLE.strip().split("\n")) {
			String[] fields = line.split("\\|");
			quotes.put(fields[0], fields);
		}
		String credentials = args.length == 3 ? "Basic "
				+ Base64.getEncoder().encodeToString((args[1] + ":" + args[2]).getBytes(StandardCharsets.UTF_8)) : null;

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/d/quotes.csv", exchange -> {
			if (credentials != null && !credentials.equals(exchange.getRequestHeaders().getFirst("Proxy-Authorization"))) {
				exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"quotes\"");
				exchange.sendResponseHeaders(407, -1);
				exchange.close();
				return;
			}
			Map<String, String> query = new HashMap<>();
			String rawQuery = exchange.getRequestURI().getRawQuery();
			for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					query.put(pair.substring(0, equals), pair.substring(equals + 1));
				}
			}
			List<String> codes = new ArrayList<>();
			Matcher matcher = CODE.matcher(query.getOrDefault("f", ""));
			while (matcher.find()) {
				codes.add(matcher.group());
			}
			StringBuilder body = new StringBuilder();
			for (String symbol : query.getOrDefault("s", "").split("\\+")) {
				String[] quote = quotes.get(symbol);
				List<String> fields = new ArrayList<>();
				for (String code : codes) {
					int column = CODES.indexOf(code);
					String value = code.equals("s") ? symbol : quote == null || column < 0 ? "N/A" : quote[column];
					fields.add(QUOTED.contains(code) ? "\"" + value + "\"" : value);
				}
				body.append(String.join(",", fields)).append("\r\n");
			}
			byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "text/csv");
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		System.out.println("QuoteServer listening on 127.0.0.1:" + server.getAddress().getPort());
	}
}
