/*
 * Wraps a printer helper class behind static methods so that callers can open a port, send text,
 * barcode, image and page-mode commands, and run a track card reader. Nearly every method hands
 * its arguments straight to the static method of the same name on HPRTPrinterHelper and returns
 * its result, where -1 marks failure. The class holds shared static state: the helper instance,
 * the text encoding copied into the helper before text calls, and the active card reader thread
 * with its flag. A port must be opened with PortOpen before other commands; the Khmer methods send
 * raw command bytes through WriteData and ReadData.
 */
package print;

import HPRTAndroidSDK.HPRTPrinterHelper;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.os.Handler;

import java.util.List;

public class Print {
	/**
	 * Built lazily by the first PortOpen call and then kept, so later opens reuse it; it is never
	 * cleared, not even by PortClose.
	 */
	private static HPRTPrinterHelper printerHelper;

	/**
	 * Copied into HPRTPrinterHelper.LanguageEncode by SetCharacterSet, both PrintText overloads
	 * and setCodePage just before they delegate, so a change here takes effect only at the next
	 * such call.
	 */
	public static String LanguageEncode = "";

	public static final int BC_UPCA = 65;
	public static final int BC_UPCE = 66;
	public static final int BC_EAN13 = 67;
	public static final int BC_EAN8 = 68;
	public static final int BC_CODE39 = 69;
	public static final int BC_ITF = 70;
	public static final int BC_CODEBAR = 71;
	public static final int BC_CODE93 = 72;
	public static final int BC_CODE128 = 73;

	public static final int MODEL_PROPERTY_KEY_DRAWER = 0x91;
	public static final int MODEL_PROPERTY_KEY_BEEP = 0x92;
	public static final int MODEL_PROPERTY_KEY_CUT = 0x93;
	public static final int MODEL_PROPERTY_KEY_CUT_SPACING = 0x94;
	public static final int MODEL_PROPERTY_KEY_TEAR_SPACING = 0x95;
	public static final int MODEL_PROPERTY_KEY_BARCODE = 0x96;
	public static final int MODEL_PROPERTY_KEY_BITMAPMODE = 0x97;
	public static final int MODEL_PROPERTY_KEY_GET_REMAINING_POWER = 0x98;
	public static final int MODEL_PROPERTY_KEY_STATUS_MODEL = 0x99;


	public static final int MODEL_PROPERTY_KEY_PAGEMODE = 0x81;
	public static final int MODEL_PROPERTY_KEY_PAGEMODE_AREA = 0x82;
	public static final int MODEL_PROPERTY_KEY_PRINT_RECEIPT = 0x82;

	public static final int MODEL_PROPERTY_KEY_ID = 0x01;
	public static final int MODEL_PROPERTY_KEY_NAME = 0x02;
	public static final int MODEL_PROPERTY_PRINTER_CLASS = 0x03;
	public static final int MODEL_PROPERTY_CONNECT_TYPE = 0x04;

	public static final int MODEL_PROPERTY_KEY_MANUFACTURE = 0x21;
	public static final int MODEL_PROPERTY_KEY_IDENTITY = 0x22;
	public static final int MODEL_PROPERTY_KEY_DESCRIPTION = 0x23;
	public static final int MODEL_PROPERTY_KEY_WIDTH = 0x24;

	public static final int MODEL_PROPERTY_KEY_VID = 0x25;
	public static final int MODEL_PROPERTY_KEY_PID = 0x26;




	public static final int ACTIVITY_IMAGE_FILE = 1;
	public static final int ACTIVITY_PRNFILE = 2;
	public static final int ACTIVITY_CONNECT_BT = 3;
	public static final int ACTIVITY_CONNECT_WIFI = 4;
	public static final byte FULL_CUT = 0;
	public static final byte FULL_CUT_FEED = 65;
	public static final byte PARTIAL_CUT = 1;
	public static final byte PARTIAL_CUT_FEED = 66;



	/**
	 * Constructs the helper with the given context only once, then opens the port described by
	 * portSetting; any context passed on later calls is ignored.
	 */
	public static int PortOpen(Context context, String portSetting)
			throws Exception {
		if (printerHelper == null) {
			printerHelper = new HPRTPrinterHelper(context, "");
		}
		return HPRTPrinterHelper.PortOpen(portSetting);
	}

	/**
	 * Same as the string overload, but opens a USB device instead; it shares the one helper
	 * instance.
	 */
	public static int PortOpen(Context context, UsbDevice usbDevice)
			throws Exception {
		if (printerHelper == null) {
			printerHelper = new HPRTPrinterHelper(context, "");
		}
		return HPRTPrinterHelper.PortOpen(usbDevice);
	}

	/**
	 * Closes the port but keeps printerHelper, so a later PortOpen skips construction.
	 */
	public static boolean PortClose() throws Exception {
		return HPRTPrinterHelper.PortClose();
	}

	public static int PrintAndLineFeed() throws Exception {
		return HPRTPrinterHelper.PrintAndLineFeed();
	}

	/**
	 * Print buffer data and paper feeding line by line.
	 * 
	 * @param pncount
	 *            : the number of paper feeding line.
	 * @return return 1 for success ,-1 for failed.
	 */
	public static int PrintAndFeed(int pncount) throws Exception {
		return HPRTPrinterHelper.PrintAndFeed(pncount);
	}

	/**
	 * Print buffer data and reverse feeding line by line.
	 * 
	 * @param pncount
	 *            : the number of paper feeding line.
	 * @return return 1 for success ,-1 for failed.
	 */
	public static int PrintAndReverseFeed(int pncount) throws Exception {
		return HPRTPrinterHelper.PrintAndReverseFeed(pncount);
	}

	/**
	 * Takes the line count as a byte, unlike PrintAndFeed and PrintAndReverseFeedNLine, which take
	 * an int.
	 */
	public static int PrintAndFeedNLine(byte paramByte) throws Exception {
		return HPRTPrinterHelper.PrintAndFeedNLine(paramByte);
	}

	/**
	 * Print buffer data and reverse N line .
	 * 
	 * @param pnNLine
	 *            : the number of paper feeding line.
	 * @return return 1 for success ,-1 for failed.
	 */
	public static int PrintAndReverseFeedNLine(int pnNLine) throws Exception {
		return HPRTPrinterHelper.PrintAndReverseFeedNLine(pnNLine);
	}

	/**
	 * Reset line spacing to default value
	 * @return return 1 for success ,-1 for failed.
	 */
	public static int SetDefaultTextLineSpace() throws Exception {
		return HPRTPrinterHelper.SetDefaultTextLineSpace();
	}

	/**
	 * Set line spacing 
	 * @return return 1 for success ,-1 for failed.
	 */
	public static int SetTextLineSpace(byte paramByte) throws Exception {
		return HPRTPrinterHelper.SetTextLineSpace(paramByte);
	}

	
	/**
	 * set font
	 * @return return 1 for success ,-1 for failed.
	 */
	public static int SelectCharacterFont(byte paramByte) throws Exception {
		return HPRTPrinterHelper.SelectCharacterFont(paramByte);
	}

	/**
	 * The encoding is pushed first so that the helper uses the current LanguageEncode for text
	 * sent after the character set change.
	 */
	public static int SetCharacterSet(byte paramByte) throws Exception {
		HPRTPrinterHelper.LanguageEncode = LanguageEncode;
		return HPRTPrinterHelper.SetCharacterSet(paramByte);
	}

	/**
	 * Select justification
	 */
	public static int SetJustification(int alignBytes) throws Exception {
		return HPRTPrinterHelper.SetJustification(alignBytes);
	}

	public static byte[] GetRealTimeStatus(byte paramByte) throws Exception {
		return HPRTPrinterHelper.GetRealTimeStatus(paramByte);
	}

	
	/**
	 * Retrieves the transmit status of the printer.
	 */
	public static byte[] GetTransmitStatus(int paramInt) throws Exception {
		return HPRTPrinterHelper.GetTransmitStatus(paramInt);
	}

	/**
	 * Initializes the printer.
	 * 
	 * @return return 1 for success ,-1 for failed.
	 */
	public static int Initialize() throws Exception {
		return HPRTPrinterHelper.Initialize();
	}

	public static int SetPrintDensity(byte paramByte) throws Exception {
		return HPRTPrinterHelper.SetPrintDensity(paramByte);
	}

	public static int SetPrintSpeed(byte paramByte) throws Exception {
		return HPRTPrinterHelper.SetPrintSpeed(paramByte);
	}

	/**
	 * Set paper cutting.
	 * 
	 * @return return 1 for success ,-1 for failed.
	 */
	public static int CutPaper(int cutParam) throws Exception {
		return HPRTPrinterHelper.CutPaper(cutParam);
	}

	/**
	 * Set paper cutting.
	 * 
	 * @return return 1 for success ,-1 for failed.
	 */
	public static int CutPaper(int cutParam, int cutPrintParam)
			throws Exception {
		return HPRTPrinterHelper.CutPaper(cutParam, cutPrintParam);
	}

	/**
	 * Set drawer pin high/low.
	 * 
	 * @param pnTime
	 *            drawer pin high/low time
	 * @return return 1 for success ,-1 for failed.
	 */
	public static int OpenCashdrawer(int pnTime) throws Exception {
		return HPRTPrinterHelper.OpenCashdrawer(pnTime);
	}

	/**
	 * Set BEEP for buzzer
	 * @param pnCount 
	 *            BEEP count
	 * @param pnTimeOn
	 *            BEEP on time
	 * @param pnTimeOff
	 *            BEEP off time
	 * @return return 1 for success ,-1 for failed.
	 */
	public static int BeepBuzzer(byte pnCount, byte pnTimeOn, byte pnTimeOff)
			throws Exception {
		return HPRTPrinterHelper.BeepBuzzer(pnCount, pnTimeOn, pnTimeOff);
	}

	/**
	 * Syncs the encoding before printing, because the helper turns printStr into bytes using its
	 * own LanguageEncode field.
	 */
	public static int PrintText(String printStr, int alignment, int font,
			int fontStyle) throws Exception {
		HPRTPrinterHelper.LanguageEncode = LanguageEncode;
		return HPRTPrinterHelper.PrintText(printStr, alignment, font, fontStyle);
	}

	public static int PrintText(String printStr) throws Exception {
		HPRTPrinterHelper.LanguageEncode = LanguageEncode;
		return HPRTPrinterHelper.PrintText(printStr);
	}

	public static int PrintBarCode(int type, String data)
			throws Exception {
		return HPRTPrinterHelper.PrintBarCode(type, data);
	}

	public static int PrintBarCode(int paramInt1, String paramString,
			int paramInt2, int paramInt3, int paramInt4, int paramInt5)
			throws Exception {
		return HPRTPrinterHelper.PrintBarCode(paramInt1, paramString, paramInt2,
				paramInt3, paramInt4, paramInt5);
	}

	public static int PrintQRCode(String QRCode) throws Exception {
		return HPRTPrinterHelper.PrintQRCode(QRCode);
	}

	/**
	 * This command prints a two-dimensional bar code (QR Code).
	 */
	public static int PrintQRCode(String QRCode, int module, int version,
			int errorLevel) throws Exception {
		return HPRTPrinterHelper.PrintQRCode(QRCode, module, version, errorLevel);
	}

	/**
	 * @param val
	 *            (width OR perDot )
	 */
	public static int PrintImage(String imageFile, byte type, byte mode, int val)
			throws Exception {
		return HPRTPrinterHelper.PrintImage(imageFile, type, mode, val);
	}

	/**
	 * Print a bitmap.
	 */
	public static int PrintBitmap(Bitmap mBitmap, int nPrintMode, int nWidth)
			throws Exception {
		// nPrintMode is cut to a byte, so values above 127 wrap: 200 is sent as -56. The third
		// helper argument is always 0.
		return HPRTPrinterHelper.PrintBitmap(mBitmap, (byte) nPrintMode,
				(byte) 0, nWidth);
	}

	/**
	 * Returns -1 on failure; the Khmer methods below rely on that value to report a send error.
	 */
	public static int WriteData(byte[] data) throws Exception {
		return HPRTPrinterHelper.WriteData(data);
	}

	/**
	 * Waits up to timeout for a reply; getKhemrSwitch treats an empty array as an empty receive
	 * buffer.
	 */
	public static byte[] ReadData(int timeout) throws Exception {
		return HPRTPrinterHelper.ReadData(timeout);
	}

	public static int PrintPDF417(String paramString, byte paramByte1,
			byte paramByte2, byte paramByte3, byte paramByte4, byte paramByte5,
			byte paramByte6, byte paramByte7) throws Exception {
		return HPRTPrinterHelper.PrintPDF417(paramString, paramByte1,
				paramByte2, paramByte3, paramByte4, paramByte5, paramByte6,
				paramByte7);
	}

	
	public static int GotoNextLabel () throws Exception{
		return HPRTPrinterHelper.GotoNextLabel();
	}


	/**
	 * Switch to page mode
	 * @return return 1 for success ,-1 for failed.
	 */
	public static int SelectPageMode() throws Exception {
		return HPRTPrinterHelper.SelectPageMode();
	}

	
	/**
	 * Set print area on page mode
	 * @return return 1 for success ,-1 for failed.
	 */
	public static int SetPageModePrintArea(int x,
			int y, int width, int height) throws Exception {
		return HPRTPrinterHelper.SetPageModePrintArea(x, y,
				width, height);
	}

	public static int SetPageModePrintDirection(int direction) throws Exception {
		return HPRTPrinterHelper.SetPageModePrintDirection(direction);
	}

	public static int SetPageModeAbsolutePosition(int x, int y)
			throws Exception {
		return HPRTPrinterHelper.SetPageModeAbsolutePosition(x,
				y);
	}

	/**
	 * Print data on page mode
	 * @return return 1 for success ,-1 for failed.
	 */
	public static int PrintDataInPageMode() throws Exception {
		return HPRTPrinterHelper.PrintDataInPageMode();
	}

	/**
	 * fontSize is narrowed to a byte, so 17 is sent unchanged but 300 becomes 44.
	 */
	public static int SetCharacterSize(int fontSize) throws Exception {
		return HPRTPrinterHelper.SetCharacterSize((byte) fontSize);
	}
	
	
	
	/**
	 * Unlike the other methods, this one declares no checked exception.
	 */
	public static boolean IsOpened() {

		return HPRTPrinterHelper.IsOpened();
	}


	
	

	public static int RefreshImageList(List<byte[]> Bitmaplist) throws Exception {
		return HPRTPrinterHelper.RefreshImageList(Bitmaplist);
	}
	
	
	
	
	
	
	/**
	 * 查询所有图片信息
	 */
	public static int QueryNVStoreCapacity(int[] imageInfo)
			throws Exception {
		return HPRTPrinterHelper.QueryNVStoreCapacity(imageInfo);
	}
	
	
	/**
	 * 查询剩余图片信息
	 */
	public static int QueryNVStoreRemainingCapacity( int []remainingInfo) throws Exception {
		return HPRTPrinterHelper.QueryNVStoreRemainingCapacity(remainingInfo);
	}

	/**
	 * 打印图片
	 */
	public static int PrintNVImage(String imageKey,int align) throws Exception{
	    return HPRTPrinterHelper.PrintNVImage(imageKey,align);
	}
	
	/**
	 * 从打印机删除某张图片
	 */
	public static int DeleteSpecifiedNVImage(String strKey) throws Exception{
		return HPRTPrinterHelper.DeleteSpecifiedNVImage(strKey);
	}
	
	/**
	 * 删除打印机的所有图片
	 */
	public static int DeleteAllNVImage() throws Exception{
		return HPRTPrinterHelper.DeleteAllNVImage();
	}
	
	/**
	 * 下载图片
	 * @param listImg
	 *            需要下载的图片路径列表
	 * @param mHandler
	 *            用于判断下载图片的进度
	 */
	public static int DefineNVImage(String[] listImg, Handler mHandler)
			throws Exception {
		return HPRTPrinterHelper.DefineNVImage(listImg, mHandler);
	}
	
	
	/**
	 * 打印二进制文件
	 */
	public static boolean PrintBinaryFile(String paramFileName)
			throws Exception {
		return HPRTPrinterHelper.PrintBinaryFile(paramFileName);
	}
	
	
	/**
	 * Capture Printer Function (GS o)
	 * 
	 * @param functionCode
	 *            function code
	 */
	public static int CapturePrinterFunction(int functionCode, int[] parameters,
			byte[] returnValue, int[] nType) throws Exception {
		return HPRTPrinterHelper.CapturePrinterFunction(functionCode, parameters,
				returnValue, nType);
	}
	
	public static int ClearPageModePrintAreaData() throws Exception{
		return HPRTPrinterHelper.ClearPageModePrintAreaData();
	}
	
	/**
	 * Print And Return Standard Mode
	 */
	public static int PrintAndReturnStandardMode() throws Exception{
		return HPRTPrinterHelper.PrintAndReturnStandardMode();
	}
	
	
	/**
	 * Set left margin
	 */
	public static int SetLeftMargin(int nDistance) throws Exception{
		return HPRTPrinterHelper.SetLeftMargin(nDistance);
	}
	
	/**
	 * The Select character code table
	 */
	public static int setCodePage(int cmdBytes) throws Exception {
		// Pushes LanguageEncode before switching the code table, in the same way as
		// SetCharacterSet.
		HPRTPrinterHelper.LanguageEncode = LanguageEncode;
		return HPRTPrinterHelper.setCodePage(cmdBytes);
	}
	
	
	public static int PrintBitmapLZO(Bitmap mBitmap, int nPrintMode, int nWidth) throws Exception {
		return HPRTPrinterHelper.PrintBitmapLZO(mBitmap, nPrintMode, nWidth);
	}
	
	
	/**
	 * Switches the printer into a track card reader mode (1-5) and reads the card on a
	 * background thread.
	 */
	public static void setTrackCardReaderMode(int mode, CardReader cardReader, int delay)
			throws Exception
	{
		// Invalid input returns quietly with no callback at all: a null reader, a negative delay,
		// or a mode outside 1 to 5.
		if (null == cardReader || delay < 0 || (mode < 1 || mode > 5))
			return;

		// Modes map to helper calls as 1 to track 1, 2 to track 2, 3 to tracks 1 and 2, 4 to
		// tracks 1, 2 and 3, and 5 to track 3. A -1 result reports Failure(1) and starts no
		// thread.
		switch (mode)
		{
			case 1:
				if (HPRTPrinterHelper.Set1TrackCardReaderMode() == -1)
				{
					cardReader.Failure(1);
					return;
				}
				break;
			case 2:
				if (HPRTPrinterHelper.Set2TrackCardReaderMode() == -1)
				{
					cardReader.Failure(1);
					return;
				}
				break;
			case 3:
				if (HPRTPrinterHelper.Set12TrackCardReaderMode() == -1)
				{
					cardReader.Failure(1);
					return;
				}
				break;
			case 4:
				if (HPRTPrinterHelper.Set123TrackCardReaderMode() == -1)
				{
					cardReader.Failure(1);
					return;
				}
				break;
			case 5:
				if (HPRTPrinterHelper.Set3TrackCardReaderMode() == -1)
				{
					cardReader.Failure(1);
					return;
				}
				break;
		}

		// The flag is raised and the field assigned before start, so the new thread sees itself as
		// the active reader when its read returns.
		readerActive = true;
		readerThread = new CardReaderThread(cardReader, delay);
		readerThread.start();
	}

	/**
	 * 关闭磁条卡阅读器模式 设置取消读取模式
	 */
	public static boolean CancelTrackCardReaderMode() throws Exception{
		// If the printer rejects the cancel command, it returns false and leaves the flag and the
		// reader thread untouched.
		if (HPRTPrinterHelper.CancelTrackCardReaderMode() == -1) {
			return false;
		}
		readerActive = false;
		// Reading the volatile field once into a local makes the null check and the interrupt act
		// on the same thread, even if another thread replaces the field at the same moment.
		Thread t = readerThread;
		if ( t != null ) {
			// The field is cleared before the interrupt, so the old thread fails its readerThread
			// != this check and gives no callback.
			readerThread = null;
			t.interrupt();
		}
		return true;
	}

	public static int setPrintResolution(int paramInt1, int paramInt2) throws Exception{
		return HPRTPrinterHelper.setPrintResolution(paramInt1, paramInt2);
	}

	public static int PrintPageRectangle(int nX, int nY, int nwidth, int nHeight, int nType) throws Exception{
		return HPRTPrinterHelper.PrintPageRectangle(nX, nY, nwidth, nHeight, nType);
	}

	public static int PrintPageLine(int nX1, int nY1, int nX2, int nY2, int nWidth) throws Exception{
		return HPRTPrinterHelper.PrintPageLine(nX1, nY1, nX2, nY2, nWidth);
	}


	public static String setByteToHex(byte data[]) {
		return HPRTPrinterHelper.bytetohex(data);
	}



	/**
	 * 设置高棉是否打开
	 * @param on 是否打开
	 */
	public static int setKhmerSwitch(boolean on)throws Exception{
		// The byte array is fixed except for one byte, which is 49 when on is true and 48 when it
		// is false.
		byte []data={0x1B,0x1C,0x26,0x20,0x56,0x31,0x20,0x73,0x65,0x74,0x76,0x61,0x6C,0x20,0x22,0x6B,0x68,0x6D,0x65,0x72,0x5F,0x6D,0x6F,0x64,0x65,0x22,0x20,0x22,(byte) (on ? 49 : 48),0x22,0x0D,0x0A};
		// Any WriteData result other than -1 is reported as 1.
		if(WriteData(data) == -1){
			return -1;
		}else{
			return 1;
		}
	}


	/**
	 * 查询是否支持高棉功能
	 * @return 0:不打开 1:打开 -1:发送或者接收数据错误，该命令不支持
	 */
	public static int getKhemrSwitch() throws Exception{
		byte []data={0x1B,0x1C,0x26,0x20,0x56,0x31,0x20,0x67,0x65,0x74,0x76,0x61,0x6C,0x20,0x22,0x6B,0x68,0x6D,0x65,0x72,0x5F,0x6D,0x6F,0x64,0x65,0x22,0x0D,0x0A};
		byte []reply;
		// 清空接收缓冲区中残留的数据
		while (HPRTPrinterHelper.ReadData(500).length != 0) {
		}
		// The query is sent only after the loop above has read data in 500 ms waits until a read
		// comes back empty, so that stale bytes are not taken as the reply.
		if(WriteData(data) == -1){
			return -1;
		}else{
			// Waits up to 2000 ms for the two-byte reply.
			reply=HPRTPrinterHelper.ReadData(2000);
			if(reply == null || reply.length != 2){// 只接受两个字节的应答
				return -1;
			}
			// Only the first byte decides the result: a reply of {1, x} gives 1, {0, x} gives 0,
			// and {2, x} gives -1.
			if(reply[0] == 0)
				return 0;
			else if(reply[0] == 1)
				return 1;
			else
				return -1;
		}
	}

	/**
	 * 设置打印高棉语顺序
	 */
	public static int setKhemrOrder()throws Exception{
		// Same command as setKhemrEnd except for one byte, 0x31 here against 0x30 there.
		byte []data={0x1B,0x1C,0x26,0x20,0x56,0x31,0x20,0x73,0x65,0x74,0x76,0x61,0x6C,0x20,0x22,0x6B,0x68,0x6D,0x65,0x72,0x5F,0x6F,0x72,0x64,0x65,0x72,0x22,0x20,0x22,0x31,0x22,0x0D,0x0A};
		if(WriteData(data) == -1){
			return -1;
		}else{
			return 1;
		}
	}

	/**
	 * 结束设置打印高棉语顺序
	 */
	public static int setKhemrEnd()throws Exception{
		// Differs from setKhemrOrder only in the byte before the closing quote, which is 0x30
		// here.
		byte []data={0x1B,0x1C,0x26,0x20,0x56,0x31,0x20,0x73,0x65,0x74,0x76,0x61,0x6C,0x20,0x22,0x6B,0x68,0x6D,0x65,0x72,0x5F,0x6F,0x72,0x64,0x65,0x72,0x22,0x20,0x22,0x30,0x22,0x0D,0x0A};
		if(WriteData(data) == -1){
			return -1;
		}else{
			return 1;
		}
	}

	/**
	 * Written by the caller's thread and read by the reader thread, hence volatile;
	 * CancelTrackCardReaderMode clears it so that a read still in progress is thrown away.
	 */
	private static volatile boolean readerActive = true;

	/**
	 * Does one blocking read on its own thread, so that setTrackCardReaderMode returns at once,
	 * and reports the outcome through the CardReader.
	 */
	static class CardReaderThread extends Thread {

		CardReader reader;
		int timeout = 0;

		public CardReaderThread( CardReader reader, int timeout ) {
			this.reader = reader;
			this.timeout = timeout;
		}

		@Override
		public void run() {
			super.run();
			try{
				// Blocks for up to timeout, the delay given to setTrackCardReaderMode.
				byte[] responseData = HPRTPrinterHelper.ReadData(timeout);
				// After the read, a cancelled reader, or one replaced by a newer thread, returns
				// without calling back.
				if (!Print.readerActive || Print.readerThread != this) {
					return;
				}
				// An empty read reports Failure(2), then cancels reader mode, which also clears
				// readerThread. If that cancel throws, the catch below reports a second callback,
				// Failure(3).
				if (responseData == null || responseData.length == 0) {
					reader.Failure(2);
					CancelTrackCardReaderMode();
					return;
				}
				reader.Succeed(responseData);
			}
			catch ( Exception e ) {
				// Any exception from the read, the callbacks or the cancel becomes Failure(3).
				reader.Failure(3);
			}
		}
	}

	/**
	 * Holds the one thread allowed to deliver card data; each reader thread compares it with
	 * itself to tell whether it is still current.
	 */
	private static volatile CardReaderThread readerThread;

	/**
	 * Callbacks run on the reader thread, apart from Failure(1), which runs on the thread that
	 * called setTrackCardReaderMode.
	 */
	public interface CardReader
	{
		/**
		 * Invoked when read card successed.
		 *
		 * @param cardData
		 *            class track card data
		 */
		void Succeed(byte[] cardData);

		/**
		 * Invoked when read card failed.
		 *
		 * @param errorCode
		 *            1: setting the reader mode failed,
		 *            2: no card data was read,
		 *            3: reading the card data threw an error
		 */
		void Failure(int errorCode);
	}

}
