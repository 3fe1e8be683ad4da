/*
 * Replacement for the app's server (written from the client's code): the in-memory state that the
 * HTTP API (ChatServer) and the socket server (SocketServer) share. Every public method locks this
 * object; code that changes a User, Chat or GameRoom field directly does so in synchronized (state).
 */
package chatserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class State
{
	public static final int		START_BALANCE	= 100;
	public static final String	DEFAULT_BUBBLE	= "61";
	public static final String	DEFAULT_AVATAR	= "201";
	public static final String	WELCOME_AWARD	= "aw1";

	public static class User
	{
		public final String			mId;
		public final String			mName;
		public String				mReal, mEmail, mFacebookId, mDevice, mJoin, mLogin, mPushToken;
		public String				mAvatarId	= DEFAULT_AVATAR, mBubble = DEFAULT_BUBBLE, mFavGame = "";
		public int					mGender, mAge, mBalance, mPosts, mFollowers, mGames, mWins, mSmashes, mEarnings;
		public boolean				mOnline;	// set by the socket server while the user has a session
		public Object[]				mUserMessage;	// <usermsg> attribute pairs (text, btn1, btn2, act1, act2, url), sent at the next login only
		public final Set<String>	mOwned = new LinkedHashSet<String>(), mFriends = new LinkedHashSet<String>(),
									mBlocked = new LinkedHashSet<String>(), mAwards = new LinkedHashSet<String>();
		public final List<Product>	mPhotos = new ArrayList<Product>();
		public final List<Account>	mAccounts = new ArrayList<Account>();
		public final List<Gift>		mGifts = new ArrayList<Gift>();

		User(String inId, String inName)
		{
			mId = inId;
			mName = inName;
		}
	}

	public static class Product
	{
		public final String	mId, mKind, mName, mDesc, mSku, mUrl;
		public final int	mCoins;
		public String		mImage, mImageHd, mMeta = "";
		public int			mState;

		Product(String inId, String inKind, String inName, String inDesc, int inCoins, String inSku, String inUrl)
		{
			mId = inId;
			mKind = inKind;
			mName = inName;
			mDesc = inDesc;
			mCoins = inCoins;
			mSku = inSku;
			mUrl = inUrl;
		}
	}

	public static class Tier
	{
		public final String	mId, mName;
		public final int	mCost;
		public final Game	mGame;

		Tier(Game inGame, String inId, String inName, int inCost)
		{
			mGame = inGame;
			mId = inId;
			mName = inName;
			mCost = inCost;
		}
	}

	public static class Game
	{
		public final String		mId, mName;
		public final int		mType, mSeats;
		public final List<Tier>	mTiers = new ArrayList<Tier>();

		Game(String inId, String inName, int inType, int inSeats)
		{
			mId = inId;
			mName = inName;
			mType = inType;
			mSeats = inSeats;
		}
	}

	/** An inbox entry of the lobby: a category (catg), a socket chat room (chat) or a room game (game). */
	public static class Room
	{
		public final String	mKind, mId, mName, mDesc;
		public final Game	mGame;

		Room(String inKind, String inId, String inName, String inDesc, Game inGame)
		{
			mKind = inKind;
			mId = inId;
			mName = inName;
			mDesc = inDesc;
			mGame = inGame;
		}
	}

	/** A P2W game room that findRoom hands out; the socket server fills and empties mPlayers. */
	public static class GameRoom
	{
		public final String			mId;
		public final Tier			mTier;
		public final Set<String>	mPlayers = new LinkedHashSet<String>();
		public boolean				mPlaying;

		GameRoom(String inId, Tier inTier)
		{
			mId = inId;
			mTier = inTier;
		}

		public boolean isOpen()
		{
			return !mPlaying && mPlayers.size() < mTier.mGame.mSeats;
		}
	}

	public static class Message
	{
		public final String	mId, mUser, mText, mDate, mBubble, mImage, mImageHd;

		Message(String inId, String inUser, String inText, String inBubble, String inImage, String inImageHd)
		{
			mId = inId;
			mUser = inUser;
			mText = inText;
			mDate = now();
			mBubble = inBubble;
			mImage = inImage;
			mImageHd = inImageHd;
		}
	}

	/** A private (HTTP polled) chat. */
	public static class Chat
	{
		public final String					mId;
		public final List<String>			mMembers;
		public final List<Message>			mMessages = new ArrayList<Message>();
		public final Map<String, Integer>	mUnread = new HashMap<String, Integer>();
		public final Set<String>			mDeleted = new LinkedHashSet<String>();

		Chat(String inId, List<String> inMembers)
		{
			mId = inId;
			mMembers = inMembers;
		}
	}

	public static class Gift
	{
		public final String		mId, mSender, mMsg, mDate;
		public final Product	mProduct;
		public boolean			mUnread = true;

		Gift(String inId, Product inProduct, String inSender, String inMsg)
		{
			mId = inId;
			mProduct = inProduct;
			mSender = inSender;
			mMsg = inMsg;
			mDate = now();
		}
	}

	public static class Account
	{
		public final String	mId, mAddress;
		public boolean		mVerified, mNotify;

		Account(String inId, String inAddress, boolean inNotify)
		{
			mId = inId;
			mAddress = inAddress;
			mNotify = inNotify;
		}
	}

	public final Map<String, Product>		mCatalogue = new LinkedHashMap<String, Product>();
	public final Map<String, List<String>>	mStore = new LinkedHashMap<String, List<String>>();	// "kind|name" → product ids or sub-lists
	public final Map<String, List<String>>	mShelves = new LinkedHashMap<String, List<String>>();	// sub-list "kind|name" → product ids
	public final Map<String, String[]>		mAwards = new LinkedHashMap<String, String[]>();		// id → name, desc
	public final Map<String, Game>			mGames = new LinkedHashMap<String, Game>();
	public final Map<String, Room>			mRooms = new LinkedHashMap<String, Room>();
	public final Map<String, List<Room>>	mInboxes = new LinkedHashMap<String, List<Room>>();
	public final Map<String, User>			mUsers = new LinkedHashMap<String, User>();
	public final Map<String, Chat>			mChats = new LinkedHashMap<String, Chat>();
	public final Map<String, GameRoom>		mGameRooms = new LinkedHashMap<String, GameRoom>();
	public final Map<String, User>			mSids = new HashMap<String, User>();
	public final Map<String, byte[]>		mMedia = new HashMap<String, byte[]>();
	public final List<String[]>				mReports = new ArrayList<String[]>();
	private int								mNextId = 1000;

	public State()
	{
		product("61", "bubble", "Classic", "The everyday bubble", 0, "", "");
		product("63", "bubble", "Sunny", "A bright yellow bubble", 25, "", "");
		product("65", "bubble", "Blossom", "A soft pink bubble", 50, "", "");
		product("201", "avatar", "Smiley", "A friendly face", 0, "", "");
		product("202", "avatar", "Cat", "Curious and calm", 20, "", "");
		product("203", "avatar", "Robot", "Beep boop", 40, "", "");
		String[] pranks = {"Burp", "Doorbell", "Giggle", "Whistle", "Drum Roll", "Applause"};
		for (int i = 0; i < pranks.length; i++)
		{
			String sound = String.format("embedded%02d.wav", 1 + i * 8);
			product(String.valueOf(301 + i), "audio", pranks[i], "Plays a sound on their phone", 5 + 5 * (i % 3), "", sound);
		}
		product("401", "coin", "100 FunGold", "A bag of FunGold", 0, "funchat.coins.100", "");
		product("402", "coin", "500 FunGold", "A chest of FunGold", 0, "funchat.coins.500", "");
		mStore.put("bubble|Bubbles", Arrays.asList("bubble|Classic", "bubble|Bright"));
		mShelves.put("bubble|Classic", Arrays.asList("61"));
		mShelves.put("bubble|Bright", Arrays.asList("63", "65"));
		mStore.put("avatar|Avatars", Arrays.asList("201", "202", "203"));
		mStore.put("pranks|Pranks", Arrays.asList("301", "302", "303", "304", "305", "306"));
		mStore.put("coin|FunGold", Arrays.asList("401", "402"));
		mStore.put("tapjoy|Free FunGold", new ArrayList<String>());
		mAwards.put("aw1", new String[] {"Welcome", "Joined the chat"});
		mAwards.put("aw2", new String[] {"Chatterbox", "Posted 10 messages"});
		mAwards.put("aw3", new String[] {"Winner", "Won a game"});
		Game lotto = game("g1", "Eye Lotto", 2, 4);
		tier(lotto, "t1", "Free", 0);
		tier(lotto, "t2", "10 FunGold", 10);
		tier(lotto, "t3", "50 FunGold", 50);
		Game race = game("g2", "Snap Race", 2, 2);
		tier(race, "t4", "Free", 0);
		tier(race, "t5", "25 FunGold", 25);
		Room lottoRoom = room("game", "601", "Eye Lotto", "Pick the lucky eye", lotto);
		Room raceRoom = room("game", "602", "Snap Race", "Fastest finger wins", race);
		Room games = room("catg", "110", "Game Rooms", "Play with others", null);
		mInboxes.put("100", new ArrayList<Room>(Arrays.asList(games,
			room("chat", "501", "Lobby", "Say hello to everyone", null),
			room("chat", "502", "Music", "Bands, songs and gigs", null),
			room("chat", "503", "Sports", "Scores and banter", null), lottoRoom,
			room("catg", "-1", "Private Chats", "Your conversations and gifts", null))));
		mInboxes.put("110", Arrays.asList(lottoRoom, raceRoom));
		mInboxes.put("200", Arrays.asList(lottoRoom, raceRoom));
	}

	private void product(String inId, String inKind, String inName, String inDesc, int inCoins, String inSku, String inUrl)
	{
		mCatalogue.put(inId, new Product(inId, inKind, inName, inDesc, inCoins, inSku, inUrl));
	}

	private Game game(String inId, String inName, int inType, int inSeats)
	{
		Game game = new Game(inId, inName, inType, inSeats);
		mGames.put(inId, game);
		return game;
	}

	private void tier(Game inGame, String inId, String inName, int inCost)
	{
		inGame.mTiers.add(new Tier(inGame, inId, inName, inCost));
	}

	private Room room(String inKind, String inId, String inName, String inDesc, Game inGame)
	{
		Room room = new Room(inKind, inId, inName, inDesc, inGame);
		mRooms.put(inId, room);
		return room;
	}

	public static String now()
	{
		return new SimpleDateFormat("MMM d, yyyy h:mma", Locale.US).format(new Date());
	}

	public synchronized String nextId()
	{
		return String.valueOf(++mNextId);
	}

	public synchronized User user(String inId)
	{
		return inId == null ? null : mUsers.get(inId);
	}

	public synchronized User userBySid(String inSid)
	{
		return inSid == null ? null : mSids.get(inSid);
	}

	public synchronized User userByName(String inName)
	{
		for (User user : mUsers.values())
		{
			if (user.mName.equalsIgnoreCase(inName.trim()))
			{
				return user;
			}
		}
		return null;
	}

	public synchronized User userByFacebook(String inFacebookId)
	{
		for (User user : mUsers.values())
		{
			if (inFacebookId.equals(user.mFacebookId))
			{
				return user;
			}
		}
		return null;
	}

	/** Creates a user with the starter kit; null when the name is taken. */
	public synchronized User signUp(String inName, String inReal, int inGender)
	{
		if (userByName(inName) != null)
		{
			return null;
		}
		User user = new User(nextId(), inName.trim());
		user.mReal = inReal;
		user.mGender = inGender;
		user.mBalance = START_BALANCE;
		user.mJoin = now();
		user.mOwned.add(DEFAULT_BUBBLE);
		user.mOwned.add(DEFAULT_AVATAR);
		user.mAwards.add(WELCOME_AWARD);
		mUsers.put(user.mId, user);
		return user;
	}

	/** Binds the given session id (or a new one when empty) to the user and returns it. */
	public synchronized String bind(String inSid, User inUser)
	{
		String sid = inSid == null || inSid.isEmpty() ? "s" + UUID.randomUUID().toString().replace("-", "") : inSid;
		mSids.put(sid, inUser);
		return sid;
	}

	/** Takes inAmount from the balance; false (and nothing taken) when the balance is short. */
	public synchronized boolean debit(User inUser, int inAmount)
	{
		if (inAmount > inUser.mBalance)
		{
			return false;
		}
		inUser.mBalance -= Math.max(inAmount, 0);
		return true;
	}

	public synchronized void credit(User inUser, int inAmount)
	{
		inUser.mBalance += inAmount;
	}

	public synchronized Game game(String inId)
	{
		return mGames.get(inId);
	}

	public synchronized Tier tier(String inId)
	{
		for (Game game : mGames.values())
		{
			for (Tier tier : game.mTiers)
			{
				if (tier.mId.equals(inId))
				{
					return tier;
				}
			}
		}
		return null;
	}

	/** A lobby entry (chat room, room game or category) by id, or null. */
	public synchronized Room room(String inId)
	{
		return mRooms.get(inId);
	}

	public synchronized GameRoom gameRoom(String inId)
	{
		return mGameRooms.get(inId);
	}

	/** An open P2W room of the tier with a free seat, created when none is open. */
	public synchronized GameRoom findRoom(Tier inTier)
	{
		for (GameRoom room : mGameRooms.values())
		{
			if (room.mTier == inTier && room.isOpen())
			{
				return room;
			}
		}
		GameRoom room = new GameRoom(nextId(), inTier);
		mGameRooms.put(room.mId, room);
		return room;
	}
}
