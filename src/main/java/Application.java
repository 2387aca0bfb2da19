/*
 * Boots the MIDlet and drives its frame loop. The constructor records itself in instance, builds
 * and initializes a GameCanvas2, and reads the SMS-Channel and SMS-GameId app properties, using
 * defaults when they are absent. It then shows the canvas and starts a thread that runs run. That
 * thread calls screen.update roughly every frameDelay milliseconds while paused is false, and
 * calls notifyDestroyed once finished turns true. The static readResource and loadData resolve
 * resources through instance, so they work only after the constructor has set it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class Application extends MIDlet implements Runnable,CommandListener{
	public static Application  instance;
	private GameCanvas2 screen;
		public static boolean finished;
		public static boolean paused;
		private boolean started=false;

	    public static String smsChannel;
	    public static String gameId;
	    
		public static String licenseCode="1066330044";
	    public static  final String[] productCodes = {"BXBY20","BXSC20"};
		/**
		 * Minimum milliseconds between two update calls in run; 100 allows at most ten updates per
		 * second.
		 */
		private static int frameDelay=100;
		
		public static final Image getImage(int resindex) throws Exception
		{
			System.out.println("getImage(): "+resindex+".png");
			// Loads /<resindex>.png from the jar root; for example, 7 becomes "/7.png". Exceptions
			// from createImage reach the caller.
			return Image.createImage("/"+ resindex+".png");
		}	

		public static final byte[] readResource(String resname) throws Exception
		{
			System.out.println("Application getResource():"+resname+" In");
			InputStream is = instance.getClass().getResourceAsStream(resname);
			int val = 0;
			byte[] tmpByteArray = new byte[1024];
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			// read returns -1 at end of stream, which ends the loop; a 0 return writes nothing and
			// reads again. Each chunk holds at most 1024 bytes.
			while (val >= 0) {
				val = is.read(tmpByteArray, 0, 1024);
				if (val > 0) outStream.write(tmpByteArray, 0, val);
			}
			is.close();
			System.out.println("Application getResource():"+resname+" Out");
			return outStream.toByteArray();
		}

		// data.bin is an int count, that many int offsets into the file itself, then the entries:
		// entry i spans data[offsets[i] .. offsets[i + 1]).
		public static byte[] data;
		public static int[] offsets;

		public static final void loadData()
		{
			try
			{
				data = readResource("data.bin");
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				// DataInputStream reads each int as four big-endian bytes.
				offsets = new int[in.readInt()];
				for (int i = 0; i < offsets.length; i++)
					offsets[i] = in.readInt();
			}
			catch(Exception e)
			{
				// Failures are only printed, so data or offsets may stay null or be only partly
				// filled.
				System.out.println("loadData(): " + e);
			}
		}
				
		public Application()
		{
			System.out.println("Application() In");
			// Must be set before anything calls readResource, which looks resources up through
			// instance.getClass().
			instance=this;
			finished = false;
			screen = new GameCanvas2();
			screen.initialize();
			try
			{
				smsChannel = this.getAppProperty("SMS-Channel");
				// A missing or empty property falls back to a built-in default.
				if(smsChannel == null || smsChannel.length() <= 0)
				{
					smsChannel = "99E";
				}
				gameId = this.getAppProperty("SMS-GameId");
				if(gameId == null || gameId.length() <= 0)
				{
					gameId = "003102";
				}
			}
			catch(Exception e)
			{
				// Only smsChannel is reset here; gameId keeps whatever value it had when the
				// exception was thrown.
				smsChannel = "99E";
			}
			System.out.println("Application() Out");

			// The canvas is shown and the loop thread is started here rather than in startApp,
			// which is empty.
			if (!started) {
				System.out.println("startApp() In");
				paused = false;
				started = true;
				Display.getDisplay(this).setCurrent(screen);
				Thread t = new Thread(this);
				t.start();
				System.out.println("startApp() Out");
			}
		}
		public final void run()
		{
			System.out.println("App Thread Run() In");
			long lastTime = System.currentTimeMillis();
			while(!finished)
			{
				if(!paused)
				{
					screen.update();
					// busy-wait until the frame delay has elapsed
					while (lastTime + frameDelay > System.currentTimeMillis())  
						Thread.yield();
					// The time is taken after the wait, so a slow update shortens the next wait
					// instead of building up lag. For example, an update taking 130 ms gets no
					// wait at all.
					lastTime = System.currentTimeMillis();
				}
				try{
					// The 10 ms sleep runs on every pass, including paused ones, so a paused loop
					// polls without spinning.
					Thread.sleep(10);
				}catch(Exception e){}
				Thread.yield();
			}
			// Reached only after finished turns true; it ends the MIDlet from the loop thread.
			instance.notifyDestroyed();
		}

	@Override
	public final void commandAction(Command c, Displayable d) {
		// softKeys[0] maps to key code -7 and any other command to -6. Nothing happens while
		// GameUtil.softKeys is null.
		if (GameUtil.softKeys!=null)
			if(c == GameUtil.softKeys[0])
			{
				screen.keyPressed(-7);
			}
			else
			{
				screen.keyPressed(-6);
			}
	}
	@Override
	public final void startApp() throws MIDletStateChangeException
	{
	}
	@Override
	public final void pauseApp() {
		// Only stops the updates in run; the loop keeps polling, and updates resume only if paused
		// is set back to false.
		paused=true;
	}
	@Override
	public final void destroyApp(boolean arg0) throws MIDletStateChangeException {
	}
}
