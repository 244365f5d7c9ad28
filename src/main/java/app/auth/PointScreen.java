/*
 * Builds and drives a multi-screen flow for downloading points and depositing points, where most
 * steps are a new PointScreen created with a screen ID and run with execute(). The constructor
 * maps the ID to a builder that lays out images, text and buttons from top to bottom, and onIdle
 * maps the same ID to a handler for the pressed key. Values fetched by one step's transaction
 * (downloadable totals, deposit limits, history pages) are kept in static fields so the next
 * instance can read them. History is driven by a loop in the download menu handler that fetches
 * one page per pass until pageNo becomes -1.
 */
package app.auth;

import java.util.Hashtable;

import app.core.ConfigHolder;
import app.core.DefinitionStore;
import app.core.DisplayScreen;
import app.core.FelicaCardManager;
import app.core.FrameAnimation;
import app.core.InputValidator;
import app.core.LoginActivity;
import app.core.MessageDialog;
import app.core.TransactionManager;
import waon.app.CampaignBanner;

public class PointScreen
  extends DisplayScreen
{
  /**
   * Last history page response; written by the paging loop before each history screen is built and
   * read by the constructor for KMG810.
   */
  private static Hashtable pageData = null;
  /**
   * Current history page, starting at 0; the history handlers raise or lower it, and -1 tells the
   * paging loop in handleDownloadMenu to stop.
   */
  private static int pageNo = 0;
  /**
   * Looked up once when the class loads; shown by the top menu when online use is off.
   */
  private static final String OFFLINE_MESSAGE = DefinitionStore.getLabeledItem("MSG_KMMZ42");
  /**
   * Replaced on the deposit screens by the two-element result of computeCurrentPeriod;
   * totalBalance holds their sum as text.
   */
  private static int[] balances = new int[2];
  /**
   * Slots for the download flow: 0 current balance, 1 downloadable points, 2 amount chosen for
   * download, 3 nearest-expiry total. The top menu fetch replaces the array with a fresh one.
   */
  private static String[] pointValues = new String[4];
  private static String totalBalance = "";
  private static String pointText = "";
  /**
   * After the deposit menu fetch: 0 exchange unit, 1 points already deposited, 2 points still
   * depositable; that fetch replaces this with a three-element array.
   */
  private static String[] depositInfo = new String[2];
  /**
   * Application deadline text from the deposit menu response, shown on the deposit confirm step.
   */
  private static String applyLimitDay = "";
  /**
   * Text typed on the deposit input screen; sent as the deposit amount and shown on the confirm
   * and complete screens.
   */
  private static String depositPoints = "";
  /**
   * Per-instance copy of next_flg from the history page; "0" hides the next button and makes key 1
   * do nothing.
   */
  String nextFlag = "";
  
  /**
   * Builds the download menu from totals the caller passes in, without the screen ID dispatch of
   * the other constructor.
   */
  public PointScreen(String downloadable, String nearest)
  {
    super("KMG800");
    MessageDialog.pendingCode = "KDFBZ5";
    showDownloadMenu(downloadable, nearest);
  }
  
  /**
   * Maps screenId to the builder for that step; "START" becomes the top menu ID and any other ID
   * is kept as given. Builders read static fields left by earlier steps, e.g. KMG801 shows
   * pointValues[2] as set by the download menu or input handler.
   */
  public PointScreen(String screenId)
  {
    super(screenId);
    if (screenId == "START") {
      this.screen = "KMGZ07";
    } else {
      this.screen = screenId;
    }
    if (this.screen == "KMG800") {
      showDownloadMenu(pointValues[1], pointValues[3]);
    }
    if (this.screen == "KMG801") {
      showDownloadConfirm(pointValues[2], pointValues[1]);
    }
    if (this.screen == "KMG802") {
      // KMG802 has no layout of its own; a message dialog keyed by this screen ID runs instead.
      new MessageDialog(100, this.screen).execute();
    }
    if (this.screen == "KMG803") {
      showDownloadInput(pointValues[1], pointValues[3]);
    }
    if (this.screen == "KMG810") {
      showHistory(pageData, pageNo);
    }
    if (this.screen == "KMGP00") {
      showDepositMenu();
    }
    if (this.screen == "KMGP10") {
      showDepositInput();
    }
    if (this.screen == "KMGP11") {
      showDepositConfirm(depositPoints, applyLimitDay);
    }
    if (this.screen == "KMGP12") {
      showDepositComplete(depositPoints);
    }
    if (this.screen == "KMGP20") {
      showPointText();
    }
    if (this.screen == "KMGZ07")
    {
      MessageDialog.pendingCode = "KDFBZ5";
      showTopMenu();
    }
  }
  
  /**
   * Recomputes the balance, stores the passed totals in pointValues and lays out the menu. Each
   * add call returns the height it used, so y accumulates to place the next item below, and the
   * fixed 25 adds a gap.
   */
  private void showDownloadMenu(String downloadable, String nearest)
  {
    // 8001: the card cannot be used, so the screen is left
    if (FelicaCardManager.queryStatusDefault() == 8001)
    {
      requestExit();
      return;
    }
    int[] balance = InputValidator.computeCurrentPeriod();
    // The two ints are summed before "" turns the result into text, because + is evaluated left to
    // right; balance {300, 200} stores "500".
    pointValues[0] = (balance[0] + balance[1] + "");
    pointValues[1] = downloadable;
    pointValues[3] = nearest;
    int y = 0;
    y += addImageResource("KDFBZ5", 0, y);
    y += addPicture("KDFS80", 0, y);
    y += 25;
    y += addWrappedText("ﾀﾞｳﾝﾛｰﾄﾞ可能ﾎﾟｲﾝﾄ数", 0, y);
    y += addWrappedText(InputValidator.formatWithCommas(pointValues[1]).concat("ﾎﾟｲﾝﾄ"), 0, y);
    y += addPicture("KDFS8C", 0, y);
    y += addWrappedText("直近の有効期限ﾎﾟｲﾝﾄ合計", 0, y);
    y += addWrappedText(InputValidator.formatWithCommas(pointValues[3]).concat("ﾎﾟｲﾝﾄ"), 0, y);
    y += addWrappedText("WAONﾎﾟｲﾝﾄ残高", 0, y);
    addWrappedText(InputValidator.formatWithCommas(pointValues[0]).concat("ﾎﾟｲﾝﾄ"), 0, y);
    // Button 1 goes to the confirm step with the capped full amount, 2 to the input screen, 3 to
    // history and 0 back; see handleDownloadMenu.
    addFooterButton(1, "KDFM80", "KDFM81", "");
    addFooterButton(2, "KDFM83", "KDFM84", "");
    addFooterButton(3, "KDFM86", "KDFM87", "");
    addFooterButton(0, "KDFM0I", "KDFM0J", "");
    this.focusId = 1;
    setSoftKeyLabels("戻る", "");
  }
  
  /**
   * Shows the amount to download and the balance after receiving it. Example: balance {300, 200}
   * and amount "1000" give a total of 1500. Integer.parseInt throws if amount is not a number.
   */
  private void showDownloadConfirm(String amount, String downloadable)
  {
    if (FelicaCardManager.queryStatusDefault() == 8001)
    {
      requestExit();
      return;
    }
    pointValues[2] = amount;
    pointValues[1] = downloadable;
    int[] balance = InputValidator.computeCurrentPeriod();
    String total = "" + (balance[0] + balance[1] + Integer.parseInt(amount));
    int y = 0;
    y += addImageResource("KDFBZ5", 0, y);
    y += addPicture("KDFS81", 0, y);
    y += 25;
    y += addWrappedText("ﾀﾞｳﾝﾛｰﾄﾞﾎﾟｲﾝﾄ数", 0, y);
    y += addWrappedText(InputValidator.formatWithCommas(pointValues[2]).concat("ﾎﾟｲﾝﾄ"), 0, y);
    y += addWrappedText("受取後WAONﾎﾟｲﾝﾄ残高", 0, y);
    y += addWrappedText(InputValidator.formatWithCommas(total).concat("ﾎﾟｲﾝﾄ"), 0, y);
    // The half-width button is placed at half the available width, 50 below the last text.
    addHalfButton(1, "KDFC03", "KDFC04", "", getAvailableWidthDp() / 2, y + 50);
    addFooterButton(0, "KDFM0I", "KDFM0J", "");
    this.focusId = 1;
    setSoftKeyLabels("戻る", "");
  }
  
  /**
   * Same layout as the download menu plus input field 2, whose length is capped by
   * INCHK_POINTDOWN_DIGIT_MAX. The text after the field shows that the typed value counts
   * hundreds, matching handleDownloadInput, which appends "00".
   */
  private void showDownloadInput(String downloadable, String nearest)
  {
    if (FelicaCardManager.queryStatusDefault() == 8001)
    {
      requestExit();
      return;
    }
    int[] balance = InputValidator.computeCurrentPeriod();
    pointValues[0] = (balance[0] + balance[1] + "");
    pointValues[1] = downloadable;
    pointValues[3] = nearest;
    int y = 0;
    y += addImageResource("KDFBZ5", 0, y);
    y += addPicture("KDFS83", 0, y);
    y += 25;
    y += addWrappedText("ﾀﾞｳﾝﾛｰﾄﾞ可能ﾎﾟｲﾝﾄ数", 0, y);
    y += addWrappedText(InputValidator.formatWithCommas(pointValues[1]).concat("ﾎﾟｲﾝﾄ"), 0, y);
    y += addPicture("KDFS8C", 0, y);
    y += addWrappedText("直近の有効期限ﾎﾟｲﾝﾄ合計", 0, y);
    y += addWrappedText(InputValidator.formatWithCommas(pointValues[3]).concat("ﾎﾟｲﾝﾄ"), 0, y);
    y += addWrappedText("WAONﾎﾟｲﾝﾄ残高", 0, y);
    y += addWrappedText(InputValidator.formatWithCommas(pointValues[0]).concat("ﾎﾟｲﾝﾄ"), 0, y);
    addWrappedText("ﾀﾞｳﾝﾛｰﾄﾞﾎﾟｲﾝﾄ", 0, y + 25);
    addEditText(2, "", 0, 1, 140, y + 25, 70, DefinitionStore.getIntItem("INCHK_POINTDOWN_DIGIT_MAX"));
    addWrappedText("00ﾎﾟｲﾝﾄ", 215, y + 27);
    addFooterButton(1, "KDFM0O", "KDFM0P", "");
    addFooterButton(0, "KDFM0I", "KDFM0J", "");
    this.focusId = 2;
    setSoftKeyLabels("戻る", "");
  }
  
  /**
   * Draws one history page and picks buttons from nextFlag and pageNo: next (1) only when next_flg
   * is not "0", previous (2) only when pageNo is not 0, and 0 in every case. Focus goes to next if
   * shown, else previous, else button 0. A page without next_flg makes nextFlag null and equals
   * throws.
   */
  private void showHistory(Hashtable data, int page)
  {
    pageNo = page;
    this.nextFlag = ((String)data.get("next_flg"));
    int y = 0;
    y += addImageResource("KDFBZ5", 0, y);
    y += addPicture("KDFS8A", 0, y);
    // The separator picture's height is added inside the call so the rows start below it.
    addHistoryRows(data, y + addPicture("KDFBZ1", 0, y));
    if (this.nextFlag.equals("0"))
    {
      if (pageNo == 0)
      {
        this.focusId = 0;
        addFooterButton(0, "KDFM00", "KDFM01", "");
      }
      else
      {
        this.focusId = 2;
        addFooterButton(2, "KDFM0C", "KDFM0D", "");
        addFooterButton(0, "KDFM00", "KDFM01", "");
      }
    }
    else
    {
      this.focusId = 1;
      addFooterButton(1, "KDFM09", "KDFM0A", "");
      if (pageNo == 0) {
        addFooterButton(0, "KDFM00", "KDFM01", "");
      } else {
        addFooterButton(2, "KDFM0C", "KDFM0D", "");
        addFooterButton(0, "KDFM00", "KDFM01", "");
      }
    }
    setSoftKeyLabels("ﾒﾆｭｰ", "");
  }
  
  /**
   * No card or balance check here; those happen in handleDepositMenu when key 1 is pressed.
   */
  private void showDepositMenu()
  {
    addPicture("KDFSP0", 0, addImageResource("KDFBZ5", 0, 0));
    addFooterButton(1, "KDFM0O", "KDFM0P", "");
    addFooterButton(2, "KDFMP0", "KDFMP1", "");
    addFooterButton(0, "KDFM0I", "KDFM0J", "");
    this.focusId = 1;
    setSoftKeyLabels("戻る", "");
  }
  
  /**
   * Relies on depositInfo filled by the deposit menu fetch, and refreshes totalBalance, which
   * handleDepositInput later parses as the balance limit.
   */
  private void showDepositInput()
  {
    if (FelicaCardManager.queryStatusDefault() == 8001)
    {
      requestExit();
      return;
    }
    balances = InputValidator.computeCurrentPeriod();
    totalBalance = (balances[0] + balances[1] + "");
    int y = 0;
    y += addImageResource("KDFBZ5", 0, y);
    y += addPicture("KDFSPA", 0, y);
    y += 25;
    y += addWrappedText("ｾﾝﾀｰ預け入れ中ﾎﾟｲﾝﾄは、", 0, y);
    y += addWrappedText(InputValidator.formatWithCommas(depositInfo[1]).concat("ﾎﾟｲﾝﾄです。"), 25, y);
    y += addWrappedText("預け入れできるﾎﾟｲﾝﾄは、あと", 0, y);
    y += addWrappedText(InputValidator.formatWithCommas(depositInfo[2]).concat("ﾎﾟｲﾝﾄです。"), 25, y);
    y += 25;
    y += addWrappedText("WAONﾎﾟｲﾝﾄ残高", 0, y);
    y += addWrappedText(InputValidator.formatWithCommas(totalBalance).concat("ﾎﾟｲﾝﾄ"), 25, y);
    y += 25;
    y += addWrappedText("預け入れﾎﾟｲﾝﾄ数", 10, y);
    // Field 2 is read back by handleDepositInput; its length is capped by
    // INCHK_POINT_EXCHANGE_MAX.
    y += addEditText(2, "", 0, 1, 15, y, 130, DefinitionStore.getIntItem("INCHK_POINT_EXCHANGE_MAX"));
    y += 25;
    y += addWrappedText("交換単位", 0, y);
    addWrappedText(InputValidator.formatWithCommas(depositInfo[0]).concat("ﾎﾟｲﾝﾄ"), 25, y);
    addFooterButton(1, "KDFM0O", "KDFM0P", "");
    addFooterButton(0, "KDFM0I", "KDFM0J", "");
    this.focusId = 2;
    setSoftKeyLabels("戻る", "");
  }
  
  /**
   * Shows the balance after the deposit as the current total minus the entered points: total 500
   * and points "200" show 300. This screen only opens after isValidExchangePoints accepts the
   * input.
   */
  private void showDepositConfirm(String points, String limitDay)
  {
    if (FelicaCardManager.queryStatusDefault() == 8001)
    {
      requestExit();
      return;
    }
    balances = InputValidator.computeCurrentPeriod();
    totalBalance = (balances[0] + balances[1] + "");
    int y = 0;
    y += addImageResource("KDFBZ5", 0, y);
    y += addPicture("KDFSPB", 0, y);
    y += 25;
    y += addWrappedText("預け入れﾎﾟｲﾝﾄ数", 0, y);
    y += addWrappedText(InputValidator.formatWithCommas(points).concat("ﾎﾟｲﾝﾄ"), 25, y);
    y += addWrappedText("WAONﾎﾟｲﾝﾄ残高", 0, y);
    String remaining = Integer.toString(Integer.parseInt(totalBalance) - Integer.parseInt(points));
    y += addWrappedText(InputValidator.formatWithCommas(remaining).concat("ﾎﾟｲﾝﾄ"), 25, y);
    y += 25;
    y += addWrappedText("交換申請期限", 0, y);
    y += addWrappedText(limitDay.concat("まで"), 25, y);
    y += 25;
    addHalfButton(1, "KDFCP0", "KDFCP1", "", getAvailableWidthDp() / 2, y);
    addFooterButton(0, "KDFM0I", "KDFM0J", "");
    this.focusId = 1;
    setSoftKeyLabels("戻る", "");
  }
  
  /**
   * Recomputes the balance after the deposit transaction and offers only button 0, which
   * handleDepositComplete maps to requestExit.
   */
  private void showDepositComplete(String points)
  {
    if (FelicaCardManager.queryStatusDefault() == 8001)
    {
      requestExit();
      return;
    }
    balances = InputValidator.computeCurrentPeriod();
    totalBalance = (balances[0] + balances[1] + "");
    int y = 0;
    y += addImageResource("KDFBZ5", 0, y);
    y += addPicture("KDFSPD", 0, y);
    y += 25;
    y += addWrappedText("今回預け入れﾎﾟｲﾝﾄ数", 0, y);
    y += addWrappedText(InputValidator.formatWithCommas(points).concat("ﾎﾟｲﾝﾄ"), 25, y);
    y += addWrappedText("WAONﾎﾟｲﾝﾄ残高", 0, y);
    y += addWrappedText(InputValidator.formatWithCommas(totalBalance).concat("ﾎﾟｲﾝﾄ"), 25, y);
    addPicture("KDFSPE", 0, y + 25);
    addFooterButton(0, "KDFM00", "KDFM01", "");
    this.focusId = 0;
    setSoftKeyLabels("ﾒﾆｭｰ", "");
  }
  
  /**
   * Shows the text fetched from POINT_TEXT_URL by key 2 of the deposit menu.
   */
  private void showPointText()
  {
    addLabel(pointText, 1, 0, 0);
    setSoftKeyLabels("戻る", "");
  }
  
  /**
   * Runs three gates before drawing: the registration prompt, the online setting and a login.
   * Failing any of them calls requestBack and draws nothing; isLoggedIn is checked once the login
   * activity's execute returns.
   */
  private void showTopMenu()
  {
    if (InputValidator.handleRegistrationPrompt())
    {
      requestBack();
      return;
    }
    if (!InputValidator.isOnlineEnabled())
    {
      new MessageDialog(1, OFFLINE_MESSAGE).execute();
      requestBack();
      return;
    }
    new LoginActivity("KMGZ07").execute();
    if (!LoginActivity.isLoggedIn())
    {
      requestBack();
      return;
    }
    addImageResource("KDFBZ5", 0, 0);
    addFooterButton(1, "KDFMh0", "KDFMh1", "");
    addFooterButton(2, "KDFMh6", "KDFMh7", "");
    addFooterButton(3, "KDFMh9", "KDFMhA", "");
    addFooterButton(0, "KDFM00", "KDFM01", "");
    this.focusId = 1;
    setSoftKeyLabels("ﾒﾆｭｰ", "");
  }
  
  /**
   * Reads up to CENTER_TRADE_DISP_NUM rows keyed by suffix _0, _1 and so on, stopping at the first
   * incomplete row, so later rows after a gap are not shown. Example: count 5 with keys for 0 to 2
   * only draws three rows. Any exception is swallowed, leaving whatever was drawn so far.
   */
  private void addHistoryRows(Hashtable data, int top)
  {
    int count = DefinitionStore.getIntItem("CENTER_TRADE_DISP_NUM");
    String[] dates = new String[count];
    String[] names = new String[count];
    String[] points = new String[count];
    try
    {
      int index = 0;
      int rows = 0;
      // Only rows whose date, name and points are all present are shown
      while (index < count)
      {
        dates[index] = ((String)data.get("occur_date_" + index));
        names[index] = ((String)data.get("premium_pro_name_" + index));
        String point = points[index] = InputValidator.formatWithCommas((String)data.get("dl_enable_point_" + index));
        if ((dates[index] == null) || (point == null) || (names[index] == null)) {
          break;
        }
        index++;
        rows++;
      }
      // Drawing happens after collection, so only the counted rows reach the screen; each row ends
      // with a separator picture.
      for (int row = 0; row < rows; row++)
      {
        top += addWrappedTextWithWidth(dates[row], 1, 0, top);
        top += addWrappedText(names[row], 0, top);
        top += addWrappedText("Ｐ" + points[row], 0, top);
        top += addPicture("KDFBZ1", 0, top);
      }
    }
    catch (Exception e) {}
  }
  
  /**
   * On the history screen the first soft key ends paging the same way as button 0; other screens
   * keep the base behavior.
   */
  @Override
  public void onSoftKey1()
  {
    if (this.screen == "KMG810") {
      cancelPaging();
    } else {
      super.onSoftKey1();
    }
  }
  
  /**
   * Setting pageNo to -1 makes the paging loop in handleDownloadMenu stop once this screen
   * returns.
   */
  private void cancelPaging()
  {
    pageNo = -1;
    requestExit();
  }
  
  /**
   * Sends the pressed key to the handler of the current step; KMG802 and KMGP20 have no handler
   * here. Key 0 is the back or exit button on each handled screen.
   */
  @Override
  public void onIdle(int key)
  {
    if (this.screen == "KMG800") {
      handleDownloadMenu(key);
    }
    if (this.screen == "KMG801") {
      handleDownloadConfirm(key);
    }
    if (this.screen == "KMG803") {
      handleDownloadInput(key);
    }
    if (this.screen == "KMG810") {
      handleHistoryPage(key);
    }
    if (this.screen == "KMGP00") {
      handleDepositMenu(key);
    }
    if (this.screen == "KMGP10") {
      handleDepositInput(key);
    }
    if (this.screen == "KMGP11") {
      handleDepositConfirm(key);
    }
    if (this.screen == "KMGP12") {
      handleDepositComplete(key);
    }
    if (this.screen == "KMGZ07") {
      handleTopMenu(key);
    }
  }
  
  /**
   * Validates the typed hundreds against both balance parts and the downloadable total, then
   * stores the amount with "00" appended: input "12" puts "1200" in pointValues[2] before the
   * confirm screen opens.
   */
  private void handleDownloadInput(int key)
  {
    if (key == 0) {
      requestBack();
    }
    if (key == 1)
    {
      int[] balance = InputValidator.computeCurrentPeriod();
      String input = getInputText(2);
      if (!InputValidator.isValidPointDownAmount(input, balance[0], balance[1], pointValues[1])) {
        return;
      }
      pointValues[2] = input.concat("00");
      new PointScreen("KMG801").execute();
    }
  }
  
  /**
   * Checks the amount against the balance, then sends dl_point and dl_enable_point with
   * transaction 09120. On success the banner gets dl_enable_point_0 from the response and the
   * completion message opens; on every other result the banner shows "-", with -1 also leaving the
   * screen and -4 opening the LEAVE screen.
   */
  private void handleDownloadConfirm(int key)
  {
    if (key == 0) {
      requestBack();
    }
    if (key == 1)
    {
      int[] balance = InputValidator.computeCurrentPeriod();
      if (!InputValidator.isWithinTotalPoints(pointValues[2], balance)) {
        return;
      }
      ConfigHolder config = new ConfigHolder();
      config.putValue("dl_point", pointValues[2]);
      config.putValue("dl_enable_point", pointValues[1]);
      config.setCount(0);
      config.setVisible(true);
      int result = TransactionManager.startTransaction("09120", config);
      if (result == 0)
      {
        CampaignBanner.setPointBalance((String)TransactionManager.getLastResponseData().get("dl_enable_point_0"));
        new PointScreen("KMG802").execute();
      }
      else if (result == -1)
      {
        CampaignBanner.setPointBalance("-");
        requestExit();
      }
      else if (result == -3)
      {
        CampaignBanner.setPointBalance("-");
      }
      else if (result == -4)
      {
        CampaignBanner.setPointBalance("-");
        new WaonScreen("LEAVE").execute();
      }
      else
      {
        CampaignBanner.setPointBalance("-");
      }
    }
  }
  
  /**
   * Fetches nothing itself: it changes pageNo and closes this screen, and the loop in
   * handleDownloadMenu fetches the new page. Next is ignored when nextFlag is "0" and previous at
   * page 0, so pageNo does not go below 0 here.
   */
  private void handleHistoryPage(int key)
  {
    if (key == 0)
    {
      pageNo = -1;
      requestExit();
    }
    if (key == 1)
    {
      if (this.nextFlag.equals("0")) {
        return;
      }
      pageNo += 1;
      requestBack();
    }
    if (key == 2)
    {
      if (pageNo == 0) {
        return;
      }
      pageNo -= 1;
      requestBack();
    }
  }
  
  /**
   * Key 1 fetches deposit limits with 26110 and stores them for the input and confirm screens; -1
   * leaves and other failures stay on this menu. Key 2 fetches the point text while a frame
   * animation runs, then shows it or an error dialog.
   */
  private void handleDepositMenu(int key)
  {
    if (key == 1)
    {
      if (FelicaCardManager.queryStatusDefault() == 8001)
      {
        requestExit();
        return;
      }
      balances = InputValidator.computeCurrentPeriod();
      ConfigHolder config = new ConfigHolder();
      config.setCount(0);
      config.setVisible(true);
      config.setLocked(true);
      int result = TransactionManager.startSimpleTransaction("26110", config);
      if (result == 0)
      {
        Hashtable response = TransactionManager.getLastResponseData();
        depositInfo = new String[3];
        depositInfo[0] = ((String)response.get("min_dep_rate"));
        depositInfo[1] = ((String)response.get("srv_dep_point"));
        depositInfo[2] = ((String)response.get("dep_enable_point"));
        applyLimitDay = ((String)response.get("apply_lmt_day"));
        new PointScreen("KMGP10").execute();
      }
      else if (result == -1)
      {
        requestExit();
      }
    }
    if (key == 2)
    {
      FrameAnimation animation = new FrameAnimation();
      animation.play(0);
      pointText = TransactionManager.fetchText(DefinitionStore.getAppItemString("POINT_TEXT_URL"));
      animation.stopLoop();
      int code = TransactionManager.resultCode;
      if (code == 0)
      {
        new PointScreen("KMGP20").execute();
      }
      else
      {
        // Cleared first so a message left by an earlier call is not shown; the empty-string
        // fallback keeps the dialog from getting null.
        TransactionManager.errorMessage = null;
        TransactionManager.setMessageForResultCode(code);
        if (TransactionManager.errorMessage == null) {
          TransactionManager.errorMessage = "";
        }
        new MessageDialog(10, TransactionManager.errorMessage).execute();
      }
    }
    if (key == 0) {
      requestBack();
    }
  }
  
  /**
   * The raw input is stored in depositPoints before validation, so a rejected value stays there
   * until the next attempt. It is checked against the depositable points, the exchange unit and
   * the balance shown on the input screen.
   */
  private void handleDepositInput(int key)
  {
    if (key == 0) {
      requestBack();
    }
    if (key == 1)
    {
      String input = depositPoints = getInputText(2);
      if (!InputValidator.isValidExchangePoints(input, depositInfo[2], depositInfo[0], Integer.parseInt(totalBalance))) {
        return;
      }
      new PointScreen("KMGP11").execute();
    }
  }
  
  /**
   * Sends depositPoints with transaction 26120; success opens the complete screen, -1 leaves, -4
   * opens the LEAVE screen, and other results stay on this screen.
   */
  private void handleDepositConfirm(int key)
  {
    if (key == 1)
    {
      ConfigHolder config = new ConfigHolder();
      config.putValue("dep_point_point", depositPoints);
      config.setCount(0);
      config.setVisible(true);
      int result = TransactionManager.startTransaction("26120", config);
      if (result == 0)
      {
        new PointScreen("KMGP12").execute();
      }
      else if (result == -1)
      {
        requestExit();
      }
      else if (result == -4)
      {
        new WaonScreen("LEAVE").execute();
      }
    }
    if (key == 0) {
      requestBack();
    }
  }
  
  private void handleDepositComplete(int key)
  {
    if (key == 0) {
      requestExit();
    }
  }
  
  /**
   * Key 1 fetches downloadable and nearest-expiry totals with 09110 into a fresh pointValues
   * before opening the download menu. Key 2 opens the deposit menu; key 3 runs an AuthStep and
   * then resets MessageDialog.pendingCode as the constructors do.
   */
  private void handleTopMenu(int key)
  {
    if (key == 1)
    {
      ConfigHolder config = new ConfigHolder();
      config.setCount(0);
      config.setVisible(true);
      config.setLocked(true);
      int result = TransactionManager.startSimpleTransaction("09110", config);
      if (result == 0)
      {
        Hashtable response = TransactionManager.getLastResponseData();
        pointValues = new String[4];
        pointValues[1] = ((String)response.get("dl_enable_point_0"));
        pointValues[3] = ((String)response.get("dl_nearest_point"));
        new PointScreen("KMG800").execute();
      }
      else if (result == -1)
      {
        requestExit();
      }
    }
    if (key == 2) {
      new PointScreen("KMGP00").execute();
    }
    if (key == 3)
    {
      new AuthStep("KMGA00").execute();
      MessageDialog.pendingCode = "KDFBZ5";
    }
    if (key == 0) {
      requestExit();
    }
  }
  
  /**
   * Key 1 downloads everything up to POINT_DL_MAX: 5000 downloadable with a max of 3000 sets
   * pointValues[2] to "3000". Key 2 opens the input screen if the minimum check passes. Key 3 runs
   * the history paging loop.
   */
  private void handleDownloadMenu(int key)
  {
    if (key == 0)
    {
      requestBack();
    }
    else if (key == 1)
    {
      if (!InputValidator.isNonZero(pointValues[1])) {
        return;
      }
      int max = DefinitionStore.getIntItem("POINT_DL_MAX");
      if (Integer.parseInt(pointValues[1]) > max) {
        pointValues[2] = String.valueOf(max);
      } else {
        pointValues[2] = pointValues[1];
      }
      new PointScreen("KMG801").execute();
    }
    else if (key == 2)
    {
      if (!InputValidator.isValidMinimumPoint(pointValues[1])) {
        return;
      }
      new PointScreen("KMG803").execute();
    }
    else if (key == 3)
    {
      if (!InputValidator.isNonZero(pointValues[1])) {
        return;
      }
      if (FelicaCardManager.queryStatusDefault() == 8001)
      {
        requestExit();
        return;
      }
      if (FelicaCardManager.statusG.equals("00")) {
        return;
      }
      ConfigHolder config = new ConfigHolder();
      config.setCount(0);
      config.setVisible(true);
      pageNo = 0;
      // Remembers the last page shown so a -3 result goes back to it: -3 on page 1 refetches page
      // 0, while -3 before any page was shown sets pageNo to -1 and ends the loop.
      int lastPage = -1;
      // The history screen moves pageNo; the loop ends once it is set to -1
      while (pageNo != -1)
      {
        config.putValue("page_no", "" + pageNo);
        int result = TransactionManager.startSimpleTransaction("11110", config);
        if (result == 0)
        {
          pageData = TransactionManager.getLastResponseData();
          // A page without a first name or point counts as empty: the error message shows and
          // paging ends.
          if ((pageData.get("premium_pro_name_0") != null) && (pageData.get("dl_enable_point_0") != null))
          {
            lastPage = pageNo;
            new PointScreen("KMG810").execute();
            // Checked after the history screen returns so an exit requested inside it also ends
            // the loop.
            if (DisplayScreen.exitRequested) {
              pageNo = -1;
            }
            continue;
          }
          InputValidator.showErrorMessage("KMMZ1Q");
          pageNo = -1;
          return;
        }
        if (result == -1)
        {
          pageNo = -1;
          requestExit();
          continue;
        }
        // Results other than 0, -1 and -3 leave pageNo unchanged, so the same page is requested
        // again on the next pass.
        if (result == -3) {
          pageNo = lastPage;
        }
      }
    }
  }
}
