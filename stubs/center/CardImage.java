/*
 * The 640-byte chip image (ic_info / expect_ic_info) used by the center stand-in: the 40 blocks of
 * the 11 services in the order FelicaCardManager.readBlocks reads them, with the fields that
 * FelicaCardManager.readCardData parses and the flag values of an issued card in good standing.
 */
package center;

import java.time.LocalDate;
import java.util.Base64;

final class CardImage
{
	static final int SIZE = 640;

	private static final int CARD_NO = 12;		// 67CF/0 bytes 12-15 and 67CF/1 bytes 0-3, BCD
	private static final int STATUS_0 = 112;	// 67CB/0
	private static final int STATUS_1 = 128;	// 67CB/1
	private static final int TYPE = 40;			// 67CF/2 byte 8
	private static final int HISTORY_COUNT = 339;	// 680B/6 byte 3
	private static final int HISTORY_FLAGS = 352;	// 680B/7
	private static final int PURSE = 384;		// 6817/0 bytes 0-3, little-endian
	private static final int POINTS = 432;		// 684B/0: R 0-2, S 3-5, code 10, date 11-13

	private CardImage()
	{
	}

	/** Decodes a received ic_info (Base64, CRLF every 76 characters); null if it is not 640 bytes. */
	static byte[] decode(String text)
	{
		try
		{
			byte[] image = Base64.getMimeDecoder().decode(text);
			return image.length == SIZE ? image : null;
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
	}

	/** Plain Base64 without line breaks; the app's decoder skips nothing it needs. */
	static String encode(byte[] image)
	{
		return Base64.getEncoder().encodeToString(image);
	}

	static String cardNumber(byte[] image)
	{
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < 8; i++)
		{
			sb.append(String.format("%02X", image[CARD_NO + i] & 0xff));
		}

		return sb.toString();
	}

	static int balance(byte[] image)
	{
		return (image[PURSE] & 0xff) | (image[PURSE + 1] & 0xff) << 8 | (image[PURSE + 2] & 0xff) << 16
				| (image[PURSE + 3] & 0xff) << 24;
	}

	static void setBalance(byte[] image, int value)
	{
		for (int i = 0; i < 4; i++)
		{
			image[PURSE + i] = (byte) (value >>> (8 * i));
		}
	}

	/** Points R (bucket 0) or S (bucket 1): signed 24-bit big-endian. */
	static int points(byte[] image, int bucket)
	{
		int at = POINTS + 3 * bucket;
		int value = (image[at] & 0xff) << 16 | (image[at + 1] & 0xff) << 8 | (image[at + 2] & 0xff);
		return (value << 8) >> 8;
	}

	static void setPoints(byte[] image, int bucket, int value)
	{
		int at = POINTS + 3 * bucket;
		image[at] = (byte) (value >> 16);
		image[at + 1] = (byte) (value >> 8);
		image[at + 2] = (byte) value;
	}

	/** Sets every flag the app checks to its "normal" value (2-bit flags "01", 8-bit codes 0). */
	static void setFlags(byte[] image)
	{
		image[STATUS_0 + 13] = 0x00;
		image[STATUS_0 + 14] = (byte) 0x80;
		image[STATUS_1 + 12] = 0x00;
		image[STATUS_1 + 13] = 0x00;
		image[STATUS_1 + 14] = 0x44;
		image[STATUS_1 + 15] = 0x51;
		image[TYPE] = 0x40;
		image[HISTORY_FLAGS] = 0x00;
		image[HISTORY_FLAGS + 4] = 0x40;
		image[POINTS + 10] = 0x00;
	}

	/**
	 * A newly issued card: the 16-digit number, issue date today, point date two years on, no
	 * history, and the given purse and points. A mileage card has statusH (67CB/1 byte 15, low 2
	 * bits) 00, which the app takes as status 03; any other card has 01, status 02.
	 */
	static byte[] issued(String cardNumber, boolean mileage, int balance, int pointsR, int pointsS)
	{
		byte[] image = new byte[SIZE];

		for (int i = 0; i < 8; i++)
		{
			image[CARD_NO + i] = (byte) Integer.parseInt(cardNumber.substring(2 * i, 2 * i + 2), 16);
		}

		LocalDate today = LocalDate.now();
		putDate(image, STATUS_1 + 3, today);
		putDate(image, POINTS + 11, today.plusYears(2));
		image[HISTORY_COUNT] = 0x00;
		setFlags(image);

		if (mileage)
		{
			image[STATUS_1 + 15] &= ~0x03;
		}

		setBalance(image, balance);
		setPoints(image, 0, pointsR);
		setPoints(image, 1, pointsS);
		return image;
	}

	// yymmdd as three BCD bytes
	private static void putDate(byte[] image, int at, LocalDate date)
	{
		int[] parts = { date.getYear() % 100, date.getMonthValue(), date.getDayOfMonth() };

		for (int i = 0; i < 3; i++)
		{
			image[at + i] = (byte) ((parts[i] / 10) << 4 | parts[i] % 10);
		}
	}
}
