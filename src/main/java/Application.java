import java.io.ByteArrayOutputStream;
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
	private GameCanvas screen;
		public static boolean finished;
		public static boolean paused;
		private boolean started=false;

	    public static String smsChannel;
	    public static String smsGameId;
	    
		public static String appCode="1066330044";
	    public static  final String[] channelCodes = {"BXBY20","BXSC20"};
		private static int frameDelay=100;
		
		public static final Image getImage2(int resindex) throws Exception
		{
			System.out.println("getImage(): "+resindex+".png");
			return Image.createImage("/"+ resindex+".png");
		}	

		public static final byte[] getResource2(String resname) throws Exception
		{
			System.out.println("Application getResource():"+resname+" In");
			InputStream is = instance.getClass().getResourceAsStream(resname);
			int val = 0;
			byte[] tmpByteArray = new byte[1024];
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			// read returns -1 at end of stream, which ends the loop; zero-length reads add
			// nothing.
			while (val >= 0) {
				val = is.read(tmpByteArray, 0, 1024);
				if (val > 0) outStream.write(tmpByteArray, 0, val);
			}
			is.close();
			System.out.println("Application getResource():"+resname+" Out");
			return outStream.toByteArray();
		}
				
		public Application()
		{
			System.out.println("Appliacation() In");
			instance=this;
			finished = false;
			screen = new GameCanvas();
			screen.init();
			try
			{
				// A missing or empty property falls back to the built-in default.
				smsChannel = this.getAppProperty("SMS-Channel");
				if(smsChannel == null || smsChannel.length() <= 0)
				{
					smsChannel = "99E";
				}
				smsGameId = this.getAppProperty("SMS-GameId");
				if(smsGameId == null || smsGameId.length() <= 0)
				{
					smsGameId = "003102";
				}
			}
			catch(Exception e)
			{
				smsChannel = "99E";
			}
			System.out.println("Application() Out");

			// startApp is empty, so the display and the loop thread are set up here instead.
			// started is false on a new instance, so this block runs exactly once.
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
			// Ticks run at most once per frameDelay (100 ms, so about ten a second). The 10 ms
			// sleep runs even while paused, so a paused loop never spins at full speed.
			while(!finished)
			{
				if(!paused)
				{
					screen.tick();
					// busy-wait until the frame delay has elapsed
					while (lastTime + frameDelay > System.currentTimeMillis())  
						Thread.yield();
					lastTime = System.currentTimeMillis();
				}
				try{
					Thread.sleep(10);
				}catch(Exception e){}
				Thread.yield();
			}
			((MIDlet)instance).notifyDestroyed();
		}

	/**
	 * setSoftKeys stores the right command in softKeys[0], so that command sends key code -7 and
	 * any other command sends -6. Nothing is sent before softKeys exists.
	 */
	@Override
	public final void commandAction(Command c, Displayable d) {
		if (GameBase.softKeys!=null)
			if(c == GameBase.softKeys[0])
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
		paused=true;
	}
	@Override
	public final void destroyApp(boolean arg0) throws MIDletStateChangeException {
	}
}
