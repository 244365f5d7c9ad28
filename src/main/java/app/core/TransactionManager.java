/*
 * Runs contactless-card transactions against a server and parses news feeds. Each public start*
 * entry point holds a static lock, sets busy, and calls runFlow with a five-element pattern that
 * switches stages on and sets how each reacts to failure: authentication, data step, card write,
 * server-driven card session and follow-up id request. Card requests go through sendRequest, which
 * first gets a number via requestNumberChange, posts name=value parameters, parses the MS932 body
 * into a Hashtable and checks it in checkResult. Results and error text sit in shared static
 * fields, so each stage reads what the previous request left, and call order matters.
 */
package app.core;

import android.util.Pair;

import app.auth.IdResIds;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import waon.app.App;

public abstract class TransactionManager extends DefinitionStore
{
	/**
	 * When true, card reads and the card session are skipped and prepareRequest fills fixed card
	 * values instead.
	 */
	private static boolean		testMode		= App.DEBUG;
	/**
	 * Result of the last HTTP post or get; 0 means success, and some negative values are mapped to
	 * messages by setMessageForResultCode.
	 */
	public static int			resultCode		= 0;
	/**
	 * Shown by showErrorMessage and put before the question in askConfirmation; written by
	 * checkResult, setMessageForResultCode and setMessageForErrorCode.
	 */
	public static String		errorMessage	= "";
	private static String		endpoint		= null;
	/**
	 * Parsed body of the latest sendRequest, set to null after a transport failure; later stages
	 * read surl, expect_ic_info, next_id and return_cd from it.
	 */
	private static Hashtable	responseData	= null;
	/**
	 * Updated only when sendRequest is called with updateLastResponse true, that is for register
	 * and data requests.
	 */
	private static Hashtable	lastResponseData = null;
	private static FrameAnimation animation		= null;
	/**
	 * Taken from config.getCount in runFlow and reused when askConfirmation has to create a new
	 * animation.
	 */
	private static int			animationState		= 0;
	/**
	 * 0 after a good feed parse, 1 when an exception was caught, 2 for a format error or no items.
	 */
	public static int			feedErrorCode	= 0;
	/**
	 * Set to "1.0" or "2.0" by the latest complete feed item; createDateFormat picks its pattern
	 * from it.
	 */
	public static String		feedVersion		= "";
	/**
	 * Has no initializer, so it is null until clearAll sets TID_ST_UNNUMBERING;
	 * requestNumberChange skips the server only in TID_ST_NUMBER_ACQUIRED.
	 */
	private static TransactionState numberState;
	/**
	 * The reserve3 value from the last response that carried one; sendRequest sends it as
	 * reserve2.
	 */
	private static String			acquiredNumber	= null;
	/**
	 * Makes the start* entry points and sendBasicRequest run one at a time.
	 */
	private static Object lock			= new Object();
	public static boolean busy					= false;
	/**
	 * Set by checkResult for session-reset codes; startTransaction, startSimpleTransaction and
	 * startResumeTransaction then turn a -3 result into -1 and clear it.
	 */
	private static boolean			dialogPending	= false;
	/**
	 * True only while readCardAndAuthenticate blocks in runCardCommunication.
	 */
	public static boolean			authenticating	= false;


	private static void showErrorMessage()
	{
		Logger.log("showErrorDialog msg=" + errorMessage);
		new MessageDialog(11, errorMessage).execute();
	}

	private static void showErrorMessageById(String id)
	{
		Logger.log("showErrorDialog msgId=" + id);
		new MessageDialog(11, DefinitionStore.getLabeledItem(id)).execute();
	}

	/**
	 * Maps the error code from the card session's onComplete to a message id. 9013 and any
	 * unlisted code get MSG_KMMZ2Y; for example 9014 gives MSG_KMMZ2X.
	 */
	private static void setMessageForErrorCode(int errorCode)
	{
		switch (errorCode)
		{
			case 9001:
			case 9007:
			case 9008:
				errorMessage = DefinitionStore.getLabeledItem("MSG_KMMZ2X");
				break;

			case 9003:
			case 9004:
				errorMessage = DefinitionStore.getLabeledItem("MSG_KMMZ2Z");
				break;

			case 9005:
				errorMessage = DefinitionStore.getLabeledItem("MSG_KMMZ30");
				break;

			case 9013:
				errorMessage = DefinitionStore.getLabeledItem("MSG_KMMZ2Y");
				break;

			case 9014:
			case 9015:
				errorMessage = DefinitionStore.getLabeledItem("MSG_KMMZ2X");
				break;
			
			case 9016:
				errorMessage = DefinitionStore.getLabeledItem("MSG_KMMZ3C");
				break;

			default:
				errorMessage = DefinitionStore.getLabeledItem("MSG_KMMZ2Y");
				break;
		}
	}

	/**
	 * Maps HTTP results to messages. Unlisted codes, such as 0 or -3, leave errorMessage as it
	 * was.
	 */
	public static void setMessageForResultCode(int resCode)
	{
		switch (resCode)
		{
			case -2:
				errorMessage = DefinitionStore.getLabeledItem("MSG_KMMZ2U");
				break;

			case -7:
				errorMessage = DefinitionStore.getLabeledItem("MSG_KMMZ2Q");
				break;

			case -8:
				errorMessage = DefinitionStore.getLabeledItem("MSG_KMMZ3L");
				break;
				
			case -6:
				errorMessage = DefinitionStore.getLabeledItem("MSG_KMMZ4F");
				break;

			case -9:
				errorMessage = DefinitionStore.getLabeledItem("MSG_KMMZ3N");
				break;
		}
	}

	/**
	 * Stage pattern[0]. Reads the card blocks (not in testMode), sends the 99140 request with id
	 * as lock_id, then runs the card session that the response points to. Returns 2 to go on, -1
	 * for card or service errors, and -3 when the request or the session fails.
	 */
	private static int readCardAndAuthenticate(String id, int[] pattern, RequestContext context)
	{
		if (!testMode)
		{
			if ((context.card.icInfo = FelicaCardManager.readBlocks()) == null)
			{
				showErrorMessageById("MSG_KMMZ2X");
				return -1;
			}
		}

		if (!sendAuthRequest(id, context.card))
		{
			showErrorMessage();
			return -3;
		}

		authenticating = true;
		boolean result = runCardCommunication(context.flags);
		authenticating = false;

		if (!result)
		{
			// Card status is queried again before choosing the message: if service 0 is enabled,
			// MSG_KMMZ4A and -1 replace the stored session error and -3.
			FelicaCardManager.queryStatus(false);

			if (InputValidator.isServiceEnabledFor(0))
			{
				showErrorMessageById("MSG_KMMZ4A");
				return -1;
			}

			showErrorMessage();
			return -3;
		}

		return 2;
	}

	/**
	 * Stage pattern[3]. A card session runs only when the last response had an surl; without one
	 * the stage returns 2. It reuses blocks read earlier and reads again only if none are held. On
	 * failure the mode decides: 3 shows the error and exits the app, 6 offers a retry through the
	 * card write stage, 8 asks and returns -5. Any other mode returns 2.
	 */
	private static int handleCardIssueResult(int[] pattern, RequestContext context)
	{
		if (testMode)
		{
			return 2;
		}

		if (responseData.get("surl") == null)
		{
			return 2;
		}

		if (context.card.icInfo == null)
		{
			context.card.icInfo = FelicaCardManager.readBlocks();
		}

		if (context.card.icInfo == null)
		{
			showErrorMessageById("MSG_KMMZ2X");
			// Mode 3 yields -2 and other modes -1, the same split runFlow uses when prepareRequest
			// fails.
			return (pattern[3] == 3) ? -2 : -1;
		}

		if (runCardCommunication(context.flags))
		{
			return 2;
		}

		if (pattern[3] == 3)
		{
			showErrorMessage();
			App.exitApp();

			return 2;
		}

		if (pattern[3] == 6)
		{
			// For 9014 or 9015 a fixed message is shown and the app exits; if exitApp returns,
			// control reaches the final return 2.
			if (context.flags.errorCode == 9015 || context.flags.errorCode == 9014)
			{
				errorMessage = "予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)";

				showErrorMessage();
				App.exitApp();

			}
			else if (!askConfirmation("MSG_KMMZ2S"))
			{
				showErrorMessageById("MSG_KMMZ2V");
				return -1;
			}
			else
			{
				// Turning on pattern[2] and returning 1 makes runFlow restart its loop at the card
				// write stage; for example {1,6,0,6,4} becomes {1,6,2,6,4}.
				pattern[2] = 2;
				return 1;
			}
		}

		if (pattern[3] == 8)
		{
			if (!askConfirmation("MSG_KMMZ3B"))
			{
				App.exitApp();
			}

			return -5;
		}

		return 2;
	}

	/**
	 * Stage pattern[4]. When the response names a next_id, that id is sent again until it succeeds
	 * or the user declines. Mode 4 asks with MSG_KMMZ2W after each failure; declining returns 0
	 * when card status is 8002, otherwise -1. Mode 7 returns 0 on decline.
	 */
	private static int handleNextIdResult(int[] pattern, boolean useCard, RequestContext context)
	{
		if (responseData.get("next_id") == null)
		{
			return 2;
		}

		String nextId = (String) responseData.get("next_id");

		while (true)
		{
			if (sendIdRequest(nextId, context.flags, context.card))
			{
				if (context.registered)
				{
					if (FelicaCardManager.checkCardStatus() == 8002)
					{
						// sendCardWriteRequest set returnCode to -1, so after a registration
						// runFlow returns 0 only when card status here is 8002.
						context.returnCode = 0;
					}
					
					// Replaces any return_msg message that sendCardWriteRequest may have set, so
					// runFlow shows this one.
					context.message = DefinitionStore.getLabeledItem("MSG_KMMZ41");
				}

				break;
			}

			if (pattern[4] == 4)
			{
				if (!askConfirmation("MSG_KMMZ2W"))
				{
					int status = FelicaCardManager.checkCardStatus();

					if (status == 8002)
					{
						return 0;
					}
					else if (status == 0)
					{
						showErrorMessageById("MSG_KMMZ2V");
						return -1;
					}

					return -1;
				}
			}
			else if (pattern[4] == 7 && !askConfirmation("MSG_KMMZ2W"))
			{
				return 0;
			}
		}

		return 2;
	}

	/**
	 * Stage pattern[1]. Sends the config values as a data request, retrying in the loop, and calls
	 * the config listener on success. Mode 1 shows the error and returns -1 for KZMZ1R or KVM0 to
	 * KVM2 codes, else -3. Mode 6 returns -1 on KZMZ1R, otherwise asks whether to continue with
	 * the card write stage. Mode 8 asks, exits on decline and returns -5.
	 */
	private static int sendStepRequest(String id, ConfigHolder config, int[] pattern, boolean useCard, RequestContext context)
	{
		while (true)
		{
			if (useCard && !testMode)
			{
				// Blocks are read again on every attempt, so each request carries the card's
				// current contents.
				context.card.icInfo = FelicaCardManager.readBlocks();

				if (context.card.icInfo == null)
				{
					showErrorMessageById("MSG_KMMZ2X");
					return -1;
				}
			}

			if (sendDataRequest(id, config.getValues(), useCard, pattern[0], context.card))
			{
				Completable completable = config.getListener();

				if (completable != null)
				{
					completable.complete();
				}

				break;
			}

			if (pattern[1] == 1)
			{
				showErrorMessage();

				if (hasReissueCode() || isKvmError())
				{
					return -1;
				}

				return -3;
			}

			if (pattern[1] == 6)
			{
				if (hasReissueCode())
				{
					errorMessage += DefinitionStore.getLabeledItem("MSG_KMMZ2V");
					showErrorMessage();

					return -1;
				}

				if (!askConfirmation("MSG_KMMZ2S"))
				{
					showErrorMessageById("MSG_KMMZ2V");
					return -1;
				}

				// continue with the card write step instead of retrying
				pattern[2] = 2;
				break;
			}

			if (pattern[1] == 8)
			{
				if (!askConfirmation("MSG_KMMZ3B"))
				{
					App.exitApp();
				}

				return -5;
			}
		}

		// In testMode some ids rewrite App.startCode, which prepareRequest uses as icCode. For
		// 18120 the fourth character decides: "1002" becomes "3000", anything else "2000".
		if (testMode)
		{
			if ("01120".equals(id))
			{
				App.startCode = "2000";
			}
			else if ("01150".equals(id))
			{
				App.startCode = "3000";
			}
			else if ("20110".equals(id))
			{
				App.startCode = "1000";
			}
			else if ("20150".equals(id))
			{
				App.startCode = "1000";
			}
			else if ("17110".equals(id))
			{
				App.startCode = "1000";
			}
			else if ("18120".equals(id))
			{
				boolean enabled = "2".equals(App.startCode.substring(3, 4));
				App.startCode = enabled ? "3000" : "2000";
			}
		}

		return 2;
	}

	/**
	 * Stage pattern[2]. Sets returnCode to -1 and registered to true before sending, so
	 * handleNextIdResult knows a registration was tried. Sends the 99130 request with freshly read
	 * blocks. On failure, confirming returns 1 and runFlow runs this stage again, since pattern[2]
	 * stays 2; declining returns -1. On success with no next_id to follow, return_msg becomes the
	 * message runFlow shows.
	 */
	private static int sendCardWriteRequest(ConfigHolder config, int[] pattern, RequestContext context)
	{
		int result = -1;

		context.returnCode = -1;

		if (!testMode)
		{
			context.card.icInfo = FelicaCardManager.readBlocks();

			if (context.card.icInfo == null)
			{
				showErrorMessageById("MSG_KMMZ2X");
				return result;
			}
		}

		context.registered = true;

		if (!sendRegisterRequest(context.card))
		{
			if (!askConfirmation("MSG_KMMZ2S"))
			{
				showErrorMessageById("MSG_KMMZ2V");
				return result;
			}

			pattern[2] = 2;
			return 1;
		}

		Completable completable = config.getListener();

		if (completable != null)
		{
			completable.complete();
		}

		if (responseData.get("next_id") == null)
		{
			context.message = (String) responseData.get("return_msg");
		}

		return 2;
	}

	/**
	 * Gets a one-time number before each request unless one is already held. It sends 98110 in
	 * TID_ST_UNNUMBERING and 98120 otherwise, also when the state is still null. checkResult
	 * stores any reserve3 as acquiredNumber. The response goes to a local table, so responseData
	 * is not changed.
	 */
	private static boolean requestNumberChange(String endpoint, RequestContext.CardData card)
	{
		if (TransactionState.TID_ST_NUMBER_ACQUIRED == numberState)
		{
			return true;
		}

		List params = new ArrayList();
		String op = (TransactionState.TID_ST_UNNUMBERING == numberState) ? "98110" : "98120";
		params.add(createParam("id", op));
		params.add(createParam("idm", card.idm));
		params.add(createParam("waon_no", card.waonNo));
		params.add(createParam("soft_ver", "x02.27.04"));
		params.add(createParam("card_version", card.cardVersion));
		params.add(createParam("ic_code", card.icCode));
		params.add(createParam("container_issue_info", card.containerIssueInfo));

		Logger.log("Connect.sendRequest paramList=" + params);

		HttpRequester connect = new HttpRequester();
		int result = connect.postConfigured(endpoint, params);

		if (result != 0)
		{
			setMessageForResultCode(result);
			return false;
		}

		String decoded = decodeMs932(connect.responseBody);
		Hashtable parsed = parseResponse(decoded);

		Logger.log("Connect.sendRequest resultData=" + parsed);
		return checkResult(parsed);
	}

	/**
	 * Drops a number that was acquired but not used, so the next request asks for a new one; other
	 * states are left alone.
	 */
	public static void resetAcquiredNumber()
	{
		if (TransactionState.TID_ST_NUMBER_ACQUIRED == numberState)
		{
			numberState = TransactionState.TID_ST_UNKNOWN_NUMBER;
			acquiredNumber = null;
		}
	}

	/**
	 * Accepts only a response that has id and return_cd with return_cd "000000"; null, empty or
	 * incomplete data gives MSG_KMMZ2T. reserve3 is stored before return_cd is checked, so an
	 * error response can still hand over a number. Other codes become message plus code in
	 * brackets, for example KWMZ01 gives the MSG_KMMZ45 text followed by "(KWMZ01)".
	 */
	private static boolean checkResult(Hashtable data)
	{
		if (data == null)
		{
			errorMessage = DefinitionStore.getLabeledItem("MSG_KMMZ2T");
			return false;
		}

		if (data.isEmpty())
		{
			errorMessage = DefinitionStore.getLabeledItem("MSG_KMMZ2T");
			return false;
		}

		if (data.get("id") == null)
		{
			errorMessage = DefinitionStore.getLabeledItem("MSG_KMMZ2T");
			return false;
		}

		if (data.get("return_cd") == null)
		{
			errorMessage = DefinitionStore.getLabeledItem("MSG_KMMZ2T");
			return false;
		}

		if (data.get("reserve3") != null)
		{
			numberState = TransactionState.TID_ST_NUMBER_ACQUIRED;
			acquiredNumber = (String) data.get("reserve3");
		}

		if (!((String) data.get("return_cd")).equals("000000"))
		{
			String code = (String) data.get("return_cd");
			String message = (String) data.get("return_msg");
			boolean fatal = false;

			if ("KWMZ02".equals(code))
			{
				message = DefinitionStore.getAppItemString("MSG_KMMZ46");
				fatal = true;
			}
			else if ("KWMZ04".equals(code))
			{
				message = DefinitionStore.getAppItemString("MSG_KMMZ48");
				fatal = true;
			}
			else if ("KWMZ01".equals(code))
			{
				message = DefinitionStore.getAppItemString("MSG_KMMZ45");
			}
			else if ("KWMZ03".equals(code))
			{
				message = DefinitionStore.getAppItemString("MSG_KMMZ47");
			}

			// A failed response without return_msg and with no local replacement gets the generic
			// MSG_KMMZ2T.
			if (message == null)
			{
				errorMessage = DefinitionStore.getLabeledItem("MSG_KMMZ2T");
				return false;
			}

			errorMessage = message + "(" + code + ")";

			// KWMZ02 and KWMZ04 show the message and exit the app.
			if (fatal)
			{
				new MessageDialog(1, errorMessage).execute();
				App.exitApp();
			}

			// These codes clear the login session code and set dialogPending so the entry point
			// reports -1 instead of -3.
			if (code.equals("KZMZD6") || code.equals("KZMZD8") || code.equals("KZMZD9")
					|| code.equals("KZMZDA") || code.equals("KZM914"))
			{
				LoginActivity.resetSessionCode();
				dialogPending = true;
			}

			if ("KZMZD5".equals(code))
			{
				numberState = TransactionState.TID_ST_UNKNOWN_NUMBER;
				acquiredNumber = null;
			}

			return false;
		}

		return true;
	}

	/**
	 * Runs the card session at surl, which is URL-decoded as MS932 or with the default decoder if
	 * that charset is missing. expect_ic_info is optional Base64. The calling thread waits on
	 * waitLock until a callback wakes it. onProgress sets done, and onComplete records the error
	 * code, clears done and wakes the caller unless the status marks it pending. The result is the
	 * done flag; testMode returns true at once.
	 */
	private static boolean runCardCommunication(RequestContext.ResultFlags flags)
	{
		if (!testMode)
		{
			String url = null;

			try
			{
				url = URLDecoder.decode((String) responseData.get("surl"), "MS932");
			}
			catch (UnsupportedEncodingException e)
			{
				url = URLDecoder.decode((String) responseData.get("surl"));
			}

			byte[] expectedInfo = null;

			if (responseData.get("expect_ic_info") != null)
			{
				expectedInfo = Base64Codec.decodeBase64((String) responseData.get("expect_ic_info"));
			}

			flags.done = false;
			flags.pending = false;
			
			Object waitLock = new Object();

			// start is called while holding waitLock; callbacks from another thread block on
			// waitLock until wait releases it, so their notify is not lost.
			synchronized (waitLock)
			{
				FelicaSessionListener listener = new FelicaSessionListener(new ResultListener()
				{
					@Override
					public void onProgress(String name, int status)
					{
						flags.done = true;

						synchronized (waitLock)
						{
							waitLock.notify();
						}
					}

					@Override
					public void onComplete(String name, int status, String message, int errorCode)
					{
						flags.errorCode = errorCode;
						setMessageForErrorCode(errorCode);

						flags.done = false;
						// For status 35981373 the waiter is not woken; if that arrives during
						// start, the wait below is skipped and done is returned as it is.
						flags.pending = (35981373 == status);

						if (!flags.pending)
						{
							synchronized (waitLock)
							{
								waitLock.notify();
							}
						}
					}
				});
				
				listener.start(url, expectedInfo);

				if (!flags.pending)
				{
					try
					{
						waitLock.wait();
					}
					catch (InterruptedException e)
					{
						// An interrupted wait ends the app flow through App.ExitSignal.
						throw new App.ExitSignal();
					}
				}
			}
		}
		else
		{
			flags.done = true;
		}

		return flags.done;
	}

	/**
	 * Sends the 99140 request with the concatenated blocks as Base64 ic_info; lastResponseData is
	 * not updated.
	 */
	private static boolean sendAuthRequest(String id, RequestContext.CardData card)
	{
		byte[] icInfo = decodeIcInfo(card.icInfo);

		List params = new ArrayList();
		params.add(createParam("id", "99140"));
		params.add(createParam("idm", card.idm));
		params.add(createParam("waon_no", card.waonNo));
		params.add(createParam("soft_ver", "x02.27.04"));
		params.add(createParam("card_version", card.cardVersion));
		params.add(createParam("ic_info", Base64Codec.encodeBase64(icInfo)));
		params.add(createParam("lock_id", id));
		params.add(createParam("ic_code", card.icCode));
		params.add(createParam("container_issue_info", card.containerIssueInfo));

		return sendRequest(endpoint, params, "99140", card, false);
	}

	/**
	 * Sends a follow-up request. A missing, empty or all-zero number is first filled from the card
	 * when its status is 0, and the request fails when the status is 8001. ic_info is sent only
	 * when status is 0 and blocks can be read; status 8002 sends without it, and any other status
	 * fails with MSG_KMMZ32 without showing a dialog.
	 */
	private static boolean sendIdRequest(String id, RequestContext.ResultFlags flags, RequestContext.CardData card)
	{
		if (card.waonNo == null || card.waonNo.length() <= 0 || "0000000000000000".equals(card.waonNo))
		{
			int status = FelicaCardManager.checkCardStatus();

			if (status == 0)
			{
				if (FelicaCardManager.queryStatus(false) == 8001)
				{
					return false;
				}

				card.waonNo = FelicaCardManager.cardId;

			}
			else if (status == 8001)
			{
				return false;
			}
		}

		List params = new ArrayList();
		params.add(createParam("id", id));
		params.add(createParam("idm", card.idm));
		params.add(createParam("waon_no", card.waonNo));
		params.add(createParam("soft_ver", "x02.27.04"));
		params.add(createParam("card_version", card.cardVersion));
		params.add(createParam("ic_code", card.icCode));
		params.add(createParam("container_issue_info", card.containerIssueInfo));

		int status = FelicaCardManager.checkCardStatus();
		byte[] icInfo = null;

		if (status == 0)
		{
			byte[][] blocks = FelicaCardManager.readBlocks();

			if (blocks == null)
			{
				errorMessage = DefinitionStore.getLabeledItem("MSG_KMMZ32");
				return false;
			}

			icInfo = decodeIcInfo(blocks);
		}
		else if (status != 8002)
		{
			errorMessage = DefinitionStore.getLabeledItem("MSG_KMMZ32");
			return false;
		}

		if (icInfo != null)
		{
			params.add(createParam("ic_info", Base64Codec.encodeBase64(icInfo)));
		}

		return sendRequest(endpoint, params, id, card, false);
	}

	/**
	 * Sends the 99130 request with the current blocks and updates lastResponseData.
	 */
	private static boolean sendRegisterRequest(RequestContext.CardData card)
	{
		byte[] icInfo = decodeIcInfo(card.icInfo);

		List params = new ArrayList();
		params.add(createParam("id", "99130"));
		params.add(createParam("idm", card.idm));
		params.add(createParam("waon_no", card.waonNo));
		params.add(createParam("soft_ver", "x02.27.04"));
		params.add(createParam("card_version", card.cardVersion));
		params.add(createParam("ic_info", Base64Codec.encodeBase64(icInfo)));
		params.add(createParam("ic_code", card.icCode));
		params.add(createParam("container_issue_info", card.containerIssueInfo));

		return sendRequest(endpoint, params, "99130", card, true);
	}

	/**
	 * Parameters go in this order: fixed card fields, ic_info when useCard is true, every entry of
	 * values, then ic_code and container_issue_info. With useCard and no block data nothing is
	 * sent. For id 21110 with card status 0 and service 1 or 2 enabled, the number is replaced by
	 * zeros before sending.
	 */
	private static boolean sendDataRequest(String id, Hashtable values, boolean useCard, int flag, RequestContext.CardData card)
	{
		if (FelicaCardManager.checkCardStatus() == 0
				&& (InputValidator.isServiceEnabledFor(2) || InputValidator.isServiceEnabledFor(1)))
		{
			if ("21110".equals(id))
			{
				card.waonNo = "0000000000000000";
			}
		}

		List params = new ArrayList();
		params.add(createParam("id", id));
		params.add(createParam("idm", card.idm));
		params.add(createParam("waon_no", card.waonNo));
		params.add(createParam("soft_ver", "x02.27.04"));
		params.add(createParam("card_version", card.cardVersion));

		if (useCard)
		{
			byte[] icInfo = decodeIcInfo(card.icInfo);

			if (icInfo == null)
			{
				return false;
			}

			params.add(createParam("ic_info", Base64Codec.encodeBase64(icInfo)));
		}

		// Hashtable order is not fixed, so config values are sent in no set order; keys and values
		// must be Strings or the casts fail.
		for (Map.Entry entry : (Set<Map.Entry>) values.entrySet())
		{
			params.add(createParam((String) entry.getKey(), (String) entry.getValue()));
		}

		params.add(createParam("ic_code", card.icCode));
		params.add(createParam("container_issue_info", card.containerIssueInfo));

		return sendRequest(endpoint, params, id, card, true);
	}

	private static RequestParam createParam(String name, String value)
	{
		return new RequestParam(name, value);
	}

	/**
	 * Resets errorMessage, responseData and lastResponseData to null, then fills card fields.
	 * Status 0 takes the number from the card unless queryStatus reports 8001; status 8002 uses
	 * zeros; any other status fails with MSG_KMMZ32. The endpoint is read from resources on each
	 * call, and a visible config also needs all flags valid.
	 */
	private static boolean prepareRequest(ConfigHolder config, RequestContext.CardData card)
	{
		errorMessage = null;
		responseData = null;
		lastResponseData = null;

		int status = FelicaCardManager.checkCardStatus();

		if (status == 0)
		{
			if (FelicaCardManager.queryStatus(false) == 8001)
			{
				showErrorMessageById("MSG_KMMZ32");
				return false;
			}

			card.waonNo = FelicaCardManager.cardId;

		}
		else if (status == 8002)
		{
			card.waonNo = "0000000000000000";
		}
		else
		{
			showErrorMessageById("MSG_KMMZ32");
			return false;
		}

		if (!testMode)
		{
			card.idm = FelicaCardManager.idmHex;
			card.cardVersion = FelicaCardManager.icCodeHex;
			card.icCode = FelicaCardManager.icCodeReversed;
			card.containerIssueInfo = FelicaCardManager.containerIssueHex;
		}
		else
		{
			card.idm = "1234567890123456";
			card.cardVersion = "0000";
			card.icCode = App.startCode;
			card.containerIssueInfo = "00000000000000000000000000000000";
		}

		endpoint = App.getContext().getString(IdResIds.serverUrl);

		if (config.isVisible())
		{
			if (!InputValidator.areAllFlagsValid())
			{
				showErrorMessageById("MSG_KMMZ2P");
				return false;
			}
		}

		return true;
	}

	/**
	 * Resets shared state; numberState becomes TID_ST_UNNUMBERING, so the next number request
	 * sends 98110.
	 */
	public static void clearAll()
	{
		resultCode = 0;
		errorMessage = "";
		endpoint = null;

		responseData = null;
		lastResponseData = null;
		animation = null;

		animationState = 0;
		numberState = TransactionState.TID_ST_UNNUMBERING;
		acquiredNumber = null;
	}

	/**
	 * Full flow {1,6,0,6,4}: authentication, data step with confirm-to-continue, card write only
	 * once a retry turns it on, card session mode 6 and next-id mode 4.
	 */
	public static int startTransaction(String id, ConfigHolder config)
	{
		synchronized (lock)
		{
			try
			{
				busy = true;
				int result = runFlow(id, config, new int[] { 1, 6, 0, 6, 4 }, true);

				if (dialogPending)
				{
					result = (result == -3) ? -1 : result;
					dialogPending = false;
				}

				return result;
			}
			finally
			{
				busy = false;
			}
		}
	}

	public static int startSimpleTransaction(String id, ConfigHolder config)
	{
		synchronized (lock)
		{
			try
			{
				busy = true;
				// Card blocks go with the data step only when config is dirty and locked.
				boolean useCard = config.isDirty() ? config.isLocked() : false;
				// Only the data step runs, in mode 1; with pattern[3] at 0 a prepareRequest
				// failure returns -1.
				int result = runFlow(id, config, new int[] { 0, 1, 0, 0, 0 }, useCard);

				if (dialogPending)
				{
					result = (result == -3) ? -1 : result;
					dialogPending = false;
				}

				return result;
			}
			finally
			{
				busy = false;
			}
		}
	}

	/**
	 * Sends one data request without runFlow, animation, ic_info or dialogs, taking card fields
	 * straight from FelicaCardManager. It still passes through sendRequest, so a number is fetched
	 * first. Returns 0 on success and -3 otherwise, including when queryStatus is not 0.
	 */
	public static int sendBasicRequest(String id, ConfigHolder config)
	{
		synchronized (lock)
		{
			try
			{
				busy = true;
				int status = FelicaCardManager.queryStatus(false);

				if (status == 0)
				{
					RequestContext context = new RequestContext();

					if (!testMode)
					{
						context.card.waonNo = FelicaCardManager.cardId;
						context.card.idm = FelicaCardManager.idmHex;
						context.card.cardVersion = FelicaCardManager.icCodeHex;
						context.card.icCode = FelicaCardManager.icCodeReversed;
						context.card.containerIssueInfo = FelicaCardManager.containerIssueHex;
					}
					else
					{
						context.card.waonNo = "3456789012345678";
						context.card.idm = "1234567890123456";
						context.card.cardVersion = "0000";
						context.card.icCode = App.startCode;
						context.card.containerIssueInfo = "00000000000000000000000000000000";
					}

					endpoint = App.getContext().getString(IdResIds.serverUrl);

					if (sendDataRequest(id, config.getValues(), false, 0, context.card))
					{
						return 0;
					}
				}

				return -3;
			}
			finally
			{
				busy = false;
			}
		}
	}

	/**
	 * Pattern slots: [0] turns on authentication, [1] is the data step mode, [2] turns on card
	 * write, [3] is the card session mode and also picks the prepare-failure result (3 gives -2,
	 * else -1), [4] is the next-id mode. Stages return 2 to go on, 1 to restart the loop, or a
	 * final result. At the end a pending message is shown and returnCode returned, which is 0
	 * unless the card write stage set -1 and it was not reset.
	 */
	private static int runFlow(String id, ConfigHolder config, int[] pattern, boolean useCard)
	{
		animation = null;

		try
		{
			animationState = config.getCount();

			if (config.isReady())
			{
				animation = new FrameAnimation();
				animation.play(animationState);
			}

			RequestContext context = new RequestContext();
			int result;

			if (!prepareRequest(config, context.card))
			{
				result = pattern[3];

				if (result == 3)
				{
					return -2;
				}

				return -1;
			}

			if (pattern[0] != 0 && (result = readCardAndAuthenticate(id, pattern, context)) != 2)
			{
				return result;
			}

			if (pattern[1] != 0 && (result = sendStepRequest(id, config, pattern, useCard, context)) != 2)
			{
				return result;
			}

			// The loop lets a stage that returns 1 run the card write and card session stages
			// again, for example after mode 6 turns on pattern[2].
			while (true)
			{
				if (pattern[2] != 0)
				{
					result = sendCardWriteRequest(config, pattern, context);

					if (result != 2)
					{
						if (result == 1)
						{
							continue;
						}

						return result;
					}
				}

				if (pattern[3] != 0)
				{
					result = handleCardIssueResult(pattern, context);

					if (result != 2)
					{
						if (result == 1)
						{
							continue;
						}

						return result;
					}
				}

				if (pattern[4] != 0)
				{
					result = handleNextIdResult(pattern, useCard, context);

					if (result != 2)
					{
						return result;
					}
				}

				break;
			}

			if (context.message != null)
			{
				FelicaCardManager.queryStatus(false);
				new MessageDialog(1, context.message).execute();
			}

			return context.returnCode;
		}
		finally
		{
			// The animation is stopped on every exit, including early returns and exceptions.
			if (animation != null)
			{
				animation.stopLoop();
				animation = null;
			}
		}
	}

	public static int startResumeTransaction(ConfigHolder config)
	{
		synchronized (lock)
		{
			try
			{
				busy = true;
				// {0,0,2,6,4} skips authentication and the data step and starts at card write with
				// an empty id and no card blocks.
				int result = runFlow("", config, new int[] { 0, 0, 2, 6, 4 }, false);

				if (dialogPending)
				{
					result = (result == -3) ? -1 : result;
					dialogPending = false;
				}

				return result;
			}
			finally
			{
				busy = false;
			}
		}
	}

	public static int startRetryFlow(String id, ConfigHolder config)
	{
		synchronized (lock)
		{
			try
			{
				busy = true;
				// {0,8,0,8,7}: each failure asks whether to go on and exits the app on decline;
				// dialogPending is neither checked nor cleared here.
				return runFlow(id, config, new int[] { 0, 8, 0, 8, 7 }, true);
			}
			finally
			{
				busy = false;
			}
		}
	}

	public static int startFlowWithoutConfirm(String id, ConfigHolder config)
	{
		synchronized (lock)
		{
			try
			{
				busy = true;
				// {0,1,0,3,7}: data step errors are shown without asking, a failed card session
				// exits the app, and a prepareRequest failure returns -2.
				return runFlow(id, config, new int[] { 0, 1, 0, 3, 7 }, false);
			}
			finally
			{
				busy = false;
			}
		}
	}

	/**
	 * Adds reserve1 when the client auth string is not empty. For every id except 32110 it first
	 * gets a number, sends it as reserve2 and posts with postConfigured; 32110 skips the number
	 * and uses postForm. A transport failure clears responseData and maps the code to a message;
	 * otherwise the decoded body is parsed, stored and checked.
	 */
	private static boolean sendRequest(String endpoint, List params, String id, RequestContext.CardData cardData, boolean updateLastResponse)
	{
		String clientAuth = LoginActivity.getResponseValue("CLIENT_AUTH_STR");

		if (!"".equals(clientAuth))
		{
			params.add(createParam("reserve1", clientAuth));
		}

		if (!"32110".equals(id))
		{
			if (!requestNumberChange(endpoint, cardData))
			{
				return false;
			}

			params.add(createParam("reserve2", acquiredNumber));
			// Each number is used once: the state becomes TID_ST_UNKNOWN_NUMBER, so the next
			// request sends 98120 for a new one.
			numberState = TransactionState.TID_ST_UNKNOWN_NUMBER;
		}

		Logger.log("Connect.sendRequest paramList=" + maskClientAuth(params));

		HttpRequester connect = new HttpRequester();

		if (!"32110".equals(id))
		{
			resultCode = connect.postConfigured(endpoint, params);
		}
		else
		{
			resultCode = connect.postForm(endpoint, params);
		}

		int result = resultCode;

		if (result != 0)
		{
			responseData = null;
			setMessageForResultCode(resultCode);
			return false;
		}

		String decoded = decodeMs932(connect.responseBody);
		responseData = parseResponse(decoded);

		if (updateLastResponse)
		{
			lastResponseData = responseData;
		}

		Logger.log("Connect.sendRequest resultData=" + responseData);
		return checkResult(responseData);
	}

	// copy of the parameter list for logging, without the client authentication value
	private static List maskClientAuth(List params)
	{
		List masked = new ArrayList();

		for (Object param : params)
		{
			RequestParam requestParam = (RequestParam) param;
			// Only the logged copy hides the value; the list that is sent keeps the real value.
			masked.add("reserve1".equals(requestParam.first) ? createParam("reserve1", "***") : requestParam);
		}

		return masked;
	}

	public static byte[] fetchBytes(String url)
	{
		HttpRequester connect = new HttpRequester();
		// The body is returned whatever the result; callers check resultCode.
		resultCode = connect.getConfigured(url);
		return connect.responseBody;
	}

	public static String fetchText(String url)
	{
		byte[] data = fetchBytes(url);
		// A null body gives an empty string instead of a decode attempt.
		return (data != null) ? decodeMs932(data) : "";
	}

	public static byte[] decodeIcInfo(byte[][] blocks)
	{
		if (testMode)
		{
			// In testMode a zero-filled 640-byte array is returned instead of card data.
			return new byte[640];
		}

		return InputValidator.concatAllBytes(blocks);
	}

	public static Hashtable getLastResponseData()
	{
		return lastResponseData;
	}
	
	public static InputStream openResponseStream(String url)
	{
		HttpRequester connect = new HttpRequester();
		resultCode = connect.getConfigured(url);

		if (resultCode != 0)
		{
			// On failure the caller gets null and resultCode keeps the HTTP result.
			return null;
		}

		return new ByteArrayInputStream(connect.responseBody);
	}
	
	public static SimpleDateFormat createDateFormat()
	{
		String format = null;
		
		if(feedVersion == "1.0")
		{
			format = "yyyy-MM-dd'T'HH:mm:ss";
			
		}else if(feedVersion == "2.0")
		{
			format = "EEE, dd MMM yyyy HH:mm:ss 'GMT'";
		}
		
		// Locale.US keeps English day and month names whatever the device locale.
		return new SimpleDateFormat(format, Locale.US);
	}
	
	/**
	 * Reads items from the feed URL into CardInfo objects: cp to title, title to subtitle, date or
	 * pubDate to code, description to label, link to note. Each closing item needs title,
	 * description, link and date or pubDate, or parsing stops with feedErrorCode 2 and returns the
	 * items gathered so far. Items are filtered by InputValidator.status, and parsing stops at
	 * maxItems.
	 */
	public static List parseFeedItems(String urlString, int maxItems)
	{
		feedErrorCode = 0;
		
		List items = new ArrayList();
		InputStream stream = openResponseStream(urlString);

		if (stream == null)
		{
			return items;
		}

		try
		{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);

			XmlPullParser parser = factory.newPullParser();
			parser.setInput(stream, null);

			CardInfo entry = null;
			int event = parser.getEventType();
			String tag = "";
			boolean inItem = false;
			boolean skipRead = false;

			boolean version1Complete = false;
			boolean version2Complete = false;
			boolean titleEnabled = false;
			boolean dateEnabled = false;
			boolean pubDateEnabled = false;
			boolean descriptionEnabled = false;
			boolean linkEnabled = false;
			
			while (event != XmlPullParser.END_DOCUMENT)
			{
				switch (event)
				{
					case XmlPullParser.START_TAG:
						// skipRead ignores text after any end tag until the next start tag, so
						// whitespace between elements does not overwrite fields.
						skipRead = false;
						tag = parser.getName();

						if ("item".equals(tag))
						{
							entry = new CardInfo();
							inItem = true;
						}

						if (inItem && "link".equals(tag))
						{
							// The link flag is set at the start tag, so an empty link element
							// still counts; the other flags need non-blank text.
							linkEnabled = true;
						}
						break;

					case XmlPullParser.TEXT:
						if (inItem && tag != null && !skipRead)
						{
							if ("cp".equals(tag))
							{
								entry.setTitle(parser.getText());
								
							}else if("title".equals(tag))
							{
								entry.setSubtitle(parser.getText());
								titleEnabled = !isBlank(parser.getText());	
								
							}else if("date".equals(tag))
							{
								entry.setCode(parser.getText());
								dateEnabled = !isBlank(parser.getText());
								
							}else if("pubDate".equals(tag))
							{
								entry.setCode(parser.getText());
								pubDateEnabled = !isBlank(parser.getText());
								
							}else if ("description".equals(tag))
							{
								entry.setLabel(parser.getText());
								descriptionEnabled = !isBlank(parser.getText());
							}
							else if ("link".equals(tag))
							{
								entry.setNote(parser.getText());
							}
						}
						break;

					case XmlPullParser.END_TAG:
						tag = parser.getName();

						if ("item".equals(tag))
						{

							// For example, an item with title, pubDate, description and link
							// passes only the second check and sets feedVersion to "2.0".
							version1Complete = (titleEnabled && dateEnabled && descriptionEnabled && linkEnabled) ? true : false;
							version2Complete = (titleEnabled && pubDateEnabled && descriptionEnabled && linkEnabled) ? true : false;
							if(version1Complete == false && version2Complete == false)
							{
								Logger.log(" Message = RSSフォーマットチェックエラー");
								feedErrorCode = 2;
								return items;
							}
							
							feedErrorCode = 0;
							if (version1Complete == true)
							{
								feedVersion = "1.0";

							}else if (version2Complete == true) 
							{
								feedVersion = "2.0";
							}
							else
							{
								feedVersion = "";
							}

							
							// Status "02" keeps items whose cp is waon or common, and "03" keeps
							// jmb or common; any other status keeps all. For example, status "02"
							// with cp "jmb" is skipped.
							if ((("02".equals(InputValidator.status) && !"waon"
									.equals(entry.getTitle())) && !"common".equals(entry.getTitle()))
									|| (("03".equals(InputValidator.status) && !"jmb".equals(entry
											.getTitle())) && !"common".equals(entry.getTitle())))
							{
								skipRead = true;
								inItem = false;
								version1Complete = false;
								version2Complete = false;

								titleEnabled = false;
								dateEnabled = false;
								pubDateEnabled = false;
								descriptionEnabled = false;
								linkEnabled = false;
							}
							else
							{
								items.add(entry);

								// Checked with ==, so a maxItems of 0 or less never stops early.
								if (items.size() == maxItems)
								{
									return items;
								}

								skipRead = true;
								inItem = false;
								version1Complete = false;
								version2Complete = false;
								
								titleEnabled = false;
								dateEnabled = false;
								pubDateEnabled = false;
								descriptionEnabled = false;
								linkEnabled = false;
							}
						}
						skipRead = true;
						break;
				}

				event = parser.next();
			}

			// A well-formed feed where every item was filtered out also gives error code 2.
			if (items.isEmpty())
			{
				Logger.log(" Message = 結果0件");
				feedErrorCode = 2;
				return items;
			}

		}
		catch (Exception e)
		{
			Logger.log(" Message = " + e.getMessage());
			feedErrorCode = 1;
		}

		return items;
	}

	public static byte[] encodeMs932(String text)
	{
		try
		{
			return text.getBytes("MS932");
		}
		catch (UnsupportedEncodingException e)
		{
			// Falls back to the platform default charset if MS932 is not available; decodeMs932
			// does the same.
			return text.getBytes();
		}
	}

	public static String decodeMs932(byte[] data)
	{
		try
		{
			return new String(data, "MS932");
		}
		catch (UnsupportedEncodingException e)
		{
			return new String(data);
		}
	}

	private static boolean isKvmError()
	{
		// True for return_cd starting KVM0, KVM1 or KVM2; for example "KVM105" matches and
		// "KVM305" does not.
		if (responseData != null && responseData.get("return_cd") != null)
		{
			return ((String) responseData.get("return_cd")).startsWith("KVM0")
					|| ((String) responseData.get("return_cd")).startsWith("KVM1")
					|| ((String) responseData.get("return_cd")).startsWith("KVM2");
		}

		return false;
	}

	private static boolean hasReissueCode()
	{
		return (responseData != null && responseData.get("return_cd") != null && ((String) responseData
				.get("return_cd")).equals("KZMZ1R"));
	}

	/**
	 * Shows the current errorMessage, a newline and the given message in a yes/no dialog. On yes
	 * the animation is restarted, or created from animationState if none exists.
	 */
	private static boolean askConfirmation(String msgId)
	{
		Logger.log("showConfirmDialog msgId=" + msgId);

		String text = errorMessage + "\n" + DefinitionStore.getLabeledItem(msgId);
		MessageDialog dialog = new MessageDialog(2, text);
		dialog.execute();

		if (dialog.confirmed)
		{
			if (animation != null)
			{
				animation.stopLoop();
				animation.startAnimation();

			}
			else
			{
				animation = new FrameAnimation();
				animation.play(animationState);
			}
		}

		return dialog.confirmed;
	}

	private static boolean isBlank(String s)
	{
		return s == null || s == "";
	}

	/**
	 * Splits on '&' and takes each name up to its first '='; the value is the rest, so "a=b=c"
	 * maps a to "b=c". A pair with no '=' or an empty value, such as "x=", is dropped. Later
	 * duplicate names replace earlier ones, and values are not URL-decoded here.
	 */
	public static Hashtable parseResponse(String input)
	{
		Hashtable map = new Hashtable();
		String[] pairs = input.split("\\&");

		for (String pair : pairs)
		{
			String[] parts = pair.split("=");

			if (parts.length > 1)
			{
				String name = parts[0];
				map.put(name, pair.substring(name.length() + 1));
			}
		}

		return map;
	}

	/**
	 * Steps of the one-time number handled by requestNumberChange, checkResult and sendRequest.
	 */
	enum TransactionState
	{
		TID_ST_UNNUMBERING,
		TID_ST_NUMBER_ACQUIRED,
		TID_ST_UNKNOWN_NUMBER;
	}
	
	/**
	 * A name and value pair; toString gives name=value for the request logs.
	 */
	static class RequestParam extends Pair
	{
		RequestParam(String key, String value)
		{
			super(key, value);
		}

		@Override
		public String toString()
		{
			return "" + first + "=" + second;
		}
	}

	/**
	 * State for one runFlow call: registered and returnCode are set by the card write stage,
	 * message is shown at the end, flags are written by the card session callbacks, and card holds
	 * the fields sent in every request.
	 */
	static class RequestContext
	{
		boolean registered = false;
		int returnCode = 0;
		String message = null;
		ResultFlags flags = new ResultFlags();
		CardData card = new CardData();

		public class ResultFlags
		{
			public boolean done;
			public boolean pending;
			public int errorCode;
		}

		public class CardData
		{
			public String idm = null;
			public String waonNo = null;
			public String cardVersion = null;
			public String icCode = null;
			public String containerIssueInfo = null;
			public byte[][] icInfo = null;
		}
	}
}
