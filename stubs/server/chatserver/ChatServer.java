/*
 * Replacement for the app's server, written from the client's code (RequestFactoryAndroid and the
 * parsers of each reply): its HTTP API, a small HTTP/1.1 server on a plain ServerSocket. Every reply is built from the
 * shared in-memory State and the request. Run: java -cp OUT chatserver.ChatServer [httpPort [socketPort]];
 * tests call ChatServer.start() (one server per JVM). The socket part is chatserver.SocketServer.
 */
package chatserver;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Every member is static, so one JVM holds one server and one State. reply() runs every API call
 * while holding that State's monitor, so those calls never interleave.
 */
public class ChatServer
{
	/**
	 * The number of coins AddPhotoResponse debits. The login document also sends it to the client
	 * as upload-photo-cost.
	 */
	public static final int		UPLOAD_PHOTO_COST	= 10;
	/**
	 * Caps GetChatResponse at the newest 50 messages. It is also sent as max-public-messages and
	 * max-game-messages.
	 */
	public static final int		MAX_MESSAGES		= 50;
	/**
	 * The same number goes into the login document's version attribute, the bubblemanifest tag,
	 * the bubbles.bar header and the settings build label "[1.0.3]". Changing it changes all four.
	 */
	static final int			MANIFEST_VERSION	= 3;

	/**
	 * Null until start(int, int) sets it, and start uses it as the already-running flag. Nothing
	 * resets it.
	 */
	private static State		sState;
	/**
	 * Ends in "/funchat/". Every generated URL (images, media, upload, game pages) is built from
	 * it, and AddPhotoResponse only accepts photo URLs that start with it.
	 */
	private static String		sBase;
	private static int			sSocketPort;
	/**
	 * Holds SmashGrams by product id so png() can draw their text and send() can attach them.
	 * png() runs outside the State lock, which is why this map is synchronized; entries are never
	 * removed.
	 */
	private static final Map<String, State.Product>	sRendered	= Collections.synchronizedMap(new HashMap<String, State.Product>());
	/**
	 * Maps a device udid to the last session id issued for it. It is only used in login(), which
	 * runs under the State lock, so a plain HashMap is enough.
	 */
	private static final Map<String, String>		sUdids		= new HashMap<String, String>();

	/** A refused request: becomes <error code msg/>. */
	static class Fail extends RuntimeException
	{
		/**
		 * Written as the code attribute of the error element; the message becomes msg.
		 */
		final int	mCode;

		Fail(int inCode, String inMsg)
		{
			super(inMsg);
			mCode = inCode;
		}
	}

	public static void main(String[] inArgs) throws IOException, InterruptedException
	{
		// The first argument sets the HTTP port (default 18480) and the second sets the socket
		// port (default 18481).
		start(inArgs.length > 0 ? Integer.parseInt(inArgs[0]) : 18480, inArgs.length > 1 ? Integer.parseInt(inArgs[1]) : 18481);
		System.out.println("ChatServer listening on " + sBase + " (socket port " + sSocketPort + ")");
		// Blocks forever, so the JVM stays up even though every server thread is a daemon.
		Thread.currentThread().join();	// the server threads are daemons
	}

	public static State start() throws IOException
	{
		return start(18480, 18481);
	}

	/** Starts the HTTP server and, when present, chatserver.SocketServer; later calls return the running state. */
	public static synchronized State start(int inHttpPort, int inSocketPort) throws IOException
	{
		// A repeat call ignores its port arguments and returns the first State.
		if (sState != null)
		{
			return sState;
		}
		// png() and smashText() draw with BufferedImage and Graphics2D, and headless mode lets
		// them work without a display.
		System.setProperty("java.awt.headless", "true");
		// Binds only the loopback address, with a backlog of 50. A taken port throws here, before
		// any static field is set, so a later call can try again.
		ServerSocket server = new ServerSocket(inHttpPort, 50, InetAddress.getByName("127.0.0.1"));
		sBase = "http://127.0.0.1:" + inHttpPort + "/funchat/";
		sSocketPort = inSocketPort;
		sState = new State();
		// Uses one thread per connection plus one for the accept loop. Daemon threads do not keep
		// the JVM alive.
		ExecutorService pool = Executors.newCachedThreadPool(r -> {
			Thread thread = new Thread(r, "chatserver-http");
			thread.setDaemon(true);
			return thread;
		});
		// The accept loop takes one pool thread for good. A failed accept is printed and the loop
		// goes on.
		pool.execute(() -> {
			while (true)
			{
				try
				{
					Socket socket = server.accept();
					pool.execute(() -> serve(socket));
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		});
		try
		{
			// Loads the socket server by reflection, so this class also runs without it. It needs
			// a public (State, int) constructor and a public no-argument start(). An exception
			// thrown inside either one arrives as InvocationTargetException and is rethrown with
			// its cause. The HTTP server and sState are already live by then, so a later start()
			// returns that state without retrying.
			Class<?> socketServer = Class.forName("chatserver.SocketServer");
			socketServer.getMethod("start").invoke(socketServer.getConstructor(State.class, int.class).newInstance(sState, inSocketPort));
		}
		catch (ClassNotFoundException e)
		{
			System.err.println("ChatServer: no chatserver.SocketServer, HTTP only");
		}
		catch (ReflectiveOperationException e)
		{
			throw new IOException("SocketServer failed to start", e.getCause() != null ? e.getCause() : e);
		}
		return sState;
	}

	public static State state()
	{
		// Null before start() has run.
		return sState;
	}

	/** Absolute URL of a generated image; see png() for how the name picks colour and size. */
	public static String image(String inName)
	{
		return sBase + "img/" + inName + ".png";
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	//	transport

	private static String line(InputStream inIn) throws IOException
	{
		// Reads one byte at a time up to '\n' and drops every '\r'. Each byte becomes one char, so
		// bytes above 127 come out as Latin-1 characters. If the stream ends first it throws
		// EOFException, and serve() drops that silently.
		StringBuilder sb = new StringBuilder();
		for (int c = inIn.read(); c != '\n'; c = inIn.read())
		{
			if (c < 0)
			{
				throw new EOFException();
			}
			sb.append(c == '\r' ? "" : (char) c);
		}
		return sb.toString();
	}

	/**
	 * One request per connection. The reply goes out in a single write: the client sizes its read
	 * buffer from available() right after the headers (bubble manifest, images), so a body sent after
	 * the headers would be read as empty.
	 */
	private static void serve(Socket inSocket)
	{
		// try-with-resources closes the socket after the reply or after any failure, which matches
		// the Connection: close header.
		try (Socket socket = inSocket)
		{
			// A read that stalls for 40 seconds throws SocketTimeoutException, which is caught
			// below and printed.
			socket.setSoTimeout(40000);
			InputStream in = new BufferedInputStream(socket.getInputStream());
			OutputStream os = socket.getOutputStream();
			// request[1] is the request target. A request line with no space gives
			// ArrayIndexOutOfBoundsException, which ends the connection with no reply.
			String[] request = line(in).split(" ");
			Map<String, String> headers = new HashMap<String, String>();
			// Reads headers until the blank line. Names are trimmed and lowercased, and a repeated
			// header keeps its last value. A line without ':' gets the name "" and keeps the whole
			// line as its value.
			for (String h = line(in); !h.isEmpty(); h = line(in))
			{
				headers.put(h.substring(0, Math.max(0, h.indexOf(':'))).trim().toLowerCase(), h.substring(h.indexOf(':') + 1).trim());
			}
			// Clients that send Expect: 100-continue hold back the body until this interim reply,
			// so it must go out before the body is read.
			if ("100-continue".equalsIgnoreCase(headers.get("expect")))
			{
				os.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			}
			// Reads exactly Content-Length bytes, so a body without that header is read as empty.
			// readNBytes returns fewer bytes if the peer closes early.
			byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
			// The path is decoded by getPath. The query stays raw so that form() decodes it
			// exactly once.
			String path = URI.create(request[1]).getPath(), query = URI.create(request[1]).getRawQuery();
			// "/funchat/" is 9 characters. Both "/funchat/GetUserResponse.xml" and
			// "/GetUserResponse.xml" become "GetUserResponse.xml".
			path = path.startsWith("/funchat/") ? path.substring(9) : path.substring(1);
			String type = "text/xml; charset=utf-8";
			byte[] out;
			// For example, "img/p12.png" gives png("p12"): the name between "img/" and ".png".
			if (path.startsWith("img/") && path.endsWith(".png"))
			{
				out = png(path.substring(4, path.length() - 4));
				type = "image/png";
			}
			else if (path.startsWith("media/") && sState.mMedia.containsKey(path.substring(6)))
			{
				out = sState.mMedia.get(path.substring(6));
				type = "image/jpeg";
			}
			else if (path.equals("bubbles.bar"))
			{
				out = bar();
				type = "application/octet-stream";
			}
			else if (path.startsWith("games/") && path.endsWith("/index.html"))
			{
				out = page(path.substring(6, path.length() - 11)).getBytes(StandardCharsets.UTF_8);
				type = "text/html; charset=utf-8";
			}
			else
			{
				// The TapJoy callback carries its fields in the query string. An upload body is
				// raw JPEG bytes, so its form starts empty. Every other request is read as a
				// form-encoded body, and its query string is ignored.
				Map<String, String> form = form(path.equals("TapJoyCreditUser.xml") ? query
					: path.equals("upload") ? "" : new String(body, StandardCharsets.UTF_8));
				if (path.equals("upload"))
				{
					// The uploader names its session in a "SubId" header, which was lowercased
					// above.
					form.put("sid", headers.get("subid"));
				}
				out = reply(path, form, body).getBytes(StandardCharsets.UTF_8);
			}
			// The status is always 200; refusals travel inside the XML as an error element.
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			reply.write(("HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + out.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			reply.write(out);
			os.write(reply.toByteArray());
			os.flush();
		}
		catch (IOException | RuntimeException e)
		{
			// EOFException means the client closed before sending a full line, so it is not
			// logged.
			if (!(e instanceof EOFException))
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * A null input (a request with no query string) gives an empty map. Pairs without '=' or with
	 * an empty key are dropped, and a repeated key keeps its first value. For example,
	 * "a=1&a=2&b=x%20y" gives {a=1, b="x y"}. A malformed %-escape throws
	 * IllegalArgumentException, which ends the connection in serve() with no reply.
	 */
	static Map<String, String> form(String inBody)
	{
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : inBody == null ? new String[0] : inBody.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0 && !form.containsKey(pair.substring(0, eq)))
			{
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static String reply(String inPath, Map<String, String> inForm, byte[] inBody)
	{
		try
		{
			// Holding the State monitor makes each API call atomic against all others. A Fail
			// thrown partway keeps any changes made before the failing check.
			synchronized (sState)
			{
				String inner = api(inPath, inForm, inBody);
				// Only the login document starts with its own <response ...> root, which carries a
				// version attribute. Every other result is wrapped here.
				return inner.startsWith("<response") ? inner : "<response>" + inner + "</response>";
			}
		}
		catch (Fail f)
		{
			// For example, an unknown sid gives <response><error code="1" msg="Please log in
			// again."/></response>. Other runtime exceptions, such as NumberFormatException from
			// parseInt, are not caught here; they reach serve(), which closes the connection with
			// no reply.
			return "<response>" + tag("error", "code", f.mCode, "msg", f.getMessage()) + "</response>";
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	//	XML building

	static String esc(Object inValue)
	{
		// '&' is replaced first so that the entities added after it are not escaped again.
		// Apostrophes stay as they are because every attribute is double-quoted. A null becomes
		// the text "null".
		return String.valueOf(inValue).replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** "<name k1="v1" ...>" (null values are left out); tag() closes it at once. */
	static String open(String inName, Object... inPairs)
	{
		StringBuilder sb = new StringBuilder("<").append(inName);
		// Reads pairs two at a time, so callers must pass an even number of arguments. Keys are
		// written unescaped and values escaped. For example, open("a", "x", 1, "y", null) gives <a
		// x="1">.
		for (int i = 0; i < inPairs.length; i += 2)
		{
			if (inPairs[i + 1] != null)
			{
				sb.append(' ').append(inPairs[i]).append("=\"").append(esc(inPairs[i + 1])).append('"');
			}
		}
		return sb.append('>').toString();
	}

	static String tag(String inName, Object... inPairs)
	{
		String open = open(inName, inPairs);
		// Swaps the final '>' for "/>": tag("award", "id", "7") gives <award id="7"/>.
		return open.substring(0, open.length() - 1) + "/>";
	}

	static String wrap(String inName, CharSequence inBody, Object... inPairs)
	{
		// The body goes in unescaped, so callers pass XML that is already built, or plain numbers.
		return open(inName, inPairs) + inBody + "</" + inName + ">";
	}

	/** The §2.4.1 attributes of a user as seen by inViewer, starting with id and name. */
	private static Object[] userPairs(State.User inUser, State.User inViewer)
	{
		// A block in either direction turns off canmessage for this viewer.
		boolean blocked = inUser.mBlocked.contains(inViewer.mId) || inViewer.mBlocked.contains(inUser.mId);
		boolean self = inUser == inViewer;
		// relation is 4 when the viewer lists this user as a friend, otherwise 0. assets counts
		// owned products plus photos. loginDocument relies on id and name being the first four
		// elements and cuts them off.
		return new Object[] {"id", inUser.mId, "name", inUser.mName, "image", image("p" + inUser.mAvatarId), "age", inUser.mAge,
			"location", "", "assets", inUser.mOwned.size() + inUser.mPhotos.size(), "friends", inUser.mFriends.size(),
			"relation", inViewer.mFriends.contains(inUser.mId) ? 4 : 0, "canmessage", !self && !blocked, "canMessage", !self && !blocked,
			"canblock", !self, "online", inUser.mOnline, "gender", inUser.mGender, "posts", inUser.mPosts, "followers", inUser.mFollowers,
			"bubble", inUser.mBubble, "real", inUser.mReal, "device", inUser.mDevice, "join", inUser.mJoin, "login", inUser.mLogin,
			"favgame", inUser.mFavGame, "games", inUser.mGames, "wins", inUser.mWins, "smashes", inUser.mSmashes,
			"earnings", inUser.mEarnings, "admin", false};
	}

	private static String awards(State.User inUser)
	{
		StringBuilder awards = new StringBuilder();
		for (String id : inUser.mAwards)
		{
			awards.append(tag("award", "id", id));
		}
		return wrap("awards", awards);
	}

	private static String user(State.User inUser, State.User inViewer, boolean inWithAwards)
	{
		return wrap("user", inWithAwards ? awards(inUser) : "", userPairs(inUser, inViewer));
	}

	private static String product(State.Product inProduct)
	{
		// meta, imagehd and state are only written for photos. A product with no stored image gets
		// the generated "p" plus id picture. An empty sku or url is left out, and photorequired
		// appears only on avatars.
		boolean photo = inProduct.mKind.equals("photo");
		return tag("product", "id", inProduct.mId, "kind", inProduct.mKind, "name", inProduct.mName, "desc", inProduct.mDesc,
			"image", inProduct.mImage != null ? inProduct.mImage : image("p" + inProduct.mId), "coins", inProduct.mCoins,
			"sku", inProduct.mSku.isEmpty() ? null : inProduct.mSku, "url", inProduct.mUrl.isEmpty() ? null : inProduct.mUrl,
			"photorequired", inProduct.mKind.equals("avatar") ? "false" : null, "meta", photo ? inProduct.mMeta : null,
			"imagehd", photo ? inProduct.mImageHd : null, "state", photo ? inProduct.mState : null);
	}

	/**
	 * Recurses: an id that has an entry in mShelves is a nested list whose key reads "kind|name".
	 * For example, "avatar|Girls" becomes <products kind="avatar" name="Girls" ...> holding its
	 * own items, while a plain id becomes <product id="..."/>. A shelf key without '|' throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static String list(String inKind, String inName, Iterable<String> inIds)
	{
		StringBuilder sb = new StringBuilder();
		for (String id : inIds)
		{
			List<String> shelf = sState.mShelves.get(id);
			sb.append(shelf == null ? tag("product", "id", id) : list(id.split("\\|")[0], id.split("\\|")[1], shelf));
		}
		return wrap("products", sb, "kind", inKind, "name", inName, "desc", inName, "image", image("list-" + inKind));
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	//	the API: one case per file name of RequestFactoryAndroid

	private static State.User me(Map<String, String> inForm)
	{
		// Every call except sign-up and name or Facebook login needs a session known to the State;
		// an unknown one gives code 1.
		State.User me = sState.userBySid(inForm.get("sid"));
		if (me == null)
		{
			throw new Fail(1, "Please log in again.");
		}
		return me;
	}

	private static State.User other(String inId)
	{
		State.User user = sState.user(inId);
		if (user == null)
		{
			throw new Fail(3, "This user does not exist.");
		}
		return user;
	}

	private static void check(boolean inOk, int inCode, String inMsg)
	{
		if (!inOk)
		{
			throw new Fail(inCode, inMsg);
		}
	}

	private static String api(String inPath, Map<String, String> f, byte[] inBody)
	{
		State s = sState;
		// Defaults to "" so that lookups by id simply miss, rather than meet null.
		String id = f.getOrDefault("id", "");
		switch (inPath)
		{
			case "LoginResponse.xml":
				return login(f);
			case "TapJoyCreditUser.xml":
			{
				// The TapJoy callback puts the session id in snuid and the amount in currency. A
				// missing snuid fails as code 1, and a missing currency credits 0.
				s.credit(me(Map.of("sid", f.getOrDefault("snuid", ""))), Integer.parseInt(f.getOrDefault("currency", "0")));
				return "";
			}
			case "GetInboxResponse.xml":
				return inbox(me(f), id);
			case "GetChatResponse.xml":
			{
				State.User me = me(f);
				State.Chat chat = s.mChats.get(id);
				// The null test comes first, so chat is never dereferenced when the id is unknown.
				// A member who deleted the thread can still read it.
				check(chat != null && chat.mMembers.contains(me.mId), 7, "This conversation is not available.");
				// Reading a chat clears only this reader's unread count.
				chat.mUnread.put(me.mId, 0);
				StringBuilder users = new StringBuilder(), messages = new StringBuilder();
				for (String member : chat.mMembers)
				{
					users.append(user(s.user(member), me, false));
				}
				// For example, 73 messages give subList(23, 73): the newest 50.
				for (State.Message m : chat.mMessages.subList(Math.max(0, chat.mMessages.size() - MAX_MESSAGES), chat.mMessages.size()))
				{
					messages.append(tag("message", "id", m.mId, "user", m.mUser, "text", m.mText, "date", m.mDate, "bubble", m.mBubble,
						"image", m.mImage, "imagehd", m.mImageHd));
				}
				return wrap("chat", wrap("users", users) + wrap("messages", messages), "id", chat.mId);
			}
			case "SendMessageResponse.xml":
				return send(me(f), f);
			case "DeleteInboxItemResponse.xml":
			case "MarkItemReadResponse.xml":
			{
				State.User me = me(f);
				// Delete only hides the chat for this user through mDeleted; send() brings it back
				// when a new message arrives. Chat ids are checked before gift ids.
				boolean delete = inPath.startsWith("Delete");
				State.Chat chat = s.mChats.get(id);
				if (chat != null && chat.mMembers.contains(me.mId))
				{
					chat.mUnread.put(me.mId, 0);
					if (delete)
					{
						chat.mDeleted.add(me.mId);
					}
					return "";
				}
				for (State.Gift gift : me.mGifts)
				{
					if (gift.mId.equals(id))
					{
						gift.mUnread = false;
						if (delete)
						{
							// The method returns right after removing, so the for-each loop never
							// advances over a modified list.
							me.mGifts.remove(gift);
						}
						return "";
					}
				}
				throw new Fail(7, "This item is not in your inbox.");
			}
			case "ReportMessageResponse.xml":
				// Each report is stored as six strings; any form field that is absent is stored as
				// null.
				s.mReports.add(new String[] {me(f).mId, f.get("uid"), f.get("cid"), f.get("mid"), f.get("text"), f.get("image")});
				return "";
			case "GetUserResponse.xml":
			{
				State.User me = me(f);
				return user(other(f.get("userid")), me, true);
			}
			case "SearchUsersResponse.xml":
			{
				State.User me = me(f);
				String text = f.getOrDefault("text", "").trim().toLowerCase();
				// The search text is trimmed and lowercased and must have at least 3 characters.
				// It matches the user name or the real name.
				check(text.length() >= 3, 4, "Type at least 3 letters of the name.");
				StringBuilder users = new StringBuilder();
				int count = 0;
				for (State.User user : s.mUsers.values())
				{
					// The loop still walks every user, but output stops after 50 matches.
					if (count < 50 && (user.mName.toLowerCase().contains(text) || String.valueOf(user.mReal).toLowerCase().contains(text)))
					{
						users.append(user(user, me, false));
						count++;
					}
				}
				return wrap("users", users);
			}
			case "AddFriendResponse.xml":
			case "RemoveFriendResponse.xml":
			{
				State.User me = me(f), user = other(id);
				// other() runs first, so an unknown id fails with code 3 before the self check.
				check(user != me, 5, "You cannot befriend yourself.");
				// The follower count moves only when add or remove reports that the friend list
				// changed, so repeated adds or removes leave it alone.
				if (inPath.startsWith("Add") ? me.mFriends.add(user.mId) : me.mFriends.remove(user.mId))
				{
					user.mFollowers += inPath.startsWith("Add") ? 1 : -1;
				}
				return "";
			}
			case "BlockUserResponse.xml":
			{
				State.User me = me(f), user = other(id);
				check(user != me, 5, "You cannot block yourself.");
				// Only block=1 blocks; any other value, or none, unblocks.
				if ("1".equals(f.get("block")))
				{
					me.mBlocked.add(user.mId);
				}
				else
				{
					me.mBlocked.remove(user.mId);
				}
				return "";
			}
			case "PurchaseProductResponse.xml":
			{
				State.User me = me(f);
				State.Product product = s.mCatalogue.get(f.get("pid"));
				check(product != null, 6, "This item is not in the store.");
				// Products with an app-store sku cannot be bought here.
				check(product.mSku.isEmpty(), 6, "This item must be bought from the app store, and that payment was not made.");
				check(!me.mOwned.contains(product.mId), 6, "You already own this item.");
				// Coins are charged only when debit=1; without it the item is granted for free.
				// The item is added only after every check has passed.
				check(!"1".equals(f.get("debit")) || s.debit(me, product.mCoins), 6, "You do not have enough FunGold to buy this item.");
				me.mOwned.add(product.mId);
				return wrap("balance", String.valueOf(me.mBalance));
			}
			case "DeliverGiftResponse.xml":
				return gift(me(f), f);
			case "SetAvatarResponse.xml":
			{
				State.User me = me(f);
				State.Product avatar = s.mCatalogue.get(id);
				// The id must name a catalogue avatar that the user owns.
				check(avatar != null && avatar.mKind.equals("avatar") && me.mOwned.contains(id), 8, "You do not own this avatar.");
				me.mAvatarId = id;
				return "";
			}
			case "upload":
			{
				State.User me = me(f);
				// A JPEG starts with the bytes FF D8. The body is kept in memory and served back
				// by the media/ route in serve().
				check(inBody.length > 3 && (inBody[0] & 0xff) == 0xff && (inBody[1] & 0xff) == 0xd8, 9, "The photo is not a JPEG image.");
				String name = s.nextId() + ".jpg";
				s.mMedia.put(name, inBody);
				return tag("media", "url", sBase + "media/" + name, "user", me.mId);
			}
			case "AddPhotoResponse.xml":
			{
				State.User me = me(f);
				String url = f.getOrDefault("url", "");
				// The URL must be one this server issued. For sBase + "media/42.jpg", skipping
				// sBase plus the 6 characters of "media/" leaves the key "42.jpg".
				check(url.startsWith(sBase + "media/") && s.mMedia.containsKey(url.substring(sBase.length() + 6)), 9, "Upload the photo first.");
				// Coins are taken only after the URL check passes, so a bad URL costs nothing.
				check(s.debit(me, UPLOAD_PHOTO_COST), 6, "You do not have enough FunGold to add a photo.");
				// State 0 matters: send() only attaches a user's photos that are in state 0.
				State.Product photo = new State.Product(s.nextId(), "photo", "Photo", "", 0, "", "");
				photo.mImage = photo.mImageHd = url;
				me.mPhotos.add(photo);
				return wrap("photo", wrap("balance", String.valueOf(me.mBalance)), "id", photo.mId, "image", url, "imagehd", url, "state", 0);
			}
			case "RenderResponse.xml":
			{
				// Called only to require a valid session; the user is not used.
				me(f);
				String text = f.getOrDefault("text", "").trim();
				check(!text.isEmpty(), 10, "Type a message to make SmashGrams from.");
				StringBuilder photos = new StringBuilder();
				// The picture is derived from the text alone. For "hi" (length 2), w = 160 + 2 ×
				// 20 = 200, the three pictures are 200x150, 200x200 and 200x250, and their HD
				// versions are 400x300, 400x400 and 400x500.
				int hash = text.hashCode();
				for (int i = 0; i < 3; i++)
				{
					// >>> 8 keeps the value non-negative, so the remainder falls between 0 and
					// 359. Adding i × 120 spaces the three hues a third of the wheel apart, and
					// HSBtoRGB uses only the fraction of a hue above 1. The mask drops alpha so
					// that %06x gives exactly six digits.
					int rgb = Color.HSBtoRGB(((hash >>> 8) % 360 + i * 120) / 360f, 0.6f, 0.9f) & 0xffffff;
					int w = 160 + text.length() % 8 * 20;
					State.Product photo = new State.Product(s.nextId(), "photo", text, "", 0, "", "");
					// Builds a name of the form "smash-<id>-RRGGBB-WxH". png() reads the colour
					// and size from its tail and the product id from its second dash-separated
					// field.
					String name = String.format("smash-%s-%06x-%dx%d", photo.mId, rgb, w, w * (3 + i) / 4);
					photo.mImage = image(name);
					// Hex colour digits never include 'x', so this pattern can only match the size
					// part.
					photo.mImageHd = image(name.replaceFirst("-\\d+x\\d+", "-" + w * 2 + "x" + w * (3 + i) / 2));
					// The style digit right after "style=" is what png() reads. Semicolons in the
					// text become commas so the meta fields stay separate.
					photo.mMeta = "style=" + i + ";text=" + text.replace(";", ",");
					sRendered.put(photo.mId, photo);
					// The same attributes as a product, under a photo element.
					photos.append(product(photo).replaceFirst("<product", "<photo"));
				}
				return tag("error", "code", 0, "msg", "") + wrap("photos", photos);
			}
			case "ChoseRenderedPhotoResponse.xml":
			{
				State.User me = me(f);
				// Only a non-empty meta is required; each accepted choice adds one to the user's
				// smash count.
				check(!f.getOrDefault("meta", "").isEmpty(), 10, "No SmashGram was chosen.");
				me.mSmashes++;
				return "";
			}
			case "GetSettingsResponse.xml":
			{
				State.User me = me(f);
				StringBuilder accounts = new StringBuilder();
				for (State.Account a : me.mAccounts)
				{
					accounts.append(tag("property", "kind", "account", "type", 3, "id", a.mId, "name", a.mAddress, "location", a.mAddress,
						"verified", a.mVerified, "notify", a.mNotify));
				}
				accounts.append(tag("property", "kind", "action", "id", "add", "name", "Add Address", "value", ""));
				// A user whose gender is anything other than 2 is shown as Male.
				return wrap("settings", wrap("category", tag("property", "kind", "choice", "id", "gender", "name", "Gender",
						"value", me.mGender == 2 ? "Female" : "Male", "items", "Male,Female")
					+ tag("property", "kind", "realname", "id", "realname", "name", "Real Name", "value", me.mReal, "desc", "Shown on your profile"),
					"title", "About You")
					+ wrap("category", accounts, "title", "Linked Accounts")
					+ wrap("category", tag("property", "kind", "action", "id", "build", "name", "[1.0." + MANIFEST_VERSION + "]", "value", ""),
						"title", "Build Version"));
			}
			case "SetSettingResponse.xml":
			{
				State.User me = me(f);
				String value = f.getOrDefault("value", "").trim();
				if (id.equals("gender"))
				{
					check(value.equals("Male") || value.equals("Female"), 11, "Choose Male or Female.");
					me.mGender = value.equals("Male") ? 1 : 2;
				}
				else
				{
					// The only other setting that can change is realname, which may be empty or up
					// to 40 characters after trimming.
					check(id.equals("realname") && value.length() <= 40, 11, "This setting cannot be changed.");
					me.mReal = value;
				}
				return "";
			}
			case "AddLinkedAccount.xml":
			{
				State.User me = me(f);
				String address = f.getOrDefault("address", "").trim();
				// Needs exactly one '@', no whitespace, and a dot after the '@'. The duplicate
				// check ignores case and covers every user, including this one.
				check(address.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"), 12, "This is not an e-mail address.");
				for (State.User user : s.mUsers.values())
				{
					for (State.Account a : user.mAccounts)
					{
						check(!a.mAddress.equalsIgnoreCase(address), 12, "This address is already linked to an account.");
					}
				}
				me.mAccounts.add(new State.Account(s.nextId(), address, "1".equals(f.get("notify"))));
				return "";
			}
			case "DeleteLinkedAccount.xml":
				// account() throws code 12 when the id is not this user's, so nothing is removed
				// in that case.
				me(f).mAccounts.remove(account(me(f), f.get("aid")));
				return "";
			case "SetLinkedAccountInfoResponse.xml":
				account(me(f), f.get("aid")).mNotify = "1".equals(f.get("notify"));
				return "";
			case "ResendLinkedAccountVerification.xml":
			{
				State.Account a = account(me(f), f.get("aid"));
				check(!a.mVerified, 12, "This address is already verified.");
				// Only this reply is built; the code sends no e-mail.
				return tag("error", "code", 0, "msg", "A verification e-mail has been sent to " + a.mAddress + ".");
			}
			case "PushNotificationTokenResponse.xml":
				me(f).mPushToken = f.get("token");
				return "";
			case "FindRoomResponse.xml":
			{
				State.User me = me(f);
				// The balance must cover the tier cost, but nothing is debited here.
				State.Tier tier = s.tier(f.get("room"));
				check(tier != null, 13, "This game level does not exist.");
				check(me.mBalance >= tier.mCost, 6, "You do not have enough FunGold to play at this level.");
				return wrap("room", s.findRoom(tier).mId);
			}
			default:
				// Any path not listed above, including a media name that is not stored, ends here.
				throw new Fail(14, "Unknown request " + inPath);
		}
	}

	private static State.Account account(State.User inMe, String inId)
	{
		for (State.Account a : inMe.mAccounts)
		{
			if (a.mId.equals(inId))
			{
				return a;
			}
		}
		throw new Fail(12, "This address is not linked to your account.");
	}

	/** A user reached by an address: rtype 1 is a user id, 3 an e-mail linked to an account. */
	private static State.User recipient(String inType, String inAddress)
	{
		// rtype 3 looks through every user's linked addresses, trimmed and ignoring case. rtype 1
		// is a direct user id, and any other rtype gives null. String.valueOf turns a missing
		// address into the text "null".
		for (State.User user : "3".equals(inType) ? sState.mUsers.values() : Collections.<State.User>emptyList())
		{
			for (State.Account a : user.mAccounts)
			{
				if (a.mAddress.equalsIgnoreCase(String.valueOf(inAddress).trim()))
				{
					return user;
				}
			}
		}
		return "1".equals(inType) ? sState.user(inAddress) : null;
	}

	private static String login(Map<String, String> f)
	{
		State s = sState;
		String name = f.getOrDefault("username", "").trim(), facebook = f.getOrDefault("facebookid", "");
		State.User user;
		// A gender field is what marks a sign-up; all other logins skip these checks.
		if (f.containsKey("gender"))
		{
			// Length limits are counted after trimming: 3 to 20 characters.
			check(name.length() >= 3, 2, "The user name needs at least 3 characters.");
			check(name.length() <= 20, 2, "The user name can have at most 20 characters.");
			check(f.get("gender").equals("1") || f.get("gender").equals("2"), 2, "Choose male or female.");
			check(facebook.isEmpty() || s.userByFacebook(facebook) == null, 2, "This Facebook account already has a user.");
			// signUp returning null is reported as the name being taken.
			user = s.signUp(name, f.getOrDefault("realname", ""), Integer.parseInt(f.get("gender")));
			check(user != null, 2, "The user name " + name + " is taken. Please choose another.");
			user.mFacebookId = facebook.isEmpty() ? null : facebook;
			user.mEmail = f.get("email");
			try
			{
				Calendar born = Calendar.getInstance();
				// Only years are compared, so someone born late in a year counts a year older
				// until their birthday. A missing or unparsable birthdate gives age 0.
				born.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(f.getOrDefault("birthdate", "")));
				user.mAge = Calendar.getInstance().get(Calendar.YEAR) - born.get(Calendar.YEAR);
			}
			catch (java.text.ParseException e)
			{
				user.mAge = 0;
			}
		}
		else if (!name.isEmpty())
		{
			user = s.userByName(name);
			check(user != null, 2, "Unknown user name " + name + ".");
		}
		else if (!facebook.isEmpty())
		{
			user = s.userByFacebook(facebook);
			// Code 100 is distinct, so the client can tell a Facebook id without a user apart from
			// other failures.
			check(user != null, 100, "No user has this Facebook account yet.");
		}
		else
		{
			// With no name and no Facebook id, the sid in the form must already be valid.
			user = me(f);
		}
		String udid = f.getOrDefault("udid", "");
		// Reuses the sid from the form, otherwise the last sid issued to this udid. null is passed
		// when neither exists. The resulting sid is then remembered for the udid.
		String sid = s.bind(f.getOrDefault("sid", "").isEmpty() ? sUdids.get(udid) : f.get("sid"), user);
		if (!udid.isEmpty())
		{
			sUdids.put(udid, sid);
		}
		user.mLogin = State.now();
		// For example, "ANDROID_Nexus" becomes "Android Nexus". A missing model gives "ANDROID".
		user.mDevice = f.getOrDefault("model", "ANDROID").replaceFirst("^ANDROID_", "Android ").trim();
		return loginDocument(user, sid);
	}

	private static String loginDocument(State.User inUser, String inSid)
	{
		State s = sState;
		// Opening the root here, with its version, is what stops reply() from wrapping it a second
		// time.
		StringBuilder sb = new StringBuilder(open("response", "version", MANIFEST_VERSION)).append("<properties>");
		// private-inbox-id -1, play-inbox-id 200 and all-categories-id 100 are the ids that
		// inbox() treats specially.
		Object[] props = {"socket-url", "127.0.0.1", "socket-port", sSocketPort, "upload-url", sBase + "upload", "imageserver", "",
			"all-categories-id", 100, "play-inbox-id", 200, "private-inbox-id", -1, "user-bubble-id", State.DEFAULT_BUBBLE,
			"max-public-messages", MAX_MESSAGES, "max-game-messages", MAX_MESSAGES, "upload-photo-cost", UPLOAD_PHOTO_COST,
			"game-polling-fps", 10, "expletive-filter-public", 1, "expletive-filter-private", 0, "expletive-filter-games", 1,
			"min-username-len", 3, "max-username-len", 20, "min-realname-len", 0, "max-realname-len", 40};
		for (int i = 0; i < props.length; i += 2)
		{
			sb.append(tag("property", "name", props[i], "value", props[i + 1]));
		}
		sb.append("</properties><awards>");
		for (Map.Entry<String, String[]> award : s.mAwards.entrySet())
		{
			// Each award value holds the name at index 0 and the description at index 1.
			sb.append(tag("award", "id", award.getKey(), "name", award.getValue()[0], "desc", award.getValue()[1], "image", image("award-" + award.getKey())));
		}
		sb.append("</awards><blocked>");
		for (String id : inUser.mBlocked)
		{
			sb.append(wrap("id", id));
		}
		sb.append("</blocked><catalogue><products>");
		// The user's own photos are listed as catalogue products too, so their ids resolve on the
		// client.
		for (State.Product product : s.mCatalogue.values())
		{
			sb.append(product(product));
		}
		for (State.Product photo : inUser.mPhotos)
		{
			sb.append(product(photo));
		}
		sb.append("</products></catalogue><store><inventory>");
		for (Map.Entry<String, List<String>> list : s.mStore.entrySet())
		{
			sb.append(list(list.getKey().split("\\|")[0], list.getKey().split("\\|")[1], list.getValue()));
		}
		sb.append("</inventory>").append(tag("promo", "productid", "65", "image", image("promo-65"))).append("</store>");
		// Seeding in this order makes the bubble, avatar, pranks and photo lists always appear,
		// even when empty, in that order. Audio products are filed under pranks, and any other
		// kind is appended after them. Every owned id must exist in the catalogue, or mKind throws
		// NullPointerException.
		Map<String, List<String>> owned = new java.util.LinkedHashMap<String, List<String>>();
		for (String kind : new String[] {"bubble", "avatar", "pranks", "photo"})
		{
			owned.put(kind, new ArrayList<String>());
		}
		for (String id : inUser.mOwned)
		{
			String kind = s.mCatalogue.get(id).mKind;
			owned.computeIfAbsent(kind.equals("audio") ? "pranks" : kind, k -> new ArrayList<String>()).add(id);
		}
		for (State.Product photo : inUser.mPhotos)
		{
			owned.get("photo").add(photo.mId);
		}
		StringBuilder inventory = new StringBuilder(), friends = new StringBuilder();
		for (Map.Entry<String, List<String>> list : owned.entrySet())
		{
			String kind = list.getKey();
			// The list names come out as "My Bubbles", "My Avatars", "My Pranks" (already ending
			// in s) and "My Photos".
			inventory.append(list(kind, "My " + Character.toUpperCase(kind.charAt(0)) + kind.substring(1) + (kind.endsWith("s") ? "" : "s"), list.getValue()));
		}
		for (String id : inUser.mFriends)
		{
			friends.append(user(s.user(id), inUser, false));
		}
		Object[] pairs = userPairs(inUser, inUser);
		Object[] head = {"id", inSid, "userid", inUser.mId, "name", inUser.mReal, "username", inUser.mName, "balance", inUser.mBalance,
			"avatarid", inUser.mAvatarId};
		// Drops userPairs' first four entries (id and name) so the subscriber's id attribute is
		// the session id and its name is the real name. For example, 12 head entries plus 52 − 4
		// pair entries give 60.
		Object[] all = Arrays.copyOf(head, head.length + pairs.length - 4);
		System.arraycopy(pairs, 4, all, head.length, pairs.length - 4);
		sb.append(wrap("subscriber", wrap("inventory", inventory) + wrap("friends", friends) + awards(inUser), all));
		sb.append("<games>");
		for (State.Game game : s.mGames.values())
		{
			StringBuilder tiers = new StringBuilder();
			for (State.Tier tier : game.mTiers)
			{
				tiers.append(tag("tier", "id", tier.mId, "name", tier.mName, "cost", tier.mCost));
			}
			// Both the path and help URLs are served by page(), which names the page after the
			// game in the first path segment.
			sb.append(wrap("game", tiers, "id", game.mId, "name", game.mName, "path", sBase + "games/" + game.mId + "/index.html",
				"help", sBase + "games/" + game.mId + "/help/index.html", "logo", image("game-" + game.mId), "background", image("bg-" + game.mId),
				"landscape", 0, "challenge", true, "type", game.mType, "chat", true));
		}
		sb.append("</games>").append(tag("bubblemanifest", "version", MANIFEST_VERSION, "url", sBase + "bubbles.bar"));
		synchronized (s)
		{
			if (inUser.mUserMessage != null)
			{
				sb.append(tag("usermsg", inUser.mUserMessage));
				inUser.mUserMessage = null;
			}
		}
		return sb.append("</response>").toString();
	}

	private static String inbox(State.User inMe, String inId)
	{
		State s = sState;
		StringBuilder sb = new StringBuilder();
		String name = "Inbox";
		// The private inbox sorts chats by their last message id as a number, newest first. Every
		// chat needs at least one message; send() adds one to each chat it creates.
		if (inId.equals("-1"))
		{
			List<State.Chat> chats = new ArrayList<State.Chat>(s.mChats.values());
			chats.sort((a, b) -> Integer.compare(Integer.parseInt(b.mMessages.get(b.mMessages.size() - 1).mId),
				Integer.parseInt(a.mMessages.get(a.mMessages.size() - 1).mId)));
			for (State.Chat chat : chats)
			{
				// Chats this user is not in, or has deleted, are skipped.
				if (!chat.mMembers.contains(inMe.mId) || chat.mDeleted.contains(inMe.mId))
				{
					continue;
				}
				State.Message last = chat.mMessages.get(chat.mMessages.size() - 1);
				List<String> names = new ArrayList<String>();
				State.User first = null, gone = null;
				for (String member : chat.mMembers)
				{
					State.User user = s.user(member);
					if (user != inMe)
					{
						names.add(user.mName);
						first = first == null ? user : first;
						// If any other member deleted the thread, the description announces the
						// last such member instead of showing the last message.
						gone = chat.mDeleted.contains(member) ? user : gone;
					}
				}
				sb.append(tag("item", "kind", "chat", "id", chat.mId, "name", String.join(", ", names),
					"desc", gone != null ? gone.mName + " has deleted this thread." : last.mText, "date", last.mDate,
					"image", image("p" + first.mAvatarId), "unread", chat.mUnread.getOrDefault(inMe.mId, 0), "private", true));
			}
			// Gifts come after all chats, newest first, by walking the list backward.
			for (int i = inMe.mGifts.size() - 1; i >= 0; i--)
			{
				State.Gift gift = inMe.mGifts.get(i);
				State.User sender = s.user(gift.mSender);
				boolean audio = gift.mProduct.mKind.equals("audio");
				sb.append(tag("item", "kind", audio ? "audiogift" : "gift", "id", gift.mId, "name", gift.mProduct.mName,
					"desc", sender.mName + " sent you " + gift.mProduct.mName, "desc2", gift.mProduct.mDesc, "date", gift.mDate,
					"image", image("p" + gift.mProduct.mId), "unread", gift.mUnread ? 1 : 0, "private", true, "prank", audio,
					"url", audio ? gift.mProduct.mUrl : null, "senderid", sender.mId, "sendername", sender.mName,
					"senderimage", image("p" + sender.mAvatarId), "sendermsg", gift.mMsg, "prompt", "Say thanks"));
			}
		}
		else
		{
			// An id with a room but no inbox list falls back to the all-categories list "100". The
			// title is the category's name, "Play" for 200, or "Chat".
			State.Room category = s.room(inId);
			List<State.Room> rooms = s.mInboxes.get(inId);
			if (rooms == null && category != null)
			{
				inId = "100";
				rooms = s.mInboxes.get(inId);
			}
			name = category != null && category.mKind.equals("catg") ? category.mName : inId.equals("200") ? "Play" : "Chat";
			int unread = 0;
			for (State.Chat chat : s.mChats.values())
			{
				// The total counts unread messages in this user's undeleted chats plus unread
				// gifts. It is shown only on the room item with id "-1".
				unread += chat.mMembers.contains(inMe.mId) && !chat.mDeleted.contains(inMe.mId) ? chat.mUnread.getOrDefault(inMe.mId, 0) : 0;
			}
			for (State.Gift gift : inMe.mGifts)
			{
				unread += gift.mUnread ? 1 : 0;
			}
			// An id with neither a list nor a room gives an empty inbox.
			for (State.Room room : rooms == null ? Collections.<State.Room>emptyList() : rooms)
			{
				sb.append(tag("item", "kind", room.mKind, "id", room.mId, "name", room.mName, "desc", room.mDesc,
					"image", image(room.mGame != null ? "game-" + room.mGame.mId : "room-" + room.mId),
					"unread", room.mId.equals("-1") ? unread : 0, "private", false,
					"gameid", room.mGame != null ? room.mGame.mId : null));
			}
		}
		return wrap("inbox", sb, "id", inId, "name", name);
	}

	private static String send(State.User inMe, Map<String, String> f)
	{
		State s = sState;
		State.Chat chat = s.mChats.get(f.getOrDefault("chatid", ""));
		// A new member list is built only when chatid is unknown or the sender is not in that
		// chat.
		if (chat == null || !chat.mMembers.contains(inMe.mId))
		{
			List<String> members = new ArrayList<String>(Arrays.asList(inMe.mId));
			int count = Integer.parseInt(f.getOrDefault("numrecipients", "0"));
			for (int i = 0; i < count; i++)
			{
				State.User to = recipient(f.get("rtype" + i), f.get("raddr" + i));
				// Skips unknown addresses, repeated recipients and anyone who has blocked the
				// sender.
				if (to != null && !members.contains(to.mId) && !to.mBlocked.contains(inMe.mId))
				{
					members.add(to.mId);
				}
			}
			check(members.size() > 1, 15, "None of the recipients can receive your message.");
			chat = null;
			// Reuses a chat whose members are exactly this set; if several match, the last one in
			// iteration wins.
			for (State.Chat c : s.mChats.values())
			{
				chat = c.mMembers.size() == members.size() && c.mMembers.containsAll(members) ? c : chat;
			}
			if (chat == null)
			{
				chat = new State.Chat(s.nextId(), members);
				s.mChats.put(chat.mId, chat);
			}
		}
		String text = f.getOrDefault("text", "").trim(), image = null, imageHd = null;
		// A SmashGram is looked up first, and one of the sender's own photos with that id and
		// state 0 takes its place. With no attachment field, both lookups use a null key and find
		// nothing.
		State.Product photo = sRendered.get(f.get("attachment"));
		for (State.Product p : inMe.mPhotos)
		{
			photo = p.mId.equals(f.get("attachment")) && p.mState == 0 ? p : photo;
		}
		// A named attachment must be found, and a message needs text or a photo.
		check(photo != null || !f.containsKey("attachment"), 16, "This photo cannot be attached.");
		check(photo != null || !text.isEmpty(), 16, "Type a message first.");
		if (photo != null)
		{
			image = photo.mImage;
			imageHd = photo.mImageHd;
		}
		String bubble = f.getOrDefault("bubble", "");
		// The requested bubble is used only if the sender owns it; otherwise the sender's default
		// bubble is used.
		chat.mMessages.add(new State.Message(s.nextId(), inMe.mId, text, inMe.mOwned.contains(bubble) ? bubble : inMe.mBubble, image, imageHd));
		for (String member : chat.mMembers)
		{
			if (!member.equals(inMe.mId))
			{
				// Each other member gets one more unread message, and any deletion is undone, so
				// the thread reappears in their inbox.
				chat.mUnread.merge(member, 1, Integer::sum);
				chat.mDeleted.remove(member);
			}
		}
		chat.mDeleted.remove(inMe.mId);
		inMe.mPosts++;
		return tag("chat", "id", chat.mId);
	}

	private static String gift(State.User inMe, Map<String, String> f)
	{
		State s = sState;
		State.Product product = s.mCatalogue.get(f.get("id"));
		// The null test comes first inside the expression, so mKind is read only for a found
		// product. Coin products cannot be gifted.
		check(product != null && !product.mKind.equals("coin"), 6, "This item cannot be given.");
		check(product.mSku.isEmpty(), 6, "This item must be bought from the app store, and that payment was not made.");
		State.User to = recipient(f.get("rtype"), f.get("raddr"));
		check(to != null, 3, "Gifts can only be sent to members.");
		check(to != inMe, 3, "You cannot send a gift to yourself.");
		// The sender pays. An audio gift is not added to the recipient's products; its url is
		// delivered through the inbox item instead.
		check(s.debit(inMe, product.mCoins), 6, "You do not have enough FunGold to send this gift.");
		if (!product.mKind.equals("audio"))
		{
			to.mOwned.add(product.mId);
		}
		to.mGifts.add(new State.Gift(s.nextId(), product, inMe.mId, inMe.mName + " sent you " + product.mName + "!"));
		return wrap("balance", String.valueOf(inMe.mBalance));
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	//	files: the bubble manifest, images, game pages

	private static byte[] bar() throws IOException
	{
		StringBuilder xml = new StringBuilder(open("bubbles", "version", MANIFEST_VERSION));
		for (State.Product p : sState.mCatalogue.values())
		{
			if (p.mKind.equals("bubble"))
			{
				// Only bubble products are listed. Ids 63 and 65 get fixed rgba values and every
				// other bubble gets "000000ff".
				xml.append(tag("bubble", "id", p.mId, "rsrcid", p.mId, "rgba", Map.of("63", "402000ff", "65", "600030ff").getOrDefault(p.mId, "000000ff")));
			}
		}
		byte[] data = xml.append("</bubbles>").toString().getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Each value is written as a 4-byte big-endian int; the sixth one is the byte length of
		// the XML that follows.
		for (int v : new int[] {1, MANIFEST_VERSION, 1, 0, 28, data.length, 1})
		{
			out.writeInt(v);
		}
		out.write(data);
		out.write(0);	// the client's reader loses the last byte of a body
		return bytes.toByteArray();
	}

	/** A solid PNG; a name with -RRGGBB and -WxH parts gives its colour and size, others get both from the name. */
	private static byte[] png(String inName) throws IOException
	{
		// Matches "-RRGGBB", optionally followed by "-WxH", at the end of the name. For example,
		// "smash-42-RRGGBB-200x150" gives a 200x150 picture, while "p12" gives 64x64.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("-([0-9a-f]{6})(?:-(\\d{1,4})x(\\d{1,4}))?$").matcher(inName);
		boolean given = m.find();
		// Without a colour in the name, the hue is a 16-bit value mixed from the name's hash and
		// divided by 65536, so it falls in [0, 1). The same name always gets the same colour.
		int rgb = given ? Integer.parseInt(m.group(1), 16) : Color.HSBtoRGB(((inName.hashCode() * 0x9E3779B9) >>> 16) / 65536f, 0.5f, 0.85f);
		// A size of 0 becomes 1. A colour without a size gives 64 on each side.
		int w = given && m.group(2) != null ? Math.max(1, Integer.parseInt(m.group(2))) : 64;
		int h = given && m.group(3) != null ? Math.max(1, Integer.parseInt(m.group(3))) : 64;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int[] row = new int[w];
		Arrays.fill(row, rgb);
		for (int y = 0; y < h; y++)
		{
			img.setRGB(0, y, w, 1, row, 0, w);
		}
		// Text is drawn only while the SmashGram is still in sRendered, and it uses the style
		// digit stored in meta (0 to 2).
		State.Product smash = inName.startsWith("smash-") ? sRendered.get(inName.split("-")[1]) : null;
		if (smash != null)
		{
			smashText(img, smash.mName, smash.mMeta.charAt("style=".length()) - '0');
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/**
	 * Draws a SmashGram's text on its picture, in words wrapped to fit, centred; the styles: 0 plain
	 * white, 1 bold black, 2 italic white on a dark shadow.
	 */
	private static void smashText(BufferedImage inImg, String inText, int inStyle)
	{
		Graphics2D g = inImg.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		// Lines may fill at most 90% of the picture's width.
		int room = inImg.getWidth() * 9 / 10;
		List<String> lines = new ArrayList<String>();
		// Starts at a quarter of the picture's height and shrinks the font one point at a time
		// until the wrapped lines fit 90% of the width and the height. For example, a 200x150
		// picture starts at 37 points with 180 pixels of width.
		for (int size = inImg.getHeight() / 4;; size--)
		{
			g.setFont(new Font(Font.SANS_SERIF, new int[] {Font.PLAIN, Font.BOLD, Font.ITALIC}[inStyle], size));
			lines.clear();
			String line = "";
			int widest = 0;
			for (String word : inText.split("\\s+"))
			{
				// Greedy wrapping: a word goes on a new line when adding it would pass room. A
				// single word wider than room still gets its own line, and widest records it so
				// the font keeps shrinking.
				String longer = line.isEmpty() ? word : line + " " + word;
				if (!line.isEmpty() && g.getFontMetrics().stringWidth(longer) > room)
				{
					lines.add(line);
					longer = word;
				}
				line = longer;
				widest = Math.max(widest, g.getFontMetrics().stringWidth(line));
			}
			lines.add(line);
			// && binds tighter than ||, so at 8 points the loop stops whether or not the text
			// fits.
			if (size <= 8 || widest <= room && lines.size() * g.getFontMetrics().getHeight() <= inImg.getHeight() * 9 / 10)
			{
				break;
			}
		}
		FontMetrics fm = g.getFontMetrics();
		// Centres the block vertically; adding the ascent turns the top edge into the first
		// baseline.
		int y = (inImg.getHeight() - lines.size() * fm.getHeight()) / 2 + fm.getAscent();
		for (String line : lines)
		{
			int x = (inImg.getWidth() - fm.stringWidth(line)) / 2;
			if (inStyle == 2)
			{
				g.setColor(Color.DARK_GRAY);
				// The shadow is drawn first, 2 pixels down and right, so the white text lands on
				// top of it.
				g.drawString(line, x + 2, y + 2);
			}
			g.setColor(inStyle == 1 ? Color.BLACK : Color.WHITE);
			g.drawString(line, x, y);
			y += fm.getHeight();
		}
		g.dispose();
	}

	private static String page(String inPath)
	{
		// An unknown game id gives the title "Help".
		State.Game game = sState.game(inPath.split("/")[0]);
		String name = game == null ? "Help" : game.mName;
		// The page's script sends 'message=ready' through window.android once, on the first call
		// to messageDuplexer. The title is escaped.
		return "<!DOCTYPE html><html><head><title>" + esc(name) + "</title><script>var sent=false;"
			+ "function messageDuplexer(m){if(!sent&&window.android){sent=true;window.android.sendMessageToAndroid('message=ready');}}"
			+ "</script></head><body><h1>" + esc(name) + "</h1></body></html>";
	}
}
