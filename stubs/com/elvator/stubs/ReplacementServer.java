// Stands in for the app's outside hosts (download.example, update.example, ...) on this machine.
package com.elvator.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * 本机上的替代服务器：监听 127.0.0.1 的空闲端口，start() 把 JVM 的 http 和 https 代理设置指向它，
 * 应用里的 URL 不变。请求按 Host 头（不含端口）分给各主机的处理器，数据在 stubs/data/<主机>/ 下。
 */
public class ReplacementServer {
	private final Map<String, HttpHandler> hosts = new HashMap<String, HttpHandler>();
	private final File dataDir;
	private HttpServer server;
	private ServerSocket tunnel;
	private static File keyStore;
	private static final char[] PASS = "replacement".toCharArray();

	public ReplacementServer() {
		this(new File("stubs/data"));
	}

	public ReplacementServer(File dataDir) {
		this.dataDir = dataDir;
		addHost("download.example", this::download);
		addHost("update.example", this::update);
		addHost("market.example", new MarketHost(this));
		addHost("life.example", new BookStoreCatalogue(this));
		addHost("site1.example", new NovelSite(this, "site1.example"));
		addHost("site2.example", new NovelSite(this, "site2.example"));
		addHost("service.example", new ServiceApp(this));
		addHost("api.example", new ApiBook(this));
		addHost("chapter2.zhuishushenqi.com", new ZssqBooks(this));
		for (String h : CrawledSites.HOSTS) addHost(h, new CrawledSites(this));
	}

	/** 后续的主机在这里加入. */
	public void addHost(String host, HttpHandler handler) {
		hosts.put(host.toLowerCase(Locale.ROOT), handler);
	}

	public File getDataDir() {
		return dataDir;
	}

	public int start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "replacement-server");
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/", this::dispatch);
		server.start();
		String port = String.valueOf(getPort());
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port);
		System.setProperty("http.nonProxyHosts", "");
		startTunnel();
		return getPort();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		System.clearProperty("http.nonProxyHosts");
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
		close(tunnel);
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** https：代理口应答 CONNECT 后以本机证书做 TLS，解开的请求转给 http 监听口；证书(含各主机名)每个 JVM 做一次，信任库指向它. */
	private void startTunnel() throws IOException {
		SSLContext tls;
		try (InputStream in = new FileInputStream(keyStore())) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, PASS);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, PASS);
			tls = SSLContext.getInstance("TLS");
			tls.init(kmf.getKeyManagers(), null, null);
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
		ServerSocket ss = tunnel = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		daemon(() -> {
			while (!ss.isClosed()) {
				try {
					Socket s = ss.accept();
					daemon(() -> relay(s, tls));
				} catch (IOException e) {
					return;
				}
			}
		});
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(ss.getLocalPort()));
		// Setting javax.net.ssl.trustStore replaces the JDK's default trust store of public
		// certificate authorities; it does not add to it. A default SSL context built after this
		// point therefore trusts only this self-made certificate. A context built before this
		// point keeps the store it already loaded.
		System.setProperty("javax.net.ssl.trustStore", keyStore().getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", new String(PASS));
	}

	private synchronized File keyStore() throws IOException {
		if (keyStore == null) {
			File ks = File.createTempFile("replacement-server", ".p12");
			ks.delete();
			ks.deleteOnExit();
			StringBuilder san = new StringBuilder("SAN=dns:localhost");
			for (String h : hosts.keySet()) san.append(",dns:").append(h);
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "EC", "-alias", "server",
					"-dname", "CN=ReplacementServer", "-validity", "30", "-ext", san.toString(), "-keystore", ks.getPath(), "-storetype", "PKCS12",
					"-storepass", new String(PASS), "-keypass", new String(PASS)).redirectErrorStream(true).start();
			p.getInputStream().transferTo(OutputStream.nullOutputStream());
			try {
				if (p.waitFor() != 0) throw new IOException("keytool failed");
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			keyStore = ks;
		}
		return keyStore;
	}

	/** 一条隧道：读完 CONNECT 头，答 200，再在同一连接上做 TLS 服务端，与 http 监听口双向转发. */
	private void relay(Socket client, SSLContext tls) {
		try (Socket c = client; Socket plain = new Socket("127.0.0.1", getPort())) {
			StringBuilder head = new StringBuilder();
			InputStream in = c.getInputStream();
			for (int b; !head.toString().endsWith("\r\n\r\n") && (b = in.read()) >= 0; ) head.append((char) b);
			if (!head.toString().startsWith("CONNECT ")) return;
			c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(c, null, c.getPort(), true);
			ssl.setUseClientMode(false);
			daemon(() -> pipe(plain, ssl));
			pipe(ssl, plain);
		} catch (IOException e) {
			// 客户端断开
		}
	}

	private static void pipe(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
		} catch (IOException e) {
			// 另一端已关闭
		} finally {
			close(from);
			close(to);
		}
	}

	private static void close(java.io.Closeable c) {
		try {
			if (c != null) c.close();
		} catch (IOException e) {
			// 已关闭
		}
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r, "replacement-tunnel");
		t.setDaemon(true);
		t.start();
	}

	private void dispatch(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
			if (host != null && host.indexOf(':') > 0) {
				host = host.substring(0, host.indexOf(':'));
			}
			HttpHandler handler = host == null ? null : hosts.get(host.toLowerCase(Locale.ROOT));
			if (handler == null) {
				notFound(ex);
			} else {
				handler.handle(ex);
			}
		} catch (RuntimeException e) {
			send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	// ---- download.example：books/ 下的文件；<名>.zip 不存在时由同名 .txt 打包而成 ----
	private void download(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		File file = dataFile("download.example", path);
		if (file != null && file.isFile()) {
			send(ex, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
			return;
		}
		File txt = path.endsWith(".zip") ? dataFile("download.example", path.substring(0, path.length() - 4) + ".txt") : null;
		if (txt != null && txt.isFile()) {
			send(ex, 200, "application/zip", zip(txt.getName(), Files.readAllBytes(txt.toPath())));
		} else {
			notFound(ex);
		}
	}

	// ---- update.example：app/version.do?appKey=K 读 app/K.json 的版本记录；app/K.apk 为安装包 ----
	private void update(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if ("/app/version.do".equals(path)) {
			String key = query(ex).get("appKey");
			File record = key == null ? null : dataFile("update.example", "/app/" + key + ".json");
			if (record == null || !record.isFile()) {
				notFound(ex);
				return;
			}
			JSONObject version = JSON.parseObject(new String(Files.readAllBytes(record.toPath()), StandardCharsets.UTF_8));
			version.put("url", "http://update.example/app/" + key + ".apk");
			send(ex, 200, "application/json; charset=UTF-8", version.toJSONString().getBytes(StandardCharsets.UTF_8));
			return;
		}
		// 安装包：把版本记录打成 zip（apk 即 zip 格式）
		File record = path.startsWith("/app/") && path.endsWith(".apk")
				? dataFile("update.example", path.substring(0, path.length() - 4) + ".json") : null;
		if (record != null && record.isFile()) {
			// The body is a zip that holds only assets/version.json. It is served under the
			// Android package MIME type, but it has no manifest and no signature, so Android
			// cannot install it as a real package.
			send(ex, 200, "application/vnd.android.package-archive",
					zip("assets/version.json", Files.readAllBytes(record.toPath())));
		} else {
			notFound(ex);
		}
	}

	/** stubs/data/<host><path>；路径含 .. 时为 null. */
	public File dataFile(String host, String path) {
		if (path == null || path.contains("..")) {
			return null;
		}
		return new File(new File(dataDir, host), path);
	}

	/** 查询串（URL 解码，UTF-8）. */
	public static Map<String, String> query(HttpExchange ex) {
		Map<String, String> map = new HashMap<String, String>();
		String q = ex.getRequestURI().getRawQuery();
		if (q != null) {
			for (String pair : q.split("&")) {
				int eq = pair.indexOf('=');
				String k = eq < 0 ? pair : pair.substring(0, eq);
				String v = eq < 0 ? "" : pair.substring(eq + 1);
				map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	public static void send(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		boolean head = "HEAD".equals(ex.getRequestMethod());
		ex.sendResponseHeaders(code, head ? -1 : body.length == 0 ? -1 : body.length);
		if (!head && body.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	public static void notFound(HttpExchange ex) throws IOException {
		send(ex, 404, "text/plain; charset=UTF-8", "404 未找到".getBytes(StandardCharsets.UTF_8));
	}

	private static String contentType(String name) {
		if (name.endsWith(".txt")) {
			return "text/plain; charset=UTF-8";
		} else if (name.endsWith(".zip")) {
			return "application/zip";
		} else if (name.endsWith(".json")) {
			return "application/json; charset=UTF-8";
		}
		return "application/octet-stream";
	}

	private static byte[] zip(String entryName, byte[] content) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes, StandardCharsets.UTF_8)) {
			zip.putNextEntry(new ZipEntry(entryName));
			zip.write(content);
			zip.closeEntry();
		}
		return bytes.toByteArray();
	}
}
