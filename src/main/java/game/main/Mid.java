/*
 * Entry point of the MIDlet. The first startApp starts one worker thread whose run creates the
 * GameCanvas, shows it and blocks in its game loop, then quits when that loop returns or throws.
 * pauseApp and later startApp calls forward hide and show notifications to the canvas while it
 * exists. Static helpers give debug-gated logging, read the first record of a named record store
 * after XTEA-decrypting it in 8-byte blocks, and map key codes to internal key values.
 */
package game.main;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import app.game.GameCanvas;
import app.game.SoundPlayer2;

/**
*******************************************************************************
* 文件描述:  游戏入口
*******************************************************************************
*/
public class Mid extends MIDlet implements Runnable
{
	/**
	 * Set on the first startApp and reset by quit, so only that first start creates the display
	 * and the thread.
	 */
	public static Mid currentInstance;
	public static Display display;
	public static Thread thread;
	public static GameCanvas gameCanvas;
	
	public static boolean debug = false;
	public static boolean musicOn = false;
	// XTEA 密钥
	public static int[] xteaKeys = {0x00000000, 0x00000000, 0x00000000, 0x00000000};
	
	public static void logException(Exception ex)
	{
		if(!debug)
			return;
			
		ex.printStackTrace();
	}
	  
	public static void log(String info)
	{
		if(!debug)
			return;
		
		System.out.println(info);
	}
	
	/**
	*********************************************************************
	* 初始化：Thread => 运行；画布已存在时重新加入display
	*********************************************************************
	*/
	public void startApp()
	{
		// A resume after pauseApp finds currentInstance already set, so no second thread is
		// started and only the canvas is shown again.
		if(currentInstance == null)
		{
			currentInstance = this;
			display = Display.getDisplay(this);
			thread = new Thread(this);
			thread.start();
		}
		if(gameCanvas != null)
		{
			// 画布仍在显示时不再setCurrent：否则宿主会随后再送一次hideNotify，又暂停游戏
			if(display.getCurrent() != gameCanvas)
				display.setCurrent(gameCanvas);
			gameCanvas.showNotify();
		}
	}
	
	public void destroyApp(boolean forced) throws MIDletStateChangeException
	{
		SoundPlayer2.getInstance();
		SoundPlayer2.stopMusic();
		GameCanvas.collectGarbage();
		GameCanvas.unloadMenuResources();
		gameCanvas = null;
	}
	
	/**
	*******************************************************************
	* 退出
	*******************************************************************
	*/
	public final void quit()
	{
		try
		{
			// destroyApp stops the music and releases canvas resources before notifyDestroyed
			// tells the platform the MIDlet has finished.
			destroyApp(true);
			notifyDestroyed();
		}
		catch (MIDletStateChangeException ex)
		{
			ex.printStackTrace();
		}
		currentInstance = null;
	}
	
	public void pauseApp()
	{
		if(gameCanvas != null)
		{
			gameCanvas.hideNotify();
		}
	}
	
	public void run()
	{
		// The canvas is built on the worker thread; runGameLoop blocks until the game ends, and an
		// exception thrown from it still leads to quit.
		if(gameCanvas == null)
		{
			gameCanvas = new GameCanvas();
			display.setCurrent(gameCanvas);
		}
		
		try
		{
			gameCanvas.runGameLoop();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		quit();
	}
	
	/**
	* 读取文件
	* @param recordName - 文件名称
	* @return DataInputStream - 返回读取结果，null:表示读取失败
	*/
	public static DataInputStream readRecord(String recordName)
	{
		RecordStore recordStore = null;
		try
		{
			// With false, a missing store throws, and the method returns null instead of creating
			// an empty store. Only the first record the enumeration yields is read.
			recordStore = RecordStore.openRecordStore(recordName, false);
			RecordEnumeration re = recordStore.enumerateRecords(null, null, false);
			byte[] bytes = re.nextRecord();
			re.destroy();
			bytes = decryptData(bytes);
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			DataInputStream dis = new DataInputStream(bais);
			// Closing the store before returning is fine because the stream reads from the
			// decrypted copy held in memory.
			recordStore.closeRecordStore();
			return dis;
		}
		catch(Exception ex)
		{
			log("读取" + recordName + "失败");
			try
			{
				if (recordStore != null) recordStore.closeRecordStore();
			}
			catch (Exception e)
			{
			}
			return null;
		}
	}
	
	/**
	* XTEA 处理一个8字节块，decrypt为true时解密
	*/
	public static final byte[] teaBlock(byte[] block, int offset, boolean decrypt)
	{
		// Each half is read little-endian from four bytes; the top byte needs no mask because
		// shifting it left by 24 pushes its sign extension out of the int.
		int y = ((block[offset++] & 0xff) | ((block[offset++] & 0xff) << 8) |
		((block[offset++] & 0xff) << 16) | (block[offset++] << 24)),
		z = ((block[offset++] & 0xff) | ((block[offset++] & 0xff) << 8) |
		((block[offset++] & 0xff) << 16) | (block[offset] << 24)),
		sum = 0, delta = 0x9e3779b9, n = 32;
		if(!decrypt){
			while(n-- > 0){
				// Thirty-two XTEA rounds; int wraparound gives the mod 2^32 additions, and the key
				// word is chosen by the low two bits of sum or by bits 11 and 12.
				y += ((z << 4) ^ (z >> 5)) + z ^ (sum + xteaKeys[sum & 3]);
				sum += delta;
				z += ((y << 4) ^ (y >> 5)) + y ^ (sum + xteaKeys[(sum >> 11) & 3]);
			}
		}
		else{
			// Decryption starts from delta times 32 wrapped to 32 bits, the sum that encryption
			// ends with, and undoes the rounds in reverse order.
			sum = 0xc6ef3720;
			while(n-- > 0){
				z -= ((y << 4) ^ (y >> 5)) + y ^ (sum + xteaKeys[(sum >> 11) & 3]);
				sum -= delta;
				y -= ((z << 4) ^ (z >> 5)) + z ^ (sum + xteaKeys[sum & 3]);
			}
		}
		byte[] result = new byte[8];
		result[0] = (byte)y; result[1] = (byte)(y >>> 8);
		result[2] = (byte)(y >>> 16); result[3] = (byte)(y >>> 24);
		result[4] = (byte)z; result[5] = (byte)(z >>> 8);
		result[6] = (byte)(z >>> 16); result[7] = (byte)(z >>> 24);
		return result;
	}
	
	public static byte[] decryptData(byte[] data)
	{
		// Only whole 8-byte blocks are decrypted: for a 20-byte record len is 2, so bytes 16 to 19
		// of the result stay zero.
		byte[] result = new byte[data.length];
		int len = data.length / 8;
		for(int r=0; r<len; r++)
		{
			System.arraycopy(teaBlock(data, r * 8, true), 0, result, r * 8, 8);
		}
		return result;
	}
	
	// 将按键码映射为内部按键字符
	public static char keyToChar(int keyCode)
	{
		// Any key code other than the eight listed maps to 8.
		switch(keyCode)
		{
		case -1:
			return 5;
		case -2:
			return 6;
		case -3:
			return 3;
		case -4:
			return 4;
		case -5:
			return 2;
		case -6:
			return 0;
		case -7:
			return 1;
		case -8:
			return 9;
		default:
			return 8;
		}
	}
}
