/*
 * Replacement for the app's server (written from the client's code): its socket part, for the chat rooms,
 * the room games, the P2W game rooms and the challenges. Lines in are form-encoded, each line out is one
 * <message id="..."> element ended by \n. State lives in memory; every handler runs locked on the State.
 */
package chatserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SocketServer
{
	private static final int		COUNTDOWN_SECONDS	= 3;
	private static final int		CHAT = 0, ROOM_GAME = 1, P2W = 2;					// room kinds
	private static final int		WAITING = 0, COUNTDOWN = 1, PLAYING = 2;			// P2W room phases
	private static final int		INITED = 1, READY = 2, IN_GAME = 4;				// player states (112)

	private final State							mState;
	private final int							mPort;
	private final List<Session>					mSessions = new ArrayList<Session>();
	private final Map<String, SocketRoom>		mRooms = new HashMap<String, SocketRoom>();
	private final Map<String, Challenge>		mChallenges = new HashMap<String, Challenge>();	// by challenged userid
	private final ScheduledExecutorService		mTimer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "socket-timer"));

	private class SocketRoom
	{
		String				mId;
		int					mKind, mPhase, mPot, mRound;
		State.GameRoom		mGameRoom;
		List<Session>		mMembers = new ArrayList<Session>();
	}

	private static class Challenge
	{
		Session			mChallenger;
		State.Tier		mTier;
	}

	private class Session implements Runnable
	{
		Socket			mSocket;
		OutputStream	mOut;
		State.User		mUser;
		String			mName, mAvatar;
		SocketRoom		mRoom;
		int				mPlayerState = INITED, mPlace, mScore;

		public void run()
		{
			try
			{
				mOut = mSocket.getOutputStream();
				BufferedReader in = new BufferedReader(new InputStreamReader(mSocket.getInputStream(), StandardCharsets.UTF_8));
				String line;
				while ((line = in.readLine()) != null)
				{
					synchronized (mState)
					{
						if (!handle(this, line))
						{
							break;
						}
					}
				}
			}
			catch (IOException e)
			{
			}
			synchronized (mState)
			{
				close(this);
			}
		}

		void send(String inLine)
		{
			try
			{
				mOut.write((inLine + "\n").getBytes(StandardCharsets.UTF_8));
				mOut.flush();
			}
			catch (IOException e)
			{
				try
				{
					mSocket.close();
				}
				catch (IOException e2)
				{
				}
			}
		}
	}

	public SocketServer(State inState, int inPort)
	{
		mState = inState;
		mPort = inPort;
	}

	public void start() throws IOException
	{
		final ServerSocket server = new ServerSocket(mPort, 50, InetAddress.getByName("127.0.0.1"));
		daemon(() -> {
			while (true)
			{
				try
				{
					Session session = new Session();
					session.mSocket = server.accept();
					daemon(session, "socket-session").start();
				}
				catch (IOException e)
				{
					return;
				}
			}
		}, "socket-accept").start();
	}

	private static Thread daemon(Runnable inRunnable, String inName)
	{
		Thread thread = new Thread(inRunnable, inName);
		thread.setDaemon(true);
		return thread;
	}

	/** Handles one line of the client; false ends the connection. */
	private boolean handle(Session inSession, String inLine)
	{
		Map<String, String> form = new LinkedHashMap<String, String>();
		for (String pair : inLine.split("&"))
		{
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			form.putIfAbsent(key, decode(eq < 0 ? "" : pair.substring(eq + 1)));
		}
		String message = form.getOrDefault("message", "");
		if (message.equals("login"))
		{
			inSession.mUser = mState.user(form.get("sid"));
			if (inSession.mUser == null)
			{
				return false;
			}
			inSession.mName = form.getOrDefault("name", "").isEmpty() ? inSession.mUser.mName : form.get("name");
			inSession.mAvatar = form.getOrDefault("avatar", "").isEmpty() ? ChatServer.image("p" + inSession.mUser.mAvatarId) : form.get("avatar");
			inSession.mUser.mOnline = true;
			mSessions.add(inSession);
			return true;
		}
		if (inSession.mUser == null)
		{
			return message.equals("heartbeat");
		}
		SocketRoom room = inSession.mRoom;
		switch (message)
		{
			case "heartbeat":
				inSession.send("<message id=\"100\"/>");
				break;
			case "room":
				leave(inSession);
				join(inSession, form.getOrDefault("room", ""));
				break;
			case "message":
				if (room != null)
				{
					chat(inSession, room, form);
				}
				break;
			case "challenge":
				challenge(inSession, form.get("user"), form.get("gameid"), form.get("tierid"));
				break;
			case "challengereply":
				challengeReply(inSession, "1".equals(form.get("accepted")));
				break;
			case "ready":
			case "gameover":
				// P2W rooms only; elsewhere these are game lines like the others
				if (room != null && room.mKind == P2W)
				{
					if (message.equals("ready"))
					{
						ready(inSession, room);
					}
					else
					{
						gameOver(inSession, room, form);
					}
					break;
				}
			default:
				if (room != null && room.mKind != CHAT)
				{
					relay(inSession, room, form);
				}
				break;
		}
		return true;
	}

	private static String decode(String inValue)
	{
		try
		{
			return URLDecoder.decode(inValue, "UTF-8");
		}
		catch (Exception e)
		{
			return inValue;
		}
	}

	private void join(Session inSession, String inId)
	{
		SocketRoom room = mRooms.get(inId);
		if (room == null)
		{
			room = new SocketRoom();
			room.mId = inId;
			room.mGameRoom = mState.gameRoom(inId);
			State.Room lobby = mState.room(inId);
			room.mKind = room.mGameRoom != null ? P2W : lobby != null && lobby.mKind.equals("game") ? ROOM_GAME : CHAT;
			mRooms.put(inId, room);
		}
		if (room.mKind == P2W)
		{
			State.GameRoom gameRoom = room.mGameRoom;
			if (!gameRoom.mPlayers.contains(inSession.mUser.mId) && gameRoom.mPlayers.size() >= gameRoom.mTier.mGame.mSeats)
			{
				inSession.send("<message id=\"107\"/>");
				return;
			}
			gameRoom.mPlayers.add(inSession.mUser.mId);
			inSession.mPlayerState = INITED;
			inSession.mPlace = 0;
			inSession.mScore = 0;
		}
		inSession.mRoom = room;
		room.mMembers.add(inSession);
		if (room.mKind == P2W)
		{
			occupancy(room, 0);
			return;
		}
		String name = xml(inSession.mName);
		for (Session member : room.mMembers)
		{
			if (member != inSession)
			{
				member.send("<message id=\"108\" name=\"" + name + "\" text=\"&quot;" + name + "&quot; entered the room.\"/>");
			}
		}
	}

	private void leave(Session inSession)
	{
		SocketRoom room = inSession.mRoom;
		if (room == null)
		{
			return;
		}
		inSession.mRoom = null;
		room.mMembers.remove(inSession);
		if (room.mKind != P2W)
		{
			for (Session member : room.mMembers)
			{
				member.send("<message id=\"109\" name=\"" + xml(inSession.mName) + "\"/>");
			}
			return;
		}
		if (findMember(room, inSession.mUser.mId) == null)
		{
			room.mGameRoom.mPlayers.remove(inSession.mUser.mId);
		}
		if (room.mPhase == PLAYING && inSession.mPlayerState == IN_GAME)
		{
			// the game is aborted: nobody wins, the costs taken at its start stay taken
			endGame(room);
			for (Session member : room.mMembers)
			{
				member.send("<message id=\"115\"/>");
			}
		}
		occupancy(room, 1);
		checkStart(room);
	}

	private void close(Session inSession)
	{
		leave(inSession);
		mSessions.remove(inSession);
		if (inSession.mUser != null && findSession(mSessions, inSession.mUser.mId) == null)
		{
			inSession.mUser.mOnline = false;
		}
		try
		{
			inSession.mSocket.close();
		}
		catch (IOException e)
		{
		}
	}

	private static Session findSession(List<Session> inSessions, String inUserId)
	{
		for (Session session : inSessions)
		{
			if (session.mUser.mId.equals(inUserId))
			{
				return session;
			}
		}
		return null;
	}

	private static Session findMember(SocketRoom inRoom, String inUserId)
	{
		return findSession(inRoom.mMembers, inUserId);
	}

	/** 106 to the room (the sender included), or to the recipient alone as a whisper. */
	private void chat(Session inSession, SocketRoom inRoom, Map<String, String> inForm)
	{
		String recipient = inForm.getOrDefault("recipient", "");
		String text = inForm.getOrDefault("text", "").replaceAll("[\r\n]", " ");
		String head = "<message id=\"106\" user=\"" + inSession.mUser.mId + "\" name=\"" + xml(inSession.mName) + "\" avatar=\""
			+ xml(inSession.mAvatar) + "\" text=\"";
		String tail = "\" bubble=\"" + xml(inForm.getOrDefault("bubble", "")) + "\"";
		for (String key : new String[] {"image", "imagehd"})
		{
			tail += inForm.getOrDefault(key, "").isEmpty() ? "" : " " + key + "=\"" + xml(inForm.get(key)) + "\"";
		}
		tail += (recipient.isEmpty() ? "" : " whisper=\"true\"") + "/>";
		inSession.mUser.mPosts++;
		for (Session member : inRoom.mMembers)
		{
			if (recipient.isEmpty() || member.mUser.mId.equals(recipient))
			{
				member.send(head + xml(text) + tail);
			}
		}
	}

	/** A game line, passed on to the whole room as 110 with a JSON object in CDATA. */
	private void relay(Session inSession, SocketRoom inRoom, Map<String, String> inForm)
	{
		StringBuilder json = new StringBuilder("{\"id\":" + json(inForm.get("message")) + ",\"user\":" + json(inSession.mUser.mId)
			+ ",\"name\":" + json(inSession.mName));
		for (Map.Entry<String, String> field : inForm.entrySet())
		{
			if (!field.getKey().matches("message|room|id|user|name"))
			{
				json.append(",").append(json(field.getKey())).append(":").append(json(field.getValue()));
			}
		}
		String line = "<message id=\"110\"><![CDATA[" + json + "}]]></message>";
		for (Session member : inRoom.mMembers)
		{
			member.send(line);
		}
	}

	private void challenge(Session inSession, String inUserId, String inGameId, String inTierId)
	{
		State.Tier tier = mState.tier(inTierId);
		if (tier == null || !tier.mGame.mId.equals(inGameId))
		{
			return;
		}
		Session challenged = inSession.mRoom == null ? null : findMember(inSession.mRoom, inUserId);
		if (challenged == null)
		{
			inSession.send("<message id=\"104\" reason=\"1\"/>");
			return;
		}
		Challenge challenge = new Challenge();
		challenge.mChallenger = inSession;
		challenge.mTier = tier;
		mChallenges.put(inUserId, challenge);
		challenged.send("<message id=\"102\" gameid=\"" + xml(inGameId) + "\" tierid=\"" + xml(inTierId) + "\" gameroom=\"\" opponent=\""
			+ xml(inSession.mName) + "\"/>");
	}

	private void challengeReply(Session inSession, boolean inAccepted)
	{
		Challenge challenge = mChallenges.remove(inSession.mUser.mId);
		if (challenge == null || !mSessions.contains(challenge.mChallenger))
		{
			return;
		}
		if (!inAccepted)
		{
			challenge.mChallenger.send("<message id=\"104\" reason=\"4\"/>");
			return;
		}
		State.GameRoom gameRoom = new State.GameRoom(mState.nextId(), challenge.mTier);
		mState.mGameRooms.put(gameRoom.mId, gameRoom);
		String attributes = " gameid=\"" + xml(challenge.mTier.mGame.mId) + "\" tierid=\"" + xml(challenge.mTier.mId) + "\" gameroom=\""
			+ gameRoom.mId + "\" opponent=\"";
		challenge.mChallenger.send("<message id=\"103\"" + attributes + xml(inSession.mName) + "\"/>");
		inSession.send("<message id=\"105\"" + attributes + xml(challenge.mChallenger.mName) + "\"/>");
	}

	private void ready(Session inSession, SocketRoom inRoom)
	{
		if (inRoom.mPhase == PLAYING || inSession.mPlayerState != INITED)
		{
			return;
		}
		inSession.mPlayerState = READY;
		occupancy(inRoom, 2);
		checkStart(inRoom);
	}

	/** Starts the countdown once every player of the room is ready (two at least, one for a single-player game). */
	private void checkStart(SocketRoom inRoom)
	{
		if (inRoom.mPhase == WAITING && allReady(inRoom))
		{
			inRoom.mPhase = COUNTDOWN;
			countdown(inRoom, ++inRoom.mRound, COUNTDOWN_SECONDS);
		}
	}

	private boolean allReady(SocketRoom inRoom)
	{
		for (Session member : inRoom.mMembers)
		{
			if (member.mPlayerState != READY)
			{
				return false;
			}
		}
		return inRoom.mMembers.size() >= (inRoom.mGameRoom.mTier.mGame.mType == 0 ? 1 : 2);
	}

	private void countdown(SocketRoom inRoom, int inRound, int inSeconds)
	{
		if (inRoom.mPhase != COUNTDOWN || inRoom.mRound != inRound)
		{
			return;
		}
		if (inSeconds > 0)
		{
			for (Session member : inRoom.mMembers)
			{
				member.send("<message id=\"113\" seconds=\"" + inSeconds + "\"/>");
			}
			mTimer.schedule(() -> {
				synchronized (mState)
				{
					countdown(inRoom, inRound, inSeconds - 1);
				}
			}, 1, TimeUnit.SECONDS);
			return;
		}
		inRoom.mPhase = WAITING;
		if (!allReady(inRoom))
		{
			return;
		}
		int cost = inRoom.mGameRoom.mTier.mCost;
		for (Session member : inRoom.mMembers)
		{
			if (member.mUser.mBalance < cost)
			{
				// who cannot pay is no longer ready, and the game waits
				member.mPlayerState = INITED;
				occupancy(inRoom, 3);
				return;
			}
		}
		for (Session member : inRoom.mMembers)
		{
			mState.debit(member.mUser, cost);
			member.mPlayerState = IN_GAME;
			member.mPlace = 0;
			member.mScore = 0;
		}
		inRoom.mPot = cost * inRoom.mMembers.size();
		inRoom.mPhase = PLAYING;
		inRoom.mGameRoom.mPlaying = true;
		occupancy(inRoom, 3);
		for (Session member : inRoom.mMembers)
		{
			member.send("<message id=\"114\"/>");
		}
	}

	/** Ends the running game: the winner (the line's winner if a player, else the sender) takes the pot. */
	private void gameOver(Session inSession, SocketRoom inRoom, Map<String, String> inForm)
	{
		if (inRoom.mPhase != PLAYING || inSession.mPlayerState != IN_GAME)
		{
			return;
		}
		Session winner = findMember(inRoom, inForm.getOrDefault("winner", ""));
		winner = winner != null && winner.mPlayerState == IN_GAME ? winner : inSession;
		if (inForm.getOrDefault("score", "").matches("-?\\d{1,9}"))
		{
			inSession.mScore = Integer.parseInt(inForm.get("score"));
		}
		for (Session member : inRoom.mMembers)
		{
			if (member.mPlayerState == IN_GAME)
			{
				member.mPlace = member == winner ? 1 : 2;
				member.mUser.mGames++;
				member.mUser.mFavGame = inRoom.mGameRoom.mTier.mGame.mName;
			}
		}
		winner.mUser.mWins++;
		winner.mUser.mEarnings += inRoom.mPot;
		mState.credit(winner.mUser, inRoom.mPot);
		endGame(inRoom);
		occupancy(inRoom, 3);
	}

	private void endGame(SocketRoom inRoom)
	{
		inRoom.mPhase = WAITING;
		inRoom.mPot = 0;
		inRoom.mGameRoom.mPlaying = false;
		for (Session member : inRoom.mMembers)
		{
			member.mPlayerState = INITED;
		}
	}

	/** 112 to the whole room: every occupant with state, place, score and wins. */
	private void occupancy(SocketRoom inRoom, int inReason)
	{
		StringBuilder line = new StringBuilder("<message id=\"112\" reason=\"" + inReason + "\" state=\"" + inRoom.mPhase + "\">");
		for (Session member : inRoom.mMembers)
		{
			State.User user = member.mUser;
			line.append("<user id=\"" + user.mId + "\" name=\"" + xml(member.mName) + "\" image=\"" + xml(member.mAvatar) + "\" gender=\""
				+ user.mGender + "\" posts=\"" + user.mPosts + "\" followers=\"" + user.mFollowers + "\" relation=\"0\" bubble=\""
				+ user.mBubble + "\" canmessage=\"true\" canblock=\"true\" online=\"true\" state=\"" + member.mPlayerState + "\" place=\""
				+ member.mPlace + "\" score=\"" + member.mScore + "\" wins=\"" + user.mWins + "\"/>");
		}
		String text = line.append("</message>").toString();
		for (Session member : inRoom.mMembers)
		{
			member.send(text);
		}
	}

	private static String xml(String inText)
	{
		return inText == null ? "" : inText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
			.replaceAll("[\r\n]", " ");
	}

	/** A JSON string; &, <, > and ' as \\u escapes, so the line holds no &# nor ]]> and survives a quoted script literal. */
	private static String json(String inText)
	{
		StringBuilder out = new StringBuilder("\"");
		for (char c : (inText == null ? "" : inText).toCharArray())
		{
			out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 || "&<>'".indexOf(c) >= 0 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		}
		return out.append("\"").toString();
	}
}
