/*
 * Converts between bytes and standard Base64 text that uses the A–Z, a–z, 0–9, + and / alphabet.
 * Decoding builds a string of bits and splits it into nibbles instead of using shifts. Encoding
 * packs three bytes into four characters, pads with '=' and inserts CRLF line breaks.
 */
package app.core;

public abstract class Base64Codec {
  /**
   * Filled once by the static block: indexes 0–25 hold upper case, 26–51 lower case, 52–61 digits,
   * 62 '+' and 63 '/'.
   */
  private static char[] base64Alphabet = new char[64];

  static {
    int index = 0;
    for (char c = 'A'; c <= 'Z'; c++) {
      base64Alphabet[index] = c;
      index++;
    }
    for (char c = 'a'; c <= 'z'; c++) {
      base64Alphabet[index] = c;
      index++;
    }
    for (char c = '0'; c <= '9'; c++) {
      base64Alphabet[index] = c;
      index++;
    }

    base64Alphabet[index] = '+';
    base64Alphabet[index + 1] = '/';
  }

  public static byte[] decodeBase64(String base64String) {
    char[] base64Chars = base64String.toCharArray();
    int charCount = base64Chars.length;
    // Everything from the first '=' onward is ignored.
    int paddingIndex = base64String.indexOf('=');

    if (paddingIndex != -1) {
      charCount = paddingIndex;
    }

    int[] numericValues = new int[charCount];
    int skippedChars = 0;

    for (int i = 0; i < charCount; i++) {
      char currentChar = base64Chars[i];
      if (currentChar == '=') {
        break;
      }

      if (currentChar >= 'A' && currentChar <= 'Z') {
        numericValues[i - skippedChars] = currentChar - 'A';
      } else if (currentChar >= 'a' && currentChar <= 'z') {
        // Each offset maps a character range to its alphabet index: 'a' (97) minus 'G' (71) gives
        // 26, and '0' (48) plus 4 gives 52.
        numericValues[i - skippedChars] = currentChar - 'G';
      } else if (currentChar >= '0' && currentChar <= '9') {
        numericValues[i - skippedChars] = currentChar + 4;
      } else if (currentChar == '+') {
        numericValues[i - skippedChars] = 62;
      } else if (currentChar == '/') {
        numericValues[i - skippedChars] = 63;
      } else {
        // Any other character, such as CR or LF from wrapped input, is dropped, and later values
        // shift left to close the gap.
        skippedChars++;
      }
    }

    int[] trimmedValues = new int[charCount - skippedChars];
    System.arraycopy(numericValues, 0, trimmedValues, 0, trimmedValues.length);

    StringBuffer binaryBuffer = new StringBuffer();
    for (int i = 0; i < trimmedValues.length; i++) {
      String bits = Integer.toBinaryString(trimmedValues[i]);
      while (bits.length() < 6) {
        bits = '0' + bits;
      }
      binaryBuffer.append(bits);
    }

    String binaryString = binaryBuffer.toString();
    // Leftover bits that do not fill a whole byte are dropped: three characters give 18 bits, of
    // which 16 become two bytes.
    binaryString = binaryString.substring(0, binaryString.length() / 8 * 8);

    String[] nibbleParts = new String[binaryString.length() / 4];
    for (int i = 0; i < nibbleParts.length; i++) {
      int start = 4 * i;
      nibbleParts[i] = binaryString.substring(start, start + 4);
    }

    byte[] result = new byte[nibbleParts.length / 2];
    int nibbleIndex = 0;
    for (int byteIndex = 0; nibbleIndex < nibbleParts.length; byteIndex++) {
      int high = 16 * Integer.parseInt(nibbleParts[nibbleIndex], 2);
      nibbleIndex++;
      int low = Integer.parseInt(nibbleParts[nibbleIndex], 2);
      nibbleIndex++;
      // Two nibbles make each byte; values above 127 wrap to negative bytes through the cast.
      result[byteIndex] = (byte)(high + low);
    }

    return result;
  }

  // Output is broken with CRLF after every 76 characters
  public static String encodeBase64(byte[] inputBytes) {
    int inputLength = inputBytes.length;
    int outputLength = (inputLength + 2) / 3 * 4;
    // A break goes before each further group once a line holds 76 characters: 80 output characters
    // give (80 - 1) / 76 = 1 break.
    int lineBreakCount = (outputLength - 1) / 76;
    // Positions from this index onward become padding, and the count includes line breaks. One
    // input byte gives (4 + 2) / 3 = 2, so slots 2 and 3 become '='; two bytes give 3, so only the
    // last slot does.
    int totalOutputLength = (4 * inputLength + 2) / 3 + 2 * lineBreakCount;
    char[] outputChars = new char[outputLength + 2 * lineBreakCount];
    int currentLineWidth = 0;
    int outputIndex = 0;

    for (int inputIndex = 0; inputIndex < inputLength;) {
      int byteA = 255 & inputBytes[inputIndex++];
      int byteB = 0;
      if (inputIndex < inputLength) {
        byteB = 255 & inputBytes[inputIndex++];
      }

      int byteC = 0;
      if (inputIndex < inputLength) {
        byteC = 255 & inputBytes[inputIndex++];
      }

      int firstGroup = byteA >>> 2;
      int secondGroup = (byteB >>> 4) | ((byteA & 3) << 4);
      int thirdGroup = (byteC >>> 6) | ((byteB & 15) << 2);
      int fourthGroup = byteC & 63;

      if (currentLineWidth == 76) {
        outputChars[outputIndex++] = '\r';
        outputChars[outputIndex++] = '\n';
        currentLineWidth = 0;
      }

      outputChars[outputIndex++] = base64Alphabet[firstGroup];
      outputChars[outputIndex++] = base64Alphabet[secondGroup];
      outputChars[outputIndex] = (outputIndex < totalOutputLength) ? base64Alphabet[thirdGroup] : '=';
      outputIndex++;
      outputChars[outputIndex] = (outputIndex < totalOutputLength) ? base64Alphabet[fourthGroup] : '=';
      outputIndex++;
      currentLineWidth += 4;
    }

    return new String(outputChars);
  }

}
