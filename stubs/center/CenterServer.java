/*
 * Stand-in for the center server, run as its own process for local runs and tests. It is not the
 * real server: it answers the app's transactions (POST /center, form fields in MS932, answered
 * with MS932 "key=value&...") from the state it holds, which it loads at start from members.txt
 * and trades.txt in the data directory and keeps in memory for the life of the process. It also
 * serves by GET the chip images to write (/fsc/token), and the files under feed/, text/, img/,
 * page/, update/ and update03/ of the data directory. 21110 and 23110 offer what update/ (for a
 * mileage member's status-03 card: update03/) holds that is newer than the versions sent
 * (KXFZ01.dat, KXF?01.img), and ask for a new app when update/soft_ver.txt names a later soft_ver.
 *
 * Start: java -cp <classes> center.CenterServer. Settings: system property center.port (else env
 * CENTER_PORT, else 18080), center.data (default stubs/center), center.pageSize (history rows per
 * page, default 5; match CENTER_TRADE_DISP_NUM). Binds 127.0.0.1 only.
 */
package center;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public class CenterServer
{
	static final Charset MS932 = Charset.forName("MS932");
	static final String OK = "000000";

	// Ids that need the CLIENT_AUTH_STR handed out by the login (23110) as reserve1
	static final Set<String> LOGIN_IDS = new HashSet<>(Arrays.asList("09110", "09120", "11110", "12110",
			"13110", "14110", "15110", "16110", "16120", "17110", "20110", "26110", "26120", "27110", "28110",
			"31110", "31120", "32120"));
	static final String[] PROFILE = { "knj_sname", "knj_name", "kana_sname", "kana_name", "birthday",
			"tel_no", "mail_add_mobile", "mail_permit" };
	static final String[] IMAGE_FILES = { "KXFB01.img", "KXFM01.img", "KXFC01.img", "KXFS01.img", "KXFT01.img" };
	static final String DONE_ID = "99150";

	final File dataDir;
	final int port;
	final int pageSize = Integer.getInteger("center.pageSize", 5);
	final SecureRandom random = new SecureRandom();

	final Map<String, Rec> members = new LinkedHashMap<>();		// by card number
	final Map<String, Rec> jmbMembers = new HashMap<>();		// by jmb_no
	final List<Rec> reissues = new ArrayList<>();
	Rec defaults = new Rec();									// starting fields of a new member
	final Map<String, Rec> trades = new HashMap<>();			// by trade_auth_code
	final Map<String, Rec> modelChanges = new HashMap<>();		// by model_chng_pwd
	final Set<String> numbers = new HashSet<>();				// one-time numbers not yet used
	final Map<String, String> sessions = new HashMap<>();		// CLIENT_AUTH_STR -> card number
	final Map<String, byte[]> images = new HashMap<>();			// surl token -> image to write
	final Map<String, byte[]> pending = new HashMap<>();		// idm -> last image handed out

	/** One record of a data file: single fields plus the repeated "point" and "trade" rows. */
	static class Rec
	{
		final Map<String, String> f = new HashMap<>();
		final List<String[]> points = new ArrayList<>();
		final List<String[]> trades = new ArrayList<>();

		String get(String key)
		{
			String value = f.get(key);
			return value == null ? "" : value;
		}

		int num(String key)
		{
			return toInt(f.get(key));
		}

		void put(String key, Object value)
		{
			f.put(key, String.valueOf(value));
		}
	}

	/** An answer with an error return_cd; extra fields (e.g. jmb_lnk_st) go out with it. */
	static class Fail extends RuntimeException
	{
		final String code;
		final Map<String, String> extra = new LinkedHashMap<>();

		Fail(String code, String message)
		{
			super(message);
			this.code = code;
		}
	}

	CenterServer(File dataDir, int port) throws IOException
	{
		this.dataDir = dataDir;
		this.port = port;
		loadMembers(new File(dataDir, "members.txt"));
		loadTrades(new File(dataDir, "trades.txt"));
	}

	public static void main(String[] args) throws IOException
	{
		String env = System.getenv("CENTER_PORT");
		int port = Integer.getInteger("center.port", env != null && !env.isEmpty() ? Integer.parseInt(env) : 18080);
		CenterServer center = new CenterServer(new File(System.getProperty("center.data", "stubs/center")), port);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", center::serve);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("center stand-in listening on http://127.0.0.1:" + port + "/center");
	}

	//-------------------------------------------------------------
	// Data files
	//-------------------------------------------------------------
	private void loadMembers(File file) throws IOException
	{
		Rec rec = null;

		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
		{
			line = line.trim();

			if (line.isEmpty() || line.startsWith("#"))
			{
				continue;
			}

			if (line.startsWith("["))
			{
				rec = new Rec();
				String kind = line.substring(1, line.indexOf(']'));

				if ("reissue".equals(kind))
				{
					reissues.add(rec);
				}
				else if ("defaults".equals(kind))
				{
					defaults = rec;
				}
				else
				{
					rec.f.put("kind", kind);
				}

				continue;
			}

			int eq = line.indexOf('=');
			String key = line.substring(0, eq);
			String value = line.substring(eq + 1);

			if ("point".equals(key) || "trade".equals(key))
			{
				("point".equals(key) ? rec.points : rec.trades).add(value.split(",", 3));
			}
			else
			{
				rec.f.put(key, value);
			}

			if ("card".equals(key) && "member".equals(rec.f.get("kind")))
			{
				members.put(value, rec);
			}
			else if ("jmb_no".equals(key) && "jmb".equals(rec.f.get("kind")))
			{
				jmbMembers.put(value, rec);
			}
		}
	}

	// <trade_auth_code>=<trade_type>,<trade_val>,<charge_val>,<order_no>
	private void loadTrades(File file) throws IOException
	{
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
		{
			line = line.trim();

			if (line.isEmpty() || line.startsWith("#"))
			{
				continue;
			}

			int eq = line.indexOf('=');
			String[] parts = line.substring(eq + 1).split(",");
			Rec trade = new Rec();
			trade.put("type", parts[0]);
			trade.put("val", parts[1]);
			trade.put("charge", parts[2]);
			trade.put("order", parts[3]);
			trades.put(line.substring(0, eq), trade);
		}
	}

	//-------------------------------------------------------------
	// HTTP
	//-------------------------------------------------------------
	private void serve(HttpExchange ex) throws IOException
	{
		try
		{
			String path = ex.getRequestURI().getPath();

			if ("POST".equals(ex.getRequestMethod()) && "/center".equals(path))
			{
				Map<String, String> request = parseForm(new String(ex.getRequestBody().readAllBytes(),
						StandardCharsets.ISO_8859_1));
				String body;

				synchronized (this)
				{
					body = format(answer(request));
				}

				log(request.get("id") + " -> " + body);
				send(ex, 200, "text/plain; charset=Shift_JIS", body.getBytes(MS932));
				return;
			}

			String[] parts = path.split("/");

			if ("GET".equals(ex.getRequestMethod()) && parts.length == 3 && parts[2].matches("[A-Za-z0-9._-]+"))
			{
				byte[] data = null;

				if ("fsc".equals(parts[1]))
				{
					synchronized (this)
					{
						data = images.get(parts[2]);
					}
				}
				else if (Arrays.asList("feed", "text", "img", "page", "update", "update03").contains(parts[1]))
				{
					File file = new File(new File(dataDir, parts[1]), parts[2]);
					data = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
				}

				if (data != null)
				{
					send(ex, 200, contentType(parts[2]), data);
					return;
				}
			}

			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.US_ASCII));
		}
		catch (RuntimeException e)
		{
			log("bad request: " + e);
			send(ex, 400, "text/plain", "bad request".getBytes(StandardCharsets.US_ASCII));
		}
		finally
		{
			ex.close();
		}
	}

	private static String contentType(String name)
	{
		if (name.endsWith(".xml"))
		{
			return "application/xml";
		}

		if (name.endsWith(".txt"))
		{
			return "text/plain; charset=Shift_JIS";
		}

		if (name.endsWith(".html"))
		{
			return "text/html; charset=UTF-8";
		}

		return name.endsWith(".png") ? "image/png" : "application/octet-stream";
	}

	private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length);

		try (OutputStream os = ex.getResponseBody())
		{
			os.write(data);
		}
	}

	// Keys are sent as they are, values URL-encoded in MS932
	static Map<String, String> parseForm(String body)
	{
		Map<String, String> map = new HashMap<>();

		for (String pair : body.split("&"))
		{
			int eq = pair.indexOf('=');

			if (eq > 0)
			{
				map.put(pair.substring(0, eq), urlDecode(pair.substring(eq + 1)));
			}
		}

		return map;
	}

	// Byte-wise, so that a trail byte left unescaped by a client (e.g. '_' = 0x5F) still joins
	// its lead byte
	static String urlDecode(String text)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);

			if (c == '%' && i + 2 < text.length())
			{
				bytes.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
				i += 2;
			}
			else
			{
				bytes.write(c == '+' ? ' ' : c);
			}
		}

		return new String(bytes.toByteArray(), MS932);
	}

	// Values go out raw (the app does not URL-decode them, except surl)
	static String format(Map<String, String> answer)
	{
		StringBuilder sb = new StringBuilder();

		for (Map.Entry<String, String> e : answer.entrySet())
		{
			sb.append(sb.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
		}

		return sb.toString();
	}

	private static void log(String text)
	{
		System.out.println(LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_TIME) + " " + text);
	}

	//-------------------------------------------------------------
	// Transactions
	//-------------------------------------------------------------
	Map<String, String> answer(Map<String, String> q)
	{
		String id = q.getOrDefault("id", "");
		Map<String, String> out = new LinkedHashMap<>();
		out.put("id", id);
		out.put("return_cd", OK);

		try
		{
			// Every id but the number requests and 32110 spends the one-time number in reserve2
			if (!id.equals("98110") && !id.equals("98120") && !id.equals("32110")
					&& !numbers.remove(q.getOrDefault("reserve2", "")))
			{
				throw new Fail("KZMZD5", "ワンタイム番号が無効です");
			}

			if (LOGIN_IDS.contains(id))
			{
				String card = sessions.get(q.getOrDefault("reserve1", ""));

				if (card == null || !card.equals(q.get("waon_no")))
				{
					throw new Fail("KZMZD6", "ログインの有効期限が切れました。再度ログインしてください");
				}
			}

			byte[] image = q.containsKey("ic_info") ? CardImage.decode(q.get("ic_info")) : null;

			if (q.containsKey("ic_info") && image == null)
			{
				throw new Fail("KZMA06", "カード情報が不正です");
			}

			if (image != null && members.containsKey(CardImage.cardNumber(image)))
			{
				members.get(CardImage.cardNumber(image)).put("last_balance", CardImage.balance(image));
			}

			run(id, q, image, out);
		}
		catch (Fail f)
		{
			out.clear();
			out.put("id", id);
			out.put("return_cd", f.code);
			out.put("return_msg", f.getMessage());
			out.putAll(f.extra);
		}

		out.put("reserve3", newNumber());
		return out;
	}

	private void run(String id, Map<String, String> q, byte[] image, Map<String, String> out)
	{
		switch (id)
		{
			case "98110":
			case "98120":
				break;
			case "99140":
				deliver(q, need(image), out);
				break;
			case "99130":
				resume(q, need(image), out);
				break;
			case DONE_ID:
				confirmWrite(q, image);
				break;
			case "21110":
				versions(q, out);
				break;
			case "23110":
				login(q, out);
				break;
			case "32110":
				out.put("dl_enable_point_0", member(q).get("dl_point"));
				out.put("dl_enable_point_1", member(q).get("dl_value"));
				break;
			case "32120":
				downloadValue(member(q), need(image), q, out);
				break;
			case "13110":
				checkPassword(member(q), q.get("pre_pwd"));
				member(q).put("pwd", required(q, "new_pwd"));
				break;
			case "14110":
				updateProfile(member(q), q);
				out.put("user_inf", userInf(member(q), q.get("reserve1")));
				break;
			case "15110":
				applyReissue(member(q), q);
				break;
			case "16110":
			case "16120":
				oldCard(id, member(q), image, q, out);
				break;
			case "17110":
				prepareModelChange(member(q), need(image), q, out);
				break;
			case "18110":
			case "18120":
				applyModelChange(id, q, out);
				break;
			case "19110":
			case "19120":
				resetPassword(id, q);
				break;
			case "20110":
			case "20150":
				applyService(id, q, out);
				break;
			case "01120":
			case "01150":
				register(id, q, out);
				break;
			case "01140":
				jmbLookup(q, out);
				break;
			case "01160":
				jmbLink(q, out);
				break;
			case "09110":
				out.put("dl_enable_point_0", member(q).get("dl_point"));
				out.put("dl_nearest_point", member(q).get("dl_nearest_point"));
				break;
			case "09120":
				downloadPoints(member(q), need(image), q, out);
				break;
			case "11110":
				page(member(q).points, q, out, "occur_date_", "premium_pro_name_", "dl_enable_point_");
				break;
			case "12110":
				page(member(q).trades, q, out, "trade_date_", "charge_means_", "use_val_");
				break;
			case "26110":
				depositInfo(member(q), out);
				break;
			case "26120":
				depositPoints(member(q), need(image), q, out);
				break;
			case "27110":
			case "28110":
			case "29110":
				trade(id, q, image, out);
				break;
			case "31110":
				limits(member(q), out);
				break;
			case "31120":
				changeLimits(member(q), q, out);
				break;
			default:
				throw new Fail("KZMA08", "未対応の電文です");
		}
	}

	//-------------------------------------------------------------
	// Card writes: surl / expect_ic_info, 99130 resume, next_id confirmation
	//-------------------------------------------------------------
	// An empty image takes the card off the chip; it has no expect_ic_info, as the chip then reads none
	private void deliver(Map<String, String> q, byte[] image, Map<String, String> out)
	{
		String token = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
		images.put(token, image);
		pending.put(q.getOrDefault("idm", ""), image);

		try
		{
			out.put("surl", URLEncoder.encode("http://127.0.0.1:" + port + "/fsc/" + token, "MS932"));
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}

		if (image.length > 0)
		{
			out.put("expect_ic_info", CardImage.encode(image));
		}
	}

	// After a failed write the app sends the chip as it is; hand out the image still pending
	private void resume(Map<String, String> q, byte[] image, Map<String, String> out)
	{
		byte[] target = pending.get(q.getOrDefault("idm", ""));

		if (target != null && !Arrays.equals(target, image))
		{
			deliver(q, target, out);
		}
		else
		{
			out.put("return_msg", "処理は完了しています");
		}
	}

	// next_id after a card issue: the chip must now hold the image handed out
	private void confirmWrite(Map<String, String> q, byte[] image)
	{
		byte[] target = pending.get(q.getOrDefault("idm", ""));

		if (image != null && target != null && !Arrays.equals(target, image))
		{
			throw new Fail("KZMA10", "カードへの書込みが完了していません");
		}

		pending.remove(q.getOrDefault("idm", ""));
	}

	//-------------------------------------------------------------
	// Version check and login
	//-------------------------------------------------------------
	private void versions(Map<String, String> q, Map<String, String> out)
	{
		File softVer = new File(new File(dataDir, "update"), "soft_ver.txt");
		Rec m = members.get(q.getOrDefault("waon_no", ""));
		String folder = m != null && mileage(m) ? "update03" : "update";
		File dir = new File(dataDir, folder);
		File definition = new File(dir, "KXFZ01.dat");

		try
		{
			// "01" asks for a new app version: update/soft_ver.txt holds the latest one
			out.put("soft_ver_result", softVer.isFile() && new String(Files.readAllBytes(softVer.toPath()),
					StandardCharsets.US_ASCII).trim().compareTo(q.getOrDefault("soft_ver", "")) > 0 ? "01" : "00");

			if (definition.isFile())
			{
				String text = new String(Files.readAllBytes(definition.toPath()), MS932);

				if (text.startsWith("DEFINITION_AREA_VERSION=")
						&& toInt(text.substring(24, 29)) > toInt(q.get("ini_ver")))
				{
					out.put("ini_file_inf", String.join(";", text.replace("\r", "").split("\n+")));
				}
			}

			for (int i = 0; i < IMAGE_FILES.length; i++)
			{
				File file = new File(dir, IMAGE_FILES[i]);

				if (file.isFile() && file.length() >= 5 && toInt(new String(Arrays.copyOf(
						Files.readAllBytes(file.toPath()), 5), StandardCharsets.US_ASCII)) > toInt(q.get("image_ver" + (i + 1))))
				{
					out.put("image" + (i + 1) + "_dl_url", "http://127.0.0.1:" + port + "/" + folder + "/" + IMAGE_FILES[i]);
				}
			}
		}
		catch (IOException e)
		{
			throw new Fail("KZMA06", "更新ファイルを読めません");
		}
	}

	private void login(Map<String, String> q, Map<String, String> out)
	{
		Rec m = member(q);
		checkPassword(m, q.get("pwd"));
		sessions.values().remove(m.get("card"));
		String auth = Long.toHexString(random.nextLong() & Long.MAX_VALUE).toUpperCase();
		sessions.put(auth, m.get("card"));
		out.put("user_inf", userInf(m, auth));
		versions(q, out);
	}

	private static String userInf(Rec m, String auth)
	{
		return "\"CLIENT_AUTH_STR=" + auth + ";SRV_SYSTEM_TIME=" + System.currentTimeMillis()
				+ ";REM_VAL_LMT=" + m.get("rem_val_lmt") + ";T1_CHRG_LMT=" + m.get("t1_chrg_lmt")
				+ ";SCRTY_CD=" + m.get("security_cd") + ";JMB_NO=" + m.get("jmb_no")
				+ ";SBSCRBR_KNJ_SNAME=" + m.get("knj_sname") + ";SBSCRBR_KNJ_NAME=" + m.get("knj_name")
				+ ";SBSCRBR_KNA_SNAME=" + m.get("kana_sname") + ";SBSCRBR_KNA_NAME=" + m.get("kana_name")
				+ ";BIRTHDAY=" + m.get("birthday") + ";MOBILE_TEL_NO_REF=" + m.get("tel_no")
				+ ";MAIL_ADD_MOBILE=" + m.get("mail_add_mobile") + ";MAIL_PERMIT_DIV=" + m.get("mail_permit") + "\"";
	}

	//-------------------------------------------------------------
	// Member data: password, profile, identity, registration
	//-------------------------------------------------------------
	private static void checkPassword(Rec m, String sha1)
	{
		if (sha1 == null || !sha1.equalsIgnoreCase(m.get("pwd")))
		{
			throw new Fail("KZMA01", "パスワードが違います");
		}
	}

	private static void updateProfile(Rec m, Map<String, String> q)
	{
		for (String key : PROFILE)
		{
			required(q, key);
		}

		for (String key : PROFILE)
		{
			m.put(key, q.get(key));
		}
	}

	private void resetPassword(String id, Map<String, String> q)
	{
		Rec m = member(q);

		if (!m.get("birthday").equals(q.get("birthday")) || !m.get("tel_no").equals(q.get("tel_no")))
		{
			throw new Fail("KZMA02", "ご本人様情報が一致しません");
		}

		if ("19110".equals(id))
		{
			m.put("pwd", required(q, "new_pwd"));
		}
	}

	private void register(String id, Map<String, String> q, Map<String, String> out)
	{
		if (members.containsKey(q.get("waon_no")))
		{
			throw new Fail("KZMA11", "このカードは登録済みです");
		}

		if ("01150".equals(id) && !jmbMembers.containsKey(q.get("jmb_no")))
		{
			throw new Fail("KZMA02", "マイレージ会員情報が見つかりません");
		}

		String card;

		do
		{
			card = String.format("%d%015d", 1 + random.nextInt(9), random.nextLong() & 0x7fffffffffffL);
		}
		while (card.length() != 16 || members.containsKey(card));

		Rec m = new Rec();
		m.f.putAll(defaults.f);
		m.put("card", card);
		m.put("pwd", required(q, "pwd"));
		updateProfile(m, q);
		m.put("security_cd", String.format("%03d", random.nextInt(1000)));
		m.put("jmb_no", "01150".equals(id) ? q.get("jmb_no") : "");
		m.put("jmb_linked", "0");
		members.put(card, m);
		deliver(q, CardImage.issued(card, mileage(m), 0, 0, 0), out);
		out.put("w_security_cd", m.get("security_cd"));
		out.put("next_id", DONE_ID);
	}

	private void jmbLookup(Map<String, String> q, Map<String, String> out)
	{
		Rec j = jmbMembers.get(q.get("jmb_no"));

		if (j == null || !j.get("jmb_pwd").equals(q.get("jmb_pwd")))
		{
			throw new Fail("KZMA01", "マイレージ会員番号またはパスワードが違います");
		}

		for (String key : new String[] { "jmb_kanji_sei", "jmb_kanji_mei", "jmb_kana_sei", "jmb_kana_mei",
				"jmb_bdt", "jmb_tel_no", "jmb_mob_add_local_part", "jmb_mob_add_domain_part", "jmb_no" })
		{
			out.put(key, j.get(key));
		}
	}

	private void jmbLink(Map<String, String> q, Map<String, String> out)
	{
		Rec m = member(q);

		if (!jmbMembers.containsKey(m.get("jmb_no")))
		{
			Fail f = new Fail("KZMA02", "マイレージ会員情報が見つかりません");
			f.extra.put("jmb_lnk_st", "3");
			throw f;
		}

		for (Rec o : members.values())
		{
			// a mileage member links to one card only
			if (o != m && "1".equals(o.get("jmb_linked")) && m.get("jmb_no").equals(o.get("jmb_no")))
			{
				Fail f = new Fail("KZMA05", "このマイレージ会員は他のカードと連携済みです");
				f.extra.put("jmb_lnk_st", "3");
				throw f;
			}
		}

		m.put("jmb_linked", "1");
		out.put("w_security_cd", m.get("security_cd"));
		out.put("jmb_no", m.get("jmb_no"));
	}

	// 20110 / 20150: records the service and takes the card off the phone's chip
	private void applyService(String id, Map<String, String> q, Map<String, String> out)
	{
		member(q).put("service_" + id, today("yyyyMMdd"));
		deliver(q, new byte[0], out);
	}

	//-------------------------------------------------------------
	// Reissue and model change
	//-------------------------------------------------------------
	private void applyReissue(Rec m, Map<String, String> q)
	{
		for (Rec r : reissues)
		{
			if (r.get("old_card").equals(q.get("old_waon_no")) && r.get("kana_sname").equals(q.get("kana_sname"))
					&& r.get("kana_name").equals(q.get("kana_name")) && r.get("birthday").equals(q.get("birthday")))
			{
				if ("1".equals(r.get("taken")))
				{
					throw new Fail("KZMA05", "このカードの残高は移行済みです");
				}

				r.put("new_card", m.get("card"));
				return;
			}
		}

		throw new Fail("KZMA09", "旧カードの情報が見つかりません");
	}

	private void oldCard(String id, Rec m, byte[] image, Map<String, String> q, Map<String, String> out)
	{
		Rec r = null;

		for (Rec each : reissues)
		{
			if (each.get("new_card").equals(m.get("card")) && !"1".equals(each.get("taken")))
			{
				r = each;
			}
		}

		if (r == null)
		{
			throw new Fail("KZMA09", "移行できる旧カードの残高がありません");
		}

		if ("16110".equals(id))
		{
			out.put("dl_valid_value_val", r.get("value"));
			out.put("pt_rem_val_pckt1", r.get("points1"));
			out.put("pt_rem_val_pckt2", r.get("points2"));
			return;
		}

		byte[] next = need(image).clone();
		int balance = CardImage.balance(next) + r.num("value");

		if (balance > m.num("rem_val_lmt"))
		{
			throw new Fail("KZMA07", "残高上限を超えます");
		}

		CardImage.setBalance(next, balance);
		CardImage.setPoints(next, 0, CardImage.points(next, 0) + r.num("points1"));
		CardImage.setPoints(next, 1, CardImage.points(next, 1) + r.num("points2"));
		r.put("taken", "1");
		addTrade(m, "04", r.num("value"));
		deliver(q, next, out);
	}

	private void prepareModelChange(Rec m, byte[] image, Map<String, String> q, Map<String, String> out)
	{
		Rec r = new Rec();
		r.put("card", m.get("card"));
		r.put("balance", CardImage.balance(image));
		r.put("points1", CardImage.points(image, 0));
		r.put("points2", CardImage.points(image, 1));
		String pwd;

		do
		{
			pwd = String.format("%09d", random.nextInt(1000000000));
		}
		while (modelChanges.containsKey(pwd));

		modelChanges.values().removeIf(old -> old.get("card").equals(m.get("card")));
		modelChanges.put(pwd, r);
		deliver(q, new byte[0], out);
		out.put("model_chng_pwd", pwd);
	}

	private void applyModelChange(String id, Map<String, String> q, Map<String, String> out)
	{
		Rec r = modelChanges.get(q.getOrDefault("model_chng_pwd", ""));
		Rec m = r == null ? null : members.get(r.get("card"));

		if (m == null || !m.get("kana_sname").equals(q.get("kana_sname")) || !m.get("kana_name").equals(q.get("kana_name"))
				|| !m.get("birthday").equals(q.get("birthday")) || !m.get("tel_no").equals(q.get("tel_no")))
		{
			throw new Fail("KZMA09", "機種変更の情報が一致しません");
		}

		if ("18110".equals(id))
		{
			out.put("waon_bl", r.get("balance"));
			out.put("waon_point_bl", String.valueOf(r.num("points1") + r.num("points2")));
			out.put("ap_type", mileage(m) ? "03" : "02");
			return;
		}

		modelChanges.values().remove(r);
		m.put("idm", q.getOrDefault("idm", ""));
		deliver(q, CardImage.issued(m.get("card"), mileage(m), r.num("balance"), r.num("points1"), r.num("points2")),
				out);
		out.put("next_id", DONE_ID);
	}

	//-------------------------------------------------------------
	// Points
	//-------------------------------------------------------------
	private void downloadPoints(Rec m, byte[] image, Map<String, String> q, Map<String, String> out)
	{
		int amount = toInt(q.get("dl_point"));

		if (amount <= 0 || amount % 100 != 0)
		{
			throw new Fail("KZMA06", "ダウンロードするポイント数が不正です");
		}

		if (amount > m.num("dl_point"))
		{
			throw new Fail("KZMA03", "ダウンロードできるポイントが不足しています");
		}

		byte[] next = image.clone();
		CardImage.setPoints(next, 0, CardImage.points(next, 0) + amount);
		int rest = m.num("dl_point") - amount;
		m.put("dl_point", rest);
		m.put("dl_nearest_point", Math.min(rest, m.num("dl_nearest_point")));
		m.points.add(0, new String[] { today("yyyy/MM/dd"), "ポイントダウンロード", String.valueOf(amount) });
		deliver(q, next, out);
		out.put("dl_enable_point_0", String.valueOf(rest));
	}

	// E-money download: the amount (yen) from the member's downloadable value onto the chip
	private void downloadValue(Rec m, byte[] image, Map<String, String> q, Map<String, String> out)
	{
		int amount = toInt(q.get("dl_value"));
		int balance = CardImage.balance(image) + amount;

		if (amount <= 0 || amount > m.num("dl_value"))
		{
			throw new Fail("KZMA03", "ダウンロードできるWAONが不足しています");
		}

		if (amount > m.num("t1_chrg_lmt") || balance > m.num("rem_val_lmt"))
		{
			throw new Fail("KZMA07", "残高上限を超えます");
		}

		byte[] next = image.clone();
		CardImage.setBalance(next, balance);
		m.put("dl_value", m.num("dl_value") - amount);
		addTrade(m, "01", amount);
		deliver(q, next, out);
	}

	private static void depositInfo(Rec m, Map<String, String> out)
	{
		out.put("min_dep_rate", m.get("min_dep_rate"));
		out.put("srv_dep_point", m.get("srv_dep_point"));
		out.put("dep_enable_point", String.valueOf(Math.max(0, m.num("dep_limit") - m.num("srv_dep_point"))));
		out.put("apply_lmt_day", m.get("apply_lmt_day"));
	}

	// Takes the points from the older bucket (S) first, then from R
	private void depositPoints(Rec m, byte[] image, Map<String, String> q, Map<String, String> out)
	{
		int amount = toInt(q.get("dep_point_point"));
		int unit = Math.max(1, m.num("min_dep_rate"));
		int older = CardImage.points(image, 1);
		int newer = CardImage.points(image, 0);

		if (amount <= 0 || amount % unit != 0)
		{
			throw new Fail("KZMA06", "交換するポイント数が不正です");
		}

		if (amount > m.num("dep_limit") - m.num("srv_dep_point") || amount > older + newer)
		{
			throw new Fail("KZMA03", "ポイントが不足しています");
		}

		byte[] next = image.clone();
		int fromOlder = Math.min(Math.max(older, 0), amount);
		CardImage.setPoints(next, 1, older - fromOlder);
		CardImage.setPoints(next, 0, newer - (amount - fromOlder));
		m.put("srv_dep_point", m.num("srv_dep_point") + amount);
		m.points.add(0, new String[] { today("yyyy/MM/dd"), "ポイント交換", String.valueOf(-amount) });
		deliver(q, next, out);
	}

	// One page of a history list, newest first, with next_flg "1" while rows remain
	private void page(List<String[]> rows, Map<String, String> q, Map<String, String> out, String... keys)
	{
		int first = Math.max(0, toInt(q.get("page_no"))) * pageSize;

		for (int i = 0; i < pageSize && first + i < rows.size(); i++)
		{
			for (int k = 0; k < keys.length; k++)
			{
				out.put(keys[k] + i, rows.get(first + i)[k]);
			}
		}

		out.put("next_flg", first + pageSize < rows.size() ? "1" : "0");
	}

	//-------------------------------------------------------------
	// Trades by trade_auth_code: 29110 lookup, 27110 payment, 28110 cancel
	//-------------------------------------------------------------
	private void trade(String id, Map<String, String> q, byte[] image, Map<String, String> out)
	{
		Rec t = trades.get(q.getOrDefault("trade_auth_code", ""));

		if (t == null)
		{
			throw new Fail("KZMA04", "取引認証コードが見つかりません");
		}

		if ("1".equals(t.get("used")))
		{
			throw new Fail("KZMA05", "この取引は処理済みです");
		}

		String type = t.get("type");
		boolean cancel = "10".equals(type);
		Rec m = members.get(q.get("waon_no"));
		int balance = image != null ? CardImage.balance(image) : (m != null ? m.num("last_balance") : 0);
		int val = t.num("val");
		int charge = (!cancel && !"01".equals(type) && balance < val) ? t.num("charge") : 0;
		int after = cancel ? balance + val : balance + charge - val;

		if (after < 0)
		{
			throw new Fail("KZMA03", "残高が不足しています");
		}

		if ("29110".equals(id))
		{
			out.put("trade_val", String.valueOf(val));
			out.put("charge_val", String.valueOf(charge));
			out.put("trade_aft_rem_val", String.valueOf(after));
			out.put("trade_type", type);
			out.put("order_no", t.get("order"));
			return;
		}

		if (cancel != "28110".equals(id))
		{
			throw new Fail("KZMA06", "取引の種類が違います");
		}

		if (m == null)
		{
			m = member(q);
		}

		if (after > m.num("rem_val_lmt"))
		{
			throw new Fail("KZMA07", "残高上限を超えます");
		}

		byte[] next = need(image).clone();
		CardImage.setBalance(next, after);
		t.put("used", "1");

		if (cancel)
		{
			addTrade(m, "03", val);
			out.put("cancel_val", String.valueOf(val));
		}
		else
		{
			if (charge > 0)
			{
				addTrade(m, "01", charge);
			}

			addTrade(m, "02", val);
			out.put("trade_val", String.valueOf(val));
			out.put("charge_val", String.valueOf(charge));
			out.put("trade_type", type);
		}

		deliver(q, next, out);
	}

	private static void addTrade(Rec m, String kind, int value)
	{
		m.trades.add(0, new String[] { today("yyyy/MM/dd HH:mm"), kind, String.valueOf(value) });
	}

	//-------------------------------------------------------------
	// Balance limits
	//-------------------------------------------------------------
	private static void limits(Rec m, Map<String, String> out)
	{
		out.put("chng_bef_balance_limit", m.get("rem_val_lmt"));
		out.put("chng_bef_charge_limit", m.get("t1_chrg_lmt"));
		out.put("chng_aft_balance_limit", m.get("aft_rem_val_lmt"));
		out.put("chng_aft_charge_limit", m.get("aft_t1_chrg_lmt"));
	}

	private static void changeLimits(Rec m, Map<String, String> q, Map<String, String> out)
	{
		m.put("rem_val_lmt", m.get("aft_rem_val_lmt"));
		m.put("t1_chrg_lmt", m.get("aft_t1_chrg_lmt"));
		out.put("user_inf", userInf(m, q.get("reserve1")));
	}

	//-------------------------------------------------------------
	// Helpers
	//-------------------------------------------------------------
	private Rec member(Map<String, String> q)
	{
		Rec m = members.get(q.getOrDefault("waon_no", ""));

		if (m == null)
		{
			throw new Fail("KZMA02", "会員情報が見つかりません");
		}

		return m;
	}

	// A mileage member's card runs in status 03, any other in status 02
	private static boolean mileage(Rec m)
	{
		return !m.get("jmb_no").isEmpty();
	}

	private static byte[] need(byte[] image)
	{
		if (image == null)
		{
			throw new Fail("KZMA06", "カード情報がありません");
		}

		return image;
	}

	// A value that goes back inside user_inf or a response must not break its separators
	private static String required(Map<String, String> q, String key)
	{
		String value = q.get(key);

		if (value == null || value.matches(".*[;&\"].*"))
		{
			throw new Fail("KZMA06", "入力内容が不正です(" + key + ")");
		}

		return value;
	}

	private String newNumber()
	{
		String number = String.format("%012d", random.nextLong() & 0xffffffffffL);
		numbers.add(number);
		return number;
	}

	private static String today(String pattern)
	{
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern(pattern));
	}

	static int toInt(String text)
	{
		try
		{
			return Integer.parseInt(text.trim());
		}
		catch (RuntimeException e)
		{
			return 0;
		}
	}
}
