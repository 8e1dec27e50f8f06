package langserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stands in for the OCR language-file host that OCRActivity and ManageLanguages download from
 * (the "tessdata_url" setting). Serves GET /&lt;code&gt;.traineddata from a folder of tessdata
 * files, by default Debian's (/usr/share/tesseract-ocr/5/tessdata), on the loopback address;
 * anything else is 404. Run: java langserver.LanguageServer [port [folder]]; port 0 picks a free one.
 */
public class LanguageServer implements HttpHandler {
	public static final String DEBIAN_TESSDATA = "/usr/share/tesseract-ocr/5/tessdata";

	private final File folder;
	private final HttpServer server;

	public LanguageServer(int port, File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.start();
	}

	/** The address to put in the "tessdata_url" setting. */
	public String url() {
		return "http://" + InetAddress.getLoopbackAddress().getHostName() + ":" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring(1);
		File file = new File(folder, name);
		if (!"GET".equals(exchange.getRequestMethod()) || !name.matches("[A-Za-z_]+\\.traineddata") || !file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		exchange.sendResponseHeaders(200, file.length());
		try (OutputStream out = exchange.getResponseBody()) {
			Files.copy(file.toPath(), out);
		}
	}

	public static void main(String[] args) throws IOException {
		LanguageServer server = new LanguageServer(args.length > 0 ? Integer.parseInt(args[0]) : 0,
				new File(args.length > 1 ? args[1] : DEBIAN_TESSDATA));
		System.out.println(server.url());
	}
}
